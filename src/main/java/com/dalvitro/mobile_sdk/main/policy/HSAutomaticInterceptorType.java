package com.dalvitro.mobile_sdk.main.policy;

/**
 * How the SDK handles a request of an intercepted domain.
 */
public enum HSAutomaticInterceptorType {
    INTERCEPT
}
