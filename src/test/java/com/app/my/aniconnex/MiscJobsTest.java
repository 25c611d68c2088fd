/*
 * Checks smaller screens and helpers under Robolectric. Feedback from the menu is validated, saved
 * and read back through Backendless; the web page screen loads the URL held in ObjectHolder, keeps
 * links in place and handles back; the disclaimer opens from setup data; and the ad activity
 * finishes on an intent it does not handle. The last test places a forwarding HTTP server between
 * the SDK and the server it calls, so that the query and the answer can be seen on the wire. It
 * swaps the JVM-wide default ProxySelector and puts it back in a finally block.
 */
package com.app.my.aniconnex;

import static com.app.my.aniconnex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.app.my.aniconnex.controller.BackendlessApi;
import com.app.my.aniconnex.model.Feedback;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.view.LoginActivity;
import com.app.my.aniconnex.view.MenuActivity;
import com.app.my.aniconnex.view.SingleActivity;
import com.app.my.aniconnex.view.WebPageActivity;
import com.backendless.Backendless;
import com.garranix.kocxd269848.AdActivity;
import com.garranix.kocxd269848.AdManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    @BeforeClass
    public static void server() {
        StandIn.restart(null);
    }

    @Test
    public void feedbackFromTheMenuIsSavedAndItsLinksOpenWebPages() {
        TestSupport.signUp("fiona", "secret1", "fiona@mail.example");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.navigateToFeedback(null);
        SingleActivity single = Robolectric.buildActivity(SingleActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // The first tap has an empty field, so it must be refused with a toast before anything is
        // saved.
        single.findViewById(R.id.feedback_send_button).performClick();
        assertEquals("Feedback cannot be empty", ShadowToast.getTextOfLatestToast());

        ((EditText) single.findViewById(R.id.feedback_edit_text)).setText("More music please");
        single.findViewById(R.id.feedback_send_button).performClick();
        waitFor(() -> "Feedback have been sent".equals(ShadowToast.getTextOfLatestToast()));
        // The saved row is found by its creator, the name just signed up, so the feedback must be
        // stored under the current user's name.
        Feedback saved = Backendless.Persistence.of(Feedback.class).find(Constants.setUpQuery(null, "creator = 'fiona'")).getCurrentPage().get(0);
        assertEquals("More music please", saved.getFeedback());

        // Both link buttons must start WebPageActivity; the URL left in ObjectHolder is the one
        // from the last click, the download page.
        for (int button : new int[]{R.id.feedback_anime_list_button, R.id.feedback_download_button}) {
            single.findViewById(button).performClick();
            assertEquals(WebPageActivity.class.getName(), shadowOf(single).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals("http://www.anime-app.example/download-episode.html", ObjectHolder.getInstance().getURL());
    }

    @Test
    public void webPageLoadsTheHeldUrlKeepsLinksAndGoesBack() {
        ObjectHolder.getInstance().setURL("http://www.example.com/a.html");
        ActivityController<WebPageActivity> controller = Robolectric.buildActivity(WebPageActivity.class).setup();
        WebPageActivity page = controller.get();
        WebView web = (WebView) page.findViewById(R.id.web_page_web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://www.example.com/a.html", shadow.getLastLoadedUrl());

        // shouldOverrideUrlLoading returns true and the link is still loaded, so the client keeps
        // navigation inside this WebView.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/b.html"));
        assertEquals("http://www.example.com/b.html", shadow.getLastLoadedUrl());

        // Two history entries give the page something to go back to, so the back key goes to
        // goBack and the activity stays open.
        shadow.pushEntryToHistory("http://www.example.com/a.html");
        shadow.pushEntryToHistory("http://www.example.com/b.html");
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        // Leaving and coming back resumes the page.
        controller.pause().resume();
        assertTrue(shadow.wasOnPauseCalled() && shadow.wasOnResumeCalled());
    }

    @Test
    public void disclaimerOpensByName() {
        // SingleActivity is built without an intent, so this single entry in ObjectHolder is what
        // selects the disclaimer fragment.
        ObjectHolder.getInstance().setSetupFragmentDataList(Arrays.asList(new SetupFragmentData("Disclaimer", "DisclaimerFragment", "", "")));
        SingleActivity single = Robolectric.buildActivity(SingleActivity.class).setup().get();
        assertTrue(((TextView) single.findViewById(R.id.disclaimer_text_view)).getText().toString().startsWith("No video content"));
    }

    @Test
    public void adActivityFinishesOnAnUnknownIntentAndClearsTheAdContent() {
        AdManager.setAdContent("<div>ad</div>");
        // An action the activity does not handle makes it finish during setup, and destroying it
        // afterwards clears the content set above.
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, new Intent("unknown.action")).setup();
        assertTrue(ad.get().isFinishing());
        ad.destroy();
        assertNull(AdManager.getAdContent());
    }

    @Test
    public void backendlessApiFindReachesTheServerWithTheQuery() throws Exception {
        // The login screen is built only for what its startup sets up before the save; nothing
        // about it is asserted.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Feedback feedback = new Feedback();
        feedback.setCreator("gusto");
        feedback.setFeedback("hi there");
        Backendless.Persistence.save(feedback);
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 picks a free loopback port; the handler forwards each request to its original URI
        // and records the request body followed by the response body.
        HttpServer probe = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        probe.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // Proxy.NO_PROXY stops the forwarded request from going back through the selector
            // installed below, which would send it to this handler again.
            HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
            c.setDoOutput(true);
            c.getOutputStream().write(body);
            byte[] answer = c.getInputStream().readAllBytes();
            seen.add(new String(body, StandardCharsets.UTF_8) + new String(answer, StandardCharsets.UTF_8));
            // The status and body from upstream are passed back unchanged, with the length known
            // before the headers are sent.
            ex.sendResponseHeaders(c.getResponseCode(), answer.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(answer);
            }
        });
        probe.start();
        // The SDK's requests go through the probe, which hands them on to the stand-in.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Every URI is sent to the probe, not only the SDK's requests, until the default
                // selector is restored.
                return Arrays.asList(new Proxy(Proxy.Type.HTTP, probe.getAddress()));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // Null is passed as the fragment; the wait looks for an exchange holding both the
            // where clause sent and the saved feedback text that came back.
            BackendlessApi.getItemInFragment(null, Feedback.class, Constants.setUpQuery("created", "creator = 'gusto'"));
            waitFor(() -> seen.stream().anyMatch(s -> s.contains("creator = 'gusto'") && s.contains("hi there")));
        } finally {
            // The selector is restored and the probe stopped even when the wait fails, so later
            // tests are not routed to a closed port.
            ProxySelector.setDefault(direct);
            probe.stop(0);
        }
    }
}
