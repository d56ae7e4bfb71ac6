package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.impl.zx81.ZX81SampleAnalyzerParameters;
import nordezo.zx81.PreferenceAccessor;
import nordezo.zx81.TapeConverter;
import nordezo.zx81.TapeConverterParameters;

/**
 * Displays a GUI allowing you to set analyzer options & display what's found
 *
 */
public class AnalysisSettingsDialog extends JDialog implements ActionListener, AnalysisListener {
	/**
	 * Button to ok changes
	 */
	private JButton mOKButton;

	/**
	 * Button to apply changes
	 */
	private JButton mApplyButton;

	/**
	 * Button to stop displaying the dialog
	 */
	private JButton mCancelButton;

	/**
	 * Help button
	 */
	private JButton mHelpButton;

	/**
	 * Load Config File button
	 */
	private JButton mConfigFileLoadButton;

	/**
	 * Save Config File.
	 */
	private JButton mConfigFileSaveButton;

	/**
	 * Save Config File As button
	 */
	private JButton mConfigFileSaveAsButton;

	/**
	 * Label showing config file loaded
	 */
	private JLabel mConfigFileLabel;

	/**
	 * Tabbed panel holding program analysis settings we're working on.
	 */
	private JTabbedPane[] mTabbedPanes = new JTabbedPane[2];

	/**
	 * Number of samples in analysis
	 */
	private int mNumSamples;

	/**
	 * Panel in which tabbed panes are displayed
	 */
	private JPanel mCentrePanel;

	/**
	 * File chooser dialog we use to select config file.
	 */
	private JFileChooser mFileDialog;

	/**
	 * The tape converter we are working with.
	 */
	private TapeConverter mConverter;

	/**
	 * Where we store our preferences
	 */
	private PreferenceAccessor mPrefs;

	/**
	 * Whether we've yet positioned the window on the screen
	 */
	private boolean mPositioned = false;

	/**
	 * Constructor.
	 *
	 * @param   converter       The tape converter we work with
	 */
	public AnalysisSettingsDialog(TapeConverter converter) {
		// Modeless, so the main frame can still be used while settings are edited.
		super(converter.getConversionFrame(), ConversionFrame.DIALOG_SETTINGS_TITLE, false);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setName("AnalysisSettingsDialog");

		mConverter = converter;
		// Listens to both samples. analysisComplete decides whether to rebuild everything or just
		// one sample's pane.
		mConverter.addAnalysisListener(0, this);
		mConverter.addAnalysisListener(1, this);
		ConversionFrame cf = mConverter.getConversionFrame();
		mPrefs = mConverter.getPreferences(this);

		// Create config file label & load/save buttons along the top.
		JPanel p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		getContentPane().add(p, BorderLayout.NORTH);
		p.add(cf.createLabel(this, "configfilelabel"));
		cf.addToolTipText(this, p, "configfile");
		p.add(mConfigFileLabel = new JLabel());
		p.add(mConfigFileLoadButton = cf.createButton(this, "load", KeyEvent.VK_L, true));
		p.add(mConfigFileSaveButton = cf.createButton(this, "save", KeyEvent.VK_S, true));
		p.add(mConfigFileSaveAsButton = cf.createButton(this, "saveas", KeyEvent.VK_V, true));

		// Create panel to hold settings for each sample
		mCentrePanel = new JPanel(new GridLayout(1, 0));
		getContentPane().add(mCentrePanel, BorderLayout.CENTER);
		mTabbedPanes[0] = new JTabbedPane();
		mTabbedPanes[0].setBorder(BorderFactory.createTitledBorder("Sample 1 Settings"));
		cf.addToolTipText(this, mTabbedPanes[0], "sample1settings");
		mTabbedPanes[1] = new JTabbedPane();
		mTabbedPanes[1].setBorder(BorderFactory.createTitledBorder("Sample 2 Settings"));
		cf.addToolTipText(this, mTabbedPanes[1], "sample2settings");
		mCentrePanel.add(mTabbedPanes[0]);
		// Starts with only the sample 1 pane in the grid. mNumSamples records what the grid holds,
		// so refresh knows when to add or remove the second pane.
		mNumSamples = 1;

		// Build apply & cancel buttons
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.add(mOKButton = cf.createButton(this, "ok", KeyEvent.VK_O, true));
		buttonPanel.add(mApplyButton = cf.createButton(this, "apply", KeyEvent.VK_A, true));
		buttonPanel.add(mCancelButton = cf.createButton(this, "cancel", KeyEvent.VK_C, true));
		buttonPanel.add(mHelpButton = cf.createButton(this, "help", KeyEvent.VK_H, true));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// Create file dialog
		mFileDialog = new JFileChooser();

		// The first refresh may load the config file remembered in preferences.
		refresh();
	}

