/*
 * Robolectric tests of the live TV guide, MainChannelList, reached from MainActivity's livetv
 * button. They cover the half-hour column headers and the programme buttons of each row, moving
 * through time, previewing then playing a selected row, and picking channels by typed digits or
 * voice. They also cover favourites kept by Saver and a font size that other lists read too. The
 * back end places each guide entry at minute offsets from the start of the current half hour. The
 * tests therefore compute their expected headers from that same slot. Rows are checked through
 * Row, which asks the adapter for a fresh view of its current state.
 */
package com.syviro.surf_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Jobs 3 to 8 on the live TV guide. */
public class MainChannelListTest extends AppTestBase {

    /**
     * Kept so the favourites and font tests can open other screens from the same menu after the
     * guide.
     */
    MainActivity main;

    /**
     * Returns a controller, not just the activity, so the voice test can pause and resume the
     * guide.
     */
    ActivityController<MainChannelList> OpenGuide() throws Exception {
        main = StartReady();
        main.findViewById(R.id.livetv).performClick();
        return Launch(main, MainChannelList.class);
    }

    static String Text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A null convertView makes the adapter build a new row, so each call reflects the current data
     * rather than a recycled view.
     */
    static View Row(MainChannelList list, int position) {
        return list.sampleAdapter.getView(position, null, list.findViewById(R.id.mainlist));
    }

    /**
     * Formats epoch seconds as the guide headers are expected to read, in US locale. hh is a
     * 12-hour clock and aaa adds AM or PM.
     */
    static String Header(long epochSeconds) {
        return new SimpleDateFormat("EEE dd hh:mm aaa", Locale.US).format(new Date(epochSeconds * 1000));
    }

