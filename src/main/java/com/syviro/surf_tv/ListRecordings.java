/*
 * Shows one list screen whose rows depend on the type passed in the launching intent: 0 recording
 * schedules plus a configure entry, 1 the titles of one schedule, 2 ended programmes of a channel,
 * 3 on-demand shows of a category with multi-part names grouped, 4 the items of one such show.
 * UpdateView builds a fresh adapter of mixed row objects. The click and key handlers branch on the
 * same type and on each row's class to open the player, the configure screen or a deeper instance
 * of this activity. Spoken search words go into sentence, which UpdateView uses to filter rows.
 */
package com.syviro.surf_tv;

import General.Channel;
import General.ChannelEPG;
import General.OnDemand;
import General.PVRecordings;
import General.PlayerActivity;
import General.TVServices;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListRecordings extends AppCompatActivity {

    /**
     * The font is read by RecordingListAdapter.getView, so it must be set before rows are drawn.
     */
    public int S30minuteFont;
    /**
     * Set by UpdateFonts as 180 times the scale factor; S30minuteHeight uses 60 times the same
     * factor.
     */
    public int S30minuteWidth;
    public int S30minuteHeight;


    /**
     * Intent extra keys read in onCreate and written by the click listener when this activity
     * relaunches itself with a deeper type.
     */
    public static final String REC_ID = "rec_id";
    public static final String CONTENT_TYPE = "content_type";
    public static final String CONTENT_CATEGORY = "category";
    public static final String ONDEMAND_SHOWNAME = "ondemand_show";
    public static final String CONTENT_CHANNEL = "channel";

    /**
     * Holds the words of the last spoken search; UpdateView filters rows through its searchIsOn
     * and Search, and the back key clears it.
     */
    Sentence sentence;
    /**
     * Matched in onActivityResult so that only the recognizer's result changes the search.
     */
    private static final int SPEECH_REQUEST_CODE = 0;

    /**
     * Stays 0 unless the launching intent carries a positive channel.
     */
    private int channelid;
    private int rec_id;
    /**
     * Replaced on every UpdateView, so handlers that read rows from it see the list currently on
     * screen.
     */
    private RecordingListAdapter sampleAdapter;
    private String category;
    private String ondemandshowname;
    /**
     * List mode 0 to 4, fixed in onCreate and read by UpdateView, the click listener, onKeyUp and
     * the adapter's getView.
     */
    private int type=0;
    private TVServices tvServices;

    /**
     * Starts the platform speech recognizer in free-form mode; its answer comes back through
     * onActivityResult.
     */
    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // Only the first transcription is used. It is split on runs of whitespace, so "news
            // tonight" gives the two words news and tonight, and the list is then rebuilt with
            // that search active.
            String spokenText = results.get(0);

            String[] items = spokenText.split("\\s+");
            sentence.Init(items);
            UpdateView();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_recordings);
        sentence = new Sentence();

        tvServices = MainActivity.GetTvServices();
        Intent intent = getIntent();

        // Bundle.getInt yields 0 when the key is absent, so a launch without a content type shows
        // the schedule list; each other type reads only the extras it needs.
        type = intent.getExtras().getInt(CONTENT_TYPE);
        if (type == 1) {  // one time rec
            rec_id = intent.getExtras().getInt(REC_ID);
        }
        else if (type == 2) {  // catch ups
            int channel = intent.getExtras().getInt(CONTENT_CHANNEL);
            if (channel>0)
                channelid = channel;
        }
        else if (type == 3) {
            category = intent.getExtras().getString(CONTENT_CATEGORY);
        }
        else if (type == 4) {
            category = intent.getExtras().getString(CONTENT_CATEGORY);
            ondemandshowname = intent.getExtras().getString(ONDEMAND_SHOWNAME);
        }

        UpdateView();

        ListView listView = findViewById(R.id.mainlist);
        listView.setOnItemClickListener(listClickListener);
        listView.setOnItemSelectedListener(listSelectedListener);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        S30minuteFont = tvServices.saver.GetDisplayFont();
        // Runs after UpdateView because it notifies sampleAdapter, which UpdateView creates; that
        // redraw picks up the font just read.
        UpdateFonts();
    }

    /**
     * Scales from how far the font is above 23. A font of 46 gives (46-23)/23 = 1, so 180 by 60,
     * and 69 gives 2, so 360 by 120. Any font below 34.5, including 23 itself, is clamped to 0.5,
     * giving 90 by 30. The rows are then redrawn.
     */
    public void UpdateFonts()
    {

        double ofont=23;
        double offset = (S30minuteFont - ofont)/ofont;
        if (offset<0.5) offset= 0.5;
        S30minuteWidth = (int) (180 * offset);
        S30minuteHeight = (int) (60 * offset);
        sampleAdapter.notifyDataSetChanged();
    }


    AdapterView.OnItemSelectedListener listSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        }

        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };



    /**
     * Branches on type and then on the clicked row's class, because one list can mix String,
     * PVRec, ChannelEPG and OnDemandItem rows.
     */
    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (type == 0) {
                Object rec = (sampleAdapter.getItem(i));
                // In type 0 the only String row is the configure entry at position 0; this screen
                // closes after opening the configure screen.
                if (rec instanceof String) {  // configure recording
                    Intent intent = new Intent(getApplicationContext(), ConfigurePVR.class);
                    startActivity(intent);
                    finish();
                }
                else {
                    PVRec pvrec =(PVRec) rec;  // show the recordings of this schedule
                    // Relaunches this activity in type 1 for the schedule's recordId, leaving the
                    // current screen on the back stack.
                    Intent intent = new Intent(getApplicationContext(), ListRecordings.class)
                            .putExtra(CONTENT_TYPE, 1).putExtra(REC_ID, pvrec.recordId);
                    startActivity(intent);
                }
            }
            else if (type == 1) {   // play one time recording
                Object rec = (sampleAdapter.getItem(i));
                if (rec instanceof PVRec) {
                    PVRec pvrec =(PVRec) rec;
                    // Rows built by the type 1 branch of UpdateView are always marked available;
                    // link and key come from the stored title.
                    if (pvrec.IsAvailable) {
                        String link = pvrec.link;
                        String key = pvrec.key;
                        Intent intent = new Intent(getApplicationContext(), PlayerActivity.class)
                                .setData(Uri.parse(link))
                                .putExtra("IsLive", false)
                                .putExtra("ChanID", 0)
                                .putExtra("content_link", link)
                                .putExtra("content_key", key  );
                        startActivity(intent);
                    }
                }
            }
            else if (type == 2) {   // play catch up programme
                Object rec = (sampleAdapter.getItem(i));
                if (rec instanceof ChannelEPG) {
                    ChannelEPG epg = (ChannelEPG) rec;
                    // Plays the programme's recording url and passes its name for display in the
                    // player.
                    String link = epg.recordingUrl;
                    String name = epg.name;
                    Intent intent = new Intent(getApplicationContext(), PlayerActivity.class)
                            .putExtra("IsLive", 0)
                            .putExtra("content_link", link)
                            .putExtra("content_key", "" )
                            .putExtra("ConDisplay", name);
                    startActivity(intent);
                }

            }
            else if (type == 3) {  // drill into show type
                Object rec = (sampleAdapter.getItem(i));
                if (rec instanceof OnDemand.OnDemandItem) {
                    OnDemand.OnDemandItem od = (OnDemand.OnDemandItem) rec;

                    String streampath = tvServices.GetServerLinkById(od.ServerID);
                    // The playback url is the server link for the item's ServerID with its TMSId
                    // appended as a tmsid query parameter.
                    String link = streampath + "&tmsid=" + od.TMSId;
                    Intent intent = new Intent(getApplicationContext(), PlayerActivity.class)
                            .putExtra("IsLive", 0)
                            .putExtra("content_link", link)
                            .putExtra("content_key", "" )
                            .putExtra("ConDisplay", od.name);
                    startActivity(intent);
                }
                else if (rec instanceof String){
                    // A String row here is a grouped show name from type 3; it opens type 4 with
                    // the same category, which lists every item whose trimmed name starts with
                    // that show name.
                    Intent intent = new Intent(getApplicationContext(), ListRecordings.class)
                            .putExtra(CONTENT_TYPE, 4).putExtra(CONTENT_CATEGORY, category).putExtra(ONDEMAND_SHOWNAME, (String)rec);
                    startActivity(intent);
                }
            }
            else if (type == 4) {  // display the items in this show
                Object rec = (sampleAdapter.getItem(i));
                if (rec instanceof OnDemand.OnDemandItem) {
                    OnDemand.OnDemandItem od = (OnDemand.OnDemandItem) rec;

                    String streampath = tvServices.GetServerLinkById(od.ServerID);
                    String link = streampath + "&tmsid=" + od.TMSId;
                    Intent intent = new Intent(getApplicationContext(), PlayerActivity.class)
                            .putExtra("IsLive", 0)
                            .putExtra("content_link", link)
                            .putExtra("content_key", "" )
                            .putExtra("ConDisplay", od.name);
                    startActivity(intent);
                }
            }
            else {
                if (sampleAdapter.getItem(i) instanceof String) {  // configure recording
                    Intent intent = new Intent(getApplicationContext(), ConfigurePVR.class);
                    startActivity(intent);
                    finish();
                }
            }

        }
    };

    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
        switch(keycode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // In type 0, left or center on row 0 (the configure entry) closes the screen, and
                // on any later row asks to delete that schedule; a position of -1 with no
                // selection does nothing. Other types just close.
                if (type == 0) {
                    int  sel = ((ListView) findViewById(R.id.mainlist)).getSelectedItemPosition();
                    if (sel == 0)
                        finish();
                    else if (sel > 0 )
                        AskDeleteItem(sel);
                }
                else {
                    finish();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Up and down releases are consumed here and never reach the superclass.
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                displaySpeechRecognizer();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                finish();
                break;

            case KeyEvent.KEYCODE_BACK:
                // Back first cancels an active search and rebuilds the full list, consuming the
                // key; only when no search is active does it reach the superclass.
                if (sentence.searchIsOn()) {
                    sentence.Clear();
                    UpdateView();
                    return true;
                }
            break;
        }

        return super.onKeyUp(keycode, e);
    }

    /**
     * Only PVRec rows can be deleted, and the prompt shows the row's numbered title.
     */
    public void AskDeleteItem(int i) {
        Object item = (sampleAdapter.getItem(i));
        if (item instanceof PVRec) {
            PVRec rec =(PVRec) item;

            createAlert(rec.show+"\nDelete Recording ?", 0, rec.recordId, tvServices);
        }
    }
    /**
     * The dialog cannot be dismissed with back or an outside touch. Yes with action 0 deletes
     * recordId through the given services and shows a toast; any Yes then closes this screen,
     * while No only closes the dialog.
     */
    public void createAlert(String message, final int action, final int recordId, final TVServices tvservices) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("");
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // Action for 'Yes' Button
                                if (action == 0) {
                                    tvservices.DeleteRecording(recordId);
                                    Toast.makeText(ListRecordings.this, "Delete Recording ... ", Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Action for 'NO' Button
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Rebuilds every row from scratch for the current type and search, then installs the new
     * adapter on the list.
     */
    private void UpdateView() {
        sampleAdapter  = new RecordingListAdapter(ListRecordings.this, ListRecordings.this);
        if (type == 2) {
            Channel channel = tvServices.GetChannel(channelid);
            if (channel != null) {
                // Guide end times are compared in epoch seconds, so now is the millisecond clock
                // divided by 1000.
                long tnow = System.currentTimeMillis() / 1000;

                // Any failure while reading or parsing the guide stops the walk, and the rows
                // added so far are still shown.
                try {
                    JSONArray epg = channel.epgArray;

                    // Walks the guide array from its last entry to its first and keeps only
                    // programmes that have already ended; an active search also keeps only names
                    // that match.
                    for (int i = epg.length() - 1; i >= 0; i--) {
                        JSONObject e = epg.getJSONObject(i);
                        ChannelEPG epg1 = channel.ParseEPG(e);
                        if (epg1.endT < tnow) {
                            if (sentence.searchIsOn()) {
                                if (sentence.Search(epg1.name))
                                    sampleAdapter.add(epg1);
                            }
                            else
                                sampleAdapter.add(epg1);
                        }

                    }
                } catch (Exception e) {
                }
            }

        }
        else if (type == 0) {
            // The configure entry is always row 0, which onKeyUp and the click listener rely on.
            sampleAdapter.add("Configure Recording ... ");
            List<PVRecordings> lpvr = tvServices.GetPVRRecordings();
            // With no schedule list, the screen still shows the configure entry.
            if (lpvr == null) {
                ListView listView = findViewById(R.id.mainlist);
                listView.setAdapter(sampleAdapter);
                return;
            }
            for (int i = 0; i < lpvr.size(); i++) {
                PVRecordings pvrec = lpvr.get(i);

                PVRec rec = new PVRec();
                rec.recordId = pvrec.recordId;
                // The number is the schedule's index plus one, taken before search filtering, so a
                // filtered list can show gaps such as 1 then 4.
                rec.show = Integer.toString(i + 1) + ". Channel " + pvrec.cid + " " + pvrec.show;
                rec.IsAvailable = pvrec.isAvailable;
                rec.IsSeries = pvrec.IsSeries;
                rec.interval = pvrec.repeatInterval;
                rec.recordingsBeforeRoll = pvrec.maxBeforeRoll;
                rec.startT = pvrec.startepoch;
                rec.endT = pvrec.endepoch;
                rec.channum = pvrec.cid;
                rec.desc = "";

                if (sentence.searchIsOn() && !sentence.Search(pvrec.show))
                    continue;
                // The start shows weekday, month, day and 12-hour time without an am/pm marker;
                // the end shows only its time with the marker.
                String f = "EEE MMM dd hh:mm";
                SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
                String f2 = "hh:mmaaa";
                SimpleDateFormat sdf2 = new SimpleDateFormat(f2, Locale.US);
                // The epoch seconds are long, so the millisecond value cannot overflow int.
                Date d = new Date(pvrec.startepoch * 1000);
                Date d2 = new Date(pvrec.endepoch * 1000);
                String s = sdf.format(d);
                String s2 = sdf2.format(d2);

                if (rec.IsSeries)  {
                    rec.desc += "From:" + s + " - To:" + s2 + "\n";
                    rec.desc += " Series Recording - ";
                    // An interval of 0 is shown as weekly, and any other value as daily.
                    if (rec.interval == 0)
                        rec.desc += " Weekly - ";
                    else
                        rec.desc += " Daily - ";
                    rec.desc +=  "Max rec to roll " + rec.recordingsBeforeRoll;
                }
                else  rec.desc = "From: " + s + " - To: " + s2;

                // When the channel is found, its cnum replaces the cid in channum; the title text
                // keeps the cid.
                Channel channel = tvServices.GetChannel(pvrec.cid);
                if (channel != null)
                    rec.channum = channel.cnum;
                sampleAdapter.add(rec);
            }
        }
        else if (type == 1) {  // titles list recordings

            PVRecordings pvr1 = tvServices.findRecording(rec_id);
            if (pvr1 != null && pvr1.listRecordings != null &&
                 pvr1.listRecordings.size() > 0) {
                int titleNumber = 1;

                for (int i = 0; i < pvr1.listRecordings.size(); i++) {
                    PVRecordings.PVRRecording ps = pvr1.listRecordings.get(i);

                    PVRec rec1 = new PVRec();

                    // The start time is the part of recid after the first dot, so "abc.1500" gives
                    // 1500. With no dot, indexOf gives -1 and the whole recid is parsed, and a
                    // non-numeric part makes parseInt throw.
                    String recid1 = ps.recid.substring(ps.recid.indexOf(".")+1);
                    rec1.startT = Integer.parseInt(recid1);
                    rec1.recordId = pvr1.recordId;

                    // Titles are numbered only when the schedule has more than one, giving "1
                    // Show" and "2 Show"; a single title keeps the bare name.
                    if ( pvr1.listRecordings.size() >1) {
                        rec1.show = Integer.toString(titleNumber) + " " + pvr1.show;
                        titleNumber++;
                    }
                    else {
                        rec1.show = pvr1.show;
                    }

                    rec1.IsAvailable = true;
                    rec1.IsSeries = pvr1.IsSeries;
                    rec1.interval = pvr1.repeatInterval;
                    rec1.recordingsBeforeRoll = pvr1.maxBeforeRoll;
                    rec1.link = tvServices.GetServerLink(pvr1.cid);
                    rec1.link = ps.link;
                    rec1.key = ps.key;
                    rec1.desc = "";
                    rec1.channum = pvr1.cid;
                    // The search tests the schedule name, which every title shares, so either all
                    // titles are kept or none.
                    if ( sentence.searchIsOn() && !sentence.Search(pvr1.show) )
                        continue;
                    String f = "EEE MMM dd hh:mmaaa";
                    SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
                    Date d = new Date(rec1.startT*1000);
                    String d1 = sdf.format(d);

                    if (rec1.IsSeries)  {
                        rec1.desc += "Channel " + rec1.channum + " - " + d1 + "\n";
                        rec1.desc += " Series Recording - ";
                        if (rec1.interval == 0 )
                            rec1.desc += " Weekly - ";
                        else
                            rec1.desc += " Daily - ";
                        rec1.desc +=  "Max rec to roll " + rec1.recordingsBeforeRoll;
                    }
                    else  {
                        rec1.desc = "Channel " + rec1.channum + "\n "+ d1  ;
                    }
                    sampleAdapter.add(rec1);
                }
            }
        }
        else if (type == 3) {

            List<OnDemand.OnDemandItem> lse = tvServices.GetShows(category);
            if (lse != null && lse.size() > 0) {
                // the inner loop advances i past all items sharing this show name
                for (int i = 0; i < lse.size();) {
                    OnDemand.OnDemandItem sv = lse.get(i);
                    String name = sv.name;
                    boolean added= false;
                    // A trailing P1, P2 or P3 is cut off so the parts of one show share a base
                    // name.
                    if (name.endsWith("P1") || name.endsWith("P2") || name.endsWith("P3")) {
                        name = name.substring(0, name.length()-2).trim();
                    }

                    // The pre-increment moves i on by at least one each time, which is why the for
                    // loop has no step. Example with News P1, News P2, Film: at i=0 the base is
                    // News, News P2 matches so News is added, and Film stops the loop at i=2. Film
                    // has no follower, is added as an item, and i ends at 3.
                    while ((lse.size()>++i) && lse.get(i).name.trim().startsWith(name))  {
                        if (!added) {
                            sampleAdapter.add(name);
                            added=true;
                        }
                    }
                    // A show with no matching follower is added as a playable item instead of a
                    // group name.
                    if (!added)
                        sampleAdapter.add(sv);
                }
            }
        }
        else if (type == 4) {
            List<OnDemand.OnDemandItem> lse = tvServices.GetShows(category);
            if (lse != null && lse.size() > 0) {
                for (int i = 0; i < lse.size();i++) {
                    OnDemand.OnDemandItem sv = lse.get(i);
                    String name = sv.name;

                    // Prefix match on the trimmed name, so every item starting with the chosen
                    // group name is listed.
                    if (name.trim().startsWith(ondemandshowname)) {
                        sampleAdapter.add(sv);
                    }

                }
            }
        }

        ListView listView = findViewById(R.id.mainlist);
        listView.setAdapter(sampleAdapter);
    }

    @Override
    public void onResume(){
        super.onResume();

    }

    /**
     * One row for types 0 and 1. startT and endT hold epoch seconds, interval 0 means weekly, and
     * link and key are set only for type 1 titles.
     */
    public class PVRec {
        public String show;
        public String link;
        public String key;
        public String desc;
        public int    recordId;
        public boolean IsAvailable;
        public boolean IsSeries;
        public int channum;
        public int interval;
        public int recordingsBeforeRoll;
        public long startT;
        public long endT;
    }

    // sample adapter for a simple ListView
    public class RecordingListAdapter extends ArrayAdapter<Object> {

        /**
         * Supplies the current font size to each row.
         */
        ListRecordings owner;
        public RecordingListAdapter(ListRecordings owner, Context context) {
            // Passes 0 as the row resource because getView inflates its own layout.
            super(context, 0);
            this.owner = owner;
        }

        @Override
        public Object getItem(int pos) {
            return super.getItem(pos);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            // Reuses convertView when one is given. Sizes are reapplied on every call, so recycled
            // rows follow a changed font.
            try {
                Object video = getItem(pos);

                if( convertView == null ) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(R.layout.list_single_recordings,null,true);
                    convertView.setMinimumHeight(300);
                }
                TextView mainText = convertView.findViewById(R.id.main);
                TextView desc = convertView.findViewById(R.id.desc);

                Resources r = getResources();
                // The font value is treated as dp and converted to pixels for this display, then
                // applied to both text views.
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        owner.S30minuteFont, r.getDisplayMetrics());

                mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX,px );
                ViewGroup.LayoutParams params = mainText.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mainText.setLayoutParams(params);

                desc.setTextSize(TypedValue.COMPLEX_UNIT_PX,px );
                ViewGroup.LayoutParams paramsd = desc.getLayoutParams();
                paramsd.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                paramsd.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                desc.setLayoutParams(paramsd);

                if (video instanceof OnDemand.OnDemandItem) {
                    OnDemand.OnDemandItem od = (OnDemand.OnDemandItem) video;
                    String s = "";

                    // On-demand rows are numbered by list position plus one; season and episode
                    // are appended only when non-empty.
                    s= Integer.toString(pos+1) + ". " + od.name + "  ";

                    if (od.season.length() > 0)
                        s += " Season:" + od.season;
                    if (od.number.length() > 0)
                        s += " Episode:" + od.number;

                    String p = "";
                    // A start of 0 or less omits the date line; start is in epoch seconds.
                    if (od.start > 0) {
                        String f = "EEE MMM dd hh:mm";
                        SimpleDateFormat sdf  = new SimpleDateFormat(f, Locale.US);
                        Date d = new Date(od.start*1000);
                        p = sdf.format(d)+ "\n";

                    }
                    p += "[" + od.progType + "] \n";

                    // Commas in the type list become spaces inside the brackets.
                    p+= "[ " + od.type.replaceAll(",", " ") + "]"+"\n";
                    p+= od.desc;

                    mainText.setText(s);
                    desc.setText(p);
                    desc.setVisibility(View.VISIBLE);
                }
                else
                if (video instanceof String) {
                    mainText.setText((String)video);
                    // String rows hide the description but keep its room, since INVISIBLE still
                    // takes layout space.
                    desc.setVisibility(View.INVISIBLE);
                }
                else {
                    if (video instanceof PVRec) {
                        PVRec rec = (PVRec) video;

                        // The delete hint appears only in type 0, where left or center on the row
                        // asks to delete it.
                        if (type == 0)
                            mainText.setText(rec.show + "     << delete ");
                        else
                            mainText.setText(rec.show);
                        desc.setVisibility(View.VISIBLE);
                        desc.setText(rec.desc);
                    }
                    else if (video instanceof ChannelEPG) {
                        ChannelEPG epg = (ChannelEPG) video;

                        mainText.setText(epg.formattedEPG);
                        desc.setVisibility(View.VISIBLE);
                        desc.setText(epg.formattedDesc);
                    }
                }
                return convertView;
            } catch (Exception e) {
                // Any failure while building a row is printed, and null is returned as the row
                // view.
                System.out.println(e.toString());
                return null;
            }
        }
    }



}
