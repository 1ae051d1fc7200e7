/*
 * Runs the checkout screen for one book: its details, the user's stored balance, an optional
 * coupon, and a payment card that offers a top-up package when the balance falls short. setmBook
 * must run before the view is built; onCreateView then starts a Play Billing connection and binds
 * book, balance and payment in that order. Later, the SKU-details callback sorts the packages and
 * rebinds the payment card. finalPrice and mBalanceIsEnough, set by bindBalance or bindCoupon,
 * drive both the payment card and completePurchase. Every finished path sets the host activity's
 * result, with the coupon code as an extra, and finishes it.
 */
package co.ixtara.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.R;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.AdjustHelper;
import co.ixtara.app.helpers.TopOffLoadHelper;
import co.ixtara.app.server.CoverUtil;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultCoupon;
import co.ixtara.app.server.data.store.ResultSingleLoginToken;
import co.ixtara.app.server.data.store.ResultTopOffPackage;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.StoreSettingsManager;
import co.ixtara.app.util.RounderTransformer;
import co.ixtara.app.util.Util;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PurchaseBookFragment extends Fragment implements PurchasesUpdatedListener {

    private static final String TAG = "PurchaseBookFragment";

    /**
     * Request code that tells onActivityResult a result came from the NativeStoreActivity
     * checkout.
     */
    private static final int REQUEST_WEB_CHECKOUT = 11111;

    private TextView mBookTitle;
    private TextView mBookAuthor;
    private TextView mPriceRetail;
    private TextView mPrice;
    private RatingBar mRatingBar;

    private Book mBook;
    private String mBookFileId;
    /**
     * Starts as the book price but is overwritten with the bought package's price in
     * handlePurchase, so it is what gets reported to AdjustHelper.
     */
    private float mBookPrice;
    private String mCoverUrl;

    private EditText mCouponCodeEt;
    private TextView mRemoveCode;
    private ProgressBar mProgressBar;

    private TextView mBookPriceTv;
    private TextView mDiscount;
    private TextView mFinal;
    private TextView mFinalLabel;
    private TextView mCurrentBalance;

    private CardView mPaymentCard;
    private LinearLayout mDiscountLayout;
    private LinearLayout mDiscountSeparator;

    private RadioButton mGoogleCheckBox;
    private RadioButton mOthersCheckBox;

    private LinearLayout mBalanceAfterPaymentLayout;
    private LinearLayout mTierLayout;
    private LinearLayout mTierSeparator;
    private TextView mTierTv;
    private TextView mBalanceAfterPayment;

    private ImageView bookCoverImage;
    private ImageView bookCoverHolderImage;
    private View progressBar;
    private View audioIcon;
    private TextView bookCoverTitleTv;

    private BillingClient mBillingClient;
    /**
     * Non-null only after Play returns SKU details; completePurchase ignores Google taps until
     * then.
     */
    private List<SkuDetails> mSkudetailsList;
    /**
     * Keyed by package label, not SKU id, so lookups go through mSkuList labels.
     */
    private HashMap<String, SkuDetails> mSkuDetailsMap;
    /**
     * Package labels in ascending package price order, rebuilt by toArray.
     */
    private ArrayList<String> mSkuList;

    private ArrayList<ResultTopOffPackage> mTopOffList;
    /**
     * Copy of mTopOffList; in list order until toArray sorts it by price, which changes what
     * getSuitableBundle picks.
     */
    private ArrayList<ResultTopOffPackage> mPackages;

    private ResultBalance balance;

    private boolean mBalanceIsEnough = false;
    /**
     * Either the balance left after paying, or the amount still owed, depending on
     * mBalanceIsEnough; bindPayment compares package prices against it in both cases.
     */
    private float finalPrice;

    private boolean mCodeSuccess = false;
    /**
     * Last coupon code accepted by the server; passed back to the host on every finishing path,
     * and not cleared by codeFailure or removeCoupon.
     */
    private String mCouponCode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.purchase_book_fragment, container, false);

        // Without an activity the layout is returned unbound and no listeners are attached.
        if (getActivity() == null) return rootView;
        getActivity().setTitle("");

        bookCoverTitleTv = rootView.findViewById(R.id.bookCoverHolderTitle);
        bookCoverImage = rootView.findViewById(R.id.bookCover);
        bookCoverHolderImage = rootView.findViewById(R.id.bookCoverHolder);
        progressBar = rootView.findViewById(R.id.bookCoverHolderProgress);
        audioIcon = rootView.findViewById(R.id.book_human_nurator);

        mBookTitle = rootView.findViewById(R.id.book_list_titleTextView);
        mBookAuthor = rootView.findViewById(R.id.book_list_authorTextView);
        mPriceRetail = rootView.findViewById(R.id.price_retail_textView);

        mPrice = rootView.findViewById(R.id.price_textView);
        mRatingBar = rootView.findViewById(R.id.ratingBar);

        View couponCodeCard = rootView.findViewById(R.id.coupon_code_card);
        mCouponCodeEt = rootView.findViewById(R.id.coupon_code_et);
        mRemoveCode = rootView.findViewById(R.id.remove_coupon_code);
        mProgressBar = rootView.findViewById(R.id.progress_bar);

        mBookPriceTv = rootView.findViewById(R.id.book_price);
        mCurrentBalance = rootView.findViewById(R.id.balance_value);
        mDiscount = rootView.findViewById(R.id.discount);
        mFinal = rootView.findViewById(R.id.final_value);
        mFinalLabel = rootView.findViewById(R.id.final_label);

        mDiscountLayout = rootView.findViewById(R.id.discount_layout);
        mDiscountSeparator = rootView.findViewById(R.id.discount_separator);

        mPaymentCard = rootView.findViewById(R.id.payment_card);
        mTierTv = rootView.findViewById(R.id.tier);
        mBalanceAfterPayment = rootView.findViewById(R.id.balance_after_payment);
        mTierLayout = rootView.findViewById(R.id.tier_layout);
        mTierSeparator = rootView.findViewById(R.id.tier_separator);
        mBalanceAfterPaymentLayout = rootView.findViewById(R.id.balance_after_payment_layout);

        mGoogleCheckBox = rootView.findViewById(R.id.google_checkbox);
        mOthersCheckBox = rootView.findViewById(R.id.other_payment_methods_checkbox);

        // Balance and top-up list are read once from local singletons here; they are not refreshed
        // while the screen is open.
        balance = StoreSettingsManager.getInstance(getActivity()).getBalance();
        mTopOffList = TopOffLoadHelper.getInstance(getContext()).getTopOffList();

        mRemoveCode.setOnClickListener(view -> removeCoupon());

        // check if coupon code should appear
        couponCodeCard.setVisibility(!LoginSharedPreferences.getInstance(getContext()).showCouponCode() ? View.GONE : View.VISIBLE);
        // Only an Enter key-down submits the coupon; returning true consumes it, and every other
        // key falls through to normal editing.
        mCouponCodeEt.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        mProgressBar.setVisibility(View.VISIBLE);
                        new AsyncTask<Void, Void, ServerResponse>() {

                            @Override
                            protected ServerResponse doInBackground(Void... voids) {
                                // Runs off the main thread; mBook must already be set by setmBook
                                // or this throws.
                                return StoreServer.getInstance(getContext()).applyCouponCode(
                                        String.valueOf(mBook.getBookId()),
                                        mCouponCodeEt.getText().toString()
                                );
                            }

                            @Override
                            protected void onPostExecute(ServerResponse serverResponse) {
                                super.onPostExecute(serverResponse);

                                mProgressBar.setVisibility(View.GONE);

                                if (serverResponse == null) {
                                    Util.showToast(getContext(), getResources().getString(R.string.error));
                                } else if (serverResponse.getStatus().getCode() == 507) {
                                    codeFailure();
                                    Util.showToast(getContext(), getResources().getString(R.string.wrong_coupon));
                                } else if (serverResponse.getResults().isEmpty()) {
                                    Util.showToast(getContext(), getResources().getString(R.string.error));
                                } else if (serverResponse.getResults().get(0) instanceof ResultCoupon) {
                                    ResultCoupon couponResult = (ResultCoupon) serverResponse.getResults().get(0);
                                    codeSuccess(couponResult);

                                } else {
                                    Util.showToast(getContext(), getResources().getString(R.string.error));
                                }
                            }
                        }.execute();

                        return true;
                    default:
                        break;
                }
            }
            return false;
        });

        rootView.findViewById(R.id.buy_button).setOnClickListener(view -> completePurchase());
        mDiscountLayout.setVisibility(View.GONE);
        mDiscountSeparator.setVisibility(View.GONE);

        // Billing setup is asynchronous, so the binds below run first with unsorted packages, and
        // bindPayment runs again once SKU details arrive.
        setupTiers();

        bindBook();
        bindBalance();
        bindPayment();

        // Both radio listeners only act when their button becomes checked; choosing other methods
        // hides the tier and leftover rows, and Google shows them again.
        mOthersCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mTierLayout.setVisibility(View.GONE);
                mTierSeparator.setVisibility(View.GONE);
                mBalanceAfterPaymentLayout.setVisibility(View.GONE);
            }
        });
        mGoogleCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mTierLayout.setVisibility(View.VISIBLE);
                mTierSeparator.setVisibility(View.VISIBLE);
                mBalanceAfterPaymentLayout.setVisibility(View.VISIBLE);
            }
        });

        return rootView;
    }

    private void completePurchase() {
        // When the balance already covers the price nothing is charged here; the activity just
        // returns RESULT_OK with the coupon code.
        if (mBalanceIsEnough) {
            if (getActivity() == null) return;

            Intent resultIntent = new Intent();
            resultIntent.putExtra("coupon_code", mCouponCode);
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            getActivity().finish();
            return;
        }

        if (mOthersCheckBox.isChecked()) {
            openCheckoutWebView();
        } else if (mGoogleCheckBox.isChecked()) {
            if (mSkudetailsList == null) return;

            // Picks the same package the payment card shows, turns it into its label's index in
            // the sorted mSkuList, and looks that label up in mSkuDetailsMap; if no package fits,
            // index 0 (the cheapest) is used.
            SkuDetails skuDetails = mSkuDetailsMap.get(mSkuList.get(getPackageIndex(getSuitableBundle())));

            // Null when Play returned no details for that package's SKU.
            if (skuDetails == null) return;

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // The billing result arrives later in onPurchasesUpdated; the response code returned
            // here is not used.
            mBillingClient.launchBillingFlow((Activity) requireContext(), flowParams).getResponseCode();
        }
    }

    private void bindBook() {
        if (mBook == null) return;

        mBookTitle.setText(mBook.getTitle());
        mBookAuthor.setText(mBook.getAuthor());
        mRatingBar.setRating((float) mBook.getRate());

        bookCoverTitleTv.setText(mBook.getTitle());
        // Placeholder tint is picked by book id modulo the palette size, e.g. id 7 with 5 colors
        // uses color 2.
        bookCoverHolderImage.setColorFilter(CoverUtil.sTintColors[mBook.getBookId() % CoverUtil.sTintColors.length]);

        mBook.getCoverPath();
        bookCoverTitleTv.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        bookCoverHolderImage.setVisibility(View.VISIBLE);

        audioIcon.setVisibility(mBook.getBookFileType().equals("mp3") ? View.VISIBLE : View.GONE);

        // With a cover URL, Picasso loads a rounded cover and the tinted placeholder is hidden;
        // otherwise the placeholder stays visible.
        if (mCoverUrl != null && !mCoverUrl.isEmpty()) {
            int coverRadius = (int) (getContext().getResources().getDimension(R.dimen.main_books_cover_radius));
            int color = ContextCompat.getColor(getContext(), R.color.med_grey);
            Picasso.get().load(mCoverUrl)
                    .transform(new RounderTransformer(color, coverRadius))
                    .into(bookCoverImage);
            bookCoverHolderImage.setVisibility(View.INVISIBLE);
        }

        mPriceRetail.setVisibility(View.GONE);
        mPrice.setVisibility(View.VISIBLE);
        mPrice.setTextColor(ContextCompat.getColor(requireContext(), R.color.clicked_brand));
        // Prices are always shown with two decimals and a fixed currency suffix, formatted with
        // the device locale.
        mPrice.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", mBook.price));
    }

    private void bindBalance() {
        if (mBook == null) return;

        // Example: balance 30 and price 20 gives finalPrice 10 shown as balance after payment;
        // balance 5 and price 20 gives finalPrice 15 shown as amount required. Equal values count
        // as enough.
        if (balance.sar >= mBook.price) {
            mBookPriceTv.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", mBook.price));
            mCurrentBalance.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", balance.sar));
            finalPrice = (float) balance.sar - mBook.price;
            mFinal.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", finalPrice));
            mFinalLabel.setText(getString(R.string.balance_after_payment));

            mBalanceIsEnough = true;
        } else {
            mBookPriceTv.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", mBook.price));
            mCurrentBalance.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", balance.sar));
            finalPrice = mBook.price - (float) balance.sar;
            mFinal.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", finalPrice));
            mFinalLabel.setText(getString(R.string.required_payment_amount));

            mBalanceIsEnough = false;
        }
    }

    /**
     * Recomputes finalPrice with the discount applied; example: price 20, discount 5, balance 10
     * gives 15 after discount and 5 required. Here equality counts as not enough, unlike
     * bindBalance.
     */
    private void bindCoupon(ResultCoupon coupon) {
        mDiscountLayout.setVisibility(View.VISIBLE);
        mDiscountSeparator.setVisibility(View.VISIBLE);
        mDiscount.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", coupon.discount_amount));

        float finalPriceAfterDiscount = (float) (mBook.price - coupon.discount_amount);
        if (balance.sar > finalPriceAfterDiscount) {
            finalPrice = (float) balance.sar - finalPriceAfterDiscount;
            mFinal.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", finalPrice));
            mFinalLabel.setText(getString(R.string.balance_after_payment));

            mBalanceIsEnough = true;
        } else {
            finalPrice = finalPriceAfterDiscount - (float) balance.sar;
            mFinal.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", finalPrice));
            mFinalLabel.setText(getString(R.string.required_payment_amount));

            mBalanceIsEnough = false;
        }
    }

    private void bindPayment() {
        // Preselecting Google fires its listener, which re-shows the tier rows each time the
        // payment card is rebound.
        mGoogleCheckBox.setChecked(true);

        // No payment card is needed when the balance suffices.
        if (mBalanceIsEnough) {
            mPaymentCard.setVisibility(View.GONE);
            return;
        }

        mPaymentCard.setVisibility(View.VISIBLE);

        float bundle = getSuitableBundle() == null ? 0
                : getSuitableBundle().price;

        // When no package covers finalPrice (or none is loaded yet), billing setup is started
        // again instead of filling the tier rows.
        if (bundle == 0) {
            setupTiers();
            return;
        }

        // Shows the chosen package price and what stays in the balance after paying the shortfall;
        // example: package 20, finalPrice 12.5 shows 7.5, and a negative result is clamped to 0.
        mTierTv.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س", bundle));
        mBalanceAfterPayment.setText(String.format(Locale.getDefault(), "%1$1.2f ر.س",
                Math.max(0,
                        bundle - finalPrice)
        ));
    }

    private void codeSuccess(ResultCoupon coupon) {
        // mutate() keeps the green tint on this field's background instead of the drawable shared
        // with other views.
        mCouponCodeEt.getBackground().mutate().setColorFilter(
                ContextCompat.getColor(requireContext(), android.R.color.holo_green_dark),
                PorterDuff.Mode.SRC_ATOP
        );
        mRemoveCode.setVisibility(View.VISIBLE);

        mCodeSuccess = true;
        // Stores the code text at the moment of success, so later edits to the field do not change
        // what is sent back.
        mCouponCode = mCouponCodeEt.getText().toString();

        bindCoupon(coupon);
        bindPayment();
    }

    private void codeFailure() {
        mCouponCodeEt.getBackground().mutate().setColorFilter(
                ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark),
                PorterDuff.Mode.SRC_ATOP
        );
        mRemoveCode.setVisibility(View.INVISIBLE);

        mCodeSuccess = false;

        // Rebinding from the undiscounted balance drops any discount applied by an earlier
        // success.
        bindBalance();
        bindPayment();
    }

    private void removeCoupon() {
        mCouponCodeEt.getBackground().mutate().setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.med_grey),
                PorterDuff.Mode.SRC_ATOP
        );
        // Clears the text, hides discount rows, then rebinds so finalPrice and the payment card
        // return to the undiscounted amounts.
        mCouponCodeEt.getText().clear();

        mDiscountLayout.setVisibility(View.GONE);
        mDiscountSeparator.setVisibility(View.GONE);
        mRemoveCode.setVisibility(View.GONE);

        mCodeSuccess = false;

        bindBalance();
        bindPayment();
    }

    private void openCheckoutWebView() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The waiting dialog covers the token request and is hidden in onPostExecute.
                IxtaraWaitingDialog.show(getContext());
            }

            @Override
            protected String doInBackground(Void... voids) {
                ServerResponse serverResponse = StoreServer.getInstance(getActivity())
                        .getOnetimeToken();
                // Takes the token from the first result; an empty or null response makes the
                // checkout fail with an error toast.
                if (serverResponse != null && serverResponse.getResults().size() >= 1) {
                    String checkoutToken = ((ResultSingleLoginToken) serverResponse
                            .getResults().get(0)).token;
                    return checkoutToken;
                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {

                // Skips all UI work if the fragment was detached while the request ran.
                if (!PurchaseBookFragment.this.isAdded()) {
                    return;
                }

                IxtaraWaitingDialog.hide();

                if (s == null) {
                    Util.showToast(getActivity(), getString(R.string.error));
                    return;
                }

                Intent intent = new Intent(getActivity(), NativeStoreActivity.class);
                intent.putExtra("extra_checkout_token", s);
                // The checkout sells the package the payment card shows.
                intent.putExtra("EXTRA_ID", String.valueOf(getSuitableBundle().id));
                intent.putExtra("EXTRA_BOOK_FILE_ID", String.valueOf(mBookFileId));
                intent.putExtra("coupon_code", mCouponCode);
                // The outcome comes back through onActivityResult with REQUEST_WEB_CHECKOUT.
                startActivityForResult(intent, REQUEST_WEB_CHECKOUT);
            }
        }.execute();
    }

    /**
     * Copies the top-off list into mPackages and its SKU ids, then builds a new billing client
     * with this fragment as purchase listener and queries in-app SKU details. Results reach the UI
     * only if setup and the query both succeed with a non-empty list.
     */
    private void setupTiers() {
        if (mTopOffList == null) return;

        ArrayList<String> skuList = new ArrayList<>(mTopOffList.size());
        mPackages = new ArrayList<>(mTopOffList.size());

        for (ResultTopOffPackage topOffPackage : mTopOffList) {
            mPackages.add(topOffPackage);
            skuList.add(topOffPackage.bundle);
        }

        mBillingClient = BillingClient.newBuilder(requireContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Handler is created on the calling (main) thread, so posting to it moves the billing
        // callback's UI work back onto that thread.
        final Handler mHandler = new Handler();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            (billingResult1, skuDetailsList) -> {

                                if (skuDetailsList == null) {
                                    return;
                                }

                                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK
                                        && skuDetailsList != null
                                        && !skuDetailsList.isEmpty()) {

                                    mSkudetailsList = skuDetailsList;

                                    for (int j = 0; j < skuDetailsList.size(); j++) {
                                    }

                                    // Map the SKU details to packages and refresh the payment card
                                    mHandler.post(() -> {
                                        toArray(skuDetailsList);
                                        bindPayment();
                                    });
                                }
                            }
                    );
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only shows the error while attached, since getContext is needed for the toast.
                if (PurchaseBookFragment.this.isAdded())
                    Util.showToast(getContext(), requireContext().getString(R.string.error));
            }
        });
    }

    /**
     * Maps each returned SKU to the first package whose bundle id matches, keyed by that package's
     * label; packages with no returned SKU get no map entry. Then sorts mPackages by price
     * ascending and rebuilds mSkuList from their labels in that order, so mSkuList indexes line up
     * with the sorted packages.
     */
    private void toArray(List<SkuDetails> list) {
        mSkuDetailsMap = new HashMap<>();
        mSkuList = new ArrayList<>();

        for (SkuDetails detail : list) {
            for (ResultTopOffPackage p : mPackages) {
                if (p.bundle != null && p.bundle.equals(detail.getSku())) {
                    String label = p.getPackageLabel(getContext());
                    mSkuDetailsMap.put(label, detail);
                    break;
                }
            }
        }

        Collections.sort(mPackages, new PackagesComparator());

        for (ResultTopOffPackage p : mPackages) {
            String label = p.getPackageLabel(getContext());
            mSkuList.add(label);
        }

        String[] sSkuList = new String[mSkuList.size()];
        mSkuList.toArray(sSkuList);
    }

    /**
     * Returns the position of the package's label in mSkuList; a null package or a label not found
     * both give 0.
     */
    private int getPackageIndex(ResultTopOffPackage selectedPackage) {
        if (selectedPackage == null) return 0;

        for (int i = 0; i < mSkuList.size(); i++) {
            if (selectedPackage.getPackageLabel(getContext()).equals(
                    mSkuList.get(i)
            )) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Orders packages by price ascending using Float.compare.
     */
    static class PackagesComparator implements Comparator<ResultTopOffPackage> {
        @Override
        public int compare(ResultTopOffPackage o1, ResultTopOffPackage o2) {
            return Float.compare(o1.price, o2.price);
        }
    }

    /**
     * Returns the first package in mPackages whose price is at least finalPrice, or null. Once
     * toArray has sorted the list this is the cheapest covering package; example: finalPrice 12.5
     * with prices 10, 20, 50 returns the 20 package.
     */
    private ResultTopOffPackage getSuitableBundle() {
        if (mPackages == null) return null;

        float toBePaid = finalPrice;
        for (int i = 0; i < mPackages.size(); i++) {
            ResultTopOffPackage topOffPackage = mPackages.get(i);
            try {
                float diff = topOffPackage.price - toBePaid;
                // A NaN difference fails the first test and an infinite one fails the second, so
                // such packages are skipped.
                if (diff >= 0 && diff < Float.MAX_VALUE) {
                    return topOffPackage;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (getActivity() == null) return;

        // Any result code from the checkout, including cancellation, is passed straight to the
        // host activity along with the coupon code.
        if (requestCode == REQUEST_WEB_CHECKOUT) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("coupon_code", mCouponCode);
            getActivity().setResult(resultCode, resultIntent);
            getActivity().finish();
        }
    }

    /**
     * Must be called before the view is created, since onCreateView binds from these fields; mBook
     * must be non-null because its price is read here.
     */
    public void setmBook(Book mBook, String mBookFileId, String mCoverUrl) {
        this.mBook = mBook;
        this.mBookFileId = mBookFileId;
        this.mBookPrice = mBook.price;
        this.mCoverUrl = mCoverUrl;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Cancellations, errors and null purchase lists are ignored without feedback.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Only completed purchases are handled; pending ones are left for a later update.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String userId = LoginSharedPreferences.getInstance(getActivity()).getUserId();

            // The first SKU identifies the package; when it matches a known package its price and
            // the SAR code are reported, otherwise the book price with an empty currency code.
            ResultTopOffPackage p = getPackageBySku(purchase.getSkus().get(0));
            String priceCurrencyCode = "";
            if (p != null) {
                mBookPrice = p.price;

                priceCurrencyCode = "SAR";
            }

            AdjustHelper.trackInAppPurchase(
                    String.valueOf(mBook.getBookId()),
                    userId,
                    String.valueOf(mBook.price),
                    mBook.getTitle(),
                    mBook.getBookFileType(),
                    "",
                    "google",
                    purchase.getOrderId(),
                    mBookPrice,
                    priceCurrencyCode
            );

            new AsyncTask<Void, Void, ServerResponse>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected ServerResponse doInBackground(Void... voids) {
                    return StoreServer.getInstance(getContext()).recordGooglePurchase(
                            purchase.getOrderId(),
                            purchase.getPurchaseTime(),
                            purchase.getSkus().get(0),
                            purchase.getPurchaseToken()
                    );
                }

                @Override
                protected void onPostExecute(ServerResponse serverResponse) {

                    // The purchase is consumed only after the server accepts it with status 0; on
                    // failure it stays unconsumed and an error toast shows. Consuming lets the
                    // same in-app product be bought again.
                    if (serverResponse != null && serverResponse.getStatus().getCode() == 0) {
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        mBillingClient.consumeAsync(consumeParams, (billingResult, s) -> {
                            if (getActivity() == null) return;

                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("coupon_code", mCouponCode);
                            getActivity().setResult(Activity.RESULT_OK, resultIntent);
                            getActivity().finish();

                            // The analytics event is logged after finish() is called, still inside
                            // the consume callback.
                            logInAppPurchase();
                        });
                    } else if (getContext() != null) {
                        Util.showToast(getContext(), requireContext().getString(R.string.error));
                    }
                }
            }.execute();
        }
    }

    private void logInAppPurchase() {
        if (mBook == null) return;

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle params = new Bundle();
        params.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        params.putString("book_id", String.valueOf(mBook.getBookId()));
        params.putString("book_name", mBook.getTitle());
        // Category is always sent as 0.
        params.putString("category_id", String.valueOf(0));
        params.putString("type", mBook.getBookFileType());
        params.putString("price", String.valueOf(mBook.price));

        firebaseAnalytics.logEvent("book_in_app_purchase", params);
    }

    /**
     * Searches the original top-off list rather than mPackages; a null list throws inside the try
     * and the method returns null.
     */
    private ResultTopOffPackage getPackageBySku(String sku) {
        try {
            for (ResultTopOffPackage p : mTopOffList) {
                if (p.bundle != null && p.bundle.equals(sku)) {
                    return p;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
