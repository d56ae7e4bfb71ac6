/*
 * Holds the converter settings for one tape sample. The settings are stored in a shared Properties
 * table under keys that begin with a root name, which is taken from the sample's file name.
 * setSampleFileName derives that root, and initialize rebuilds the root-level analyzer defaults
 * from the table. It then builds one analyzer-parameter set per expected file, each keyed
 * "root.N.", or a single set that reuses the defaults. The config file methods load or save the
 * whole table, and sampleSaved moves the stored settings when a re-save changes the root name.
 */
package nordezo.zx81;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import nordezo.Parameters;
import nordezo.impl.zx81.ZX81SampleAnalyzerParameters;

/**
 * Contains the ZX81TapeConverter parameters.
 *
 */
public class TapeConverterParameters extends Parameters
{
   /**
    * Indexes into KEYS and DEFAULTS, handed to the inherited Parameters; the two arrays must stay
    * in the same order as these constants.
    */
   private static final int INVERT          = 0;
   private static final int CHANNEL         = 1;
   private static final int BEGIN           = 2;
   private static final int MIN_SECONDS_GAP = 3;
   private static final int NUM_FILES       = 4;
   
   private static final String[] KEYS = new String[] {
      ".invert",
      ".channel",
      ".begin",
      ".minSecondsGap",
      ".numFiles"
   };
   
   /**
    * Sized NUM_FILES+1 so that every index has a slot; INVERT, CHANNEL and BEGIN keep Java's zero
    * default.
    */
   private static final int[] DEFAULTS = new int[NUM_FILES+1];
   static
   {
      DEFAULTS[MIN_SECONDS_GAP] = 2;
      DEFAULTS[NUM_FILES]       = 200;
   }
   
   private String mFileNames[];
   /**
    * Count of names that came from the stored ".fileNames" list, clamped to at least 1;
    * getPFileNames(true) uses it.
    */
   private int mNumKnownFiles = 1;
   private File mConfigFile;
   private Properties mProperties;
   /**
    * Sample file name without its directory, its extension and the .Fixed/.Saved/.Multi markers;
    * every property key this class reads or writes starts with it.
    */
   private String mRootName;
   private ZX81SampleAnalyzerParameters mDefaults;
   /**
    * Either one set per expected file, or a single element that is the same object as mDefaults.
    */
   private ZX81SampleAnalyzerParameters[] mAnalyzerParameters;
   
   private static final String CONFIG_FILE_HEADER =
      "Tape Utils Analysis Configuration File, (c) Example Author 2007, http://www.nordezo.example";
   
   public TapeConverterParameters()
   {
      this(new Properties());
   }
   
   public TapeConverterParameters(TapeConverterParameters shared)
   {
      // Passes the other instance's Properties reference, so both objects read and write the same
      // table.
      this(shared.mProperties);
   }
   
   public TapeConverterParameters(Properties props)
   {
      // Leaves mRootName and mAnalyzerParameters unset until setSampleFileName or initialize is
      // called.
      super(KEYS, DEFAULTS);
      mProperties = props;
      mDefaults = new ZX81SampleAnalyzerParameters();
   }
   
   public TapeConverterParameters(String fileName,
                                  Properties props)
   {
      super(KEYS, DEFAULTS);
      // The initialize inside this call runs while mProperties is still null, so it builds only
      // plain defaults; the call on the next lines rebuilds from props.
      setSampleFileName(fileName, true);
      mProperties = props;
      initialize();
   }
   
   public void setSampleFileName(String sampleFileName,
                                 boolean initialize)
   {
      // For "/tapes/game.wav.zip" with '/' as separator, the search skips the ".zip" and lands on
      // the dot before "wav", so the root becomes "game".
      int extPos = sampleFileName.lastIndexOf('.');
      if (sampleFileName.toLowerCase().endsWith(".zip"))
      {
         extPos = sampleFileName.lastIndexOf('.', sampleFileName.length() - 5);
      }
      int slashPos = sampleFileName.lastIndexOf(File.separatorChar);
      // The dot only counts as an extension when it comes after the last separator, so a dot in a
      // directory name is kept.
      String rootName = (extPos > slashPos)
                          ? sampleFileName.substring(0, extPos)
                          : sampleFileName;
      mRootName = (slashPos != -1)
                    ? rootName.substring(slashPos + 1)
                    : rootName;
      // Example: "game.Multi.Saved" loses ".Saved" at the end, then ".Multi", and becomes "game".
      mRootName = trimFileName(mRootName, ".Fixed");
      mRootName = trimFileName(mRootName, ".Saved");
      mRootName = trimFileName(mRootName, ".Multi");
      if (initialize) initialize();
   }
   
