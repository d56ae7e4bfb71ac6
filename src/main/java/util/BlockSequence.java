/*
 * Maps integer positions to values through an ordered list of half-open blocks [start, end), each
 * holding one value, and answers 0 for positions that no block covers. Blocks are appended in
 * increasing order by addBlock, which first drops trailing blocks that end after the new start, so
 * the start, end and value arrays stay parallel and are indexed by block number. Every lookup goes
 * through findPosition, which finds the first block whose end lies beyond the index, using a
 * cached result for consecutive indexes and an interpolation search otherwise. Call initialize or
 * clear before the first addBlock so the -1 sentinels are in place, since the constructors leave
 * those fields at 0.
 */
package util;

public class BlockSequence
{
    /**
     * Parallel arrays where entry n of mStarts, mEnds and mValues describes block n; ends are
     * exclusive.
     */
    private LargeIntArray mStarts;
    private LargeIntArray mEnds;
    private LargeIntArray mValues;
    private int mNumBlocks;
    /**
     * Stays -1 until a block is recorded; addBlock tests it to capture the first block's bounds.
     */
    private int mFirstBlockStart;
    /**
     * Lookups below this end resolve to block 0 without any search.
     */
    private int mFirstBlockEnd;
    /**
     * End of the last block, or -1 when empty; addBlock compares new starts against it, and
     * lookups at or beyond it resolve to mNumBlocks.
     */
    private int mLastBlockEnd;
    /**
     * Cache of the last searched index, its block number and that block's end, used by
     * findPosition's sequential fast path; -9999 marks the cache as stale.
     */
    private int mPreviousFindIndex;
    private int mPreviousFindPosition;
    private int mPreviousFindBlockEnd;

    public BlockSequence()
    {
        mValues = new LargeIntArray();
        mStarts = new LargeIntArray();
        mEnds = new LargeIntArray();
    }

    public BlockSequence(int blockSize)
    {
        mValues = new LargeIntArray(blockSize);
        mStarts = new LargeIntArray(blockSize);
        mEnds = new LargeIntArray(blockSize);
    }

    public void initialize()
    {
        mValues.clear();
        mStarts.clear();
        mEnds.clear();
        mNumBlocks = 0;
        mFirstBlockStart = -1;
        mFirstBlockEnd = -1;
        mLastBlockEnd = -1;
        mPreviousFindPosition = -1;
        mPreviousFindBlockEnd = -1;
        mPreviousFindIndex = -9999;
    }

    /**
     * A start before the current last end removes trailing blocks one at a time until the new
     * start is at or after the last remaining end, or no blocks are left; e.g. with [0,5) and
     * [5,9), adding [6,12) removes [5,9) and keeps [0,5).
     */
    public void addBlock(int start, int end, int value)
    {
        if (end == 0)
        {
            throw new IllegalArgumentException("Cannot add block ending at 0");
        }
        while (start < mLastBlockEnd)
        {
            removeLastBlock();
        }
        if (mFirstBlockStart == -1)
        {
            mFirstBlockStart = start;
            mFirstBlockEnd = end;
        }
        mStarts.add(start);
        mEnds.add(end);
        mValues.add(value);
        mNumBlocks++;
        mLastBlockEnd = end;
    }

    /**
     * Does nothing when empty. Removal clears the cached lookup, which may point at the removed
     * block, and emptying the sequence restores the -1 sentinels.
     */
    public void removeLastBlock()
    {
        if (mNumBlocks > 0)
        {
            mStarts.remove();
            mEnds.remove();
            mValues.remove();
            mNumBlocks--;
            mPreviousFindIndex = -9999;
            if (mNumBlocks == 0)
            {
                mFirstBlockStart = -1;
                mFirstBlockEnd = -1;
                mLastBlockEnd = -1;
            } else {
                mLastBlockEnd = mEnds.get(mNumBlocks - 1);
            }
        }
    }

    /**
     * E.g. with ends 10 and 20, index 20 gives findPosition 2, so block 1 is checked and returned;
     * index 15 gives block 0, whose end 10 does not match, so -1.
     */
    public int isBlockEnd(int index)
    {
        // findPosition returns the block after the one that ends at index
        int position = findPosition(index) - 1;
        if (position >= 0)
        {
            if (index == mEnds.get(position))
            {
                return position;
            }
        }
        return -1;
    }

