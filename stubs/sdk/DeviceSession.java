package sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stands in for the P2P library (a session to a camera's UID, with numbered channels that carry
 * video and IO-control messages) and for the camera behind it, all in process: no network, no
 * native library.
 * <p>
 * The camera ({@link Camera}, one per process) has a UID, the "admin" password, recorder settings,
 * device info, a clock and a list of recorded events. A session connects to a UID (session states
 * 1 connecting, then 2 connected, 4 unknown device, or 6 timeout while the camera is offline),
 * starts channels with account and password (channel states 1, then 2, or 5 for a wrong password;
 * a session that failed gives its failure state), answers each IO-control request from the camera's
 * state with the reply type request + 1 (see {@link #answer}), streams generated frames on started
 * channels, writes snapshots, and serves event playback (794) and downloads (1808) on channels it
 * opens for them. Callbacks run in order on the main looper. Payload ints are little-endian.
 */
public class DeviceSession {
    public static final int CONNECTING = 1, CONNECTED = 2, UNKNOWN_DEVICE = 4, TIMEOUT = 6, CONNECT_FAILED = 8, WRONG_PASSWORD = 5;
    static final int PLAYBACK_CHANNEL = 1, DOWNLOAD_CHANNEL = 2, BUSY = 33, FPS = 10, CLIP_FRAMES = 100, CHUNK = 64 * 1024;

    /** An event recorded on the camera's card. */
    public static final class Event {
        public final String name;
        public final byte[] time;
        public final byte type;
        public byte locked;
        public final int sizeMB;

        Event(String name, byte[] time, int type, int locked, int sizeMB) {
            this.name = name;
            this.time = time;
            this.type = (byte) type;
            this.locked = (byte) locked;
            this.sizeMB = sizeMB;
        }
    }

    /** The camera behind the library: what it stores and reports. */
    public static final class Camera {
        public String uid = System.getProperty("p2p.uid", "P2PCAMSTANDIN0000001");
        public String password = "888888";
        public boolean online = true;
        public byte audio, gsensor, hdr, segment, resolution, auxSetting;
        public boolean muted, recording = true;
        public long clockSeconds;
        public int timeZoneHours;
        long clockSetAt;
        public final String model = "P2P-DVR", vendor = "Stand-in";
        public final int version = 0x01000203, totalMB = 30436;
        public final List<Event> events = new ArrayList<>();

        Camera() {
            factoryReset();
            Calendar c = Calendar.getInstance();
            int[] types = {0, 1, 3, 0, 1, 0, 3, 0};
            for (int i = 0; i < types.length; i++) {
                c.add(Calendar.MINUTE, -(i == 0 ? 17 : 300));
                String name = String.format(Locale.US, "%1$tY_%1$tm%1$td_%1$tH%1$tM%1$tS_%2$03d.MOV", c, i + 1);
                events.add(new Event(name, timeDay(c), types[i], types[i] == 3 ? 1 : 0, 1 + i % 3));
            }
        }

        void factoryReset() {
            audio = 0;
            gsensor = 2;
            hdr = 1;
            segment = 1;
            resolution = 1;
            auxSetting = 0;
        }

        public int freeMB() {
            int used = 0;
            for (Event e : events) used += e.sizeMB;
            return totalMB - used;
        }

        /** The camera's clock in the seconds it was set with (1798), running on since. */
        public long clock() {
            return clockSeconds + (System.currentTimeMillis() - clockSetAt) / 1000;
        }

        Event find(byte[] in, int offset) {
            long key = timeKey(in, offset);
            for (Event e : events) if (timeKey(e.time, 0) == key) return e;
            return null;
        }
    }

    /** A channel the camera opened for playback or download. */
    private static final class Served {
        final Event event;
        final boolean playback;
        boolean paused;
        int frames;
        long sent;

        Served(Event event, boolean playback) {
            this.event = event;
            this.playback = playback;
        }
    }

    /** A channel started on this side. */
    private static final class Channel {
        boolean online, streaming;
        Bitmap last;
        int frames, bytes;
    }

    private static Camera camera = new Camera();
    private static final Set<DeviceSession> open = Collections.newSetFromMap(new WeakHashMap<DeviceSession, Boolean>());

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<SessionListener> listeners = new LinkedHashSet<>();
    private final Map<Integer, Channel> channels = new HashMap<>();
    private final Map<Integer, Served> served = new HashMap<>();
    private boolean sessionConnected, ticking;
    private int sessionState;
    private DownloadListener download;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public static Camera camera() {
        return camera;
    }

    /** A fresh camera with factory state (for a test's or a launcher's own call). */
    public static void resetCamera() {
        release();
        camera = new Camera();
    }

    /** The in-process library needs no set-up. */
    public static void init() {
    }

    /** Library teardown: every open session is disconnected. */
    public static void release() {
        for (DeviceSession s : new ArrayList<>(open)) s.disconnect();
    }

    public void registerIOTCListener(SessionListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void unregisterIOTCListener(SessionListener listener) {
        listeners.remove(listener);
    }

    public boolean isSessionConnected() {
        return sessionConnected;
    }

    public boolean isChannelConnected(int channel) {
        Channel c = channels.get(channel);
        return sessionConnected && c != null && c.online;
    }

    public void connect(final String uid) {
        if (sessionConnected) return;
        open.add(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                fireSession(CONNECTING);
                sessionConnected = camera.online && uid != null && uid.equalsIgnoreCase(camera.uid);
                sessionState = sessionConnected ? CONNECTED : camera.online ? UNKNOWN_DEVICE : TIMEOUT;
                fireSession(sessionState);
            }
        });
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        sessionConnected = ticking = false;
        sessionState = 0;
        channels.clear();
        served.clear();
        download = null;
        open.remove(this);
    }

    public void start(final int channel, final String account, final String password) {
        if (channel < 0) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!sessionConnected) {
                    fireChannel(channel, sessionState == 0 ? CONNECT_FAILED : sessionState);
                    return;
                }
                fireChannel(channel, CONNECTING);
                if (channel != 0 && !served.containsKey(channel)) {
                    fireChannel(channel, TIMEOUT);
                } else if (!"admin".equals(account) || !camera.password.equals(password)) {
                    fireChannel(channel, WRONG_PASSWORD);
                } else {
                    Channel c = channels.get(channel);
                    if (c == null) channels.put(channel, c = new Channel());
                    c.online = true;
                    fireChannel(channel, CONNECTED);
                }
            }
        });
    }

    public void stop(int channel) {
        channels.remove(channel);
    }

    public void startStream(int channel, boolean clearBuffer, boolean softwareDecode, boolean mjpeg) {
        Channel c = channels.get(channel);
        if (c == null && channel >= 0) channels.put(channel, c = new Channel());
        if (c == null) return;
        c.streaming = true;
        if (!ticking) {
            ticking = true;
            handler.postDelayed(tick, 1000 / FPS);
        }
    }

    public void stopStream(int channel) {
        Channel c = channels.get(channel);
        if (c != null) c.streaming = false;
    }

    /** Drops the channel's buffered frame. */
    public void clearBuffer(int channel) {
        Channel c = channels.get(channel);
        if (c != null) c.last = null;
    }

    /** Audio: the stand-in camera sends none, so there is nothing to start or stop. */
    public void startListening(int channel) {
    }

    public void stopListening(int channel) {
    }

    /** Writes the channel's current frame as a JPEG file; false without a frame or on a write error. */
    public boolean saveSnapshot(int channel, String path) {
        Channel c = channels.get(channel);
        if (c == null || c.last == null) return false;
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            return c.last.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    public void sendIOCtrl(final int channel, final int type, final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isChannelConnected(channel)) return;
                byte[] reply = answer(channel, type, data == null ? new byte[0] : data);
                if (reply != null) fireIO(channel, type + 1, reply);
            }
        });
    }

    /** Sends the file of the download channel in chunks, the last one marked. */
    public void startDownload(final int channel, final DownloadListener listener) {
        download = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Served s = served.get(channel);
                if (s == null || s.playback || download != listener || !isChannelConnected(channel)) return;
                long total = s.event.sizeMB * 1024L * 1024L;
                int n = (int) Math.min(CHUNK, total - s.sent);
                byte[] chunk = new byte[n];
                for (int i = 0; i < n; i++) chunk[i] = (byte) (s.sent + i);
                s.sent += n;
                listener.onDownloadProgress((int) s.sent);
                listener.onDataReceived(chunk, n, false, s.sent >= total, total);
                if (s.sent < total) handler.postDelayed(this, 10);
            }
        });
    }

    public void stopDownload() {
        download = null;
    }

    public void unregisterDownloadListener(DownloadListener listener) {
        if (download == listener) download = null;
    }

    /**
     * The camera's answer to one IO-control request, null where it sends none. Requests and
     * replies: [0-3] channel, then
     * 810 keep-alive -> 811 {ch, 0}; 816 device info -> 817 model[16] vendor[16] version@32
     * channels@36 totalMB@40 freeMB@44 (56 B); 818 old[32] new[32] -> 819 {result@0 (0 ok), 0};
     * 928 stream config -> 929 {ch, resolution@4, fps@5}; 1798 {ch, seconds long@4, zone hours@12}
     * -> 1799 {ch, result@4}; set 1792 segment, 1796 resolution, 1800 audio, 1810 g-sensor, 1812 HDR
     * {ch, value@4} -> {ch, result@4}; get 1794 -> 1795 {ch, resolution@4}, 1824 -> 1825 {ch,
     * segment@4}, 1826 -> 1827 {ch, audio@4 gsensor@5 hdr@6 segment@7 resolution@8}, 1832 -> 1833
     * {ch, aux@4}; 1840 reset -> 1841 {ch, 0}; 1844/1845 pause/resume recording, 1856 {ch, flag@4}
     * audio of channel 0 (0 mutes) -> 1857 {ch, 0}; 1816 search {ch, start time@4, end time@12,
     * event@20, status@21} -> 1817 pages {ch, total@4, index@8, last@9, count@10} + count x 64 B
     * {sizeMB, name[48]@4, time@52, type@60, locked@61}; 1848 {ch, flag@4 (1 unlock, 0 lock),
     * time@8} -> 1849 {result@0, 0}; 1808 download {ch, command@4 (16 start, 1 stop), param@8,
     * time@12, long@20} -> 1809 {command@0, channel or 33 busy or -1 none@4}; 794 playback {ch,
     * command@4 (16 start, 0 pause/resume, 1 stop), param@8, time@12} -> 795 {command@0, channel
     * or result@4}, and 795 {7, 0} at the clip's end. A time is 8 bytes: year u16, month, day,
     * weekday, hour, minute, second.
     */
    byte[] answer(int channel, int type, byte[] in) {
        Camera c = camera;
        switch (type) {
            case 810:
            case 1840:
            case 1856:
            case 1792:
            case 1796:
            case 1800:
            case 1810:
            case 1812:
            case 1798:
                if (type == 1840) c.factoryReset();
                if (type == 1856) c.muted = byteAt(in, 4) == 0;
                if (type == 1792) c.segment = byteAt(in, 4);
                if (type == 1796) c.resolution = byteAt(in, 4);
                if (type == 1800) c.audio = byteAt(in, 4);
                if (type == 1810) c.gsensor = byteAt(in, 4);
                if (type == 1812) c.hdr = byteAt(in, 4);
                if (type == 1798) {
                    ByteBuffer b = le(in.length >= 16 ? in : new byte[16]);
                    c.clockSeconds = b.getLong(4);
                    c.timeZoneHours = b.getInt(12);
                    c.clockSetAt = System.currentTimeMillis();
                }
                return out(8).putInt(channel).putInt(0).array();
            case 816: {
                ByteBuffer b = out(56).put(cString(c.model, 16)).put(cString(c.vendor, 16));
                return b.putInt(c.version).putInt(1).putInt(c.totalMB).putInt(c.freeMB()).array();
            }
            case 818: {
                String old = readCString(in, 0, 32), fresh = readCString(in, 32, 32);
                boolean ok = old.equals(c.password) && !fresh.isEmpty();
                if (ok) c.password = fresh;
                return out(8).putInt(ok ? 0 : -1).putInt(0).array();
            }
            case 928:
                return out(8).putInt(channel).put(c.resolution).put((byte) FPS).array();
            case 1794:
            case 1824:
            case 1832:
                return out(8).putInt(channel).put(type == 1794 ? c.resolution : type == 1824 ? c.segment : c.auxSetting).array();
            case 1826:
                return out(12).putInt(channel).put(c.audio).put(c.gsensor).put(c.hdr).put(c.segment).put(c.resolution).array();
            case 1844:
            case 1845:
                c.recording = type == 1845;
                return null;
            case 1816:
                search(channel, in);
                return null;
            case 1848: {
                Event e = c.find(in, 8);
                if (e != null) e.locked = (byte) (byteAt(in, 4) == 1 ? 0 : 1);
                return out(8).putInt(e != null ? 0 : -1).putInt(0).array();
            }
            case 1808:
            case 794:
                return control(type == 794, intAt(in, 4), c.find(in, 12));
            default:
                return null;
        }
    }

    private byte[] control(boolean playback, int command, Event event) {
        int ch = playback ? PLAYBACK_CHANNEL : DOWNLOAD_CHANNEL, result = 0;
        Served s = served.get(ch);
        if (command == 16) {
            result = s != null ? BUSY : event == null ? -1 : ch;
            if (s == null && event != null) served.put(ch, new Served(event, playback));
        } else if (command == 0 && playback) {
            if (s != null) s.paused = !s.paused;
        } else if (command == 1) {
            served.remove(ch);
            channels.remove(ch);
            if (!playback) download = null;
        }
        return out(8).putInt(command).putInt(result).array();
    }

    private void search(int channel, byte[] in) {
        long from = timeKey(in, 4), to = timeKey(in, 12);
        List<Event> found = new ArrayList<>();
        for (Event e : camera.events) {
            long key = timeKey(e.time, 0);
            if (key >= from && key <= to) found.add(e);
        }
        int index = 0;
        do {
            int count = Math.min(10, found.size() - index * 10);
            ByteBuffer page = out(12 + count * 64).putInt(channel).putInt(found.size()).put((byte) index);
            page.put((byte) ((index + 1) * 10 >= found.size() ? 1 : 0)).put((byte) count).put((byte) 0);
            for (int i = 0; i < count; i++) {
                Event e = found.get(index * 10 + i);
                page.putInt(e.sizeMB).put(cString(e.name, 48)).put(e.time).put(e.type).put(e.locked).putShort((short) 0);
            }
            fireIO(channel, 1817, page.array());
            index++;
        } while (index * 10 < found.size());
    }

    private void tick() {
        boolean streaming = false;
        for (Map.Entry<Integer, Channel> entry : new ArrayList<>(channels.entrySet())) {
            int ch = entry.getKey();
            Channel c = entry.getValue();
            Served s = served.get(ch);
            streaming |= c.streaming;
            if (!c.online || !c.streaming || (ch != 0 && (s == null || !s.playback || s.paused))) continue;
            c.last = frame(ch, s, c.frames);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            c.last.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            c.bytes += jpeg.size();
            c.frames++;
            fireFrame(ch, c.last, c.frames % FPS == 1, jpeg.toByteArray());
            if (c.frames % FPS == 0) {
                fireStats(ch, c.bytes * 8L / 1000, c.frames);
                c.bytes = 0;
            }
            if (s != null && ++s.frames >= CLIP_FRAMES) {
                c.streaming = false;
                fireIO(0, 795, out(8).putInt(7).putInt(0).array());
            }
        }
        ticking = streaming;
        if (ticking) handler.postDelayed(tick, 1000 / FPS);
    }

    /** A generated picture: a colour that moves with the frame count, the channel and the time. */
    private static Bitmap frame(int channel, Served s, int n) {
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.HSVToColor(new float[]{(n * 6) % 360, 0.6f, 0.5f}));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(18);
        canvas.drawRect((n * 4) % 320, 150, (n * 4) % 320 + 20, 170, paint);
        String label = s != null ? s.event.name : String.format(Locale.US, "CH%d %tT", channel + 1, Calendar.getInstance());
        canvas.drawText(label, 10, 30, paint);
        return bitmap;
    }

    private List<SessionListener> listeners() {
        return new ArrayList<>(listeners);
    }

    private void fireSession(int state) {
        for (SessionListener l : listeners()) {
            l.onStateChanged(this, state);
            l.onChannelInfo(this, state);
            l.onConnectionStateChanged(this, state);
            l.receiveSessionInfo(this, state);
            l.onChannelEvent(this, state);
        }
    }

    private void fireChannel(int channel, int state) {
        for (SessionListener l : listeners()) {
            l.onEventReceived(this, channel, state);
            l.onDataReceived(this, channel, state);
            l.onSessionState(this, channel, state);
            l.onCommandTimeout(this, channel, state);
            l.receiveChannelInfo(this, channel, state);
            l.onSessionEvent(this, channel, state);
        }
    }

    private void fireIO(int channel, int type, byte[] data) {
        for (SessionListener l : listeners()) {
            l.onDataReceived(this, channel, type, data);
            l.onEventReceived(this, channel, type, data);
            l.onControlData(this, channel, type, data);
            l.onCommandResponse(this, channel, type, data);
            l.receiveIOCtrlData(this, channel, type, data);
            l.onSessionData(this, channel, type, data);
        }
    }

    private void fireFrame(int channel, Bitmap frame, boolean iFrame, byte[] jpeg) {
        int time = (int) System.currentTimeMillis();
        for (SessionListener l : listeners()) {
            l.onVideoData(this, channel, jpeg, jpeg.length, time, null, iFrame, 79);
            l.onFrameData(this, channel, jpeg, jpeg.length, time, null, iFrame, 79);
            l.receiveSnapshot(this, channel, jpeg, jpeg.length, time, null, iFrame, 79);
            l.onStreamData(this, channel, jpeg, jpeg.length, time, null, iFrame, 79);
            l.onFrameBitmap(this, channel, frame, iFrame);
            l.onSnapshot(this, channel, frame, iFrame);
            l.receiveFrameData(this, channel, frame, iFrame);
            l.onFrame(this, channel, frame, iFrame);
        }
    }

    private void fireStats(int channel, long kbitsPerSecond, int frames) {
        for (SessionListener l : listeners()) {
            l.onFrameInfo(this, channel, kbitsPerSecond, FPS, 1, frames, 0);
            l.onStatusChanged(this, channel, kbitsPerSecond, FPS, 1, frames, 0);
            l.receiveFrameInfo(this, channel, kbitsPerSecond, FPS, 1, frames, 0);
            l.onVideoInfo(this, channel, kbitsPerSecond, FPS, 1, frames, 0);
        }
    }

    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer out(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte byteAt(byte[] in, int offset) {
        return offset < in.length ? in[offset] : 0;
    }

    private static int intAt(byte[] in, int offset) {
        return offset + 4 <= in.length ? le(in).getInt(offset) : 0;
    }

    private static byte[] cString(String s, int size) {
        byte[] b = new byte[size];
        byte[] text = s.getBytes();
        System.arraycopy(text, 0, b, 0, Math.min(text.length, size - 1));
        return b;
    }

    private static String readCString(byte[] in, int offset, int size) {
        int end = offset;
        while (end < Math.min(in.length, offset + size) && in[end] != 0) end++;
        return new String(in, offset, Math.max(0, end - offset));
    }

    static byte[] timeDay(Calendar c) {
        return out(8).putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1))
                .put((byte) c.get(Calendar.DAY_OF_MONTH)).put((byte) (c.get(Calendar.DAY_OF_WEEK) - 1))
                .put((byte) c.get(Calendar.HOUR_OF_DAY)).put((byte) c.get(Calendar.MINUTE))
                .put((byte) c.get(Calendar.SECOND)).array();
    }

    /** year, month, day, hour, minute, second of an 8-byte time as one comparable number. */
    static long timeKey(byte[] in, int offset) {
        if (offset + 8 > in.length) return -1;
        ByteBuffer b = le(in);
        long key = b.getShort(offset) & 0xFFFF;
        for (int i : new int[]{2, 3, 5, 6, 7}) key = key * 100 + (in[offset + i] & 0xFF);
        return key;
    }
}