   private String trimFileName(String name,
                               String toRemove)
   {
      // Removes the marker when it is at the end; otherwise removes only its first occurrence that
      // is followed by a dot, so "game.Saved.x" becomes "game.x".
      if (name.endsWith(toRemove))
      {
         name = name.substring(0, name.length() - toRemove.length());
      }
      else
      {
         int index = name.indexOf(toRemove + ".");
         if (index > -1)
         {
            name = name.substring(0, index)
                   + name.substring(index + toRemove.length());
         }
      }
      return name;
   }
   
   public void sampleSaved(File newFile)
   {
      String oldTrimmedRootName = mRootName;
      // getName drops the directory. Passing false defers initialize until the properties have
      // been copied.
      setSampleFileName(newFile.getName(), false);
      if (!oldTrimmedRootName.equals(mRootName))
      {
         // trimmedRootName has changed, we want to copy the settings for the
         // historic trimmedRootName across to the new trimmedRootName.
         copyProperties(oldTrimmedRootName, mRootName);
         // initialize resets the file count from the copied NUM_FILES value, so the count shown
         // before the save is put back afterwards.
         int numFiles = mFileNames.length;
         initialize();
         setNumFiles(numFiles);
      }
   }
   
   private void copyProperties(String oldKey,
                               String newKey)
   {
      // Prefixes include the trailing dot, so root "game" does not match keys of a root "games".
      String searchKeyStart = oldKey + ".";
      String newKeyStart = newKey + ".";
      Properties newProps = new Properties();
      for (Iterator i = mProperties.entrySet().iterator(); i.hasNext(); )
      {
         Map.Entry entry = (Map.Entry) i.next();
         String key = (String) entry.getKey();
         // New entries are gathered in a separate table because only the iterator's own remove is
         // allowed while iterating. Stale keys under the new root are dropped so that old values
         // cannot outlive the copy.
         if (key.startsWith(searchKeyStart))
         {
            String keyToAdd = newKeyStart + key.substring(searchKeyStart.length());
            newProps.put(keyToAdd, entry.getValue());
         }
         else if (key.startsWith(newKeyStart))
         {
            i.remove();
         }
      }
      mProperties.putAll(newProps);
   }
   
   public void setConfigFile(File configFile)
   {
      mConfigFile = configFile;
   }
   
   public void loadConfigFile(File configFile)
   throws IOException
   {
      mConfigFile = configFile;
      // Clearing first makes the table match the file exactly, with no keys left over from an
      // earlier sample.
      mProperties.clear();
      FileInputStream fis = new FileInputStream(mConfigFile);
      try
      {
         mProperties.load(fis);
      }
      finally
      {
         fis.close();
      }
      initialize();
   }
   
   public void saveConfigFile(File configFile)
   throws IOException
   {
      // A TreeMap orders the keys, so the same settings always produce the same file.
      TreeMap<Object,Object> sorted = new TreeMap<Object,Object>();
      sorted.putAll(mProperties);
      // ISO-8859-1 is the encoding that Properties.load(InputStream) reads back.
      PrintWriter writer = new PrintWriter(new FileWriter(configFile, StandardCharsets.ISO_8859_1));
      writer.println("# " + CONFIG_FILE_HEADER);
      writer.println("# " + new Date().toString());
      for (Iterator i = sorted.entrySet().iterator(); i.hasNext(); )
      {
         Map.Entry e = (Map.Entry)i.next();
         // Escape what Properties.load would read as a separator or escape
         writer.println(((String)e.getKey()).replaceAll("([\\\\ \t:=#!])", "\\\\$1") + "="
                        + ((String)e.getValue()).replaceAll("\\\\", "\\\\\\\\"));
      }
      writer.flush();
      writer.close();
      // PrintWriter hides write errors, so checkError is the only way to see a failed write; the
      // config file is recorded only after a write succeeds.
      if (writer.checkError())
      {
         throw new IOException("Error writing " + configFile);
      }
      mConfigFile = configFile;
   }
   
