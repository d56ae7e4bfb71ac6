package nordezo.zx81;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.MultiSampleAnalyzer;
import nordezo.Sample;
import nordezo.SampleAnalyzer;
import nordezo.gui.ConversionFrame;
import nordezo.gui.MessageSelectionListener;
import nordezo.impl.zx81.ZX81SampleAnalyzer;
import nordezo.impl.zx81.ZX81SampleAnalyzerFactory;
import nordezo.impl.zx81.ZX81SampleGenerator;

/**
 * The ZX81 Tape Converter: holds up to two samples (number 0, and number 1
 * for a second sample to compare with), each with its file, its parameters
 * and its analysis, and converts them into ZX81 programs.
 */
public class TapeConverter
   implements AnalysisListener
{
   /** The file in the working directory that keeps the preferences. */
   public static final String PREFERENCES_FILE = "TapeConverter.properties";

   private static final String PREFERENCES_HEADER = "ZX81 Tape Converter Preferences";

   private File[] mSampleFiles = new File[2];
   private Sample[] mSamples = new Sample[2];
   private TapeConverterParameters[] mParameters = new TapeConverterParameters[2];
   private MultiSampleAnalyzer[] mAnalyzers = new MultiSampleAnalyzer[2];
   private List[] mAnalysisListeners = { new ArrayList(), new ArrayList() };
   private List[] mMessageSelectionListeners = { new ArrayList(), new ArrayList() };
   private Preferences mPreferences;
   private DebugLevels mDebugLevels;
   private ConversionFrame mConversionFrame;

   /**
    * Create a converter for the window, with no sample yet.
    *
    * @param preferences the preferences shared by the whole program.
    * @param frame the main window, or null when there is none.
    */
   public TapeConverter(Preferences preferences,
                        ConversionFrame frame)
   throws IOException
   {
      mPreferences = preferences;
      mConversionFrame = frame;
      mDebugLevels = new DebugLevels(mPreferences);
      mParameters[0] = new TapeConverterParameters();
      // The second sample's parameters start as a copy of the first's.
      mParameters[1] = new TapeConverterParameters(mParameters[0]);
   }

   /**
    * Create a converter without a window that reads one sample with the
    * given parameters; convert() then analyses it.
    *
    * @param sampleFile the sample to read.
    * @param parameters the parameters to read and analyse it with.
    */
   public TapeConverter(File sampleFile,
                        TapeConverterParameters parameters)
   throws IOException, UnsupportedAudioFileException
   {
      // This reads the preferences from the file in the working directory and has no window.
      this(new Preferences(PREFERENCES_FILE, PREFERENCES_HEADER), null);
      // These replace the default parameters set up by the other constructor.
      mParameters[0] = parameters;
      mParameters[1] = new TapeConverterParameters(parameters);
      mSamples[0] = readSample(sampleFile, parameters);
      mSampleFiles[0] = sampleFile;
   }

   /**
    * Start the converter window.
    */
   public static void main(String[] args)
   throws IOException
   {
      Preferences preferences = new Preferences(PREFERENCES_FILE, PREFERENCES_HEADER);
      TapeConverter converter = new TapeConverter(preferences, new ConversionFrame());
      converter.getConversionFrame().initialize(converter);
      converter.getConversionFrame().setVisible(true);
   }

   /**
    * Read a sample file: a WAV file, a zip file holding one, a .P file or a
    * .TZX file, the last two made into a recording.
    */
   private Sample readSample(File f,
                             TapeConverterParameters parameters)
   throws IOException, UnsupportedAudioFileException
   {
      String name = f.getName().toLowerCase();
      AudioInputStream stream;
      if (name.endsWith(".p") || name.endsWith(".tzx"))
      {
         float rate = mPreferences.get("TapeConverter.sampleRate", 22050f);
         ZX81SampleGenerator generator;
         if (name.endsWith(".p"))
         {
            generator = new ZX81SampleGenerator(new PFile(f, null),
                                                mPreferences.get("TapeConverter.pProgramName", "P"));
         }
         else
         {
            InputStream is = new FileInputStream(f);
            try
            {
               generator = new ZX81SampleGenerator(TZXZX81Block.readFile(is));
            }
            finally
            {
               is.close();
            }
         }
         byte[] data = generator.convertToSample(rate,
                                                 mPreferences.get("TapeConverter.squareWave", false));
         // The generator makes signed bytes; a Sample reads 8 bits unsigned.
         for (int i=0; i<data.length; i++)
         {
            // Flipping the top bit maps signed to unsigned: 0 becomes 128, -128 becomes 0 and 127
            // becomes 255.
            data[i] ^= 0x80;
         }
         // 8-bit mono unsigned audio has one byte per frame, so the frame count is data.length.
         stream = new AudioInputStream(new ByteArrayInputStream(data),
                                       new AudioFormat(rate, 8, 1, false, false),
                                       data.length);
      }
      else if (name.endsWith(".zip"))
      {
         ZipInputStream zis = new ZipInputStream(new FileInputStream(f));
         try
         {
            // Only the first entry of the zip is read.
            if (zis.getNextEntry() == null)
            {
               throw new IOException("No sample in " + f);
            }
            // A zip entry can't tell its length: read it whole first.
            stream = AudioSystem.getAudioInputStream(
                        new ByteArrayInputStream(zis.readAllBytes()));
         }
         finally
         {
            zis.close();
         }
      }
      else
      {
         stream = AudioSystem.getAudioInputStream(f);
      }
      try
      {
         // The stream is closed once the Sample is built, so the Sample must take everything it
         // needs here.
         return new Sample(stream, parameters.getInvert(), parameters.getChannel());
      }
      finally
      {
         stream.close();
      }
   }

   /**
    * Load a sample from a file, and convert it.
    *
    * @param f the file to load.
    * @param sampleNumber 0 for the first sample, 1 for the second.
    */
   public void loadSample(File f,
                          int sampleNumber)
   throws IOException, UnsupportedAudioFileException
   {
      TapeConverterParameters parameters = mParameters[sampleNumber];
      // The name is set before reading. If the read fails, mSamples still holds the previous
      // sample, and the catch names the parameters after that sample's file and converts it again.
      parameters.setSampleFileName(f.getName(), true);
      try
      {
         mSamples[sampleNumber] = readSample(f, parameters);
      }
      catch (IOException | UnsupportedAudioFileException exc)
      {
         // Name the parameters after the sample's file again
         if (mSampleFiles[sampleNumber] != null)
         {
            parameters.setSampleFileName(mSampleFiles[sampleNumber].getName(), true);
            convert(sampleNumber);
         }
         throw exc;
      }
      // The file is recorded only after a successful read.
      mSampleFiles[sampleNumber] = f;
      convert(sampleNumber);
   }

   /**
    * The sample's invert or channel setting changed: read the sample again.
    * The caller converts it.
    */
   public void samplePropertiesUpdated(int sampleNumber)
   throws IOException, UnsupportedAudioFileException
   {
      // This needs a sample file already loaded for this number.
      mSamples[sampleNumber] = readSample(mSampleFiles[sampleNumber], mParameters[sampleNumber]);
   }

   /**
    * Save a sample as a WAV file, inside a zip file when the name ends in
    * .zip.
    */
   public void saveSample(File f,
                          int sampleNumber)
   throws IOException
   {
      String name = f.getName();
      String lowerName = name.toLowerCase();
      if (lowerName.endsWith(".p") || lowerName.endsWith(".tzx"))
      {
         // Keep the .P or .TZX file that a recording was made from
         throw new IOException("A sample is saved as a WAV file, not as " + name + ": use Save as");
      }
      OutputStream os = new FileOutputStream(f);
      try
      {
         if (lowerName.endsWith(".zip"))
         {
            ZipOutputStream zos = new ZipOutputStream(os);
            // The entry is named after the zip without its 4-character extension, so
            // "tape.wav.zip" holds "tape.wav".
            zos.putNextEntry(new ZipEntry(name.substring(0, name.length() - 4)));
            // AudioSystem closes the stream it writes to: write to memory first.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            mSamples[sampleNumber].save(baos);
            baos.writeTo(zos);
            zos.closeEntry();
            // finish() writes the end of the zip; the underlying stream is closed in the finally
            // block.
            zos.finish();
         }
         else
         {
            mSamples[sampleNumber].save(os);
         }
      }
      finally
      {
         os.close();
      }
      // From here on the sample's file is the one just saved.
      mSampleFiles[sampleNumber] = f;
      mParameters[sampleNumber].sampleSaved(f);
   }

   /**
    * Close a sample.
    */
   public void closeSample(int sampleNumber)
   {
      if (mAnalyzers[sampleNumber] != null)
      {
         mAnalyzers[sampleNumber].cleanUp();
      }
      mAnalyzers[sampleNumber] = null;
      mSamples[sampleNumber] = null;
      mSampleFiles[sampleNumber] = null;
      // Closing either sample resets its parameters to a copy of sample 0's.
      mParameters[sampleNumber] = new TapeConverterParameters(mParameters[0]);
   }

   /**
    * Analyse each loaded sample.
    */
   public void convert()
   {
      for (int i=0; i<mSamples.length; i++)
      {
         if (mSamples[i] != null)
         {
            convert(i);
         }
      }
   }

   /**
    * Analyse one sample.
    */
   private void convert(int sampleNumber)
   {
      TapeConverterParameters parameters = mParameters[sampleNumber];
      // The parameters may change between analyses, so they are applied to the sample each time.
      mSamples[sampleNumber].setInvert(parameters.getInvert());
      // A channel the sample lacks was refused when it was read
      if (parameters.getChannel() < mSamples[sampleNumber].getAudioFormat().getChannels())
      {
         mSamples[sampleNumber].setChannel(parameters.getChannel());
      }
      ZX81SampleAnalyzerFactory factory =
         new ZX81SampleAnalyzerFactory(mSamples[sampleNumber], parameters.getAnalyzerParameters());
      factory.setDebugLevels(mDebugLevels);
      if (mAnalyzers[sampleNumber] != null)
      {
         // The previous analyzer is cleaned up before it is replaced.
         mAnalyzers[sampleNumber].cleanUp();
      }
      mAnalyzers[sampleNumber] = new MultiSampleAnalyzer(mSamples[sampleNumber], factory, parameters);
      // analysisComplete() matches events to a sample by this analyzer's identity.
      mAnalyzers[sampleNumber].addAnalysisListener(this);
      mAnalyzers[sampleNumber].analyze(parameters.getBeginIndex(), getMaximumErrors(),
                                       getMaximumWarnings(), false);
   }

   private int getMaximumErrors()
   {
      // These are the defaults when the preference is unset: 50 errors and 1000 warnings.
      return mPreferences.get("TapeConverter.maximumErrors", 50);
   }

   private int getMaximumWarnings()
   {
      return mPreferences.get("TapeConverter.maximumWarnings", 1000);
   }

   /**
    * Pass an analysis of a sample on to the sample's listeners, with the
    * sample number as the event's source id.
    */
   public void analysisComplete(AnalysisEvent event)
   {
      for (int i=0; i<mAnalyzers.length; i++)
      {
         // The comparison is by identity, so an event from an analyzer that has since been
         // replaced matches no sample and is dropped.
         if (event.getSource() == mAnalyzers[i])
         {
            event.setSourceId(i);
            for (Iterator l = mAnalysisListeners[i].iterator(); l.hasNext(); )
            {
               ((AnalysisListener)l.next()).analysisComplete(event);
            }
         }
      }
   }

   /**
    * Undo the last change to a sample, and analyse it again.
    *
    * @return the index of the undone change.
    */
   public int undo(int sampleNumber)
   {
      // This only works once the sample has been converted; the analyzer entry is null before
      // that.
      return mAnalyzers[sampleNumber].undo(getMaximumErrors(), getMaximumWarnings(), false);
   }

   /**
    * Redo the last undone change to a sample, and analyse it again.
    *
    * @return the index of the redone change.
    */
   public int redo(int sampleNumber)
   {
      return mAnalyzers[sampleNumber].redo(getMaximumErrors(), getMaximumWarnings(), false);
   }

   /**
    * Load the analysis configuration file, and convert with it.
    */
   public void loadConfig(File configFile)
   throws IOException
   {
      mParameters[0].loadConfigFile(configFile);
      // The second sample's parameters are initialised again only while a second sample is open.
      if (mSampleFiles[1] != null)
      {
         mParameters[1].initialize();
      }
      convert();
   }

   /**
    * Save the analysis configuration file.
    */
   public void saveConfig(File configFile)
   throws IOException
   {
      mParameters[0].saveConfigFile(configFile);
   }

   /**
    * Write one .P file for each program found in a sample.
    *
    * @param directory the directory to write the files into.
    * @return the number of files written.
    */
   public int writePFiles(int sampleNumber,
                          File directory)
   throws IOException
   {
      // This relies on there being at least one name for each program found.
      String[] names = mParameters[sampleNumber].getPFileNames(false);
      int programs = mAnalyzers[sampleNumber].numAnalyzers();
      for (int i=0; i<programs; i++)
      {
         writePFile(sampleNumber, i, new File(directory, names[i]));
      }
      return programs;
   }

   /**
    * Write one program of a sample as a .P file.
    */
   public void writePFile(int sampleNumber,
                          int programNumber,
                          File pFile)
   throws IOException
   {
      OutputStream os = new FileOutputStream(pFile);
      try
      {
         writePFile(sampleNumber, programNumber, os);
      }
      finally
      {
         os.close();
      }
   }

   /**
    * Write the bytes of one program of a sample.
    */
   public void writePFile(int sampleNumber,
                          int programNumber,
                          OutputStream output)
   throws IOException
   {
      mAnalyzers[sampleNumber].getSampleAnalyzer(programNumber).write(output);
   }

   /**
    * Write all programs of a sample into one TZX file.
    */
   public void writeTZXFile(int sampleNumber,
                            File tzxFile)
   throws IOException
   {
      OutputStream os = new FileOutputStream(tzxFile);
      try
      {
         writeTZXFile(sampleNumber, os);
      }
      finally
      {
         os.close();
      }
   }

   /**
    * Write all programs of a sample as a TZX file, each with the pause
    * that follows it in the sample.
    */
   public void writeTZXFile(int sampleNumber,
                            OutputStream output)
   throws IOException
   {
      MultiSampleAnalyzer analyzer = mAnalyzers[sampleNumber];
      List blocks = new ArrayList();
      for (int i=0; i<analyzer.numAnalyzers(); i++)
      {
         ZX81SampleAnalyzer program = (ZX81SampleAnalyzer)analyzer.getSampleAnalyzer(i);
         // The pause runs from the end of this program's last bit to the start of the next
         // program's first bit, or to the end of the sample for the last program.
         int pauseEnd = (i + 1 < analyzer.numAnalyzers())
                          ? analyzer.getSampleAnalyzer(i + 1).getFirstBitStartIndex()
                          : mSamples[sampleNumber].numSamples();
         // The multiply is done in long to avoid int overflow. 22050 samples at 22050 per second
         // give 1000 ms, while in int, samples * 1000 overflows above about 2.1 million samples.
         int pause = (int)((pauseEnd - program.getLastBitEndIndex()) * 1000L
                           / mSamples[sampleNumber].getSamplesPerSecond());
         blocks.add(new TZXZX81Block(program.getProgramNameBytes(), program.getBytes(),
                                     Math.min(pause, 0xffff)));
      }
      TZXZX81Block.writeFile(blocks, output);
   }

   /**
    * @return the number of errors in the analysis of a sample.
    */
   public int numErrors(int sampleNumber)
   {
      return mAnalyzers[sampleNumber].numErrors();
   }

   /**
    * @return 2 while a second sample is open, else 1.
    */
   public int numSamples()
   {
      // Sample 0 is counted even when none is loaded.
      return (mSamples[1] != null) ? 2 : 1;
   }

   /**
    * @return the analyzer of a sample, a MultiSampleAnalyzer, or null.
    */
   public SampleAnalyzer getSampleAnalyzer(int sampleNumber)
   {
      return mAnalyzers[sampleNumber];
   }

   /**
    * @return a sample, or null.
    */
   public Sample getSample(int sampleNumber)
   {
      return mSamples[sampleNumber];
   }

   /**
    * @return the file of a sample, or null.
    */
   public File getSampleFile(int sampleNumber)
   {
      return mSampleFiles[sampleNumber];
   }

   /**
    * @return the parameters of a sample.
    */
   public TapeConverterParameters getParameters(int sampleNumber)
   {
      return mParameters[sampleNumber];
   }

   /**
    * @return access to the preferences for the given accessor.
    */
   public PreferenceAccessor getPreferences(Object accessor)
   {
      return new PreferenceAccessor(accessor, mPreferences);
   }

   /**
    * @return the main window, or null.
    */
   public ConversionFrame getConversionFrame()
   {
      return mConversionFrame;
   }

   /**
    * Add a listener told each time the analysis of a sample completes.
    */
   public void addAnalysisListener(int sampleNumber,
                                   AnalysisListener listener)
   {
      mAnalysisListeners[sampleNumber].add(listener);
   }

   /**
    * Add a listener told when a message of a sample is selected.
    */
   public void addMessageSelectionListener(int sampleNumber,
                                           MessageSelectionListener listener)
   {
      mMessageSelectionListeners[sampleNumber].add(listener);
   }

   /**
    * Tell the listeners of a sample that one of its messages is selected.
    */
   public void fireMessageSelectionEvent(int sampleNumber,
                                         int messageNumber)
   {
      for (Iterator l = mMessageSelectionListeners[sampleNumber].iterator(); l.hasNext(); )
      {
         ((MessageSelectionListener)l.next()).messageSelected(sampleNumber, messageNumber);
      }
   }

   /**
    * Release the samples and their analyses.
    */
   public void cleanUp()
   {
      // The sample files and parameters are kept.
      for (int i=0; i<mSamples.length; i++)
      {
         if (mAnalyzers[i] != null)
         {
            mAnalyzers[i].cleanUp();
         }
         mAnalyzers[i] = null;
         mSamples[i] = null;
      }
   }
}
