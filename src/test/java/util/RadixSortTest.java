/*
 * Checks that RadixSort.radixSort orders byte-array entries in place.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * RadixSort puts entries in order.
 */
class RadixSortTest
{
   @Test
   void sortsEntriesWithAZeroKeyAndEntriesThatEndEarly()
   {
      // Entries share prefixes, contain zero bytes and have different lengths; a shorter prefix
      // such as {2} sorts before longer entries that start with it.
      byte[][] entries = { { 2, 0, 3 }, { 2 }, { 2, 5 }, { 1, 0, 3 }, { 1, 0, 1 }, { 1, 0, 2 }, { 1, 5 } };
      RadixSort.radixSort(entries);
      assertArrayEquals(new byte[][] { { 1, 0, 1 }, { 1, 0, 2 }, { 1, 0, 3 }, { 1, 5 }, { 2 }, { 2, 0, 3 }, { 2, 5 } }, entries);
   }
}