   public void initialize()
   {
      if ((mRootName == null) || (mProperties == null))
      {
         mDefaults = new ZX81SampleAnalyzerParameters();
         mAnalyzerParameters = new ZX81SampleAnalyzerParameters[1];
         mAnalyzerParameters[0] = mDefaults;
      }
      else
      {
         // The defaults are read under the bare root with an empty file name, layered over
         // built-in analyzer defaults.
         mDefaults = new ZX81SampleAnalyzerParameters(
                        new ZX81SampleAnalyzerParameters(),
                        mProperties, mRootName, "");
         init(mProperties, mRootName);
         setFileNames(mProperties.getProperty(mRootName + ".fileNames", ""));
      }
   }
   
   public void setFileNames(String fileNames)
   {
      int numExpectedFiles = getValue(NUM_FILES);
      if (numExpectedFiles > 1)
      {
         // Example: with 4 expected files and ".fileNames" set to "a,b", the names are a, b,
         // program3 and program4, and mNumKnownFiles is 2.
         mAnalyzerParameters = new ZX81SampleAnalyzerParameters[numExpectedFiles];
         mFileNames = new String[numExpectedFiles];
         StringTokenizer tok = new StringTokenizer(fileNames, ",");
         mNumKnownFiles = Math.max(Math.min(tok.countTokens(), numExpectedFiles), 1);
         for (int i=0; i<numExpectedFiles; i++)
         {
            if (tok.hasMoreTokens())
            {
               mFileNames[i] = tok.nextToken();
            }
            else
            {
               mFileNames[i] = "program" + (i+1);
            }
            initializeParameters(i);
         }
      }
      else
      {
         mFileNames = new String[1];
         mFileNames[0] = "program1";
         mNumKnownFiles = 1;
         mAnalyzerParameters = new ZX81SampleAnalyzerParameters[1];
         mAnalyzerParameters[0] = mDefaults;
      }
   }
   
   private void initializeParameters(int index)
   {
      String propertyKeyRoot = mRootName + "." + (index+1) + ".";
      // Each file's settings come from keys under "root.N." and fall back on mDefaults for any key
      // that is absent.
      mAnalyzerParameters[index] = new ZX81SampleAnalyzerParameters(
                                     mDefaults,
                                     mProperties,
                                     propertyKeyRoot,
                                     mFileNames[index]);
   }
   
   public void fileNamesUpdated()
   {
      // With a single shared set nothing is written, so a single file's name is not stored in
      // ".fileNames".
      if (mAnalyzerParameters.length == 1)
      {
         return;
      }
      StringBuffer buff = new StringBuffer();
      for (int i=0; i<mAnalyzerParameters.length; i++)
      {
         String fileName = mAnalyzerParameters[i].getFileName();
         mFileNames[i] = fileName;
         buff.append(fileName);
         if (i < mAnalyzerParameters.length - 1) buff.append(',');
      }
      String newFileNames = buff.toString();
      // Writing the comma-joined names back lets the next initialize restore them in the same
      // order.
      mProperties.setProperty(mRootName + ".fileNames", newFileNames);
   }
   
