package app.reader.view;

/**
 * The text selection made on a PDF page, if any; a page change drops a selection of another page.
 */
public final class SelectionHolder {

    public static SelectionHolder current;

    public final int page;

    public SelectionHolder(int page) {
        this.page = page;
    }
}
