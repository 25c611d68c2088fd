/*
 * Holds app-wide constants and static helpers used by the screens: preference keys, bundle keys,
 * fragment names, user-facing messages and Backendless query builders. The fragment-name strings
 * feed getFragmentByName, which turns a name plus filter settings into a new fragment with its
 * arguments attached under WHERE_CLAUSE_KEY, SORT_BY and the two page-flag keys. showToast and
 * showLongToast rewrite network and server error text into friendlier messages before showing
 * them. The two setUpQuery helpers build a BackendlessDataQuery from an optional sort and where
 * clause, one with paging and one without. mPostCommentId is the only mutable field here, so it is
 * process-wide state any caller can overwrite.
 */
package com.app.my.aniconnex;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.app.my.aniconnex.view.AnimeListFragment;
import com.app.my.aniconnex.view.AnimeWatchListFragment;
import com.app.my.aniconnex.view.BlackListFragment;
import com.app.my.aniconnex.view.CommentFragment;
import com.app.my.aniconnex.view.DisclaimerFragment;
import com.app.my.aniconnex.view.DisplayAnimeFragment;
import com.app.my.aniconnex.view.DisplayEpisodeFragment;
import com.app.my.aniconnex.view.DisplayMusicFragment;
import com.app.my.aniconnex.view.DisplayUserFragment;
import com.app.my.aniconnex.view.EpisodeListFragment;
import com.app.my.aniconnex.view.FeedbackFragment;
import com.app.my.aniconnex.view.ForumListFragment;
import com.app.my.aniconnex.view.ForumMenuFragment;
import com.app.my.aniconnex.view.FriendListFragment;
import com.app.my.aniconnex.view.MailListFragment;
import com.app.my.aniconnex.view.MusicListFragment;
import com.app.my.aniconnex.view.MyAccountFragment;
import com.app.my.aniconnex.view.ReportFragment;
import com.app.my.aniconnex.view.SearchFragment;
import com.app.my.aniconnex.view.SentMailListFragment;
import com.app.my.aniconnex.view.TimeTableFragment;
import com.app.my.aniconnex.view.UserListFragment;
import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.persistence.QueryOptions;

public class Constants {
    public static final String APP_NAME = "Aniconnex";
    public static final String APP_VERSION = "v1";
    public static final String BACKENDLESS_APPLICATION_ID = "YOUR_BACKENDLESS_APPLICATION_ID";
    public static final String BACKENDLESS_SECRET_KEY = "YOUR_BACKENDLESS_SECRET_KEY";

    public static final String SHARE_PREF_FILE_NAME = "com.aniconnex";
    public static final String SHARE_PREF_USERNAME_KEY = "app_username";

    public static final String SHARE_PREF_PASSWORD_KEY = "app_password";
    public static final String SHARE_PREF_ANIME_ID_KEY = "app_anime_id";
    public static final String SHARE_PREF_ANIME_NAME_KEY = "app_anime_name";
    /**
     * Shown in place of any message that contains NO_INTERNET, ignoring case.
     */
    public static final String NO_INTERNET_MESSAGE = "Please check your internet connection";
    /**
     * Stored in lower case because both toast helpers lower-case the incoming message before this
     * substring test.
     */
    public static final String NO_INTERNET = "unable to resolve host";
    public static final String  DEFAULT_PROFILE_IMAGE_URL = "http://images.example/img/default.jpg";

    public static final String TAB_NAME_KEY = "tabName";
    public static final String Tab_TITLE_KEY = "AppTitle";
    /**
     * Static and not final, so a value set here stays visible to every screen until something
     * replaces it.
     */
    public static String mPostCommentId;
    public static final String TAB_FRAGMENT_KEY = "tabFragment";

