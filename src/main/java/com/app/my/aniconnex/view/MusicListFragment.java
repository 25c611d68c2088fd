/*
 * Shows a list of Music records and a small player for them. The list comes from one of three
 * sources: Backendless pages of 30 (each fetched with the where clause and sort order built in
 * onCreate), the current user's collection held in ObjectHolder, or the "music" property of a
 * searched user. Loading starts once per fragment, either from setUserVisibleHint or from
 * onCreateView, depending on whether the view exists when the fragment first becomes visible. The
 * player keeps two play lists with the same songs (one ordered, one shuffled) and drives a single
 * MediaPlayer through startMusicPlayer, loadNextSong and loadPreviousSong. The shared flags
 * mLoading and mStarted gate every song change, and a handler runnable refreshes the seek bar each
 * second until onDestroy releases the player.
 */
package com.app.my.aniconnex.view;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Music;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.utilities.AlertDialog;
import com.app.my.aniconnex.utilities.Image;
import com.app.my.aniconnex.utilities.Notification;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.victor.loading.rotate.RotateLoading;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class MusicListFragment extends Fragment {

    /**
     * Every notify call uses this one id, so each new song replaces the previous "Playing"
     * notification.
     */
    private static final int NOTIFICATION_ID = 100;
    /**
     * Requested width and height passed to Image.decodeSampledBitmapFromResource for every control
     * button image.
     */
    private static final int IMAGE_BUTTON_SIZE = 50;
    /**
     * Number of records per query, and the step by which mOffset moves between pages.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Always appended last in onCreate, so every query keeps only records whose display column is
     * true.
     */
    private static final String WHERE_CLAUSE = "display = True";
    /**
     * Carries the repeating seek-bar updater; onDestroy removes all of its callbacks.
     */
    private final Handler mMyHandler = new Handler();
    private RecyclerView mMusicRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private MusicRecyclerViewAdapter mMusicRecyclerViewAdapter;
    /**
     * mOffset is the offset of the last page requested; mCurrentMusicIndex points into
     * mCurrentMusicList and is the current song whenever shuffle is off.
     */
    private int mOffset = 0, mCurrentMusicIndex;
    /**
     * mLoading is shared by page fetching and song preparation, so either one blocks the other.
     * mFragmentLoaded means the list load was triggered, and mStarted turns true at the first
     * successful prepare and is never set back.
     */
    private boolean mLoading, mIsCollectionPage, mIsUserCollectionPage, mFragmentLoaded, mIsViewShown, mStarted;
    /**
     * Newest records come first unless the arguments give another sort order.
     */
    private String mSortBy = "created DESC", mWhereClause;
    private RotateLoading mProgressbar;
    private NotificationManager mNotificationManager;
    /**
     * Both lists hold the same songs; only the shuffle checkbox reorders the second one.
     */
    private List<Music> mCurrentMusicList = new ArrayList<>(), mCurrentShuffleMusicList = new ArrayList<>();
    /**
     * Position of the current song in mCurrentShuffleMusicList while shuffle is on.
     */
    private int mShuffleCurrentMusicIndex;
    private SeekBar mSeekBar;
    private TextView mCurrentMusicName;
    private ImageView mPlayButton, mPreviousButton, mNextButton;
    private CheckBox mMusicShuffle, mMusicLoop;
    /**
     * Created with the fragment; onDestroy releases it and sets it to null, which the null checks
     * elsewhere rely on.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();

    public MusicListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        StringBuilder whereClause = new StringBuilder();

        // Example: a WHERE_CLAUSE_KEY of "genre = 'Pop'" gives "genre = 'Pop' AND display = True";
        // with no bundle or an empty value the clause is just "display = True".
        if (bundle != null) {
            if (!bundle.getString(Constants.WHERE_CLAUSE_KEY, "").isEmpty()) {
                whereClause.append(bundle.getString(Constants.WHERE_CLAUSE_KEY, ""));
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

        // Cleared here for every instance; only onCreateView of a collection page sets it back to
        // true.
        ObjectHolder.getInstance().setIsMusicCollection(false);

        // getActivity() is already non-null in onCreate, and the runnable keeps running until
        // onDestroy, even while the view is absent.
        setUpSeekBarUpdater();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint loads data only once per fragment instance, on the first time it becomes visible.
        // If the view does not exist yet, mIsViewShown stays false and onCreateView does the load.
        if (isVisibleToUser && !mFragmentLoaded) {
            mFragmentLoaded = true;

            // A non-null view means onCreateView has run, so the list can be filled right away.
            if (getView() != null) {
                mIsViewShown = true;

                // The two collection kinds read from ObjectHolder; every other page queries
                // Backendless.
                if (!mIsCollectionPage && !mIsUserCollectionPage)
                    SetUpMusicList();
                else
                    setUpCollectionMusicList();
            } else
                mIsViewShown = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.music_list_fragment, container, false);

        mProgressbar = (RotateLoading) rootView.findViewById(R.id.music_list_view_progress_bar);
        // The spinner turns until the first page or collection has been set into the list.
        mProgressbar.start();

        mMusicRecyclerView = (RecyclerView) rootView.findViewById(R.id.music_recycler_view);

        mLayoutManager = new LinearLayoutManager(getActivity());

        mMusicRecyclerView.setLayoutManager(mLayoutManager);
        mMusicRecyclerView.setItemAnimator(new FadeInAnimator());

        mSeekBar = (SeekBar) rootView.findViewById(R.id.music_current_music_seekBar);
        // The seek bar, shuffle and loop controls stay disabled until onPrepared enables them for
        // a prepared song.
        mSeekBar.setEnabled(false);

        mCurrentMusicName = (TextView) rootView.findViewById(R.id.music_current_music_name);
        mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        mPlayButton = (ImageView) rootView.findViewById(R.id.music_current_music_play_button);
        mPlayButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(), R.drawable.play_button,
                IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMusicPlayer();
            }
        });

        mPreviousButton = (ImageView) rootView.findViewById(R.id.music_current_music_previous_button);
        mPreviousButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(), R.drawable.previous_button,
                IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));
        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves back in whichever list is active and stores the returned index in the
                // matching field, so the other index keeps its old value.
                if (mMusicShuffle.isChecked())
                    mShuffleCurrentMusicIndex = loadPreviousSong(mCurrentShuffleMusicList, mShuffleCurrentMusicIndex);
                else
                    mCurrentMusicIndex = loadPreviousSong(mCurrentMusicList, mCurrentMusicIndex);
            }
        });

        mNextButton = (ImageView) rootView.findViewById(R.id.music_current_music_next_button);
        mNextButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(), R.drawable.next_button,
                IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the previous button, moving forward; when nothing moves, the index comes
                // back unchanged or as 0.
                if (mMusicShuffle.isChecked())
                    mShuffleCurrentMusicIndex = loadNextSong(mCurrentShuffleMusicList, mShuffleCurrentMusicIndex);
                else
                    mCurrentMusicIndex = loadNextSong(mCurrentMusicList, mCurrentMusicIndex);
            }
        });

        mMusicShuffle = (CheckBox) rootView.findViewById(R.id.music_current_music_shuffle);
        mMusicShuffle.setEnabled(false);
        mMusicShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning shuffle on moves the current song to the front of a freshly shuffled
                // list, so playing continues from index 0. Example: ordered [A,B,C,D] playing C
                // gives [C, then A,B,D in random order]. Turning it off maps the current shuffled
                // song back to its ordered position with indexOf.
                if (mMusicShuffle.isChecked()) {
                    Music music = mCurrentMusicList.get(mCurrentMusicIndex);

                    // remove drops the first element equal to the current song before the list is
                    // shuffled, so it is not listed twice after the add.
                    mCurrentShuffleMusicList.remove(music);
                    Collections.shuffle(mCurrentShuffleMusicList);
                    mCurrentShuffleMusicList.add(0, music);
                    mShuffleCurrentMusicIndex = 0;
                } else
                    mCurrentMusicIndex = mCurrentMusicList.indexOf(mCurrentShuffleMusicList.get(mShuffleCurrentMusicIndex));
            }
        });

        mMusicLoop = (CheckBox) rootView.findViewById(R.id.music_current_music_loop);
        mMusicLoop.setEnabled(false);

        RelativeLayout musicPlayerController = (RelativeLayout) rootView.findViewById(R.id.music_controller);

        // Only the collection page marks the global collection flag and makes the player controls
        // visible.
        if (mIsCollectionPage) {
            ObjectHolder.getInstance().setIsMusicCollection(true);

            musicPlayerController.setVisibility(View.VISIBLE);
        }

        // Load here when visibility arrived before the view was created, when this view replaces
        // one that was shown (see onDestroyView), or when the first tab is a search result page.
        if ((!mIsViewShown && mFragmentLoaded) ||
                (ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getTitle().equals("Search Result"))) {
            // Marked as loaded here as well, so a later visibility hint does not load the list a
            // second time. The condition above reads the first entry of the global setup list, so
            // that list must not be empty.
            mFragmentLoaded = true;
            if (!mIsCollectionPage && !mIsUserCollectionPage)
                SetUpMusicList();
            else
                setUpCollectionMusicList();
        }

        return rootView;
    }

    /**
     * Fetches the first page and installs an adapter plus a scroll listener that asks for the
     * following pages.
     */
    private void SetUpMusicList() {
        // A view built again starts from the first page.
        mOffset = 0;
        mLoading = false;
        BackendlessDataQuery query = Constants.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Music.class).find(query, new AsyncCallback<BackendlessCollection<Music>>() {
            @Override
            public void handleResponse(BackendlessCollection<Music> foundMusics) {
                mProgressbar.stop();

                // An empty first page shows the dialog, but an empty adapter is still installed.
                if (foundMusics.getCurrentPage().size() == 0)
                    AlertDialog.showNormalDialog(getActivity(), "Un Oh", "Sorry, no results found");

                // The adapter keeps the returned page list itself, and addItems later appends to
                // it.
                mMusicRecyclerViewAdapter = new MusicRecyclerViewAdapter(foundMusics.getCurrentPage());
                mMusicRecyclerView.setAdapter(mMusicRecyclerViewAdapter);

                // setOnScrollListener replaces any listener set by an earlier load of this view.
                mMusicRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // A next page is requested only while the last page came back full.
                        // Example: offset 0 with 30 items gives 30 >= 30, so it loads; after a
                        // second page of 12 the count is 42 < 60, so no more requests are made.
                        if (mMusicRecyclerView.getAdapter().getItemCount() >= mOffset + PAGE_SIZE) {

                            // canScrollVertically(1) is false at the bottom of the list; mLoading
                            // prevents a second request while one is pending.
                            if (!mMusicRecyclerView.canScrollVertically(1) && !mLoading) {
                                mProgressbar.start();
                                mLoading = true;
                                loadNextList();
                            }
                        }
                    }
                });
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                String message = fault.getMessage();

                // A fault without a message shows no toast.
                if (message != null)
                    Constants.showToast(getActivity(), message);
            }
        });
    }

    private void loadNextList() {
        // The offset moves before the query is built, so the query asks for the next page.
        mOffset += PAGE_SIZE;
        BackendlessDataQuery query = Constants.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Music.class).find(query, new AsyncCallback<BackendlessCollection<Music>>() {
            @Override
            public void handleResponse(BackendlessCollection<Music> foundMusics) {
                mProgressbar.stop();

                // After an empty or null page mLoading stays true, so the scroll listener makes no
                // further requests.
                if (foundMusics != null && foundMusics.getCurrentPage().size() > 0) {
                    mMusicRecyclerViewAdapter.addItems(foundMusics.getCurrentPage());
                    mLoading = false;
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                Constants.showToast(getActivity(), fault.getMessage());

                // The offset goes back on failure, so the next scroll to the bottom asks for the
                // same page again.
                mOffset -= PAGE_SIZE;
                mLoading = false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Only a collection page that has already loaded refreshes on resume, because the
            // collection may have changed on another screen.
            if (mIsCollectionPage && mFragmentLoaded) {

                // From here the adapter refers to the ObjectHolder collection list itself, not to
                // a copy.
                mMusicRecyclerViewAdapter.replaceList(ObjectHolder.getInstance().getUserMusicCollection());
                // The play lists follow the collection too, when it has changed.
                if (!mCurrentMusicList.equals(ObjectHolder.getInstance().getUserMusicCollection())) {
                    mCurrentMusicList.clear();
                    mCurrentMusicList.addAll(ObjectHolder.getInstance().getUserMusicCollection());
                    mCurrentShuffleMusicList.clear();
                    mCurrentShuffleMusicList.addAll(mCurrentMusicList);
                }

                // A song chosen elsewhere is played once, and then the request flag is cleared.
                if (ObjectHolder.getInstance().isPlayCollectionMusic()) {
                    playSpecificSong();
                    ObjectHolder.getInstance().setPlayCollectionMusic(false);
                }
            }
        } catch (Exception e) {
            // Any exception here closes every activity of the task and ends the process.
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }
    }

    private void setUpCollectionMusicList() {
        List<Music> musicList;

        try {
            // The collection page reads the current user's collection; the user-collection page
            // reads the searched user's "music" property.
            if (mIsCollectionPage)
                musicList = ObjectHolder.getInstance().getUserMusicCollection();
            else
                musicList = Arrays.asList(
                        (Music[]) ObjectHolder.getInstance().getSearchUser().getProperty("music")
                );

        } catch (ClassCastException | NullPointerException exception) {
            // A "music" property that is not a Music[], or none, gives an empty list.
            musicList = new ArrayList<>();
        }

        // Both playlists start with the same songs in the same order; shuffle only reorders the
        // second one. A view built again fills them anew.
        mCurrentMusicList.clear();
        mCurrentShuffleMusicList.clear();
        mCurrentMusicList.addAll(musicList);
        mCurrentShuffleMusicList.addAll(musicList);
        // The adapter shares musicList, while the two play lists are separate copies of it.
        mMusicRecyclerViewAdapter = new MusicRecyclerViewAdapter(musicList);
        mMusicRecyclerView.setAdapter(mMusicRecyclerViewAdapter);
        mProgressbar.stop();
    }

    /**
     * Works as a three-way toggle: it resumes a paused song, pauses a playing one, or, before any
     * song has started, prepares the song at mCurrentMusicIndex. While mLoading is true none of
     * the branches runs.
     */
    private void startMusicPlayer() {
        // An empty playlist only clears the title and the seek bar.
        if (mCurrentMusicList.size() < 1) {
            Constants.showToast(getActivity(), "Playlist is empty");

            mCurrentMusicName.setText("");
            mSeekBar.setProgress(0);
        } else {

            if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && !mLoading && mStarted) {
                //Music is loaded, but paused

                mMediaPlayer.start();
                mSeekBar.setEnabled(true);
                mMusicShuffle.setEnabled(true);
                mMusicLoop.setEnabled(true);

                mPlayButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(), R.drawable.pause_button,
                        IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));
            } else if (mMediaPlayer != null && mMediaPlayer.isPlaying() && !mLoading && mStarted) {
                // Pausing disables seeking, shuffle and loop until playback resumes.
                mMediaPlayer.pause();
                mSeekBar.setEnabled(false);
                mMusicShuffle.setEnabled(false);
                mMusicLoop.setEnabled(false);

                mPlayButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(), R.drawable.play_button,
                        IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));
            } else if (!mLoading) {

                // If onPrepared has not cleared mLoading within 10 seconds, the timer clears it
                // and shows a timeout toast.
                setLoadingState(true);
                loadingTimer(10000l);//10s
                // stop and reset put the player back in its idle state, which setDataSource
                // requires.
                mMediaPlayer.stop();
                mMediaPlayer.reset();

                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                try {
                    // A bad URL or data source shows "Link Broken" and returns before any listener
                    // is set or preparation starts.
                    mMediaPlayer.setDataSource(getActivity(), Uri.parse(mCurrentMusicList.get(mCurrentMusicIndex).getUrl()));

                    mNotificationManager.notify(NOTIFICATION_ID, Notification.Notify(getActivity(),
                            "Playing", mCurrentMusicList.get(mCurrentMusicIndex).getName()).build());

                    mCurrentMusicName.setText(mCurrentMusicList.get(mCurrentMusicIndex).getName());

                } catch (Exception e) {
                    e.printStackTrace();

                    Constants.showToast(getActivity(), "Link Broken");
                    setLoadingState(false);
                    return;
                }

                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Start playback
                        setLoadingState(false);
                        // mStarted from here on lets the play button pause and resume, and lets
                        // the next and previous buttons change songs.
                        mStarted = true;

                        mSeekBar.setEnabled(true);
                        mMusicShuffle.setEnabled(true);
                        mMusicLoop.setEnabled(true);
                        // The seek bar counts seconds: a duration of 215000 ms gives a maximum of
                        // 215.
                        mSeekBar.setMax(mp.getDuration() / 1000);

                        mPlayButton.setImageBitmap(Image.decodeSampledBitmapFromResource(getResources(), R.drawable.pause_button,
                                IMAGE_BUTTON_SIZE, IMAGE_BUTTON_SIZE));
                        mp.start();
                    }
                });
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // At the end of a song, loop replays it; otherwise the next song of the
                        // active list loads, and at the last song loadNextSong only shows its end
                        // toast.
                        if (mMusicLoop.isChecked()) {
                            mp.seekTo(0);
                            mp.start();
                        } else if (mMusicShuffle.isChecked())
                            mShuffleCurrentMusicIndex = loadNextSong(mCurrentShuffleMusicList, mShuffleCurrentMusicIndex);
                        else
                            mCurrentMusicIndex = loadNextSong(mCurrentMusicList, mCurrentMusicIndex);
                    }
                });

                mMediaPlayer.prepareAsync();
            }

            // Installed again on every call. A user drag to 90 seeks to 90000 ms, while progress
            // set by code is ignored.
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (mMediaPlayer != null && fromUser) {
                        mMediaPlayer.seekTo(progress * 1000);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    /**
     * Finds the song chosen elsewhere by name in the ordered list; the first name match wins, and
     * with no match the index keeps its value.
     */
    private void playSpecificSong() {

        for (int i = 0; i < mCurrentMusicList.size(); i++) {
            if (mCurrentMusicList.get(i).getName().equals(ObjectHolder.getInstance().getMusic().getName())) {
                mCurrentMusicIndex = i;
                // Shuffle is unchecked because the index found refers to the ordered list.
                // setChecked does not call the click listener, so the shuffle index is not
                // remapped.
                mMusicShuffle.setChecked(false);
                //end for loop
                break;
            }
        }

        // If a song has already been prepared, the player switches directly to the chosen one;
        // otherwise startMusicPlayer prepares the song at the new index.
        if (mMediaPlayer != null && mStarted) {
            setLoadingState(true);
            mMediaPlayer.reset();

            try {
                mMediaPlayer.setDataSource(getActivity(), Uri.parse(mCurrentMusicList.get(mCurrentMusicIndex).getUrl()));

                mNotificationManager.notify(NOTIFICATION_ID, Notification.Notify(getActivity(),
                        "Playing", mCurrentMusicList.get(mCurrentMusicIndex).getName()).build());

                mCurrentMusicName.setText(mCurrentMusicList.get(mCurrentMusicIndex).getName());
                mSeekBar.setProgress(0);
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();

                Constants.showToast(getActivity(), "Link Broken");
                setLoadingState(false);
                // A broken link moves on to the next ordered song.
                mCurrentMusicIndex = loadNextSong(mCurrentMusicList, mCurrentMusicIndex);
            }
        } else {
            mProgressbar.start();
            startMusicPlayer();
        }
    }

    /**
     * Returns the new index for the caller to store. It gives 0 before any song has started, and
     * moves forward only when a next song exists and nothing is loading. Example: with 5 songs,
     * index 3 becomes 4, and index 4 stays 4 with the end-of-list toast.
     */
    private int loadNextSong(List<Music> currentMusicList, int index) {
        if (!mStarted) {
            Constants.showToast(getActivity(), "Please start the music first");
            index = 0;
        } else if ((currentMusicList.size() - 1) > index && !mLoading) {

            setLoadingState(true);
            mMediaPlayer.reset();
            index++;

            try {
                mMediaPlayer.setDataSource(getActivity(), Uri.parse(currentMusicList.get(index).getUrl()));

                mNotificationManager.notify(NOTIFICATION_ID, Notification.Notify(getActivity(),
                        "Playing", currentMusicList.get(index).getName()).build());

                mCurrentMusicName.setText(currentMusicList.get(index).getName());
                mSeekBar.setProgress(0);
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();

                Constants.showToast(getActivity(), "Link Broken");
                setLoadingState(false);
                // Each failing song clears mLoading first, so the recursive call can go on to the
                // following song. The chain stops at the first song that works or at the end of
                // the list.
                index = loadNextSong(currentMusicList, index);
            }
        } else if (mLoading)
            Constants.showToast(getActivity(), "Loading song");
        else
            Constants.showToast(getActivity(), "Reached the end of the playlist");

        return index;
    }

    /**
     * Mirror of loadNextSong, moving backward. Example: index 2 becomes 1, and index 0 stays 0
     * with the first-song toast.
     */
    private int loadPreviousSong(List<Music> currentMusicList, int index) {
        if (!mStarted) {
            Constants.showToast(getActivity(), "Please start the music first");
            index = 0;
        } else if (index >= 1 && !mLoading) {

            setLoadingState(true);
            mMediaPlayer.reset();
            index--;

            try {
                mMediaPlayer.setDataSource(getActivity(), Uri.parse(currentMusicList.get(index).getUrl()));
                mNotificationManager.notify(NOTIFICATION_ID, Notification.Notify(getActivity(),
                        "Playing", currentMusicList.get(index).getName()).build());

                mCurrentMusicName.setText(currentMusicList.get(index).getName());
                mSeekBar.setProgress(0);
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();

                Constants.showToast(getActivity(), "Link Broken");
                setLoadingState(false);
                // A broken link keeps stepping back until a song works or the first song is
                // reached.
                index = loadPreviousSong(currentMusicList, index);
            }
        } else if (mLoading)
            Constants.showToast(getActivity(), "Loading song");
        else
            Constants.showToast(getActivity(), "This is the first song of the list");

        return index;
    }

    private void setUpSeekBarUpdater() {
        // Called from onCreate on the main thread, so the runnable runs at once and then through
        // mMyHandler.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onDestroy removes this runnable before it sets mMediaPlayer to null.
                if (mMediaPlayer != null && mSeekBar != null && mStarted) {
                    // Player position in milliseconds becomes whole seconds to match the seek-bar
                    // maximum set in onPrepared.
                    int currentPosition = mMediaPlayer.getCurrentPosition() / 1000;//milli to sec.
                    mSeekBar.setProgress(currentPosition);
                }

                // It reposts itself every 1000 ms until onDestroy removes it.
                mMyHandler.postDelayed(this, 1000);//delay 1 sec.
            }
        });
    }

    /**
     * Keeps mLoading and the spinner in step; every song change goes through here.
     */
    private void setLoadingState(boolean isLoading) {
        if (isLoading) {
            mLoading = true;
            mProgressbar.start();
        } else {
            mLoading = false;
            mProgressbar.stop();
        }
    }

    private void loadingTimer(long miliSecLimit) {
        // The Handler is created on the calling thread's looper, and this runnable is not removed
        // in onDestroy.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // When loading has already ended, the timer does nothing.
                if (mLoading) {
                    setLoadingState(false);
                    Constants.showToast(getActivity(), "Loading Timeout, Please Try Again");
                }
            }
        }, miliSecLimit); //after given milisecond
    }

    @Override
    public void onDestroyView() {
        // The next view is not shown yet, so onCreateView loads the list into it.
        mIsViewShown = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The seek-bar runnable is removed before the player is released, so it cannot read a
        // released player.
        mMyHandler.removeCallbacksAndMessages(null);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // cancelAll removes the "Playing" notification together with any other notification this
        // app has posted.
        mNotificationManager.cancelAll();
        super.onDestroy();
    }

    /**
     * Holds a reference to the list it is given, not a copy, so addItems and replaceList change
     * what is shown.
     */
    private class MusicRecyclerViewAdapter extends RecyclerView.Adapter<MusicRecyclerViewAdapter.MusicViewHolder> {

        List<Music> musicList;

        MusicRecyclerViewAdapter(List<Music> musics) {
            this.musicList = musics;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public MusicViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.music_item, viewGroup, false);

            // The listener looks up the position at click time, so recycled item views still open
            // the right song.
            v.setOnClickListener(new MyOnClickListener());

            return new MusicViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MusicViewHolder musicViewHolder, int position) {

            musicViewHolder.musicName.setText(musicList.get(position).getName());
            musicViewHolder.musicArtist.setText(musicList.get(position).getArtist());

            musicViewHolder.musicPoster.setAdjustViewBounds(true);
            // UrlImageViewHelper fills the poster from its URL in the background.
            UrlImageViewHelper.setUrlDrawable(musicViewHolder.musicPoster, musicList.get(position).getPosterUrl());
        }

        @Override
        public int getItemCount() {
            return musicList.size();
        }

        /**
         * Appends to the list the adapter already holds, then redraws all rows.
         */
        public void addItems(List<Music> musics) {
            this.musicList.addAll(musics);
            notifyDataSetChanged();
        }

        /**
         * Swaps in another list reference; later changes to that list appear after the next
         * notify.
         */
        public void replaceList(List<Music> musics) {
            this.musicList = musics;
            notifyDataSetChanged();
        }

        public class MusicViewHolder extends RecyclerView.ViewHolder {

            CardView cv;
            TextView musicName, musicArtist;
            ImageView musicPoster;

            MusicViewHolder(View itemView) {
                super(itemView);
                cv = (CardView) itemView.findViewById(R.id.music_card_view);
                musicName = (TextView) itemView.findViewById(R.id.music_list_view_name);
                musicArtist = (TextView) itemView.findViewById(R.id.music_list_view_artist);
                musicPoster = (ImageView) itemView.findViewById(R.id.music_list_view_image);
            }
        }

        class MyOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // getChildPosition gives the adapter position of the clicked item view.
                int itemPosition = mMusicRecyclerView.getChildPosition(v);

                // The chosen song and its object id are stored in globals, which the detail and
                // comment screens read.
                ObjectHolder.getInstance().setMusic(musicList.get(itemPosition));
                Constants.mPostCommentId = musicList.get(itemPosition).getObjectId();

                List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                // The opened TabActivity gets two tabs, information and comments, set up through
                // the global setup list.
                setupFragmentDataList.add(new SetupFragmentData("Information", Constants.DISPLAY_MUSIC_FRAGMENT_NAME, "", ""));
                setupFragmentDataList.add(new SetupFragmentData("Comment", Constants.COMMENT_FRAGMENT_NAME, "", ""));
                ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);

                // The tab screen's title is the song's Japanese name.
                startActivity(new Intent(getActivity(), TabActivity.class)
                        .putExtra(Constants.Tab_TITLE_KEY, musicList.get(itemPosition).getJapaneseName())
                );
            }
        }
    }
}
