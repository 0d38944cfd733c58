/*
 * Builds HTTP query requests for the dashcam's command interface and hands them to the CCKit
 * request queue. Every method targets the same fixed camera address, adds custom=1 and a numeric
 * cmd, and may add one more parameter: par for integers (booleans become 1 or 0) or str for text.
 * Each request is set to ONLY_REQUEST_NETWORK and queued with the caller's port value and
 * listener. The class keeps no state, no method returns a value, and the camera's reply reaches
 * the caller only through the listener.
 */
package app.dvr;

import com.garvevel.cckit.CCKit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import http.RequestMethod;
import http.CacheMode;
import http.OnResponseListener;
import http.Request;

/**
 * Declared abstract with only static members, so callers use it through the class and never create
 * instances.
 */
public abstract class CameraCommands {

    /**
     * Sends cmd with a text argument in str. sendStringCommandWithCode, setStringParam and
     * lockFile build the same query and differ only in parameter order or an extra log line.
     */
    public static void sendStringCommand(int port, int cmd, String str, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("str", str);
        // The network-only cache mode is set before queuing, as in every method here, so the
        // listener is not answered from a stored earlier reply.
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        // port is passed through to addRequest unchanged, and the outcome comes back only through
        // listener.
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * Maps the boolean to par as true to 1 and false to 0. setBoolParam and setBoolParamAlt build
     * the same query.
     */
    public static void sendBoolCommand(int port, int cmd, boolean value, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", (value ? 1 : 0));
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * Asks for a page of recordings with cmd 8021, packing four dash-separated fields into str:
     * the constant 0, end in whole seconds, pageIndex, and the constant 2. For end = 90500 ms and
     * pageIndex 3, endSec is 90 and str becomes 0-90-3-2.
     */
    public static void requestVideoRange(long begin, long end, int pageIndex, int port, OnResponseListener listener) {
        // Integer division drops the milliseconds, so 90000 and 90999 both give 90.
        long endSec = end / 1000;
        StringBuilder strBegin = new StringBuilder();
        strBegin.append(0);
        strBegin.append("-");

        strBegin.append(endSec);
        strBegin.append("-");
        strBegin.append(pageIndex);
        strBegin.append("-");
        strBegin.append(2);

        String str = strBegin.toString();
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", 8021).add("str", str);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    public static void sendStringCommandWithCode(int port, String str, int cmd, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("str", str);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * Sends the same cmd 8021 query as requestVideoRange, with two differences: the first field is
     * begin appended exactly as passed, and the last field is 1. For begin 10, end 90500 and page
     * 3, str becomes 10-90-3-1.
     */
    public static void getVideos(long begin, long end, int pageIndex, int port, OnResponseListener listener) {
        Logger.info("getVideos getNum:" + pageIndex);
        long endSec = end / 1000;
        StringBuilder strBegin = new StringBuilder();
        strBegin.append(begin);
        strBegin.append("-");

        strBegin.append(endSec);
        strBegin.append("-");
        strBegin.append(pageIndex);
        strBegin.append("-");
        strBegin.append(1);

        String str = strBegin.toString();
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", 8021).add("str", str);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * This is the only method that names GET explicitly. It queries cmd 3035 with no parameter.
     */
    public static void getCameraInfo(int port, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequestWithMethod("http://192.168.1.254/?", RequestMethod.GET);
        // Timeouts are given in milliseconds: 20 s to connect and 10 s to read. Apart from
        // getFileListAll and sendCommandWithTimeout, the other methods leave the library defaults
        // in place.
        request.setConnectTimeout(20 * 1000).setReadTimeout(10 * 1000);
        request.add("custom", "1").add("cmd", 3035);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * Sends the literal str=all under the caller's cmd. The read timeout of 15 s is longer than
     * the 10 s used by getCameraInfo.
     */
    public static void getFileListAll(int port, int cmd, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.setConnectTimeout(20 * 1000).setReadTimeout(15 * 1000);
        request.add("custom", "1").add("cmd", cmd).add("str", "all");
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * Logs the path, then sends it as str under cmd. Apart from the log line, the request is
     * identical to sendStringCommand.
     */
    public static void lockFile(int port, String fPath, int cmd, OnResponseListener listener) {
        Logger.info("lock fPath:" + fPath);
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("str", fPath);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * Sends cmd with no parameter. sendSimpleCommand and sendPlainCommand build the same request,
     * and takePicture delegates here.
     */
    public static void sendCommand(int port, int cmd, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * timeOut is in seconds and changes only the connect timeout; 5 becomes 5000 ms. The product
     * is int arithmetic, so values above 2147483 overflow.
     */
    public static void sendCommandWithTimeout(int port, int cmd, int timeOut, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.setConnectTimeout(timeOut * 1000);
        request.add("custom", "1").add("cmd", cmd);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * Same request as sendCommand.
     */
    public static void sendSimpleCommand(int port, int cmd, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * Sends an integer par under cmd. setIntParam, setIntParamAlt and setIntParamOther produce
     * exactly this query.
     */
    public static void sendIntParamCommand(int port, int cmd, int par, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", par);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    public static void setStringParam(int port, int cmd, String par, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("str", par);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    public static void setIntParam(int port, int cmd, int par, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", par);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    public static void setBoolParam(int port, int cmd, boolean par, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", par ? 1 : 0);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    public static void setIntParamAlt(int port, int cmd, int par, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", par);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    public static void setBoolParamAlt(int port, int cmd, boolean par, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", par ? 1 : 0);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    public static void setIntParamOther(int port, int cmd, int par, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", par);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    public static void sendPlainCommand(int port, int cmd, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * Sends the current date formatted as yyyy-MM-dd in str. Locale.US keeps the digits ASCII
     * whatever the device language is, which a fixed-format device field needs.
     */
    public static void setDate(int port, int cmd, OnResponseListener listener) {
        Calendar settingDate = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String date = dateFormat.format(settingDate.getTime());
        Logger.info("settingDate date:" + date);
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("str", date);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * Works like setDate but sends the current time as 24-hour HH:mm:ss, again formatted with
     * Locale.US.
     */
    public static void setTime(int port, int cmd, OnResponseListener listener) {
        Calendar settingDate = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        String time = dateFormat.format(settingDate.getTime());
        Logger.info("settingDate time:" + time);
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("str", time);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * par is fixed here: enableOption sends 1 and disableOption sends 0, the same queries
     * setBoolParam produces for true and false.
     */
    public static void enableOption(int port, int cmd, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", 1);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    public static void disableOption(int port, int cmd, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", 0);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * Sends cmd 2017 with no parameter, the same form sendCommand would produce for that code.
     */
    public static void requestStatus(int port, OnResponseListener listener) {
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", 2017);
        request.setCacheMode(CacheMode.ONLY_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(port, request, listener);
    }

    /**
     * Asks the camera to take a photo (cmd 1001).
     */
    public static void takePicture(int port, OnResponseListener listener) {
        // Delegating gives the photo request the same defaults as any parameterless command.
        sendCommand(port, 1001, listener);
    }
}
