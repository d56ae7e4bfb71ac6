/*
 * Finds individual waves in a signed sample stream with a per-sample state machine:
 * identifyNextWave takes each sample index and value and returns the index to feed next. Samples
 * whose magnitude exceeds the noise threshold move the state between OUTSIDE, a first positive or
 * negative half, and a second negative half; quiet stretches and sign changes close a wave, whose
 * start and end are then clamped to plausible lengths. setWave passes waves whose length lies
 * between the minimum and maximum to the WaveProcessor, which may return a later index to jump to,
 * and records them for statistics and getWaveValue. A drop-out mode halves the threshold until a
 * chosen sample.
 */
package nordezo.impl;

import nordezo.Sample;
import nordezo.SampleAnalyzer;
import nordezo.WaveIdentifier;
import nordezo.WaveProcessor;

import util.BlockSequence;

public class SineWaveIdentifier implements WaveIdentifier {

	// instance variables
	private Sample mSample;
	private SampleAnalyzer mSampleAnalyzer;
	private WaveProcessor mWaveProcessor;
	private BlockSequence mWaveData;
	
	private int mNoiseThreshold;
	private int mCurrentNoiseThreshold;
	
	/**
	 * Lengths and thresholds in samples at the base rate; the constructor scales them by the
	 * sample's rate multiplier.
	 */
	private int mCrossThreshold = 4;
	private int mMinWaveLength = 6;
	private int mMaxWaveLength = 18;
	private int mActualMinWaveLength;
	private int mActualMaxWaveLength;
	private int mTotalWaveLength;
	private int mTotalWaves;
	
	private int mNormalWaveLength = 13;
	private int mNormalGap =50;

	private int mLastNonOutside = -1;

	private static final int OUTSIDE = 0;
	/**
	 * UP_FIRST and DOWN_FIRST mean the wave's first half was positive or negative; DOWN_SECOND is
	 * the negative half after a positive one.
	 */
	private static final int UP_FIRST = 1;
	private static final int DOWN_FIRST = 2;
	private static final int DOWN_SECOND = 4;  

	private int mWaveState;
	/**
	 * Largest magnitude seen in the current wave.
	 */
	private int mWaveAmplitude;
	private int mWaveStart;
	private int mWaveEnd;
	/**
	 * Sample where the signal first left the positive half, going quiet or negative; -1 when none
	 * is pending.
	 */
	private int mCrossoverStart;
	private int mCrossover2Start;  // Used for getting back to OUTSIDE quicker
	/**
	 * Only one blip may be skipped per half wave; set once one has been ignored.
	 */
	private boolean mIgnoredBlip;
	
	
	/**
	 * While not -1, the halved drop-out threshold is active and this value comes back when sample
	 * mRestoreNoiseIndex is processed.
	 */
	private int mRestoreNoiseThreshold = -1;
	private int mRestoreNoiseIndex = -1;

	private static final int BLOCK_SIZE = 48*1024;
	
	public SineWaveIdentifier(Sample sample, SampleAnalyzer sampleAnalyzer, int noiseThreshold, int maxWaveLength, WaveProcessor waveProcessor) {
		mSample = sample;
		mSampleAnalyzer = sampleAnalyzer;
		mWaveProcessor = waveProcessor;
		
        double multiplier = mSample.getRateMultiplier();

        // Compound assignment truncates back to int: with multiplier 1.5 the minimum length 6
        // becomes 9.
        mMinWaveLength *= multiplier; 
		mMaxWaveLength = (int) (maxWaveLength*multiplier); 

		mCrossThreshold *= multiplier;
		
		mNormalGap *= multiplier;
		mNormalWaveLength *= multiplier;

        int bytesToShift = mSample.getBytesPerSample()-1;

        // scale the 8-bit threshold up to the sample width
        mNoiseThreshold = noiseThreshold;
        // For example threshold 10 with 2-byte samples shifts by 8 bits to 2560.
        mNoiseThreshold <<= bytesToShift*8;
		
		mWaveData = new BlockSequence(BLOCK_SIZE);
	}
	
