/*
 * Drives the mail screens end to end under Robolectric: users are signed up, mail is sent through
 * MailActivity, and the inbox and sent tabs of TabActivity are read through the static lists
 * MailListFragment.mMailList and SentMailListFragment.mSentMailList. The ObjectHolder singleton
 * carries the current user, the searched user and the friend name from step to step, so each
 * screen must be opened only after the right user is set there. tabs() clears both static lists
 * and waits for them to fill again, so the checks that follow it see a fresh load. The tests cover
 * reply, delete from either side, blocked senders, paging after a delete and form validation.
 */
package com.app.my.aniconnex;

import static com.app.my.aniconnex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.my.aniconnex.model.Mail;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.utilities.DBHelper;
import com.app.my.aniconnex.view.MailActivity;
import com.app.my.aniconnex.view.MailListFragment;
import com.app.my.aniconnex.view.MenuActivity;
import com.app.my.aniconnex.view.SentMailListFragment;
import com.app.my.aniconnex.view.TabActivity;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

    @BeforeClass
    public static void server() {
        // This runs once for the class rather than before each test, so nothing here clears data
        // between tests, and each test signs up usernames of its own.
        StandIn.restart(null);
    }

    /** Signs up a user. */
    static BackendlessUser user(String name) {
        // Every user gets the same password, and the email is the name followed by a fixed domain,
        // so each call needs a name no other test uses.
        return TestSupport.signUp(name, "secret1", name + "@mail.com");
    }

    /** As user, opens the mail tabs from the main menu and waits for both lists and the inbox count. */
    static TabActivity tabs(BackendlessUser user) {
        ObjectHolder.getInstance().setUser(user);
        // The count is taken before the screen opens, so the wait below ends only after a new
        // toast, the inbox count message, has appeared.
        int toasts = ShadowToast.shownToastCount();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.navigateToMailList(null);
        // Clearing both lists before the tab screen starts lets the wait notice a fresh load;
        // without it, lists left by an earlier tabs() call would satisfy the wait at once.
        MailListFragment.mMailList = null;
        SentMailListFragment.mSentMailList = null;
        TabActivity tab = next(menu, TabActivity.class);
        waitFor(() -> MailListFragment.mMailList != null && SentMailListFragment.mSentMailList != null
                && ShadowToast.shownToastCount() > toasts);
        return tab;
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric dequeues the intent that the source activity started next and builds the
        // named activity from it, so each call consumes one started intent.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    static MailActivity mail(String fragment) {
        // The "Fragment" extra selects the mode; the tests pass null for a new message, or
        // "ReplyFragment", "SendDirectMail" or "SendFriendMail".
        return Robolectric.buildActivity(MailActivity.class, new Intent().putExtra("Fragment", fragment)).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Fills the form and taps Send; to null keeps the recipient the screen filled in. Returns the toast. */
    static String send(MailActivity mail, String to, String subject, String content) {
        // With null, the recipient stays as the screen filled it, which is what the reply, profile
        // and friend modes rely on.
        if (to != null) ((TextView) mail.findViewById(R.id.mail_to_edit_text)).setText(to);
        ((TextView) mail.findViewById(R.id.mail_subject_edit_text)).setText(subject);
        ((TextView) mail.findViewById(R.id.mail_content_edit_text)).setText(content);
        // When a check fails, the toast read right after the click is the validation message; on
        // success the send may still be running, which sent() waits for.
        mail.findViewById(R.id.mail_send_button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    static String sent(MailActivity mail, String to, String subject, String content) {
        send(mail, to, subject, content);
        // The activity finishing is taken as the sign that the send completed, so the toast read
        // afterwards is its result, for example "Mail Sent".
        waitFor(mail::isFinishing);
        return ShadowToast.getTextOfLatestToast();
    }

    static void dialog(int button) {
        // This clicks inside the most recently shown dialog, so it must follow the click that
        // opened that dialog.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    static String subjects(List<Mail> mails) {
        String s = "";
        // Each subject is followed by a semicolon, so two mails give "Friend;Profile;" and an
        // empty list gives "", which lets one assertEquals check both order and count.
        for (Mail m : mails) s += m.getSubject() + ";";
        return s;
    }

    static ListView list(TabActivity tab, int page) {
        // Page 0 is the inbox fragment and page 1 the sent fragment, taken by their order in the
        // fragment manager.
        return tab.getSupportFragmentManager().getFragments().get(page).getView().findViewById(R.id.mail_list_view);
    }

    /** Deletes the first row through its delete button in a tab's list, after a back press and a cancel. */
    static void deleteRow(TabActivity tab, int page) {
        ListView list = list(tab, page);
        // The row view for position 0 is built directly from the adapter, so its delete button can
        // be clicked without the list being laid out.
        View button = list.getAdapter().getView(0, null, list).findViewById(R.id.mail_list_view_delete_button);
        button.performClick();
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        // The first dialog is closed with back and the second with cancel, and only the third is
        // confirmed; assertNotSame shows that each click opens a new dialog.
        first.onBackPressed();
        waitFor(() -> !first.isShowing());
        button.performClick();
        android.app.Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        dialog(R.id.cancel_button);
        button.performClick();
        assertNotSame(second, ShadowDialog.getLatestDialog());
        // Toasts are reset first, so only the toast from this confirm can end the wait for "Mail
        // deleted".
        ShadowToast.reset();
        dialog(R.id.confirm_button);
        waitFor(() -> "Mail deleted".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newMailReachesInboxAndSentThenOpenReplyAndDelete() {
        BackendlessUser bob = user("mailbob"), ann = user("mailann");
        TabActivity tab = tabs(ann);
        shadowOf(tab).clickMenuItem(R.id.menu_mail_new);
        // The sent list is checked without reopening the tabs, so sending from the tab menu must
        // update SentMailListFragment.mSentMailList itself.
        assertEquals("Mail Sent", sent(next(tab, MailActivity.class), "mailbob", "Hello", "Hi Bob"));
        assertEquals("Hello;", subjects(SentMailListFragment.mSentMailList));

        tab = tabs(bob);
        // The toast that tabs() waited for is the inbox count, which is one mail here.
        assertEquals("You have total: 1 mails in your inbox", ShadowToast.getTextOfLatestToast());
        shadowOf(list(tab, 0)).performItemClick(0);
        MailActivity read = next(tab, MailActivity.class);
        assertEquals("From: mailann", text(read, R.id.mail_from_edit_text));
        assertEquals("Hi Bob", text(read, R.id.mail_content_text_view));
        // A received mail opens read-only: the send button is hidden, and reply and delete come
        // from the menu.
        assertEquals(View.GONE, read.findViewById(R.id.mail_send_button).getVisibility());
        shadowOf(read).clickMenuItem(R.id.menu_display_mail_reply);
        MailActivity reply = next(read, MailActivity.class);
        assertEquals("mailann", text(reply, R.id.mail_to_edit_text));
        // Reusing the subject shown on the reply screen keeps its prefilled value, which later
        // appears as "RE: Hello".
        assertEquals("Mail Sent", sent(reply, null, text(reply, R.id.mail_subject_edit_text), "Hi Ann"));
        shadowOf(read).clickMenuItem(R.id.menu_display_mail_delete);
        dialog(R.id.confirm_button);
        waitFor(read::isFinishing);
        // Deleting from the open mail also removes it from the inbox list in memory, checked here
        // before any reload.
        assertEquals(0, MailListFragment.mMailList.size());

        tabs(bob);
        // After a reload the inbox is still empty, so the delete reached the server, while the
        // reply stays in the replier's sent list.
        assertEquals("You have total: 0 mails in your inbox", ShadowToast.getTextOfLatestToast());
        assertEquals("RE: Hello;", subjects(SentMailListFragment.mSentMailList));
        tab = tabs(ann);
        assertEquals("Hello;", subjects(SentMailListFragment.mSentMailList));
        assertEquals("RE: Hello;", subjects(MailListFragment.mMailList));
        // MailListFragment.mMail is set directly as the mail the reply screen reads; a subject
        // that already starts with "RE: " comes back unchanged instead of gaining a second prefix.
        MailListFragment.mMail = MailListFragment.mMailList.get(0);
        assertEquals("RE: Hello", text(mail("ReplyFragment"), R.id.mail_subject_edit_text));
    }

    @Test
    public void mailFromProfileAndFriendReachesInboxAndSentDeleteHidesItForTheSenderOnly() {
        BackendlessUser cat = user("mailcat"), dan = user("maildan");
        // The profile mode sends to the searched user and the friend mode to the friend name, both
        // held in ObjectHolder, so each is set before its screen opens.
        ObjectHolder.getInstance().setUser(dan);
        ObjectHolder.getInstance().setSearchUser(cat);
        assertEquals("Mail Sent", sent(mail("SendDirectMail"), null, "Profile", "From the profile"));
        ObjectHolder.getInstance().setFriendName("mailcat");
        assertEquals("Mail Sent", sent(mail("SendFriendMail"), null, "Friend", "From the friend list"));

        TabActivity tab = tabs(dan);
        // The newest mail comes first: the friend mail was sent second and heads the list.
        assertEquals("Friend;Profile;", subjects(SentMailListFragment.mSentMailList));
        // Page 1 is the sent tab, so the first sent row, the friend mail, is removed.
        deleteRow(tab, 1);
        assertEquals("Profile;", subjects(SentMailListFragment.mSentMailList));
        shadowOf(list(tab, 1)).performItemClick(0);
        MailActivity read = next(tab, MailActivity.class);
        assertEquals("To: mailcat", text(read, R.id.mail_to_edit_text));
        // A fresh menu is inflated here because clickMenuItem gives no access to item visibility;
        // reply must be hidden for sent mail.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(read);
        read.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_display_mail_reply).isVisible());
        shadowOf(read).clickMenuItem(R.id.menu_display_mail_delete);
        dialog(R.id.confirm_button);
        waitFor(read::isFinishing);
        assertEquals(0, SentMailListFragment.mSentMailList.size());

        tabs(dan);
        assertEquals(0, SentMailListFragment.mSentMailList.size());
        tabs(cat);
        // Deletes on the sender's side hide mail only for the sender, so the receiver still sees
        // both mails.
        assertEquals("Friend;Profile;", subjects(MailListFragment.mMailList));
    }

    @Test
    public void inboxLeavesOutBlockedSendersAndDeleteHidesItForTheReceiverOnly() {
        BackendlessUser fay = user("mailfay"), eve = user("maileve");
        ObjectHolder.getInstance().setUser(fay);
        sent(mail(null), "maileve", "Spam", "Buy now");
        ObjectHolder.getInstance().setUser(eve);
        // A mail sent to oneself lands in that user's inbox and sent list alike.
        sent(mail(null), "maileve", "Note", "To myself");
        tabs(eve);
        assertEquals("Note;Spam;", subjects(MailListFragment.mMailList));

        // Putting the first sender into the local DBHelper friend table with these arguments is
        // what makes the inbox leave out that sender's mail.
        new DBHelper(RuntimeEnvironment.getApplication()).insertFriendList(fay.getObjectId(), "mailfay", "null", "", 0);
        TabActivity tab = tabs(eve);
        assertEquals("Note;", subjects(MailListFragment.mMailList));
        // The delete on the receiver's side hides Note from the inbox, but the last check shows it
        // stays in the same user's sent list.
        deleteRow(tab, 0);
        assertEquals(0, MailListFragment.mMailList.size());
        tabs(eve);
        assertEquals(0, MailListFragment.mMailList.size());
        assertEquals("Note;", subjects(SentMailListFragment.mSentMailList));
    }

    @Test
    public void deleteThenScrollLoadsTheNextPageInBothTabsAndANewViewStartsAtTheTop() {
        BackendlessUser gus = user("mailgus");
        // This creates 51 mails, each from and to the same user, so both tabs hold more than the
        // first page loads; M0 is the oldest and M50 the newest.
        for (int i = 0; i < 51; i++) {
            Mail m = new Mail();
            m.setSender("mailgus");
            m.setReceiver("mailgus");
            m.setSubject("M" + i);
            m.setContent("x");
            m.setSenderDisplay(true);
            m.setReceiverDisplay(true);
            Backendless.Persistence.save(m);
        }
        TabActivity tab = tabs(gus);
        for (int page = 0; page < 2; page++) {
            deleteRow(tab, page);
            ListView list = list(tab, page);
            // Trace: the first page holds M50 to M1 (50 rows); the delete leaves 49, and selecting
            // row 48 near the end loads more, so the count reaches 50 with M0 last, at index 49.
            list.setSelection(48);
            waitFor(() -> list.getAdapter().getCount() == 50);
            assertEquals("M0", ((Mail) list.getAdapter().getItem(49)).getSubject());
        }
        Fragment sent = tab.getSupportFragmentManager().getFragments().get(1);
        // Detaching and then reattaching rebuilds the sent tab; its list is cleared in between so
        // the wait can see the reload, which must start from the top at M49, because M50 was
        // deleted.
        tab.getSupportFragmentManager().beginTransaction().detach(sent).commitNow();
        SentMailListFragment.mSentMailList = null;
        tab.getSupportFragmentManager().beginTransaction().attach(sent).commitNow();
        waitFor(() -> SentMailListFragment.mSentMailList != null);
        assertEquals("M49", SentMailListFragment.mSentMailList.get(0).getSubject());
    }

    @Test
    public void aUsernameWithAQuoteListsItsSentMail() {
        BackendlessUser ole = user("mailole");
        // Only the local user object is renamed to contain a quote; the lookups built from that
        // name must still find the mail.
        ole.setProperty("username", "mail'ole");
        ObjectHolder.getInstance().setUser(ole);
        sent(mail(null), "mail'ole", "Quote", "Hi");
        tabs(ole);
        assertEquals("Quote;", subjects(SentMailListFragment.mSentMailList));
        // The same mail also counts as one inbox mail, so the lookup on the receiver side handles
        // the quote as well.
        assertEquals("You have total: 1 mails in your inbox", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendChecksRecipientSubjectAndContent() {
        MailActivity mail = mail(null);
        // 500 characters is the longest accepted content; each call breaks exactly one rule, using
        // 3 or 21 recipient characters (limits 5 to 20), an empty or 51-character subject, and
        // empty or 501-character content.
        String ok = "x".repeat(500);
        assertEquals("Mail recipient have to be at least 5 characters", send(mail, "abc", "Hi", ok));
        assertEquals("Mail recipient cannot be over 20 characters", send(mail, "x".repeat(21), "Hi", ok));
        assertEquals("Mail Subject cannot be empty", send(mail, "mailbob", "", ok));
        assertEquals("Mail Subject cannot be over 50 characters", send(mail, "mailbob", "x".repeat(51), ok));
        assertEquals("Mail content cannot be empty", send(mail, "mailbob", "Hi", ""));
        assertEquals("Mail content cannot be over 500 characters", send(mail, "mailbob", "Hi", ok + "x"));
    }
}
