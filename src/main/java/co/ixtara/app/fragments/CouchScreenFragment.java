/*
 * Shows one coach screen with a title and an image resource. The caller must call set before the
 * view is created, since onCreateView reads those fields; they are not saved, so a recreated
 * fragment starts without them.
 */
package co.ixtara.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.ixtara.app.R;

public class CouchScreenFragment extends Fragment {

    TextView titleTv;
    ImageView imageIv;
    private String title;
    private int image;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_couching, container, false);
        titleTv = v.findViewById(R.id.title);
        imageIv = v.findViewById(R.id.image);

        titleTv.setText(title);
        imageIv.setImageResource(image);

        return v;
    }

    public void set(String title, int image) {
        this.title = title;
        this.image = image;
    }

}
