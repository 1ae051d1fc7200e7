/*
 * A profile dialog of type 2 for sex, country and region. The caller presets values with the
 * setters before showing it. onViewCreated applies fonts, then setValues fills the views, and only
 * after that does setEventHandlers attach listeners, so preset values are not counted as changes.
 * Picking a country or region opens a child selection dialog whose callback updates the field and
 * its changed flag. isValid requires a sex and a region, and a new country choice clears the
 * region.
 */
package co.ixtara.app.fragments.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.ixtara.app.R;
import co.ixtara.app.server.data.user.ResultCountry;
import co.ixtara.app.server.data.user.ResultRegion;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ExtendedInfoDialog extends ProfileInfoDialog {
    /**
     * Values kept in mSex; setValues compares them ignoring case.
     */
    public static final String SEX_MALE = "m";
    public static final String SEX_FEMALE = "f";

    private final DateFormat mSimpleDateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG);

    private ResultCountry mSelectedCountry;
    private ResultRegion mSelectedRegion;
    private ImageView mFlagIv;
    private TextView mCountryTv, mChooseRegion, mChooseRegionLabel;
    private RadioButton mRadioFemale, mRadioMale;
    private View mChooseCountry;
    /**
     * Empty means no sex chosen, so neither radio button is checked at start.
     */
    private String mSex = "";
    /**
     * Set only by the listeners reacting to the user, never by the setters; setCountryChanged can
     * also reset the country flag.
     */
    private boolean mSexChanged, mCountryChanged, mRegionChanged, mDateChanged;
    private TextView mSexLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mType = 2;
        // Inflated with no parent view.
        return inflater.inflate(R.layout.fragment_dialog_extended_info, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCountryTv = view.findViewById(R.id.country_tv);
        mFlagIv = view.findViewById(R.id.flag_iv);
        mChooseCountry = view.findViewById(R.id.choose_country);
        mChooseRegion = view.findViewById(R.id.choose_region);
        mRadioMale = view.findViewById(R.id.radio_male);
        mRadioFemale = view.findViewById(R.id.radio_female);

        Typeface regTf = getResources().getFont(R.font.regular);
        mCountryTv.setTypeface(regTf);
        mChooseRegion.setTypeface(regTf);
        mRadioMale.setTypeface(regTf);
        mRadioFemale.setTypeface(regTf);

        mSexLabel = view.findViewById(R.id.sex_label);
        mSexLabel.setTypeface(regTf);
        TextView countryLabel = view.findViewById(R.id.country_label);
        countryLabel.setTypeface(regTf);
        mChooseRegionLabel = view.findViewById(R.id.region_label);
        mChooseRegionLabel.setTypeface(regTf);

        // Must run before setEventHandlers, or checking a radio button here would fire its
        // listener and mark sex as changed.
        setValues();
        setEventHandlers();
    }

    @Override
    protected void setEventHandlers() {
        super.setEventHandlers();

        mChooseCountry.setOnClickListener((tv) -> {
            SelectCountryDialog countryDialog = new SelectCountryDialog();
            countryDialog.setListener(new SelectCountryDialog.CountrySelectedListener() {
                @Override
                public void onSelected(ResultCountry selectedCountry) {
                    // A new country clears the region and resets its label, then setValues shows
                    // the new name and flag.
                    mSelectedCountry = selectedCountry;
                    mCountryChanged = true;
                    mSelectedRegion = null;
                    mChooseRegion.setText(R.string.choose_region);
                    setValues();
                }
            });
            countryDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            countryDialog.show(getActivity().getSupportFragmentManager(), "choose-country");
        });

        mChooseRegion.setOnClickListener((tv) -> {
            SelectRegionDialog regionDialog = new SelectRegionDialog();
            regionDialog.setListener((region) -> {
                        mSelectedRegion = region;
                        mChooseRegion.setText(region.name_ar);
                        mRegionChanged = true;
                    }
            );
            // Passes the current country, which is still null if none was preset or picked.
            regionDialog.setCountry(mSelectedCountry);
            regionDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            regionDialog.show(getActivity().getSupportFragmentManager(), "choose-region");
        });

        // Only the button becoming checked records a value; the other button's unchecked callback
        // is ignored.
        mRadioFemale.setOnCheckedChangeListener((tv, checked) -> {
                    if (checked) {
                        mSexChanged = true;
                        mSex = ExtendedInfoDialog.SEX_FEMALE;
                    }
                }
        );

        mRadioMale.setOnCheckedChangeListener((tv, checked) -> {
                    if (checked) {
                        mSexChanged = true;
                        mSex = ExtendedInfoDialog.SEX_MALE;
                    }
                }
        );
    }

    @Override
    protected void setValues() {
        super.setValues();

        // "M" checks the male button; a value other than m or f, in either case, checks neither.
        if (mSex.equalsIgnoreCase(ExtendedInfoDialog.SEX_MALE))
            mRadioMale.setChecked(true);
        if (mSex.equalsIgnoreCase(ExtendedInfoDialog.SEX_FEMALE))
            mRadioFemale.setChecked(true);

        if (mSelectedCountry != null) {
            mCountryTv.setText(mSelectedCountry.name_ar);
            // Picasso loads the image at the country's flag value into the flag view.
            Picasso.get().load(mSelectedCountry.flag).into(mFlagIv);
        }
        if (mSelectedRegion != null) {
            mChooseRegion.setText(mSelectedRegion.name_ar);
        }
    }

    @Override
    protected boolean isValid() {
        // Both checks run before returning, so every blank field shows its error at once; with no
        // sex and no region, both labels are marked.
        boolean isSexValid = true;
        if (!mRadioFemale.isChecked() && !mRadioMale.isChecked()) {
            isSexValid = false;
            mSexLabel.setError(getString(R.string.error_blank));
        }

        boolean isRegionValid = true;
        // The country is not checked on its own, but a country change sets the region to null, so
        // a region must be picked again after it.
        if (mSelectedRegion == null) {
            isRegionValid = false;
            mChooseRegionLabel.setError(getString(R.string.error_blank));
        }

        return isSexValid && isRegionValid;
    }

    public ResultCountry getSelectedCountry() {
        return mSelectedCountry;
    }

    public void setSelectedCountry(ResultCountry selectedCountry) {
        this.mSelectedCountry = selectedCountry;
    }

    public ResultRegion getSelectedRegion() {
        return mSelectedRegion;
    }

    public void setSelectedRegion(ResultRegion selectedRegion) {
        this.mSelectedRegion = selectedRegion;
    }

    public String getSex() {
        return mSex;
    }

    public void setSex(String sex) {
        this.mSex = sex;
    }

    public boolean isSexChanged() {
        return mSexChanged;
    }

    public boolean isCountryChanged() {
        return mCountryChanged;
    }

    public void setCountryChanged(boolean countryChanged) {
        this.mCountryChanged = countryChanged;
    }

    public boolean isRegionChanged() {
        return mRegionChanged;
    }
}
