/*
 * Runs the home screen: it keeps one shared TVServices instance and polls it once a second through
 * a self-reposting Handler runnable. Polling starts in onCreate, is restarted in onResume and
 * stops after onPause sets finishTimer. Each poll reads the service state and may start an
 * InitalizeTVServices background task that loads TV info, the guide, recordings and on-demand
 * data. The same poll writes the status text and shows the four menu entries only in TV_READY.
 * Clicks, remote keys and spoken words all lead to the same show* methods, which open the other
 * screens.
 */
package com.syviro.surf_tv;

import General.TVServices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

public class MainActivity extends Activity {
    /**
     * Holds the most recently started load task; each reload replaces the reference without
     * cancelling an earlier task.
     */
    InitalizeTVServices mAuthTask = null;
    /**
     * Static, so it outlives a recreated activity; onCreate builds it only when null, and other
     * screens reach it through GetTvServices.
     */
    public static TVServices mainTVServices;

    /**
     * Counts polls since the last reload, and a value of zero starts a reload; the first poll
     * reloads and leaves it at 1.
     */
    public int delayedDownload = 0;
    /**
     * Wall-clock milliseconds when the last reload was started; it drives the 10-hour refresh.
     */
    private long lastUpdateTime;

    /**
     * Delay in milliseconds between polls.
     */
    private int tryInterval = 1000;
    /**
     * Set by onPause; the runnable checks it and stops reposting itself.
     */
    private boolean finishTimer = false;
    private Handler mHandler;
    TextView txStatus;

    private static final int SPEECH_REQUEST_CODE = 0;

    public static TVServices GetTvServices() {
        return mainTVServices;
    }

    /**
     * Each run reposts itself, so exactly one chain stays alive until finishTimer is seen.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            if (finishTimer)
                return;
            UpdateViewMainActivity();
            mHandler.postDelayed(mStatusChecker, tryInterval);
        }
    };

    private void UpdateViewMainActivity() {
        int state;

        // The state is read once here, before a reload can reset it; the visibility check further
        // down calls GetState again instead of using this copy.
        state = mainTVServices.GetState();
        // Retry timing: while not ready, the count climbs 1, 2, … 31, then is reset to 0 and a
        // reload fires, so at a 1000 ms interval a failed load is retried about every 31 seconds.
        if (state != TVServices.TV_READY && delayedDownload > 30 )
            delayedDownload = 0;
        // reload at start, after repeated failures, or every 10 hours
        if (delayedDownload == 0 || (lastUpdateTime + 10*60*60*1000) < System.currentTimeMillis()) {
            lastUpdateTime = System.currentTimeMillis();
            // The state is reset before the task starts, so the poll does not keep acting on a
            // stale ready or error value while loading.
            mainTVServices.state = TVServices.TV_EMPTY_DATA;
            // execute runs doInBackground on a background thread; this poll does not wait for it.
            mAuthTask = new InitalizeTVServices(mainTVServices);
            mAuthTask.execute();
        }

        delayedDownload++;

        if (state == TVServices.TV_LOGIN_STARTED) {
            txStatus.setText("Initializing  ... ");
        } else if (state == TVServices.TV_READY) {
            txStatus.setText("Ready ... ");
        } else if (state < 0) {
            // After the login screen opens, the state is overwritten with ERROR_OPENED_LOGINPAGE,
            // replacing the login error code that chose this branch.
            if ( state == TVServices.ERROR_EMPTY_USER || state == TVServices.INVALID_USER_PASS)  {
                showLoginPage();
                mainTVServices.state = TVServices.ERROR_OPENED_LOGINPAGE;
            } else if ( state == TVServices.ERROR_CONNECTION_ERROR) {
                // No action is needed here because the counter reset above retries the load.
                txStatus.setText("Error: " + state + " " + mainTVServices.lasterror + ", retrying ... ");
            } else {
                txStatus.setText("Error: " + state + " " + mainTVServices.lasterror + " ");
            }
        }

        // The menu entries are hidden in every state other than TV_READY, including while a reload
        // is running.
        int viewOption = View.VISIBLE;
        if (mainTVServices.GetState() != TVServices.TV_READY) {
            viewOption = View.INVISIBLE;
        }

        TextView v = findViewById(R.id.shows);
        v.setVisibility(viewOption);
        v = findViewById(R.id.livetv);
        v.setVisibility(viewOption);
        v = findViewById(R.id.apps);
        v.setVisibility(viewOption);
        v = findViewById(R.id.pvrshows);
        v.setVisibility(viewOption);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastUpdateTime = System.currentTimeMillis();
        setContentView(R.layout.activity_main);

        // Only the first creation builds the service, with LoginMobile turned off.
        if (mainTVServices == null) {
            mainTVServices = new TVServices(this);
            mainTVServices.LoginMobile = false;
        }

        mHandler = new Handler();
        // The first check runs on the main thread after onCreate returns.
        mHandler.post(mStatusChecker);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        txStatus = findViewById(R.id.status);
        txStatus.setText("Initalizing...");

        // If the package info lookup throws, the exception is swallowed and the version text stays
        // as the layout set it.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView ver = findViewById(R.id.version);
            ver.setText("Surf TV V(" + pInfo.versionName + ")");
        } catch (Exception e) {
            ;
        }

        // Click mapping: apps opens showPVR, pvrshows opens showFavorites, shows opens
        // showRecordings and livetv opens showMainChannelList; D-pad keys and voice commands reach
        // the same four methods.
        TextView option = findViewById(R.id.apps);
        option.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPVR();
            }
        });

        option = findViewById(R.id.pvrshows);
        option.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFavorites();
            }
        });

        option = findViewById(R.id.shows);
        option.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRecordings();
            }
        });

        option = findViewById(R.id.livetv);
        option.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMainChannelList();
            }
        });
        // Zeroing lastUpdate makes the next background task's one-minute guard pass:
        // currentTimeMillis is always above 0 + 60000.
        mainTVServices.lastUpdate = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag lets the newly posted runnable keep chaining.
        finishTimer = false;
        // One chain only: the check onCreate posted, or one a quick pause left pending, is replaced.
        mHandler.removeCallbacks(mStatusChecker);
        mHandler.post(mStatusChecker);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The chain stops only when the next pending run sees the flag and returns without
        // reposting.
        finishTimer = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void showPVR() {
        // Unlike the other show methods, this one opens ListRecordings with content_type 0 without
        // waiting for TV_READY.
        startActivity((new Intent(getApplicationContext(), ListRecordings.class)).putExtra("content_type", 0));
    }

    private void showFavorites() {
        // This guard ignores a click, key press or voice command made before loading finishes.
        if (mainTVServices.GetState() < TVServices.TV_READY) {
            return;
        }
        Intent myIntent = new Intent(this, MainChannelList.class);
        // The "regular" extra selects the MainChannelList mode: 1 here, 0 in showMainChannelList.
        myIntent.putExtra("regular", 1);
        startActivity(myIntent);
    }

    private void showMainChannelList() {
        if (mainTVServices.GetState() < TVServices.TV_READY) {
            return;
        }
        Intent myIntent = new Intent(this, MainChannelList.class);
        myIntent.putExtra("regular", 0);
        startActivity(myIntent);
    }

    private void showRecordings() {
        if (mainTVServices.GetState() < TVServices.TV_READY) {
            return;
        }
        Intent myIntent = new Intent(this, RecordingsMain.class);
        startActivity(myIntent);
    }

    private void showLoginPage() {
        Intent myIntent = new Intent(this, LoginActivity.class);
        startActivity(myIntent);
    }

    /**
     * Shows the text in a modal dialog that cannot be cancelled by tapping outside; only OK closes
     * it.
     */
    public void debug(String str) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("PVR Recording ...");
        TextView txt = new TextView(this);
        txt.setText(str);
        txt.setGravity(Gravity.CENTER_HORIZONTAL);
        txt.setTextSize(24);
        txt.setTextColor(Color.BLACK);
        dialogBuilder.setView(txt).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Loads all service data off the main thread; it reports only through the service's state and
     * lasterror fields, which the poller reads.
     */
    public class InitalizeTVServices extends AsyncTask<Void, Void, Boolean> {

