/*
 * Checks, under Robolectric, three rules the screens rely on: how PVRecordings splits the freq
 * code, how Channel finds the programme running at a given time, and how TVServices maps spoken
 * words to commands and channels. Schedules and guides are built from in-memory JSON, and channels
 * are added straight to listChannels, so no test logs in or posts a request.
 */
package General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: the schedule frequency code and the voice words. */
@RunWith(RobolectricTestRunner.class)
public class TVServicesTest {

    /**
     * Builds a schedule around the given freq code and recordings, with a fixed id, channel and
     * times, every value a string as the constructor expects.
     */
    static PVRecordings Schedule(int freq, JSONArray recordings) throws Exception {
        return new PVRecordings(new JSONObject().put("recordId", "4").put("cid", "101").put("show", "Late News")
                .put("freq", Integer.toString(freq)).put("start", "1800000000").put("end", "1800003600")
                .put("recordings", recordings));
    }

    @Test
    public void frequencyDecodesAsConfigurePvrEncodesIt() throws Exception {
        PVRecordings once = Schedule(0, new JSONArray());
        assertFalse(once.IsSeries);
        assertFalse(once.isAvailable);

        // 0x1000100 | 20 sets the series bit, the daily bit and a limit of 20 in the low byte.
        PVRecordings daily = Schedule(0x1000100 | 20, new JSONArray());
        assertTrue(daily.IsSeries);
        assertEquals(1, daily.repeatInterval);
        assertEquals(20, daily.maxBeforeRoll);

        JSONArray recorded = new JSONArray().put(new JSONObject().put("recid", "4.1800000000")
                .put("link", "http://127.0.0.1/pvr/4/index.m3u8").put("key", "abcdefghijklmnop"));
        // The weekly code has bit 8 clear, so repeatInterval is 0; the one recorded entry makes
        // the schedule available.
        PVRecordings weekly = Schedule(0x1000200 | 15, recorded);
        assertTrue(weekly.IsSeries);
        assertEquals(0, weekly.repeatInterval);
        assertEquals(15, weekly.maxBeforeRoll);
        assertTrue(weekly.isAvailable);
        assertEquals("abcdefghijklmnop", weekly.listRecordings.get(0).key);
    }

    @Test
    public void theGuideFindsTheRunningProgrammeEvenLastOrWithoutAType() throws Exception {
        // Guide times are in seconds, so the millisecond clock is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        Channel news = new Channel(null, "101", "Surf News", "", "News", "2");
        // now falls inside the second entry, which started an hour ago and ends an hour ahead, so
        // index 1 is expected.
        news.epgArray = new JSONArray()
                .put(new JSONObject().put("name", "Morning Report").put("start", "" + (now - 7200))
                        .put("end", "" + (now - 3600)).put("desc", "").put("url", "a").put("type", "News"))
                .put(new JSONObject().put("name", "Noon News").put("start", "" + (now - 3600))
                        .put("end", "" + (now + 3600)).put("desc", "").put("url", "b"));
        assertEquals(1, news.GetIndexforEPG(now));
        assertEquals("Noon News", news.GetEPGByShowTime(now).name);
    }

    @Test
    public void spokenWordsMatchCommandsAndChannels() {
        // Gives the device a fixed id before TVServices loads its saved data.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        TVServices tv = new TVServices(RuntimeEnvironment.getApplication());
        assertEquals(-3, tv.FindMatchingCommand("Live"));
        assertEquals(-2, tv.FindMatchingCommand("shows"));
        // Case does not matter: Demand and FAVORITES match the lowercase list words.
        assertEquals(-2, tv.FindMatchingCommand("Demand"));
        assertEquals(-5, tv.FindMatchingCommand("FAVORITES"));
        assertEquals(-4, tv.FindMatchingCommand("recordings"));
        assertEquals(-1, tv.FindMatchingCommand("exit"));
        assertEquals(0, tv.FindMatchingCommand("weather"));

        tv.listChannels.add(new Channel(tv, "101", "Surf News", "", "News", "2"));
        tv.listChannels.add(new Channel(tv, "412", "Reef Kids", "", "Kids", "9"));
        // close is an exit word, so -1 is returned although kids names a channel.
        assertEquals(-1, tv.FindMatchingChan(new String[] {"kids", "close"}));
        // kids matches a word of the second channel's name, giving its channel number 9 rather
        // than its id 412.
        assertEquals(9, tv.FindMatchingChan(new String[] {"kids"}));
        // Digits are checked before names, so 7 is returned ahead of news even though no channel
        // has number 7.
        assertEquals(7, tv.FindMatchingChan(new String[] {"news", "7"}));
        assertEquals(0, tv.FindMatchingChan(new String[] {"weather"}));
    }
}
