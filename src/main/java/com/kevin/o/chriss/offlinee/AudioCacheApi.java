/*
 * Contract of the bound cache service that the player screens reach through a LocalBinder. A
 * screen first picks its cache file with selectFile, then starts downloads and asks whether a
 * track is cached and where its file is. Keys are track URLs.
 */
package com.kevin.o.chriss.offlinee;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers the clients that bind to it.
 */
public interface AudioCacheApi {
    interface Callback {
        /**
         * AudioCacheMap.setStatus calls this only when the status really changes, on the thread
         * that made the change.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void selectFile(String filename);

    void loadAndMerge(String filename);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemIndex(String key, int index);

    void setItemStateAt(String key, int index, CacheItem.Status state);

    void setItemDownloaded(String key, boolean downloaded);

    void cancelDownload(String fromURI);

    boolean deleteCache(String key);

    boolean download(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent);

    String getCacheDirectory();

    String getItemName(String key);

    boolean hasItem(String key);

    CacheItem getItem(String key);

    boolean isReady(String key);

    String getFilePath(String key);
}
