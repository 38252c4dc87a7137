/*
 * Robolectric tests of the recording-schedule screens, run against the local back end (`standIn`).
 * Each test reaches the schedule list through OpenSchedules and then follows one path. The first
 * opens a schedule and plays its recording. The second deletes a schedule after a confirmation
 * dialog. The third configures a new schedule through ConfigurePVR and refuses a start in the
 * past. Results are checked on screen (row counts, toasts, finishing state) and in the PVR list
 * held by MainActivity's TVServices. That list refreshes in the background, so the tests wait on
 * it with WaitFor instead of asserting it at once.
 */
package com.syviro.surf_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import General.PVRecordings;
import General.PlayerActivity;
import General.TVServices;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** Jobs 9, 10 and 11: recording schedules. */
public class ListRecordingsTest extends AppTestBase {

    /**
     * Set by the first OpenSchedules call and kept for the rest of the test, so a later call
     * reopens the schedule list from the same ready MainActivity instead of starting a new one.
     */
    MainActivity main;

    /**
     * The apps button of the ready main menu is expected to start ListRecordings. Open then gives
     * back the activity that click started.
     */
    ListRecordings OpenSchedules() throws Exception {
        if (main == null) {
            main = StartReady();
        }
        main.findViewById(R.id.apps).performClick();
        return Open(main, ListRecordings.class);
    }

    /**
     * Counts every row of the adapter, including the leading "Configure Recording" entry. One
     * saved schedule therefore gives 2.
     */
    static int Count(ListRecordings list) {
        return ((ListView) list.findViewById(R.id.mainlist)).getAdapter().getCount();
    }

    @Test
    public void aScheduleListsItsRecordingsWhichPlay() throws Exception {
        ListRecordings schedules = OpenSchedules();
        // The two rows are the configure entry plus the one schedule the back end loads from its
        // data file.
        assertEquals(2, Count(schedules));
        assertEquals("Configure Recording ... ", Item(schedules, R.id.mainlist, 0));
        ListRecordings.PVRec series = (ListRecordings.PVRec) Item(schedules, R.id.mainlist, 1);
        assertEquals("1. Channel 205 Big Wave Live", series.show);
        assertTrue(series.desc.endsWith("\n Series Recording -  Weekly - Max rec to roll 10"));

        // Clicking a schedule opens a second ListRecordings holding that schedule's recordings.
        // The back end's GetPVR lists a recording only once the schedule's start is at or before
        // now, so this row exists only because the data file's schedule has already begun.
        Click(schedules, R.id.mainlist, 1);
        ListRecordings recordings = Open(schedules, ListRecordings.class);
        ListRecordings.PVRec recording = (ListRecordings.PVRec) Item(recordings, R.id.mainlist, 0);
        assertEquals("Big Wave Live", recording.show);
        assertTrue(recording.desc.startsWith("Channel 205 - "));

        Click(recordings, R.id.mainlist, 0);
        // The player intent carries the recording's link as its data and the recording's key as
        // the content_key extra. The link has the back end's /pvr/<recordId>/index.m3u8 form.
        Intent play = shadowOf(recordings).getNextStartedActivity();
        assertEquals("http://127.0.0.1/pvr/1/index.m3u8", play.getDataString());
        assertEquals("kClN5SQBPqnlhbkZ", play.getStringExtra("content_key"));
        Play(play, "/pvr/1/index.m3u8");
    }

    @Test
    public void aConfirmedDeleteRemovesTheSchedule() throws Exception {
        ListRecordings schedules = OpenSchedules();
        // The list needs focus before the key presses. DPAD_DOWN then moves onto the schedule row,
        // and DPAD_LEFT on that row is expected to open the delete confirmation.
        schedules.findViewById(R.id.mainlist).requestFocus();
        Press(schedules, KeyEvent.KEYCODE_DPAD_DOWN);
        Press(schedules, KeyEvent.KEYCODE_DPAD_LEFT);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper, so the toast and the finish
        // have happened before they are asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delete Recording ... ", ShadowToast.getTextOfLatestToast());
        assertTrue(schedules.isFinishing());

        // The delete and the refresh of the recordings list complete in the background. Only once
        // the list is empty does reopening the screen show the configure row alone.
        WaitFor(() -> MainActivity.GetTvServices().GetPVRRecordings().isEmpty());
        assertEquals(1, Count(OpenSchedules()));
    }

