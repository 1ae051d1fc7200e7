/*
 * Screen for entering a one-time code sent to a phone number and completing login with it. The
 * caller sets the number and, optionally, a verification id through the chained setters before the
 * view is created. With an id, the code is checked through Firebase phone auth and the resulting
 * ID token is exchanged through LoginServer.loginByPhoneNumber. Without one, the number and code
 * go straight to LoginServer.verifyOTP. On acceptance the login data is saved, books are reloaded
 * and the host activity finishes with RESULT_OK. A 60-second countdown gates the resend button and
 * is cancelled when the view is destroyed.
 */
package co.ixtara.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import co.ixtara.app.R;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.BookAvailabilityHelper;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.login.LoginHelper;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.util.Util;
import co.ixtara.app.widgets.OtpEditText;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.Locale;

public class OtpFragment extends Fragment {

    /**
     * Shown on screen and sent with both the verify and resend requests.
     */
    private String mPhoneNumber;
    /**
     * Non-empty only for the Firebase route; it decides which way verifyOtp checks the code and
     * whether the input is set to 5 characters.
     */
    private String mVerificationId;
    private FirebaseAuth mAuth;

    private OtpEditText otpEditText;
    private Button verifyOtpButton;
    private TextView resendOtpButton, timerTextView;
    private CountDownTimer timer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.otp_fragment, container, false);


        if (getActivity() != null) {
            getActivity().setTitle("");
        }

        otpEditText = view.findViewById(R.id.otpEditText);
        verifyOtpButton = view.findViewById(R.id.verify);
        resendOtpButton = view.findViewById(R.id.resend);
        timerTextView = view.findViewById(R.id.timerTextView);
        TextView phoneNumber = view.findViewById(R.id.phone_number);

        // The number is copied into the label only here, so setPhoneNumber has to be called before
        // the view is created.
        phoneNumber.setText(mPhoneNumber);

        otpEditText.requestFocus();

        mAuth = FirebaseAuth.getInstance();
        // Without a Firebase verification id the input is set to 5 characters; otherwise the
        // OtpEditText keeps its own default length.
        if (mVerificationId == null || mVerificationId.isEmpty()) {
            otpEditText.setNumChars(5);
        }

        verifyOtpButton.setOnClickListener(v -> verifyOtp());

        resendOtpButton.setOnClickListener(v -> resendOtp());

        // Resend stays disabled for the first 60 seconds after the screen opens.
        startResendTimer();

        return view;
    }

    private void verifyOtp() {
        String otp = otpEditText.getText().toString();
        // Empty input shows a fixed toast and sends no request.
        if (otp.isEmpty()) {
            Toast.makeText(getContext(), "الرجاء ادخال الرمز", Toast.LENGTH_SHORT).show();
        } else if (mVerificationId != null && !mVerificationId.isEmpty()) {
            verifyOtpByFirebase(mVerificationId, otp);
        } else {
            verifyOtp(mPhoneNumber, otp);
        }
    }

    private void verifyOtp(String phoneNumber, String otp) {
        IxtaraWaitingDialog.show(getActivity());
        TaskRunner runner = new TaskRunner();
        runner.executeAsync(() -> LoginServer.getInstance(getActivity()).verifyOTP(phoneNumber, otp),
                (r) -> {
                    IxtaraWaitingDialog.hide();
                    // Accepted only when there is at least one result and the first is a
                    // ResultLoginUser; anything else, including a null response, shows a fixed
                    // error toast.
                    if (r != null && r.getResults().size() >= 1 && r.getResults().get(0) instanceof ResultLoginUser) {
                        ResultLoginUser user =
                                (ResultLoginUser) r.getResults().get(0);
                        LoginHelper.saveLoginData(getActivity(), user, "Digits");
                        BookAvailabilityHelper.getsInstance(getContext())
                                .loadBooks();
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        Util.showToast(getContext(), "الرمز خاطئ أو انتهت صلاحيته");
                    }
                });
    }

    private void resendOtp() {
        // The timer restarts before the request, so resend is disabled for another 60 seconds
        // whatever the outcome; the empty callback ignores the server's reply.
        startResendTimer();
        TaskRunner runner = new TaskRunner();
        runner.executeAsync(() ->
                        LoginServer.getInstance(getActivity()).requestOTP(mPhoneNumber),
                (r) -> {
                });
    }

    /**
     * Greys out and disables resend and shows the countdown; when the timer finishes, resend is
     * re-enabled in the brand colour and the countdown is hidden.
     */
    private void startResendTimer() {
        resendOtpButton.setEnabled(false);
        resendOtpButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.light_grey, null));
        timerTextView.setVisibility(View.VISIBLE);
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, under a fixed "00:" minute part; e.g. 42500 ms left gives
                // 42500 / 1000 = 42 and the text "00:42".
                timerTextView.setText(String.format(Locale.getDefault(), "00:%02d", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                resendOtpButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.brand, null));
                resendOtpButton.setEnabled(true);
                timerTextView.setVisibility(View.GONE);
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops further ticks from updating views that no longer exist.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Returns this so the setters can be chained while the fragment is built.
     */
    public OtpFragment setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
        return this;
    }

    public OtpFragment setVerificationId(String verificationId) {
        this.mVerificationId = verificationId;
        return this;
    }


    private void verifyOtpByFirebase(String verificationId, String code) {
        // The credential pairs the stored verification id with the code the user typed.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = task.getResult().getUser();
                            if (user == null)
                                return;
                            // getIdToken(true) forces a fresh token; a failed fetch yields null,
                            // and loginByPhoneNumber then returns without doing anything.
                            user.getIdToken(true).addOnCompleteListener(task1 -> {
                                String idToken = task1.isSuccessful() && task1.getResult() != null
                                        ? task1.getResult().getToken() : null;
                                loginByPhoneNumber(idToken);
                            });
                        } else {
                            // Only invalid-credential failures show the error toast; other
                            // failures show nothing.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                Util.showToast(getContext(), "الرمز خاطئ أو انتهت صلاحيته");
                            }
                        }
                    }
                });
    }

    private void loginByPhoneNumber(String userId) {
        if(userId==null)
            return;

        TaskRunner taskRunner = new TaskRunner();

        taskRunner.executeAsync(
                () -> LoginServer.getInstance(getActivity()).loginByPhoneNumber(userId),
                serverResponse -> {
                    // A null server response signs out through AuthUI and leaves the activity
                    // open.
                    if (serverResponse == null) {
                        AuthUI.getInstance().signOut(getActivity());
                    } else if (serverResponse.getStatus().getCode() == 502) {
                        if (serverResponse.getResults().size() >= 1 &&
                                serverResponse.getResults().get(0)
                                        instanceof ResultLoginUser) {
                            ResultLoginUser user =
                                    (ResultLoginUser) serverResponse.getResults().get(0);
                            LoginHelper.saveLoginData(getActivity(), user, "Digits");
                            BookAvailabilityHelper.getsInstance(getContext())
                                    .loadBooks();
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
                });
    }
}
