package nordezo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import nordezo.zx81.TapeConverterParameters;

/**
 * The MultiSampleAnalyzer coordinates the analysis of a sample that has multiple distinct files.
 * 
 * It mostly delegates to the individual sample analyzers. Since we potentially did not know how many sample 
 * analyzers we might need we defined a fixed size array and an array of start indices. We won't create excess
 * analyzers so we don't need to check for nulls and so we can assume the entries in mSampleAnalyzers are non-nulls
 * up to the limit set by mNumAnalyzers. The entry of mStarts after the last analyzer holds the end position of the
 * analysis.
 * 
 */
public class MultiSampleAnalyzer implements SampleAnalyzer {

	/**
	 * The sample that holds all the samples to be analyzed.
	 * 
	 * This is the total sample, possibly consisting of multiple files sampled consecutively.
	 */
	private Sample mSample;

	/**
	 * The factory we must use to create new sample analyzers.
	 */
	private SampleAnalyzerFactory mFactory;

	/**
	 * The parameters for the tape converter that tell us how much stuff we might expect.
	 */
	private TapeConverterParameters mParameters;

	/**
	 * The number of sample analyzers we have used.
	 */
	private int mNumAnalyzers = 0;
	
	
	/** The analyzers we have available. **/
	private SampleAnalyzer[] mSampleAnalyzers = new SampleAnalyzer[200];
	
	/** The index within the sample data where the analyzer started. **/
	private int[] mStarts = new int[201];
	
	/** The minimum number of seconds that must elapse from the last byte before the next file starts. **/
	private int mMinSecondsGap = 2;

	/**
	 * A best guess as to how many analyzers we expect, taken from the parameters. If the parameters give no
	 * number, up to 200 analyzers are allowed.
	 */
	private int mExpectedAnalyzers = -1;

	/**
	 * A HashSet, so adding the same listener twice keeps one entry. The order in which listeners
	 * are notified is not defined.
	 */
	private Set mListeners;

	/**
	 * Constructor takes the sample that it must analyze.
	 * 
	 * @param sample the samples to be analyzed.
	 * @param factory the factory to use to create a new analyzer.
	 * @param parameters the parameters for creating the tape converter.
	 */
	public MultiSampleAnalyzer(Sample sample, SampleAnalyzerFactory factory, TapeConverterParameters parameters) {
		mSample = sample;
		mFactory = factory;
		mParameters = parameters;
		// A value of -1 from the parameters means keep the default gap of 2 seconds.
		int minSecondsGap = parameters.getMinSecondsGap();
		if (minSecondsGap != -1) {
			mMinSecondsGap = minSecondsGap;
		}
		int expectedAnalyzers = parameters.getNumExpectedFiles();
		// A negative count means no expectation, so the limit becomes 200, the size of
		// mSampleAnalyzers. A count of 0 means no analyzer is ever created.
		this.mExpectedAnalyzers = expectedAnalyzers > -1 ? expectedAnalyzers : 200;
		
		mListeners = new HashSet();
	}
	
	/**
	 * Gets the analyzer that is appropriate for the index passed in.
	 *
	 * @param sampleIndex
	 * @return the SA or null if none available. 
	 */
	private SampleAnalyzer getAnalyzer(final int sampleIndex) {
		// Returns null for indices before the first start or at or after the end sentinel.
		final int num = getAnalyzerNumber(sampleIndex);
		if (num != -1) {
			return mSampleAnalyzers[num];
		}
		return null;
	}

