/*
 * Exercises the music screens under Robolectric, with StandIn restarted from a music data file:
 * the Recent and All tabs, a song's details with its player, download and collection star, and the
 * collection tab's player with next, previous, shuffle, loop and a notification. ShadowMediaPlayer
 * is given two track files with a known length before each test, so the player can prepare them.
 * The menu controller is kept in a field because collection() pauses, resumes and navigates from
 * it. The main looper is idled by hand so that posted and timed player work runs.
 */
package com.app.my.aniconnex;

import static com.app.my.aniconnex.TestSupport.signUp;
import static com.app.my.aniconnex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.my.aniconnex.view.MenuActivity;
import com.app.my.aniconnex.view.TabActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    private static final String URL = "http://localhost:8765/v1/files/music/m";
    private ActivityController<MenuActivity> menu;

    @BeforeClass
    public static void server() {
        StandIn.restart("src/test/resources/music-data.txt");
    }

    @Before
    public void media() {
        // This registers a 100000 ms duration and no preparation delay for m1.mp3 and m2.mp3; it
        // runs before each test because Robolectric resets shadow state between tests.
        for (int i = 1; i <= 2; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(100000, 0));
    }

    /** Starts the activity the given one asked for, with the screen shown. */
    private static ActivityController<TabActivity> next(Activity from) {
        // visible() attaches the window so views are laid out, which the getChildAt calls on the
        // lists rely on.
        return Robolectric.buildActivity(TabActivity.class, shadowOf(from).getNextStartedActivity()).setup().visible();
    }

    private static RecyclerView list(TabActivity tabs, int page) {
        ((ViewPager) tabs.findViewById(R.id.tab_pager)).setCurrentItem(page);
        RecyclerView list = (RecyclerView) tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tab_pager + ":" + page)
                .getView().findViewById(R.id.music_recycler_view);
        // The adapter is set once the fragment's data has loaded, and idling afterwards lets the
        // RecyclerView lay out its rows for getChildAt.
        waitFor(() -> list.getAdapter() != null);
        ShadowLooper.idleMainLooper();
        return list;
    }

    /** Stars the given rows of the Recent tab (M3, M2, M1) on their details, then opens the collection's Music tab. */
    private ActivityController<TabActivity> collection(int... recentRows) {
        menu.pause().resume();
        menu.get().navigateToMusicList(null);
        TabActivity music = next(menu.get()).get();
        RecyclerView recent = list(music, 0);
        for (int row : recentRows) {
            recent.getChildAt(row).performClick();
            // Each row opens its own details screen, whose star button adds the song to the
            // collection.
            next(music).get().findViewById(R.id.music_collection).performClick();
        }
        menu.pause().resume();
        menu.get().navigateToCollection(null);
        ActivityController<TabActivity> collection = next(menu.get());
        // Reading page 2 waits until the collection's own list has loaded before the caller acts
        // on it.
        list(collection.get(), 2);
        return collection;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // One second of looper time lets the work posted by the click run, such as starting a
        // track.
        idle(1);
    }

    private static String playing(Activity activity) {
        return ((TextView) activity.findViewById(R.id.music_current_music_name)).getText().toString();
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void listsDetailsPlayerDownloadAndStar() {
        signUp("musicfan1", "secret1", "fan1@example.com");
        menu = Robolectric.buildActivity(MenuActivity.class).setup();
        menu.get().navigateToMusicList(null);
        TabActivity tabs = next(menu.get()).get();

        RecyclerView all = list(tabs, 2);
        // The All tab shows 30 rows at first; scrolling to the last row loads more, and the data
        // holds one more song, giving 31.
        assertEquals(30, all.getAdapter().getItemCount());
        all.scrollToPosition(29);
        waitFor(() -> all.getAdapter().getItemCount() == 31);

        RecyclerView recent = list(tabs, 0);
        assertEquals(3, recent.getAdapter().getItemCount());
        // Recent shows three rows, and row 2 opens a details screen whose title and artist are
        // checked.
        recent.getChildAt(2).performClick();
        ActivityController<TabActivity> details = next(tabs);
        TabActivity song = details.get();
        assertEquals("Minato no Akari", song.getSupportActionBar().getTitle());
        assertEquals("Artist: Blue Tern", ((TextView) song.findViewById(R.id.music_artist)).getText().toString());

        SeekBar seekBar = (SeekBar) song.findViewById(R.id.music_seekBar);
        song.findViewById(R.id.music_play_button).performClick();
        waitFor(seekBar::isEnabled);
        assertEquals(100, seekBar.getMax());
        // After a user seek to 60 and two idle seconds, the progress must be past 60, so the bar
        // keeps advancing after a seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60, true);
        idle(2);
        assertTrue(seekBar.getProgress() > 60);
        // A second tap pauses: the bar becomes disabled, and its progress stays the same over two
        // more seconds.
        song.findViewById(R.id.music_play_button).performClick();
        idle(1);
        int paused = seekBar.getProgress();
        idle(2);
        assertFalse(seekBar.isEnabled());
        assertEquals(paused, seekBar.getProgress());

        song.findViewById(R.id.music_download_button).performClick();
        // Confirming queues exactly one DownloadManager request, saved under Music/Aniconnex with
        // the song title as the file name.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        DownloadManager downloads = (DownloadManager) song.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/Music/Aniconnex/Minato no Akari.mp3"));

        song.findViewById(R.id.music_collection).performClick();
        // The success toast is awaited only after the details screen is paused, which is when the
        // star change is reported.
        details.pause();
        waitFor(() -> ShadowToast.showedToast("Update Successful"));
    }

    @Test
    public void collectionPlaysTheUsersSongs() {
        signUp("musicfan2", "secret1", "fan2@example.com");
        menu = Robolectric.buildActivity(MenuActivity.class).setup();
        ActivityController<TabActivity> controller = collection(2, 1);
        TabActivity collection = controller.get();

        // Playing posts notification 100 with the title "Playing" and the current song, Harbor
        // Lights, the first of the two starred songs.
        click(collection, R.id.music_current_music_play_button);
        Notification notification = shadowOf((NotificationManager) collection.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100);
        assertEquals("Playing", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Harbor Lights", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        click(collection, R.id.music_current_music_next_button);
        assertEquals("Steam and Sugar", playing(collection));
        // With two songs, next from the second reports the end instead of wrapping around.
        click(collection, R.id.music_current_music_next_button);
        assertEquals("Reached the end of the playlist", ShadowToast.getTextOfLatestToast());

        ((RecyclerView) collection.findViewById(R.id.music_recycler_view)).getChildAt(0).performClick();
        TabActivity song = next(collection).get();
        // Play on a song's details hands the song to the collection player: the details screen
        // finishes, and after a resume the collection shows Harbor Lights playing.
        song.findViewById(R.id.music_play_button).performClick();
        assertTrue(song.isFinishing());
        controller.pause().resume();
        idle(1);
        assertEquals("Harbor Lights", playing(collection));
        assertFalse(((SeekBar) song.findViewById(R.id.music_seekBar)).isEnabled());

        // A song taken out of the collection on its details is out of the play list too.
        ((RecyclerView) collection.findViewById(R.id.music_recycler_view)).getChildAt(1).performClick();
        ActivityController<TabActivity> steam = next(collection);
        // Unstarring the song and pausing its screen applies the change; after the collection
        // resumes, next from Harbor Lights leaves Harbor Lights playing.
        steam.get().findViewById(R.id.music_collection).performClick();
        steam.pause();
        controller.pause().resume();
        click(collection, R.id.music_current_music_next_button);
        assertEquals("Harbor Lights", playing(collection));
    }

    /** A tab the pager builds again lists its first page again and pages on; destroyed screens leave no task of theirs behind. */
    @Test
    public void tabBuiltAgainAndScreensDestroyed() {
        signUp("musicfan4", "secret1", "fan4@example.com");
        menu = Robolectric.buildActivity(MenuActivity.class).setup();
        menu.get().navigateToMusicList(null);
        ActivityController<TabActivity> controller = next(menu.get());
        TabActivity tabs = controller.get();
        RecyclerView all = list(tabs, 2);
        all.scrollToPosition(29);
        waitFor(() -> all.getAdapter().getItemCount() == 31);
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.tab_pager);
        // An offscreen limit of 1 makes the pager drop page 2 while page 0 is shown, so going back
        // to page 2 builds a new list, which must again start at 30 and page on to 31.
        pager.setOffscreenPageLimit(1);
        pager.setCurrentItem(0, false);
        list(tabs, 0).getChildAt(0).performClick();
        ActivityController<TabActivity> details = next(tabs);
        pager.setCurrentItem(2, false);
        RecyclerView again = list(tabs, 2);
        assertFalse(again == all);
        again.scrollToPosition(29);
        waitFor(() -> again.getAdapter().getItemCount() == 31);

        // All three screens are destroyed and two seconds are idled; the dump of the main looper
        // queue must then not mention the app's package, meaning no message of its own is left.
        details.pause().stop().destroy();
        controller.pause().stop().destroy();
        menu.pause().stop().destroy();
        idle(2);
        StringBuilder queue = new StringBuilder();
        Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
        assertFalse(queue.toString(), queue.toString().contains("com.app.my.aniconnex"));
    }

    @Test
    public void collectionPlayerBranches() {
        signUp("musicfan3", "secret1", "fan3@example.com");
        menu = Robolectric.buildActivity(MenuActivity.class).setup();
        // collection() with no rows leaves the collection empty, so play reports an empty
        // playlist.
        click(collection().get(), R.id.music_current_music_play_button);
        assertEquals("Playlist is empty", ShadowToast.getTextOfLatestToast());

        // Three songs are starred; next before play is refused, and after play, next shows the
        // Link Broken toast yet ends on Steam and Sugar, and previous goes back to Harbor Lights.
        TabActivity collection = collection(2, 0, 1).get();
        click(collection, R.id.music_current_music_next_button);
        assertEquals("Please start the music first", ShadowToast.getTextOfLatestToast());
        click(collection, R.id.music_current_music_play_button);
        click(collection, R.id.music_current_music_next_button);
        assertTrue(ShadowToast.showedToast("Link Broken"));
        assertEquals("Steam and Sugar", playing(collection));
        click(collection, R.id.music_current_music_previous_button);
        assertEquals("Harbor Lights", playing(collection));
        click(collection, R.id.music_current_music_previous_button);
        // Previous from the first song reports that it is the first instead of wrapping around.
        assertEquals("This is the first song of the list", ShadowToast.getTextOfLatestToast());

        // With shuffle on, next still lands on Steam and Sugar here; turning shuffle off again
        // makes next report the end of the playlist.
        click(collection, R.id.music_current_music_shuffle);
        click(collection, R.id.music_current_music_next_button);
        assertEquals("Steam and Sugar", playing(collection));
        click(collection, R.id.music_current_music_shuffle);
        click(collection, R.id.music_current_music_next_button);
        assertEquals("Reached the end of the playlist", ShadowToast.getTextOfLatestToast());

        click(collection, R.id.music_current_music_loop);
        // Looping on, then 100 idle seconds, one full track length: the same song restarts, so the
        // progress is near zero and the name is unchanged.
        idle(100);
        SeekBar seekBar = (SeekBar) collection.findViewById(R.id.music_current_music_seekBar);
        assertTrue(seekBar.getProgress() < 5);
        assertEquals("Steam and Sugar", playing(collection));
    }
}
