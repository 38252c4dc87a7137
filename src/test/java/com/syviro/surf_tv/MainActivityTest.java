/*
 * Robolectric tests of MainActivity's start-up against the local back end. With credentials
 * stored, the activity loads the provider's data and reports progress in R.id.status. It shows the
 * four menu buttons only once ready. Other tests cover voice words that open screens, and the
 * state on each failure: a refused connection that retries, a server name the certificate does not
 * cover, and a wrong password that opens the login page. Status and MenuShown are the two screen
 * probes shared by these tests.
 */
package com.syviro.surf_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import android.view.View;
import android.widget.TextView;

import General.Channel;
import General.TVServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import backend.StandIn;

/** Job 1, loading the provider's data, and the state on each failure. */
public class MainActivityTest extends AppTestBase {

    static String Status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.status)).getText().toString();
    }

    /**
     * True only when all four buttons are visible, so !MenuShown holds as soon as any one of them
     * is hidden.
     */
    static boolean MenuShown(MainActivity main) {
        return main.findViewById(R.id.livetv).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.shows).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.apps).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.pvrshows).getVisibility() == View.VISIBLE;
    }

    @Test
    public void loadsDataThenShowsTheMenu() throws Exception {
        // Captured before start-up so the test can show afterwards that the app did not replace
        // the process-wide HTTPS socket factory.
        SSLSocketFactory others = HttpsURLConnection.getDefaultSSLSocketFactory();
        StoreUser(USER, PASSWORD);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(!MenuShown(main));
        // one status check a second, however often the screen pauses and resumes
        controller.pause().resume();
        // Runs pending looper work first, so the counter baseline is read after the resume has
        // settled.
        shadowOf(Looper.getMainLooper()).idle();
        // delayedDownload counts status checks. Three seconds of looper time must add exactly 3,
        // so pause and resume must not leave a second repeating check running.
        int checks = main.delayedDownload;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(checks + 3, main.delayedDownload);
        WaitFor(() -> Status(main).equals("Ready ... ") && MenuShown(main));
        WaitFor(() -> Loaded(main));
        // the bundled certificate is trusted by the app's own connections alone
        assertSame(others, HttpsURLConnection.getDefaultSSLSocketFactory());

        TVServices tv = MainActivity.GetTvServices();
        // The counts and values below come from the back end's data file.
        assertEquals(4, tv.listChannels.size());
        Channel news = tv.GetChannel(101);
        // The URL checked here has no key in its path, although the back end's GetEPG sends each
        // channel one path built from its cid and its key. The key is checked as a separate field.
        assertEquals("http://127.0.0.1/live/101/index.m3u8", news.liveUrl);
        assertEquals("0hXi8XefFfkxapUy", news.live_sec_key);
        assertTrue(news.epgArray.length() > 0);
        assertEquals(1, tv.GetPVRRecordings().size());
        assertTrue(tv.GetListCategories().contains("Documentary"));
        // The on-demand link of the channel's server carries the token the back end returns for
        // GetOnDemandToken.
        assertEquals("http://127.0.0.1/live/OnDemand.php?token=odt-6c1e9b27", tv.GetServerLinkById(news.ServerId));
    }

    @Test
    public void spokenWordsOpenTheirScreens() throws Exception {
        // Each SEARCH press is followed by Say with the spoken words. A sentence naming recordings
        // must start ListRecordings.
        MainActivity main = StartReady();
        Press(main, KeyEvent.KEYCODE_SEARCH);
        Say(main, "Show my recordings.");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ListRecordings.class.getName(), next.getComponent().getClassName());
        // Nothing else was started, so the sentence opened exactly one screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        Press(main, KeyEvent.KEYCODE_SEARCH);
        Say(main, "favorites");
        // "favorites" must open the channel list in favourites mode, which LIST_CHAN_TYPE marks as
        // 1.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra(MainChannelList.LIST_CHAN_TYPE, 0));
    }

    @Test
    public void refusedConnectionShowsTheErrorAndRetries() throws Exception {
        // With the server stopped before start-up, the connection is refused. The status must name
        // ERROR_CONNECTION_ERROR and say it is retrying, while the menu stays hidden.
        standIn.stop();
        StoreUser(USER, PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WaitFor(() -> Status(main).startsWith("Error: " + TVServices.ERROR_CONNECTION_ERROR + " ")
                && Status(main).endsWith(", retrying ... "));
        assertTrue(!MenuShown(main));

        // A fresh server on the same ports. The activity, still retrying, must reach Ready without
        // being restarted.
        standIn = new StandIn("stubs/standin.json");
        standIn.start();
        WaitFor(() -> Status(main).equals("Ready ... ") && MenuShown(main));
    }

    @Test
    public void aServerNameItsCertificateDoesNotHoldIsRefused() throws Exception {
        StoreUser(USER, PASSWORD);
        // localhost names the same machine as 127.0.0.1. The TLS check must still fail because the
        // certificate does not hold that name, and the status reports no answer from localhost.
        Saver().SaveServerIP("localhost");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WaitFor(() -> Status(main).equals("Error: " + TVServices.ERROR_CONNECTION_ERROR + " No answer from localhost, retrying ... "));
    }

    @Test
    public void aWrongPasswordOpensTheLoginPage() throws Exception {
        // The back end answers Login with sta "invalid" when the password differs, and the app
        // must then open the login page instead of the menu.
        StoreUser(USER, "wrong-password");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WaitFor(() -> MainActivity.GetTvServices().GetState() == TVServices.ERROR_OPENED_LOGINPAGE);
        Open(main, LoginActivity.class);
        assertTrue(!MenuShown(main));
    }
}
