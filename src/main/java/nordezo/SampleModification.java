/*
 * Records one undoable edit over a run of sample frames by snapshotting values before and after,
 * and writing either set back on undo or redo.
 */
package nordezo;

public class SampleModification {
  
  // Data
  private int mIndex;
  private int[] mPreviousValues, mNewValues;
  private Sample mSample;
  
  public SampleModification(Sample sample, int index, int length) {
    mIndex = index;
    mPreviousValues = new int[length];
    mNewValues = new int[length];
    // Old values are read here, so the object must be built before the sample is changed, e.g.
    // index 100 and length 3 snapshots frames 100 to 102.
    for (int i = 0; i < length; i++)
      mPreviousValues[i] = sample.getSampleValue(mIndex+i);
    mSample = sample;
  }
  
  /**
   * Call this after the edit so that redo has the new values.
   */
  public void modified() {
    for (int i = 0; i < mNewValues.length; i++)
      mNewValues[i] = mSample.getSampleValue(mIndex+i);
  }
  
  public int undo() {
    for (int i = 0; i < mPreviousValues.length; i++)
      mSample.setSampleValue(mIndex+i, mPreviousValues[i]);
    return mIndex;
  }
  
  public int redo() {
    for (int i = 0; i < mNewValues.length; i++)
      mSample.setSampleValue(mIndex+i, mNewValues[i]);
    return mIndex;
  }
  
}
