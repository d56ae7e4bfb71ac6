package nordezo.impl.zx81;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import sinclair.basic.ZX81Translate;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.BitProcessor;
import nordezo.ByteProcessor;
import nordezo.Message;
import nordezo.Sample;
import nordezo.SampleAnalyzer;
import nordezo.WaveIdentifier;
import nordezo.WaveProcessor;
import nordezo.impl.SimpleBitProcessor;
import nordezo.impl.SimpleByteProcessor;
import nordezo.impl.SineWaveIdentifier;
import nordezo.zx81.DebugLevels;

/**
 * This class implements a sine wave based ZX81 BASIC file loader.  
 * This class controls the load but the separate WaveIdentifier, WaveProcessor,
 * BitProcessor, and ByteProcessor objects do the actual work.
 */
public class ZX81SampleAnalyzer implements SampleAnalyzer
{
    /**
     * The analyzer owns the whole chain Sample -> WaveIdentifier -> WaveProcessor -> BitProcessor
     * -> ByteProcessor. Each stage reports back through this object.
     */
    private Sample mSample;
    private WaveIdentifier mWaveIdentifier;
    private WaveProcessor mWaveProcessor;
    private BitProcessor mBitProcessor;
    private ByteProcessor mByteProcessor;
    private boolean mLoadComplete = false;  // true when loading is complete
    private int mBeginIndex;                 // For the currently running analyze(), the index at which
                                             // we started processing.
    private int mNumErrors;                  // The number of errors since we started loading
    private int mLastMessageIndex;           // The index of the last received message
    private int mNumWarnings;                // The number of warnings since we started loading
    private ArrayList mMessages;             // The messages which have been received since we started loading
    private String mProgramName;             // The program name read from the input.
    private byte[] mProgramNameBytes;	  // byte values of the program name

    DebugLevels mDebugLevels;
    private Set mListeners;  // AnalysisListener objects to be notified when analysis is complete.

    /**
     * One sine period of 13 samples with peak 100. setBitValue scales each value by
     * getRange()/0x100 and clear uses the table length to size its gap. For example, 4 waves = 52
     * values at full rate.
     */
    private static final int[] mWaveValues = 
    {
        70, 90, 100, 100, 90, 70, 0, -70, -90, -100, -100, -90, -70
    };

    /**
     * Constructor.
     *
     * @param sample   the sample to process.
     *
     * @param parameters  the parameters to use when processing the sample.
     */
    public ZX81SampleAnalyzer(Sample sample,
                           ZX81SampleAnalyzerParameters parameters)
    {
        mSample = sample;
        // A positive byte count selects a reader for a fixed number of raw bytes. Otherwise the
        // BASIC reader is used, which reads the name and works out the length from the file
        // header.
        if (parameters.getNumDataBytes() > 0)
            mByteProcessor = new SimpleByteProcessor(this, parameters.getNumDataBytes());
        else
            mByteProcessor = new ZX81BASICByteProcessor(this);
        // The chain is built from the end backwards, because each stage is given the next stage
        // when it is constructed.
        mBitProcessor = new SimpleBitProcessor(this, mByteProcessor);
        mWaveProcessor = new ZX81WaveProcessor(mSample, this, parameters.getMinGap(), parameters.getMaxGap(), mBitProcessor);
        mWaveIdentifier = new SineWaveIdentifier(mSample, this, parameters.getNoiseThreshold(),
            parameters.getMaxWaveLength(), mWaveProcessor);
        // The wave identifier is created after the wave processor, so the back link can only be
        // set here.
        mWaveProcessor.setWaveIdentifier(mWaveIdentifier);
        mListeners = new HashSet();
    }

