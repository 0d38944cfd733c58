package app.dvr;

import java.util.ArrayList;
import java.util.List;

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
}
