package nordezo.impl.zx81;

import sinclair.basic.ZX81SysVars;
import sinclair.basic.ZX81Translate;

import nordezo.impl.SimpleByteProcessor;
import nordezo.zx81.PFile;

/**
 * This is a class to read a ZX81 BASIC program file.
 */
public class ZX81BASICByteProcessor extends SimpleByteProcessor
{
    /**
     * Program name as ASCII, built by translating each byte with its high bit masked off.
     */
    private StringBuffer mProgramNameBuffer;        // the program name
    private byte[] mProgramNameBytes;	  // byte values of the program name
    private int mProgramNameLength;       // length of program name (in bytes)
    private int mProgramNameNumBytes;     // number of bytes of program name written so far
    private PFile mPFile;  // the pfile

    /**
     * Constructor.
     */
    public ZX81BASICByteProcessor(ZX81SampleAnalyzer sampleAnalyzer)
    {
        super(sampleAnalyzer);	
        // -1 means the end of the program name has not been seen yet. processByte, undoLastByte
        // and getBytes all test for this value.
        mProgramNameLength = -1;
    }

    /**
     * Initialize the data bits for a new analysis.
     */
    public void initialize()
    {
        super.initialize();
        mProgramNameLength = -1;
        mProgramNameBuffer = new StringBuffer();
        // At most 200 name bytes are accepted. If all 200 arrive without one having the high bit
        // set, processByte stops the load.
        mProgramNameBytes = new byte[200];
        mProgramNameNumBytes = 0;
    }

    /**
     * Called by the BitProcessor when a byte is processed.
     *
     * @param startIndex the index in the Sample at which the byte started.
     *
     * @param endIndex   the index in the Sample at which the byte ended.
     *
     * @param byteValue  the value of the byte.
     */
    public void processByte(int startIndex, int endIndex, int byteValue)
    {
        super.processByte(startIndex, endIndex, byteValue);
        // Every byte goes into mBytes through super.processByte. This branch also records it as
        // part of the name until a byte with the high bit set arrives.
        if (mProgramNameLength == -1)
        {
            // still reading the program name
            if (mProgramNameNumBytes == mProgramNameBytes.length)
            {
                // Error - the end of the program name was never found
                mSampleAnalyzer.loadCompleted();  // stop loading
              return;
            }
            if (mSampleAnalyzer.debuggingByte(startIndex))
            {
                mSampleAnalyzer.debugByteMessage(startIndex, "BYTE VALUE number " + mBytes.length() + " = " + 
                    Integer.toBinaryString(byteValue) + 
                    " translated " +
                    ZX81Translate.translateZX81ToASCII(byteValue));
            }
            // The high bit only marks the last character, so it is masked off before translating.
            // mProgramNameBytes keeps the raw byte with the bit still set.
            mProgramNameBuffer.append(ZX81Translate.translateZX81ToASCII(byteValue & 127));
            mProgramNameBytes[mProgramNameNumBytes++] = (byte)byteValue;
            if ((byteValue & 128) != 0)
            {
                // This byte had the high bit on.  This indicates the end of the program name.
                mProgramNameLength = mProgramNameNumBytes;
                ((ZX81SampleAnalyzer)mSampleAnalyzer).setProgramName(mProgramNameBuffer.
                    toString());
                ((ZX81SampleAnalyzer)mSampleAnalyzer)
                    .setProgramNameBytes(mProgramNameBytes, mProgramNameNumBytes);
            }
        }
        else if (mBytes.length() == mProgramNameLength + 
            ZX81SysVars.END - ZX81SysVars.SAVE_START)
        {
            // We now have the first 116 "data" bytes, so we can figure out
            // how many bytes are in the file.
            mPFile = new PFile(getBytes(), mProgramNameBuffer.toString());
            // The expected count includes the name bytes, because mBytes holds the name followed
            // by the file data.
            mNumExpectedBytes = mProgramNameLength + 
                mPFile.getTotalFileLength();
            // This can only be true if the PFile header gives a negative total length. The load
            // stops rather than waiting for a count it can never reach.
            if (mNumExpectedBytes - mProgramNameLength < 0)
            {
                mSampleAnalyzer.error(startIndex, 
                    "Number of expected program bytes (" + (mNumExpectedBytes - mProgramNameLength) + ") < 0");
                mSampleAnalyzer.loadCompleted();  // stop loading
            }
        }
        else if (mPFile != null)
        {
            if (mSampleAnalyzer.debuggingByte(startIndex))
            {
                // The PFile built from the header holds only the first bytes. It is rebuilt from
                // all bytes received so far before each listing, so the listing sees the section
                // that just ended.
                if (mBytes.length() == mProgramNameLength + 
                    mPFile.getProgramEndOffset())
                {
                    // This byte is the last byte of the program - lets do a "list program"
                    // on the available bytes.
                    mPFile = new PFile(getBytes(), mProgramNameBuffer.toString());
                    mSampleAnalyzer.debugByteMessage(startIndex, mPFile.listProgram(false, false));
                }
                else if (mBytes.length() == mProgramNameLength + 
                    mPFile.getDisplayEndOffset())
                {
                    // This byte is the last byte of the display - lets do a "list display"
                    // on the available bytes.
                    mPFile = new PFile(getBytes(), mProgramNameBuffer.toString());
                    mSampleAnalyzer.debugByteMessage(startIndex, mPFile.listDisplay(false));
                }
                else if (mBytes.length() == mProgramNameLength + mPFile.getTotalFileLength())
                {
                    // This byte is the last byte of the variables - lets do a "list variables"
                    // on the available bytes.
                    mPFile = new PFile(getBytes(), mProgramNameBuffer.toString());
                    mSampleAnalyzer.debugByteMessage(startIndex, mPFile.listVariables(false));
                }
            }
            // This runs whether or not debugging is on, so mPFile ends up built from the complete
            // data either way.
            if (mBytes.length() == mProgramNameLength + mPFile.getTotalFileLength())
            {
                // This byte is the last byte - update the PFile with the complete data.
                mPFile = new PFile(getBytes(), mProgramNameBuffer.toString());
            }
        }
    }

