/*
 * Robolectric tests of the comment fragment built by Constants.getFragmentByName: listing,
 * sending, quoting, copying, reporting, deleting and leaving out comments. The open helper sets
 * the static Constants.mPostCommentId before the fragment is created, hosts the fragment in a bare
 * FragmentActivity, and waits for its first page. Rows are read from the RecyclerView's attached
 * children, and Backendless queries made through find check what actually reached storage. Who is
 * acting comes from TestSupport.signUp, guest() or the user held in ObjectHolder, and that state
 * carries over between calls within a test.
 */
package com.app.my.aniconnex;

import static com.app.my.aniconnex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.my.aniconnex.model.Anime;
import com.app.my.aniconnex.model.Comment;
import com.app.my.aniconnex.model.Feedback;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.model.Thread;
import com.app.my.aniconnex.utilities.DBHelper;
import com.app.my.aniconnex.view.LoginActivity;
import com.app.my.aniconnex.view.SingleActivity;
import com.app.my.aniconnex.view.TabActivity;
import com.backendless.Backendless;
import com.victor.loading.rotate.RotateLoading;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * Runs once before any test of the class, so all tests read the comments data file loaded into
     * StandIn.
     */
    @BeforeClass
    public static void server() {
        StandIn.restart("src/test/resources/comments-data.txt");
    }

    /** Waits for the first page of the comment list in fragment. */
    static RecyclerView list(Fragment fragment) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.comment_recycler_view);
        // The adapter is set once the first page arrives. Idling the main looper then runs the
        // queued binding work, so the rows exist before anyone reads them.
        waitFor(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The comment screen of item id as TabActivity (args null) or DisplayThreadActivity builds it. */
    static RecyclerView open(String id, Bundle args) {
        // The id is a static that the fragment reads when it is created, so it must be set before
        // getFragmentByName runs.
        Constants.mPostCommentId = id;
        Fragment fragment = Constants.getFragmentByName("CommentFragment", "", "", false, false);
        // Arguments given here replace those the fragment was created with, which is how the
        // thread page's flags reach it.
        if (args != null) fragment.setArguments(args);
        // commitNow attaches the fragment right away, so its view exists when list() reads it.
        // Each call builds a new host activity.
        Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager()
                .beginTransaction().add(android.R.id.content, fragment).commitNow();
        return list(fragment);
    }

    /**
     * Only the children attached to the RecyclerView are read, in screen order, each as "owner:
     * comment".
     */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i), R.id.list_view_owner) + ": " + text(list.getChildAt(i), R.id.list_view_comment));
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void send(RecyclerView list, String comment) {
        // The comment box and the send button sit in the list's parent view, next to the list.
        View root = (View) list.getParent();
        ((EditText) root.findViewById(R.id.comment_edit_text)).setText(comment);
        root.findViewById(R.id.send_comment_button).performClick();
    }

    /** Taps row i and picks action (0 Quote, 1 Copy, 2 Report) in the dialog. */
    static void action(RecyclerView list, int i, int action) {
        list.getChildAt(i).performClick();
        // Tapping a row opens an AlertDialog, and the item at index action is clicked in it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    static void guest() {
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.login_as_guest_button).performClick();
    }

    /**
     * The query is built with Constants.setUpQuery and a where clause, and only the first page of
     * results is returned.
     */
    static <E> List<E> find(Class<E> table, String where) {
        return Backendless.Persistence.of(table).find(Constants.setUpQuery(null, where)).getCurrentPage();
    }

    @Test
    public void commentsUnderAnAnimeTab() {
        TestSupport.signUp("annie", "secret1", "annie@mail.example");
        ObjectHolder.getInstance().setAnime(Backendless.Persistence.of(Anime.class).findById("A1"));
        Constants.mPostCommentId = "A1";
        // Three pages are set up so that the comment fragment is page index 2, the one read below.
        ObjectHolder.getInstance().setSetupFragmentDataList(Arrays.asList(new SetupFragmentData("Information", "DisplayAnimeFragment", "", ""),
                new SetupFragmentData("Episode", "EpisodeListFragment", "", ""), new SetupFragmentData("Comment", "CommentFragment", "", "")));
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, new Intent().putExtra("AppTitle", "Sky Harbor")).setup().get();
        RecyclerView list = list(tab.getSupportFragmentManager().getFragments().get(2));
        assertEquals(Arrays.asList("dave: first!"), rows(list));

        // A comment made only of whitespace is rejected with a toast, and nothing is sent.
        send(list, " ");
        assertEquals("Comment cannot be empty", ShadowToast.getTextOfLatestToast());
        send(list, "hello all");
        waitFor(() -> "Sent".equals(ShadowToast.getTextOfLatestToast()));
        // The sent comment goes to the top, because the list shows the newest first.
        assertEquals(Arrays.asList("annie: hello all", "dave: first!"), rows(list));
        assertEquals("annie", find(Comment.class, "postCommentId = 'A1' AND comment = 'hello all'").get(0).getOwner());

        action(list, 1, 0);
        // Quote fills the comment box with the row's "owner: comment" wrapped in double quotes.
        assertEquals("\"dave: first!\"", ((EditText) tab.findViewById(R.id.comment_edit_text)).getText().toString());
        action(list, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) tab.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts only the comment text on the clipboard, without the owner.
        assertEquals("first!", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Tapping an owner's name opens a SingleActivity whose UserListFragment is filtered on
        // that username.
        list.getChildAt(1).findViewById(R.id.list_view_owner).performClick();
        assertEquals(SingleActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        SetupFragmentData search = ObjectHolder.getInstance().getSetupFragmentDataList().get(0);
        assertEquals("UserListFragment username = 'dave'", search.getFragmentName() + " " + search.getWhereClause());
    }

    @Test
    public void reportACommentSavesFeedbackAndCloses() {
        TestSupport.signUp("rita1", "secret1", "rita@mail.example");
        RecyclerView list = open("M1", null);
        action(list, 0, 2);
        Activity host = (Activity) list.getContext();
        // Report starts a SingleActivity from the host activity, and it is built from that intent.
        SingleActivity report = Robolectric.buildActivity(SingleActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        report.findViewById(R.id.feedback_send_button).performClick();
        assertEquals("Reason cannot be empty", ShadowToast.getTextOfLatestToast());

        ((EditText) report.findViewById(R.id.feedback_edit_text)).setText("off topic");
        report.findViewById(R.id.feedback_send_button).performClick();
        waitFor(report::isFinishing);
        assertEquals("Report have been sent", ShadowToast.getTextOfLatestToast());
        String id = find(Comment.class, "postCommentId = 'M1'").get(0).getObjectId();
        // The stored feedback joins "CommentID: ", the comment's id, the quoted "owner: comment"
        // and, after a newline, the reason, for example CommentID: X"dave: nice song" followed by
        // a new line and off topic.
        assertEquals("CommentID: " + id + "\"dave: nice song\"\noff topic", find(Feedback.class, "creator = 'rita1'").get(0).getFeedback());
    }

    @Test
    public void listsLeaveOutDeletedOtherItemsAndBlockedOwners() {
        guest();
        // An entry for blocky is added to the local friend list before the two lists are opened.
        new DBHelper(RuntimeEnvironment.getApplication()).insertFriendList("B1", "blocky", "null", "2016-01-01", 0);
        // A2 and M1 are expected to show only these rows.
        assertEquals(Arrays.asList("Aniconnex: welcome", "carla: old one"), rows(open("A2", null)));
        assertEquals(Arrays.asList("dave: nice song"), rows(open("M1", null)));
    }

    @Test
    public void threadCommentsOldestFirstAndAReplyUpdatesTheThread() {
        TestSupport.signUp("tommy", "secret1", "tommy@mail.example");
        ObjectHolder.getInstance().setThread(Backendless.Persistence.of(Thread.class).findById("T1"));
        Bundle bundle = new Bundle();
        // These arguments open the fragment as a thread page, sorted by creation time, so its rows
        // run oldest first.
        bundle.putBoolean("isThreadCommentPage", true);
        bundle.putString("sortBy", "created");
        RecyclerView list = open("T1", bundle);
        assertEquals(Arrays.asList("carla: opening post", "dave: reply"), rows(list));

        send(list, "me too");
        waitFor(() -> "Sent".equals(ShadowToast.getTextOfLatestToast()));
        // Idling lets the appended row be bound before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("carla: opening post", "dave: reply", "tommy: me too"), rows(list));
        // A reply also records its sender as the thread's last poster in storage.
        assertEquals("tommy", Backendless.Persistence.of(Thread.class).findById("T1").getLastPostBy());
    }

    @Test
    public void deleteAndRowActionsFollowTheUser() {
        guest();
        RecyclerView list = open("P1", null);
        // A guest gets no comment box, and tapping a row opens no action dialog.
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.comment_container).getVisibility());
        list.getChildAt(0).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        TestSupport.signUp("carla", "secret1", "carla@mail.example");
        // Visibility 8 is View.GONE and 0 is View.VISIBLE. As carla, only her own row (row 2)
        // offers delete.
        assertEquals("[8, 8, 0]", deleteButtons(open("P1", null)));
        // With the user's type set to 3, row 1 offers delete as well, while the row owned by
        // Aniconnex still does not.
        ObjectHolder.getInstance().getUser().setProperty("type", 3);
        assertEquals("[8, 0, 0]", deleteButtons(list = open("P1", null)));

        list.getChildAt(2).findViewById(R.id.comment_delete_button).performClick();
        // Delete asks for confirmation first. Once confirmed, the row shows a placeholder in place
        // of the text until the page is opened again.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        waitFor(() -> "Comment deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("<This comment has been deleted, please refresh the page>", text(list.getChildAt(2), R.id.list_view_comment));
        assertEquals(Arrays.asList("Aniconnex: notice", "dave: his"), rows(open("P1", null)));
    }

    @Test
    public void sendWaitsForTheFirstPageAndWorksAfterAnEmptyLastPage() {
        TestSupport.signUp("paula", "secret1", "paula@mail.example");
        // Fifty comments under A9 give the list more than a first page to scroll through.
        for (int i = 0; i < 50; i++) {
            Comment c = new Comment();
            c.setPostCommentId("A9");
            c.setOwner("dave");
            c.setComment("c" + i);
            c.setUrl("null");
            Backendless.Persistence.save(c);
        }
        Constants.mPostCommentId = "A9";
        Fragment fragment = Constants.getFragmentByName("CommentFragment", "", "", false, false);
        Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager()
                .beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The first send happens before the first page has loaded. The final count check shows
        // this comment was not stored.
        send((RecyclerView) fragment.getView().findViewById(R.id.comment_recycler_view), "too early");
        RecyclerView list = list(fragment);
        // Scrolling to the last row asks for a further page. The wait below ends when the progress
        // bar stops, so a later send meets a list whose last page has already been requested.
        list.scrollToPosition(49);
        shadowOf(Looper.getMainLooper()).idle();
        RotateLoading bar = fragment.getView().findViewById(R.id.comment_list_view_progress_bar);
        waitFor(() -> !bar.isStart());
        send(list, "after the last page");
        waitFor(() -> "Sent".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one comment by paula exists: the second send went through, and the early one did
        // not.
        assertEquals(1, find(Comment.class, "postCommentId = 'A9' AND owner = 'paula'").size());
    }

    /** Visibility of the delete button of each row, newest first. */
    static String deleteButtons(RecyclerView list) {
        // Collects the delete button visibility of each attached row and returns it as a list
        // string such as "[8, 0, 0]".
        List<Integer> v = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            v.add(list.getChildAt(i).findViewById(R.id.comment_delete_button).getVisibility());
        return v.toString();
    }
}
