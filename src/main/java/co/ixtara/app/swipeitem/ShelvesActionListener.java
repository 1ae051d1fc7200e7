/*
 * Callbacks for shelf list actions, which receive either a list position or the ResultShelf
 * itself.
 */
package co.ixtara.app.swipeitem;

import co.ixtara.app.server.data.store.ResultShelf;

public interface ShelvesActionListener {

    void onDelete(int position);

    void onOpenShelf(ResultShelf shelf);

    void onRename(int position);

    void onAddShelf();
}
