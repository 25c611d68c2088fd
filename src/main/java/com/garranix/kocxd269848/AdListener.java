/*
 * Callbacks the ad code uses to tell the host app about loading, caching by ad type, showing,
 * clicks, expansion, closing, and integration or ad errors.
 */
package com.garranix.kocxd269848;

public interface AdListener {

    void noAdListener();

    void onAdLoadedListener();

    void onAdLoadingListener();

    void onCloseListener();

    void onIntegrationError(String error);

    void onAdError(String error);

    void onAdExpandedListner();

    void onAdClickedListener();

    void onAdClosed();

    void onAdCached(AdConfig.AdType type);

    void onAdShowing();

}
