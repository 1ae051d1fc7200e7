/*
 * Supplies the reader's options menu for an EpubReaderFragment: it inflates the menu, lets the
 * fragment adjust it, and handles the home and font-settings items by acting on the fragment's
 * fields.
 */
package app.pdf;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.MenuProvider;

import co.ixtara.reader.R;

public final class ReaderMenuProvider implements MenuProvider {
    public final EpubReaderFragment owner;

    public ReaderMenuProvider(EpubReaderFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.epub_reader_menu_2, menu);
        owner.setupMenu(menu);
    }


    /**
     * Home records the last-opened time in epoch seconds, returns RESULT_OK and closes the
     * activity, and is the only item reported as handled. The font item toggles the settings
     * panel; opening it refreshes its state and cancels the pending auto-hide so the controls stay
     * up. After either toggle the volume, speed and more menus are hidden.
     */
    @Override
    public final boolean onMenuItemSelected(MenuItem menuItem) {
        boolean b = false;
        if (menuItem.getItemId() == android.R.id.home) {

            if (owner.readerListener != null)
                owner.readerListener.onUpdateLastOpened(System.currentTimeMillis() / 1000);

            if(owner.getActivity() != null) {
                owner.getActivity().setResult(Activity.RESULT_OK);
                owner.getActivity().finish();
            }
            b = true;
        }

        if (menuItem.getItemId() == R.id.ab_font_settings) {
            if (owner.settingsDialog.getVisibility() == View.VISIBLE) {
                owner.settingsDialog.setVisibility(View.INVISIBLE);
            }
            else {

                owner.settingsDialog.setVisibility(View.VISIBLE);
                owner.updateSettingsDialogState();
                if (owner.autoHideController != null)
                    owner.autoHideController.handler.removeCallbacks(owner.autoHideController.hideControlsTask);
            }

            owner.volumeView.setVisibility(View.INVISIBLE);
            owner.speedUpMenu.setVisibility(View.INVISIBLE);
            owner.moreMenu.setVisibility(View.INVISIBLE);

        }

       return b;
    }
}
