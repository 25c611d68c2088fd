/*
 * Shows a locally stored anime list as cards, in one of two modes chosen by a boolean argument
 * that onCreate reads: the watch list, with a sort menu, or the recently watched list, with a
 * clear-history button and episode text. onCreateView builds the views and loads the list from
 * DBHelper. onResume loads it again and hands it to the adapter, so the fragment's animeList and
 * the adapter's list are one object until either is replaced. Tapping a card looks the anime up on
 * Backendless by its objectId, stores the found Anime and three tab descriptions in ObjectHolder,
 * and opens TabActivity. The mLoading flag stops a second tap from starting another lookup while
 * one is under way.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Anime;
import com.app.my.aniconnex.model.DatabaseAnime;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.utilities.DBHelper;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class AnimeWatchListFragment extends Fragment {
    private RecyclerView mAnimeRecyclerView;
    private AnimeRecyclerViewAdapter mAnimeRecyclerViewAdapter;
    private LinearLayoutManager mLayoutManager;
    private DBHelper mDbHelper;
    /**
     * Reloaded from DBHelper by SetUpAnimeWatchList and onResume, and emptied by clearHistory. The
     * sort buttons reorder this list in place, and the adapter is pointed at it, so both always
     * show the same order.
     */
    private List<DatabaseAnime> animeList;
    private RotateLoading mProgressbar;
    private AdView mAdView;
    /**
     * Set to true when a card lookup starts. It is cleared only by a fault, by a result that is
     * not exactly one match, or by onResume. After a successful open, taps stay ignored until the
     * fragment resumes again.
     */
    private boolean mLoading = false;
    /**
     * True selects the recent list; false, the default when no arguments are given, selects the
     * watch list.
     */
    private boolean mIsCollectionPage = false;
    private FloatingActionButton mFab1;
    private FloatingActionButton mFab2;
    private FloatingActionButton mFab3;
    private FloatingActionButton mFab4;
    private FloatingActionMenu mSortMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Bundle.getBoolean returns false when the key is absent, so a bundle without the key
            // also gives the watch list.
            mIsCollectionPage = bundle.getBoolean(Constants.IS_COLLECTION_PAGE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.anime_list_fragment, container, false);

        // One helper serves the fragment, also when its view is built again; onDestroy closes it.
        if (mDbHelper == null) {
            mDbHelper = new DBHelper(getActivity());
        }

        mSortMenu = (FloatingActionMenu) rootView.findViewById(R.id.list_view_action_menu);

        Button clearHistoryButton = (Button) rootView.findViewById(R.id.anime_clear_history);
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistory();
            }
        });

        // On the collection page the sort menu is hidden and the clear button shown. Otherwise
        // both keep the visibility the layout gives them.
        if(mIsCollectionPage){
            mSortMenu.setVisibility(View.GONE);
            clearHistoryButton.setVisibility(View.VISIBLE);
        }

        mFab1 = (FloatingActionButton) rootView.findViewById(R.id.list_view_fab_1);
        mFab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sorts the shared list in place by name, ascending, with String.compareTo. That
                // comparison is by character code and case-sensitive, so "Zeta" comes before
                // "alpha". A null name makes the comparison throw.
                Collections.sort(animeList, new Comparator<DatabaseAnime>() {
                    @Override
                    public int compare(DatabaseAnime o1, DatabaseAnime o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                // The list object is unchanged, but replaceList still calls notifyDataSetChanged,
                // and that is what redraws the cards in the new order.
                mAnimeRecyclerViewAdapter.replaceList(animeList);
            }
        });

        mFab2 = (FloatingActionButton) rootView.findViewById(R.id.list_view_fab_2);
        mFab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Collections.sort(animeList, new Comparator<DatabaseAnime>() {
                    @Override
                    public int compare(DatabaseAnime o1, DatabaseAnime o2) {
                        // Same as the name sort with the operands swapped, giving descending
                        // order.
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
                Collections.sort(animeList, new Comparator<DatabaseAnime>() {
                    @Override
                    public int compare(DatabaseAnime o1, DatabaseAnime o2) {
                        // Ascending by year, using the compareTo of whatever type getYear returns.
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
                Collections.sort(animeList, new Comparator<DatabaseAnime>() {
                    @Override
                    public int compare(DatabaseAnime o1, DatabaseAnime o2) {
                        // Operands swapped for descending year order.
                        return o2.getYear().compareTo(o1.getYear());
                    }
                });
                mAnimeRecyclerViewAdapter.replaceList(animeList);
            }
        });

        mProgressbar = (RotateLoading) rootView.findViewById(R.id.list_view_progress_bar);
        // SetUpAnimeWatchList stops the spinner again before it reads the database, so it only
        // spins briefly during view setup.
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
        // Marks the emulator as a test device for this ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        mAdView.loadAd(adRequest);
        // Any exception while loading the list finishes every activity in the task and ends the
        // process with status 0.
        try {
            SetUpAnimeWatchList();
        } catch (Exception e) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }

        return rootView;
    }

    /**
     * Asks for confirmation first. Yes empties the shown list and deletes the recent entries
     * through deleteAllRecent. No cancels and leaves both the list and the database untouched.
     */
    private void clearHistory() {
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Confirmation")
                .setContentText("Are you sure clearing all your history?")
                .setConfirmText("Yes")
                .setCancelText("No")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // A new empty list is given to the adapter, so the fragment and adapter
                        // still share one list and later sorts act on it.
                        animeList = new ArrayList<>();
                        mAnimeRecyclerViewAdapter.replaceList(animeList);
                        mDbHelper.deleteAllRecent();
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
    }

    /**
     * Picks the list by mode and attaches a new adapter over it. mProgressbar and
     * mAnimeRecyclerView must already be found, which is why onCreateView calls this after both
     * lookups.
     */
    private void SetUpAnimeWatchList() {
        mProgressbar.stop();
        if (!mIsCollectionPage) {
            animeList = mDbHelper.getAllWatchList();
        } else {
            animeList = mDbHelper.getAllRecent();
        }

        mAnimeRecyclerViewAdapter = new AnimeRecyclerViewAdapter(animeList);
        mAnimeRecyclerView.setAdapter(mAnimeRecyclerViewAdapter);
    }


    @Override
    public void onResume() {
        super.onResume();
        mLoading = false;
        if (mAdView != null) {
            mAdView.resume();
        }
        try {
            if (!mIsCollectionPage) {
                animeList = mDbHelper.getAllWatchList();
            } else {
                animeList = mDbHelper.getAllRecent();
            }
            // The adapter always exists here because onCreateView, which creates it, runs before
            // onResume.
            mAnimeRecyclerViewAdapter.replaceList(animeList);
        } catch (Exception e) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        mDbHelper.closeDB();
        super.onDestroy();
    }

    /**
     * Binds DatabaseAnime entries to anime_item cards. It keeps a reference to the list it is
     * given rather than a copy, so replaceList and addItems act on the list the fragment may also
     * hold.
     */
    private class AnimeRecyclerViewAdapter extends RecyclerView.Adapter<AnimeRecyclerViewAdapter.AnimeViewHolder> {
        List<DatabaseAnime> animeList;

        AnimeRecyclerViewAdapter(List<DatabaseAnime> Animes) {
            animeList = Animes;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public AnimeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.anime_item, viewGroup, false);
            v.setOnClickListener(new MyOnClickListener());

            return new AnimeViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AnimeViewHolder animeViewHolder, int position) {
            // String concatenation turns the year into text whatever type getYear returns.
            animeViewHolder.animeYear.setText("" + animeList.get(position).getYear());
            animeViewHolder.animeName.setText(animeList.get(position).getName());
            animeViewHolder.animeEpisode.setText(animeList.get(position).getEpisode());
            animeViewHolder.animeGenre.setText(animeList.get(position).getGenre());
            // Keeps the poster's aspect ratio; UrlImageViewHelper then fetches the image by URL
            // into the recycled view.
            animeViewHolder.animeImage.setAdjustViewBounds(true);
            UrlImageViewHelper.setUrlDrawable(animeViewHolder.animeImage, animeList.get(position).getPosterUrl());
        }

        @Override
        public int getItemCount() {
            return animeList.size();
        }

        public void addItems(List<DatabaseAnime> animes) {
            animeList.addAll(animes);
            notifyDataSetChanged();
        }

        public void replaceList(List<DatabaseAnime> animes) {
            animeList = animes;
            notifyDataSetChanged();
        }

        /**
         * One listener is attached per created card. Because holders are recycled across rows, the
         * row is found from the view at click time and not fixed when the listener is made.
         */
        class MyOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                int itemPosition = mAnimeRecyclerView.getChildPosition(v);
                if (!mLoading) {
                    mProgressbar.start();
                    mLoading = true;
                    Constants.showToast(getActivity(), "Loading Anime");
                    String recentAnimeId = animeList.get(itemPosition).getObjectId();
                    // Name and episode are copied into final locals so the async callback can
                    // still use them for the toast.
                    final String animeName = animeList.get(itemPosition).getName();
                    final String animeEpisode = animeList.get(itemPosition).getEpisode();
                    // Matches the one row whose objectId equals the stored one.
                    String whereClause = "objectId = '" + recentAnimeId + "'";
                    BackendlessDataQuery query = Constants.setUpQuery("name", whereClause);
                    Backendless.Persistence.of(Anime.class).find(query, new AsyncCallback<BackendlessCollection<Anime>>() {
                        @Override
                        public void handleResponse(BackendlessCollection<Anime> foundAnimes) {
                            // The spinner stops on every response, before the isAdded check.
                            mProgressbar.stop();
                            // The user left the screen before the answer: nothing to open it from.
                            if (!isAdded()) {
                                return;
                            }
                            // Only exactly one match counts as success. Zero or several matches
                            // show the error toast and clear mLoading so the user can try again.
                            if (foundAnimes.getCurrentPage().size() == 1) {
                                ObjectHolder.getInstance().setAnime(foundAnimes.getCurrentPage().get(0));
                                // The found anime's objectId is also kept in
                                // Constants.mPostCommentId.
                                Constants.mPostCommentId = foundAnimes.getCurrentPage().get(0).getObjectId();
                                List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                                // Describes three tabs for TabActivity by title and fragment name,
                                // in the order they are added.
                                setupFragmentDataList.add(new SetupFragmentData("Information", Constants.DISPLAY_ANIME_FRAGMENT_NAME, "", ""));
                                setupFragmentDataList.add(new SetupFragmentData("Episode", Constants.EPISODE_LIST_FRAGMENT_NAME, "", ""));
                                setupFragmentDataList.add(new SetupFragmentData("Comment", Constants.COMMENT_FRAGMENT_NAME, "", ""));

                                ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                                // Only in recent-list mode, a long toast names the episode last
                                // watched.
                                if (mIsCollectionPage) {
                                    Constants.showLongToast(getActivity(), "You were watching " + animeName + " " + animeEpisode);
                                }
                                startActivity(new Intent(getContext(), TabActivity.class).putExtra(Constants.Tab_TITLE_KEY, foundAnimes.getCurrentPage().get(0).getName()));
                            } else {
                                Constants.showToast(getActivity(), "Unable to retrieve your recent anime atm, please try again later");
                                mLoading = false;
                                mProgressbar.stop();
                            }
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            Constants.showToast(getActivity(), "Unable to retrieve your recent anime atm, please try again later");
                            mLoading = false;
                            mProgressbar.stop();
                        }
                    });
                }
            }
        }

        public class AnimeViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            ImageView animeImage;
            TextView animeYear;
            TextView animeEpisode;
            TextView animeName;
            TextView animeGenre;

            AnimeViewHolder(View itemView) {
                super(itemView);
                cv = (CardView) itemView.findViewById(R.id.anime_card_view);
                animeImage = (ImageView) itemView.findViewById(R.id.list_view_image);
                animeYear = (TextView) itemView.findViewById(R.id.list_view_year);
                animeEpisode = (TextView) itemView.findViewById(R.id.list_view_episode_text);
                animeName = (TextView) itemView.findViewById(R.id.list_view_name);
                animeGenre = (TextView) itemView.findViewById(R.id.list_view_genre);
                // Watch-list cards hide the episode text. The mode is fixed for the fragment, so
                // deciding this once per holder is enough.
                if (!mIsCollectionPage) {
                    animeEpisode.setVisibility(View.GONE);
                }
            }
        }
    }
}
