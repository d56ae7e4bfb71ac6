/*
 * Shows a file listing in a non-modal dialog owned by the converter's frame, with a ListCanvas in
 * the centre and a vertical scroll bar on its right. setFileContent passes the bytes to the canvas
 * and rebuilds the scroll bar's range from the canvas's line count. Each scroll bar adjustment
 * then sends the bar's value back to the canvas as the first line to show. Closing only hides the
 * dialog, so the same instance is reused, and the frame positions it only the first time it is
 * shown.
 */
package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.WindowConstants;

import nordezo.zx81.TapeConverter;

public class ListDialog extends JDialog implements ActionListener, AdjustmentListener
{
  private ListCanvas mListCanvas;
  private JScrollBar mScrollBar;
  private JButton mCloseButton;
  private JButton mHelpButton;
  private TapeConverter mConverter;
  private boolean mPositioned = false;
  
  public ListDialog(TapeConverter converter)
  {
    super(converter.getConversionFrame(), ConversionFrame.DIALOG_LISTING_TITLE, false);
    
    this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    this.setName(ListDialog.class.getSimpleName());
    this.setResizable(false);

    mConverter = converter;
    ConversionFrame cf = mConverter.getConversionFrame();
    // The canvas gets the ROM as a resource stream. getResourceAsStream resolves the frame's path
    // relative to this class's package unless the path starts with a slash.
    mListCanvas = new ListCanvas(this.getClass().getResourceAsStream(ConversionFrame.ZX81_ROM_FILE));
    this.getContentPane().add(mListCanvas, BorderLayout.CENTER);
    mScrollBar = new JScrollBar(JScrollBar.VERTICAL);
    mScrollBar.addAdjustmentListener(this);
    this.getContentPane().add(mScrollBar, BorderLayout.EAST);
    
    JPanel buttonPanel = new JPanel(new FlowLayout());
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(mCloseButton = cf.createButton(this, "close", KeyEvent.VK_C, true));
    buttonPanel.add(mHelpButton = cf.createButton(this, "help", KeyEvent.VK_H, true));
    
    pack();
  }

  public void setVisible(boolean vis)
  {
    // Only position the dialog the first time it is shown
    
    if (vis && !mPositioned)
    {
      ConversionFrame cf = mConverter.getConversionFrame();
      cf.locateWindow(this);
      mPositioned = true;
    }
    
    super.setVisible(vis);
  }

  public void setFileContent(byte [] content)
  {
    mListCanvas.setFileContent(content);
    mScrollBar.setValue(0);    // Back to the top of the listing
    mScrollBar.setMinimum(0);
    // The maximum is the full line count and the extent is one window of lines, so the value can
    // reach at most numLines minus the window. For example, a 50-line listing in a 20-line window
    // scrolls from 0 to 30. When the listing fits in the window, the extent equals the maximum and
    // the bar is disabled.
    mScrollBar.setMaximum(mListCanvas.numLines());
    mScrollBar.setVisibleAmount(Math.min(mListCanvas.numLines(), ListCanvas.LINES));
    mScrollBar.setEnabled(mListCanvas.numLines() > ListCanvas.LINES);
    pack(); // This ensures scroll bar knows its correct dimensions
    repaint();
  }
  
  public void adjustmentValueChanged(AdjustmentEvent evt) 
  {
    // The scroll bar value is used, with no offset, as the canvas's first displayed line.
    mListCanvas.setLineNumber(evt.getValue());
  }
  
  public synchronized void actionPerformed(ActionEvent evt)
  {
    try
    { 
      Object source = evt.getSource();

      if (source instanceof JButton)
      {
        if (source == mCloseButton)
        {
          setVisible(false);
        }
        else if (source == mHelpButton)
        {
          mConverter.getConversionFrame().showHelp(this);
        }
      }
    }
    catch (Throwable exc)
    {
      // Any failure in a button handler goes to the frame's error reporting rather than escaping
      // to the event thread.
      mConverter.getConversionFrame().unexpectedError("Handling action", exc);
    }
  }
}
