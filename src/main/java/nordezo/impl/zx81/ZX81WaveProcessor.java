package nordezo.impl.zx81;

import nordezo.BitProcessor;
import nordezo.Sample;
import nordezo.SampleAnalyzer;
import nordezo.WaveIdentifier;
import nordezo.WaveProcessor;

// Wave processor for ZX81 tapes, where each bit is stored as a group of peaks (around four peaks for a 0, nine for a 1),
// with the groups separated by gaps.
public class ZX81WaveProcessor implements WaveProcessor {

	private SampleAnalyzer mSampleAnalyzer;
	private Sample mSample;
	private WaveIdentifier mWaveIdentifier;
	private BitProcessor mBitProcessor;
	private int mMinGroupGap;
	private int mMaxGroupGap;
	private int mActualMinGroupGap;
	private int mActualMaxGroupGap;

	private int mActualMinZeroLength;
	private int mActualMaxZeroLength;
	private int mActualMinOneLength;
	private int mActualMaxOneLength;
	// A group of up to eight peaks is a zero and a group of nine peaks is a one.  Peaks too close to the end of the previous group
	// are treated as noise.

	private int mGroupStart = 0;
	private int mWaveCount = 0;
	private int mGroupEnd = 0;
	private int mLastGroupEnd = 0;
	private int mLastGroupStart = 0;
	private int mFourthGroupEnd = 0;
	private int mIgnoredPeaks = 0;
	private int mIgnoredEnd = 0;         // The last peak position of the last ignored peak
    private int mTotalWaveCount;
    private int mTotalWaveAmplitude;
	
	public ZX81WaveProcessor(Sample sample, SampleAnalyzer analyzer, int minGroupGap, int maxGroupGap, BitProcessor bitProcessor) {
	    mSample = sample;
	    mSampleAnalyzer = analyzer;
	    mBitProcessor = bitProcessor;
	    double rateMultiplier = mSample.getRateMultiplier();  // accounts for possibly processing at a lower data rate
	    // Gaps are scaled to the processing rate, and the cast truncates toward zero.
	    mMinGroupGap = (int)(minGroupGap * rateMultiplier);   // Minimum gap between groups
	    mMaxGroupGap = (int)(maxGroupGap * rateMultiplier);   // Maximum gap between groups
	}
	
	
	@Override
	public void setWaveIdentifier(WaveIdentifier waveIdentifier) {
	    mWaveIdentifier = waveIdentifier;	
	}

	@Override
	public void initialize() {
        // Running minimums start high and maximums start low, so the first observed value replaces
        // both.
        mActualMinGroupGap = mMaxGroupGap;
        mActualMaxGroupGap = mMinGroupGap;
        mActualMinZeroLength = 999999;
        mActualMaxZeroLength = 0;
        mActualMinOneLength = 999999;
        mActualMaxOneLength = 0;
        mWaveCount = 0;
        mGroupStart = 0;
        mGroupEnd = 0;
        mLastGroupEnd = 0;
        mLastGroupStart = 0;
        mFourthGroupEnd = 0;
        mIgnoredPeaks = 0;
        mIgnoredEnd = 0;         // The last peak position of the last ignored peak
        mTotalWaveAmplitude = 0;
        mTotalWaveCount = 0;
	}