    /**
     * Start analyzing the waves of the sample.
     *
     * @param beginIndex     the index of the sample at which to begin analysis.
     *
     * @param maxErrors      the maximum number of errors to allow.
     *
     * @param maxWarnings    the maximum number of warnings to allow.
     *
     * @param printMessages  if true, then print messages when we are done
     *
     * @return the index in the Sample at which processing stopped.
     */
    public int analyze(int beginIndex, int maxErrors, int maxWarnings,
        boolean printMessages)
    {
        int index = beginIndex;
        // Processing is capped at 600 seconds of audio. For example, at 44100 samples per second
        // the end is beginIndex + 26460000, then clipped to the end of the sample.
        int maxIndex = beginIndex + (int)(600.0 * mSample.getSamplesPerSecond()); // 10 minutes
        if (maxIndex > mSample.numSamples())
            maxIndex = mSample.numSamples();
        mBeginIndex = beginIndex;
        // Every piece of state is reset because analyze is rerun from mBeginIndex after each edit,
        // undo and redo.
        mLoadComplete = false;
        mNumErrors = 0;
        mLastMessageIndex = -1;
        mNumWarnings = 0;
        mMessages = new ArrayList();
        mWaveIdentifier.initialize();
        mWaveProcessor.initialize();
        mBitProcessor.initialize();
        mByteProcessor.initialize();
        debugMessage("SA: Processing from " + index + " to " + maxIndex, false);
        // identifyNextWave returns the next index to read. Any stage can end the loop early
        // through loadCompleted or by reporting enough errors or warnings.
        while (index < maxIndex && !mLoadComplete && mNumWarnings < maxWarnings &&
            mNumErrors < maxErrors)
        {
            // Let the wave identifier process the value.
            index = mWaveIdentifier.identifyNextWave(index, mSample.getSampleValue(index));
        }
        debugMessage("SA: Load complete: " + mLoadComplete + " at " + 
            index + " warnings: " + mNumWarnings + " errors: " + mNumErrors, false);
        // Waves still buffered in the identifier are flushed only when the load did not finish on
        // its own.
        if (!mLoadComplete)
            // Tell the wave identifier to finish processing.
            mWaveIdentifier.completeProcessing();
        // When at least one bit was found, the result is the end of the last bit rather than the
        // point where scanning stopped.
        int lastBitEndIndex = mBitProcessor.getLastBitEndIndex();
        if (lastBitEndIndex != -1)
            index = lastBitEndIndex;
        int numBytesProcessed = mByteProcessor.numBytesProcessed();
        // The BASIC reader reports 0 bytes when nothing beyond the header was read. A scan that
        // found no file is therefore not reported as an error here.
        if (!mLoadComplete && numBytesProcessed > 0)
        {
            // Did not load enough bytes - this is an error.
            error(mSample.numSamples(), 
                "Loading not complete - did not load enough bytes (" + 
                mByteProcessor.numBytesProcessed() + " out of " + 
                mByteProcessor.numExpectedBytes() + ")");
        }
        // This warning is added after the loop, so the final warning count can reach maxWarnings
        // without affecting processing.
        String s = mByteProcessor.checkConsistent();
        if (s != null)
            warning(mSample.numSamples(), s);
        if (printMessages)
            printMessages();
        // Listeners are notified only after all messages for this pass have been recorded.
        fireAnalysisComplete();
        return index;
    }

    /**
     * Determine whether loading is complete.
     *
     * @return true if loading is complete.
     */
    public boolean isLoadComplete()
    {
        return mLoadComplete;
    }

    /**
     * Method called by the byte processor when it detects that the file is 
     * loaded.
     */
    public void loadCompleted()
    {
        this.mLoadComplete = true;
    }

    /**
     * Write the processed bytes to an OutputStream.
     *
     * @param out  the OutputStream.
     *
     * @exception IOException if an error occurs writing to theOutputStream.
     */
    public void write(OutputStream out) throws IOException
    {
        mByteProcessor.write(out);
    }

    /**
     * Get the identified wave value for an index in the sample.
     *
     * @param index  the index in the sample.
     *
     * @return the value of a wave at this index.
     */
    public int getWaveValue(int index)
    {
        return mWaveIdentifier.getWaveValue(index);
    }

    /**
     * Get how well the indentified sample matches a sine wave at an index in 
     * the sample.
     *
     * @param index  the index in the sample.
     *
     * @return the error in fitting a sine wave.
     */
    public int getFitValue(int index)
    {
        return mWaveIdentifier.getFitValue(index);
    }

    /**
     * Get the value of a bit for an index into the Sample.
     *
     * @param index the index into the Sample.
     *
     * @return the value of the bit - 0 or 1.
     */
    public int getBitValue(int index)
    {
        return mBitProcessor.getBitValue(index);
    }

