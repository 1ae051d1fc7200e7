/*
 * Lists the user's devices from a fixed array. Each row shows a bold label followed by the device
 * name, and the creation time formatted as month, day, year and 12-hour time. The array is kept as
 * given and the adapter never changes it.
 */
package co.ixtara.app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.server.data.user.ResultDevice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "DevicesAdapter";
    private final ResultDevice[] mDevices;
    private final Context mContext;

    public DevicesAdapter(Context context, ResultDevice[] readDevices) {
        this.mDevices = readDevices;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DevicesViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DevicesViewHolder) holder).bind(mDevices[position]);
    }

    @Override
    public int getItemCount() {
        return mDevices.length;
    }

    public class DevicesViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each holder has its own formatter, which uses English month names and the default time
         * zone.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH);
        private final TextView deviceName;
        private final TextView date;

        public DevicesViewHolder(View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.device_name);
            date = itemView.findViewById(R.id.date);
        }

        public void bind(ResultDevice device) {
            // created holds seconds; casting to long before multiplying by 1000 keeps the
            // milliseconds from overflowing int, which would happen for any value above 2,147,483.
            Date deviveDate = new Date((long) device.created * 1000);
            String sdfDevice = sdf.format(deviveDate);
            date.setText(sdfDevice);
            SpannableStringBuilder str = new SpannableStringBuilder();

            str.append(mContext.getString(R.string.device_name)).append(" ");
            // The bold span covers only the label and its trailing space, because it is set before
            // the name is appended and the exclusive-exclusive flag stops it from growing over
            // text appended afterwards.
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.append(device.deviceName);
            deviceName.setText(str);
        }
    }
}
