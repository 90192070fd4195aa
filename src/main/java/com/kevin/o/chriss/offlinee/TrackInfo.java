package com.kevin.o.chriss.offlinee;

/**
 * What the track info lookup found about a track.
 */
final class TrackInfo {
    String artistId;
    String collectionId;
    String artworkUrl;
}
