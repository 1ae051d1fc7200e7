package com.dalvitro.mobile_sdk;

import android.app.Application;

import com.dalvitro.mobile_sdk.main.policy.HSPolicy;

/**
 * Stand-in entry point of the bot-defence client SDK: its Kotlin sources in this tree are a fragment
 * kept out of the build and its server can't be had. It keeps the configuration it is started with.
 */
public final class DalviTro {

    public static final DalviTro INSTANCE = new DalviTro();

    private String mAppId;
    private HSPolicy mPolicy;

    private DalviTro() {
    }

    public void start(Application application, String appId, HSPolicy policy) {
        mAppId = appId;
        mPolicy = policy;
    }
}
