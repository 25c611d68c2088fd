/*
 * Shows one post's or thread's comments from Backendless in pages and lets the signed-in user
 * send, delete, quote, copy or report them. onCreate builds a fixed where clause, a sort order and
 * a page size, and onCreateView binds the views and starts the first query. The first response
 * creates the adapter and a scroll listener that fetches later pages by advancing an offset. A
 * single mLoading flag is shared by paging, sending and deleting, so the UI starts only one of
 * them at a time. A sent comment is shown in the list before its save completes and is taken out
 * again if the save fails; on thread pages a successful save also updates the shared Thread.
 */
package com.app.my.aniconnex.view;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Comment;
import com.app.my.aniconnex.model.Friend;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.model.User;
import com.app.my.aniconnex.utilities.DBHelper;
import com.app.my.aniconnex.utilities.Validation;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.victor.loading.rotate.RotateLoading;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentFragment extends Fragment {

    private RecyclerView mCommentRecycleView;
    private LinearLayoutManager mLayoutManager;
    private RotateLoading mProgressbar;
    /**
     * Rows per query: 50 by default, raised to 100 in onCreate for thread pages.
     */
    private int mPageSize = 50;
    /**
     * Start index of the last page requested. loadNextList moves it forward by mPageSize, and a
     * failed load moves it back.
     */
    private int mOffset = 0;
    /**
     * Built once in onCreate and reused unchanged for every page query.
     */
    private String mWhereClause;
    private Button mSendButton;
    private EditText mCommentEditText;
    /**
     * Read once in onCreate. A null user hides the comment input box, but click handlers read
     * ObjectHolder again each time.
     */
    private BackendlessUser mUser;
    private CommentRecyclerViewAdapter mCommentRecyclerViewAdapter;
    /**
     * True while a page load, send or delete is in flight. Each callback clears it; the thread
     * path clears it only after updateThreadComment finishes.
     */
    private boolean mLoading = false;
    private boolean mIsThreadCommentPage = false;
    // default sort option
    private String mSortBy = "created DESC";
    /**
     * Opened in onCreate and closed in onDestroy.
     */
    private DBHelper mDbHelper;
    private List<Friend> blackList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For blocked users "a" and "o'b" the clause becomes "owner != 'a' AND owner != 'o''b' AND
        // postCommentId = '<id>' AND deleted = false".
        StringBuilder whereClause = new StringBuilder();
        Bundle bundle = getArguments();

        // set up query based on page type
        if (bundle != null) {
            // A missing or empty SORT_BY argument keeps the "created DESC" default.
            if (!(bundle.getString(Constants.SORT_BY, "").isEmpty())) {
                mSortBy = bundle.getString(Constants.SORT_BY, "");
            }
            // Bundle.getBoolean returns false when the key is absent, so the page is treated as a
            // story comment page.
            mIsThreadCommentPage = bundle.getBoolean(Constants.IS_THREAD_COMMENT_PAGE_KEY);
        }

        // blocked users
        mDbHelper = new DBHelper(getActivity());
        blackList = mDbHelper.getAllBlackList();

        // Every pass appends a trailing " AND ", and the fixed condition appended below always
        // closes it. An empty block list leaves only that fixed condition.
        for (Friend blockedUser : blackList) {
            // query for blocked users from post and comments if any, this automatically included situation where user is not logged in
            String blockUsername = blockedUser.getUsername();

            // escape single quotes for the where clause
            blockUsername = blockUsername.replace("'", "''");

            whereClause.append("owner != '" + blockUsername + "'");
            whereClause.append(" AND ");
        }

        // Deleted comments are filtered out on the server, so a soft delete disappears on the next
        // load.
        whereClause.append("postCommentId = '" + Constants.mPostCommentId + "' AND deleted = false");
        mWhereClause = whereClause.toString();

        if (mIsThreadCommentPage) {
            mPageSize = 100;
        }

        mUser = ObjectHolder.getInstance().getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // comment list container
        View rootView = inflater.inflate(R.layout.comment_list_fragment, container, false);

        if (mUser == null) {
            rootView.findViewById(R.id.comment_container).setVisibility(View.GONE);
        }

        // progressbar
        mProgressbar = (RotateLoading) rootView.findViewById(R.id.comment_list_view_progress_bar);
        // Runs until the first query's response or fault stops it.
        mProgressbar.start();

        // comment list recycle view
        mCommentRecycleView = (RecyclerView) rootView.findViewById(R.id.comment_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mCommentRecycleView.setLayoutManager(mLayoutManager);

        // send button
        mCommentEditText = (EditText) rootView.findViewById(R.id.comment_edit_text);
        mSendButton = (Button) rootView.findViewById(R.id.send_comment_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending is ignored while a load, send or delete is in flight. All of them share
                // mLoading. It is also ignored until the first page has built the list.
                if (!(mLoading) && mCommentRecyclerViewAdapter != null) {
                    sendComment();
                }
            }
        });

        // Called only after every view field is assigned, because the async callbacks use
        // mProgressbar and mCommentRecycleView.
        setUpCommentList();
        // close soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the helper opened in onCreate.
        mDbHelper.closeDB();
        super.onDestroy();
    }

    /**
     * Loads the first page at mOffset 0. Only a successful response creates the adapter and turns
     * on paging.
     */
    private void setUpCommentList() {
        // retrieve comment list from backendless
        BackendlessDataQuery query = Constants.setUpQueryWithOffset(mPageSize, mOffset, mSortBy, mWhereClause);
        Backendless.Persistence.of(Comment.class).find(query, new AsyncCallback<BackendlessCollection<Comment>>() {
            @Override
            public void handleResponse(final BackendlessCollection<Comment> foundComments) {
                mProgressbar.stop();
                // The adapter keeps the returned page list itself, and addItem, addItems and the
                // send fault handler all change that same list.
                mCommentRecyclerViewAdapter = new CommentRecyclerViewAdapter(foundComments.getCurrentPage());
                mCommentRecycleView.setAdapter(mCommentRecyclerViewAdapter);
                mCommentRecycleView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // With a page size of 50 and an offset of 0, the next page is fetched only
                        // once the list holds at least 50 items and cannot scroll further down.
                        // After the offset moves to 50, it needs 100. Comments sent locally also
                        // count toward this total.
                        if (mCommentRecycleView.getAdapter().getItemCount() >= mOffset + mPageSize && !mCommentRecycleView.canScrollVertically(1) && !mLoading) {
                            mProgressbar.start();
                            // Set before loadNextList so that later scroll events do not start a
                            // second fetch.
                            mLoading = true;
                            loadNextList();
                        }
                    }// end of onScrolled
                });
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // After a fault the adapter stays null, so neither the scroll listener nor the
                // send button ever becomes active in this view.
                mProgressbar.stop();
                String message =  fault.getMessage();

                if (message != null) {
                    // display more easy to understand message to user
                    if (message.toLowerCase().contains(Constants.NO_INTERNET)) {
                        message = Constants.NO_INTERNET_MESSAGE;
                    }

                    Constants.showToast(getActivity(), message);
                }
            }
        });
    }

    // load the next page of comments by advancing the query offset
    private void loadNextList() {
        // The offset moves forward before the query, so page n requests rows starting at n ×
        // mPageSize.
        mOffset += mPageSize;
        BackendlessDataQuery query = Constants.setUpQueryWithOffset(mPageSize, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Comment.class).find(query, new AsyncCallback<BackendlessCollection<Comment>>() {
            @Override
            public void handleResponse(BackendlessCollection<Comment> foundComments) {
                mProgressbar.stop();
                // Only a non-empty page appends items. An empty page leaves the offset advanced, so
                // the list no longer holds mOffset + mPageSize items and paging stops there.
                if (foundComments != null && foundComments.getCurrentPage().size() > 0) {
                    // New rows always go at the end of the list, whatever the sort order.
                    mCommentRecyclerViewAdapter.addItems(foundComments.getCurrentPage());
                }
                mLoading = false;
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                String message =  fault.getMessage();
                // A fault with no message shows no toast, as on the first load.
                if (message != null) {
                    // display more easy to understand message to user
                    if (message.toLowerCase().contains(Constants.NO_INTERNET)) {
                        message = Constants.NO_INTERNET_MESSAGE;
                    }
                    Constants.showToast(getActivity(), message);
                }
                // Moving the offset back lets the next scroll to the bottom request the same page
                // again.
                mOffset = mOffset - mPageSize;
                mLoading = false;
            }
        });
    }

    private void sendComment() {

        // check if user is banned, if so, kill application
        if ((int) ObjectHolder.getInstance().getUser().getProperty("banned") == 1) {
            System.exit(0);
        } else {

            mProgressbar.start();
            // Set before validation so that no other action can start, and reset straight away on
            // the invalid path.
            mLoading = true;

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);

            // set up comment
            String commentText = mCommentEditText.getText().toString().trim();

            // check comment length and validity
            if (!Validation.isInputValid(commentText, 1, 500)) {
                mProgressbar.stop();
                mLoading = false;
                Constants.showToast(getActivity(), Validation.inputInvalidMessage("Comment", commentText, false, 1, 500));
            } else {
                // Built on the client with the username, profile URL and the same post id used in
                // the where clause, then added to the list before the save.
                final Comment comment = new Comment();
                comment.setComment(commentText);
                // The owner is the username text, which the adapter later compares to show the
                // delete button.
                comment.setOwner(ObjectHolder.getInstance().getUser().getProperty(User.USER_USERNAME_KEY).toString());
                comment.setPostCommentId(Constants.mPostCommentId);
                comment.setUrl(ObjectHolder.getInstance().getUser().getProperty(User.USER_PROFILE_URL_KEY).toString());

                // if send to thread comment and not story comment
                if (mIsThreadCommentPage) {
                    // thread comment earliest to latest, so show newly created item at last
                    mCommentRecyclerViewAdapter.addItem(false, comment);
                    mLoading = true;
                    mLayoutManager.scrollToPositionWithOffset(mCommentRecyclerViewAdapter.getItemCount() - 1, 0);
                } else {
                    // humain comment, latest comment go in first
                    mCommentRecyclerViewAdapter.addItem(true, comment);
                    mLayoutManager.scrollToPositionWithOffset(0, 0);
                }

                // The box is cleared now, and the fault handler puts the text back from the
                // captured comment.
                mCommentEditText.setText("");
                mCommentEditText.clearFocus();

                // send to backendless
                Backendless.Persistence.save(comment, new AsyncCallback<Comment>() {
                    @Override
                    public void handleResponse(Comment comment) {
                        // On thread pages mLoading and the spinner stay on until the thread
                        // update's own callback clears them.
                        if (mIsThreadCommentPage) {
                           updateThreadComment(comment.getOwner());
                        } else {
                            mProgressbar.stop();
                            mLoading = false;
                            Constants.showToast(getActivity(), "Sent");
                        }
                    }

                    @Override
                    public void handleFault(BackendlessFault backendlessFault) {
                        mProgressbar.stop();
                        mLoading = false;
                        // The unsent comment leaves the list and its text goes back to the box.
                        mCommentRecyclerViewAdapter.commentList.remove(comment);
                        mCommentRecyclerViewAdapter.notifyDataSetChanged();
                        mCommentEditText.setText(comment.getComment());
                        Constants.showToast(getActivity(), "Comment failed to send, please try again later");
                    }
                });
            }
        }
    }

    /**
     * Marks the shared Thread held in ObjectHolder with the poster's username and the current
     * time, then saves it. If this save fails the comment itself is already stored, and only these
     * two thread fields are not.
     */
    private void updateThreadComment(String Owner) {
        // get thread object
        com.app.my.aniconnex.model.Thread thread = ObjectHolder.getInstance().getThread();
        // get last post by who && new update time
        thread.setLastPostBy(Owner);
        thread.setUpdateThreadTime(new Date());

        Backendless.Persistence.save(thread, new AsyncCallback<com.app.my.aniconnex.model.Thread>() {
            @Override
            public void handleResponse(com.app.my.aniconnex.model.Thread thread) {
                mProgressbar.stop();
                mLoading = false;
                Constants.showToast(getActivity(), "Sent");
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                mProgressbar.stop();
                mLoading = false;
                Constants.showToast(getActivity(), "Failed to send, please try again later");
            }
        });
    }

    /**
     * Soft delete: the comment's deleted flag is set and the whole object is saved again, so the
     * row stays in place. The where clause hides it on the next load.
     */
    private void deleteComment(Comment comment, final TextView textView) {
        mProgressbar.start();
        mLoading = true;
        comment.setDeleted(true);

        Backendless.Persistence.save(comment, new AsyncCallback<Comment>() {
            @Override
            public void handleResponse(Comment comment) {
                mProgressbar.stop();
                mLoading = false;
                // Only the row's bound text view changes; the list entry keeps its old text until
                // the page reloads or the row is rebound.
                textView.setText("<This comment has been deleted, please refresh the page>");
                Constants.showToast(getActivity(), "Comment deleted");
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                mProgressbar.stop();
                mLoading = false;
                Constants.showToast(getActivity(), "Failed to delete comment, please try again later");
            }
        });
    }

    /**
     * Binds Comment objects to comment_item rows. Its list is the page list from the first query,
     * extended as pages load and comments are sent.
     */
    private class CommentRecyclerViewAdapter extends RecyclerView.Adapter<CommentRecyclerViewAdapter.CommentViewHolder> {
        List<Comment> commentList;

        CommentRecyclerViewAdapter(List<Comment> commentList) {
            super();
            this.commentList = commentList;
        }

        public class CommentViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            TextView commentOwner;
            TextView comment;
            TextView date;
            ImageView image;
            ImageView deleteButton;

            CommentViewHolder(View itemView) {
                super(itemView);
                cv = (CardView) itemView.findViewById(R.id.comment_card_view);
                commentOwner = (TextView)itemView.findViewById(R.id.list_view_owner);
                comment = (TextView)itemView.findViewById(R.id.list_view_comment);
                date = (TextView)itemView.findViewById(R.id.list_view_date);
                image = (ImageView)itemView.findViewById(R.id.comment_profile_image);
                deleteButton = (ImageView) itemView.findViewById(R.id.comment_delete_button);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each row gets a click listener that opens the action menu for the comment at that
            // row.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comment_item, viewGroup, false);
            MyOnClickListener myOnClick = new MyOnClickListener();
            v.setOnClickListener(myOnClick);
            CommentViewHolder commentViewHolder = new CommentViewHolder(v);
            return commentViewHolder;
        }

        @Override
        public void onBindViewHolder(final CommentViewHolder commentViewHolder, final int position) {
            // The position is captured as final, so every listener below acts on the comment at
            // the position where the row was bound.
            commentViewHolder.commentOwner.setText(commentList.get(position).getOwner());
            commentViewHolder.commentOwner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<SetupFragmentData>();
                    // Opens a user list filtered to this owner's exact username, with single
                    // quotes doubled for the where clause.
                    setupFragmentDataList.add(new SetupFragmentData("Search Result", Constants.USER_LIST_FRAGMENT_NAME, "username = '" + commentList.get(position).getOwner().trim().replace("'", "''") + "'", "username"));
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    startActivity(new Intent(getActivity(), SingleActivity.class));
                }
            });

            // A row whose deleted flag is set shows the notice text instead of the comment.
            if (!(commentList.get(position).isDeleted())) {
                commentViewHolder.comment.setText(commentList.get(position).getComment());
            } else {
                commentViewHolder.comment.setText("<This comment has been deleted, please refresh the page>");
            }

            try {
                // Shows the created date as yyyy-MM-dd. If formatting throws, for example on a
                // comment that has no date yet, "Today" is shown instead.
                commentViewHolder.date.setText(new SimpleDateFormat("yyyy-MM-dd").format(commentList.get(position).getCreated()));
            } catch (Exception e) {
                commentViewHolder.date.setText("Today");
            }

            // The literal string "null" marks a missing profile URL and shows the default image.
            // Otherwise the image loads with no placeholder and a 300000 ms (five-minute) cache
            // duration.
            if (!(commentList.get(position).getUrl().equals("null"))) {
                UrlImageViewHelper.setUrlDrawable(commentViewHolder.image, commentList.get(position).getUrl(), null, 300000);
            } else {
                commentViewHolder.image.setImageResource(R.drawable.no_profile_image);
            }

            // open user profile page
            commentViewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<SetupFragmentData>();
                    setupFragmentDataList.add(new SetupFragmentData("Search Result", Constants.USER_LIST_FRAGMENT_NAME, "username = '" + commentList.get(position).getOwner().trim().replace("'", "''") + "'", "username"));
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    startActivity(new Intent(getActivity(), SingleActivity.class));
                }
            });

            // delete comment after confirmation
            commentViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored while any load, send or delete is in flight, so no confirmation
                    // dialog opens.
                    if (!(mLoading)) {
                        final SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                        pDialog.setTitleText("Delete Comment")
                                .setContentText("Are you sure?")
                                .setConfirmText("Yes")
                                .setCancelText("No")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        // Deletes the comment at the bound position and updates
                                        // this holder's text view when the save succeeds.
                                        deleteComment(commentList.get(position), commentViewHolder.comment);
                                        sDialog.dismiss();
                                    }
                                })
                                .showCancelButton(true)
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();
                                    }
                                }).show();
                    }
                }
            });

            // set delete comment button visibility
            if (ObjectHolder.getInstance().getUser() != null) {
                // Shown for the user's own comments, or for users whose "type" is above 2 on any
                // comment not owned by "Aniconnex".
                if ((commentList.get(position).getOwner().equals(ObjectHolder.getInstance().getUser().getProperty(User.USER_USERNAME_KEY).toString())) ||
                        ((int)ObjectHolder.getInstance().getUser().getProperty("type") > 2 && (!(commentList.get(position).getOwner().equals("Aniconnex"))))) {
                    commentViewHolder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    commentViewHolder.deleteButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return commentList.size();
        }

        /**
         * true inserts at index 0, and false appends at the end; both refresh the whole list.
         */
        public void addItem(boolean toFrontOfList, Comment comment) {
            if (toFrontOfList) {
                commentList.add(0, comment);
            } else {
                commentList.add(comment);
            }
            notifyDataSetChanged();
        }

        /**
         * The parameter hides the field; its rows are appended to the adapter's own list.
         */
        public void addItems(List<Comment> commentList) {
            this.commentList.addAll(commentList);
            notifyDataSetChanged();
        }

        // action to perform when click on item list
        class MyOnClickListener implements View.OnClickListener {
            public MyOnClickListener() {
            }

            @Override
            public void onClick(View v) {
                // Turns the clicked row view into its adapter position so the matching comment can
                // be found.
                int itemPosition = mCommentRecycleView.getChildPosition(v);

                // Only logged-in users get the action menu. Its quote text looks like "\"bob:
                // hi\"", and its id text looks like "CommentID: <objectId>".
                if (ObjectHolder.getInstance().getUser() != null) {
                    listAlertBuilder("\"" + commentList.get(itemPosition).getOwner() + ": " + commentList.get(itemPosition).getComment() + "\"", commentList.get(itemPosition).getComment(), "CommentID: " + commentList.get(itemPosition).getObjectId());
                }
            }
        }
    }

    /**
     * Offers Quote, Copy and Report, whose list indices 0, 1 and 2 are the "which" values handled
     * below.
     */
    private void listAlertBuilder(final String quote, final String content, final String commentID) {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle("Action");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
        arrayAdapter.add("Quote");
        arrayAdapter.add("Copy");
        arrayAdapter.add("Report");

        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // selected action
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    // quote action
                    mCommentEditText.setText(quote);
                    mCommentEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mCommentEditText, InputMethodManager.SHOW_IMPLICIT);
                    mCommentEditText.setSelection(mCommentEditText.getText().length());
                } else if (which == 1) {
                    // copy action
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(content);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Text", content);
                        clipboard.setPrimaryClip(clip);
                    }

                    Constants.showToast(getActivity(), "Text has been copied to clipboard");
                } else {
                    // report action
                    ObjectHolder.getInstance().setReportContent(commentID + quote + "\n");

                    // pass data to single activity
                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<SetupFragmentData>();
                    // The report screen gets an empty where clause and sort key, because it lists
                    // nothing.
                    setupFragmentDataList.add(new SetupFragmentData("Report Inappropriate Comment", Constants.REPORT_FRAGMENT_NAME, "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    startActivity(new Intent(getContext(), SingleActivity.class));
                }
            }
        });
        builderSingle.show();
    }

    /**
     * Lets other code show the spinner; mProgressbar is only set once onCreateView has run.
     */
    public void displayProgressbar() {
        mProgressbar.start();
    }

    /**
     * Hides the spinner without changing mLoading.
     */
    public void hideProgressbar() {
        mProgressbar.stop();
    }
}
