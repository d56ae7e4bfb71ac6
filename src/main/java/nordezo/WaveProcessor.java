package nordezo;

public interface WaveProcessor {
  void setWaveIdentifier(WaveIdentifier identifier);
  void initialize();
  int processWave(int maxGroupGap, int maxZeroPeriod, int maxOnePeriod, int maxNumGroupedPeriods, int startIndex, int endIndex);
  int checkGroupGap(int groupGapStart, int maxGroupGap);
  int getActualMinGroupGap();
  int getActualMaxGroupGap();
  int getActualMinZeroLength();
  int getActualMaxZeroLength();
  int getActualMinOneLength();
  int getActualMaxOneLength();
}
