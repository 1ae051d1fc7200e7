/*
 * Abstract reader fragment that a book viewer extends to handle page turns, the menu, back presses
 * and a SystemUiHider; setBook returns this for chaining.
 */
package co.ixtara.app.fragments;

import androidx.fragment.app.Fragment;

import co.ixtara.app.database.data.Book;
import co.ixtara.app.util.systemhider.SystemUiHider;

public abstract class ReaderFragment extends Fragment {
    public ReaderFragment setBook(Book book) {
        return this;
    }

    public abstract void setSystemHider(SystemUiHider systemUiHider);

    public abstract void nextPage();

    public abstract void previousPage();

    public abstract void toggleMenu();

    public abstract boolean backPressed();
}