	/**
	 * Updates GUI to reflect program logic & current options.
	 *
	 */
	public void refresh() {
		// Refresh config file label
		TapeConverterParameters cp = mConverter.getParameters(0);
		// The config file is read from and kept on sample 0's parameters. If none is loaded yet,
		// the path saved in preferences is used, but only when it names an existing non-directory
		// file.
		if (cp.getConfigFile() == null) {
			File configFile = mPrefs.get("TapeConverter.analysisConfigFile", new File(""));
			if (configFile.exists() && !configFile.isDirectory()) {
				try {
					cp.loadConfigFile(configFile);
				} catch (IOException exc) {
					// A failed load is reported, and the label then falls through to "none".
					mConverter.getConversionFrame().errorLoadingFile(configFile, exc);
				}
			}
		}
		File configFile = cp.getConfigFile();
		if (configFile != null) {
			mConfigFileLabel.setText(configFile.toString());
		} else {
			mConfigFileLabel.setText("none");
		}
		// Save needs a current file to write to, while Save As always prompts.
		mConfigFileSaveButton.setEnabled(configFile != null);

		// Refresh each of the settings panes in the tabbed pane
		int newSamples = mConverter.numSamples();
		// The layout is touched only when the sample count changed. A count of 1 removes the
		// second pane, and any other count adds it.
		if (newSamples != mNumSamples) {
			if (newSamples == 1) {
				mCentrePanel.remove(mTabbedPanes[1]);
			} else {
				mCentrePanel.add(mTabbedPanes[1]);
			}
			mNumSamples = newSamples;
		}
		refreshParameters(0);
		if (mNumSamples == 2) {
			refreshParameters(1);
		}
		pack();
	}

