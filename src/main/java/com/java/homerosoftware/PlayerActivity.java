/*
 * On create it binds the player from PlayerManager to the playerView surface, then sets, prepares
 * and plays the media item from the intent. On destroy it releases that player through
 * PlayerManager, so it is not left active once the screen closes.
 */
package com.java.homerosoftware;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

/**
 * Plays the videoUrl extra full screen on the shared player that MainActivity prepares ahead.
 */
public class PlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        ExoPlayer player = PlayerManager.getPlayer(this);
        player.setVideoSurfaceView(findViewById(R.id.playerView));
        player.setMediaItem(MediaItem.fromUri(getIntent().getStringExtra("videoUrl")));
        // prepare has to come before playback can begin; play then starts as soon as the player
        // has buffered the media.
        player.prepare();
        player.play();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlayerManager.releasePlayer();
    }
}