    /**
     * Get info about a Bit or a wave gap (a point at which a Bit was expected,
     * but no Bit was detected).
     *
     * @param index  the index of a value within the wave processed by the Bit 
     *               or at which the wave gap occurred
     *
     * @param pos    set to an array of two elements - index 0 contains the 
     *               Bit number and index 1 contains the Wave number at which
     *               the integer value represents a gap.
     */
    public void getBitNumber(int index, int[] pos)
    {
        mBitProcessor.getBitNumber(index, pos);
    }

    /**
     * Get the index in the sample at which a Bit starts.
     *
     * @param number  the number of the Bit.
     *
     * @return the index in the sample at which the Bit starts.
     */
    public int getBitStartIndex(int number)
    {
        return mBitProcessor.getBitStartIndex(number);
    }

    /**
     * Get the index in the sample at which a Bit ends.
     *
     * @param number  the number of the bit.
     *
     * @return the index in the sample at which the Bit ends.
     */
    public int getBitEndIndex(int number)
    {
        return mBitProcessor.getBitEndIndex(number);
    }

    /**
     * Zero a portion of the audio sample (to allow another piece to be
     * inserted).
     *
     * @param index   the index of the first value to zero.
     *
     * @param maxErrors      the maximum number of errors to allow.
     *
     * @param maxWarnings  the maximum number of warnings to allow.
     *
     * @param printMessages  if true, then print messages when we are done
     *
     * @return the index in the Sample at which processing stopped.
     */
    public int clear(int index, int maxErrors, int maxWarnings,
            boolean printMessages)
    {
        // Zero the length of four waves
        int numWaves = 4;
        // The number of table entries skipped per output sample, never below 1. For example, a
        // multiplier of 0.5 gives 2, so 4 * 13 / 2 = 26 values are zeroed.
        int conversion = Math.max(1, (int)(1.0 / mSample.getRateMultiplier()));
        int numValues = numWaves * mWaveValues.length / conversion;
        mSample.startModification(index, numValues);
        for (int i = 0; i < numValues; i++)
        {
            mSample.setSampleValue(index++, 0);
        }
        mSample.endModification();
        // index has moved past the zeroed values. index - numValues is the first zeroed value, and
        // the rerun must start no later than that.
        if (index - numValues < mBeginIndex)
            mBeginIndex = index - numValues;
        return analyze(mBeginIndex, maxErrors, maxWarnings, printMessages);
    }
    
    /**
     * Set the value of a bit.  This is called by the user interface to change
     * a bit's value by writing 9 sine waves (1 bit) or 4 sine waves (0 bit)
     * into the bit's location, with silence on either side.
     *
     * @param index   an index within the bit.
     *
     * @param value   the new value to set the bit to.
     *
     * @param maxErrors      the maximum number of errors to allow.
     *
     * @param maxWarnings  the maximum number of warnings to allow.
     *
     * @param printMessages  if true, then print messages when we are done
     *
     * @return the index in the Sample at which processing stopped.
     */
    public int setBitValue(int index, int value, int maxErrors, int maxWarnings,
            boolean printMessages)
    {
        // Replace the bit with a 1 bit or a 0 bit
        // The zero value will be 4 waves long, the one value will be 9 waves long
        // The gap on either side will be the length of three waves
        int numWaves = 4;
        if (value != 0)  // a 1
            numWaves = 9;
        int conversion = Math.max(1, (int)(1.0 / mSample.getRateMultiplier()));
        // The inner loop writes ceil(13 / conversion) values per wave, so this rounds up. With
        // conversion 2, a 1 bit is 9 * 7 = 63 values and each gap is 3 * 13 / 2 = 19.
        int numValues = numWaves * ((mWaveValues.length + conversion - 1) / conversion);
        int numGapValues = 3 * mWaveValues.length / conversion;
        // The bit may be moved so it follows the previous bit at the spacing the wave processor
        // expects. The gaps are then placed around the adjusted index.
        index = checkBitPosition(index);

        // Modify both sides of the bit.
        int numModifyValues = numValues + 2 * numGapValues;
        // The whole span, gap + waves + gap, is one modification, so a single undo restores all of
        // it.
        mSample.startModification(index - numGapValues, numModifyValues);
        // zero the beginning of the modified section.
        for (int i = 0; i < numGapValues; i++)
            mSample.setSampleValue(index - 1 - i, 0);
        // add the new waves
        for (int i = 0; i < numWaves; i++)
            for (int j = 0; j < mWaveValues.length; j += conversion)
                mSample.setSampleValue(index++, mWaveValues[j] * mSample.getRange() / 0x100);
        // zero the end of the modified section
        for (int i = 0; i < numGapValues; i++)
            mSample.setSampleValue(index + i, 0);
        mSample.endModification();
        // index now points just after the last wave. Subtracting the waves and one gap gives the
        // start of the leading gap.
        if (index - numValues - numGapValues < mBeginIndex)
            mBeginIndex = index - numValues - numGapValues;
        return analyze(mBeginIndex, maxErrors, maxWarnings, printMessages);
    }

