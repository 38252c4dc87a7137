/*
 * Shows the channel list with a scrolling program guide and a live preview of the selected
 * channel, and lets the user pick a channel for full-screen playback by key, remote, voice or
 * typed number. The list adapter holds channel ids; each row looks up its Channel in the shared
 * TVServices and lays out up to eight guide cells, sized in 30-minute steps from
 * programGuideStartTime, which the header labels, the arrow buttons and the D-pad move. selectedid
 * ties the pieces together: list selection, typed numbers, speech results and the popup menu all
 * read or set it, and UpdateView redraws the selected-channel panel from it. A first click on a
 * row starts its preview, and a second click on the same row saves the channel and opens
 * PlayerActivity, so onResume can select that channel again later. A Handler tick started in
 * onResume runs every second to fire pending number entry and refresh the title clock until
 * PlayList sets finishTimer.
 */
package com.syviro.surf_tv;

import General.Channel;
import General.ChannelEPG;
import General.CustomFactory;
import General.PlayerActivity;
import General.TVServices;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.view.KeyEvent.KEYCODE_0;
import static android.view.KeyEvent.KEYCODE_1;
import static android.view.KeyEvent.KEYCODE_2;
import static android.view.KeyEvent.KEYCODE_3;
import static android.view.KeyEvent.KEYCODE_4;
import static android.view.KeyEvent.KEYCODE_5;
import static android.view.KeyEvent.KEYCODE_6;
import static android.view.KeyEvent.KEYCODE_7;
import static android.view.KeyEvent.KEYCODE_8;
import static android.view.KeyEvent.KEYCODE_9;
import static android.view.KeyEvent.KEYCODE_DEL;
import static android.view.KeyEvent.KEYCODE_HOME;
import static android.view.KeyEvent.KEYCODE_MENU;
import static android.view.KeyEvent.KEYCODE_SEARCH;
import static android.view.KeyEvent.KEYCODE_SPACE;

