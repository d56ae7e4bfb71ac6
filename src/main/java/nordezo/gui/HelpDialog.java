/*
 * Loads help topic ids from the /help/help.data properties resource, builds a navigator tree from
 * them, and shows the mapped pages from class resources in an HTML pane. Tree selections and
 * activated links both go through showHelpPage, which keeps a linear history. mPageHistory holds
 * visited URLs, mScrollHistory holds vertical scroll offsets, and mHistoryPosition counts entries
 * up to the current page, which sits at index mHistoryPosition - 1. Back and forward move within
 * that list, saving the scroll offset of the page being left and restoring that of the page shown.
 */
package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import nordezo.zx81.TapeConverter;

public class HelpDialog extends JDialog implements ActionListener, HyperlinkListener, TreeSelectionListener
{
	private JButton mCloseButton;

	private JButton mHistoryBackButton;
	private JButton mHistoryForwardButton;

	private JEditorPane mHelpPane;
	private JTree mHelpNavigator;
	private JScrollPane mScrollPane;

	/**
	 * Loaded as Properties: maps each help id to a resource path, and also holds root_id,
	 * root_name and the child keys read by addTreeEntries.
	 */
	private Map mHelpIdMap;

	private List mPageHistory;
	private List mScrollHistory;
	private int mHistoryPosition = 0;

	private TapeConverter mConverter;

	private boolean mPositioned = false;

	public HelpDialog(TapeConverter converter)
	{
		super(converter.getConversionFrame(), ConversionFrame.DIALOG_HELP_TITLE, false);
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		setName("HelpDialog");

		mConverter = converter;

		// Must run first: it creates the map, history lists and navigator tree that the rest of
		// the constructor uses.
		loadHelpData();

		ConversionFrame cf = mConverter.getConversionFrame();
		JPanel topPanel = new JPanel();

		// The history buttons exist before the first showHelp, since showHelpPage updates their
		// enabled state.
		topPanel.add(mHistoryBackButton = cf.createButton(this, "back", KeyEvent.VK_B, true));
		mHistoryBackButton.setEnabled(false);

		topPanel.add(mHistoryForwardButton = cf.createButton(this, "forward", KeyEvent.VK_F, true));
		mHistoryForwardButton.setEnabled(false);

		getContentPane().add(topPanel, BorderLayout.NORTH);

		mHelpPane = new JEditorPane();
		mHelpPane.setContentType("text/html");
		mHelpPane.setEditable(false);
		mHelpPane.addHyperlinkListener(this);

		// Opens the root page while mScrollPane is still null; with mHistoryPosition at 0,
		// showHelpPage skips storing a scroll offset, so the scroll pane is not touched yet.
		showHelp(((String)mHelpIdMap.get("root_id")).trim());

		cf.addToolTipText(this, mHelpPane, "help");

		mScrollPane = new JScrollPane();
		getContentPane().add(mScrollPane, BorderLayout.CENTER);
		mScrollPane.getViewport().setView(mHelpPane);

		getContentPane().add(mHelpNavigator, BorderLayout.WEST);
		cf.addToolTipText(this, mHelpNavigator, "navigator");

		JPanel bottomPanel = new JPanel();
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);

		bottomPanel.add(mCloseButton = cf.createButton(this, "close", KeyEvent.VK_C, true));

