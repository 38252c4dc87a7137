/*
 * Tests of playback. One starts PlayerActivity with the extras MainChannelList gives a live
 * channel and checks the shown programme name. The other reads through CustomAES directly: a key
 * URL is answered from its own key field, while other URLs pass to the wrapped HTTP source.
 */
package com.syviro.surf_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import General.CustomAES;
import General.PlayerActivity;

import org.junit.Test;

import java.io.IOException;

/** Job 13, playing a stream, and the rule of CustomAES. */
public class PlayerActivityTest extends AppTestBase {

    @Test
    public void playsALiveChannelWithItsKeyAndShowsTheProgramme() throws Exception {
        StartReady();
        // as MainChannelList starts it
        Intent live = new Intent(app, PlayerActivity.class).setData(Uri.parse("http://127.0.0.1/live/310/index.m3u8"))
                .putExtra("IsLive", 1).putExtra("ChanID", 310).putExtra("ConDisplay", "Endless Summer Days");
        PlayerActivity player = Play(live, "/live/310/index.m3u8");
        assertEquals("Endless Summer Days", ((TextView) player.findViewById(R.id.display)).getText().toString());
    }

    /**
     * Opens the URL, makes a single read of at most 64 bytes and closes in finally, even when open
     * throws. One read is enough because the tests only need the key or the start of a playlist.
     */
    static String Read(CustomAES source, String url) throws IOException {
        byte[] buffer = new byte[64];
        try {
            source.open(new DataSpec(Uri.parse(url)));
            int length = source.read(buffer, 0, buffer.length);
            return new String(buffer, 0, length);
        } finally {
            source.close();
        }
    }

    @Test
    public void customAesAnswersKeyRequestsAndReadsTheRestUpstream() throws Exception {
        CustomAES source = new CustomAES(app, new DefaultHttpDataSource.Factory().createDataSource());
        source.key = "0hXi8XefFfkxapUy";
        assertEquals("0hXi8XefFfkxapUy", Read(source, "http://127.0.0.1/live/101/stream.key"));
        assertTrue(Read(source, "http://127.0.0.1/live/101/index.m3u8").startsWith("#EXTM3U"));
        // Only the playlist reached the server, so the first key came from CustomAES itself.
        assertEquals(1, standIn.served.size());

        // with no key, a key request goes upstream, where the stand-in refuses it
        source.key = "";
        try {
            Read(source, "http://127.0.0.1/live/101/stream.key");
            fail();
        } catch (IOException e) {
            // The refused key request is the second entry in served, after the playlist.
            assertEquals("/live/101/stream.key", standIn.served.get(1));
        }
    }
}
