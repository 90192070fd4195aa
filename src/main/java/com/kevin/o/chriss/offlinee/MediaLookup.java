package com.kevin.o.chriss.offlinee;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the track info service about an AudioItem on a thread of its own. The service answers
 * GET serviceUrl?id=MEDIA_ID with {"resultCount": N, "results": [{"artistId": ..., ...}]}.
 */
final class MediaLookup {
    interface Listener {
        void onResult(MediaLookupResult result);

        void onError(String mediaId, int errorCode);
    }

    // The service gave no answer
    static final int ERROR_NO_ANSWER = -1;
    // The answer could not be read
    static final int ERROR_BAD_ANSWER = -2;
    // The service knows nothing of the item (404)
    static final int ERROR_UNKNOWN_ITEM = -3;

    private final String serviceUrl;

    MediaLookup(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * The listener hears on the lookup's thread; where the lookup failed, onFailure runs after
     * it on the main thread.
     */
    void lookup(final AudioItem item, final Listener listener, final Runnable onFailure) {
        new Thread("MediaLookup") {
            @Override
            public void run() {
                int error;
                try {
                    listener.onResult(new MediaLookupResult(item.id, ask(item.id)));
                    return;
                } catch (FileNotFoundException e) {
                    error = ERROR_UNKNOWN_ITEM;
                } catch (IOException e) {
                    error = ERROR_NO_ANSWER;
                } catch (JSONException e) {
                    error = ERROR_BAD_ANSWER;
                }
                listener.onError(item.id, error);
                new Handler(Looper.getMainLooper()).post(onFailure);
            }
        }.start();
    }

    // HttpURLConnection throws FileNotFoundException for a 404
    private JSONObject ask(String mediaId) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl + "?id="
                + URLEncoder.encode(mediaId, "UTF-8")).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            return json.getInt("resultCount") > 0 ? json.getJSONArray("results").getJSONObject(0) : null;
        } finally {
            connection.disconnect();
        }
    }
}
