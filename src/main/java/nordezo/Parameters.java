/*
 * Keeps a fixed set of integer settings, each with a key and a default, and mirrors the values
 * that differ from their defaults into a Properties object under a key prefix. A subclass builds
 * it from keys plus either a default array or another Parameters, and then calls init to load
 * values and attach the properties. Until init runs, changes stay in memory only.
 */
package nordezo;

import java.util.Properties;

public class Parameters {

  private int[] mValues;
  private String[] mKeys;
  private int mNumValues;
  private Parameters mDefaults;
  private Properties mProperties;
  private String mPropertyKeyRoot;

  /**
   * Builds the defaults-only holder, which has no keys and no defaults of its own and one slot per
   * array entry.
   */
  private Parameters(int[] defaults) {
    mNumValues = defaults.length;
    mKeys = null;
    mValues = new int[mNumValues];
    for (int i = 0; i < mNumValues; i++)
      mValues[i] = defaults[i];
  }

  protected Parameters(String[] keys, int[] defaults) {
    mNumValues = keys.length;
    mKeys = keys;
    mDefaults = new Parameters(defaults);
    mValues = new int[mNumValues];
    for (int i = 0; i < mNumValues; i++)
      mValues[i] = defaults[i];
  }

  /**
   * The given object must hold at least keys.length values, and its current values are copied into
   * this instance.
   */
  protected Parameters(String[] keys, Parameters defaults) {
    mNumValues = keys.length;
    mKeys = keys;
    mDefaults = defaults;
    mValues = new int[mNumValues];
    for (int i = 0; i < mNumValues; i++)
      mValues[i] = defaults.mValues[i];
  }

  /**
   * Each value is read from the entry named prefix plus key, falling back to the default's text:
   * prefix "p." with key "x" and default 4 reads "p.x", else "4". Integer.valueOf throws
   * NumberFormatException on non-numeric text.
   */
  protected void init(Properties props, String root) {
    mProperties = props;
    mPropertyKeyRoot = root;
    for (int i = 0; i < mNumValues; i++)
      mValues[i] = Integer.valueOf(mProperties.getProperty(mPropertyKeyRoot + mKeys[i], "" + mDefaults.mValues[i]));
  }

  private void storeProperties() {
    if (mProperties == null)
      return;
    for (int i = 0; i < mNumValues; i++)
      storeProperty(i);
  }

  private void storeProperty(int index) {
    if (mProperties == null)
      return;
    // A value equal to its default removes the entry, so the properties only ever hold overrides.
    if (mValues[index] != mDefaults.mValues[index])
      mProperties.setProperty(mPropertyKeyRoot + mKeys[index], "" + mValues[index]);
    else
      mProperties.remove(mPropertyKeyRoot + mKeys[index]);
  }

  private void removeProperties() {
    if (mProperties == null)
      return;
    for (int i = 0; i < mNumValues; i++)
      mProperties.remove(mPropertyKeyRoot + mKeys[i]);
  }

  protected boolean updatePropertyKeyRoot(String newValue) {
    if (mPropertyKeyRoot == null)
      throw new IllegalArgumentException("Cannot set filename on default parameters.");
    if (newValue == null)
      throw new IllegalArgumentException("Cannot set null property key root.");
    if (newValue.equals(mPropertyKeyRoot))
      return false;
    // Entries under the old prefix are removed first so that none are left behind after the move.
    removeProperties();
    mPropertyKeyRoot = newValue;
    storeProperties();
    return true;
  }

  protected int getValue(int index) {
    return mValues[index];
  }

  protected int getValue(int index, boolean[] isDefault) {
    isDefault[0] = mValues[index] == mDefaults.mValues[index];
    return mValues[index];
  }

  protected boolean setValue(int index, int newValue) {
    // -1 selects the default value
    if (newValue == -1)
      newValue = mDefaults.mValues[index];
    // After the -1 substitution, an unchanged value returns false and leaves the properties
    // untouched.
    if (mValues[index] == newValue)
      return false;
    mValues[index] = newValue;
    storeProperty(index);
    return true;
  }

}
