package com.kevin.o.chriss.offlinee;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service that the player screens bind to. The playlist managers hand it each
 * playlist that they load or expand; a track starts at that playlist's position, and a pause
 * keeps the position there.
 */
public class AudioService extends Service {
    private static volatile Playlist playlist;

    private MediaPlayer player;
    private String source;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Plays source, a cached file's path or a URL. The source already playing resumes where it
     * was paused; a new one starts at the playlist's position once prepared.
     */
    void play(String source) throws IOException {
        if (player != null && source.equals(this.source)) {
            player.start();
            return;
        }
        if (player != null) {
            player.release();
        }
        this.source = source;
        player = new MediaPlayer();
        player.setDataSource(source);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.seekTo(playlist != null ? playlist.currentPosition : 0);
                mp.start();
            }
        });
        player.prepareAsync();
    }

    boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    // Pauses playback and returns the position that it stopped at.
    int pause() {
        player.pause();
        int position = player.getCurrentPosition();
        if (playlist != null) {
            playlist.currentPosition = position;
        }
        return position;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
