/*
 * Shows the subscription offer screen. It loads plans from SubscriptionPlansHelper, asks Google
 * Play Billing for the matching product details and any existing purchases, and renders a monthly
 * option and, when available, an annual option with prices. A subscribe tap sends anonymous users
 * through AccountActivity first; signed-in users go straight to the Play billing flow for the
 * selected plan, using a different monthly offer when a server-validated coupon is applied.
 * Completed purchases are forwarded to SubscriptionServer; on success the stored balance is
 * replaced, a sticky BalanceUpdatedEvent is posted and the host activity finishes with RESULT_OK.
 * Other failures keep a live purchase as a pending subscription in LoginSharedPreferences, and a
 * status of 101 offers moving the subscription or logging out.
 */
package co.ixtara.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.ixtara.app.AccountActivity;
import co.ixtara.app.R;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.dialogfragment.AccountIsSubscribedDialog;
import co.ixtara.app.events.BalanceUpdatedEvent;
import co.ixtara.app.events.BooksUpdatedEvent;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.SubscriptionPlansHelper;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultIntroductoryOffer;
import co.ixtara.app.server.data.subscription.ResultSubscription;
import co.ixtara.app.server.data.subscription.ResultSubscriptionPlan;
import co.ixtara.app.server.login.LoginHelper;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.server.subscription.SubscriptionServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.StoreSettingsManager;
import co.ixtara.app.util.StoreUtil;
import co.ixtara.app.util.UserBooksUtil;
import co.ixtara.app.util.Util;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own Play Billing listener (purchase updates and connection setup) and as the click
 * listener for the subscribe button, so billing callbacks and UI state share the fields below.
 */
