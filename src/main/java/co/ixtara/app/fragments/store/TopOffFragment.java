/*
 * Shows a store screen of up to five top-off packages fetched from the store server and lets the
 * user buy one through Google Play Billing, plus a tile that sends the user off to claim
 * unfinished profile rewards. onCreateView wires every package tile to one click handler, starts
 * the package loader and sums the unclaimed rewards. onLoadFinished sorts the loaded packages and
 * fills the tiles in that order. A tile click builds a BillingClient, connects, queries that
 * tile's SKU and opens the purchase sheet. A completed purchase is recorded on the server in the
 * background, after which the balance is refreshed, the activity finished and the purchase
 * consumed.
 */
package co.ixtara.app.fragments.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import co.ixtara.app.LoadingActivity;
import co.ixtara.app.MainActivity;
import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.R;
import co.ixtara.app.events.CurrencyChangedEvent;
import co.ixtara.app.events.ShowAccountEvent;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.store.ResultTopOffPackage;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.data.user.ResultProfileReward;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.StoreUtil;
import co.ixtara.app.util.Util;
import co.ixtara.app.widgets.PackageView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TopOffFragment extends StoreFragment implements LoaderManager.LoaderCallbacks<ServerResponse> {
    private static final String TAG = "TopOffFragment";

    /**
     * Request code that lets onActivityResult tell a NativeStoreActivity result apart from other
     * results.
     */
    private static final int REQUEST_PAYFORT_PAYMENT = 300;

    /**
     * Loader id; loadPackages destroys and re-creates the loader under this id, so each call
     * fetches the packages again.
     */
    private static final int LOAD_PACKAGES = 1;

    private PackageView mCompleteProfile;

    /**
     * Filled in sorted order by onLoadFinished; packages beyond the number of tiles are not shown.
     */
    private PackageView[] mTopOffButton;

    TextView mFreeYaqutatLabel;
    TextView mFreeYaqutatDesc;

    /**
     * Replaced each time a Google purchase starts; handlePurchase consumes through whichever
     * client was built last.
     */
    private BillingClient mBillingClient;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_off, container, false);

        getOneTimeToken(0, null);

        requireActivity().setTitle(R.string.store_balance);

        ResultLoginUser user = LoginSharedPreferences.getInstance(getActivity()).getUser();
        // Without a stored user there are no profile rewards to sum, so the screen hands off to
        // LoadingActivity and closes before any tile is wired.
        if (user == null) {
            startActivity(new Intent(getActivity(), LoadingActivity.class));
            requireActivity().finish();
            return view;
        }

        View.OnClickListener listener = v -> {
            // A click can arrive after the fragment is detached, when the requireActivity() call
            // in the billing path would throw.
            if (!isAdded()) { // not attached to fragment yet
                return;
            }

            // this wouldn't be false is our implementation hasn't passed a non PackageView by accident.
            if (!(v instanceof PackageView)) {
                return;
            }

            PackageView pv = ((PackageView) v);
            // Tiles that were never filled by the loader, or that carry no reward, do nothing on
            // click.
            if (pv.getYaqutat() == 0) {
                // no money is no money. don't charge any money for no reward.
                return;
            }

            int taxedPrice = pv.getPriceUsd();
            int packageId = pv.getTierId();
            String packageDesc = pv.getTierDescription();

            // Goes straight to Google Play Billing with the tile's SKU; a null or empty SKU ends
            // in an error toast inside that method.
            payUsingGoogleInAppPurchase(pv.getBundle());
        };

        mTopOffButton = new PackageView[]{
                (PackageView) view.findViewById(R.id.package1),
                (PackageView) view.findViewById(R.id.package2),
                (PackageView) view.findViewById(R.id.package3),
                (PackageView) view.findViewById(R.id.package4),
                (PackageView) view.findViewById(R.id.package5)
        };

        for (PackageView pv : mTopOffButton) {
            pv.setOnClickListener(listener);
        }

        // The results land in onLoadFinished, which writes into mTopOffButton, so the array has to
        // exist before this call.
        loadPackages();

        mCompleteProfile = (PackageView) view.findViewById(R.id.complete_profile);
        // Sums unclaimed rewards. For example, with rewards {id 1, 5, incomplete}, {id 1, 5,
        // incomplete} and {id 2, 3, complete} the sum is 5, and the tile is hidden only when that
        // sum is 0.
        int profileComplete = calculatedRemainingRewards(user.profile_rewards);
        if (profileComplete == 0) {
            mCompleteProfile.setVisibility(View.GONE);
        } else {
            mCompleteProfile.setYaqutat(profileComplete);
            mCompleteProfile.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Posted 500 ms after MainActivity is started; as a sticky event it is still
                // delivered to a subscriber that registers after the post.
                mCompleteProfile.postDelayed(() -> EventBus.getDefault().postSticky(new ShowAccountEvent()), 500);
            });
        }

        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CurrencyChangedEvent event) {
    }

    /**
     * With no SKU the dialog is skipped and the other payment path opens at once; otherwise item 0
     * picks Google and item 1 picks the other path.
     */
    private void openPaymentMethodsDialog(final int packageId, String bundle) {
        if (bundle == null || bundle.isEmpty()) {
            payUsingPayfort(packageId);
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] choices = {getResources().getString(R.string.google_payment), getResources().getString(R.string.others)};

        builder.setTitle(R.string.select_payment_method)
                .setItems(choices, (dialog, which) -> {
                        //The 'which' argument contains the index position of the selected item
                        switch (which) {
                            case 0:
                                payUsingGoogleInAppPurchase(bundle);
                                break;
                            case 1:
                                payUsingPayfort(packageId);
                                break;
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void payUsingGoogleInAppPurchase(String bundle) {
        if (bundle == null || bundle.isEmpty()) {
            Util.showToast(getContext(), getString(R.string.error));
            return;
        }

        IxtaraWaitingDialog.show(getContext());
        // The listener gets purchase updates from this client; only an OK code with a non-null
        // list reaches handlePurchase.
        mBillingClient = BillingClient.newBuilder(requireActivity())
                .enablePendingPurchases()
                .setListener((billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // Handle an error caused by a user cancelling the purchase flow.
                    } else {
                        // Handle any other error codes.
                    }
                }).build();

        // Connecting is asynchronous, so the SKU query waits until setup reports OK.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (!isAdded()) {
                    return;
                }

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                    // Asks for exactly one in-app product, the tile's bundle.
                    builder.setSkusList(List.of(bundle)).setType(BillingClient.SkuType.INAPP);

                    mBillingClient.querySkuDetailsAsync(builder.build(), (billingResult1, skuDetailsList) -> {
                        if (!isAdded()) {
                            return;
                        }

                        // Hides the spinner shown at the start of the purchase once the SKU query
                        // answers, before the Play purchase sheet opens.
                        IxtaraWaitingDialog.hide();
                        if (billingResult1.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.isEmpty()) {
                            // Handle the error.
                        } else {
                            // Uses the first returned SKU details; only one SKU was requested.
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                            BillingResult responseCode = mBillingClient.launchBillingFlow(requireActivity(), flowParams);

                            responseCode.getResponseCode();
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }

    private void handlePurchase(Purchase purchase) {
        // Pending purchases, allowed by enablePendingPurchases, are skipped here; only PURCHASED
        // ones are sent to the server.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            IxtaraWaitingDialog.show(getContext());

            // The server call runs off the main thread, and the second lambda receives its result.
            new TaskRunner().executeAsync(() ->

                    StoreServer.getInstance(getContext()).recordGooglePurchase(
                            purchase.getOrderId(),
                            purchase.getPurchaseTime(),
                            purchase.getSkus().get(0),
                            purchase.getPurchaseToken()),
                    result -> {
                        IxtaraWaitingDialog.hide();
                        // Status code 0 counts as success; a null result or any other code shows
                        // an error and leaves the purchase unconsumed.
                        if (result != null && result.getStatus().getCode() == 0) {
                            Toast.makeText(getActivity(), R.string.process_success, Toast.LENGTH_SHORT).show();
                            asyncBalanceUpdate();
                            requireActivity().finish();

                            // Consuming happens only after the server has recorded the order, so
                            // that an unrecorded purchase is left unconsumed and the same in-app
                            // product can be bought again once it succeeds.
                            ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            mBillingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
                            });

                        } else {
                            Util.showToast(getContext(), getContext().getString(R.string.error));
                        }

                    });

        }

    }

    private void payUsingPayfort(int packageId) {
        Intent intent = new Intent(getActivity(), NativeStoreActivity.class);
        // NativeStoreActivity receives the one-time token and the package id, the id sent as a
        // string.
        intent.putExtra("extra_checkout_token", mOneTimeToken);
        intent.putExtra("EXTRA_ID", String.valueOf(packageId));
        startActivityForResult(intent, REQUEST_PAYFORT_PAYMENT);

    }

    /**
     * Counts each reward_id once, taking its first incomplete entry. A complete entry does not
     * mark its id as seen, so a later incomplete entry with that id is still added. For example,
     * {id 7, 4, complete} followed by {id 7, 4, incomplete} gives 4.
     */
    private static int calculatedRemainingRewards(ResultProfileReward[] pendingRewards) {
        Set<Object> hash = new HashSet<>();
        int profileComplete = 0;
        for (ResultProfileReward reward : pendingRewards) {
            if (hash.contains(reward.reward_id) || reward.complete) {
                // we are interested in the remaining rewards.
                continue;
            }

            hash.add(reward.reward_id);

            profileComplete += reward.amount;
        }
        return profileComplete;
    }

    private void loadPackages() {
        if (!isAdded()) { // not attached to fragment yet
            return;
        }

        // Destroying first makes initLoader build a new loader and reload, instead of handing back
        // the cached result of an existing one.
        LoaderManager.getInstance(this).destroyLoader(LOAD_PACKAGES);

        Bundle args = new Bundle();
        LoaderManager.getInstance(this).initLoader(LOAD_PACKAGES, args, this);
    }

    private static class ServerResponseLoader extends AsyncTaskLoader<ServerResponse> {
        private final Context mContext;

        public ServerResponseLoader(Context context) {
            super(context);

            mContext = context;
        }

        @Override
        protected void onStartLoading() {
            // No result is cached, so every start of the loader triggers a fresh network load.
            forceLoad();
        }

        @Override
        public void deliverResult(ServerResponse data) {
            // Results that arrive while the loader is stopped are dropped.
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        public ServerResponse loadInBackground() {
            // Runs on the loader's background thread.
            return StoreServer.getInstance(mContext).getTopOffPackages();
        }
    }

    @Override
    public Loader<ServerResponse> onCreateLoader(int id, Bundle args) {
        return new ServerResponseLoader(getActivity());
    }

    /**
     * Fills the package buttons with the loaded top-off packages, sorted.
     */
    @Override
    public void onLoadFinished(Loader<ServerResponse> loader, ServerResponse data) {
        if (!isAdded()) { // not attached to fragment yet
            return;
        }

        // Only the first element's type is checked; the loop below casts every element to
        // ResultTopOffPackage.
        if (data == null ||
                data.getResults().size() == 0 || !(data.getResults().get(0) instanceof ResultTopOffPackage)) {
            Util.showToast(getActivity(), getString(R.string.error));
            return;
        }

        List resultList = data.getResults();
        final int len = resultList.size();

        ResultTopOffPackage[] result = new ResultTopOffPackage[len];
        for (int i = 0; i < len; i++) {
            result[i] = (ResultTopOffPackage) resultList.get(i);
        }
        // Arrays.asList is a view over result, so sorting it reorders the array itself, using
        // ResultTopOffPackage's natural ordering.
        Collections.sort(Arrays.asList(result));

        // With fewer packages than tiles, the remaining tiles keep their layout values; extra
        // packages are ignored.
        for (int i = 0; i < len && i < mTopOffButton.length; i++) {
            mTopOffButton[i].setValues(result[i]);
        }
    }

    @Override
    public void onLoaderReset(Loader<ServerResponse> loader) { }

    private void asyncBalanceUpdate() {
        // Runs the refresh in the background with no callback; the isAdded check skips it once the
        // fragment is detached.
        new TaskRunner().executeAsync(() -> {
            if (isAdded() && getActivity() != null) {
                StoreUtil.refreshBalanceAndPayments(getActivity());
            }
            return null;
        }, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel and any other non-OK code both show the same error toast.
        if (requestCode == REQUEST_PAYFORT_PAYMENT) {
            IxtaraWaitingDialog.hide();
            if (resultCode == Activity.RESULT_OK) {
                //handle success
                Toast.makeText(getActivity(), R.string.process_success, Toast.LENGTH_SHORT).show();
                asyncBalanceUpdate();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                //handle cancel payment
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            } else {
                //handle payment errors
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
        // Hides the waiting dialog for every request code, not just the payment request.
        IxtaraWaitingDialog.hide();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setCouponCode(String coupon) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
