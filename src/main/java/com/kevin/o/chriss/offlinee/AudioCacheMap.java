package com.kevin.o.chriss.offlinee;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks of one cache file, keyed by their URL. It holds at most size items: past
 * that, the least recently used item drops out and its downloaded file is deleted. Every method
 * is synchronized, since the helper services read and write the maps on their worker threads.
 */
public class AudioCacheMap {
    public interface Listener {
        void onDeleted(String key, String path, boolean success);
    }

    // Stands for no map: the service replaces it with a real one
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public Listener listener;
    public AudioCacheApi.Callback statusCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, Listener listener) {
        this.listener = listener;
        // Access order makes the eldest entry the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey(), filePath(eldest.getValue()));
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                if (listener != null) {
                    listener.onDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String filePath(CacheItem item) {
        return new File(getDirectory(), item.filename).getAbsolutePath();
    }

    // Adds the items of other that this map doesn't hold; its own items win.
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    // An item that the map doesn't hold is READY to be downloaded.
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.READY;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setIndex(String key, int index) {
        obtain(key).index = index;
    }

    // Keeps the item at index with the given status, e.g. a track's place in its playlist.
    public synchronized void setStatusAt(String key, int index, CacheItem.Status status) {
        setIndex(key, index);
        setStatus(key, status);
    }

    // Empty for an item with no file name yet
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filename.length() > 0 ? filePath(item) : "";
    }

    public String getDirectory() {
        return new File(OfflineeApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    // The URL's own file name after its hash, so that two URLs ending alike don't share a file:
    // "http://host/a/song.mp3" gives "5e0f12ab_song.mp3".
    public String makeFilename(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    public synchronized void setFilename(String key, String filename) {
        obtain(key).filename = filename;
    }

    public synchronized String getItemName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filename : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    // Writes the map, least recently used first, to a file of the app's files folder.
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("filename", item.filename)
                        .put("status", item.status.name()).put("downloaded", item.downloaded)
                        .put("index", item.index));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // Reads a map that write wrote; FileNotFoundException where there is no such file.
    static AudioCacheMap read(Context context, String filename, int size) throws IOException {
        File file = context.getFileStreamPath(filename);
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(size, null);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.obtain(object.getString("key"));
                item.filename = object.getString("filename");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.downloaded = object.getBoolean("downloaded");
                item.index = object.getInt("index");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
