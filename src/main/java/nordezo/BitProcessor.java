package nordezo;

/**
 * The BitProcessor class groups information about bits.
 * 
 * It assigns an index to each bit, starting at 0 for the first bit,
 * and working upward.
 * 
 * Typically the bits are obtained by finding sine waves in the sample 
 * data, and the frequency of the sine wave determines the value of the
 * bit (0 or 1). However some implementations may obtain the bits from
 * elsewhere.
 * 
 * This BitProcessor interface is used to find all the bits in a tape but the
 * ByteProcessor takes those and groups them into bytes. By defining it as an
 * interface we can provide alternative implementations of what constitutes a
 * bit, but the ByteProcessor specifies how they are used, so we can share code
 * for forming bytes.
 * 
 * It also serves to define an interface that the GUI code can work with to
 * analyze bits separately from the bytes.
 * 
 */
public interface BitProcessor {

	/**
	 * Reinitialize the bit processor to process a new set of bits.
	 */
	public void initialize();

	/**
	 * Add a bit to the bit processor.
	 * 
	 * @param sampleStartIndex
	 *            the index of the start of the bit's sine wave
	 * @param sampleEndIndex
	 *            the index of the end of the bit's sine wave
	 * @param value
	 */
	void addBit(int sampleStartIndex, int sampleEndIndex, int value);

	/**
	 * Remove the last added bit. This will be used when we decide to process
	 * the samples to find a start or stop bit instead.
	 * 
	 * @return the index of the next bit
	 */
	int undoLastBit();

	/**
	 * 
	 * @return the bit, that is 0x00, 0x01 or 0xff for undetermined.
	 * @param index
	 *            the index of the bit to retrieve
	 */
	int getBitValue(int index);

	/**
	 * Gets the bit number from the sample.
	 * 
	 * @param sampleIndex
	 *            the index within the sample array
	 * @param posInfo
	 *            receives the bit number that this index is part of
	 */
	void getBitNumber(int sampleIndex, int[] posInfo);

	/**
	 * The index in the sample array of the start of the bit.
	 * 
	 * @param index
	 *            the index of the bit to work with
	 * @return the start position for the bit in the sample array
	 */
	int getBitStartIndex(int index);

	/**
	 * The index in the sample array of the end of the bit.
	 * 
	 * @param index
	 *            the index of the bit to work with
	 * @return the end position for the bit in the sample array
	 */
	int getBitEndIndex(int index);

	/**
	 * 
	 * @return the value of the last bit. Usually used to determine if the bit
	 *         was a 1 or a 0.
	 */
	int getLastBitValue();

	/**
	 * 
	 * @return the start index. This is the index of the sample data that is the
	 *         start of the first bit. This can be -1 if no bits have been
	 *         processed yet.
	 */
	int getFirstBitStartIndex();

	/**
	 * 
	 * @return the end index that is the end of the last bit. This can be -1 if
	 *         no bits have been processed yet.
	 */
	int getLastBitEndIndex();

	/**
	 * 
	 * @return the number of bits processed.
	 */
	int getNumberOfBits();

}
