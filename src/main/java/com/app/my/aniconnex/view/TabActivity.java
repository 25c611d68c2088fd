/*
 * Shows a swipeable ViewPager whose pages and action bar tabs are both built from the list of
 * SetupFragmentData that onCreate reads from the ObjectHolder singleton. The adapter turns each
 * list entry into a fragment through Constants.getFragmentByName and uses the entry's title as the
 * tab text. Swiping selects the matching tab, and selecting a tab moves the pager. Other screens
 * overwrite the holder's list before starting an activity, as TimeTableFragment and this
 * activity's search item do, so onResume writes this activity's own list back. The options menu
 * shown depends on the titles in the list.
 */
package com.app.my.aniconnex.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity hosting fragments using a <code>ViewPager</code> with action bar tabs<br>
 * Controller determines what fragments to be display by setting up the List<br>
 * of {@link SetupFragmentData} and storing it on {@link ObjectHolder}
 */
public class TabActivity extends ActionBarActivity implements ActionBar.TabListener{

    /**
     * The list order fixes the page and tab order, and its size gives the page count. It is read
     * once in onCreate and is never changed here afterwards.
     */
    private List<SetupFragmentData> setupFragmentDataList;
    private static final int NEW_MAIL_RESULT = 100;

    /**
     * The adapter to provide fragments to populate
     * the view of each pagers sections.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} containing the fragments
     */
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Any exception during setup closes every activity in the task and ends the process.
        // Examples are a null list, which makes the adapter's size call throw, or a missing action
        // bar.
        try{
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_tab_view_pager);

            //get the list of fragment details from controller, if unavailable exit the app
            setupFragmentDataList = ObjectHolder.getInstance().getSetupFragmentDataList();

            final ActionBar actionBar = getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setDisplayHomeAsUpEnabled(true);

            //get the title for the activity
            Intent current = getIntent();
            // getExtras() returns null when the intent carries no extras, and the catch then falls
            // back to the app name. If extras exist but lack the key, getString returns null
            // without throwing, so the title is set to null.
            try{
                actionBar.setTitle(current.getExtras().getString(Constants.Tab_TITLE_KEY));
            } catch (NullPointerException e){
                actionBar.setTitle(Constants.APP_NAME);
            }

            //initialize adapter and set number an type of tabs
            mSectionsPagerAdapter = new SectionsPagerAdapter(
                    getSupportFragmentManager());

            //set off screen page limit and connect view pager and tabs
            mViewPager = (ViewPager)findViewById(R.id.tab_pager);
            // Three pages on each side of the current one stay alive, so a list of up to four
            // pages is never destroyed while swiping.
            mViewPager.setOffscreenPageLimit(3);
            mViewPager.setAdapter(mSectionsPagerAdapter);

            // Keeps the tab strip in step with swipes. The reverse direction is handled by
            // onTabSelected.
            ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener(){
                @Override
                public void onPageSelected(final int position) {

                    actionBar.setSelectedNavigationItem(position);
                }
            };
            mViewPager.setOnPageChangeListener(listener);

            //for each panel in the swipe view create a tab
            for ( int i = 0; i < mSectionsPagerAdapter.getCount(); i++ ) {
                // Tabs are added in index order, so a tab's position equals its page index, which
                // onTabSelected relies on.
                ActionBar.Tab tab = actionBar.newTab()
                        .setText(mSectionsPagerAdapter.getPageTitle(i))
                        .setTabListener(this);
                actionBar.addTab(tab);
            }
        } catch(Exception e){
            ActivityCompat.finishAffinity(TabActivity.this);
            System.exit(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores this screen's list to the shared holder. An activity started from here may have
        // replaced it, and a tab screen created later reads whatever list the holder has.
        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The first entry whose title matches decides the menu. For example, ["Inbox", "Sent"]
        // gives the mail menu, and ["Information", "Episode", "Comment"] matches nothing, so no
        // menu is inflated but true is still returned.
        for(SetupFragmentData setupFragmentData : setupFragmentDataList){
            if(setupFragmentData.getTitle().equals("Inbox") ){
                getMenuInflater().inflate(R.menu.menu_mail, menu);
                return true;
            }

            if(setupFragmentData.getTitle().equals("Recent") || setupFragmentData.getTitle().equals("Updated")){
                getMenuInflater().inflate(R.menu.menu_search, menu);
                return true;
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id){
            // The up arrow closes this screen in the same way as back.
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_mail_new:
                startActivity(new Intent(TabActivity.this, MailActivity.class));
                break;

            case R.id.menu_search_anime:
                // This local list overwrites the shared holder before SingleActivity starts. This
                // activity keeps its own list through the field it read in onCreate, and puts it
                // back in onResume for a recreated tab screen to read.
                List<SetupFragmentData> setupFragmentDataList = new ArrayList<SetupFragmentData>();
                setupFragmentDataList.add(new SetupFragmentData("Search", Constants.SEARCH_FRAGMENT_NAME, "", ""));
                ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);

                startActivity(new Intent(TabActivity.this, SingleActivity.class));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Moves the pager to the page with the same index as the tab.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    /**
     * Builds pages on demand from the outer activity's list. The activity must have set the list
     * before the adapter is attached.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            SetupFragmentData setupFragmentData = setupFragmentDataList.get(position);

            switch(position){
                case 0:
                    fragment = Constants.getFragmentByName(setupFragmentData.getFragmentName(),
                            setupFragmentData.getWhereClause(),
                            setupFragmentData.getSortBy(),
                            setupFragmentData.isCollectionPage(),
                            setupFragmentData.isUserCollectionPage());
                    return  fragment;

                case 1:
                    fragment = Constants.getFragmentByName(setupFragmentData.getFragmentName(),
                            setupFragmentData.getWhereClause(),
                            setupFragmentData.getSortBy(),
                            setupFragmentData.isCollectionPage(),
                            setupFragmentData.isUserCollectionPage());
                    return  fragment;

                case 2:
                    fragment = Constants.getFragmentByName(setupFragmentData.getFragmentName(),
                            setupFragmentData.getWhereClause(),
                            setupFragmentData.getSortBy(),
                            setupFragmentData.isCollectionPage(),
                            setupFragmentData.isUserCollectionPage());
                    return  fragment;

                case 3:
                    fragment = Constants.getFragmentByName(setupFragmentData.getFragmentName(),
                            setupFragmentData.getWhereClause(),
                            setupFragmentData.getSortBy(),
                            setupFragmentData.isCollectionPage(),
                            setupFragmentData.isUserCollectionPage());
                    return  fragment;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // An empty list gives zero pages, so no tabs are created.
            return setupFragmentDataList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Like getItem, only positions 0 to 3 return the entry's title, and a higher position
            // returns null text.
            String title = null;
            switch (position) {
                case 0:
                    title = setupFragmentDataList.get(position).getTitle();
                    return title;

                case 1:
                    title = setupFragmentDataList.get(position).getTitle();
                    return title;

                case 2:
                    title = setupFragmentDataList.get(position).getTitle();
                    return title;

                case 3:
                    title = setupFragmentDataList.get(position).getTitle();
                    return title;
            }

            return title;
        }
    }

    @Override
    public void onBackPressed() {
        // The activity is finished directly instead of using the default back handling.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
