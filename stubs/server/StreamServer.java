// Stand-in for the app's SHOUTCAST-style server: serves the remote file, the live stream
// and the stream's status page on localhost.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer {
    static final int SAMPLE_RATE = 8000;
    static final int BITS = 16;
    static final int CHANNELS = 1;
    static final double FREQUENCY = 440.0;
    static final int REMOTE_SECONDS = 3;
    static final int CHUNK_MILLIS = 100;
    static final int MAX_LISTENERS = 32;
    static final String TITLE = "Stand-in tone " + (int) FREQUENCY + " Hz";
    static final AudioFormat FORMAT = new AudioFormat(SAMPLE_RATE, BITS, CHANNELS, true, false);

    private int currentListeners = 0;
    private int peakListeners = 0;
    private final Set<InetAddress> uniqueListeners = new HashSet<>();
    private final byte[] remoteWav;

    StreamServer() throws IOException {
        remoteWav = wavFile(tone(0, SAMPLE_RATE * REMOTE_SECONDS));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        StreamServer state = new StreamServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", state::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Serving http://localhost:" + port + "/ (stream), /7.html, /remote.wav");
    }

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/remote.wav")) {
                send(ex, 200, "audio/wav", remoteWav);
            } else if (path.equals("/7.html")) {
                send(ex, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/")) {
                stream(ex);
            } else {
                send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** Sends a WAV header and then tone data in real time until the client goes away. */
    void stream(HttpExchange ex) throws IOException {
        if (!addListener(ex.getRemoteAddress().getAddress())) {
            send(ex, 503, "text/plain", "Listener limit reached\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            // Answers with a plain HTTP 200 and a WAV body of unknown length, which HttpServer
            // sends chunked because the length given is 0, while a SHOUTCAST v1 server answers
            // with an ICY status line and compressed audio.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(streamHeader());
            int samplesPerChunk = SAMPLE_RATE * CHUNK_MILLIS / 1000;
            long next = System.nanoTime();
            for (long start = 0; ; start += samplesPerChunk) {
                out.write(tone(start, samplesPerChunk));
                out.flush();
                next += CHUNK_MILLIS * 1_000_000L;
                long wait = (next - System.nanoTime()) / 1_000_000L;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // Client disconnected (broken pipe) or server stopping: the listener leaves.
        } finally {
            removeListener();
        }
    }

    synchronized boolean addListener(InetAddress address) {
        if (currentListeners >= MAX_LISTENERS) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
        return true;
    }

    synchronized void removeListener() {
        currentListeners--;
    }

    /** SHOUTCAST v1 status line: current,status,peak,max,unique,bitrate,title. */
    synchronized String statusPage() {
        // Reports the raw PCM rate, 8000 × 16 × 1 / 1000 = 128 kbps, rather than the bitrate of an
        // encoded stream, and the title is always the fixed tone name.
        int bitrate = SAMPLE_RATE * BITS * CHANNELS / 1000;
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + bitrate + "," + TITLE + "</body></html>";
    }

    /** PCM samples of the sine tone from sample index {@code start}, so chunks join without clicks. */
    static byte[] tone(long start, int count) {
        ByteBuffer buf = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            double t = (double) (start + i) / SAMPLE_RATE;
            buf.putShort((short) (Math.sin(2 * Math.PI * FREQUENCY * t) * 0.5 * Short.MAX_VALUE));
        }
        return buf.array();
    }

    static byte[] wavFile(byte[] pcm) throws IOException {
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), FORMAT,
                pcm.length / FORMAT.getFrameSize());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** 44-byte WAV header whose data length is as long as the format allows. */
    static byte[] streamHeader() {
        int dataLength = Integer.MAX_VALUE - 36;
        int blockAlign = CHANNELS * BITS / 8;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength);
        h.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        h.putShort((short) 1).putShort((short) CHANNELS).putInt(SAMPLE_RATE);
        h.putInt(SAMPLE_RATE * blockAlign).putShort((short) blockAlign).putShort((short) BITS);
        h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return h.array();
    }
}