    /**
     * Month is passed straight from Calendar, which, like DatePicker.updateDate, counts months
     * from 0. hour and tenMinutes are spinner positions. The checks below show that position 20
     * with position 3 gives 20:30, so each minute position is ten minutes.
     */
    static void SetStart(ConfigurePVR configure, Calendar day, int hour, int tenMinutes) {
        ((DatePicker) configure.findViewById(R.id.date_picker)).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((Spinner) configure.findViewById(R.id.starthour)).setSelection(hour);
        ((Spinner) configure.findViewById(R.id.startmin)).setSelection(tenMinutes);
    }

    @Test
    public void configureSendsARecordingAndRefusesAPastStart() throws Exception {
        ListRecordings schedules = OpenSchedules();
        // Row 0 is the configure entry. Choosing it replaces the schedule list with ConfigurePVR.
        Click(schedules, R.id.mainlist, 0);
        assertTrue(schedules.isFinishing());
        // The spinner positions chosen next are checked after saving. Channel 2 gives cid 310,
        // frequency 2 gives repeatInterval 1, count 1 gives maxBeforeRoll 15, and duration 2 gives
        // 90 minutes.
        ConfigurePVR configure = Open(schedules, ConfigurePVR.class);
        ((Spinner) configure.findViewById(R.id.channellist)).setSelection(2);
        ((Spinner) configure.findViewById(R.id.seriesfreq)).setSelection(2);
        ((Spinner) configure.findViewById(R.id.seriesnum)).setSelection(1);
        ((Spinner) configure.findViewById(R.id.duration)).setSelection(2);

        // Yesterday at 20:30 must be refused with a toast while the screen stays open.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        SetStart(configure, day, 20, 3);
        // Taken before any save, so the later size check shows that the accepted save reached the
        // server and the refused one left no effect on the screen.
        int served = standIn.served.size();
        configure.findViewById(R.id.save).performClick();
        assertEquals("Invalid Start Date - ... ", ShadowToast.getTextOfLatestToast());
        assertFalse(configure.isFinishing());

        // Two days on from yesterday is tomorrow, a future start that the screen accepts.
        day.add(Calendar.DAY_OF_YEAR, 2);
        SetStart(configure, day, 20, 3);
        configure.findViewById(R.id.save).performClick();
        assertEquals("PVR: Saving ... ", ShadowToast.getTextOfLatestToast());
        assertTrue(configure.isFinishing());

        TVServices tv = MainActivity.GetTvServices();
        // The new schedule arrives through a background refresh and becomes the second PVR entry.
        WaitFor(() -> tv.GetPVRRecordings().size() == 2);
        assertTrue(standIn.served.size() > served);
        PVRecordings added = tv.GetPVRRecordings().get(1);
        // Builds the expected start as tomorrow at 20:30:00 local time. The leftover milliseconds
        // are dropped by the division by 1000 because startepoch is in whole seconds.
        day.set(Calendar.HOUR_OF_DAY, 20);
        day.set(Calendar.MINUTE, 30);
        day.set(Calendar.SECOND, 0);
        assertEquals(310, added.cid);
        assertEquals(day.getTimeInMillis() / 1000, added.startepoch);
        // Duration position 2 means 90 minutes, which is 5400 seconds between start and end.
        assertEquals(90 * 60, added.endepoch - added.startepoch);
        assertTrue(added.IsSeries);
        assertEquals(1, added.repeatInterval);
        assertEquals(15, added.maxBeforeRoll);
        ListRecordings more = OpenSchedules();
        // Three rows: the configure entry plus the two schedules.
        assertEquals(3, Count(more));

        // with no channels there is nothing to record
        tv.listChannels.clear();
        // listChannels belongs to the shared TVServices, so clearing it empties the channel choice
        // of the ConfigurePVR opened next. Save must then leave that screen open.
        Click(more, R.id.mainlist, 0);
        ConfigurePVR none = Open(more, ConfigurePVR.class);
        none.findViewById(R.id.save).performClick();
        assertFalse(none.isFinishing());
    }
}
