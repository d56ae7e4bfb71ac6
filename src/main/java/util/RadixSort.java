/*
 * Sorts arrays of byte arrays or strings in place, key by key with the most significant key first,
 * where each key from 0 to 255 comes from a RadixSortElementHandler. Each pass counts the entries
 * per slot at one key index, distributes them into a scratch array, copies them back, then
 * recurses into each bucket at the next key index; buckets of two are ordered by directCompare.
 * Entries that have run out of keys fall into slot 0.
 */
package util;

public class RadixSort
{
    /**
     * Picks the handler from the array's runtime type; an empty array returns at once and other
     * types raise IllegalArgumentException.
     */
    public static void radixSort(Object[] entries)
    {
        if (entries.length == 0)
        {
            return;
        }
        if (entries instanceof byte[][])
        {
            radixSort(entries, 0, 0, entries.length, new RadixSortByteArrayHandler());
        } else if (entries instanceof String[])
        {
            radixSort(entries, 0, 0, entries.length, new RadixSortStringHandler());
        } else {
            throw new IllegalArgumentException("Array type " + entries.getClass() + " not supported");
        }
    }

    public static void radixSort(Object[] entries, RadixSortElementHandler handler)
    {
        radixSort(entries, 0, 0, entries.length, handler);
    }

    /**
     * Orders entries[start, end) by their keys from keyIndex onward.
     */
    private static void radixSort(Object[] entries,
                              int keyIndex,
                              int start, 
                              int end,
                              RadixSortElementHandler handler)
    {
        // count entries in each slot
        int[] counts = new int[256];
        // done stays true only if no entry in the range has a key after keyIndex; buckets are then
        // left as they are.
        boolean done = true;
        int variety = 0;
        for (int i = start; i < end; i++)
        {
            int slot = handler.getSlot(entries[i], keyIndex);
            // A negative slot cannot index counts, so the element is printed and the process
            // exits.
            if (slot < 0)
            {
                System.out.println("Error! slot " + slot + " < 0! " + handler.toString(entries[i]));
                System.exit(0);
            }
            if (handler.length(entries[i]) > keyIndex + 1)
            {
                done = false;
            }
            counts[slot]++;
            if (counts[slot] == 1)
            {
                variety++;
            }
        }
        // Special case: all entries share the same key here
        if (variety == 1)
        {
            // Distributing would not move anything, so the pass goes straight to the next key.
            if (!done)
            {
                radixSort(entries, keyIndex+1, start, end, handler);
            }
            return;
        }
        // convert counts to copy indices
        int offset = 0;
        int[] offsets = new int[257];
        for (int i = 0; i < counts.length; i++)
        {
            offsets[i] = offset;
            offset += counts[i];
        }
        offsets[256] = offset;
        // copy entries into their slots
        Object[] sorted = new Object[end-start];
        for (int i = start; i < end; i++)
        {
            int slot = handler.getSlot(entries[i], keyIndex);
            sorted[offsets[slot]] = entries[i];
            // After this loop offsets[i] points just past bucket i, which the bucket bounds below
            // rely on.
            offsets[slot]++;
        }
        // copy back
        System.arraycopy(sorted, 0, entries, start, end-start);

        if (!done)
        {
            // handle each bucket
            for (int i = 0; i < counts.length; i++)
            {
                // Bucket i spans start + offsets[i] - counts[i] up to start + offsets[i]; e.g.
                // start 10 with 2 entries in slot 3 and 3 in slot 7 leaves offsets 2 and 5, so
                // slot 7 spans 12 to 15. Single entries need no work.
                if (counts[i] > 2)
                {
                    radixSort(entries,
                          keyIndex + 1,
                          start + offsets[i] - counts[i],
                          start + offsets[i],
                          handler);
                } else if (counts[i] == 2)
                {
                    directCompare(entries,
                                  keyIndex + 1,
                                  start + offsets[i] - counts[i],
                                  handler);
                }
            }
        }
    }

    /**
     * Orders the entries at start and start + 1 from keyIndex on, and an entry that is a prefix of
     * the other goes first; e.g. {5,9} and {5} at keyIndex 1 give checkLen 2, and at i = 1 the
     * second has ended, so they swap.
     */
    private static void directCompare(Object[] lines, int keyIndex, int start, RadixSortElementHandler handler)
    {
        int len1 = handler.length(lines[start]);
        int len2 = handler.length(lines[start + 1]);
        int checkLen = Math.min(len1, len2) + 1;
        int i;
        // The shorter one may have ended before keyIndex, in slot 0
        for (i = Math.min(keyIndex, checkLen - 1); i < checkLen; i++)
        {
            // The first entry has ended, so it already sorts first, including when both are equal.
            if (len1 == i)
            {
                return;
            }
            int key1 = handler.getKey(lines[start], i);
            int key2 = (len2 == i) ? -1 : handler.getKey(lines[start+1], i);
            if (len2 == i || key1 > key2)
            {
                // swop 'em
                Object temp = lines[start];
                lines[start] = lines[start+1];
                lines[start+1] = temp;
                return;
            } else if (key1 < key2)
            {
                return;
            }
        }
    }
}