    /**
     * Remove the last byte that was processed.  This method is called when the analyzer needs
     * to retry processing at a new location.
     *
     * @return the number of the byte which was removed.
     */
    public int undoLastByte()
    {
        // A byte past the name is data, and only super.undoLastByte needs to drop it. Otherwise
        // the byte being removed is a name byte.
        if (mProgramNameLength != -1 && mBytes.length() > mProgramNameLength)
        {
            ;  // do nothing - we are past the program name
        }
        else
        {
            // Remove the program name
            mProgramNameNumBytes--;
            int byteValue = mProgramNameBytes[mProgramNameNumBytes];
            String c = ZX81Translate.translateZX81ToASCII(byteValue & 127);
            // One ZX81 byte can translate to more than one ASCII character. The buffer is
            // shortened by that translated length, not by one.
            mProgramNameBuffer.setLength(mProgramNameBuffer.length() - c.length());
            // The name is open again, so the next byte is treated as a name byte and must repeat
            // the high-bit test.
            mProgramNameLength = -1;
        }
        return super.undoLastByte(); 
    }

    /**
     * The bytes in the file (not including the program name).
     *
     * @return the bytes.
     */
    public byte[] getBytes()
    {
        // Until the name is complete, every byte is returned. After that, the name bytes are
        // stripped, so index 0 is the first data byte.
        if (mProgramNameLength == -1)
            return super.getBytes();
        byte[] bytes = new byte[mBytes.length() - mProgramNameLength];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte)mBytes.getBlockValue(i + mProgramNameLength);
        return bytes;
    }

    /**
     * Get the number of bytes processed.
     */
    public int numBytesProcessed()
    {
        // Ignore any partial PFile - that is, if we get 116 bytes or less 
        // after the program name, assume no bytes were loaded.
        if (mBytes.length() <= Math.max(0, mProgramNameLength) + 116)
            return 0;
        return super.numBytesProcessed(); 
    }
    
    /**
     * Get a string describing any consistency problems.
     *
     * @return null if there are no problems.
     */
    public String checkConsistent()
    {
        // A complete file is expected to end with a byte of 128. Masking with 255 reads the value
        // as unsigned.
        if (mBytes.length() > 0 && (mBytes.getLastBlockValue() & 255) != 128)
            return "Possible loading error - last byte not 128 (" + (mBytes.getLastBlockValue() & 255) + ")";
        return super.checkConsistent();
    }
}
