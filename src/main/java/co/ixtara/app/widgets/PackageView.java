package co.ixtara.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.ixtara.app.R;
import co.ixtara.app.server.data.store.ResultTopOffPackage;
import co.ixtara.app.util.Util;

/**
 * Card for one top-up package: shows its yaqutat, price and offer text, and keeps the package so
 * a tap can buy it. A card with only setYaqutat (no package) has tier id 0 and no bundle.
 */
public class PackageView extends LinearLayout {
    private TextView mYaqutatTv;
    private TextView mPriceTv;
    private TextView mDescriptionTv;
    private ResultTopOffPackage mPackage;
    private int mYaqutat;

    public PackageView(Context context) {
        super(context);
        initialize(context);
    }

    public PackageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PackageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.package_view, this, true);
        mYaqutatTv = findViewById(R.id.package_yaqutat);
        mPriceTv = findViewById(R.id.package_price);
        mDescriptionTv = findViewById(R.id.package_description);
    }

    /**
     * Shows the package and makes the card visible (empty slots start hidden in the layout).
     */
    public void setValues(ResultTopOffPackage topOffPackage) {
        mPackage = topOffPackage;
        setYaqutat(topOffPackage.amount);
        Util.setPrice(mPriceTv, topOffPackage.price, getContext());
        mDescriptionTv.setText(topOffPackage.offerDesc);
        setVisibility(VISIBLE);
    }

    public void setYaqutat(int yaqutat) {
        mYaqutat = yaqutat;
        mYaqutatTv.setText(getResources().getString(R.string.package_yaqutat, yaqutat));
    }

    public int getYaqutat() {
        return mYaqutat;
    }

    /**
     * The USD price rounded to whole dollars; 0 without a package.
     */
    public int getPriceUsd() {
        return mPackage == null ? 0 : Math.round(mPackage.priceUsd);
    }

    public int getTierId() {
        return mPackage == null ? 0 : mPackage.id;
    }

    public String getTierDescription() {
        return mPackage == null ? null : mPackage.offerDesc;
    }

    /**
     * The Play product id of the package.
     */
    public String getBundle() {
        return mPackage == null ? null : mPackage.bundle;
    }
}
