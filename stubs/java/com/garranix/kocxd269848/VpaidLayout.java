// Stand-in for part of the ad SDK, which no registry serves: only the members AdActivity calls; it serves no ad.
package com.garranix.kocxd269848;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.widget.FrameLayout;

public class VpaidLayout extends FrameLayout {

    public VpaidLayout(Context context, XmlParser parser, Handler handler, Uri uri, String extra,
            ProgressDialog progressDialog) {
        super(context);
    }

    public void start() {
    }
}
