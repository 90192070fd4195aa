/*
 * Stand-in for the online services that the app talks to, for runs and tests on this machine:
 * the track info lookup service and a plain file server for the audio downloads.
 *
 *   java stubs/stub/StubServer.java PORT CATALOGUE FOLDER
 *
 * GET /lookup?id=MEDIA_ID answers from CATALOGUE, a text file with one track a line:
 * MEDIA_ID<TAB>ARTIST_ID<TAB>COLLECTION_ID<TAB>ARTWORK_URL (an artwork URL without a scheme is a
 * file of FOLDER). A track that it doesn't hold gets {"resultCount":0,"results":[]}; a request
 * without an id gets 404. GET /audio/NAME serves the file NAME of FOLDER.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class StubServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("Stub server on http://127.0.0.1:" + args[0]);
    }

    /** Starts the server on the loopback address; stop it with stop(0). */
    public static HttpServer start(int port, Path catalogue, Path folder) throws IOException {
        Map<String, String[]> tracks = new HashMap<>();
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 4) {
                tracks.put(fields[0], fields);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/lookup", exchange -> lookup(exchange, tracks));
        server.createContext("/audio/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/audio/".length())).normalize();
            if (!file.startsWith(folder.normalize()) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = Files.probeContentType(file);
            send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
        });
        server.start();
        return server;
    }

    private static void lookup(HttpExchange exchange, Map<String, String[]> tracks) throws IOException {
        String id = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) {
                id = URLDecoder.decode(pair.substring(3), "UTF-8");
            }
        }
        if (id == null || id.isEmpty()) {
            send(exchange, 404, "text/plain", "No id".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] track = tracks.get(id);
        String body = "{\"resultCount\":0,\"results\":[]}";
        if (track != null) {
            String artwork = track[3].contains("://") ? track[3]
                    : "http://" + exchange.getRequestHeaders().getFirst("Host") + "/audio/" + track[3];
            body = "{\"resultCount\":1,\"results\":[{\"trackId\":" + quote(id) + ",\"artistId\":" + quote(track[1])
                    + ",\"collectionId\":" + quote(track[2]) + ",\"artworkUrl\":" + quote(artwork) + "}]}";
        }
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
