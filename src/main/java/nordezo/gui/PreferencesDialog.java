/*
 * Edits the converter's stored settings in a non-modal dialog: sample rate, program name,
 * waveform, three default directories, ZIP saving, auto-showing of results, and the error and
 * warning limits. The dialog fetches a PreferenceAccessor and registers itself as its listener.
 * Updates from other sources re-run refresh for the changed key, while a null key reloads every
 * field. Typed edits reach the store only through Apply or OK, which validate each value and put
 * the stored value back into any field that fails. The directory browse buttons are the exception:
 * they write the chosen directory at once. Closing hides the dialog, and the frame positions it
 * only the first time it is shown.
 */
package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import sinclair.basic.ZX81Translate;

import nordezo.zx81.PreferenceAccessor;
import nordezo.zx81.PreferenceListener;
import nordezo.zx81.TapeConverter;

public class PreferencesDialog extends JDialog implements ActionListener, PreferenceListener
{
  private JButton mOKButton;
  private JButton mApplyButton;
  private JButton mCancelButton;
  private JButton mHelpButton;
  private TapeConverter mConverter;
  /**
   * Entry order is tied to refresh and applyChanges: index 0 means 22050 and index 1 means 44100.
   */
  private JComboBox  mFrequencyBox;
  private JTextField mPFileNameField;
  private JCheckBox  mSquareCheckBox;
  private JTextField mPDirectoryField;
  private JButton    mPDirectoryBrowseButton;
  private JTextField mTZXDirectoryField;
  private JButton    mTZXDirectoryBrowseButton;
  private JTextField mSampleDirectoryField; 
  private JButton    mSampleDirectoryBrowseButton;
  private JCheckBox  mSaveSampleAsZipCheckBox; 
  private JCheckBox  mAutoShowResultsCheckBox; 
  private JTextField mMaximumErrorsField;
  private JTextField mMaximumWarningsField;
  private JFileChooser mFileDialog;
  private boolean mPositioned = false;
  /**
   * Shared by refresh, applyChanges and the directory helpers. Every read passes its own default,
   * and the defaults are not identical for the same key in every place.
   */
  private PreferenceAccessor mPrefs;
  
