// Stand-in for part of the ad SDK, which no registry serves: only the members AdActivity calls; it serves no ad.
package com.garranix.kocxd269848;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

public class MraidView extends WebView {

    public MraidView(Context context, String adContent, Handler handler) {
        super(context);
    }
}
