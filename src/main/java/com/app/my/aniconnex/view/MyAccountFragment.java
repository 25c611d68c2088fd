/*
 * Shows the signed-in user's account screen and sends edits back to Backendless. initUi reads the
 * user and the three collection counts from the ObjectHolder singleton, fills the fields, and
 * starts a background download of the profile picture when a URL is set. update validates the form
 * and checks the old password against the one in shared preferences before sending the changed
 * user in one async call. Tapping the picture starts a gallery pick, then a crop request, then an
 * upload; mImagePath and mProfileImage carry the chosen image between those steps.
 */
package com.app.my.aniconnex.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.User;
import com.app.my.aniconnex.utilities.Validation;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.files.BackendlessFile;
import com.victor.loading.rotate.RotateLoading;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class MyAccountFragment extends Fragment {

	private Button mUpdateButton;
	private Button mChangePasswordButton;
	private LinearLayout mChangePasswordContainer;
	private EditText mEmailField;
	private TextView mUsernameField;
	private EditText mStatusField;
	private EditText mPasswordField;
	private EditText mOldPasswordField;
	private EditText mConfirmPasswordField;
	private ImageView mProfile;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the gallery result
	 * from the crop result by these values.
	 */
	private static final int LOAD_IMAGE_RESULT = 1;
	private static final int RESULT_CROP = 2;
	/**
	 * File path from the gallery pick, kept so the full image can be decoded from it when the crop
	 * does not return OK.
	 */
	private String mImagePath;
	/**
	 * Bitmap that uploadImage sends and then shows in mProfile once the upload succeeds.
	 */
	private Bitmap mProfileImage;
	/**
	 * Set from ObjectHolder in initUi; both update and the image upload change its properties and
	 * send it with UserService.update.
	 */
	private BackendlessUser mUser;
	private RotateLoading mProgressBar;
	/**
	 * Set only when update puts a new password on mUser, so the success callback knows to save it
	 * to shared preferences; both callbacks clear it.
	 */
	private boolean mUpdatePassword = false;

	public MyAccountFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_my_account,
				container, false);
		initUi(rootView);
		return rootView;
	}

	/**
	 * Assigns every view field, so the click handlers and callbacks below depend on this having
	 * run from onCreateView.
	 */
	private void initUi(View rootView) {
		mUser = ObjectHolder.getInstance().getUser();

		TextView totalAnimeCollection = (TextView) rootView
				.findViewById(R.id.my_account_number_of_anime_label);
		TextView totalMusicCollection = (TextView) rootView
				.findViewById(R.id.my_account_number_of_music_label);
		TextView totalThreadCollection = (TextView) rootView
				.findViewById(R.id.my_account_number_of_thread_label);

		// Each label shows the size of one of the user's lists; concatenating with "" turns the
		// int into text.
		totalAnimeCollection.setText(ObjectHolder.getInstance()
				.getUserCollection().size() + "");
		totalMusicCollection.setText(ObjectHolder.getInstance()
				.getUserMusicCollection().size() + "");
		totalThreadCollection.setText(ObjectHolder.getInstance()
				.getUserThreadCollection().size() + "");

		mChangePasswordContainer = (LinearLayout) rootView
				.findViewById(R.id.my_account_password_container);

		mProgressBar = (RotateLoading) rootView
				.findViewById(R.id.my_account_progress_bar);

		mUpdateButton = (Button) rootView.findViewById(R.id.update_account_button);
		mUpdateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				update();
			}

		});

		mChangePasswordButton = (Button) rootView
				.findViewById(R.id.change_password_button);
		mChangePasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePassword();
			}

		});

		mProfile = (ImageView) rootView.findViewById(R.id.profile_image);
		mProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadImage();
			}
		});
		mUsernameField = (TextView) rootView
				.findViewById(R.id.my_account_username_label);
		mEmailField = (EditText) rootView
				.findViewById(R.id.my_account_email_edit_text);
		mStatusField = (EditText) rootView
				.findViewById(R.id.my_account_status_edit_text);
		mPasswordField = (EditText) rootView
				.findViewById(R.id.my_account_password_edit_text);
		mOldPasswordField = (EditText) rootView
				.findViewById(R.id.my_account_old_password_edit_text);
		mConfirmPasswordField = (EditText) rootView
				.findViewById(R.id.my_account_confirm_password_edit_text);

		mUsernameField.setText(mUser.getProperty(User.USER_USERNAME_KEY).toString());
		// Unset properties are stored as the string "null"
		if (!mUser.getProperty(User.USER_PROFILE_URL_KEY).toString().equals(User.DEFAULT_STRING_VALUE)) {
			// The download runs off the main thread, and onPostExecute sets the image only when
			// decoding gave a bitmap, so on failure the view keeps the image from the layout.
			new DownloadImageTask().execute(mUser.getProperty(User.USER_PROFILE_URL_KEY)
					.toString());
		}else{
			mProfile.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_profile_image));
		}
		String emailText;
		// The default placeholder email is shown as an empty field instead of as text.
		if (mUser.getEmail().equals(User.DEFAULT_EMAIL_VALUE)) {
			emailText = "";
		} else {
			emailText = mUser.getEmail();
		}
		mEmailField.setText(emailText);

		String statusText;
		// A status still at the default string is likewise shown empty.
		if (mUser.getProperty(User.USER_STATUS_KEY).toString().equals(User.DEFAULT_STRING_VALUE)) {
			statusText = "";
		} else {
			statusText = mUser.getProperty(User.USER_STATUS_KEY).toString();
		}
		mStatusField.setText(statusText);

	}

	/**
	 * Checks run in order and the first failure shows a toast and stops, so nothing reaches the
	 * server until every check passes.
	 */
	public void update() {
		String emailText = mEmailField.getText().toString().trim();
		String statusText;
		// A blank status is sent as the literal "null", the form the existing comment gives for
		// unset properties, so initUi shows it empty next time; a non-blank status keeps its
		// surrounding spaces.
		if(mStatusField.getText().toString().trim().equals("")){
			statusText = "null";
		}else{
			statusText = mStatusField.getText().toString();
		}
		String oldPassword = mOldPasswordField.getText().toString().trim();
		final String password = mPasswordField.getText().toString().trim();
		String confirmPassword = mConfirmPasswordField.getText().toString()
				.trim();

		if (!Validation.isInputValid(statusText, 0, 100)) {
			Constants.showToast(getActivity(),
					Validation.inputInvalidMessage("Status", statusText, true, 0, 100));
		} else if (!Validation.isEmailValid(emailText)) {
			Constants.showToast(getActivity(), "Please enter a valid email address");
		} else {
			// The old password is checked only when typed, against the password stored under
			// SHARE_PREF_PASSWORD_KEY; a mismatch stops the update.
			if (!oldPassword.isEmpty()) {
				SharedPreferences sharedPref = getActivity()
						.getSharedPreferences(Constants.SHARE_PREF_FILE_NAME,
								Context.MODE_PRIVATE);
				String storedPassword = sharedPref.getString(
						Constants.SHARE_PREF_PASSWORD_KEY, "");
				if (!oldPassword.equals(storedPassword)) {
					Constants.showToast(getActivity(), "Your old password is incorrect");
					return;
				}
			}

			// A new password needs the old one, a length of 6 to 20 and a matching confirmation;
			// for example an empty old password with new "secret1" stops at "Please enter your old
			// password".
			if (!password.isEmpty()) {
				if (oldPassword.isEmpty()) {
					Constants.showToast(getActivity(), "Please enter your old password");
					return;
				}

				if (!Validation.isInputValid(password, 6, 20)) {
					Constants.showToast(getActivity(), Validation.inputInvalidMessage("Password",
							password, false, 6, 20));
					return;
				}

				if (!confirmPassword.equals(password)) {
					Constants.showToast(getActivity(),
							"Confirm Password doesn't match Password");
					return;
				}
				
				// The password goes onto mUser only after every check passes, so a failed check
				// leaves the user unchanged.
				mUser.setPassword(password);
				mUpdatePassword = true;
			}
			
			// Email and status are set on every update, changed or not.
			mUser.setEmail(emailText);
			mUser.setProperty(User.USER_STATUS_KEY, statusText);
			// The spinner runs and the button stays disabled until a callback re-enables it, so a
			// second update cannot start while one is pending.
			mProgressBar.start();
			mUpdateButton.setEnabled(false);
			Backendless.UserService.update(mUser,
					new AsyncCallback<BackendlessUser>() {
						@Override
						public void handleResponse(BackendlessUser user) {
							// The stored password is replaced only after the server accepts the
							// new one, so later old-password checks match the server's.
							if(mUpdatePassword){
								SharedPreferences sharedPref = getActivity()
										.getSharedPreferences(Constants.SHARE_PREF_FILE_NAME,
												Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putString(Constants.SHARE_PREF_PASSWORD_KEY, password);
								editor.commit();
								mUpdatePassword = false;
							}
							
							mOldPasswordField.setText("");
							mPasswordField.setText("");
							mConfirmPasswordField.setText("");
							Constants.showToast(getActivity(), "Update Successful");
							mProgressBar.stop();
							mUpdateButton.setEnabled(true);
						}

						@Override
						public void handleFault(BackendlessFault fault) {
							// The refused password is not sent again with a later update.
							mUser.removeProperty("password");
							mUpdatePassword = false;
							mProgressBar.stop();
							mUpdateButton.setEnabled(true);
							Constants.showToast(getActivity(), fault.getMessage());
						}
					});
		}
	}

	/**
	 * Opens the gallery picker; any exception from starting it is only printed.
	 */
	public void loadImage() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, LOAD_IMAGE_RESULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// data is null when the pick is cancelled; getActivity().RESULT_OK reads the static
		// Activity constant through an instance.
		if (requestCode == LOAD_IMAGE_RESULT
				&& resultCode == getActivity().RESULT_OK && data != null) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			// Reads the DATA column to turn the content Uri into a file path, since performCrop
			// builds a file Uri from a path.
			Cursor cursor = getActivity().getContentResolver().query(
					selectedImage, filePathColumn, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			mImagePath = cursor.getString(columnIndex);
			cursor.close();
			// An image with no file path, such as one kept in the cloud, can't be cropped.
			if (mImagePath != null)
				performCrop(mImagePath);
		}

		// With return-data set, a successful crop gives a small bitmap in the "data" extra; any
		// other result falls back to decoding the whole file at mImagePath.
		if (requestCode == RESULT_CROP) {
			if(resultCode == Activity.RESULT_OK){
				Bundle extras = data.getExtras();
				Bitmap bitmapImage = (Bitmap) extras.getParcelable("data");
				mProfileImage = bitmapImage;
			}else{
				mProfileImage = BitmapFactory.decodeFile(mImagePath);
			}
			
			try{
				// The file name is the user's object id plus the image type. With an existing
				// profile URL the old file is removed first and the upload then leaves the URL on
				// the user as it is; otherwise the upload runs at once and stores the new URL.
				final String imageName = mUser.getObjectId() + User.PROFILE_IMAGE_TYPE;
				if(!mUser.getProperty(User.USER_PROFILE_URL_KEY).toString().equals(User.DEFAULT_STRING_VALUE)){
					Backendless.Files.remove("profileimgs/" + imageName, new AsyncCallback<Void>(){

						@Override
						public void handleResponse(Void aVoid) {
							uploadImage(User.PROFILE_DIRECTORY_NAME, imageName, false);
						}

						@Override
						public void handleFault(BackendlessFault backendlessFault) {
							Constants.showToast(getActivity(), backendlessFault.toString());
						}
						
					});
				}else{
					uploadImage(User.PROFILE_DIRECTORY_NAME, imageName, true);
				}
				
			}catch(OutOfMemoryError e){
				Constants.showToast(getActivity(), "Profile image too big, please crop it and try again");
			}
			
		}
	}

	/**
	 * Asks a crop activity for a 1:1 square scaled to 280 by 280 pixels, returned inline as a
	 * bitmap for onActivityResult; when no activity handles the action only a toast is shown and
	 * no upload follows.
	 */
	private void performCrop(String picUri) {
		try {
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			File f = new File(picUri);
			Uri contentUri = Uri.fromFile(f);

			cropIntent.setDataAndType(contentUri, "image/*");

			cropIntent.putExtra("crop", "true");
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			cropIntent.putExtra("outputX", 280);
			cropIntent.putExtra("outputY", 280);

			cropIntent.putExtra("return-data", true);
			startActivityForResult(cropIntent, RESULT_CROP);
		} catch (ActivityNotFoundException anfe) {
			String errorMessage = "your device doesn't support the crop action!";
			Constants.showToast(getActivity(), errorMessage);
		}
	}

	/**
	 * Compresses mProfileImage to JPEG at quality 40 and uploads it as imageName under
	 * rootDirectory. On success the view shows the new bitmap, and when updateUserUrl is true the
	 * returned file URL is saved on mUser with a second update whose success needs no further
	 * step.
	 */
	private void uploadImage(String rootDirectory, final String imageName, final boolean updateUserUrl) {
		Backendless.Files.Android.upload(mProfileImage,
				Bitmap.CompressFormat.JPEG, 40, imageName, rootDirectory,
				new AsyncCallback<BackendlessFile>() {

					@Override
					public void handleResponse(BackendlessFile backendlessFile) {
						Constants.showToast(getActivity(), "Profile image updated");
						mProfile.setImageBitmap(mProfileImage);
						mProfile.setScaleType(ImageView.ScaleType.FIT_XY);
						if (updateUserUrl) {
							mUser.setProperty(User.USER_PROFILE_URL_KEY,
									backendlessFile.getFileURL());
							Backendless.UserService.update(mUser,
									new AsyncCallback<BackendlessUser>() {

										@Override
										public void handleResponse(
												BackendlessUser backendlessUser) {

										}

										@Override
										public void handleFault(
												BackendlessFault fault) {
											Constants.showToast(getActivity(),
													fault.getMessage());
										}
									});
						}
					}

					@Override
					public void handleFault(BackendlessFault backendlessFault) {
						Constants.showToast(getActivity(), backendlessFault.toString());
					}
				});
	}

	/**
	 * Reveals the hidden password fields and hides the button itself.
	 */
	public void changePassword() {
		mChangePasswordButton.setVisibility(View.GONE);
		mChangePasswordContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Fetches and decodes the image at the given URL on a background thread; any exception is
	 * logged and yields null.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		protected Bitmap doInBackground(String... urls) {
			String imageUrl = urls[0];
			Bitmap image = null;
			try (InputStream in = new URL(imageUrl).openStream()) {
				image = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				// String.valueOf turns a null exception message into the text "null".
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
			return image;
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null)
				mProfile.setImageBitmap(result);
		}
	}

}
