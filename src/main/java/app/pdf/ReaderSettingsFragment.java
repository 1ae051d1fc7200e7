/*
 * Settings screen for the reader. Three switches mirror the volume, keep-awake and progress flags
 * of the shared ReaderSettings instance, and three rows open picker dialogs. onCreateView loads
 * the settings and sets each switch from the stored value. bindListeners then wires both the
 * switches and the rows around them, so either kind of tap stores the switch's new state.
 */
package app.pdf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import reading.ReaderSettings;

import co.ixtara.reader.R;

import dialog.PageFlipDialog;
import dialog.PagesOptionsDialog;
import dialog.SkipTimeDialog2;

public class ReaderSettingsFragment extends Fragment {

    /**
     * Obtained in onCreateView; every listener writes through it.
     */
    public ReaderSettings settings;
    public SwitchCompat volumeSwitch;
    public SwitchCompat keepAwakeSwitch;
    public SwitchCompat progressSwitch;

    /**
     * show only commits the dialog transaction asynchronously, so the listener assigned after it
     * is in place before a choice can be made. The chosen page flip goes straight into settings.
     */
    public final void showPickerDialog() {
        if (!(this.getActivity() == null)) {

            PageFlipDialog dialog = new PageFlipDialog();
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            dialog.show(this.getActivity().getSupportFragmentManager(), "tag");
            dialog.listener = pageflip -> settings.setPageFlip(pageflip);
        }
    }

    /**
     * Opens the skip-time picker; no result is read back here.
     */
    public final void onPickerClick(View view) {
        if (!(getActivity() == null)) {
            DialogFragment dialog = new SkipTimeDialog2();
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            dialog.show(this.getActivity().getSupportFragmentManager(), "tag");
        }
    }

    /**
     * Used by the row; the switch saves its own state. The stored value is read back from the switch after
     * flipping, so storage matches what is displayed.
     */
    public final void onKeepAwakeClick(View v) {
        keepAwakeSwitch.setChecked(!keepAwakeSwitch.isChecked());
        settings.setKeepAwake(keepAwakeSwitch.isChecked());
    }

    /**
     * Same toggle-then-store steps as onKeepAwakeClick, for the progress flag.
     */
    public final void onProgressClick(View v) {
        progressSwitch.setChecked(!progressSwitch.isChecked());
        settings.setProgressEnabled(progressSwitch.isChecked());
    }

    /**
     * Same toggle-then-store steps as onKeepAwakeClick, for the volume flag.
     */
    public final void onVolumeClick(View v) {
        volumeSwitch.setChecked(!volumeSwitch.isChecked());
        settings.setVolumeUsed(volumeSwitch.isChecked());
    }

    public final void bindListeners(View rootView) {
        // A tap on a switch has already flipped it, so these store isChecked as it is; the rows
        // below flip the switch by hand first.
        volumeSwitch.setOnClickListener(v -> settings.setVolumeUsed(volumeSwitch.isChecked()));
        keepAwakeSwitch.setOnClickListener(v -> settings.setKeepAwake(keepAwakeSwitch.isChecked()));
        progressSwitch.setOnClickListener(v -> settings.setProgressEnabled(progressSwitch.isChecked()));

        rootView.findViewById(R.id.volumeUsed).setOnClickListener(this::onVolumeClick);
        rootView.findViewById(R.id.keepAwake).setOnClickListener(this::onKeepAwakeClick);
        rootView.findViewById(R.id.enableProgress).setOnClickListener(this::onProgressClick);

        rootView.findViewById(R.id.page_number).setOnClickListener(v -> onPageNumberClick(v));
        rootView.findViewById(R.id.reader_animation).setOnClickListener(input -> showPickerDialog());
        rootView.findViewById(R.id.player_skip_time).setOnClickListener(v -> onPickerClick(v));
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be an AppCompatActivity, since both the settings and the action bar come
        // from it.
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();

        settings = ReaderSettings.getInstance(activity);

        View fragment_reader_settings = inflater.inflate(R.layout.fragment_reader_settings, container, false);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            this.setHasOptionsMenu(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward);
        }


        if (getActivity() != null)
            getActivity().setTitle(getResources().getString(R.string.settings));


        volumeSwitch = fragment_reader_settings.findViewById(R.id.isVolumeUsed);
        keepAwakeSwitch = fragment_reader_settings.findViewById(R.id.isKeepAwakeUsed);
        progressSwitch = fragment_reader_settings.findViewById(R.id.isProgressEnabled);

        boolean readerControls = settings.volumeUsed;
        boolean readerKeepAwakes = settings.keepAwake;
        boolean readerProgressEnableds = settings.progressEnabled;

        // The switches show the stored values before bindListeners runs. setChecked does not fire
        // click listeners, so nothing is written back here.
        volumeSwitch.setChecked(settings.volumeUsed);
        keepAwakeSwitch.setChecked(settings.keepAwake);
        progressSwitch.setChecked(settings.progressEnabled);

        this.bindListeners(fragment_reader_settings);

        this.setHasOptionsMenu(true);
        return fragment_reader_settings;
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Up closes the hosting activity; the item is still passed to the superclass.
        if (id == android.R.id.home) {
            getActivity().finish();
            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the page-number options dialog when an activity is present.
     */
    public final void onPageNumberClick(View view) {
        if (!(this.getActivity() == null)) {
            DialogFragment pagesOptionsDialog = new PagesOptionsDialog();
            pagesOptionsDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            pagesOptionsDialog.show(this.getActivity().getSupportFragmentManager(), "tag");
        }
    }
}
