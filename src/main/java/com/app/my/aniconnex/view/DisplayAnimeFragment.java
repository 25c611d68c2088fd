/*
 * Shows the anime held in ObjectHolder and lets the user toggle two markers on it. The star adds
 * it to or removes it from the signed-in user's collection list, which lives in ObjectHolder. The
 * watch-list icon adds or removes a row in the local database through DBHelper. Collection changes
 * are only made in memory, and updateCollection sends the whole list to the server on pause and on
 * destroy, but only if the collection has changed since the last send.
 */
package com.app.my.aniconnex.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Anime;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.utilities.DBHelper;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class DisplayAnimeFragment extends Fragment {
    private ImageView mStar, mWatchList;
    private DBHelper mDbHelper;
    private TextView mTitle, mYear, mGenre, mDescription, mEpisode;
    /**
     * mUpdatedCollection flips on every star tap, so it is true only after an odd number of taps.
     * Adding and then removing the same anime leaves it false, and nothing is uploaded.
     */
    private boolean mAddedToWatchList = false, mAddedToCollection = false, mUpdatedCollection = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.display_anime_fragment, container, false);
        // One helper serves the fragment, also when its view is built again; onDestroy closes it.
        if (mDbHelper == null) {
            mDbHelper = new DBHelper(getActivity());
        }
        mStar = (ImageView) rootView.findViewById(R.id.movie_collection);
        // The star only works for a signed-in user; without one, its parent view is hidden.
        if (ObjectHolder.getInstance().getUser() != null) {
            mStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mAddedToCollection) {
                        mStar.setImageResource(R.drawable.star2);
                        ObjectHolder.getInstance().getUserCollection().add(ObjectHolder.getInstance().getAnime());
                    } else {
                        mStar.setImageResource(R.drawable.star);
                        // Entries are matched by name, not by object, so an entry loaded from the
                        // server with the same name is removed. The break after the removal
                        // matters, because a for-each that goes on after changing its list throws
                        // ConcurrentModificationException.
                        try {
                            for (Anime c : ObjectHolder.getInstance().getUserCollection()) {
                                if (c.getName().equals(ObjectHolder.getInstance().getAnime().getName())) {
                                    ObjectHolder.getInstance().getUserCollection().remove(c);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Constants.showToast(getActivity(), "Please try again");
                            mStar.setImageResource(R.drawable.star2);
                            // Both flags are flipped ahead of time so the flips after this block
                            // undo them. If mAddedToCollection was true, it becomes false here and
                            // true again below, and the star stays filled.
                            mAddedToCollection = !mAddedToCollection;
                            mUpdatedCollection = !mUpdatedCollection;
                        }
                    }
                    mAddedToCollection = !mAddedToCollection;
                    mUpdatedCollection = mUpdatedCollection ? false : true;
                }
            });
            // The star starts filled when any entry in the collection has the same name as the
            // current anime.
            for (Anime c : ObjectHolder.getInstance().getUserCollection()) {
                if (c.getName().equals(ObjectHolder.getInstance().getAnime().getName())) {
                    mStar.setImageResource(R.drawable.star2);
                    mAddedToCollection = true;
                    break;
                }
            }
        } else {
            ((View) mStar.getParent()).setVisibility(View.GONE);
        }
        mWatchList = (ImageView) rootView.findViewById(R.id.movie_watch_list);
        try {
            // The watch-list state comes from the local database by object id; if the lookup
            // throws, the icon keeps its layout default and the flag keeps its earlier value.
            if (mDbHelper.findWatchListById(ObjectHolder.getInstance().getAnime().getObjectId())) {
                mWatchList.setImageResource(R.drawable.watchlist2);
                mAddedToWatchList = true;
            } else {
                mWatchList.setImageResource(R.drawable.watchlist);
                mAddedToWatchList = false;
            }
        } catch (Exception e) {
            Constants.showToast(getActivity(), "Failed to connect to the database");
        }
        mWatchList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mAddedToWatchList) {
                        mDbHelper.deleteWatchList(ObjectHolder.getInstance().getAnime().getObjectId());
                        mWatchList.setImageResource(R.drawable.watchlist);
                        Constants.showToast(getActivity(), ObjectHolder.getInstance().getAnime().getName() + " have been removed from your watch list");
                    } else {
                        Anime anime = ObjectHolder.getInstance().getAnime();
                        mDbHelper.insertWatchList(anime.getObjectId(), anime.getName(), anime.getYear(), anime.getPosterUrl(), anime.getGenre());
                        mWatchList.setImageResource(R.drawable.watchlist2);
                        Constants.showToast(getActivity(), anime.getName() + " have been added to your watch list");
                    }
                    // The flag only flips if the database call did not throw, because an exception
                    // skips straight to the catch.
                    mAddedToWatchList = !mAddedToWatchList;
                } catch (Exception e) {
                    Constants.showToast(getActivity(), "Failed to connect to the database");
                }
            }
        });
        mEpisode = (TextView) rootView.findViewById(R.id.anime_episode_text);
        mTitle = (TextView) rootView.findViewById(R.id.movie_title);
        mYear = (TextView) rootView.findViewById(R.id.movie_year);
        mGenre = (TextView) rootView.findViewById(R.id.movie_genre);
        mDescription = (TextView) rootView.findViewById(R.id.movie_description);
        mEpisode.setText(ObjectHolder.getInstance().getAnime().getEpisode());
        mTitle.setText(ObjectHolder.getInstance().getAnime().getName());
        mYear.setText("" + ObjectHolder.getInstance().getAnime().getYear());
        mGenre.setText(ObjectHolder.getInstance().getAnime().getGenre());
        // The description "N/A" is replaced with a sentence saying no synopsis is available.
        if (ObjectHolder.getInstance().getAnime().getDescription().equals("N/A")) {
            mDescription.setText("Synopsis for " + ObjectHolder.getInstance().getAnime().getName() + " is not available at the moment.");
        } else {
            mDescription.setText(ObjectHolder.getInstance().getAnime().getDescription());
        }
        mDescription.setMovementMethod(new ScrollingMovementMethod());
        ImageView poster = (ImageView) rootView.findViewById(R.id.movie_poster_image);
        UrlImageViewHelper.setUrlDrawable(poster, ObjectHolder.getInstance().getAnime().getPosterUrl());
        poster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), ViewImageActivity.class);
                // A tap on the poster opens it full-size, passing the same poster URL under
                // IMAGE_URL_KEY.
                i.putExtra(Constants.IMAGE_URL_KEY, ObjectHolder.getInstance().getAnime().getPosterUrl());
                startActivity(i);
            }
        });
        return rootView;
    }

    public void openUrl(String url){
        // The URL is handed to any app that handles ACTION_VIEW for it.
        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( url ) );
        startActivity( browse );
    }

    @Override
    public void onPause() {
        super.onPause();
        updateCollection();
        // The flag is cleared after the upload, so onDestroy does not send the same list again
        // unless the star changed in between.
        mUpdatedCollection = false;
    }

    @Override
    public void onDestroy() {
        updateCollection();
        // The database is closed only after the last collection upload has been started, since
        // this helper is shared by the whole fragment.
        mDbHelper.closeDB();
        super.onDestroy();
    }

    private void updateCollection(){
        BackendlessUser user = ObjectHolder.getInstance().getUser();
        if (mUpdatedCollection && user != null) {
            // The user's anime property is replaced with the entire in-memory list, not just the
            // entry that changed.
            user.setProperty("anime", ObjectHolder.getInstance().getUserCollection());
            Backendless.UserService.update(user, new AsyncCallback<BackendlessUser>() {
                @Override
                public void handleResponse(BackendlessUser response) {
                    Constants.showToast(getActivity(), "Update Successful");
                }

                @Override
                public void handleFault(BackendlessFault fault) {
                    Constants.showToast(getActivity(), fault.getMessage());
                }
            });
        }
    }
}
