package nordezo.gui;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * A canvas that keeps a background image, drawn over the whole canvas,
 * with a foreground painted on top of it and a border around the edge.
 * Subclasses paint the background in drawBackground() through
 * getBackgroundGraphics(), and the foreground in paintForeground().
 */
public abstract class BackgroundCanvas extends Canvas
{
  private int mBorderWidth = 0;
  private boolean mDoubleBuffer = false;
  private Image mBackImage = null;
  private boolean mBackValid = false;
  private Dimension mBackSize = null;
  private Image mBufferImage = null;
  
  /**
   * Constructor.
   *
   * @param borderWidth the width in pixels of the border drawn around the canvas.
   */
  public BackgroundCanvas(int borderWidth)
  {
    mBorderWidth = borderWidth;
  }
  
  /**
   * Sets whether the canvas is painted off screen first, to avoid flicker.
   */
  public void doubleBuffer(boolean doubleBuffer)
  {
    mDoubleBuffer = doubleBuffer;
    // The buffer is dropped so the next double-buffered paint creates a new one.
    mBufferImage = null;
  }
  
  /**
   * Returns a graphics to paint the background image on, of the given size;
   * the image is drawn stretched over the whole canvas. Returns null while
   * the canvas is not displayable.
   */
  public Graphics getBackgroundGraphics(int width, int height)
  {
    // The image is kept while its size matches, and is created again only when the size changes.
    if ((mBackImage == null) ||
        (mBackImage.getWidth(null) != width) ||
        (mBackImage.getHeight(null) != height))
    {
      // AWT returns null here while the component is not displayable.
      mBackImage = createImage(width, height);
      
      if (mBackImage == null)
      {
        return null;
      }
    }
    
    return mBackImage.getGraphics();
  }
  
  /**
   * Paints the background image through getBackgroundGraphics().
   */
  public abstract void drawBackground();
  
  /**
   * Paints what is drawn over the background.
   */
  public abstract void paintForeground(Graphics g);
  
  /**
   * Has the background drawn again before the next paint.
   */
  public void invalidateBackground()
  {
    mBackValid = false;
    repaint();
  }
  
  /**
   * Paints the canvas at once, from the calling thread.
   */
  public void repaintSync()
  {
    // This is null while the component is not displayable, and then nothing is painted.
    Graphics g = getGraphics();
    
    if (g == null)
    {
      return;
    }
    
    paint(g);
    g.dispose();
  }
  
  /**
   * Paints without clearing first, to avoid flicker.
   */
  public void update(Graphics g)
  {
    // Component.update() clears to the background colour before painting; skipping that stops the
    // flicker.
    paint(g);
  }
  
  /**
   * Paints the background, the foreground and the border, double buffered
   * when asked.
   */
  public synchronized void paint(Graphics g)
  {
    Dimension size = getSize();
    
    if ((size.width <= 0) || (size.height <= 0))
    {
      return;
    }
    
    if (!mDoubleBuffer)
    {
      paintCanvas(g, size);
      return;
    }
    
    if ((mBufferImage == null) ||
        (mBufferImage.getWidth(null) != size.width) ||
        (mBufferImage.getHeight(null) != size.height))
    {
      mBufferImage = createImage(size.width, size.height);
      
      if (mBufferImage == null)
      {
        return;
      }
    }
    
    Graphics bufferGraphics = mBufferImage.getGraphics();
    // Copying the component's font means text painted into the buffer looks the same as text
    // painted directly.
    bufferGraphics.setFont(g.getFont());
    paintCanvas(bufferGraphics, size);
    bufferGraphics.dispose();
    
    g.drawImage(mBufferImage, 0, 0, null);
  }
  
  private void paintCanvas(Graphics g, Dimension size)
  {
    // Draw the background again when asked or when the canvas was resized
    
    if (!mBackValid || !size.equals(mBackSize))
    {
      drawBackground();
      // This stays false when drawBackground() made no image, so the next paint tries again.
      mBackValid = (mBackImage != null);
      mBackSize = size;
    }
    
    if (mBackImage != null)
    {
      g.drawImage(mBackImage, 0, 0, size.width, size.height, null);
    }
    else
    {
      g.setColor(getBackground());
      g.fillRect(0, 0, size.width, size.height);
    }
    
    paintForeground(g);
    
    g.setColor(getBackground());
    
    // Each ring of the border sits one pixel further in. A width of 2 draws rectangles at offsets
    // 0 and 1.
    for (int i = 0; i < mBorderWidth; i++)
    {
      // draw3DRect covers width + 1 pixels, hence the - 1. Passing false draws it lowered.
      g.draw3DRect(i, i, size.width - 1 - 2 * i, size.height - 1 - 2 * i, false);
    }
  }
}