	public void initialize() {
		// reinitialise
		mWaveData.initialize();

		// actual highest, lowest and average wave lengths
		mActualMinWaveLength = 999999;
		mActualMaxWaveLength = 0;
		mTotalWaveLength = 0;
		mTotalWaves = 0;
		
		mRestoreNoiseThreshold = -1;
		mRestoreNoiseIndex = -1;
		
		mWaveState = OUTSIDE;
		mWaveAmplitude = 0;
		mWaveStart = -1;
		mWaveEnd = -1;
		mCrossoverStart = -1;
		mIgnoredBlip = false;
		
		mCurrentNoiseThreshold = mNoiseThreshold; 
	}

	public int identifyNextWave(int sampleIndex, int value) {
		boolean debugMessage = mSampleAnalyzer.debuggingWave(sampleIndex);
		
		// The full threshold is restored only when exactly this index is processed.
		if (sampleIndex == mRestoreNoiseIndex) {
			mCurrentNoiseThreshold = mRestoreNoiseThreshold;
			mRestoreNoiseThreshold = -1;
		}
		
		switch (mWaveState) {
			case OUTSIDE: 
				if(debugMessage) mSampleAnalyzer.debugWaveMessage(sampleIndex, "OUTSIDE (" + value + "); Noise threshold = " + mCurrentNoiseThreshold);
				if (value > mCurrentNoiseThreshold) {
					// If the previous sample already had this sign, the wave is taken to start one
					// sample earlier.
					if (sampleIndex > 0 && mSample.getSampleValue(sampleIndex-1) > 0) mWaveStart = sampleIndex-1;
					else mWaveStart = sampleIndex;
					mWaveAmplitude = value;
					mWaveState = UP_FIRST;
				} 
				else if (-value > mCurrentNoiseThreshold) {
					if (sampleIndex > 0 && mSample.getSampleValue(sampleIndex-1) < 0) mWaveStart = sampleIndex-1;
					else mWaveStart = sampleIndex;
					mWaveAmplitude = -value;
					mWaveState = DOWN_FIRST;
				} else {
					if(mLastNonOutside != -1 && (sampleIndex-mLastNonOutside) > (mNormalGap * 10)) {
						return mWaveProcessor.processWave(sampleIndex, sampleIndex, 0, 0, 0, sampleIndex);
					}
				}
				mCrossoverStart = -1;
				mIgnoredBlip = false;
				break;
			case UP_FIRST: 
				if(debugMessage) mSampleAnalyzer.debugWaveMessage(sampleIndex, "UP_FIRST (" + value + ")");
				if (value > mCurrentNoiseThreshold) {
					// Positive again after a quiet gap longer than half the crossover threshold
					// counts as a finished wave ending here, its start clamped to at most half the
					// maximum length back.
					if (mCrossoverStart != -1 && (sampleIndex-mCrossoverStart) > (mCrossThreshold/2)) {
						if ((sampleIndex-mWaveStart) > (mMaxWaveLength/2)) mWaveStart = sampleIndex-mMaxWaveLength/2;
						mWaveEnd = sampleIndex;
						int newIndex = setWave(sampleIndex);
						// When the processor keeps the index, this positive sample begins the next
						// wave; otherwise processing jumps to its index from OUTSIDE.
						if (newIndex == sampleIndex) {
							mIgnoredBlip = false;
							mWaveStart = sampleIndex;
							mWaveAmplitude = value;						
						} else {
							sampleIndex = newIndex;
							mWaveState = OUTSIDE;
						}
					} 
					if (value > mWaveAmplitude) mWaveAmplitude = value;
					mCrossoverStart = -1;
				} 
				else if (-value > mCurrentNoiseThreshold) {
					// Going straight negative keeps the wave open as its second half, with
					// mCrossoverStart marking where the positive half ended.
					if ((sampleIndex-mWaveStart) > (mMaxWaveLength/2)) mWaveStart = sampleIndex-mMaxWaveLength/2;
					mWaveState = DOWN_SECOND;
					if (mCrossoverStart == -1) mCrossoverStart = sampleIndex;
					mCrossover2Start = -1;
					mIgnoredBlip = false;
					if (-value > mWaveAmplitude) mWaveAmplitude = -value;
				} 
				else if (mCrossoverStart == -1) mCrossoverStart = sampleIndex;
				else if ((sampleIndex-mCrossoverStart) > mCrossThreshold) {
					// Quiet for more than mCrossThreshold closes the wave: at the base rate the
					// first quiet sample s sets the crossover and the wave closes at s+5. A start
					// further back than the crossover plus half the maximum length is pulled in to
					// that distance.
					if(debugMessage) mSampleAnalyzer.debugWaveMessage(sampleIndex, "Crossover threshold exceeded; wave size = " + (sampleIndex-mWaveStart) + " half wave = " + mMaxWaveLength/2 + " plus crossover=" + ((sampleIndex-mCrossoverStart)+mMaxWaveLength/2));
					if ((sampleIndex-mWaveStart) > ((sampleIndex-mCrossoverStart)+mMaxWaveLength/2)) {
						mWaveStart = mCrossoverStart-mMaxWaveLength/2;
					} 
					mWaveEnd = sampleIndex;
					sampleIndex = setWave(sampleIndex);
					mWaveState = OUTSIDE;
				}
				break;  
			case DOWN_FIRST:
				if(debugMessage) mSampleAnalyzer.debugWaveMessage(sampleIndex, "DOWN_FIRST (" + value + ") crossover=" + (mCrossoverStart == -1 ? -1 : sampleIndex-mCrossoverStart));
				if (-value > mCurrentNoiseThreshold) {
					if (-value > mWaveAmplitude) mWaveAmplitude = -value;
					mCrossoverStart = -1;
				} 
				else if (sampleIndex < (mSample.numSamples()-1) && (sampleIndex-mWaveStart) < mMaxWaveLength/2 && mSample.getSampleValue(sampleIndex+1) < 0 && mIgnoredBlip == false) {
					// A single quiet sample followed by another negative one, early in the wave,
					// is skipped once as a blip instead of ending the half.
					if(debugMessage) mSampleAnalyzer.debugWaveMessage(sampleIndex, "    Ignoring blip.");
					mIgnoredBlip = true;
				} 
				else if (value > mCurrentNoiseThreshold) {
					// This positive sample then restarts detection as UP_FIRST.
					if ((sampleIndex-mWaveStart) < (mMinWaveLength/2)) {  // not big enough to be a wave
						mWaveState = UP_FIRST;
						mWaveStart = sampleIndex;
						mCrossoverStart = -1;
						mWaveAmplitude = value;
					} 
					else {
						// Only a negative half was seen, so the start is moved back to estimate
						// the full wave: with maximum 18, start 100, positive at 107 and the
						// previous wave ending at 60, before 91, the start becomes 91 and the
						// length 16.
						if ((sampleIndex-mWaveStart) > mMaxWaveLength) mWaveStart = sampleIndex-mMaxWaveLength;
						else if ((sampleIndex-mWaveStart) >= (mMinWaveLength/2)) {
							if (mWaveEnd < (mWaveStart-mMaxWaveLength/2)) {
								if ((sampleIndex-mWaveStart) < (mMaxWaveLength/2)) mWaveStart -= mMaxWaveLength/2;
								else mWaveStart = sampleIndex-mMaxWaveLength;
							} else {
								// When the previous wave ended within the maximum length, waves
								// are treated as back to back and this one starts at that end.
								if ((sampleIndex-mWaveEnd) < mMaxWaveLength) {
									mWaveStart = mWaveEnd;
								} else {
									mWaveStart = sampleIndex-mMaxWaveLength;
								}
							}
						}
						// assume that this is the start of the next wave as well.
						mWaveEnd = sampleIndex;
						int newIndex = setWave(sampleIndex); 
						if (newIndex == sampleIndex) {
							mWaveStart = sampleIndex;
							mWaveAmplitude = value;
							mWaveState = UP_FIRST;
							mCrossoverStart = -1;
						} else {
							mWaveState = OUTSIDE;
							sampleIndex = newIndex;
						}
					}
					mIgnoredBlip = false;
				} else {
					// Quiet after the negative half: the same start estimate applies, but the wave
					// ends here and detection returns to OUTSIDE.
					if ((sampleIndex-mWaveStart) > mMaxWaveLength) mWaveStart = sampleIndex-mMaxWaveLength;
					else if ((sampleIndex-mWaveStart) >= (mMinWaveLength/2)) {
						if (mWaveEnd < (mWaveStart-mMaxWaveLength/2)) {
							if ((sampleIndex-mWaveStart) < (mMaxWaveLength/2)) mWaveStart -= mMaxWaveLength/2;
							else mWaveStart = sampleIndex-mMaxWaveLength;
						} else {
							if ((sampleIndex-mWaveEnd) < mMaxWaveLength) {
								mWaveStart = mWaveEnd;
							} else {
								mWaveStart = sampleIndex-mMaxWaveLength;
							}
						}
					}
					mWaveEnd = sampleIndex;
					sampleIndex = setWave(sampleIndex); 
					mWaveState = OUTSIDE;
				}
				break;
		case DOWN_SECOND:
				if(debugMessage) mSampleAnalyzer.debugWaveMessage(sampleIndex, "DOWN_SECOND (" + value + ")");

				// Negative samples extend the second half only until half the maximum length has
				// passed since the crossover.
				if (-value > mCurrentNoiseThreshold && (sampleIndex-mCrossoverStart) < (mMaxWaveLength/2)) { 
					if (-value > mWaveAmplitude) mWaveAmplitude = -value;
				} 
				else if (value > mCurrentNoiseThreshold) {
					if ((sampleIndex-mCrossoverStart) < (mMaxWaveLength/2) && sampleIndex < (mSample.numSamples()-1) && mSample.getSampleValue(sampleIndex+1) < 0 && mIgnoredBlip == false) {
						if(debugMessage) mSampleAnalyzer.debugWaveMessage(sampleIndex, "    Ignoring blip.");
						mIgnoredBlip = true;
					} else {
						// An over-long wave is capped by moving its end to start plus the maximum.
						if ((sampleIndex-mWaveStart) > mMaxWaveLength) mWaveEnd = mWaveStart+mMaxWaveLength;
						else mWaveEnd = sampleIndex;
						int newIndex = setWave(sampleIndex);
						if (newIndex == sampleIndex) {
							mIgnoredBlip = false;
							if (value > mCurrentNoiseThreshold) {
								mWaveStart = sampleIndex;
								mWaveAmplitude = value;
								mWaveState = UP_FIRST;
								mCrossoverStart = -1;
							} 
							else if (-value > mCurrentNoiseThreshold) {
								mWaveStart = sampleIndex;
								mWaveAmplitude = -value;
								mWaveState = DOWN_FIRST;
								mCrossoverStart = -1;
							} else mWaveState = OUTSIDE;
						} else {
							mWaveState = OUTSIDE;
							sampleIndex = newIndex;
						}
					}
				}
				else if (mCrossover2Start == -1) mCrossover2Start = sampleIndex;
				else if ((sampleIndex-mCrossover2Start) > (mCrossThreshold/2) || (sampleIndex-mCrossoverStart) >= (mMaxWaveLength/2)) {
					// A quiet gap longer than half the crossover threshold, or half the maximum
					// length since the crossover, closes the wave.
					if ((sampleIndex-mWaveStart) > mMaxWaveLength) mWaveEnd = mWaveStart+mMaxWaveLength;
					else mWaveEnd = sampleIndex;
					sampleIndex = setWave(sampleIndex); 
					mWaveState = OUTSIDE;
				}
				break; 
		}
		// One past the current sample, or past the index returned by the processor when a wave
		// made it jump.
		return sampleIndex+1;
	}

