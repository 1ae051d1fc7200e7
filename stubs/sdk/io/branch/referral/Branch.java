// Stand-in for the Branch SDK (io.branch.sdk.android:library): its service can't be had here, and
// the real library, offline, keeps retrying its queued requests from one start to the next.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Attribution and deferred deep links. A session asked for gets its answer on the main thread:
 * no referring data, and an error saying that the service is not available.
 */
public class Branch {

    private static Branch sInstance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static void enableLogging() {
    }

    public static Branch getAutoInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Branch();
        }
        return sInstance;
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder();
    }

    public static class InitSessionBuilder {
        private BranchReferralInitListener mCallback;

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            mCallback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            return this;
        }

        public void init() {
            answer();
        }

        public void reInit() {
            answer();
        }

        private void answer() {
            BranchReferralInitListener callback = mCallback;
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() ->
                        callback.onInitFinished(null, new BranchError("The attribution service is not available here")));
            }
        }
    }
}
