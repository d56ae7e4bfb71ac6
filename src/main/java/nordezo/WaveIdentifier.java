/*
 * Declares a per-sample wave detector with drop-out handling, wave length statistics and a noise
 * threshold.
 */
package nordezo;

public interface WaveIdentifier {
  void initialize();
  int identifyNextWave(int sampleIndex, int value);
  void completeProcessing();
  boolean processingDropOut();
  void startProcessingDropOut(int startIndex);
  int getActualMinWaveLength();
  int getActualMaxWaveLength();
  int getAverageWaveLength();
  int getNoiseThreshold();
  int getWaveValue(int sampleIndex);
  int getFitValue(int sampleIndex);
  void cleanUp();
}
