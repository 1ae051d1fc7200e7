/*
 * Lets the signed-in user view and change two switches, one for marketing communications and one
 * for targeting advertising. On view creation the user's profile is fetched from InsiderApi by
 * email and its flags are copied into the switches. The profileApplied field is shared by the two
 * fetch paths, so only the first non-null result is applied. The save button sends both switch
 * states, the email, the mobile number and the current time through InsiderApi.upsertUser and then
 * closes the host activity.
 */
package co.ixtara.app.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import co.ixtara.app.R;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.InsiderApi;
import co.ixtara.app.server.data.DataPreferencesAttributes;
import co.ixtara.app.server.data.user.ResultUser;
import co.ixtara.app.settings.LoginSharedPreferences;

public class DataPreferencesFragment extends Fragment {

    SwitchCompat marketingCommunicationSwitch;
    SwitchCompat targetingAdvertisingSwitch;
    TextView saveButton;
    /**
     * False until a fetched profile has been copied into the switches; any later result is then
     * ignored and cannot overwrite what the user has changed since.
     */
    boolean profileApplied;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_data_prefrencies, container, false);

        // Clears the host activity's title while this screen is shown.
        getActivity().setTitle("");
        marketingCommunicationSwitch = view.findViewById(R.id.isMarketingCommunicationsEnabled);
        targetingAdvertisingSwitch = view.findViewById(R.id.isTargetingAdvertisingEnabled);

        // Tapping anywhere on the row flips its switch, so the whole row acts as one toggle.
        view.findViewById(R.id.marketing_communication).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marketingCommunicationSwitch.setChecked(!marketingCommunicationSwitch.isChecked());
            }
        });

        view.findViewById(R.id.targeting_advertising).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                targetingAdvertisingSwitch.setChecked(!targetingAdvertisingSwitch.isChecked());
            }
        });

        // Read once here and captured by both the profile fetch and the save handler; getUser()
        // and its user must be non-null or this line throws.
        ResultUser user = LoginSharedPreferences.getInstance(getContext()).getUser().user;
        getUseProfile();

        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(
                () -> InsiderApi.getInsiderProfile(user.email),
                result -> {
                    if (result == null || profileApplied) return;
                    profileApplied = true;
                    marketingCommunicationSwitch.setChecked(result.isPersonalizedMC());
                    targetingAdvertisingSwitch.setChecked(result.isAdvertisingAndTargeting());
                }
        );
        // Saves whatever the switches show at tap time, and the activity finishes once the
        // callback runs, whether or not the upsert returned a result.
        view.findViewById(R.id.save).setOnClickListener((v) -> {
            new TaskRunner().executeAsync(
                    () -> InsiderApi.upsertUser(user.email,
                            user.mobile, marketingCommunicationSwitch.isChecked(),
                            targetingAdvertisingSwitch.isChecked(),
                            System.currentTimeMillis()),
                    result -> {
                        if (getActivity() != null) getActivity().finish();
                    }
            );
        });
        return view;
    }

    /**
     * Runs the same profile fetch as the TaskRunner call in onCreateView. Both write the switches,
     * so whichever response arrives first decides their state.
     */
    private void getUseProfile() {
        String email = LoginSharedPreferences.getInstance(getContext()).getUser().user.email;

        new AsyncTask<Void, Void, DataPreferencesAttributes>() {
            @Override
            protected DataPreferencesAttributes doInBackground(Void... voids) {
                return InsiderApi.getInsiderProfile(email);
            }

            @Override
            protected void onPostExecute(DataPreferencesAttributes result) {
                super.onPostExecute(result);
                // A null result leaves the flag unset, so a failed fetch does not stop the other
                // fetch from applying its values.
                if (result == null || profileApplied) return;
                profileApplied = true;
                marketingCommunicationSwitch.setChecked(result.isPersonalizedMC());
                targetingAdvertisingSwitch.setChecked(result.isAdvertisingAndTargeting());
            }
        }.execute();
    }
}