		setSize(600, 400);
	}

	/**
	 * Places the dialog through the frame only on its first showing, so later showings keep the
	 * current position.
	 */
	public void setVisible(boolean visible)
	{
		if (visible && !mPositioned)
		{
			ConversionFrame frame = mConverter.getConversionFrame();
			frame.locateWindow(this);

			mPositioned = true;
		}

		super.setVisible(visible);
	}

	public void showHelp(String helpId)
	{
		String helpURL = (String) mHelpIdMap.get(helpId.trim());

		if (helpURL == null)
		{
			mConverter.getConversionFrame().unexpectedError("Invalid help id: " + helpId);
		}
		else
		{
			showHelpPage(helpURL, true);
		}
	}

	/**
	 * Splits any #fragment off because getResource looks up a plain resource path; for
	 * /help/a.html#sec the resource is /help/a.html, and #sec is appended to the resolved URL.
	 */
	public void showHelpPage(String helpURL, boolean addToHistory)
	{
		if (helpURL == null)
		{
			return;
		}
		
		String anchor = null;
		int hashPos = helpURL.indexOf('#');
		
		if (hashPos != -1)
		{
			anchor = helpURL.substring(hashPos);
			helpURL = helpURL.substring(0, hashPos);
		}
		
		URL url = getClass().getResource(helpURL);

		if (url == null)
		{
			mConverter.getConversionFrame().unexpectedError("Failed to get URL resource for " + helpURL);
		}
		else
		{
			if (anchor != null)
			{
				try
				{
					url = new URL(url.toExternalForm() + anchor);
				}
				catch (MalformedURLException exc)
				{
					mConverter.getConversionFrame().unexpectedError("Failed to create url from " + url.toExternalForm() + " and " + anchor, exc);
					return;
				}
			}
			
			showHelpPage(url, addToHistory);
		}
	}

	/**
	 * A new entry drops all forward history and saves the current page's scroll offset before
	 * loading; moving back or forward passes false and manages the history itself.
	 */
	public void showHelpPage(URL helpURL, boolean addToHistory)
	{
		if (addToHistory)
		{
			while (mHistoryPosition < mPageHistory.size())
			{
				mPageHistory.remove(mHistoryPosition);
				mScrollHistory.remove(mHistoryPosition);
			}

			if (mHistoryPosition > 0)
			{
				// Saved at index mHistoryPosition - 1, the page being left; at position 0 there is
				// no current page.
				storeScrollPosition(mHistoryPosition - 1);
			}
		}

		try
		{
			mHelpPane.setPage(helpURL);
		}
		catch (Exception exc)
		{
			mConverter.getConversionFrame().unexpectedError("Loading page " + helpURL, exc);
		}

		if (addToHistory)
		{
			mPageHistory.add(helpURL);
			mHistoryPosition++;
	
			// Back is enabled only when there is an earlier entry to return to; a new page always
			// ends the list, so forward is disabled.
			mHistoryBackButton.setEnabled(mHistoryPosition > 1);
			mHistoryForwardButton.setEnabled(false);
		}
	}

	private void loadHelpData()
	{
		mHelpIdMap = new Properties();
		mPageHistory = new ArrayList();
		mScrollHistory = new ArrayList();

		try
		{
			InputStream inputStream = getClass().getResourceAsStream("/help/help.data");

			if (inputStream == null)
			{
				throw new IOException("Failed to locate resource /help/help.data");
			}

			((Properties) mHelpIdMap).load(inputStream);
			inputStream.close();
		}
		catch (IOException exc)
		{
			mConverter.getConversionFrame().unexpectedError("Loading help data", exc);
		}

		String rootId = ((String)mHelpIdMap.get("root_id")).trim();
		String rootName = ((String)mHelpIdMap.get("root_name")).trim();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new HelpTreeNode(rootName, rootId));

		addTreeEntries(rootId, root);

		mHelpNavigator = new JTree(root);
		mHelpNavigator.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		mHelpNavigator.addTreeSelectionListener(this);
	}

	/**
	 * Adds the children of helpId from keys helpId_child0_id, helpId_child1_id and so on, with
	 * matching _name keys, recursing into each child. Numbering stops at the first missing index,
	 * so a gap hides later entries.
	 */
	private void addTreeEntries(String helpId, DefaultMutableTreeNode parent)
	{
		// Only a warning: the id still appears in the tree, and selecting it reports an invalid
		// id.
		if (!helpId.equals("root") && mHelpIdMap.get(helpId.trim()) == null)
		{
			System.err.println("Error: help Id " + helpId + " does not have a mapping");
		}

		int pos = 0;
		String childId = (String) mHelpIdMap.get(helpId + "_child" + pos + "_id");

		while (childId != null)
		{
			childId = childId.trim();

			String childName = ((String)mHelpIdMap.get(helpId + "_child" + pos + "_name")).trim();
			DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(new HelpTreeNode(childName, childId));
			parent.add(childNode);

			addTreeEntries(childId, childNode);

			pos++;
			childId = (String) mHelpIdMap.get(helpId + "_child" + pos + "_id");
		}
	}

	/**
	 * From position 3 the position becomes 2, the offset of the page left is stored at index 2,
	 * and the page at index 1 is shown with its saved offset.
	 */
	private void moveBack()
	{
		if (mHistoryPosition > 1)
		{
			mHistoryPosition--;
			storeScrollPosition(mHistoryPosition);

			URL url = (URL) mPageHistory.get(mHistoryPosition - 1);
			showHelpPage(url, false);

			restoreScrollPosition(mHistoryPosition - 1);

			mHistoryForwardButton.setEnabled(true);
			mHistoryBackButton.setEnabled(mHistoryPosition > 1);
		}
	}

	/**
	 * Mirror of moveBack: stores the current page's offset, advances, and restores the offset
	 * saved when that page was left.
	 */
	private void moveForward()
	{
		if (mHistoryPosition < mPageHistory.size())
		{
			storeScrollPosition(mHistoryPosition - 1);

			mHistoryPosition++;
			URL url = (URL) mPageHistory.get(mHistoryPosition - 1);
			showHelpPage(url, false);

			restoreScrollPosition(mHistoryPosition - 1);

			mHistoryForwardButton.setEnabled(mHistoryPosition < mPageHistory.size());
			mHistoryBackButton.setEnabled(true);
		}
	}

	/**
	 * Appends when index is at or past the end and otherwise overwrites, so the list grows as
	 * pages are first left.
	 */
	private void storeScrollPosition(int index)
	{
		if (index >= mScrollHistory.size())
		{
			mScrollHistory.add(new Integer(mScrollPane.getVerticalScrollBar().getValue()));
		}
		else
		{
			mScrollHistory.set(index, new Integer(mScrollPane.getVerticalScrollBar().getValue()));
		}
	}

	private void restoreScrollPosition(int index)
	{
		Integer viewPosition = (Integer) mScrollHistory.get(index);
		mScrollPane.getVerticalScrollBar().setValue(viewPosition.intValue());
	}

	// TreeSelectionListener interface

	public void valueChanged(TreeSelectionEvent evt)
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) mHelpNavigator.getLastSelectedPathComponent();

		if (node != null && node.getUserObject() instanceof HelpTreeNode)
		{
			showHelp(((HelpTreeNode) node.getUserObject()).getHelpId());
		}
	}

	// ActionListener interface

	public synchronized void actionPerformed(ActionEvent evt)
	{
		Object source = evt.getSource();

		if (source instanceof JButton)
		{
			if (source == mCloseButton)
			{
				setVisible(false);
			}
			else if (source == mHistoryBackButton)
			{
				moveBack();
			}
			else if (source == mHistoryForwardButton)
			{
				moveForward();
			}
		}
	}
	
	// HyperlinkListener interface

	public void hyperlinkUpdate(HyperlinkEvent evt)
	{
		if (evt.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
		{
			// Only activated links navigate, and each one adds a history entry just as a tree
			// selection does.
			showHelpPage(evt.getURL(), true);
		}
	}
}
