// Stand-in for the Branch SDK (io.branch.sdk.android:library): the error a session answers with.
package io.branch.referral;

public class BranchError {

    private final String mMessage;

    public BranchError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
