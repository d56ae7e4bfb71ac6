/*
 * Collects decoded bits, keeping each bit's sample span and value, and packs them most significant
 * bit first into bytes that go to the ByteProcessor once eight have arrived. Undoing a bit either
 * shrinks the byte in progress or, when none is pending, takes the last finished byte back from
 * the ByteProcessor, so both processors stay in step. Call initialize before the first addBit.
 */
package nordezo.impl;

import nordezo.BitProcessor;
import nordezo.ByteProcessor;
import nordezo.SampleAnalyzer;

import util.BlockSequence;

public class SimpleBitProcessor implements BitProcessor {
    private SampleAnalyzer mSampleAnalyzer;
    private ByteProcessor mByteProcessor;
    private BlockSequence mBits;
    private int mCurrentByte = 0;
    private int mCurrentByteStartIndex = 0;
    /**
     * -1 until the first bit after initialize, or again after every bit has been undone.
     */
    private int mFirstBitStart = -1;
    /**
     * Largest bit end seen so far; addBit only raises it and undoLastBit leaves it unchanged.
     */
    private int mLastBitEnd = -1;
    private int mCurrentBits = 0;
    private static final int BLOCK_SIZE = 8192;

    public SimpleBitProcessor(SampleAnalyzer sampleAnalyzer, ByteProcessor byteProcessor) {
        mSampleAnalyzer = sampleAnalyzer;
        mByteProcessor = byteProcessor;
        mBits = new BlockSequence(SimpleBitProcessor.BLOCK_SIZE);
    }

    public void initialize() {
        mBits.initialize();
        mFirstBitStart = -1;
        mLastBitEnd = -1;
        mCurrentBits = 0;
        mCurrentByte = 0;
    }

    public void addBit(int bitStartIndex, int bitEndIndex, int value) {
        if (this.mFirstBitStart == -1) {
            this.mFirstBitStart = bitStartIndex;
        }
        if (this.mLastBitEnd < bitEndIndex) {
            this.mLastBitEnd = bitEndIndex;
        }
        if (this.mSampleAnalyzer.debuggingBit(bitStartIndex)) {
            this.mSampleAnalyzer.debugBitMessage(bitStartIndex, "FOUND a " + value);
        }
        // Values are stored one higher than the bit, and every getter subtracts the one again.
        this.mBits.addBlock(bitStartIndex, bitEndIndex, value + 1);
        this.mCurrentBits++;
        // Shifting left before adding puts the first bit at the top: bits 1,0,1,1,0,0,1,0 build
        // 1,2,5,11,22,44,89,178.
        this.mCurrentByte = (this.mCurrentByte << 1) + value;
        if (this.mCurrentBits == 1) {
            this.mCurrentByteStartIndex = bitStartIndex;
        }
        // The byte spans from its first bit's start to the eighth bit's end; resetting the
        // counters makes the ninth bit open a new byte.
        if (this.mCurrentBits == 8) {
            this.mByteProcessor.processByte(this.mCurrentByteStartIndex, bitEndIndex, this.mCurrentByte);
            this.mCurrentByte = 0;
            this.mCurrentBits = 0;
            if ((this.mSampleAnalyzer.isLoadComplete()) && (this.mSampleAnalyzer.debuggingBit(bitStartIndex))) {
                this.mSampleAnalyzer.debugBitMessage(bitStartIndex, "Load complete");
            }
        }
    }

    /**
     * Returns the end index of the bit that is now last, or 0 when no bits remain or none existed.
     */
    public int undoLastBit() {
        int lastBitEnd = 0;
        if (this.mBits.length() > 0) {
            if (this.mCurrentBits > 0) {
                this.mCurrentBits -= 1;
                this.mCurrentByte >>= 1;
            } else {
                // With no pending bits the last full byte is reopened: undoing right after byte
                // 178 takes 178 back and keeps 89, its first seven bits 1011001.
                this.mCurrentBits = 7;
                this.mCurrentByte = (this.mByteProcessor.undoLastByte() >> 1);
            }
            this.mBits.removeLastBlock();
            if (this.mBits.length() == 0) {
                this.mFirstBitStart = -1;
            } else {
                lastBitEnd = this.mBits.getBlockEnd(this.mBits.length() - 1);
            }
        }
        return lastBitEnd;
    }

    public synchronized int getBitValue(int index) {
        return this.mBits.getValue(index) - 1;
    }

    public void getBitNumber(int sampleIndex, int[] posInfo) {
        this.mBits.getBlockNumber(sampleIndex, posInfo);
    }

    public int getBitStartIndex(int bitNumber) {
        return this.mBits.getBlockStart(bitNumber);
    }

    public int getBitEndIndex(int bitNumber) {
        return this.mBits.getBlockEnd(bitNumber);
    }

    public int getLastBitValue() {
        return this.mBits.getLastBlockValue() - 1;
    }

    public int getFirstBitStartIndex() {
        return this.mFirstBitStart;
    }

    public int getLastBitEndIndex() {
        return this.mLastBitEnd;
    }

    public int getNumberOfBits() {
        return this.mBits.length();
    }

}
