/*
 * Lists book ratings in a RecyclerView, either in full with an optional loader row at the end or
 * as a preview capped at three entries. Callers fill the list from getRatingItems and set the
 * load-more and preview flags, and getItemCount turns those flags into a position count.
 * onBindViewHolder passes null for the position past the list, so that row shows a spinner. Each
 * row compares the rating's author with the user id given at construction to choose between an
 * edit badge and a report badge, and report clicks go to the OnReportListener.
 */
package co.ixtara.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.server.data.store.ResultRating;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RatingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "RatingsAdapter";
    private final List<ResultRating> mRatings = new ArrayList<>();
    private boolean mCanLoadMore;
    private boolean mPreview;
    private final int mUserId;
    private OnReportListener onReportListener;

    public void setOnReportListener(OnReportListener onReportListener) {
        this.onReportListener = onReportListener;
    }

    public RatingsAdapter(int userId) {
        this.mUserId = userId;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        mCanLoadMore = canLoadMore;
    }

    public List<ResultRating> getRatingItems() {
        return mRatings;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RatingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rating_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final RatingViewHolder ratingViewHolder = (RatingViewHolder) holder;
        // Only the loader position lies past the end of the list, and null switches that row to
        // its spinner.
        if(position >= mRatings.size()) {
            ratingViewHolder.bind(null);
        } else
            ratingViewHolder.bind(mRatings.get(position));
    }

    @Override
    public int getItemCount() {
        // Preview ignores the loader flag: 10 ratings with load-more on give 3 positions in
        // preview and 11 otherwise, while 2 ratings in preview give 2.
        if(mPreview) return Math.min(mRatings.size(), 3);
        return mRatings.size() + (mCanLoadMore ? 1 : 0);
    }

    public boolean canLoadMore() {
        return mCanLoadMore;
    }

    public void setPreview(boolean isPreview) {
        mPreview = isPreview;
    }

    public class RatingViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar progress;
        private final CircleImageView photo;
        private final TextView nickname;
        private final TextView date;
        private final TextView comment;
        private final RatingBar rating;
        private final View edit;
        private final View report;

        /**
         * Each holder has its own formatter, using English month names whatever the device locale
         * is.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        final View root;

        public RatingViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            progress = itemView.findViewById(R.id.progress);
            photo = itemView.findViewById(R.id.photo);
            nickname = itemView.findViewById(R.id.nickname);
            date = itemView.findViewById(R.id.date);
            comment = itemView.findViewById(R.id.comment);
            rating = itemView.findViewById(R.id.rating);
            // Mirrors the bar horizontally, so the stars fill from the right-hand side.
            rating.setScaleX(-1);
            edit = itemView.findViewById(R.id.edit_badge);
            report = itemView.findViewById(R.id.report_badge);
        }

        public void bind(ResultRating item) {
            if(item == null) {
                progress.setVisibility(View.VISIBLE);
                rating.setVisibility(View.GONE);
                photo.setVisibility(View.GONE);
                nickname.setVisibility(View.GONE);
                date.setVisibility(View.GONE);
                comment.setVisibility(View.GONE);
                edit.setVisibility(View.GONE);
                report.setVisibility(View.GONE);
                return;
            }
            progress.setVisibility(View.GONE);
            rating.setVisibility(View.VISIBLE);
            photo.setVisibility(View.VISIBLE);
            nickname.setVisibility(View.VISIBLE);
            date.setVisibility(View.VISIBLE);
            // An empty comment hides the comment line instead of leaving a blank gap.
            comment.setVisibility(item.comment.isEmpty() ? View.GONE : View.VISIBLE);
            // The user's own rating shows the edit badge; anyone else's rating shows the report
            // badge instead.
            edit.setVisibility(mUserId != item.user_id ? View.GONE : View.VISIBLE);
            report.setVisibility(mUserId != item.user_id ? View.VISIBLE : View.GONE);

            // created is treated as seconds and scaled to the milliseconds Date expects; the long
            // literal keeps the multiplication in long arithmetic, so 86400 becomes 86,400,000.
            date.setText(sdf.format(new Date(item.created*1000L)));
            nickname.setText(item.display_name);
            comment.setText(item.comment);
            rating.setRating(item.rate);

            // A null avatar shows the bundled empty profile image; otherwise Picasso loads the
            // avatar URL into the circle view.
            if(item.avatar == null) photo.setImageResource(R.drawable.empty_profile);
            else Picasso.get().load(item.avatar).noFade().into(photo);

            // The click listener is replaced on every bind, so it reports the rating currently
            // shown; setOnReportListener must be called before any report badge is tapped.
            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReportListener.onReport(item.user_id, item.book_id);
                }
            });
        }
    }

    public interface OnReportListener {
        void onReport(int userId, int bookId);
    }
}