    /**
     * Calls the click listener of the most recent popup with the chosen item, as if the user
     * picked it. It must follow the MENU press that opened that popup.
     */
    static void Menu(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    @Test
    public void guideShowsEachChannelsProgrammesAndMoves() throws Exception {
        MainChannelList list = OpenGuide().get();
        // Integer division floors to the half hour, the same rounding as the back end's slotStart.
        // For example, 5000 s gives 5000 / 1800 = 2, then 2 * 1800 = 3600.
        long slot = System.currentTimeMillis() / 1000 / 1800 * 1800;
        assertEquals(4, list.sampleAdapter.getCount());
        assertEquals(Header(slot), Text(list.getWindow().getDecorView(), R.id.ondem_0));
        // The seventh header, ondem_6, is 6 * 30 minutes = 3 hours after the first.
        assertEquals(Header(slot + 3 * 3600), Text(list.getWindow().getDecorView(), R.id.ondem_6));

        View row = Row(list, 0);
        // Row 0 is channel 101, shown by its number 2.
        assertEquals("2", Text(row, R.id.channel));
        assertEquals("Noon News", Text(row, R.id.button1));
        assertEquals("Weather Hour", Text(row, R.id.button2));
        assertEquals("Evening Report", Text(row, R.id.button3));
        // Widths scale with running time: button3's programme lasts twice as long as button2's
        // half hour, so it is twice as wide.
        int halfHour = row.findViewById(R.id.button2).getLayoutParams().width;
        assertEquals(2 * halfHour, row.findViewById(R.id.button3).getLayoutParams().width);
        // The row has fewer programmes in the shown three hours than buttons, so the last button
        // is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.button8).getVisibility());

        // On opening, the first row is selected. The top texts show its channel, the programme
        // running now, and a description prefixed by the programme type in brackets.
        assertEquals("2 - Surf News", Text(list.getWindow().getDecorView(), R.id.txtChannelSelected));
        assertEquals("Live Now\nNoon News", Text(list.getWindow().getDecorView(), R.id.txtChannelRunning));
        assertEquals("[ News] The midday bulletin.", Text(list.getWindow().getDecorView(), R.id.txtDescSelected));

        // >> moves to the end of the running programme, DPAD left back to the start of the one before;
        // a channel without a logo shows as well
        MainActivity.GetTvServices().GetChannel(101).logo = null;
        // The running programme ends one slot later, so the first column moves to slot + 1800 and
        // Weather Hour becomes the row's first button.
        list.findViewById(R.id.right).performClick();
        assertEquals(Header(slot + 1800), Text(list.getWindow().getDecorView(), R.id.ondem_0));
        assertEquals("Weather Hour", Text(Row(list, 0), R.id.button1));
        Press(list, KeyEvent.KEYCODE_DPAD_LEFT);
        // Going left from Weather Hour lands half an hour before the current slot, on the start of
        // the programme before it.
        assertEquals(Header(slot - 1800), Text(list.getWindow().getDecorView(), R.id.ondem_0));
    }

    @Test
    public void aRowPreviewsThenPlaysAndDelReplays() throws Exception {
        MainChannelList list = OpenGuide().get();
        // With the list focused, DOWN selects row 1, channel 205. The first ENTER only previews
        // it: the playlist and first segment are fetched and no activity starts.
        list.findViewById(R.id.mainlist).requestFocus();
        Press(list, KeyEvent.KEYCODE_DPAD_DOWN);
        Press(list, KeyEvent.KEYCODE_ENTER);
        WaitFor(() -> standIn.served.contains("/live/205/seg0.ts"));
        assertTrue(standIn.served.contains("/live/205/index.m3u8"));
        // No request ending in .key reached the server, so the preview must not fetch the segment
        // key from it.
        assertTrue(standIn.served.stream().noneMatch(path -> path.endsWith(".key")));
        assertNull(shadowOf(list).getNextStartedActivity());

        // A second ENTER on the row already previewing starts PlayerActivity with the channel's
        // URL, id and running programme.
        Press(list, KeyEvent.KEYCODE_ENTER);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals("General.PlayerActivity", play.getComponent().getClassName());
        assertEquals("http://127.0.0.1/live/205/index.m3u8", play.getDataString());
        assertEquals(205, play.getIntExtra("ChanID", 0));
        assertEquals("Big Wave Live", play.getStringExtra("ConDisplay"));

        // DEL must start the player again for the channel played last.
        Press(list, KeyEvent.KEYCODE_DEL);
        assertEquals(205, shadowOf(list).getNextStartedActivity().getIntExtra("ChanID", 0));
    }

    @Test
    public void byTouchTheFirstRowPreviewsAndATappedRowPreviewsThenPlays() throws Exception {
        // In touch mode the first row, channel 101, previews as soon as the guide opens. The first
        // tap on another row previews it and a second tap plays it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainChannelList list = OpenGuide().get();
        WaitFor(() -> standIn.served.contains("/live/101/index.m3u8"));
        Click(list, R.id.mainlist, 1);
        WaitFor(() -> standIn.served.contains("/live/205/index.m3u8"));
        assertNull(shadowOf(list).getNextStartedActivity());
        Click(list, R.id.mainlist, 1);
        assertEquals(205, shadowOf(list).getNextStartedActivity().getIntExtra("ChanID", 0));
    }

    @Test
    public void digitsPickTheChannelWithThatNumber() throws Exception {
        MainChannelList list = OpenGuide().get();
        // The typed digit shows in selectchannel. After a wait the row whose number is 7 (position
        // 2) is selected and the box hides again.
        Press(list, KeyEvent.KEYCODE_7);
        View typed = list.findViewById(R.id.selectchannel);
        assertEquals("7", ((TextView) typed).getText().toString());
        assertEquals(View.VISIBLE, typed.getVisibility());
        WaitFor(() -> list.selectedid == 2);
        assertEquals("7 - Ocean Movies", Text(list.getWindow().getDecorView(), R.id.txtChannelSelected));
        assertEquals(View.INVISIBLE, typed.getVisibility());

        // the number of the selected row plays it
        Press(list, KeyEvent.KEYCODE_7);
        WaitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(310, shadowOf(list).getNextStartedActivity().getIntExtra("ChanID", 0));
    }

    @Test
    public void favouritesShowTheStarAndSurviveARestart() throws Exception {
        MainChannelList list = OpenGuide().get();
        list.findViewById(R.id.mainlist).requestFocus();
        // DOWN selects row 1, channel 205. MENU opens the popup whose AddtoFavorites item is then
        // chosen.
        Press(list, KeyEvent.KEYCODE_DPAD_DOWN);
        Press(list, KeyEvent.KEYCODE_MENU);
        Menu(R.id.AddtoFavorites);
        assertEquals(View.VISIBLE, Row(list, 1).findViewById(R.id.fav).getVisibility());
        assertEquals(View.INVISIBLE, Row(list, 0).findViewById(R.id.fav).getVisibility());
        // Favourites are saved by channel number (5 for Wave Sports), while the favourites list
        // below holds channel ids (205).
        assertEquals(Arrays.asList(5), Saver().GetListFavorite());

        // Clearing the static TVServices makes the next StartReady load again, so the favourite
        // must come back from Saver's storage.
        MainActivity.mainTVServices = null;
        main = StartReady();
        // The pvrshows button opens MainChannelList limited to favourites.
        main.findViewById(R.id.pvrshows).performClick();
        MainChannelList favourites = Open(main, MainChannelList.class);
        assertEquals(1, favourites.sampleAdapter.getCount());
        assertEquals(205, favourites.sampleAdapter.getItem(0));

        // With only one row, the popup acts on that row, and removing it must clear both the star
        // and the stored list.
        Press(favourites, KeyEvent.KEYCODE_MENU);
        Menu(R.id.RemovefromFavorites);
        assertEquals(View.INVISIBLE, Row(favourites, 0).findViewById(R.id.fav).getVisibility());
        assertEquals(Arrays.asList(), Saver().GetListFavorite());
    }

    @Test
    public void fontSizeIsStoredAndEveryListReadsIt() throws Exception {
        MainChannelList list = OpenGuide().get();
        // Reads the size before IncFont so the test can show the rows are rebuilt with the larger
        // font. The stored value becomes 28.
        float before = ((TextView) Row(list, 0).findViewById(R.id.button1)).getTextSize();
        Press(list, KeyEvent.KEYCODE_MENU);
        Menu(R.id.IncFont);
        assertEquals(28, Saver().GetDisplayFont());
        assertTrue(((TextView) Row(list, 0).findViewById(R.id.button1)).getTextSize() > before);

        main.findViewById(R.id.shows).performClick();
        // RecordingsMain must read the same stored size into S30minuteFont.
        assertEquals(28, Open(main, RecordingsMain.class).S30minuteFont);

        // the font never goes below 10
        Saver().SaveDisplayFont(12);
        Menu(R.id.RedFont);
        assertEquals(10, Saver().GetDisplayFont());
    }

    @Test
    public void voiceSelectsAChannelByNameOrNumberAndAnExitWordCloses() throws Exception {
        ActivityController<MainChannelList> controller = OpenGuide();
        MainChannelList list = controller.get();
        Press(list, KeyEvent.KEYCODE_SEARCH);
        // A spoken channel name, in any letter case, selects that channel.
        Say(list, "reef kids");
        // Pausing and resuming stands for the voice screen covering the guide and returning; the
        // selection is asserted only afterwards.
        controller.pause().resume();
        assertEquals("9 - Reef Kids", Text(list.getWindow().getDecorView(), R.id.txtChannelSelected));

        Press(list, KeyEvent.KEYCODE_SEARCH);
        // "channel" followed by a number selects by channel number, here 5.
        Say(list, "channel 5");
        controller.pause().resume();
        assertEquals("5 - Wave Sports", Text(list.getWindow().getDecorView(), R.id.txtChannelSelected));

        Press(list, KeyEvent.KEYCODE_SEARCH);
        Say(list, "exit");
        assertTrue(list.isFinishing());
    }
}