    /**
     * Returns the number of the first block whose end is greater than index: the block holding
     * index, or the block after the gap it falls in, or mNumBlocks past the last end.
     */
    private int findPosition(int index)
    {
        if (index < mFirstBlockEnd)
        {
            return 0;
        } else if (index >= mLastBlockEnd)
        {
            return mNumBlocks;
        }
        // Fast path for sequential lookups following the previous find
        int oldFindIndex = mPreviousFindIndex;
        // Recorded before either path so that the next call can detect a step of one.
        mPreviousFindIndex = index;
        if (index == oldFindIndex + 1)
        {
            if (index < mPreviousFindBlockEnd)
            {
                return mPreviousFindPosition;
            }
            // Here index equals the cached block's end, so the lookup steps on to the next block.
            mPreviousFindPosition++;
            mPreviousFindBlockEnd = mEnds.get(mPreviousFindPosition);
            return mPreviousFindPosition;
        }
        // The early returns make the answer lie in 1 to mNumBlocks-1, and the loop keeps
        // mEnds[rangeStart-1] <= index < mEnds[rangeEnd].
        int rangeStart = 1;
        int rangeEnd = mNumBlocks - 1;
        // E.g. ends 10, 20, 30, 40 and index 25: the estimate is 1 + 2 * (15/30) = 2, and 20 <= 25
        // < 30 returns block 2 at once.
        int testPos = getFindPosition(rangeStart, rangeEnd, index);
        do
        {
            int previousEnd = mEnds.get(testPos-1);
            if (index < previousEnd)
            {
                // The answer lies at or before testPos, so the range shrinks from above.
                rangeEnd = testPos;
            } else {
                int end = mEnds.get(testPos);
                if (index < end)
                {
                    mPreviousFindPosition = testPos;
                    mPreviousFindBlockEnd = end;
                    return testPos;
                }
                else
                {
                    rangeStart = testPos + 1;
                }
            }
            testPos = getFindPosition(rangeStart, rangeEnd, index);

        }
        while (true);
    }

    /**
     * Assumes block ends are spread evenly between mEnds[start-1] and mEnds[end].
     */
    private final int getFindPosition(int start, int end, int index)
    {
        int startIndex = mEnds.get(start - 1);
        int endIndex = mEnds.get(end);
        // The message only reports the problem; the search carries on with the estimate.
        if (index < startIndex || index > endIndex)
        {
            System.out.println("Error whilst searching: index out of range: " + startIndex + "," + index + "," + endIndex);
        }
        // Interpolate the likely block position from the index
        double ratio = (double) (index - startIndex) / (endIndex - startIndex);
        return start + (int) ((end - start) * ratio);
    }

    /**
     * Fills values with the value at each index from start to start + values.length - 1, with 0 in
     * gaps and past the last block; e.g. blocks [2,5)=7 and [8,10)=3 fill a length-6 array from 3
     * as 7,7,0,0,0,3.
     */
    public void getValues(int[] values, int start)
    {
        // Find starting position
        int position = findPosition(start);
        // Work out end position
        int end = start + values.length;
        // Get details of first block
        int blockStart = end;
        int blockEnd = 0;
        int blockValue = 0;
        if (position < mNumBlocks)
        {
            blockStart = mStarts.get(position);
            blockEnd = mEnds.get(position);
            blockValue = mValues.get(position);
        }
        // Now fill up array
        for (int i = start; i < end; i++)
        {
            if (i < blockStart)
            {
                values[i - start] = 0;
            } else if (i < blockEnd)
            {
                values[i - start] = blockValue;
            } else {
                position++;
                if (position < mNumBlocks)
                {
                    blockStart = mStarts.get(position);
                    blockEnd = mEnds.get(position);
                    blockValue = mValues.get(position);
                } else {
                    blockStart = end;
                }
                // Process this index again against the next block
                i--;
            }
        }
    }

    /**
     * Gives 0 past the last block, or in the gap before the block that findPosition finds.
     */
    public int getValue(int index)
    {
        int position = findPosition(index);
        if (position == mNumBlocks)
        {
            return 0;
        } else if (index < mStarts.get(position))
        {
            return 0;
        } else {
            return mValues.get(position);
        }
    }

    /**
     * pos needs at least two entries; pos[1] is the offset from the block start. In a gap it is
     * negative, e.g. index 6 with blocks [2,5) and [8,10) gives 1 and -2; past the last block it
     * gives mNumBlocks and 0.
     */
    public void getBlockNumber(int index, int[] pos)
    {
        int position = findPosition(index);
        pos[0] = position;
        if (position < mNumBlocks)
        {
            pos[1] = index - mStarts.get(position);
        } else {
            pos[1] = 0;
        }
    }

    /**
     * Out-of-range positions give -1 rather than throwing; getBlockEnd does the same.
     */
    public int getBlockStart(int position)
    {
        if (position >= 0 && position < mNumBlocks)
        {
            return mStarts.get(position);
        } else {
            return -1;
        }
    }

    public int getBlockEnd(int position)
    {
        if (position >= 0 && position < mNumBlocks)
        {
            return mEnds.get(position);
        } else {
            return -1;
        }
    }

    /**
     * Unlike getBlockStart and getBlockEnd there is no range check; the position goes straight to
     * LargeIntArray.get.
     */
    public int getBlockValue(int position)
    {
        return mValues.get(position);
    }

    public int getLastBlockValue()
    {
        if (mNumBlocks == 0)
        {
            return 0;
        } else {
            return mValues.get(mNumBlocks - 1);
        }
    }

    public void clear()
    {
        initialize();
    }

    public int length()
    {
        return mNumBlocks;
    }

}
