package com.syviro.surf_tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import General.SaveInformation;
import General.TVServices;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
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

    void StoreUser(String user, String password) {
        SaveInformation saver = new SaveInformation();
        saver.loadData(app);
        saver.SaveUserPass(user, password);
    }

    /** Runs the main looper, a little at a time, while the background work goes on. */
    static void WaitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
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
    static <T extends Activity> T Open(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(next != null && next.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, next).setup().get();
    }
}
