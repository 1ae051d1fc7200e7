/*
 * Base for store screens. It registers each fragment with the default EventBus between onStart and
 * onStop, and offers two background helpers: one refreshes balance and payments and then calls
 * back, and one fetches a one-time login token with bounded retries.
 */
package co.ixtara.app.fragments.store;

import androidx.fragment.app.Fragment;

import co.ixtara.app.helpers.TaskRunner;
import co.ixtara.app.server.data.store.ResultSingleLoginToken;
import co.ixtara.app.server.store.StoreServer;
import co.ixtara.app.util.StoreUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class StoreFragment extends Fragment {

    private static final int MAX_TOKEN_TRIES = 5;

    protected String mOneTimeToken;

    /**
     * Runs the refresh off the main thread, skipping it when the fragment is detached. The
     * callback, if given, runs afterwards either way.
     */
    void loadBalanceAndPayments(final Callback callback) {
        new TaskRunner().executeAsync(() -> {
            if (isAdded() && getActivity() != null)
                StoreUtil.refreshBalanceAndPayments(getActivity());
            return null;
        }, result -> {
            if (callback != null)
                callback.onCall();
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Checked first because unregistering an object that was never registered is not allowed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Each failed or malformed response calls this again with tries + 1. Starting at 1, at most
     * five requests are made before null is passed to the callback.
     */
    protected void getOneTimeToken(final int tries, final TokenCallback callback) {
        if (tries > MAX_TOKEN_TRIES) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        new TaskRunner().executeAsync(() -> StoreServer.getInstance(getActivity()).getOnetimeToken(), result -> {
            if (result == null || result.getResults().isEmpty() || !(result.getResults().get(0) instanceof ResultSingleLoginToken)) {
                getOneTimeToken(tries + 1, callback);
                return;
            }
            ResultSingleLoginToken resultSingleLoginToken = (ResultSingleLoginToken) result.getResults().get(0);
            mOneTimeToken = resultSingleLoginToken.token;
            if (callback != null)
                callback.onResult(mOneTimeToken);
        });
    }

    public abstract void setCouponCode(String couponCode);

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StoreFragment event) {
    }

    interface Callback {
        void onCall();
    }

    public interface TokenCallback {
        void onResult(final String token);
    }

}
