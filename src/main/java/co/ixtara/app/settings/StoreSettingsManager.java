/*
 * Caches store data (a balance, a list of payment methods and a last-refresh number) in the
 * STORE_SETTINGS preferences file, behind one lazily created shared instance. The constructor
 * parses the stored JSON text back into objects, and the setters write them out as strings.
 * Missing or unreadable text becomes an empty balance or an empty array instead of an error.
 */
package co.ixtara.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultPaymentMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSettingsManager {
    public static final String TAG = "StoreSettingsManager";
    private final static String SETTING_SHARED_PREFERENCES_KEY = "STORE_SETTINGS";

    private final static String LAST_REFRESH = "last_refresh";
    private final static String PAYMENT_METHODS = "payment_methods";
    private final static String BALANCE = "balance";

    private static StoreSettingsManager sManager;

    private int mLastRefresh;
    private ResultPaymentMethod[] mPaymentMethods;
    private ResultBalance mBalance;
    private SharedPreferences mSharedPreferences;

    private StoreSettingsManager(Context context) {
        mSharedPreferences = context.getSharedPreferences(SETTING_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // The "{}" and "[]" defaults make a missing key parse to an empty object and an empty
        // array.
        String balance = mSharedPreferences.getString(BALANCE, "{}");
        String paymentMethods = mSharedPreferences.getString(PAYMENT_METHODS, "[]");

        try {
            mBalance = new ResultBalance( new JSONObject(balance));
        } catch (JSONException e) {
            mBalance = new ResultBalance(new JSONObject());
        }

        try {
            // Any element that is not a JSON object throws JSONException, and the catch then drops
            // the whole list, not just that entry.
            JSONArray PM = new JSONArray(paymentMethods);
            int size = PM.length();
            List<ResultPaymentMethod> paymentMethodsList = new ArrayList<>(size);
            for (int i = 0; i < size; i++)
                paymentMethodsList.add(new ResultPaymentMethod(PM.getJSONObject(i)));
            mPaymentMethods = paymentMethodsList.toArray(new ResultPaymentMethod[paymentMethodsList.size()]);

        } catch (JSONException e) {
            mPaymentMethods = new ResultPaymentMethod[0];
        }

        // After this point both fields are non-null.
        if (mBalance == null) mBalance = new ResultBalance(new JSONObject());
        if (mPaymentMethods == null) mPaymentMethods = new ResultPaymentMethod[0];

        // Reads 0 when the key was never stored, while clearAll stores -1, so the two cases can be
        // told apart.
        mLastRefresh = mSharedPreferences.getInt(LAST_REFRESH, 0);
    }

    public static StoreSettingsManager getInstance(Context context) {
        if (sManager == null)
            sManager = new StoreSettingsManager(context);
        return sManager;
    }

    public void setLastRefresh(int mLastRefresh) {
        this.mLastRefresh = mLastRefresh;
        mSharedPreferences.edit().putInt(LAST_REFRESH, mLastRefresh).apply();
    }

    /**
     * For null or empty input the file gets "[]", but the field keeps the argument as given. After
     * clearAll, getPaymentMethods can return null until the next load, which yields an empty
     * array. If serializing fails, the exception is swallowed and the old stored string stays.
     */
    public void setPaymentMethods(ResultPaymentMethod[] mPaymentMethods) {
        this.mPaymentMethods = mPaymentMethods;
        if (mPaymentMethods == null || mPaymentMethods.length == 0) {
            mSharedPreferences.edit().putString(PAYMENT_METHODS, "[]").apply();
        } else
            try {
                JSONArray PM = new JSONArray();
                for (ResultPaymentMethod pm : mPaymentMethods)
                    PM.put(pm.getJsonObject());
                mSharedPreferences.edit().putString(PAYMENT_METHODS, PM.toString()).apply();
            } catch (Exception e) {
            }
    }

    /**
     * The stored text is whatever toString returns. The constructor reads it back with new
     * JSONObject, so text that does not parse loads as an empty balance.
     */
    public void setBalance(ResultBalance mBalance) {
        if (mBalance == null) mBalance = new ResultBalance(new JSONObject());
        this.mBalance = mBalance;
        try {
            mSharedPreferences.edit().putString(BALANCE, mBalance.toString()).apply();
        } catch (Exception e) {
        }
    }

    public int getLastRefresh() {
        return mLastRefresh;
    }

    public ResultBalance getBalance() {
        return mBalance;
    }

    public ResultPaymentMethod[] getPaymentMethods() {
        return mPaymentMethods;
    }

    /**
     * The last refresh is reset to -1 rather than to the 0 default.
     */
    public void clearAll(){
        setBalance(null);
        setPaymentMethods(null);
        setLastRefresh(-1);
    }
}
