package com.dalvitro.mobile_sdk.main.policy;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in of the bot-defence SDK's type (see DalviTro). Which requests the SDK intercepts: the domains, per app id, and how.
 */
public class HSAutomaticInterceptorPolicy {

    private HSAutomaticInterceptorType mInterceptorType;
    private Set<String> mInterceptedDomains = new HashSet<>();
    private String mAppId;

    public void setInterceptorType(HSAutomaticInterceptorType interceptorType) {
        mInterceptorType = interceptorType;
    }

    public void setInterceptedDomains(HashSet<String> domains, String appId) {
        mInterceptedDomains = new HashSet<>(domains);
        mAppId = appId;
    }
}
