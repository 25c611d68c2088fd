/*
 * Hosts the comment list of the thread held in ObjectHolder and adds two menu actions: starring
 * the thread into the user's thread collection and deleting it. onCreate adds a CommentFragment
 * set up for thread comments sorted by creation, and both actions use that fragment's progress
 * bar. mLoading blocks a second tag or delete while a Backendless request is pending, and the
 * request callbacks clear it. Deleting does not remove the record; it marks the thread banned and
 * saves it.
 */
package com.app.my.aniconnex.view;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.User;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DisplayThreadActivity extends ActionBarActivity {

    private MenuItem mDelete;
    private MenuItem mTag;
    private CommentFragment mFragment;
    /**
     * Set when a tag or delete request starts and cleared in its success and fault callbacks.
     */
    private boolean mLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Thread");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Only on a fresh start. After recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a second one; mFragment then refers to it.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            mFragment = new CommentFragment();
            // These arguments tell the fragment to list thread comments ordered by the "created"
            // field.
            bundle.putBoolean(Constants.IS_THREAD_COMMENT_PAGE_KEY, true);
            bundle.putString(Constants.SORT_BY, "created");
            mFragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.single_fragment_container, mFragment)
                    .commit();
        } else {
            mFragment = (CommentFragment) getSupportFragmentManager().findFragmentById(R.id.single_fragment_container);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_display_thread, menu);
        mTag = menu.findItem(R.id.menu_tag_thread);
        mDelete = menu.findItem(R.id.menu_delete_thread);
        // Hidden by default and shown only when the rule below allows it.
        mDelete.setVisible(false);

        if (ObjectHolder.getInstance().getUser() != null) {

            if (isThreadTagged()) {
                mTag.setIcon(R.drawable.star2);
            }
            // Delete is shown to the thread's creator, or to a user whose "type" is above 1 when
            // the creator is not "Aniconnex"; for example a type 2 user sees it on other users'
            // threads but not on threads created by "Aniconnex".
            if (ObjectHolder.getInstance().getThread().getCreator().equals(ObjectHolder.getInstance().getUser().getProperty(User.USER_USERNAME_KEY).toString()) ||
                    (!ObjectHolder.getInstance().getThread().getCreator().equals("Aniconnex") && (Integer) ObjectHolder.getInstance().getUser().getProperty("type") > 1)) {
                mDelete.setVisible(true);
            }
        } else {
            // Without a login the tag item is hidden and delete stays hidden.
            mTag.setVisible(false);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_tag_thread:
                if (ObjectHolder.getInstance().getUser() != null) {
                    // A tap while a request is pending is ignored.
                    if (!mLoading) {
                        tagThread();
                    }
                } else {
                    Constants.showToast(this, "You have to login first in order to perform this action");
                }
                break;
            case R.id.menu_delete_thread:
                if (ObjectHolder.getInstance().getUser() != null) {
                    if (!mLoading) {
                        deleteThread();
                    }
                } else {
                    Constants.showToast(this, "You have to login first in order to perform this action");
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }


        return true;
    }

    /**
     * Reads the user again from Backendless first and replaces the cached thread collection with
     * what it returns. The current thread is then added or removed and the user saved with the new
     * list.
     */
    private void tagThread() {
        mLoading = true;
        mFragment.displayProgressbar();

        try {
            Backendless.Persistence.of(BackendlessUser.class).findById(ObjectHolder.getInstance().getUser().getObjectId(),
                    new AsyncCallback<BackendlessUser>() {
                        public void handleResponse(BackendlessUser user) {
                            List<com.app.my.aniconnex.model.Thread> threadList;
                            try {
                                threadList = new ArrayList<com.app.my.aniconnex.model.Thread>(
                                        Arrays.asList((com.app.my.aniconnex.model.Thread[]) user.getProperty("thread")));
                            } catch (ClassCastException e2) {
                                // An empty collection comes back as a plain Object array and
                                // starts empty. Any other stored value is not written over.
                                if (!(user.getProperty("thread") instanceof Object[]) || ((Object[]) user.getProperty("thread")).length > 0) {
                                    // Passing null goes to the outer fault handler, which hides
                                    // the progress bar and clears mLoading, so nothing is saved.
                                    handleFault(null);
                                    return;
                                }
                                threadList = new ArrayList<>();
                            }

                            // The cache is replaced first so that isThreadTagged below checks the
                            // freshly loaded list.
                            ObjectHolder.getInstance().setUserThreadCollection(threadList);

                            if (isThreadTagged()) {

                                for (com.app.my.aniconnex.model.Thread t : ObjectHolder.getInstance().getUserThreadCollection()) {
                                    // Threads match by objectId; the break after remove stops the
                                    // loop before the iterator can throw
                                    // ConcurrentModificationException.
                                    if (t.getObjectId().equals(ObjectHolder.getInstance().getThread().getObjectId())) {
                                        ObjectHolder.getInstance().getUserThreadCollection().remove(t);
                                        break;
                                    }
                                }
                                // The icon changes before the save completes; a failed save shows
                                // a toast but leaves the icon as it is.
                                mTag.setIcon(R.drawable.star);
                            } else {
                                ObjectHolder.getInstance().getUserThreadCollection().add(ObjectHolder.getInstance().getThread());
                                mTag.setIcon(R.drawable.star2);
                            }

                            ObjectHolder.getInstance().getUser().setProperty("thread", ObjectHolder.getInstance().getUserThreadCollection());

                            Backendless.UserService.update(ObjectHolder.getInstance().getUser(), new AsyncCallback<BackendlessUser>() {
                                public void handleResponse(BackendlessUser response) {
                                    mFragment.hideProgressbar();
                                    Constants.showToast(getBaseContext(), "Update Successful");
                                    mLoading = false;
                                }

                                public void handleFault(BackendlessFault fault) {
                                    mFragment.hideProgressbar();
                                    Constants.showToast(getBaseContext(), "Failed to update thread collection");
                                    mLoading = false;
                                }
                            });
                        }

                        public void handleFault(BackendlessFault fault) {
                            mFragment.hideProgressbar();
                            Constants.showToast(getBaseContext(), "Failed to update thread collection");
                            mLoading = false;
                        }
                    });

        } catch (Exception e) {
            Log.e("Error", "Failed to update thread collection");
        }

    }

    private void deleteThread() {

        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Delete Thread")
                .setContentText("Are you sure deleting this thread?")
                .setConfirmText("Yes")
                .setCancelText("No")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(SweetAlertDialog sDialog) {

                        mLoading = true;
                        final com.app.my.aniconnex.model.Thread thread = ObjectHolder.getInstance().getThread();
                        // The banned flag is set on the holder's own thread object, which is then
                        // saved.
                        thread.setBanned(true);

                        sDialog.dismiss();
                        Constants.showLongToast(getApplicationContext(), "Deleting thread.....");

                        Backendless.Persistence.save(thread, new AsyncCallback<com.app.my.aniconnex.model.Thread>() {
                            public void handleResponse(com.app.my.aniconnex.model.Thread response) {
                                mLoading = false;
                                Constants.showLongToast(getApplicationContext(), "Thread have been deleted, please refresh your page");
                                // Success closes the activity; as the toast says, lists elsewhere
                                // show the change only after a refresh.
                                finish();

                            }

                            public void handleFault(BackendlessFault fault) {
                                mLoading = false;
                                Constants.showToast(getApplicationContext(), "Failed to delete, please try again later");
                            }
                        });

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

    }


    /**
     * True when any cached thread has the current thread's objectId; an empty collection gives
     * false.
     */
    private boolean isThreadTagged() {
        for (com.app.my.aniconnex.model.Thread t : ObjectHolder.getInstance().getUserThreadCollection()) {
            if (t.getObjectId().equals(ObjectHolder.getInstance().getThread().getObjectId())) {
                return true;
            }

        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Closes this activity directly instead of using the default back handling.
        finish();
    }

}
