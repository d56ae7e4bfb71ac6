/*
 * Drives the converter window end to end. start() runs TapeConverter.main once, with user.dir
 * pointing at a shared temporary directory, then takes the ConversionFrame and reads its private
 * TapeConverter by reflection. Each test loads recordings made by TestRecordings and works the GUI
 * through named buttons, menu action commands, text fields and dispatched mouse and key events,
 * all run on the event thread through onEDT. It then checks the MultiSampleAnalyzer results, the
 * written files and the dialogs it finds by name. All tests share one frame, converter and
 * directory, so any state a test leaves behind (loaded samples, settings, preferences) carries
 * into later tests, and several tests undo what they change.
 */
package nordezo.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nordezo.MultiSampleAnalyzer;
import nordezo.Sample;
import nordezo.impl.zx81.ZX81SampleAnalyzer;
import nordezo.impl.zx81.ZX81SampleGenerator;
import nordezo.zx81.PFileUtils;
import nordezo.zx81.TZXZX81Block;
import nordezo.zx81.TapeConverter;
import nordezo.zx81.TestRecordings;

/**
 * The converter window as TapeConverter.main starts it (under Xvfb). A test
 * calls the code behind a modal file chooser rather than the chooser itself.
 */
class ConversionFrameTest
{
   /**
    * Static, so every test of the class shares one directory; the preferences file lands here as
    * well, because user.dir is pointed at it.
    */
   @TempDir
   static File mDir;
   private static String mUserDir;
   /**
    * The one ConversionFrame among the frames TapeConverter.main opened; it stays null if none is
    * found.
    */
   private static ConversionFrame mFrame;
   /**
    * Read from the frame's private field so tests can load, save and query samples directly,
    * without going through the file choosers.
    */
   private static TapeConverter mConverter;
   private static final byte[] HELLO = TestRecordings.program(46);
   private static final byte[] HELLO2 = TestRecordings.program(52);

   /**
    * Like Runnable but allowed to throw checked exceptions, so lambdas can call loading and saving
    * methods directly.
    */
   private interface Action
   {
      void run() throws Exception;
   }

   /**
    * The property must be changed before main runs, or the preferences would be read from and
    * written to the real working directory.
    */
   @BeforeAll
   static void start()
   throws Exception
   {
      mUserDir = System.getProperty("user.dir");
      System.setProperty("user.dir", mDir.getPath());   // where the preferences are kept
      TapeConverter.main(new String[0]);
      for (Frame f : Frame.getFrames())
      {
         if (f instanceof ConversionFrame) mFrame = (ConversionFrame)f;
      }
      // Reflection fails with an exception here if the frame was not found, because mFrame is then
      // null.
      Field converter = ConversionFrame.class.getDeclaredField("mConverter");
      converter.setAccessible(true);
      mConverter = (TapeConverter)converter.get(mFrame);
   }

   /**
    * Restores the caller's user.dir and disposes every window still open, including dialogs left
    * showing by the tests.
    */
   @AfterAll
   static void stop()
   {
      System.setProperty("user.dir", mUserDir);
      for (Window w : Window.getWindows()) w.dispose();
   }

   /** Run on the event thread; a modal error dialog would make it time out. */
   private static void onEDT(Action action)
   throws Exception
   {
      // FutureTask wraps the action so that any exception it throws comes back to the test thread
      // inside an ExecutionException (loading a non-audio file depends on this). get waits at most
      // 60 seconds and then throws TimeoutException. Calling onEDT from the event thread itself
      // would block that thread until the timeout, because the queued task could never run.
      FutureTask task = new FutureTask(() -> { action.run(); return null; });
      SwingUtilities.invokeLater(task);
      task.get(60, TimeUnit.SECONDS);
   }

   /** Wait for a page that the help window loads while it shows. */
   private static void await(BooleanSupplier condition)
   throws Exception
   {
      // Polls up to 100 times at 50 ms, about 5 seconds, then asserts once more so that a
      // condition that never held fails the test.
      for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
      assertTrue(condition.getAsBoolean());
   }

