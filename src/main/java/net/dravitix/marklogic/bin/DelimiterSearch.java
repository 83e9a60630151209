/*
 * Searches a window of a byte array for a fixed delimiter, comparing right to left and shifting by
 * a bad-character table built once in the constructor. A match cut off by the window's end returns
 * -1, and getRemaining reports how many leading delimiter bytes were seen, so a caller can search
 * again once more bytes arrive.
 */
package net.dravitix.marklogic.bin;

public class DelimiterSearch {
    /* matching state */
    
    private int remaining;

    public int search(byte[] text, int start, int end) {
        remaining = 0; // most cases will have no remaining
        int i = start, s = 0, patLen = pattern.length;

        while (i < end) {
            for (s = patLen-1;s >=0;s--) {
                if (i+s >= end) {
                    continue;
                }
                if (text[i+s] != pattern[s]) {
                    break;
                }
            }
                
            if (s < 0) {
                // Only the part inside the window matched; with i = end - 5, remaining is 5.
                if (i + patLen - 1 >= end) {
                    remaining = end - i;
                    return -1;
                }
                remaining = 0;
                return i;
            }
            else if (i + patLen - 1 < end) {
                // A byte absent from an 18-byte pattern has shift -1, so a mismatch on it at s =
                // 17 gives diff 18 and skips the whole pattern.
                int diff = (s-badCharShift[text[i+s]&0xFF]);
                if (diff <= 0) {
                    i++;
                }
                else {
                    i += diff;
                }
            }
            else {
                i++;
            }
        }
        return -1;
    }

    public int getRemaining() {
        return remaining;
    }

    private byte[] pattern;
    private int[] badCharShift;
    private void buildShiftTable() {
        badCharShift = new int[256];
        for (int i=0; i < badCharShift.length; i++) {
            badCharShift[i] = -1;
        }

        int last = pattern.length-1;
        for (int i=last; i >= 0; i--) {
            if (badCharShift[pattern[i]&0xFF] < 0) {
                badCharShift[pattern[i]&0xFF] = i;
            }
        }
    }

    public DelimiterSearch(byte[] delimiter) {
        pattern = delimiter;
        buildShiftTable();
    }
}
