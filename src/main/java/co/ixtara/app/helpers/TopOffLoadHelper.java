/*
 * Keeps in memory the top-up packages from the latest load that returned them. loadTopOff asks
 * StoreServer for them on a background thread and replaces the list on the main thread, while
 * getTopOffList returns it, null until a load succeeds.
 */
package co.ixtara.app.helpers;

import android.content.Context;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.store.ResultTopOffPackage;
import co.ixtara.app.server.store.StoreServer;

import java.util.ArrayList;

/**
 * A singleton that caches the top-up packages from the latest successful load, the same way
 * SubscriptionPlansHelper caches the plans.
 */
public class TopOffLoadHelper {

    /**
     * Created on the first getInstance call; the context of that call serves every later load.
     */
    private static TopOffLoadHelper sInstance;
    private final Context mContext;
    private ArrayList<ResultTopOffPackage> mTopOffList;

    private TopOffLoadHelper(Context context) {
        mContext = context;
    }

    public static TopOffLoadHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TopOffLoadHelper(context);
        }
        return sInstance;
    }

    public ArrayList<ResultTopOffPackage> getTopOffList() {
        return mTopOffList;
    }

    public void loadTopOff() {
        new TaskRunner().executeAsync(() -> StoreServer.getInstance(mContext).getTopOffPackages(), serverResponse -> {
            // A null or empty answer, or one whose first result is not a package, keeps the
            // previous list.
            if (serverResponse == null || serverResponse.getResults().isEmpty()
                    || !(serverResponse.getResults().get(0) instanceof ResultTopOffPackage)) {
                return;
            }
            ArrayList<ResultTopOffPackage> list = new ArrayList<>(serverResponse.getResults().size());
            for (Result result : serverResponse.getResults()) {
                list.add((ResultTopOffPackage) result);
            }
            // The new list is built fully first and then swapped in whole.
            mTopOffList = list;
        });
    }
}