  public PreferencesDialog(TapeConverter converter)
  {
    super(converter.getConversionFrame(), ConversionFrame.DIALOG_PREFERENCES_TITLE, false);
    
    this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    this.setName(PreferencesDialog.class.getSimpleName());
    this.getContentPane().setLayout(new BorderLayout());

    mConverter = converter;
    ConversionFrame cf = mConverter.getConversionFrame();
    // The accessor is obtained with this dialog as its argument. preferenceUpdated later compares
    // the event source with this to skip updates that came from here.
    mPrefs = mConverter.getPreferences(this);
    mPrefs.addPreferenceListener(this);
    
    JPanel centrePanel = new JPanel();
    BoxLayout bl = new BoxLayout(centrePanel, BoxLayout.Y_AXIS);
    centrePanel.setLayout(bl);
    centrePanel.setBorder(BorderFactory.createEmptyBorder(5,
                                                          5,
                                                          5,
                                                          5));
    this.getContentPane().add(centrePanel, BorderLayout.CENTER);
    
    JPanel sampleGenPanel = new JPanel(new GridLayout(0,1));
    sampleGenPanel.setBorder(BorderFactory.createTitledBorder("Sample Generation"));
    cf.addToolTipText(this, sampleGenPanel, "samplegen");
    centrePanel.add(sampleGenPanel);
    
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    sampleGenPanel.add(panel);
    panel.add(cf.createLabel(this, "frequencylabel"));
    // Only two rates are offered. A stored rate other than exactly 22050 shows as the second
    // entry.
    panel.add(mFrequencyBox = new JComboBox(new String[] {"22050hz", "44100hz"}));
    cf.addToolTipText(this, mFrequencyBox, "frequency");
    
    panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    sampleGenPanel.add(panel);
    panel.add(cf.createLabel(this, "pfilenamelabel"));
    panel.add(mPFileNameField = cf.createTextField(this, "pfilename", 20));
    
    panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    sampleGenPanel.add(panel);
    panel.add(mSquareCheckBox = cf.createCheckBox(this, "square"));
    
    JPanel directoriesPanel = new JPanel(new GridLayout(0,1));
    directoriesPanel.setBorder(BorderFactory.createTitledBorder("Directories"));
    centrePanel.add(directoriesPanel);
    
    panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    directoriesPanel.add(panel);
    // The row uses FlowLayout, which ignores BorderLayout constraints, so the label, field and
    // button are laid out left to right in the order they are added.
    panel.add(cf.createLabel(this, "pdirectorylabel"), BorderLayout.WEST);
    panel.add(mPDirectoryField = cf.createTextField(this, "pdirectory", 30), BorderLayout.CENTER);
    panel.add(mPDirectoryBrowseButton = cf.createButton(this, "pdirectorybrowse", -1, true), BorderLayout.EAST);
    
    panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    directoriesPanel.add(panel);
    panel.add(cf.createLabel(this, "tzxdirectorylabel"), BorderLayout.WEST);
    panel.add(mTZXDirectoryField = cf.createTextField(this, "tzxdirectory", 30), BorderLayout.CENTER);
    panel.add(mTZXDirectoryBrowseButton = cf.createButton(this, "tzxdirectorybrowse", -1, true), BorderLayout.EAST);
    
    panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    directoriesPanel.add(panel);
    panel.add(cf.createLabel(this, "sampledirectorylabel"), BorderLayout.WEST);
    panel.add(mSampleDirectoryField = cf.createTextField(this, "sampledirectory", 30), BorderLayout.CENTER);
    panel.add(mSampleDirectoryBrowseButton = cf.createButton(this, "sampledirectorybrowse", -1, true), BorderLayout.EAST);
    directoriesPanel.add(mSaveSampleAsZipCheckBox = cf.createCheckBox(this, "saveaszip"));
    
    JPanel otherOptionsPanel = new JPanel(new GridLayout(0,1));
    otherOptionsPanel.setBorder(BorderFactory.createTitledBorder("Other Options"));
    centrePanel.add(otherOptionsPanel);
    
    otherOptionsPanel.add(mAutoShowResultsCheckBox = cf.createCheckBox(this, "autoshowresults"));
    
    panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    otherOptionsPanel.add(panel);
    panel.add(cf.createLabel(this, "maximumerrorslabel"));
    panel.add(mMaximumErrorsField = cf.createTextField(this, "maximumerrors", 10));
    
    panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    otherOptionsPanel.add(panel);
    panel.add(cf.createLabel(this, "maximumwarningslabel"));
    panel.add(mMaximumWarningsField = cf.createTextField(this, "maximumwarnings", 10));

    JPanel buttonPanel = new JPanel(new FlowLayout());
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,
                                                          5,
                                                          5,
                                                          5));
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(mOKButton = cf.createButton(this, "ok", KeyEvent.VK_O, true));
    buttonPanel.add(mApplyButton = cf.createButton(this, "apply", KeyEvent.VK_A, true));
    buttonPanel.add(mCancelButton = cf.createButton(this, "cancel", KeyEvent.VK_C, true));
    buttonPanel.add(mHelpButton = cf.createButton(this, "help", KeyEvent.VK_H, true));
    
    mFileDialog = new JFileChooser();
    mFileDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    mFileDialog.setApproveButtonText("Select Directory");
    
    // Must run after every field is built and mPrefs is set, because refresh(null) writes into all
    // fields and then packs the dialog.
    refresh(null); // General refresh to ensure initially displayed correctly
  }

  /**
   * Reloads fields from the stored preferences. A null key reloads everything; any other key
   * reloads only the field bound to it, and an unknown key changes no field. The method packs the
   * dialog every time, so field text changes can resize it.
   */
  public void refresh(String key)
  {
    if ((key == null) || (key.equals("TapeConverter.sampleRate")))
    {
      float sampleRate = mPrefs.get("TapeConverter.sampleRate", 22050f);
      
      // Exact float comparison: a stored 44100 or any other value selects index 1.
      if (sampleRate == 22050f)
      {
        mFrequencyBox.setSelectedIndex(0);
      }
      else
      {
        mFrequencyBox.setSelectedIndex(1);
      }
    }
    
    if ((key == null) || (key.equals("TapeConverter.pProgramName")))
    {
      mPFileNameField.setText(mPrefs.get("TapeConverter.pProgramName", "P"));
    }
    
    if ((key == null) || (key.equals("TapeConverter.squareWave")))
    {
      mSquareCheckBox.setSelected(mPrefs.get("TapeConverter.squareWave", false));
    }
    
    if ((key == null) || (key.equals("TapeConverter.saveSampleAsZIP")))
    {
      mSaveSampleAsZipCheckBox.setSelected(mPrefs.get("TapeConverter.saveSampleAsZIP", false));
    }
    
    if ((key == null) || (key.equals("TapeConverter.autoShowResults")))
    {
      mAutoShowResultsCheckBox.setSelected(mPrefs.get("TapeConverter.autoShowResults", true));
    }
    
    if ((key == null) || (key.equals("TapeConverter.maximumErrors")))
    {
      mMaximumErrorsField.setText(mPrefs.get("TapeConverter.maximumErrors", "50"));
    }
    
    if ((key == null) || (key.equals("TapeConverter.maximumWarnings")))
    {
      mMaximumWarningsField.setText(mPrefs.get("TapeConverter.maximumWarnings", "1000"));
    }
    
    initDirectoryFields(key, mPDirectoryField, "TapeConverter.pFileDirectory");
    initDirectoryFields(key, mTZXDirectoryField, "TapeConverter.tzxFileDirectory");
    initDirectoryFields(key, mSampleDirectoryField, "TapeConverter.sampleDirectory");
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

  /**
   * Shared by Apply (keepVis true) and OK (keepVis false). Visibility is set first, so OK hides
   * the dialog before any error dialog from the directory checks appears.
   */
  private void applyChanges(boolean keepVis)
  {
    setVisible(keepVis);
    
    String pName = mPFileNameField.getText();
    
    // A name that is not translatable to the ZX81 character set is not saved. The field shows the
    // stored name again instead, read here with an empty-string default rather than the "P" that
    // refresh uses.
    if (ZX81Translate.checkTranslatableToZX81(pName))
    {
      mPrefs.set("TapeConverter.pProgramName", pName);
    }
    else
    {
      mPFileNameField.setText(mPrefs.get("TapeConverter.pProgramName", ""));
    }
    
    // Now deal with sample rate setting
    float rate = (mFrequencyBox.getSelectedIndex() == 0) ? 22050f : 44100f;
    // The combo index maps back to the rate: index 0 stores 22050f and any other index stores
    // 44100f.
    mPrefs.set("TapeConverter.sampleRate", rate);
    mPrefs.set("TapeConverter.squareWave", mSquareCheckBox.isSelected());
    mPrefs.set("TapeConverter.saveSampleAsZIP", mSaveSampleAsZipCheckBox.isSelected());
    mPrefs.set("TapeConverter.autoShowResults", mAutoShowResultsCheckBox.isSelected());
    try
    {
      // Both values are parsed inside one try. If the errors field holds "abc", the exception
      // skips the warnings line too, and both fields are reloaded from the store. If only the
      // warnings field fails, the errors value has already been saved, and the reload shows that
      // new value.
      mPrefs.set("TapeConverter.maximumErrors", Integer.parseInt(mMaximumErrorsField.getText()));
      mPrefs.set("TapeConverter.maximumWarnings", Integer.parseInt(mMaximumWarningsField.getText()));
    }
    catch (NumberFormatException exc)
    {
      refresh("TapeConverter.maximumErrors");
      refresh("TapeConverter.maximumWarnings");
    }
    
    // Each directory field is checked and saved separately, so one bad path does not stop the
    // others from being stored.
    applyDirectoryChange(mPDirectoryField, "TapeConverter.pFileDirectory");
    applyDirectoryChange(mTZXDirectoryField, "TapeConverter.tzxFileDirectory");
    applyDirectoryChange(mSampleDirectoryField, "TapeConverter.sampleDirectory");
  }
 
  /**
   * Reloads one directory field when the key is null or matches, defaulting to an empty string.
   */
  private void initDirectoryFields(String key, JTextField field, String prefKey)
  {
    if ((key == null) || key.equals(prefKey))
    {
      field.setText(mPrefs.get(prefKey, ""));
    }
  }
  
  private void applyDirectoryChange(JTextField field, String prefKey)
  {
    String dir = field.getText();
    
    // An empty field is saved as an empty string. A non-empty path that is not an existing
    // directory triggers an error dialog and restores the stored value, leaving the store
    // unchanged.
    if ((dir.length() != 0) && !new File(dir).isDirectory())
    {
      String previous = mPrefs.get(prefKey, "");
      JOptionPane.showMessageDialog(this,
                                    "Selected directory: "+dir+" does not exist.\n"+
                                    "Resetting to previous value: "+previous,
                                    "Directory does not exist",
                                    JOptionPane.ERROR_MESSAGE);
      field.setText(previous);
    }
    else
    {
      mPrefs.set(prefKey, dir);
    }
  }
  
  /**
   * Opens the shared chooser at the field's current directory if that path exists; otherwise the
   * chooser keeps its last directory. The chooser is limited to directories, and its title is set
   * on every call because all three browse buttons share it.
   */
  private void browseForDirectory(JTextField textField, String title, String prefKey)
  {
    File curr = new File(textField.getText());
    
    if (curr.isDirectory())
    {
      mFileDialog.setCurrentDirectory(curr);  
    }
    
    mFileDialog.setDialogTitle(title);
    
    if (mFileDialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      String dir = mFileDialog.getSelectedFile().getAbsolutePath();
      textField.setText(dir);
      // Saved immediately, so a later Cancel does not undo a directory chosen by browsing.
      mPrefs.set(prefKey, dir);  
    }
  }

  public void preferenceUpdated(Object source, String key)
  {
    // Updates made by this dialog are skipped because its fields already show those values, which
    // also stops an apply from reloading the fields it just saved.
    if (source == this)
    {
      return; // Ignore because already displayed here or internally updated
    }
    
    refresh(key);
  }
  
  public synchronized void actionPerformed(ActionEvent evt)
  {
    try
    { 
      Object source = evt.getSource();

      if (source instanceof JButton)
      {
        if (source == mCancelButton)
        {
          // Reloading every field discards edits that were typed but not applied before the dialog
          // is hidden.
          refresh(null);
          setVisible(false);
        }
        else if (source == mApplyButton)
        {
          applyChanges(true);
        }
        else if (source == mOKButton)
        {
          applyChanges(false);
        }
        else if (source == mHelpButton)
        {
          mConverter.getConversionFrame().showHelp(this);
        }
        else if (source == mPDirectoryBrowseButton)
        {
          browseForDirectory(mPDirectoryField, "Select Default .P File Directory", "TapeConverter.pFileDirectory");
        }
        else if (source == mTZXDirectoryBrowseButton)
        {
          browseForDirectory(mTZXDirectoryField, "Select Default .TZX File Directory", "TapeConverter.tzxFileDirectory");
        }
        else if (source == mSampleDirectoryBrowseButton)
        {
          browseForDirectory(mSampleDirectoryField, "Select Default Sample Directory", "TapeConverter.sampleDirectory");
        }
      }
    }
    catch (Throwable exc)
    {
      mConverter.getConversionFrame().unexpectedError("Handling action", exc);
    }
  }
}