	public void completeProcessing() {
		// Final processing
		int endIndex = mSample.numSamples();
		// A synthetic wave placed past the data, starting at twice the sample count with amplitude
		// 1 and the minimum length, gives the processor one wave after the last real one.
		mWaveProcessor.processWave(endIndex*2, endIndex*2+mMinWaveLength, 1, mMinWaveLength, mMaxWaveLength, endIndex-1);
	}
	
	/**
	 * Returns the processor's index for accepted waves, or sampleIndex unchanged when the length
	 * falls outside mMinWaveLength..mMaxWaveLength; a negative start is clamped to 0 first.
	 */
	private int setWave(int sampleIndex) {
		int result = sampleIndex;
		if (mWaveStart < 0) mWaveStart = 0;
		int waveLength = mWaveEnd-mWaveStart;
		if (waveLength >= mMinWaveLength && waveLength <= mMaxWaveLength) {
			if(mSampleAnalyzer.debuggingBit(sampleIndex)) mSampleAnalyzer.debugBitMessage(sampleIndex, "Setting wave at " + mWaveStart + " length " + waveLength + " amplitude " + mWaveAmplitude);
			setWaveData(mWaveStart, mWaveEnd, mWaveAmplitude); 
			result = mWaveProcessor.processWave(mWaveStart, mWaveEnd, mWaveAmplitude, mMinWaveLength, mMaxWaveLength, sampleIndex);
			if (waveLength < mActualMinWaveLength) mActualMinWaveLength = waveLength;
			if (waveLength > mActualMaxWaveLength) mActualMaxWaveLength = waveLength;
			mTotalWaveLength += waveLength;
			mTotalWaves++;
		} 
		else {
			if(mSampleAnalyzer.debuggingBit(sampleIndex)) mSampleAnalyzer.debugBitMessage(sampleIndex, "Ignoring wave length " + waveLength + " as too big/small");
		}
		return result;
	}

