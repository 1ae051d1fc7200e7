/*
 * Shows a fixed array of store banners in a RecyclerView. Each row inflates banner_item and loads
 * the banner's imageUrlX3 with Picasso, rounded with a light-grey colour and the cover radius,
 * with a placeholder on error. Tapping a row hands the bound banner to
 * LinkDataHelper.handleBannerData.
 */
package co.ixtara.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.R;
import co.ixtara.app.server.data.store.ResultStoreBanner;
import co.ixtara.app.util.LinkDataHelper;
import co.ixtara.app.util.RounderTransformer;
import co.ixtara.app.widgets.BannerView;

import com.squareup.picasso.Picasso;

public class BannerAdapterCMS extends RecyclerView.Adapter<BannerAdapterCMS.BannerViewHolder> {

    private final Context mContext;
    /**
     * The array must not be null, since getItemCount reads its length.
     */
    private final ResultStoreBanner[] mResultStoreBanners;

    public BannerAdapterCMS(ResultStoreBanner[] resultStoreBanners, Context context) {
        mResultStoreBanners = resultStoreBanners;
        mContext = context;
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_item, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        holder.bind(mResultStoreBanners[position]);
    }

    @Override
    public int getItemCount() {
        return mResultStoreBanners.length;
    }

    /**
     * Not static, so the holder can use the adapter's context for clicks and image styling.
     */
    class BannerViewHolder extends RecyclerView.ViewHolder {
        BannerView bannerImage;
        /**
         * Reset on each bind, so the click listener set once in the constructor always acts on the
         * banner currently shown after recycling.
         */
        ResultStoreBanner mBanner;


        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            bannerImage = (BannerView) itemView.findViewById(R.id.banner);
            itemView.setOnClickListener(v -> {
                LinkDataHelper.handleBannerData(mContext, mBanner);
            });
        }

        void bind(ResultStoreBanner banner) {
            mBanner = banner;
            // Loading into a view replaces any earlier Picasso request for it, so a recycled
            // holder doesn't end up with a stale image.
            Picasso.get().load(mBanner.imageUrlX3)
                    .transform(new RounderTransformer(ContextCompat.getColor(mContext, R.color.light_grey),
                            (int) mContext.getResources().getDimension(R.dimen.main_books_cover_radius)))
                    .error(R.drawable.ic_placeholder)
                    .into(bannerImage);
        }
    }
}
