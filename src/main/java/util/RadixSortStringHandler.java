/*
 * Reads each string as twice its length in keys, the high byte and then the low byte of each char,
 * so strings sort by UTF-16 code unit.
 */
package util;

public final class RadixSortStringHandler implements RadixSortElementHandler
{
    public int getSlot(Object element, int keyIndex)
    {
        String e = (String) element;
        return keyIndex < length(e) ? getKey(e, keyIndex) : 0;
    }

    public int getKey(Object element, int keyIndex)
    {
        // Two keys for each character: its high byte, then its low byte
        char c = ((String) element).charAt(keyIndex / 2);
        // E.g. 'A' (0x0041) yields key 0 at even index and 65 at odd index.
        return (keyIndex % 2 == 0) ? c >> 8 : c & 0xFF;
    }

    public int length(Object element)
    {
        return 2 * ((String) element).length();
    }

    public String toString(Object element)
    {
        return (String) element;
    }
    
}