   private static void load(File f, int sampleNumber)
   throws Exception
   {
      onEDT(() -> mConverter.loadSample(f, sampleNumber));
   }

   /**
    * Depth-first search in child order that returns the first component of the given type; a null
    * name accepts any name, and the result is null if nothing matches.
    */
   private static Component find(Container parent, Class type, String name)
   {
      for (Component c : parent.getComponents())
      {
         if (type.isInstance(c) && (name == null || name.equals(c.getName()))) return c;
         Component found = (c instanceof Container) ? find((Container)c, type, name) : null;
         if (found != null) return found;
      }
      return null;
   }

   /**
    * Unlike find, this keeps descending after a match, so components nested inside a matching one
    * are collected too; the passed list is filled and then returned.
    */
   private static List all(Container parent, Class type, List found)
   {
      for (Component c : parent.getComponents())
      {
         if (type.isInstance(c)) found.add(c);
         if (c instanceof Container) all((Container)c, type, found);
      }
      return found;
   }

   /**
    * Only windows that are showing count, so a hidden dialog with the same name is skipped; when
    * null comes back, a later find on it throws NullPointerException.
    */
   private static Window window(String name)
   {
      for (Window w : Window.getWindows())
      {
         if (name.equals(w.getName()) && w.isShowing()) return w;
      }
      return null;
   }

   /**
    * doClick runs the button's listeners at once on the event thread, so their work is done by the
    * time onEDT returns, unless they open a modal dialog.
    */
   private static void click(Container parent, String name)
   throws Exception
   {
      AbstractButton button = (AbstractButton)find(parent, AbstractButton.class, name);
      onEDT(() -> button.doClick());
   }

   /**
    * Searches only the direct items of each top-level menu, matching on action command rather than
    * label; an unknown command does nothing at all.
    */
   private static void menu(String command)
   throws Exception
   {
      for (int m = 0; m < mFrame.getJMenuBar().getMenuCount(); m++)
      {
         for (Component c : mFrame.getJMenuBar().getMenu(m).getMenuComponents())
         {
            if (c instanceof JMenuItem && command.equals(((JMenuItem)c).getActionCommand()))
            {
               onEDT(() -> ((JMenuItem)c).doClick());
               return;
            }
         }
      }
   }

   private static void type(Container parent, String name, String text)
   throws Exception
   {
      JTextField field = (JTextField)find(parent, JTextField.class, name);
      onEDT(() -> field.setText(text));
   }

   /**
    * The cast holds for every sample this test loads; the analyzer holds one ZX81SampleAnalyzer
    * per program found, in tape order.
    */
   private static MultiSampleAnalyzer analyzer(int sampleNumber)
   {
      return (MultiSampleAnalyzer)mConverter.getSampleAnalyzer(sampleNumber);
   }

   /**
    * Requires zero errors, exactly as many programs as names, and each program's name and bytes in
    * order.
    */
   private static void assertPrograms(int sampleNumber, String[] names, byte[][] programs)
   {
      MultiSampleAnalyzer analyzer = analyzer(sampleNumber);
      assertEquals(0, analyzer.numErrors());
      assertEquals(names.length, analyzer.numAnalyzers());
      for (int i = 0; i < names.length; i++)
      {
         ZX81SampleAnalyzer program = (ZX81SampleAnalyzer)analyzer.getSampleAnalyzer(i);
         assertEquals(names[i], program.getProgramName());
         assertArrayEquals(programs[i], program.getBytes());
      }
   }

   /**
    * Copies every sample value so that a later state can be compared with the original using
    * assertArrayEquals.
    */
   private static int[] values(Sample sample)
   {
      int[] values = new int[sample.numSamples()];
      for (int i = 0; i < values.length; i++) values[i] = sample.getSampleValue(i);
      return values;
   }

