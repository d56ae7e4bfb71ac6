/*
 * Creates analyzers selected by an integer number.
 */
package nordezo;

public interface SampleAnalyzerFactory {
  
  public SampleAnalyzer create(int analyzerNumber);
  
}
