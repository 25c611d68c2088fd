package com.app.my.aniconnex.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Anime;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.victor.loading.rotate.RotateLoading;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment to display weekly anime release information<br>
 * Anime is check to determine if it created for display on the timetable and/or currently<br>
 * airing, if so the anime schedule information is checked and the anime is grouped by the day<br>
 * of the week.
 */
public class TimeTableFragment extends Fragment {

    /**
     * One list per weekday, filled from Anime.getDay() where 1 is Monday and 7 is Sunday.
     */
    private ArrayList<Anime> mMonday;
    private ArrayList<Anime> mTuesday;
    private ArrayList<Anime> mWednesday;
    private ArrayList<Anime> mThursday;
    private ArrayList<Anime> mFriday;
    private ArrayList<Anime> mSaturday;
    private ArrayList<Anime> mSunday;
    /**
     * Poster size in raw pixels, passed straight to LayoutParams.
     */
    private static final int IMAGE_HEIGHT = 385;
    private static final int IMAGE_WIDTH = 280;


    private ArrayList<ArrayList<Anime>> mWeek;
    private ArrayList<LinearLayout> mRow;
    private ArrayList<TextView> mDayText;
    /**
     * Each instance keeps its own row. It is reset to 0 at the start of each load.
     */
    private int mCurrentRow = 0;
    private Calendar mCalendar;

    private RotateLoading mProgressBar;
    private ScrollView mScrollView;
    private String mWhereClause;
    /**
     * Ensures the visibility hint starts the query once per instance, even though it is raised on
     * every swipe to this page.
     */
    private boolean mFragmentLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Captured at creation, so "today" in sortArray is the creation day, not the day the
        // response arrives.
        mCalendar = Calendar.getInstance();
        mMonday = new ArrayList<Anime>();
        mTuesday = new ArrayList<Anime>();
        mWednesday = new ArrayList<Anime>();
        mThursday = new ArrayList<Anime>();
        mFriday = new ArrayList<Anime>();
        mSaturday = new ArrayList<Anime>();
        mSunday = new ArrayList<Anime>();
        mWeek = new ArrayList<ArrayList<Anime>>();
        mRow = new ArrayList<LinearLayout>();
        mDayText = new ArrayList<TextView>();

