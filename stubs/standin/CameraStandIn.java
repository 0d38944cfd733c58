package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the HTTP dash camera (at 192.168.1.254 on its own Wi-Fi, answering the commands
 * below in XML), in process: an HTTP server on a loopback address (ephemeral port;
 * {@link #address()} is the value for the setting "camera.address") and the TCP heartbeat on port
 * 3333 of the same address. Every answer is computed from the camera's state: settings, SD card,
 * Wi-Fi name and password, clock, mode, recording, an app session, and its card folder
 * (CARDV/MOVIE, CARDV/MOVIE/RO for locked clips, CARDV/PHOTO), which it fills with a few generated
 * clips (MP4) and photos (JPEG) when empty.
 * Commands: GET /?custom=1&cmd=N[&par=N|&str=S]. Replies (UTF-8 XML):
 *   {@code <Function><Cmd>N</Cmd><Status>S</Status>[extra]</Function>}, extra being {@code <Value>}
 *   (numbers), {@code <String>} (text: 3012 version, 3026 upload URL, 2019 live path, 4005 info),
 *   {@code <SN>}+{@code <MAC>} (8015), {@code <SSID>}+{@code <PASSPHRASE>} (3029), Cmd/Status pairs
 *   of every setting (3014), {@code <Item><Name><Index><Size>} (3030, movie sizes),
 *   {@code <Item><Cmd><Name><MenuList><Option><Index><Id>} (3031, option keys), {@code <FPATH>}
 *   (8011: the toggled file's new path; 1001: the new photo in a {@code <File>}).
 *   File lists (8021 "begin-endSec-count-kind", kind 1 video / 2 photo, paged: each call returns
 *   the next page until 3001 starts over; 8013 "startSec-endSec", both kinds):
 *   {@code <LIST><ALLFile><File><NAME><FPATH>A:\CARDV\..</FPATH><SIZE>bytes</SIZE><TIMECODE>sec
 *   </TIMECODE><TIME>yyyy/MM/dd HH:mm:ss</TIME><DURATION>mm:ss</DURATION><ATTR>32|33</ATTR></File>
 *   </ALLFile>..</LIST>}. Times are the camera clock (set by 3005/3006, taken as UTC).
 * Files: GET /CARDV/..; {@code <file URL>/?custom=1&cmd=4001} a JPEG thumbnail;
 * {@code <file URL>?custom=1&cmd=4005} {@code <String>Width:W,Height:H,Length:S,</String>}; GET
 * {@link #LIVE_PATH} an MJPEG live stream while live view (2015) is on; a multipart POST to / stores
 * the uploaded file (loader, firmware), which 3013 then flashes (the firmware's first line, when it
 * reads like a version, becomes the version).
 * Commands: 3035 open session, 3016 ping, 3012 version, 8015 serial/MAC, 3005/3006 date/time,
 * 3024 card state, 3017/8012 free/total bytes, 3029 Wi-Fi, 3004 password, 3018 Wi-Fi restart,
 * 3014/3030/3031 settings, setting ids of MENU (par = option index), 3021 leave settings, 3001 mode
 * (0 photo, 1 movie, 2 playback), 2001 record (stopping writes a clip), 2015 live view, 2019,
 * 1001 take a photo, 3010 format, 3011 factory reset, 8021/8013 lists, 4003 delete, 8011 lock
 * toggle, 3026 upgrade (upload URL), 3013 flash. A card that is not ready answers -52 (removed),
 * -63 (locked) or -1 where the card is needed.
 * Status -22 answers 3016 until 3035 opens the app's session; unknown commands answer -256. Cmd 8099
 * (the app's key check) is refused with -1; no key is made. Only a test's own call to
 * {@link #withoutKeyCommand()} makes a camera without that command (then -256, as any unknown cmd).
 * Heartbeat: each "send SocketHB" is answered with {@code <Cmd>3020</Cmd>} and {@code <Status>}:
 * 1 recording, 2 not recording, once 12/13 after the audio setting (2007) is turned on/off.
 */
public class CameraStandIn {
    public static final String LIVE_PATH = "/live";
    /** Card states as 3024 reports them. */
    public static final int CARD_REMOVED = 0, CARD_READY = 1, CARD_LOCKED = 2;
    /** Setting id, default option, option keys. */
    private static final String[][] MENU = {
            {"2002", "MOVIE_SIZE", "0", "1080P", "720P", "WVGA", "VGA"},
            {"2003", "CYCLIC_REC", "2", "OFF", "1MIN", "3MIN", "5MIN", "10MIN"},
            {"2004", "MOVIE_WDR", "1", "OFF", "ON"},
            {"2007", "MOVIE_AUDIO", "1", "OFF", "ON"},
            {"2011", "GSENSOR", "2", "OFF", "LOW", "MED", "HIGH"},
            {"8005", "PARKING_COLLISION", "1", "OFF", "LOW", "MED", "HIGH"},
            {"8023", "ALLOCATION_SPACE", "0", "OFF", "ON"},
            {"8026", "DELAY_SHUTDOWN", "0", "3MIN", "6MIN"},
            {"8027", "VOLUME", "1", "LOW", "MED", "HIGH"},
            {"8030", "VOICE", "1", "OFF", "ON"}};
    private static final int[][] SIZES = {{1920, 1080}, {1280, 720}, {848, 480}, {640, 480}};

    private final File root;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "camera-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private ServerSocket heartbeat;
    private String host;
    private volatile boolean running;

    private boolean keyCommand = true, session, recording, liveView = true;
    private final Map<Integer, Integer> settings = new TreeMap<>();
    private String ssid = "CarDV_1A2B", password = "12345678", version = "1.0.43.229";
    private String serial = "CDV20240001A2B3C4D5E", mac = "02:1A:2B:3C:4D:5E";
    private long clockOffset, recordStart, capacity = 32L << 30;
    private int mode = 1, card = CARD_READY, modeStatus;
    private final ArrayDeque<String> notices = new ArrayDeque<>();
    private final Map<Integer, String> cursors = new HashMap<>();
    private final List<String> commands = new ArrayList<>(), uploads = new ArrayList<>();

    /** root: the card's folder; filled with a few clips and photos when it holds none. */
    public CameraStandIn(File root) {
        this.root = root;
        reset();
        new File(root, "CARDV/MOVIE/RO").mkdirs();
        new File(root, "CARDV/PHOTO").mkdirs();
        if (files(0).isEmpty()) {
            long now = clock();
            for (long hours : new long[]{26, 2, 1}) {
                writeClip(newFile("MOVIE", now - hours * 3600_000L, ".MP4"), 3);
                if (hours != 2) writePhoto(newFile("PHOTO", now - hours * 3600_000L + 60_000, ".JPG"));
            }
        }
    }

    public synchronized CameraStandIn start() throws IOException {
        for (int i = 1; heartbeat == null; i++) {
            try {
                heartbeat = new ServerSocket(3333, 50, InetAddress.getByName("127.0.0." + i));
                host = "127.0.0." + i;
            } catch (BindException e) {
                if (i == 254) throw e;
            }
        }
        http = HttpServer.create(new InetSocketAddress(host, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        running = true;
        pool.execute(this::acceptHeartbeats);
        return this;
    }

    public void stop() {
        running = false;
        if (http != null) http.stop(0);
        http = null;
        try {
            if (heartbeat != null) heartbeat.close();
            synchronized (clients) {
                for (Socket s : clients) s.close();
            }
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /** "host:port" of the HTTP server; the heartbeat listens on port 3333 of the same host. */
    public String address() {
        return host + ":" + http.getAddress().getPort();
    }

    /** A test's own switch to a camera whose firmware has no key-check command (8099). */
    public synchronized CameraStandIn withoutKeyCommand() {
        keyCommand = false;
        return this;
    }


    public synchronized void setIdentity(String serial, String mac) { this.serial = serial; this.mac = mac; }

    public synchronized void setCard(int state) { card = state; }

    /** A test's own switch: the camera answers each mode switch (3001) with this status. */
    public synchronized void setModeStatus(int status) { modeStatus = status; }

    public synchronized int setting(int id) { return settings.get(id); }

    public synchronized boolean isRecording() { return recording; }

    public synchronized String password() { return password; }

    /** The camera clock in ms (UTC wall time as 3005/3006 set it). */
    public synchronized long clock() { return System.currentTimeMillis() + clockOffset; }

    /** Every command received, as "cmd=N[&par=..|&str=..]". */
    public synchronized List<String> commands() { return new ArrayList<>(commands); }

    /** Names of the files uploaded since start (the loader, firmware). */
    public synchronized List<String> uploads() { return new ArrayList<>(uploads); }

    private void reset() {
        for (String[] m : MENU) settings.put(Integer.parseInt(m[0]), Integer.parseInt(m[2]));
        password = "12345678";
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            if ("POST".equals(ex.getRequestMethod())) {
                send(ex, 200, "text/xml", upload(ex).getBytes(StandardCharsets.UTF_8));
            } else if (LIVE_PATH.equals(path)) {
                live(ex);
            } else if (path.length() > 1) {
                File f = onCard(path.replaceAll("/+$", ""));
                String cmd = "1".equals(q.get("custom")) ? q.get("cmd") : null;
                if (f == null || !f.isFile()) send(ex, 404, "text/plain", new byte[0]);
                else if ("4001".equals(cmd)) send(ex, 200, "image/jpeg", thumbnail(f));
                else if ("4005".equals(cmd)) send(ex, 200, "text/xml", info(f).getBytes(StandardCharsets.UTF_8));
                else if (cmd != null) send(ex, 200, "text/xml", xml(Integer.parseInt(cmd), -256, "").getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, f.getName().endsWith(".JPG") ? "image/jpeg" : "video/mp4", Files.readAllBytes(f.toPath()));
            } else if ("1".equals(q.get("custom")) && q.get("cmd") != null) {
                String reply = command(Integer.parseInt(q.get("cmd")), q.get("par"), q.get("str"));
                send(ex, 200, "text/xml; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static String xml(int cmd, int status, String extra) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>"
                + status + "</Status>\n" + extra + "</Function>\n";
    }

    private synchronized String command(int cmd, String par, String str) {
        commands.add("cmd=" + cmd + (par != null ? "&par=" + par : "") + (str != null ? "&str=" + str : ""));
        int p = par == null ? -1 : Integer.parseInt(par);
        String[] menu = menu(cmd);
        if (menu != null) {
            if (p < 0 || p >= menu.length - 3) return xml(cmd, -1, "");
            settings.put(cmd, p);
            if (cmd == 2007) notices.add(p == 1 ? "12" : "13");
            return xml(cmd, 0, "");
        }
        switch (cmd) {
            case 8099: // the app's key check: refused; no key is made
                return xml(cmd, keyCommand ? -1 : -256, "");
            case 3035:
                session = true;
                return xml(cmd, 0, "");
            case 3016:
                return xml(cmd, session ? 0 : -22, "");
            case 3012:
                return xml(cmd, 0, "<String>" + version + "</String>\n");
            case 8015:
                return xml(cmd, 0, "<SN>" + serial + "</SN>\n<MAC>" + mac + "</MAC>\n");
            case 3005:
            case 3006:
                try {
                    String now = format("yyyy-MM-dd HH:mm:ss", clock());
                    String set = cmd == 3005 ? str + now.substring(10) : now.substring(0, 11) + str;
                    clockOffset = utc("yyyy-MM-dd HH:mm:ss").parse(set).getTime() - System.currentTimeMillis();
                    return xml(cmd, 0, "");
                } catch (ParseException | RuntimeException e) {
                    return xml(cmd, -1, "");
                }
            case 3024:
                return xml(cmd, 0, "<Value>" + card + "</Value>\n");
            case 3017:
            case 8012:
                if (card == CARD_REMOVED) return xml(cmd, -52, "");
                long used = 0;
                for (File f : files(0)) used += f.length();
                return xml(cmd, 0, "<Value>" + (cmd == 8012 ? capacity : capacity - used) + "</Value>\n");
            case 3029:
                return xml(cmd, 0, "<SSID>" + ssid + "</SSID>\n<PASSPHRASE>" + password + "</PASSPHRASE>\n");
            case 3004:
                if (str == null || str.isEmpty()) return xml(cmd, -1, "");
                password = new String(java.util.Base64.getDecoder().decode(str), StandardCharsets.UTF_8);
                return xml(cmd, 0, "");
            case 3018: // the Wi-Fi restarts with its new password: clients drop
                session = false;
                return xml(cmd, 0, "");
            case 3014: {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<Integer, Integer> e : settings.entrySet())
                    sb.append("<Cmd>").append(e.getKey()).append("</Cmd>\n<Status>").append(e.getValue()).append("</Status>\n");
                return xml(cmd, 0, sb.toString());
            }
            case 3030: {
                StringBuilder sb = new StringBuilder();
                String[] m = menu(2002);
                for (int i = 3; i < m.length; i++)
                    sb.append("<Item>\n<Name>").append(m[i]).append("</Name>\n<Index>").append(i - 3).append("</Index>\n<Size>")
                            .append(SIZES[i - 3][0]).append("x").append(SIZES[i - 3][1]).append("</Size>\n</Item>\n");
                return xml(cmd, 0, sb.toString());
            }
            case 3031: {
                StringBuilder sb = new StringBuilder();
                for (String[] m : MENU) {
                    sb.append("<Item>\n<Cmd>").append(m[0]).append("</Cmd>\n<Name>").append(m[1]).append("</Name>\n<MenuList>\n");
                    for (int i = 3; i < m.length; i++)
                        sb.append("<Option>\n<Index>").append(i - 3).append("</Index>\n<Id>").append(m[i]).append("</Id>\n</Option>\n");
                    sb.append("</MenuList>\n</Item>\n");
                }
                return xml(cmd, 0, sb.toString());
            }
            case 3021:
                return xml(cmd, 0, "");
            case 3001:
                if (modeStatus != 0) return xml(cmd, modeStatus, "");
                if (p < 0 || p > 2) return xml(cmd, -1, "");
                if (p == 2) stopRecording();
                mode = p;
                cursors.clear();
                return xml(cmd, 0, "");
            case 2001:
                if (p != 1) stopRecording();
                else if (card != CARD_READY) return xml(cmd, cardError(), "");
                else if (!recording) {
                    recording = true;
                    recordStart = clock();
                }
                return xml(cmd, 0, "");
            case 2015:
                liveView = p == 1;
                return xml(cmd, 0, "");
            case 2019:
                return xml(cmd, 0, "<String>" + LIVE_PATH + "</String>\n");
            case 3010:
                if (card == CARD_REMOVED || card == CARD_LOCKED) return xml(cmd, cardError(), "");
                for (File f : files(0)) f.delete();
                recording = false;
                card = CARD_READY;
                cursors.clear();
                return xml(cmd, 0, "");
            case 3011:
                reset();
                return xml(cmd, 0, "");
            case 1001: {
                if (card != CARD_READY) return xml(cmd, cardError(), "");
                File f = newFile("PHOTO", clock(), ".JPG");
                writePhoto(f);
                return xml(cmd, 0, "<File>\n<NAME>" + f.getName() + "</NAME>\n<FPATH>" + cameraPath(f) + "</FPATH>\n</File>\n");
            }
            case 8021:
            case 8013:
                return list(cmd, str);
            case 4003: {
                File f = file(str);
                return xml(cmd, f != null && f.isFile() && f.delete() ? 0 : -1, "");
            }
            case 8011: {
                File f = file(str);
                if (f == null || !f.isFile()) return xml(cmd, -1, "");
                boolean locked = f.getParentFile().getName().equals("RO");
                File to = new File(locked ? f.getParentFile().getParentFile() : new File(f.getParentFile(), "RO"), f.getName());
                to.getParentFile().mkdirs();
                return f.renameTo(to) ? xml(cmd, 0, "<FPATH>" + cameraPath(to) + "</FPATH>\n") : xml(cmd, -1, "");
            }
            case 3026:
                return xml(cmd, 0, "<String>http://" + address() + "/FW96655A.bin</String>\n");
            case 3013: { // flash the uploaded firmware, then restart
                File fw = null;
                for (String name : uploads) if (!name.startsWith("LD")) fw = new File(root, name);
                if (fw == null || !fw.isFile()) return xml(cmd, -1, "");
                try {
                    String head = new String(Files.readAllBytes(fw.toPath()), StandardCharsets.ISO_8859_1).split("\n", 2)[0].trim();
                    if (head.matches("[0-9]+(\\.[0-9]+)+")) version = head;
                } catch (IOException ignored) {
                }
                for (String name : uploads) new File(root, name).delete();
                uploads.clear();
                session = recording = false;
                return xml(cmd, 0, "");
            }
            default:
                return xml(cmd, -256, "");
        }
    }

    private static String[] menu(int id) {
        for (String[] m : MENU) if (m[0].equals(String.valueOf(id))) return m;
        return null;
    }

    private int cardError() {
        return card == CARD_REMOVED ? -52 : card == CARD_LOCKED ? -63 : -1;
    }

    private void stopRecording() {
        if (!recording) return;
        recording = false;
        int seconds = (int) Math.max(1, Math.min(60, (clock() - recordStart) / 1000));
        writeClip(newFile("MOVIE", recordStart, ".MP4"), seconds);
    }

    private String list(int cmd, String str) {
        if (card == CARD_REMOVED) return xml(cmd, -52, "");
        long[] a = new long[4];
        String[] s = String.valueOf(str).split("-");
        try {
            for (int i = 0; i < s.length && i < 4; i++) a[i] = Long.parseLong(s[i]);
        } catch (NumberFormatException e) {
            return xml(cmd, -1, "");
        }
        if (s.length != (cmd == 8021 ? 4 : 2)) return xml(cmd, -1, "");
        int kind = cmd == 8021 ? (int) a[3] : 0;
        List<File> found = new ArrayList<>();
        for (File f : files(kind)) {
            long t = time(f) / 1000;
            if (t >= a[0] && t <= a[1]) found.add(f);
        }
        found.sort((x, y) -> y.getName().compareTo(x.getName()));
        if (kind != 0) {
            String last = cursors.get(kind);
            int from = 0;
            while (last != null && from < found.size() && found.get(from).getName().compareTo(last) >= 0) from++;
            found = found.subList(from, (int) Math.min(found.size(), from + a[2]));
            if (!found.isEmpty()) cursors.put(kind, found.get(found.size() - 1).getName());
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
        for (File f : found) {
            int[] info = mp4Info(f);
            sb.append("<ALLFile><File>\n<NAME>").append(f.getName()).append("</NAME>\n<FPATH>").append(cameraPath(f))
                    .append("</FPATH>\n<SIZE>").append(f.length()).append("</SIZE>\n<TIMECODE>").append(time(f) / 1000)
                    .append("</TIMECODE>\n<TIME>").append(format("yyyy/MM/dd HH:mm:ss", time(f))).append("</TIME>\n");
            if (info != null) sb.append(String.format(Locale.US, "<DURATION>%02d:%02d</DURATION>\n", info[2] / 60, info[2] % 60));
            sb.append("<ATTR>").append(cameraPath(f).contains("\\RO\\") ? 33 : 32).append("</ATTR></File>\n</ALLFile>\n");
        }
        return sb.append("</LIST>\n").toString();
    }

    private String info(File f) {
        int[] info = mp4Info(f);
        if (info == null) return xml(4005, -1, "");
        return xml(4005, 0, "<String>Width:" + info[0] + ",Height:" + info[1] + ",Length:" + info[2] + ",</String>\n");
    }

    private String upload(HttpExchange ex) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        int stored = 0;
        if (b.find()) {
            String sep = "--" + b.group(1);
            for (int i = body.indexOf(sep), next; i >= 0; i = next) {
                next = body.indexOf(sep, i + sep.length());
                if (next < 0) break;
                String part = body.substring(i + sep.length(), next);
                int h = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("filename=\"([^\"]+)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (!name.find()) continue;
                String fileName = new File(name.group(1)).getName();
                try (FileOutputStream out = new FileOutputStream(new File(root, fileName))) {
                    out.write(part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                }
                synchronized (this) {
                    uploads.add(fileName);
                }
                stored++;
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Status>" + (stored > 0 ? 0 : -1) + "</Status>\n</Function>\n";
    }

    private void live(HttpExchange ex) throws IOException {
        synchronized (this) {
            if (!liveView) {
                send(ex, 503, "text/plain", new byte[0]);
                return;
            }
        }
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (int i = 0; i < 600 && running; i++) {
            boolean rec;
            synchronized (this) {
                if (!liveView) break;
                rec = recording;
            }
            byte[] frame = jpeg(320, 180, (rec ? 0x602020 : 0x303030) + (i % 2) * 0x101010);
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(frame);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    // ---- heartbeat ----

    private void acceptHeartbeats() {
        while (running) {
            try {
                Socket s = heartbeat.accept();
                clients.add(s);
                pool.execute(() -> serveHeartbeat(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveHeartbeat(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            StringBuilder pending = new StringBuilder();
            byte[] buf = new byte[256];
            for (int n; (n = in.read(buf)) > 0; ) {
                pending.append(new String(buf, 0, n, StandardCharsets.US_ASCII));
                for (int i; (i = pending.indexOf("send SocketHB")) >= 0; ) {
                    pending.delete(0, i + "send SocketHB".length());
                    String status;
                    synchronized (this) {
                        status = notices.isEmpty() ? (recording ? "1" : "2") : notices.poll();
                    }
                    out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>3020</Cmd>\n<Status>" + status
                            + "</Status>\n</Function>\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- the card ----

    /** kind 0 all, 1 clips, 2 photos. */
    private List<File> files(int kind) {
        List<File> all = new ArrayList<>();
        for (String dir : kind == 1 ? new String[]{"MOVIE", "MOVIE/RO"} : kind == 2 ? new String[]{"PHOTO"}
                : new String[]{"MOVIE", "MOVIE/RO", "PHOTO"}) {
            File[] fs = new File(root, "CARDV/" + dir).listFiles(File::isFile);
            if (fs != null) all.addAll(Arrays.asList(fs));
        }
        return all;
    }

    /** The camera's own path, "A:\CARDV\..", as commands carry it, to a file on the card; null otherwise. */
    private File file(String cameraPath) {
        return cameraPath == null || !cameraPath.startsWith("A:\\") ? null : onCard(cameraPath.substring(2).replace('\\', '/'));
    }

    /** A URL's path, "/CARDV/..", to a file on the card, null outside it. */
    private File onCard(String rel) {
        File f = new File(root, rel);
        try {
            return f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private String cameraPath(File f) {
        return "A:" + f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '\\');
    }

    /** A new name from the camera clock: CARDV/dir/yyyy_MMdd_HHmmss_NNN.ext. */
    private File newFile(String dir, long time, String ext) {
        int n = files(0).size() + 1;
        File f;
        do {
            f = new File(root, "CARDV/" + dir + "/" + format("yyyy_MMdd_HHmmss", time) + String.format(Locale.US, "_%03d", n++) + ext);
        } while (f.exists());
        return f;
    }

    private long time(File f) {
        try {
            return utc("yyyy_MMdd_HHmmss").parse(f.getName().substring(0, 16)).getTime();
        } catch (ParseException | RuntimeException e) {
            return f.lastModified();
        }
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    private static String format(String pattern, long time) {
        return utc(pattern).format(new Date(time));
    }

    private byte[] thumbnail(File f) throws IOException {
        BufferedImage img = f.getName().endsWith(".JPG") ? ImageIO.read(f) : null;
        if (img == null) return jpeg(160, 90, f.getName().hashCode() & 0x7f7f7f);
        BufferedImage small = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(img, 0, 0, 160, 90, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] jpeg(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(new java.awt.Color(~rgb & 0xffffff));
        g.fillRect(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private void writePhoto(File f) {
        write(f, jpeg(640, 360, f.getName().hashCode() & 0x7f7f7f));
    }

    /** An MP4 with one video track of one 64-byte sample per second, sized by setting 2002. */
    private void writeClip(File f, int seconds) {
        int[] wh = SIZES[settings.get(2002)];
        int n = seconds, sample = 64, scale = 1000, dur = seconds * scale;
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] ftyp = box("ftyp", ascii("isom"), ints(512), ascii("isomiso2mp41"));
        byte[] moov = null;
        for (int pass = 0; pass < 2; pass++) {
            int offset = ftyp.length + (moov == null ? 0 : moov.length) + 8;
            moov = box("moov",
                    box("mvhd", ints(0, 0, 0, scale, dur, 0x10000), shorts(0x100, 0), ints(0, 0), ints(matrix), new byte[24], ints(2)),
                    box("trak",
                            box("tkhd", ints(7, 0, 0, 1, 0, dur, 0, 0), shorts(0, 0, 0, 0), ints(matrix), ints(wh[0] << 16, wh[1] << 16)),
                            box("mdia",
                                    box("mdhd", ints(0, 0, 0, scale, dur), shorts(0x55c4, 0)),
                                    box("hdlr", ints(0, 0), ascii("vide"), new byte[13]),
                                    box("minf",
                                            box("vmhd", ints(1), new byte[8]),
                                            box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                                            box("stbl",
                                                    box("stsd", ints(0, 1), box("mp4v", new byte[6], shorts(1), new byte[16],
                                                            shorts(wh[0], wh[1]), ints(0x480000, 0x480000, 0), shorts(1), new byte[32], shorts(0x18, 0xffff))),
                                                    box("stts", ints(0, 1, n, scale)),
                                                    box("stsc", ints(0, 1, 1, n, 1)),
                                                    box("stsz", ints(0, sample, n)),
                                                    box("stco", ints(0, 1, offset)))))));
        }
        byte[] data = new byte[n * sample];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i / sample);
        write(f, concat(ftyp, moov, box("mdat", data)));
    }

    /** {width, height, seconds} from an MP4's tkhd and mvhd; null for anything else. */
    private static int[] mp4Info(File f) {
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            int[] info = new int[3];
            return walk(ByteBuffer.wrap(b), info) ? info : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static boolean walk(ByteBuffer b, int[] info) {
        boolean found = false;
        while (b.remaining() >= 8) {
            int start = b.position(), size = b.getInt();
            String type = new String(new byte[]{b.get(), b.get(), b.get(), b.get()}, StandardCharsets.US_ASCII);
            if (size < 8 || start + size > b.limit()) return found;
            ByteBuffer body = (ByteBuffer) ((ByteBuffer) b.duplicate().position(start + 8)).limit(start + size);
            int v = body.get(start + 8) == 1 ? 12 : 0;
            if (type.equals("moov") || type.equals("trak")) found |= walk(body.slice(), info);
            else if (type.equals("mvhd")) {
                long scale = body.getInt(start + (v == 0 ? 20 : 28)), d = v == 0 ? body.getInt(start + 24) : body.getLong(start + 32);
                info[2] = (int) (d / Math.max(1, scale));
                found = true;
            } else if (type.equals("tkhd") && body.getInt(start + 84 + v) != 0) {
                info[0] = body.getInt(start + 84 + v) >>> 16;
                info[1] = body.getInt(start + 88 + v) >>> 16;
            }
            b.position(start + size);
        }
        return found;
    }

    private static byte[] box(String type, byte[]... parts) {
        return concat(ints(8 + concat(parts).length), ascii(type), concat(parts));
    }

    private static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length);
        for (int i : v) b.putInt(i);
        return b.array();
    }

    private static byte[] shorts(int... v) {
        ByteBuffer b = ByteBuffer.allocate(2 * v.length);
        for (int i : v) b.putShort((short) i);
        return b.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static void write(File f, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
