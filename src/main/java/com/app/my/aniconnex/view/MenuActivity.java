/*
 * Main menu screen that routes to the app's feature screens and handles logout and app exit. On
 * creation it binds the menu buttons and starts loading an interstitial ad. For a signed-in user
 * it copies the user's saved anime, music and thread collections into the shared ObjectHolder and
 * asks the server for an inbox count; for a guest it hides two table rows and shows a notice. Each
 * navigation handler puts a list of tab setups in ObjectHolder and then starts the target
 * activity. The mLoading flag blocks repeated taps until onResume clears it. Button bitmaps are
 * loaded in onResume and released in onPause.
 */
package com.app.my.aniconnex.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableRow;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Anime;
import com.app.my.aniconnex.model.Mail;
import com.app.my.aniconnex.model.Music;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.model.User;
import com.app.my.aniconnex.utilities.AlertDialog;
import com.app.my.aniconnex.utilities.Image;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuActivity extends Activity {

    /**
     * Passed as both the requested width and height when decoding each menu icon in
     * setAllImageButton.
     */
    private static final int IMAGE_BUTTON_SIZE = 100;

    private ImageButton mAnimeButton;
    private ImageButton mThreadButton;
    private ImageButton mMusicButton;
    private ImageButton mProfileButton;
    private ImageButton mCollectionButton;
    private ImageButton mMailButton;
    private ImageButton mFeedbackButton;
    private ImageButton mFacebookButton;
    private ImageButton mLogoutButton;
    private ImageButton mRecentButton;
    private ImageButton mSearchButton;

    private SharedPreferences mSharedPref;
    private InterstitialAd mInterstitialAd;
    /**
     * Guard shared by every click handler. The first tap sets it and later taps are ignored until
     * onResume clears it, so a fast double tap starts only one activity.
     */
    private boolean mBackButtonPressed = false;
    private boolean mLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would find nothing.
        setContentView(R.layout.activity_menu);

        mAnimeButton = (ImageButton) findViewById(R.id.button_one);
        mThreadButton = (ImageButton) findViewById(R.id.button_two);
        mRecentButton = (ImageButton) findViewById(R.id.button_eleven);
        mSearchButton = (ImageButton) findViewById(R.id.button_twelve);

        mProfileButton = (ImageButton) findViewById(R.id.button_five);
        mCollectionButton = (ImageButton) findViewById(R.id.button_six);
        mMailButton = (ImageButton) findViewById(R.id.button_seven);

        mFeedbackButton = (ImageButton) findViewById(R.id.button_eight);
        mFacebookButton = (ImageButton) findViewById(R.id.button_nine);
        mLogoutButton = (ImageButton) findViewById(R.id.button_ten);

        mSharedPref = getSharedPreferences(Constants.SHARE_PREF_FILE_NAME, Context.MODE_PRIVATE);
        final Activity activity = this;

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Closing the ad is treated as the end of the back-press exit: every activity in the task
        // is finished and the process is ended.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                ActivityCompat.finishAffinity(activity);
                System.exit(0);
            }
        });

        // Load ads into Interstitial Ads
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }

        // A null user means a guest session. Collections and mail count are fetched only for a
        // signed-in user, because both read properties from that user.
        if (ObjectHolder.getInstance().getUser() != null) {
            getAllCollection();
            // Get Mail Count
            getMailCount();
        } else {
            // Guests lose table rows three and four and get a one-time notice.
            TableRow tableRowThree = (TableRow) findViewById(R.id.table_row_three);
            TableRow tableRowFour = (TableRow) findViewById(R.id.table_row_four);
            tableRowThree.setVisibility(View.GONE);
            tableRowFour.setVisibility(View.GONE);
            AlertDialog.showNormalDialog(this, "Attention", "Some features would be hidden/disabled for guest user, " +
                    "please sign in to fully enjoy all the services");
        }
    }

    /**
     * Rebuilds the three collections in ObjectHolder from properties of the current
     * BackendlessUser. Each list is replaced with a new empty list first, so any earlier contents
     * are dropped. Each property is copied in its own try block. If it is missing (null) or is not
     * an array of the expected type, Arrays.asList or the cast throws, that list stays empty, and
     * the other two are still filled.
     */
    private void getAllCollection() {
        BackendlessUser user = ObjectHolder.getInstance().getUser();

        ObjectHolder.getInstance().setUserCollection(new ArrayList<Anime>());
        ObjectHolder.getInstance().setUserMusicCollection(new ArrayList<Music>());
        ObjectHolder.getInstance().setUserThreadCollection(new ArrayList<com.app.my.aniconnex.model.Thread>());
        try {
            // Example: if the user's anime property holds a three-element Anime array, the
            // collection ends up with those three items in array order.
            ObjectHolder.getInstance().getUserCollection().addAll(Arrays.asList((Anime[]) user.getProperty("anime")));
        } catch (Exception e) {
            Log.v("Error", "Empty Collection");
        }

        try {
            ObjectHolder.getInstance().getUserMusicCollection().addAll(Arrays.asList((Music[]) user.getProperty("music")));
        } catch (Exception e) {
            Log.v("Error", "Empty Collection");
        }

        try {
            ObjectHolder.getInstance().getUserThreadCollection().addAll(
                    Arrays.asList((com.app.my.aniconnex.model.Thread[]) user.getProperty("thread")));
        } catch (Exception e) {
            Log.v("Error", "Empty Collection");
        }
    }

    /**
     * Sets up four tabs for TabActivity. The third argument holds a condition such as "recent =
     * True" or "sub = 2", and the fourth a sort order such as "created DESC" or "name". Empty
     * strings leave the condition or sort unset. The Schedule tab uses a different fragment name
     * from the other three.
     */
    public void navigateToAnimeList(View v) {
        if (!mLoading) {
            mLoading = true;
            List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
            setupFragmentDataList.add(new SetupFragmentData("Updated", Constants.ANIME_LIST_FRAGMENT_NAME, "recent = True", ""));
            setupFragmentDataList.add(new SetupFragmentData("Recently Added", Constants.ANIME_LIST_FRAGMENT_NAME, "", "created DESC"));
            setupFragmentDataList.add(new SetupFragmentData("Dub", Constants.ANIME_LIST_FRAGMENT_NAME, "sub = 2", "name"));
            setupFragmentDataList.add(new SetupFragmentData("Schedule", Constants.TIME_TABLE_FRAGMENT_NAME, "", ""));

            // The tab list goes through the ObjectHolder singleton, not the Intent, so it is
            // stored before the activity starts.
            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
            startActivity(new Intent(this, TabActivity.class).putExtra(Constants.Tab_TITLE_KEY, "Anime"));
        }
    }

    /**
     * Inbox and Sent tabs, each with its own fragment name and no condition or sort.
     */
    public void navigateToMailList(View v) {
        if (!mLoading) {
            mLoading = true;
            List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
            setupFragmentDataList.add(new SetupFragmentData("Inbox", Constants.MAIL_LIST_FRAGMENT_NAME, "", ""));
            setupFragmentDataList.add(new SetupFragmentData("Sent", Constants.SENT_MAIL_LIST_FRAGMENT_NAME, "", ""));

            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
            startActivity(new Intent(this, TabActivity.class).putExtra(Constants.Tab_TITLE_KEY, "Mail"));
        }
    }

    /**
     * One-screen flows such as this one use SingleActivity with a single setup entry and no tab
     * title extra.
     */
    public void navigateToForum(View v) {
        if (!mLoading) {
            mLoading = true;
            List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
            setupFragmentDataList.add(new SetupFragmentData("Discussion Post Category", Constants.FORUM_MENU_FRAGMENT_NAME,
                    "", ""));

            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
            startActivity(new Intent(this, SingleActivity.class));
        }
    }

    /**
     * Recent and Recommend filter on boolean columns, and All has no condition but is sorted by
     * name.
     */
    public void navigateToMusicList(View v) {
        if (!mLoading) {
            mLoading = true;
            List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
            setupFragmentDataList.add(new SetupFragmentData("Recent", Constants.MUSIC_LIST_FRAGMENT_NAME, "recent = True", ""));
            setupFragmentDataList.add(new SetupFragmentData("Recommend", Constants.MUSIC_LIST_FRAGMENT_NAME, "recommend = True", ""));
            setupFragmentDataList.add(new SetupFragmentData("All", Constants.MUSIC_LIST_FRAGMENT_NAME, "", "name"));

            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
            startActivity(new Intent(this, TabActivity.class).putExtra(Constants.Tab_TITLE_KEY, "Music"));
        }
    }

    /**
     * Uses the five-argument constructor. All three tabs pass true then false, and only the
     * fragment name differs.
     */
    public void navigateToCollection(View v) {
        if (!mLoading) {
            mLoading = true;
            List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
            setupFragmentDataList.add(new SetupFragmentData("Anime", Constants.ANIME_LIST_FRAGMENT_NAME, "", true, false));
            setupFragmentDataList.add(new SetupFragmentData("Thread", Constants.FORUM_LIST_FRAGMENT_NAME, "", true, false));
            setupFragmentDataList.add(new SetupFragmentData("Music", Constants.MUSIC_LIST_FRAGMENT_NAME, "", true, false));

            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
            startActivity(new Intent(this, TabActivity.class).putExtra(Constants.Tab_TITLE_KEY, "Collection"));
        }
    }

    /**
     * Both tabs use the same fragment name. They differ only in the first boolean (false for
     * WatchList, true for History).
     */
    public void navigateToRecent(View v) {
        if (!mLoading) {
            mLoading = true;
            List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
            setupFragmentDataList.add(new SetupFragmentData("WatchList", Constants.ANIME_WATCH_LIST_FRAGMENT_NAME, "", false, false));
            setupFragmentDataList.add(new SetupFragmentData("History", Constants.ANIME_WATCH_LIST_FRAGMENT_NAME, "", true, false));

            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
            startActivity(new Intent(this, TabActivity.class).putExtra(Constants.Tab_TITLE_KEY, "WatchList"));
        }
    }

    public void navigateToSearch(View v) {
        if (!mLoading) {
            mLoading = true;
            List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
            setupFragmentDataList.add(new SetupFragmentData("Search", Constants.SEARCH_FRAGMENT_NAME, "", ""));

            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
            startActivity(new Intent(this, SingleActivity.class));
        }
    }

    /**
     * Three account tabs, all created with false, false.
     */
    public void navigateToMyAccount(View v) {
        if (!mLoading) {
            mLoading = true;
            List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
            setupFragmentDataList.add(new SetupFragmentData("Profile", Constants.MY_ACCOUNT_FRAGMENT_NAME, "", false, false));
            setupFragmentDataList.add(new SetupFragmentData("Friend List", Constants.FRIEND_LIST_FRAGMENT_NAME, "", false, false));

            setupFragmentDataList.add(new SetupFragmentData("Block List", Constants.BLACK_LIST_FRAGMENT_NAME, "", false, false));

            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
            startActivity(new Intent(this, TabActivity.class).putExtra(Constants.Tab_TITLE_KEY, "Account"));
        }
    }

    public void navigateToFeedback(View v) {
        if (!mLoading) {
            mLoading = true;
            List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
            setupFragmentDataList.add(new SetupFragmentData("Wishlist/Feedback", Constants.FEEDBACK_FRAGMENT_NAME, "", ""));

            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
            startActivity(new Intent(this, SingleActivity.class));
        }
    }

    public void navigateToFacebook(View v) {
        if (!mLoading) {
            mLoading = true;
            // The target address goes through ObjectHolder, the same way the tab setups do, before
            // WebPageActivity starts.
            ObjectHolder.getInstance().setURL("https://www.facebook.com/example.page/");
            startActivity(new Intent(this, WebPageActivity.class));
        }
    }

    /**
     * Opens the system chooser for a plain-text share. mLoading stays set until this activity
     * resumes after the chooser closes.
     */
    public void shareApp(View v) {
        if (!mLoading) {
            mLoading = true;
            Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
            txtIntent.setType("text/plain");
            txtIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "My App");
            txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Download this App!!!!");
            startActivity(Intent.createChooser(txtIntent, "Share"));
        }
    }

    /**
     * Sends the user to LoginActivity with the logout flag set. A signed-in user is logged out on
     * the server first. A guest has no session, so the else branch skips straight to the login
     * screen.
     */
    public void logout(View v) {
        if (!mLoading) {
            mLoading = true;
            Constants.showToast(this, "Logging out");
            final Intent i = new Intent(this, LoginActivity.class);
            i.putExtra(Constants.LOGOUT_KEY, true);
            if (ObjectHolder.getInstance().getUser() != null) {
                Backendless.UserService.logout(new AsyncCallback<Void>() {
                    @Override
                    public void handleResponse(Void response) {
                        // Runs only after the server confirms logout, so the menu is closed and
                        // the login screen is opened in that order.
                        finish();
                        startActivity(i);
                    }

                    @Override
                    public void handleFault(BackendlessFault backendlessFault) {
                        Constants.showToast(getBaseContext(), "Failed to logout");
                        // Clears the guard so the user can tap logout again after a failure, since
                        // onResume will not run while this screen stays visible.
                        mLoading = false;
                    }
                });
            } else {
                finish();
                startActivity(i);
            }
        }
    }

    /**
     * Shows a toast with the number of mails addressed to the current user that are still flagged
     * for display to the receiver. It dereferences getUser() without a check, so it may only be
     * called for a signed-in user, as onCreate does.
     */
    public void getMailCount() {
        String condition = "";
        String username = ObjectHolder.getInstance().getUser().getProperty(User.USER_USERNAME_KEY).toString();
        // Doubling single quotes keeps a name inside the quoted literal. For example, a username
        // of O'Neil becomes receiver = 'O''Neil'.
        condition += "receiver = '" + username.replace("'", "''") + "'";
        // Page size for the query, which begins at offset zero.
        int loadMailSize = 100;
        BackendlessDataQuery query = Constants.setUpQueryWithOffset(loadMailSize, 0,
                "sender", condition + " AND receiverDisplay = True");

        Backendless.Persistence.of(Mail.class).find(query, new AsyncCallback<BackendlessCollection<Mail>>() {
            @Override
            public void handleResponse(BackendlessCollection<Mail> foundMails) {
                // The count comes from getTotalObjects, which reports the server's total for the
                // whole query rather than the size of the page returned.
                Constants.showToast(getApplicationContext(), "You have total: " +
                        foundMails.getTotalObjects() + " mails in your inbox");
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                // A failed query only shows a toast. The menu keeps working.
                Constants.showToast(getApplicationContext(), "Unable to retrieve mails");
            }
        });
    }

    /**
     * Each return to the menu re-enables the buttons and reloads their images. If loading the
     * images throws, the whole task is finished and the process ends instead of showing a broken
     * menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            mLoading = false;
            setAllImageButton();
        } catch (Exception ex) {
            ActivityCompat.finishAffinity(this);
            System.exit(0);
        }
    }

    /**
     * Pairs with onResume: icons are released whenever the menu is not in the foreground and
     * decoded again when it returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        emptyAllImageButton();
    }

    /**
     * Back always leads to exit. If an ad is ready it is shown and the listener ends the app when
     * the ad closes. Otherwise the default back handling runs and the process is ended at once.
     */
    @Override
    public void onBackPressed() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            super.onBackPressed();
            System.exit(0);
        }
    }

    /**
     * Decodes each icon from resources at the fixed size and sets it on its button. This is called
     * from onResume, where any exception is caught.
     */
    private void setAllImageButton() {
        mAnimeButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(),
                R.drawable.anime_menu_item, IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));

        mThreadButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(),
                R.drawable.forum_menu_item, IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));

        mRecentButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(),
                R.drawable.recent_menu_item, IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));

        mSearchButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(),
                R.drawable.search_menu_item, IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));

        mProfileButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(),
                R.drawable.my_account_menu_item, IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));

        mCollectionButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(),
                R.drawable.collection_menu_item, IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));

        mMailButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(),
                R.drawable.mail_menu_item, IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));

        mFeedbackButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(),
                R.drawable.feedback_menu_item, IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));

        mFacebookButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(),
                R.drawable.facebook_menu_item, IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));

        mLogoutButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(),
                R.drawable.logout_menu_item, IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));
    }

    /**
     * Setting each bitmap to null drops the buttons' references to the decoded icons while the
     * screen is paused.
     */
    private void emptyAllImageButton() {
        mAnimeButton.setImageBitmap(null);
        mThreadButton.setImageBitmap(null);
        mRecentButton.setImageBitmap(null);
        mSearchButton.setImageBitmap(null);
        mProfileButton.setImageBitmap(null);
        mCollectionButton.setImageBitmap(null);
        mMailButton.setImageBitmap(null);
        mFeedbackButton.setImageBitmap(null);
        mFacebookButton.setImageBitmap(null);
        mLogoutButton.setImageBitmap(null);
    }
}
