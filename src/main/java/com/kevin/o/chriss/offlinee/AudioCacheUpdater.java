package com.kevin.o.chriss.offlinee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended for a cache file other than AudioCacheService's current one: the
 * key is marked downloaded at its path in that file's map (the registered one, else the one read
 * from the file), and the file is saved. It answers SAVED or ERROR with the downloader's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.kevin.o.chriss.offlinee.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.kevin.o.chriss.offlinee.extra.KEY");
        String path = intent.getStringExtra("com.kevin.o.chriss.offlinee.extra.PATH");
        Intent broadcast = new Intent("com.kevin.o.chriss.offlinee.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheMap.read(this, filename, AudioCacheService.defaultCacheSize());
            }
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.kevin.o.chriss.offlinee.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