public class SubscriptionPromptPopup extends Fragment
        implements PurchasesUpdatedListener, BillingClientStateListener, View.OnClickListener {

    private static final String TAG = "SubscriptionPromptPopup";
    /**
     * Period words placed after the price in the bottom text, indexed by the plan constants.
     * selectMonthlyBundle reads slot 0 and selectAnnualBundle reads slot 2; the shown code never
     * reads slot 1, which lines up with PROMO.
     */
    private final String[] INTERNALS = {
            "شهرياً",
            "",
            "سنوياً"
    };
    /**
     * These constants are values of mSelectedPlan and also positions in productDetailsList, plans
     * and INTERNALS. FREE_TRIAL and MONTHLY_SUBSCRIPTION share index 0.
     */
    private static final int FREE_TRIAL = 0;
    private static final int PROMO = 1;
    private static final int ANNUAL_SUBSCRIPTION = 2;
    private static final int MONTHLY_SUBSCRIPTION = 0;
    /**
     * Written by selectMonthlyBundle and selectAnnualBundle, and read by startSubscriptionProcess
     * to pick the product and offer to buy.
     */
    private int mSelectedPlan = MONTHLY_SUBSCRIPTION; // by default monthly is selected
    /**
     * Created and connected in setupPlans, released in onDestroy; it stays null when no plans were
     * loaded.
     */
    private BillingClient billingClient;
    /**
     * Set by the queryPurchasesAsync callback in onBillingSetupFinished when Play reports at least
     * one subscription. onPurchasesUpdated reads it on ITEM_ALREADY_OWNED to choose between
     * re-sending mExistedPurchase and the stored pending purchase.
     */
    private boolean isGoogleAccountSubscribed;
    /**
     * Null until queryProductDetailsAsync succeeds. startSubscriptionProcess checks it before
     * buying, while setUI and applyCoupon index into it directly.
     */
    private List<ProductDetails> productDetailsList;
    /**
     * One SUBS product per server plan bundle id, in plan order. It is built by setupPlans and
     * sent in the product details query.
     */
    private ArrayList<QueryProductDetailsParams.Product> productList;
    private boolean mShowEndSampleFlag; // to show the end sample text if needed
    /**
     * Returns this so it can be chained at construction. It has to be called before onCreateView,
     * which reads the flag once to show or hide the end-sample title.
     */
    public SubscriptionPromptPopup setShowEndSampleFlag(boolean showEndSampleFlag) {
        mShowEndSampleFlag = showEndSampleFlag;
        return this;
    }
    // coupons related variables
    private EditText mCouponEt;
    private TextView mApplyCoupon;
    private ImageView mDeleteCoupon;
    private TextView mErrorMsg;
    /**
     * True only while the coupon field holds non-whitespace text; the text watcher toggles it, and
     * the apply button and key listener check it.
     */
    private boolean mApplyEnabled = false;
    /**
     * True after the server accepted the coupon and the first product offers an "intro" offer. It
     * makes a monthly purchase use offer index 1 and sends mCouponId to the server, and
     * deleteCoupon and couponFailed clear it.
     */
    private boolean mCouponSuccess = false;

    /**
     * Set through setBook. After login returns, a book is saved only when this and mBookID both
     * differ from -1.
     */
    private int mAudioBookFileId; // if the user clicked subscribe from the audiobook player
    private int mBookID; // book id, saved after a login that brings a subscription
    /**
     * The first subscription Play reports for this Google account. moveSubscription sends its
     * token and first product id, and ITEM_ALREADY_OWNED re-sends it to talkToTheServer.
     */
    private Purchase mExistedPurchase;
    // coupon id
    private int mCouponId;

    /**
     * Registered in setupActivityResult during onCreateView, so registration happens before the
     * fragment is started, as the Activity Result API requires; onClick launches it for anonymous
     * users.
     */
    private ActivityResultLauncher<Intent> startActivityForResultLogin;

    // google billing variables
    private ArrayList<ResultSubscriptionPlan> mSubscriptionPlansList;
    /**
     * Same plans, same order as productDetailsList is indexed. setUI reads the promotion text from
     * position 0 and from ANNUAL_SUBSCRIPTION.
     */
    private ArrayList<ResultSubscriptionPlan> plans;

    /**
     * Runs server calls in the background and delivers each result to its callback. The callbacks
     * check isAdded or getContext because the fragment may be gone by then.
     */
    private final TaskRunner mTaskRunner = new TaskRunner();

    /**
     * Inflates the screen, caches the views, registers the login result launcher, loads the plans
     * and starts the billing connection, then wires the subscribe, close and coupon controls.
     * Prices fill in later, when setUI runs from the billing callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_subscription, container, false);

        // close if the user already has subscriptions
        ResultBalance resultBalance = StoreSettingsManager.getInstance(getContext()).getBalance();
        // Finishes the host activity when the stored balance lists more than one subscription. The
        // rest of this method still runs and returns the view.
        if (resultBalance.subscriptions != null && resultBalance.subscriptions.length > 1 && getActivity() != null)
            getActivity().finish();

        mMonthlyTitleTv = v.findViewById(R.id.monthly_title);
        mBottomTextTv = v.findViewById(R.id.bottom_text);
        mMonthlyPromoText = v.findViewById(R.id.monthly_promotion_text);
        mMonthlyPromoTextRegular = v.findViewById(R.id.monthly_promotion_text_regular);
        mProgressbar = v.findViewById(R.id.progress_bar);
        mMonthlyBundleViewFrame = v.findViewById(R.id.monthly_bundle_view_frame);
        mMonthlyBundleView = v.findViewById(R.id.monthly_bundle_view);
        mMonthlyRadioButton = v.findViewById(R.id.monthly_radioButton);
        mAnnualTitleTv = v.findViewById(R.id.annual_title);
        mAnnualPromoText = v.findViewById(R.id.annual_promotion_text);
        mAnnualProgressbar = v.findViewById(R.id.annual_progress_bar);
        mAnnualBundleViewFrame = v.findViewById(R.id.annual_bundle_view_frame);
        mAnnualBundleView = v.findViewById(R.id.annual_bundle_view);
        mAnnualRadioButton = v.findViewById(R.id.annual_radioButton);

        // 'end sample' title
        TextView endSampleTv = v.findViewById(R.id.end_sample_tv);
        endSampleTv.setVisibility(mShowEndSampleFlag ? View.VISIBLE : View.GONE);

        // subscription page title
        v.findViewById(R.id.subscription_page_title).setVisibility(View.VISIBLE);

        // make the monthly old price crossed out
        mMonthlyPromoTextRegular.setPaintFlags(mMonthlyPromoTextRegular.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // Order matters here. The launcher is registered before anything can launch it, and
        // setupPlans needs mSubscriptionPlansList already loaded. If that list is null or empty,
        // setupPlans returns without creating a billing client, productDetailsList stays null, and
        // subscribe does nothing.
        setupActivityResult();
        mSubscriptionPlansList = SubscriptionPlansHelper.getInstance(requireContext().getApplicationContext()).getSubscriptionPlansList();
        setupPlans();

        // subscribe now
        v.findViewById(R.id.subscribe_now).setOnClickListener(this);
        // close
        v.findViewById(R.id.close_button).setOnClickListener(view -> {
            // The exit event is logged before finishing, while getContext is still available for
            // the analytics call.
            logSubscriptionExitEvent();
            requireActivity().finish();
        });

        // coupons
        mCouponEt = v.findViewById(R.id.coupon_et);
        // turn the coupon letters into capitals
        mCouponEt.setFilters(new InputFilter[] {new InputFilter.AllCaps(), (source, start, end, dest, dstart, dend) -> {
            // to not allow any space
            for (int i = start; i < end; i++) {
                // Filters apply in array order, so AllCaps has already upper-cased the input. If
                // any inserted character is whitespace, the whole inserted chunk is replaced by an
                // empty string; for example, pasting "AB C" inserts nothing.
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            // Returning null accepts the input as it is.
            return null;
        }});

        final ScrollView scrollView = v.findViewById(R.id.scrollView);
        // to always see the text field
        mCouponEt.setOnTouchListener((view, motionEvent) -> {
            // Scroll distance is the bottom of the last child plus bottom padding, minus the
            // bottom of the visible area. For example, a 1200 px bottom with 20 px padding,
            // scrollY 400 and height 600 gives 1220 - 1000 = 220 px. The 200 ms delay lets the
            // layout settle after the keyboard opens before measuring.
            scrollView.postDelayed(() -> scrollView.smoothScrollBy(0,
                    (scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom() +
                            scrollView.getPaddingBottom()) - (scrollView.getScrollY() + scrollView.getHeight())), 200);
            // Returning false lets the touch go on to the EditText, so it still takes focus and
            // opens the keyboard.
            return false;
        });
        mErrorMsg = v.findViewById(R.id.error_msg);
        mApplyCoupon = v.findViewById(R.id.apply_coupon);
        mDeleteCoupon = v.findViewById(R.id.delete_coupon);
        mCouponProgress = v.findViewById(R.id.coupon_progress);
        mApplyCoupon.setOnClickListener(view -> {
            // The spinner is shown here and hidden in the applyCoupon callback; the typed text is
            // trimmed before validation.
            if (!mApplyEnabled) return;
            mCouponProgress.setVisibility(View.VISIBLE);
            String couponEntered = mCouponEt.getText().toString().trim();
            applyCoupon(couponEntered);
        });
        mCouponEt.setOnKeyListener((view, i, keyEvent) -> {
            // Every key event is reported as consumed, whether or not Apply is enabled. Only an
            // Enter ACTION_DOWN submits the text, and it is passed untrimmed.
            if (!mApplyEnabled) return true; // to consume the event
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER)
                applyCoupon(mCouponEt.getText().toString());
            return true;
        });
        mDeleteCoupon.setOnClickListener(view -> deleteCoupon());
        // add event listener to the text of the editText to set a click event of apply coupons
        mCouponEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // Whitespace-only text counts as empty: Apply turns grey and is disabled.
                if (text.trim().length() == 0) {
                    mApplyCoupon.setTextColor(ContextCompat.getColor(requireContext(), R.color.med_grey));
                    mApplyEnabled = false;
                } else {
                    mApplyCoupon.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_));
                    mApplyEnabled = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        return v;
    }

    /**
     * Returns the coupon area to its pre-coupon state: grey tint, empty and editable field, Apply
     * shown, delete and error hidden. Clearing mCouponSuccess makes the next monthly purchase use
     * offer 0 and send coupon id -1.
     */
    private void deleteCoupon() {
        // delete coupon
        mCouponEt.getBackground().mutate().setColorFilter(ContextCompat.getColor(requireContext(), R.color.med_grey),
                PorterDuff.Mode.SRC_ATOP);
        mCouponEt.getText().clear();
        mDeleteCoupon.setVisibility(View.GONE);
        mApplyCoupon.setVisibility(View.VISIBLE);
        mErrorMsg.setVisibility(View.GONE);
        mCouponEt.getText().clear();
        mCouponEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // Restores the default monthly promotion text, the same string couponFailed sets, and
        // hides the struck-through regular-price line that couponSuccess shows.
        mMonthlyPromoText.setText("7 أيام مجانية");
        mMonthlyPromoTextRegular.setVisibility(View.GONE);
        mCouponEt.setFocusable(true);
        mCouponEt.setFocusableInTouchMode(true);
        mCouponSuccess = false;
    }

    /**
     * Validates the coupon with StoreServer in the background, then on the result marks it failed
     * or applied. The keyboard is hidden right away, without waiting for the server.
     */
    private void applyCoupon(String coupon) {
        mTaskRunner.executeAsync(() -> StoreServer.getInstance(getContext()).validateIntroductoryCoupon(coupon), serverResponse -> {
            // Skips UI work once the fragment is detached, since requireContext and the views
            // below would fail then.
            if (!isAdded()) return;
            mCouponProgress.setVisibility(View.GONE);
            // A null response means the request failed. It only shows a toast and leaves the
            // coupon state as it was.
            if (serverResponse == null) {
                Util.showToast(getContext(), requireContext().getString(R.string.error));
                return;
            }
            // Any nonzero status is treated as an invalid or expired coupon. A valid coupon is
            // accepted only if the first product lists an offer with id "intro", checked by
            // isOfferAvailable.
            if (serverResponse.getStatus().getCode() != 0) {
                mCouponSuccess = false;
                couponFailed("incorrect coupon");
            } else if (!isOfferAvailable(productDetailsList.get(0).getSubscriptionOfferDetails())) { // if the offer is not available for the user
                mCouponSuccess = false;
                couponFailed("offer unavailable");
            } else {
                // The first result is cast to ResultIntroductoryOffer, and its id is kept for
                // talkToTheServer and the attempt analytics.
                mCouponId = ((ResultIntroductoryOffer)serverResponse.getResults().get(0)).getId(); // save it to send it to the server later
                mCouponSuccess = true;
                couponSuccess();
            }
        });

        // hide the keyboard
        mCouponEt.setFocusable(true);
        View view1 = requireActivity().getWindow().getDecorView().getRootView();
        if(view1 != null) {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
        }
    }

    /**
     * Shows the brand-tinted error state and clears the field. The error argument is matched
     * against the two literal keys passed by applyCoupon; any other value changes the shared UI
     * state but leaves both texts untouched.
     */
    private void couponFailed(String error) {
        mErrorMsg.setVisibility(View.VISIBLE);
        mCouponEt.getText().clear();
        mCouponEt.getBackground().mutate().setColorFilter(ContextCompat.getColor(requireContext(), R.color.brand), PorterDuff.Mode.SRC_ATOP);
        mDeleteCoupon.setVisibility(View.GONE);
        mCouponEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mApplyCoupon.setVisibility(View.VISIBLE);
        switch (error) {
            case "incorrect coupon":
                mMonthlyPromoText.setText("7 أيام مجانية");
                mErrorMsg.setText("نأسف، رمز الكوبون غير موجود أو انتهت صلاحيته !");
                break;
            case "offer unavailable":
                mMonthlyPromoText.setText("7 أيام مجانية");
                mErrorMsg.setText("هذا العرض متاح فقط للاشتراك في المرة الأولى");
                break;
        }
    }

    /**
     * Locks the field so the accepted code cannot be edited, and adds a green tint and check icon.
     * It swaps the monthly texts: the coupon promotion becomes the main line and the default offer
     * shows struck through below it.
     */
    private void couponSuccess() {
        mErrorMsg.setVisibility(View.GONE);
        mDeleteCoupon.setVisibility(View.VISIBLE);
        mCouponEt.getBackground().mutate().setColorFilter(ContextCompat.getColor(requireContext(), R.color.check_green), PorterDuff.Mode.SRC_ATOP);
        mCouponEt.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(), R.drawable.green_check), null);
        mDeleteCoupon.setVisibility(View.VISIBLE);
        mApplyCoupon.setVisibility(View.GONE);
        mCouponEt.setFocusable(false);
        mCouponEt.setClickable(false);
        mMonthlyPromoText.setText("3 أشهر بسعر شهر");
        mMonthlyPromoTextRegular.setText("7 أيام مجانية");
        mMonthlyPromoTextRegular.setVisibility(View.VISIBLE);
    }

    /**
     * Play's callback after a billing flow. Each purchase in an OK result goes through
     * handlePurchase; a user cancel does nothing; other codes besides ITEM_ALREADY_OWNED are
     * ignored.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // do nothing
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // if user tries to subscribe to the same plan as already subscribed
            if (isGoogleAccountSubscribed) {
                // The account already owns a subscription, so the existing Play purchase is
                // re-sent to the server to link it. A null argument makes talkToTheServer retry
                // the stored pending purchase instead.
                talkToTheServer(mExistedPurchase);
            } else
                // or on other problem
                talkToTheServer(null);
        }
    }

    private TextView mAnnualPromoText;
    private TextView mAnnualTitleTv;
    private TextView mMonthlyTitleTv;
    private TextView mBottomTextTv;
    private TextView mMonthlyPromoText;
    private TextView mMonthlyPromoTextRegular;
    private View mAnnualBundleView;
    private RadioButton mMonthlyRadioButton;
    private RadioButton mAnnualRadioButton;
    private View mMonthlyBundleViewFrame;
    private View mAnnualBundleViewFrame;
    private View mMonthlyBundleView;
    private ProgressBar mProgressbar;
    private ProgressBar mAnnualProgressbar;
    private ProgressBar mCouponProgress;

    /**
     * Shown when the server answers 101 to a subscribe call. The dialog's two actions call
     * moveSubscription or the logout confirmation.
     */
    private void showDialogErrorMessage() {
        AccountIsSubscribedDialog accountIsSubscribedDialog = new AccountIsSubscribedDialog();
        accountIsSubscribedDialog.setOnMoveAccountClickListener(this::moveSubscription);
        accountIsSubscribedDialog.setOnLogoutButtonClicked(this::showLogoutDialog);
        // show account is subscribed dialog
        accountIsSubscribedDialog.show(requireActivity().getSupportFragmentManager(), "AccountIsSubscribedDialog");
    }

    /**
     * Asks SubscriptionServer to move the Play subscription found by queryPurchasesAsync to the
     * current account, using its purchase token and first product id. It relies on
     * mExistedPurchase having been set before the dialog offers this action.
     */
    private void moveSubscription() {
        mTaskRunner.executeAsync(() -> SubscriptionServer.getInstance(getContext())
                .moveSubscription(mExistedPurchase.getPurchaseToken(), mExistedPurchase.getProducts().get(0)), serverResponse -> {
            // Stops if the fragment lost its context while the request ran.
            if (getContext() == null) return ;
            if (serverResponse == null) {
                Toast.makeText(getContext(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
                return ;
            }
            if (serverResponse.getStatus().getCode() != 0) {
                // A nonzero status is reported to analytics as a server error under api
                // "move-android", then shown as a generic error toast.
                logServerErrorEvent(String.valueOf(serverResponse.getStatus().getCode()), "move-android");
                Toast.makeText(getContext(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.operation_done_successfuly), Toast.LENGTH_SHORT).show();
                // update balance and payment
                checkSubscriptions();
            }
        });
    }

    private void showLogoutDialog() {
        // Only the positive button logs out; Cancel passes a null listener and just dismisses the
        // dialog.
        DialogInterface.OnClickListener listener = (dialog, which) -> preformLogout();
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(R.string.logout_dialog_title)
                .setMessage(R.string.logout_dialog_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.logout, listener)
                .show();
    }

    /**
     * The logout request runs in the background, and the UI continues 3 s after it has finished.
     * It registers an anonymous user and then opens AccountActivity with type 3.
     */
    private void preformLogout() {
        // Both helpers are obtained on the calling thread before the background task starts, and
        // are then used in the delayed UI step.
        final LoginSharedPreferences loginSharedPreferences = LoginSharedPreferences.getInstance(getContext());
        final LoginHelper loginHelper = LoginHelper.getInstance(getActivity());
        IxtaraWaitingDialog.show(getActivity());
        mTaskRunner.executeAsync(() -> {
            LoginServer.getInstance(getContext()).logout();
            loginSharedPreferences.logout(getActivity());
            return null;
        }, obj -> {
            // The Handler binds to the looper of the thread running this callback, and the delayed
            // block touches views and starts an activity.
            new Handler().postDelayed(() -> {
                IxtaraWaitingDialog.hide();
                loginHelper.registerAnonymousUser();
                Util.showToast(getActivity(), getString(R.string.logout_success));
                // open login window
                Intent loginIntent = new Intent(getActivity(), AccountActivity.class);
                // The current activity is finished before AccountActivity opens with type 3, so
                // this screen is not left on the back stack.
                loginIntent.putExtra("type", 3);
                requireActivity().finish();
                startActivity(loginIntent);
            }, 3 * 1000);
        });
    }

    /**
     * Only PURCHASED purchases reach the server; pending or unspecified states are dropped here.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            talkToTheServer(purchase);
        }
    }

    /**
     * Reports a purchase to SubscriptionServer with its time, token, first product id, the user
     * access token and the coupon id. With a null purchase it sends the pending subscription
     * stored after an earlier failure, and returns silently if none is stored. The waiting dialog
     * stays up until the server answers.
     */
    private void talkToTheServer(Purchase purchase) {
        IxtaraWaitingDialog.show(getContext());
        String token = LoginSharedPreferences.getInstance(getContext()).getUserAccessToken();
        String time;
        String purchaseToken;
        String bundleId;
        int couponId = -1;
        if (purchase == null) {
            // The dialog is hidden before the pending lookup because the next line may return
            // early with nothing to send.
            IxtaraWaitingDialog.hide();
            // check if there is any pending purchase
            LoginSharedPreferences.PendingPurchase pendingPurchase = LoginSharedPreferences.getInstance(getContext()).getPendingSubscription();
            if (pendingPurchase == null || pendingPurchase.getPurchaseToken().isEmpty()) return;
            time = pendingPurchase.getPurchaseTime();
            purchaseToken = pendingPurchase.getPurchaseToken();
            bundleId = pendingPurchase.getProduct();
            pendingPurchase.getOrderId();
        } else {
            time = String.valueOf(purchase.getPurchaseTime());
            purchaseToken = purchase.getPurchaseToken();
            bundleId = purchase.getProducts().get(0);
            purchase.getOrderId();
            // A coupon id is sent only for a live purchase made after a successful coupon; every
            // other case sends -1.
            if (mCouponSuccess) couponId = mCouponId;
        }

        // Copied into final locals so the background lambda can capture them.
        final String localTime = time;
        final String localPurchaseToken = purchaseToken;
        final String localPlan = bundleId;
        final int localCouponId = couponId;
        mTaskRunner.executeAsync(() -> SubscriptionServer.getInstance(getContext()).subscribe(localTime, localPurchaseToken, localPlan, token,
                localCouponId), serverResponse -> {
            if (!isAdded()) return;
            IxtaraWaitingDialog.hide();
            // Success needs status 0 and a non-empty result list whose first item is a
            // ResultBalance. That balance replaces the stored one, a review prompt is flagged, and
            // a sticky event lets screens opened later pick up the change.
            if (serverResponse != null && serverResponse.getStatus().getCode() == 0 &&
                    serverResponse.getResults() != null && !serverResponse.getResults().isEmpty() &&
                    serverResponse.getResults().get(0) instanceof ResultBalance) {
                StoreSettingsManager.getInstance(requireContext().getApplicationContext()).setBalance((ResultBalance) serverResponse.getResults().get(0));
                LoginSharedPreferences.getInstance(getContext()).setOpenReviewDialog(true);
                EventBus.getDefault().postSticky(new BalanceUpdatedEvent());
                requireActivity().setResult(Activity.RESULT_OK);
                requireActivity().finish();
            }
            else {
                // Status 101 opens the account-already-subscribed dialog and returns before the
                // purchase is saved as pending.
                if (serverResponse != null && serverResponse.getStatus().getCode() == 101) {
                    showDialogErrorMessage();
                    return;
                }
                Util.showToast(getContext(), requireContext().getString(R.string.error));
                // save in local storage if not saved locally
                if (purchase != null)
                    LoginSharedPreferences.getInstance(getContext()).setPendingSubscription(purchase);
            }
        });
    }

    /**
     * Once connected, two queries run independently: product details for the plan list, which
     * drive setUI, and the account's existing SUBS purchases, which feed isGoogleAccountSubscribed
     * and mExistedPurchase. A failed setup leaves prices unloaded and subscribe inactive.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The BillingClient is ready. You can query purchases here.
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult1, productDetailsList) -> {
                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Kept for later purchase and coupon checks, then rendered on the UI thread
                    // because setUI changes views.
                    this.productDetailsList = productDetailsList;
                    requireActivity().runOnUiThread(() -> setUI(productDetailsList));
                }
            });

            QueryPurchasesParams queryPurchaseParams = QueryPurchasesParams.newBuilder().
                    setProductType(BillingClient.ProductType.SUBS).
                    build();
            billingClient.queryPurchasesAsync(queryPurchaseParams, (billingResult2, list) -> {
                // Only the first reported subscription is kept; a result with no purchases leaves
                // the flag false.
                if (list.size() > 0) {
                    isGoogleAccountSubscribed = true;
                    mExistedPurchase = list.get(0);
                }
            });
        }
    }

    /**
     * Fills in prices and promotions by position: product 0 is monthly and product 2 is annual,
     * matched to plans at the same indices. Monthly starts selected. For example, three products
     * show both cards, while one or two products hide the annual card.
     */
    private void setUI(List<ProductDetails> productDetailsList) {
        mProgressbar.setVisibility(View.GONE);
        mAnnualProgressbar.setVisibility(View.GONE);
        // The price shown is taken from the first offer of the monthly product, through
        // getPriceWithCurrency.
        String monthlyPlan = getPriceWithCurrency(productDetailsList.get(MONTHLY_SUBSCRIPTION).getSubscriptionOfferDetails().get(0));
        mMonthlyTitleTv.setText(monthlyPlan);
        mMonthlyPromoText.setText(plans.get(0).getPromotionText());
        mMonthlyBundleViewFrame.setOnClickListener(v -> selectMonthlyBundle(productDetailsList.get(MONTHLY_SUBSCRIPTION).getSubscriptionOfferDetails().get(0)));
        selectMonthlyBundle(productDetailsList.get(MONTHLY_SUBSCRIPTION).getSubscriptionOfferDetails().get(0)); // we start with monthly selected
        // Checking the monthly radio button reselects the monthly bundle; setChecked(true) inside
        // selectMonthlyBundle does not fire again when the button is already checked, so this
        // stops after one round.
        mMonthlyRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectMonthlyBundle(productDetailsList.get(MONTHLY_SUBSCRIPTION).getSubscriptionOfferDetails().get(0));
            }
        });


        // The annual card needs a third product at index 2; with two or fewer products it is
        // hidden and no annual listeners are set.
        if (productDetailsList.size() <= 2) {
            mAnnualBundleViewFrame.setVisibility(View.GONE);
            return ; // stop annual
        }

        String annualPlan = getPriceWithCurrency(productDetailsList.get(ANNUAL_SUBSCRIPTION).getSubscriptionOfferDetails().get(0));
        mAnnualTitleTv.setText(annualPlan);
        mAnnualPromoText.setText(plans.get(ANNUAL_SUBSCRIPTION).getPromotionText());
        mAnnualBundleViewFrame.setOnClickListener(v -> selectAnnualBundle(productDetailsList.get(ANNUAL_SUBSCRIPTION).getSubscriptionOfferDetails().get(0)));
        mAnnualRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectAnnualBundle(productDetailsList.get(ANNUAL_SUBSCRIPTION).getSubscriptionOfferDetails().get(0));
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    /**
     * Highlights the monthly card, syncs both radio buttons and records the plan, then writes the
     * price sentence. The context check avoids loading the animation and resources after detach.
     */
    public void selectMonthlyBundle(ProductDetails.SubscriptionOfferDetails offerDetails) {
        if (getContext() == null) return;
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.enlarge);
        mMonthlyBundleViewFrame.setBackgroundResource(R.drawable.rounded_corners_brand_boarder);
        mMonthlyBundleView.startAnimation(animation);
        mAnnualBundleViewFrame.setBackgroundResource(R.drawable.light_gray_boarder);
        mAnnualBundleView.clearAnimation();
        mMonthlyRadioButton.setChecked(true);
        mAnnualRadioButton.setChecked(false);
        mSelectedPlan = MONTHLY_SUBSCRIPTION;
        // {0} is the formatted price, {1} the period word from INTERNALS, and {2} the cancellation
        // note from resources.
        mBottomTextTv.setText(MessageFormat.format(" بسعر {0} {1}. {2}", getPriceWithCurrency(offerDetails), INTERNALS[MONTHLY_SUBSCRIPTION], getResources().getString(R.string.flixable_cancelation)));
    }

    /**
     * The annual counterpart of selectMonthlyBundle, selecting plan 2 and reading INTERNALS slot
     * 2.
     */
    public void selectAnnualBundle(ProductDetails.SubscriptionOfferDetails offerDetails) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.enlarge);
        mAnnualBundleViewFrame.setBackgroundResource(R.drawable.rounded_corners_brand_boarder);
        mAnnualBundleView.startAnimation(animation);
        mMonthlyBundleViewFrame.setBackgroundResource(R.drawable.light_gray_boarder);
        mMonthlyBundleView.clearAnimation();
        mMonthlyRadioButton.setChecked(false);
        mAnnualRadioButton.setChecked(true);
        mSelectedPlan = ANNUAL_SUBSCRIPTION;
        mBottomTextTv.setText(MessageFormat.format(" بسعر {0} {1}. {2}", getPriceWithCurrency(offerDetails), INTERNALS[ANNUAL_SUBSCRIPTION], getResources().getString(R.string.flixable_cancelation)));
    }

    /**
     * Play reports prices in micros, so dividing by 1,000,000 gives the amount. For example,
     * 4990000 USD gives "USD 4.99" and 5000000 gives "USD 5.0", since a double is concatenated. A
     * zero first phase, such as a free trial, falls back to the second phase's price.
     */
    private String getPriceWithCurrency(ProductDetails.SubscriptionOfferDetails offerDetails) {
        List<ProductDetails.PricingPhase> pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList();
        double price = pricingPhases.get(0).getPriceAmountMicros() / 1000000d;
        String currency = pricingPhases.get(0).getPriceCurrencyCode();
        if (price == 0 && pricingPhases.size() > 1) { // if the first (current price = 0) then use the second one
            price = pricingPhases.get(1).getPriceAmountMicros() / 1000000d; // use this as the current price
            // When the second phase is free too, an English message string is returned instead of
            // a price, and callers display it as text.
            if (price == 0) { // if it is also zero, then return the product is not available
                // fixme: make the sorry a proper dialog
                return "sorry the product is not available, please try again later";
            }
        }
        return currency + " " + price;
    }

    /**
     * True only if some offer in the list has the offer id "intro"; a null list or one without
     * such an offer gives false.
     */
    private boolean isOfferAvailable(List<ProductDetails.SubscriptionOfferDetails> offerDetails) {
        if (offerDetails == null) return false;
        // loop through the offers, if we found one available for intro return true, if not return false
        for (int i = 0; i < offerDetails.size(); i++) {
            if (offerDetails.get(i).getOfferId() != null
                    && offerDetails.get(i).getOfferId().equals("intro"))
                return true;
        }
        return false;
    }

    /**
     * Builds one Play SUBS product per server plan, keeps the plans in the same order, then
     * creates the billing client with this fragment as purchase listener and connects it. The
     * connection result arrives in onBillingSetupFinished.
     */
    private void setupPlans() {
        if (mSubscriptionPlansList == null || mSubscriptionPlansList.isEmpty()) {
            return;
        }

        productList = new ArrayList<>(mSubscriptionPlansList.size());
        plans = new ArrayList<>(mSubscriptionPlansList.size());
        for (ResultSubscriptionPlan mSubscriptionPlans : mSubscriptionPlansList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(mSubscriptionPlans.getBundle_id())
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
            plans.add(mSubscriptionPlans);
        }
        // set up the google billing client
        billingClient = BillingClient.newBuilder(requireContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // start the connection after initializing the billing client
        billingClient.startConnection(this);
    }

    /**
     * Buys the offer at offerIndex of the product's offer list, using that offer's token. The
     * purchase result arrives asynchronously in onPurchasesUpdated, not here.
     */
    private void buySubscriptionFromGooglePlay(ProductDetails productDetails, int offerIndex) {
        if (getActivity() == null) return; // just to make sure
        // Retrieve a value for "offerToken" by calling queryProductDetailsAsync().
        String offerToken = productDetails.getSubscriptionOfferDetails().get(offerIndex).getOfferToken();
        // Set the parameters for the offer that will be presented
        // in the billing flow for creating a plan.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(productDetails)
                        // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                        // for a list of offers that are available to the user
                        .setOfferToken(offerToken)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        billingClient.launchBillingFlow(requireActivity(), billingFlowParams);
    }

    @Override
    public void onClick(View view) {
        // Anonymous users are sent to AccountActivity with type 0 and the continue flag. The login
        // result is handled by the launcher from setupActivityResult, which may then start the
        // purchase.
        if (view.getId() == R.id.subscribe_now) {
            if (LoginSharedPreferences.getInstance(getContext()).isAnonymous()) { // if anonymous open the account activity
                Intent intent = new Intent(getContext(), AccountActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("continue", true);
                startActivityForResultLogin.launch(intent);
            } else {
                logSubscriptionAttemptEvent();
                // start the subscription process
                startSubscriptionProcess();
            }
        }
    }

    /**
     * Chooses what to buy from mSelectedPlan. Monthly with an applied coupon buys offer 1 of the
     * first product, otherwise offer 0 of product 0; annual buys offer 0 of product 2; PROMO does
     * nothing. With no product details loaded, the tap is ignored.
     */
    private void startSubscriptionProcess() {
        if (productDetailsList != null && productDetailsList.size() > 0) {
            switch(mSelectedPlan) {
                case PROMO:
                    break;
                case MONTHLY_SUBSCRIPTION:
                    // The coupon branch also requires more than one product, otherwise it falls
                    // back to offer 0.
                    if (mCouponSuccess && productDetailsList.size() > 1) {
                        startSubscriptionProcess(productDetailsList.get(0), 1);
                    } else {
                        startSubscriptionProcess(productDetailsList.get(MONTHLY_SUBSCRIPTION), 0);
                    }
                    break;
                case ANNUAL_SUBSCRIPTION:
                    startSubscriptionProcess(productDetailsList.get(ANNUAL_SUBSCRIPTION), 0);
                    break;
            }
        }
    }

    /**
     * Indirection kept as a single entry point for purchasing from both the subscribe button and
     * the post-login path.
     */
    private void startSubscriptionProcess(ProductDetails productDetails, int offerIndex) {
        buySubscriptionFromGooglePlay(productDetails, offerIndex);
    }

    /**
     * Refreshes balance and payments from the server in the background, then posts a sticky
     * BalanceUpdatedEvent and closes with RESULT_OK. The isAdded check skips all of this if the
     * fragment was detached meanwhile.
     */
    private void checkSubscriptions() {
        // get balance, payments from server
        IxtaraWaitingDialog.show(getContext());
        mTaskRunner.executeAsync(() -> {
            StoreUtil.refreshBalanceAndPayments(getContext());
            return null;
        }, response -> {
            if (!isAdded()) return;
            IxtaraWaitingDialog.hide();
            // post sticky the updated balance
            EventBus.getDefault().postSticky(new BalanceUpdatedEvent());
            requireActivity().setResult(Activity.RESULT_OK);
            requireActivity().finish();
        });
    }

    /**
     * Handles the return from the login screen. After RESULT_OK it waits 2 s, then reads the
     * stored balance. With more than one subscription, it optionally saves the pending book and
     * closes; otherwise it logs an attempt and starts the purchase for the selected plan.
     */
    private void setupActivityResult() {
        startActivityForResultLogin = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ResultSubscription[] subscriptions = StoreSettingsManager.getInstance(getContext()).getBalance().subscriptions;
                                // The same "more than one subscription" test as in onCreateView
                                // decides whether the newly logged-in account already counts as
                                // subscribed.
                                if (subscriptions != null && subscriptions.length > 1) {
                                    // only in if the user clicked on subscribe from audiobook popup (to be saved later when he subscribe)
                                    if (mAudioBookFileId != -1 && mBookID != -1) {
                                        // save it only if it is not already in the database
                                        if (!DatabaseManager.getInstance(getContext()).isBookExist(mBookID))
                                            saveBook(mBookID);
                                    }
                                    if (getActivity() != null) {
                                        // post sticky balance updated
                                        EventBus.getDefault().postSticky(new BalanceUpdatedEvent());
                                        requireActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    }
                                } else {
                                    logSubscriptionAttemptEvent();
                                    startSubscriptionProcess();
                                }
                            }
                        }, 2000);
                    }
                });
    }

    /**
     * Saves the book to the user's library on the server with its own TaskRunner. A status of 500
     * posts BooksUpdatedEvent and reloads the user's books into the database; any other response,
     * including null, hides the waiting dialog.
     */
    private void saveBook(int bookId) {
        IxtaraWaitingDialog.show(getContext());
        new TaskRunner().executeAsync(() -> LoginServer.getInstance(getContext()).saveBook(bookId),
                response -> {
                    if (response != null && response.getStatus().getCode() == 500) {
                        // notify that the books were updated
                        EventBus.getDefault().post(new BooksUpdatedEvent());
                        // save books here
                        UserBooksUtil.getBooksAndUpdateDb(getContext(), false);
                    } else IxtaraWaitingDialog.hide(); // else hide the waiting dialog
                });
    }

    /**
     * Logs the subscribe attempt with the user id, the button origin and the applied coupon id, or
     * "-1" when no coupon succeeded.
     */
    private void logSubscriptionAttemptEvent() {
        if (getContext() == null) return;
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        bundle.putString("button_clicked", "prompt");
        bundle.putString("coupon_code", mCouponSuccess ? String.valueOf(mCouponId) : "-1");
        firebaseAnalytics.logEvent("Subscription_attempt", bundle);
    }

    /**
     * Logs leaving the page through the close button, with the user id.
     */
    private void logSubscriptionExitEvent() {
        if (getContext() == null) return;
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        firebaseAnalytics.logEvent("exit_subscription_page", bundle);
    }

    /**
     * Logs a failed server status with its code and the API label passed by the caller.
     */
    private void logServerErrorEvent(String errorCode, String api) {
        if (getContext() == null) return;
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        bundle.putString("transaction_error_code", errorCode);
        bundle.putString("api", api);
        firebaseAnalytics.logEvent("server_response_error", bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the Play Billing connection when the fragment is destroyed; billingClient is null
        // when setupPlans had no plans.
        if (billingClient != null) billingClient.endConnection();
    }

    /**
     * Both ids are stored for the post-login path in setupActivityResult, where the book is saved
     * only if neither is -1.
     */
    public void setBook(int audioBookFileId, int bookID) {
        mAudioBookFileId = audioBookFileId;
        mBookID = bookID;
    }
}
