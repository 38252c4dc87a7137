/*
 * Shows on-demand channels and show categories from the shared TVServices as a grid, which can be
 * filtered by a spoken search held in a Sentence. UpdateView rebuilds the adapter, with channels
 * first and categories after them. It records the channel ids in listShownChannels so a clicked
 * position can be mapped back to a channel. The selectedid field is shared by the adapter and both
 * listeners: the adapter draws the highlight from it, and UpdateSelected scrolls to it. Clicks
 * open ListRecordings for one channel or one category, and Back clears an active search before
 * leaving.
 */
package com.syviro.surf_tv;

import General.Channel;
import General.TVServices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class RecordingsMain extends AppCompatActivity {
    /**
     * Request code that ties the recognizer result in onActivityResult to displaySpeechRecognizer.
     */
    private static final int SPEECH_REQUEST_CODE = 0;
    TVServices tvServices;
    RecordingListAdapter sampleAdapter;
    /**
     * Grid position drawn with the highlighted background; it is updated on both click and
     * selection.
     */
    int selectedid;
    /**
     * Current voice search; with no words set, searchIsOn is false and nothing is filtered.
     */
    Sentence sentence;
    /**
     * Each flag is set when UpdateView adds at least one channel or one category, and the click
     * listener uses them to decide how to read a position.
     */
    boolean showOnDemand = false;
    boolean showShows = false;
    /**
     * Channel ids in the same order as the first grid cells.
     */
    List<Integer> listShownChannels;
    /**
     * Cell font in dp and cell size in pixels; onCreate takes the font from the saved settings and
     * UpdateFonts derives the size from it.
     */
    public int S30minuteFont = 23;
    public int S30minuteWidth = 600;
    public int S30minuteHeight = 400;

    /**
     * Each cell is a TextView showing the adapter's string, reused when the grid passes a
     * convertView.
     */
    public class RecordingListAdapter extends ArrayAdapter<Object> {
        private Context mContext;

        public RecordingListAdapter(Context c) {
            super(c, 0);
            mContext = c;
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                String data = (String) getItem(position);
                TextView view;
                if (convertView == null) {
                    view = new TextView(mContext);

                    Resources r = getResources();
                    // The dp font is converted to pixels for the current screen; for example, 23
                    // dp on a density of 2.0 gives 46 px.
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, S30minuteFont, r.getDisplayMetrics());
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
                    // Font, size and padding are applied only when a cell is first created; a
                    // reused convertView keeps the values it was created with.
                    view.setLayoutParams(new GridView.LayoutParams(S30minuteWidth, S30minuteHeight));

                    view.setPadding(8, 8, 8, 8);
                    view.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                } else {
                    view = (TextView) convertView;
                }

                // Only the cell at selectedid gets the empty background and black text; the
                // colours are set on every call because cells are reused.
                if (position == selectedid) {
                    view.setBackgroundResource(R.drawable.tvguideempty);
                    view.setTextColor(Color.BLACK);
                } else {
                    view.setBackgroundResource(R.drawable.tvguidebutton);
                    view.setTextColor(Color.WHITE);
                }
                view.setText(data);
                return view;
            } catch (Exception e) {
                System.out.println(e.toString());
                return null;
            }
        }
    }

    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            // The click also moves the highlight to the clicked cell.
            selectedid = position;

            if (showOnDemand) {
                List< Integer> lst = listShownChannels;
                // Grid entries are the shown channels first, then the shown categories. Positions
                // below the channel count open that channel's on-demand content (type 2). Later
                // positions are a category, whose name is the cell's text.
                if (lst.size() > position) {
                    int cid = lst.get(position);
                    Intent myIntent = new Intent(getApplicationContext(), ListRecordings.class)
                            .putExtra("channel", cid)
                            .putExtra("content_type", 2);
                    startActivity(myIntent);
                } else {
                    // The category is passed on as the cell's displayed text.
                    String category = (String) sampleAdapter.getItem(position);
                    Intent myIntent = new Intent(getApplicationContext(), ListRecordings.class)
                            .putExtra("content_type", 3)
                            .putExtra("category", category);
                    startActivity(myIntent);
                }
            } else if (showShows) {
                // When no channels were added, every cell is a category.
                String category = (String) sampleAdapter.getItem(position);
                Intent myIntent = new Intent(getApplicationContext(), ListRecordings.class)
                        .putExtra("content_type", 3)
                        .putExtra("category", category);
                startActivity(myIntent);
            }
        }
    };

    /**
     * A selection change (for example from the D-pad) is stored, and scrolling is posted to the
     * grid so it runs after the current event finishes.
     */
    AdapterView.OnItemSelectedListener listSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> a, View v, int pos, long id) {
            selectedid = pos;
            GridView grid = RecordingsMain.this.findViewById(R.id.gridview);
            grid.post(new UpdateSelected(grid, selectedid, 100));
        }

        @Override
        public void onNothingSelected(AdapterView<?> a) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before setContentView, which the framework requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        sentence = new Sentence();

        // Depends on MainActivity having already created the shared instance.
        tvServices = MainActivity.GetTvServices();
        getSupportActionBar().setTitle("Categories of Shows Available");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings_main);

        GridView grid = findViewById(R.id.gridview);
        grid.setOnItemClickListener(listClickListener);
        grid.setOnItemSelectedListener(listSelectedListener);
        grid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        // The order matters: UpdateView must create sampleAdapter before UpdateFonts calls
        // notifyDataSetChanged on it.
        selectedid = 0;

        UpdateView();

        // Grid cells created before this line used the default font of 23.
        S30minuteFont = tvServices.saver.GetDisplayFont();
        UpdateFonts();
    }

    public void UpdateFonts()
    {
        // Scale factor relative to a font of 30: font 27 gives 12/15 = 0.8, so cells are 480 by
        // 320. Fonts below 22.5 are clamped to 0.5, so font 20 gives 300 by 200.
        double per = ((double) (S30minuteFont - 15)/ 15) ;
        if (per < 0.5)
            per = 0.5;
        S30minuteWidth = (int) (600 * per);
        S30minuteHeight = (int) (400 * per);
        sampleAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a new adapter and resets both flags and the channel list on every call, so a search
     * or a cleared search replaces the grid contents.
     */
    private void UpdateView() {
        sampleAdapter = new RecordingListAdapter(this);
        showOnDemand = false;
        showShows = false;
        listShownChannels = new ArrayList<>();
        List<Integer> lst = tvServices.GetListOnDemandChannels();
        List<String> category = tvServices.GetListCategories();
        int i = 0;
        if (lst != null) {
            for (i = 0; i < lst.size(); i++) {
                int channel = lst.get(i);
                Channel c = tvServices.GetChannel(channel);
                // A channel is kept when no search is on, when any word of its name matches a
                // spoken word, or when the spoken number equals its cnum; for example, saying "7"
                // keeps channel 7.
                if (!sentence.searchIsOn() || sentence.Search(c.name) || sentence.IsChannelNumber() == c.cnum) {
                    showOnDemand = true;
                    listShownChannels.add(channel);
                    sampleAdapter.add(c.cnum_string + " " + c.name);
                }
            }
        }

        if (category != null) {
            for (i = 0; i < category.size(); i++) {
                String cat = category.get(i);
                // Categories are filtered only by word match, never by number.
                if (!sentence.searchIsOn() || sentence.Search(cat)) {
                    showShows = true;
                    sampleAdapter.add(cat);
                }
            }
        }

        GridView grid = findViewById(R.id.gridview);
        // Setting the new adapter replaces the previous grid contents.
        grid.setAdapter(sampleAdapter);
    }

    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first recognition result becomes the new search, and the grid is rebuilt with it.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);
            String[] words = spokenText.split("\\s+");
            sentence.Init(words);
            UpdateView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // After the recognizer starts, control falls through to the final call to the default
            // handling.
            displaySpeechRecognizer();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // back clears an active search first
            if (sentence.searchIsOn()) {
                // Clear sets the word count to zero, so searchIsOn turns false and UpdateView
                // shows everything again.
                sentence.Clear();
                UpdateView();
                return true;
            }
            return super.onKeyUp(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return super.onKeyUp(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            return super.onKeyUp(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return super.onKeyUp(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return super.onKeyUp(keyCode, event);
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return super.onKeyUp(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return super.onKeyUp(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            return super.onKeyUp(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return super.onKeyUp(keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Runs after the grid has handled the selection. It selects the position and places it
     * distance pixels from the top, then redraws the cells so the highlight follows selectedid.
     */
    class UpdateSelected implements Runnable
    {
        GridView sampleList;
        int position;
        int distance;
        UpdateSelected(GridView s, int p, int distance)
        {
            sampleList = s;
            position = p;
            this.distance = distance;
        }
        @Override
        public void run() {
            try {
                sampleList.setSelection(position);
                sampleList.setSelectionFromTop(position, distance);
                sampleAdapter.notifyDataSetChanged(); //update background
            } catch (Exception e)  {
            }
        }
    }
}
