package com.dalvitro.mobile_sdk.main.policy;

/**
 * Stand-in of the bot-defence SDK's type (see DalviTro). Configuration the SDK is started with; the app sets its request interception part.
 */
public class HSPolicy {

    private final HSAutomaticInterceptorPolicy mAutomaticInterceptorPolicy = new HSAutomaticInterceptorPolicy();

    public HSAutomaticInterceptorPolicy getAutomaticInterceptorPolicy() {
        return mAutomaticInterceptorPolicy;
    }
}
