/*
 * Declares a handler for detected waves and group gaps that reports the observed minimum and
 * maximum gap and bit lengths.
 */
package nordezo;

public interface WaveProcessor {
  void setWaveIdentifier(WaveIdentifier identifier);
  void initialize();
  int processWave(int waveStart, int waveEnd, int amplitude, int minLength, int maxLength, int currentPos);
  int checkGroupGap(int lastGroupEnd, int nextGroupStart);
  int getActualMinGroupGap();
  int getActualMaxGroupGap();
  int getActualMinZeroLength();
  int getActualMaxZeroLength();
  int getActualMinOneLength();
  int getActualMaxOneLength();
}
