package com.dalvitro.mobile_sdk.main.policy;

/**
 * Stand-in of the bot-defence SDK's type (see DalviTro). How the SDK handles a request of an intercepted domain.
 */
public enum HSAutomaticInterceptorType {
    INTERCEPT
}