   @Test
   void opensEveryKindOfRecordingAndDrawsIt()
   throws Exception
   {
      // TestRecordings also writes hello.p next to the WAV, and the .p load further down relies on
      // it.
      File wav = TestRecordings.wav(mDir, "hello", HELLO);
      load(wav, 0);
      assertPrograms(0, new String[] { "HELLO" }, new byte[][] { HELLO });
      // Scrolls to the first bit, then paints the canvas into an image of the same size.
      SampleCanvas canvas = (SampleCanvas)find(mFrame, SampleCanvas.class, null);
      BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
      onEDT(() -> {
         mFrame.setStartIndex(0, analyzer(0).getFirstBitStartIndex());
         canvas.paint(image.getGraphics());
      });
      int bits = 0;
      // Counts the pixels in the second row from the bottom that are opaque cyan (0xff00ffff as
      // ARGB from getRGB); at least one must be found.
      for (int x = 0; x < image.getWidth(); x++) bits += (image.getRGB(x, image.getHeight() - 2) == 0xff00ffff) ? 1 : 0;
      assertTrue(bits > 0);

      // Saving under a .wav.zip name and loading that file again must give back the same program.
      File zip = new File(mDir, "hello.wav.zip");
      onEDT(() -> mConverter.saveSample(zip, 0));
      load(zip, 0);
      assertPrograms(0, new String[] { "HELLO" }, new byte[][] { HELLO });
      // A .p file has no name on the tape, so the program gets the pProgramName preference, which
      // is "P" unless a test has changed it; the preferences test changes it and then sets it
      // back.
      load(new File(mDir, "hello.p"), 0);
      assertPrograms(0, new String[] { "P" }, new byte[][] { HELLO });

      File two = TestRecordings.twoPrograms(new File(mDir, "two.wav"), HELLO, HELLO2);
      load(two, 0);
      assertPrograms(0, new String[] { "ONE", "TWO" }, new byte[][] { HELLO, HELLO2 });

      // Reloads the good WAV first so the refused load has a known sample to leave untouched.
      load(wav, 0);
      File notRecording = TestRecordings.write(new File(mDir, "notes.wav"), "not a recording".getBytes());
      // The UnsupportedAudioFileException reaches this thread wrapped in the ExecutionException
      // thrown by onEDT.
      ExecutionException refused = assertThrows(ExecutionException.class, () -> load(notRecording, 0));
      assertTrue(refused.getCause() instanceof UnsupportedAudioFileException);
      // A refused load must keep the previous file and its program, which still writes out as
      // hello.p.
      assertEquals(wav, mConverter.getSampleFile(0));
      File pDir = new File(mDir, "afterRefused");
      pDir.mkdir();
      assertEquals(1, mConverter.writePFiles(0, pDir));
      assertArrayEquals(HELLO, Files.readAllBytes(new File(pDir, "hello.p").toPath()));
   }

   @Test
   void analysisResultsListTheProgramAndShowItsListingAndPosition()
   throws Exception
   {
      // Loading opens the results dialog; its labels must include the program name and a count
      // equal to the program bytes plus the 5 characters of "HELLO".
      load(TestRecordings.wav(mDir, "hello", HELLO), 0);
      Window results = window("AnalysisResultsDialog");
      List texts = new ArrayList();
      for (Object label : all(results, JLabel.class, new ArrayList())) texts.add(((JLabel)label).getText());
      assertTrue(texts.contains("HELLO"), texts.toString());
      assertTrue(texts.contains("" + (HELLO.length + "HELLO".length())), texts.toString());

      click(results, "AnalysisResultsPanel_listprogram");
      ListDialog listing = (ListDialog)window("ListDialog");
      assertTrue(((ListCanvas)find(listing, ListCanvas.class, null)).numLines() >= 2);

      // Show position scrolls to 40 samples before the first bit, clamped at 0: a first bit at 30
      // gives a start index of 0.
      click(results, "AnalysisResultsPanel_showposition");
      int start = analyzer(0).getFirstBitStartIndex();
      assertEquals(Math.max(0, start - 40), ((SampleCanvas)find(mFrame, SampleCanvas.class, null)).getStartIndex());
   }

