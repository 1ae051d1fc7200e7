/*
 * Lookup table from Arabic code points to joining types, filled once by the static initializer and
 * read by KashidaUtils.findKashidaIndex and canJoinAt to decide where a kashida may go. A
 * candidate position there needs a preceding letter of type 2, and canJoinAt accepts it when the
 * next letter is of type 0 or the candidate itself is of type 1. SparseIntArray.get returns 0 for
 * a missing key, so spaces and any character not put here count as non-joining.
 */
package justify;

import android.util.SparseIntArray;

/**
 * This class includes information about the joining types of Arabic characters.
 */
public abstract class JoiningTypes
{
    /**
     * Map from Arabic characters to their joining types: 0 joins on neither side, 1 joins only to the preceding
     * letter, 2 joins on both sides.
     */
    public static final SparseIntArray JOINING_TYPES = new SparseIntArray();


    static
    {
        // The trailing number on each line is the key in decimal; this explicit 0 reads the same
        // as an absent key.
        JOINING_TYPES.put(0x0621, 0); // 1569
        // ShapingClasses gives this key class 10, the kashida; type 2 lets a letter after a
        // kashida pass the preceding-letter check.
        JOINING_TYPES.put(0x0640, 2); // 1600
        JOINING_TYPES.put(0x0633, 2); // 1587
        JOINING_TYPES.put(0x0634, 2); // 1588
        JOINING_TYPES.put(0x0635, 2); // 1589
        JOINING_TYPES.put(0x0636, 2); // 1590
        JOINING_TYPES.put(0x0629, 1); // 1577
        JOINING_TYPES.put(0x06C3, 1); // 1731
        JOINING_TYPES.put(0x0647, 2); // 1607
        JOINING_TYPES.put(0x062F, 1); // 1583
        JOINING_TYPES.put(0x0630, 1); // 1584
        JOINING_TYPES.put(0x0627, 1); // 1575
        JOINING_TYPES.put(0x0671, 1); // 1649
        JOINING_TYPES.put(0x0623, 1); // 1571
        JOINING_TYPES.put(0x0625, 1); // 1573
        JOINING_TYPES.put(0x0622, 1); // 1570
        JOINING_TYPES.put(0x0672, 1); // 1650
        JOINING_TYPES.put(0x0673, 1); // 1651
        JOINING_TYPES.put(0x0644, 2); // 1604
        JOINING_TYPES.put(0x0643, 2); // 1603
        JOINING_TYPES.put(0x06AF, 2); // 1711
        JOINING_TYPES.put(0x0631, 1); // 1585
        JOINING_TYPES.put(0x0632, 1); // 1586
        JOINING_TYPES.put(0x064A, 2); // 1610
        JOINING_TYPES.put(0x0626, 2); // 1574
        JOINING_TYPES.put(0x0649, 1); // 1609
        JOINING_TYPES.put(0x0648, 1); // 1608
        JOINING_TYPES.put(0x0624, 1); // 1572
        JOINING_TYPES.put(0x0639, 2); // 1593
        JOINING_TYPES.put(0x063A, 2); // 1594
        JOINING_TYPES.put(0x0642, 2); // 1602
        JOINING_TYPES.put(0x0641, 2); // 1601
        JOINING_TYPES.put(0x0628, 2); // 1576
        JOINING_TYPES.put(0x062A, 2); // 1578
        JOINING_TYPES.put(0x062B, 2); // 1579
        JOINING_TYPES.put(0x062C, 2); // 1580
        JOINING_TYPES.put(0x062D, 2); // 1581
        JOINING_TYPES.put(0x062E, 2); // 1582
        JOINING_TYPES.put(0x0637, 2); // 1591
        JOINING_TYPES.put(0x0638, 2); // 1592
        JOINING_TYPES.put(0x0645, 2); // 1605
        JOINING_TYPES.put(0x0646, 2); // 1606
    }


}
