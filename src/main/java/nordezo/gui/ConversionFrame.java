package nordezo.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.zx81.PreferenceAccessor;
import nordezo.zx81.TapeConverter;

import util.awt.MIEntry;

/**
 * The main frame for the ZX81 Tape converter.
 */

public class ConversionFrame extends JFrame
   implements ActionListener, WindowListener, ComponentListener,
      AnalysisListener
{
   /* The converter */
   private TapeConverter mConverter;

   /* A file chooser to load/save files */
   private JFileChooser mFileDialog;

   /* The panel showing the samples */
   private DualSamplePanel mDualSamplePanel;

   /* The results dialog */
   private AnalysisResultsDialog mAnalysisResultsDialog;

   /* The analysis settings dialog */
   private AnalysisSettingsDialog mAnalysisSettingsDialog;

   /* The preferences dialog */
   private PreferencesDialog mPreferencesDialog;

   /* The program listing dialog */
   private ListDialog mListDialog;

   /* The help dialog */
   private HelpDialog mHelpDialog;

   /* The preferences */
   private PreferenceAccessor mPrefs;

   /* The mapping of UI components to text */
   private Map mComponentText;


   /* Menu items we need to access */
   private JMenuItem mOpen2MenuItem;
   private JMenuItem mSave1MenuItem;
   private JMenuItem mSave1AsMenuItem;
   private JMenuItem mSave2MenuItem;
   private JMenuItem mSave2AsMenuItem;
   private JMenuItem mClose2MenuItem;
   private JMenuItem mSavePMenuItem;
   private JMenuItem mSaveTZXMenuItem;

   private JMenuItem mPlay1MenuItem;
   private JMenuItem mPlay2MenuItem;

   /* Menubar specs */
   private static final MIEntry[][] MI =
   {
      /* File menu */
      {
         /* Label     Command  Enabled  Mnemonic */
         new MIEntry("File",    "File",  true,    KeyEvent.VK_F),

         /* Open sample 1 */
         new MIEntry("Open",    "Open1", true,    KeyEvent.VK_O),

         /* Save sample 1 */
         new MIEntry("Save",    "Save1", false,   KeyEvent.VK_S),
         new MIEntry("Save as", "Save1As", false),

         /* Open sample 2 */
         new MIEntry("Open second", "Open2", false),

         /* Save sample 2 */
         new MIEntry("Save second", "Save2", false),
         new MIEntry("Save second as", "Save2As", false),

         /* Close sample 2 */
         new MIEntry("Close second", "Close2", false),
         new MIEntry(),

         /* Save as P files */
         new MIEntry("Save as .P files", "SaveP", false, KeyEvent.VK_S),

         /* Save as TZX file */
         new MIEntry("Save as .TZX file", "SaveTZX", false, KeyEvent.VK_T),
         new MIEntry(),

         /* Open preferences */
         new MIEntry("Preferences", "Prefs", true, KeyEvent.VK_P),
         new MIEntry(),

         /* Quit */
         new MIEntry("Quit",   "Quit",   true,   KeyEvent.VK_Q),
      },

      /* Analysis menu */
      {
         /* Label     Command    Enabled  Mnemonic */
         new MIEntry("Analysis",      "Analysis", true,   KeyEvent.VK_A),

         /* Settings menu */
         new MIEntry("Analysis Settings", "ASet", true, KeyEvent.VK_S),

         /* Results menu */
         new MIEntry("Analysis Results", "ARes", true, KeyEvent.VK_R),
      },

      /* Play menu */
      {
         /* Label     Command             Enabled  Mnemonic */
         new MIEntry("Play",            "Play",  true,    KeyEvent.VK_P),

         /* Play sample 1 */
         new MIEntry("Play", "Play1", false, KeyEvent.VK_P),

         /* Play sample 2 */
         new MIEntry("Play second", "Play2", false),
      },

      /* Help menu */
      {
         /* Label     Command             Enabled  Mnemonic */
         new MIEntry("Help",            "Help",  true,    KeyEvent.VK_H),

         /* Help topic */
         new MIEntry("Help",            "Help",  true,    KeyEvent.VK_H),
         new MIEntry("About",           "About", true,    KeyEvent.VK_A),
      },
   };

   /* The main frame title */
   public final static String FRAME_TITLE = "ZX81 Tape Converter";

   /* The frame icon */
   public final static String FRAME_ICON_FILE = "/images/TapeConverterFrameIcon.gif";

   /* The ZX81 ROM */
   public final static String ZX81_ROM_FILE = "/images/zx81.rom";

   /* Other dialog titles */
   public final static String DIALOG_RESULTS_TITLE = "Analysis Results";
   public final static String DIALOG_SETTINGS_TITLE = "Analysis Settings";
   public final static String DIALOG_PREFERENCES_TITLE = "Preferences";
   public final static String DIALOG_LISTING_TITLE = "Program Listing";
   public final static String DIALOG_HELP_TITLE = "Help";


   /**
    * Construct the frame.
    */

   public ConversionFrame()
   {
      super(FRAME_TITLE);
      setName("ConversionFrame");
      // Closing the window must go through windowClosing and quit(), which asks for confirmation.
      // Answering No leaves the frame open.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(this);
      addComponentListener(this);

      /* Set the icon */
      Image iconImage = new ImageIcon(getClass().getResource(FRAME_ICON_FILE)).getImage();
      setIconImage(iconImage);

      /* Create and attach the menubar */
      JMenuBar menuBar = new JMenuBar();
      MIEntry.constructMenus(MI, menuBar, this);
      setJMenuBar(menuBar);

      /* Save references to certain menuitems */
      mSave1MenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(1);
      mSave1AsMenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(2);
      mOpen2MenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(3);
      mSave2MenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(4);
      mSave2AsMenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(5);
      mClose2MenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(6);
      mSavePMenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(8);
      mSaveTZXMenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(9);
      // Menu 2 is the Play menu in MI, and its items start at index 0 after the menu's own entry.
      mPlay1MenuItem = (JMenuItem)menuBar.getMenu(2).getMenuComponent(0);
      mPlay2MenuItem = (JMenuItem)menuBar.getMenu(2).getMenuComponent(1);

      /* Create a file dialog */
      mFileDialog = new JFileChooser();

      /* Load component specs */
      loadComponentText();
   }


   /**
    * Initialize the frame.
    */

   public void initialize(TapeConverter converter)
   {
      mConverter = converter;

      /* Get the preferences */
      mPrefs = mConverter.getPreferences(this);

      /* Register for analysis events */
      mConverter.addAnalysisListener(0, this);
      mConverter.addAnalysisListener(1, this);

      /* Create other dialogs */
      mAnalysisResultsDialog = new AnalysisResultsDialog(converter);
      // Each dialog reports its moves through componentMoved, so its position is saved in the
      // preferences.
      mAnalysisResultsDialog.addComponentListener(this);

      mAnalysisSettingsDialog = new AnalysisSettingsDialog(converter);
      mAnalysisSettingsDialog.addComponentListener(this);

      mPreferencesDialog = new PreferencesDialog(converter);
      mPreferencesDialog.addComponentListener(this);

      mListDialog = new ListDialog(converter);
      mListDialog.addComponentListener(this);

      mHelpDialog = new HelpDialog(converter);
      mHelpDialog.addComponentListener(this);

      /* Create the sample panel */
      mDualSamplePanel = new DualSamplePanel(converter);
      getContentPane().add(mDualSamplePanel);

      /* Pack and locate */
      pack();
      locateWindow(this);
   }


   /**
    * Load the component specs from a file.
    */

   private void loadComponentText()
   {
      // This is created before the load, so a failed load leaves an empty map. Every lookup then
      // returns null.
      mComponentText = new Properties();

      try
      {
         InputStream is = getClass().getResourceAsStream("/help/componenttext.data");
         // getResourceAsStream returns null for a missing resource. Throwing here routes that case
         // to the same error report as a read failure.
         if (is == null) throw new IOException("Failed to locate resource /help/componenttext.data");

         ((Properties)mComponentText).load(is);
         is.close();
      }
      catch (IOException exc)
      {
         // This runs from the constructor, before initialize has set mPrefs or the dialogs.
         unexpectedError("Loading component text", exc);
      }
   }


   /**
    * Add tooltip text to a component if it exists.
    */

   public void addToolTipText(Component parent, JComponent component, String componentName)
   {
      String parentName = parent.getName();
      String compName = parentName + "_" + componentName;

      // The tooltip key is "<parent name>_<component name>_tip". A parent named ConversionFrame
      // with component Open looks up "ConversionFrame_Open_tip". A missing or empty text leaves
      // the tooltip unset.
      String text = (String)mComponentText.get(compName + "_tip");
      if (text != null && text.length() > 0)
         component.setToolTipText(text);
   }


   /**
    * Create a button.
    */

   public JButton createButton(Component parent, String componentName,
      int mnemonic, boolean parentIsActionListener)
   {
      String parentName = parent.getName();
      String compName = parentName + "_" + componentName;

      // The label key is "<parent name>_<component name>" with no suffix. This is also the name
      // given to the button.
      String buttonText = (String)mComponentText.get(compName);

      JButton result = new JButton(buttonText);
      result.setName(compName);

      /* Do we have a tooltip for the button? */
      String tipText = (String)mComponentText.get(compName + "_tip");
      if (tipText != null && tipText.length() > 0)
         result.setToolTipText(tipText);

      /* Do we have a mnemonic? */
      if (mnemonic != -1)
         result.setMnemonic(mnemonic);

      /* Should the parent be a listener? */
      if (parentIsActionListener)
         result.addActionListener((ActionListener)parent);

      return result;
   }


   /**
    * Create a checkbox.
    */

   public JCheckBox createCheckBox(Component parent, String componentName)
   {
      String parentName = parent.getName();
      String compName = parentName + "_" + componentName;

      String checkBoxText = (String)mComponentText.get(compName);
      JCheckBox result;
      // A missing text entry gives a checkbox with no label.
      if (checkBoxText == null)
         result = new JCheckBox();
      else
         result = new JCheckBox(checkBoxText);

      result.setName(compName);

      /* Do we have a tooltip? */
      String tipText = (String)mComponentText.get(compName + "_tip");
      if (tipText != null && tipText.length() > 0)
         result.setToolTipText(tipText);

      return result;
   }


   /**
    * Create a textfield.
    */

   public JTextField createTextField(Component parent, String componentName, int width)
   {
      String parentName = parent.getName();
      String compName = parentName + "_" + componentName;

      // Passing -1 keeps JTextField's default column count.
      JTextField result = (width == -1 ? new JTextField() : new JTextField(width));
      result.setName(compName);

      /* Do we have a tooltip? */
      String tipText = (String)mComponentText.get(compName + "_tip");
      if (tipText != null && tipText.length() > 0)
         result.setToolTipText(tipText);

      return result;
   }


   /**
    * Create a label.
    */

   public JLabel createLabel(Component parent, String componentName)
   {
      String parentName = parent.getName();
      String compName = parentName + "_" + componentName;

      String labelText = (String)mComponentText.get(compName);
      JLabel result = new JLabel(labelText);
      result.setName(compName);

      /* Do we have a tooltip for the label? */
      String tipText = (String)mComponentText.get(compName + "_tip");
      if (tipText != null && tipText.length() > 0)
         result.setToolTipText(tipText);

      return result;
   }


   /**
    * Locate the window.
    */

   public void locateWindow(Window window)
   {
      /* Is a location set? */
      String savedLocation = mPrefs.get(window.getName() + ".Location", "");
      boolean positioned = false;
      if (savedLocation.length() > 0)
      {
         /* Get the screen size to see that it's on the screen */
         StringTokenizer tok = new StringTokenizer(savedLocation, ",");
         // The saved value is "x,y" as written by windowMoved. It is used only if the point lies
         // at least 20 pixels inside the right and bottom edges. On a 1920x1080 screen, x must be
         // below 1900 and y below 1060.
         int x = Integer.parseInt(tok.nextToken());
         int y = Integer.parseInt(tok.nextToken());
         Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
         if (x < dim.getWidth()-20. && y < dim.getHeight()-20.)
         {
            window.setLocation(x, y);
            positioned = true;
         }
      }

      /* Not set or around screen */
      if (! positioned)
      {
         /* Center on this frame, or on the screen if the window is this frame */
         if (window != this)
         {
            Point location = getLocation();
            // This centers the window over the frame. For a frame at (100,100) sized 800x600 and a
            // 400x300 dialog, the dialog goes to (300,250).
            location.x += (getWidth() - window.getWidth())/2;
            location.y += (getHeight()- window.getHeight())/2;
            window.setLocation(location);
         }
         else
         {
            setLocationRelativeTo(null);
         }
      }
   }


   /**
    * Handle a moved window.
    */

   public void windowMoved(Window window)
   {
      /* Save the new location in the preferences */
      Point location = window.getLocation();
      // The key is the window's name, so windows sharing a name share one saved location. This
      // runs on every move of the frame and of each dialog registered in initialize.
      mPrefs.set(window.getName() + ".Location", location.x + "," + location.y);
   }


   /**
    * Handle an analysis listener event.
    */

   public void analysisComplete(AnalysisEvent event)
   {
      updateMenuItems();

      // This defaults to true when the preference is absent.
      if (mPrefs.get("TapeConverter.autoShowResults", true))
         mAnalysisResultsDialog.setVisible(true);
   }


   /**
    * Update the menu items.
    */

   private void updateMenuItems()
   {
      // The items for the first sample, together with Open second, .P, TZX and Play, need sample 0
      // to have a file. The items for the second sample need sample 1 to have one.
      mSave1MenuItem.setEnabled(mConverter.getSampleFile(0) != null);
      mSave1AsMenuItem.setEnabled(mConverter.getSampleFile(0) != null);
      mOpen2MenuItem.setEnabled(mConverter.getSampleFile(0) != null);
      mSave2MenuItem.setEnabled(mConverter.getSampleFile(1) != null);
      mSave2AsMenuItem.setEnabled(mConverter.getSampleFile(1) != null);
      mClose2MenuItem.setEnabled(mConverter.getSampleFile(1) != null);
      mSavePMenuItem.setEnabled(mConverter.getSampleFile(0) != null);
      mSaveTZXMenuItem.setEnabled(mConverter.getSampleFile(0) != null);

      mPlay1MenuItem.setEnabled(mConverter.getSampleFile(0) != null);
      mPlay2MenuItem.setEnabled(mConverter.getSampleFile(1) != null);
   }


   /**
    * Load a sample.
    */

   private void loadSample(int sampleNum)
   {
      mFileDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
      mFileDialog.setDialogTitle("Load a Sample from a File");

      /* OK to remember last directory in the preferences */
      File sampleDirectory = mPrefs.get("TapeConverter.sampleDirectory", new File(""));
      // The remembered directory is applied only if it exists. Otherwise the chooser keeps its own
      // current directory.
      if (sampleDirectory.exists()) mFileDialog.setCurrentDirectory(sampleDirectory);

      int result = mFileDialog.showOpenDialog(this);
      if (result == JFileChooser.APPROVE_OPTION)
      {
         File f = mFileDialog.getSelectedFile();
         if (f.exists() && ! f.isDirectory())
         {
            /* Save as the default directory in the preferences if changed */
            File d = mFileDialog.getCurrentDirectory();
            // The directory is stored only after a file that exists has been chosen, and only when
            // it differs from the stored one.
            if (! d.equals(sampleDirectory)) mPrefs.set("TapeConverter.sampleDirectory", d.getAbsolutePath());

            try
            {
               /* Load from the selected file */
               mConverter.loadSample(f, sampleNum);
            }
            catch (IOException exc)
            {
               errorLoadingFile(f, exc);               
            }
            catch (UnsupportedAudioFileException exc)
            {
               errorLoadingFile(f, exc);
            }
         }
         else
         {
            JOptionPane.showMessageDialog(this,
               "Selected file: " + f + " does not exist",
               "Unexpected error", JOptionPane.ERROR_MESSAGE);
         }
      }
   }


   /**
    * Handle an error loading a file.
    */

   public void errorLoadingFile(File f, Throwable exc)
   {
      unexpectedError("Loading file", exc);

      JOptionPane.showMessageDialog(this,
         "Error loading: " + f + "\nMessage: " + exc.toString(),
         "Error Loading File", JOptionPane.ERROR_MESSAGE);
   }


   /**
    * Handle an error saving a file.
    */

   public void errorSavingFile(File f, Throwable exc)
   {
      JOptionPane.showMessageDialog(this,
         "Error saving: " + f + "\nMessage: " + exc.toString(),
         "Error Saving File", JOptionPane.ERROR_MESSAGE);
   }



   /**
    * Save a sample.
    *
    * @param sampleNum 0 for the first sample, 1 for the second sample.
    * @param chooseFile True if the file should be chosen in a dialog, false
    * to save directly to the default file.
    */

   public void saveSample(int sampleNum, boolean chooseFile)
   {
      File saveFile = null;

      if (chooseFile)
      {
         mFileDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
         mFileDialog.setDialogTitle("Save the Sample to a File");

         /* Set default file */
         File sampleFile = mConverter.getSampleFile(sampleNum);

         /* OK to remember last directory in the preferences */
         File sampleDirectory = mPrefs.get("TapeConverter.sampleDirectory", new File(""));
         // An existing sample file takes priority and preselects its absolute path. The remembered
         // directory is used only when the sample has no file.
         if (sampleFile != null)
            mFileDialog.setSelectedFile(sampleFile.getAbsoluteFile());
         else if (sampleDirectory.exists())
            mFileDialog.setCurrentDirectory(sampleDirectory);

         int result = mFileDialog.showSaveDialog(this);
         if (result == JFileChooser.APPROVE_OPTION)
         {
            File f = mFileDialog.getSelectedFile();
            if (! f.isDirectory())
            {
               /* Get flag whether we should add .zip */
               if (mPrefs.get("TapeConverter.saveSampleAsZIP", false) &&
                   ! f.getName().toLowerCase().endsWith(".zip"))
               {
                  f = new File(f.getAbsolutePath() + ".zip");
               }

               /* OK to overwrite? */
               if (f.exists())
               {
                  int q = JOptionPane.showConfirmDialog(this,
                     "OK to overwrite existing file: " + f + " ?");
                  // Declining the overwrite returns before the sample directory is stored and
                  // before refreshParameters runs.
                  if (q != JOptionPane.YES_OPTION) return;
               }

               /* Save as the default directory in the preferences */
               File d = mFileDialog.getCurrentDirectory();
               if (! d.equals(sampleDirectory)) mPrefs.set("TapeConverter.sampleDirectory", d.getAbsolutePath());

               saveFile = f;
            }
            else
            {
               JOptionPane.showMessageDialog(this,
                  "Selected file: " + f + " is a directory",
                  "Unexpected error", JOptionPane.ERROR_MESSAGE);
            }
         }
      }
      else
      {
         // Without the chooser, the sample's current file is used. If the sample has no file,
         // saveFile stays null and nothing is written.
         saveFile = mConverter.getSampleFile(sampleNum);
      }


      if (saveFile != null)
      {
         try
         {
            mConverter.saveSample(saveFile, sampleNum);
         }
         catch (IOException exc)
         {
            JOptionPane.showMessageDialog(this,
               "Error saving: " + saveFile + "\nMessage: " + exc.toString(),
               "Error Saving Sample File", JOptionPane.ERROR_MESSAGE);
         }
      }

      // This runs even when nothing was saved, for example when the chooser was cancelled or the
      // sample has no file.
      mAnalysisSettingsDialog.refreshParameters(sampleNum);
   }


   /**
    * Close a sample.
    */

   public void closeSample(int sampleNum)
   {
      // The converter closes the sample first, so the menus, results, settings and panel refresh
      // from the closed state.
      mConverter.closeSample(sampleNum);
      updateMenuItems();
      mAnalysisResultsDialog.refresh(sampleNum);
      mAnalysisSettingsDialog.refresh();
      mDualSamplePanel.refresh();
   }


   /**
    * Play a sample.
    */

   private void playSample(int sampleNum)
   {
      try
      {
         // Playback starts at the index the sample panel currently shows for this sample.
         int index = mDualSamplePanel.getIndex(sampleNum);

         /* Play the sample, and pop up a dialog that must be dismissed to
          * stop playing.
          */

         mConverter.getSample(sampleNum).play(index, true);

         JOptionPane.showMessageDialog(this,
            "Playing sample... Hit OK to stop or when finished.",
            "Playing Sample", JOptionPane.INFORMATION_MESSAGE);

         /* Get the sample to realize the interruption */
         mConverter.getSample(sampleNum).stopPlaying();
      }
      catch (LineUnavailableException exc)
      {
         JOptionPane.showMessageDialog(this,
            "Error playing sample: " + exc.toString(),
            "Error Playing Sample", JOptionPane.ERROR_MESSAGE);
      }
   }


   /**
    * Show a program listing.
    */

   public void showListDialog(byte[] content)
   {
      mListDialog.setFileContent(content);
      mListDialog.setVisible(true);
   }


   /**
    * Cause the system to quit.
    */

   private void quit()
   {
      /* Confirm */
      if (JOptionPane.showConfirmDialog(this,
          "Are you sure you want to quit?", "Confirm Quit",
          JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
      {
         /* Save preferences */
         try
         {
            // Preferences are saved before exit, and any failure is only reported. Catching
            // Throwable ensures the process still exits.
            mPrefs.save(true);
         }
         catch (Throwable exc)
         {
            unexpectedError("Saving Preferences", exc);
         }

         /* Quit */
         System.exit(0);
      }
   }


   /**
    * Handle a known but as yet unimplemented feature.
    */

   public void notImplemented(String function)
   {
      JOptionPane.showMessageDialog(this,
         "Function " + function,
         "Function not implemented", JOptionPane.ERROR_MESSAGE);
   }


   /**
    * Handle an unexpected error.
    */

   public void unexpectedError(String message)
   {
      JOptionPane.showMessageDialog(this,
         message,
         "Unexpected error", JOptionPane.ERROR_MESSAGE);
   }


   /**
    * Handle an unexpected error that occurred due to an exception.
    */

   public void unexpectedError(String message, Throwable exc)
   {
      StringBuffer errorMessage = new StringBuffer();
      errorMessage.append(message).append('\n').append('\n');

      errorMessage.append(exc.toString()).append('\n');

      // The full stack trace is shown, one frame per line, after the message and the exception
      // text.
      StackTraceElement[] e = exc.getStackTrace();
      for (int i = 0; i < e.length; i++)
         errorMessage.append(e[i].toString()).append('\n');

      JOptionPane.showMessageDialog(this,
         errorMessage.toString(),
         "Unexpected error", JOptionPane.ERROR_MESSAGE);
   }


   /**
    * Save P files.
    */

   private void savePFiles()
   {
      mFileDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      mFileDialog.setDialogTitle("Save as .P Files - Select Directory");

      /* OK to remember last directory in the preferences */
      File pFileDirectory = mPrefs.get("TapeConverter.pFileDirectory", new File(""));
      if (pFileDirectory.exists())
         mFileDialog.setCurrentDirectory(pFileDirectory);

      int result = mFileDialog.showSaveDialog(this);

      /* Get a directory */
      File d = null;
      // The chooser is shown again until an existing directory is picked or the user cancels.
      // After the loop, d is non-null whenever result is APPROVE_OPTION.
      while (d == null && result == JFileChooser.APPROVE_OPTION)
      {
         d = mFileDialog.getSelectedFile();
         if (! d.exists() || ! d.isDirectory())
         {
            JOptionPane.showMessageDialog(this,
               "Please choose a directory in which the .P files will be saved",
               "Directory selection error", JOptionPane.ERROR_MESSAGE);

            d = null;
            result = mFileDialog.showSaveDialog(this);
         }
      }


      // Cancelling at any point leaves result unequal to APPROVE_OPTION, so nothing is saved and
      // the directory preference is unchanged.
      if (result == JFileChooser.APPROVE_OPTION)
      {
         /* Save the default directory to the preferences */
         if (! d.equals(pFileDirectory))
            mPrefs.set("TapeConverter.pFileDirectory", d.getAbsolutePath());

         /* Try to save files */
         try
         {
            // Only sample 0 is written. The returned count chooses between singular and plural, as
            // in "Saved 1 .P file" versus "Saved 3 .P files".
            int files = mConverter.writePFiles(0, d);
            String message;
            if (files == 1)
               message = "Saved 1 .P file";
            else
               message = "Saved " + files + " .P files";

            JOptionPane.showMessageDialog(this,
               message,
               "Saved .P Files", JOptionPane.INFORMATION_MESSAGE);
         }
         catch (IOException exc)
         {
            errorSavingFile(d, exc);
         }
      }
   }


   /**
    * Save TZX file.
    */

   private void saveTZXFile()
   {
      mFileDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
      mFileDialog.setDialogTitle("Save as a TZX File");

      /* OK to remember last directory in the preferences */
      File tzxFileDirectory = mPrefs.get("TapeConverter.tzxFileDirectory", new File(""));
      if (tzxFileDirectory.exists())
         mFileDialog.setCurrentDirectory(tzxFileDirectory);

      int result = mFileDialog.showSaveDialog(this);

      if (result == JFileChooser.APPROVE_OPTION)
      {
         /* Get a file */
         File f = mFileDialog.getSelectedFile();
         if (! f.isDirectory())
         {
            /* Save the default directory to the preferences */
            File d = f.getParentFile();
            if (! d.equals(tzxFileDirectory))
               mPrefs.set("TapeConverter.tzxFileDirectory", d.getAbsolutePath());

            /* OK to overwrite? */
            if (f.exists())
            {
               int q = JOptionPane.showConfirmDialog(this,
                  "OK to overwrite existing file: " + f + " ?");
               if (q != JOptionPane.YES_OPTION) return;
            }

            /* Try to save file */
            try
            {
               // Only sample 0 is written to the TZX file.
               mConverter.writeTZXFile(0, f);
               JOptionPane.showMessageDialog(this,
                  "Saved to " + f,
                  "Saved .P Files", JOptionPane.INFORMATION_MESSAGE);
            }
            catch (IOException exc)
            {
               errorSavingFile(f, exc);
            }
         }
      }
   }


   /**
    * Set the start index to someplace reasonable before the
    * specified index.
    */

   public void setStartIndex(int sampleNumber, int index)
   {
      // This backs up 40 positions and clamps at 0, so index 100 gives 60 and index 25 gives 0.
      mDualSamplePanel.setIndex(sampleNumber, Math.max(0, index-40));
   }


   /**
    * Show the help dialog with the specified ID.
    */

   public void showHelp(String helpId)
   {
      mHelpDialog.showHelp(helpId);
      mHelpDialog.setVisible(true);
   }


   /**
    * Display the about dialog.
    */

   public void about()
   {
      JOptionPane.showMessageDialog(
         this,
         mComponentText.get("About_text"),
         "About ZX81 Tape Converter",
         JOptionPane.INFORMATION_MESSAGE,
         new ImageIcon(getIconImage()));
   }


   /**
    * Show help for the specified component.
    */

   public void showHelp(Component component)
   {
      // Dialogs map to help id "window_<name>" and all other components to "comp_<name>". A dialog
      // named X uses "window_X".
      if (component instanceof JDialog)
         mHelpDialog.showHelp("window_"+component.getName());
      else
         mHelpDialog.showHelp("comp_"+component.getName());

      mHelpDialog.setVisible(true);
   }


   /**
    * Handle an action.
    */

   public synchronized void actionPerformed(ActionEvent evt)
   {
      try
      {
         Object source = evt.getSource();
         if (source instanceof JMenuItem)
         {
            // Commands are matched against the strings in MI, so renaming one there requires the
            // same change here. Sources that are not menu items are ignored.
            String command = ((JMenuItem)source).getActionCommand();

            if (command.equals("Open1"))
               loadSample(0);
            else if (command.equals("Save1"))
               saveSample(0, false);
            else if (command.equals("Save1As"))
               saveSample(0, true);
            else if (command.equals("Open2"))
               loadSample(1);
            else if (command.equals("Save2"))
               saveSample(1, false);
            else if (command.equals("Save2As"))
               saveSample(1, true);
            else if (command.equals("Close2"))
               closeSample(1);
            else if (command.equals("ARes"))
               mAnalysisResultsDialog.setVisible(true);
            else if (command.equals("ASet"))
               mAnalysisSettingsDialog.setVisible(true);
            else if (command.equals("Quit"))
               quit();
            else if (command.equals("SaveP"))
               savePFiles();
            else if (command.equals("SaveTZX"))
               saveTZXFile();
            else if (command.equals("Play1"))
               playSample(0);
            else if (command.equals("Play2"))
               playSample(1);
            else if (command.equals("Prefs"))
               mPreferencesDialog.setVisible(true);
            else if (command.equals("About"))
               about();
            else if (command.equals("Help"))
               mHelpDialog.setVisible(true);
         }
      }
      catch (Throwable exc)
      {
         // Catching Throwable here means a failure in any handler is shown to the user instead of
         // propagating into the event thread.
         unexpectedError("Handling action", exc);
      }
   }


   /**
    * Handle a window closing event.
    */

   public synchronized void windowClosing(WindowEvent evt)
   {
      // The frame does nothing on close by default, so this is the only path that closes it.
      quit();
   }


   /**
    * Ignore other window events.
    */

   public void windowActivated(WindowEvent evt)   {}
   public void windowClosed(WindowEvent evt)      {}
   public void windowDeactivated(WindowEvent evt) {}
   public void windowDeiconified(WindowEvent evt) {}
   public void windowIconified(WindowEvent evt)   {}
   public void windowOpened(WindowEvent evt)      {}


   /**
    * Handle component events.
    */

   public void componentMoved(ComponentEvent evt)
   {
      // The frame and all five dialogs send events here, and the check keeps non-Window sources
      // out of windowMoved.
      if (evt.getSource() instanceof Window)
         windowMoved((Window)evt.getSource());
   }


   /**
    * Ignore other component events.
    */

   public void componentResized(ComponentEvent evt) {}
   public void componentShown(ComponentEvent evt)   {}
   public void componentHidden(ComponentEvent evt)  {}
}