        private TVServices tv;

        InitalizeTVServices(TVServices tvServices) {
            tv = tvServices;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The whole load is skipped when tv.lastUpdate is less than 60 seconds old. The
                // guide, recordings and on-demand steps then run in this order, and only if
                // InitalizeTVInfo returns true.
                if (System.currentTimeMillis() > tv.lastUpdate + 60 * 1000) {
                    if (tv.InitalizeTVInfo()) {
                        tv.UpdateEPG(false);
                        tv.RetrivePVRRecording();
                        tv.UpdateOnDemand();
                        tv.UpdateOnDemandToken();
                    }
                }
            } catch (Exception e) {
                // Any exception in the load is turned into TV_EMPTY_DATA with lasterror set, so
                // the next poll sees a non-ready state and the counter reset retries later.
                tv.state = TVServices.TV_EMPTY_DATA;
                tv.lasterror = "Invalid Data ";
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The recognizer's answer returns to onActivityResult under SPEECH_REQUEST_CODE.
     */
    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Only the first recognition result is used. Every word is checked, so a phrase with
            // several command words opens several screens one after another.
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);

            String[] words = spokenText.split("\\s+");

            for (int i = 0; i < words.length; i++) {
                // Non-word characters are stripped before matching; for example "recordings!"
                // becomes "recordings".
                String str = words[i].replaceAll("[^\\w]", "");
                int res = mainTVServices.FindMatchingCommand(str);

                // Negative codes select a screen: -3 live channels, -2 recordings, -5 favorites,
                // -4 PVR; other values do nothing.
                if (res < 0) {
                    if (res == -3)
                        showMainChannelList();
                    else if (res == -2)
                        showRecordings();
                    else if (res == -5)
                        showFavorites();
                    else if (res == -4)
                        showPVR();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res = false;

        // Back is consumed: super.onKeyUp is not called for it, so the default back handling done
        // there does not run on this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
            showMainChannelList();
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            displaySpeechRecognizer();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            showRecordings();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            showFavorites();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            showPVR();
        }

        // Only keys other than Back are handed to the default handling.
        if (res != true)
            return super.onKeyUp(keyCode, event);
        else
            return false;
    }
}
