package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stands in for the firmware (OTA) server that UpgradeActivity asks (base URL: the setting
 * "ota.url", {@link #baseUrl()}). It serves from a folder: for an info path such as /brand_a/hs3
 * whose folder holds a file "version", the OTA info document, a JSON object with OTAItem's field
 * names: fwVersion (that file's text), fwUrl (the folder's firmware file, any file other than
 * "version" and LD*), extraA (the loader LD*.bin, "" when there is none), fileSize, sum (MD5 hex),
 * time, desc, appVersion; and any file under the folder itself. {@link #publish} puts a generated
 * firmware (its first line is the version, which the camera stand-in takes on when flashed) and
 * loader there.
 */
public class FirmwareServerStandIn {
    private final File folder;
    private HttpServer http;

    public FirmwareServerStandIn(File folder) {
        this.folder = folder;
    }

    public FirmwareServerStandIn start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Writes infoPath/version, infoPath/FW96655A.bin (size bytes) and, if asked, LD96655A.bin. */
    public void publish(String infoPath, String version, int size, boolean loader) throws IOException {
        File dir = new File(folder, infoPath);
        dir.mkdirs();
        Files.write(new File(dir, "version").toPath(), version.getBytes(StandardCharsets.UTF_8));
        byte[] fw = new byte[size];
        byte[] head = (version + "\n").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < size; i++) fw[i] = i < head.length ? head[i] : (byte) i;
        Files.write(new File(dir, "FW96655A.bin").toPath(), fw);
        if (loader) Files.write(new File(dir, "LD96655A.bin").toPath(), ("loader " + version + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            File f = new File(folder, path);
            if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath())) f = new File(folder, "-");
            byte[] body = null;
            String type = "application/octet-stream";
            if (f.isFile()) {
                body = Files.readAllBytes(f.toPath());
            } else if (new File(f, "version").isFile()) {
                body = info(f, path).getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private String info(File dir, String path) throws IOException {
        String version = new String(Files.readAllBytes(new File(dir, "version").toPath()), StandardCharsets.UTF_8).trim();
        File fw = null, loader = null;
        File[] files = dir.listFiles(File::isFile);
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().startsWith("LD")) loader = f;
            else if (!f.getName().equals("version")) fw = f;
        }
        String url = baseUrl() + path + "/";
        return "{\"fwVersion\":\"" + version + "\",\"fwUrl\":\"" + (fw == null ? "" : url + fw.getName())
                + "\",\"extraA\":\"" + (loader == null ? "" : url + loader.getName())
                + "\",\"fileSize\":\"" + (fw == null ? 0 : fw.length()) + "\",\"sum\":\"" + (fw == null ? "" : md5(fw))
                + "\",\"time\":\"" + (fw == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fw.lastModified())))
                + "\",\"desc\":\"Firmware " + version + "\",\"appVersion\":\"\"}";
    }

    private static String md5(File f) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
