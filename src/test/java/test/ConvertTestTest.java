/*
 * Checks that ConvertTest.main, given a folder of WAV recordings, writes the .P and .tzx files
 * that are missing and, on a later run, compares the files it finds. Output is captured from
 * System.out and searched for the summary lines.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nordezo.zx81.TestRecordings;

/**
 * ConvertTest writes the missing .P and .tzx files of a set of recordings,
 * then finds them equal.
 */
class ConvertTestTest
{
   /**
    * JUnit gives each test a new empty folder here.
    */
   @TempDir
   File mDir;

   @Test
   void writesTheMissingFilesThenComparesThem()
   throws Exception
   {
      File samples = new File(mDir, "samples/set");
      samples.mkdirs();
      TestRecordings.wav(samples, "hello", TestRecordings.program(46));
      // Deleting the .P file makes ConvertTest write it from the recording.
      new File(samples, "hello.p").delete();
      // This single recording holds two programs, so it yields two .P files.
      TestRecordings.twoPrograms(new File(samples, "two.wav"),
                                 TestRecordings.program(46), TestRecordings.program(52));
      new File(mDir, "P").mkdir();
      new File(mDir, "tzx").mkdir();
      String[] args = { "-s", mDir + "/samples", "-p", mDir + "/P", "-t", mDir + "/tzx" };
      // On the first run both recordings give new .tzx files.
      String first = run(args);
      assertTrue(first.contains("2 .TZX files, new: 2. Failed samples: 0"), first);
      // The .P file decoded from the recording matches the program byte for byte, under the same
      // set subfolder.
      assertArrayEquals(TestRecordings.program(46), Files.readAllBytes(new File(mDir, "P/set/hello.p").toPath()));
      // On the second run nothing is new, so the existing files are compared instead.
      String second = run(args);
      assertTrue(second.contains("new: 0, 2 .TZX files, new: 0. Failed samples: 0"), second);
      assertTrue(second.contains("two.tzx: Succeeded comparison"), second);

      // A configuration that names more programs than it expects
      File config = TestRecordings.write(new File(mDir, "names.config"), "two.numFiles=2\ntwo.fileNames=one,two,three\n".getBytes());
      String named = run(new String[] { "-s", mDir + "/samples", "-p", mDir + "/P", "-t", mDir + "/tzx", "-c", config.getPath() });
      // The second program is written under the second name in the list.
      assertArrayEquals(TestRecordings.program(52), Files.readAllBytes(new File(mDir, "P/set/two.2.two.p").toPath()), named);
   }

   private static String run(String[] args)
   {
      PrintStream out = System.out;
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Autoflush makes sure all printed text reaches the buffer before it is read.
      System.setOut(new PrintStream(output, true));
      try
      {
         ConvertTest.main(args);
      }
      finally
      {
         // Restoring System.out in finally keeps later tests' output intact even if main throws.
         System.setOut(out);
      }
      return output.toString();
   }
}