	@Override
	public int processWave(int waveStart, int waveEnd, int amplitude, int minLength, int maxLength, int currentPos) {
		boolean debugBit = mSampleAnalyzer.debuggingBit(waveStart);
		switch (mWaveCount) {   // set to the number of previous waves meeting requirements
		case 0:
			if (mGroupEnd != 0 && waveStart - mGroupEnd < mMinGroupGap) {
			    // We think this wave constitutes noise
				checkIgnored(waveStart, waveEnd, amplitude, "E");
				// Ignore wave as too close to last wave
				if (debugBit) {
					mSampleAnalyzer.debugBitMessage(waveStart, "Ignoring peak at " + waveStart + " distance from last = " + (waveStart - mGroupEnd) + 
						" Total ignored = " + mIgnoredPeaks);
				}
				break;
			}
			if (debugBit) {
				mSampleAnalyzer.debugBitMessage(waveStart, "Adding peak 1 at " + waveStart + " distance from last = " + (waveStart - mGroupEnd));
			}
			// A wave that starts before the previous group ends only prints a stack trace, and
			// processing continues.
			if (waveStart - mGroupEnd < 0) {
				new Exception().printStackTrace();
			}
			// We won't report large gaps if at end of file as these occur intentionally - each file has a large gap before the next file if multiple files
			if (mGroupEnd != 0 && waveStart < mSample.numSamples() && waveStart - mGroupEnd > mMaxGroupGap) {
				mSampleAnalyzer.warning(waveStart, "Maximum group gap (" + mMaxGroupGap + ") exceeded: " + (waveStart - mGroupEnd) + " group end at " + mGroupEnd);
			}
			mGroupStart = waveStart;
			mGroupEnd = waveEnd;
			mTotalWaveAmplitude += amplitude;
			mWaveCount++;
			mTotalWaveCount++;
			// Resumed processing after noise
			mIgnoredPeaks = 0;
			mIgnoredEnd = 0;
			break;
		case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
			// Integer arithmetic runs left to right, so with maxLength 30 and one peak so far, the
			// group may reach 30*2*4/3 = 80 samples and the gap must stay under 10. At nine peaks
			// no further peak is added, so the next peak closes the group.
			if (mWaveCount < 9 && waveEnd - mGroupStart < maxLength * (mWaveCount + 1) * 4/3 && waveStart - mGroupEnd < maxLength / 3) {
				mWaveCount++;
				mTotalWaveCount++;
				mTotalWaveAmplitude += amplitude;
				if (debugBit) {
					mSampleAnalyzer.debugBitMessage(waveStart, "Adding peak " + mWaveCount + " at " + waveStart + " distance from last = " + (waveStart - mGroupEnd));
				}
				mGroupEnd = waveEnd;
				if (mWaveCount == 4) {
					// End of the group if it turns out to be a zero
					mFourthGroupEnd = waveEnd;   
				} else if (mWaveCount > 4) {
				    // A noise peak?
					checkIgnored(waveStart, waveEnd, amplitude, "W");
				}
				break;
			} else if (mLastGroupEnd > 0 && mWaveCount < 3 && waveEnd - mGroupStart < maxLength * (mWaveCount + 2) + maxLength / 2 && waveStart - mGroupEnd < maxLength * 4/3 &&
				waveStart - mGroupEnd > minLength) {
				// One missing peak
				mWaveCount += 2;
				mTotalWaveCount += 2;
				mTotalWaveAmplitude += amplitude * 2;
				mSampleAnalyzer.warning(waveStart, "Assuming one missing peak");
				if (debugBit) {
					mSampleAnalyzer.debugBitMessage(waveStart, "Adding peak " + mWaveCount + " plus missing peak at " + waveStart + " distance from last = " + (waveStart - mGroupEnd));
				}
				mGroupEnd = waveEnd;
				if (mWaveCount == 4) {
					// End of the group if it turns out to be a zero
					mFourthGroupEnd = waveEnd;   
				}
				break;
			} else if (mLastGroupEnd > 0 && mWaveCount == 1 && waveEnd - mGroupStart < maxLength * (mWaveCount + 3) + maxLength / 2 && waveStart - mGroupEnd < maxLength * 7/3 &&
				waveStart - mGroupEnd > minLength * 2) {
				// Two missing peaks
				mSampleAnalyzer.warning(waveStart, "Assuming two missing peaks");
				mWaveCount += 3;
				mTotalWaveCount += 3;
				mTotalWaveAmplitude += amplitude * 3;
				if (debugBit) {
					mSampleAnalyzer.debugBitMessage(waveStart, "Adding peak " + mWaveCount + " plus two missing peaks at " + waveStart + " distance from last = " + (waveStart - mGroupEnd));
				}
				mGroupEnd = waveEnd;
				if (mWaveCount == 4) {
					// End of the group if it turns out to be a zero
					mFourthGroupEnd = waveEnd;   
				}
				break;
			}
			if (debugBit) {
				mSampleAnalyzer.debugBitMessage(waveStart, "Adding peak after " + mWaveCount + " outside group at " + waveStart + " distance from last = " + 
					(waveStart - mGroupEnd) + "; max distance allowed " + maxLength / 3 + "  End of peak distance = " + (waveEnd - mGroupStart) + "; max allowed " +
					(maxLength * (mWaveCount + 1) + maxLength / 2));
			}
			// might the following peak represent the start of a new group (i.e. is it a VALID start?)?
			int shortGroupSize = -1;
			// A group under four peaks is dropped, and the gap is again measured from the previous
			// real group.
			if (mWaveCount < 4) {
				// Too few peaks for a bit; if the gap since the previous group is too large, report the size of this group
				if (waveStart - mLastGroupEnd >= mMaxGroupGap && mLastGroupEnd != 0) {
					shortGroupSize = mWaveCount;
				}
				// Discard the short group
				mGroupEnd = mLastGroupEnd;
			} else if (mWaveCount < 9) {
			    // Record a zero; the group ends at its fourth peak
				mGroupEnd = mFourthGroupEnd;
				addBit(0);
				// Resumed processing after noise
				mIgnoredPeaks = 0;
				mIgnoredEnd = 0;
			} else {
				// Record a one
				addBit(1);
				// Resumed processing after noise
				mIgnoredPeaks = 0;
				// Ignored peaks directly after a one continue its ignored run rather than
				// restarting it.
				mIgnoredEnd = mGroupEnd;
			}
			mWaveCount = 0;
			mFourthGroupEnd = 0;
			// We might be processing a peak which could either finish off what we're dealing with or start a new group
			if (waveStart - mGroupEnd >= mMinGroupGap && !mSampleAnalyzer.isLoadComplete()) {
				// new group
				if (debugBit) {
					mSampleAnalyzer.debugBitMessage(waveStart, "Minimum group gap exceeded; distance from previous group: " + (waveStart - mGroupEnd) + 
						" min: " + mMinGroupGap);
				}
				// We won't report large gaps if at end of file as these occur intentionally - each file has a large gap before the next file if multiple files
				if (waveStart < mSample.numSamples() && mLastGroupEnd != 0) {
					if (waveStart - mLastGroupEnd > mMaxGroupGap) {
						// try reprocessing with lower noise threshold if not already doing so: if not, a warning will be generated
						if (!mWaveIdentifier.processingDropOut() && waveStart - mLastGroupEnd < mMaxGroupGap * 3) {
							if (mSampleAnalyzer.debuggingWave(waveStart)) {
								mSampleAnalyzer.debugWaveMessage(waveStart, "Attempting with lower noise threshold");
							}
							if (debugBit) {
								mSampleAnalyzer.debugBitMessage(waveStart, "Undoing last bit while attempting with lower noise threshold");
							}
							mLastGroupEnd = mBitProcessor.undoLastBit();
							mWaveIdentifier.startProcessingDropOut(waveStart);
							mWaveCount = 0;
							mGroupEnd = mLastGroupEnd;
							// Messages are cleared from the same position the scan restarts at, so
							// they are not reported twice.
							mSampleAnalyzer.clearMessages(mLastGroupStart - 2);
			
							// Restart processing from just before the start of the undone group
							if (mLastGroupStart > 1) {
								return mLastGroupStart - 2;
							} else {
								return 0;
							}							
						}
						int previousBits = mBitProcessor.getNumberOfBits();
						// With fewer than 8 bits before an oversized gap, every bit so far is
						// undone and wave identification restarts, so leading noise does not
						// become data.
						if (previousBits < 8) {  // if less than 8 previous bits, it's unlikely we're in a program
							if (debugBit) {
								mSampleAnalyzer.debugBitMessage(waveStart, "Maximum group gap (" + mMaxGroupGap + ") exceeded: " + (waveStart - mLastGroupEnd) + " group end at " + mLastGroupEnd);
							}
							if (debugBit) {
								mSampleAnalyzer.debugBitMessage(waveStart, "Ignoring " + previousBits + " previous bit(s)");
							}
							if (debugBit) {
								mSampleAnalyzer.debugBitMessage(waveStart, "Undoing last bits as not within program");
							}
							while (previousBits-- > 0) {
								mBitProcessor.undoLastBit();
							}
							mLastGroupStart = 0;
							mLastGroupEnd = 0;
							shortGroupSize = -1;
							// Restart wave identification
							mWaveIdentifier.initialize();
							mSampleAnalyzer.clearMessages(0);
						} else {
							mSampleAnalyzer.warning(waveStart, "Maximum group gap (" + mMaxGroupGap + ") exceeded: " + (waveStart - mLastGroupEnd) + " group end at " + mLastGroupEnd);
							int possibleGroupGap = waveStart - mGroupEnd;
							int newOneStart = mLastGroupStart;
							// The replacement one keeps the old start and gets the average
							// observed one length, e.g. lengths 200 to 220 give an end 210 samples
							// after the start.
							int newOneEnd = newOneStart + (mActualMinOneLength + mActualMaxOneLength) / 2;  // approximately
							int lastBitValue = mBitProcessor.getLastBitValue();
							// If we would have an average size gap, then the last zero should probably have been a 1 (otherwise the size would be less)
							if (lastBitValue == 0 && possibleGroupGap >= mMinGroupGap + mActualMinOneLength - mActualMaxZeroLength && 
								possibleGroupGap <= mMaxGroupGap + mActualMinOneLength - mActualMaxZeroLength) {  
								// Only if a one of average length would still leave the minimum gap
								if (newOneEnd < waveStart - mMinGroupGap) {
									if (debugBit) {
										mSampleAnalyzer.debugBitMessage(waveStart, "Replacing last 0 bit with a 1 bit");
									}
									mBitProcessor.undoLastBit();
									mLastGroupEnd = newOneEnd;
									mBitProcessor.addBit(newOneStart, mLastGroupEnd, 1);
									mSampleAnalyzer.warning(waveStart, "    Changed previous bit from a 0 to a 1");
									shortGroupSize = -1;
								}
							}
						}
					}
				}
				if (debugBit) {
					mSampleAnalyzer.debugBitMessage(waveStart, "Starting new group");
				}
				mGroupStart = waveStart;
				mGroupEnd = waveEnd;
				mWaveCount++;
				mTotalWaveCount++;
				mTotalWaveAmplitude += amplitude;
			} else {
				if (debugBit) {
					mSampleAnalyzer.debugBitMessage(waveStart, "Ignoring noise; distance from previous group: " + (waveStart - mGroupEnd) + 
						" min: " + mMinGroupGap);
				}
				checkIgnored(waveStart, waveEnd, amplitude, "B");
			}
			// Reported after the new group is started. Undoing the bits or replacing a zero with a
			// one clears it.
			if (shortGroupSize != -1) {
				mSampleAnalyzer.error(waveStart, "Group of " + shortGroupSize);
			}
			break;
		default:
			mSampleAnalyzer.error(waveStart, "Group of " + mWaveCount);
			break;
		}
		return currentPos;
	}
	