    /**
     * Determine whether to move a bit which was just set so that it lines up
     * with the previous bit.
     *
     * @param index the index of a value within the bit.
     *
     * @return updated index value
     */
    private int checkBitPosition(int index)
    {
        int [] bitInfo = new int[2];
        getBitNumber(index, bitInfo);
        // Bit 0 has no previous bit, so its position is left as given.
        int previousBitNum = bitInfo[0] - 1;
        int gap;
        if (previousBitNum != -1)
        {
            // check the previous Bit - how does the current one line up with it
            int previousBitEndIndex = getBitEndIndex(previousBitNum);
            // A gap of 0 means the bit already lines up. Otherwise the bit is placed at the gap
            // offset from the end of the previous bit.
            gap = mWaveProcessor.checkGroupGap(previousBitEndIndex, index);
            if (gap != 0)
            {
                index = previousBitEndIndex + gap;
            }
        }
        return index;
    }

    /**
     * "Undo" - return the Sample to the state before the last writing change,
     * and process that new Sample.
     *
     * @param maxErrors      the maximum number of errors to allow.
     *
     * @param maxWarnings  the maximum number of warnings to allow.
     *
     * @param printMessages  if true, then print messages when we are done
     *
     * @return the index of the undone modification.
     */
    public int undo(int maxErrors, int maxWarnings, boolean printMessages)
    {
        int index = mSample.undo();
        // mBeginIndex has only ever moved back to cover edits, so rerunning from it also covers
        // the region being undone.
        analyze(mBeginIndex, maxErrors, maxWarnings, printMessages);
        return index;
    }

    /**
     * "Redo" - undo the previous undo, and process that new Sample.
     *
     * @param maxErrors      the maximum number of errors to allow.
     *
     * @param maxWarnings  the maximum number of warnings to allow.
     *
     * @param printMessages  if true, then print messages when we are done
     *
     * @return the index of the redone modification.
     */
    public int redo(int maxErrors, int maxWarnings, boolean printMessages)
    {
        int index = mSample.redo();
        // Like undo, rerunning from mBeginIndex covers the redone region.
        analyze(mBeginIndex, maxErrors, maxWarnings, printMessages);
        return index;
    }

    /**
     * Get the value of a byte for an index into the Sample.
     *
     * @param index the index into the Sample.
     *
     * @return a String in the format <b>value 'char' @ byteNumber</b>, where 
     *         value is the value of the byte represented as an integer, char
     *         is the character value of the byte, and byteNumber is the number
     *         of the byte represented by the index into the Sample.
     */
    public String getByteValue(int index)
    {
        int byteNumber = mByteProcessor.getByteNumber(index);
        // -1 means the index lies in no processed byte, and null is returned instead of a
        // description.
        if (byteNumber != -1)
        {
            int value = mByteProcessor.getByteValue(byteNumber);
            return  value + " '" + ZX81Translate.translateZX81ToASCII(value) + 
                "' @ " + byteNumber;
        }
        return null;
    }

    /**
     * Get all of the bytes.
     *
     * @return the bytes.
     */
    public byte[] getBytes()
    { return mByteProcessor.getBytes(); }

    /**
     * Get the number of a byte given its index into the Sample.
     *
     * @param index the index into the Sample.
     *
     * @return the number of the byte that is at this index.  This is a
     *         zero-based number - the first byte number is 0.
     *
     *         -1: the byte has not been processed yet.
     */
    public int getByteNumber(int index)
    { return mByteProcessor.getByteNumber(index); }
    
