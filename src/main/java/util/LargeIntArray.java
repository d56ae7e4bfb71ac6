/*
 * Growable list of ints stored in fixed-size int[] chunks, so growth allocates a new chunk instead
 * of copying. Index n lives in chunk n / mBlockSize at slot n % mBlockSize.
 */
package util;

import java.util.ArrayList;
import java.util.List;

public class LargeIntArray
{
    private List mBlocks;
    private int mLength;
    private int mBlockSize;

    private static final int DEFAULT_BLOCK_SIZE = 65536;

    public LargeIntArray()
    {
        this(DEFAULT_BLOCK_SIZE);
    }

    public LargeIntArray(int blockSize)
    {
        mBlocks = new ArrayList();
        mLength = 0;
        mBlockSize = blockSize;
    }

    /**
     * E.g. with chunk size 4 and length 5, the value goes to chunk 1, slot 1; a chunk left over
     * after remove is reused rather than reallocated.
     */
    public void add(int value)
    {
        int block = mLength / mBlockSize;
        int pos = mLength % mBlockSize;
        int[] values;
        if (block >= mBlocks.size())
        {
            values = new int[mBlockSize];
            mBlocks.add(values);
        } else {
            values = (int[]) mBlocks.get(block);
        }
        values[pos] = value;
        mLength++;
    }

    /**
     * Only shrinks the length; chunks and their contents stay allocated.
     */
    public void remove()
    {
        if (mLength > 0)
        {
            mLength--;
        }
    }

    /**
     * Does not check against the length.
     */
    public int get(int index)
    {
        int block = index / mBlockSize;
        int pos = index % mBlockSize;
        int[] values = (int[]) mBlocks.get(block);
        return values[pos];
    }

    public int length()
    {
        return mLength;
    }

    public void clear()
    {
        mBlocks.clear();
        mLength = 0;
    }

}
