package com.kevin.o.chriss.offlinee;

import org.json.JSONObject;

/**
 * The lookup service's answer about one media id: its first result, null where it found none.
 */
final class MediaLookupResult {
    final String mediaId;
    final JSONObject track;

    MediaLookupResult(String mediaId, JSONObject track) {
        this.mediaId = mediaId;
        this.track = track;
    }
}