        // Only anime flagged both for display and as currently airing are fetched.
        mWhereClause = "display = True AND current = True";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.timetable_fragment, container, false);

        initUi(rootView);
        // A view built again after a load shows the week again.
        if (!mWeek.isEmpty()) {
            getWeeklyAnime();
        }

        return rootView;
    }

    /**
     * Loading waits until the page is first shown, so a page never shown in the pager sends no
     * query.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisibleToUser &&
                !mFragmentLoaded){
            mFragmentLoaded = true;
            getWeeklyAnime();
         }
    }

    /**
     * Row i and label i pair up by index. After sortArray, mWeek entry i is drawn into row i.
     */
    public void initUi(View rootView){
        mRow.clear();
        mDayText.clear();
        mProgressBar = (RotateLoading)rootView.findViewById(R.id.timetable_progress_bar);
        mProgressBar.start();

        mScrollView = (ScrollView)rootView.findViewById(R.id.timetable_container);
        mScrollView.setVisibility(View.GONE);

        mRow.add((LinearLayout) rootView.findViewById(R.id.row_one));
        mRow.add((LinearLayout)rootView.findViewById(R.id.row_two));
        mRow.add((LinearLayout)rootView.findViewById(R.id.row_three));
        mRow.add((LinearLayout)rootView.findViewById(R.id.row_four));
        mRow.add((LinearLayout)rootView.findViewById(R.id.row_five));
        mRow.add((LinearLayout)rootView.findViewById(R.id.row_six));
        mRow.add((LinearLayout)rootView.findViewById(R.id.row_seven));

        mDayText.add((TextView)rootView.findViewById(R.id.day_one));
        mDayText.add((TextView)rootView.findViewById(R.id.day_two));
        mDayText.add((TextView)rootView.findViewById(R.id.day_three));
        mDayText.add((TextView)rootView.findViewById(R.id.day_four));
        mDayText.add((TextView)rootView.findViewById(R.id.day_five));
        mDayText.add((TextView)rootView.findViewById(R.id.day_six));
        mDayText.add((TextView)rootView.findViewById(R.id.day_seven));
    }

    /**
     * Get the currently airing anime
     */
    private void getWeeklyAnime(){

        mCurrentRow = 0;
        // A new load starts from empty days.
        for (ArrayList<Anime> animeArrayList : mWeek) {
            animeArrayList.clear();
        }
        mWeek.clear();
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(IMAGE_WIDTH, IMAGE_HEIGHT);

        // Asks for up to 100 anime from offset 0, ordered by name. Only this first page is read
        // below, so anime past 100 are not shown.
        BackendlessDataQuery backendlessDataQuery = Constants.setUpQueryWithOffset(100, 0, "name", mWhereClause);

        Backendless.Persistence.of(Anime.class).find(backendlessDataQuery, new AsyncCallback<BackendlessCollection<Anime>>() {
            @Override
            public void handleResponse(BackendlessCollection<Anime> animeBackendlessCollection) {
                Iterator<Anime> currentIterator = animeBackendlessCollection.getCurrentPage().iterator();

                while(currentIterator.hasNext()){
                    final Anime anime = currentIterator.next();

                    // A day value outside 1 to 7 drops the anime from the table.
                    switch(anime.getDay()){
                        case 1:
                            mMonday.add(anime);
                            break;

                        case 2:
                            mTuesday.add(anime);
                            break;

                        case 3:
                            mWednesday.add(anime);
                            break;

                        case 4:
                            mThursday.add(anime);
                            break;

                        case 5:
                            mFriday.add(anime);
                            break;

                        case 6:
                            mSaturday.add(anime);
                            break;

                        case 7:
                            mSunday.add(anime);
                            break;
                    }
                }

                //add each day to an array
                mWeek.add(mSunday);
                // Sunday was added first to match Calendar.DAY_OF_WEEK numbering, which sortArray
                // indexes as day - 1. getWeeklyAnime empties mWeek before each load.
                mWeek.add(mMonday);
                mWeek.add(mTuesday);
                mWeek.add(mWednesday);
                mWeek.add(mThursday);
                mWeek.add(mFriday);
                mWeek.add(mSaturday);

                //make sure the day names are sorted properly
                sortArray();

                // If the fragment has no activity by the time the response arrives, creating the
                // views fails here. The error is logged and the spinner is still stopped.
                try{
                    for(final ArrayList<Anime> animeArrayList : mWeek){
                        Iterator<Anime> iterator = animeArrayList.iterator();

                        while(iterator.hasNext()){
                            final Anime anime = iterator.next();

                            final ImageView myImage = new ImageView(getActivity());
                            UrlImageViewHelper.setUrlDrawable(myImage, anime.getPosterUrl());
                            myImage.setLayoutParams(layoutParams);
                            myImage.setScaleType(ImageView.ScaleType.FIT_XY);
                            myImage.setBackgroundResource(R.drawable.white_image_border_for_timetable);

                            myImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Stores the anime and comment id in shared state and builds
                                    // the three-tab list that TabActivity reads in its onCreate.
                                    ObjectHolder.getInstance().setAnime(anime);
                                    Constants.mPostCommentId = anime.getObjectId();

                                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<SetupFragmentData>();
                                    setupFragmentDataList.add(new SetupFragmentData("Information", Constants.DISPLAY_ANIME_FRAGMENT_NAME, "", ""));
                                    setupFragmentDataList.add(new SetupFragmentData("Episode", Constants.EPISODE_LIST_FRAGMENT_NAME, "", ""));
                                    setupFragmentDataList.add(new SetupFragmentData("Comment", Constants.COMMENT_FRAGMENT_NAME, "", ""));

                                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);

                                    // "AppTitle" is the extra key TabActivity reads for its title.
                                    startActivity(new Intent(getActivity(), TabActivity.class).putExtra(Constants.Tab_TITLE_KEY, anime.getName()));
                                }
                            });

                            mRow.get(mCurrentRow).addView(myImage);
                        }

                        // Advances after every day, including empty ones, so each row always
                        // matches its label.
                        mCurrentRow++;
                    }
                } catch(NullPointerException e){
                    Log.e("ERROR", "NullPointerException");
                }

                mProgressBar.stop();
                mScrollView.setVisibility(View.VISIBLE);
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressBar.stop();
                mScrollView.setVisibility(View.VISIBLE);

                // A host-resolution failure is reworded as a connection hint. A null message shows
                // no toast.
                String error = fault.getMessage();
                if(error != null){
                    if(error.toLowerCase().contains(Constants.NO_INTERNET)){
                        error = Constants.NO_INTERNET_MESSAGE;
                    }

                    Constants.showToast(getActivity(), error);
                }
            }
        });
    }

    /**
     * Check what day of the week it is so the table will display anime for the day<br>
     * starting with the present day and looping until there is a week of days
     */
    private void sortArray(){

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. On Wednesday, day is 4, so the
        // first loop takes indices 3 to 6 (Wednesday to Saturday) and the second takes 0 to 2
        // (Sunday to Tuesday).
        final int day = mCalendar.get(Calendar.DAY_OF_WEEK);
        final ArrayList<ArrayList<Anime>> sorted = new ArrayList<ArrayList<Anime>>();
        final ArrayList<String> sortedDay = new ArrayList<String>();
        final ArrayList<Integer> sortedBackgroundColour = new ArrayList<Integer>();
        // Names and colours use the same Sunday-first order as mWeek, and all three are indexed
        // alike.
        final String[] days = {"Sunday 日曜日",
                "Monday 月曜日",
                "Tuesday 火曜日",
                "Wednesday 水曜日",
                "Thursday 木曜日",
                "Friday 金曜日",
                "Saturday 土曜日",};
        final int[] colours = {R.color.sunday,
                R.color.monday,
                R.color.tuesday,
                R.color.wednesday,
                R.color.thursday,
                R.color.friday,
                R.color.saturday,};

        //get it from todays date part to the end of the past array
        for ( int i = (day-1); i < mWeek.size(); i++){
            // mWeek must hold exactly seven entries here, or days and colours go out of bounds.
            sorted.add(mWeek.get(i));
            sortedDay.add(days[i]);
            sortedBackgroundColour.add(colours[i]);
        }

        //get the rest of the past array days till it compleate the 7 day week array
        for (int i = 0; i < (day-1); i++){
            sorted.add(mWeek.get(i));
            sortedDay.add(days[i]);
            sortedBackgroundColour.add(colours[i]);
        }

        //add the names of the day to the cooresponding array
        for ( int i = 0; i < sortedDay.size(); i++){
            // The size is in scaled pixels.
            mDayText.get(i).setTextSize(20);
            mDayText.get(i).setText(sortedDay.get(i));
            mDayText.get(i).setBackgroundResource(sortedBackgroundColour.get(i));
        }

        //set the array
        mWeek = sorted;
    }
}
