/*
 * A playback screen whose playlist lives with its manager, reached through hook methods that a
 * subclass can override. onCreate registers for the manager's playlist broadcasts, starts and
 * binds the cache service, binds AudioService and, last of all, asks for the saved playlist. If
 * there is none, the receiver creates and expands a new playlist; on a load or an expansion it
 * copies the current track into the fields and redraws. Both service references stay null until
 * their connections fire, so every action checks them first. onPause stores the position and saves
 * the playlist; onDestroy undoes the registrations.
 */
package com.kevin.o.chriss.offlinee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;

/**
 * An audio player screen: it plays the current track of its playlist through AudioService,
 * downloads it into the offline cache through AudioCacheService, and looks up its info. Its
 * playlist comes from its playlist manager: the saved one, else one built from the screen's track
 * arrays. Dialog 2 shows the track info, dialog 3 that it is being looked up.
 */
public class Audioplayer_1622437443_badd7a05ab extends Activity {
    /**
     * These start empty so that drawing before any result shows blanks. updateTrackInfo and the
     * info dialog read them.
     */
    String trackId = "";
    String artistId = "";
    String collectionId = "";
    String artworkUrl = "";
    String trackTitle = "";
    String trackSubtitle = "";
    /**
     * This starts true so the first click plays. It turns false only after AudioService accepts
     * the source.
     */
    boolean paused = true;
    String lastErrorMediaId;

