// Stand-in for Huawei Ads install referrer (com.huawei.hms:ads-installreferrer): only the listener type that Branch's classes implement.
package com.huawei.hms.ads.installreferrer.api;

/**
 * Branch's Huawei AppGallery referrer code implements this type, and a JVM (unlike ART) can't
 * link Branch's referrer classes without it. The Huawei client itself is absent, so Branch skips
 * that referrer.
 */
public interface InstallReferrerStateListener {

    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
