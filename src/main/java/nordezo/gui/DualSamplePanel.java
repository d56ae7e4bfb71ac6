/*
 * Shows one or two tape sample views stacked vertically, plus a row of alignment buttons when two
 * samples exist. Both SamplePanel views are built up front, but only the first is attached.
 * refresh runs at start and after each analysis completes, and attaches or detaches the second
 * view and the button row when the converter's sample count changes. Buttons and the keys d, n and
 * e align the views: by position, by earliest first message, or by the first or next differing
 * byte.
 */
package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.SampleAnalyzer;
import nordezo.zx81.TapeConverter;

public class DualSamplePanel extends JPanel implements ActionListener, KeyListener, AnalysisListener
{
	private JButton mSyncBottomButton;
	private JButton mSyncTopButton;

	private JButton mSyncFirstErrorButton;
	private JButton mSyncFirstDiffButton;
	private JButton mSyncNextDiffButton;

	private JPanel mButtonPanel;
	private JPanel mCentrePanel;

	private SamplePanel[] mSamplePanels = new SamplePanel[2];
	private int mNumSamples;

	private TapeConverter mConverter;

	public DualSamplePanel(TapeConverter converter)
	{
		setName("DualSamplePanel");

		mConverter = converter;
		// Registers for both sample slots so that a finished analysis of either one triggers
		// refresh.
		mConverter.addAnalysisListener(0, this);
		mConverter.addAnalysisListener(1, this);

		ConversionFrame cf = mConverter.getConversionFrame();

		setLayout(new BorderLayout());

		mCentrePanel = new JPanel();
		add(mCentrePanel, BorderLayout.CENTER);
		mCentrePanel.setLayout(new GridLayout(0, 1));

		mSamplePanels[0] = new SamplePanel(converter, 0);
		mSamplePanels[1] = new SamplePanel(converter, 1);
		mCentrePanel.add(mSamplePanels[0]);
		// Starts at 1 to match the single view just attached, so refresh changes the layout only
		// when the converter reports another count.
		mNumSamples = 1;

		mButtonPanel = new JPanel();
		mButtonPanel.setLayout(new GridLayout(1, 0));

		mButtonPanel.add(mSyncBottomButton = cf.createButton(this, "syncbottom", -1, true));
		mButtonPanel.add(mSyncTopButton = cf.createButton(this, "synctop", -1, true));
		mButtonPanel.add(mSyncFirstErrorButton = cf.createButton(this, "syncfirsterror", -1, true));
		mButtonPanel.add(mSyncFirstDiffButton = cf.createButton(this, "syncfirstdiff", -1, true));
		mButtonPanel.add(mSyncNextDiffButton = cf.createButton(this, "syncnextdiff", -1, true));

		// The first view is reached through this panel's children, but the second view and the
		// button row are not attached yet and need their own calls.
		addKeyListeners(this);
		addKeyListeners(mSamplePanels[1]);
		addKeyListeners(mButtonPanel);

		refresh();
	}

	/**
	 * Adds this listener to the component and, recursively, to every descendant present at call
	 * time; components added later are not covered.
	 */
	private void addKeyListeners(Component comp)
	{
		comp.addKeyListener(this);

		if (comp instanceof Container)
		{
			Container cont = (Container) comp;
			Component[] children = cont.getComponents();

			for (int i = 0; i < children.length; i++)
			{
				addKeyListeners(children[i]);
			}
		}
	}

	public void analysisComplete(AnalysisEvent event)
	{
		refresh();
	}

	public void refresh()
	{
		int newSamples = mConverter.numSamples();

		if (newSamples != mNumSamples)
		{
			if (newSamples == 1)
			{
				mCentrePanel.remove(mSamplePanels[1]);
				remove(mButtonPanel);
			}
			else
			{
				mCentrePanel.add(mSamplePanels[1]);
				add(mButtonPanel, BorderLayout.SOUTH);
			}

			mNumSamples = newSamples;

			mConverter.getConversionFrame().pack();
		}
	}

	/**
	 * Scrolls the view whose first analysis message has the lower first getBitNumber value to that
	 * message, then aligns the other view with it.
	 */
	private void syncFirstError()
	{
		if (mNumSamples == 1)
		{
			return;
		}

		SampleAnalyzer analyzer1 = mConverter.getSampleAnalyzer(0);
		SampleAnalyzer analyzer2 = mConverter.getSampleAnalyzer(1);

		int sample1Messages = analyzer1.numMessages();
		int sample2Messages = analyzer2.numMessages();

		if (sample1Messages == 0 && sample2Messages == 0)
		{
			return;
		}

		// This large start lets a sample without messages lose the comparison: if only sample 2
		// has messages, bitNumber1 keeps this value and sample 2 is chosen, as it also is on a
		// tie.
		int bitNumber1[] = new int[] {999999999, 0};
		int bitNumber2[] = new int[] {999999999, 0};

		if (sample1Messages > 0)
		{
			analyzer1.getBitNumber(analyzer1.getMessageIndex(0), bitNumber1);
		}

		if (sample2Messages > 0)
		{
			analyzer2.getBitNumber(analyzer2.getMessageIndex(0), bitNumber2);
		}

		if (bitNumber1[0] < bitNumber2[0])
		{
			mSamplePanels[0].displayMessage(0);
			mSamplePanels[1].syncWith(mSamplePanels[0]);
		}
		else
		{
			mSamplePanels[1].displayMessage(0);
			mSamplePanels[0].syncWith(mSamplePanels[1]);
		}
	}

