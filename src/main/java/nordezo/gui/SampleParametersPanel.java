/*
 * A two-column form shows one sample's conversion parameters and writes edits back into them.
 * initialize stores the parameter object and fills the fields, and it must run before apply.
 * Values the parameters report as defaults are shown with a "Default: " prefix. When such text is
 * read back it becomes -1, as does an empty field, and the setters receive that -1.
 */
package nordezo.gui;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nordezo.zx81.TapeConverter;
import nordezo.zx81.TapeConverterParameters;

public class SampleParametersPanel
    extends JPanel
{
    /*  Show the following parameters:
     *    beginIndex
     *    minSecondsGap
     *    numExpectedFiles
     *    invert
     *    channel
     */
    public SampleParametersPanel(TapeConverter converter) {
        setName("SampleParametersPanel");
        
        // Zero rows with two columns makes each label sit beside its editor, with as many rows as
        // there are pairs.
        setLayout(new GridLayout(0, 2));
        
        ConversionFrame cf = converter.getConversionFrame();
        
        add(cf.createLabel(this, "beginindexlabel"));
        add(mBeginIndexField = cf.createTextField(this, "beginindex", -1));
        
        add(cf.createLabel(this, "numexpectedfileslabel"));
        add(mNumExpectedFilesField = cf.createTextField(this, "numexpectedfiles", -1));
        
        add(cf.createLabel(this, "minsecondsgaplabel"));
        add(mMinSecondsGapField = cf.createTextField(this, "minsecondsgap", -1));
        
        add(cf.createLabel(this, "invertlabel"));
        add(mInvertCheckBox = cf.createCheckBox(this, "invert"));
        
        add(cf.createLabel(this, "channelnumberlabel"));
        add(mChannelNumberBox = new JComboBox());
        cf.addToolTipText(this, mChannelNumberBox, "channelnumber");
    }
    
    
    public void initialize(TapeConverterParameters params) {
        mParameters = params;
        
        // A one-element out-parameter that each getter overwrites just before its value is
        // formatted, so it is reused for every field.
        boolean[] isDefault = new boolean[1];
        mBeginIndexField.setText(getValueText(mParameters.getBeginIndex(isDefault), isDefault));
        mMinSecondsGapField.setText(getValueText(mParameters.getMinSecondsGap(isDefault), isDefault));
        mNumExpectedFilesField.setText(getValueText(mParameters.getNumExpectedFiles(isDefault), isDefault));
        
        mInvertCheckBox.setSelected(mParameters.getInvert());
        
        // Only two channels are offered.
        int channel = mParameters.getChannel(isDefault);
        // The channel that is not set explicitly is labelled as the default. If channel 1 was set
        // explicitly, the formula gives 1 - 1 = 0, so channel 0 is marked as the default. This
        // only works with the two channels offered here.
        int defaultChannel = (isDefault[0] ? channel : (1 - channel));
        int maxChannels = 2;
        mChannelNumberBox.removeAllItems();
        for(int i = 0; i < maxChannels; i++) {
            if(i == defaultChannel) {
                mChannelNumberBox.addItem("Default: channel " + i);
            } else {
                mChannelNumberBox.addItem("channel " + i);
            }
        }
        // The list index equals the channel number, which relies on the stored channel being 0 or
        // 1.
        mChannelNumberBox.setSelectedIndex(channel);
        
        repaint();
    }
    
    /**
     * A defaulted 0 becomes "Default: 0", and an explicit 7 becomes "7".
     */
    static String getValueText(int value, boolean[] isDefault) {
        return "" + (isDefault[0] ? "Default: " : "") + value;
    }
    
    /**
     * "Default: 0" lowercases to "default: 0", which starts with "def" and so returns -1;
     * untouched default text therefore maps back to -1. " 42 " returns 42. Other text makes
     * parseInt throw NumberFormatException, which reaches the caller.
     */
    static int getTextValue(String text) {
        text = text.trim().toLowerCase();
        if(text.length() == 0 ||
           text.startsWith("def")) {
            
            return -1;
        }
        
        return Integer.parseInt(text);
    }
    
    
    // [0] is set when invert or channel changed.
    // [1] is set when any value changed.
    public void apply(boolean[] updated) {
        // The setter results are ORed in, so flags are only ever raised, never cleared. The caller
        // must pass an array that starts false, and it can reuse the array across several panels.
        updated[0] |= mParameters.setInvert(mInvertCheckBox.isSelected());
        updated[0] |= mParameters.setChannel(mChannelNumberBox.getSelectedIndex());
        // An invert or channel change also counts as a general change.
        updated[1] |= updated[0];
        updated[1] |= mParameters.setBeginIndex(getTextValue(mBeginIndexField.getText()));
        updated[1] |= mParameters.setMinSecondsGap(getTextValue(mMinSecondsGapField.getText()));
        updated[1] |= mParameters.setNumExpectedFiles(getTextValue(mNumExpectedFilesField.getText()));
    }
    
    
    /**
     * Null until initialize runs. apply uses it without a check.
     */
    private TapeConverterParameters mParameters;
    
    private JTextField mBeginIndexField;
    private JCheckBox mInvertCheckBox;
    private JComboBox mChannelNumberBox;
    private JTextField mMinSecondsGapField;
    private JTextField mNumExpectedFilesField;
}
