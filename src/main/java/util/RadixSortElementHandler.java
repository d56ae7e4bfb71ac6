/*
 * Lets RadixSort read any element type as a sequence of keys from 0 to 255.
 */
package util;

public interface RadixSortElementHandler
{
    public int getSlot(Object element, int keyIndex);
    public int getKey(Object element, int keyIndex);
    public int length(Object element);
    public String toString(Object element);
}
