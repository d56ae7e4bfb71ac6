package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nordezo.Message;
import nordezo.MultiSampleAnalyzer;
import nordezo.SampleAnalyzer;
import nordezo.impl.zx81.ZX81SampleAnalyzer;
import nordezo.zx81.TapeConverter;

/**
 * Displays the results of a tape file analysis for a single sample.
 *
 */
public class AnalysisResultsPanel extends JPanel implements ActionListener, MessageSelectionListener, ListSelectionListener {
    
    /**
     * Label describing the sample's attributes
     */
    private JLabel mSampleLabel;
    
    /**
     * List showing warnings & error messages
     */
    private JList mMessageList;
    
    /**
     * Panel containing list of programs found in the sample
     */
    private JPanel mProgramListPanel;
    
    /**
     * Scrolled window containing the program list panel
     */
    private JScrollPane mProgramListScrollPane;
    
    /**
     * Log of errors & warnings generated when we tried to load this sample.
     */
    private Message[] mMessageLog;
    
    /**
     * The tape converter we are working with.
     */
    private TapeConverter mConverter;
    
    /**
     * Sample number of the sample we're displaying
     */
    private int mSampleNumber;
    
    /**
     * Maximum width of each component in each column
     */
    private int[] mMaxWidths;

    /**
     * Constructor.
     *
     * @param   converter       The tape converter we work with
     * @param   sampleNumber    Sample number of the sample we're displaying
     */
    public AnalysisResultsPanel(TapeConverter converter, int sampleNumber) {
        setName("AnalysisResultsPanel");
        mConverter = converter;
        // Registers only for messages of this panel's own sample number.
        mConverter.addMessageSelectionListener(sampleNumber, this);
        ConversionFrame cf = mConverter.getConversionFrame();
        
        // Remember the sample number
        mSampleNumber = sampleNumber;
        
        // First assemble information about the sample's parameters
        setLayout(new BorderLayout(10, 10));
        JPanel sp = new JPanel();
        sp.setBorder(BorderFactory.createTitledBorder("Sample " + (sampleNumber + 1)
                                                      + " Properties"));
        add(sp, BorderLayout.NORTH);
        sp.add(mSampleLabel = cf.createLabel(this, "sample"));
        
        // Create panel to show programs found in the sample
        mProgramListScrollPane = new JScrollPane();
        mProgramListScrollPane.setBorder(BorderFactory.createTitledBorder("ZX81 Programs Found"));
        cf.addToolTipText(this, mProgramListScrollPane, "programlist");
        add(mProgramListScrollPane, BorderLayout.CENTER);
        
        // Create panel to hold error log
        mMessageList = new JList();
        mMessageList.setBackground(getBackground());
        mMessageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mMessageList.setLayoutOrientation(JList.VERTICAL);
        mMessageList.setVisibleRowCount(8);
        mMessageList.addListSelectionListener(this);
        mMessageList.setModel(new DefaultListModel());
        // Clicking a row that is already selected would normally change nothing and fire no event.
        // Clearing it first forces a change, so valueChanged sees the row selected again and
        // re-sends the message selection.
        mMessageList.setSelectionModel(new DefaultListSelectionModel() {
            @Override
			public void setSelectionInterval(int index0, int index1) {
                if (isSelectedIndex(index0)) {
                    super.removeSelectionInterval(index0, index1);
                }
                super.setSelectionInterval(index0, index1);
            }
        });
        cf.addToolTipText(this, mMessageList, "messagelist");
        JScrollPane logPane = new JScrollPane();
        logPane.setBorder(BorderFactory.createTitledBorder("Error/warning log"));
        logPane.getViewport().setView(mMessageList);
        add(logPane, BorderLayout.SOUTH);
    }

