/*
 * Reads each byte of a byte array as one unsigned key, so bytes 0x80 to 0xFF sort after 0x00 to
 * 0x7F.
 */
package util;

public final class RadixSortByteArrayHandler implements RadixSortElementHandler
{
    public int getSlot(Object element, int keyIndex)
    {
        byte[] e = (byte[]) element;
        return keyIndex < e.length ? e[keyIndex] & 0xFF : 0;
    }

    public int getKey(Object element, int keyIndex)
    {
        byte[] e = (byte[]) element;
        return e[keyIndex] & 0xFF;
    }

    public int length(Object element)
    {
        return ((byte[]) element).length;
    }

    public String toString(Object element)
    {
        // Decodes with the platform default charset.
        return new String((byte[]) element);
    }
    
}
