/*
 * Holds a help id with the name that toString supplies for tree display.
 */
package nordezo.gui;

class HelpTreeNode
{
	private String mName;
	private String mHelpId;

	HelpTreeNode(String name, String helpId)
	{
		mName = name;
		mHelpId = helpId;
	}

	public String toString()
	{
		return mName;
	}

	public String getHelpId()
	{
		return mHelpId;
	}
}