    /**
     * Get the number of a byte byte given its index into the Sample.
     *
     * @param index the index into the Sample.
     *
     * @param pos    set to an array of two elements - index 0 contains the 
     *               Byte number and index 1 contains the Bit number at which
     *               the integer value represents a gap.
     *
     */
    public void getByteNumber(int index, int[] pos)
    {
        mByteProcessor.getByteNumber(index, pos);
    }
    
    /**
     * Get the value of a byte (0 to 255).
     *
     * @param byteNumber  the zero-based byte number.
     *
     * @return a byte value (0 to 255).
     */
    public int getByte(int byteNumber)
    { return mByteProcessor.getByteValue(byteNumber); }

    /**
     * Get the number of bytes processed so far.
     *
     * @return the number of bytes processed so far.
     */
    public int getNumBytes()
    { return mByteProcessor.numBytesProcessed(); }

    /**
     * Get the index at which a byte starts - for debugging purposes.
     *
     * @param number  the number of the byte - 0 for the first byte.
     *
     * @return the index in the Sample at which the byte starts.
     */
    public int getByteStartIndex(int number)
    { return mByteProcessor.getByteStartIndex(number); }

    /**
     * Get the noise threshold value - for debugging and displaying the
     * noise threshold in the UI.
     *
     * @param index the index into the Sample.
     *
     * @return the noise threshold.
     */
    public int getNoiseThreshold(int index)
    { return mWaveIdentifier.getNoiseThreshold(); }

    /**
     * Get the index of the first bit - for debugging purposes.
     *
     * @return the index in the Sample at which the first bit starts.
     */
    public int getFirstBitStartIndex()
    { return mBitProcessor.getFirstBitStartIndex(); }

    /**
     * Get the index of the end of the last bit - for debugging purposes.
     *
     * @return the index in the Sample at which the last bit ends.
     */
    public int getLastBitEndIndex()
    { return mBitProcessor.getLastBitEndIndex(); }

    /**
     * Add a warning.
     *
     * @param position  the index in the Sample at which the warning occurred.
     *
     * @param text      the warning message.
     */         
    public void warning(int position, String text)
    {
        // The most recent message position lets clearMessages return at once when nothing lies
        // past the retry point.
        mLastMessageIndex = position;
        Message m = new Message(false, position, text);
        mMessages.add(m);
        mNumWarnings++;
    }

    /** 
     * Get the number of messages (errors and warnings).
     *
     * @return the number of messages (errors and warnings)
     */
    public int numMessages()
    { return mNumWarnings + mNumErrors; }

    /** 
     * Get the number of warning messages.
     *
     * @return the number of warnings
     */
    public int numWarnings()
    { return mNumWarnings; }

    /**
     * Add an error.
     *
     * @param position  the index in the Sample at which the error occurred.
     *
     * @param text      the error message.
     */         
    public void error(int position, String text)
    {
        mLastMessageIndex = position;
        Message m = new Message(true, position, text);
        mMessages.add(m);
        mNumErrors++;
    }

    /**
     * Remove recorded warning and error messages which occurred after a specified index
     * because we are going to retry at the start index.  We don't do anything
     * if there are no messages after the index.
     *
     * @param index  the index in the Sample after which messages can be removed.
     */         
    public void clearMessages(int index)
    {
        if (mLastMessageIndex == -1)
            // No messages
            return;
        // Messages are removed only from the end, and removal stops at the first one at or before
        // index. Messages must therefore be added in nondecreasing position order for every later
        // one to be removed.
        while (index < mLastMessageIndex && mMessages.size() > 0)
        {
            Message m = (Message)mMessages.remove(mMessages.size() - 1);
            if (debuggingWave(index))
                debugWaveMessage(index, 
                    "Removing message " + m.getText() + " at " + m.getIndex() +
                    " when retrying at " + index);
            // The counters are kept equal to the number of listed messages of each kind, because
            // the analyze loop tests them against the limits.
            if (m.isError())
                mNumErrors--;
            else
                mNumWarnings--;
            // mLastMessageIndex always follows the new last message, or goes back to -1 once the
            // list is empty.
            if (mMessages.size() > 0)
            {
                m = (Message)mMessages.get(mMessages.size() - 1);
                mLastMessageIndex = m.getIndex();
            }
            else
                mLastMessageIndex = -1;
        }
    }

