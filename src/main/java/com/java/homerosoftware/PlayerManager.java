/*
 * Lazily builds one process-wide ExoPlayer and the DefaultTrackSelector it uses, guarding creation
 * with double-checked locking on volatile fields. getPlayer reuses or creates the selector first,
 * so the player and getTrackSelector hand out the same selector. releasePlayer drops both, so the
 * next getPlayer builds a fresh pair.
 */
package com.java.homerosoftware;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class PlayerManager {
    private static volatile ExoPlayer player;
    private static volatile DefaultTrackSelector trackSelector;

    private PlayerManager() {
    }

    public static DefaultTrackSelector getTrackSelector(Context context) {
        if (trackSelector == null) {
            synchronized (PlayerManager.class) {
                if (trackSelector == null) {
                    // The application context keeps this long-lived static from pointing at the
                    // caller's Activity.
                    trackSelector = new DefaultTrackSelector(context.getApplicationContext());
                }
            }
        }
        return trackSelector;
    }

    public static ExoPlayer getPlayer(Context context) {
        if (player == null) {
            synchronized (PlayerManager.class) {
                if (player == null) {
                    // The class monitor is reentrant, so this nested synchronized call cannot
                    // deadlock.
                    trackSelector = getTrackSelector(context);
                    player = new ExoPlayer.Builder(context.getApplicationContext())
                            .setTrackSelector(trackSelector)
                            .build();
                }
            }
        }
        return player;
    }

    public static void releasePlayer() {
        synchronized (PlayerManager.class) {
            if (player != null) {
                player.release();
                player = null;
            }
            // The selector is cleared even when no player existed.
            trackSelector = null;
        }
    }

    /**
     * Reads the volatile field without locking. It is true from getPlayer until releasePlayer.
     */
    public static boolean isPlayerActive() {
        return player != null;
    }
}
