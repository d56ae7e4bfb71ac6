/*
 * Checks the PFileUtils command line in two ways. One test calls main in-process with System.out
 * captured and checks the listing of program lines, a variable and the display file. The other
 * tests run it through TestRecordings.runJava, where result[0] is the status checked and result[1]
 * the text used as a message. The -play run must write played.wav with as many frames as the 22050
 * Hz WAV that TestRecordings makes for the same program. A wrong option or a lowercase program
 * name must give status 255 and an explaining message.
 */
package nordezo.zx81;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line program PFileUtils: listing, writing and playing a .P file.
 */
class PFileUtilsTest
{
   @TempDir
   File mDir;

   @Test
   void listsTheProgramSystemVariablesVariablesAndDisplay()
   throws Exception
   {
      File pFile = TestRecordings.write(new File(mDir, "hi.p"), TestRecordings.program(46));
      // System.out is replaced for the call and restored in finally, so a throwing main does not
      // leave output captured for later tests.
      PrintStream out = System.out;
      ByteArrayOutputStream listing = new ByteArrayOutputStream();
      System.setOut(new PrintStream(listing, true));
      try
      {
         // The -s, -v and -d options add system variables, variables and the display file to the
         // program listing.
         PFileUtils.main(new String[] { "-p", pFile.getPath(), "-s", "-v", "-d", "-n" });
      }
      finally
      {
         System.setOut(out);
      }
      String text = listing.toString();
      assertTrue(text.contains("10 PRINT \"HI\";12.5"), text);
      assertTrue(text.contains("20 GOTO 10"), text);
      assertTrue(text.contains("A=[12.5,132,72,0,0,0]"), text);
      assertTrue(text.contains("D_FILE"), text);
   }

   @Test
   void playsTheRecordingItWrites()
   throws Exception
   {
      File pFile = TestRecordings.write(new File(mDir, "hi.p"), TestRecordings.program(46));
      File wav = TestRecordings.wav(mDir, "hi", TestRecordings.program(46));
      // -z gives the program name used for the recording, and -play plays it.
      Object[] result = TestRecordings.runJava(mDir, PFileUtils.class.getName(),
                                               "-p", pFile.getPath(), "-z", "HI", "-play");
      assertEquals(0, result[0], (String)result[1]);
      AudioFileFormat played = AudioSystem.getAudioFileFormat(new File(mDir, "played.wav"));
      assertEquals(AudioSystem.getAudioFileFormat(wav).getFrameLength(), played.getFrameLength());
      // The played recording must match both the frame count and the 22050 Hz rate of the
      // recording TestRecordings makes for the same program.
      assertEquals(22050f, played.getFormat().getSampleRate());
   }

   @Test
   void showsUsageOnWrongArgumentsOrAnInvalidName()
   throws Exception
   {
      // An unknown option such as -x must print usage text and end with status 255.
      Object[] result = TestRecordings.runJava(mDir, PFileUtils.class.getName(), "-x");
      assertEquals(255, result[0]);
      assertTrue(((String)result[1]).contains("Usage"));
      File pFile = TestRecordings.write(new File(mDir, "hi.p"), TestRecordings.program(46));
      // The lowercase name "hi" is refused with an "invalid characters" message, just as the GUI
      // refuses a lowercase program name.
      result = TestRecordings.runJava(mDir, PFileUtils.class.getName(),
                                      "-p", pFile.getPath(), "-f", "hi.wav", "-z", "hi");
      assertEquals(255, result[0]);
      assertTrue(((String)result[1]).contains("invalid characters"), (String)result[1]);
   }
}
