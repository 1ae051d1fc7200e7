package com.dalvitro.mobile_sdk.main.policy;

/**
 * Configuration the SDK is started with; the app sets its request interception part.
 */
public class HSPolicy {

    private final HSAutomaticInterceptorPolicy mAutomaticInterceptorPolicy = new HSAutomaticInterceptorPolicy();

    public HSAutomaticInterceptorPolicy getAutomaticInterceptorPolicy() {
        return mAutomaticInterceptorPolicy;
    }
}
