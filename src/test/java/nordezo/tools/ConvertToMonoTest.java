/*
 * Runs ConvertToMono.main on a stereo WAV in a temporary directory and checks the mono WAV it
 * writes. An input named tape_0.wav comes out as tape.A.wav, and tape_1.wav as tape.B.wav. The
 * first test converts 16-bit stereo into 8-bit mono at the same rate. The second gives 8-bit
 * stereo with a silent right channel and expects the left channel back exactly.
 */
package nordezo.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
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
      // The last argument sets the rate to 22050 Hz, which the output must keep.
      File stereo = TestRecordings.twoPrograms(new File(mDir, "tape_0.wav"),
                                               TestRecordings.program(46), TestRecordings.program(52), 22050);
      AudioInputStream in = AudioSystem.getAudioInputStream(stereo);
      byte[] frames = in.readAllBytes();
      ConvertToMono.main(new String[] { "-i", stereo.getPath(), "-o", mDir.getPath(), "-y" });
      AudioInputStream mono = AudioSystem.getAudioInputStream(new File(mDir, "tape.A.wav"));
      assertEquals(1, mono.getFormat().getChannels());
      assertEquals(22050, mono.getFormat().getSampleRate());
      byte[] values = mono.readAllBytes();
      // 16-bit stereo takes 4 bytes per frame, and the mono output takes 1 byte per frame.
      assertEquals(frames.length / 4, values.length);
      // Every 97th frame is checked. Byte 1 of a little-endian 16-bit frame is the first channel's
      // high byte, and adding 128 moves it into the unsigned 8-bit range: a high byte of -3
      // becomes 125.
      for (int i=0; i<values.length; i+=97)
      {
         // the louder channel's high byte, as 8-bit WAV keeps it: unsigned
         assertEquals((byte)(frames[4 * i + 1] + 128), values[i]);
      }
   }

   @Test
   void convertsAnEightBitStereoRecordingWithASilentChannel()
   throws Exception
   {
      File wav = TestRecordings.wav(mDir, "hi", TestRecordings.program(46));
      byte[] values = AudioSystem.getAudioInputStream(wav).readAllBytes();
      // Frames interleave left and right bytes, with the recording on the left.
      byte[] stereo = new byte[values.length * 2];
      for (int i=0; i<values.length; i++)
      {
         stereo[2 * i] = values[i];
         stereo[2 * i + 1] = (byte)0x80;   // silence, as 8-bit WAV keeps it: unsigned
      }
      File f = new File(mDir, "tape_1.wav");
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(stereo), new AudioFormat(22050, 8, 2, false, false),
                                             values.length), AudioFileFormat.Type.WAVE, f);
      ConvertToMono.main(new String[] { "-i", f.getPath(), "-o", mDir.getPath(), "-y" });
      // The mono output must equal the left channel byte for byte.
      assertArrayEquals(values, AudioSystem.getAudioInputStream(new File(mDir, "tape.B.wav")).readAllBytes());
   }
}
