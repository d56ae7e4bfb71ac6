package sinclair.basic;

/***
 * Edit distance between two byte strings.
 */
public class Distance {

    /**
     * Get the number of insertions, deletions and substitutions that turn one
     * byte string into the other.
     * @param a first byte string.
     * @param b second byte string.
     * @param allowableDifference stop counting when the distance reaches this.
     * @return the edit distance, or allowableDifference if it is at least that.
     */
    public static int getDistance(byte[] a, byte[] b, int allowableDifference) {

        // Row for an empty prefix of a: reaching the first j bytes of b takes j insertions.
        int[] previous = new int[b.length + 1];
        int[] current = new int[b.length + 1];
        for (int j = 0; j <= b.length; j++) {
            previous[j] = j;
        }

        for (int i = 1; i <= a.length; i++) {
            current[0] = i;
            int rowMin = current[0];
            for (int j = 1; j <= b.length; j++) {
                int cost = (a[i - 1] == b[j - 1]) ? 0 : 1;
                // Deletion, insertion and substitution (free when the bytes match). For example,
                // "ab" against "b" ends at 1.
                current[j] = Math.min(Math.min(previous[j] + 1, current[j - 1] + 1), previous[j - 1] + cost);
                // Each cell is at least the smallest cell of the row above, so this minimum never
                // falls from one row to the next.
                rowMin = Math.min(rowMin, current[j]);
            }
            // No later row can be smaller than this row's minimum.
            if (rowMin >= allowableDifference) {
                return allowableDifference;
            }
            // Swap rather than allocate; after the swap, previous always holds the last finished
            // row.
            int[] swap = previous;
            previous = current;
            current = swap;
        }

        // When a is empty the loop never runs, so this is b.length, capped.
        return Math.min(previous[b.length], allowableDifference);
    }
}
