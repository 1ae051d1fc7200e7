/*
 * Fetches the user's balance in the background, stores it with a refresh time, posts a sticky
 * BalanceUpdatedEvent, then shows one subscription. The first subscription with a non-zero expiry
 * is chosen. Its numeric status decides the text color, which sections are visible and whether the
 * manage-subscription button is shown. The button opens the Play Store subscription page in an
 * external activity.
 */
package co.ixtara.app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.ixtara.app.R;
import co.ixtara.app.events.BalanceUpdatedEvent;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.subscription.ResultSubscription;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.settings.StoreSettingsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class SubscriptionDetailsFragment extends Fragment {

    private TextView subscriptionStatus;
    private TextView expiryDate;
    private TextView paymentDate;
    private TextView message;
    private TextView mExpiryDateLabel;
    private LinearLayout mSubscriptionDetails;
    private LinearLayout mPaymentDateLayout;
    private TextView subscriptionButton;
    /**
     * Set in setUi and read by bidData, setStatus and setDetails, which all expect it to be
     * non-null.
     */
    private ResultSubscription mUserSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_details, container, false);
        getActivity().setTitle(getContext().getResources().getString(R.string.subscription_details));

        subscriptionStatus = view.findViewById(R.id.subscription_status);
        expiryDate = view.findViewById(R.id.expiry_date);
        paymentDate = view.findViewById(R.id.payment_date);
        message = view.findViewById(R.id.message);
        mExpiryDateLabel = view.findViewById(R.id.expiry_date_label);
        mSubscriptionDetails=view.findViewById(R.id.subscription_details);
        mPaymentDateLayout=view.findViewById(R.id.payment_date_layout);
        subscriptionButton=view.findViewById(R.id.subscription_button);

        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(() -> StoreServer.getInstance(getContext()).getBalance(), new TaskRunner.Callback<ServerResponse>() {
            @Override
            public void onComplete(ServerResponse result) {
                // A balance is accepted only when the response holds exactly one result; otherwise
                // the views stay as inflated.
                if (result != null && result.getResults().size() == 1) {
                    if (getContext() == null)
                        return;
                    ResultBalance balance = (ResultBalance) result.getResults().get(0);
                    StoreSettingsManager storeSettingsManager = StoreSettingsManager.getInstance(getContext());
                    storeSettingsManager.setBalance(balance);
                    // Stored as whole seconds since the epoch, cast to int.
                    storeSettingsManager.setLastRefresh((int) (System.currentTimeMillis() / 1000));

                    // Sticky, so subscribers that register later still receive the latest update.
                    EventBus.getDefault().postSticky(new BalanceUpdatedEvent());
                    setUi(balance);
                }
            }
        });


        subscriptionButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=com.rufoof.monthlyunlimited&package=co.ixtara.app"));
            startActivity(intent);
        });

        return view;
    }

    private void setUi(@NonNull ResultBalance balance) {
        if (balance.subscriptions == null)
            return;
        // finish() does not return here, so the loop below still runs over the single entry.
        if (balance.subscriptions.length<=1) getActivity().finish();
        for (ResultSubscription subscription : balance.subscriptions) {
            // A zero expiry is skipped; if every entry is zero, nothing is shown.
            if (subscription.getExpiry_date() == 0) continue;
            mUserSubscription = subscription;
            bidData();
            break;
        }

    }

    private void bidData() {

        setStatus();
        setDetails();

        subscriptionStatus.setText(mUserSubscription.getStatus_string());
        expiryDate.setText(convertTime(mUserSubscription.getExpiry_date()));
        paymentDate.setText(convertTime(mUserSubscription.getExpiry_date()));
        message.setText(mUserSubscription.getMessage());

    }

    public String convertTime(long time) {
        // Expiry values are seconds, so they are multiplied by 1000 to get milliseconds. The
        // pattern gives a 12-hour time with no AM/PM marker, three spaces, then year/month/day.
        Date date = new Date(time * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm   yyyy/MM/dd", Locale.getDefault());
        return sdf.format(date);
    }

    private void setDetails() {
        // Status 1 shows the payment date and hides the button. Statuses 2 and 3 hide the payment
        // date, and 3 also shows the button. Status 4 hides the details and shows only the button.
        // Any other value leaves visibility as in the layout.
        switch (mUserSubscription.getStatus()) {
            case 2:
            {
                mSubscriptionDetails.setVisibility(View.VISIBLE);
                mExpiryDateLabel.setText("بإمكانك التمتع بميزات اشتراك المنصة لغاية تاريخ: ");
                mPaymentDateLayout.setVisibility(View.GONE);
                subscriptionButton.setVisibility(View.GONE);
                break;
            }
            case 1: {
                mSubscriptionDetails.setVisibility(View.VISIBLE);
                mExpiryDateLabel.setText("اشتراكك فعال حتى: ");
                mPaymentDateLayout.setVisibility(View.VISIBLE);
                subscriptionButton.setVisibility(View.GONE);
            break;
            }
            case 3: {
                mSubscriptionDetails.setVisibility(View.VISIBLE);
                mExpiryDateLabel.setText("بإمكانك التمتع بميزات اشتراك المنصة لغاية تاريخ: ");
                mPaymentDateLayout.setVisibility(View.GONE);
                subscriptionButton.setVisibility(View.VISIBLE);
                break;
            }
            case 4: {
                mSubscriptionDetails.setVisibility(View.GONE);
                subscriptionButton.setVisibility(View.VISIBLE);
                break;
            }
            default: {

            }
        }
    }

    private void setStatus() {
        // Only status 1 gets green text; any other status gets the brand color plus an error icon
        // at the end of the text.
        if (mUserSubscription.getStatus() == 1) {
            subscriptionStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_green));
        } else {
            subscriptionStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.brand));
            subscriptionStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_error), null);
        }
    }
}
