package com.kevin.o.chriss.offlinee;

final class AudioPlayerItemCallback implements MediaLookup.Listener {

    private Audioplayer_1622437443_badd7a05ab player;
    private AudioItem ai;

    AudioPlayerItemCallback(Audioplayer_1622437443_badd7a05ab player, AudioItem item) {
        this.player = player;
        this.ai = item;
    }

    @Override
    public final void onResult(MediaLookupResult result) {
        player.handleLookupResult(ai, result);
    }

    @Override
    public final void onError(String itMediaId, int errorCode) {
        // Only error codes -3 and -1 record the media id; every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            player.lastErrorMediaId = itMediaId;
        }
    }
}
