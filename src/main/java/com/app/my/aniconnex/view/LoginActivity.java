/*
 * Runs the app's sign-in screen. It sets up the Backendless client, fills the form from shared
 * preferences and, when both a stored username and password exist and the intent did not flag a
 * logout, signs in at once. One form serves login, registration and password reset by switching
 * view visibility. mIsLogin decides whether submitting signs in directly or registers first and
 * then signs in. Every sign-in ends in loginServer, which publishes the user to ObjectHolder,
 * stores the credentials, starts a background image download and opens MenuActivity after a
 * three-second delay.
 */
package com.app.my.aniconnex.view;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Anime;
import com.app.my.aniconnex.model.Music;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.User;
import com.app.my.aniconnex.utilities.UrlOpener;
import com.app.my.aniconnex.utilities.Validation;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.async.callback.BackendlessCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.victor.loading.rotate.RotateLoading;

import java.io.InputStream;
import java.net.URL;

import org.xwalk.core.XWalkPreferences;

public class LoginActivity extends Activity {

    private EditText mUsernameField;
    private EditText mPasswordField;
    private EditText mConfirmPasswordField;
    private EditText mEmailField;
    private TextView mLoginMessage;
    private Button mLoginButton;
    private Button mRegisterButton;
    private Button mLoginAsGuestButton;
    private Button mForgotPasswordButton;
    private Button mResetPasswordButton;
    private Button mSwitchButton;
    private Button mCancelButton;

    /**
     * True while the form is in login mode. switchPage flips it, and login() reads it to choose
     * between signing in and registering, and to decide whether the email and confirmation fields
     * are checked.
     */
    private boolean mIsLogin = true;

    /**
     * Holds the credentials typed or restored before a server call. The register callback reads
     * the username and password back from this object rather than from the fields.
     */
    private User mUser;

    /**
     * Taken from the intent's LOGOUT_KEY extra. When true, onCreate skips both the Backendless
     * setup and the auto-login, so the user stays on the form.
     */
    private Boolean mJustLoggedOut = false;

    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSharedPref;

    private RelativeLayout mRegisterContent;
    LinearLayout mLoginButtonGroup;
    private RotateLoading mProgressBar;
    private RelativeLayout mBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        XWalkPreferences.setValue("animatable-xwalk-view", false);

        if(getIntent().getExtras() != null) {
            mJustLoggedOut = getIntent().getExtras().getBoolean(Constants.LOGOUT_KEY, false);
        }

        if (!mJustLoggedOut){

            Backendless.setUrl(getString(R.string.backendless_url));
            Backendless.initApp(this, "YOUR_BACKENDLESS_APP_ID", Constants.BACKENDLESS_SECRET_KEY, Constants.APP_VERSION);

            // Mapping the tables lets query results from Anime, Music and Thread come back as
            // these model classes instead of generic maps.
            Backendless.Data.mapTableToClass("Anime", Anime.class);
            Backendless.Data.mapTableToClass("Music", Music.class);
            Backendless.Data.mapTableToClass("Thread", com.app.my.aniconnex.model.Thread.class);
        }

        // Must be loaded before initUi, which prefills the username and password fields from these
        // preferences.
        mSharedPref = getSharedPreferences(Constants.SHARE_PREF_FILE_NAME, MODE_PRIVATE);

        initUi();

        // Created after initUi but before auto-login, because the stored values are copied into
        // this object first.
        mUser = new User();

