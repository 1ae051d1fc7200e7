/*
 * Runs the purchase flow for a store book on top of BookDetailsLayout. Free books are paid
 * straight from the balance, while paid ones go through a PaymentDialogFragment whose buttons call
 * back into this fragment. On confirmation the balance is read again from StoreSettingsManager, so
 * a top-up made in the meantime counts.
 */
package co.ixtara.app.fragments.store;

import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;

import co.ixtara.app.InnerActivity;
import co.ixtara.app.fragments.PaymentDialogFragment;
import co.ixtara.app.settings.StoreSettingsManager;

public class BookDetailsFragment extends BookDetailsLayout implements PaymentDialogFragment.ActionListener {

    private static final String TAG = "BookDetailsFragment";

    @Override
    protected void setPaymentAndBalance() {
        mBalance = StoreSettingsManager.getInstance(getActivity()).getBalance();
    }

    /**
     * A price of 0 skips the dialog and calls makePaymentUsingBalance with an empty coupon. Any
     * other price opens the dialog on the activity's fragment manager.
     */
    @Override
    protected void buyBook() {
        if (!isAdded()) return;

        if (mBook.price == 0) {
            makePaymentUsingBalance("");
        } else {

            PaymentDialogFragment paymentDialogFragment = new PaymentDialogFragment();
            paymentDialogFragment.setActionListener(this);
            paymentDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            paymentDialogFragment.setBook(mBook);
            paymentDialogFragment.show(getActivity().getSupportFragmentManager(), "payment");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setCouponCode(String code) {

    }

    /**
     * A null balance ends the flow silently. Otherwise the balance must cover the price: with yqt
     * 50 and price 30 the book is paid from the balance; with yqt 20 the book status is rechecked
     * and the top-up screen opens.
     */
    @Override
    public void onPurchaseDialogPositive(PaymentDialogFragment dialog, int action) {
        setPaymentAndBalance();
        if (mBalance == null) return;

        if (mBalance.yqt >= mBook.price)
            makePaymentUsingBalance("");
        else {
            checkBookStatus();
            startActivity(InnerActivity.getTopUpIntent(getContext()));
        }
    }

    @Override
    public void onPurchaseDialogNegative(PaymentDialogFragment dialog) {
        checkBookStatus();
    }

}
