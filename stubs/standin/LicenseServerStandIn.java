package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stands in for the licence registry that LicenseChecker/LicenseFetchTask ask for a camera's
 * licence ("Authorization: Basic base64(sn:mac)", GET base + app suffix + version). It always
 * refuses: a request without Basic credentials gets 401, every other one a licence document that
 * says not validated and no permission (licenseType, validationStatus "0", realStatus "0",
 * deadline now, permissionStatus false). No licence is ever granted. {@link #baseUrl()} is the
 * value for the setting "license.url".
 */
public class LicenseServerStandIn {
    private HttpServer http;

    public LicenseServerStandIn start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/lav/";
    }

    private void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean credentials = auth != null && auth.startsWith("Basic ");
        String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
        byte[] body = ("{\"licenseType\":\"none\",\"validationStatus\":\"0\",\"realStatus\":\"0\",\"deadline\":\"" + now
                + "\",\"permissionStatus\":false}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(credentials ? 200 : 401, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