        // Auto-login with the stored credentials unless the user has just logged out
        if(mSharedPref.contains(Constants.SHARE_PREF_USERNAME_KEY) && mSharedPref.contains(Constants.SHARE_PREF_PASSWORD_KEY) && !mJustLoggedOut){

            mJustLoggedOut = false;
            mUser.setProperty(User.USER_USERNAME_KEY, mSharedPref.getString(Constants.SHARE_PREF_USERNAME_KEY, ""));
            mUser.setPassword(mSharedPref.getString(Constants.SHARE_PREF_PASSWORD_KEY, ""));
            // The username is read back from the property just set and the password is read again
            // from preferences, so both come from the same stored pair.
            loginServer(mUser.getProperty(User.USER_USERNAME_KEY).toString(), mSharedPref.getString(Constants.SHARE_PREF_PASSWORD_KEY, ""));
        }
    }

    /**
     * Looks up every view and wires each button. The login and register buttons both call login(),
     * which picks its action from mIsLogin, not from the button that was pressed.
     */
    private void initUi() {

        TextView termMessage = (TextView) findViewById(R.id.term_message);
        termMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target page is handed to WebPageActivity through the ObjectHolder singleton
                // rather than as an intent extra.
                ObjectHolder.getInstance().setURL("http://www.app-site.example/disclaimer.html");
                startActivity(new Intent(getApplicationContext(), WebPageActivity.class));
            }
        });

        mRegisterContent = (RelativeLayout)findViewById(R.id.register_content);
        mLoginButtonGroup = (LinearLayout) findViewById(R.id.login_button_group);
        mProgressBar = (RotateLoading) findViewById(R.id.login_progress_bar);

        mUsernameField = (EditText)findViewById(R.id.username_edit_text);
        mPasswordField = (EditText)findViewById(R.id.password_edit_text);
        mConfirmPasswordField = (EditText)findViewById(R.id.confirm_password_edit_text);
        mEmailField = (EditText)findViewById(R.id.email_edit_text);

        mLoginMessage = (TextView)findViewById(R.id.login_message);

        mLoginButton = (Button)findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        mRegisterButton = (Button)findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        mLoginAsGuestButton = (Button) findViewById(R.id.login_as_guest_button);
        mLoginAsGuestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the holder's user starts the menu as a guest, and finish() takes this
                // screen off the back stack.
                ObjectHolder.getInstance().setUser(null);
                startActivity(new Intent(LoginActivity.this, MenuActivity.class));
                finish();
            }
        });

        mForgotPasswordButton = (Button)findViewById(R.id.forgot_password_button);
        mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePasswordPage();
            }
        });

        mSwitchButton = (Button)findViewById(R.id.switch_button);
        mSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchPage();
            }
        });

        mResetPasswordButton = (Button) findViewById(R.id.reset_password_button);
        mResetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelResetPassword();
            }
        });


        // Prefills the fields whenever both keys exist, including after a logout, when no
        // auto-login happens, so the user can sign back in without retyping.
        if(mSharedPref.contains(Constants.SHARE_PREF_USERNAME_KEY) && mSharedPref.contains(Constants.SHARE_PREF_PASSWORD_KEY)){

            mUsernameField.setText(mSharedPref.getString(Constants.SHARE_PREF_USERNAME_KEY, ""));
            mPasswordField.setText(mSharedPref.getString(Constants.SHARE_PREF_PASSWORD_KEY, ""));
        }

        mBackground = (RelativeLayout) findViewById(R.id.login_background);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Trims all four inputs and stops at the first failure with a toast. The checks run in this
     * order: apostrophe in the username, username length 5 to 20, password length 6 to 20, and, in
     * registration mode only, a valid email and a matching confirmation.
     */
    private void login(){

        String username = mUsernameField.getText().toString().trim();
        String password = mPasswordField.getText().toString().trim();
        String confirmPassword = mConfirmPasswordField.getText().toString().trim();
        String email = mEmailField.getText().toString().trim();

        // This check runs before the length rule, so a username such as ab'cdef gets this message
        // rather than a length message.
        if(username.contains("'")){
            Constants.showToast(LoginActivity.this, "Username cannot contain characters like '");
            return;
        }
        if(!Validation.isInputValid(username, 5, 20)){
            Constants.showToast(LoginActivity.this, Validation.inputInvalidMessage("Username", username, false, 5, 20));
            return;
        }
        if(!Validation.isInputValid(password, 6, 20)){
            Constants.showToast(LoginActivity.this, Validation.inputInvalidMessage("Password", password, false, 6, 20));
            return;
        }
        // In login mode the email and confirmation are never checked, so text left in those hidden
        // fields cannot block a sign-in.
        if(!mIsLogin){
            if(!Validation.isEmailValid(email)){
                Constants.showToast(getBaseContext(), "Please enter a valid email address");
                return;
            }
            else if(!confirmPassword.equals(password)){
                Constants.showToast(getBaseContext(), "Confirm Password doesn't match Password");
                return;
            }
        }

        // The values are copied into mUser even for a plain login, because the register callback
        // below signs in with exactly these values.
        mUser.setPassword(password);
        mUser.setEmail(email);
        mUser.setProperty(User.USER_USERNAME_KEY, username);

        if(mIsLogin) {
            loginServer(mUser.getProperty(User.USER_USERNAME_KEY).toString(), mUser.getPassword());
        }
        else {
            // On success the same credentials go through loginServer to open a session. On failure
            // the form stays visible and the server's message is shown.
            Backendless.UserService.register(mUser, new BackendlessCallback<BackendlessUser>() {
                @Override
                public void handleResponse(BackendlessUser response) {
                    loginServer(mUser.getProperty(User.USER_USERNAME_KEY).toString(), mUser.getPassword());
                }

                @Override
                public void handleFault(BackendlessFault backendlessFault) {
                    Constants.showToast(getBaseContext(), backendlessFault.getMessage());
                }
            });

        }

    }

    /**
     * This is the shared final step for auto-login, plain login and login after registration. It
     * hides the keyboard and the form and spins the progress bar. The form comes back only in the
     * fault callback; on success the spinner keeps running until MenuActivity replaces this
     * screen.
     */
    private void loginServer(String username, String password) {

        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPasswordField.getWindowToken(), 0);

        mRegisterContent.setVisibility(View.GONE);
        mProgressBar.start();
        Backendless.UserService.login(username, password, new AsyncCallback<BackendlessUser>() {
            @Override
            public void handleResponse(BackendlessUser user) {
                ObjectHolder.getInstance().setUser(user);

                // Stores the username the server returned, not the typed one, together with the
                // password that worked, so the next onCreate can sign in without input. commit()
                // writes synchronously.
                mEditor = mSharedPref.edit();

                mEditor.putString(Constants.SHARE_PREF_USERNAME_KEY, user.getProperty(User.USER_USERNAME_KEY).toString());
                mEditor.putString(Constants.SHARE_PREF_PASSWORD_KEY, password);
                mEditor.commit(); // commit changes

                // The download runs during the three-second wait below. If the image arrives in
                // time, it replaces the login background.
                new DownloadImageTask().execute("http://app-site.example/ads/interstitial_ads.jpg");

                Handler handler=new Handler();

                // The Handler binds to the looper of the thread running this callback. The 3000 ms
                // delay leaves the spinner and any downloaded background on screen before the menu
                // opens.
                handler.postDelayed(new Runnable() {

                    public void run() {

                        startActivity(new Intent(LoginActivity.this, MenuActivity.class));
                        finish();
                    }
                }, 3000);

            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // Brings back the form that loginServer hid, so the user can correct the input and
                // retry.
                mRegisterContent.setVisibility(View.VISIBLE);
                mProgressBar.stop();
                Constants.showToast(getBaseContext(), fault.getMessage());
            }
        });

    }

    /**
     * Sets the views for the mode being entered and only then flips mIsLogin. For example, the
     * first call runs with mIsLogin true, shows the registration fields and leaves mIsLogin false.
     * In login mode the email field is GONE but the confirm field is only INVISIBLE, so the
     * confirm field keeps its space in the layout.
     */
    private void switchPage(){

        if(mIsLogin){
            mLoginButtonGroup.setVisibility(View.INVISIBLE);
            mRegisterButton.setVisibility(View.VISIBLE);
            mEmailField.setVisibility(View.VISIBLE);
            mConfirmPasswordField.setVisibility(View.VISIBLE);
            mLoginMessage.setText("Already have an account?");
            mSwitchButton.setText("Login with an existing account");
        }
        else{
            mLoginButtonGroup.setVisibility(View.VISIBLE);
            mRegisterButton.setVisibility(View.INVISIBLE);
            mEmailField.setVisibility(View.GONE);
            mConfirmPasswordField.setVisibility(View.INVISIBLE);
            mLoginMessage.setText("Don't have an account?");
            mSwitchButton.setText("Sign up for a new account");
        }

        mIsLogin = !mIsLogin;
    }

    /**
     * Reuses the username and email fields for the reset form and hides the password field and
     * login controls. mIsLogin is left unchanged, and cancelResetPassword undoes exactly these
     * visibility changes.
     */
    private void restorePasswordPage(){

        mResetPasswordButton.setVisibility(View.VISIBLE);
        mEmailField.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(View.VISIBLE);
        mLoginMessage.setVisibility(View.INVISIBLE);
        mLoginButtonGroup.setVisibility(View.INVISIBLE);
        mSwitchButton.setVisibility(View.INVISIBLE);
        mPasswordField.setVisibility(View.INVISIBLE);

    }

    /**
     * Checks that the username and email belong to one account before asking the server for a
     * reset mail. The progress bar starts only after validation passes, and every callback path
     * below stops it.
     */
    private void resetPassword(){

        final String username = mUsernameField.getText().toString().trim();
        final String email = mEmailField.getText().toString().trim();

        if(!Validation.isInputValid(username, 5, 20)){
            Constants.showToast(LoginActivity.this, Validation.inputInvalidMessage("Username", username, false, 5, 20));
            return;
        }
        if(!Validation.isEmailValid(email)){
            Constants.showToast(getBaseContext(), "Please enter a valid email address");
            return;
        }

        mProgressBar.start();

        // Quotes are doubled so the input cannot break out of the where clause
        BackendlessDataQuery query = Constants.setUpQueryWithOffset(1, 0, "username",
                "username = '" + username.replace("'", "''") + "' AND email = '" + email.replace("'", "''") + "'");

        // Only a result page with exactly one user counts as a match. Zero users, or more than
        // one, lead to the mismatch message.
        Backendless.Persistence.of(BackendlessUser.class).find(query, new AsyncCallback<BackendlessCollection<BackendlessUser>>() {
            @Override
            public void handleResponse(BackendlessCollection<BackendlessUser> foundUsers) {

                if(foundUsers.getCurrentPage().size() == 1)
                {
                    // The reset is requested by username, not by email. On success
                    // cancelResetPassword returns the form to the login layout.
                    Backendless.UserService.restorePassword(username, new AsyncCallback<Void>() {
                        @Override
                        public void handleResponse(Void response) {

                            Constants.showToast(getBaseContext(), "Password have been reset, please check your email");
                            mProgressBar.stop();
                            InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mUsernameField.getWindowToken(), 0);
                            cancelResetPassword();
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            mProgressBar.stop();
                            Constants.showToast(getBaseContext(), "Server is busy at the moment, please try again later or contact our support");
                        }
                    });
                }
                else{
                    mProgressBar.stop();
                    Constants.showToast(getBaseContext(), "Username/email does not match");
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressBar.stop();
                Constants.showToast(getBaseContext(), fault.getMessage());
            }
        });

    }

    /**
     * Reverses restorePasswordPage and also clears the email field, so an address typed for the
     * reset is not carried into a later registration.
     */
    private void cancelResetPassword(){

        mResetPasswordButton.setVisibility(View.INVISIBLE);
        mEmailField.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);
        mLoginMessage.setVisibility(View.VISIBLE);
        mLoginButtonGroup.setVisibility(View.VISIBLE);
        mSwitchButton.setVisibility(View.VISIBLE);
        mPasswordField.setVisibility(View.VISIBLE);
        mEmailField.setText("");

    }

    /**
     * Wraps a plain-text share intent in a chooser so the user picks the target app each time.
     */
    public void shareApp(View v) {
        Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
        txtIntent .setType("text/plain");
        txtIntent .putExtra(android.content.Intent.EXTRA_SUBJECT, Constants.APP_NAME);
        txtIntent .putExtra(android.content.Intent.EXTRA_TEXT, "Download Aniconnex at www.app-site.example and start connecting to the anime world");
        startActivity(Intent.createChooser(txtIntent, "Share"));
    }

    public void toHomePage(View v) {
        ObjectHolder.getInstance().setURL("http://www.app-site.example/");
        startActivity(new Intent(this, WebPageActivity.class));
    }

    public void toKissanimePage(View v) {
        UrlOpener.openUrl(this, "https://kissanime.to/M");
    }

    public void toDownloadPage(View v) {
        // Opens the system's download list through DownloadManager's view action.
        startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
    }

    /**
     * Back ends the whole process instead of finishing only this activity.
     */
    @Override
    public void onBackPressed() {

        System.exit(0);
    }

    /**
     * Fetches one bitmap off the main thread, then sets it as the login background in
     * onPostExecute.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Only urls[0] is read. Any failure to open or read the stream is logged and yields null,
         * and undecodable data also gives null from decodeStream.
         */
        protected Bitmap doInBackground(String... urls) {
            String imageUrl = urls[0];
            Bitmap image = null;
            try (InputStream in = new URL(imageUrl).openStream()) {
                image = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return image;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result, from an error or unreadable data, leaves the current background
            // unchanged.
            if (result == null)
                return;
            Drawable dr = new BitmapDrawable(result);
            mBackground.setBackgroundDrawable(dr);
        }
    }
}
