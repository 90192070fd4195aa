/*
 * Handles one load request at a time on the IntentService worker thread, so reading a cache file
 * never blocks the sender. The outcome goes out only as a local broadcast, which a receiver
 * matches by action and the default category.
 */
package com.kevin.o.chriss.offlinee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into a map, registers it under the file's name
 * and answers LOADED, FILE_NOT_FOUND or ERROR, passing the merge flag back.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The string names the worker thread.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.kevin.o.chriss.offlinee.extra.FILENAME");
        // The flag is never acted on here; it is only echoed back, so the receiver of the reply
        // can decide whether to merge.
        boolean merge = intent.getBooleanExtra("com.kevin.o.chriss.offlinee.extra.MERGE_AND_DELETE", false);
        Intent broadcast = new Intent();
        try {
            // Registration happens only if the read succeeds, before LOADED is set, so a LOADED
            // receiver finds the map already registered.
            AudioCacheService.register(filename,
                    AudioCacheMap.read(this, filename, AudioCacheService.defaultCacheSize()));
            broadcast.setAction("com.kevin.o.chriss.offlinee.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            broadcast.setAction("com.kevin.o.chriss.offlinee.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.kevin.o.chriss.offlinee.AudioCacheLoader.broadcast.ERROR");
        }
        // A receiver's filter must list the default category, or this broadcast won't match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name goes back so a receiver can tell which load this reply answers.
        broadcast.putExtra("com.kevin.o.chriss.offlinee.extra.FILENAME", filename);
        broadcast.putExtra("com.kevin.o.chriss.offlinee.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