	/**
	 * Gets the analyzer number that is appropriate for the index passed in.
	 *
	 * @param sampleIndex
	 * @return the SA Index or -1 if none available. 
	 */
	private int getAnalyzerNumber(final int sampleIndex) {
		// Ranges are half open and contiguous, and the last one relies on mStarts[mNumAnalyzers]
		// holding the end. For example, with starts {0, 50000} and end 120000, index 49999 gives
		// 0, 50000 gives 1 and 120000 gives -1.
		for (int i = 0; i < mNumAnalyzers; i++) {
			if (sampleIndex >= mStarts[i] && sampleIndex < mStarts[i +1]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Analyze the sample data from the given index up to the end of the sample.
	 *
	 * @param beginIndex the index of the sample the analysis should start at.
	 * @return index after the end of the last tape read.
	 */
	@Override
	public int analyze(final int beginIndex, final int maxErrors, final int maxWarnings, final boolean printMessages) {
		// Restarts the count so the new analyzers fill slots from 0 again.
		this.mNumAnalyzers = 0;
		return analyzeFrom(beginIndex, this.mSample.numSamples(), maxErrors, maxWarnings, printMessages);
	}
	
	/**
	 * Actually kicks off the analysis for the Sample provided.
	 *
	 * @param fromPos
	 * @param end
	 * @param maxErrors
	 * @param maxWarnings
	 * @param printMessages
	 * @return index after the end of the last tape read. 
	 */
	private int analyzeFrom(final int fromPos, final int end, final int maxErrors, final int maxWarnings, final boolean printMessages) {
		int pos = fromPos;
		// Stops at the end of the sample, when an analyzer returns -1, or once the expected number
		// of analyzers with bytes is reached.
		while (pos < end && pos != -1 && this.mNumAnalyzers < this.mExpectedAnalyzers) {
			final SampleAnalyzer sa = this.mFactory.create(this.mNumAnalyzers);
			final int start = pos;
			sa.debugMessage("SA " + this.mNumAnalyzers + " starting from " + start, false);
			pos = sa.analyze(pos, maxErrors, maxWarnings, false);
			sa.debugMessage("SA " + this.mNumAnalyzers + " returned " + pos + " num bytes: " + sa.getNumBytes(), false);
			// An analyzer that found no bytes is not recorded. pos still moves to where it
			// stopped, but no gap is added.
			if (sa.getNumBytes() > 0) {				
				if (printMessages) {
					sa.printMessages();
				}
				this.mSampleAnalyzers[this.mNumAnalyzers] = sa;
				// The recorded start is where this analyzer began scanning, not its first bit, so
				// its range includes any leading silence.
				this.mStarts[this.mNumAnalyzers++] = start;
				// Skips the minimum gap before looking for the next file. For example, 44100
				// samples per second times 2 seconds skips 88200 samples.
				pos += this.mSample.getSamplesPerSecond() * this.mMinSecondsGap;
			}
		}
		// Writes the end sentinel that closes the last analyzer's range. This is why mStarts has
		// one more slot than mSampleAnalyzers.
		this.mStarts[this.mNumAnalyzers] = end;
		
		// With the default limit of 200, the found count usually differs from the expected count,
		// so the parameters are almost always updated.
		if (this.mNumAnalyzers != this.mExpectedAnalyzers || this.mNumAnalyzers > this.mParameters.getNumFiles()) {
			this.mParameters.setNumFiles(this.mNumAnalyzers);
		}
		
		// Fires after every pass, including reanalysis from setBitValue, clear, undo and redo.
		fireAnalysisComplete();
		
		// This is -1 if the last analyzer returned -1.
		return pos;
	}

	/**
	 * Not supported by this analyzer.
	 * 
	 * @return true if the data being added by the loader is completed.
	 */
	@Override
	public boolean isLoadComplete() {
		// The operations marked not supported throw IllegalArgumentException, so callers must not
		// use them on this analyzer.
		throw new IllegalArgumentException("Not implemented");
	}

	/**
	 * Not supported by this analyzer.
	 */
	@Override
	public void loadCompleted() {
		throw new IllegalArgumentException("Not implemented");
	}

	/**
	 * Not supported by this analyzer.
	 * 
	 * @param output stream to be written to
	 * @throws IOException
	 */
	@Override
	public void write(final OutputStream output) throws IOException {
		throw new IllegalArgumentException("Not implemented");
	}

	/**
	 * 
	 * @param sampleIndex
	 * @return the wave value for that sample index or -1 if none found.
	 */
	@Override
	public int getWaveValue(final int sampleIndex) {
		// Passes the absolute sample index through unchanged.
		final SampleAnalyzer sa = getAnalyzer(sampleIndex);
		if (sa != null) {
			return sa.getWaveValue(sampleIndex);
		}
		return -1;
	}

	/**
	 * 
	 * @param sampleIndex index of the sample data
	 * @return the fit value for that sample index or -1 if none found.
	 */
	@Override
	public int getFitValue(final int sampleIndex) {
		final SampleAnalyzer sa = getAnalyzer(sampleIndex);
		if (sa != null) {
			return sa.getFitValue(sampleIndex);
		}
		
		return -1;
	}
	
	/**
	 * @param sampleIndex index of the sample data
	 * @return the bit value for that sample index or -1 if none found.
	 */
	@Override
	public int getBitValue(final int sampleIndex) {
		final SampleAnalyzer sa = getAnalyzer(sampleIndex);
		if (sa != null) {
			return sa.getBitValue(sampleIndex);
		}
		
		return -1;
	}

	/**
	 * Gets the bit number from the sample indicated by sampleIndex
	 * 
	 * @param sampleIndex the index within the sample array
	 * @param posInfo receives the bit number that this index is part of
	 */
	@Override
	public void getBitNumber(final int sampleIndex, final int [] posInfo) {
		// Bit numbers run on across analyzers, with 8 bits counted per byte of each earlier
		// analyzer. posInfo is left untouched when no analyzer's bit range holds the index.
		int numBits = 0;
		for (int i = 0; i < mNumAnalyzers; i++) {
			// The inclusive first/last bit test differs from the ranges used by getAnalyzerNumber,
			// so gap samples match no analyzer here.
			if (sampleIndex >= this.mSampleAnalyzers[i].getFirstBitStartIndex() &&
				sampleIndex <= this.mSampleAnalyzers[i].getLastBitEndIndex()) {
				
				this.mSampleAnalyzers[i].getBitNumber(sampleIndex, posInfo);
				posInfo[0] += numBits;
				return;
			} else {
				numBits += this.mSampleAnalyzers[i].getNumBytes() * 8;
			}
		}
	}
	
	/**
	 * Return the bit start index but we need to work out which analyzer it is going to be part of.
	 * 
	 * @param bitIndex
	 * @return the bit start index
	 */
	@Override
	public int getBitStartIndex(final int bitIndex) {
		// For example, with analyzers of 10 and 20 bytes, bit 100 becomes bit 20 of the second
		// analyzer (100 - 80).
		int bitNum = bitIndex;
		for (int i = 0; i < mNumAnalyzers; i++) {
			if (bitNum < this.mSampleAnalyzers[i].getNumBytes() * 8) {
				return this.mSampleAnalyzers[i].getBitStartIndex(bitNum);
			} else {
				bitNum -= this.mSampleAnalyzers[i].getNumBytes() * 8;
			}
		}
		return -1;
	}
	
	/**
	 * Get the end index for a bit.
	 * @param bitIndex
	 * @return the bit end index
	 */
	@Override
	public int getBitEndIndex(final int bitIndex) {
		int bitNum = bitIndex;
		for (int i = 0; i < mNumAnalyzers; i++) {
			if (bitNum < this.mSampleAnalyzers[i].getNumBytes() * 8) {
				return this.mSampleAnalyzers[i].getBitEndIndex(bitNum);
			} else {
				bitNum -= this.mSampleAnalyzers[i].getNumBytes() * 8;
			}
		}
		return -1;
	}

	/**
	 * @param sampleIndex the index in the sample data of the bit to change.
	 * @param value the value of the bit to have if possible.
	 * @return the position after the reanalysis or -1 if nothing was changed.
	 */
	@Override
	public int setBitValue(final int sampleIndex, final int value, final int maxErrors, final int maxWarnings,  final boolean printMessages) {
		int analyzerNumber = getAnalyzerNumber(sampleIndex);
		if (analyzerNumber != -1) {
			// The sub analyzer never prints here. reanalyze prints if asked.
			int pos = this.mSampleAnalyzers[analyzerNumber].setBitValue(sampleIndex, value, maxErrors, maxWarnings, false);
			
			return reanalyze(analyzerNumber, pos, maxErrors, maxWarnings, printMessages);
		}
		
		return -1;
	}
	
	/**
	 * Clears the wave/bit at the sampleIndex given.
	 *
	 * @param sampleIndex
	 * @return the position after the reanalysis or -1 if nothing was cleared.
	 */
	@Override
	public int clear(final int sampleIndex, final int maxErrors, final int maxWarnings,  final boolean printMessages) {
		int analyzerNumber = getAnalyzerNumber(sampleIndex);
		if (analyzerNumber != -1) {
			int pos = this.mSampleAnalyzers[analyzerNumber].clear(sampleIndex, maxErrors,  maxWarnings, false);
			
			return reanalyze(analyzerNumber, pos, maxErrors, maxWarnings, printMessages);
		}
		
		return -1;
	}
	
	/**
	 * Redoes the analyzer that covers the given sample index, and the later ones.
	 * 
	 * @param index the index in the sample data, or -1 for nothing to redo
	 * @param maxErrors
	 * @param maxWarnings
	 * @param printMessages
	 */
	private void reanalyze(int index, final int maxErrors, final int maxWarnings,  final boolean printMessages) {
		// -1 from undo or redo means the sample did not change.
		if (index == -1) {
			return;
		}
		// Re-runs the owning analyzer from its recorded start, then the later files are
		// redetected.
		final int number = getAnalyzerNumber(index);
		final int start = mStarts[number];
		final SampleAnalyzer analyzer = mSampleAnalyzers[number]; 
		final int pos = analyzer.analyze(start, maxErrors, maxWarnings, printMessages);
		reanalyze(number, pos, maxErrors, maxWarnings, printMessages);
	}
	
	/**
	 * Having regenerated the one analyzer it might be the last, or it might affect how later analyzers operate
	 * so we bruteforce and redetect all the later files if any.
	 * @param number
	 * @param pos
	 * @param maxErrors
	 * @param maxWarnings
	 * @param printMessages
	 */
	private int reanalyze(int number, int pos, final int maxErrors, final int maxWarnings,  final boolean printMessages) {
		// A pos of -1 means nothing changed, so later analyzers are kept as they are.
		if (pos != -1) {
			final SampleAnalyzer sa = mSampleAnalyzers[number];
			if (printMessages) {
				sa.printMessages();
			}
			// remove analyzers from number+1 up to mNumAnalyzers
			int j = number + 1;
			while (j < mNumAnalyzers) {
				// Later analyzers are cleaned up and their slots nulled before analyzeFrom reuses
				// them.
				mSampleAnalyzers[j].cleanUp();
				mSampleAnalyzers[j++] = null;
			}
			// set mNumAnalyzers to number+1
			mNumAnalyzers  = number + 1;
			// then add new analyzer going from pos
			pos += this.mSample.getSamplesPerSecond() * this.mMinSecondsGap;
			// Appends after analyzer number, rewrites the end sentinel and notifies listeners.
			return analyzeFrom(pos, this.mSample.numSamples(), maxErrors, maxWarnings, printMessages);
		}
		return -1;		
	}
	
	/**
	 * Tries to reverse a change to the samples.
	 */
	@Override
	public int undo(final int maxErrors, final int maxWarnings,  final boolean printMessages) {
		// The index from the sample is returned even when it is -1.
		int index = mSample.undo();
		reanalyze(index, maxErrors, maxWarnings, printMessages);
		return index;
	}
	
	/**
	 * Tries to reverse an undo.
	 */
	@Override
	public int redo(final int maxErrors, final int maxWarnings,  final boolean printMessages) { 
		int index = mSample.redo();
		reanalyze(index, maxErrors, maxWarnings, printMessages);
		return index;
	}

	/**
	 * 
	 * @param sampleIndex index of the sample data
	 * @return a textual representation of the bits that make up
	 * the byte or null if there is no such representation.
	 */
	@Override
	public String getByteValue(final int sampleIndex) {
		final SampleAnalyzer sa = getAnalyzer(sampleIndex);
		if (sa != null) {
			return sa.getByteValue(sampleIndex);
		}
		
		return null;
	}

	/**
	 * @return the byte array; only supported when there is a single analyzer.
	 */
	@Override
	public byte[] getBytes() {
		// Works only with exactly one analyzer. It throws when there are none or several.
		if (mNumAnalyzers == 1) {
			return this.mSampleAnalyzers[0].getBytes();
		}
		throw new IllegalArgumentException("Not implemented");
	}

	/**
	 * Gets the byte number from the sample indicated by sampleIndex
	 *  
	 * @param sampleIndex the index within the sample array
	 * @return the byte number that this index is part of
	 */
	@Override
	public int getByteNumber(final int sampleIndex) {
		// The byte number is local to that analyzer. The two-argument form adds the bytes of
		// earlier analyzers.
		final SampleAnalyzer sa = getAnalyzer(sampleIndex);
		if (sa != null) {
			return sa.getByteNumber(sampleIndex);
		}
		return -1;
	}

	/**
	 * Gets the byte number from the sample indicated by sampleIndex
	 *  
	 * @param sampleIndex the index within the sample array
	 * @param result receives the byte number that this index is part of
	 */
	@Override
	public void getByteNumber(final int sampleIndex, final int [] result) {
		// The same walk as getBitNumber, counting whole bytes instead of bits.
		int numBytes = 0;
		for (int i = 0; i < mNumAnalyzers; i++) {
			if (sampleIndex >= this.mSampleAnalyzers[i].getFirstBitStartIndex() &&
				sampleIndex <= this.mSampleAnalyzers[i].getLastBitEndIndex()) {
				
				this.mSampleAnalyzers[i].getByteNumber(sampleIndex, result);
				result[0] += numBytes;
				return;
			} else {
				numBytes += mSampleAnalyzers[i].getNumBytes();
			}
		}
	}
	
	/**
	 * @param bytePosition a position within the array of bytes determined so far
	 * @return a byte value
	 */
	@Override
	public int getByte(final int bytePosition) {
		// For example, with analyzers of 10 and 20 bytes, position 15 is byte 5 of the second one.
		int pos = bytePosition;
		for (int i = 0; i < mNumAnalyzers; i++) {
			if (pos < this.mSampleAnalyzers[i].getNumBytes()) {
				return this.mSampleAnalyzers[i].getByte(pos);
			} else {
				pos -= this.mSampleAnalyzers[i].getNumBytes();
			}			
		}
		return -1;
	}
	
	/**
	 * 
	 * @return the total number of bytes of all analyzers.
	 */
	@Override
	public int getNumBytes() {
		int total = 0;
		for (int i = 0; i < mNumAnalyzers; i++) {
			total += mSampleAnalyzers[i].getNumBytes();
		}
		return total;		
	}	
	
	/**
	 * Get the start index for a byte.
	 * @param bytePosition
	 * @return the start index
	 */
	@Override
	public int getByteStartIndex(final int bytePosition) {
		int pos = bytePosition;
		for (int i = 0; i < mNumAnalyzers; i++) {
			if (pos < this.mSampleAnalyzers[i].getNumBytes()) {
				return this.mSampleAnalyzers[i].getByteStartIndex(pos);
			} else {
				pos -= this.mSampleAnalyzers[i].getNumBytes();
			}			
		}
		return -1;
	}	
	
	/**
	 * @param sampleIndex index in the sample file.
	 * @return the noise threshold value for that index.
	 */
	@Override
	public int getNoiseThreshold(final int sampleIndex) {
		if (mNumAnalyzers > 0) {
			// An index outside every range falls back to analyzer 0. The index is made relative to
			// that analyzer's start and clamped at 0. For example, with starts {0, 50000}, index
			// 60000 becomes 10000 in analyzer 1.
			final int analyzerNumber = Math.max(0, getAnalyzerNumber(sampleIndex));
			return this.mSampleAnalyzers[analyzerNumber].getNoiseThreshold(Math.max(0, sampleIndex - mStarts[analyzerNumber]));
		}
		return -1;
	}

	/**
	 * @return the bit index of the first detected bit, that is the position in 
	 * the sample array of the first value from which a wave was formed.
	 */
	@Override
	public int getFirstBitStartIndex() {
		if (mNumAnalyzers > 0) {
			return this.mSampleAnalyzers[0].getFirstBitStartIndex();
		}
		return -1;
	}

	/**
	 * @return the bit end index that is the end in the sample data of the last
	 * bit that formed a wave.
	 */
	@Override
	public int getLastBitEndIndex() {
		if (mNumAnalyzers > 0) {
			// The last analyzer holds the latest bits because analyzers are stored in sample
			// order.
			return this.mSampleAnalyzers[mNumAnalyzers - 1].getLastBitEndIndex();
		}
		return -1;
	}

	/**
	 * Not supported by this analyzer.
	 * 
	 * @param position the position the warning should be tied to
	 * @param message the warning message itself
	 */
	@Override
	public void warning(final int position, final String message) {
		throw new IllegalArgumentException("Not implemented");
	}

	/**
	 * @return the number of messages in the list
	 */
	@Override
	public int numMessages() {
		return numWarnings() + numErrors();
	}

	/**
	 * @return the number of warnings in the list
	 */
	@Override
	public int numWarnings() {
		int result = 0;
		for (int i = 0; i < mNumAnalyzers; i++) {
			result += this.mSampleAnalyzers[i].numWarnings();
		}
		return result;
	}

	/**
	 * Not supported by this analyzer.
	 * 
	 * @param position the position the error should be tied to
	 * @param message the error message itself
	 */
	@Override
	public void error(final int position, final String message) {
		throw new IllegalArgumentException("Not implemented");
	}

	/**
	 * Not supported by this analyzer.
	 *
	 * @param sampleIndex the index in the sample after which messages would be removed.
	 */
	@Override
	public void clearMessages(final int sampleIndex) {
		throw new IllegalArgumentException("Not implemented");
	}
	
	/**
	 * @return the number of errors in the list
	 */
	@Override
	public int numErrors() {
		int result = 0;
		for (int i = 0; i < mNumAnalyzers; i++) {
			result += this.mSampleAnalyzers[i].numErrors();
		}
		return result;
	}
	
	/**
	 * @param messageNumber the index within the messages list
	 * @return the message index indicated by messageNumber.
	 */
	@Override
	public int getMessageIndex(final int messageNumber) {
		// Messages are numbered consecutively across analyzers, in analyzer order.
		int num = messageNumber;
		for (int i = 0; i < mNumAnalyzers; i++) {
			final int msgs = this.mSampleAnalyzers[i].numMessages();
			if (num < msgs) {
				return this.mSampleAnalyzers[i].getMessageIndex(num);
			} else {
				num -= msgs;
			}
		}
		return -1;
	}

	/**
	 * @param messageNumber the index within the messages list
	 * @return true if the message indicated by messageNumber is an error.
	 */
	@Override
	public boolean isMessageError(final int messageNumber) {
		int num = messageNumber;
		for (int i = 0; i < mNumAnalyzers; i++) {
			final int msgs = this.mSampleAnalyzers[i].numMessages();
			if (num < msgs) {
				return this.mSampleAnalyzers[i].isMessageError(num);
			} else {
				num -= msgs;
			}
		}
		return false;
	}

	/**
	 * Print the errors and or warnings of all analyzers.
	 */
	@Override
	public void printMessages() {
		for (int i = 0; i < mNumAnalyzers; i++) {
			this.mSampleAnalyzers[i].printMessages();
		}
	}

	/**
	 * Return the array of messages of all analyzers.
	 * 
	 * @return the array of messages
	 */
	@Override
	public Message[] getMessages() {
		// The array is sized from the counts, so each analyzer's getMessages must return exactly
		// numErrors() + numWarnings() entries for the copies to fit and fill it.
		final int total = numErrors() + numWarnings();
		final Message[] result = new Message[total];
		int pos = 0; 
		for (int i = 0; i < mNumAnalyzers; i++) {
			final Message[] mess = this.mSampleAnalyzers[i].getMessages();
			if (mess.length > 0) {
				System.arraycopy(mess, 0, result, pos, mess.length);
				pos += mess.length;
			}
		}
		return result;
	}

	/** Clean up references etc. */
	@Override
	public void cleanUp() {
		for (int i = 0; i < mNumAnalyzers; i++) {
			this.mSampleAnalyzers[i].cleanUp();
			this.mSampleAnalyzers[i] = null;
		}
		// After this, mSampleAnalyzers is null and this object cannot analyze again.
		this.mSampleAnalyzers = null;
	}

	/** Add a listener. **/
	@Override
	public void addAnalysisListener(AnalysisListener l) {
		this.mListeners.add(l);
	}
	
	/** Inform all listeners. **/
	private void fireAnalysisComplete() {
		Iterator i = this.mListeners.iterator();
		while (i.hasNext()) {
			AnalysisListener listener = (AnalysisListener)i.next();
			// Each listener gets its own event, with the source id left at 0.
			listener.analysisComplete(new AnalysisEvent(this));
		}
	}
	
	/**
	 * Gets the analyzer.
	 *
	 * @param analyzerNumber
	 * @return the SA
	 */
	public SampleAnalyzer getSampleAnalyzer(int analyzerNumber) {
		// Numbers at or beyond the count give null.
		if (analyzerNumber < mNumAnalyzers) {
			return mSampleAnalyzers[analyzerNumber];
		}
		return null;
	}
	
	/**
	 * 
	 * @return the number of sample analyzers in use.
	 */
	public int numAnalyzers() {
		return this.mNumAnalyzers;
	}

	@Override
	public void debugWaveMessage(final int index, final String message) {
		throw new IllegalArgumentException("Not implemented: debugWaveMessage");
	}

	@Override
	public void debugBitMessage(final int index, final String message) {
		throw new IllegalArgumentException("Not implemented: debugBitMessage");
	}

	@Override
	public void debugByteMessage(final int index, final String message) {
		throw new IllegalArgumentException("Not implemented: debugByteMessage");
	}

	@Override
	public void debugMessage(final String message, final boolean stack) {
		throw new IllegalArgumentException("Not implemented: debugMessage");
	}
	
	/**
	 * Returning false keeps callers from sending debug messages here, which would throw.
	 */
	@Override
	final public boolean debuggingWave(final int index) {
		// The Multi SA does not support debugging.
		return false;
	}

	@Override
	final public boolean debuggingBit(final int index) {
		// The Multi SA does not support debugging.
		return false;
	}

	@Override
	final public boolean debuggingByte(final int index) {
		// The Multi SA does not support debugging.
		return false;
	}
}
