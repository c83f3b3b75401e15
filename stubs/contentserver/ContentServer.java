/*
 * Stand-in for the content server that the playlists' track URLs name
 * (http://localhost:8089/audio/...). It is not part of the app: it serves, on this machine, a
 * small placeholder audio file (a generated half-second WAV tone) for every GET of
 * /audio/<anything>.wav, and 404 for any other path. Tests start it on a free port; the README's
 * start command runs it on 8089.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ContentServer {
    private static final int SAMPLE_RATE = 8000;

    private final HttpServer server;

    public ContentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/audio/", this::serveAudio);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public HttpServer getServer() {
        return server;
    }

    private void serveAudio(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod()) || !path.endsWith(".wav")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The tone's pitch follows the path, so each track sounds different.
        byte[] body = wav(220 + Math.floorMod(path.hashCode(), 660));
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Half a second of an 8-bit mono sine tone as a RIFF/WAVE file. */
    static byte[] wav(int frequency) {
        int samples = SAMPLE_RATE / 2;
        byte[] data = new byte[44 + samples];
        System.arraycopy("RIFF".getBytes(), 0, data, 0, 4);
        putInt(data, 4, 36 + samples);
        System.arraycopy("WAVEfmt ".getBytes(), 0, data, 8, 8);
        putInt(data, 16, 16);
        data[20] = 1;                      // PCM
        data[22] = 1;                      // mono
        putInt(data, 24, SAMPLE_RATE);
        putInt(data, 28, SAMPLE_RATE);     // bytes per second
        data[32] = 1;                      // block align
        data[34] = 8;                      // bits per sample
        System.arraycopy("data".getBytes(), 0, data, 36, 4);
        putInt(data, 40, samples);
        for (int i = 0; i < samples; i++)
            data[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        return data;
    }

    private static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++)
            data[offset + i] = (byte) (value >>> (8 * i));
    }

    public static void main(String[] args) throws IOException {
        ContentServer contentServer = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        contentServer.start();
        System.out.println("Content server on http://localhost:" + contentServer.getPort() + "/audio/");
    }
}