public class MainChannelList extends AppCompatActivity {
    /**
     * Extras key under which the starting Intent passes the list type; onCreate reads it as an
     * int, and a value of 1 limits both the list and the title to favorite channels.
     */
    public final static String LIST_CHAN_TYPE = "regular";
    /**
     * Request code for the speech recognizer; onActivityResult acts only on results that carry it
     * together with RESULT_OK.
     */
    private static final int SPEECH_REQUEST_CODE = 0;
    /**
     * Process-wide cookie store, created and installed as the default CookieHandler by the static
     * block at the end of the class.
     */
    private static final CookieManager defaultCookieManager;
    /**
     *  An extension of ArrayAdapter. Contains and overrides getView to display a Data items::
     */
    public class ChannelListAdapter extends ArrayAdapter<Object> {
        private MainChannelList activity;
        /**
         * The activity is passed in so rows can read its guide sizes, its guide start time and its
         * logo click handler. The adapter starts empty and UpdateSampleAdapter fills it with
         * channel ids.
         */
        public ChannelListAdapter(MainChannelList activity, Context context) {
            super(context, 0);
            this.activity = activity;
        }
        @Override
        public Object getItem(int position) {
            // Positions at or past the end return null instead of reaching ArrayAdapter, whose
            // list lookup would throw; callers such as onSampleNumber and listClickListener check
            // for null.
            if (super.getCount() <=position)
                return null;

            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // Items are boxed channel ids, so the cast unboxes the id; the row's content is
                // looked up from TVServices on every bind rather than stored in the adapter.
                int cid = (int) getItem(position);


                // A recycled row is reused as is; only a fresh row is inflated from list_single.
                if (convertView == null) {
                    LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                    convertView = layoutInflater.inflate(R.layout.list_single, null, true);
                }

            TextView txtChannel = convertView.findViewById(R.id.channel);
            ImageView img = convertView.findViewById(R.id.img);
            ImageView fav= convertView.findViewById(R.id.fav);
            TextView txtEpg1 = convertView.findViewById(R.id.button1);
            TextView txtEpg2 = convertView.findViewById(R.id.button2);
            TextView txtEpg3 = convertView.findViewById(R.id.button3);
            TextView txtEpg4 = convertView.findViewById(R.id.button4);
            TextView txtEpg5 = convertView.findViewById(R.id.button5);
            TextView txtEpg6 = convertView.findViewById(R.id.button6);
            TextView txtEpg7 = convertView.findViewById(R.id.button7);
            TextView txtEpg8 = convertView.findViewById(R.id.button8);
            // These come from the activity's own layout, not from the row: the header arrows and
            // the seven time labels are resized on every bind, so their widths stay in step with
            // the guide cells below them.
            Button btnLeft = findViewById(R.id.left);
            Button btnRight = findViewById(R.id.right);
            TextView txt0 = findViewById(R.id.ondem_0);
            TextView txt1 = findViewById(R.id.ondem_1);
            TextView txt2 = findViewById(R.id.ondem_2);
            TextView txt3 = findViewById(R.id.ondem_3);
            TextView txt4 = findViewById(R.id.ondem_4);
            TextView txt5 = findViewById(R.id.ondem_5);
            TextView txt6 = findViewById(R.id.ondem_6);
            // All eight guide cells start hidden because rows are recycled; without this, a
            // channel with fewer programs would show cells left over from the channel previously
            // bound to this row.
            txtEpg1.setVisibility(View.GONE);
            txtEpg2.setVisibility(View.GONE);
            txtEpg3.setVisibility(View.GONE);
            txtEpg4.setVisibility(View.GONE);
            txtEpg5.setVisibility(View.GONE);
            txtEpg6.setVisibility(View.GONE);
            txtEpg7.setVisibility(View.GONE);
            txtEpg8.setVisibility(View.GONE);

            Channel chan = tvServices.GetChannel(cid);

            // Without a Channel, the row is returned once the guide cells are hidden, before any
            // text, logo or size is set.
            if (chan == null)
                return convertView;

            txtChannel.setText(chan.cnum_string);

            // Logos are files under the app's files directory. A missing logo is made INVISIBLE
            // rather than GONE, so it still takes up space and the numbers and guide cells line up
            // across rows.
            if (chan.logo != null)
            {
                File imgFile = new  File(getContext().getFilesDir(), chan.logo);
                if(imgFile.exists()){
                    img.setImageURI(Uri.fromFile(imgFile));
                    img.setVisibility(ImageView.VISIBLE);
                } else
                    img.setVisibility(View.INVISIBLE);
            } else
                img.setVisibility(View.INVISIBLE);

            Resources r = MainChannelList.this.getResources();
            // The activity's sizes are in dip and are converted to pixels for this screen. For
            // example, with a density factor of 2, the default 180 by 60 becomes 360 by 120 px and
            // font 23 becomes 46 px.
            int S30minuteWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.S30minuteWidth, r.getDisplayMetrics());
            int S30minuteHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.S30minuteHeight, r.getDisplayMetrics());
            int font = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.S30minuteFont, r.getDisplayMetrics());

            if (chan.isFavorite) {
                ViewGroup.LayoutParams params = fav.getLayoutParams();
                // The favorite mark is a square half the row height.
                params.width = S30minuteHeight / 2;
                params.height = S30minuteHeight / 2;
                fav.setLayoutParams(params);
                fav.setImageResource(R.mipmap.favorite_round);

                fav.setVisibility(ImageView.VISIBLE);
            } else
                fav.setVisibility(View.INVISIBLE);

            ViewGroup.LayoutParams pbtnLeft = btnLeft.getLayoutParams();
            pbtnLeft.width = S30minuteHeight;
            pbtnLeft.height = S30minuteHeight / 2;
            btnLeft.setLayoutParams(pbtnLeft);

            ViewGroup.LayoutParams pbtnRight = btnRight.getLayoutParams();
            pbtnRight.width = S30minuteHeight;
            pbtnRight.height = S30minuteHeight / 2;
            btnRight.setLayoutParams(pbtnRight);

            ViewGroup.LayoutParams p0 = txt0.getLayoutParams();
            p0.width = S30minuteWidth;
            p0.height = S30minuteHeight / 2;
            txt0.setLayoutParams(p0);
            ViewGroup.LayoutParams p1 = txt1.getLayoutParams();
            p1.width = S30minuteWidth;
            p1.height = S30minuteHeight / 2;
            txt1.setLayoutParams(p1);
            ViewGroup.LayoutParams p2 = txt2.getLayoutParams();
            p2.width = S30minuteWidth;
            p2.height = S30minuteHeight / 2;
            txt2.setLayoutParams(p2);
            ViewGroup.LayoutParams p3 = txt3.getLayoutParams();
            p3.width = S30minuteWidth;
            p3.height = S30minuteHeight / 2;
            txt3.setLayoutParams(p3);
            ViewGroup.LayoutParams p4 = txt4.getLayoutParams();
            p4.width = S30minuteWidth;
            p4.height = S30minuteHeight / 2;
            txt4.setLayoutParams(p4);
            ViewGroup.LayoutParams p5 = txt5.getLayoutParams();
            p5.width = S30minuteWidth;
            p5.height = S30minuteHeight / 2;
            txt5.setLayoutParams(p5);
            ViewGroup.LayoutParams p6 = txt6.getLayoutParams();
            p6.width = S30minuteWidth;
            p6.height = S30minuteHeight / 2;
            txt6.setLayoutParams(p6);

            // The font is already in pixels after the conversion above, so it is applied with
            // COMPLEX_UNIT_PX rather than being scaled a second time.
            txtChannel.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);

            // The channel number box is a square one row high, the same size as the logo below.
            ViewGroup.LayoutParams phone = txtChannel.getLayoutParams();
            phone.height = S30minuteHeight;
            phone.width = S30minuteHeight;
            txtChannel.setLayoutParams(phone);

            ViewGroup.LayoutParams param = img.getLayoutParams();
            param.width = S30minuteHeight;
            param.height = S30minuteHeight;
            img.setLayoutParams(param);

            // The logo's tag holds the channel id, which logoHandler reads to start playback of
            // that channel.
            img.setClickable(true);
            img.setOnClickListener(activity.logoHandler);
            img.setTag(chan.cid);

            // GetIndexforEPG finds the program running at the guide start; a negative index or a
            // missing entry leaves the row with no guide cells.
            int ndx =chan.GetIndexforEPG(activity.programGuideStartTime);
            if (ndx < 0)
                return convertView;

            ChannelEPG entry = chan.GetEPGByIndex(ndx);
            if (entry == null)
                return convertView;

            String name = entry.GetShortName();
            // The first cell is measured from the guide start, not from the program's own start,
            // so a show already running is clipped at the left edge. For example, a show ending 75
            // minutes after the start gives 4500 s, and 4500 / 1800 = 2 steps.
            long length = entry.endT - activity.programGuideStartTime;

            if (length > 0) {
                txtEpg1.setText(name);
                txtEpg1.setVisibility(View.VISIBLE);
                txtEpg1.setTag(chan.cid);
                txtEpg1.setClickable(false);
                txtEpg1.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
                ViewGroup.LayoutParams p = txtEpg1.getLayoutParams();
                // The width is a whole number of 30-minute steps, truncated: a 90-minute show is
                // 5400 / 1800 = 3 steps, or 3 × S30minuteWidth px. Anything under 30 minutes gives
                // 0 and falls back to GuideMinWidth, which is used as pixels without conversion.
                int part = (int) (length / (30 * 60));
                p.width = part * S30minuteWidth;
                if (p.width == 0)
                    p.width = activity.GuideMinWidth;

                p.height = S30minuteHeight;
                txtEpg1.setLayoutParams(p);
            }

            // The following cells take the next entries in order and use each program's own
            // length, from startT to endT; the first null entry ends the row.
            ndx++;
            entry = chan.GetEPGByIndex(ndx);
            if (entry == null)
                return convertView;
            name = entry.GetShortName();
            length = entry.endT - entry.startT;

            if (length > 0) {
                txtEpg2.setText(name);
                txtEpg2.setVisibility(View.VISIBLE);
                txtEpg2.setTag(chan.cid);
                txtEpg2.setClickable(false);
                txtEpg2.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
                ViewGroup.LayoutParams p = txtEpg2.getLayoutParams();
                int part = (int) (length / (30 * 60));
                p.width = part * S30minuteWidth;
                if (p.width == 0)
                    p.width = activity.GuideMinWidth;

                p.height = S30minuteHeight;
                txtEpg2.setLayoutParams(p);
            }

            ndx++;
            entry = chan.GetEPGByIndex(ndx);
            if (entry == null)
                return convertView;
            name = entry.GetShortName();
            length = entry.endT - entry.startT;

            if (length > 0) {
                txtEpg3.setText(name);
                txtEpg3.setVisibility(View.VISIBLE);
                txtEpg3.setTag(chan.cid);
                txtEpg3.setClickable(false);
                txtEpg3.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
                ViewGroup.LayoutParams p = txtEpg3.getLayoutParams();
                int part = (int) (length / (30 * 60));
                p.width = part * S30minuteWidth;
                if (p.width == 0)
                    p.width = activity.GuideMinWidth;

                p.height = S30minuteHeight;
                txtEpg3.setLayoutParams(p);
            }

            // From the fourth cell on, a cell is shown whenever an entry exists, whatever its
            // length.
            ndx++;
            entry = chan.GetEPGByIndex(ndx);
            if (entry == null)
                return convertView;

            name = entry.GetShortName();
            length = entry.endT - entry.startT;
            txtEpg4.setText(name);
            txtEpg4.setVisibility(View.VISIBLE);
            txtEpg4.setTag(chan.cid);
            txtEpg4.setClickable(false);
            txtEpg4.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
            ViewGroup.LayoutParams p = txtEpg4.getLayoutParams();
            int part = (int) (length / (30 * 60));
            p.width = part * S30minuteWidth;
            if (p.width == 0)
                p.width = activity.GuideMinWidth;

            p.height = S30minuteHeight;
            txtEpg4.setLayoutParams(p);

            ndx++;
            entry = chan.GetEPGByIndex(ndx);
            if (entry == null)
                return convertView;

            name = entry.GetShortName();
            length = entry.endT - entry.startT;
            txtEpg5.setText(name);
            txtEpg5.setVisibility(View.VISIBLE);
            txtEpg5.setTag(chan.cid);
            txtEpg5.setClickable(false);

            txtEpg5.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
            p = txtEpg5.getLayoutParams();
            part = (int) (length / (30 * 60));
            p.width = part * S30minuteWidth;
            if (p.width == 0)
                p.width = activity.GuideMinWidth;

            p.height = S30minuteHeight;
            txtEpg5.setLayoutParams(p);

            ndx++;
            entry = chan.GetEPGByIndex(ndx);
            if (entry == null)
                return convertView;

            name = entry.GetShortName();
            length = entry.endT - entry.startT;
            txtEpg6.setText(name);
            txtEpg6.setVisibility(View.VISIBLE);
            txtEpg6.setTag(chan.cid);
            txtEpg6.setClickable(false);

            txtEpg6.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
            p = txtEpg6.getLayoutParams();
            part = (int) (length / (30 * 60));
            p.width = part * S30minuteWidth;
            if (p.width == 0)
                p.width = activity.GuideMinWidth;

            p.height = S30minuteHeight;
            txtEpg6.setLayoutParams(p);

            ndx++;
            entry = chan.GetEPGByIndex(ndx);
            if (entry == null)
                return convertView;

            name = entry.GetShortName();
            length = entry.endT - entry.startT;
            txtEpg7.setText(name);
            txtEpg7.setVisibility(View.VISIBLE);
            txtEpg7.setTag(chan.cid);
            txtEpg7.setClickable(false);

            txtEpg7.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
            p = txtEpg7.getLayoutParams();
            part = (int) (length / (30 * 60));
            p.width = part * S30minuteWidth;
            if (p.width == 0)
                p.width = activity.GuideMinWidth;

            p.height = S30minuteHeight;
            txtEpg7.setLayoutParams(p);

            ndx++;
            entry = chan.GetEPGByIndex(ndx);
            if (entry == null)
                return convertView;

            name = entry.GetShortName();
            length = entry.endT - entry.startT;
            txtEpg8.setText(name);
            txtEpg8.setVisibility(View.VISIBLE);
            txtEpg8.setTag(chan.cid);
            txtEpg8.setClickable(false);
            txtEpg8.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
            p = txtEpg8.getLayoutParams();
            part = (int) (length / (30 * 60));
            p.width = part * S30minuteWidth;
            if (p.width == 0)
                p.width = activity.GuideMinWidth;

            p.height = S30minuteHeight;
            txtEpg8.setLayoutParams(p);

        } catch (Exception e) {
            System.out.println(e.toString());
            return null;
        }
            return convertView;
        }

        /**
         * Only one row layout is declared, and getItemViewType must stay within it.
         */
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Adapter items are Integer channel ids, not Channel objects, so this returns 0, the
            // single type that getViewTypeCount allows.
            Object o = getItem(position);

            return o instanceof Channel ? 1 : 0;
        }
    }

    /**
     * A named list item. Number entry skips it, and choosing it through onSampleNumber only moves
     * the selection.
     */
    public static class Header {
        public final String name;

        public Header(String name) {
            this.name = name;
        }
    }

    /**
     * Sets the guide start, in Unix seconds, and labels the seven header slots at 30-minute steps,
     * covering three hours; for example, a start of 20:00 gives labels from 20:00 to 23:00. Each
     * time is multiplied by 1000 because Date takes milliseconds. The method ends with UpdateView,
     * so the rows and the selected-channel panel are redrawn against the new start.
     */
    public void UpdateViewProgramGuideTime (long tToNear30)
    {
        programGuideStartTime = tToNear30;

        // Labels use a fixed US-locale pattern of weekday, day of month and 12-hour time with
        // AM/PM, independent of the device language.
        DateFormat df = new SimpleDateFormat("EEE dd hh:mm aaa", Locale.US);

        Date date = new Date(programGuideStartTime * 1000);
        String dateStr= df.format( date );

        TextView txt0= findViewById(R.id.ondem_0);
        // If the header labels are not in the current layout, the method stops here and UpdateView
        // is not called either.
        if (txt0 == null) return;
        txt0.setText(dateStr);

        date = new Date((programGuideStartTime + 30*60) * 1000);
        dateStr= df.format( date );
        TextView txt1= findViewById(R.id.ondem_1);
        txt1.setText(dateStr);

        date = new Date((programGuideStartTime + 60*60) * 1000);
        dateStr= df.format( date );
        TextView txt2= findViewById(R.id.ondem_2);
        txt2.setText(dateStr);

        date = new Date((programGuideStartTime + 90*60) * 1000);
        dateStr= df.format( date );
        TextView txt3= findViewById(R.id.ondem_3);
        txt3.setText(dateStr);

        date = new Date((programGuideStartTime + 120*60) * 1000);
        dateStr= df.format( date );
        TextView txt4= findViewById(R.id.ondem_4);
        txt4.setText(dateStr);

        date = new Date((programGuideStartTime + 150*60) * 1000);
        dateStr= df.format( date );
        TextView txt5= findViewById(R.id.ondem_5);
        txt5.setText(dateStr);

        date = new Date((programGuideStartTime + 180*60) * 1000);
        dateStr= df.format( date );
        TextView txt6= findViewById(R.id.ondem_6);
        txt6.setText(dateStr);

        UpdateView(selectedid, false);
    }

    /**
     * Called on each one-second tick, but it does its work at most once per 10 minutes (600000
     * ms), tracked by header_date_timeout. The first call always runs because the timeout starts
     * at 0.
     */
    public void UpdateTimeOnPage() {
        long tt = System.currentTimeMillis();
        if (header_date_timeout < tt) {
            header_date_timeout = tt + 10 * 60000;

            try {
                Date date = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // The day of the year is stored in todays_day for other code to read.
                todays_day = calendar.get(Calendar.DAY_OF_YEAR);

                SimpleDateFormat sdf = new SimpleDateFormat("EEE dd hh:mm aaa", Locale.US);
                String currentDateandTime = sdf.format(date);

                // The installed version name is read from the package manager for the title. A
                // lookup failure is swallowed by the empty catch, which also skips the guide reset
                // below.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;

                if (type == 1)
                    getSupportActionBar().setTitle("Surf TV (v" + version + "): Favorite Channels                   " + currentDateandTime);
                else
                    getSupportActionBar().setTitle("Surf TV (v" + version + "): List of Channels                    " + currentDateandTime);

                // This passes the current time in seconds, rounded down to 30 minutes as onResume
                // does, so every 10 minutes the guide jumps back to "now" and drops any left or
                // right scrolling.
                UpdateViewProgramGuideTime(tt / 1000 - (tt / 1000) % (30 * 60));
            } catch (Exception ex) {;}
        }
    }

    /**
     * Each digit restarts the 2000 ms window and shows the digits typed so far on the overlay
     * button. mStatusChecker checks the deadline once a second, so runChannel fires about 2 to 3
     * seconds after the last key.
     */
    public void startTimerChannelNumber() {
        timer_set = true;
        channel_number_timeout = System.currentTimeMillis() + CHANNEL_SELECT_TIMER;
        Button selectchannel = findViewById(R.id.selectchannel);
        selectchannel.setVisibility(Button.VISIBLE);
        selectchannel.setText(channelSelect);
        selectchannel.bringToFront();
    }

    /**
     * Hiding the overlay does not clear channelSelect; runChannel clears it after acting on the
     * digits.
     */
    public void stopTimerChannelNumber() {
        if (timer_set)
            timer_set = false;
        Button selectchannel = findViewById(R.id.selectchannel);
        selectchannel.setVisibility(Button.INVISIBLE);
        selectchannel.setText("");
    }

    public static boolean isInteger(String s) {
        return isInteger(s,10);
    }

    /**
     * Accepts an optional leading minus followed by digits of the radix: "12" and "-12" pass,
     * while "", "-" and "1a" fail. Length is not limited, so a digit string too large for an int
     * passes here and then makes Integer.parseInt throw, which runChannel's catch absorbs.
     */
    public static boolean isInteger(String s, int radix) {
        if(s.isEmpty()) return false;
        for(int i = 0; i < s.length(); i++) {
            if(i == 0 && s.charAt(i) == '-') {
                if(s.length() == 1) return false;
                else continue;
            }
            if(Character.digit(s.charAt(i),radix) < 0) return false;
        }
        return true;
    }

    /**
     * Acts on the typed digits. For example, "12" scans the rows in order for the first Channel
     * with cnum 12 and passes that row to onSampleNumber, which selects it, or plays it if it is
     * already selected. "0" goes to the first row; non-numeric or negative input does nothing.
     * Either way the digits are cleared and true is returned.
     */
    public boolean runChannel()
    {
        stopTimerChannelNumber();

        try {
            if (!isInteger(channelSelect)) {
                if (channelSelect.length() > 0) {
                }
            } else {
                int cnum = Integer.parseInt(channelSelect);

                if (cnum > 0) {
                    int c = 0;

                    while (c < sampleAdapter.getCount()) {
                        // Header items and ids that TVServices no longer knows are skipped without
                        // stopping the scan.
                        if (sampleAdapter.getItem(c) instanceof Header) {
                            c++;
                            continue;
                        }
                        int cid = (int) sampleAdapter.getItem(c);
                        Channel chan = tvServices.GetChannel(cid);
                        if (chan == null) {
                            c++;
                            continue;
                        }
                        if (chan.cnum == cnum) {
                            onSampleNumber(c);
                            break;
                        }
                        c++;
                    }
                } else if (cnum == 0) {
                    onSampleNumber(0);
                }
            }
        }catch (Exception ex) {

        }

        channelSelect = "";
        return true;
    }

    /**
     * Starts the system recognizer in free-form mode; the spoken text comes back through
     * onActivityResult under SPEECH_REQUEST_CODE.
     */
    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the recognizer's top result is used, split on runs of whitespace into keywords for
        // FindMatchingChan. A positive channel number moves selectedid to that channel's row,
        // which the following onResume scrolls to because bActivityResult was set before the
        // recognizer started. A result of -1 closes this list.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);

            String sp = results.get(0);
            String[] keywords = sp.split("\\s+");

            int cnum = tvServices.FindMatchingChan(keywords);
            if (cnum > 0)
            {
                int c = 0;
                while (c < sampleAdapter.getCount()) {
                    int cid = (int) sampleAdapter.getItem(c);
                    Channel chan = tvServices.GetChannel(cid);
                    if (chan == null) {
                        c++;
                        continue;
                    }
                    if (chan.cnum == cnum) {
                        selectedid = c;
                        break;
                    }
                    c++;
                }
            } else if (cnum < 0)
                if (cnum == -1) {
                    MainChannelList.this.finish();
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys are handled on release: menu or space opens the channel menu, digits build
        // channelSelect, search starts voice selection, delete replays the last channel played,
        // and left and right move the guide time.
        switch (keyCode) {
            case KEYCODE_MENU:
            case KEYCODE_SPACE:
                ShowListMenu(selectedid);
                startTimerChannelNumber();
                break;
            case KEYCODE_SEARCH:
                channelSelect = "";
                // Set so that the onResume following the recognizer only refreshes the view and
                // keeps the selection chosen by onActivityResult.
                bActivityResult = true;
                displaySpeechRecognizer();
                return true;
            case KeyEvent.KEYCODE_ENTER:
                // Enter acts only when PressDownStart is positive. Typed digits take priority;
                // otherwise the list's focused row goes to onSampleNumber. When PressDownStart is
                // not positive, it is reset to 0 and the key is passed on.
                if (PressDownStart > 0) {
                    if (channelSelect.length() > 0) {
                        runChannel();
                        return true;
                    }
                    ListView list = findViewById(R.id.mainlist);
                    onSampleNumber(list.getSelectedItemPosition());
                } else
                    PressDownStart = Long.valueOf(0);

                return super.onKeyUp(keyCode, event);

            // Home closes this list.
            case KEYCODE_HOME:
                finish();
                startTimerChannelNumber();
                break;
            case KEYCODE_0:
                channelSelect += "0";
                startTimerChannelNumber();
                break;
            // Delete replays the channel last saved by PlayList.
            case KEYCODE_DEL:
                PlayList(tvServices.saver.GetLastSelectedChannel());
                startTimerChannelNumber();
                break;

            case KEYCODE_1:
                channelSelect += "1";
                startTimerChannelNumber();
                break;

            case KEYCODE_2:
                channelSelect += "2";
                startTimerChannelNumber();
                break;

            case KEYCODE_3:
                channelSelect += "3";
                startTimerChannelNumber();
                break;

            case KEYCODE_4:
                channelSelect += "4";
                startTimerChannelNumber();
                break;

            case KEYCODE_5:
                channelSelect += "5";
                startTimerChannelNumber();
                break;

            case KEYCODE_6:
                channelSelect += "6";
                startTimerChannelNumber();
                break;

            case KEYCODE_7:
                channelSelect += "7";
                startTimerChannelNumber();
                break;

            case KEYCODE_8:
                channelSelect += "8";
                startTimerChannelNumber();
                break;

            case KEYCODE_9:
                channelSelect += "9";
                startTimerChannelNumber();
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (sampleAdapter.getCount() <= selectedid)
                    return false;

                int cid = (int) sampleAdapter.getItem(selectedid);
                Channel chan = tvServices.GetChannel(cid);
                // GetPrevProgramGuide gives the previous guide time for the selected channel. If
                // it returns the current start unchanged, the guide steps back a fixed 30 minutes
                // so the key still moves it, for example from 20:00 to 19:30.
                long t = chan.GetPrevProgramGuide(programGuideStartTime);

                if (programGuideStartTime == t)
                    UpdateViewProgramGuideTime(t - 30*60);
                else
                    UpdateViewProgramGuideTime(t);

                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (sampleAdapter.getCount() <= selectedid)
                    return false;

                cid = (int) sampleAdapter.getItem(selectedid);
                chan = tvServices.GetChannel(cid);
                // The same as left but forward: an unchanged result from GetNextProgramGuide is
                // advanced by 30 minutes, for example from 20:00 to 20:30.
                t = chan.GetNextProgramGuide(programGuideStartTime);

                if (programGuideStartTime == t)
                     UpdateViewProgramGuideTime(t + 30*60);
                else
                    UpdateViewProgramGuideTime(t);

                return true;
            // Up and down releases are consumed here; the list moves its selection on key press,
            // and listSelectedListener updates the panel.
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
            }

            return super.onKeyUp(keyCode, event);
        }

    /**
     * Runs on every return to this list, including from PlayerActivity and from the recognizer.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Re-arms the Enter gate, so a key release carried over from another screen does not act
        // here.
        PressDownStart = Long.valueOf(0);
        // After a speech result, only the view is refreshed; the timer, the selection and the
        // preview are left as they are.
        if (bActivityResult) {
            UpdateView(selectedid, true);
            bActivityResult = false;
            return;
        }
        stopTimerChannelNumber();
        // A progress dialog left over from before is dismissed and dropped.
        if (dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        finishTimer = false;
        // run() reschedules itself every mInterval ms and stops at the first tick after
        // finishTimer is set, for example when PlayList leaves for the player. A chain still
        // pending from before is removed first, so only one runs.
        mHandler.removeCallbacks(mStatusChecker);
        mStatusChecker.run();

        // The channel last played is found again by id among the rows. If it is not in this list,
        // for example a non-favorite when showing favorites, selectedid keeps its previous value.
        int cid = tvServices.saver.GetLastSelectedChannel();
        selectedChan = tvServices.GetChannel(cid);

        int c = 0;
        while (c < sampleAdapter.getCount()) {
            int chan =  (int) sampleAdapter.getItem(c);
            if (chan == cid) {
                selectedid = c;
                break;
            }
            c++;
        }

        // For a time 1030 s past a half hour, such as 14:47:10, mod is 1030 and the guide starts
        // at 14:30:00.
        long tt = System.currentTimeMillis() / 1000;
        //make sure tt is rounded down on 30 min
        long mod = tt % (30 * 60);
        UpdateViewProgramGuideTime(tt - mod);

        UpdateView(selectedid, true);
        // The preview restarts on the selected row on every normal return, since the player was
        // released when leaving.
        RunChannelPreview();
    }

    /**
     * Builds a new adapter holding channel ids in TVServices order, only favorites when type is 1,
     * and attaches it together with the click and selection listeners. Single-choice mode keeps
     * one row marked.
     */
    private void UpdateSampleAdapter ()
    {
        ChannelListAdapter sa = new ChannelListAdapter(this, this);
        List listC = tvServices.listChannels;

        for (int ndx = 0; ndx < listC.size(); ndx++) {
            Channel next = (Channel) listC.get(ndx);
            if (type == 1) {
                if (next.isFavorite)
                     sa.add(next.cid);
            } else
                sa.add(next.cid);
        }

        sampleAdapter = sa;
        ListView lt = findViewById(R.id.mainlist);
        lt.setOnItemClickListener(listClickListener);
        lt.setOnItemSelectedListener(listSelectedListener);
        lt.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        lt.setAdapter(sampleAdapter);
    }

    /**
     * Releases the preview player: the onPause call does so below Android N, and releasePlayer
     * does it on any level, leaving player null.
     */
    private void StopPreview()
    {
        this.onPause();
        this.releasePlayer();
    }

    /**
     * Tells whether the row to act on differs from the row whose preview is running;
     * listClickListener uses this to choose between starting a preview and full playback.
     */
    private boolean DidChannelSelectionChange ()
    {
        int selectedItem = ((ListView) findViewById(R.id.mainlist)).getSelectedItemPosition();
        // In touch mode the list has no selected position, so the stored selectedid is used.
        if (selectedItem < 0)
            selectedItem = selectedid;

        if (selectedItem != PreviewRunning)
            return true;

        return false;
    }

    /**
     * Stops any preview, then starts one for the list's selected row, or for selectedid in touch
     * mode, and records that row in PreviewRunning. A negative or out-of-range position leaves no
     * preview running.
     */
    private void RunChannelPreview()
    {
        this.onPause();
        this.releasePlayer();

        int selectedItem = ((ListView) findViewById(R.id.mainlist)).getSelectedItemPosition();
        if (selectedItem < 0) {
            if (selectedid < 0)
                return;

            selectedItem = selectedid;
        }

        if (selectedItem >= sampleAdapter.getCount())
            return;

        int cid = (int) sampleAdapter.getItem(selectedItem);
        selectedChan = tvServices.GetChannel(cid);

        // initializePlayer does nothing for a null channel or URL, but the preview frame is still
        // shown and the row is still recorded.
        initializePlayer(selectedChan);

        FrameLayout preview = findViewById(R.id.preview);
        preview.setVisibility(View.VISIBLE);
        preview.bringToFront();

        PreviewRunning = selectedItem;
    }

    /**
     * Sets up full screen, reads the list type, builds the adapter, wires the guide arrows, and
     * sizes the preview and the selected-channel panel from the display. The timer and the first
     * guide time are set later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceBundle)
    {
        super.onCreate(savedInstanceBundle);


        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle bundle = getIntent().getExtras();
        // The starting Intent must carry extras; the list type is read under LIST_CHAN_TYPE.
        type = bundle.getInt(MainChannelList.LIST_CHAN_TYPE);

        setContentView(R.layout.activity_main_channel_list);

        this.channelSelect = "";
        this.lastReSignin = 0;

        this.selectedid = 0;

        // TVServices must be fetched before UpdateSampleAdapter, which reads its channel list.
        this.tvServices = MainActivity.GetTvServices();
        this.UpdateSampleAdapter();
        // The Handler is created here, and onResume later uses it to start the one-second tick.
        this.mHandler = new Handler();

        Button btnLeft = findViewById(R.id.left);
        btnLeft.setText("<<");
        btnLeft.setOnClickListener(leftHandler);

        Button btnRight = findViewById(R.id.right);
        btnRight.setText(">>");
        btnRight.setOnClickListener(rightHandler);

        Button selectchannel = findViewById(R.id.selectchannel);
        selectchannel.setVisibility(Button.INVISIBLE);
        selectchannel.setText("");

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // On a 1920 by 1080 display this gives a 768 by 432 preview. On a 720 by 1280 portrait
        // display the width is 288 and the height of 512 is capped to 216. Below 500 px of width,
        // the width stays at 200.
        int width = (metrics.widthPixels * 2) / 5;  //40% of width
        if (width < 200)
            width = 200;

        // 40% of height, limited to 4:3 when taller than wide
        int height = (metrics.heightPixels * 2) / 5;
        if (height > width)
            height = 3*width / 4;

        FrameLayout imgPreview = findViewById(R.id.preview);
        RelativeLayout.LayoutParams paramsPreview = (RelativeLayout.LayoutParams) imgPreview.getLayoutParams();
        paramsPreview.height = height;
        paramsPreview.width = width;
        imgPreview.setLayoutParams(paramsPreview);
        imgPreview.bringToFront();

        // The selected-channel logo takes 20% of the screen width and the description 60%, each
        // half the preview height.
        ImageView img = findViewById(R.id.imgselected);
        ViewGroup.LayoutParams params = img.getLayoutParams();
        params.width = 1*(metrics.widthPixels) / 5;  //20% of width
        params.height = height/2;
        img.setLayoutParams(params);

        TextView selected = findViewById(R.id.txtDescSelected);
        ViewGroup.LayoutParams pselected = selected.getLayoutParams();
        pselected.width = 3*(metrics.widthPixels) / 5;  //60% of width
        pselected.height = height/2;
        selected.setLayoutParams(pselected);

        // The same preview view is sized above as a FrameLayout and used here as the PlayerView,
        // with playback controls turned off.
        playerView = findViewById(R.id.preview);
        playerView.setUseController(false);

        // The saved font is loaded after the adapter exists, because UpdateFonts notifies it.
        S30minuteFont = tvServices.saver.GetDisplayFont();
        UpdateFonts();
    }

    /**
     * Scales the guide step from the font: multi = (font − 23) / 23, never below 1. Fonts 23 to 46
     * keep 180 by 60 dip, font 58 gives about 1.52 and 273 by 91, and font 69 gives 2 and 360 by
     * 120. The adapter is then notified, so rows rebind with the new sizes.
     */
    public void UpdateFonts ()
    {
        double multi;
        multi = (S30minuteFont - 23);
        multi /= 23;
        if (multi < 1)
            multi = 1;

        S30minuteWidth = (int)(180 * multi);
        S30minuteHeight = (int)(60 * multi);

        sampleAdapter.notifyDataSetChanged();
    }

    /**
     * Moves the selection when asked to scroll or when a valid new position arrives, then
     * refreshes the panel above the list for selectedid: the number and name, the logo, the
     * program running at the guide start and its description. An empty description removes its
     * view from the layout instead of only hiding it.
     */
    public void UpdateView (int position, boolean bScrollTo)
    {
        if (bScrollTo || ((position >= 0) && !(selectedid == position))) {
            selectedid = position;
            ListView lt = findViewById(R.id.mainlist);
            lt.setSelection(selectedid);
            // The selected row is placed 100 px below the top of the list rather than flush with
            // it.
            lt.setSelectionFromTop(selectedid, 100);
            sampleAdapter.notifyDataSetChanged();
        }

        TextView selectedName = findViewById(R.id.txtChannelSelected);
        TextView runningName = findViewById(R.id.txtChannelRunning);
        TextView selectedDesc = findViewById(R.id.txtDescSelected);
        ImageView img= findViewById(R.id.imgselected);

        sampleAdapter.notifyDataSetChanged();

        // An out-of-range selection leaves the panel showing what it had before.
        if (sampleAdapter.getCount() <= selectedid)
            return;

        int cid = (int) sampleAdapter.getItem(selectedid);
        Channel chan = tvServices.GetChannel(cid);
        if (chan == null)
            return;

        selectedName.setText(chan.cnum + " - " + chan.name);
        selectedName.setVisibility(View.VISIBLE);

        File imgFile = null;
        if (chan.logo != null)
            imgFile = new  File(this.getApplicationContext().getFilesDir(), chan.logo);
        if(imgFile != null && imgFile.exists()){
            img.setImageURI(Uri.fromFile(imgFile));
            img.setVisibility(ImageView.VISIBLE);
        } else
            img.setVisibility(View.INVISIBLE);

        ChannelEPG epg = chan.GetEPGByShowTime(programGuideStartTime);
        if (epg == null)
        {
            runningName.setVisibility(View.INVISIBLE);
            selectedDesc.setVisibility(View.INVISIBLE);
        } else
        {
            runningName.setText(epg.GetFullEPGString());
            runningName.setVisibility(View.VISIBLE);
            String desc = epg.GetEPGDescFull();
            if (desc.length() > 0) {
                selectedDesc.setText(desc);
                selectedDesc.setVisibility(View.VISIBLE);
            } else
                selectedDesc.setVisibility(View.GONE);
        }
    }

    /**
     * Acts on a row chosen by number or key, clamping positions outside the adapter to row 0.
     * Choosing the row that is already selected plays it; any other row is only selected and
     * scrolled to, so the same choice made twice plays. A Header row is only selected. The
     * parameter shadows the field, which is reached as this.selectedid.
     */
    private void onSampleNumber(int selectedid) {

        stopTimerChannelNumber();
        if (selectedid >= sampleAdapter.getCount())
            selectedid = 0;

        if (selectedid < 0)
            selectedid = 0;

        if (sampleAdapter.getCount() <= selectedid)
            return;

        Object object = sampleAdapter.getItem(selectedid);
        if (object != null)
        {
            if (object instanceof Header) {
                if (this.selectedid == selectedid)
                    return;
                this.UpdateView(selectedid, true);
            } else {
                int cid = (int) object;
                if (this.selectedid == selectedid)
                    this.onSampleSelected(cid);
                else
                    this.UpdateView(selectedid, true);
            }
        } else {
            // A null item resets the selection to the first row.
            this.selectedid = 0;
            this.UpdateView(0, true);
        }
    }

    /**
     * Clears the number-entry overlay, then hands the channel id to PlayList.
     */
    private void onSampleSelected(int cid)
    {
        stopTimerChannelNumber();
        PlayList(cid);
    }

    /**
     * Starts full-screen playback of a channel: it stops the tick and the preview, saves the
     * channel as the last one played, and opens PlayerActivity with the live URL as the Intent
     * data. An unknown id does nothing.
     */
    private void PlayList(int cid)
    {
        Channel chan = tvServices.GetChannel(cid);
        if (chan == null) return;

        long tt = System.currentTimeMillis() / 1000;
        // The program running at this moment is passed to the player as ConDisplay.
        String desc = chan.GetProgramRunning(tt);

        String url = chan.liveUrl;

        // The tick chain stops at its next run; onResume clears the flag and starts it again.
        finishTimer = true;
        stopTimerChannelNumber();

        StopPreview();

        // The saved channel is what onResume reselects and what the delete key replays.
        tvServices.saver.SaveLastSelectedChannel(cid);
        startActivity(
                new Intent(getApplicationContext(), PlayerActivity.class)
                        .setData(Uri.parse(url))
                        .putExtra("IsLive", 1)
                        .putExtra("ChanID", cid)
                        .putExtra("ConDisplay", desc));
    }

    /**
     * Shows the channel menu centered over the list. Its handler acts on the selectedid field, so
     * the choices apply to the row currently selected.
     */
    public void ShowListMenu(final int selectedid)
    {
        ListView lt = findViewById(R.id.mainlist);

        PopupMenu popup = new PopupMenu(this, lt, Gravity.CENTER);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.channels_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(MenuOnItemClickListener);

        popup.show();
    }

    /**
     *  Click handler for a row's channel logo; it starts playback of its channel
     */
    View.OnClickListener logoHandler = new View.OnClickListener() {
        // Clears the number-entry overlay, then plays the channel id found in the tag that getView
        // put on the logo.
        @Override
        public void onClick(View b) {
            stopTimerChannelNumber();

            if (b instanceof ImageView) {
                int cid = (int) b.getTag();
                PlayList(cid);
            }
        }
    };

    /**
     * Arrow button: moves the guide start to the selected channel's previous guide time. Unlike
     * the left D-pad key, it adds no 30-minute step when that time equals the current start.
     */
    View.OnClickListener leftHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sampleAdapter.getCount() <= selectedid)
                return;

            int cid = (int) sampleAdapter.getItem(selectedid);
            Channel chan = tvServices.GetChannel(cid);
            long t = chan.GetPrevProgramGuide(programGuideStartTime);

            UpdateViewProgramGuideTime(t);
        }
    };

    /**
     * Arrow button: moves the guide start to the selected channel's next guide time, with no added
     * step when the time comes back unchanged.
     */
    View.OnClickListener rightHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sampleAdapter.getCount() <= selectedid)
                return;

            int cid = (int) sampleAdapter.getItem(selectedid);
            Channel chan = tvServices.GetChannel(cid);
            long t = chan.GetNextProgramGuide(programGuideStartTime);

            UpdateViewProgramGuideTime(t);
        }
    };

    /* Changing the channel selection
    */
    AdapterView.OnItemSelectedListener listSelectedListener = new AdapterView.OnItemSelectedListener() {
        // No scrolling is requested, so the list is not moved again while the user steps through
        // it with the D-pad.
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            UpdateView (position, false);
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            // With nothing selected, the panel is refreshed for the stored selection.
            UpdateView(selectedid, false);
        }
    };

    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int selectedid, long id) {
            if (PressDownStart < 0)
                return;

            if (sampleAdapter.getCount() <= selectedid)
                return;

            Object object = sampleAdapter.getItem(selectedid);
            if (object == null) {
                onSampleNumber(selectedid);
                return;
            }

            stopTimerChannelNumber();

            if (object instanceof  Header)
                return;

            MainChannelList.this.selectedid = selectedid;
            if (MainChannelList.this.DidChannelSelectionChange())
                MainChannelList.this.RunChannelPreview();
            else
                PlayList((int)object);
        }
    };

    /**
     *  Handler into Menu requests
     */
    PopupMenu.OnMenuItemClickListener MenuOnItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        // Acts on the channel at selectedid. The favorite items add or remove it and redraw the
        // rows; the font items step the saved font by 5, with a floor of 10 on the way down, and
        // UpdateFonts resizes the guide. The result is always false.
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            if (selectedid >= sampleAdapter.getCount())
                return false;

            int cid = (int)sampleAdapter.getItem(selectedid);

            int itemId = item.getItemId();
            if (itemId == R.id.AddtoFavorites) {
                tvServices.AddFavoriteChannel(cid);
                sampleAdapter.notifyDataSetChanged();
            } else if (itemId == R.id.RemovefromFavorites) {
                tvServices.RemoveFavoriteChannel(cid);
                sampleAdapter.notifyDataSetChanged();
            } else if (itemId == R.id.IncFont) {
                // The increase starts from the saved value, not from the field, and has no upper
                // limit.
                S30minuteFont = tvServices.saver.GetDisplayFont() + 5;
                tvServices.saver.SaveDisplayFont(S30minuteFont);
                UpdateFonts();
            } else if (itemId == R.id.RedFont) {
                S30minuteFont = tvServices.saver.GetDisplayFont() - 5;

                if (S30minuteFont < 10)
                    S30minuteFont = 10;

                tvServices.saver.SaveDisplayFont(S30minuteFont);
                UpdateFonts();
            }

            return false;
        }
    };

    /**
     * One-second tick: it fires runChannel once the digit-entry deadline has passed, refreshes the
     * title clock every 10 minutes, and posts itself again. Setting finishTimer ends the chain at
     * the next tick, and onDestroy removes a pending one.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            //returning if activity commit is set.
            if (finishTimer)
                return;

            if (timer_set) {
                if (channel_number_timeout < System.currentTimeMillis())
                {
                    runChannel();
                }
            }

            UpdateTimeOnPage();
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    private Handler mHandler;
    private boolean timer_set = false;

    /**
     * Digit-entry window and tick period, both in milliseconds.
     */
    private int CHANNEL_SELECT_TIMER = 2000;
    private long channel_number_timeout = 0;
    /**
     * Wall-clock time in milliseconds after which UpdateTimeOnPage next redraws the title.
     */
    private long header_date_timeout = 0;
    private int mInterval = 1000;
    /**
     * Gate for Enter and list clicks: Enter acts only when it is positive, and clicks are ignored
     * when it is negative; onResume resets it to 0.
     */
    private Long PressDownStart = 0L;

    ChannelListAdapter sampleAdapter;
    Channel selectedChan;
    TVServices tvServices;
    /**
     * List type from the Intent: 1 shows favorites only, and any other value shows all channels.
     */
    int type = 0;
    /**
     * Width and height in dip of one 30-minute guide step, and the guide font size; UpdateFonts
     * recomputes the width and height from the font, and getView converts all three to pixels.
     */
    public int S30minuteWidth = 180;
    public int S30minuteFont = 23;
    public int S30minuteHeight = 60;
    /**
     * Width for guide cells shorter than 30 minutes, applied as raw pixels.
     */
    public int GuideMinWidth = 80;
    public int todays_day;
    /**
     * Guide start in Unix seconds; onResume and the title tick set it to a multiple of 1800.
     */
    private long programGuideStartTime;
    /**
     * Digits typed so far for number entry, cleared by runChannel and by the search key.
     */
    private String channelSelect = "";
    /**
     * Adapter row of the selected channel, shared by the list listeners, key handling, speech
     * results and the menu.
     */
    int selectedid = 0;
    /**
     * Adapter row whose preview was last started, compared by DidChannelSelectionChange.
     */
    int PreviewRunning = 0;
    long lastReSignin;
    ProgressDialog dialog;

    /**
     * True between starting the recognizer and the next onResume.
     */
    private boolean bActivityResult = false;
    public boolean finishTimer = false;

    private SimpleExoPlayer player;
    private PlayerView playerView;
    private String previewUrl = "";

    /**
     * Builds an HLS source for the channel's live URL through CustomFactory, which is given the
     * channel's live_sec_key before the source is created.
     */
    private MediaSource buildMediaSource(Channel chan) {
        CustomFactory customDataSourceFactory = new CustomFactory(this, "exoplayer-codelab");
        customDataSourceFactory.key = chan.live_sec_key;
        HlsMediaSource mediaSource =
                new HlsMediaSource.Factory(customDataSourceFactory)
                        .createMediaSource(Uri.parse(chan.liveUrl));
        return mediaSource;
    }

    /**
     * Creates the player on first use and attaches it to the preview view, then prepares the
     * channel's stream to start as soon as it is ready. RunChannelPreview releases the player
     * before calling this, so from that path a fresh player is built each time.
     */
    private void initializePlayer(Channel chan) {
        if (chan != null && chan.liveUrl != null ) {
            if (player == null) {
                player = new SimpleExoPlayer.Builder(this).build();
                playerView.setPlayer(player);
                playerView.hideController();
            } else
                player.release();

            MediaSource  mediaSource = buildMediaSource(chan);

            player.setPlayWhenReady(true);
            player.prepare(mediaSource, false, false);
        }
    }

    /**
     * Setting player to null makes the next initializePlayer build and attach a new player.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    //Hides system UI elements such as the status bar and navigation bar.
    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Requests immersive-sticky full screen on the preview view: the status and navigation
        // bars are hidden and the layout stays stable when they reappear.
        playerView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Below Android N the player is released on pause; from N on, where an activity can stay
     * visible while paused in multi-window mode, it is released in onStop instead.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (Util.SDK_INT < Build.VERSION_CODES.N) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            releasePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending tick so the Runnable no longer runs after the activity is gone.
        mHandler.removeCallbacks(mStatusChecker);
    }

    static {
        // Cookies are accepted only from the original server.
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        // Installed as the default CookieHandler for the whole process, so networking code that
        // consults it, such as HttpURLConnection, uses this store.
        CookieHandler.setDefault(defaultCookieManager);
    }
}
