package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.zx81.TapeConverter;

/**
 * Displays a GUI allowing you to examine the results of a tape file analysis.
 *
 */
public class AnalysisResultsDialog extends JDialog implements ActionListener, AnalysisListener {
    /**
     * Close button
     */
    private JButton mCloseButton;
    
    /**
     * Help button
     */
    private JButton mHelpButton;
    
    /**
     * Properties panel, hold panels of each sample.
     */
    private JPanel mPropsPanel;
    
    /**
     * Analysis results for the first sample.
     */
    private AnalysisResultsPanel mSample1AnalysisResultsPanel;
    
    /**
     * Analysis results for the second sample.
     */
    private AnalysisResultsPanel mSample2AnalysisResultsPanel;
    
    /**
     * The tape converter we are working with.
     */
    private TapeConverter mConverter;
    
    /**
     * Whether we've yet positioned the window on the screen
     */
    private boolean mPositioned = false;

    /**
     * Constructor.
     *
     * @param   converter       The tape converter we work with
     */
    public AnalysisResultsDialog(TapeConverter converter) {
        // Modeless dialog owned by the conversion frame, so the frame stays usable while results
        // are shown.
        super(converter.getConversionFrame(), ConversionFrame.DIALOG_RESULTS_TITLE, false);
        // Hiding rather than disposing keeps this instance and its listener registrations for the
        // next time it is shown.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setName("AnalysisResultsDialog");
        
        mConverter = converter;
        // Listens to both samples; analysisComplete passes the event's source id to refresh to
        // pick the panel.
        mConverter.addAnalysisListener(0, this);
        mConverter.addAnalysisListener(1, this);
        ConversionFrame cf = mConverter.getConversionFrame();
        
        // Create close & help buttons along the bottom.
        JPanel p = new JPanel();
        getContentPane().add(p, BorderLayout.SOUTH);
        p.add(mCloseButton = cf.createButton(this, "close", KeyEvent.VK_C, true));
        p.add(mHelpButton = cf.createButton(this, "help", KeyEvent.VK_H, true));
        
        // Create panel to hold sample results
        mPropsPanel = new JPanel();
        // One row with any number of columns, so adding the second sample's panel splits the width
        // evenly.
        mPropsPanel.setLayout(new GridLayout(1, 0));
        getContentPane().add(mPropsPanel, BorderLayout.CENTER);
        
        // Create panel to hold sample 1 results
        mSample1AnalysisResultsPanel = new AnalysisResultsPanel(mConverter, 0);
        mPropsPanel.add(mSample1AnalysisResultsPanel);

        // Create panel to hold sample 2 results
        mSample2AnalysisResultsPanel = new AnalysisResultsPanel(mConverter, 1);
        pack();
    }
    
    @Override
	public void setVisible(boolean visible) {
        // Positioned on the first show only, so later shows keep wherever the user moved the
        // dialog.
        if (visible && !mPositioned) {
            ConversionFrame frame = mConverter.getConversionFrame();
            frame.locateWindow(this);
            mPositioned = true;
        }
        super.setVisible(visible);
    }

    /**
     * Called when we're performing analysis of a sample.
     *
     * @param   event   AnalysisEvent containing details
     */
    @Override
	public void analysisComplete(AnalysisEvent event) {
        refresh(event.getSourceId());
    }

    /**
     * Updates GUI to reflect program logic & current options.
     *
     */
    public void refresh(int sampleNumber) {
        if (sampleNumber == 0) {
            mSample1AnalysisResultsPanel.refresh();
        } else {
            if (mConverter.numSamples() > 1) {
                mSample2AnalysisResultsPanel.refresh();
                // The count check stops the second panel being added again on every refresh of
                // sample 2.
                if (mPropsPanel.getComponentCount() == 1) {
                    mPropsPanel.add(mSample2AnalysisResultsPanel);
                }
            }
        }
        // Runs whichever sample was refreshed, so the second column goes as soon as the converter
        // is back to one sample.
        if (mConverter.numSamples() == 1 && mPropsPanel.getComponentCount() == 2) {
            mPropsPanel.remove(mSample2AnalysisResultsPanel);
        }
        // Repacking resizes the dialog to the added or removed column.
        pack();
        repaint();
    }

    /**
     * Called when a button is pressed
     */
    @Override
	public synchronized void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        if (source instanceof JButton) {
            if (source == mCloseButton) {
                setVisible(false);
            } else if (source == mHelpButton) {
                mConverter.getConversionFrame().showHelp(this);
            }
        }
    }
}
