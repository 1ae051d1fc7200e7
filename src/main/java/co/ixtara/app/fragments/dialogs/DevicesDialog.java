/*
 * Lists the user's other devices and lets one be picked for logout, reporting the choice through
 * DevicesDialogEvents.onLogout. The device array travels in the arguments bundle. onCreate reads
 * it and drops the entry whose UID matches this device's stored UID, and onCreateView closes at
 * once when nothing is left. Tapping a row stores that device and dismisses, and onDismiss then
 * reports it. The flag onDismiss writes back into the same bundle also makes onResume close a
 * dialog that returns after being closed.
 */
package co.ixtara.app.fragments.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.adapters.DevicesAdapter;
import co.ixtara.app.fragments.helpers.RecyclerItemClickListener;
import co.ixtara.app.server.data.user.ResultDevice;
import co.ixtara.app.settings.LoginSharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class DevicesDialog extends DialogFragment implements RecyclerItemClickListener.OnItemClickListener {

    /**
     * The dismiss key holds a flag written by onDismiss, not an argument from the caller.
     */
    private static final String EXTRA_DEVICES = "devices";
    private static final String EXTRA_DISMISSED = "dismiss";

    private static final String TAG = "DevicesDialog";

    private ResultDevice[] mDevices;
    /**
     * Stays null unless a row is tapped, so any other way of closing reports null.
     */
    private ResultDevice mSelectedDevice = null;
    private DevicesDialogEvents mDialogEvents;

    public interface DevicesDialogEvents {
        void onLogout(ResultDevice selectedDevice);
    }

    public static DevicesDialog newInstance(ResultDevice[] devices) {
        DevicesDialog fragment = new DevicesDialog();
        Bundle args = new Bundle();
        // A null array leaves the key out, which onCreate treats as nothing to show.
        if (devices != null) {
            args.putParcelableArray(EXTRA_DEVICES, devices);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public DevicesDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, 0);
        // Without the array mDevices stays null, and onCreateView then closes the dialog.
        if (!getArguments().containsKey(EXTRA_DEVICES)) return;
        mDevices = (ResultDevice[]) getArguments().getParcelableArray(EXTRA_DEVICES);
        mDevices = removeCurrentDevice(mDevices);
    }

    /**
     * Builds a new array of the devices whose deviceUID differs from the UID in
     * LoginSharedPreferences; three devices, one of them this one, give two, and an array holding
     * only this device gives an empty one.
     */
    private ResultDevice[] removeCurrentDevice(ResultDevice[] devices) {
        List<ResultDevice> tmpDevices = new ArrayList<ResultDevice>(devices.length);
        //Remove current device from list
        String currentUid = LoginSharedPreferences.getInstance(getContext()).getDeviceUid();
        //let's fill the list with non current devices
        for ( ResultDevice device: devices ) {
            if (!device.deviceUID.equals(currentUid))
                tmpDevices.add(device);
        }

        return tmpDevices.toArray(new ResultDevice[tmpDevices.size()]);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag lives in the arguments, not the view, so a dialog that was closed and comes
        // back closes again instead of showing the list.
        if (getArguments().containsKey(EXTRA_DISMISSED)) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_dialog_devices, container, false);

        // Cleared each time the view is built, so a pick made in an earlier view is not reported.
        mSelectedDevice = null;

        // With nothing to list the dialog is closed, and the bare layout is returned without
        // wiring any views.
        if ( mDevices == null || mDevices.length == 0 ) {
            this.dismiss();
            return view;
        }

        TextView titleTv = view.findViewById(R.id.title);
        TextView descTv = view.findViewById(R.id.desc);
        TextView laterTv = view.findViewById(R.id.later);
        RecyclerView devicesRv = view.findViewById(R.id.devicesRv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        devicesRv.setLayoutManager(linearLayoutManager);
        devicesRv.setHasFixedSize(false);
        DevicesAdapter devicesAdapter = new DevicesAdapter(getContext(), mDevices);
        devicesRv.setAdapter(devicesAdapter);
        devicesRv.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), this));
        // Above three rows the list gets a fixed width and height from dimens, so it scrolls
        // instead of growing the dialog.
        if (mDevices.length > 3) {
            devicesRv.setLayoutParams(
                    new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.devices_list_width),
                            getResources().getDimensionPixelSize(R.dimen.devices_list_scrolling_height)));
            devicesRv.invalidate();
            devicesRv.invalidateItemDecorations();
        }

        laterTv.setOnClickListener((v) -> {
            this.dismiss();
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onLogout fires at most once per arguments bundle, because the flag is set right after.
        // Closing through "later" or back reports a null device. A view torn down for a
        // configuration change is not a close by the user.
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            super.onDismiss(dialog);
            return;
        }
        if ( !getArguments().containsKey(EXTRA_DISMISSED) && mDialogEvents != null) {
            mDialogEvents.onLogout(mSelectedDevice);
        }
        getArguments().putBoolean(EXTRA_DISMISSED, true);
        super.onDismiss(dialog);
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public DevicesDialog setDialogEvents(DevicesDialogEvents dialogEvents) {
        this.mDialogEvents = dialogEvents;
        return DevicesDialog.this;
    }

    @Override
    public void onItemClick(View view, int position, MotionEvent e) {
        // The bounds check ignores touches that match no row; with no listener set, a tap does
        // nothing.
        if (mDialogEvents != null && position >= 0 && position < mDevices.length) {
            mSelectedDevice = mDevices[position];
            dismiss();//we are going to log this device out
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // State loss is allowed, so showing after the state is saved does not throw; an
        // IllegalStateException from the manager is only logged, and the dialog is then not shown.
        try {
            // Begin a transaction
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (final IllegalStateException e) {
            Log.d("DeviceDialog", "Exception", e);
        }
    }
}