    /**
     * Set by audioConnection and cleared on disconnect.
     */
    AudioService audioService;
    AudioCacheApi audioCache;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView artworkView;
    private ProgressBar loadingTicker;
    private Button playButton;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, that is PLAYLIST_LOADED or PLAYLIST_EXPANDED, takes the else
            // branch and shows the current track.
            if (intent.getAction().equals(getBroadcastPrefix() + "PLAYLIST_NOT_LOADED")) {
                // No saved playlist: a new one becomes current and is expanded from the track
                // arrays, then saved.
                Playlist playlist = new Playlist();
                // The runtime class name gives each screen's playlist its own id.
                playlist.id = Audioplayer_1622437443_badd7a05ab.this.getClass().getSimpleName();
                playlist.name = getTitle().toString();
                playlist.rootUrl = getString(R.string.audio_root_url);
                setPlaylist(playlist);
                // The expand intent carries the resource ids of the track arrays the manager fills
                // the playlist from.
                startService(createExpandIntent());
            } else {
                AudioItem track = currentTrack();
                trackId = track.id;
                trackTitle = track.title;
                trackSubtitle = track.description;
                updateTrackInfo();
            }
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // This cast holds because AudioService.onBind returns a LocalBinder wrapping the
            // service.
            audioService = ((LocalBinder<AudioService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = ((LocalBinder<AudioCacheApi>) binder).getService();
            // The file name comes from the runtime class, for example
            // "Audioplayer_1622437443_badd7a05ab.cache", so each screen keeps its own cache map.
            audioCache.selectFile(Audioplayer_1622437443_badd7a05ab.this.getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    // The members below are the ones that the other player screen overrides.

    String getPlaylistFilename() {
        // For the subclass this yields "Audioplayer_1622436997_d365219355.playlist" with no
        // override.
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * The prefix must match the broadcasts of the manager that getPlaylist reads, or the receiver
     * never fires.
     */
    String getBroadcastPrefix() {
        return Audioplayer_1622437443_badd7a05ab_PlaylistManager.BROADCAST_PREFIX;
    }

    Playlist getPlaylist() {
        return Audioplayer_1622437443_badd7a05ab_PlaylistManager.getCurrentPlaylist();
    }

    void setPlaylist(Playlist playlist) {
        Audioplayer_1622437443_badd7a05ab_PlaylistManager.setCurrentPlaylist(playlist);
    }

    Intent createLoadIntent() {
        return Audioplayer_1622437443_badd7a05ab_PlaylistManager.createLoadIntent(this, getPlaylistFilename());
    }

    /**
     * The final true asks the manager to save the playlist once it has expanded.
     */
    Intent createExpandIntent() {
        return Audioplayer_1622437443_badd7a05ab_PlaylistManager.createExpandIntent(this, getPlaylistFilename(),
                R.array.Audioplayer_1622437443_badd7a05ab_files, R.array.Audioplayer_1622437443_badd7a05ab_titles,
                R.array.Audioplayer_1622437443_badd7a05ab_descriptions, R.array.Audioplayer_1622437443_badd7a05ab_types,
                true);
    }

    Intent createSaveIntent() {
        return Audioplayer_1622437443_badd7a05ab_PlaylistManager.createSaveIntent(this, getPlaylistFilename());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        titleView = (TextView) findViewById(R.id.track_title);
        subtitleView = (TextView) findViewById(R.id.track_subtitle);
        artworkView = (ImageView) findViewById(R.id.artwork);
        loadingTicker = (ProgressBar) findViewById(R.id.loading_ticker);
        playButton = (Button) findViewById(R.id.play_pause);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle follows the paused flag, not the player's own state.
                if (paused) {
                    play();
                } else {
                    pause();
                }
            }
        });
        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cache is keyed by the track URL, the same key that play later checks. Clicks
                // before the cache service connects do nothing.
                if (audioCache != null && currentTrack() != null) {
                    audioCache.download(currentTrack().url);
                }
            }
        });
        findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookupTrackInfo();
            }
        });

        // Each action is the manager's prefix plus a suffix; the default category must be listed
        // to match broadcasts that carry it.
        IntentFilter filter = new IntentFilter(getBroadcastPrefix() + "PLAYLIST_LOADED");
        filter.addAction(getBroadcastPrefix() + "PLAYLIST_NOT_LOADED");
        filter.addAction(getBroadcastPrefix() + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Intent cache = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
        // Started as well as bound, so the service keeps running after onDestroy unbinds it, until
        // it is stopped.
        startService(cache);
        bindService(cache, cacheConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        // The load request goes last, after the receiver is registered, so its reply can't arrive
        // unheard.
        startService(createLoadIntent());
    }

    // Leaving pauses playback and saves the playlist with its track and position.
    @Override
    protected void onPause() {
        super.onPause();
        // Pausing first writes the position into the playlist, so the save that follows stores it.
        if (!paused) {
            pause();
        }
        // Before the first load or expansion there is no playlist, and nothing is saved.
        if (getPlaylist() != null) {
            startService(createSaveIntent());
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        unbindService(audioConnection);
        super.onDestroy();
    }

    AudioItem currentTrack() {
        Playlist playlist = getPlaylist();
        // This assumes currentIndex lies within tracks. A null or empty playlist gives null, which
        // callers check.
        return playlist == null || playlist.tracks.isEmpty() ? null : playlist.tracks.get(playlist.currentIndex);
    }

    // A track that the offline cache holds plays from its file, any other from its URL.
    void play() {
        AudioItem track = currentTrack();
        if (audioService == null || track == null) {
            return;
        }
        // A track whose URL the cache holds plays from the path that getFilePath gives; any other
        // track streams from its URL.
        String source = audioCache != null && audioCache.hasItem(track.url) ? audioCache.getFilePath(track.url) : track.url;
        try {
            audioService.play(source);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure paused stays true and the button keeps its label.
            return;
        }
        paused = false;
        playButton.setText(R.string.pause);
    }

    void pause() {
        if (audioService != null && audioService.isPlaying()) {
            // AudioService.pause also writes its own playlist's position; this copies the returned
            // value into the screen's playlist as well.
            getPlaylist().currentPosition = audioService.pause();
        }
        // Set even when nothing was playing, so the flag and the button label stay in step.
        paused = true;
        playButton.setText(R.string.play);
    }

    void updateTrackInfo() {
        titleView.setText(trackTitle);
        subtitleView.setText(trackSubtitle);
        // artworkUrl starts empty, so the view is cleared until a URL arrives.
        if (artworkUrl != null && artworkUrl.length() > 0) {
            Glide.with(this).load(artworkUrl).into(artworkView);
        } else {
            Glide.clear(artworkView);
        }
    }

    void dismissLoadingTicker() {
        // Hides the ticker that lookupTrackInfo shows.
        loadingTicker.setVisibility(View.GONE);
    }

    private void lookupTrackInfo() {
        AudioItem track = currentTrack();
        if (track == null) {
            return;
        }
        // Shows dialog 3 and the ticker before the lookup starts.
        showDialog(3);
        loadingTicker.setVisibility(View.VISIBLE);
        // The lookup service URL comes from a string resource. Both callbacks get this screen and,
        // for the item, the track.
        new MediaLookup(getString(R.string.lookup_service_url)).lookup(track,
                new AudioPlayerItemCallback(this, track), new AudioPlayerInfoErrorTask(this));
    }

    /**
     * Runs on the lookup's thread: a result with a track becomes its TrackInfo, one without
     * resets the track info to the item's own.
     */
    void handleLookupResult(final AudioItem ai, MediaLookupResult result) {
        if (result.track == null) {
            runOnUiThread(new AudioPlayerResetTask(this, ai));
            return;
        }
        final TrackInfo info = new TrackInfo();
        // optString returns an empty string instead of throwing when a key is missing.
        info.artistId = result.track.optString("artistId");
        info.collectionId = result.track.optString("collectionId");
        info.artworkUrl = result.track.optString("artworkUrl");
        // The lookup delivers its result on its own thread, and views may only be touched on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AudioPlayerTrackInfoCallback(Audioplayer_1622437443_badd7a05ab.this, ai).onTrackInfo(info);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is created once, on its first showDialog. Its title and message are
        // refreshed each time in onPrepareDialog.
        if (id == 2) {
            // The empty message still gives the dialog a message area for onPrepareDialog to fill.
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        // Other ids fall through to Activity's default.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The message is filled from the track_info_message format with artistId and
            // collectionId.
            dialog.setTitle(trackTitle);
            ((AlertDialog) dialog).setMessage(getString(R.string.track_info_message, artistId, collectionId));
        }
    }
}
