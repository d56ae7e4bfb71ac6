package nordezo.impl.zx81;

import nordezo.Sample;
import nordezo.SampleAnalyzer;
import nordezo.SampleAnalyzerFactory;
import nordezo.zx81.DebugLevels;

/**
 * Factory class used to create ZX81SampleAnalyzer objects.
 */
public class ZX81SampleAnalyzerFactory implements SampleAnalyzerFactory
{
    /**
     * Every analyzer created here shares this one Sample, so an edit made through any of them is
     * seen by all.
     */
    private Sample mSample;  // the Sample to process
    private ZX81SampleAnalyzerParameters[] mParameters;  // parameters to use when
                                            // creating new analyzers
    private DebugLevels mDebugLevels;

    /**
     * Constructor
     */
    public ZX81SampleAnalyzerFactory(Sample sample, ZX81SampleAnalyzerParameters[] parameters)
    {
        mSample = sample;
        mParameters = parameters;
    }

    /**
     * Create a ZX81SampleAnalyzer.
     * <p>
     * If the specified analyzer number is beyond the last parameter group,
     * then the last parameter group is used.
     * 
     * @param analyzerNumber    the number of the sample analyzer to create
     * 
     * @return the created SampleAnalyzer
     */
    public SampleAnalyzer create(int analyzerNumber)
    {
        // Numbers past the last parameter set reuse the last set. For example, with 3 sets,
        // analyzer 5 uses index 2. An empty array or a negative number gives an invalid index.
        int parmIndex = Math.min(mParameters.length - 1, analyzerNumber);
        ZX81SampleAnalyzer sampleAnalyzer = new ZX81SampleAnalyzer(mSample, mParameters[parmIndex]);
        // The levels are copied in only at creation. setDebugLevels must be called before create
        // for them to reach the analyzer.
        sampleAnalyzer.setDebugLevels(mDebugLevels);
        return sampleAnalyzer;
    }

    /**
     * Provide the DebugLevels for the created analyzers.
     *
     * @param debugLevels  the DebugLevels.
     */
    public void setDebugLevels(DebugLevels debugLevels)
    {
        mDebugLevels = debugLevels;
    }
}
