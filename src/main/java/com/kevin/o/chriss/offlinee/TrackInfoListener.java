package com.kevin.o.chriss.offlinee;

/**
 * Hears the info of a track on the main thread; null where there is none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
