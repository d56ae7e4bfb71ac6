package nordezo.zx81;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import nordezo.impl.zx81.ZX81SampleGenerator;

/**
 * Test recordings made with the project's own code: the bytes of a .P file,
 * and tape recordings of them.
 */
public class TestRecordings
{
   /**
    * The bytes of a .P file: 10 PRINT "H?";12.5 and 20 GOTO 10, with the
    * variable A=12.5 (the ? being the given ZX81 character code).
    */
   public static byte[] program(int character)
   {
      int[] lines = { 0, 10, 17, 0, 245, 11, 45, character, 11, 25, 29, 30, 27, 33,
                      126, 0x84, 0x48, 0, 0, 0, 118,
                      0, 20, 10, 0, 236, 29, 28, 126, 0x84, 0x20, 0, 0, 0, 118 };
      // 0x66 names the number variable A, followed by 12.5 in five bytes; 0x80 ends the variables.
      int[] vars = { 0x66, 0x84, 0x48, 0, 0, 0, 0x80 };
      // The program starts at 16509, right after the system variables. That is offset 0x74 in the
      // file.
      int dFile = 16509 + lines.length;
      // The display is 25 bytes of 118.
      int varsAddress = dFile + 25;
      int eLine = varsAddress + vars.length;
      // The file runs from 16393 up to, but not including, E_LINE. Here dFile 16544, varsAddress
      // 16569 and eLine 16576 give 183 bytes.
      byte[] p = new byte[eLine - 16393];
      // System variables: address, value of two bytes each
      int[] sysVars = { 16394, 10, 16396, dFile, 16398, dFile + 1, 16400, varsAddress,
                        16404, eLine, 16406, eLine + 4, 16410, eLine + 5, 16412, eLine + 5,
                        16415, 16477, 16421, 0xffff, 16425, dFile, 16436, 0xffff };
      // Each value is stored low byte first.
      for (int i=0; i<sysVars.length; i+=2)
      {
         p[sysVars[i] - 16393] = (byte)sysVars[i + 1];
         p[sysVars[i] - 16392] = (byte)(sysVars[i + 1] >> 8);
      }
      p[16418 - 16393] = 2;
      p[16424 - 16393] = 55;
      p[16440 - 16393] = (byte)0xbc;
      p[16441 - 16393] = 0x21;
      p[16442 - 16393] = 0x18;
      p[16443 - 16393] = 0x40;
      for (int i=0; i<lines.length; i++)
      {
         p[0x74 + i] = (byte)lines[i];
      }
      for (int i=0; i<25; i++)
      {
         p[dFile - 16393 + i] = 118;
      }
      for (int i=0; i<vars.length; i++)
      {
         p[varsAddress - 16393 + i] = (byte)vars[i];
      }
      return p;
   }

   /**
    * Write bytes to a file.
    */
   public static File write(File f, byte[] bytes)
   throws IOException
   {
      OutputStream os = new FileOutputStream(f);
      os.write(bytes);
      os.close();
      return f;
   }

   /**
    * Write a .P file, and a WAV recording of it made by PFileUtils -f.
    *
    * @return the WAV file.
    */
   public static File wav(File dir, String name, byte[] program)
   throws IOException
   {
      File pFile = write(new File(dir, name + ".p"), program);
      File wav = new File(dir, name + ".wav");
      wav.delete();   // PFileUtils does not overwrite
      // The name is in capitals because lowercase has no ZX81 code.
      PFileUtils.main(new String[] { "-p", pFile.getPath(), "-f", wav.getPath(), "-z", name.toUpperCase() });
      return wav;
   }

   /**
    * Write a 16-bit, 44.1 kHz stereo recording of two programs, named ONE and
    * TWO, with three seconds between them.
    */
   public static File twoPrograms(File f, byte[] first, byte[] second)
   throws IOException
   {
      return twoPrograms(f, first, second, 44100);
   }

   /**
    * Write a 16-bit stereo recording of two programs at the given rate.
    */
   public static File twoPrograms(File f, byte[] first, byte[] second, float rate)
   throws IOException
   {
      // ZX81 character codes for ONE and TWO.
      byte[][] names = { { 52, 51, 42 }, { 57, 60, 52 } };
      byte[] mono = new ZX81SampleGenerator(new byte[][] { first, second }, names,
                                            new int[] { 3000, 500 }).convertToSample(rate, false);
      byte[] stereo = new byte[mono.length * 4];
      for (int i=0; i<mono.length; i++)
      {
         // Scaled into 16 bits: 127 * 200 = 25400 still fits a signed short.
         int value = mono[i] * 200;
         // The same sample goes on both channels, low byte first to match the little-endian
         // format.
         stereo[4 * i] = stereo[4 * i + 2] = (byte)value;
         stereo[4 * i + 1] = stereo[4 * i + 3] = (byte)(value >> 8);
      }
      AudioFormat format = new AudioFormat(rate, 16, 2, true, false);
      // The length is in frames: one per mono sample.
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(stereo), format, mono.length),
                        AudioFileFormat.Type.WAVE, f);
      return f;
   }

   /**
    * Run a main class in a new Java process on the test classpath, with the
    * sound device stand-in, and wait for it.
    *
    * @return the exit code and the output, standard and error, together.
    */
   public static Object[] runJava(File dir, String mainClass, String... args)
   throws IOException, InterruptedException
   {
      // The child uses the same Java and classpath, so it finds the test classes.
      List command = new ArrayList(Arrays.asList(new String[] {
         System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass }));
      command.addAll(Arrays.asList(args));
      ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
      // Made absolute because the child runs in dir, where the relative path would not resolve.
      pb.environment().put("ALSA_CONFIG_PATH", new File("stubs/asound.conf").getAbsolutePath());
      // The child does not inherit any value this process has.
      pb.environment().remove("PLAYED_SOUND");
      Process process = pb.start();
      // Output is read before waiting, so the child cannot block on a full pipe.
      String output = new String(process.getInputStream().readAllBytes());
      return new Object[] { Integer.valueOf(process.waitFor()), output };
   }
}
