/*
 * Lets the user choose whether progress shows as pages or as a percentage, and saves the choice in
 * SettingsManager. The radio buttons start from the stored option. Only the confirm button writes
 * the new value back.
 */
package co.ixtara.app.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;
import co.ixtara.app.settings.SettingsManager;

public class PageOptionsDialog extends DialogFragment implements View.OnClickListener {
  private RadioButton pages;
  private RadioButton percentage;

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    return dialog;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    View view = getView();
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // Keeps this fragment instance across configuration changes instead of rebuilding it.
    setRetainInstance(true);
    View view = inflater.inflate(R.layout.fragment_pages_options_dialog, container, false);
    SettingsManager settingsManager = SettingsManager.getInstance(getContext());
    pages = view.findViewById(R.id.pages);
    percentage = view.findViewById(R.id.percentage);
    // Stored code 0 checks pages and 1 checks percentage; any other value leaves both buttons
    // unchecked.
    switch (settingsManager.getPagesOptions()) {
      case 0:
        pages.setChecked(true);
        break;
      case 1:
        percentage.setChecked(true);
        break;
    }

    view.findViewById(R.id.confirm).setOnClickListener(v -> {
      settingsManager.setPagesOptions(getOption());
      dismiss();
    });

    // Closes without writing, so the stored option stays as it was.
    view.findViewById(R.id.cancel).setOnClickListener(v -> {
      dismiss();
    });
    return view;
  }

  /**
   * Maps the checked button back to its code. With neither checked it falls back to 0, so
   * confirming then saves the pages option.
   */
  private int getOption() {
    if (pages.isChecked()) {
      return 0;
    } else if (percentage.isChecked()) {
      return 1;
    } else {
      return 0;
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }

  @Override
  public void onClick(View view) {

  }
}
