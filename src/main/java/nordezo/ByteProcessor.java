package nordezo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The ByteProcessor class converts bits from the Bit analyzer
 * to bytes.
 * 
 * It is very important in the byte processing that we return appropriate
 * values when asked questions about the bits and their relation to sample
 * array indices.
 * 
 * Before we try to form the bits into bytes we will have formed waves
 * from the sample data, assigning an index to each wave, starting at 0
 * for the first wave, and working upward.
 * 
 * Then when we form the 1 and 0 bits from the waves, we will assign 
 * index 0 to the first bit, and so on, but give that index the same
 * values for starting and end positions in the sample array as were
 * determined for the wave it is composed from.
 * 
 * Then when we form the bits into bytes, each byte keeps its own index,
 * the number of the bit it starts on, and the position in the sample
 * array where it starts.
 * 
 */
public interface ByteProcessor {

	/**
	 * Reinitialize the byte processor to process a new set of bytes.
	 */
	public void initialize();

	/**
	 * Add a byte to the byte processor.
	 * 
	 * @param sampleStartIndex
	 *            the index of the start of the byte in the sample array
	 * @param sampleEndIndex
	 *            the index of the end of the byte in the sample array
	 * @param value
	 */
	void processByte(int sampleStartIndex, int sampleEndIndex, int value);

	/**
	 * Remove the last added byte. Provided so that we can experiment with
	 * values when the bit analysis perhaps wasn't complete enough.
	 * 
	 * @return the number of bytes we now have
	 */
	int undoLastByte();

	/**
	 * Write the bytes to the output stream.
	 * 
	 * Unlike typical Java 'read/write' methods we do not let the writer create
	 * the output stream. This is because there can be many versions and clients
	 * can write them themselves.
	 * 
	 * @param output stream to be written to
	 * @throws IOException
	 */
	void write(OutputStream output) throws IOException;

	/**
	 * 
	 * @return the number of bytes existing in the processor at any
	 *         particular time.
	 */
	int numBytesProcessed();

	/**
	 * The number of bytes expected in the tape
	 * 
	 * @return the number of bytes expected in the tape
	 */
	int numExpectedBytes();

	/**
	 * 
	 * @param sampleIndex
	 * @return the index of the byte that the sample is part of or -1 if it did not seem to be part.
	 */
	int getByteNumber(int sampleIndex);
	
	/**
	 * Gets the byte number from the sample.
	 * 
	 * @param sampleIndex
	 *            the index within the sample array
	 * @param posInfo
	 *            receives the byte number that this index is part of
	 */
	void getByteNumber(int sampleIndex, int[] posInfo);

	/**
	 * Determine the index within the sample data array that is the start of the
	 * byte in question. Remember the bytes are composed from bits, which are in
	 * turn composed from one or more sine waves, that are in turn composed from
	 * some number of elements of the sample array.
	 * 
	 * @param index
	 *            the index of the byte to work with
	 * @return the start position for the byte in the sample array
	 */
	int getByteStartIndex(int index);

	/**
	 * 
	 * @param index the index of the byte in the byte list
	 * @return the value of the requested byte in the byte list.
	 */
	int getByteValue(int index);

	/**
	 * 
	 * @return the array of bytes in the list.
	 */
	byte[] getBytes();

	/**
	 * Returns a String. No contract for its content appears in this interface, so each
	 * implementation decides what it reports.
	 */
	String checkConsistent();
}
