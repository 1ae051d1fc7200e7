/*
 * Shows the user's balance with links to the top-up screen and the transactions list. The balance
 * is read from StoreSettingsManager when the view is built, on every resume and whenever a
 * BalanceUpdatedEvent arrives between onStart and onStop. Because the subscription is sticky,
 * registering in onStart also delivers the most recent update posted earlier.
 */
package co.ixtara.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.ixtara.app.InnerActivity;
import co.ixtara.app.R;
import co.ixtara.app.UserTransactionsActivity;
import co.ixtara.app.events.BalanceUpdatedEvent;
import co.ixtara.app.settings.StoreSettingsManager;
import co.ixtara.app.util.Util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChargeBalanceFragment extends Fragment {

    private static final String TAG = "ChargeBalanceFragment";

    private TextView mBalanceTv;
    private View mBalanceContainer;
    private TextView mBalanceLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_charge_balance, container, false);

        getActivity().setTitle(getString(R.string.charge_balance));

        mBalanceContainer = v.findViewById(R.id.balance_container);
        mBalanceTv = v.findViewById(R.id.balance_value);
        mBalanceLabel = v.findViewById(R.id.balance_label);

        v.findViewById(R.id.transactions_container).setOnClickListener((view) -> {
            startActivity(new Intent(getActivity(), UserTransactionsActivity.class));
        });

        mBalanceContainer.setOnClickListener((view) -> {
            startActivity(InnerActivity.getTopUpIntent(getContext()));
        });

        setBalanceValue();

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setBalanceValue();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BalanceUpdatedEvent event) {
        // The sticky event can arrive while detached or before onCreateView has bound the views,
        // so it is ignored then.
        if (!isAdded() || mBalanceContainer == null) {
            return;
        }
        setBalanceValue();
    }

    private void setBalanceValue() {
        StoreSettingsManager settingsManager = StoreSettingsManager.getInstance(getContext());
        // A zero balance switches both label and value: sar 0 shows the charge label with the
        // no-balance text, while sar 25 shows the balance label and the amount formatted by
        // Util.setPrice.
        mBalanceLabel.setText(settingsManager.getBalance().sar == 0 ? getString(R.string.charge_balance)
                : getString(R.string.balance));
        if (settingsManager.getBalance().sar == 0) {
            mBalanceTv.setText(getString(R.string.no_balance));
        } else {
            Util.setPrice(mBalanceTv, settingsManager.getBalance().sar, getContext());
        }
    }
}
