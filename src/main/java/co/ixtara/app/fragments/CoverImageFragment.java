/*
 * Displays one cover image full screen under a toolbar that becomes the activity's action bar. The
 * URL comes from setImageUrl before the view is built, or from saved state after recreation.
 * Picasso loads it while a progress bar shows, and the callbacks hide the bar on both success and
 * failure.
 */
package co.ixtara.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import co.ixtara.app.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class CoverImageFragment extends Fragment {

    private static final String EXTRA_STATE_URL = "url";

    private String mImageUrl;

    public void setImageUrl(String url) {
        mImageUrl = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_cover_image, container, false);

        if (v == null) {
            return null;
        }

        // A saved URL takes precedence, since a recreated fragment loses the value passed to
        // setImageUrl.
        if (savedInstanceState != null) {
            mImageUrl = savedInstanceState.getString(EXTRA_STATE_URL);
        }

        // The host must be an AppCompatActivity for the cast below to succeed.
        Toolbar myToolbar = v.findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);

        myToolbar.setNavigationIcon(R.drawable.ab_back);

        getActivity().setTitle(getString(R.string.app_name));

        final ImageView photoIv = v.findViewById(R.id.cover_imageView);

        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.cover_progressBar);
        progressBar.setVisibility(View.VISIBLE);

        Picasso.get().load(mImageUrl).
                into(photoIv, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBar.setVisibility(View.GONE);
                        // On failure the system error icon is set as the view's background.
                        photoIv.setBackgroundResource(android.R.drawable.stat_notify_error);
                    }
                });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so that onCreateView can reload the same image after recreation.
        outState.putString(EXTRA_STATE_URL, mImageUrl);
    }

}
