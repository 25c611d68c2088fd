/*
 * Starts an ACTION_VIEW intent so that an installed app able to view the given URL opens it.
 */
package com.app.my.aniconnex.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UrlOpener {
    public static void openUrl(Activity activity, String url) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browse);
    }
}
