/*
 * Shows a single mail or composes a new one, with the mode taken from the intent's "Fragment"
 * extra, which defaults to "SendMail". In the two read modes the mail comes from a static field of
 * MailListFragment or SentMailListFragment and the fields are made read-only. The reply, direct
 * and friend modes prefill the recipient, and reply also prefills the subject. Sending saves a new
 * Mail through Backendless, and deleting saves the same mail with one display flag cleared. Both
 * paths update the fragments' static lists and use a flag to ignore repeat taps.
 */
package com.app.my.aniconnex.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Mail;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.User;
import com.app.my.aniconnex.utilities.Validation;
import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.victor.loading.rotate.RotateLoading;

public class MailActivity extends ActionBarActivity {

    private EditText mReceiver;
    private EditText mFrom;
    private EditText mSubject;
    private EditText mContent;
    private Button mSendButton;

    private TextView mTextViewContent;

    /**
     * The mode name decides the initUi layout, which menu items appear, and how sending and
     * deleting update the lists.
     */
    private String mFragment;
    private Mail mMail;

    private RotateLoading mProgressBar;

    /**
     * True while a delete save is in flight. The delete menu item does nothing while it is set,
     * and both save callbacks clear it.
     */
    private boolean deleting = false;
    /**
     * Set when a send starts and cleared only on failure, since a successful send closes the
     * activity.
     */
    private boolean mLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail);

        Intent intent = getIntent();
        mFragment = intent.getStringExtra("Fragment") == null ? "SendMail" : intent.getStringExtra("Fragment");

        initUi();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mail");
    }

    private void initUi() {

        mReceiver = (EditText)findViewById(R.id.mail_to_edit_text);
        mFrom = (EditText)findViewById(R.id.mail_from_edit_text);
        mSubject = (EditText)findViewById(R.id.mail_subject_edit_text);
        mContent = (EditText)findViewById(R.id.mail_content_edit_text);
        mSendButton = (Button)findViewById(R.id.mail_send_button);
        mTextViewContent = (TextView)findViewById(R.id.mail_content_text_view);
        mProgressBar = (RotateLoading)findViewById(R.id.mail_progress_bar);

        // Opened from a mail list: show the mail read-only
        if (mFragment.equals(Constants.MAIL_LIST_FRAGMENT_NAME) || mFragment.equals(Constants.SENT_MAIL_LIST_FRAGMENT_NAME)) {

            // Takes the mail from the static field of the list matching the mode. That field must
            // hold a mail before this activity starts, or the getter calls below throw on null.
            mMail = mFragment.equals(Constants.SENT_MAIL_LIST_FRAGMENT_NAME) ? SentMailListFragment.mMail: MailListFragment.mMail;

            mReceiver.setText("To: " + mMail.getReceiver());
            mReceiver.setTextIsSelectable(true);
            // Input type 0 is TYPE_NULL, so the keyboard cannot edit the field, while
            // setTextIsSelectable still allows selecting and copying.
            mReceiver.setInputType(0);

            mFrom.setVisibility(View.VISIBLE);
            mFrom.setText("From: " + mMail.getSender());
            mFrom.setTextIsSelectable(true);
            mFrom.setInputType(0);

            mSubject.setText(mMail.getSubject());
            mSubject.setTextIsSelectable(true);
            mSubject.setInputType(0);

            mTextViewContent.setText(mMail.getContent());
            mTextViewContent.setTextIsSelectable(true);
            mTextViewContent.setVisibility(View.VISIBLE);

            // In read mode the editable body and the send button are hidden, and the selectable
            // text view shows the body instead.
            mContent.setVisibility(View.GONE);
            mSendButton.setVisibility(View.GONE);

        }
        else if(mFragment.equals("ReplyFragment")){

            // A reply answers whatever mail MailListFragment's static field holds, which is the
            // mail that was open when Reply was chosen.
            mMail = MailListFragment.mMail;
            mReceiver.setText(mMail.getSender());
            // Adds "RE: " only when it is absent anywhere in the subject. "Hi" becomes "RE: Hi",
            // while "RE: Hi" stays unchanged instead of growing to "RE: RE: Hi".
            if(!mMail.getSubject().contains("RE: "))
                mSubject.setText("RE: " + mMail.getSubject());
            else
                mSubject.setText(mMail.getSubject());

        }
        else if (mFragment.equals("SendDirectMail"))
        {
            // The recipient is the username of the search user stored in ObjectHolder.
            mReceiver.setText(ObjectHolder.getInstance().getSearchUser().getProperty(User.USER_USERNAME_KEY).toString());
        }
        else if(mFragment.equals("SendFriendMail"))
        {
            mReceiver.setText(ObjectHolder.getInstance().getFriendName());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_display_mail, menu);

        // Reply is shown only for received mail, and delete only for received or sent mail, so the
        // compose modes show neither.
        if(!mFragment.equals(Constants.MAIL_LIST_FRAGMENT_NAME))
            menu.findItem(R.id.menu_display_mail_reply).setVisible(false);
        if(!mFragment.equals(Constants.MAIL_LIST_FRAGMENT_NAME) && !mFragment.equals(Constants.SENT_MAIL_LIST_FRAGMENT_NAME))
            menu.findItem(R.id.menu_display_mail_delete).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.menu_display_mail_reply:

                // The reply opens as a new MailActivity on top of this one, and this screen stays
                // beneath it.
                Intent i = new Intent(this, MailActivity.class);
                i.putExtra("Fragment", "ReplyFragment");
                startActivity(i);
                break;

            case R.id.menu_display_mail_delete:

                // While a delete is running the item does nothing. Otherwise a confirmation dialog
                // calls deleteMail when Yes is pressed.
                if(!deleting)
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Confirmation")
                        .setContentText("Are you sure deleting this mail")
                        .setConfirmText("Yes")
                        .setCancelText("No")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                deleteMail();
                                sDialog.dismiss();
                            }
                        })
                        .showCancelButton(true)
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        })

                        .show();
                break;

            case android.R.id.home:

                finish();
                break;

            default:

                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Checks the trimmed recipient (5 to 20 characters), subject (1 to 50) and content (1 to 500),
     * stopping at the first failure with a toast.
     */
    public void sendMail(View v) {

        if(!Validation.isInputValid(mReceiver.getText().toString().trim(), 5, 20)){
            Constants.showToast(MailActivity.this, Validation.inputInvalidMessage("Mail recipient", mReceiver.getText().toString().trim(), false, 5, 20));
            return;
        }

        if(!Validation.isInputValid(mSubject.getText().toString().trim(), 1, 50)){
            Constants.showToast(MailActivity.this, Validation.inputInvalidMessage("Mail Subject", mSubject.getText().toString().trim(), false, 1, 50));
            return;
        }

        if(!Validation.isInputValid(mContent.getText().toString().trim(), 1, 500)){
            Constants.showToast(MailActivity.this, Validation.inputInvalidMessage("Mail content", mContent.getText().toString().trim(), false, 1, 500));
            return;
        }
        // The banned property is cast directly to int. A value of 1 ends the whole process before
        // anything is saved.
        if((int)ObjectHolder.getInstance().getUser().getProperty("banned") == 1)
            System.exit(0);

        // The flag makes a second tap ignored until this send fails.
        if(!mLoading) {

            mLoading = true;
            mProgressBar.start();

            Mail mail = new Mail();
            mail.setReceiver(mReceiver.getText().toString().trim());
            mail.setSender(ObjectHolder.getInstance().getUser().getProperty(User.USER_USERNAME_KEY).toString());
            mail.setSubject(mSubject.getText().toString().trim());
            mail.setContent(mContent.getText().toString().trim());
            mail.setReceiverDisplay(true);
            mail.setSenderDisplay(true);

            Backendless.Persistence.save(mail, new AsyncCallback<Mail>() {
                @Override
                public void handleResponse(Mail mail) {

                    mProgressBar.stop();

                    // Only mails composed from the mail screens are put at the front of the sent
                    // list; direct and friend mails skip it. A failing add is only logged, so the
                    // success path still continues.
                    if(!mFragment.equals("SendDirectMail") && !mFragment.equals("SendFriendMail")) {
                        try {
                            SentMailListFragment.mSentMailList.add(0, mail);
                        } catch (Exception e) {

                            Log.v("Error", "Mail List cannot be add");
                        }
                    }
                    Constants.showToast(getBaseContext(), "Mail Sent");

                    // mLoading is not reset here because finish() closes the screen.
                    finish();
                }

                @Override
                public void handleFault(BackendlessFault backendlessFault) {
                    mProgressBar.stop();
                    mLoading = false;
                    Constants.showToast(getBaseContext(), "Mail failed to send, please try again later");
                }
            });
        }
    }

    /**
     * Hides the mail for one side instead of deleting the record: sent-list mode clears the sender
     * flag, and every other mode clears the receiver flag.
     */
    private void deleteMail(){

        deleting = true;
        mProgressBar.start();

        // deletedMail refers to the same object as mMail, so the cleared flag is set on that
        // shared object before the save returns.
        Mail deletedMail = mMail;

        // A mail is only hidden for one side, not removed from the server
        if(mFragment.equals(Constants.SENT_MAIL_LIST_FRAGMENT_NAME)) {
            deletedMail.setSenderDisplay(false);
        }

        else
        {
            deletedMail.setReceiverDisplay(false);
        }

        Backendless.Persistence.save(deletedMail, new AsyncCallback<Mail>() {
            @Override
            public void handleResponse(Mail response) {

                // The mail leaves its list only once the server holds the hidden flag
                if(mFragment.equals(Constants.SENT_MAIL_LIST_FRAGMENT_NAME))
                    SentMailListFragment.mSentMailList.remove(mMail);
                else
                    MailListFragment.mMailList.remove(mMail);
                deleting = false;
                mProgressBar.stop();
                Constants.showToast(getBaseContext(), "Mail deleted");

                finish();
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                deleting = false;
                mProgressBar.stop();
                Constants.showToast(getBaseContext(), "Mail failed to delete, please try again later");

            }
        });
    }

    /**
     * Back only closes this screen, the same as the action bar's home button.
     */
    @Override
    public void onBackPressed() {

        finish();
    }
}
