/*
 * Tests of the catch-up and on-demand screen, RecordingsMain. Its grid lists channels and then
 * categories. A channel opens a ListRecordings of its past programmes. A category opens a list of
 * shows, and each show opens a list of its parts. Each item must start the player with the
 * expected title, link or key. Spoken words filter the grid and the lists until BACK restores
 * them. The last lines check Sentence's whole-word match directly.
 */
package com.syviro.surf_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import General.ChannelEPG;
import General.OnDemand;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 12, catch-up and on demand, and the voice filter of its grid and lists. */
public class RecordingsMainTest extends AppTestBase {

    /**
     * Turns adapter items into the names shown: ChannelEPG and OnDemandItem give their name, and
     * any other item is cast to String.
     */
    static List<String> Items(android.app.Activity activity, int id) {
        List<String> items = new ArrayList<>();
        AdapterView<?> view = activity.findViewById(id);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            items.add(item instanceof ChannelEPG ? ((ChannelEPG) item).name
                    : item instanceof OnDemand.OnDemandItem ? ((OnDemand.OnDemandItem) item).name : (String) item);
        }
        return items;
    }

    RecordingsMain OpenGrid() throws Exception {
        MainActivity main = StartReady();
        main.findViewById(R.id.shows).performClick();
        return Open(main, RecordingsMain.class);
    }

    @Test
    public void aChannelsPastProgrammesPlay() throws Exception {
        RecordingsMain grid = OpenGrid();
        // Channels come first as "number name", followed by the categories.
        assertEquals(Arrays.asList("2 Surf News", "5 Wave Sports", "7 Ocean Movies", "9 Reef Kids",
                "Documentary", "Kids", "Movies"), Items(grid, R.id.gridview));
        // the highlight follows the selection
        GridView cells = grid.findViewById(R.id.gridview);
        cells.requestFocus();
        Press(grid, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Moving right turns the newly focused cell's text black and the one left behind white.
        WaitFor(() -> ((TextView) cells.getChildAt(1)).getCurrentTextColor() == Color.BLACK);
        assertEquals(Color.WHITE, ((TextView) cells.getChildAt(0)).getCurrentTextColor());

        Click(grid, R.id.gridview, 0);
        ListRecordings past = Open(grid, ListRecordings.class);
        // Only past programmes are listed, and the test expects them in this order.
        assertEquals(Arrays.asList("World Today", "Market Watch", "Morning Report"), Items(past, R.id.mainlist));
        // This start becomes part of the catch-up path. The back end serves that path only when it
        // matches a guide entry of the channel that has ended and is marked avail.
        long start = ((ChannelEPG) Item(past, R.id.mainlist, 0)).startT;

        Click(past, R.id.mainlist, 0);
        Intent play = shadowOf(past).getNextStartedActivity();
        assertEquals("World Today", play.getStringExtra("ConDisplay"));
        // Catch-up streams are not encrypted, so the key extra is empty.
        assertEquals("", play.getStringExtra("content_key"));
        Play(play, "/catchup/101/" + start + "/index.m3u8");
    }

    @Test
    public void aCategoryGroupsItsShowsWhichPlayThroughTheServerLink() throws Exception {
        RecordingsMain grid = OpenGrid();
        // Position 4 is the first category, Documentary.
        Click(grid, R.id.gridview, 4);
        ListRecordings shows = Open(grid, ListRecordings.class);
        assertEquals(Arrays.asList("Coastlines", "Ocean Creatures"), Items(shows, R.id.mainlist));

        Click(shows, R.id.mainlist, 0);
        ListRecordings parts = Open(shows, ListRecordings.class);
        assertEquals(Arrays.asList("Coastlines P1", "Coastlines P2"), Items(parts, R.id.mainlist));

        Click(parts, R.id.mainlist, 1);
        Intent play = shadowOf(parts).getNextStartedActivity();
        assertEquals("Coastlines P2", play.getStringExtra("ConDisplay"));
        // The server link checked in MainActivityTest with the show's tmsid appended. The back end
        // serves it only when the token matches and the tmsid is a known on-demand item.
        String link = "/live/OnDemand.php?token=odt-6c1e9b27&tmsid=OD2002";
        assertEquals("http://127.0.0.1" + link, play.getStringExtra("content_link"));
        Play(play, link);
    }

    @Test
    public void spokenWordsFilterTheGridAndTheListsUntilBack() throws Exception {
        RecordingsMain grid = OpenGrid();
        Press(grid, KeyEvent.KEYCODE_SEARCH);
        Say(grid, "Kids");
        // "Kids" keeps both the channel "9 Reef Kids" and the category "Kids". Clicking the
        // filtered cells must use their own data: channel 412 and category Kids.
        assertEquals(Arrays.asList("9 Reef Kids", "Kids"), Items(grid, R.id.gridview));
        Click(grid, R.id.gridview, 0);
        assertEquals(412, shadowOf(grid).getNextStartedActivity().getIntExtra("channel", 0));
        Click(grid, R.id.gridview, 1);
        assertEquals("Kids", shadowOf(grid).getNextStartedActivity().getStringExtra("category"));
        Press(grid, KeyEvent.KEYCODE_SEARCH);
        // Documentary was not among the Kids matches, so a second search must filter the full grid
        // again, not the previous result.
        Say(grid, "Documentary");
        Click(grid, R.id.gridview, 0);
        assertEquals("Documentary", shadowOf(grid).getNextStartedActivity().getStringExtra("category"));
        // BACK clears the filter and all seven cells return.
        Press(grid, KeyEvent.KEYCODE_BACK);
        assertEquals(7, Items(grid, R.id.gridview).size());

        Click(grid, R.id.gridview, 0);
        ListRecordings past = Open(grid, ListRecordings.class);
        Press(past, KeyEvent.KEYCODE_SEARCH);
        // "market" must match "Market Watch" whatever the letter case.
        Say(past, "market");
        assertEquals(Arrays.asList("Market Watch"), Items(past, R.id.mainlist));
        Press(past, KeyEvent.KEYCODE_BACK);
        assertEquals(3, Items(past, R.id.mainlist).size());

        // a word matches whole, whatever its letters
        Sentence words = new Sentence();
        // The searched word shares its first three letters with the stored one but then differs,
        // so a partial match must not count.
        words.Init(new String[] {"αβγδεζ"});
        assertFalse(words.Search("αβγxyz"));
    }
}
