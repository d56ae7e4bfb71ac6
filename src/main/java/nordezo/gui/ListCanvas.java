package nordezo.gui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import sinclair.basic.ZX81Basic;

/**
 * <p>This component aims to display program listings of the file being converted.<br/>
 * Only ZX-81 files are currently supported. ZX-81 has a quite limited character set and only needs 8x8 glyphs.
 */
@SuppressWarnings("serial")
public class ListCanvas extends Canvas
{
	/**
	 * 30 lines of 32 characters at 8x8 pixels give the 256x240 image.
	 */
	public final static int LINES = 30;
	public final static int LINE_WIDTH = 32;
	final static int MAGNIFICATION = 1;

	private final static byte[] NO_LISTING_AVAILABLE_BYTES =
	{
		0,0,29,28,0,53,55,46,51,57,0,11,56,52,55,55,62,0,51,52,0,49,46,56,57,46,51,44,11
	};

	/**
	 * Shared by all instances. setFileContent only points back to it and never adds to it.
	 */
	private static List mNoListingAvailableLines = new ArrayList();

	private BufferedImage mBackImage = null;
	private int mLineNumber = 0;

	private List mLines = mNoListingAvailableLines;

	/*
	 * fontData and inverseFontData accordingly contain one slice per character (96 characters), [8,8] bits raster-like.<br/>
	 * Each bit of a 8,8 slice represents a pixel composing character.<br/>
	 * inverseFontData is the inverse matrix of fontData and is used for inverse-video characters (codes above 127).
	 */
	private Object[][][] mFontData = null;
	private Object[][][] mInverseFontData = null;

	static
	{
		mNoListingAvailableLines.add(new String(NO_LISTING_AVAILABLE_BYTES));
	}

	public ListCanvas(InputStream fontDataStream)
	{
		initializeFontData(fontDataStream);
	}

	public void setLineNumber(int number)
	{
		mLineNumber = number;
		draw();
		repaint();
	}

	private void initializeBackImage()
	{
		if (mBackImage == null)
		{
			// 256 x 240 equals LINE_WIDTH * 8 by LINES * 8.
			int w = 256, h = 240;
			mBackImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		}
	}

	public void draw()
	{
		if (mLines == null)
		{
			return;
		}
		Graphics g = mBackImage.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, mBackImage.getWidth(), mBackImage.getHeight());

		WritableRaster wr = mBackImage.getRaster();
		// Draws at most LINES lines starting at mLineNumber, each 8 pixels below the last.
		for (int i = mLineNumber, y = 0; i < (mLineNumber + LINES) && i < mLines.size(); i++, y+=8)
		{
			String s = (String) mLines.get(i);
			for (int j = 0, x = 0; j < s.length(); j++, x+=8)
			{
				int c = s.charAt(j);
				// Bit 7 selects the inverted glyph and the low 7 bits the character, so 0xA6 draws
				// glyph 38 inverted.
				boolean invert = c > 127;
				c = c & 127;
				// Codes 96 to 127 have no glyph and leave a white cell.
				if (c < mFontData.length)
				{
					Object[][] fontData = invert ? mInverseFontData[c] : mFontData[c];
					for (int k = 0; k < 8; k++)
					{
						for (int l = 0; l < 8; l++)
						{
							wr.setDataElements(x + l, y + k, fontData[k][l]);
						}
					}
				}
			}
		}
	}

	public void initializeFontData(InputStream fontStream)
	{
		initializeBackImage();

		ColorModel cm = mBackImage.getColorModel();

		Object white = cm.getDataElements(Color.WHITE.getRGB(), null);
		Object black = cm.getDataElements(Color.BLACK.getRGB(), null);

		mFontData = new Object[96][8][8];
		mInverseFontData = new Object[96][8][8];

		try
		{
			// Glyph rows start 30 * 256 = 7680 bytes into the stream. Each of the 96 characters
			// then takes 8 bytes, one per row, with the most significant bit leftmost.
			fontStream.skip(30 * 256);
			for (int i = 0; i < 96; i++)
			{
				for (int j = 0; j < 8; j++)
				{
					int nextCharData = fontStream.read(), m = 128, k = 0;
					while (m > 0)
					{
						mFontData[i][j][k] = (nextCharData & m) > 0 ? black : white;
						mInverseFontData[i][j][k] = (nextCharData & m) > 0 ? white : black;
						m = m >> 1;
						k++;
					}
				}
			}
			fontStream.close();
		}
		catch (IOException exc)
		{
			System.err.println("Error loading font data.");
			exc.printStackTrace();
		}
	}

	public void paint(Graphics g)
	{
		if (mBackImage == null)
		{
			draw();
		}
		if (mBackImage != null)
		{
			g.drawImage(mBackImage, 0, 0, null);
		}
	}

	/**
	 * Skips the default background clear and paints the back image directly.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	/**
	 * Gets the minimum size of this component, based on this class fields.
	 * @return Minimum size for this component
	 */
	public Dimension getMinimumSize()
	{
		return new Dimension(MAGNIFICATION* LINE_WIDTH * 8, LINES * 8);
	}

	/**
	 * Gets the preferred size for this component.
	 *
	 * @return Preferred size, same size as minimum
	 */
	public Dimension getPreferredSize()
	{
		return getMinimumSize();
	}

	public void setFileContent(byte[] fileBytes)
	{
		mLines = mNoListingAvailableLines;
		List lines = ZX81Basic.getProgramLines(fileBytes);

		List dumpedLines = new ArrayList();

		for (int i = 0; i < lines.size(); i++)
		{
			StringBuffer buff = new StringBuffer();
			Object[] e = (Object[])lines.get(i);

			Integer lineNumber = (Integer)e[0];
			byte[] line = (byte[])e[1];

			ZX81Basic.dumpLine(line, lineNumber.intValue(), false, false, false, buff);

			dumpedLines.add(buff);
		}

		// A program with no lines keeps the shared message. Otherwise a new list receives the
		// wrapped rows.
		mLines = dumpedLines.isEmpty() ? mNoListingAvailableLines : new ArrayList();
		for (int dl = 0; dl < dumpedLines.size(); dl++)
		{
			StringBuffer buff = (StringBuffer)dumpedLines.get(dl);

			// Wraps each dumped line into 32-character rows. A length of 70 gives numLines 2 and
			// lastLine 5, so characters 64 to 68 form the last row.
			int numLines = (buff.length() -1) / LINE_WIDTH;
			int lastLine = (buff.length() -1) % LINE_WIDTH;

			int pos = 0;
			for (int l = 0; l < numLines; l++)
			{
				mLines.add(buff.substring(pos, pos + LINE_WIDTH));
				pos += LINE_WIDTH;
			}

			if (lastLine > 0)
			{
				mLines.add(buff.substring(pos, pos + lastLine));
			}
		}

		// Resets the view to the first line of the new listing.
		mLineNumber = 0;
		draw();
		repaint();
	}

	public int numLines()
	{
		return mLines == null ? 0 : mLines.size(); 
	}
}
