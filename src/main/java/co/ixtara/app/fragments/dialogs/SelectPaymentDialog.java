/*
 * Offers Mastercard and Visa buttons and reports the chosen payment method through
 * PaymentMethodResult. Both buttons report PAYMENT_METHOD_PAYFORT.
 */
package co.ixtara.app.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;

public class SelectPaymentDialog extends DialogFragment implements View.OnClickListener {

  /**
   * Method codes passed to PaymentMethodResult.onResult.
   */
  public static final int PAYMENT_METHOD_PAYFORT = 1001;
  public static final int PAYMENT_METHOD_PAYPAL = 1002;
  /**
   * Set through setResult before showing; while it is null, clicks only close the dialog.
   */
  PaymentMethodResult mResult;

  public SelectPaymentDialog() {
  }

  public void setResult(PaymentMethodResult result) {
    mResult = result;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    return dialog;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Without a view there are no buttons to wire, so the dialog closes itself.
    View view = getView();
    if (view == null) {
      dismiss();
      return;
    }
    view.findViewById(R.id.payment_master).setOnClickListener(this);
    view.findViewById(R.id.payment_visa).setOnClickListener(this);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // Keeps this instance, including its mResult callback, across configuration changes.
    setRetainInstance(true);
    return inflater.inflate(R.layout.fragment_select_payment, container, false);
  }

  @Override
  public void onClick(View view) {
    // Any click closes the dialog first, and the callback runs only after dismissal has been
    // requested.
    dismiss();
    if (mResult == null) return;
    int id = view.getId();
    if (id == R.id.payment_master || id == R.id.payment_visa) {
      mResult.onResult(PAYMENT_METHOD_PAYFORT);
    }
  }


  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }

  public interface PaymentMethodResult {
    void onResult(int method);
  }
}
