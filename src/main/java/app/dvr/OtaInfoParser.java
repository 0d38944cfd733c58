package app.dvr;

import com.garvevel.model.OTAItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the firmware server's OTA info, a JSON object whose keys are OTAItem's field names
 * ("fwVersion", "fwUrl", "extraA" for the loader URL, ...).
 */
public abstract class OtaInfoParser {

    /**
     * The item, or null when the text is no such object.
     */
    public static OTAItem parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            OTAItem item = new OTAItem();
            item.setAppVersion(o.optString("appVersion", null));
            item.setDesc(o.optString("desc", null));
            item.setSum(o.optString("sum", null));
            item.setFwUrl(o.optString("fwUrl", null));
            item.setFwVersion(o.optString("fwVersion", null));
            item.setTime(o.optString("time", null));
            item.setFileSize(o.optString("fileSize", null));
            item.setExtraA(o.optString("extraA", null));
            return item;
        } catch (JSONException e) {
            return null;
        }
    }
}
