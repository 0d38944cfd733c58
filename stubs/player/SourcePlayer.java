package player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the native media engine behind the player views (ijkplayer's IjkMediaPlayer and
 * Vitamio's MediaPlayer, both FFmpeg). It decodes nothing: it opens the source on a worker thread
 * (a local file, or an http(s) URL with a GET), reads the duration from the MP4/MOV "mvhd" box,
 * and then keeps a playback clock (position, pause, seek, completion at the duration). An http
 * source that is no MP4/MOV file is taken as a live stream (duration 0, the clock runs on). A
 * source that can't be opened, or a local file that is no MP4/MOV, is reported as an error.
 * Callbacks arrive on the main thread.
 */
public class SourcePlayer {
    public interface Listener {
        void onPrepared();

        void onError(int what, int extra);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private int generation;
    private boolean prepared;
    private boolean playing;
    private boolean startOnPrepared;
    private long duration;
    private long position;
    private long startedAt;
    private long pendingSeek;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Opens a new source; a seek or start asked for before it is prepared applies once it is. */
    public void open(final String source) {
        final int gen = ++generation;
        startOnPrepared |= playing;
        prepared = playing = false;
        position = duration = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long probed;
                int extra = MediaPlayer.MEDIA_ERROR_IO;
                try {
                    probed = probe(source);
                } catch (UnsupportedOperationException e) {
                    probed = -1;
                    extra = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
                } catch (Exception e) {
                    probed = -1;
                }
                final long result = probed;
                final int errorExtra = extra;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) return;
                        if (result < 0) {
                            if (listener != null) listener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, errorExtra);
                            return;
                        }
                        prepared = true;
                        duration = result;
                        seekTo(pendingSeek);
                        pendingSeek = 0;
                        if (startOnPrepared) start();
                        if (listener != null) listener.onPrepared();
                    }
                });
            }
        }, "SourcePlayer-open").start();
    }

    public void start() {
        if (!prepared) {
            startOnPrepared = true;
            return;
        }
        if (playing) return;
        if (duration > 0 && position >= duration) position = 0;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
    }

    public void pause() {
        startOnPrepared = false;
        if (!prepared || !playing) return;
        position = getCurrentPosition();
        playing = false;
    }

    public void seekTo(long ms) {
        if (!prepared) {
            pendingSeek = ms;
            return;
        }
        position = Math.max(0, duration > 0 ? Math.min(ms, duration) : ms);
        startedAt = SystemClock.uptimeMillis();
    }

    public boolean isPlaying() {
        getCurrentPosition();
        return playing;
    }

    public long getCurrentPosition() {
        if (!playing) return position;
        long now = SystemClock.uptimeMillis();
        long current = position + now - startedAt;
        if (duration > 0 && current >= duration) {
            // Completion: the clock stops at the end.
            playing = false;
            position = duration;
            return duration;
        }
        return current;
    }

    public long getDuration() {
        return prepared ? duration : 0;
    }

    /** Stops and forgets the source; an open still running is dropped. */
    public void stop() {
        generation++;
        prepared = playing = startOnPrepared = false;
        position = duration = pendingSeek = 0;
    }

    public void release() {
        stop();
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    /** Opens the source and returns its duration in ms (0 for a live stream). */
    static long probe(String source) throws IOException {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            try {
                if (conn.getResponseCode() >= 400) throw new IOException("HTTP " + conn.getResponseCode());
                long d = mvhdDuration(conn.getInputStream());
                return Math.max(d, 0);
            } finally {
                conn.disconnect();
            }
        }
        InputStream in = new FileInputStream(source.startsWith("file://") ? source.substring(7) : source);
        try {
            long d = mvhdDuration(in);
            if (d < 0) throw new UnsupportedOperationException("not an MP4/MOV file: " + source);
            return d;
        } finally {
            in.close();
        }
    }

    /** Walks the top-level boxes into moov and reads mvhd; -1 when the data is no MP4/MOV file. */
    static long mvhdDuration(InputStream raw) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
        boolean first = true;
        try {
            while (true) {
                long size = in.readInt() & 0xFFFFFFFFL;
                byte[] t = new byte[4];
                in.readFully(t);
                String type = new String(t, "ISO-8859-1");
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (first && !type.matches("ftyp|moov|mdat|wide|free|skip")) return -1;
                first = false;
                if (type.equals("mvhd")) {
                    int version = in.readUnsignedByte();
                    in.skipBytes(3);
                    skipFully(in, version == 1 ? 16 : 8);
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long units = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    return timescale == 0 ? 0 : units * 1000 / timescale;
                }
                if (size == 0) return -1;
                if (!type.equals("moov")) skipFully(in, size - header);
            }
        } catch (EOFException e) {
            return -1;
        }
    }

    private static void skipFully(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                in.readByte();
                s = 1;
            }
            n -= s;
        }
    }
}
