/*
 * Checks that Sample stores and returns values correctly and can play. The first test builds
 * silent 100-frame stereo streams in memory in three layouts: 8-bit unsigned, 16-bit signed
 * little-endian and 16-bit signed big-endian. For each layout, with and without inversion, it
 * writes values, reads them back and undoes a bracketed change. The second test plays a 16-bit
 * four-channel sample twice and checks each recording of the playback, which lands in the file
 * named by the PLAYED_SOUND environment variable.
 */
package nordezo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

/**
 * A value written into a sample reads back the same, and undo restores it;
 * a sample plays through the sound device stand-in.
 */
class SampleTest
{
   @Test
   void writtenValuesReadBackForEveryFormat()
   throws Exception
   {
      int[][] formats = { { 8, 0 }, { 16, 0 }, { 16, 1 } };   // bits, big-endian
      for (int[] format : formats)
      {
         for (int inverted = 0; inverted < 2; inverted++)
         {
            // Half the value span for the bit depth: 128 for 8 bits and 32768 for 16, so the
            // extremes tested below are ±127 and ±32767.
            int range = 1 << (format[0] - 1);
            // Bytes per sample times 2 channels times 100 frames gives 200 bytes for 8 bits and
            // 400 for 16.
            byte[] data = new byte[format[0] / 8 * 2 * 100];
            AudioFormat audioFormat = new AudioFormat(44100, format[0], 2, format[0] == 16, format[1] == 1);
            Sample sample = new Sample(new AudioInputStream(new ByteArrayInputStream(data), audioFormat, 100),
                                       inverted == 1, 1);
            // Values go to indices 10 to 14 so that they stay clear of index 50, which the undo
            // check uses.
            int[] values = { 0, 100, -100, range - 1, -range + 1 };
            for (int i = 0; i < values.length; i++)
            {
               sample.setSampleValue(10 + i, values[i]);
               assertEquals(values[i], sample.getSampleValue(10 + i), format[0] + " bit, inverted " + inverted);
            }
            int before = sample.getSampleValue(50);
            // startModification and endModification bracket the write so that undo can return
            // index 50 to the value read before it. 1234 % range stays 1234 for 16 bits and
            // becomes 82 for 8 bits, which keeps it in range.
            sample.startModification(50, 1);
            sample.setSampleValue(50, 1234 % range);
            sample.endModification();
            sample.undo();
            assertEquals(before, sample.getSampleValue(50));
         }
      }
   }

   @Test
   void playsAFourChannelSampleWhoseLineHasNoMasterGain()
   throws Exception
   {
      // Four 16-bit channels make 8 bytes per frame, so 2205 frames (0.1 s at 22050 Hz) need 8 *
      // 2205 bytes.
      AudioFormat format = new AudioFormat(22050, 16, 4, true, false);
      Sample sample = new Sample(new AudioInputStream(new ByteArrayInputStream(new byte[8 * 2205]), format, 2205),
                                 false, 0);
      for (int i = 0; i < 2; i++)
      {
         // Playback starts at frame 100, so the recording must hold 2205 - 100 = 2105 frames; the
         // loop checks that a second play of the same sample works as well.
         sample.play(100, false);
         File played = new File(System.getenv("PLAYED_SOUND"));
         assertEquals(2205 - 100, AudioSystem.getAudioFileFormat(played).getFrameLength());
         played.delete();
      }
   }
}