    /**
     * Get the number of errors that have been reported.
     * 
     * @return number of errors.
     */
    public int numErrors()
    {
        return this.mNumErrors;
    }

    /**
     * Get the index at which an error or warning occurred.
     *
     * @param messageNumber  the number of the message to check (0 .. numMessages() - 1).
     *
     * @return the index of the location at which the message occurred.
     */
    public int getMessageIndex(int messageNumber)
    {
        Message m = (Message)mMessages.get(messageNumber);
        return m.getIndex();
    }

    /**
     * Determine if a message is an error or a warning.
     *
     * @param messageNumber  the number of the message to check (0 .. numMessages() - 1).
     *
     * @return true if the message is an error, or false if the message is a warning.
     */
    public boolean isMessageError(int messageNumber)
    {
        Message m = (Message)mMessages.get(messageNumber);

        return m.isError();
    }

    /**
     * Print any messages.
     */
    public void printMessages()
    {
        if (mProgramName != null)
            System.out.println("    Program name is '" + mProgramName + "'");
        int firstBitIndex = getFirstBitStartIndex();
        for (int i = 0; i < mMessages.size(); i++)
        {
            Message m = (Message)mMessages.get(i);
            String indexHeader;
            // Messages positioned before the first bit, including those when no bit was found, are
            // labelled rather than given a raw index.
            if (m.getIndex() < firstBitIndex)
                indexHeader = "(before start)";
            else
                indexHeader = "(" + m.getIndex() + ")";
            if (m.isError())
                System.err.println("    ERROR: " + indexHeader + " " + m.getText());
            else
                System.out.println("    Warning: " + indexHeader + " " + m.getText());
        }
    }

    /**
     * Get the messages.
     *
     * @return the messages as an array of Message objects.
     */
    public Message[] getMessages()
    {
        // Returns a new array each call. Adding messages later does not change an array already
        // returned.
        return (Message[])mMessages.toArray(new Message[mMessages.size()]);
    }

    /**
     * Set the name of the program.
     */ 
    public void setProgramName(String programName)
    {
        mProgramName = programName;
    }

    /**
     * Get the name of the program.
     *
     * @return the name of the program - null if it has not been set
     */ 
    public String getProgramName()
    {
        return mProgramName;
    }

    /**
     * Set the byte values of the program name.
     */ 
    public void setProgramNameBytes(byte[] bytes, int numBytes)
    {
        // The bytes are copied, so later writes into the byte processor's 200-byte buffer do not
        // change the stored name.
        mProgramNameBytes = new byte[numBytes];
        System.arraycopy(bytes, 0, mProgramNameBytes, 0, numBytes);
    }

    /**
     * Get the byte values of the program name.
     *
     * @return the program name bytes - null if they have not been set
     */ 
    public byte[] getProgramNameBytes()
    {
        return mProgramNameBytes;
    }

    /**
     * Get rid of references so this Analyzer can be GCed.
     */
    public void cleanUp()
    {
        // After this call the analyzer cannot analyze again. Listeners and the program name are
        // kept.
        mByteProcessor = null;
        mBitProcessor = null;
        mWaveProcessor = null;
        // The identifier is asked to release its own resources before the reference is dropped.
        mWaveIdentifier.cleanUp();
        mWaveIdentifier = null;
        mMessages.clear();
        mMessages = null;
        mSample = null;
    }

    /**
     * Add an object to receive events when an analysis is complete.
     *
     * @param l the AnalyisListener which will wait for completed analysis events.
     */
    public void addAnalysisListener(AnalysisListener l)
    {
        mListeners.add(l);
    }

    /**
     * Called when analysis is complete.
     */
    private void fireAnalysisComplete()
    {
        // Tell any listeners the analysis was completed.
        Iterator i = mListeners.iterator();
        while (i.hasNext())
        {
            ((AnalysisListener)i.next()).
                analysisComplete(new AnalysisEvent(this));
        }
    }

