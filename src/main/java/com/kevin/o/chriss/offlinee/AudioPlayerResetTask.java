/*
 * Runnable that resets the player to the given item with no metadata: it pauses playback and takes
 * the track id and title from the item. It blanks artist, collection, artwork and subtitle,
 * refreshes the track display, marks the player paused and shows dialog 2.
 */
package com.kevin.o.chriss.offlinee;

final class AudioPlayerResetTask implements Runnable {

    private Audioplayer_1622437443_badd7a05ab player;
    private AudioItem item;

    AudioPlayerResetTask(Audioplayer_1622437443_badd7a05ab player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.dismissLoadingTicker();
        player.pause();
        player.trackId = item.id;
        player.artistId = "";
        player.collectionId = "";
        player.artworkUrl = "";
        player.trackSubtitle = "";

        player.trackTitle = item.title;
        // Runs only after every field above is assigned, so the refresh shows the new title and
        // blank metadata together.
        player.updateTrackInfo();
        player.paused = true;

        player.showDialog(2);
    }
}
