/*
 * Shows one full-screen ad, choosing between an interstitial in a MraidView, an app wall, a VPAID
 * video or an overlay from the intent action and an ad-format extra; it finishes at once if
 * nothing matches or setup throws. The action and format values it compares against come from
 * decodeString, which builds each string from the encodedStrings table. The interstitial reaches
 * the screen through messageHandler: message 0 swaps the prepared container in, while -3 and -4
 * close the activity. The active flag and mraidView are static and shared across instances.
 * onDestroy reports the close to the AdConfig listener, has Main delete the stored data for the
 * shown type, and releases the MraidView if this instance created it.
 */
package com.garranix.kocxd269848;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class AdActivity extends Activity {

    /**
     * Shown while the interstitial, app wall or video loads. It is closed by messageHandler, by
     * onPause, or by a back press on the app wall.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared by all instances and read through isActive. It is set at the start of onCreate and
     * cleared in onDestroy.
     */
    private static boolean active = false;
    /**
     * Taken from the intent extra. The video branch overwrites it with its own format value so
     * later checks can recognise it.
     */
    private String adFormat;
    private OverlayAd overlay;
    private Intent intent;
    /**
     * Static, so the view outlives this instance until the onDestroy of the instance that made it
     * destroys and clears it.
     */
    private static WebView mraidView;
    private FrameLayout container;
    private AppWallView appWall;
    /**
     * Stays null when no branch matches, so onDestroy then skips both the listener callback and
     * Main's data deletion.
     */
    private AdConfig.AdType adType;
    Dialog dialog;
    /**
     * When set, onPause takes this layout out of its parent and clears its children.
     */
    private VpaidLayout vpaidLayout;
    int counter = 0;
    /**
     * Each decoded string starts at some index in this table and reads consecutive entries, so
     * changing one entry changes every string whose run covers it.
     */
    private static final byte[] encodedStrings = {12, -98, -45, 80, -22, -12, 1, -10, 20, -3, -12, 5, 67, -75, -12, 81, -81, -1, 76, -38, -35, -16, -3, 0, 1, -12, -37, 33, -36, -19, 9, -15, 11, -13, -7, 87, -81, -1, 40, -35, -16, -3, 0, 1, -12, -21, 3, -3, -12, 77, -67, -5, 5, -12, -37, 66, -78, -5, 6, 69, -69, -7, 1, 0, -10, 73, -72, 3, -10, -5, 1, -22, -24, -47, -2, 1, -5, 80, -75, -7, 76, -35, -37, 33, -36, -19, 9, -15, 11, -13, -7, 87, -68, -1, -4, -10, 73, -82, -4, 11, -16, -2, -37, 33, -36, -19, 9, -15, 0, -7, 61, 24, -87, 1, 4, 48, 24, -28, 10, -19, -4, 27, -12, -13, -2, 74, -56, -21, 3, -3, -12, 77, -35, -37, 66, -70, -3, -16, -3, 0, 1, -12, 18, -1, 19, -22, 19, -20, -3, 19, -4, -5, -1, -2, -1, -12, -37, 12, -5, -7, -7, 5, 69, -16, -2, -2, -2, 1, 9, -22, -37, 12, -5, -7, -7, 5, 55, -2, -2, -2, -53, 19, -4, -13, -6, 9, -8, -1, 76, -75, -12, 81, -81, -1, 76, -38, -35, -16, -3, 0, 1, -12, -17, -2, -9, 20, -13, -2, 9, -5, -5, -18, -7, 7, 9, 5, -12, 13, -5, -28, 10, -19, -4, -5, 20, -13, -2, -2, 20, -13, -20, -3, 49, -37, 66, -71, -15, -2, 1, -5};
    /**
     * Base value that some decodeString calls adjust to get their third argument.
     */
    private static int decodeKey = 205;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup, including a null action, or a null format on a path that
        // compares it, falls to the outer catch and closes the activity.
        try {
            // It has to be requested before any setContentView call.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Set before branching, so isActive reports true even while an ad is still loading.
            AdActivity.active = true;
            intent = getIntent();
            String action = intent.getAction();
            this.adFormat = intent.getStringExtra(decodeString(encodedStrings[111], encodedStrings[27] - 1, decodeKey + 1));
            // Interstitial path: both the action and the format must match.
            if (action.equals(decodeString(encodedStrings[111] + 1, 44, 211)) && this.adFormat
                    .equalsIgnoreCase(decodeString(encodedStrings[121], encodedStrings[0], encodedStrings[115]))) {
                this.adType = AdConfig.AdType.interstitial;
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                progressDialog = ProgressDialog.show(this, null, decodeString(encodedStrings[142],
                        encodedStrings[32], 152));
                this.container = new FrameLayout(this);
                final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                this.container.setLayoutParams(lp);
                // The view is built with messageHandler but not shown yet. The container becomes
                // the content view only when the handler receives message 0.
                AdActivity.mraidView = new MraidView(this, AdManager.getAdContent(), messageHandler);
                mraidView.setLayoutParams(lp);
                this.container.addView(mraidView);
            } else if (action.equals(decodeString(-encodedStrings[45],
                    encodedStrings[27] - 1, 198))
                    && this.adFormat.equalsIgnoreCase(decodeString(-encodedStrings[117], encodedStrings[23],
                    -encodedStrings[92]))) {
                // App wall path. It is recognised by its own action and format pair.
                this.adType = AdConfig.AdType.appwall;
                AppWallInitializer.init(this);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Any failure to set it is ignored so the app wall still opens.
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        		WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                    }
                } catch (Throwable e) {
                }
                progressDialog = ProgressDialog.show(this, null, decodeString(encodedStrings[144],
                        encodedStrings[32], 166));
                // The progress dialog is passed to the wall view so the wall can close it once
                // content is ready.
                this.appWall = new AppWallView(this, progressDialog);
                // The app wall reports onAdShowing as soon as it is created, while the
                // interstitial waits for message 0.
                if (AdConfig.getAdListener() != null) {
                    AdConfig.getAdListener().onAdShowing();
                }
            } else if (action.equals(decodeString(encodedStrings[111] - 1, -encodedStrings[180],
                    142))) {
                // Video path: only the action is checked, because the format extra is replaced
                // with the video format value just below.
                progressDialog = ProgressDialog.show(this, null, decodeString(encodedStrings[142],
                        encodedStrings[32], 152));
                this.adType = AdConfig.AdType.video;
                this.adFormat = decodeString(encodedStrings[121], -encodedStrings[45],
                        decodeKey & 0x3be);
                try {
                    AdActivity.active = true;
                    // The screen stays on during video.
                    getWindow().setFormat(PixelFormat.TRANSLUCENT);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // The intent's data URI is the video source given to VpaidLayout.
                    Uri pathAndUri = intent.getData();
                    new StringBuilder().append(decodeString(encodedStrings[217] + 1, encodedStrings[23],
                            -encodedStrings[1])).append(pathAndUri);
                    AdLog.log();
                    // From API 18 the user-landscape setting lets either landscape side be used
                    // while still honouring the rotation lock; older releases are fixed to plain
                    // landscape.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    } else {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    XmlParser parser = XmlParserFactory.getParser();
                    VpaidLayout layout = new VpaidLayout(this, parser,
                            messageHandler,
                            pathAndUri,
                            null, progressDialog);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, 0, 0, 0);
                    layout.setLayoutParams(params);
                    // Unlike the interstitial, the video layout becomes the content view at once
                    // and is then started.
                    this.setContentView(layout);
                    layout.start();
                } catch (Exception e) {
                    AdLog.error(decodeString(-encodedStrings[4], -encodedStrings[45],
                            encodedStrings[38] + 1), e);
                    finish();
                }
            } else if (this.adFormat
                    .equals(decodeString(encodedStrings[121] - 1,
                                         encodedStrings[217] + 1,
                                          163))
                    || this.adFormat
                    .equals(decodeString(encodedStrings[121], encodedStrings[46], encodedStrings[55]))
                    || this.adFormat
                    .equals(decodeString(encodedStrings[121], encodedStrings[46], 148))
                    || this.adFormat
                    .equals(decodeString(encodedStrings[121], encodedStrings[46], 150))) {
                this.adType = AdConfig.AdType.overlay;
                // Only one overlay is created for each instance.
                if (this.overlay == null) {
                    this.overlay = new OverlayAd(this);
                }
            } else {
                // Any other action or format closes the activity without showing anything.
                this.finish();
            }
        } catch (final Exception e) {
            this.finish();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        try {
            if (this.adFormat != null &&
                    (this.adFormat
                            .equals(decodeString(encodedStrings[121] - 1, encodedStrings[217] + 1, 163))
                            || this.adFormat
                            .equals(decodeString(encodedStrings[121], encodedStrings[46], encodedStrings[55]))
                            || this.adFormat
                            .equals(decodeString(encodedStrings[121], encodedStrings[46], 148))
                            || this.adFormat
                            .equals(decodeString(encodedStrings[121], encodedStrings[46], 150)))) {
                if (this.overlay != null) {
                    this.overlay.dismiss();
                }
                this.finish();
            }
        } catch (Exception e) {
            this.finish();
        }
        super.onUserLeaveHint();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        // The progress dialog is closed on pause so it is not left attached to a window that is
        // going away.
        super.onPause();
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The inner try keeps a detach failure, such as a layout with no parent, to a logged
            // warning. The outer try swallows anything else.
            try {
                if (this.vpaidLayout != null) {
                    ((ViewGroup) this.vpaidLayout.getParent()).removeView(this.vpaidLayout);
                    this.vpaidLayout.removeAllViews();
                    AdLog.log(decodeString(-encodedStrings[74], encodedStrings[142], 113));
                }
            } catch (Exception ex) {
                AdLog.warn(decodeString(-encodedStrings[186], encodedStrings[142], encodedStrings[142] | 0xc5), ex);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (this.adFormat != null && (this.adFormat
                    .equals(decodeString(encodedStrings[121] - 1,
                            encodedStrings[217] + 1, 163))
                    || this.adFormat.equals(decodeString(encodedStrings[121], encodedStrings[46], encodedStrings[55]))
                    || this.adFormat.equals(decodeString(encodedStrings[121], encodedStrings[46], 148))
                    || this.adFormat.equals(decodeString(encodedStrings[121], encodedStrings[46], 150))) || this.adFormat == null) {
            } else if (this.adFormat != null && this.adFormat.equals(decodeString(-encodedStrings[117], encodedStrings[23], -encodedStrings[92]))) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (this.appWall != null) {
                    this.appWall.dismiss();
                }
                this.finish();
            } else if (this.adFormat != null && (this.adFormat.equals(decodeString(encodedStrings[121], encodedStrings[0], encodedStrings[115])))) {
                ;
            } else if (this.adFormat == null || !this.adFormat.equals(decodeString(encodedStrings[121],
                    -encodedStrings[45],
                    decodeKey & 0x3be))) {
            }
        } catch (Exception e) {
            AdLog.log(decodeString(encodedStrings[23], encodedStrings[114], encodedStrings[59]), e);
        }

    }

    @Override
    protected void onDestroy() {
        try {
            decodeString(encodedStrings[118], encodedStrings[23], -encodedStrings[4]);
            AdLog.log();
            // Cleared first, so isActive is false even if a later step throws.
            AdActivity.active = false;
            if (AdConfig.getAdListener() != null && adType != null) {
                AdConfig.getAdListener().onAdClosed();
            }
            Main main = Main.main;
            // A pending smartwall ad takes precedence: its stored data is deleted and its flag is
            // reset instead of the data for adType.
            if (main != null && adType != null) {
                if(main.isSmartwallAd()) {
                    main.deleteJson(AdConfig.AdType.smartwall);
                    main.setSmartWallAd(false);
                } else {
                    main.deleteJson(adType);
                }
            } else {
                decodeString(encodedStrings[217], encodedStrings[23], encodedStrings[23] | 0x32);
                AdLog.log();
            }

            // Clears the shared ad content that the interstitial path reads when it builds the
            // MraidView.
            AdManager.setAdContent(null);
            if (AdActivity.mraidView != null && AdActivity.mraidView.getContext() == this) {
                // Loading is stopped and child views removed before destroy; nulling the field
                // afterwards stops a later instance from touching a destroyed view.
                AdActivity.mraidView.stopLoading();
                AdActivity.mraidView.removeAllViews();
                AdActivity.mraidView.destroy();
                AdActivity.mraidView = null;
            }
        } catch (Exception e) {
            AdLog.warn(decodeString(encodedStrings[213], encodedStrings[114], 176), e);
        } catch (Throwable e2) {
            AdLog.warn(decodeString(encodedStrings[213], encodedStrings[144], encodedStrings[23]), e2);
        }
        super.onDestroy();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, normally
     * the main thread, so messages from the ad views run their UI work there.
     */
    Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
                // Ad ready: close the spinner, show the prepared container, then report
                // onAdShowing.
                case 0: {
                    try {
                    	if(AdActivity.this.progressDialog != null)
                            	AdActivity.this.progressDialog.dismiss();
                        AdActivity.this.setContentView(AdActivity.this.container);
                        if (AdConfig.getAdListener() != null) {
                            AdConfig.getAdListener().onAdShowing();
                        }
                    } catch (Exception e1) {
                        AdActivity.this.finish();
                    }
                    break;
                }
                // Closes the dialogs and the activity without telling the listener.
                case -3: {
                    try {
                    	if(AdActivity.this.dialog != null)
                            AdActivity.this.dialog.dismiss();
                    	if(AdActivity.this.progressDialog != null)
                            AdActivity.this.progressDialog.dismiss();
                        AdActivity.this.finish();
                    } catch (Exception e1) {
                        AdActivity.this.finish();
                    }
                    break;
                }
                // Like -3, but after finish it also reports an error to the listener. Any other
                // message code is ignored.
                case -4: {
                    try {
                    	if(AdActivity.this.dialog != null)
                            AdActivity.this.dialog.dismiss();
                        if(AdActivity.this.progressDialog != null)
                            AdActivity.this.progressDialog.dismiss();
                        AdActivity.this.finish();
                        if (AdConfig.getAdListener() != null) {
                            AdConfig.getAdListener().onAdError("Error occurred while loading ad.");
                        }
                    } catch (Exception e1) {
                    }
                    break;
                }
            }
        }
    };

    /**
     * Lets other classes in this package check whether an ad activity is live, without holding a
     * reference to it.
     */
    static boolean isActive() {
        return AdActivity.active;
    }

    // Decodes one entry of the encoded string table.
    private static String decodeString(int lengthOffset, int valueOffset, int indexOffset) {
        // The string's length is 30 - lengthOffset, and its first byte is valueOffset + 65. The
        // table is read from indexOffset + 4. Each later byte is the previous byte minus the next
        // table entry minus 2. For example, a byte of 70 followed by a table entry of -3 gives 71.
        // lengthOffset must be below 30: at 30 the first write goes out of bounds, and above 30
        // the array size is negative.
        int start = indexOffset + 4;
        int value = valueOffset + 65;
        int length = 30 - lengthOffset;
        byte[] table = AdActivity.encodedStrings;
        byte[] result = new byte[length];
        int index;
        int count;
        if (table == null) {
            index = start;
            index++;
            value = -start + value - 2;
            count = 0;
        } else {
            index = start;
            count = 0;
        }
        // The first byte is written before any table entry is read, so a string of length n uses n
        // - 1 consecutive entries.
        while (true) {
            int next = count + 1;
            result[count] = (byte) value;
            if (next == length) {
                // new String(bytes, 0) sets each char's high byte to 0, so each byte maps to one
                // char. The result is interned.
                return new String(result, 0).intern();
            }
            byte delta = table[index];
            index++;
            value = -delta + value - 2;
            count = next;
        }
    }
}
