/*
 * Draws a horizontal progress bar on top of a double-buffered BackgroundCanvas. The background
 * layer is filled with the bar colour. On each paint, the foreground covers everything to the
 * right of the current value's width with the component's background colour, so only the left part
 * shows the bar. Either fixed text or a percentage can be drawn over the bar, and choosing one
 * clears the other. Values are clamped to the maximum on the way in. setSize also records the
 * preferred size used by layout.
 */
package nordezo.gui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class ProgressBar extends BackgroundCanvas
{
  private int mMaxValue = 100;
  private int mCurrValue = 0;
  private Color mBarColour = null;
  private Canvas mBackCanvas = null;
  private String mText = null;
  private FontMetrics mMetrics = null;
  private boolean mPercentageText = false;
  private Dimension mPreferredSize = null;
  
  public ProgressBar()
  {
    super(2);
    doubleBuffer(true);  
    mBarColour = Color.blue;
  }
  
  public ProgressBar(Color barColour)
  {
    super(2);
    doubleBuffer(true);  
    mBarColour = barColour;
  }
  
  /**
   * Fills a 100 by 100 background area with the bar colour. If getBackgroundGraphics returns null,
   * nothing is drawn.
   */
  public void drawBackground()
  {
    Graphics backGraphics = getBackgroundGraphics(100, 100);
    
    if (backGraphics == null)
    {            
      return;
    }
    
    backGraphics.setColor(mBarColour);
    backGraphics.fillRect(0, 0, 100, 100);
    backGraphics.dispose();  
  }
  
  public void paintForeground(Graphics g)
  {
    // Erase the part of the bar beyond the current value
    
    g.setColor(getBackground());
    Dimension size = getSize();
    // The bar width is proportional to the value. For example, a width of 200 with a value of 30
    // out of 100 gives 60, and the area from x 60 to 200 is erased. Dividing by at least 1 keeps a
    // zero maximum from causing division by zero.
    int barWidth = (size.width * mCurrValue) / Math.max(mMaxValue, 1);
            
    g.fillRect(barWidth, 0, size.width - barWidth, size.height);
    
    // Draw text if applicable
    
    if ((mText != null) || mPercentageText)
    {
      // Integer percentage, rounded down: a value of 30 out of 200 shows "15%".
      String displayText = mPercentageText ? (100 * mCurrValue) / Math.max(mMaxValue, 1)+"%" : mText;
      mMetrics = g.getFontMetrics();
      // Ascent minus descent, halved into the baseline, roughly centres the text vertically.
      int textHeight = mMetrics.getMaxAscent() - mMetrics.getMaxDescent();
      
      g.setColor(Color.black);
      g.drawString(displayText,
                   2, (size.height + textHeight)/2);
    }
  }

  public Dimension getPreferredSize()
  {
    if (mPreferredSize != null)
    {
      return mPreferredSize;
    }
    
    // Until setSize is called, the preferred size is whatever the current size is.
    return getSize();  
  }
  
  public Dimension getMinimumSize()
  {
    return getPreferredSize();
  }
  
  public String getBarText()
  {
    return mText;
  }
 
  public void setBarText(String text)
  {
    mPercentageText = false;
    mText = text;
    repaint();
  }
  
  public boolean getPercentageText()
  {
    return mPercentageText;
  }
  
  public void setPercentageText(boolean perc)
  {
    // Switching percentage mode on or off always clears the fixed text, so
    // setPercentageText(false) leaves the bar with no text.
    mText = null;
    mPercentageText = perc;
    repaint();
  }
  
  public void setBarColour(Color barColour)
  {
    if (!barColour.equals(mBarColour))
    {
      mBarColour = barColour;
      invalidateBackground();
    }
  }
  
  public Color getBarColour()
  {
    return mBarColour;
  }
  
  public void setCurrentValue(int curr)
  {
    // Returns before clamping, so repeating the same value does not repaint. Values above the
    // maximum are cut down to it.
    if (curr == mCurrValue)
    {
      return;
    }
    
    mCurrValue = curr;
    
    if (mCurrValue > mMaxValue)
    {
      mCurrValue = mMaxValue;
    }
    
    // Unlike the other setters, which call repaint, this one repaints through repaintSync.
    repaintSync();
  }
  
  public int getCurrentValue()
  {
    return mCurrValue;
  }
  
  public void setMaximumValue(int max)
  {
    mMaxValue = max;
    
    if (mCurrValue > mMaxValue)
    {
      mCurrValue = mMaxValue;
    }
    
    repaint();
  }
  
  public int getMaximumValue()
  {
    return mMaxValue;
  }
 
  public void increaseValue(int inc)
  {
    mCurrValue += inc;
    
    if (mCurrValue > mMaxValue)
    {
      mCurrValue = mMaxValue;
    }
    
    repaint();
  }
  
  public void setBackground(Color col)
  {
    super.setBackground(col);

    if (mBackCanvas != null)         // May be called during the super constructor
    {
      mBackCanvas.setBackground(col);
    }
  }
  
  public void setSize(int w, int h)
  {
    // The recorded size is what getPreferredSize and getMinimumSize report afterwards.
    mPreferredSize = new Dimension(w, h); 
    super.setSize(w, h); 
  }
}
