/*
 * Signs a user in by phone number. The send button reads the typed number and prefixes the dial
 * code of a country picked from a searchable list loaded from an asset file. The full number then
 * goes either to the app's LoginServer OTP request or to Firebase phone verification. Both routes
 * open AccountActivity with request code 888 to collect the code. Firebase can also complete on
 * its own, in which case the credential is signed in here, its ID token is exchanged with
 * LoginServer, and the host activity finishes with a result. mSelectedCountry and mPhoneNumber are
 * the shared state read by the routing, validation and number-building methods.
 */
package co.ixtara.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.ixtara.app.AccountActivity;
import co.ixtara.app.MainActivity;
import co.ixtara.app.R;
import co.ixtara.app.adapters.CountryCodesAdapter;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.BookAvailabilityHelper;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.CountryCode;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.login.LoginHelper;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.settings.LoginSharedPreferences;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.reflect.TypeToken;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LoginByDigitsFragment extends Fragment {
    private static final String TAG = "LoginByDigitsFragment";

    private EditText phoneNumberEditText, searchEditText;
    private TextView mDialCodeTv, mFlagTv, mErrorTv;
    private LinearLayout mPhoneNumberView;
    private View countryCodeSpinner;
    private CountryCodesAdapter countryAdapter;

    /**
     * Country whose dial code prefixes the number and whose code is the parsing region. It is set
     * to the first list entry on load and replaced on each pick, so it stays null only if the
     * country file failed to load.
     */
    private CountryCode mSelectedCountry;
    /**
     * Raw text as typed, captured on each send click; the other methods read this snapshot, not
     * the live field.
     */
    private String mPhoneNumber;
    private ListView countryListView;
    /**
     * Assigned only in callFirebase, so signInWithPhoneAuthCredential depends on a verification
     * having been started there first.
     */
    private FirebaseAuth mAuth;

    /**
     * Receives Firebase verification events for the request built in callFirebase. Instant
     * verification or auto-retrieval delivers a credential straight to sign-in without the OTP
     * screen, a sent code opens the OTP screen with its verification id, and a failure only logs
     * and shows a toast.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            signInWithPhoneAuthCredential(credential);
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            Log.w("TAG", "Verification failed", e);
            // The fragment may be detached by the time the callback runs, so the toast is skipped
            // when there is no context.
            if (getContext() != null) {
                Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
            openOtpFragment(verificationId);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_by_digits_fragment, container, false);

        if (getActivity() != null)
            getActivity().setTitle("");

        phoneNumberEditText = rootView.findViewById(R.id.phoneNumberEditText);
        Button buttonSendOTP = rootView.findViewById(R.id.sendOtpButton);

        mDialCodeTv = rootView.findViewById(R.id.countryDialCode);
        mFlagTv = rootView.findViewById(R.id.countryFlag);
        mErrorTv = rootView.findViewById(R.id.error_message);
        mPhoneNumberView = rootView.findViewById(R.id.phone_number_layout);

        // The number is read at click time and later prefixed with the selected dial code. Saudi
        // numbers get the app server's code, the others Firebase's.
        buttonSendOTP.setOnClickListener(view -> {
            mPhoneNumber = phoneNumberEditText.getText().toString();
            if (phoneIsSaudi()) sendOtp();
            else callFirebase();
        });
        // Gives the search fields initial values before any dialog exists; showSearchableSpinner
        // rebinds both fields to the views of each new dialog.
        View searchableSpinnerView = getLayoutInflater().inflate(R.layout.searchable_spinner, null);
        searchEditText = searchableSpinnerView.findViewById(R.id.searchEditText);
        countryListView = searchableSpinnerView.findViewById(R.id.countryListView);

        countryCodeSpinner = rootView.findViewById(R.id.countryCodeSpinner);

        // Must run before the spinner can be clicked, since that listener uses countryAdapter; it
        // also fills the dial code and flag views with the default country.
        loadCountryData();

        countryCodeSpinner.setOnClickListener(v -> {
            searchEditText.setText("");
            countryAdapter.getFilter().filter(""); // Reset filter when reopening the dialog

            showSearchableSpinner();
        });


        phoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return rootView;
    }

    /**
     * With a country picked, only its dial code decides. With none, the typed text is checked for
     * 966 with a plus, a double-zero or no prefix, so 00966123456 counts but 0123456 does not.
     */
    private boolean phoneIsSaudi() {
        if (mSelectedCountry != null)
            return mSelectedCountry.getDialCode().equals("+966");
        else
            return mPhoneNumber.startsWith("+966")
                    || mPhoneNumber.startsWith("00966")
                    || mPhoneNumber.startsWith("966");
    }

    /**
     * Builds the full international number and starts Firebase verification with a 60-second
     * timeout, binding the callbacks to the host activity.
     */
    private void callFirebase() {
        String phoneNumber = getPhoneNumber();
        mAuth = FirebaseAuth.getInstance();
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(mAuth)
                        .setPhoneNumber(phoneNumber)       // Phone number to verify
                        .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                        .setActivity(getActivity())                 // Activity (for callback binding)
                        .setCallbacks(mCallbacks)          // OnVerificationStateChangedCallbacks
                        .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    /**
     * A failed sign-in shows an error message and leaves the activity open.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {

        // The listener is registered against the activity, so it is removed if that activity stops
        // before sign-in completes.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Passing true forces Firebase to issue a fresh token instead of a
                            // cached one, and only a successful refresh reaches the server login.
                            task.getResult().getUser().getIdToken(true)
                                    .addOnCompleteListener(task1 -> {
                                        if (!task1.isSuccessful()) {
                                            Log.w(TAG, "ID token refresh failed", task1.getException());
                                            return;
                                        }
                                        String idToken = task1.getResult().getToken();
                                        loginByPhoneNumber(idToken);
                                    });
                        } else {
                            // Sign in failed
                            boolean isInvalidCode = false;
                            // Only an invalid-credentials exception is flagged as a wrong code;
                            // the flag goes only into the log, and the user sees the same generic
                            // error either way.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                isInvalidCode = true;
                            }
                            Log.w(TAG, "Sign in failed, invalid code: " + isInvalidCode, task.getException());
                            if (getContext() != null) {
                                Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Exchanges the Firebase ID token with LoginServer off the main thread and ends the host
     * activity with the outcome. A null response signs out through Firebase UI and leaves the
     * screen open. Status 502 with a ResultLoginUser as the first result saves the login under the
     * Digits label, reloads books and returns RESULT_OK. Every other response returns
     * RESULT_CANCELED.
     */
    private void loginByPhoneNumber(String idToken) {
        if (idToken == null)
            return;

        new TaskRunner().executeAsync(
                () -> LoginServer.getInstance(getActivity()).loginByPhoneNumber(idToken),
                (data) -> {
                    if (null == data) {
                        AuthUI.getInstance().signOut(getActivity());
                        return;
                    }

                    if (data.getStatus().getCode() == 502) {
                        if (data.getResults().size() >= 1 && data.getResults().get(0) instanceof ResultLoginUser) {
                            ResultLoginUser user = (ResultLoginUser) data.getResults().get(0);

                            LoginHelper.saveLoginData(getActivity(), user, "Digits");
                            BookAvailabilityHelper.getsInstance(getContext()).loadBooks();
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else {
                            getActivity().setResult(Activity.RESULT_CANCELED);
                            getActivity().finish();
                        }
                    } else {
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                    }
                }
        );
    }

    /**
     * Reads the asset JSON as a list of CountryCode with Gson, drops duplicates, takes the first
     * entry as the default and builds the adapter. Any failure, including an empty list where
     * get(0) throws, is logged and leaves countryAdapter null.
     */
    private void loadCountryData() {
        try {
            InputStream is = getActivity().getAssets().open("all_countries.json");
            InputStreamReader reader = new InputStreamReader(is);
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic List<CountryCode> type, so Gson
            // builds CountryCode objects instead of generic maps.
            Type listType = new TypeToken<List<CountryCode>>() {
            }.getType();

            List<CountryCode> countries = gson.fromJson(reader, listType);
            countries = removeDuplicates(countries);
            reader.close();
            mSelectedCountry = countries.get(0);
            setSelectedCountry();

            countryAdapter = new CountryCodesAdapter(getContext(), countries);

        } catch (Exception e) {
            Log.e(TAG, "Error loading country data", e);
        }
    }

    /**
     * Keeps the first of each group of equal entries in input order and drops nulls, with equality
     * as defined by CountryCode's equals and hashCode; for example [A, null, B, A] yields [A, B].
     */
    private static List<CountryCode> removeDuplicates(List<CountryCode> countryList) {
        Set<CountryCode> seen = new HashSet<>();
        List<CountryCode> uniqueList = new ArrayList<>();

        for (CountryCode code : countryList) {
            if (code != null && seen.add(code)) {
                uniqueList.add(code);
            }
        }
        return uniqueList;
    }

    /**
     * Builds a fresh dialog on each open, all sharing countryAdapter. A filter typed in an earlier
     * dialog therefore carries over unless the spinner's click listener resets it.
     */
    private void showSearchableSpinner() {
        // Create an AlertDialog to show the Searchable Spinner
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.searchable_spinner);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Access the search field in the custom layout
        searchEditText = dialog.findViewById(R.id.searchEditText);
        countryListView = dialog.findViewById(R.id.countryListView);

        // Set the adapter for the ListView
        countryListView.setAdapter(countryAdapter);

        // Set item click listener to handle selection
        countryListView.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes the adapter's current, possibly filtered, list, so getItem returns
            // the row the user actually tapped.
            mSelectedCountry = countryAdapter.getItem(position);
            if (mSelectedCountry != null) {
                setSelectedCountry();
            }
            dialog.dismiss();
        });

        // Add a listener for the search field to filter the list
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No action needed here
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filter the adapter's list when the search query changes
                countryAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No action needed here
            }
        });
    }

    /**
     * Shows the selected country's flag and dial code beside the input, and does nothing when no
     * country is selected.
     */
    private void setSelectedCountry() {
        if (mSelectedCountry == null) return;
        mFlagTv.setText(mSelectedCountry.getFlag());
        mDialCodeTv.setText(mSelectedCountry.getDialCode());
    }

    /**
     * Checks emptiness before format, so an empty field gets its own message. Only a number that
     * passes both checks clears the error state and requests the code.
     */
    private void sendOtp() {
        if (mPhoneNumber.isEmpty()) {
            showError("empty");
        } else if (!validPhoneNumber(mPhoneNumber)) {
            showError("");
        } else {
            mErrorTv.setVisibility(View.GONE);
            // Restores the normal background that showError replaces with the bordered one.
            mPhoneNumberView.setBackgroundDrawable(getResources().getDrawable(R.drawable.transeparent_white));
            requestOtp();
        }
    }

    /**
     * Shows a blocking wait dialog and asks LoginServer for a code in the background. When the
     * call returns, it hides the dialog and opens the OTP screen.
     */
    private void requestOtp() {
        final String phoneNumber = getPhoneNumber();
        IxtaraWaitingDialog.show(getActivity());
        new TaskRunner().executeAsync(
                () -> LoginServer.getInstance(getActivity()).requestOTP(phoneNumber),
                otpResponse -> {
                    IxtaraWaitingDialog.hide();

                    openOtpFragment();
                });
    }

    /**
     * Prefixes the chosen dial code to the typed text; for example +966 and 123456 give
     * +966123456. Without a country, the text is used exactly as typed.
     */
    private String getPhoneNumber() {
        if (mSelectedCountry != null) {
            return mSelectedCountry.getDialCode() + mPhoneNumber;
        } else {
            return mPhoneNumber;
        }
    }

    /**
     * Opens the code-entry screen for the server route, with the same type 5 extra and request
     * code 888 as the Firebase overload; the result comes back through onActivityResult.
     */
    private void openOtpFragment() {
        Intent intent = new Intent(getActivity(), AccountActivity.class);
        intent.putExtra("type", 5);
        intent.putExtra("phone_number", getPhoneNumber());
        startActivityForResult(intent, 888);
    }

    /**
     * Firebase variant of the OTP screen launch that also passes the verification id received in
     * onCodeSent.
     */
    private void openOtpFragment(String verificationId) {
        Intent intent = new Intent(getActivity(), AccountActivity.class);
        intent.putExtra("type", 5);
        intent.putExtra("phone_number", getPhoneNumber());
        intent.putExtra("verification_id", verificationId);
        startActivityForResult(intent, 888);
    }

    /* Check result code of OTP activity and finish the login
     *
     * @param requestCode requesting activity code
     * @param resultCode result code of the called activity,
     *                   we assume that if the result was OK it means that the user was
     *                   logged in.**/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: " + resultCode);
        // Any request code is accepted; only RESULT_OK continues, and other results leave the
        // screen as it is.
        if (resultCode == Activity.RESULT_OK) {
            ResultLoginUser userData = LoginSharedPreferences.getInstance(getContext()).getUser();
            loginSuccess(userData);
        }
    }

    /**
     * Refreshes the stored user in the background, then opens MainActivity with CLEAR_TOP, which
     * brings an existing instance forward and closes the activities above it.
     */
    private void loginSuccess(ResultLoginUser userData) {
        LoginHelper.getInstance(getContext()).updateUser((success, errorCode) -> isAdded());

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * An empty argument selects the invalid-number message and any other argument the empty-field
     * message. Both cases show the error text and switch the input to the brand-bordered
     * background.
     */
    private void showError(String empty) {
        mErrorTv.setVisibility(View.VISIBLE);
        mPhoneNumberView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_brand_boarder));
        if (empty.isEmpty()) {
            mErrorTv.setText("رقم الهاتف غير صحيح");
        } else {
            mErrorTv.setText("ادخل رقم الهاتف");
        }
    }

    /**
     * Without a country every number passes. Otherwise libphonenumber parses the text with the
     * country code as default region and checks it against that region's numbering plan, and a
     * parse failure counts as invalid.
     */
    private boolean validPhoneNumber(String iPhone) {
        if (mSelectedCountry == null)
            return true;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            PhoneNumber parsedPhone = phoneUtil.parse(iPhone, mSelectedCountry.getCode());
            return phoneUtil.isValidNumber(parsedPhone);
        } catch (NumberParseException e) {
            Log.e(TAG, "validPhoneNumber: NumberParseException was thrown: " + e);
        }
        return false;
    }
}