    public static final String ANIME_LIST_FRAGMENT_NAME = "AnimeListFragment";
    public static final String SEARCH_FRAGMENT_NAME = "SearchFragment";
    public static final String TIME_TABLE_FRAGMENT_NAME = "TimeTableFragment";
    public static final String COMMENT_FRAGMENT_NAME = "CommentFragment";
    public static final String MAIL_LIST_FRAGMENT_NAME = "MailListFragment";
    public static final String SENT_MAIL_LIST_FRAGMENT_NAME = "SentMailListFragment";
    public static final String EPISODE_LIST_FRAGMENT_NAME = "EpisodeListFragment";
    public static final String MUSIC_LIST_FRAGMENT_NAME = "MusicListFragment";
    public static final String FORUM_LIST_FRAGMENT_NAME = "ForumListFragment";
    public static final String USER_LIST_FRAGMENT_NAME = "UserListFragment";
    public static final String FEEDBACK_FRAGMENT_NAME = "FeedbackFragment";
    public static final String DISCLAIMER_FRAGMENT_NAME = "DisclaimerFragment";
    public static final String ANIME_WATCH_LIST_FRAGMENT_NAME = "AnimeWatchListFragment";
    public static final String MY_ACCOUNT_FRAGMENT_NAME = "MyAccountFragment";
    public static final String FRIEND_LIST_FRAGMENT_NAME = "FriendListFragment";
    public static final String BLACK_LIST_FRAGMENT_NAME = "BlackListFragment";
    public static final String FORUM_MENU_FRAGMENT_NAME = "ForumMenuFragment";
    public static final String DISPLAY_ANIME_FRAGMENT_NAME = "DisplayAnimeFragment";
    public static final String DISPLAY_MUSIC_FRAGMENT_NAME = "DisplayMusicFragment";
    public static final String DISPLAY_EPISODE_FRAGMENT_NAME = "DisplayEpisodeFragment";
    public static final String DISPLAY_USER_FRAGMENT_NAME = "DisplayUserFragment";
    /**
     * getFragmentByName has no branch for this name, so passing it there yields a SearchFragment.
     */
    public static final String PLAY_ANIME_FRAGMENT_NAME = "PlayAnimeActivity";
    public static final String REPORT_FRAGMENT_NAME = "ReportFragment";


    public static final String WHERE_CLAUSE_KEY = "whereClause";
    public static final String SORT_BY = "sortBy";
    public static final String IS_COLLECTION_PAGE_KEY = "isCollectionPage";
    public static final String IS_THREAD_COMMENT_PAGE_KEY = "isThreadCommentPage";
    public static final String IS_USER_COLLECTION_PAGE_KEY = "isUserCollectionPage";

    public static final String IMAGE_URL_KEY = "imageUrl";
    public static final String LOGOUT_KEY = "logout";


