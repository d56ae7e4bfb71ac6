package nordezo.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nordezo.zx81.TestRecordings;

/**
 * ConvertToMono turns a stereo WAV into a mono one, showing its progress
 * window (under Xvfb).
 */
class ConvertToMonoTest
{
   @TempDir
   File mDir;

   @Test
   void convertsAStereoRecordingToMonoAtItsRate()
   throws Exception
   {
      File stereo = TestRecordings.twoPrograms(new File(mDir, "tape_0.wav"),
                                               TestRecordings.program(46), TestRecordings.program(52), 22050);
      AudioInputStream in = AudioSystem.getAudioInputStream(stereo);
      byte[] frames = in.readAllBytes();
      ConvertToMono.main(new String[] { "-i", stereo.getPath(), "-o", mDir.getPath(), "-y" });
      AudioInputStream mono = AudioSystem.getAudioInputStream(new File(mDir, "tape.A.wav"));
      assertEquals(1, mono.getFormat().getChannels());
      assertEquals(22050, mono.getFormat().getSampleRate());
      byte[] values = mono.readAllBytes();
      assertEquals(frames.length / 4, values.length);
      for (int i=0; i<values.length; i+=97)
      {
         // the louder channel's high byte, as 8-bit WAV keeps it: unsigned
         assertEquals((byte)(frames[4 * i + 1] + 128), values[i]);
      }
   }
}
