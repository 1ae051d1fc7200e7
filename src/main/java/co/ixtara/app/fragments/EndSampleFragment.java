/*
 * A screen shown when a book sample ends, offering to buy the book or leave. A tap on the buy
 * label either prompts a guest to log in or refreshes the stored balance if it is stale, then asks
 * the store server how this book can be bought. The server's action string chooses the next step:
 * the book is already owned, a payment dialog leads to a top-up activity, or a payment dialog pays
 * from store credit. setBook must be called before the view is created, because mBook drives the
 * label and every purchase step. Balance and coupon state live in fields that the async callbacks
 * refresh.
 */
package co.ixtara.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import co.ixtara.app.AccountActivity;
import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.R;
import co.ixtara.app.database.DatabaseManager;
import co.ixtara.app.database.data.Book;
import co.ixtara.app.events.BookAddedEvent;
import co.ixtara.app.events.BooksUpdatedEvent;
import co.ixtara.app.fragments.dialogs.IxtaraWaitingDialog;
import co.ixtara.app.helpers.BookAvailabilityHelper;
import co.ixtara.app.helpers.OpenBookManager;
import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.ResultStatus;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultBuyIntent;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.settings.StoreSettingsManager;
import co.ixtara.app.util.StoreUtil;
import co.ixtara.app.util.UserBooksUtil;
import co.ixtara.app.util.Util;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class EndSampleFragment extends Fragment {

    private static final String TAG = "EndSampleFragment";


    /**
     * The book whose sample ended. When it is null, onCreateView returns the bare layout with no
     * listeners, and later methods read it without a null check.
     */
    private Book mBook;

    /**
     * Snapshot of the stored balance. setPaymentAndBalance overwrites it before each use, so it is
     * never trusted across calls.
     */
    private ResultBalance mBalance;

    /**
     * Coupon code read from a RESULT_OK activity result and sent with payViaStoreCredit. It stays
     * null until such a result delivers one.
     */
    private String mJRCouponCode;

    /**
     * Both launchers are registered in setupActivityResult and stay null when mBook was missing at
     * view creation.
     */
    private ActivityResultLauncher<Intent> startActivityForResultTOPUP;
    private ActivityResultLauncher<Intent> startActivityForResultPAYUSINGBALANCE;

    public EndSampleFragment() {
        // Required empty public constructor
    }

    /**
     * Fluent setter, so a caller can create and configure the fragment in one expression. It must
     * run before onCreateView reads mBook.
     */
    public EndSampleFragment setBook(Book book) {
        mBook = book;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.end_sample_fragment, container, false);
        TextView buyBookTextView = view.findViewById(R.id.buy_book);
        if (mBook == null) {
            return view;
        }
        // The label is the buy string, the title in parentheses, and the price with two decimals
        // in the default locale. For example, a price of 12.5 is shown as 12.50 followed by the
        // suffix.
        buyBookTextView.setText(getResources().getString(R.string.buy_book) + " (" + mBook.getTitle() + " ) " + String.format(Locale.getDefault(), "%1$1.2f ر.س",
                mBook.price));
        // Registering result launchers here, while the view is created and before the fragment
        // starts, satisfies the rule that registerForActivityResult is called before the STARTED
        // state.
        setupActivityResult();
        buyBookTextView.setOnClickListener(v -> {
            // A register type of 0 is treated as having no account, so the user is asked to log in
            // instead of buying.
            if (LoginSharedPreferences.getInstance(getContext()).getUserRegisterType() == 0) {
                showLoginAlert();
            } else {
                StoreSettingsManager instance = StoreSettingsManager.getInstance(getActivity());
                // Both times are compared in seconds. For example, now 10000 and last refresh 9000
                // give 1000 / 60 = 16 minutes, which is over 15, so the balance is reloaded first.
                // Integer division means 15 minutes 59 seconds counts as 15 and skips the reload.
                long now = System.currentTimeMillis() / 1000;
                long mins = (now - instance.getLastRefresh()) / 60;
                if (mins > 15) {
                    loadBalanceAndPayments(() -> {
                        // The callback runs after background work, by which time the fragment may
                        // have been detached.
                        if (isAdded()) buyBook();
                    });
                } else
                    buyBook();
            }
        });
        view.findViewById(R.id.close_button).setOnClickListener(v -> {
            if (getActivity() == null) return;
            getActivity().finish();
        });
        return view;
    }

    /**
     * Protected entry point to the purchase flow, reused by handlePaymentStatus to restart it
     * after a credit-related failure.
     */
    protected void buyBook() {
        getBuyIntent();
    }

    /**
     * Refreshes balance and payments off the main thread, then runs the callback. The callback
     * still runs when the refresh was skipped because the fragment was detached. A null callback
     * is allowed.
     */
    void loadBalanceAndPayments(final EndSampleFragment.Callback onUpdated) {
        new TaskRunner().executeAsync(() -> {
            if (isAdded() && getActivity() != null)
                StoreUtil.refreshBalanceAndPayments(getActivity());
            return null;
        }, value -> {
            if (onUpdated != null) onUpdated.onCall();
        });
    }


    /**
     * Cancel finishes the host activity. Login opens AccountActivity with type 0 and a continue
     * flag, and leaves this screen in place underneath.
     */
    private void showLoginAlert() {
        if (getContext() == null) return;
        if (getActivity() == null) return;
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getContext().getResources().getString(R.string.end_sample))
                .setMessage(getContext().getResources().getString(R.string.login_to_buy_book))
                .setNegativeButton(getContext().getString(R.string.cancel),
                        (dialogInterface, i) -> {
                            if (getActivity() != null) getActivity().finish();
                        })
                .setPositiveButton(getContext().getString(R.string.login), (dialogInterface, i) -> {
                    Intent intent = new Intent(getContext(), AccountActivity.class);
                    intent.putExtra("type", 0);
                    intent.putExtra("continue", true);
                    startActivity(intent);
                })
                .create();
        dialog.show();
    }

    /**
     * The waiting dialog is hidden before any check, so every outcome closes it. A null response,
     * an empty result list, or a first result that is not a ResultBuyIntent all end in the same
     * error toast.
     */
    private void getBuyIntent() {
        IxtaraWaitingDialog.show(getContext());
        new TaskRunner().executeAsync(() -> StoreServer.getInstance(getContext()).buyIntent(mBook.getBookId()),
                response -> {
                    IxtaraWaitingDialog.hide();
                    if (response == null) {
                        Util.showToast(getContext(), getResources().getString(R.string.error));
                        return;
                    }
                    if (response.getResults().isEmpty()) {
                        Util.showToast(getContext(), getResources().getString(R.string.error));
                        return;
                    }
                    if (!(response.getResults().get(0) instanceof ResultBuyIntent)) {
                        Util.showToast(getContext(), getResources().getString(R.string.error));
                        return;
                    }
                    openPaymentMethodsOptions(((ResultBuyIntent) response.getResults().get(0)).action);
                });
    }

    /**
     * Two result handlers are set up. The top-up result reads the coupon and starts a balance
     * payment, and separately refreshes the balance and runs refreshBalance. The pay-using-balance
     * result reads the coupon and pays, or only logs when cancelled.
     */
    private void setupActivityResult() {
        startActivityForResultTOPUP = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // This relies on the returned intent being present whenever the result
                        // code is RESULT_OK.
                        mJRCouponCode = result.getData().getStringExtra("coupon_code");
                        makePaymentUsingBalance();
                        loadBalanceAndPayments(this::refreshBalance);
                    }
                });
        startActivityForResultPAYUSINGBALANCE = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        mJRCouponCode = result.getData().getStringExtra("coupon_code");
                        makePaymentUsingBalance();
                    } else {
                        Log.d(TAG, "payment using balance canceled");
                    }
                });
    }

    /**
     * Reloads the balance off the main thread, then compares the sar amount with the price. For
     * example, sar 30 against price 25 triggers makePaymentUsingBalance, while sar 20 only logs.
     */
    private void refreshBalance() {
        new TaskRunner().executeAsync(() -> {
            StoreUtil.refreshBalanceAndPayments(getContext());
            return null;
        }, value -> {
            setPaymentAndBalance();
            ResultBalance balance = StoreSettingsManager.getInstance(getActivity()).getBalance();
            Log.d(TAG, "refreshBalance, balance: " + balance.sar);
            if (balance.sar >= mBook.price) {
                makePaymentUsingBalance();
            } else {
                Log.d(TAG, "payment succeed, balance still not enough");
            }
        });
    }

    /**
     * Reads the stored balance and calls payViaStoreCredit on a background thread with the sar
     * amount and coupon. Any response without exactly one result becomes null, which
     * handlePaymentStatus turns into an error toast. The cast assumes that single result is a
     * ResultStatus.
     */
    protected void makePaymentUsingBalance() {
        new TaskRunner().executeAsync(() -> {
            setPaymentAndBalance();
            ServerResponse response = StoreServer.getInstance(getActivity()).payViaStoreCredit(mBook.getBookId(),
                    mBalance.sar, mJRCouponCode);
            if (response == null || response.getResults().size() != 1) return null;
            return (ResultStatus) response.getResults().get(0);
        }, result -> {
            if (!isAdded()) return;
            // An owned book is opened by handlePaymentStatus; any other status keeps this screen.
            handlePaymentStatus(result);
        });
    }

    /**
     * If the book is not in the local database, saveBook asks the server for it. Otherwise the
     * local copy is opened when found, and the host activity finishes either way.
     */
    public void openDownloadedBook() {
        if (mBook == null) return;
        DatabaseManager databaseManager = DatabaseManager.getInstance(getContext());
        if (!databaseManager.isBookExist(mBook.getBookId())) {
            saveBook();
        } else {
            Book book = databaseManager.getBook(mBook.getBookId());
            if (book != null) {
                OpenBookManager.getsInstance().openBook(getContext(), null, book);
            }
            requireActivity().finish();
        }
    }

    private void saveBook() {
        // Only a response whose status code is 500 posts BooksUpdatedEvent, refreshes the user's
        // books and finishes. Any other response, or null, leaves the screen unchanged.
        new TaskRunner().executeAsync(() -> LoginServer.getInstance(getContext()).saveBook(mBook.getBookId()), response -> {
                    if (response != null && response.getStatus().getCode() == 500) {
                        EventBus.getDefault().post(new BooksUpdatedEvent());
                        refreshUserBooks();
                        getActivity().finish();
                    }
                }
        );
    }

    protected void handlePaymentStatus(ResultStatus result) {
        if (result == null || result.status == null) {
            Util.showToast(getActivity(), getString(R.string.error));
            return;
        }
        // Statuses are compared case-insensitively. The sticky post lets subscribers registered
        // later still receive BookAddedEvent, and refreshUserBooks then opens the book and closes
        // this screen.
        if (result.status.equalsIgnoreCase("SUCCESS") || result.status.equalsIgnoreCase("HAS_BOOK")) {
            loadBalanceAndPayments(null);
            EventBus.getDefault().postSticky(new BookAddedEvent(mBook.getBookId()));
            BookAvailabilityHelper.getsInstance(getContext()).loadBooks();
            refreshUserBooks();
        } else if (result.status.equalsIgnoreCase("CREDIT_CHANGED") || result.status.equalsIgnoreCase("NOT_ENOUGH_CREDIT") || result.status.equalsIgnoreCase("INVALID_METHOD_ID")) {
            Util.showToast(getActivity(), getString(R.string.error));
            // Credit-related statuses reload balance and payments, then rerun buyBook so the
            // server picks a fresh action.
            loadBalanceAndPayments(this::buyBook);
        } else {
            Util.showToast(getActivity(), getString(R.string.error));
        }
    }

    /**
     * Passes the book as a parcelable and its file id in a bundle, plus the cover URL. The outcome
     * returns through startActivityForResultTOPUP.
     */
    private void openTopUp() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("purchase_book", mBook);
        bundle.putInt("EXTRA_BOOK_FILE_ID", mBook.getFileId());
        Intent intent = new Intent(getActivity(), NativeStoreActivity.class);
        intent.putExtra("buy_book", "EXTRA_BUY_BOOK");
        intent.putExtra("bundle", bundle);
        intent.putExtra("EXTRA_BOOK_COVER_URL", mBook.getCoverPath());
        startActivityForResultTOPUP.launch(intent);
    }

    /**
     * has-book and archived take the same ownership path, and archived also shows a toast. Any
     * other action string throws IllegalStateException from the server-response callback.
     */
    private void openPaymentMethodsOptions(String action) {
        switch (action) {
            case "has-book":
                loadBalanceAndPayments(null);
                EventBus.getDefault().postSticky(new BookAddedEvent(mBook.getBookId()));
                BookAvailabilityHelper.getsInstance(requireContext()).loadBooks();
                refreshUserBooks();
                break;
            case "topup":
                PaymentDialogFragment paymentDialogFragment = new PaymentDialogFragment();
                paymentDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                // mBalance is refreshed just before its yqt value is shown. The dialog's OK opens
                // the top-up activity.
                setPaymentAndBalance();
                paymentDialogFragment.setBalance(mBalance.yqt);
                paymentDialogFragment.setBookPrice(mBook.price);
                paymentDialogFragment.setBook(resultBook());
                paymentDialogFragment.setActionListener(paymentListener(this::openTopUp));

                paymentDialogFragment.show(requireActivity().getSupportFragmentManager(), "payment");
                break;
            case "use-credit":
                openBalancePaymentDialog();
                break;
            case "archived":
                Util.showToast(getContext(), "تم استرجاع الكتاب");
                loadBalanceAndPayments(null);
                EventBus.getDefault().postSticky(new BookAddedEvent(mBook.getBookId()));
                BookAvailabilityHelper.getsInstance(requireContext()).loadBooks();
                refreshUserBooks();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + action);
        }


    }

    /**
     * Syncs the user's books into the database while the fragment is attached. It then looks the
     * book up, opens it if present, and sets RESULT_OK and finishes the host activity even when
     * the book is not found.
     */
    protected void refreshUserBooks() {
        new TaskRunner().executeAsync(() -> {
            if (isAdded() && getActivity() != null)
                return UserBooksUtil.getBooksAndUpdateDb(getActivity(), false);
            return null;
        }, value -> {
            DatabaseManager databaseManager = DatabaseManager.getInstance(getContext());
            Book book = databaseManager.getBook(mBook.getBookId());
            if (book != null) {
                OpenBookManager.getsInstance().openBook(getContext(), null, book);
            }
            requireActivity().setResult(Activity.RESULT_OK);
            requireActivity().finish();
        });
    }

    private void openBalancePaymentDialog() {
        // The balance shown comes from this local read. makePaymentUsingBalance rereads it when OK
        // is pressed.
        ResultBalance resultBalance = StoreSettingsManager.getInstance(getActivity()).getBalance();
        PaymentDialogFragment paymentDialogFragment = new PaymentDialogFragment();
        paymentDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setPaymentAndBalance();
        paymentDialogFragment.setBalance(resultBalance.yqt);
        paymentDialogFragment.setBookPrice(mBook.price);
        paymentDialogFragment.setBookTitle(mBook.getTitle());
        paymentDialogFragment.setBook(resultBook());
        paymentDialogFragment.setActionListener(paymentListener(this::makePaymentUsingBalance));
        paymentDialogFragment.show(requireActivity().getSupportFragmentManager(), "payment");
    }

    /**
     * The payment dialog's OK runs the given payment step; closing it any other way leaves the
     * screen as it is.
     */
    private PaymentDialogFragment.ActionListener paymentListener(Runnable onOk) {
        return new PaymentDialogFragment.ActionListener() {
            @Override
            public void onPurchaseDialogPositive(PaymentDialogFragment dialog, int which) {
                onOk.run();
            }

            @Override
            public void onPurchaseDialogNegative(PaymentDialogFragment dialog) {
            }
        };
    }

    /**
     * The sample's book as the payment dialog shows it: id, title, price and cover.
     */
    private ResultBook resultBook() {
        try {
            return new ResultBook(new JSONObject().put("book_id", mBook.getBookId()).put("title", mBook.getTitle())
                    .put("price", mBook.price).put("cover_thumb_url", mBook.getCoverPath()));
        } catch (JSONException e) {
            // JSONObject.put throws JSONException for a non-finite number such as a NaN price.
            // That checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies the currently stored balance into mBalance. The payment paths call this before
     * reading mBalance so they see the latest stored value.
     */
    protected void setPaymentAndBalance() {
        mBalance = StoreSettingsManager.getInstance(getActivity()).getBalance();
    }


    /**
     * No-argument hook run after a balance refresh, supplied as method references such as
     * this::buyBook or this::refreshBalance.
     */
    interface Callback {
        void onCall();
    }


}
