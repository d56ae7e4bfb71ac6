/*
 * Draws a window of one tape sample, one pixel column per sample index starting at mStartIndex,
 * and lets the user move through the sample and edit its decoded bits. The converter drives it:
 * analysisComplete arrives after an analysis, enables the controls and resizes the scrollbar, and
 * message selection events move the view and cursor to a message's position. The scrollbar, index
 * label and buttons are created by the enclosing panel, and scrolling, clicks, keys and buttons
 * all lead into setStartIndex, setCursorIndex or edits on the analyzer. Paint looks up the
 * analyzer for mSampleNumber on every call, so it shows whatever the latest analysis holds. Bit
 * edits need a cursor, which a mouse click, a selected message or an undo/redo jump sets.
 */
package nordezo.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollBar;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.Sample;
import nordezo.SampleAnalyzer;
import nordezo.zx81.TapeConverter;

public class SampleCanvas
    extends JComponent
    implements AdjustmentListener,
               ComponentListener,
               ActionListener,
               MouseListener,
               AnalysisListener,
               MessageSelectionListener,
               KeyListener {
    
    /**
     * Registers with the converter for this sample number only, and disables every control.
     * Nothing becomes usable until the first analysisComplete enables the controls.
     */
    public SampleCanvas(TapeConverter converter, int sampleNumber, JScrollBar scrollbar, JButton prevError, JButton nextError,
                        JButton prevErrorWarning, JButton nextErrorWarning,
                        JButton setToZero, JButton setToOne,
                        JButton save, JButton undo, JButton redo, JLabel indexLabel) {
        
        mConverter = converter;
        // Registration comes before mSampleNumber is stored. The number used is the constructor
        // argument, so the order does not matter here.
        mConverter.addAnalysisListener(sampleNumber, this);
        mConverter.addMessageSelectionListener(sampleNumber, this);
        mSampleNumber = sampleNumber;
        
        mScrollbar = scrollbar;
        mScrollbar.setEnabled(false);
        mIndexLabel = indexLabel;
        scrollbar.addAdjustmentListener(this);
        
        mPreviousErrorButton = prevError;
        mPreviousErrorButton.setEnabled(false);
        mPreviousErrorButton.addActionListener(this);
        
        mNextErrorButton = nextError;
        mNextErrorButton.setEnabled(false);
        mNextErrorButton.addActionListener(this);
        
        mPreviousErrorWarningButton = prevErrorWarning;
        mPreviousErrorWarningButton.setEnabled(false);
        mPreviousErrorWarningButton.addActionListener(this);
        
        mNextErrorWarningButton = nextErrorWarning;
        mNextErrorWarningButton.setEnabled(false);
        mNextErrorWarningButton.addActionListener(this);
        
        mSetToZeroButton = setToZero;
        mSetToZeroButton.setEnabled(false);
        mSetToZeroButton.addActionListener(this);
        
        mSetToOneButton = setToOne;
        mSetToOneButton.setEnabled(false);
        mSetToOneButton.addActionListener(this);
        
        mSaveButton = save;
        mSaveButton.setEnabled(false);
        mSaveButton.addActionListener(this);
        
        mRedoButton = redo;
        mRedoButton.setEnabled(false);
        mRedoButton.addActionListener(this);
        
        mUndoButton = undo;
        mUndoButton.setEnabled(false);
        mUndoButton.addActionListener(this);
        
        addComponentListener(this);
        addMouseListener(this);
        addKeyListener(this);
    }
    
    
    @Override
    public void analysisComplete(AnalysisEvent event) {
        Sample newSample = mConverter.getSample(mSampleNumber);
        // The view returns to index 0 and the message selection is cleared only when the converter
        // hands back a different Sample object. A re-analysis of the same sample keeps the scroll
        // position and the selected message.
        if(newSample != mSample) {
            setStartIndex(0);
            mCurrentMessageNumber = -1;
            mSample = newSample;
        }
        
        SampleAnalyzer analyzer = event.getSource();
        // The navigation buttons depend on the counts from this analysis. The edit, save, undo and
        // redo buttons below are enabled unconditionally once any analysis has completed.
        updateButtons(analyzer);
        
        mSetToZeroButton.setEnabled(true);
        mSetToOneButton.setEnabled(true);
        mSaveButton.setEnabled(true);
        mRedoButton.setEnabled(true);
        mUndoButton.setEnabled(true);
        
        mScrollbar.setEnabled(true);
        // The scrollbar maximum depends on the sample length, so it is recomputed after each
        // analysis as well as on resize.
        updateScrollbar();
        
        repaint();
    }
    
    
    /**
     * Error navigation needs at least one error. Error/warning navigation needs at least one
     * message of any kind.
     */
    private void updateButtons(SampleAnalyzer analyzer) {
        int messages = analyzer.numMessages();
        int errors = analyzer.numErrors();
        
        mPreviousErrorButton.setEnabled(errors > 0);
        mNextErrorButton.setEnabled(errors > 0);
        
        mPreviousErrorWarningButton.setEnabled(messages > 0);
        mNextErrorWarningButton.setEnabled(messages > 0);
    }
    
    
    @Override
    public void paint(Graphics g) {
        SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
        // This returns without drawing until analysisComplete has stored mSample and the converter
        // has an analyzer for this sample.
        if(mSample == null || analyzer == null) {
            return;
        }
        
        int width = getWidth();
        int height = getHeight();
        
        // Scale the full sample range to the component height.
        int possRange = mSample.getRange();
        // Maps sample values to pixels around the centre line. If getRange returns 256 and the
        // height is 300, mult is about 1.17, so a value of 100 draws 117 pixels above the centre.
        double mult = (double) height / possRange;
        int zeroLine = height / 2;
        
        // Columns to draw are the smaller of the width and the samples left after mStartIndex. For
        // example, width 400, 1000 samples and start 800 give 200 columns, and the rest of the
        // component stays blank. A start past the end makes max negative, so no loop runs.
        int max = Math.min(width, mSample.numSamples() - mStartIndex);
        
        // Paint the background according to the bit values
        for(int i = 0; i < max; i++) {
            int p = analyzer.getBitValue(mStartIndex + i);
            if(p == 0) {
                g.setColor(Color.CYAN);
            } else if(p == 1) {
                g.setColor(Color.BLUE);
            }
            // A bit value of -1 leaves the column undrawn. Bit 0 gets a cyan column and bit 1 a
            // blue one, filling the whole height behind the waveforms.
            if(p != -1) {
                g.drawLine(i, 0, i, height);
            }
        }
        
        g.setColor(Color.RED);
        // The analyzer's wave value is drawn in red before the raw samples. The black sample lines
        // painted next cover it wherever they overlap on the same column.
        for(int i = 0; i < max; i++) {
            int p = analyzer.getWaveValue(mStartIndex + i);
            int h = (int) (p * mult);
            g.drawLine(i, zeroLine, i, zeroLine - h);
        }
        
        g.setColor(Color.BLACK);
        // Paint sample values.
        for(int i = 0; i < max; i++) {
            int s = mSample.getSampleValue(mStartIndex + i);
            int h = (int) (s * mult);
            
            g.drawLine(i, zeroLine, i, zeroLine - h);
        }
        
        // Paint the bytes.
        g.setColor(Color.BLACK);
        for(int i = 0; i < max; i++) {
            String b = analyzer.getByteValue(mStartIndex + i);
            if(b != null) {
                // Each byte string is drawn twice, one pixel apart, which gives bolder text. It is
                // placed at the column where the analyzer reports it, 20 pixels from the top.
                g.drawString(b, i, 20);
                g.drawString(b, i + 1, 20);
            }
        }
        
        // Paint noise threshold lines.
        g.setColor(Color.BLACK);
        // The threshold is read only at the left edge and drawn as two lines mirrored about the
        // centre across the whole width. A threshold that changes along the sample is therefore
        // shown as it is at the first visible index.
        int noiseThreshold = analyzer.getNoiseThreshold(mStartIndex);
        int nh = (int) (noiseThreshold * mult);
        g.drawLine(0, zeroLine - nh, width, zeroLine - nh);
        g.drawLine(0, zeroLine + nh, width, zeroLine + nh);
        
        // Paint the start of the first bit and the end of the last bit.
        g.setColor(Color.GREEN);
        int firstBitStartIndex = analyzer.getFirstBitStartIndex();
        int lastBitEndIndex = analyzer.getLastBitEndIndex();
        // Markers are converted to screen x by subtracting mStartIndex. When they lie outside the
        // view, the x coordinate falls outside the component and nothing visible is drawn.
        g.drawLine(firstBitStartIndex - mStartIndex, 0, firstBitStartIndex - mStartIndex, height);
        g.drawLine(lastBitEndIndex - mStartIndex, 0, lastBitEndIndex - mStartIndex, height);
        
        // Paint the cursor.
        if(mCursorIndex != -1) {
            g.setColor(Color.MAGENTA);
            g.drawLine(mCursorIndex - mStartIndex, 0, mCursorIndex - mStartIndex, height);
        }
    }
    
    
    /**
     * Puts the cursor on the current message's sample index and scrolls so it sits mid-screen,
     * clamped at 0. With width 400, a message at 150 gives start 0 and cursor x 150, and a message
     * at 5000 gives start 4800 and cursor x 200.
     */
    private void displayCurrentMessage() {
        SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
        setCursorIndex(analyzer.getMessageIndex(mCurrentMessageNumber));
        
        int start = Math.max(mCursorIndex - (getWidth() / 2), 0);
        setStartIndex(start);
    }
    
    public void displayMessage(int messageNumber) {
        SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
        
        // Out-of-range numbers, including -1, are ignored and leave the view unchanged.
        if(messageNumber > -1 && messageNumber < analyzer.numMessages()) {
            mCurrentMessageNumber = messageNumber;
            displayCurrentMessage();
        }
    }
    
    
    /**
     * Aligns by decoded bit rather than by raw index. The other canvas reports its left edge as a
     * bit number and an offset inside that bit. This canvas then starts at the same bit in its own
     * sample plus the same offset, so two recordings of the same data line up even if their timing
     * differs. If that bit does not exist here (-1), the view stays where it is.
     */
    public void syncWith(SampleCanvas other) {
        int[] pos = new int[2];
        other.getBitNumber(pos);
        
        SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
        int newIndex = analyzer.getBitStartIndex(pos[0]);
        if(newIndex != -1) {
            setStartIndex(newIndex + pos[1]);
        }
    }
    
    
    public void setStartIndex(int index) {
        mStartIndex = index;
        // setValue can fire adjustmentValueChanged, which calls back here with the scrollbar's own
        // value. That nested setValue leaves the value unchanged and fires nothing more, so the
        // recursion stops after one level.
        mScrollbar.setValue(mStartIndex);
        
        // The label shows the left-edge index and the cursor index. A missing cursor shows as -1.
        mIndexLabel.setText("S:" + mStartIndex + " C:" + mCursorIndex);
        repaint();
    }
    
    public void setCursorIndex(int index) {
        mCursorIndex = index;
        
        mIndexLabel.setText("S:" + mStartIndex + " C:" + mCursorIndex);
        repaint();
    }
    
    public int getStartIndex() {
        return mStartIndex;
    }
    
    /**
     * Fills the caller's two-element array from the analyzer for the current left edge; syncWith
     * reads it as bit number and offset.
     */
    public void getBitNumber(int[] pos) {
        SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
        analyzer.getBitNumber(mStartIndex, pos);
    }
    
    
    private void updateScrollbar() {
        Sample sample = mConverter.getSample(mSampleNumber);
        
        if(sample != null) {
        
            int maxRange = sample.numSamples();
            int currentRange = getWidth();
            
            // One block step scrolls a full screen. The maximum leaves room for the last
            // screenful; for example, 10000 samples and width 400 give 9600.
            mScrollbar.setBlockIncrement(currentRange);
            mScrollbar.setMaximum(maxRange - currentRange);
        }
    }
    
    
    private void setBit(int value) {
        if(mCursorIndex != -1) {
            SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
            // The error and warning limits come from preferences, defaulting to 50 and 1000.
            // Clearing the message selection afterwards means the next buttons search again from
            // message 0, and the previous buttons do nothing until a message is selected again.
            analyzer.setBitValue(mCursorIndex, value, mConverter.getPreferences(this).get("TapeConverter.maximumErrors", 50), mConverter.getPreferences(this).get("TapeConverter.maximumWarnings", 1000), false);
            mCurrentMessageNumber = -1;
        }
    }
    
    /**
     * Uses the same preference limits as setBit. Unlike setBit, it keeps the current message
     * selection.
     */
    private void clear() {
        if(mCursorIndex != -1) {
            mConverter.getSampleAnalyzer(mSampleNumber).clear(mCursorIndex, mConverter.getPreferences(this).get("TapeConverter.maximumErrors", 50), mConverter.getPreferences(this).get("TapeConverter.maximumWarnings", 1000), false);
        }
    }
    
    
    private void undo() {
        // The converter returns the sample index the undo touched, or -1. The view jumps only when
        // that index is off screen: it centres the index, clamped at 0, and puts the cursor on it.
        // For a visible index, the view and cursor stay put.
        int undoIndex = mConverter.undo(mSampleNumber);
        if(undoIndex != -1 && (undoIndex < mStartIndex || undoIndex > mStartIndex + getWidth())) {
            setStartIndex(Math.max(undoIndex - (getWidth() / 2), 0));
            setCursorIndex(undoIndex);
        }
    }
    
    
    private void redo() {
        // Redo follows the same jump rule as undo: it centres only an off-screen index and moves
        // the cursor only then.
        int redoIndex = mConverter.redo(mSampleNumber);
        if(redoIndex != -1 && (redoIndex < mStartIndex || redoIndex > mStartIndex + getWidth())) {
            setStartIndex(Math.max(redoIndex - (getWidth() / 2), 0));
            setCursorIndex(redoIndex);
        }
    }
    
    
    /**
     * Walks backward from the current message to the nearest error whose index lies inside the
     * sample, skipping messages at or past numSamples. From -1 or 0 the loop does not run. A match
     * is fired through the converter rather than displayed here, so this canvas scrolls when
     * messageSelected comes back.
     */
    private void selectPreviousError() {
        boolean done = false;
        int messageNumber = mCurrentMessageNumber;
        SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
        Sample sample = mConverter.getSample(mSampleNumber);
        
        while(messageNumber > 0 && !done) {
            messageNumber--;
            done = (analyzer.isMessageError(messageNumber)) &&
            (analyzer.getMessageIndex(messageNumber) < sample.numSamples());
        }
        
        if(done) {
            mConverter.fireMessageSelectionEvent(mSampleNumber, messageNumber);
        }
    }
    
    private void selectNextError() {
        boolean done = false;
        int messageNumber = mCurrentMessageNumber;
        
        SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
        Sample sample = mConverter.getSample(mSampleNumber);
        // From -1, the search starts at message 0. The loop ends at the last message without
        // wrapping around.
        while(messageNumber < analyzer.numMessages() - 1 && !done) {
            messageNumber++;
            done = (analyzer.isMessageError(messageNumber)) &&
            (analyzer.getMessageIndex(messageNumber) < sample.numSamples());
        }
        
        if(done) {
            mConverter.fireMessageSelectionEvent(mSampleNumber, messageNumber);
        }
    }
    
    
    @Override
    public void messageSelected(int sampleNumber, int messageNumber) {
        mCurrentMessageNumber = messageNumber;
        displayCurrentMessage();
    }
    
    
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(400, 300);
    }
    
    
    @Override
    public void adjustmentValueChanged(AdjustmentEvent evt) {
        // The scrollbar value is used directly as the left-edge sample index.
        setStartIndex(evt.getValue());
    }
    
    
    @Override
    public void componentResized(ComponentEvent evt) {
        updateScrollbar();
    }
    
    @Override
    public void componentHidden(ComponentEvent evt) {}
    @Override
    public void componentMoved(ComponentEvent evt) {}
    @Override
    public void componentShown(ComponentEvent evt) {}
    
    @Override
    public void keyTyped(KeyEvent evt) {
        // '0' and '1' set the bit at the cursor and '2' clears it. Keys reach this component only
        // while it has focus, which mouseClicked requests.
        if(evt.getKeyChar() == '0') {
            setBit(0);
        } else
        if(evt.getKeyChar() == '1') {
            setBit(1);
        } else
        if(evt.getKeyChar() == '2') {
            clear();
        }
    }
    
    @Override
    public void keyPressed(KeyEvent evt) {}
    @Override
    public void keyReleased(KeyEvent evt) {}
    
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        // Any Throwable from a handler is reported to the conversion frame instead of propagating
        // out of the listener.
        Object source = evt.getSource();
        try {
            if(source instanceof JButton) {
                if(source == mPreviousErrorWarningButton) {
                    // These two buttons step one message at a time through all messages, errors
                    // and warnings alike. From -1, previous does nothing and next selects message
                    // 0.
                    if(mCurrentMessageNumber > 0) {
                        mConverter.fireMessageSelectionEvent(mSampleNumber, mCurrentMessageNumber - 1);
                    }
                } else
                if(source == mNextErrorWarningButton) {
                    SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
                    if(mCurrentMessageNumber < analyzer.numMessages() - 1) {
                        mConverter.fireMessageSelectionEvent(mSampleNumber, mCurrentMessageNumber + 1);
                    }
                } else
                if(source == mPreviousErrorButton) {
                    selectPreviousError();
                } else
                if(source == mNextErrorButton) {
                    selectNextError();
                } else
                if(source == mSetToZeroButton) {
                    setBit(0);
                } else
                if(source == mSetToOneButton) {
                    setBit(1);
                } else
                if(source == mSaveButton) {
                    mConverter.getConversionFrame().saveSample(mSampleNumber, false);
                } else
                if(source == mUndoButton) {
                    undo();
                } else
                if(source == mRedoButton) {
                    redo();
                }
                
            }
        } catch(Throwable exc) {
            mConverter.getConversionFrame().unexpectedError("Handling action", exc);
        }
    }
    
    
    @Override
    public void mouseClicked(MouseEvent evt) {
        Point point = evt.getPoint();
        // A click turns the pixel x into a sample index. Column 120 with start 5000 puts the
        // cursor at 5120. Focus is requested so that typed keys reach keyTyped.
        setCursorIndex(point.x + mStartIndex);
        requestFocus();
        repaint();
    }
    
    @Override
    public void mousePressed(MouseEvent evt) {}
    @Override
    public void mouseReleased(MouseEvent evt) {}
    @Override
    public void mouseEntered(MouseEvent evt) {}
    @Override
    public void mouseExited(MouseEvent evt) {}
    
    
    private JScrollBar mScrollbar = null;
    private JButton mNextErrorButton;
    private JButton mPreviousErrorButton;
    private JButton mNextErrorWarningButton;
    private JButton mPreviousErrorWarningButton;
    private JButton mSetToZeroButton;
    private JButton mSetToOneButton;
    private JButton mSaveButton;
    private JButton mUndoButton;
    private JButton mRedoButton;
    private JLabel mIndexLabel;
    
    /**
     * -1 means no message is selected. The navigation and edit methods rely on this value.
     */
    private int mCurrentMessageNumber = -1;
    private int mStartIndex = 0;
    /**
     * -1 means no cursor. paint, setBit and clear test for it before using the index.
     */
    private int mCursorIndex = -1;
    private TapeConverter mConverter;
    /**
     * The sample seen at the last analysisComplete. It is compared by identity to tell when the
     * converter has a new sample.
     */
    private Sample mSample;
    private int mSampleNumber;
}
