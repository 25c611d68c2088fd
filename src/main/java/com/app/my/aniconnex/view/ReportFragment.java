/*
 * Lets the user write a report reason and saves it as a Feedback record on Backendless. The send
 * button starts the spinner and disables itself before sendReport, which undoes both on each path
 * that does not close the activity. The reason is prefixed with report content from ObjectHolder,
 * and the combined text is capped in length before saving. A user whose "banned" property is 1 has
 * the process ended instead of a save.
 */
package com.app.my.aniconnex.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Feedback;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.User;
import com.app.my.aniconnex.utilities.Validation;
import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.victor.loading.rotate.RotateLoading;

public class ReportFragment extends Fragment {

	private Button mSendButton;
	private EditText mFeedbackContent;
	private RotateLoading mProgressBar;

	public ReportFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.feedback_fragment, container,
				false);
		mSendButton = (Button) rootView.findViewById(R.id.feedback_send_button);
		mProgressBar = (RotateLoading) rootView.findViewById(R.id.feedback_progress_bar);
		mFeedbackContent = (EditText) rootView
				.findViewById(R.id.feedback_edit_text);
		mFeedbackContent
				.setHint("Please state the reason (Max 250 characters)");
		mSendButton.setText("Submit");
		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mProgressBar.start();
				mSendButton.setEnabled(false);
				sendReport();
			}

		});
		
		// The feedback layout is reused with its two other buttons hidden; INVISIBLE keeps the
		// space they take.
		Button animeListButton = (Button) rootView.findViewById(R.id.feedback_anime_list_button);
		animeListButton.setVisibility(View.INVISIBLE);
		Button downloadButton = (Button) rootView.findViewById(R.id.feedback_download_button);
		downloadButton.setVisibility(View.INVISIBLE);
		return rootView;
	}

	private void sendReport() {

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before any toast appears.
		imm.hideSoftInputFromWindow(mFeedbackContent.getWindowToken(), 0);

		String feedbackContent = mFeedbackContent.getText().toString().trim();

		// The reason alone must be 1 to 250 characters; on failure the button and spinner are
		// reset, since the click handler changed them.
		if (!Validation.isInputValid(feedbackContent, 1, 250)) {
			Constants.showToast(
					getActivity(),
					Validation.inputInvalidMessage("Reason", feedbackContent, false, 1,
							250));
			mSendButton.setEnabled(true);
			mProgressBar.stop();
		} else {
			// Prefix plus reason over 500 characters is cut to its first 499; for example a
			// 200-character prefix with a 250-character reason is 450 and kept whole, while 300
			// plus 250 is 550 and becomes 499.
			feedbackContent = ObjectHolder.getInstance().getReportContent()
					+ feedbackContent;
			if (feedbackContent.length() > 500) {
				feedbackContent = feedbackContent.substring(0, 499);
			}

			// The "banned" property is read as an Integer, and a value of 1 ends the whole process
			// through System.exit(0) without saving.
			if ((Integer) ObjectHolder.getInstance().getUser()
					.getProperty("banned") == 1) {
				System.exit(0);
			} else {
				Feedback feedback = new Feedback();
				feedback.setFeedback(feedbackContent);
				feedback.setCreator(ObjectHolder.getInstance().getUser()
						.getProperty(User.USER_USERNAME_KEY).toString());
				Backendless.Persistence.save(feedback,
						new AsyncCallback<Feedback>() {

							@Override
							public void handleResponse(Feedback feedback) {
								Constants.showToast(getActivity(),
										"Report have been sent");
								// On success the hosting activity closes, so the button is not
								// re-enabled here.
								getActivity().finish();
							}

							@Override
							public void handleFault(
									BackendlessFault backendlessFault) {
								Constants.showToast(
										getActivity(),
										"Failed to send report, please try again later");
								mProgressBar.stop();
								mSendButton.setEnabled(true);
								// On failure the text is cleared along with resetting the spinner
								// and button.
								mFeedbackContent.setText("");
							}
						});
			}
		}
	}
}
