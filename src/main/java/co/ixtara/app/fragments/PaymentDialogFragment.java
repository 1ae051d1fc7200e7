/*
 * Bottom sheet that confirms a book purchase against the stored balance. The caller hands in the
 * book through setBook and a listener through setActionListener before showing it. onCreateView
 * compares the price with the balance from StoreSettingsManager and shows either the balance left
 * after paying or the amount still needed. In the second case the OK button reads as charging the
 * balance. OK reports onPurchaseDialogPositive, and any other dismissal reports
 * onPurchaseDialogNegative through onDismiss.
 */
package co.ixtara.app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.ixtara.app.R;
import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultPaymentMethod;
import co.ixtara.app.settings.StoreSettingsManager;
import co.ixtara.app.util.RounderTransformer;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.squareup.picasso.Picasso;

public class PaymentDialogFragment extends BottomSheetDialogFragment {

    /**
     * Set when OK, or a restore without a book, closes the sheet, so onDismiss does not also
     * report a cancel.
     */
    private boolean mDismissedInternally;
    private ResultBook mBook;
    private ActionListener mActionListener;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Retaining the instance keeps mBook and mActionListener, which are set only through
        // method calls, across a configuration change.
        setRetainInstance(true);
        View root = inflater.inflate(R.layout.fragment_payment_dialog, container, false);
        // Restored by the system after the process ended: the book and the listener are gone.
        if (mBook == null) {
            mDismissedInternally = true;
            dismiss();
            return root;
        }

        TextView priceView = root.findViewById(R.id.book_price_value);
        TextView balanceView = root.findViewById(R.id.balance_value);
        TextView finalView = root.findViewById(R.id.final_value);
        TextView finalLabel = root.findViewById(R.id.final_label);
        TextView okView = root.findViewById(R.id.ok);
        TextView titleView = root.findViewById(R.id.title);
        ImageView coverView = root.findViewById(R.id.cover);
        TextView insufficient = root.findViewById(R.id.insufficient_balance);
        View balanceBlock = root.findViewById(R.id.block_balance);

        StoreSettingsManager storeManager = StoreSettingsManager.getInstance(getActivity());
        ResultBalance balance = storeManager.getBalance();

        double finalValue;
        // E.g. a balance of 50 and a price of 30 shows 20 left after payment; a balance of 10 and
        // a price of 30 shows 20 still required, and the OK text changes to charge the balance.
        if (balance.yqt >= mBook.price) {
            finalValue = balance.yqt - mBook.price;
            finalLabel.setText(R.string.balance_after_payment);
        } else {
            // With a zero balance there is nothing to deduct, so the balance row is hidden.
            if (balance.yqt == 0) {
                balanceBlock.setVisibility(View.GONE);
            }
            insufficient.setText(getString(R.string.insufficient_funds));
            okView.setText(getString(R.string.charge_balance));

            finalValue = mBook.price - balance.yqt;
            finalLabel.setText(R.string.required_payment_amount);
        }

        int cornerRadius = (int) getContext().getResources().getDimension(R.dimen.main_books_cover_radius);

        // Price and final value are cast to int, dropping any fraction, e.g. 29.9 shows as 29; the
        // balance is printed without a cast.
        priceView.setText(String.valueOf((int) mBook.price));
        balanceView.setText(String.valueOf(balance.yqt));
        finalView.setText(String.valueOf((int) finalValue));
        titleView.setText(mBook.title);

        // With no thumbnail URL the cover is hidden instead of loaded.
        if (mBook.coverThumbUrl != null && !mBook.coverThumbUrl.isEmpty()) {
            Picasso.get().load(mBook.coverThumbUrl)
                    .transform(new RounderTransformer(cornerRadius)).into(coverView);
        } else {
            coverView.setVisibility(View.GONE);
        }

        // The flag is set before dismiss so onDismiss does not also report a cancel; the same
        // button serves paying and charging, and which is always RESULT_OK.
        okView.setOnClickListener(v -> {
            mDismissedInternally = true;
            dismiss();
            mActionListener.onPurchaseDialogPositive(this, Activity.RESULT_OK);
        });

        return root;
    }

    public void setBookTitle(String bookTitle) {

    }

    public void setBookCoverURL(String coverURL) {

    }

    public void setBookPrice(double bookPrice) {

    }

    public void setBookPriceSar(float bookPriceSar) {

    }

    public void setBalance(int balance) {

    }

    public void setBalanceSar(float balanceSar) {

    }

    public void setPaymentMethods(ResultPaymentMethod[] paymentMethods) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal not started by OK or by the restore check above is reported as a cancel.
        if (!mDismissedInternally) {
            mActionListener.onPurchaseDialogNegative(this);
        }
    }

    /**
     * Host callbacks; which carries an Activity result code.
     */
    public interface ActionListener {
        void onPurchaseDialogPositive(PaymentDialogFragment dialog, int which);

        void onPurchaseDialogNegative(PaymentDialogFragment dialog);
    }

    public void setActionListener(ActionListener mActionListener) {
        this.mActionListener = mActionListener;
    }

    @Override
    public int getTheme() {
        return R.style.AppBottomSheetDialogTheme;
    }

    public void setBook(ResultBook book) {
        mBook = book;
    }
}
