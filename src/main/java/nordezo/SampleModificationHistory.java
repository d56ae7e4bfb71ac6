/*
 * Keeps a linear undo list with a cursor, where mPosition counts the edits that are currently
 * applied. Undo steps the cursor back and redo steps it forward. Both return the edit's start
 * frame, or -1 when there is nothing to do.
 */
package nordezo;

import java.util.ArrayList;
import java.util.List;

public class SampleModificationHistory {
  
  // Data
  private List mModifications;
  private int mPosition;
  private Sample mSample;
  
  public SampleModificationHistory(Sample sample) {
    mModifications = new ArrayList();
    mPosition = 0;
    mSample = sample;
  }
  
  public void startModification(int index, int length) {
    // Starting a new edit discards any redoable tail. For example, with 3 edits and 2 undone,
    // entries 1 and 2 are dropped before the new one is added.
    while (mPosition < mModifications.size())
      mModifications.remove(mModifications.size()-1);
    SampleModification m = new SampleModification(mSample, index, length);
    mModifications.add(m);
  }
  
  public void endModification() {
    // This relies on a matching startModification having appended the entry at mPosition.
    SampleModification m = (SampleModification)mModifications.get(mPosition);
    m.modified();
    mPosition++;
  }
  
  public int undo() {
    int result = -1;
    if (mPosition > 0) {
      mPosition--;
      SampleModification m = (SampleModification)mModifications.get(mPosition);
      result = m.undo();
    }
    return result;
  }
  
  public int redo() {
    int result = -1;
    if (mPosition < mModifications.size()) {
      SampleModification m = (SampleModification)mModifications.get(mPosition);
      result = m.redo();
      mPosition++;
    }
    return result;
  }
  
}
