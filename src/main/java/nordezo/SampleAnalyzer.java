package nordezo;

import java.io.IOException;
import java.io.OutputStream;

public interface SampleAnalyzer {

  int analyze(int startIndex, int endIndex, int verbosity, boolean updateIfEdited);
  boolean isLoadComplete();
  void loadCompleted();
  void write(OutputStream writer) throws IOException;
  int getWaveValue(int sampleIndex);
  int getFitValue(int sampleIndex);
  int getBitValue(int sampleIndex);
  void getBitNumber(int sampleIndex, int[] array);
  int getBitStartIndex(int bitNumber);
  int getBitEndIndex(int bitNumber);
  int setBitValue(int zeroClusterTimeFactorPercent, int oneClusterTimeFactorPercent, int bitNumber, int value, boolean updateIfEdited);
  int undo(int zeroClusterTimeFactorPercent, int oneClusterTimeFactorPercent, boolean updateIfEdited);
  int clear(int zeroClusterTimeFactorPercent, int oneClusterTimeFactorPercent, int bitNumber, boolean updateIfEdited);
  int redo(int zeroClusterTimeFactorPercent, int oneClusterTimeFactorPercent, boolean updateIfEdited);
  String getByteValue(int bitNumber);
  int getByteNumber(int sampleIndex);
  void getByteNumber(int sampleIndex, int[] array);
  int getByte(int bitNumber);
  byte[] getBytes();
  int getNumBytes();
  int getByteStartIndex(int byteNumber);
  int getNoiseThreshold(int sampleIndex);
  int getFirstBitStartIndex();
  int getLastBitEndIndex();
  void warning(int i, String m);
  void error(int i, String m);
  void clearMessages(int bitNumber);
  int numErrors();
  int getMessageIndex(int i);
  boolean isMessageError(int i);
  int numMessages();
  int numWarnings();
  void printMessages();
  Message[] getMessages();
  void cleanUp();
  void addAnalysisListener(AnalysisListener listener);
  void debugMessage(String m, boolean print);
  void debugWaveMessage(int sampleNumber, String m);
  void debugBitMessage(int sampleNumber, String m);
  void debugByteMessage(int sampleNumber, String m);
  boolean debuggingWave(int sampleNumber);
  boolean debuggingBit(int sampleNumber);
  boolean debuggingByte(int sampleNumber);

}
