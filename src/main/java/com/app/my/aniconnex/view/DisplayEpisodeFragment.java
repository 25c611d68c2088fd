/*
 * Builds the screen listing every source for the episode held in ObjectHolder, with one coloured
 * button per source in four groups: English subtitle, English dub, Chinese subtitle and raw. Each
 * group's comma-separated source names are matched by index to its comma-separated links. A tap
 * stores the chosen link in ObjectHolder, records the anime in the recent table and the episode in
 * the episode table, then opens WebPageActivity. An interstitial ad is loaded in onCreate and
 * shown in onDestroy, and only while the shared ObjectHolder load-ads flag is set; closing the ad
 * clears that flag.
 */
package com.app.my.aniconnex.view;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Anime;
import com.app.my.aniconnex.model.Episode;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.utilities.AlertDialog;
import com.app.my.aniconnex.utilities.DBHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DisplayEpisodeFragment extends Fragment {
    private static final int COLOUR = R.color.white;
    private static final int FONT_SIZE = 20;
    /**
     * Cap on recent rows, checked only after an insert: 31 rows triggers deleteRecent, and 30 does
     * not.
     */
    private static final int TOTAL_HISTORY_ALLOWED = 30;
    private InterstitialAd mInterstitialAd;
    /**
     * These lists are static, so every instance of the fragment shares them. Each onCreateView
     * overwrites them, and click handlers read them when the button is tapped, not when it is
     * built.
     */
    private static List<String> mEnglishSubtitleFromList;
    private static List<String> mChineseSubtitleFromList;
    private static List<String> mEnglishDubFromList;
    private static List<String> mEnglishSubtitleLinkList;
    private static List<String> mChineseSubtitleLinkList;
    private static List<String> mEnglishDubLinkList;
    private static List<String> mRawFromList;
    private static List<String> mRawLinkList;
    private DBHelper mDbHelper;

    public DisplayEpisodeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        final ConnectivityManager connectivityManager = (ConnectivityManager)getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // This only warns. Loading still goes ahead when the device is not on wifi, or has none.
        if(wifi == null || !wifi.isConnected()) {
            AlertDialog.showWarningDialog(getActivity(), "Wifi not connected warning",
                    "You are not connecting to your wifi at the moment");
        }

        // Closing the ad sets ObjectHolder's flag to false. Later instances then neither load nor
        // show an ad, because both this check and onDestroy test that flag.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                ObjectHolder.getInstance().setLoadAds(false);
            }
        });
        if(!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded() && ObjectHolder.getInstance().isLoadAds()){
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.display_episode_fragment, container, false);
        Button button;
        // One helper serves the fragment, also when its view is built again; onDestroy closes it.
        if (mDbHelper == null) {
            mDbHelper = new DBHelper(getActivity());
        }
        //Dynamically create buttons
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // One params object serves every button. The 15-pixel top margin spaces the stacked
        // buttons in each group.
        params.setMargins(0, 15,0, 0);

        // The episode must already be in ObjectHolder before this view is built; its fields are
        // read here without a null check.
        final Episode episode = ObjectHolder.getInstance().getEpisode();
        //English Subtitle
        mEnglishSubtitleFromList = Arrays.asList(episode.getEnglishSubtitleFrom().split(","));
        mEnglishSubtitleLinkList = Arrays.asList(episode.getEnglishSubtitleLink().split(","));
        if(mEnglishSubtitleFromList.get(0).equalsIgnoreCase("null")) {
            mEnglishSubtitleFromList = new ArrayList<>();
        }
        //English Dub
        mEnglishDubFromList = Arrays.asList(episode.getEnglishDubFrom().split(","));
        mEnglishDubLinkList = Arrays.asList(episode.getEnglishDubLink().split(","));
        if(mEnglishDubFromList.get(0).equalsIgnoreCase("null")) {
            mEnglishDubFromList = new ArrayList<>();
        }
        //Chinese Subtitle
        mChineseSubtitleFromList = Arrays.asList(episode.getChineseSubtitleFrom().split(","));
        mChineseSubtitleLinkList = Arrays.asList(episode.getChineseSubtitleLink().split(","));
        if(mChineseSubtitleFromList.get(0).equalsIgnoreCase("null")) {
            mChineseSubtitleFromList = new ArrayList<>();
        }
        //Raw
        mRawFromList = Arrays.asList(episode.getRawFrom().split(","));
        mRawLinkList = Arrays.asList(episode.getRawLink().split(","));
        if(mRawFromList.get(0).equalsIgnoreCase("null")) {
            mRawFromList = new ArrayList<>();
        }
        //English Subtitle display
        final LinearLayout englishSubtitleLayout = (LinearLayout)rootView
                .findViewById(R.id.episode_english_subtitle_container);
        if(mEnglishSubtitleFromList.size() == 0){
            englishSubtitleLayout.setVisibility(View.GONE);
        }else {
            // Each button keeps its index under R.id.position. The listener then uses it to pick
            // the link at the same index: with names "A,B" and links "x,y", tapping B (tag 1)
            // plays "y".
            for(int i = 0;i < mEnglishSubtitleFromList.size();i++) {
                button = new Button(getActivity());
                button.setLayoutParams(params);
                button.setText(mEnglishSubtitleFromList.get(i));
                button.setBackgroundResource(R.drawable.button_blue);
                button.setTextSize(FONT_SIZE);
                // COLOUR is a colour resource id, so it is resolved to a colour value here.
                // FONT_SIZE is read by setTextSize as scaled pixels.
                button.setTextColor(getResources().getColor(COLOUR));
                button.setTag(R.id.position, i);

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        playAnime(mEnglishSubtitleLinkList.get((int)v.getTag(R.id.position)));
                    }
                });
                englishSubtitleLayout.addView(button);
            }
        }

        //English Dub display
        final LinearLayout englishDubLayout = (LinearLayout)rootView
                .findViewById(R.id.episode_english_dub_container);
        // Same construction as the English subtitle group, but purple buttons backed by the dub
        // link list.
        if(mEnglishDubFromList.size() == 0){
            englishDubLayout.setVisibility(View.GONE);
        }else{
            for(int i = 0;i<mEnglishDubFromList.size();i++){
                button = new Button(getActivity());
                button.setLayoutParams(params);
                button.setText(mEnglishDubFromList.get(i));
                button.setBackgroundResource(R.drawable.button_purple);
                button.setTextSize(FONT_SIZE);
                button.setTextColor(getResources().getColor(COLOUR));
                button.setTag(R.id.position, i);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAnime(mEnglishDubLinkList.get((int)v.getTag(R.id.position)));
                    }
                });
                englishDubLayout.addView(button);
            }
        }

        //Chinese Subtitle display
        final LinearLayout chineseSubtitleLayout = (LinearLayout)rootView
                .findViewById(R.id.episode_chinese_subtitle_container);
        // Same construction with red buttons and the Chinese subtitle links.
        if(mChineseSubtitleFromList.size() == 0){
            chineseSubtitleLayout.setVisibility(View.GONE);
        }else{
            for(int i = 0;i<mChineseSubtitleFromList.size();i++){
                button = new Button(getActivity());
                button.setLayoutParams(params);
                button.setText(mChineseSubtitleFromList.get(i));
                button.setBackgroundResource(R.drawable.button_red);
                button.setTextSize(FONT_SIZE);
                button.setTextColor(getResources().getColor(COLOUR));
                button.setTag(R.id.position, i);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAnime(mChineseSubtitleLinkList.get((int)v.getTag(R.id.position)));
                    }
                });
                chineseSubtitleLayout.addView(button);
            }
        }

        //Raw display
        final LinearLayout rawLayout = (LinearLayout)rootView
                .findViewById(R.id.episode_raw_subtitle_container);
        // Same construction with green buttons and the raw links.
        if(mRawFromList.size() == 0){
            rawLayout.setVisibility(View.GONE);
        }else{
            for(int i = 0;i<mRawFromList.size();i++){
                button = new Button(getActivity());
                button.setLayoutParams(params);
                button.setText(mRawFromList.get(i));
                button.setBackgroundResource(R.drawable.button_green);
                button.setTextSize(FONT_SIZE);
                button.setTextColor(getResources().getColor(COLOUR));
                button.setTag(R.id.position, i);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAnime(mRawLinkList.get((int)v.getTag(R.id.position)));
                    }
                });
                rawLayout.addView(button);
            }
        }
        return rootView;
    }

    /**
     * Formats the current time with the default locale. The result is the timestamp written to the
     * recent table on insert and on update.
     */
    private String getDate(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Runs when any source button is tapped. Any exception from the database calls or from
     * starting the activity is caught, and a toast is shown instead.
     */
    private void playAnime(final String url){
        try{
            // The URL is set before the database writes, so it stays changed in ObjectHolder even
            // if a later step throws.
            ObjectHolder.getInstance().setURL(url);
            final Anime anime = ObjectHolder.getInstance().getAnime();
            final Episode episode = ObjectHolder.getInstance().getEpisode();
            //Always stores data so that recent list is updated
            if(mDbHelper.findRecentById(anime.getObjectId())){
                mDbHelper.updateRecent(anime.getObjectId(), getDate(),
                        ObjectHolder.getInstance().getEpisode().getEpisode());
            }else {
                mDbHelper.insertRecent(anime.getObjectId(), anime.getName(), anime.getYear(),
                        anime.getPosterUrl(), anime.getGenre(),
                        ObjectHolder.getInstance().getEpisode().getEpisode(), getDate());
                //will do general cleaning when size exceed 30 for recent table
                if (mDbHelper.numberOfRowsRecent() > TOTAL_HISTORY_ALLOWED) {
                    mDbHelper.deleteRecent();
                }
            }
            //Store in episode db if it does not consists the id
            if(!mDbHelper.findEpisodeById(episode.getObjectId())) {
                mDbHelper.insertEpisode(episode.getObjectId());
            }
            // WebPageActivity is started without extras, so it must read the link from
            // ObjectHolder.
            Intent intent = new Intent(getActivity(), WebPageActivity.class);
            startActivity(intent);
        }catch(Exception e){
            Constants.showToast(getActivity(), "This is a broken link, we will try fix it ASAP");
        }
    }

    @Override
    public void onResume(){
        // If the framework's onResume throws, finishAffinity closes this task's activities and
        // System.exit ends the process.
        try{
            super.onResume();
        }catch (Exception e){
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }
    }

    @Override
    public void onDestroy(){
        // The ad is shown only as the fragment is destroyed, and only if it finished loading and
        // the flag is still set.
        if(mInterstitialAd!= null && mInterstitialAd.isLoaded() && ObjectHolder.getInstance().isLoadAds()){
            mInterstitialAd.show();
        }
        // Closes the helper created in onCreateView. Any tap after this point would reach a closed
        // helper.
        mDbHelper.closeDB();
        super.onDestroy();
    }
}