	/**
	 * Scans bytes up to the shorter analysis, from byte 0 when first is true, else from two bytes
	 * past the byte under the first view's index. On the first difference both views scroll to 50
	 * samples before it and the cursors mark the first differing bit; with no difference nothing
	 * moves.
	 */
	private void syncDifference(boolean first)
	{
		if (mNumSamples == 1)
		{
			return;
		}

		SampleAnalyzer analyzer1 = mConverter.getSampleAnalyzer(0);
		SampleAnalyzer analyzer2 = mConverter.getSampleAnalyzer(1);

		int numBytes = Math.min(analyzer1.getNumBytes(), analyzer2.getNumBytes());

		int off1 = -1, off2 = -1;
		int startByte = 0;

		if (!first)
		{
			int pos[] = new int[2];
			analyzer1.getByteNumber(mSamplePanels[0].getIndex(), pos);
			startByte = pos[0] + 2;
		}

		for (int i = startByte; i < numBytes; i++)
		{
			if (analyzer1.getByte(i) != analyzer2.getByte(i))
			{
				// Clamped so a difference near the start gives no negative index.
				off1 = Math.max(0, analyzer1.getByteStartIndex(i) - 50);
				off2 = Math.max(0, analyzer2.getByteStartIndex(i) - 50);

				mSamplePanels[0].setIndex(off1);
				mSamplePanels[1].setIndex(off2);

				int bitMask = 128, bitNumber = 0;
				boolean found = false;

				int byte1 = analyzer1.getByte(i);
				int byte2 = analyzer2.getByte(i);

				// Finds the first differing bit, most significant first: for bytes 0x5A and 0x52
				// the masks 128, 64, 32 and 16 match and 8 differs, so bitNumber is 4.
				while (!found && bitMask > 0)
				{
					if ((byte1 & bitMask) != (byte2 & bitMask))
					{
						found = true;
					}
					else
					{
						bitNumber++;
						bitMask >>= 1;
					}
				}
				
				// Converts to a bit number across the whole stream; for byte 3 in the example
				// above the result is 4 + 24 = 28.
				bitNumber += (8 * i);

				off1 = analyzer1.getBitStartIndex(bitNumber);
				off2 = analyzer2.getBitStartIndex(bitNumber);

				mSamplePanels[0].setCursorIndex(off1);
				mSamplePanels[1].setCursorIndex(off2);
				break;
			}
		}
	}

	public void setIndex(int sampleNumber, int index)
	{
		mSamplePanels[sampleNumber].setIndex(index);
	}

	public int getIndex(int sampleNum)
	{
		return mSamplePanels[sampleNum].getIndex();
	}

	public void actionPerformed(ActionEvent evt)
	{
		try
		{
			Object source = evt.getSource();
	
			if (source instanceof JButton)
			{
				// Sync bottom copies the first view's position to the second; sync top does the
				// reverse.
				if (source == mSyncBottomButton)
				{
					mSamplePanels[1].syncWith(mSamplePanels[0]);
				}
				else if (source == mSyncTopButton)
				{
					mSamplePanels[0].syncWith(mSamplePanels[1]);
				}
				else if (source == mSyncFirstErrorButton)
				{
					syncFirstError();
				}
				else if (source == mSyncFirstDiffButton)
				{
					syncDifference(true);
				}
				else if (source == mSyncNextDiffButton)
				{
					syncDifference(false);
				}
			}
		}
		catch (Throwable exc)
		{
			mConverter.getConversionFrame().unexpectedError("Handling action", exc);
		}
	}

	// KeyListener interface

	public void keyTyped(KeyEvent evt)
	{
		if (evt.getKeyChar() == 'd')
		{
			syncDifference(true);
		}
		else if (evt.getKeyChar() == 'n')
		{
			syncDifference(false);
		}
		else if (evt.getKeyChar() == 'e')
		{
			syncFirstError();
		}
	}

	public void keyPressed(KeyEvent evt)
	{
	}

	public void keyReleased(KeyEvent evt)
	{
	}
}
