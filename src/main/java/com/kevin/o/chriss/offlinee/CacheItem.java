package com.kevin.o.chriss.offlinee;

/**
 * One track of an audio cache map: its file name in the cache folder, its status, whether its
 * file has been downloaded, and the index that its owner keeps it at.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filename = "";
    public Status status = Status.READY;
    public boolean downloaded;
    public int index;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
