package nordezo.zx81;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The parameters of a sample before it is named.
 */
class TapeConverterParametersTest
{
   @Test
   void setsTheNumberOfFilesBeforeASampleIsNamed()
   {
      TapeConverterParameters parameters = new TapeConverterParameters();
      parameters.setNumFiles(2);
      assertEquals(2, parameters.getAnalyzerParameters().length);
   }
}
