// Stand-in for part of the ad SDK, which no registry serves: only the members AdActivity calls; it serves no ad.
package com.garranix.kocxd269848;

public class AdManager {

    private static String adContent;

    public static String getAdContent() {
        return adContent;
    }

    public static void setAdContent(String content) {
        adContent = content;
    }
}
