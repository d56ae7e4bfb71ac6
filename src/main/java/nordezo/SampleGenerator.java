package nordezo;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;

public interface SampleGenerator {

  void play(float rateMultiplier, boolean newThread) throws LineUnavailableException;
  void write(float rateMultiplier, boolean zipped, File waveFile) throws IOException;

}
