/*
 * Plays one HLS stream full screen. onCreate binds the layout and shows the ConDisplay extra,
 * onStart resolves the URL and key from the intent and builds a new player, and onStop releases
 * that player. The player therefore lives only between onStart and onStop, and each return to the
 * screen builds it again and restarts the stream from the start.
 */
package General;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.syviro.surf_tv.MainActivity;
import com.syviro.surf_tv.R;

/**
 * Plays one stream: the URL comes as intent data or as the content_link extra, the key as
 * content_key or, for a live channel (ChanID), the channel's live key.
 */
public class PlayerActivity extends Activity {

    SimpleExoPlayer player;
    private PlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        playerView = findViewById(R.id.player);
        TextView display = findViewById(R.id.display);
        display.setText(getIntent().getStringExtra("ConDisplay"));
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = getIntent();
        // The intent's data URI takes precedence over the content_link extra.
        String url = intent.getDataString();
        if (url == null) {
            url = intent.getStringExtra("content_link");
        }
        String key = intent.getStringExtra("content_key");
        int cid = intent.getIntExtra("ChanID", 0);
        // An explicit content_key wins; the channel's live key is looked up only when no key came
        // and ChanID is positive, and the key stays null for an unknown channel.
        if (key == null && cid > 0) {
            Channel chan = MainActivity.GetTvServices().GetChannel(cid);
            if (chan != null) {
                key = chan.live_sec_key;
            }
        }

        // as MainChannelList previews a channel
        CustomFactory customDataSourceFactory = new CustomFactory(this, "exoplayer-codelab");
        customDataSourceFactory.key = key;
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.setPlayWhenReady(true);
        // playWhenReady is set before prepare, so playback begins as soon as the source is ready;
        // both false flags leave the new player's position and state as they are.
        player.prepare(new HlsMediaSource.Factory(customDataSourceFactory).createMediaSource(Uri.parse(url)), false, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            player.release();
            // Nulling the field means a second onStop does not release the player again.
            player = null;
        }
    }
}
