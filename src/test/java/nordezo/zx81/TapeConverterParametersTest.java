package nordezo.zx81;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The parameters of a sample before it is named, and of a sample whose name
 * is not plain ASCII in the configuration file.
 */
class TapeConverterParametersTest
{
   @Test
   void setsTheNumberOfFilesBeforeASampleIsNamed()
   {
      // No sample name, so no per-sample settings exist yet.
      TapeConverterParameters parameters = new TapeConverterParameters();
      // One set of analyzer parameters per file.
      parameters.setNumFiles(2);
      assertEquals(2, parameters.getAnalyzerParameters().length);
   }

   @Test
   void keepsTheSettingsOfAnAccentedSampleNameInTheConfigurationFile(@TempDir File dir)
   throws Exception
   {
      // The same name is used for loading, so a value of 3 can only come from the file.
      TapeConverterParameters parameters = new TapeConverterParameters("C\u00f4te.wav", new Properties());
      parameters.setNumExpectedFiles(3);
      File config = new File(dir, "analysis.config");
      parameters.saveConfigFile(config);
      TapeConverterParameters loaded = new TapeConverterParameters("C\u00f4te.wav", new Properties());
      loaded.loadConfigFile(config);
      assertEquals(3, loaded.getNumExpectedFiles());
   }
}
