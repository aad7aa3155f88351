// Stand-in for the sound server that the track data names (http://localhost:8765/...), which can't
// be had here: a small HTTP server on this machine, built on the JDK's HttpServer. It serves
// /files/<screen>_remote.wav (the remote files, as a generated tone), /live (the live stream, an
// endless tone for as long as the client reads) and /7.html (the SHOUTcast v1 status line:
// CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE), from the
// stream connections it really counts and its configured maximum, bitrate and song title.
package com.mivorio.dev375438.app350786;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StreamServer {
    public static final int PORT = 8765;
    private static final int SAMPLE_RATE = 8000;

    public volatile int maxListeners = 32;
    public volatile int bitrate = 64;
    public volatile String songTitle = "Test tone";

    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    private StreamServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StreamServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/files/", this::serveFile);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    public static StreamServer start() throws IOException {
        return new StreamServer();
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        if (!name.matches("Audio408\\d\\d_remote\\.wav")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Every name that matches the pattern gets the same half-second 660 Hz tone (SAMPLE_RATE /
        // 2 = 4000 samples at 8000 Hz), not the content of a real file.
        byte[] tone = tone(SAMPLE_RATE / 2, 660);
        byte[] body = new byte[44 + tone.length];
        System.arraycopy(wavHeader(tone.length), 0, body, 0, 44);
        System.arraycopy(tone, 0, body, 44, tone.length);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Live stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader(Integer.MAX_VALUE - 44));
            byte[] chunk = tone(SAMPLE_RATE / 10, 440);
            while (running) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            listeners.decrementAndGet();
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        // The status field is always 1 here, whereas a SHOUTcast server reports 0 while no source
        // is connected.
        String line = listeners.get() + ",1," + peakListeners.get() + "," + maxListeners + ","
                + clients.size() + "," + bitrate + "," + songTitle;
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** 8-bit mono PCM samples of a sine tone. */
    private static byte[] tone(int samples, int frequency) {
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            data[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        }
        return data;
    }

    private static byte[] wavHeader(int dataLength) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return header.array();
    }
}
