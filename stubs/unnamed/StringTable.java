/*
 * Stand-in for the app's hidden string table, which is not part of this project. It never
 * returns a real string: get(N) gives the opaque placeholder "#" + N, and indices that the
 * code writes under one number and reads under another give one shared placeholder, so
 * intent extras and preference keys still meet.
 */
package unnamed;

public final class StringTable {

    /** Each group holds the indices of one hidden value; the first one names the placeholder. */
    private static final int[][] SAME_VALUE = {
            {101, 291},
            {112, 187, 307},
            {113, 188, 308},
            {189, 309},
            {86, 123},
            {81, 107},
            {91, 128, 130, 159, 164, 192, 228, 295, 305},
    };

    private StringTable() {
    }

    public static String get(int index) {
        for (int[] group : SAME_VALUE) {
            for (int member : group) {
                if (member == index) {
                    return "#" + group[0];
                }
            }
        }
        return "#" + index;
    }
}
