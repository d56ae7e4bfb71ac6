/*
 * Builds a menu bar from a table where each row is one menu: the first entry gives the menu title
 * and the others become items in order, with the text "-" producing a separator. The same table
 * can feed an AWT MenuBar or a Swing JMenuBar, and each item gets its entry's command as its
 * action command and the shared listener.
 */
package util.awt;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 *  MIEntry Menu Item Entry class for use with construct menus in
 *  order to build AWT or Swing menu structures from a static array.
 *
 */
public class MIEntry
{
    /**
     * These defaults make a no-argument entry a separator.
     */
    private String itemText = "-";
    private String itemCommand = "";
    /**
     * Constructors without an enabled flag leave the item disabled.
     */
    private boolean enabled = false;
    /**
     * 0 means no key; otherwise it is an AWT shortcut key code or a Swing mnemonic.
     */
    private int key = 0;

    public MIEntry(String text, String command, boolean enabled, int key)
    {
        itemText = text;
        itemCommand = command;
        this.enabled = enabled;
        this.key = key;
    }
    /**
     * Constructors without a command reuse the text as the action command.
     */
    public MIEntry(String text, boolean enabled, int key)
    {
        this(text, text, enabled, key);
    }
    public MIEntry(String text, boolean enabled)
    {
        this(text, text, enabled, 0);
    }
    public MIEntry(String text, String command, boolean enabled)
    {
        this(text, command, enabled, 0);
    }
    public MIEntry(String text)
    {
        this(text, text, false, 0);
    }
    public MIEntry(String text, String command)
    {
        this(text, command, false, 0);
    }
    public MIEntry()
    {
    }

    /**
     * Each row must hold at least its title entry; the title's key and enabled flag are not used
     * here.
     */
    public static void constructMenus(MIEntry[][] items, MenuBar bar, ActionListener listener)
    {
    int m, i;

	for(m=0; m<items.length; m++)
	{
	    Menu currentMenu = new Menu(items[m][0].itemText);
	    
	    for(i=1; i<items[m].length; i++)
	    {
		if(items[m][i].itemText.equals("-"))
		    currentMenu.addSeparator();
		else {
		    MenuItem mi = new MenuItem(items[m][i].itemText);
		    if (items[m][i].key != 0)
		    {
			// Set keyboard shortcut
			mi.setShortcut(new MenuShortcut(items[m][i].key));
		    }
		    if (!items[m][i].enabled)
			mi.setEnabled(false);
		    mi.setActionCommand(items[m][i].itemCommand);
		    mi.addActionListener(listener);
		    currentMenu.add(mi);
		}
	    }
	    bar.add(currentMenu);
	}
    }
    /**
     * Works like the AWT version, except that the title's key becomes the menu's mnemonic and item
     * keys set mnemonics rather than shortcuts.
     */
    public static void constructMenus(MIEntry[][] items, JMenuBar bar, ActionListener listener)
    {
    int m, i;

	for(m=0; m<items.length; m++)
	{
	    JMenu currentMenu = new JMenu(items[m][0].itemText);
            if (items[m][0].key != 0)
		currentMenu.setMnemonic(items[m][0].key);

	    for(i=1; i<items[m].length; i++)
	    {
		if(items[m][i].itemText.equals("-"))
		    currentMenu.addSeparator();
		else {
		    JMenuItem mi = new JMenuItem(items[m][i].itemText);
		    if (items[m][i].key != 0)
		    {
			// Set keyboard mnemonic
			mi.setMnemonic(items[m][i].key);
		    }
		    if (!items[m][i].enabled)
			mi.setEnabled(false);
		    mi.setActionCommand(items[m][i].itemCommand);
		    mi.addActionListener(listener);
		    currentMenu.add(mi);
		}
	    }
	    bar.add(currentMenu);
	}
    }
}
