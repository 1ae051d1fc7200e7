/*
 * Callbacks for the option actions on a book item, each receiving the Book the action targets.
 */
package co.ixtara.app.swipeitem;

import co.ixtara.app.database.data.Book;

public interface OptionsItemsListener {

    void onDeleteBook(Book book, boolean isFromRead);

    void onRemoveShelf(Book book);

    void onOpenDetails(Book book);

    void onAddToShelf(Book book);

    void onDownload(Book book);
}
