package nordezo;

/**
 * Listener for analysis events.
 * 
 */
public interface AnalysisListener {

	/**
	 * The analysis of the sample is complete and clients can proceed in reading
	 * values.
	 */
	void analysisComplete(AnalysisEvent event);
}