    /**
     * Updates GUI to reflect program logic & current options.
     *
     */
    public void refresh() {
        // Refresh text describing the sample loaded
        mSampleLabel.setText("Audio format: "
            + mConverter.getSample(mSampleNumber).getAudioFormat());
        
        // And text describing the analysis performed
        MultiSampleAnalyzer analyzer =
            (MultiSampleAnalyzer) mConverter.getSampleAnalyzer(mSampleNumber);
        if (analyzer == null) {
            
            // This will happen if errors are encountered reading sample
            return;
        }
            
        // The program list is rebuilt from scratch on every refresh, starting with the header row.
        clearAnalysisResults();
        int num = analyzer.numAnalyzers();
        for (int i = 0; i < num; i++) {
            addAnalysisResults(analyzer.getSampleAnalyzer(i), i);
        }
        addAnalysisResultsComplete();
        
        // Build list of warnings & errors
        DefaultListModel logList = new DefaultListModel();
        // Row i of the list is message i of this array, which valueChanged relies on when it
        // passes i to the converter.
        mMessageLog = analyzer.getMessages();
        if (mMessageLog.length > 0) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < mMessageLog.length; i ++) {
                // Each row reads like "ERROR at 1234 text", where the number is the message's
                // index.
                buf.append(mMessageLog[i].isError() ? "ERROR" : "Warning").append(
                              " at ").append(mMessageLog[i].getIndex()).append(" ").append(
                              mMessageLog[i].getText());
                logList.addElement(buf.toString());
                // The buffer is emptied so one StringBuffer can be reused for every row.
                buf.setLength(0);
            }
        } else {
            logList.addElement("--- No errors/warnings ---");
        }
        mMessageList.setModel(logList);
        // The model was replaced, so the view is scrolled back to the first row.
        mMessageList.ensureIndexIsVisible(0);
    }

    /**
     * Clears out current analysis results
     */
    private void clearAnalysisResults() {
        // Build panel to hold analysis results.
        mProgramListPanel = new JPanel();
        // A single column with as many rows as needed. Each row is its own left-aligned FlowLayout
        // panel, so column alignment comes from padding widths, not from the layout.
        mProgramListPanel.setLayout(new GridLayout(0, 1));
        
        // First insert header columns
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        mProgramListPanel.add(row);
        // Six columns matching the header labels. The widths start at zero on every rebuild, so
        // they never keep a maximum from an earlier result.
        mMaxWidths = new int[6];
        addResultComponent(row, 0, new JLabel("Start Offset"));
        addResultComponent(row, 1, new JLabel("End Offset"));
        addResultComponent(row, 2, new JLabel("Program Name"));
        addResultComponent(row, 3, new JLabel("Bytes"));
        addResultComponent(row, 4, new JLabel(""));
        addResultComponent(row, 5, new JLabel(""));
    }
    
    /**
     * Adds a component to column & notes its max width
     *
     * @param   row     JPanel representing the row
     * @param   column  Column number
     * @param   comp    Component to add
     */
    private void addResultComponent(JComponent row, int column, JComponent comp) {
        row.add(comp);
        // Records the widest preferred width seen in each column so addAnalysisResultsComplete can
        // pad the narrower cells.
        int width = (int) (comp.getPreferredSize().getWidth());
        if (width > mMaxWidths[column]) {
            mMaxWidths[column] = width;
        }
    }

    /**
     * Updates GUI with sample analysis results.
     *
     */
    private void addAnalysisResults(SampleAnalyzer analyzer, int index) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        mProgramListPanel.add(row);
        int start = analyzer.getFirstBitStartIndex();
        addResultComponent(row, 0, new JLabel(""+start));
        int end = analyzer.getLastBitEndIndex();
        addResultComponent(row, 1, new JLabel(""+end));
        String programName = null;
        if (analyzer instanceof ZX81SampleAnalyzer) {
            programName = ((ZX81SampleAnalyzer) analyzer).getProgramName();
        }
        if (programName != null && programName.length() > 0) {
            addResultComponent(row, 2, new JLabel(programName));
        } else {
            // Shown when the analyzer is not a ZX81 one or its program name is null or empty.
            addResultComponent(row, 2, new JLabel("<html><i>no program name</i></html>"));
        }
        int numBytes = analyzer.getNumBytes();
        addResultComponent(row, 3, new JLabel(""+numBytes));
        ConversionFrame cf = mConverter.getConversionFrame();
        JButton but = cf.createButton(this, "showposition", -1, true);
        // The analyzer index travels in the action command. For example, "SP3" is parsed back to 3
        // by actionPerformed.
        but.setActionCommand("SP" + index);
        addResultComponent(row, 4, but);
        but = cf.createButton(this, "listprogram", -1, true);
        but.setActionCommand("ZL" + index);
        addResultComponent(row, 5, but);
    }
    
    /**
     * Call only after every row has been added, since the column widths must already be final.
     */
    private void addAnalysisResultsComplete() {
        // Now ensure all components in each column are the same width
        for (int i = 0; i < mProgramListPanel.getComponentCount(); i++) {
            JPanel row = (JPanel) mProgramListPanel.getComponent(i);
            for (int j = 0; j < row.getComponentCount(); j++) {
                // The cast holds because addResultComponent only ever adds JComponents.
                JComponent comp = (JComponent) row.getComponent(j);
                Dimension d = comp.getPreferredSize();
                // Only widens, never narrows. With a 40-pixel "Bytes" header and a 25-pixel value,
                // the value is set to 40.
                if (d.getWidth() < mMaxWidths[j]) {
                    d.width = mMaxWidths[j];
                    comp.setPreferredSize(d);
                }
            }
        }
        
        // And put program list panel into the program list window
        mProgramListScrollPane.getViewport().setView(mProgramListPanel);
    }
    
    /**
     * Shows position of the analyzer in the waveform
     *
     * @param   index   Index of the analyzer to show
     */
    private void showPosition(int index) {
        MultiSampleAnalyzer msa =
            (MultiSampleAnalyzer) mConverter.getSampleAnalyzer(mSampleNumber);
        SampleAnalyzer sa = msa.getSampleAnalyzer(index);
        if (sa != null) {
            int start = sa.getFirstBitStartIndex();
            // Moves this sample's waveform view to where the analyzer's first bit starts.
            mConverter.getConversionFrame().setStartIndex(mSampleNumber, start);
        }
    }
    
    /**
     * Shows the program listing of the analyzer
     *
     * @param   index   Index of the analyzer to show
     */
    private void showListing(int index) {
        MultiSampleAnalyzer msa =
            (MultiSampleAnalyzer) mConverter.getSampleAnalyzer(mSampleNumber);
        SampleAnalyzer sa = msa.getSampleAnalyzer(index);
        if (sa != null) {
            mConverter.getConversionFrame().showListDialog(sa.getBytes());
        }
    }
    
    /**
     * Updates the message list to show this newly selected message
     *
     */
    @Override
	public void messageSelected(int sampleNumber, int messageNumber) {
        // The listener is detached while selecting, so a selection driven from outside is not
        // fired back to the converter as a new message selection.
        mMessageList.removeListSelectionListener(this);
        mMessageList.setSelectedIndex(messageNumber);
        mMessageList.ensureIndexIsVisible(messageNumber);
        mMessageList.addListSelectionListener(this);
    }

    /**
     * Called when a button is pressed
     */
    @Override
	public synchronized void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        if (source instanceof JButton) {
            String cmd = ((JButton) source).getActionCommand();
            // Everything after the two-letter prefix is the analyzer index. A command with no
            // digits would make parseInt throw.
            if (cmd.startsWith("SP")) {
                showPosition(Integer.parseInt(cmd.substring(2)));
            } else if (cmd.startsWith("ZL")) {
                showListing(Integer.parseInt(cmd.substring(2)));
            }
        }
    }

    /**
     * Invoked when the list index changes
     */
    @Override
	public void valueChanged(ListSelectionEvent evt) {
        // Intermediate events during a mouse drag are skipped, so only the final selection is
        // reported.
        if (evt.getValueIsAdjusting()) {
            return;
        }
        // First and last bound the rows whose state changed, which may include the deselected row.
        // Only a row that is still selected is reported, and with single selection at most one is.
        int first = evt.getFirstIndex();
        int last = evt.getLastIndex();
        for (int i = first; i <= last; i++) {
            if (mMessageList.isSelectedIndex(i)) {
                mConverter.fireMessageSelectionEvent(mSampleNumber, i);
                return;
            }
        }
    }
}