   @Test
   void clearSetToOneUndoRedoAndSaveAt44100And22050And48000Hz()
   throws Exception
   {
      // Three recordings: two programs, one at 22050 Hz with 8 bits, and a third that PFileUtils
      // makes from slow.p at 48000 Hz under the name FAST.
      File two = TestRecordings.twoPrograms(new File(mDir, "repair.wav"), HELLO, HELLO2);
      File slow = TestRecordings.wav(mDir, "slow", HELLO);   // 22050 Hz, 8 bits
      File fast = new File(mDir, "fast.wav");
      PFileUtils.main(new String[] { "-p", new File(mDir, "slow.p").getPath(), "-f", fast.getPath(), "-z", "FAST", "-r", "48000" });
      for (File f : new File[] { two, slow, fast })
      {
         load(f, 0);
         int[] original = values(mConverter.getSample(0));
         byte[] originalBytes = analyzer(0).getSampleAnalyzer(0).getBytes();
         // Each bit's value is sampled 5 samples after its start. The search moves forward until a
         // 0 bit is followed by a 1 bit, so that changing the 0 to a 1 can be observed.
         int bit = 8;   // past the name's first character: a 0 bit before a 1 bit
         while (analyzer(0).getBitValue(analyzer(0).getBitStartIndex(bit) + 5) != 0
                || analyzer(0).getBitValue(analyzer(0).getBitStartIndex(bit + 1) + 5) != 1) bit++;
         // Midpoint of that 0 bit: a bit from 1000 to 1100 gives 1050.
         int middle = (analyzer(0).getBitStartIndex(bit) + analyzer(0).getBitEndIndex(bit)) / 2;
         SampleCanvas canvas = (SampleCanvas)find(mFrame, SampleCanvas.class, null);
         // The click's x is computed from the canvas's actual start index, in case the requested
         // one was clamped. The click places the cursor at middle, and typing '2' then sets that
         // sample to 0.
         onEDT(() -> {
            mFrame.setStartIndex(0, middle);
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0,
                                                middle - canvas.getStartIndex(), 10, 1, false));
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '2'));
         });
         assertEquals(0, mConverter.getSample(0).getSampleValue(middle));
         // Undo must bring back every sample value from before the '2' key.
         click(mFrame, "SamplePanel_undo");
         assertArrayEquals(original, values(mConverter.getSample(0)));
         // Typing '1' at the same cursor must turn the 0 bit into a 1.
         onEDT(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '1')));
         assertEquals(1, analyzer(0).getBitValue(middle));

         Action away = () -> onEDT(() -> {   // the cursor placed at the start, far from the change
            mFrame.setStartIndex(0, 0);
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 10, 1, false));
         });
         away.run();
         // Undo of the '1' change must restore the samples, the bit and the program bytes, and
         // must scroll the view so that middle is visible again, even with the cursor at 0.
         click(mFrame, "SamplePanel_undo");
         assertArrayEquals(original, values(mConverter.getSample(0)));
         assertEquals(0, analyzer(0).getBitValue(middle));
         assertArrayEquals(originalBytes, analyzer(0).getSampleAnalyzer(0).getBytes());
         assertTrue(canvas.getStartIndex() < middle && middle < canvas.getStartIndex() + canvas.getWidth());

         away.run();
         click(mFrame, "SamplePanel_redo");
         assertEquals(1, analyzer(0).getBitValue(middle));
         assertTrue(canvas.getStartIndex() < middle && middle < canvas.getStartIndex() + canvas.getWidth());
         // Save writes back into the loaded file with the same frame count, so reloading it must
         // still show the 1 bit; from here on that file keeps the change.
         click(mFrame, "SamplePanel_save");
         assertEquals(original.length, AudioSystem.getAudioFileFormat(f).getFrameLength());
         load(f, 0);
         assertEquals(1, analyzer(0).getBitValue(middle));
      }
   }

   @Test
   void savesPFilesAndATZXFileThatOpensToTheSamePrograms()
   throws Exception
   {
      // Two programs give two numbered .p files, named after the recording and the program's
      // position rather than the names ONE and TWO.
      load(TestRecordings.twoPrograms(new File(mDir, "tape.wav"), HELLO, HELLO2), 0);
      File pDir = new File(mDir, "P");
      pDir.mkdir();
      assertEquals(2, mConverter.writePFiles(0, pDir));
      assertArrayEquals(HELLO, Files.readAllBytes(new File(pDir, "tape.1.program1.p").toPath()));
      assertArrayEquals(HELLO2, Files.readAllBytes(new File(pDir, "tape.2.program2.p").toPath()));

      File tzx = new File(mDir, "tape.tzx");
      mConverter.writeTZXFile(0, tzx);
      byte[] bytes = Files.readAllBytes(tzx.toPath());
      // A TZX file starts with "ZXTape!". Byte 10 is the ID of the first block after the 10-byte
      // header, and must be 0x19.
      assertEquals("ZXTape!", new String(bytes, 0, 7));
      assertEquals(0x19, bytes[10]);
      load(tzx, 0);
      assertPrograms(0, new String[] { "ONE", "TWO" }, new byte[][] { HELLO, HELLO2 });

      // A recording with one program gives a single .p file named after the recording alone.
      load(TestRecordings.wav(mDir, "single", HELLO), 0);
      assertEquals(1, mConverter.writePFiles(0, pDir));
      assertArrayEquals(HELLO, Files.readAllBytes(new File(pDir, "single.p").toPath()));

      File quiet = new File(mDir, "quiet.wav");   // 50 seconds of silence after the program
      // One program followed by a pause of 50000; the test expects the first TZX block to report
      // it as 50 whole seconds.
      new ZX81SampleGenerator(new byte[][] { HELLO }, new byte[][] { { 52, 51, 42 } }, new int[] { 50000 }).write(44100, false, quiet);
      load(quiet, 0);
      mConverter.writeTZXFile(0, tzx);
      // Integer division means any pause from 50000 to 50999 passes.
      assertEquals(50, ((TZXZX81Block)TZXZX81Block.readFile(new ByteArrayInputStream(Files.readAllBytes(tzx.toPath()))).get(0)).getPause() / 1000);
   }

   @Test
   void oneExpectedProgramIsWrittenAsOnePFileAndSavedUnderANewName()
   throws Exception
   {
      File alone = TestRecordings.wav(mDir, "alone", HELLO);
      load(alone, 0);
      // Opens the analysis settings for sample 0 and sets its expected number of files to 1 before
      // a second sample is loaded.
      menu("ASet");
      Window settings = window("AnalysisSettingsDialog");
      type(settings, "SampleParametersPanel_numexpectedfiles", "1");
      click(settings, "AnalysisSettingsDialog_ok");
      load(alone, 1);   // the second sample's parameters are new, as the first's are at the start
      File pDir = new File(mDir, "alone");
      pDir.mkdir();
      // With one program expected, the file is named alone.p, with no index.
      assertEquals(1, mConverter.writePFiles(1, pDir));
      assertArrayEquals(HELLO, Files.readAllBytes(new File(pDir, "alone.p").toPath()));
      // After the sample is saved under a new name, .p files are named after the new file,
      // alone2.p.
      onEDT(() -> mConverter.saveSample(new File(mDir, "alone2.wav"), 1));
      assertEquals(1, mConverter.writePFiles(1, pDir));
      assertTrue(new File(pDir, "alone2.p").exists());
      // Closing sample 1 leaves a single sample for the tests that follow.
      onEDT(() -> mFrame.closeSample(1));
   }

   @Test
   void comparesASecondSampleAtItsFirstDifference()
   throws Exception
   {
      load(TestRecordings.wav(mDir, "hello", HELLO), 0);
      File second = new File(mDir, "second");
      second.mkdir();
      // A subdirectory lets the second recording share the name hello.wav while holding HELLO2.
      load(TestRecordings.wav(second, "hello", HELLO2), 1);
      assertEquals(2, mConverter.numSamples());
      // The button must place each view 50 samples before the start of the first byte that differs
      // between the two analyses.
      click(mFrame, "DualSamplePanel_syncfirstdiff");
      DualSamplePanel panel = (DualSamplePanel)find(mFrame, DualSamplePanel.class, null);
      int difference = 0;
      while (analyzer(0).getByte(difference) == analyzer(1).getByte(difference)) difference++;
      assertEquals(analyzer(0).getByteStartIndex(difference) - 50, panel.getIndex(0));
      assertEquals(analyzer(1).getByteStartIndex(difference) - 50, panel.getIndex(1));

      // After closing, the converter holds one sample and reports no file for index 1.
      onEDT(() -> mFrame.closeSample(1));
      assertEquals(1, mConverter.numSamples());
      assertNull(mConverter.getSampleFile(1));
   }

   @Test
   void analysisSettingsApplyReconvertsAndAreKeptInTheConfigurationFile()
   throws Exception
   {
      load(TestRecordings.wav(mDir, "my tape", HELLO), 0);
      menu("ASet");
      Window settings = window("AnalysisSettingsDialog");
      // A noise setting of 1000 makes the analysis find no program; Apply must replace the
      // analyzer with a new object.
      type(settings, "AnalysisSettingsPanel_noise", "1000");
      MultiSampleAnalyzer before = analyzer(0);
      click(settings, "AnalysisSettingsDialog_apply");
      assertNotSame(before, analyzer(0));
      assertEquals(0, analyzer(0).numAnalyzers());

      File config = new File(mDir, "analysis.config");
      // The key is the recording's base name with its space escaped, followed by the setting name.
      mConverter.saveConfig(config);
      assertTrue(new String(Files.readAllBytes(config.toPath())).contains("my\\ tape.noise=1000"));
      // "def" puts the default back, so the program is found again; loading the saved
      // configuration brings the noise setting back and the program is lost once more.
      type(settings, "AnalysisSettingsPanel_noise", "def");
      click(settings, "AnalysisSettingsDialog_ok");
      assertEquals(1, analyzer(0).numAnalyzers());
      onEDT(() -> mConverter.loadConfig(config));
      assertEquals(0, analyzer(0).numAnalyzers());
      // The default is set again so later steps analyze without the raised noise.
      type(settings, "AnalysisSettingsPanel_noise", "def");
      click(settings, "AnalysisSettingsDialog_ok");

      // A stereo recording whose signal is on the right channel
      AudioInputStream mono = AudioSystem.getAudioInputStream(TestRecordings.wav(mDir, "right", HELLO));
      byte[] values = mono.readAllBytes();
      mono.close();
      // 8-bit WAV is unsigned, so 0x80 keeps the left channel silent while the right channel
      // carries the recording.
      byte[] frames = new byte[2 * values.length];
      for (int i = 0; i < values.length; i++)
      {
         frames[2 * i] = (byte)0x80;   // silence
         frames[2 * i + 1] = values[i];
      }
      File right = new File(mDir, "right.wav");
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(frames), new AudioFormat(22050, 8, 2, false, false),
                                             values.length), AudioFileFormat.Type.WAVE, right);
      // With the channel chosen by default, no program is found; selecting index 1 finds it, and
      // the saved configuration must keep that choice.
      load(right, 0);
      assertEquals(0, analyzer(0).numAnalyzers());
      JComboBox channel = (JComboBox)find(settings, JComboBox.class, null);
      onEDT(() -> channel.setSelectedIndex(1));
      click(settings, "AnalysisSettingsDialog_apply");
      assertEquals(1, analyzer(0).numAnalyzers());
      mConverter.saveConfig(config);
      // The combo box is looked up again before its index is set back to 0.
      JComboBox shown = (JComboBox)find(settings, JComboBox.class, null);
      onEDT(() -> shown.setSelectedIndex(0));
      click(settings, "AnalysisSettingsDialog_apply");
      assertEquals(0, analyzer(0).numAnalyzers());
      onEDT(() -> mConverter.loadConfig(config));
      assertEquals(1, analyzer(0).numAnalyzers());

      // A channel that a mono recording lacks stays out of its analysis
      load(TestRecordings.wav(mDir, "hello", HELLO), 0);
      // Asking for channel 1 of a mono recording must still find its one program; the channel is
      // then set back to -1 before the next load.
      mConverter.getParameters(0).setChannel(1);
      onEDT(() -> mConverter.convert());
      assertEquals(1, analyzer(0).numAnalyzers());
      mConverter.getParameters(0).setChannel(-1);
      onEDT(() -> mConverter.convert());

      // Both programs found again after one was found are each saved under a name
      load(TestRecordings.twoPrograms(new File(mDir, "again.wav"), HELLO, HELLO2), 0);
      // Starting the analysis at the end of the first program's last bit leaves only the second
      // program.
      type(settings, "SampleParametersPanel_beginindex", "" + analyzer(0).getSampleAnalyzer(0).getLastBitEndIndex());
      click(settings, "AnalysisSettingsDialog_apply");
      assertEquals(1, analyzer(0).numAnalyzers());
      type(settings, "SampleParametersPanel_beginindex", "def");
      // With the default start and two files expected, both programs are found; the settings then
      // show four tabs.
      type(settings, "SampleParametersPanel_numexpectedfiles", "2");
      click(settings, "AnalysisSettingsDialog_apply");
      assertEquals(4, ((JTabbedPane)find(settings, JTabbedPane.class, null)).getTabCount());   // Sample, Defaults, 1, 2
      File pDir = new File(mDir, "again");
      pDir.mkdir();
      // The second program is written under the index 2 name and holds HELLO2.
      assertEquals(2, mConverter.writePFiles(0, pDir));
      assertArrayEquals(HELLO2, Files.readAllBytes(new File(pDir, "again.2.program2.p").toPath()));
   }

   @Test
   void preferencesAreAppliedKeptAndRefuseAnInvalidProgramName()
   throws Exception
   {
      menu("Prefs");
      Window preferences = window("PreferencesDialog");
      // "lower" is refused as a program name, so Apply keeps "P" while still storing maximum
      // errors as 7.
      type(preferences, "PreferencesDialog_pfilename", "lower");
      type(preferences, "PreferencesDialog_maximumerrors", "7");
      click(preferences, "PreferencesDialog_apply");
      assertEquals("P", mConverter.getPreferences(this).get("TapeConverter.pProgramName", "P"));
      assertEquals(7, mConverter.getPreferences(this).get("TapeConverter.maximumErrors", 50));

      // A valid name, QUIZ, is used when a .p file is loaded, and maximum errors goes back to 50.
      type(preferences, "PreferencesDialog_pfilename", "QUIZ");
      type(preferences, "PreferencesDialog_maximumerrors", "50");
      click(preferences, "PreferencesDialog_ok");
      TestRecordings.write(new File(mDir, "quiz.p"), HELLO);
      load(new File(mDir, "quiz.p"), 0);
      assertPrograms(0, new String[] { "QUIZ" }, new byte[][] { HELLO });
      // save writes the preferences file in the temporary directory that user.dir points at.
      mConverter.getPreferences(this).save(true);
      String kept = new String(Files.readAllBytes(new File(mDir, TapeConverter.PREFERENCES_FILE).toPath()));
      assertTrue(kept.contains("TapeConverter.pProgramName=QUIZ"), kept);
      // Sets the name back to "P", which the other tests expect for .p loads.
      mConverter.getPreferences(this).set("TapeConverter.pProgramName", "P");
   }

   @Test
   void playsTheSampleFromAPositionThroughTheSoundDevice()
   throws Exception
   {
      load(TestRecordings.twoPrograms(new File(mDir, "play.wav"), HELLO, HELLO2), 0);
      Sample sample = mConverter.getSample(0);
      // Playback starts at sample 1001, so the recording in the file named by PLAYED_SOUND has
      // 1001 fewer frames than the sample.
      sample.play(1001, false);
      File played = new File(System.getenv("PLAYED_SOUND"));
      assertEquals(sample.numSamples() - 1001, AudioSystem.getAudioFileFormat(played).getFrameLength());
   }

   @Test
   void helpShowsEachWindowsPageWithBackForwardAndAbout()
   throws Exception
   {
      // The Help menu item opens the help window; each dialog's help button then shows its own
      // page there.
      menu("Help");
      Window help = window("HelpDialog");
      assertNotNull(help);
      menu("ASet");
      click(window("AnalysisSettingsDialog"), "AnalysisSettingsDialog_help");
      JEditorPane page = (JEditorPane)find(help, JEditorPane.class, null);
      // Pages load while the window shows, so the test polls instead of checking once.
      await(() -> page.getPage().toString().endsWith("/settings.html"));
      menu("Prefs");
      click(window("PreferencesDialog"), "PreferencesDialog_help");
      await(() -> page.getPage().toString().endsWith("/preferences.html"));
      assertTrue(page.getText().contains("Preferences"));
      // Back and forward move through the pages visited: settings, then preferences.
      click(help, "HelpDialog_back");
      await(() -> page.getPage().toString().endsWith("/settings.html"));
      click(help, "HelpDialog_forward");
      await(() -> page.getPage().toString().endsWith("/preferences.html"));

      // about() shows a modal dialog, which would make onEDT time out, so it is queued without
      // waiting and the dialog is polled for, up to 100 times at 100 ms.
      SwingUtilities.invokeLater(() -> mFrame.about());
      JDialog about = null;
      for (int i = 0; i < 100 && about == null; i++)
      {
         Thread.sleep(100);
         for (Window w : Window.getWindows())
         {
            if (w instanceof JDialog && w.isShowing() && "About ZX81 Tape Converter".equals(((JDialog)w).getTitle()))
               about = (JDialog)w;
         }
      }
      // If the dialog never appeared, about is still null and this find throws
      // NullPointerException.
      JOptionPane text = (JOptionPane)find(about, JOptionPane.class, null);
      assertTrue(text.getMessage().toString().contains("ZX81"));
      JDialog shown = about;
      // Hiding the dialog lets the modal call in about() return.
      onEDT(() -> shown.setVisible(false));
   }

   @Test
   void quitAsksAndKeepsThePreferences()
   throws Exception
   {
      File dir = new File(mDir, "quit");
      dir.mkdir();
      // Quit runs through TestRecordings.runJava in its own directory; result[0] must be 0, and
      // result[1] serves as the failure message.
      Object[] result = TestRecordings.runJava(dir, Quit.class.getName());
      assertEquals(0, result[0], (String)result[1]);
      String kept = new String(Files.readAllBytes(new File(dir, TapeConverter.PREFERENCES_FILE).toPath()));
      // The preferences file kept on quitting must begin with "# ".
      assertTrue(kept.startsWith("# "), kept);
   }

   /** Starts the window, closes it with its close box, and answers Yes. */
   static class Quit
   {
      /**
       * The frame is closed through its close box, and a Yes answer confirms the quit; if quitting
       * does not end the process within 60 seconds, the exit status is 1.
       */
      public static void main(String[] args)
      throws Exception
      {
         TapeConverter.main(args);
         // The timer repeats every 200 ms and clicks Yes in any showing "Confirm Quit" dialog,
         // however late that dialog appears.
         new javax.swing.Timer(200, e -> {
            for (Window w : Window.getWindows())
            {
               if (w instanceof JDialog && w.isShowing() && "Confirm Quit".equals(((JDialog)w).getTitle()))
               {
                  for (Object b : all(w, AbstractButton.class, new ArrayList()))
                  {
                     if ("Yes".equals(((AbstractButton)b).getText())) ((AbstractButton)b).doClick();
                  }
               }
            }
         }).start();
         // WINDOW_CLOSING is sent to every frame, as the close box would send it.
         SwingUtilities.invokeLater(() -> {
            for (Frame f : Frame.getFrames())
            {
               f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
            }
         });
         Thread.sleep(60000);
         System.exit(1);
      }
   }
}
