/*
 * Robolectric tests of the sign-in screen. OpenLogin starts MainActivity with no stored user and
 * waits until TVServices reports that it opened the login page. It then pauses MainActivity and
 * takes the LoginActivity it launched. The tests check field validation, and that valid input is
 * stored in shared preferences without the user name in plain text while still reading back
 * through Saver. They also check that resuming MainActivity afterwards reaches TV_READY, and how
 * digit keys from a remote control are typed into the user field.
 */
package com.syviro.surf_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import General.TVServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 2, signing in. */
public class LoginActivityTest extends AppTestBase {

    /**
     * Kept as a controller rather than just the activity, so a test can resume MainActivity after
     * signing in.
     */
    ActivityController<MainActivity> main;

    /** MainActivity with no user stored opens the login page. */
    LoginActivity OpenLogin() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        WaitFor(() -> MainActivity.GetTvServices().GetState() == TVServices.ERROR_OPENED_LOGINPAGE);
        // Pausing matches MainActivity going behind the login screen, so a later main.resume()
        // acts as returning from it.
        main.pause();
        return Open(main.get(), LoginActivity.class);
    }

    @Test
    public void refusesAnEmptyUserAndAShortPassword() throws Exception {
        LoginActivity login = OpenLogin();
        EditText user = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);

        // The user name is left empty and the password has four characters. Both fields must show
        // their error, the screen stays open and no user is stored.
        password.setText("abcd");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("This field is required", user.getError().toString());
        assertEquals("This password is too short", password.getError().toString());
        assertFalse(login.isFinishing());
        assertNull(Saver().GetUser());
    }

    @Test
    public void storesGoodInputEncryptedAndTheNextLoadSignsIn() throws Exception {
        LoginActivity login = OpenLogin();
        ((EditText) login.findViewById(R.id.username)).setText(USER);
        EditText password = login.findViewById(R.id.password);
        password.setText(PASSWORD);
        // The DONE action on the password field must submit the form just as the sign-in button
        // does.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(login.isFinishing());

        // Reads the raw stored value. The empty default means a missing entry fails the length
        // check.
        String stored = app.getSharedPreferences("username", 0).getString("data", "");
        assertTrue(stored.length() > 0 && !stored.contains(USER));
        assertEquals(USER, Saver().GetUser());
        assertEquals(PASSWORD, Saver().GetPass());

        // After resuming, the test waits both for TV_READY and for the menu data to be loaded,
        // using the credentials just stored.
        main.resume();
        WaitFor(() -> MainActivity.GetTvServices().GetState() == TVServices.TV_READY && Loaded(main.get()));
    }

    @Test
    public void remoteDigitKeysTypeIntoTheUserName() throws Exception {
        LoginActivity login = OpenLogin();
        EditText user = login.findViewById(R.id.username);

        user.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
        // a second digit within a second is dropped
        user.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        assertEquals("4", user.getText().toString());
        // 1100 ms clears the one-second window with a margin, so this 2 is appended and the field
        // reads "42".
        Thread.sleep(1100);
        user.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        assertEquals("42", user.getText().toString());
    }
}
