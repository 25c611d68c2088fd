/*
 * A form that saves the typed feedback to Backendless as a Feedback object, with the logged-in
 * user's username as its creator. It also has two buttons that open web pages by putting a URL
 * into ObjectHolder and starting WebPageActivity. Sending starts the spinner and disables the send
 * button first. Each path through sendFeedback that does not exit the app stops the spinner and
 * re-enables the button again.
 */
package com.app.my.aniconnex.view;

import android.content.Context;
import android.content.Intent;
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

public class FeedbackFragment extends Fragment
{
  private RotateLoading mProgressBar;
  private Button mSendButton;
  private EditText mFeedbackContent;

  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    final View rootView = inflater.inflate(R.layout.feedback_fragment, container, false);

    mSendButton = (Button) rootView.findViewById(R.id.feedback_send_button);
    mProgressBar = (RotateLoading) rootView.findViewById(R.id.feedback_progress_bar);
    mFeedbackContent = (EditText) rootView.findViewById(R.id.feedback_edit_text);

    mSendButton.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        mProgressBar.start();
        // The button stays disabled until validation fails or the save callback runs, which stops
        // repeated submits of the same text.
        mSendButton.setEnabled(false);
        sendFeedback();
      }
    });

    Button animeListButton = (Button) rootView.findViewById(R.id.feedback_anime_list_button);
    animeListButton.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        // The page URL is passed through ObjectHolder, not as an Intent extra.
        ObjectHolder.getInstance().setURL("http://www.anime-app.example/list.html");
        startActivity(new Intent(getActivity(), WebPageActivity.class));
      }
    });

    Button downloadButton = (Button) rootView.findViewById(R.id.feedback_download_button);
    downloadButton.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        ObjectHolder.getInstance().setURL("http://www.anime-app.example/download-episode.html");
        startActivity(new Intent(getActivity(), WebPageActivity.class));
      }
    });

    return rootView;
  }

  private void sendFeedback()
  {
    InputMethodManager imm =
        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the soft keyboard before validating, so a toast is not covered by it.
    imm.hideSoftInputFromWindow(mFeedbackContent.getWindowToken(), 0);
    // The text is trimmed before the check, so a whitespace-only entry becomes empty. Surrounding
    // spaces are never sent.
    final String feedbackContent = mFeedbackContent.getText().toString().trim();
    // The check uses bounds 1 and 500. On failure the button is re-enabled and the text is kept,
    // so the user can edit it and try again.
    if (!Validation.isInputValid(feedbackContent, 1, 500))
    {
      Constants.showToast(getActivity(),
          Validation.inputInvalidMessage("Feedback", feedbackContent, false, 1, 500));
      mProgressBar.stop();
      mSendButton.setEnabled(true);
    }
    else
    {
      // banned users get the app closed
      if ((int) ObjectHolder.getInstance().getUser().getProperty("banned")
          == 1)
      {
        System.exit(0);
      }
      else
      {
        // This branch needs a logged-in user whose "banned" property is a non-null Integer,
        // because it is cast to int before the comparison.
        Feedback feedback = new Feedback();
        feedback.setFeedback(feedbackContent);
        feedback.setCreator(ObjectHolder.getInstance().getUser().getProperty(User.USER_USERNAME_KEY).toString
            ());
        Backendless.Persistence.save(feedback, new AsyncCallback<Feedback>()
        {
          @Override public void handleResponse(Feedback feedback)
          {
            Constants.showToast(getActivity(), "Feedback have been sent");
            mProgressBar.stop();
            mSendButton.setEnabled(true);
            // The input is cleared after both success and failure, so a failed send loses the
            // typed text.
            mFeedbackContent.setText("");
          }

          @Override public void handleFault(BackendlessFault backendlessFault)
          {
            Constants.showToast(getActivity(), "Failed to send feedback, please try again later");
            mProgressBar.stop();
            mSendButton.setEnabled(true);
            mFeedbackContent.setText("");
          }
        });
      }
    }
  }
}
