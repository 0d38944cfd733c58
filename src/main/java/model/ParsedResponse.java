package model;

import app.dvr.ResponseParser;

/**
 * One camera reply: its first Cmd and Status, its Value (or, without one, its String), and the
 * other elements read from the reply text on demand.
 */
public class ParsedResponse {

    public String cmd;
    public String status;
    public String value;
    /** The reply as it came, for the members that read more of it. */
    public String xml;

    public String getStatus() {
        return status;
    }

    public String getValue() {
        return value;
    }

    public String getVersion() {
        return value;
    }

    public String getSerialNumber() {
        return ResponseParser.text(xml, "SN");
    }

    public String getMacAddress() {
        return ResponseParser.text(xml, "MAC");
    }

    /** The camera path ("A:\..."), e.g. of a file just locked or unlocked. */
    public String getFilePath() {
        return ResponseParser.text(xml, "FPATH");
    }

    public String ssid() {
        return ResponseParser.text(xml, "SSID");
    }

    public String password() {
        return ResponseParser.text(xml, "PASSPHRASE");
    }

    // The file lists that ResponseParser.parseMediaList fills

    public java.util.ArrayList<MediaItem> videoList, photoList;

    public java.util.ArrayList<MediaItem> videos() {
        return videoList;
    }

    public java.util.ArrayList<MediaItem> photos() {
        return photoList;
    }
}