	/**
	 * Updates GUI to reflect program logic & current options.
	 *
	 */
	public void refreshParameters(int sampleNumber) {
		JTabbedPane pane = mTabbedPanes[sampleNumber];
		// Tabs are rebuilt from the stored parameters, which throws away any edits not yet
		// applied.
		pane.removeAll();
		TapeConverterParameters cp = mConverter.getParameters(sampleNumber);
		ZX81SampleAnalyzerParameters defaults = cp.getDefaults();

		// Create panel to hold sample settings
		SampleParametersPanel sp = new SampleParametersPanel(mConverter);
		sp.initialize(cp);
		// Tab order is fixed: 0 for the sample panel, 1 for defaults, then one tab per file.
		// applyChanges casts by these positions.
		pane.add("Sample", sp);
		if (defaults.getFileName() != null) {
			// Create panel to hold default settings
			AnalysisSettingsPanel panel = new AnalysisSettingsPanel(mConverter);
			panel.initialize(defaults);
			pane.add("Defaults", panel);

			// Create a panel for each of the files found
			String[] files = cp.getFileNames();
			// Per-file tabs appear only when more than one file name is found. Their titles count
			// from 1, such as "1", "2".
			if (files != null && files.length > 1) {
				ZX81SampleAnalyzerParameters[] analyzerParams = cp.getAnalyzerParameters();
				for (int i = 0; i < analyzerParams.length; i++) {
					panel = new AnalysisSettingsPanel(mConverter);
					panel.initialize(analyzerParams[i]);
					pane.add("" + (i + 1), panel);
				}
			}
		}
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible && !mPositioned) {
			ConversionFrame frame = mConverter.getConversionFrame();
			frame.locateWindow(this);
			mPositioned = true;
		}
		super.setVisible(visible);
	}

	/**
	 * Brings the save file dialog & saves the config file chosen.
	 *
	 * @param	getFileName	Whether to get filename or just use default
	 */
	private void saveConfigFile(boolean getFileName) {
		File saveFile = null;
		TapeConverterParameters cp = mConverter.getParameters(0);
		File oldConfigFile = cp.getConfigFile();
		// Prompts when there is no current file or when Save As was chosen; otherwise Save writes
		// straight to the current file.
		if (oldConfigFile == null || getFileName) {
			if (oldConfigFile != null) {
				mFileDialog.setCurrentDirectory(oldConfigFile.getAbsoluteFile().getParentFile());
			}
			// The shared chooser may still hold the load dialog's title, so it is reset to its
			// default for saving.
			mFileDialog.setDialogTitle(null);
			int result = mFileDialog.showSaveDialog(this);
			if (result == JFileChooser.APPROVE_OPTION) {
				saveFile = mFileDialog.getSelectedFile();
			}
		} else {
			saveFile = oldConfigFile;
		}
		// A cancelled chooser leaves saveFile null, and nothing is written.
		if (saveFile != null && !saveFile.isDirectory()) {
			try {
				mConverter.saveConfig(saveFile);
				// Remembering the path lets the next start's refresh reload the same file.
				mPrefs.set("TapeConverter.analysisConfigFile",
							  saveFile.getAbsolutePath());
				// Refresh runs before the message box, so the label already shows the new file.
				refresh();
				JOptionPane.showMessageDialog(this, "Saved configuration settings to "
											  + saveFile, "Saved configuration settings",
											  JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException exc) {
				mConverter.getConversionFrame().errorSavingFile(saveFile, exc);
			}
		}
	}

	/**
	 * Brings up the load file dialog & loads the config file chosen.
	 *
	 */
	private void loadConfigFile() {
		TapeConverterParameters cp = mConverter.getParameters(0);
		if (cp.getConfigFile() != null) {
			mFileDialog.setSelectedFile(cp.getConfigFile().getAbsoluteFile());
		}
		mFileDialog.setDialogTitle("Select Configuration File to Load");
		int result = mFileDialog.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File f = mFileDialog.getSelectedFile();
			if (!f.isDirectory()) {
				try {
					mConverter.loadConfig(f);
					mConfigFileSaveButton.setEnabled(true);
					mPrefs.set("TapeConverter.analysisConfigFile", f.getAbsolutePath());
					refresh();
					JOptionPane.showMessageDialog(this, "Loaded configuration settings from "
												  + f, "Loaded configuration settings",
												  JOptionPane.INFORMATION_MESSAGE);
				} catch (IOException exc) {
					mConverter.getConversionFrame().errorLoadingFile(f, exc);
				}
			}
		}
	}

	/**
	 * Stores the setting changes in our parameters & notifies converter object.
	 *
	 * @param	stayVisible	Whether dialog should stay visible after changes are applied
	 */
	private void applyChanges(boolean stayVisible) {
		// OK hides the dialog before applying and converting, while Apply keeps it shown.
		setVisible(stayVisible);
		boolean updated = applyChanges(0);
		if (mNumSamples == 2) {
			// Sample 1's changes are always applied, even when sample 0 already asked for a
			// conversion.
			updated |= applyChanges(1);
		}
		if (updated) {
			// At most one conversion runs, however many samples changed.
			mConverter.convert();
		}
	}

	/**
	 * Applies changes for a particular sample
	 *
	 * @param	sampleNumber	Sample number to save
	 * @return	True if convert is necessary
	 */
	private boolean applyChanges(int sampleNumber) {
		// Goes through each tab in the pane for this sample
		JTabbedPane pane = mTabbedPanes[sampleNumber];
		// A pane has no tabs until refreshParameters has built them.
		if (pane.getComponentCount() == 0) {
			return false;
		}
		SampleParametersPanel sp = (SampleParametersPanel) pane.getComponentAt(0);
		// apply sets updates[0] when sample properties changed and updates[1] when a conversion is
		// needed.
		boolean[] updates = new boolean[2];
		sp.apply(updates);
		if (updates[0]) {
			// The audio format or part of it changed, reload the file
			try {
				// Sample properties changed, so the sample is reloaded before the analysis
				// settings are applied.
				mConverter.samplePropertiesUpdated(sampleNumber);
			} catch (IOException exc) {
				mConverter.getConversionFrame().errorLoadingFile(mConverter.getSampleFile(
						sampleNumber), exc);
			} catch (UnsupportedAudioFileException exc) {
				mConverter.getConversionFrame().errorLoadingFile(mConverter.getSampleFile(
						sampleNumber), exc);
			}
		}
		if (pane.getComponentCount() > 1) {
			// First handle the global defaults
			AnalysisSettingsPanel p = (AnalysisSettingsPanel) pane.getComponentAt(1);
			p.apply(updates);

			// Handle any overrides for specific programs
			updates[0] = false;
			for (int i = 2; i < pane.getTabCount(); i++) {
				p = (AnalysisSettingsPanel) pane.getComponentAt(i);
				p.apply(updates);
			}
			if (updates[0] && pane.getTabCount() > 1) {
				mConverter.getParameters(sampleNumber).fileNamesUpdated();
			}
		}
		// Only the conversion flag is returned; the other flag is handled within this method.
		return updates[1];
	}

	/**
	 * Called when we're performing analysis of a sample.
	 *
	 * @param   event   AnalysisEvent containing details
	 */
	@Override
	public void analysisComplete(AnalysisEvent event) {
		int sourceId = event.getSourceId();
		if (sourceId == 0) {
			// Sample 0 triggers a full refresh, which covers the config file, the layout and both
			// panes. Other samples rebuild only their own pane.
			refresh();
		} else {
			refreshParameters(sourceId);
		}
	}

	/**
	 * Called when a button is pressed
	 */
	@Override
	public synchronized void actionPerformed(ActionEvent evt) {
		// Any failure in a handler is reported through the frame instead of escaping to the event
		// thread.
		try {
			Object source = evt.getSource();
			if (source instanceof JButton) {
				if (source == mConfigFileLoadButton) {
					loadConfigFile();
				} else if (source == mConfigFileSaveButton) {
					saveConfigFile(false);
				} else if (source == mConfigFileSaveAsButton) {
					saveConfigFile(true);
				} else if (source == mCancelButton) {
					// Rebuilding the tabs from the stored parameters throws away the unapplied
					// edits before hiding.
					refresh();
					setVisible(false);
				} else if (source == mApplyButton) {
					applyChanges(true);
				} else if (source == mOKButton) {
					applyChanges(false);
				} else if (source == mHelpButton) {
					mConverter.getConversionFrame().showHelp(this);
				}
			}
		} catch (Throwable exc) {
			mConverter.getConversionFrame().unexpectedError("Handling action", exc);
		}
	}
}
