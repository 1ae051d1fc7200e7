/*
 * Sells subscriptions through Google Play Billing. It loads the plan list, queries a matching SUBS
 * product for each plan, shows the monthly and annual prices, and lets the user apply an
 * introductory coupon before launching the purchase flow. A completed purchase comes back through
 * onPurchasesUpdated and goes to talkToTheServer, which registers it with the subscription server.
 * On success the returned balance is stored and the book passed to setIds is opened. On failure
 * the purchase is kept as pending, or the user is offered to move an existing subscription.
 * productDetailsList is filled asynchronously, and coupon checks and purchases need it, together
 * with mSelectedPlan and mCouponSuccess/mCouponId.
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
import co.ixtara.app.database.data.Book;
import co.ixtara.app.dialogfragment.AccountIsSubscribedDialog;
import co.ixtara.app.events.BalanceUpdatedEvent;
import co.ixtara.app.events.BooksUpdatedEvent;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.OpenBookManager;
import co.ixtara.app.helpers.SubscriptionPlansHelper;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.ServerResponse;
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
 * The fragment is the billing client's purchase listener and its connection listener, and it
 * handles clicks on the subscribe button.
 */
public class SubscriptionFragment extends Fragment implements PurchasesUpdatedListener,
        BillingClientStateListener, View.OnClickListener {
    private static final String TAG = "SubscriptionFragment";
    /**
     * Reason keys passed to couponFailed, which switches on them to pick the error message.
     */
    public static final String INCORRECT_COUPON = "incorrect coupon";
    public static final String OFFER_UNAVAILABLE = "offer unavailable";

    private TextView mMonthlyTitleTv, mBottomTextTv, mMonthlyPromoText, mMonthlyPromoTextRegular, mAnnualPromoTextRegular;
    private ProgressBar mProgressbar, mAnnualProgressbar, mCouponProgress;
    private View mMonthlyBundleViewFrame, mMonthlyBundleView;
    private RadioButton mMonthlyRadioButton, mAnnualRadioButton;
    private TextView mAnnualTitleTv, mAnnualPromoText;
    private ImageView mDeleteCoupon;
    private View mAnnualBundleViewFrame, mAnnualBundleView;
    /**
     * Stays null when setupPlans returns early on an empty plan list, which is why onDestroy
     * checks it before ending the connection.
     */
    private BillingClient billingClient;
    /**
     * Filled by the product details query callback. The code reads index 0 as the monthly product
     * and index 1 as the annual product. It stays null until billing setup and the query both
     * succeed, and until then applying a coupon or subscribing cannot proceed.
     */
    private List<ProductDetails> productDetailsList;
    /**
     * Period labels for the bottom price text, indexed by the plan constants below.
     */
    private final String[] INTERNALS = new String[]{"شهرياً", "", "سنوياً"};
    /**
     * These constants also index productDetailsList and plans, so their values must match the
     * order of the plan list.
     */
    private static final int MONTHLY_SUBSCRIPTION = 0, ANNUAL_SUBSCRIPTION = 1;
    /**
     * Read only once, in onCreateView, so setShowEndSampleFlag has to be called before the view is
     * created.
     */
    private boolean mShowEndSampleFlag;
    private TextView mErrorMsg;
    private TextView mApplyCoupon;
    private EditText mCouponEt;
    /**
     * Toggled by the coupon text watcher. It gates both the apply button and the enter key, so a
     * blank coupon is never sent.
     */
    private boolean mApplyEnabled = false;
    /**
     * Set to true only after the server accepts the coupon and the monthly product has an "intro"
     * offer. It decides both the offer index bought and the coupon id sent to the server.
     */
    private boolean mCouponSuccess = false;

    /**
     * Both set from queryPurchasesAsync during billing setup. They are used when Play reports
     * ITEM_ALREADY_OWNED, and by moveSubscription.
     */
    private boolean isGoogleAccountSubscribed;
    private Purchase mExistedPurchase;
    /**
     * Built together in setupPlans in the same order as mSubscriptionPlansList, so plans.get(i)
     * supplies the promotion text for the i-th product.
     */
    private ArrayList<QueryProductDetailsParams.Product> productList;
    private ArrayList<ResultSubscriptionPlan> plans;
    private ArrayList<ResultSubscriptionPlan> mSubscriptionPlansList;

    /**
     * -1 means no book was given. setIds overwrites both values.
     */
    private int mFileId = -1;
    private int mBookID = -1;
    /**
     * Shared by the server calls and the balance refresh.
     */
    private final TaskRunner mTaskRunner = new TaskRunner();
    private int mSelectedPlan = MONTHLY_SUBSCRIPTION;
    /**
     * Only meaningful while mCouponSuccess is true. Otherwise -1 is sent and logged instead.
     */
    private int mCouponId;
    private ActivityResultLauncher<Intent> startActivityForResultLogin;
    /**
     * Returns this so it can be chained when the fragment is created.
     */
    public SubscriptionFragment setShowEndSampleFlag(boolean showEndSampleFlag) {
        mShowEndSampleFlag = showEndSampleFlag;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);

        // A stored balance with more than one subscription entry finishes the host activity at
        // once. The view is still inflated and returned.
        if (StoreSettingsManager.getInstance(getContext()).getBalance().subscriptions != null
                && StoreSettingsManager.getInstance(getContext()).getBalance().subscriptions.length > 1) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
        mMonthlyTitleTv = view.findViewById(R.id.monthly_title);
        mBottomTextTv = view.findViewById(R.id.bottom_text);
        mMonthlyPromoText = view.findViewById(R.id.monthly_promotion_text);
        mMonthlyPromoTextRegular = view.findViewById(R.id.monthly_promotion_text_regular);
        mProgressbar = view.findViewById(R.id.progress_bar);
        mMonthlyBundleViewFrame = view.findViewById(R.id.monthly_bundle_view_frame);
        mMonthlyBundleView = view.findViewById(R.id.monthly_bundle_view);
        mMonthlyRadioButton = view.findViewById(R.id.monthly_radioButton);
        mAnnualTitleTv = view.findViewById(R.id.annual_title);
        mAnnualPromoText = view.findViewById(R.id.annual_promotion_text);
        mAnnualPromoTextRegular = view.findViewById(R.id.annual_promotion_text_regular);
        mAnnualProgressbar = view.findViewById(R.id.annual_progress_bar);
        mAnnualBundleViewFrame = view.findViewById(R.id.annual_bundle_view_frame);
        mAnnualBundleView = view.findViewById(R.id.annual_bundle_view);
        mAnnualRadioButton = view.findViewById(R.id.annual_radioButton);
        TextView mEndSampleTv = view.findViewById(R.id.end_sample_tv);
        mEndSampleTv.setVisibility(mShowEndSampleFlag ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.subscription_page_title).setVisibility(View.VISIBLE);
        // The struck-through regular texts appear next to the promotion once a coupon succeeds.
        mMonthlyPromoTextRegular.setPaintFlags(mMonthlyPromoTextRegular.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        mAnnualPromoTextRegular.setPaintFlags(mAnnualPromoTextRegular.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // registerForActivityResult must run before the fragment reaches STARTED, so the launcher
        // is registered during view creation.
        setupActivityResult();
        mSubscriptionPlansList = SubscriptionPlansHelper.getInstance(requireContext().getApplicationContext()).getSubscriptionPlansList();
        // Only starts the billing connection. Prices and listeners are filled in later by setUI,
        // once the product query returns.
        setupPlans();

        view.findViewById(R.id.subscribe_now).setOnClickListener(this);

        view.findViewById(R.id.close_button).setOnClickListener(v -> {
            logSubscriptionExitEvent();
            requireActivity().finish();
        });

        mCouponEt = view.findViewById(R.id.coupon_et);
        // AllCaps upper-cases the input first. The second filter then rejects any inserted chunk
        // that contains whitespace: returning "" drops the whole chunk, so pasting "ab c" inserts
        // nothing, while null keeps the input as it is.
        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new InputFilter.AllCaps();
        filterArray[1] = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };
        mCouponEt.setFilters(filterArray);

        ScrollView scrollView = view.findViewById(R.id.scrollView);

        // After 200 ms the scroll view scrolls by the distance still left to its end: last child
        // bottom + bottom padding − (scrollY + height). This keeps the coupon field visible above
        // the keyboard. Returning false lets the touch still focus the field.
        mCouponEt.setOnTouchListener((v, event) -> {
            scrollView.postDelayed(
                    () -> scrollView.smoothScrollBy(0, scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom()
                            + scrollView.getPaddingBottom() - (scrollView.getScrollY() + scrollView.getHeight())),
                    200);
            return false;
        });

        mErrorMsg = view.findViewById(R.id.error_msg);
        mApplyCoupon = view.findViewById(R.id.apply_coupon);
        mDeleteCoupon = view.findViewById(R.id.delete_coupon);
        mCouponProgress = view.findViewById(R.id.coupon_progress);

        // The spinner is hidden again in applyCoupon's callback once the server answers.
        mApplyCoupon.setOnClickListener(v -> {
            if (!mApplyEnabled) {
                return;
            }
            mCouponProgress.setVisibility(View.VISIBLE);
            applyCoupon(mCouponEt.getText().toString().trim());
        });

        // Only the key-down of ENTER applies the coupon, so the matching key-up does not send it a
        // second time.
        mCouponEt.setOnKeyListener((v, keyCode, event) -> {
            if (!mApplyEnabled) {
                return true;
            }
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                applyCoupon(mCouponEt.getText().toString());
            }
            return true;
        });

        mDeleteCoupon.setOnClickListener(v -> deleteCoupon());

        mCouponEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty, which greys out apply and disables it.
                if (s.toString().trim().length() == 0) {
                    mApplyCoupon.setTextColor(ContextCompat.getColor(requireContext(), R.color.med_grey));
                    mApplyEnabled = false;

                } else {
                    mApplyCoupon.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_));
                    mApplyEnabled = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    /**
     * Puts the coupon area back to its default state: grey underline, empty field, apply button
     * shown, check icon removed, default promotion text, and the field editable again. Clearing
     * mCouponSuccess makes the next monthly purchase use offer index 0 and send coupon id -1.
     */
    private void deleteCoupon() {

        mCouponEt.getBackground().mutate().setColorFilter(ContextCompat.getColor(requireContext(), R.color.med_grey), PorterDuff.Mode.SRC_ATOP);
        mCouponEt.getText().clear();
        mDeleteCoupon.setVisibility(View.GONE);
        mApplyCoupon.setVisibility(View.VISIBLE);
        mErrorMsg.setVisibility(View.GONE);
        mCouponEt.getText().clear();
        mCouponEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mMonthlyPromoText.setText("7 أيام مجانية");
        mMonthlyPromoTextRegular.setVisibility(View.INVISIBLE);
        mCouponEt.setFocusable(true);
        mCouponEt.setFocusableInTouchMode(true);
        mCouponSuccess = false;

    }

    /**
     * Validates the coupon on a background task and handles the answer in the callback. A null
     * response gives a generic error toast. A non-zero status means an incorrect coupon. A coupon
     * the server accepts still fails when the monthly product has no "intro" offer. Only when both
     * checks pass is the offer id stored.
     */
    private void applyCoupon(String coupon) {
        mTaskRunner.executeAsync(() -> StoreServer.getInstance(getContext()).validateIntroductoryCoupon(coupon), response -> {
            // The fragment may have been detached while the request ran, and the view calls below
            // need it attached.
            if (!isAdded()) {
                return;
            }

            mCouponProgress.setVisibility(View.GONE);

            if (response == null) {
                Util.showToast(getContext(), requireContext().getString(R.string.error));
                return;
            }
            if (response.getStatus().getCode() != 0) {
                mCouponSuccess = false;
                couponFailed(INCORRECT_COUPON);
                return;
            }

            // Reads productDetailsList, which is filled by the billing query, and checks the
            // offers of the monthly product at index 0.
            if (!isOfferAvailable(productDetailsList.get(0).getSubscriptionOfferDetails())) {
                mCouponSuccess = false;
                couponFailed(OFFER_UNAVAILABLE);
                return;
            }
            // The first result is cast as the introductory offer; its id is later sent with the
            // purchase.
            mCouponId = ((ResultIntroductoryOffer) response.getResults().get(0)).getId();
            mCouponSuccess = true;
            couponSuccess();
        });

        // This runs right after the request is queued, so the keyboard is hidden before the server
        // answers.
        mCouponEt.setFocusable(true);
        // Hide the soft keyboard
        View view = requireActivity().getWindow().getDecorView().getRootView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Clears the field, shows the brand-coloured underline and the error message, and shows the
     * apply button again. Both reasons also reset the monthly promotion to its default text. Any
     * other msg leaves the previous error text in place.
     */
    private void couponFailed(String msg) {
        mErrorMsg.setVisibility(View.VISIBLE);
        mCouponEt.getText().clear();
        mCouponEt.getBackground().mutate().setColorFilter(ContextCompat.getColor(requireContext(), R.color.brand), PorterDuff.Mode.SRC_ATOP);
        mDeleteCoupon.setVisibility(View.GONE);
        mCouponEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mApplyCoupon.setVisibility(View.VISIBLE);

        switch (msg) {
            case INCORRECT_COUPON:
                mMonthlyPromoText.setText("7 أيام مجانية");
                mErrorMsg.setText("نأسف، رمز الكوبون غير موجود أو انتهت صلاحيته !");
                break;
            case OFFER_UNAVAILABLE:
                mMonthlyPromoText.setText("7 أيام مجانية");
                mErrorMsg.setText("هذا العرض متاح فقط للاشتراك في المرة الأولى");
                break;

        }
    }

    /**
     * Marks the coupon as accepted: green underline and check icon, delete shown, apply hidden.
     * The field is locked (not focusable or clickable) until deleteCoupon makes it focusable
     * again. The coupon promotion then becomes the main text, and the default text is shown struck
     * through.
     */
    private void couponSuccess() {
        mErrorMsg.setVisibility(View.GONE);
        mDeleteCoupon.setVisibility(View.VISIBLE);
        mCouponEt.getBackground().mutate().setColorFilter(ContextCompat.getColor(requireContext(), R.color.check_green), PorterDuff.Mode.SRC_ATOP);
        mCouponEt.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                ContextCompat.getDrawable(requireContext(), R.drawable.green_check),
                null);
        mDeleteCoupon.setVisibility(View.VISIBLE);
        mApplyCoupon.setVisibility(View.GONE);
        mCouponEt.setFocusable(false);
        mCouponEt.setClickable(false);
        mMonthlyPromoText.setText("3 أشهر بسعر شهر");
        mMonthlyPromoTextRegular.setText("7 أيام مجانية");
        mMonthlyPromoTextRegular.setVisibility(View.VISIBLE);
    }

    /**
     * Shown from serverError when the subscription server answers with status 101. It offers
     * either moving the subscription or logging out.
     */
    private void showMoveSubscriptionDialog() {
        AccountIsSubscribedDialog dialog = new AccountIsSubscribedDialog();
        dialog.setOnMoveAccountClickListener(this::moveSubscription);
        dialog.setOnLogoutButtonClicked(this::showLogoutDialog);
        dialog.show(requireActivity().getSupportFragmentManager(), "AccountIsSubscribedDialog");
    }

    /**
     * Sends the token and first product id of mExistedPurchase, the purchase found by
     * queryPurchasesAsync. On success checkSubscriptions refreshes the balance and closes the
     * page. On error status the code is logged with the api name "move-android".
     */
    private void moveSubscription() {
        mTaskRunner.executeAsync(() -> SubscriptionServer.getInstance(getContext())
                .moveSubscription(mExistedPurchase.getPurchaseToken(), mExistedPurchase.getProducts().get(0)), response -> {
            if (getContext() == null) {
                return;
            }

            if (response == null) {
                Toast.makeText(getContext(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();

            } else if (response.getStatus().getCode() != 0) {
                logServerErrorEvent(String.valueOf(response.getStatus().getCode()), "move-android");
                Toast.makeText(getContext(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.operation_done_successfuly), Toast.LENGTH_SHORT).show();
                checkSubscriptions();

            }
        });
    }


    /**
     * The positive button runs the logout; the negative button only dismisses the dialog.
     */
    private void showLogoutDialog() {
        DialogInterface.OnClickListener l = (di, i) -> preformLogout();
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(R.string.logout_dialog_title)
                .setMessage(R.string.logout_dialog_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.logout, l)
                .show();
    }

    /**
     * The preferences helper and login helper are fetched on the calling thread before the async
     * work starts. Server logout and local logout run in the task. The delayed step then registers
     * an anonymous user and replaces this activity with the account screen, using type 3.
     */
    private void preformLogout() {
        LoginSharedPreferences helper = LoginSharedPreferences.getInstance(getContext());
        LoginHelper loginHelper = LoginHelper.getInstance(getActivity());

        IxtaraWaitingDialog.show(getActivity());

        // The follow-up below runs 3 s after this task has finished.
        mTaskRunner.executeAsync(() -> {
            LoginServer.getInstance(getContext()).logout();
            helper.logout(getActivity());
            return null;
        }, v -> {
            new Handler().postDelayed(() -> {
                IxtaraWaitingDialog.hide();
                loginHelper.registerAnonymousUser();
                Util.showToast(getActivity(), getString(R.string.logout_success));
                Intent intent = new Intent(getActivity(), AccountActivity.class);
                intent.putExtra("type", 3);
                requireActivity().finish();
                startActivity(intent);
            }, 3000);
        });
    }

    /**
     * Registers a purchase with the subscription server. With a purchase, its fields are used,
     * plus the coupon id if the coupon succeeded. With null, it resends the pending subscription
     * stored by serverError, with coupon -1, and returns silently if none is stored or its token
     * is empty.
     */
    private void talkToTheServer(@Nullable Purchase purchase) {
        IxtaraWaitingDialog.show(getContext());

        String purchaseTime;
        String purchaseToken;
        String productId;
        String orderId;
        int couponId = -1;
        String accessToken = LoginSharedPreferences.getInstance(getContext()).getUserAccessToken();

        if (purchase == null) {
            // On the pending path the waiting dialog is hidden at once, so the resend runs without
            // it.
            IxtaraWaitingDialog.hide();

            LoginSharedPreferences.PendingPurchase pendingPurchase = LoginSharedPreferences.getInstance(getContext()).getPendingSubscription();
            if (pendingPurchase == null) {
                return;
            }
            if (pendingPurchase.getPurchaseToken().isEmpty()) {
                return;
            }
            purchaseTime = pendingPurchase.getPurchaseTime();
            purchaseToken = pendingPurchase.getPurchaseToken();
            productId = pendingPurchase.getProduct();
            orderId = pendingPurchase.getOrderId();

        } else {
            purchaseTime = String.valueOf(purchase.getPurchaseTime());
            purchaseToken = purchase.getPurchaseToken();
            productId = purchase.getProducts().get(0);
            orderId = purchase.getOrderId();
            couponId = mCouponSuccess ? mCouponId : -1;
        }

        // Lambdas can only capture effectively final locals, and the fields above are assigned in
        // branches.
        String finalPurchaseTime = purchaseTime;
        String finalPurchaseToken = purchaseToken;
        String finalProductId = productId;
        int finalCouponId = couponId;

        String finalOrderId = orderId;

        mTaskRunner.executeAsync(() -> SubscriptionServer.getInstance(getContext())
                .subscribe(finalPurchaseTime, finalPurchaseToken, finalProductId, accessToken, finalCouponId), response -> {
            if (!isAdded()) {
                return;
            }

            IxtaraWaitingDialog.hide();

            // Success requires status 0 and a non-empty result list whose first item is a
            // ResultBalance. Everything else, including a null response, goes to serverError.
            if (response != null && response.getStatus().getCode() == 0 && response.getResults() != null
                    && !response.getResults().isEmpty() && response.getResults().get(0) instanceof ResultBalance) {
                subscriptionServerSuccess(finalPurchaseTime, finalOrderId, accessToken, response);
            } else {
                serverError(purchase, finalPurchaseTime, finalOrderId, accessToken, response);
            }
        });

    }
    
    /**
     * Stores the new balance before posting the sticky BalanceUpdatedEvent, so subscribers that
     * register later still get the event and read the updated balance. It then sets the
     * review-dialog flag and opens the book.
     */
    private void subscriptionServerSuccess(String finalPurchaseTime, String orderId, String finalAccessToken, ServerResponse response) {
        StoreSettingsManager.getInstance(requireContext().getApplicationContext()).setBalance((ResultBalance) response.getResults().get(0));
        logSubscriptionServerSuccessEvent(orderId, finalPurchaseTime, finalAccessToken);
        LoginSharedPreferences.getInstance(getContext()).setOpenReviewDialog(true);
        EventBus.getDefault().postSticky(new BalanceUpdatedEvent());

        openFullBook();
    }

    /**
     * A book id of -1 means there is no book to open (setIds was not called). A book not yet on
     * the device goes through saveBook, which finishes the activity itself.
     */
    private void openFullBook() {
        // In this case the activity is not finished, so the page stays open after a successful
        // subscription.
        if (mBookID == -1) {
            return;
        }
        DatabaseManager databaseManager = DatabaseManager.getInstance(getContext());
        if (!databaseManager.isBookExist(mBookID)) {
            saveBook(mBookID);
        } else {
            // A book already on the device is reopened, and the activity closes with RESULT_OK
            // even if getBook returns null.
            Book book = databaseManager.getBook(mBookID);
            if (book != null) {
                Util.showToast(getContext(), "تم تحميل الكتاب كاملا، الرجاء فتح الكتاب مرة مرة أخرى");
                OpenBookManager.getsInstance().openBook(getContext(), null, book);
            }
            requireActivity().setResult(Activity.RESULT_OK);
            requireActivity().finish();
        }
    }


    /**
     * Logs the failure with its code and message, or with "serverResponseNull". Status 101 opens
     * the move dialog and skips both the toast and the pending save. Otherwise a non-null purchase
     * is saved as pending, so a later ITEM_ALREADY_OWNED can resend it through
     * talkToTheServer(null).
     */
    private void serverError(@Nullable Purchase purchase, String finalPurchaseTime, String finalOrderId, String finalAccessToken, ServerResponse response) {
        if (response == null) {
            logSubscriptionFailedServer(finalOrderId, finalPurchaseTime, finalAccessToken, "", "serverResponseNull");
        } else {
            logSubscriptionFailedServer(finalOrderId, finalPurchaseTime, finalAccessToken,
                    String.valueOf(response.getStatus().getCode()),
                    response.getStatus().getMsg());
            if (response.getStatus().getCode() == 101) {
                showMoveSubscriptionDialog();
                return;
            }
        }
        Util.showToast(getContext(), requireContext().getString(R.string.error));
        if (purchase != null) {
            LoginSharedPreferences.getInstance(getContext()).setPendingSubscription(purchase);
        }
    }

    /**
     * Only a successful setup starts the two queries. On any other result the progress bars stay
     * visible and productDetailsList stays null, so the subscribe button does nothing.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult1, list) -> {
                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    productDetailsList = list;
                    // setUI touches views, so it is posted to the UI thread. Any exception it
                    // throws is printed and swallowed.
                    requireActivity().runOnUiThread(() -> {
                        try {
                            setUI(list);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            });
            QueryPurchasesParams q = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            // Only the first owned subscription is kept. An empty list leaves
            // isGoogleAccountSubscribed false.
            billingClient.queryPurchasesAsync(q, (billingResult12, list) -> {
                if (list.size() > 0) {
                    isGoogleAccountSubscribed = true;
                    mExistedPurchase = list.get(0);
                }
            });
        }
    }

    /**
     * Hides the spinners and fills the monthly card from product 0's first offer and plans.get(0).
     * It then selects the monthly plan as the default. With only one product, the annual card is
     * hidden and none of its listeners are set.
     */
    private void setUI(List<ProductDetails> list) {
        mProgressbar.setVisibility(View.GONE);
        mAnnualProgressbar.setVisibility(View.GONE);

        String monthlyPrice = getPriceWithCurrency(list.get(0).getSubscriptionOfferDetails().get(0));
        mMonthlyTitleTv.setText(monthlyPrice);
        mMonthlyPromoText.setText(plans.get(0).getPromotionText());
        selectMonthlyBundle(list.get(0).getSubscriptionOfferDetails().get(0));
        mMonthlyBundleViewFrame.setOnClickListener(view -> selectMonthlyBundle(list.get(0).getSubscriptionOfferDetails().get(0)));
        // selectMonthlyBundle checks this radio button, and CompoundButton calls the listener only
        // when the state changes, so the call does not repeat itself.
        mMonthlyRadioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                selectMonthlyBundle(list.get(0).getSubscriptionOfferDetails().get(0));
            }
        });

        // show this view only if there's an annual plan
        if (list.size() == 1) {
            mAnnualBundleViewFrame.setVisibility(View.GONE);
            return;
        }
        String annualPrice = getPriceWithCurrency(list.get(1).getSubscriptionOfferDetails().get(0));
        mAnnualTitleTv.setText(annualPrice);
        mAnnualPromoText.setText(plans.get(1).getPromotionText());
        mAnnualBundleViewFrame.setOnClickListener(view -> selectAnnualBundle(list.get(1).getSubscriptionOfferDetails().get(0)));
        mAnnualRadioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                selectAnnualBundle(list.get(1).getSubscriptionOfferDetails().get(0));
            }
        });

    }

    /**
     * Returns early when detached, since it loads an animation and reads resources. It highlights
     * the monthly card and records mSelectedPlan for startSubscriptionProcess. The bottom text is
     * built from the offer price, the period label and the cancellation string, for example "USD
     * 4.99" in slot {0}.
     */
    public void selectMonthlyBundle(ProductDetails.SubscriptionOfferDetails offerDetails) {
        if (getContext() == null) {
            return;
        }
        Animation oneTimeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enlarge);
        mMonthlyBundleViewFrame.setBackgroundResource(R.drawable.rounded_corners_brand_boarder);
        mMonthlyBundleView.startAnimation(oneTimeAnimation);
        mAnnualBundleViewFrame.setBackgroundResource(R.drawable.light_gray_boarder);
        mAnnualBundleView.clearAnimation();
        mMonthlyRadioButton.setChecked(true);
        mAnnualRadioButton.setChecked(false);
        mSelectedPlan = MONTHLY_SUBSCRIPTION;
        mBottomTextTv.setText(MessageFormat.format(" بسعر {0} {1}. {2}", getPriceWithCurrency(offerDetails), INTERNALS[MONTHLY_SUBSCRIPTION],
                getResources().getString(R.string.flixable_cancelation)));
    }

    /**
     * Same as selectMonthlyBundle for the annual card, but without the detached check.
     */
    public void selectAnnualBundle(ProductDetails.SubscriptionOfferDetails offerDetails) {
        Animation oneTimeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enlarge);
        mAnnualBundleViewFrame.setBackgroundResource(R.drawable.rounded_corners_brand_boarder);
        mAnnualBundleView.startAnimation(oneTimeAnimation);
        mMonthlyBundleViewFrame.setBackgroundResource(R.drawable.light_gray_boarder);
        mMonthlyBundleView.clearAnimation();
        mMonthlyRadioButton.setChecked(false);
        mAnnualRadioButton.setChecked(true);
        mSelectedPlan = ANNUAL_SUBSCRIPTION;
        mBottomTextTv.setText(MessageFormat.format(" بسعر {0} {1}. {2}", getPriceWithCurrency(offerDetails), INTERNALS[ANNUAL_SUBSCRIPTION],
                getResources().getString(R.string.flixable_cancelation)));
    }

    /**
     * Converts micros to units: 4990000 → 4.99 → "USD 4.99". When the first phase is free and
     * another phase follows, as with phases [0, 5000000], the second phase gives "USD 5.0", while
     * the currency still comes from the first phase. If both phases are 0, the fixed message is
     * returned in place of a price.
     */
    private String getPriceWithCurrency(ProductDetails.SubscriptionOfferDetails offer) {
        List<ProductDetails.PricingPhase> pricingPhases = offer.getPricingPhases().getPricingPhaseList();
        double price = ((double) pricingPhases.get(0).getPriceAmountMicros()) / 1000000;
        String currency = pricingPhases.get(0).getPriceCurrencyCode();

        if (price == 0 && pricingPhases.size() > 1) {
            price = ((double) pricingPhases.get(1).getPriceAmountMicros()) / 1000000;
            if (price == 0) {
                return "sorry the product is not available, please try again later";
            }
        }
        return currency + " " + price;
    }

    // true if one of the offers is the introductory ("intro") offer
    private boolean isOfferAvailable(List<ProductDetails.SubscriptionOfferDetails> offers) {
        if (offers == null) {
            return false;
        }
        for (int i = 0; i < offers.size(); i++) {
            // The offer id can be null for a base plan, so it is checked before the comparison.
            if (offers.get(i).getOfferId() != null && offers.get(i).getOfferId().equals("intro")) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null or empty plan list returns before the billing client is built. Each plan becomes one
     * SUBS product keyed by its bundle id, added in the same order to productList and plans.
     * Building the client requires enablePendingPurchases. startConnection later calls
     * onBillingSetupFinished.
     */
    private void setupPlans() {
        if (mSubscriptionPlansList == null || mSubscriptionPlansList.isEmpty()) {
            return;
        }
        productList = new ArrayList<>(mSubscriptionPlansList.size());
        plans = new ArrayList<>(mSubscriptionPlansList.size());

        for (ResultSubscriptionPlan plan : mSubscriptionPlansList) {

            QueryProductDetailsParams.Product productsParams = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(plan.getBundle_id())
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            productList.add(productsParams);
            plans.add(plan);
        }

        billingClient = BillingClient.newBuilder(requireContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(this);
    }

    /**
     * Picks the offer token by index, falling back to the previous offer when the product has
     * fewer offers. For example, index 1 on a product with a single offer uses offer 0. The
     * billing result arrives in onPurchasesUpdated.
     */
    private void buySubscriptionFromGooglePlay(ProductDetails productDetails, int offerIndex) {
        if (getActivity() == null) {
            return;
        }
        List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
        String offerToken;
        if (offerDetails.size() > offerIndex)
            offerToken = offerDetails.get(offerIndex).getOfferToken();
        else
            offerToken = offerDetails.get(offerIndex - 1).getOfferToken();

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

        BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build();

        productDetailsParamsList.add(productDetailsParams);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        billingClient.launchBillingFlow(requireActivity(), billingFlowParams);
    }

    /**
     * OK with purchases sends each one to handlePurchase, and user cancellation is only logged.
     * ITEM_ALREADY_OWNED resends the owned purchase found at setup, or else the stored pending
     * one, and is also logged as "error 101". Other codes are logged with their debug message.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            logSubscriptionFailedGoogle("user canceled");

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (isGoogleAccountSubscribed) {
                talkToTheServer(mExistedPurchase);
            } else {
                talkToTheServer(null);
            }

            logSubscriptionFailedGoogle("error 101");

        } else {
            // Handle any other error codes.
            logSubscriptionFailedGoogle(billingResult.getDebugMessage());
        }
    }

    /**
     * Only PURCHASED purchases reach the server. Any other state is only logged, with the numeric
     * state.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            logSubscriptionCompleteGoogle(purchase);
            talkToTheServer(purchase);

        } else {
            logSubscriptionFailedGoogle("purchase state = " + purchase.getPurchaseState());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    /**
     * Anonymous users are first sent to the account screen with "continue" set. Its result goes to
     * the launcher set up in setupActivityResult, which may then start the purchase.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.subscribe_now) {
            if (LoginSharedPreferences.getInstance(getContext()).isAnonymous()) {
                Intent accountIntent = new Intent(getContext(), AccountActivity.class);
                accountIntent.putExtra("type", 0);
                accountIntent.putExtra("continue", true);
                startActivityForResultLogin.launch(accountIntent);
            } else {
                logSubscriptionAttemptEvent();
                startSubscriptionProcess();
            }
        }
    }

    /**
     * Does nothing until the product details have loaded. For monthly with a coupon and at least
     * two products, the call is buy(product 0, offer 1). Monthly without a coupon buys offer 0,
     * and annual buys product 1, offer 0.
     */
    private void startSubscriptionProcess() {
        if (productDetailsList == null || productDetailsList.size() <= 0) {
            return;
        }

        if (mSelectedPlan == MONTHLY_SUBSCRIPTION) {
            if (mCouponSuccess && productDetailsList.size() > 1) {
                startSubscriptionProcess(productDetailsList.get(0), 1);
            } else {
                startSubscriptionProcess(productDetailsList.get(0), 0);
            }
        } else if (mSelectedPlan == ANNUAL_SUBSCRIPTION) {
            startSubscriptionProcess(productDetailsList.get(1), 0);
        }
    }

    private void startSubscriptionProcess(ProductDetails details, int selectedTab) {
        buySubscriptionFromGooglePlay(details, selectedTab);
    }

    /**
     * Refreshes balance and payments on a background task, then posts the sticky balance event and
     * closes the page with RESULT_OK. The isAdded check skips all of this if the fragment left
     * while the refresh ran.
     */
    private void checkSubscriptions() {
        IxtaraWaitingDialog.show(getContext());
        mTaskRunner.executeAsync(() -> {
            StoreUtil.refreshBalanceAndPayments(getContext());
            return null;
        }, result -> {
            if (!isAdded()) {
                return;
            }
            IxtaraWaitingDialog.hide();
            EventBus.getDefault().postSticky(new BalanceUpdatedEvent());
            requireActivity().setResult(Activity.RESULT_OK);
            requireActivity().finish();
        });
    }

    /**
     * Must be called before a purchase or login completes, because openFullBook and the login
     * result read these ids. Both default to -1.
     */
    public void setIds(int fileId, int bookID) {
        mFileId = fileId;
        mBookID = bookID;
    }


    /**
     * Only a RESULT_OK from the account screen is handled. After 2 s the stored balance is checked
     * with the same subscription-count test as onCreateView. If it passes, the page finishes,
     * first saving or opening the book when both ids are set. Otherwise the purchase starts as if
     * subscribe had been tapped.
     */
    private void setupActivityResult() {
        startActivityForResultLogin = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {

                    if (result.getResultCode() == Activity.RESULT_OK) {
                        new Handler().postDelayed(() -> {
                            ResultSubscription[] subscriptions = StoreSettingsManager.getInstance(getContext()).getBalance().subscriptions;
                            if (subscriptions != null && subscriptions.length > 1) {
                                DatabaseManager databaseManager = DatabaseManager.getInstance(getContext());
                                if (mFileId != -1 && mBookID != -1) {
                                    if (!databaseManager.isBookExist(mBookID)) {
                                        saveBook(mBookID);
                                    } else {
                                        Book book = databaseManager.getBook(mBookID);
                                        OpenBookManager.getsInstance().openBook(getContext(), null, book);
                                    }
                                }

                                getActivity().finish();
                            } else {
                                logSubscriptionAttemptEvent();
                                startSubscriptionProcess();
                            }
                        }, 2000);
                    }
                });
    }

    /**
     * The parameter shadows the field of the same name. A status of 500 is the case that reloads
     * the user's books and opens the book. Any other outcome, including null, only hides the
     * waiting dialog and leaves the page open.
     */
    private void saveBook(int mBookID) {
        new TaskRunner().executeAsync(() -> LoginServer.getInstance(getContext()).saveBook(mBookID), serverResponse -> {
            if (serverResponse != null && serverResponse.getStatus().getCode() == 500) {
                loadUserBooks();
                EventBus.getDefault().post(new BooksUpdatedEvent());
            } else {
                IxtaraWaitingDialog.hide();
            }
        });
    }

    /**
     * Updates the local book database on a background task, then looks the book up by the mBookID
     * field. The page closes with RESULT_OK whether or not the book is found.
     */
    private void loadUserBooks() {
        if (!isAdded()) {
            return;
        }
        mTaskRunner.executeAsync(() -> UserBooksUtil.getBooksAndUpdateDb(getContext(), false), books -> {
            Book book = DatabaseManager.getInstance(getContext()).getBook(mBookID);
            if (book != null) {
                OpenBookManager.getsInstance().openBook(getContext(), null, book);
            }
            requireActivity().setResult(Activity.RESULT_OK);
            requireActivity().finish();
        });
    }

    /**
     * The coupon_code value is the validated coupon id, or "-1" when no coupon is in effect.
     */
    private void logSubscriptionAttemptEvent() {
        if (getContext() == null) {
            return;
        }

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        bundle.putString("button_clicked", "pop-up");
        bundle.putString("coupon_code", mCouponSuccess ? String.valueOf(mCouponId) : "-1");
        analytics.logEvent("Subscription_attempt", bundle);
    }

    private void logSubscriptionCompleteGoogle(Purchase purchase) {
        if (getContext() == null) {
            return;
        }

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        bundle.putString("transaction_id", String.valueOf(purchase.getOrderId()));
        bundle.putString("purchase_date", String.valueOf(purchase.getPurchaseTime()));
        analytics.logEvent("Subscription_complete_google", bundle);
    }

    private void logSubscriptionFailedGoogle(String reason) {
        if (getContext() == null) {
            return;
        }

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        bundle.putString("subscription_error_ggl", reason);
        analytics.logEvent("Subscription_failed_google", bundle);
    }

    /**
     * The error code and message come from serverError, where a null response is logged with an
     * empty code.
     */
    private void logSubscriptionFailedServer(String finalOrderId, String purchaseTime, String accessToken,
                                             String errorCode, String errorMsg) {
        if (getContext() == null) {
            return;
        }
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        bundle.putString("transaction_error_message", errorMsg);
        bundle.putString("transaction_error_code", errorCode);
        bundle.putString("transaction_id", finalOrderId);
        bundle.putString("purchase_date", purchaseTime);
        analytics.logEvent("Subscription_failed_server", bundle);
    }

    private void logSubscriptionServerSuccessEvent(String transactionId, String purchaseTime,
                                                   String accessToken) {
        if (getContext() == null) {
            return;
        }
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        bundle.putString("transaction_id", String.valueOf(transactionId));
        bundle.putString("purchase_date", purchaseTime);
        analytics.logEvent("Subscription_complete_server", bundle);
    }

    private void logSubscriptionExitEvent() {
        if (getContext() == null) {
            return;
        }

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        analytics.logEvent("exit_subscription_page", bundle);
    }

    /**
     * Used by moveSubscription, with apiName naming the failed call.
     */
    private void logServerErrorEvent(String errorCode, String apiName) {
        if (getContext() == null) {
            return;
        }

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        Bundle bundle = new Bundle();
        bundle.putString("user_id", LoginSharedPreferences.getInstance(getContext()).getUserId());
        bundle.putString("transaction_error_code", errorCode);
        bundle.putString("api", apiName);
        analytics.logEvent("server_response_error", bundle);
    }

    /**
     * Ends the billing connection opened in setupPlans, if there is one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
