package nordezo.gui;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

import nordezo.impl.zx81.ZX81SampleAnalyzerParameters;
import nordezo.zx81.TapeConverter;

/**
 * Shows and edits the analyser parameters of one program found in a sample,
 * or the defaults used for all of them.
 */
public class AnalysisSettingsPanel
    extends JPanel
{
    /*  Show the following parameters:
     *    fileName (only for a program, not for the defaults)
     *    noiseThreshold
     *    minGap
     *    maxGap
     *    maxWaveLength
     *    numDataBytes
     */
    
    /**
     * Creates the panel; initialize() fills it.
     *
     * @param   converter       The tape converter we work with
     */
    public AnalysisSettingsPanel(TapeConverter converter) {
        setName("AnalysisSettingsPanel");
        
        // Any number of rows and two columns, so each label sits left of its field and the order
        // of the add() calls sets the order of the rows.
        setLayout(new GridLayout(0, 2));
        
        ConversionFrame cf = converter.getConversionFrame();
        
        add(cf.createLabel(this, "filenamelabel"));
        add(mFileNameField = cf.createTextField(this, "filename", -1));
        
        add(cf.createLabel(this, "noiselabel"));
        add(mNoiseField = cf.createTextField(this, "noise", -1));
        
        add(cf.createLabel(this, "mingaplabel"));
        add(mMinGapField = cf.createTextField(this, "mingap", -1));
        
        add(cf.createLabel(this, "maxgaplabel"));
        add(mMaxGapField = cf.createTextField(this, "maxgap", -1));
        
        add(cf.createLabel(this, "maxwavelengthlabel"));
        add(mMaxWaveLengthField = cf.createTextField(this, "maxwavelength", -1));
        
        add(cf.createLabel(this, "databyteslabel"));
        add(mDataBytesField = cf.createTextField(this, "databytes", -1));
    }
    
    
    /**
     * Shows the given parameters.
     *
     * @param   params          The parameters to show and edit
     */
    public void initialize(ZX81SampleAnalyzerParameters params) {
        // apply() writes to these parameters, so initialize() must run before it.
        mParameters = params;
        
        // The defaults have no file name of their own.
        String fileName = mParameters.getFileName();
        boolean hasFileName = (fileName != null && fileName.length() > 0);
        mFileNameField.setText(hasFileName ? fileName : "");
        mFileNameField.setEnabled(hasFileName);
        
        // The getters use this one-element array to return whether the value is the default. It is
        // reused for each field, so getValueText must read it before the next getter overwrites
        // it.
        boolean[] isDefault = new boolean[1];
        mNoiseField.setText(SampleParametersPanel.getValueText(mParameters.getNoiseThreshold(isDefault), isDefault));
        mMinGapField.setText(SampleParametersPanel.getValueText(mParameters.getMinGap(isDefault), isDefault));
        mMaxGapField.setText(SampleParametersPanel.getValueText(mParameters.getMaxGap(isDefault), isDefault));
        mMaxWaveLengthField.setText(SampleParametersPanel.getValueText(mParameters.getMaxWaveLength(isDefault), isDefault));
        mDataBytesField.setText(SampleParametersPanel.getValueText(mParameters.getNumDataBytes(isDefault), isDefault));
        
        repaint();
    }
    
    /**
     * Stores the values shown in the parameters.
     *
     * @param   updated         [0] is set when the file name changed,
     *                          [1] is set when any value changed
     */
    public void apply(boolean[] updated) {
        // A disabled field means the parameters have no file name, so its empty text is never
        // stored as one.
        if(mFileNameField.isEnabled()) {
            updated[0] |= mParameters.setFileName(mFileNameField.getText().trim());
        }
        // The flags are or-ed in, never cleared, so the caller must clear them first. Every setter
        // runs even after an earlier one reported a change, because |= does not short-circuit.
        updated[1] |= mParameters.setNoiseThreshold(SampleParametersPanel.getTextValue(mNoiseField.getText()));
        updated[1] |= mParameters.setMinGap(SampleParametersPanel.getTextValue(mMinGapField.getText()));
        updated[1] |= mParameters.setMaxGap(SampleParametersPanel.getTextValue(mMaxGapField.getText()));
        updated[1] |= mParameters.setMaxWaveLength(SampleParametersPanel.getTextValue(mMaxWaveLengthField.getText()));
        updated[1] |= mParameters.setNumDataBytes(SampleParametersPanel.getTextValue(mDataBytesField.getText()));
    }
    
    
    private ZX81SampleAnalyzerParameters mParameters;
    
    private JTextField mFileNameField;
    private JTextField mNoiseField;
    private JTextField mMinGapField;
    private JTextField mMaxGapField;
    private JTextField mMaxWaveLengthField;
    private JTextField mDataBytesField;
}
