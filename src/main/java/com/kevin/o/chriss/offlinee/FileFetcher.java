package com.kevin.o.chriss.offlinee;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP(S), reporting the progress to a listener.
 */
final class FileFetcher {

    interface ProgressListener {
        // How many bytes are read between two progress reports
        int getBufferSize();

        // Returns true to stop the download
        boolean onProgress(long progressBytes);

        // Called once before the body is read, with 0 where the server gives no length
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Throws an IOException on an error status or a response type in unacceptableMimeTypes, e.g.
     * "text/html" where audio was asked for. A download that is stopped or fails midway leaves no
     * file behind, so that a partial file is never taken for a whole one.
     */
    static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                      ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            }
            // The type without its parameters: "text/html; charset=utf-8" is "text/html"
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable response type " + type + ": " + uri);
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            long progress = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int filled = 0;
                for (int n; !stopped && (n = in.read(buffer, filled, buffer.length - filled)) >= 0; ) {
                    filled += n;
                    if (filled == buffer.length) {
                        out.write(buffer, 0, filled);
                        progress += filled;
                        filled = 0;
                        stopped = listener.onProgress(progress);
                    }
                }
                if (!stopped && filled > 0) {
                    out.write(buffer, 0, filled);
                    listener.onProgress(progress + filled);
                }
            } catch (IOException e) {
                stopped = true;
                throw e;
            } finally {
                out.close();
                in.close();
                if (stopped) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
