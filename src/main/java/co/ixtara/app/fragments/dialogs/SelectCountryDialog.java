/*
 * Fetches the country list from LoginServer in a background loader and lists each country's Arabic
 * name and flag. onViewCreated sets up the list and progress view and starts the loader.
 * onLoadFinished hides the progress view and fills the adapter. Tapping a row closes the dialog
 * and passes that country to the CountrySelectedListener.
 */
package co.ixtara.app.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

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
import co.ixtara.app.server.login.LoginServer;
import co.ixtara.app.util.Util;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SelectCountryDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<ServerResponse> {
  private static final int LOAD_COUNTRIES = 1;
  Adapter mAdapter;
  private View mProgressUi;
  private CountrySelectedListener mListener;


  public interface CountrySelectedListener {
    void onSelected(ResultCountry country);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_select_country, null);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    RecyclerView recyclerView = view.findViewById(R.id.list);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    recyclerView.setAdapter(mAdapter = new Adapter());
    mProgressUi = view.findViewById(R.id.progress_ui);
    mProgressUi.setVisibility(View.VISIBLE);
    // Destroying the loader first makes each new view send a fresh request instead of reusing an
    // earlier result.
    LoaderManager.getInstance(this).destroyLoader(LOAD_COUNTRIES);
    LoaderManager.getInstance(this).initLoader(LOAD_COUNTRIES, new Bundle(), this);
  }

  public void setListener(CountrySelectedListener listener) {
    mListener = listener;
  }

  @NonNull
  @Override
  public Loader<ServerResponse> onCreateLoader(int id, @Nullable Bundle args) {
    return new ServerResponseLoader(getActivity());
  }

  @Override
  public void onLoadFinished(@NonNull Loader<ServerResponse> loader, ServerResponse data) {
    // The progress view is hidden before the isAdded check, so it goes away even when the result
    // is then ignored.
    mProgressUi.setVisibility(View.GONE);
    if (!isAdded()) return;
    // A null response only shows an error toast and leaves the adapter unchanged.
    if (data == null) {
      Util.showToast(getActivity(), getString(R.string.error));
      return;
    }
    // Only ResultCountry entries are kept and other Result types are skipped, so the list can be
    // shorter than the response.
    ArrayList<Result> countryResult = data.getResults();
    List<ResultCountry> result = new ArrayList<>(countryResult.size());
    for (Result r : countryResult) {
      if (r instanceof ResultCountry) result.add((ResultCountry) r);
    }
    mAdapter.setCountries(result);
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public void onLoaderReset(@NonNull Loader<ServerResponse> loader) {

  }

  @Override
  public void onResume() {
    super.onResume();
    // On each resume, the window width is set to the popup_width dimension and the height follows
    // the content.
    int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
    getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
  }


  /**
   * Static, so it holds no reference to the dialog, only the context it was built with.
   */
  private static class ServerResponseLoader extends AsyncTaskLoader<ServerResponse> {
    private final Context mContext;

    public ServerResponseLoader(@NonNull Context context) {
      super(context);
      mContext = context;
    }

    @Override
    protected void onStartLoading() {
      // Starts a new load every time the loader starts, because no result is cached for reuse.
      forceLoad();
    }

    @Override
    public void deliverResult(ServerResponse data) {
      // Drops results that arrive after the loader has stopped.
      if (isStarted()) super.deliverResult(data);
    }

    @Override
    public ServerResponse loadInBackground() {
      // Runs on the loader's worker thread, which keeps the server call off the main thread.
      return LoginServer.getInstance(mContext).getCountries();
    }
  }

  class Adapter extends RecyclerView.Adapter {
    /**
     * Starts empty, so getItemCount returns 0 until the first load finishes.
     */
    private ResultCountry[] mCountries = {};

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new CountryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.country_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      if (holder instanceof CountryViewHolder) {
        CountryViewHolder countryViewHolder = (CountryViewHolder) holder;
        countryViewHolder.bind(mCountries[position]);
      }
    }

    public void setCountries(List<ResultCountry> countries) {
      // Copies the list into an array. The caller must then notify the adapter, as onLoadFinished
      // does.
      mCountries = countries.toArray(new ResultCountry[countries.size()]);
    }

    @Override
    public int getItemCount() {
      return mCountries.length;
    }

    private class CountryViewHolder extends RecyclerView.ViewHolder {
      private TextView mTextView;
      private ImageView mImageView;
      private ResultCountry mCountry;

      public CountryViewHolder(@NonNull View itemView) {
        super(itemView);
        mTextView = itemView.findViewById(R.id.country);
        mImageView = itemView.findViewById(R.id.flag);
        // Dismisses before notifying. It passes the country from the latest bind, because holders
        // are reused across rows.
        itemView.setOnClickListener(view -> {
          dismiss();
          if (mListener != null) mListener.onSelected(mCountry);
        });
      }

      void bind(ResultCountry country) {
        mCountry = country;
        mTextView.setText(country.name_ar);
        // Picasso loads country.flag asynchronously into the reused image view.
        Picasso.get().load(country.flag).into(mImageView);
      }
    }
  }
}
