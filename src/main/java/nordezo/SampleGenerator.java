/*
 * Plays or writes a generated signal at a given rate, either square-wave or not.
 */
package nordezo;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;

public interface SampleGenerator {

  void play(float sampleRate, boolean squareWave) throws LineUnavailableException;
  void write(float sampleRate, boolean squareWave, File sampleFile) throws IOException;

}