	private void checkIgnored(int waveStart, int waveEnd, int amplitude, String which) {
	    // Track the extent of ignored peaks that are loud enough (over half the average amplitude) to be mistaken for signal
	    if (mTotalWaveCount > 0 && amplitude > mTotalWaveAmplitude / (mTotalWaveCount * 2)) {
    	    // If there is a gap since the last ignored peak, restart counting
    	    boolean restartIgnored = waveStart != mFourthGroupEnd && mIgnoredEnd <= waveStart - 4;
    	    if (!which.equals("W") && restartIgnored) {
    	        mIgnoredPeaks = 0;
    	    }
    	    // Extra peaks within a group are only counted when they follow an ignored peak
    	    if (!which.equals("W") || !restartIgnored) {
    	        // This is a total width in samples, not a number of peaks.
    	        mIgnoredPeaks += (waveEnd - waveStart);   // approximately
    	        mIgnoredEnd = waveEnd;
    	    }
	    }
	}


    private void addBit(int newBitValue) {
    	// Gap statistics need a previous group, so the first bit adds none.
    	if (mLastGroupEnd != 0) {
    		int groupGap = mGroupStart - mLastGroupEnd;
    		if (groupGap < mActualMinGroupGap) {
    			mActualMinGroupGap = groupGap;
    		}
    		if (groupGap > mActualMaxGroupGap) {
    			mActualMaxGroupGap = groupGap;
    		}
    	}
    	int groupSize = mGroupEnd - mGroupStart;
    	if (newBitValue == 1) {
    		if (groupSize < mActualMinOneLength) {
    			mActualMinOneLength = groupSize;
    		}
    		if (groupSize > mActualMaxOneLength) {
    			mActualMaxOneLength = groupSize;
    		}
    	} else {
    		if (groupSize < mActualMinZeroLength) {
    			mActualMinZeroLength = groupSize;
    		}
    		if (groupSize > mActualMaxZeroLength) {
    			mActualMaxZeroLength = groupSize;
    		}
    	}
        // The previous group is updated before the bit is passed on, so a later undo restarts from
        // this group.
        mLastGroupStart = mGroupStart;
        mLastGroupEnd = mGroupEnd;
		mBitProcessor.addBit(mGroupStart, mGroupEnd, newBitValue);
    }

	@Override
	public int checkGroupGap(int lastGroupEnd, int nextGroupStart) {
		// 0 means the gap is long enough. Otherwise this returns the larger of the configured and
		// observed minimum gaps.
		if (nextGroupStart - lastGroupEnd > mMinGroupGap) {
			return 0;
		}
		return Math.max(mActualMinGroupGap, mMinGroupGap);
	}

    @Override
    public int getActualMinGroupGap() {
        return mActualMinGroupGap;
    }


    @Override
    public int getActualMaxGroupGap() {
        return mActualMaxGroupGap;
    }


    @Override
    public int getActualMinZeroLength() {
        return mActualMinZeroLength;
    }


    @Override
    public int getActualMaxZeroLength() {
        return mActualMaxZeroLength;
    }


    @Override
    public int getActualMinOneLength() {
        return mActualMinOneLength;
    }


    @Override
    public int getActualMaxOneLength() {
        return mActualMaxOneLength;
    }
	
}
