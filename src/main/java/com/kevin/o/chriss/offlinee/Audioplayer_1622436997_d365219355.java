/*
 * A subclass that routes every playlist hook through
 * Audioplayer_1622436997_d365219355_PlaylistManager and inherits the rest. Because the base class
 * builds its file names from the runtime class name, this screen gets its own
 * "Audioplayer_1622436997_d365219355.playlist" and ".cache" files without overriding anything
 * else. The views, both service bindings and the receiver all come from the base class.
 */
package com.kevin.o.chriss.offlinee;

import android.content.Intent;

/**
 * The second audio player screen: the same screen over its own playlist manager and track arrays.
 */
public class Audioplayer_1622436997_d365219355 extends Audioplayer_1622437443_badd7a05ab {

    /**
     * The base class adds PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED to this
     * prefix, so it must match what this manager broadcasts.
     */
    @Override
    String getBroadcastPrefix() {
        return Audioplayer_1622436997_d365219355_PlaylistManager.BROADCAST_PREFIX;
    }

    /**
     * The manager's loaded playlist is what currentTrack, pause and onPause read.
     */
    @Override
    Playlist getPlaylist() {
        return Audioplayer_1622436997_d365219355_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1622436997_d365219355_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1622436997_d365219355_PlaylistManager.createLoadIntent(this, getPlaylistFilename());
    }

    /**
     * Built field by field rather than through a factory. It carries this screen's four track
     * arrays, and the save flag set to true asks the manager to save once it has expanded.
     */
    @Override
    Intent createExpandIntent() {
        return new Intent(Audioplayer_1622436997_d365219355_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1622436997_d365219355_PlaylistManager.class)
                .putExtra(Audioplayer_1622436997_d365219355_PlaylistManager.EXTRA_FILENAME, getPlaylistFilename())
                .putExtra(Audioplayer_1622436997_d365219355_PlaylistManager.EXTRA_FILES_RESOURCE_ID,
                        R.array.Audioplayer_1622436997_d365219355_files)
                .putExtra(Audioplayer_1622436997_d365219355_PlaylistManager.EXTRA_TITLES_RESOURCE_ID,
                        R.array.Audioplayer_1622436997_d365219355_titles)
                .putExtra(Audioplayer_1622436997_d365219355_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID,
                        R.array.Audioplayer_1622436997_d365219355_descriptions)
                .putExtra(Audioplayer_1622436997_d365219355_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID,
                        R.array.Audioplayer_1622436997_d365219355_types)
                .putExtra(Audioplayer_1622436997_d365219355_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Only the file name travels in the intent; the playlist itself does not.
     */
    @Override
    Intent createSaveIntent() {
        return new Intent(Audioplayer_1622436997_d365219355_PlaylistManager.ACTION_SAVE, null, this,
                Audioplayer_1622436997_d365219355_PlaylistManager.class)
                .putExtra(Audioplayer_1622436997_d365219355_PlaylistManager.EXTRA_FILENAME, getPlaylistFilename());
    }
}
