/*
 * Runnable that, on the player, drops dialog 3 and the loading ticker, then shows a long toast
 * saying the track info could not be fetched.
 */
package com.kevin.o.chriss.offlinee;

import android.widget.Toast;

final class AudioPlayerInfoErrorTask implements Runnable {

    private Audioplayer_1622437443_badd7a05ab player;

    AudioPlayerInfoErrorTask(Audioplayer_1622437443_badd7a05ab player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.dismissLoadingTicker();
        Toast.makeText(player, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
