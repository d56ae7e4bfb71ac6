package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The blocks of a BlockSequence: found by index after being replaced, and
 * their ends.
 */
class BlockSequenceTest
{
   @Test
   void findsBlocksAddedOverAllOthersAndTheirEnds()
   {
      BlockSequence blocks = new BlockSequence();
      // Called before any block is added.
      blocks.initialize();
      blocks.addBlock(10, 20, 1);
      blocks.addBlock(5, 15, 2);   // over the only block
      // Overlaps the end of block 2, and block 1 is now wholly covered.
      blocks.addBlock(15, 25, 3);
      // Position 10 falls in block 2 and 20 in block 3.
      assertEquals(2, blocks.getValue(10));
      assertEquals(3, blocks.getValue(20));

      // The result is the index of the block ending there. 20, block 1's old end, no longer ends a
      // block.
      assertEquals(0, blocks.isBlockEnd(15));
      assertEquals(1, blocks.isBlockEnd(25));
      assertEquals(-1, blocks.isBlockEnd(20));
   }
}
