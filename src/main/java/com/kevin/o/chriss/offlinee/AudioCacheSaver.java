package com.kevin.o.chriss.offlinee;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file of the app's
 * files folder, and answers with SAVED, or ERROR where there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A helper that AudioCacheService starts with startForegroundService goes to the foreground
     * on each start, on the channel that AudioCacheService made.
     */
    static void goForeground(Service service) {
        service.startForeground(R.id.audio_cache_helper_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.kevin.o.chriss.offlinee.extra.FILENAME");
        String action = "com.kevin.o.chriss.offlinee.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.write(this, filename);
                action = "com.kevin.o.chriss.offlinee.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.kevin.o.chriss.offlinee.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
