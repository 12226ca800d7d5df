/*
 * Stand-in for a SHOUTcast (v1) stream server, which no package registry serves: a small HTTP
 * server on this machine that streams a tone at "/", lists that stream in "/listen.pls", and
 * reports its own state in the status page "/7.html" as SHOUTcast v1 does.
 */
package cm.stRock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShoutcastServer {
    private static final int SAMPLE_RATE = 8000;

    private final int maxListeners;
    private final int bitrate;
    private final String songTitle;
    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();
    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "shoutcast");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpServer server;
    private volatile boolean running = true;

    /**
     * Port 0 takes a free port.
     */
    public ShoutcastServer(int port, int maxListeners, int bitrate, String songTitle) throws IOException {
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(threads);
        server.createContext("/", this::serve);
    }

    public ShoutcastServer start() {
        server.start();
        return this;
    }

    public void stop() {
        running = false;
        server.stop(0);
        threads.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            final String status = currentListeners.get() + "," + (running ? 1 : 0) + "," + peakListeners.get() + ","
                    + maxListeners + "," + listenerAddresses.size() + "," + bitrate + "," + songTitle;
            send(exchange, "text/html", "<html><body>" + status + "</body></html>");
        }
        else if (path.equals("/listen.pls")) {
            send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:" + getPort()
                    + "/\nTitle1=" + songTitle + "\nLength1=-1\nVersion=2\n");
        }
        else if (path.equals("/")) {
            stream(exchange);
        }
        else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        final byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * An endless WAV stream of a 440 Hz tone, paced in real time, until the listener leaves or the
     * server stops. Listeners past the maximum are turned away.
     */
    private void stream(HttpExchange exchange) throws IOException {
        final int now = currentListeners.incrementAndGet();
        try {
            if (now > maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            peakListeners.accumulateAndGet(now, Math::max);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            // A SHOUTcast v1 server carries MP3 or AAC audio; this stub sends WAV samples instead.
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.getResponseHeaders().add("icy-name", songTitle);
            exchange.getResponseHeaders().add("icy-br", String.valueOf(bitrate));
            // The reply begins with a plain HTTP status line, whereas a SHOUTcast v1 server
            // answers a stream request with "ICY 200 OK".
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(header());
                final byte[] second = new byte[SAMPLE_RATE];
                for (int i = 0; i < second.length; i++) {
                    second[i] = (byte) (128 + 40 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
                }
                while (running) {
                    out.write(second);
                    out.flush();
                    Thread.sleep(1000);
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        catch (IOException e) {
            // the listener went away
        }
        finally {
            currentListeners.decrementAndGet();
            exchange.close();
        }
    }

    /**
     * A WAV header for 8-bit mono samples whose length is left open.
     */
    private static byte[] header() {
        final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(-1).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
        header.put("data".getBytes()).putInt(-1);
        return header.array();
    }
}
