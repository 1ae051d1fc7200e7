/*
 * Lists the regions of one country in a dialog and reports the tapped region to a listener.
 * setCountry must be called before the view is created; otherwise the dialog shows an error toast
 * and dismisses itself. onViewCreated starts a loader that fetches regions from LoginServer on a
 * background thread. onLoadFinished keeps only the ResultRegion entries, hands them to the adapter
 * and hides the progress view. Tapping a row dismisses the dialog and then passes that row's
 * region to the listener.
 */
package co.ixtara.app.fragments.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.ServerResponse;
import co.ixtara.app.server.data.user.ResultCountry;
import co.ixtara.app.server.data.user.ResultRegion;
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SelectRegionDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<ServerResponse> {

    private static final int LOAD_REGIONS = 1;

    private View mProgressUi;

    Adapter mAdapter;

    private RegionSelectedListener mListener;

    private ResultCountry mCountry;

    public SelectRegionDialog() {
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_country, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mCountry == null) {
            Toast.makeText(getActivity(), R.string.error_select_country_first, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }

        RecyclerView listUi = view.findViewById(R.id.list);
        listUi.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        listUi.setAdapter(mAdapter = new Adapter());
        mProgressUi = view.findViewById(R.id.progress_ui);
        mProgressUi.setVisibility(View.VISIBLE);
        // Destroying the loader first forces a new one built from the current mCountry. initLoader
        // on its own would reuse an existing loader with this id and its earlier result.
        LoaderManager.getInstance(this).destroyLoader(LOAD_REGIONS);
        LoaderManager.getInstance(this).initLoader(LOAD_REGIONS, new Bundle(), this);
    }

    public void setListener(RegionSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Loader<ServerResponse> onCreateLoader(int id, Bundle args) {
        return new ServerResponseLoader(getActivity(), mCountry);
    }

    @Override
    public void onLoadFinished(Loader<ServerResponse> loader, ServerResponse response) {
        this.mProgressUi.setVisibility(View.GONE);

        // The result can arrive after the fragment has been detached, and getString below needs an
        // attached fragment.
        if (!isAdded()) {
            return;
        }

        if (response == null) {
            Util.showToast(getActivity(), getString(R.string.error));
            return;
        }

        // A response may mix result types, so only ResultRegion entries are kept, in server order.
        // The list is sized for the full count.
        ArrayList<Result> results = response.getResults();
        List<ResultRegion> regions = new ArrayList<>(results.size());
        for (Result result : results) {
            if (result instanceof ResultRegion) {
                regions.add((ResultRegion) result);
            }
        }

        mAdapter.setRegions(regions);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<ServerResponse> loader) {
        // Do nothing
    }

    /**
     * Loads again on every start because onStartLoading always calls forceLoad. It keeps no result
     * of its own to hand back first.
     */
    private static class ServerResponseLoader extends AsyncTaskLoader<ServerResponse> {

        private final Context mContext;

        private ResultCountry mCountry;

        public ServerResponseLoader(Context context, ResultCountry country) {
            super(context);
            mContext = context;
            mCountry = country;
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @SuppressLint("MissingSuperCall")
        @Override
        public void deliverResult(ServerResponse data) {
            // Drops the data if the loader was stopped while it was loading.
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        public ServerResponse loadInBackground() {
            // A null result reaches onLoadFinished, which then shows a generic error toast.
            if (mContext == null || mCountry == null) {
                return null;
            }

            return LoginServer.getInstance(mContext).getRegions(mCountry.id);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
        // Sets the window width to the popup_width dimension; the height follows the content.
        getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void setCountry(ResultCountry country) {
        mCountry = country;
    }

    class Adapter extends RecyclerView.Adapter {

        /**
         * Starts empty, so getItemCount returns 0 until the load finishes.
         */
        private ResultRegion[] mRegions = new ResultRegion[0];

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CountryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.region_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CountryViewHolder) {
                ((CountryViewHolder) holder).bind(mRegions[position]);
            }
        }

        public void setRegions(List<ResultRegion> regions) {
            // Copies the list into an array. The caller must call notifyDataSetChanged afterwards,
            // as onLoadFinished does.
            this.mRegions = regions.toArray(new ResultRegion[regions.size()]);
        }

        @Override
        public int getItemCount() {
            return mRegions.length;
        }

        private class CountryViewHolder extends RecyclerView.ViewHolder {

            private ResultRegion mRegion;

            private TextView mTextView;

            public CountryViewHolder(@NonNull View itemView) {
                super(itemView);
                mTextView = itemView.findViewById(R.id.country);
                // mRegion holds the value from the latest bind, so a recycled holder reports the
                // region it currently shows.
                itemView.setOnClickListener(v -> {
                    dismiss();
                    if (mListener != null) {
                        mListener.onSelected(mRegion);
                    }
                });
            }

            void bind(ResultRegion country) {
                this.mRegion = country;
                // Only the name_ar field is displayed.
                mTextView.setText(country.name_ar);
            }

        }
    }

    public interface RegionSelectedListener {

        void onSelected(ResultRegion mRegion);
    }

}
