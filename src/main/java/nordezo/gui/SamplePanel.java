/*
 * Builds the editing view for one sample: buttons and an index label on top, the waveform canvas
 * in the centre and a horizontal scrollbar below. The panel creates every control and hands them
 * all to the SampleCanvas, which does all the event handling. The panel's own methods only forward
 * to that canvas.
 */
package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import nordezo.zx81.TapeConverter;

public class SamplePanel
    extends JPanel {
    
    
    public SamplePanel(TapeConverter converter, int sampleNumber) {
        setName("SamplePanel");
        
        ConversionFrame cf = converter.getConversionFrame();
        
        setLayout(new BorderLayout());
        
        // Create the scrollbar
        JScrollBar sb = new JScrollBar(JScrollBar.HORIZONTAL);
        // An arrow click on the scrollbar moves the view by 5 sample columns.
        sb.setUnitIncrement(5);
        
        add(sb, BorderLayout.SOUTH);
        
        JPanel buttonPanel = new JPanel();
        // Two rows, with columns added as needed. The ten components fill five per row in add
        // order: the backward and editing buttons on top, then the forward buttons, redo and the
        // index label below.
        buttonPanel.setLayout(new GridLayout(2, 0));
        add(buttonPanel, BorderLayout.NORTH);
        
        JButton prevErrorWarning = cf.createButton(this, "preverrorwarning", -1, false);
        buttonPanel.add(prevErrorWarning);
        
        JButton prevError = cf.createButton(this, "preverror", -1, false);
        buttonPanel.add(prevError);
        
        JButton setToZero = cf.createButton(this, "settozero", KeyEvent.VK_0, false);
        buttonPanel.add(setToZero);
        
        JButton undo = cf.createButton(this, "undo", KeyEvent.VK_U, false);
        buttonPanel.add(undo);
        
        JButton save = cf.createButton(this, "save", KeyEvent.VK_S, false);
        buttonPanel.add(save);
        
        JButton nextErrorWarning = cf.createButton(this, "nexterrorwarning", -1, false);
        buttonPanel.add(nextErrorWarning);
        
        JButton nextError = cf.createButton(this, "nexterror", -1, false);
        buttonPanel.add(nextError);
        
        JButton setToOne = cf.createButton(this, "settoone", KeyEvent.VK_1, false);
        buttonPanel.add(setToOne);
        
        JButton redo = cf.createButton(this, "redo", KeyEvent.VK_R, false);
        buttonPanel.add(redo);
        
        JLabel indexLabel = new JLabel("", JLabel.CENTER);
        cf.addToolTipText(this, indexLabel, "SamplePanel_index");
        buttonPanel.add(indexLabel);
        
        // Create the canvas where the waveform is drawn.
        mSampleCanvas = new SampleCanvas(converter, sampleNumber, sb,
                                         prevError, nextError,
                                         prevErrorWarning, nextErrorWarning,
                                         setToZero, setToOne, save, undo, redo, indexLabel);
        cf.addToolTipText(this, mSampleCanvas, "canvas");
        
        add(mSampleCanvas, BorderLayout.CENTER);
    }
    
    
    /**
     * Aligns this panel's view with the other panel's by decoded bit position, not by raw sample
     * index.
     */
    public void syncWith(SamplePanel other) {
        mSampleCanvas.syncWith(other.getSampleCanvas());
    }
    
    
    public void displayMessage(int messageNumber) {
        mSampleCanvas.displayMessage(messageNumber);
    }
    
    
    /**
     * The index is the sample index at the canvas's left edge.
     */
    public int getIndex() {
        return mSampleCanvas.getStartIndex();
    }
    
    public void setIndex(int index) {
        mSampleCanvas.setStartIndex(index);
    }
    
    
    public void setCursorIndex(int index) {
        mSampleCanvas.setCursorIndex(index);
    }
    
    
    public SampleCanvas getSampleCanvas() {
        return mSampleCanvas;
    }
    
    
    private SampleCanvas mSampleCanvas;
}
