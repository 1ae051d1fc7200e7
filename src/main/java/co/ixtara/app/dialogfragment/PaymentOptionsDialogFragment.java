/*
 * Shows a bottom sheet that sums up a purchase: a title, the book price, the balance, and their
 * difference as the amount to pay. The caller fills the values and the listener through setters
 * before the view is created, because onCreateView reads them only once. Confirming with one of
 * the two radio options calls the matching listener method and dismisses. If neither option is
 * checked, a toast appears and the sheet stays open.
 */
package co.ixtara.app.dialogfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.ixtara.app.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class PaymentOptionsDialogFragment extends BottomSheetDialogFragment {

    private ActionListener mActionListener;
    /**
     * Unset floats default to 0, so a missing balance shows 0.00 and the full price is owed.
     */
    private float mBalanceSar;
    private float mBookPriceSar;
    private String mTitle;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_options_dialog, container, false);

        RadioButton googleButton = view.findViewById(R.id.google_checkbox);
        RadioButton otherPaymentButton = view.findViewById(R.id.other_payment_methods_checkbox);
        TextView bookPriceView = view.findViewById(R.id.book_price_value);
        TextView balanceView = view.findViewById(R.id.balance_value);
        TextView finalPriceView = view.findViewById(R.id.final_price);
        TextView titleView = view.findViewById(R.id.title);

        // This is plain subtraction: a price of 10.00 with a balance of 3.50 gives 6.50, and a
        // balance of 12 against a price of 10 gives -2.00.
        float finalSar = mBookPriceSar - mBalanceSar;

        // %1$1.2f prints two decimals using the default locale. The book price puts the currency
        // label after the number, while the other two put it before.
        bookPriceView.setText(String.format("%1$1.2f ر.س", mBookPriceSar));
        balanceView.setText(String.format("ر.س %1$1.2f", mBalanceSar));
        finalPriceView.setText(String.format("ر.س %1$1.2f", finalSar));
        titleView.setText(mTitle);

        view.findViewById(R.id.ok).setOnClickListener(
                view1 -> {
                    // The first checked option wins: the Google button maps to the positive method
                    // and the other-methods button to the negative one.
                    if (googleButton.isChecked()) {
                        mActionListener.onPurchaseDialogPositive();
                        dismiss();
                    } else if (otherPaymentButton.isChecked()) {
                        mActionListener.onPurchaseDialogNegative();
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), "الرجاء اختيار طريقة دفع", Toast.LENGTH_SHORT).show();
                    }
                }
        );



        return view;
    }

    public void setActionListener(ActionListener actionListener) {
        mActionListener = actionListener;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setBalanceSar(float balanceSar) {
        mBalanceSar = balanceSar;
    }

    public void setBalanceUsd(float balanceUsd) {
    }

    public void setBookPriceSar(float bookPriceSar) {
        mBookPriceSar = bookPriceSar;
    }

    public void setBookPriceUsd(float bookPriceUsd) {
    }

    @Override
    public int getTheme() {
        return R.style.AppBottomSheetDialogTheme;
    }

    public interface ActionListener {
        void onPurchaseDialogPositive();
        void onPurchaseDialogNegative();
    }

}
