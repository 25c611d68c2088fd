// Stand-in for part of the ad SDK, which no registry serves: only the members AdActivity calls; it serves no ad.
package com.garranix.kocxd269848;

public class Main {

    public static Main main;

    private boolean smartwallAd;

    public boolean isSmartwallAd() {
        return smartwallAd;
    }

    public void setSmartWallAd(boolean smartwallAd) {
        this.smartwallAd = smartwallAd;
    }

    public void deleteJson(AdConfig.AdType type) {
    }
}
