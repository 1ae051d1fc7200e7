/*
 * Lookup table from Arabic code points to shaping classes, filled once by the static initializer
 * and read by KashidaUtils.findKashidaIndex. That method searches for a kashida position class by
 * class in the order 9, 8, 7, 3, 6, 5, then falls back to any joining letter outside class 7.
 * Characters not put here read as 0 through SparseIntArray.get, a class that no search asks for.
 */
package justify;

import android.util.SparseIntArray;

/**
 * This class maps Arabic characters to shaping classes.
 */
public abstract class ShapingClasses
{
    /**
     * Map from Arabic characters to the shaping classes used when choosing kashida positions; 10 is the kashida itself.
     */
    public static final SparseIntArray SHAPING_CLASSES = new SparseIntArray();


    static
    {
        // findKashidaIndex finds an existing kashida by comparing the character itself, not by
        // this class.
        SHAPING_CLASSES.put(0x0640, 10); // 1600

        // A kashida goes right after a class 9 letter, provided the letter after it joins.
        SHAPING_CLASSES.put(0x0633, 9);  // 1587
        SHAPING_CLASSES.put(0x0634, 9);  // 1588
        SHAPING_CLASSES.put(0x0635, 9);  // 1589
        SHAPING_CLASSES.put(0x0636, 9);  // 1590

        SHAPING_CLASSES.put(0x0629, 8);  // 1577
        SHAPING_CLASSES.put(0x06C3, 8);  // 1731
        SHAPING_CLASSES.put(0x0647, 8);  // 1607
        SHAPING_CLASSES.put(0x062F, 8);  // 1583
        SHAPING_CLASSES.put(0x0630, 8);  // 1584

        SHAPING_CLASSES.put(0x0627, 7);  // 1575
        SHAPING_CLASSES.put(0x0671, 7);  // 1649
        SHAPING_CLASSES.put(0x0623, 7);  // 1571
        SHAPING_CLASSES.put(0x0625, 7);  // 1573
        SHAPING_CLASSES.put(0x0622, 7);  // 1570
        SHAPING_CLASSES.put(0x0672, 7);  // 1650
        SHAPING_CLASSES.put(0x0673, 7);  // 1651

        SHAPING_CLASSES.put(0x0644, 3);  // 1604
        SHAPING_CLASSES.put(0x0643, 3);  // 1603
        SHAPING_CLASSES.put(0x06AF, 3);  // 1711

        SHAPING_CLASSES.put(0x0631, 6);  // 1585
        SHAPING_CLASSES.put(0x064A, 6);  // 1610
        SHAPING_CLASSES.put(0x0626, 6);  // 1574
        SHAPING_CLASSES.put(0x0649, 6);  // 1609

        SHAPING_CLASSES.put(0x0648, 5);  // 1608
        SHAPING_CLASSES.put(0x0624, 5);  // 1572
        SHAPING_CLASSES.put(0x0639, 5);  // 1593
        SHAPING_CLASSES.put(0x063A, 5);  // 1594
        SHAPING_CLASSES.put(0x0642, 5);  // 1602
        SHAPING_CLASSES.put(0x0641, 5);  // 1601

        // Class 4 is not searched for by number; these letters can still be chosen as the letter
        // after a class 9 letter or by the closing searches.
        SHAPING_CLASSES.put(0x0628, 4);  // 1576
        SHAPING_CLASSES.put(0x062A, 4);  // 1578
        SHAPING_CLASSES.put(0x062B, 4);  // 1579
        SHAPING_CLASSES.put(0x062C, 4);  // 1580
        SHAPING_CLASSES.put(0x062D, 4);  // 1581
        SHAPING_CLASSES.put(0x062E, 4);  // 1582
        SHAPING_CLASSES.put(0x0637, 4);  // 1591
        SHAPING_CLASSES.put(0x0638, 4);  // 1592
        SHAPING_CLASSES.put(0x0645, 4);  // 1605
        SHAPING_CLASSES.put(0x0646, 4);  // 1606
    }


}
