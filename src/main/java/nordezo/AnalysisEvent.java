package nordezo;

/**
 * Event triggered when the analysis is done for a sample. The source of the
 * event is the provided sample analyzer.
 * 
 */
public class AnalysisEvent {

	private SampleAnalyzer mSource;

	/**
	 * Stays 0 unless setSourceId is called, because the constructor does not set it.
	 */
	private int mSourceId;

	public AnalysisEvent(SampleAnalyzer source) {
		mSource = source;
	}

	public SampleAnalyzer getSource() {
		return mSource;
	}

	public int getSourceId() {
		return mSourceId;
	}

	public void setSourceId(int sourceId) {
		this.mSourceId = sourceId;
	}
}
