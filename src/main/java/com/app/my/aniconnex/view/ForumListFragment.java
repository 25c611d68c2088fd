/*
 * Lists forum threads. The threads come either from a page-by-page query of the remote Thread
 * table or, on a collection page, from a list already held in ObjectHolder. onCreate builds one
 * where clause from the optional argument, the locally stored blacklist and a fixed banned filter.
 * initUi then picks the source, and setUpForum loads the first page and installs a scroll listener
 * that calls loadNextList for each later page. mOffset and mLoading are shared by these callbacks
 * and must move together: mLoading blocks a second request while one is out, and a fault takes
 * back the offset step.
 */
package com.app.my.aniconnex.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Friend;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.Thread;
import com.app.my.aniconnex.utilities.AlertDialog;
import com.app.my.aniconnex.utilities.DBHelper;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.victor.loading.rotate.RotateLoading;

import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class ForumListFragment extends Fragment{
    /**
     * Static, so every instance of this fragment shares one list: the one loaded last. Each
     * adapter binds and pages its own list.
     */
    public static List<Thread> mThreadList;
    /**
     * Rows per request, and also the threshold the scroll listener compares against, so a page
     * shorter than this ends paging.
     */
    private final static int PAGE_SIZE = 50;
    /**
     * Always appended as the last term of mWhereClause, so the clause never ends in a dangling
     * AND.
     */
    private static final String WHERE_CLAUSE = "banned = False";
    /**
     * Offset of the last page requested; loadNextList raises it by PAGE_SIZE and a fault lowers it
     * again.
     */
    private int mOffset = 0;
    private String mWhereClause;
    private String mSortBy = "updateThreadTime DESC";
    /**
     * True while a next-page request is out, so repeated onScrolled calls at the bottom start only
     * one request.
     */
    private boolean mLoading = false;

    private ForumRecyclerViewAdapter mForumRecyclerViewAdapter;
    private RecyclerView mRecyclerListView;
    private RotateLoading mProgressBar;
    private LinearLayoutManager mLayoutManager;
    /**
     * Read from the arguments; when true the list comes from ObjectHolder and no query is made.
     */
    private boolean mCollectionPage = false;
    private DBHelper mDbHelper;
    private List<Friend> blackList;

    /**
     * Builds mWhereClause once, so blacklist changes made after creation are not applied until the
     * fragment is created again. Example: the argument "category = '0'" and one blocked user a'b
     * give "category = '0' AND creator != 'a''b' AND banned = False".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder whereClause = new StringBuilder();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing or empty argument adds nothing, leaving only the blacklist and banned
            // terms.
            if (!bundle.getString(Constants.WHERE_CLAUSE_KEY, "").isEmpty()) {
                whereClause.append(bundle.getString(Constants.WHERE_CLAUSE_KEY, ""));
                whereClause.append(" AND ");
            }
            mCollectionPage = bundle.getBoolean(Constants.IS_COLLECTION_PAGE_KEY);
        }
        mDbHelper = new DBHelper(getActivity());
        // The helper stays open until onDestroy closes it.
        blackList = mDbHelper.getAllBlackList();
        // Exclude threads created by blocked users; quotes are doubled for the query
        for (Friend user : blackList) {
            String blockUsername = user.getUsername();
            if (blockUsername.contains("'")) {
                blockUsername = blockUsername.replace("'", "''");
            }
            whereClause.append("creator != '" + blockUsername + "'");
            whereClause.append(" AND ");
        }
        whereClause.append(WHERE_CLAUSE);
        mWhereClause = whereClause.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.forum_fragment, container, false);
        initUi(rootView);
        return rootView;
    }

    /**
     * Starts the spinner before either source is set up; setUpCollectionForumList stops it at
     * once, while setUpForum stops it in its callback.
     */
    private void initUi(View view) {
        mProgressBar = (RotateLoading) view.findViewById(R.id.forum_progress_bar);
        mProgressBar.start();
        mRecyclerListView = (RecyclerView) view.findViewById(R.id.forum_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerListView.setLayoutManager(mLayoutManager);
        mRecyclerListView.setItemAnimator(new FadeInAnimator());
        if (mCollectionPage) {
            setUpCollectionForumList();
        } else {
            setUpForum();
        }
    }

    private void setUpForum() {
        BackendlessDataQuery query = Constants.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Thread.class).find(query,
                new AsyncCallback<BackendlessCollection<Thread>>() {
                    @Override
                    public void handleResponse(BackendlessCollection<Thread> foundPosts) {
                        mProgressBar.stop();
                        // Replaces the shared static list with the first page. The adapter below
                        // holds this same list object, so later appends go into it.
                        mThreadList = foundPosts.getCurrentPage();
                        // An empty first page still gets an adapter and a scroll listener; the
                        // dialog only informs the user.
                        if (mThreadList.size() == 0) {
                            AlertDialog.showNormalDialog(getActivity(), "Un Oh", "Sorry, no results found");
                        }
                        mForumRecyclerViewAdapter = new ForumRecyclerViewAdapter(mThreadList);
                        mRecyclerListView.setAdapter(mForumRecyclerViewAdapter);
                        // Installed only after a successful first page, so a failed first load
                        // leaves the view without paging.
                        mRecyclerListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                // Loads more only when three things hold: the list has at least a
                                // full page past the current offset, it cannot scroll further
                                // down, and no request is out. Example: a first page of 50 with
                                // offset 0 gives 50 >= 50 and requests offset 50. A first page of
                                // 30 gives 30 < 50 and never requests more.
                                if(mRecyclerListView.getAdapter().getItemCount() >= mOffset + PAGE_SIZE && !mRecyclerListView.canScrollVertically(1)
                                        && !mLoading) {
                                    mProgressBar.start();
                                    mLoading = true;
                                    loadNextList();
                                }
                            }
                        });
                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                        mProgressBar.stop();
                        String message = fault.getMessage();
                        if (message != null) {
                            Constants.showToast(getActivity(), message);
                        }
                    }
                }
        );
    }

    private void loadNextList() {
        // Advanced before the request so the query asks for the next page; handleFault takes the
        // step back.
        mOffset += PAGE_SIZE;
        BackendlessDataQuery query = Constants.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Thread.class).find(query,
                new AsyncCallback<BackendlessCollection<Thread>>() {
                    @Override
                    public void handleResponse(BackendlessCollection<Thread> foundPosts) {
                        mProgressBar.stop();
                        // mLoading is cleared only when rows arrive, so a null or empty page
                        // leaves it true and no further page is requested for this view.
                        if (foundPosts != null && foundPosts.getCurrentPage().size() > 0) {
                            // Appended to this fragment's own list, which another instance may
                            // have replaced in the shared mThreadList since.
                            mForumRecyclerViewAdapter.addItems(foundPosts.getCurrentPage());
                            mLoading = false;
                        }
                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                        mProgressBar.stop();
                        Constants.showToast(getActivity(), fault.getMessage());
                        // Undoing the step lets the next scroll to the bottom retry the same page.
                        mOffset -= PAGE_SIZE;
                        mLoading = false;
                    }
                }
        );
    }

    /**
     * Closes the helper opened in onCreate.
     */
    @Override
    public void onDestroy() {
        mDbHelper.closeDB();
        super.onDestroy();
    }

    /**
     * Collection pages rebind from ObjectHolder on every resume. The forum branch rebuilds only
     * when the created-thread flag is set and the first page has already produced an adapter. It
     * rebinds the static mThreadList without querying again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mCollectionPage) {
            mThreadList = ObjectHolder.getInstance().getUserThreadCollection();
            mForumRecyclerViewAdapter = new ForumRecyclerViewAdapter(mThreadList);
            mRecyclerListView.setAdapter(mForumRecyclerViewAdapter);
        } else {
            if (mForumRecyclerViewAdapter != null && ObjectHolder.getInstance().isCreatedThread()) {
                // Clearing the flag first keeps later resumes from rebuilding again.
                ObjectHolder.getInstance().setCreatedThread(false);
                mForumRecyclerViewAdapter = new ForumRecyclerViewAdapter(mThreadList);
                mRecyclerListView.setAdapter(mForumRecyclerViewAdapter);
            }
        }
    }

    /**
     * No query and no scroll listener here, so collection pages never load further pages.
     */
    private void setUpCollectionForumList() {
        mThreadList = ObjectHolder.getInstance().getUserThreadCollection();
        mForumRecyclerViewAdapter = new ForumRecyclerViewAdapter(mThreadList);
        mRecyclerListView.setAdapter(mForumRecyclerViewAdapter);
        mProgressBar.stop();
    }

    /**
     * Binds threads to cards. It keeps its own list reference, so it goes on using the list it was
     * given even after mThreadList is reassigned.
     */
    private class ForumRecyclerViewAdapter extends RecyclerView.Adapter<ForumRecyclerViewAdapter.ForumViewHolder> {
        List<Thread> threadList;

        ForumRecyclerViewAdapter(List<Thread> usersList) {
            threadList = usersList;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public ForumViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.forum_item, viewGroup, false);
            // One listener per inflated view; it looks up the row at click time, so a recycled
            // view reports its current position.
            v.setOnClickListener(new MyOnClickListener());
            return new ForumViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ForumViewHolder forumViewHolder, int position) {
            // Binds from this adapter's own list, the one getItemCount counts.
            forumViewHolder.title.setText(threadList.get(position).getTitle());
            forumViewHolder.lastPostBy.setText(threadList.get(position).getLastPostBy());
            forumViewHolder.creator.setText(threadList.get(position).getCreator());
            // Maps the stored category code to an icon. Code 5 and any unlisted value fall to the
            // "other" icon.
            switch (threadList.get(position).getCategory()) {
                case 0:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_anime);
                    break;
                case 1:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_game);
                    break;
                case 2:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_general);
                    break;
                case 3:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_manga);
                    break;
                case 4:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_music);
                    break;
                case 6:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_chat);
                    break;
                case 7:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_issue);
                    break;
                default:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_other);
                    break;
            }

        }

        @Override
        public int getItemCount() {
            return threadList.size();
        }

        public void addItems(List<Thread> moreUserList) {
            // Appends into the list passed in, the first page this fragment loaded.
            threadList.addAll(moreUserList);
            notifyDataSetChanged();
        }

        /**
         * Swaps the reference without copying, so later addItems calls append to the new list.
         */
        public void replaceList(List<Thread> newThreadList) {
            threadList = newThreadList;
            notifyDataSetChanged();
        }


        class MyOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Adapter position of the clicked card, used as the index into threadList.
                int itemPosition = mRecyclerListView.getChildPosition(v);
                // Both the id in Constants and the thread in ObjectHolder are set before the
                // activity starts.
                Constants.mPostCommentId = threadList.get(itemPosition).getObjectId();
                ObjectHolder.getInstance().setThread(threadList.get(itemPosition));
                startActivity(new Intent(getActivity(), DisplayThreadActivity.class));
            }

        }

        /**
         * Looks up the card's views once per inflated row, so binding does not search the layout
         * again.
         */
        public class ForumViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            TextView title;
            ImageView category;
            TextView creator;
            TextView lastPostBy;

            ForumViewHolder(View itemView) {
                super(itemView);
                cv = (CardView) itemView.findViewById(R.id.comment_card_view);
                creator = (TextView) itemView.findViewById(R.id.forum_list_view_creator);
                title = (TextView) itemView.findViewById(R.id.forum_list_view_title);
                lastPostBy = (TextView) itemView.findViewById(R.id.forum_list_view_last_post_by);
                category = (ImageView) itemView.findViewById(R.id.forum_list_view_category);
            }
        }

    }
}
