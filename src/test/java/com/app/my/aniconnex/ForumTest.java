/*
 * Robolectric tests of the forum: category lists, creating threads, replying, tagging threads into
 * the user's collection, retrying a failed thread, moderator deletion and guest limits. category()
 * goes from the main menu to the category list and opens one category. It first clears the static
 * ForumListFragment.mThreadList, so the list becoming non-null means the new category has loaded,
 * and several tests then read that shared static list directly. Sign-in state comes from
 * TestSupport.signUp, logIn or a null ObjectHolder user. serverAt repoints the Backendless SDK,
 * which a test uses to make one call fail.
 */
package com.app.my.aniconnex;

import static com.app.my.aniconnex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.Thread;
import com.app.my.aniconnex.utilities.DBHelper;
import com.app.my.aniconnex.view.CreateThreadActivity;
import com.app.my.aniconnex.view.DisplayThreadActivity;
import com.app.my.aniconnex.view.ForumActivity;
import com.app.my.aniconnex.view.ForumListFragment;
import com.app.my.aniconnex.view.LoginActivity;
import com.app.my.aniconnex.view.MenuActivity;
import com.app.my.aniconnex.view.SingleActivity;
import com.app.my.aniconnex.view.TabActivity;
import com.backendless.Backendless;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    /**
     * Runs once before any test of the class, so all tests read the forum data file loaded into
     * StandIn, including threads that earlier tests create.
     */
    @BeforeClass
    public static void server() {
        StandIn.restart("src/test/resources/forum-data.txt");
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Builds, creates and shows the activity from the intent that from last started.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().visible().get();
    }

    static List<String> rows(Activity a, int list, int text) {
        // Idling runs any queued binding before the attached rows' text is read, in screen order.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView r = a.findViewById(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < r.getChildCount(); i++) {
            texts.add(((TextView) r.getChildAt(i).findViewById(text)).getText().toString());
        }
        return texts;
    }

    /** Opens the forum category at position from the main menu and waits for its threads. */
    static ActivityController<ForumActivity> category(int position) {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.navigateToForum(null);
        SingleActivity categories = next(menu, SingleActivity.class);
        // Clearing the shared static list first makes the wait below detect the newly opened
        // category rather than a list left by an earlier one.
        ForumListFragment.mThreadList = null;
        ((RecyclerView) categories.findViewById(R.id.forum_menu_recycler_view)).getChildAt(position).performClick();
        ActivityController<ForumActivity> forum = Robolectric.buildActivity(ForumActivity.class,
                shadowOf(categories).getNextStartedActivity()).setup().visible();
        waitFor(() -> ForumListFragment.mThreadList != null);
        return forum;
    }

    static List<String> titles(Activity forum) {
        return rows(forum, R.id.forum_recycler_view, R.id.forum_list_view_title);
    }

    @Test
    public void categoriesListTheirThreadsNewestFirstWithoutBannedOrBlocked() {
        TestSupport.signUp("forumreader", "secret1", "reader@forum.com");
        // Category 1 lists its two threads newest first.
        assertEquals(List.of("Blocked creator talk", "Harbor finale talk"), titles(category(1).get()));
        // After O'Neil is added to the local friend list, the list no longer shows "Blocked
        // creator talk".
        new DBHelper(RuntimeEnvironment.getApplication()).insertFriendList("U9", "O'Neil", "null", "", 0);
        assertEquals(List.of("Harbor finale talk"), titles(category(1).get()));
        category(0);
        List<String> all = new ArrayList<>();
        // The static list is read here because it can hold more threads than the screen has rows.
        ForumListFragment.mThreadList.forEach(thread -> all.add(thread.getTitle()));
        // Category 0 gathers threads from several categories but still leaves out the blocked and
        // banned ones.
        assertTrue(all.containsAll(List.of("Harbor finale talk", "Welcome to the forum", "Retro game night")));
        assertFalse(all.contains("Blocked creator talk") || all.contains("Banned thread talk"));
    }

    static void create(CreateThreadActivity c, String title, String content) {
        ((EditText) c.findViewById(R.id.create_thread_title)).setText(title);
        ((EditText) c.findViewById(R.id.create_thread_content)).setText(content);
        c.findViewById(R.id.create_thread_create_button).performClick();
    }

    /** Opens the thread at row of a forum list and waits for its comments. */
    static DisplayThreadActivity open(Activity forum, int row) {
        ((RecyclerView) forum.findViewById(R.id.forum_recycler_view)).getChildAt(row).performClick();
        DisplayThreadActivity t = next(forum, DisplayThreadActivity.class);
        waitFor(() -> ((RecyclerView) t.findViewById(R.id.comment_recycler_view)).getAdapter() != null);
        return t;
    }

    static Menu menu(Activity a) {
        // A RoboMenu filled by onCreateOptionsMenu lets a test check item visibility without an
        // action bar.
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        return m;
    }

    static void logIn(String name) {
        // Emptying the holder drops the current user before the login form is filled in with the
        // password every test account here uses. Finishing is the sign that the login succeeded.
        ObjectHolder.emptyInstance();
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) l.findViewById(R.id.username_edit_text)).setText(name);
        ((EditText) l.findViewById(R.id.password_edit_text)).setText("secret1");
        l.findViewById(R.id.login_button).performClick();
        waitFor(l::isFinishing);
    }

    static void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting after the match means a later wait for the same text cannot be satisfied by
        // this old toast.
        ShadowToast.reset();
    }

    @Test
    public void signedInUserCreatesAThreadThatListsFirst() {
        TestSupport.signUp("forumwriter", "secret1", "writer@forum.com");
        ActivityController<ForumActivity> fc = category(3);
        ForumActivity forum = fc.get();
        // A signed-in user sees the new-thread item.
        assertTrue(menu(forum).findItem(R.id.menu_forum_new_thread).isVisible());
        shadowOf(forum).clickMenuItem(R.id.menu_forum_new_thread);
        CreateThreadActivity c = next(forum, CreateThreadActivity.class);
        // "Too short" has 9 characters, one short of the 10 a title needs.
        create(c, "Too short", "Hello");
        assertEquals("Title have to be at least 10 characters", ShadowToast.getTextOfLatestToast());
        create(c, "Best racing games", " ");
        assertEquals("Thread Content cannot be empty", ShadowToast.getTextOfLatestToast());
        ((Spinner) c.findViewById(R.id.create_thread_category_spinner)).setSelection(1);
        create(c, "Best racing games", "Share your picks");
        waitFor(c::isFinishing);
        assertEquals("Thread Created", ShadowToast.getTextOfLatestToast());
        // Pausing and resuming the forum reloads its list, and the new thread appears first.
        fc.pause().resume();
        assertEquals(List.of("Best racing games", "Retro game night"), titles(forum));

        DisplayThreadActivity t = open(forum, 0);
        // The thread's content is shown as its first comment, and its creator can delete it.
        assertEquals(List.of("Share your picks"), rows(t, R.id.comment_recycler_view, R.id.list_view_comment));
        assertTrue(menu(t).findItem(R.id.menu_delete_thread).isVisible());
    }

    @Test
    public void threadPageListsRepliesAndTagsIntoTheCollection() {
        TestSupport.signUp("forumposter", "secret1", "poster@forum.com");
        DisplayThreadActivity t = open(category(4).get(), 1);
        assertEquals(List.of("Who else cried?", "Me too"), rows(t, R.id.comment_recycler_view, R.id.list_view_comment));
        // This user did not create the thread, so delete is hidden.
        assertFalse(menu(t).findItem(R.id.menu_delete_thread).isVisible());

        ((EditText) t.findViewById(R.id.comment_edit_text)).setText("So good");
        t.findViewById(R.id.send_comment_button).performClick();
        toast("Sent");
        // The reply moves the thread to the top of its category and records this user as its last
        // poster.
        ForumActivity forum = category(4).get();
        assertEquals(List.of("Best ending songs", "Concert tickets swap", "Welcome to the forum"), titles(forum));
        assertEquals("forumposter", rows(forum, R.id.forum_recycler_view, R.id.forum_list_view_last_post_by).get(0));

        // Tagging adds the thread to the collection. After logging in again the collection tab
        // lists it.
        shadowOf(t).clickMenuItem(R.id.menu_tag_thread);
        toast("Update Successful");
        logIn("forumposter");
        MenuActivity m = Robolectric.buildActivity(MenuActivity.class).setup().get();
        m.navigateToCollection(null);
        assertEquals(List.of("Best ending songs"), titles(next(m, TabActivity.class)));
        t = open(category(4).get(), 0);
        // Tagging the same thread again, now at row 0, removes it, leaving the collection empty.
        shadowOf(t).clickMenuItem(R.id.menu_tag_thread);
        toast("Update Successful");
        assertEquals(List.of(), ObjectHolder.getInstance().getUserThreadCollection());
    }

    /** Points the SDK at url; it keeps its client until that is dropped. */
    static void serverAt(String url) throws Exception {
        Backendless.setUrl(url);
        // weborbClient is a static field of the SDK's Invoker, so setting it to null makes the
        // next call build a client for the new URL.
        java.lang.reflect.Field client = com.backendless.Invoker.class.getDeclaredField("weborbClient");
        client.setAccessible(true);
        client.set(null, null);
    }

    static List<Thread> retried() {
        return Backendless.Persistence.of(Thread.class).find(Constants.setUpQuery(null, "title = 'Retry this thread'")).getCurrentPage();
    }

    @Test
    public void aFailedOpeningPostIsRetriedWithoutASecondThread() throws Exception {
        TestSupport.signUp("forumretry", "secret1", "retry@forum.com");
        ForumActivity forum = category(4).get();
        shadowOf(forum).clickMenuItem(R.id.menu_forum_new_thread);
        CreateThreadActivity c = next(forum, CreateThreadActivity.class);
        ((Spinner) c.findViewById(R.id.create_thread_category_spinner)).setSelection(2);
        String url = Backendless.getUrl();
        create(c, "Retry this thread", "Opening post");
        while (retried().isEmpty()) java.lang.Thread.sleep(10);
        serverAt("http://localhost:1");
        toast("Thread failed to create, please try again later");
        serverAt(url);
        // The failed thread is not added to the shared list.
        assertFalse(ForumListFragment.mThreadList.stream().anyMatch(t -> t.getTitle().equals("Retry this thread")));
        // Pressing create again retries with the same form. Exactly one stored thread results, and
        // it lists first.
        c.findViewById(R.id.create_thread_create_button).performClick();
        waitFor(c::isFinishing);
        assertEquals(1, retried().size());
        assertEquals("Retry this thread", ForumListFragment.mThreadList.get(0).getTitle());
    }

    @Test
    public void aRecreatedThreadPageTagsAndTwoListsKeepTheirOwnThreads() {
        TestSupport.signUp("forumpager", "secret1", "pager@forum.com");
        ForumActivity forum = category(4).get();
        ((RecyclerView) forum.findViewById(R.id.forum_recycler_view)).getChildAt(0).performClick();
        ActivityController<DisplayThreadActivity> t = Robolectric.buildActivity(DisplayThreadActivity.class,
                shadowOf(forum).getNextStartedActivity()).setup().visible();
        // The thread page is recreated before tagging, so tagging must still work after
        // recreation.
        t.recreate();
        shadowOf(t.get()).clickMenuItem(R.id.menu_tag_thread);
        toast("Update Successful");

        // Fifty-one manga threads are saved with update times of i milliseconds, so "Manga talk
        // 50" is the newest.
        for (int i = 0; i < 51; i++) {
            Thread th = new Thread();
            th.setTitle("Manga talk " + i);
            th.setCreator("alice");
            th.setLastPostBy("alice");
            th.setCategory(3);
            th.setUrl("null");
            th.setUpdateThreadTime(new Date(i));
            Backendless.Persistence.save(th);
        }
        ForumActivity manga = category(5).get();
        // Opening category 4 afterwards replaces the static list with the music threads, while
        // music keeps that list object.
        category(4);
        List<Thread> music = ForumListFragment.mThreadList;
        int musicSize = music.size();
        RecyclerView r = (RecyclerView) manga.findViewById(R.id.forum_recycler_view);
        // Rebinding the manga list shows its own threads, with the newest first.
        r.getAdapter().notifyDataSetChanged();
        assertEquals("Manga talk 50", titles(manga).get(0));
        r.scrollToPosition(49);
        // Scrolling loads the manga list's 51st thread, yet the music list's size does not change,
        // so each list keeps its own threads.
        waitFor(() -> r.getAdapter().getItemCount() == 51);
        assertEquals(musicSize, music.size());
    }

    @Test
    public void moderatorDeletesOthersThreadsButNotTheAppsAndGuestsOnlyRead() {
        logIn("modmaria");
        DisplayThreadActivity t = open(category(4).get(), 2);
        // Row 2 of category 4 offers this moderator no delete.
        assertFalse(menu(t).findItem(R.id.menu_delete_thread).isVisible());
        t = open(category(2).get(), 0);
        // A thread in category 2 can be deleted after confirmation, leaving that category empty.
        assertTrue(menu(t).findItem(R.id.menu_delete_thread).isVisible());
        shadowOf(t).clickMenuItem(R.id.menu_delete_thread);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        waitFor(t::isFinishing);
        assertEquals(List.of(), titles(category(2).get()));

        // With no user, the forum shows no new-thread item, and a thread page hides tagging.
        ObjectHolder.getInstance().setUser(null);
        ForumActivity forum = category(4).get();
        assertNull(menu(forum).findItem(R.id.menu_forum_new_thread));
        assertFalse(menu(open(forum, 0)).findItem(R.id.menu_tag_thread).isVisible());
    }
}
