/*
 * Singleton that fetches subscription plans in the background and caches them for
 * getSubscriptionPlansList, which returns null until a load succeeds. After each load,
 * LoginSharedPreferences records 1 when plans arrived and 0 when the response was null, empty or
 * not made of plans.
 */
package co.ixtara.app.helpers;

import android.content.Context;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.subscription.ResultSubscriptionPlan;
import co.ixtara.app.server.subscription.SubscriptionServer;
import co.ixtara.app.settings.LoginSharedPreferences;

import java.util.ArrayList;

public class SubscriptionPlansHelper {

    private static final String TAG = SubscriptionPlansHelper.class.getSimpleName();

    private static SubscriptionPlansHelper sInstance;
    private final Context mContext;
    private ArrayList<ResultSubscriptionPlan> mSubscriptionPlansList;

    private SubscriptionPlansHelper(Context context) {
        mContext = context;
    }

    public static SubscriptionPlansHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SubscriptionPlansHelper(context);
        }
        return sInstance;
    }

    public ArrayList<ResultSubscriptionPlan> getSubscriptionPlansList() {
        return mSubscriptionPlansList;
    }

    public void loadSubscriptionPlans() {
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(() -> {

            return SubscriptionServer.getInstance(mContext).getSubscriptionPlans();
        }, serverResponse -> {
            // Only the first result's type is checked before the response counts as a plan list. A
            // failed load leaves any earlier list in place.
            if (serverResponse == null || serverResponse.getResults().size() == 0 || !(serverResponse.getResults().get(0) instanceof ResultSubscriptionPlan)) {
                LoginSharedPreferences.getInstance(mContext)
                        .setSubscriptionStatus(0);
                return;
            }
            ArrayList<Result> duplicatedList = serverResponse.getResults();
            // A fresh list replaces the old one, so repeated loads never duplicate plans.
            mSubscriptionPlansList = new ArrayList<>(duplicatedList.size());
            LoginSharedPreferences.getInstance(mContext)
                    .setSubscriptionStatus(1);
            for (Result result : duplicatedList) {
                ResultSubscriptionPlan plan = (ResultSubscriptionPlan) result;
                mSubscriptionPlansList.add(plan);
            }
        });
    }

}
