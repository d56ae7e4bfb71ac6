/*
 * Declares the operations an analyzer offers over a sample: analysis from a start index under
 * error and warning limits, and mapping sample positions to wave, bit and byte values and numbers.
 * It also covers bit edits with undo, redo and clear, message recording and queries, listener
 * registration and per-position debug output. Most editing and analysis calls take the same
 * maxErrors, maxWarnings and printMessages triple.
 */
package nordezo;

import java.io.IOException;
import java.io.OutputStream;

public interface SampleAnalyzer {

  int analyze(int beginIndex, int maxErrors, int maxWarnings, boolean printMessages);
  boolean isLoadComplete();
  void loadCompleted();
  void write(OutputStream output) throws IOException;
  int getWaveValue(int sampleIndex);
  int getFitValue(int sampleIndex);
  int getBitValue(int sampleIndex);
  /**
   * The method returns nothing, so any position result comes back through the caller's posInfo
   * array.
   */
  void getBitNumber(int sampleIndex, int[] posInfo);
  int getBitStartIndex(int bitNumber);
  int getBitEndIndex(int bitNumber);
  int setBitValue(int sampleIndex, int value, int maxErrors, int maxWarnings, boolean printMessages);
  int undo(int maxErrors, int maxWarnings, boolean printMessages);
  int clear(int sampleIndex, int maxErrors, int maxWarnings, boolean printMessages);
  int redo(int maxErrors, int maxWarnings, boolean printMessages);
  String getByteValue(int sampleIndex);
  int getByteNumber(int sampleIndex);
  /**
   * This overload returns nothing, unlike the int-returning one above, so its result travels in
   * posInfo.
   */
  void getByteNumber(int sampleIndex, int[] posInfo);
  int getByte(int byteNumber);
  byte[] getBytes();
  int getNumBytes();
  int getByteStartIndex(int byteNumber);
  int getNoiseThreshold(int sampleIndex);
  int getFirstBitStartIndex();
  int getLastBitEndIndex();
  void warning(int position, String message);
  void error(int position, String message);
  void clearMessages(int sampleIndex);
  int numErrors();
  int getMessageIndex(int messageNumber);
  boolean isMessageError(int messageNumber);
  int numMessages();
  int numWarnings();
  void printMessages();
  Message[] getMessages();
  void cleanUp();
  void addAnalysisListener(AnalysisListener listener);
  void debugMessage(String message, boolean stack);
  void debugWaveMessage(int sampleIndex, String message);
  void debugBitMessage(int sampleIndex, String message);
  void debugByteMessage(int sampleIndex, String message);
  boolean debuggingWave(int sampleIndex);
  boolean debuggingBit(int sampleIndex);
  boolean debuggingByte(int sampleIndex);

}
