/*
 * Stores bytes arriving from a bit processor with their sample spans, indexes each byte by the
 * sample where it ends, and tells the SampleAnalyzer the load is complete once the expected count
 * is reached. Without a count given to the constructor the expected count is the 99999999
 * placeholder, which initialize restores, while a fixed count survives initialize. undoLastByte
 * lets the bit processor take bytes back, and getBytes or write export the stored values.
 */
package nordezo.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import sinclair.basic.ZX81Translate;

import nordezo.ByteProcessor;
import nordezo.SampleAnalyzer;

import util.BlockSequence;

public class SimpleByteProcessor implements ByteProcessor {
    protected SampleAnalyzer mSampleAnalyzer;
    protected BlockSequence mBytes;
    /**
     * Maps a byte's end sample index to its byte number; two bytes ending at the same sample share
     * one key and the later number wins.
     */
    protected Map mByteEndMap = new HashMap();
    protected int mNumExpectedBytes = 99999999;
    private static final int BLOCK_SIZE = 8192;
    protected boolean mFixedNumberOfBytes = false;

    public SimpleByteProcessor(SampleAnalyzer sampleAnalyzer) {
        mSampleAnalyzer = sampleAnalyzer;
        mBytes = new BlockSequence(BLOCK_SIZE);
    }

    public SimpleByteProcessor(SampleAnalyzer sampleAnalyzer, int numExpectedBytes) {
        this(sampleAnalyzer);

        mNumExpectedBytes = numExpectedBytes;
        mFixedNumberOfBytes = true;
    }

    public void initialize() {
        mSampleAnalyzer.debugMessage("Byte Processor Initializing", true);
        mBytes.initialize();
        mByteEndMap.clear();
        if (mFixedNumberOfBytes == false) {
            mNumExpectedBytes = 99999999;
        }
    }

    public void processByte(int startIndex, int endIndex, int value) {
        if (mSampleAnalyzer.debuggingByte(startIndex))
            mSampleAnalyzer.debugByteMessage(startIndex, "BYTE VALUE to " + endIndex + " @ " + mBytes.length() + " = " + Integer.toBinaryString(value) + " translated " + ZX81Translate.translateZX81ToASCII(value) + " numExpected " + mNumExpectedBytes);
        mBytes.addBlock(startIndex, endIndex, value);
        // Keyed by end index so getByteNumber can turn an exact sample back into a byte number.
        mByteEndMap.put(new Integer(endIndex), new Integer(mBytes.length() - 1));
        // Uses >= so loadCompleted is called again for every byte after the expected count.
        if (mBytes.length() >= mNumExpectedBytes) {
            if (mSampleAnalyzer.debuggingByte(startIndex))
                mSampleAnalyzer.debugByteMessage(startIndex, "Load completed: " + mNumExpectedBytes + " loaded.");
            mSampleAnalyzer.loadCompleted();
        }
    }

    /**
     * Returns the removed byte's value, or 0 when there is nothing to undo; the byte's end-index
     * key leaves the map with it.
     */
    public int undoLastByte() {
        int result = 0;
        if (mBytes.length() > 0) {
            int lastBlock = mBytes.length() - 1;
            int blockEnd = mBytes.getBlockEnd(lastBlock);
            if (mSampleAnalyzer.debuggingByte(blockEnd)) {
                mSampleAnalyzer.debugByteMessage(blockEnd, "BYTE VALUE undoing at " + blockEnd + " @ " + mBytes.length());
            }
            mByteEndMap.remove(new Integer(blockEnd));
            result = mBytes.getLastBlockValue();
            mBytes.removeLastBlock();
        }
        return result;
    }

    public void write(OutputStream out) throws IOException {
        out.write(getBytes());
    }

    public byte[] getBytes() {
        byte[] result = new byte[mBytes.length()];
        for (int b = 0; b < mBytes.length(); b++) {
            // The cast keeps only the low eight bits of each stored value.
            result[b] = (byte) mBytes.getBlockValue(b);
        }
        return result;
    }

    public int numBytesProcessed() {
        return mBytes.length();
    }

    public int numExpectedBytes() {
        return mNumExpectedBytes;
    }

    public int getByteNumber(int index) {
        Integer result = (Integer) mByteEndMap.get(new Integer(index));
        // -1 unless index is exactly some stored byte's end sample.
        if (result != null) return result.intValue();
        else return -1;
    }

    public void getByteNumber(int index, int[] result) {
        mBytes.getBlockNumber(index, result);
    }

    public int getByteStartIndex(int byteNumber) {
        return mBytes.getBlockStart(byteNumber);
    }

    public int getByteValue(int byteNumber) {
        return mBytes.getBlockValue(byteNumber);
    }

    public String checkConsistent() {
        return null;
    }
}