	private void setWaveData(int waveStart, int waveEnd, int waveAmplitude) {
		mWaveData.addBlock(waveStart, waveEnd, waveAmplitude);
	}
	
	/**
	 * True while the halved threshold is active, and afterwards while the current wave starts at
	 * or before the restore index.
	 */
	public boolean processingDropOut() {
		boolean result = true;
		if (mRestoreNoiseThreshold == -1) {
			if (mWaveStart > mRestoreNoiseIndex) result = false;
		} 
		return result;
	}

	public void startProcessingDropOut(int restoreIndex) {
		mRestoreNoiseThreshold = mCurrentNoiseThreshold;
		mRestoreNoiseIndex = restoreIndex;
		// For example 2560 becomes 1280 until the restore index.
		mCurrentNoiseThreshold = mCurrentNoiseThreshold/2;
	}
	
	public int getActualMinWaveLength() {
		return mActualMinWaveLength;
	}

	public int getActualMaxWaveLength() {
		return mActualMaxWaveLength;
	}
	
	/**
	 * Integer average of accepted wave lengths, or -1 before any wave.
	 */
	public int getAverageWaveLength() {
		if (mTotalWaves == 0) return -1;
		else return (mTotalWaveLength/mTotalWaves);
	}

	public int getNoiseThreshold() {
		return mNoiseThreshold;
	}

	public int getWaveValue(int index) {
		return mWaveData.getValue(index);
	}
	
	public int getFitValue(int index) {
		return 0;
	}
	
	public void cleanUp() {
		mWaveData = null;
		mSample = null;
		mWaveProcessor = null;
	}
}
