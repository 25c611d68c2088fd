/*
 * Shows one music entry taken from ObjectHolder, streams it through a single MediaPlayer, offers a
 * download through the system DownloadManager, and lets a logged-in user star it into their music
 * collection. The play button moves the player between preparing, playing and paused, using
 * mIsLoading and mStarted to tell these apart. A runnable on mMyHandler reposts itself and copies
 * the playback position onto the seek bar in whole seconds. Star taps change only the cached
 * collection in ObjectHolder. updateCollection sends that collection to the Backendless user in
 * onPause and onDestroy when mUpdatedCollection shows a net change.
 */
package com.app.my.aniconnex.view;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Music;
import com.app.my.aniconnex.model.ObjectHolder;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.victor.loading.rotate.RotateLoading;

public class DisplayMusicFragment extends Fragment {

    /**
     * Carries the repeating seek bar updater; onDestroy clears every callback posted to it.
     */
    private final Handler mMyHandler = new Handler();

    private Music mMusic;
    private ImageView mStar;
    private ImageView mPlayButton;
    private SeekBar mSeekBar;
    private AdView mAdView;
    private RotateLoading mProgressBar;
    /**
     * Created with the fragment and released in onDestroy, where it is set to null; the listeners
     * check for null before using it.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * True from the start of preparation until onPrepared or the loading timeout; the play button
     * ignores taps while it is set.
     */
    private Boolean mIsLoading = false;
    private ImageView mDownloadButton;
    private boolean mAddedToCollection = false;
    /**
     * Flips on every star tap that takes effect, so it is true only when the net change since the
     * last sync is non-zero: starring then unstarring leaves it false, and nothing is sent.
     */
    private boolean mUpdatedCollection = false;
    /**
     * True from onPrepared until playback completes; only then does the play button pause or
     * resume instead of preparing again, and only then is the position read.
     */
    private boolean mStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The music to show is read from the shared holder, so it must be set there before this
        // fragment is created.
        mMusic = ObjectHolder.getInstance().getMusic();
        // getActivity() is available here because a fragment is already attached to its activity
        // when onCreate runs.
        setUpSeekBarUpdater();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.display_music_fragment, container, false);

        TextView englishName = (TextView) rootView.findViewById(R.id.music_english_name);
        TextView japaneseName = (TextView) rootView.findViewById(R.id.music_japanese_name);
        TextView artist = (TextView) rootView.findViewById(R.id.music_artist);
        TextView source = (TextView) rootView.findViewById(R.id.music_source);
        ImageView posterImage = (ImageView) rootView.findViewById(R.id.music_poster_image);
        mStar = (ImageView) rootView.findViewById(R.id.music_collection);
        mProgressBar = (RotateLoading) rootView.findViewById(R.id.display_music_progress_bar);
        // The ad of a view built before this one is destroyed with it.
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = (AdView) rootView.findViewById(R.id.music_ad_view);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        mAdView.loadAd(adRequest);

        setupMusicPlayer(rootView);

        englishName.setText(mMusic.getName());
        japaneseName.setText(mMusic.getJapaneseName());
        artist.setText("Artist: " + mMusic.getArtist());
        source.setText("From: " + mMusic.getSource());
        UrlImageViewHelper.setUrlDrawable(posterImage, mMusic.getPosterUrl());
        posterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), ViewImageActivity.class);
                i.putExtra(Constants.IMAGE_URL_KEY, mMusic.getPosterUrl());
                startActivity(i);
            }
        });

        // Without a logged-in user no listener is set and the star's parent view is hidden, so the
        // collection is never touched.
        if (ObjectHolder.getInstance().getUser() != null) {
            mStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adding appends this Music object; removing matches by name, so any cached
                    // entry with the same name counts as this track.
                    if (!mAddedToCollection) {
                        mStar.setImageResource(R.drawable.star2);
                        ObjectHolder.getInstance().getUserMusicCollection().add(mMusic);

                    } else {
                        mStar.setImageResource(R.drawable.star);
                        try {
                            for (Music m : ObjectHolder.getInstance().getUserMusicCollection()) {
                                if (m.getName().equals(mMusic.getName())) {
                                    // The break right after remove ends the loop before the
                                    // iterator advances again, which avoids a
                                    // ConcurrentModificationException.
                                    ObjectHolder.getInstance().getUserMusicCollection().remove(m);
                                    break;
                                }
                            }

                        } catch (Exception e) {
                            // If removal throws, the filled star is restored and both flags are
                            // flipped here, so the flips after the if cancel them out and the
                            // state is the same as before the tap.
                            Constants.showToast(getActivity(), "Please try again");
                            mStar.setImageResource(R.drawable.star2);
                            mAddedToCollection = !mAddedToCollection;
                            mUpdatedCollection = !mUpdatedCollection;

                        }
                    }
                    mAddedToCollection = !mAddedToCollection;
                    mUpdatedCollection = !mUpdatedCollection;

                }
            });

            //check if music is in already in collection
            for (Music m : ObjectHolder.getInstance().getUserMusicCollection()) {
                // The initial star comes from a name match against the cached collection;
                // mUpdatedCollection stays false because nothing has changed yet.
                if (m.getName().equals(mMusic.getName())) {
                    mStar.setImageResource(R.drawable.star2);
                    mAddedToCollection = true;
                    break;
                }
            }
        } else {
            ((View) mStar.getParent()).setVisibility(View.GONE);
        }

        return rootView;
    }

    //Setup Music MusicPlayer
    private void setupMusicPlayer(View view) {
        mPlayButton = (ImageView) view.findViewById(R.id.music_play_button);
        mDownloadButton = (ImageView) view.findViewById(R.id.music_download_button);
        mSeekBar = (SeekBar) view.findViewById(R.id.music_seekBar);
        // Kept disabled until the track is prepared and a duration is known, so the user cannot
        // seek an unprepared player.
        mSeekBar.setEnabled(false);

        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks for confirmation before downloading; the message includes the size reported
                // by the Music object, in MB.
                new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText("Download")
                        .setContentText("Are you sure you want to download " + mMusic.getJapaneseName() + ".mp3" + "("+ mMusic.getSize() +"MB) to your internal Music folder?")
                        .setConfirmText("Yes")
                        .setCancelText("No")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                            @Override
                            public void onClick(SweetAlertDialog sDialog) {

                                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mMusic.getUrl()));
                                request.setDescription(mMusic.getJapaneseName() + ".mp3");
                                Constants.showToast(getActivity(), "Download started");
                                // The file goes to the public Music directory under an Aniconnex
                                // subfolder, named after the Japanese title plus .mp3; the system
                                // service then runs the download on its own.
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, "Aniconnex/" + mMusic.getJapaneseName() + ".mp3");
                                downloadManager.enqueue(request);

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
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the collection page playback is handed back instead: the flag is set in the
                // holder and the host activity is closed.
                if (ObjectHolder.getInstance().isMusicCollectionPage()) {
                    ObjectHolder.getInstance().setPlayCollectionMusic(true);
                    getActivity().finish();
                    return;
                }
                // Prepared and paused: resume playback and re-enable seeking.
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && !mIsLoading && mStarted) {

                    mMediaPlayer.start();
                    mSeekBar.setEnabled(true);
                    mPlayButton.setBackgroundResource(R.drawable.pause_button);

                } else if (mMediaPlayer != null && mMediaPlayer.isPlaying() && !mIsLoading && mStarted) {

                    mMediaPlayer.pause();
                    mSeekBar.setEnabled(false);
                    mPlayButton.setBackgroundResource(R.drawable.play_button);

                } else if (!mIsLoading) {

                    // Not prepared yet, on the first tap or after completion: the player is
                    // stopped and reset to idle because setDataSource is only accepted there, then
                    // prepared asynchronously with a 10000 ms loading timeout.
                    setLoadingState(true);
                    loadingTimer(10000);
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    try {
                        mMediaPlayer.setDataSource(getActivity(), Uri.parse(mMusic.getUrl()));

                    } catch (Exception e) {
                        // A URL that cannot be set ends the attempt here, so no listeners are set
                        // and prepareAsync is never called.
                        e.printStackTrace();
                        Constants.showToast(getActivity(), "Link Broken");
                        setLoadingState(false);
                        return;
                    }
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            setLoadingState(false);
                            mSeekBar.setEnabled(true);
                            // The seek bar counts seconds: a track of 215000 ms gives a maximum of
                            // 215.
                            mSeekBar.setMax(mp.getDuration() / 1000);
                            mp.start();
                            mStarted = true;
                            mPlayButton.setBackgroundResource(R.drawable.pause_button);

                        }
                    });
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Reset returns the player to idle and mStarted is cleared, so the
                            // next tap goes through the preparing branch again.
                            mMediaPlayer.stop();
                            mMediaPlayer.reset();
                            mSeekBar.setProgress(0);
                            mStarted =false;
                            mPlayButton.setBackgroundResource(R.drawable.play_button);
                        }
                    });
                    mMediaPlayer.prepareAsync();
                }

            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags move the player; the updater's own setProgress calls arrive with
                // fromUser false. A drag to 30 becomes seekTo(30000).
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


    // alert builder
    private void listAlertBuilder(final String musicName) {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle("Search on the internet");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);
        arrayAdapter.add("Search on Google");
        arrayAdapter.add("Search on Youtube");
        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    openUrl("https://www.google.com.au/?gfe_rd=cr&ei=Lo5OVp2SJ-vN8Afl1pW4AQ#q=" + musicName.trim().replace(" ", "+"));

                } else {

                    openUrl("https://www.youtube.com/results?search_query=" + musicName.trim().replace(" ", "+"));
                }

            }
        });
        builderSingle.show();
    }

    public void openUrl(String youtubeurl) {

        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeurl));
        startActivity(browse);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        updateCollection();
        // Cleared after the sync so the call in onDestroy sends nothing unless the star is tapped
        // again in between.
        mUpdatedCollection = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            // Pausing keeps the player prepared and mStarted true, so the next tap resumes instead
            // of loading again.
            mPlayButton.setBackgroundResource(R.drawable.play_button);
        }
    }


    //set up runnable update seekbar every second
    private void setUpSeekBarUpdater() {
        // Runs on the UI thread and reposts itself every 1000 ms through mMyHandler until onDestroy
        // removes it. The position is read only while mStarted is true, that is after onPrepared.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (mMediaPlayer != null && mSeekBar != null && mStarted) {
                    int currentPosition = mMediaPlayer.getCurrentPosition() / 1000;
                    mSeekBar.setProgress(currentPosition);

                }

                mMyHandler.postDelayed(this, 1000);
            }
        });

    }

    /**
     * Keeps mIsLoading and the spinner in step with each other.
     */
    private void setLoadingState(boolean loading) {
        if (loading) {
            mIsLoading = true;
            mProgressBar.start();
        } else {
            mIsLoading = false;
            mProgressBar.stop();
        }
    }

    private void loadingTimer(long time) {

        // Posts on a new Handler, not mMyHandler, so onDestroy does not remove it. After the delay
        // it ends loading and shows a toast only if onPrepared has not already cleared mIsLoading.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mIsLoading) {
                    setLoadingState(false);
                    Constants.showToast(getActivity(), "Loading Timeout, Please Try Again");
                }
            }
        }, time);
    }

    /**
     * Writes the whole cached collection as the user's "music" property and saves the user
     * asynchronously; both outcomes are reported only as a toast.
     */
    private void updateCollection() {
        BackendlessUser user = ObjectHolder.getInstance().getUser();
        if (mUpdatedCollection && user != null) {
            user.setProperty("music", ObjectHolder.getInstance().getUserMusicCollection());
            Backendless.UserService.update(user, new AsyncCallback<BackendlessUser>() {
                public void handleResponse(BackendlessUser user) {
                    Constants.showToast(getActivity(), "Update Successful");
                }

                public void handleFault(BackendlessFault fault) {
                    Constants.showToast(getActivity(), fault.getMessage());
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Stops the seek bar updater before the player is released and set to null.
        mMyHandler.removeCallbacksAndMessages(null);
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        updateCollection();
        super.onDestroy();
    }

}
