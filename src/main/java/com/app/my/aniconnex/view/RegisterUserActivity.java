/*
 * Registration screen that creates a Backendless user from a username, email and password, then
 * logs in with that username and password. After login succeeds, both are saved to the shared
 * preferences file that MyAccountFragment checks the old password against, and MenuActivity opens.
 * The login button switches to LoginActivity with a "haveAccount" extra instead. The progress bar
 * shows while the calls run and is hidden on either fault.
 */
package com.app.my.aniconnex.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.User;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.async.callback.BackendlessCallback;
import com.backendless.exceptions.BackendlessFault;

public class RegisterUserActivity extends Activity {

	private Button mRegisterButton;
	private Button mLoginButton;
	private EditText mEmailField;
	private EditText mUsernameField;
	private EditText mPasswordField;
	/**
	 * Built fresh on each register call; the login step reads the username back from it.
	 */
	private User mUser;
	private SharedPreferences mSharedPref;
	private ProgressBar mLoginProgressBar;
	private SharedPreferences.Editor mEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mSharedPref = getSharedPreferences(Constants.SHARE_PREF_FILE_NAME, MODE_PRIVATE);
		initUi();
	}

	/**
	 * Visibility is set explicitly: the email field and register button are shown, and the link
	 * button group and progress bar are hidden.
	 */
	private void initUi() {
		mLoginProgressBar = (ProgressBar) findViewById(R.id.login_progress_bar);
		mLoginProgressBar.setVisibility(View.GONE);

		mPasswordField = (EditText) findViewById(R.id.password_edit_text);
		mUsernameField = (EditText) findViewById(R.id.username_edit_text);
		mEmailField = (EditText) findViewById(R.id.email_edit_text);
		mEmailField.setVisibility(View.VISIBLE);
		findViewById(R.id.link_button_group).setVisibility(View.GONE);

		mRegisterButton = (Button) findViewById(R.id.register_button);
		mRegisterButton.setVisibility(View.VISIBLE);
		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});

		mLoginButton = (Button) findViewById(R.id.login_button);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterUserActivity.this,
						LoginActivity.class);
				intent.putExtra("haveAccount", "True");
				startActivity(intent);
				// finish removes this screen so Back does not return to registration.
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fields are checked in the order username, email, password, each only for emptiness after
	 * trimming; the first empty one gives a toast and nothing is sent.
	 */
	public void register() {
		String email = mEmailField.getText().toString().trim();
		final String password = mPasswordField.getText().toString().trim();
		String username = mUsernameField.getText().toString().trim();
		mUser = new User();
		if (username.isEmpty()) {
			Constants.showToast(getBaseContext(),"Username cannot be empty.");
		} else if (email.isEmpty()) {
			Constants.showToast(getBaseContext(),"Email cannot be empty.");
		} else if (password.isEmpty()) {
			Constants.showToast(getBaseContext(),"Password cannot be empty.");
		} else {
			mUser.setEmail(email);
			mUser.setPassword(password);
			mUser.setProperty(User.USER_USERNAME_KEY, username);
			mLoginProgressBar.setVisibility(View.VISIBLE);
			Backendless.UserService.register(mUser,
					new BackendlessCallback<BackendlessUser>() {

						@Override
						public void handleResponse(BackendlessUser response) {
							// Login is chained inside register's success, so it runs only for a
							// created account, and it signs in by username, not email.
							Backendless.UserService.login(mUser.getProperty(User.USER_USERNAME_KEY).toString(),
									password,
									new AsyncCallback<BackendlessUser>() {
										@Override
										public void handleResponse(BackendlessUser user) {
											// Saved only after login succeeds; these are the
											// values later compared with the old password on the
											// account screen.
											mEditor = mSharedPref.edit();
											mEditor.putString(Constants.SHARE_PREF_USERNAME_KEY, user.getProperty(User.USER_USERNAME_KEY).toString());
											mEditor.putString(Constants.SHARE_PREF_PASSWORD_KEY, password);
											mEditor.commit();

											Constants.showToast(getBaseContext(),"Registration Successful!");
											Intent myIntent = new Intent(RegisterUserActivity.this, MenuActivity.class);
											startActivity(myIntent);
											// finish keeps Back from returning to the registration
											// form after signing in.
											finish();
										}

										@Override
										public void handleFault(BackendlessFault fault) {
											mLoginProgressBar.setVisibility(View.GONE);
											Constants.showToast(getBaseContext(),fault.getMessage());
										}
									}); // end login callback
						} // end register callback handleResponse method

						@Override
						public void handleFault(BackendlessFault backendlessFault) {
							mLoginProgressBar.setVisibility(View.GONE);
							String message = backendlessFault.getMessage();
							Constants.showToast(getBaseContext(), message);
						}
					}); // end register callback

		}
	}

}
