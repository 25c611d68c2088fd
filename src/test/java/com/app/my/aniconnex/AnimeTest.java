/*
 * Robolectric tests that drive the anime screens from the main menu through the Updated, other
 * list and schedule tabs, then into an anime's details, episodes and source pages. Each screen is
 * built from the intent the previous one started, read through Robolectric's shadow, so a test
 * walks the same path a user's taps take. Tab pages are found by the tag FragmentPagerAdapter
 * gives them and are laid out at a fixed size so RecyclerView rows get bound. The tests share the
 * ObjectHolder singleton, the local DBHelper database and the data loaded once per class, and they
 * poll with waitFor because loads finish off the main thread.
 */
package com.app.my.aniconnex;

import static com.app.my.aniconnex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.utilities.DBHelper;
import com.app.my.aniconnex.view.LoginActivity;
import com.app.my.aniconnex.view.MenuActivity;
import com.app.my.aniconnex.view.SingleActivity;
import com.app.my.aniconnex.view.TabActivity;
import com.app.my.aniconnex.view.WebPageActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AnimeTest {

    /**
     * Runs once before any test of the class, so every test reads the anime data file loaded into
     * StandIn, including what earlier tests wrote to it.
     */
    @BeforeClass
    public static void server() {
        StandIn.restart("src/test/resources/anime-data.txt");
    }

    /** The main menu of a guest (the login screen sets up the SDK). */
    static ActivityController<MenuActivity> guestMenu() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Clearing the user after login means the menu opens as a guest's, even when an earlier
        // test signed someone up.
        ObjectHolder.getInstance().setUser(null);
        return Robolectric.buildActivity(MenuActivity.class).setup();
    }

    /**
     * getNextStartedActivity pops the intent that from last started, and the activity is built
     * from that intent so it sees the extras the caller put in. The activity is then created,
     * started, resumed and made visible so its views can be measured.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().visible().get();
    }

    /**
     * Selecting the action bar item switches the pager. The lookup relies on the tag
     * FragmentPagerAdapter gives its pages, "android:switcher:" plus the pager id and the page
     * index, so tab i = 3 looks for "...:tab_pager id:3". It finds nothing until the pager has
     * built that page.
     */
    static View tab(TabActivity tabs, int i) {
        tabs.getSupportActionBar().setSelectedNavigationItem(i);
        Fragment f = tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tab_pager + ":" + i);
        return f.getView();
    }

    static RecyclerView list(TabActivity tabs, int i) {
        // The adapter is only set once the list's data has arrived, so it is polled. The list is
        // then laid out 800 pixels high so its rows are bound before a caller reads them.
        RecyclerView list = (RecyclerView) tab(tabs, i).findViewById(R.id.anime_recycler_view);
        waitFor(() -> list.getAdapter() != null);
        return layout(list, 800);
    }

    /**
     * Exact measure specs, 480 wide and height high, followed by layout make the view place and
     * bind its children. Scrolls and row lookups only take effect once the view is laid out again.
     * The same view is returned so calls can be chained.
     */
    static <V extends View> V layout(V view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
        return view;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition only finds positions that are laid out, so callers
        // scroll and call layout first, or this line throws on null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void animeTabsListInServerOrderAndPage() {
        MenuActivity menu = guestMenu().get();
        menu.navigateToAnimeList(null);
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, shadowOf(menu).getNextStartedActivity()).setup().visible();
        TabActivity tabs = controller.get();
        RecyclerView updated = list(tabs, 0);
        // The first page of the Updated tab holds 30 anime.
        assertEquals(30, updated.getAdapter().getItemCount());
        assertEquals("Sky Harbor", text(row(updated, 0), R.id.list_view_name));
        assertEquals("Sub", text(row(updated, 0), R.id.list_view_sub));
        View progress = tab(tabs, 0).findViewById(R.id.list_view_progress_bar);
        // Scrolling to the last row of the first page and laying out again starts the load of the
        // next page, and the progress bar shows at once.
        updated.scrollToPosition(29);
        layout(updated, 800);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The next page adds 3 rows, giving 33. With the new end reached and nothing more to load,
        // the bar is hidden again.
        waitFor(() -> updated.getAdapter().getItemCount() == 33);
        updated.scrollToPosition(32);
        layout(updated, 800);
        assertEquals(View.GONE, progress.getVisibility());

        assertEquals("Granite Heart", text(row(list(tabs, 1), 0), R.id.list_view_name));
        // Tab 2 lists 11 anime, and its first row shows both labels joined as "Sub | Dub".
        RecyclerView dub = list(tabs, 2);
        assertEquals(11, dub.getAdapter().getItemCount());
        assertEquals("Blue Lantern", text(row(dub, 0), R.id.list_view_name));
        assertEquals("Sub | Dub", text(row(dub, 0), R.id.list_view_sub));

        // Search opens a SingleActivity whose fragment is set up through the shared ObjectHolder
        // list, which now holds the SearchFragment entry.
        shadowOf(tabs).clickMenuItem(R.id.menu_search_anime);
        assertEquals(SingleActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        assertEquals("SearchFragment", ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getFragmentName());
        // Back from search, then recreated (rotated): the tab screen keeps its own tabs.
        controller.pause().resume().recreate();
        assertEquals(4, controller.get().getSupportActionBar().getTabCount());

        // SingleActivity is built here without an intent, so it takes its only page from this
        // ObjectHolder entry: an AnimeListFragment whose where clause matches no name.
        ObjectHolder.getInstance().setSetupFragmentDataList(Arrays.asList(
                new SetupFragmentData("Search Result", "AnimeListFragment", "name LIKE '%Nothing%' ", "name")));
        Robolectric.buildActivity(SingleActivity.class).setup();
        // The empty result arrives asynchronously, so the test waits until the dialog text starts
        // with "Sorry" before comparing the whole message.
        waitFor(() -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.content_text).startsWith("Sorry"));
        assertEquals("Sorry, no results found", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.content_text));
    }

    @Test
    public void scheduleStartsWithToday() {
        MenuActivity menu = guestMenu().get();
        menu.navigateToAnimeList(null);
        TabActivity tabs = next(menu, TabActivity.class);
        // Tab 3 is the weekly schedule.
        View table = tab(tabs, 3);
        assertWeek(table);
        ((LinearLayout) table.findViewById(R.id.row_one)).getChildAt(0).performClick();
        assertEquals("Information", ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getTitle());
        next(tabs, TabActivity.class);
    }

    /** Waits for the schedule, then checks its days from today on and the shows of each. */
    static void assertWeek(View table) {
        // The container becomes visible only once the schedule has loaded, so it is the signal to
        // wait for.
        waitFor(() -> table.findViewById(R.id.timetable_container).getVisibility() == View.VISIBLE);
        String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        // The show counts are indexed from Sunday = 0, in the same order as days.
        int[] shows = {1, 2, 1, 2, 1, 1, 1};
        int[] dayIds = {R.id.day_one, R.id.day_two, R.id.day_three, R.id.day_four, R.id.day_five, R.id.day_six, R.id.day_seven};
        int[] rowIds = {R.id.row_one, R.id.row_two, R.id.row_three, R.id.row_four, R.id.row_five, R.id.row_six, R.id.row_seven};
        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives an index from 0 to 6. On a Wednesday
        // today = 3, and row i = 5 is checked against days[(3 + 5) % 7] = "Monday" with 2 shows.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        for (int i = 0; i < 7; i++) {
            // Only the text before the first space of the day label is compared.
            assertEquals(days[(today + i) % 7], text(table, dayIds[i]).split(" ")[0]);
            assertEquals(shows[(today + i) % 7], ((LinearLayout) table.findViewById(rowIds[i])).getChildCount());
        }
    }

    /** Two anime screens load their schedules at once; pages the pager builds again show their data again. */
    @Test
    public void schedulesAtOnceAndPagesBuiltAgain() {
        ActivityController<MenuActivity> menu = guestMenu();
        TabActivity[] tabs = new TabActivity[2];
        for (int i = 0; i < 2; i++) {
            // Each pass asks the menu to open the anime list again and builds a separate
            // TabActivity from the intent it started, so both screens load their schedules at the
            // same time.
            menu.pause().resume().get().navigateToAnimeList(null);
            tabs[i] = next(menu.get(), TabActivity.class);
        }
        // The first screen's schedule view is taken before the second is checked, so both loads
        // are in flight together.
        View first = tab(tabs[0], 3);
        assertWeek(tab(tabs[1], 3));
        assertWeek(first);

        // Scrolling tab 1 to its 30th row loads the next page, giving 34 rows.
        RecyclerView added = list(tabs[0], 1);
        added.scrollToPosition(29);
        layout(added, 800);
        waitFor(() -> added.getAdapter().getItemCount() == 34);
        ViewPager pager = (ViewPager) tabs[0].findViewById(R.id.tab_pager);
        // With an offscreen limit of 1, moving to page 3 destroys page 1's view. Coming back to
        // page 1 then builds a new RecyclerView.
        pager.setOffscreenPageLimit(1);
        pager.setCurrentItem(3, false);
        pager.setCurrentItem(1, false);
        RecyclerView again = list(tabs[0], 1);
        assertFalse(again == added);
        // The rebuilt list starts again from the first page of 30 rather than keeping the 34 rows
        // of the destroyed one.
        assertEquals(30, again.getAdapter().getItemCount());
        again.scrollToPosition(0);
        assertEquals("Granite Heart", text(row(layout(again, 800), 0), R.id.list_view_name));
        // Moving back to page 3 destroys and rebuilds the schedule view as well, which must show
        // the same week again.
        pager.setCurrentItem(3, false);
        View table = tab(tabs[0], 3);
        assertFalse(table == first);
        assertWeek(table);
    }

    /** From the main menu's anime tabs, taps row position of the Updated tab: the anime's tabs. */
    static ActivityController<TabActivity> details(ActivityController<MenuActivity> menu, int position) {
        menu.pause().resume().get().navigateToAnimeList(null);
        TabActivity tabs = next(menu.get(), TabActivity.class);
        // Tapping row position of the Updated tab starts the anime's own TabActivity, which is
        // built from that intent.
        row(list(tabs, 0), position).performClick();
        return Robolectric.buildActivity(TabActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().visible();
    }

    static int star(View info) {
        // Reads, through the drawable's shadow, the resource id the collection icon was created
        // from, so it can be compared with R.drawable ids.
        return shadowOf(((ImageView) info.findViewById(R.id.movie_collection)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailsWatchListStarAndPoster() {
        // Signing up leaves a user in ObjectHolder, so the menu built next belongs to a signed-in
        // user, not a guest.
        TestSupport.signUp("animefan1", "secret1", "fan1@mail.com");
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        ActivityController<TabActivity> details = details(menu, 0);
        View info = tab(details.get(), 0);
        assertEquals("Sky Harbor", text(info, R.id.movie_title));
        assertEquals("1987", text(info, R.id.movie_year));
        assertEquals("Synopsis for Sky Harbor is not available at the moment.", text(info, R.id.movie_description));
        // The local database is read directly to check what the watch list button stored.
        DBHelper db = new DBHelper(details.get());
        // The watch list button toggles: the first tap adds A01 and shows a toast, the second tap
        // removes it again.
        info.findViewById(R.id.movie_watch_list).performClick();
        assertEquals("Sky Harbor have been added to your watch list", ShadowToast.getTextOfLatestToast());
        assertTrue(db.findWatchListById("A01"));
        info.findViewById(R.id.movie_watch_list).performClick();
        assertEquals("Sky Harbor have been removed from your watch list", ShadowToast.getTextOfLatestToast());
        assertFalse(db.findWatchListById("A01"));

        info.findViewById(R.id.movie_poster_image).performClick();
        // Tapping the poster starts an activity that receives the poster's address in the
        // "imageUrl" extra.
        assertEquals("http://localhost:8765/p1.jpg", shadowOf(details.get()).getNextStartedActivity().getStringExtra("imageUrl"));
        assertEquals(R.drawable.star, star(info));
        // Tapping the collection icon switches it from star to star2 at once.
        info.findViewById(R.id.movie_collection).performClick();
        assertEquals(R.drawable.star2, star(info));
        // Pausing the details screen saves the collection change, and that save is confirmed by
        // the "Update Successful" toast.
        details.pause();
        waitFor(() -> "Update Successful".equals(ShadowToast.getTextOfLatestToast()));
        // Logging in again and reopening the same anime still shows star2, so the change outlived
        // this activity and this session.
        assertEquals(R.drawable.star2, star(tab(details(relogin(), 0).get(), 0)));
    }

    /** Logs in again with the stored credentials: the main menu it opens. */
    static ActivityController<MenuActivity> relogin() {
        // Emptying the holder drops the current user, so LoginActivity logs in with the
        // credentials it has stored and finishes once that succeeds.
        ObjectHolder.emptyInstance();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(login::isFinishing);
        return Robolectric.buildActivity(MenuActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    /** The Episode tab of the first anime of the Updated tab, once its list is shown. */
    static ListView episodes(TabActivity details) {
        // Tab 1 of the details screen is the episode list, whose adapter is set once the episodes
        // arrive.
        ListView list = (ListView) tab(details, 1).findViewById(R.id.episode_list_view);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    static void openEpisode(ListView list, int position) {
        // The row view comes straight from the adapter and is passed to performItemClick with id
        // 0. This runs the list's item click listener without the list having to be laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void episodesNewestFirstWithSourcesAndWatchedGrey() {
        // Marking E2 in the local database before the list is built makes that episode show as
        // watched.
        new DBHelper(RuntimeEnvironment.getApplication()).insertEpisode("E2");
        TabActivity details = details(guestMenu(), 0).get();
        ListView list = episodes(details);
        assertEquals(3, list.getAdapter().getCount());
        int[] labels = {R.id.episode_eng_label, R.id.episode_dub_label, R.id.episode_chn_label, R.id.episode_raw_label};
        // Each string gives, in the order of labels (English, dub, Chinese, raw), which labels are
        // visible. Row 0 = "0110" means only the dub and Chinese labels are shown.
        String[] shown = {"0110", "1001", "1000"};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The numbers run 3, 2, 1, newest first.
            assertEquals("" + (3 - i), text(row, R.id.episode));
            for (int l = 0; l < 4; l++) {
                assertEquals(shown[i].charAt(l) == '1', row.findViewById(labels[l]).getVisibility() == View.VISIBLE);
            }
            // Only row 1 (episode 2, the E2 stored above) is drawn in grey; the others are black.
            assertEquals(i == 1 ? Color.GRAY : Color.BLACK, ((TextView) row.findViewById(R.id.episode)).getCurrentTextColor());
        }
        openEpisode(list, 1);
        // The tapped episode is handed to the next screen through ObjectHolder, and that screen
        // takes the episode number as its title.
        assertEquals("E2", ObjectHolder.getInstance().getEpisode().getObjectId());
        assertEquals("2", next(details, SingleActivity.class).getSupportActionBar().getTitle());
    }

    @Test
    public void episodePagesStartFromTheNewestWhenTheListIsBuiltAgain() {
        // Row 1 of the Updated tab is an anime whose first page of episodes is full at 100.
        TabActivity details = details(guestMenu(), 1).get();
        ListView list = layout(episodes(details), 800);
        assertEquals(100, list.getAdapter().getCount());
        String newest = text(list.getAdapter().getView(0, null, list), R.id.episode);
        // Selecting the last row and laying out again loads the next page, giving 101.
        list.setSelection(99);
        layout(list, 800);
        waitFor(() -> list.getAdapter().getCount() == 101);
        Fragment page = details.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tab_pager + ":1");
        // Detaching and attaching the same page fragment destroys and rebuilds its view without
        // creating a new fragment.
        details.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        details.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        ListView again = layout(episodes(details), 800);
        // The rebuilt list shows only the first 100 episodes again, newest first, and can still
        // page on to 101.
        assertEquals(100, again.getAdapter().getCount());
        assertEquals(newest, text(again.getAdapter().getView(0, null, again), R.id.episode));
        again.setSelection(99);
        layout(again, 800);
        waitFor(() -> again.getAdapter().getCount() == 101);
    }

    @Test
    public void episodeScreenOnADeviceWithoutWifiOnlyWarns() {
        // Removing the Wi-Fi network info makes the device look as if it has no Wi-Fi.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        TabActivity details = details(guestMenu(), 0).get();
        openEpisode(episodes(details), 1);
        SingleActivity episode = next(details, SingleActivity.class);
        assertEquals("Wifi not connected warning", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        // The warning dialog appears, but the episode screen still lists its 3 English sources.
        assertEquals(3, ((LinearLayout) episode.findViewById(R.id.episode_english_subtitle_container)).getChildCount());
    }

    @Test
    public void sourceTapRecordsHistoryAndOpensTheLink() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Thirty older recent entries, R10 to R39, are stored with timestamps that rise with i, so
        // R10 is the oldest.
        for (int i = 10; i < 40; i++) {
            db.insertRecent("R" + i, "Old " + i, 2000, "", "TV", "1", "2015-01-01 00:00:" + i);
        }
        TabActivity details = details(guestMenu(), 0).get();
        openEpisode(episodes(details), 1);
        SingleActivity episode = next(details, SingleActivity.class);
        LinearLayout english = (LinearLayout) episode.findViewById(R.id.episode_english_subtitle_container);
        assertEquals(3, english.getChildCount());
        // This episode has no English dub or Chinese sources, so those containers are hidden.
        assertEquals(View.GONE, episode.findViewById(R.id.episode_english_dub_container).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.episode_chinese_subtitle_container).getVisibility());
        LinearLayout raw = (LinearLayout) episode.findViewById(R.id.episode_raw_subtitle_container);
        assertEquals("Mirror C", ((TextView) raw.getChildAt(1)).getText().toString());
        english.getChildAt(2).performClick();
        WebPageActivity page = next(episode, WebPageActivity.class);
        // Tapping the third English source opens a WebPageActivity that loads that source's page.
        assertEquals("http://localhost:8765/v1/files/v/e2b.html",
                shadowOf((WebView) page.findViewById(R.id.web_page_web_view)).getLastLoadedUrl());
        // The count stays at 30: recording A01 dropped the oldest entry, R10, and kept R11, and
        // the episode itself was stored as watched.
        assertEquals(30, db.numberOfRowsRecent());
        assertFalse(db.findRecentById("R10"));
        assertTrue(db.findRecentById("A01") && db.findRecentById("R11") && db.findEpisodeById("E2"));
        raw.getChildAt(1).performClick();
        // Tapping a second source of the same anime leaves both the count and R11 unchanged. Had
        // another row been added, R11 would be the next to go.
        assertEquals(30, db.numberOfRowsRecent());
        assertTrue(db.findRecentById("R11"));
    }
}
