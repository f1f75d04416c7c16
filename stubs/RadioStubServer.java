/*
 * Serves radio streams, their .pls and .m3u playlists, and a track.getInfo answer from one
 * loopback HttpServer on a cached thread pool.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside hosts that the player talks to, on one local port:
 * - internet radio stations: /stream/NAME is a stream of silence that ends by itself after 20 s;
 *   asked with "Icy-MetaData: 1" it sends icy-metaint and, every half second, the next
 *   StreamTitle from the station's own songs; /NAME.pls and /NAME.m3u name the stream;
 * - the cover-art web API: /2.0/?method=track.getInfo answers in Last.fm's JSON form from its own
 *   small catalogue, with an error for a missing or empty api_key and for an unknown track.
 */
public final class RadioStubServer {

    /** The port that the shipped station list names. */
    public static final int PORT = 8765;

    private static final int METAINT = 1024;

    private static final Map<String, String[]> SONGS = Map.of(
            "pop", new String[]{"Stub Band - First Light", "Stub Band - Night Drive", "", "Interlude"},
            "jazz", new String[]{"Blue Quartet - Late Hours", "Blue Quartet - Unreleased Take", ""},
            "rock", new String[]{"Loud Hands - Amplifier", "", "Loud Hands - Encore"});

    /** "artist|track" to the album whose images the API names. */
    private static final Map<String, String> ALBUMS = Map.of(
            "Stub Band|First Light", "daybreak",
            "Stub Band|Night Drive", "daybreak",
            "Blue Quartet|Late Hours", "after-dark",
            "Loud Hands|Amplifier", "volume");

    private RadioStubServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream/", RadioStubServer::stream);
        server.createContext("/2.0/", RadioStubServer::trackInfo);
        server.createContext("/", RadioStubServer::playlist);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void stream(HttpExchange exchange) throws IOException {
        String[] songs = SONGS.get(exchange.getRequestURI().getPath().substring("/stream/".length()));
        if (songs == null) {
            send(exchange, 404, "no such station");
            return;
        }
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        if (metadata) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // 400 blocks at 50 ms each end the stream after about 20 seconds, unlike a real
            // station, which keeps sending.
            for (int block = 0; block < 400; block++) {
                out.write(new byte[METAINT]);
                if (metadata && block % 10 == 0) {
                    byte[] text = ("StreamTitle='" + songs[block / 10 % songs.length] + "';").getBytes(StandardCharsets.UTF_8);
                    byte[] length = {(byte) ((text.length + 15) / 16)};
                    out.write(length);
                    out.write(text);
                    out.write(new byte[length[0] * 16 - text.length]);
                } else if (metadata) {
                    out.write(0);
                }
                out.flush();
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException listenerGone) {
            // The player closed the stream.
        }
    }

    private static void playlist(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(1, Math.max(1, path.lastIndexOf('.')));
        String stream = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/stream/" + name;
        if (!SONGS.containsKey(name)) {
            send(exchange, 404, "no such playlist");
        } else if (path.endsWith(".pls")) {
            send(exchange, 200, "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\nTitle1=" + name + "\nVersion=2\n");
        } else {
            send(exchange, 200, "#EXTM3U\n#EXTINF:-1," + name + "\n" + stream + "\n");
        }
    }

    private static void trackInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String album = ALBUMS.get(query.get("artist") + "|" + query.get("track"));
        if (query.getOrDefault("api_key", "").isEmpty()) {
            send(exchange, 403, "{\"error\":10,\"message\":\"Invalid API key\"}");
        } else if (!"track.getInfo".equals(query.get("method")) || album == null) {
            send(exchange, 404, "{\"error\":6,\"message\":\"Track not found\"}");
        } else {
            String images = "";
            for (String size : new String[]{"small", "medium", "large", "extralarge"}) {
                images += (images.isEmpty() ? "" : ",") + "{\"#text\":\"http://" + exchange.getRequestHeaders().getFirst("Host")
                        + "/art/" + album + "-" + size + ".png\",\"size\":\"" + size + "\"}";
            }
            // The answer holds only track.album with its title and images, far less than Last.fm's
            // track.getInfo, which also gives the track's name, artist and other fields.
            send(exchange, 200, "{\"track\":{\"album\":{\"title\":\"" + album + "\",\"image\":[" + images + "]}}}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
