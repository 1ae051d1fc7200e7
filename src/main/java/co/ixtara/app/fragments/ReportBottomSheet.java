/*
 * Bottom sheet offering report, contact-us and an optional share action. The first two forward to
 * a listener supplied by the caller and then dismiss the sheet. Share hands the link to the system
 * share chooser.
 */
package co.ixtara.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.ixtara.app.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ReportBottomSheet extends BottomSheetDialogFragment {
    private ActionListener mActionListener;
    private String mShareLink;

    public void setActionListener(ActionListener actionListener) {
        mActionListener = actionListener;
    }

    public interface ActionListener {
        void onReport();

        void contactUs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes, so the listener and share
        // link set by the caller survive recreation.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.report_bottom_sheet, container, false);
        view.findViewById(R.id.report).setOnClickListener(v -> {
            // mActionListener must be set before either row is tapped, because it is called
            // without a null check.
            mActionListener.onReport();
            dismiss();
        });
        view.findViewById(R.id.contact_us).setOnClickListener(v -> {
            mActionListener.contactUs();
            dismiss();
        });
        // The link is read only here, so setShareLink must be called before the view is created; a
        // null or empty link hides the share row.
        view.findViewById(R.id.share_list).setVisibility(
                mShareLink == null || mShareLink.isEmpty() ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.share_list).setOnClickListener(v -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mShareLink);
            sendIntent.setType("text/plain");

            Intent shareIntent = Intent.createChooser(sendIntent, null);
            startActivity(shareIntent);
        });

        return view;
    }

    public void setShareLink(String shareLink) {
        this.mShareLink = shareLink;
    }
}
