package nordezo;

public interface WaveIdentifier {
  void initialize();
  int identifyNextWave(int maxWaveLength, int i);
  void completeProcessing();
  boolean processingDropOut();
  void startProcessingDropOut(int startIndex);
  int getActualMinWaveLength();
  int getActualMaxWaveLength();
  int getAverageWaveLength();
  int getNoiseThreshold();
  int getWaveValue(int i);
  int getFitValue(int i);
  void cleanUp();
}
