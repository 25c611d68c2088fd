// Stand-in for part of the ad SDK, which no registry serves: only the members AdActivity calls; it serves no ad.
package com.garranix.kocxd269848;

import android.app.Activity;
import android.app.ProgressDialog;

public class AppWallView {

    public AppWallView(Activity activity, ProgressDialog progressDialog) {
    }

    public void dismiss() {
    }
}
