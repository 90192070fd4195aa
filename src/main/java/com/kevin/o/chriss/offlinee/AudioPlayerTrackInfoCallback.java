/*
 * Listener that applies a track-info reply to the player. It clears the loading UI, takes the
 * track id and title from the item given at construction and copies artist, collection and artwork
 * from the reply. It then leaves playback paused with dialog 2 shown.
 */
package com.kevin.o.chriss.offlinee;

final class AudioPlayerTrackInfoCallback implements TrackInfoListener {

    private Audioplayer_1622437443_badd7a05ab player;
    private AudioItem ai;

    AudioPlayerTrackInfoCallback(Audioplayer_1622437443_badd7a05ab player, AudioItem item) {
        this.player = player;
        this.ai = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.dismissLoadingTicker();
        player.trackId = ai.id;
        // A null reply blanks the three fields rather than keeping the previous track's values.
        if (trackInfo != null) {
            player.artistId = trackInfo.artistId;
            player.collectionId = trackInfo.collectionId;
            player.artworkUrl = trackInfo.artworkUrl;
        } else {
            player.artistId = "";
            player.collectionId = "";
            player.artworkUrl = "";
        }

        player.trackSubtitle = "";

        player.trackTitle = ai.title;
        player.updateTrackInfo();

        player.paused = true;

        player.pause();
        player.showDialog(2);
    }
}