    /**
     * Matching is case-insensitive, and the no-internet check runs first, so text containing both
     * phrases shows NO_INTERNET_MESSAGE. For example, "Unable to resolve host ..." lower-cases to
     * a string containing NO_INTERNET and shows "Please check your internet connection"; any other
     * text is shown unchanged.
     */
    public static void showToast(Context context, String message){
        try{
            String displayMessage = message;

            if (message.toLowerCase().contains(NO_INTERNET)){
                displayMessage = NO_INTERNET_MESSAGE;
            }else if (message.toLowerCase().contains("backendless")){
                displayMessage = "Server is currently busy, Please try again later";
            }
            Toast.makeText(context, displayMessage, Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            Log.v("Unexpected Error", "Unexpected Error");
        }
    }

    /**
     * Same message rewriting and error swallowing as showToast, but the toast uses
     * Toast.LENGTH_LONG.
     */
    public static void showLongToast(Context context, String message){
        try {
            String displayMessage = message;

            if (message.toLowerCase().contains(NO_INTERNET)){
                displayMessage = NO_INTERNET_MESSAGE;
            }else if (message.toLowerCase().contains("backendless")){
                displayMessage = "Server is currently busy, Please try again later";
            }
            Toast.makeText(context, displayMessage, Toast.LENGTH_LONG).show();
        }catch (Exception e){
            Log.v("Unexpected Error", "Unexpected Error");
        }
    }


    /**
     * A null fragmentName throws NullPointerException at the first equals, and a null whereClause
     * throws at the emptiness check. sortBy is dereferenced whenever both flags are false, so
     * callers should pass empty strings rather than null.
     */
    public static Fragment getFragmentByName(String fragmentName, String whereClause, String sortBy,
                                             boolean isCollectionPage, boolean isUserCollectionPage){
        Bundle bundle = new Bundle();
        Fragment fragment;

        if (fragmentName.equals(ANIME_LIST_FRAGMENT_NAME)){
            fragment = new AnimeListFragment();
        }else if (fragmentName.equals(TIME_TABLE_FRAGMENT_NAME)){
            fragment = new TimeTableFragment();
        }else if (fragmentName.equals(DISPLAY_ANIME_FRAGMENT_NAME)){
            fragment = new DisplayAnimeFragment();
        }else if (fragmentName.equals(COMMENT_FRAGMENT_NAME)){
            fragment = new CommentFragment();
        }else if (fragmentName.equals(MAIL_LIST_FRAGMENT_NAME)){
            fragment = new MailListFragment();
        }else if (fragmentName.equals(SENT_MAIL_LIST_FRAGMENT_NAME)){
            fragment = new SentMailListFragment();
        }else if (fragmentName.equals(EPISODE_LIST_FRAGMENT_NAME)){
            fragment = new EpisodeListFragment();
        }else if (fragmentName.equals(DISPLAY_EPISODE_FRAGMENT_NAME)){
            fragment = new DisplayEpisodeFragment();
        }else if (fragmentName.equals(MUSIC_LIST_FRAGMENT_NAME)){
            fragment = new MusicListFragment();
        }else if (fragmentName.equals(DISPLAY_MUSIC_FRAGMENT_NAME)){
            fragment = new DisplayMusicFragment();
        }else if (fragmentName.equals(FORUM_LIST_FRAGMENT_NAME)){
            fragment = new ForumListFragment();
        }else if (fragmentName.equals(SEARCH_FRAGMENT_NAME)){
            fragment = new SearchFragment();
        }else if (fragmentName.equals(USER_LIST_FRAGMENT_NAME)){
            fragment = new UserListFragment();
        }else if (fragmentName.equals(DISPLAY_USER_FRAGMENT_NAME)){
            fragment = new DisplayUserFragment();
        }else if (fragmentName.equals(FEEDBACK_FRAGMENT_NAME)){
            fragment = new FeedbackFragment();
        }else if (fragmentName.equals(REPORT_FRAGMENT_NAME)){
            fragment = new ReportFragment();
        }else if (fragmentName.equals(DISCLAIMER_FRAGMENT_NAME)){
            fragment = new DisclaimerFragment();
        }else if (fragmentName.equals(ANIME_WATCH_LIST_FRAGMENT_NAME)){
            fragment = new AnimeWatchListFragment();
        }else if (fragmentName.equals(MY_ACCOUNT_FRAGMENT_NAME)){
            fragment = new MyAccountFragment();
        }else if (fragmentName.equals(FRIEND_LIST_FRAGMENT_NAME)){
            fragment =new FriendListFragment();
        }else if (fragmentName.equals(BLACK_LIST_FRAGMENT_NAME)){
            fragment =new BlackListFragment();
        }else if (fragmentName.equals(FORUM_MENU_FRAGMENT_NAME)){
            fragment = new ForumMenuFragment();
        }else {
            fragment = new SearchFragment();
        }

        // At most one of these three entries is stored, with isCollectionPage taking priority,
        // then isUserCollectionPage, then sortBy. A collection page therefore drops any sortBy
        // passed with it.
        if (isCollectionPage){
            bundle.putBoolean(IS_COLLECTION_PAGE_KEY, true);
        }else if (isUserCollectionPage) {
            bundle.putBoolean(IS_USER_COLLECTION_PAGE_KEY, true);
        }else if (!sortBy.isEmpty()){
            bundle.putString(SORT_BY, sortBy);
        }

        // Arguments are attached only if some filter or flag is present, so a call with two empty
        // strings and both flags false returns a fragment with no arguments at all. When they are
        // attached, WHERE_CLAUSE_KEY is always set, even to "". For example, ("AnimeListFragment",
        // "", "created desc", false, false) stores SORT_BY "created desc" and WHERE_CLAUSE_KEY "".
        if (!whereClause.isEmpty() || !sortBy.isEmpty() || isCollectionPage || isUserCollectionPage){
            bundle.putString(WHERE_CLAUSE_KEY, whereClause);
            fragment.setArguments(bundle);

        }
        return fragment;
    }


    /**
     * pageSize and offset go straight into QueryOptions for paging. A null sort or whereClause
     * simply leaves that part of the query unset.
     */
    public static BackendlessDataQuery setUpQueryWithOffset(int pageSize, int offset, String sort, String whereClause){
        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        QueryOptions queryOptions = new QueryOptions(pageSize, offset);

        if (sort != null){
            queryOptions.addSortByOption(sort);
        }

        dataQuery.setQueryOptions(queryOptions);

        if (whereClause != null){
            dataQuery.setWhereClause(whereClause);
        }

        return dataQuery;
    }


    /**
     * Same as setUpQueryWithOffset, but built with the no-argument QueryOptions, so this code sets
     * no page size or offset.
     */
    public static BackendlessDataQuery setUpQuery(String sort, String whereClause){
        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        QueryOptions queryOptions = new QueryOptions();

        if (sort != null){
            queryOptions.addSortByOption(sort);
        }

        dataQuery.setQueryOptions(queryOptions);

        if (whereClause != null){
            dataQuery.setWhereClause(whereClause);
        }

        return dataQuery;
    }

}
