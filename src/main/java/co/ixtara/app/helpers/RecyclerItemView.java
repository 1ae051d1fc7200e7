/*
 * Two list item layouts, grid and card, each paired with a column count (2 and 1) and a display
 * name that getName returns.
 */
package co.ixtara.app.helpers;

public enum RecyclerItemView {
    GRID(2, "Grid"), CARD(1, "Card");

    private int mColumnCount;
    private String mName;

    RecyclerItemView(int columnCount, String name) {
        mColumnCount = columnCount;
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