    /**
     * Provide the DebugLevels for the debug methods.
     *
     * @param debugLevels  the DebugLevels.
     */
    public void setDebugLevels(DebugLevels debugLevels)
    {
        mDebugLevels = debugLevels;
    }

    /**
     * Produce a debug message related to wave processing if the related debugging 
     * level is on.
     *
     * @param index   a zero-based index in the sample.
     *
     * @param message   the message to produce.
     */
     public void debugWaveMessage(int index, String message)
     {
        // setDebugLevels must have been called with a non-null value first. analyze and every
        // debug method read mDebugLevels without a null check.
        if (mDebugLevels.mDebugWave)
            if (index >= mDebugLevels.mStart && index <= mDebugLevels.mEnd)
                debug("wave: ", index, message);
     }

    /**
     * Produce a debug message related to bit processing if the related debugging 
     * level is on.
     *
     * @param index   a zero-based index in the sample.
     *
     * @param message   the message to produce.
     */
     public void debugBitMessage(int index, String message)
     {
        if (mDebugLevels.mDebugBit)
            if (index >= mDebugLevels.mStart && index <= mDebugLevels.mEnd)
                debug("bit : ", index, message);
     }

    /**
     * Produce a debug message related to byte processing if the related debugging 
     * level is on.
     *
     * @param index   a zero-based index in the sample.
     *
     * @param message   the message to produce.
     */
     public void debugByteMessage(int index, String message)
     {
        if (mDebugLevels.mDebugByte)
            if (index >= mDebugLevels.mStart && index <= mDebugLevels.mEnd)
                debug("byte: ", index, message);
     }

    /**
     * Produce a debug message related to general processing if the related
     * debugging level is on.
     *
     * @param message   the message to produce.
     *
     * @param stack  if true, then provide a stack with the message.
     */
     public void debugMessage(String message, boolean stack)
     {
         if (!mDebugLevels.mDebugGeneral) 
             return;
         mDebugLevels.mWriter.print("Debug ");
         mDebugLevels.mWriter.println(message);
         if (stack)
             (new Exception()).printStackTrace(mDebugLevels.mWriter);
         // Flushed on every message, so the output is complete even if processing stops partway.
         mDebugLevels.mWriter.flush();
     }

    /**
     * Write a debug message to the mDebugLevels writer, preceded by a prefix
     * and the zero-padded index.
     *
     * @param prefix  the prefix of the message.
     *
     * @param index   a zero-based index in the sample.
     *
     * @param message   the message to produce.
     */
     private void debug(String prefix, int index, String message)
     {
         mDebugLevels.mWriter.print(prefix);
         // Left pads the index to 10 digits followed by ": ". For example, 42 gives "0000000042:
         // ". A full int has at most 10 digits, so none are cut off.
         String indexString = "000000000" + index + ": ";
         indexString = indexString.substring(indexString.length() - 12);
         mDebugLevels.mWriter.print(indexString);
         mDebugLevels.mWriter.println(message);
         mDebugLevels.mWriter.flush();
     }

    /**
     * Return true if wave processing should be debugged at an index.
     *
     * @param index   a zero-based index in the sample.
     *
     * @return true if wave processing should be debugged at the index.
     */
     public final boolean debuggingWave(int index)
     {
         // mStart and mEnd are both inclusive.
         if (mDebugLevels.mDebugWave)
             if (index >= mDebugLevels.mStart && index <= mDebugLevels.mEnd)
                 return true;
         return false;
     }

    /**
     * Return true if bit processing should be debugged at an index.
     *
     * @param index   a zero-based index in the sample.
     *
     * @return true if bit processing should be debugged at the index.
     */
     public final boolean debuggingBit(int index)
     {
         if (mDebugLevels.mDebugBit)
             if (index >= mDebugLevels.mStart && index <= mDebugLevels.mEnd)
                 return true;
         return false;
     }

    /**
     * Return true if byte processing should be debugged at an index.
     *
     * @param index   a zero-based index in the sample.
     *
     * @return true if byte processing should be debugged at the index.
     */
     public final boolean debuggingByte(int index)
     {
         if (mDebugLevels.mDebugByte)
             if (index >= mDebugLevels.mStart && index <= mDebugLevels.mEnd)
                 return true;
         return false;
     }
}
