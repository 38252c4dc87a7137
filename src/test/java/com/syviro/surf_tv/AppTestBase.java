package com.syviro.surf_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.widget.AdapterView;

import com.google.android.exoplayer2.ui.PlayerView;

import General.PlayerActivity;
import General.SaveInformation;
import General.TVServices;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import backend.StandIn;

/** Starts the stand-in back end for each test and drives the app as its users do. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String USER = "surfer";
    static final String PASSWORD = "waves2026";

    Application app;
    StandIn standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivity.mainTVServices = null;
        // the device's id, as the host sets it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        standIn = new StandIn("stubs/standin.json");
        standIn.start();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    SaveInformation Saver() {
        SaveInformation saver = new SaveInformation();
        saver.loadData(app);
        return saver;
    }

    void StoreUser(String user, String password) {
        Saver().SaveUserPass(user, password);
    }

    /** Runs the main looper, a little at a time, while the background work goes on. */
    static void WaitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    static boolean Loaded(MainActivity main) {
        return main.mAuthTask != null && main.mAuthTask.getStatus() == AsyncTask.Status.FINISHED;
    }

    /** MainActivity with the stand-in's account stored, once all its data is loaded. */
    MainActivity StartReady() throws Exception {
        StoreUser(USER, PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WaitFor(() -> Loaded(main) && MainActivity.GetTvServices().GetState() == TVServices.TV_READY);
        return main;
    }

    /** Opens the activity that from started last. */
    static <T extends Activity> ActivityController<T> Launch(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(next != null && next.getComponent().getClassName().equals(cls.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(cls, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static <T extends Activity> T Open(Activity from, Class<T> cls) {
        return Launch(from, cls).get();
    }

    /** An item of the activity's list (or grid), and a click on it. */
    static Object Item(Activity activity, int id, int position) {
        return ((AdapterView<?>) activity.findViewById(id)).getAdapter().getItem(position);
    }

    static void Click(Activity activity, int id, int position) {
        ((AdapterView<?>) activity.findViewById(id)).performItemClick(null, position, 0);
    }

    /**
     * Plays what the intent asks for in PlayerActivity: the stand-in serves the playlist first,
     * then a segment, never a key, and the player decodes it without error.
     */
    PlayerActivity Play(Intent intent, String playlist) throws Exception {
        standIn.served.clear();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        WaitFor(() -> standIn.served.stream().anyMatch(path -> path.endsWith(".ts")));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(playlist, standIn.served.get(0));
        assertTrue(standIn.served.stream().noneMatch(path -> path.endsWith(".key")));
        assertNull(((PlayerView) player.findViewById(R.id.player)).getPlayer().getPlayerError());
        return player;
    }

    /** A key of the remote, pressed and released. */
    static void Press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the speech recognizer that activity started, as the host's recognizer would. */
    static void Say(Activity activity, String words) {
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        ArrayList<String> results = new ArrayList<>(Arrays.asList(words));
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
    }
}
