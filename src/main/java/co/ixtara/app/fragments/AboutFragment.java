/*
 * Builds the about screen from its layout: it sets the activity title, doubles the line spacing of
 * two body paragraphs, adds the build version to the version label and gives the share widget its
 * text and link. The other views get click handlers that open external pages or apps through
 * ACTION_VIEW intents, or open an email dialog through Util. Three of these handlers catch
 * ActivityNotFoundException and show a toast instead of crashing.
 */
package co.ixtara.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.ixtara.app.BuildConfig;
import co.ixtara.app.R;
import co.ixtara.app.util.Util;
import co.ixtara.app.widgets.ShareWidget;

public class AboutFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // getActivity returns null once the fragment is detached, so the title is only set while
        // it is attached.
        if (getActivity() != null)
            getActivity().setTitle(getResources().getString(R.string.about));

        TextView aboutP1 = rootView.findViewById(R.id.about_ixtara_part1_body);
        // Adds no extra pixels and multiplies the line height by 2.0, so a 20px line becomes 40px.
        aboutP1.setLineSpacing(0, 2.0f);
        TextView aboutP2 = rootView.findViewById(R.id.about_ixtara_part2_body);
        aboutP2.setLineSpacing(0, 2.0f);

        TextView versionCode = rootView.findViewById(R.id.about_version_number);
        // append keeps the label text from the layout. For example, a label "Version" with
        // VERSION_NAME "3.1" becomes "Version  - 3.1", and a staging build then adds " (STAGING)".
        versionCode.append("  - " + BuildConfig.VERSION_NAME);
        if (BuildConfig.IS_STAGING) {
            versionCode.append(" (STAGING)");
        }

        ShareWidget shareWidget = rootView.findViewById(R.id.about_shareWidget);
        shareWidget.setShareText(getString(R.string.share_text));
        shareWidget.setShareUrl("http://bit.ly/example01");

        // The app-scheme link is tried first. queryIntentActivities with MATCH_DEFAULT_ONLY lists
        // the activities that can handle it, and an empty list swaps the intent data to the web
        // address before the launch.
        rootView.findViewById(R.id.about_facebook_share_icon).setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("fb://page/000000000000000"));
                // fall back to the web page when no app handles the fb:// link
                if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                    intent.setData(Uri.parse("https://www.facebook.com/exampleapp"));
                }
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Reached when no activity handles either address. The toast is skipped once the
                // fragment is detached, because getContext then returns null.
                if (getContext() != null)
                    Util.showToast(getContext(), getString(R.string.error));
            }
        });
        rootView.findViewById(R.id.about_twitter_share_icon).setOnClickListener(v -> {
            Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/exampleapp"));
            startActivity(twitter);
        });

        rootView.findViewById(R.id.about_contact_us).setOnClickListener(v -> {
            Util.showSendEmailDialog(getActivity());
        });

        TextView show_agreement = rootView.findViewById(R.id.show_agreement);
        String text = show_agreement.getText().toString();
        SpannableString content = new SpannableString(text);
        // The UnderlineSpan runs from 0 to the full length, so the whole agreement text is
        // underlined, whatever it contains.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        show_agreement.setText(content);
        show_agreement.setOnClickListener(view -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bookstore.example/privacy"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Util.showToast(getActivity(), getString(R.string.no_browser));
            }
        });

        // Opens the same address as the agreement text above, with the same fallback toast when no
        // browser is installed.
        rootView.findViewById(R.id.privacy_policy_label).setOnClickListener(view -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bookstore.example/privacy"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Util.showToast(getActivity(), getString(R.string.no_browser));
            }
        });

        return rootView;
    }
}
