/*
 * Shows anime as cards in a RecyclerView, either fetched page by page from Backendless or taken
 * from in-memory collections held by ObjectHolder. onCreate builds the query filter and sort order
 * from the fragment arguments. The list loads once: from setUserVisibleHint if the view already
 * exists, otherwise from onCreateView, with mFragmentLoaded and mIsViewShown deciding which.
 * Remote lists grow by up to PAGE_SIZE items each time the user scrolls to the bottom, with
 * mOffset and mLoading tracking the pages. Tapping a card stores the chosen anime and its tab
 * setup in ObjectHolder and opens TabActivity, and the ad banner follows the fragment's pause,
 * resume and destroy.
 */
package com.app.my.aniconnex.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import com.app.my.aniconnex.model.Anime;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.utilities.AlertDialog;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.victor.loading.rotate.RotateLoading;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class AnimeListFragment extends Fragment {

    private RecyclerView mAnimeRecyclerView;
    private AnimeRecyclerViewAdapter mAnimeRecyclerViewAdapter;
    /**
     * Number of records each query asks for, the step by which mOffset moves, and part of the
     * item-count threshold the scroll listener checks.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Index of the first record of the last requested page (0, 30, 60, ...), raised before each
     * next-page fetch and lowered again if that fetch fails.
     */
    private int mOffset = 0;
    /**
     * True while a next-page fetch is pending; it also stays true after an empty page comes back,
     * which stops further paging.
     */
    private boolean mLoading = false;
    private LinearLayoutManager mLayoutManager;
    private AdView mAdView;
    /**
     * Default order, replaced only by a non-empty SORT_BY argument.
     */
    private String mSortBy = "updateEpisodeDate DESC";
    private static final String WHERE_CLAUSE = "display = True";
    /**
     * Full filter used by every remote query, built once in onCreate.
     */
    private String mWhereClause;
    private FloatingActionButton mFab1, mFab2, mFab3, mFab4;
    private FloatingActionMenu mSortMenu;
    private RotateLoading mProgressbar;
    /**
     * Collection page: lists the holder's user collection and keeps the sort menu visible.
     */
    private boolean mIsCollectionPage = false;
    /**
     * User collection page: lists the anime array stored on the searched user.
     */
    private boolean mIsUserCollectionPage = false;
    /**
     * Set on the first visible hint, or when onCreateView loads, so the hint never loads the list a
     * second time.
     */
    private boolean mFragmentLoaded = false;
    /**
     * True when setUserVisibleHint loaded the list into an existing view; false with
     * mFragmentLoaded set tells onCreateView to do the load itself.
     */
    private boolean mIsViewShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder whereClause = new StringBuilder();
        Bundle bundle = this.getArguments();
        // Without arguments the filter is just WHERE_CLAUSE and the default sort order stays.
        if (bundle != null) {
            if (!bundle.getString(Constants.WHERE_CLAUSE_KEY, "").isEmpty()) {
                whereClause.append(bundle.getString(Constants.WHERE_CLAUSE_KEY, ""));
                // An argument clause goes ahead of the fixed one, so a clause C becomes "C AND
                // display = True"; an empty argument adds nothing.
                whereClause.append(" AND ");
            }
            if (!bundle.getString(Constants.SORT_BY, "").isEmpty()) {
                mSortBy = bundle.getString(Constants.SORT_BY, "");
            }
            mIsCollectionPage = bundle.getBoolean(Constants.IS_COLLECTION_PAGE_KEY);
            mIsUserCollectionPage = bundle.getBoolean(Constants.IS_USER_COLLECTION_PAGE_KEY);
        }
        whereClause.append(WHERE_CLAUSE);
        mWhereClause = whereClause.toString();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only the first visible hint loads; later hints do nothing because mFragmentLoaded stays
        // true.
        if (isVisibleToUser && !mFragmentLoaded) {
            mFragmentLoaded = true;
            // we check that the fragment is becoming visible
            if (getView() != null) {
                mIsViewShown = true;
                if (!mIsCollectionPage && !mIsUserCollectionPage) {
                    SetUpAnimeList();
                } else {
                    setUpCollectionAnimeList();
                }
            } else {
                // The view is not built yet, so mFragmentLoaded is true but mIsViewShown is false,
                // and onCreateView performs the load.
                mIsViewShown = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.anime_list_fragment, container, false);
        mSortMenu = (FloatingActionMenu) rootView.findViewById(R.id.list_view_action_menu);
        // The sort menu shows only on the own-collection page, so it is hidden on the user
        // collection page too.
        if (!mIsCollectionPage) {
            mSortMenu.setVisibility(View.GONE);
        }

        mFab1 = (FloatingActionButton) rootView.findViewById(R.id.list_view_fab_1);
        mFab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sorts the list returned by getUserCollection in place, A to Z by name, then
                // hands that list to the adapter; it does not sort whatever list the adapter
                // currently shows.
                List<Anime> animeList = ObjectHolder.getInstance().getUserCollection();
                Collections.sort(animeList, new Comparator<Anime>() {
                    @Override
                    public int compare(Anime o1, Anime o2) {

                        return o1.getName().compareTo(o2.getName());
                    }
                });

                mAnimeRecyclerViewAdapter.replaceList(animeList);
            }
        });

        mFab2 = (FloatingActionButton) rootView.findViewById(R.id.list_view_fab_2);
        mFab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the first button but Z to A, with the comparison arguments swapped.
                List<Anime> animeList = ObjectHolder.getInstance().getUserCollection();
                Collections.sort(animeList, new Comparator<Anime>() {
                    @Override
                    public int compare(Anime o1, Anime o2) {

                        return o2.getName().compareTo(o1.getName());
                    }
                });

                mAnimeRecyclerViewAdapter.replaceList(animeList);

            }
        });

        mFab3 = (FloatingActionButton) rootView.findViewById(R.id.list_view_fab_3);
        mFab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ascending by year, using the year value's own compareTo.
                List<Anime> animeList = ObjectHolder.getInstance().getUserCollection();
                Collections.sort(animeList, new Comparator<Anime>() {
                    @Override
                    public int compare(Anime o1, Anime o2) {

                        return o1.getYear().compareTo(o2.getYear());
                    }
                });

                mAnimeRecyclerViewAdapter.replaceList(animeList);

            }
        });

        mFab4 = (FloatingActionButton) rootView.findViewById(R.id.list_view_fab_4);
        mFab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Descending by year, with the arguments swapped.
                List<Anime> animeList = ObjectHolder.getInstance().getUserCollection();
                Collections.sort(animeList, new Comparator<Anime>() {
                    @Override
                    public int compare(Anime o1, Anime o2) {

                        return o2.getYear().compareTo(o1.getYear());
                    }
                });

                mAnimeRecyclerViewAdapter.replaceList(animeList);

            }
        });

        mProgressbar = (RotateLoading) rootView.findViewById(R.id.list_view_progress_bar);
        // The spinner runs until a load path stops it, either a fetch callback or
        // setUpCollectionAnimeList.
        mProgressbar.start();
        mAnimeRecyclerView = (RecyclerView) rootView.findViewById(R.id.anime_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mAnimeRecyclerView.setLayoutManager(mLayoutManager);
        mAnimeRecyclerView.setItemAnimator(new FadeInAnimator());
        // The ad of a view built before this one is destroyed with it.
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = (AdView) rootView.findViewById(R.id.adView);
        // Builds a request that marks emulators as test devices.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)       // All emulators
                .build();
        mAdView.loadAd(adRequest);

        try {
            // Loads here when the visibility hint arrived before this view existed, when this view
            // replaces one that was shown (see onDestroyView), or when the first setup entry is
            // titled "Search Result". An empty setup list or a null title
            // throws, and the catch below closes every activity of the task and ends the process.
            if (((!mIsViewShown) && mFragmentLoaded) || (ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getTitle()).equals("Search Result")) {
                mFragmentLoaded = true;
                if (!mIsCollectionPage && !mIsUserCollectionPage) {
                    SetUpAnimeList();
                } else {
                    setUpCollectionAnimeList();
                }
            }
        } catch(Exception e) {
            ActivityCompat.finishAffinity(this.getActivity());
            System.exit(0);
        }
        return rootView;
    }

    /**
     * The adapter used to populate the recycler view with anime programs.
     */
    private class AnimeRecyclerViewAdapter extends RecyclerView.Adapter<AnimeRecyclerViewAdapter.AnimeViewHolder> {

        /**
         * The list on screen. replaceList swaps this reference and addItems appends to it, so it
         * is the same object the caller passed in.
         */
        List<Anime> animeList;

        AnimeRecyclerViewAdapter(List<Anime> Animes) {
            this.animeList = Animes;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public AnimeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // We inflate the view here
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.anime_item, viewGroup, false);
            // Each created view gets its own listener. Because the position is read at click time,
            // a recycled view opens the anime it currently shows.
            MyOnClickListener myOnClickListener = new MyOnClickListener();
            v.setOnClickListener(myOnClickListener);
            return new AnimeViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AnimeViewHolder animeViewHolder, final int position) {
            // Concatenating with "" gives the text form of the year, whatever type getYear
            // returns.
            animeViewHolder.animeYear.setText(""+animeList.get(position).getYear());
            animeViewHolder.animeName.setText(animeList.get(position).getName());
            animeViewHolder.animeEpisode.setText(animeList.get(position).getEpisode());
            animeViewHolder.animeGenre.setText(animeList.get(position).getGenre());
            // A sub value of 2 shows the sub_dub string; any other value shows the sub string.
            if (animeList.get(position).getSub() == 2) {
                animeViewHolder.animeSub.setText(R.string.sub_dub);
            } else {
                animeViewHolder.animeSub.setText(R.string.sub);
            }
            animeViewHolder.animeImage.setAdjustViewBounds(true);
            // UrlImageViewHelper fills the image from the anime's poster URL.
            UrlImageViewHelper.setUrlDrawable(animeViewHolder.animeImage, animeList.get(position).getPosterUrl());
        }

        @Override
        public int getItemCount() {
            return animeList.size();
        }

        public void addItems(List<Anime> animes) {
            // Appends to the shared list, then redraws every row with notifyDataSetChanged rather
            // than announcing only the inserted range.
            this.animeList.addAll(animes);
            this.notifyDataSetChanged();
        }

        public void replaceList(List<Anime> animes) {
            this.animeList = animes;
            this.notifyDataSetChanged();
        }

        /**
         * Provide a reference to the views for each data item.
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder.
         */
        public class AnimeViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            ImageView animeImage;
            TextView animeYear;
            TextView animeEpisode;
            TextView animeName;
            TextView animeGenre;
            TextView animeSub;

            AnimeViewHolder(View itemView) {
                super(itemView);
                cv = (CardView) itemView.findViewById(R.id.anime_card_view);
                animeImage = (ImageView) itemView.findViewById(R.id.list_view_image);
                animeYear = (TextView) itemView.findViewById(R.id.list_view_year);
                animeEpisode = (TextView) itemView.findViewById(R.id.list_view_episode_text);
                animeName = (TextView) itemView.findViewById(R.id.list_view_name);
                animeGenre = (TextView) itemView.findViewById(R.id.list_view_genre);
                animeSub = (TextView) itemView.findViewById(R.id.list_view_sub);
            }
        }

        class MyOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // itemPosition is the position of the item in our list of Animes
                int itemPosition =  mAnimeRecyclerView.getChildPosition(v);
                // The selected anime, Constants.mPostCommentId and the three tabs (Information,
                // Episode, Comment) are all set before TabActivity starts, and the anime name goes
                // along as the tab title extra.
                ObjectHolder.getInstance().setAnime(animeList.get(itemPosition));
                Constants.mPostCommentId = animeList.get(itemPosition).getObjectId();
                List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                setupFragmentDataList.add(new SetupFragmentData("Information", Constants.DISPLAY_ANIME_FRAGMENT_NAME, "", ""));
                setupFragmentDataList.add(new SetupFragmentData("Episode", Constants.EPISODE_LIST_FRAGMENT_NAME, "", ""));
                setupFragmentDataList.add(new SetupFragmentData("Comment", Constants.COMMENT_FRAGMENT_NAME, "", ""));
                ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                startActivity(new Intent(getActivity(), TabActivity.class)
                        .putExtra(Constants.Tab_TITLE_KEY, animeList.get(itemPosition).getName()));
            }

        }
    }

    /*
     * This query retrieves and passes in all the anime data objects to the recycler view.
     */
    private void SetUpAnimeList() {
        // A view built again starts from the first page.
        mOffset = 0;
        mLoading = false;
        // First page: PAGE_SIZE records starting at offset 0, filtered by mWhereClause and ordered
        // by mSortBy.
        BackendlessDataQuery query = Constants.setUpQueryWithOffset(PAGE_SIZE, mOffset,
                mSortBy, mWhereClause);

        // make fetch
        Backendless.Persistence.of(Anime.class).find(query, new AsyncCallback<BackendlessCollection<Anime>>() {
            @Override
            public void handleResponse( BackendlessCollection<Anime> foundAnimes )
            {
                mProgressbar.stop();
                // An empty first page shows a dialog, but an adapter over the empty list is still
                // installed.
                if (foundAnimes.getCurrentPage().size() == 0) {
                    AlertDialog.showNormalDialog(getActivity(), "Un Oh", "Sorry, no results found");
                }
                mAnimeRecyclerViewAdapter = new AnimeRecyclerViewAdapter(foundAnimes.getCurrentPage());
                mAnimeRecyclerView.setAdapter(mAnimeRecyclerViewAdapter);
                // Each first-page load replaces the listener. A next page is fetched only when the
                // adapter holds at least mOffset + PAGE_SIZE items, the list cannot scroll further
                // down, and no fetch is pending. Example: 30 items at offset 0 gives 30 >= 30, so
                // offset 30 is fetched; if it returns 15, then 45 < 60 and paging stops.
                mAnimeRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        if (mAnimeRecyclerView.getAdapter().getItemCount() >= mOffset + PAGE_SIZE) {
                            if (!mAnimeRecyclerView.canScrollVertically(1))//set for scroll to bottom and not refreshing
                            {
                                if (!mLoading) { //not loading something, that should be loaded
                                    mProgressbar.start();
                                    mLoading = true;
                                    loadNextList();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void handleFault( BackendlessFault fault )
            {
                mProgressbar.stop();
                String message = fault.getMessage();
                if (message != null) {
                    // A fault without a message shows no toast.
                    Constants.showToast(getActivity(), message);
                }
            }
        });
    }

    private void loadNextList() {
        // The offset advances before the query is built, so after the first page the query asks
        // for records 30 to 59.
        mOffset += PAGE_SIZE;

        /*
         * This query retrieves and passes in more anime data objects to the recycler view.
         */

        BackendlessDataQuery query = Constants.setUpQueryWithOffset(PAGE_SIZE, mOffset,
                mSortBy, mWhereClause);

        // make fetch
        Backendless.Persistence.of(Anime.class).find(query, new AsyncCallback<BackendlessCollection<Anime>>() {
            @Override
            public void handleResponse(BackendlessCollection<Anime> foundAnimes) {
                mProgressbar.stop();
                // Items are appended and mLoading cleared only for a non-empty page. A null or
                // empty result leaves mLoading true, so the scroll listener asks for nothing more.
                if (foundAnimes != null && foundAnimes.getCurrentPage().size() > 0) {
                    mAnimeRecyclerViewAdapter.addItems(foundAnimes.getCurrentPage());
                    mLoading = false;
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                Constants.showToast(getActivity(), fault.getMessage());
                // Rolling the offset back makes the next bottom scroll request the same page
                // again.
                mOffset = mOffset-PAGE_SIZE;
                mLoading = false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        try {
            // On the collection page, each resume shows the holder's current collection. Any
            // exception here closes every activity of the task and ends the process, as in
            // onCreateView.
            if (mIsCollectionPage && mFragmentLoaded) {
                mAnimeRecyclerViewAdapter.replaceList(ObjectHolder.getInstance().getUserCollection());
            }
        } catch(Exception e) {
            ActivityCompat.finishAffinity(this.getActivity());
            System.exit(0);
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            // The ad is paused before super.onPause, and resumed in onResume only after
            // super.onResume.
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The next view is not shown yet, so onCreateView loads the list into it.
        mIsViewShown = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            // The ad goes with the fragment; onCreateView destroys an older ad only when a new
            // view replaces the old one.
            mAdView.destroy();
        }
        super.onDestroy();
    }

    private void setUpCollectionAnimeList() {
        List<Anime> animeList;
        try {
            if (mIsCollectionPage) {
                animeList = ObjectHolder.getInstance().getUserCollection();
            } else {
                // Arrays.asList gives a fixed-size list backed by the array, so the sort below
                // reorders that array. If the property is not an Anime array, the
                // ClassCastException leads to an empty list.
                animeList = Arrays.asList((Anime[]) ObjectHolder.getInstance().getSearchUser().getProperty("anime"));
            }
        } catch(ClassCastException e) {
            animeList = new ArrayList<>();
        }
        // Collection lists always start sorted A to Z by name, in place.
        Collections.sort(animeList, new Comparator<Anime>() {
            @Override
            public int compare(Anime o1, Anime o2) {

                return o1.getName().compareTo(o2.getName());
            }
        });

        mAnimeRecyclerViewAdapter = new AnimeRecyclerViewAdapter(animeList);
        mAnimeRecyclerView.setAdapter(mAnimeRecyclerViewAdapter);
        // There is no fetch here, so the spinner stops as soon as the adapter is set.
        mProgressbar.stop();
    }
}
