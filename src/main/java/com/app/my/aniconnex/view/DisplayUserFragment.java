/*
 * Shows the profile of the user that ObjectHolder holds as the search user: the profile image,
 * username, status, and how many anime and music entries they have. It also offers buttons to send
 * mail, add the user as a friend or block them. Adding and blocking both go through
 * DBHelper.insertFriendList and differ only in the status flag (1 or 0), and both then hide the
 * two buttons. If DBHelper already finds the user's object id when the view is built, the buttons
 * start hidden. The DBHelper is created in onCreate, used by onCreateView and its handlers, and
 * closed in onDestroy. Every action except viewing the image needs ObjectHolder.getUser() to be
 * non-null, meaning someone is logged in.
 */
package com.app.my.aniconnex.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Anime;
import com.app.my.aniconnex.model.Music;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.User;
import com.app.my.aniconnex.utilities.DBHelper;
import com.backendless.BackendlessUser;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class DisplayUserFragment extends Fragment
{
  /**
   * The two list buttons are kept as fields so hideButtons can reach them from the dialog
   * callbacks, which run after onCreateView has returned.
   */
  private Button mFriendListButton;
  private Button mBlackListButton;
  private DBHelper mDbHelper;

  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Created here so that it exists before onCreateView calls findFriendListById on it and before
    // any click handler inserts a row.
    mDbHelper = new DBHelper(getActivity());
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.display_user_fragment, container, false);

    ImageView userProfileImage = (ImageView) rootView.findViewById(R.id.display_user_profile_image);
    // The profile URL property must be non-null, because toString is called on it. When it equals
    // User.DEFAULT_STRING_VALUE, the layout's own image stays and no click-to-enlarge listener is
    // set.
    if (!ObjectHolder.getInstance().getSearchUser().getProperty(User.USER_PROFILE_URL_KEY).toString()
        .equals(User.DEFAULT_STRING_VALUE))
    {
      // The last argument is the cache duration in milliseconds: 600000 ms is 10 minutes, so a
      // cached copy newer than that is reused instead of downloaded again.
      UrlImageViewHelper.setUrlDrawable(userProfileImage,
          ObjectHolder.getInstance().getSearchUser().getProperty(User.USER_PROFILE_URL_KEY).toString(), null,
          600000L);
      userProfileImage.setOnClickListener(new View.OnClickListener()
      {
        @Override public void onClick(View v)
        {
          // The URL is read again at click time, so it follows whatever search user ObjectHolder
          // holds at that moment.
          final Intent i = new Intent(getContext(), ViewImageActivity.class);
          i.putExtra(Constants.IMAGE_URL_KEY,
              ObjectHolder.getInstance().getSearchUser().getProperty(User.USER_PROFILE_URL_KEY).toString());
          startActivity(i);
        }
      });
    }

    TextView username = (TextView) rootView.findViewById(R.id.display_user_username);
    username.setText(ObjectHolder.getInstance().getSearchUser().getProperty(User.USER_USERNAME_KEY).toString());

    TextView status = (TextView) rootView.findViewById(R.id.display_user_status);
    String statusText;
    // A status equal to the default value shows a fixed placeholder text instead of the raw
    // default.
    if (ObjectHolder.getInstance().getSearchUser().getProperty(User.USER_STATUS_KEY).toString().equals(User.DEFAULT_STRING_VALUE))
    {
      statusText = "Status is empty";
    }
    else
    {
      statusText = ObjectHolder.getInstance().getSearchUser().getProperty(User.USER_STATUS_KEY).toString();
    }
    status.setText(statusText);

    TextView totalAnimeCollectionLabel =
        (TextView) rootView.findViewById(R.id.display_user_number_of_anime_label);
    int totalAnimeCollection = 0;
    try
    {
      // If the stored "anime" value is not an Anime array, the cast throws ClassCastException, the
      // empty catch swallows it, and the count stays 0.
      totalAnimeCollection = Arrays.asList(
          (Anime[]) ObjectHolder.getInstance().getSearchUser().getProperty("anime")).size();
    }
    catch (ClassCastException e)
    {
    }
    // Concatenating with "" turns the number into a String. Without it, TextView.setText(int)
    // would treat the count as a string resource id.
    totalAnimeCollectionLabel.setText("" + totalAnimeCollection);

    TextView totalMusicCollectionLabel =
        (TextView) rootView.findViewById(R.id.display_user_number_of_music_label);
    int totalMusicCollection = 0;
    try
    {
      // Same as the anime count: a value that is not a Music array leaves the count at 0.
      totalMusicCollection = Arrays.asList(
          (Music[]) ObjectHolder.getInstance().getSearchUser().getProperty("music")).size();
    }
    catch (ClassCastException e)
    {
    }
    totalMusicCollectionLabel.setText("" + totalMusicCollection);

    Button sendMailButton = (Button) rootView.findViewById(R.id.display_user_send_mail_button);
    sendMailButton.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        // Opening MailActivity is allowed only for a logged-in user; otherwise a toast explains
        // why nothing happens.
        if (ObjectHolder.getInstance().getUser() != null)
        {
          final Intent i = new Intent(getActivity(), MailActivity.class);
          i.putExtra("Fragment", "SendDirectMail");
          startActivity(i);
        }
        else
        {
          Constants.showToast(getActivity(),
              "You have to login first in order to perform this action");
        }
      }
    });

    mFriendListButton = (Button) rootView.findViewById(R.id.display_user_friend_list_button);
    mFriendListButton.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        // The confirmation dialog is shown only to a logged-in user. Choosing "No" just cancels
        // the dialog and nothing is written.
        if (ObjectHolder.getInstance().getUser() != null)
        {
          new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText(
              "Confirmation").setContentText("Are you sure adding this user as friend?")
              .setConfirmText("Yes").setCancelText("No")
              .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
              {
                @Override public void onClick(SweetAlertDialog sDialog)
                {
                  // The user is read at confirmation time, not when the button was pressed.
                  BackendlessUser user = ObjectHolder.getInstance().getSearchUser();
                  // status 1 marks a friend
                  mDbHelper.insertFriendList(user.getObjectId(),
                      user.getProperty(User.USER_USERNAME_KEY).toString(),
                      user.getProperty(User.USER_PROFILE_URL_KEY).toString(), getDate(),
                      1);
                  Constants.showToast(getActivity(), "Friend has been added");
                  // Both buttons are hidden after the insert, so the same user cannot be added or
                  // blocked again from this screen.
                  hideButtons();
                  sDialog.dismiss();
                }
              }).showCancelButton(true)
              .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
              {
                @Override public void onClick(SweetAlertDialog sDialog)
                {
                  sDialog.cancel();
                }
              }).show();
        }
        else
        {
          Constants.showToast(getActivity(),
              "You have to login first in order to perform this action");
        }
      }
    });

    mBlackListButton = (Button) rootView.findViewById(R.id.display_user_black_list_button);
    mBlackListButton.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        if (ObjectHolder.getInstance().getUser() != null)
        {
          // The usernames are compared with equals, so the search user's username property must be
          // non-null. A match means the viewer is looking at their own profile, and blocking is
          // refused.
          if ((ObjectHolder.getInstance().getSearchUser().getProperty(User.USER_USERNAME_KEY)
              .equals(ObjectHolder.getInstance().getUser().getProperty(User.USER_USERNAME_KEY))))
          {
            Constants.showToast(getActivity(), "You cannot block yourself");
          }
          else
          {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText(
                "Confirmation").setContentText(
                "Once blocked then you won't be able to see ANY of the mails and comments from this user, are you sure you want to do this? ")
                .setConfirmText("Yes").setCancelText("No")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                {
                  @Override public void onClick(SweetAlertDialog sDialog)
                  {
                    BackendlessUser user = ObjectHolder.getInstance().getSearchUser();
                    // status 0 marks a blocked user
                    mDbHelper.insertFriendList(user.getObjectId(),
                        user.getProperty(User.USER_USERNAME_KEY).toString(),
                        user.getProperty(User.USER_PROFILE_URL_KEY).toString(), getDate(),
                        0);
                    Constants.showToast(getActivity(), "User has been blocked");
                    hideButtons();
                    sDialog.dismiss();
                  }
                }).showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
                {
                  @Override public void onClick(SweetAlertDialog sDialog)
                  {
                    sDialog.cancel();
                  }
                }).show();
          }
        }
        else
        {
          Constants.showToast(getActivity(),
              "You have to login first in order to perform this action");
        }
      }
    });

    // The same check runs each time the view is built. A user already stored through either button
    // therefore opens with both buttons hidden.
    if (mDbHelper.findFriendListById(ObjectHolder.getInstance().getSearchUser().getObjectId()))
    {
      hideButtons();
    }
    return rootView;
  }

  /**
   * Returns the current time in the device's default locale as a four-digit year, month, day, then
   * a 24-hour time with seconds. This is the timestamp stored with friend and block rows.
   */
  private String getDate()
  {
    final SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    final Date date = new Date();
    return dateFormat.format(date);
  }

  /**
   * GONE, unlike INVISIBLE, also removes the buttons from the layout, so they take up no space.
   */
  private void hideButtons()
  {
    mFriendListButton.setVisibility(View.GONE);
    mBlackListButton.setVisibility(View.GONE);
  }

  @Override public void onDestroy()
  {
    // The helper is closed before super.onDestroy. No handler of this fragment can use it after
    // this point.
    mDbHelper.closeDB();
    super.onDestroy();
  }
}
