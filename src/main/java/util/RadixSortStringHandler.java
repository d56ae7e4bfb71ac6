package util;

public final class RadixSortStringHandler implements RadixSortElementHandler
{
    public int getSlot(Object element, int keyIndex)
    {
        String e = (String) element;
        return keyIndex < e.length() ? e.charAt(keyIndex) & 0xFF : 0;
    }

    public int getKey(Object element, int keyIndex)
    {
        return ((String) element).charAt(keyIndex);
    }

    public int length(Object element)
    {
        return ((String) element).length();
    }

    public String toString(Object element)
    {
        return (String) element;
    }
    
}
