package app.dvr;

import com.garvevel.cckit.CCKit;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model.SettingItem;
import app.model.VideoSize;
import model.MediaItem;
import model.ParsedResponse;

/**
 * Reads the camera's XML replies ({@code <Function><Cmd>..</Cmd><Status>..</Status>
 * <Value>..</Value> or <String>..</String> ...</Function>}, file lists as {@code <LIST><ALLFile>
 * <File>..</File></ALLFile>..</LIST>}). text and elements serve the parsers of longer replies.
 */
public abstract class ResponseParser {

    /**
     * The first Cmd, Status and Value (else String) of the reply; null only for no reply.
     */
    public static ParsedResponse parse(String xml) {
        if (xml == null) {
            return null;
        }
        ParsedResponse response = new ParsedResponse();
        response.xml = xml;
        response.cmd = text(xml, "Cmd");
        response.status = text(xml, "Status");
        response.value = text(xml, "Value");
        if (response.value == null) {
            response.value = text(xml, "String");
        }
        return response;
    }

    public static ParsedResponse parseResponse(String xml) {
        return parse(xml);
    }

    /**
     * The trimmed text of the first {@code <tag>} element, null when there is none.
     */
    public static String text(String xml, String tag) {
        List<String> found = elements(xml, tag);
        return found.isEmpty() ? null : found.get(0).trim();
    }

    /**
     * The content of each {@code <tag>} element, in order.
     */
    public static List<String> elements(String xml, String tag) {
        List<String> found = new ArrayList<>();
        String open = "<" + tag + ">";
        String close = "</" + tag + ">";
        int start = xml == null ? -1 : xml.indexOf(open);
        while (start >= 0) {
            int end = xml.indexOf(close, start + open.length());
            if (end < 0) {
                break;
            }
            found.add(xml.substring(start + open.length(), end));
            start = xml.indexOf(open, end + close.length());
        }
        return found;
    }

    // The replies that fill CCKit's setting store

    /**
     * 3014: after the reply's own, each Cmd/Status pair is a setting's current value.
     */
    public static void parseSettingItems(String xml) {
        List<String> cmds = elements(xml, "Cmd");
        List<String> values = elements(xml, "Status");
        for (int i = 1; i < cmds.size() && i < values.size(); i++) {
            int id = Integer.parseInt(cmds.get(i).trim());
            SettingItem item = CCKit.getInstance().getSettings(id);
            if (item == null) {
                CCKit.getInstance().updateSettingItem(item = new SettingItem(id, null, null));
            }
            item.setValue(Integer.parseInt(values.get(i).trim()));
        }
    }

    /**
     * 3030: the movie sizes, each Item's Index and Name.
     */
    public static ArrayList<VideoSize> parseVideoSizes(String xml) {
        ArrayList<VideoSize> sizes = new ArrayList<>();
        for (String item : elements(xml, "Item")) {
            sizes.add(new VideoSize(Integer.parseInt(text(item, "Index")), text(item, "Name")));
        }
        return sizes;
    }

    /**
     * 3031: each Item is a setting (Cmd, Name) with its options (Option: Index and Id).
     */
    public static void parseSaveResult(String xml) {
        for (String item : elements(xml, "Item")) {
            ArrayList<VideoSize> options = new ArrayList<>();
            for (String option : elements(item, "Option")) {
                options.add(new VideoSize(Integer.parseInt(text(option, "Index")), text(option, "Id")));
            }
            CCKit.getInstance().updateSettingItem(new SettingItem(Integer.parseInt(text(item, "Cmd")), text(item, "Name"), options));
        }
    }

    // The file lists (8021, 8013)

    /**
     * Each File of a list as a MediaItem, JPG files in photos(), the others in videos(): path and
     * filePath are its camera path (A:\...) as the list gives it, date and time from TIME,
     * size as text and in MB. A list without files (the camera has no more) gives each list one
     * item of type -1.
     */
    public static ParsedResponse parseMediaList(String xml) {
        ParsedResponse response = parse(xml);
        if (response == null) {
            return null;
        }
        response.videoList = new ArrayList<>();
        response.photoList = new ArrayList<>();
        for (String file : elements(xml, "File")) {
            MediaItem item = new MediaItem();
            item.name = text(file, "NAME");
            item.filePath = text(file, "FPATH");
            item.path = item.filePath;
            String time = text(file, "TIME");
            item.date = time.substring(0, 10);
            item.time = time.substring(11);
            item.duration = text(file, "DURATION") == null ? "" : text(file, "DURATION");
            item.sizeMb = Long.parseLong(text(file, "SIZE")) / 1024f / 1024f;
            item.size = new DecimalFormat("0.00").format(item.sizeMb) + " MB";
            (item.name.toUpperCase(Locale.US).matches(".*\\.JPE?G") ? response.photoList : response.videoList).add(item);
        }
        if (response.videoList.isEmpty() && response.photoList.isEmpty()) {
            response.videoList.add(new MediaItem());
            response.photoList.add(new MediaItem());
            response.videoList.get(0).type = response.photoList.get(0).type = -1;
        }
        return response;
    }
}