   /**
    * Replace the file name array with a set of the specified number of file
    * names.  Existing names are kept; new names are generated as
    * "program" followed by the 1-based file number.
    */
   public void setNumFiles(int numFiles)
   {
      if (((mFileNames == null) || (numFiles != mFileNames.length))
          && (numFiles > 1))
      {
         ZX81SampleAnalyzerParameters[] oldParams = mAnalyzerParameters;
         String oldNames[] = mFileNames;
         mAnalyzerParameters = new ZX81SampleAnalyzerParameters[numFiles];
         mFileNames = new String[numFiles];
         for (int i=0; i<numFiles; i++)
         {
            mFileNames[i] = (oldNames != null) && (i < oldNames.length)
                              ? oldNames[i]
                              : ("program" + (i + 1));
            // A one-element old array holds the shared mDefaults rather than per-file settings, so
            // every slot gets fresh per-file parameters. Example: going from 3 to 5 files keeps
            // the first three sets and adds program4 and program5.
            if ((oldParams != null) && (i < oldParams.length) && (oldParams.length != 1))
            {
               mAnalyzerParameters[i] = oldParams[i];
            }
            else
            {
               initializeParameters(i);
            }
         }
      }
      else if (numFiles == 1)
      {
         mFileNames = new String[1];
         mFileNames[0] = "program1";
         mAnalyzerParameters = new ZX81SampleAnalyzerParameters[1];
         mAnalyzerParameters[0] = mDefaults;
      }
   }
   
   public String getRootName()
   {
      return mRootName;
   }
   
   public int getNumFiles()
   {
      // Returns -1 before any file list has been built.
      if (mFileNames == null) return -1;
      return mFileNames.length;
   }
   
   public String[] getFileNames()
   {
      // Returns the internal array itself, so changes made by a caller show up here.
      return mFileNames;
   }
   
   public String[] getPFileNames(boolean knownOnly)
   {
      String[] result;
      if (knownOnly)
      {
         result = new String[mNumKnownFiles];
      }
      else
      {
         result = new String[mFileNames.length];
      }
      // Example for several files: root "game", file 2 named "b" gives "game.2.b.p".
      if (result.length != 1)
      {
         for (int i=0; i<result.length; i++)
         {
            result[i] = mRootName + "." + (i+1) + "." + mFileNames[i] + ".p";
         }
      }
      else if ((mFileNames == null) || mFileNames[0].equals("program1"))
      {
         result[0] = mRootName + ".p";
      }
      else
      {
         result[0] = mRootName + "." + mFileNames[0] + ".p";
      }
      return result;
   }
   
   public File getConfigFile()
   {
      return mConfigFile;
   }
   
   public ZX81SampleAnalyzerParameters getDefaults()
   {
      return mDefaults;
   }
   
   public ZX81SampleAnalyzerParameters[] getAnalyzerParameters()
   {
      return mAnalyzerParameters;
   }
   
   public boolean setInvert(boolean newValue)
   {
      // Stored as 1 or 0; getInvert treats only 1 as true.
      return setValue(INVERT, newValue ? 1 : 0);
   }
   
   public boolean setChannel(int newValue)
   {
      return setValue(CHANNEL, newValue);
   }
   
   public boolean setBeginIndex(int newValue)
   {
      return setValue(BEGIN, newValue);
   }
   
   public boolean setMinSecondsGap(int newValue)
   {
      return setValue(MIN_SECONDS_GAP, newValue);
   }
   
   public boolean setNumExpectedFiles(int newValue)
   {
      return setValue(NUM_FILES, newValue);
   }
   
   public boolean getInvert()
   {
      if (getValue(INVERT) == 1) return true;
      return false;
   }
   
   public boolean getInvert(boolean[] isDefault)
   {
      if (getValue(INVERT, isDefault) == 1) return true;
      return false;
   }
   
   public int getChannel()
   {
      return getValue(CHANNEL);
   }
   
   public int getChannel(boolean[] isDefault)
   {
      return getValue(CHANNEL, isDefault);
   }
   
   public int getBeginIndex()
   {
      return getValue(BEGIN);
   }
   
   public int getBeginIndex(boolean[] isDefault)
   {
      return getValue(BEGIN, isDefault);
   }
   
   public int getMinSecondsGap()
   {
      return getValue(MIN_SECONDS_GAP);
   }
   
   public int getMinSecondsGap(boolean[] isDefault)
   {
      return getValue(MIN_SECONDS_GAP, isDefault);
   }
   
   public int getNumExpectedFiles()
   {
      return getValue(NUM_FILES);
   }
   
   public int getNumExpectedFiles(boolean[] isDefault)
   {
      return getValue(NUM_FILES, isDefault);
   }
}
