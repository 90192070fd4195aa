/*
 * Holds a player screen's tracks and playback place, and turns them into JSON and back.
 * PlaylistLoader stores that JSON, wrapped with a save timestamp, in a private app file and reads
 * it back. PlaylistExpander builds the track list from parallel arrays and hands it out through
 * toPlaylist(). Both helpers keep a volatile state that another thread may set to cancelled: the
 * loader's setState never leaves CANCELLED, and the expander checks its state before each track. A
 * loader made with a playlist can save it; one made empty has a playlist only after a successful
 * load.
 */
package com.kevin.o.chriss.offlinee;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A player screen's playlist: its tracks, and the track and position that playback is at.
 */
public class Playlist {
    public String id;
    public String name;
    public String rootUrl;
    public String title;
    public String subtitle;
    public String description;
    public String imageUrl;
    /**
     * Index into tracks; neither fromJson nor toPlaylist checks it against the size of tracks.
     */
    public int currentIndex;
    public int currentPosition;
    public boolean shuffle;
    public boolean repeat;
    /**
     * Final, so callers fill the list in place; toJson and fromJson keep its order, so
     * currentIndex names the same track after a save and a load.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : tracks) {
            // Writes five fields per track; on reading, each comes back through optString with a
            // null default.
            array.put(new JSONObject().put("id", item.id).put("title", item.title)
                    .put("description", item.description).put("type", item.type).put("url", item.url));
        }
        return new JSONObject().put("id", id).put("name", name).put("rootUrl", rootUrl)
                .put("title", title).put("subtitle", subtitle).put("description", description)
                .put("imageUrl", imageUrl).put("currentIndex", currentIndex)
                .put("currentPosition", currentPosition).put("shuffle", shuffle).put("repeat", repeat)
                .put("tracks", array);
    }

    // Fields that were null when saved are left out of the file, and come back as null.
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.rootUrl = json.optString("rootUrl", null);
        playlist.title = json.optString("title", null);
        playlist.subtitle = json.optString("subtitle", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        // Unlike the string fields, these use getInt and getBoolean, which throw JSONException
        // when the key is missing, so such a file fails to load.
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.currentPosition = json.getInt("currentPosition");
        playlist.shuffle = json.getBoolean("shuffle");
        playlist.repeat = json.getBoolean("repeat");
        JSONArray array = json.getJSONArray("tracks");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.id = object.optString("id", null);
            item.title = object.optString("title", null);
            item.description = object.optString("description", null);
            item.type = object.optString("type", null);
            item.url = object.optString("url", null);
            playlist.tracks.add(item);
        }
        return playlist;
    }

    /**
     * Reads and writes a playlist file of the app's files folder, with the time it was saved.
     * CANCELLED may be set from another thread while it works; it is kept.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the next setState on the
         * working thread.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        public long timestampMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Once CANCELLED, every later state is dropped; for example, a load cancelled midway still
         * reads the file, but its DONE is ignored and isCancelled() stays true.
         */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        // Throws FileNotFoundException where there is no such file, and an IOException where the
        // file can't be read as a playlist.
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.LOADING);
            try {
                // The buffer is sized from the file's length before the file is opened; for a
                // missing file the length is 0 and openFileInput then throws
                // FileNotFoundException.
                byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
                DataInputStream in = new DataInputStream(context.openFileInput(filename));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                // The timestamp sits at the top level and the playlist in its nested "playlist"
                // object, the same layout that save() writes.
                timestampMillis = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                setState(LoaderState.DONE);
            } catch (JSONException | IOException e) {
                setState(LoaderState.FAILED);
                // FAILED is set before rethrowing, and a JSONException is wrapped so that callers
                // handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The context is not used; this returns null until a load succeeds on a loader made
         * without a playlist.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.SAVING);
            // The timestamp is set before writing, so it keeps the new time even when the save
            // then fails.
            timestampMillis = System.currentTimeMillis();
            try {
                // Needs a playlist: a loader made with the no-argument constructor must load
                // before it can save.
                byte[] data = new JSONObject().put("timestamp", timestampMillis)
                        .put("playlist", playlist.toJson()).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name in full.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                setState(LoaderState.DONE);
            } catch (JSONException | IOException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist's tracks from the four track arrays of a player screen. cancel() stops it
     * between two tracks, and then it gives no playlist.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private volatile State state = State.PENDING;
        private final String id;
        private final String rootUrl;
        private final List<AudioItem> tracks = new ArrayList<>();
        public int currentIndex;
        public int currentPosition;
        public boolean shuffle;
        public boolean repeat;
        public String title;
        public String subtitle;
        public String description;
        public String imageUrl;

        public PlaylistExpander(String id, String rootUrl) {
            this.id = id;
            this.rootUrl = rootUrl;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        // A relative file is resolved against the root URL: "a.mp3" under "http://host/audio/"
        // is "http://host/audio/a.mp3"; an absolute URL stays as it is.
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING becomes RUNNING; a cancelled expander or one that is already DONE skips
            // the loop, so a second call adds no tracks.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The state is checked before each track, so a cancel() from another thread stops the
            // loop between two tracks; titles, descriptions and types need at least files.length
            // entries.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem item = new AudioItem();
                item.id = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = types[i];
                // Without a root URL the file string is used as the URL as it stands; URI.create
                // throws IllegalArgumentException for a malformed root.
                item.url = rootUrl == null || rootUrl.length() == 0 ? files[i]
                        : URI.create(rootUrl).resolve(files[i]).toString();
                tracks.add(item);
            }
            // After a cancel the state stays CANCELLED and the tracks added so far are kept, but
            // toPlaylist() then returns null.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Checks only for cancellation, so a still PENDING expander gives a playlist with no
         * tracks; name is never set and stays null.
         */
        public Playlist toPlaylist() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.rootUrl = rootUrl;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            // Copies the list but shares the AudioItem objects with the expander.
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
