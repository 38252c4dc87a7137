/*
 * A login screen that prefills user name and password from the TVServices instance held by
 * MainActivity and checks them. On success it hands them to that instance's saver, sets them on
 * the instance, resets its state to TV_EMPTY_DATA and closes. Either the sign-in button or the
 * password field's done action runs attemptLogin. Digit keys pressed in the user name field are
 * appended by setTextString, at most one per second.
 */
package com.syviro.surf_tv;

import General.TVServices;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A login screen that offers login via user name/password.
 */
public class LoginActivity extends Activity {


    // UI references.
    private EditText mUsernameView;
    private EditText mPasswordView;
    /**
     * Read when the screen is created; attemptLogin writes the accepted credentials back into it.
     */
    TVServices tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        tv = MainActivity.mainTVServices;

        mUsernameView = findViewById(R.id.username);

        mPasswordView = findViewById(R.id.password);
        mUsernameView.requestFocus();
        mUsernameView.setText(tv.mUser);
        mPasswordView.setText(tv.mPass);

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL arrives for a hardware Enter key, so both the soft keyboard's done
                // action and Enter submit the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mSignInButton = findViewById(R.id.email_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mUsernameView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled=false;
                // Number keys append their digit through setTextString and are consumed. Center is
                // left unhandled. Delete is marked handled, so the field's own deletion does not
                // run, and any other key is reported as unhandled.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        break;
                    case KeyEvent.KEYCODE_0:
                        setTextString("0");
                        handled=true;
                        break;
                    case KeyEvent.KEYCODE_1:
                        setTextString("1");
                        handled=true;
                        break;
                    case KeyEvent.KEYCODE_2:
                        setTextString("2");
                        handled=true;
                        break;
                    case KeyEvent.KEYCODE_3:
                        setTextString("3");
                        handled=true;
                        break;
                    case KeyEvent.KEYCODE_4:
                        setTextString("4");
                        handled=true;
                        break;
                    case KeyEvent.KEYCODE_5:
                        setTextString("5");
                        handled=true;
                        break;
                    case KeyEvent.KEYCODE_6:
                        setTextString("6");
                        handled=true;
                        break;
                    case KeyEvent.KEYCODE_7:
                        setTextString("7");
                        handled=true;
                        break;
                    case KeyEvent.KEYCODE_8:
                        setTextString("8");
                        handled=true;
                        break;
                    case KeyEvent.KEYCODE_9:
                        setTextString("9");
                        handled=true;
                        break;
                    case KeyEvent.KEYCODE_DEL:
                        handled=true;
                        break;
                }
                return handled;
            }
        });
    }

    /**
     * Time of the last accepted digit; it starts at 0, so the first digit always passes.
     */
    private long lastKeyTime;
    public void setTextString(String s) {

        // Digits within 1000 ms of the last accepted one are dropped, so presses at T, T+400 ms
        // and T+1200 ms keep the first and third.
        if ( System.currentTimeMillis()-lastKeyTime <1000)  return;
        lastKeyTime =  System.currentTimeMillis();
        String text;
        text = mUsernameView.getText().toString() + s;
        mUsernameView.setText(text);
        // Moves the caret to the end so the next digit appears after the text.
        mUsernameView.setSelection(mUsernameView.getText().length());
    }

    /**
     * Validates the login form and stores the entered credentials.
     * If there are form errors (invalid password, missing fields, etc.), the
     * errors are presented and nothing is stored.
     */
    private void attemptLogin() {

        // Reset errors.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String username = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();
        View focusView = null;

        boolean cancel = false;
        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // The user name is checked second, so when both fields fail, focus goes to the user name.
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(getString(R.string.error_field_required));
            focusView = mUsernameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else {
                // The values are handed to saver and also set on the shared instance before its
                // state is reset and the screen closes.
                tv.saver.SaveUserPass(username, password);
                tv.mUser = username;
                tv.mPass = password;
                tv.state = TVServices.TV_EMPTY_DATA;
                finish();
            }

        }



    /**
     * Needs more than four characters: abcd fails and abcde passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

}
