/*
 * Lets a signed-in user start a forum thread together with its opening post. createThread checks
 * the title and content, then saves a Thread and, once the server returns it, saves a Comment that
 * points at the returned thread's object id. Only when both saves succeed is the thread put at the
 * top of the shared forum list and the screen closed. The progress spinner runs and the create
 * button stays disabled while the two saves are in flight, and either failure turns the button
 * back on so the user can try again.
 */
package com.app.my.aniconnex.view;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Comment;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.Thread;
import com.app.my.aniconnex.model.User;
import com.app.my.aniconnex.utilities.Validation;
import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.victor.loading.rotate.RotateLoading;

import java.util.Date;

public class CreateThreadActivity extends ActionBarActivity {
    private EditText mTitle, mContent;
    private Spinner mCategorySpinner;
    private Button mCreateButton;
    private RotateLoading mProgressBar;
    // The thread to save. Once the server has saved it, a retry after a failed opening post saves
    // the same record again instead of a second thread.
    private Thread mThread = new Thread();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_thread);
        // initUi must come after setContentView, because findViewById searches the layout just
        // set; called earlier, every view field would be null.
        initUi();
        // The up arrow shown here reaches onOptionsItemSelected as android.R.id.home, which closes
        // the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Create a new thread");
    }

    private void initUi(){
        mTitle = (EditText) findViewById(R.id.create_thread_title);
        mContent = (EditText) findViewById(R.id.create_thread_content);
        mCategorySpinner = (Spinner) findViewById(R.id.create_thread_category_spinner);
        mCreateButton = (Button) findViewById(R.id.create_thread_create_button);
        mProgressBar = (RotateLoading) findViewById(R.id.create_thread_progress_bar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the menu empty; the only action is the
        // up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handle = true;
        switch (id){
            case android.R.id.home:
                finish();
                break;
            default:
                // Any item other than home is passed to the superclass, and its answer is what
                // this method returns.
                handle = super.onOptionsItemSelected(item);
                break;
        }
        return handle;
    }

    /**
     * Checks run in order and stop at the first failure, each with a toast. The trimmed title is
     * checked against the bounds 10 and 50, then the trimmed content against 1 and 500. For
     * example, a five-letter title fails the first check, and the content is never looked at.
     */
    public void createThread(View v){
        if(!Validation.isInputValid(mTitle.getText().toString().trim(), 10, 50)){
            Constants.showToast(this, Validation.inputInvalidMessage("Title", mTitle.getText().toString().trim(), false, 10, 50));
        }else if(!Validation.isInputValid(mContent.getText().toString().trim(), 1, 500)){
            Constants.showToast(this, Validation.inputInvalidMessage("Thread Content", mContent.getText().toString().trim(), false, 1, 500));
        }else if((Integer)ObjectHolder.getInstance().getUser().getProperty("banned") == 1){
            // Banned users are forced out of the app
            System.exit(0);
        }else {
            mProgressBar.start();
            // The button stays off so a second tap cannot start a second save while this one runs;
            // only the two fault handlers turn it back on.
            mCreateButton.setEnabled(false);
            Thread thread = mThread;
            // Every field is set again on each attempt, so a retry also picks up any edits the
            // user made to the title or category.
            thread.setUrl(ObjectHolder.getInstance().getUser().getProperty(User.USER_PROFILE_URL_KEY).toString());
            thread.setLastPostBy(ObjectHolder.getInstance().getUser().getProperty(User.USER_USERNAME_KEY).toString());
            // The stored category is the spinner's position, not its label, so it depends on the
            // order of the spinner entries.
            thread.setCategory(mCategorySpinner.getSelectedItemPosition());
            // The title is stored as typed; only the checks above used the trimmed text.
            thread.setTitle(mTitle.getText().toString());
            thread.setBanned(false);
            thread.setCreator(ObjectHolder.getInstance().getUser().getProperty(User.USER_USERNAME_KEY).toString());
            thread.setUpdateThreadTime(new Date());
            Backendless.Persistence.save(thread, new AsyncCallback<Thread>() {
                @Override
                public void handleResponse(Thread response) {
                    mThread = response;
                    Comment comment = new Comment();
                    comment.setComment(mContent.getText().toString());
                    comment.setOwner(ObjectHolder.getInstance().getUser().getProperty(User.USER_USERNAME_KEY).toString());
                    // This object id exists only on the server's copy, which is why the comment is
                    // built inside this callback and not before the thread is saved.
                    comment.setPostCommentId(response.getObjectId());
                    comment.setUrl(ObjectHolder.getInstance().getUser().getProperty(User.USER_PROFILE_URL_KEY).toString());
                    Backendless.Persistence.save(comment, new AsyncCallback<Comment>() {
                        @Override
                        public void handleResponse(Comment response) {
                            mProgressBar.stop();
                            // Inserted at index 0 so the new thread appears first in the forum
                            // list, once it has its opening post.
                            ForumListFragment.mThreadList.add(0, mThread);
                            ObjectHolder.getInstance().setCreatedThread(true);
                            // The base context is passed because inside the callback "this" is the
                            // anonymous callback, not the activity.
                            Constants.showToast(getBaseContext(), "Thread Created");
                            finish();
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            mProgressBar.stop();
                            mCreateButton.setEnabled(true);
                            Constants.showToast(getBaseContext(), "Thread failed to create, please try again later");
                        }
                    });
                }

                @Override
                public void handleFault(BackendlessFault fault) {
                    mProgressBar.stop();
                    mCreateButton.setEnabled(true);
                    Constants.showToast(getBaseContext(), "Thread failed to create, please try again later");
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the up arrow and simply closes the screen.
        finish();
    }
}
