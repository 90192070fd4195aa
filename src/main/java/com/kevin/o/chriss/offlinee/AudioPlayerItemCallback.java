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
    public final void onError(String mediaId, int errorCode) {
        // Only an unknown item or no answer records the media id; every other code is ignored.
        if (errorCode == MediaLookup.ERROR_UNKNOWN_ITEM || errorCode == MediaLookup.ERROR_NO_ANSWER) {
            player.lastErrorMediaId = mediaId;
        }
    }
}
