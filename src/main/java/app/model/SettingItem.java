package app.model;

import com.garvevel.cckit.CCKit;

import java.util.ArrayList;

/**
 * One camera setting in CCKit's setting store: its command number, name, options and current
 * value (-1 until the camera has told it).
 */
public class SettingItem {

    private final int id;
    private final String name;
    private ArrayList<VideoSize> items;
    private int value = -1;

    public SettingItem(int id, String name, ArrayList<VideoSize> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<VideoSize> getItems() {
        return items;
    }

    public ArrayList<VideoSize> getSizes() {
        return items;
    }

    public void setItems(ArrayList<VideoSize> items) {
        this.items = items;
    }

    public int getValue() {
        return value;
    }

    public int getCurrentValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * The label (else the key) of the option whose id is the current value; "" when none is.
     */
    public String getDisplayText() {
        if (items != null) {
            for (VideoSize size : items) {
                if (size.getId() == value) {
                    return size.getLabel() != null ? size.getLabel() : size.getName();
                }
            }
        }
        return "";
    }

    /**
     * Puts this item into CCKit's setting store.
     */
    public void save() {
        CCKit.getInstance().getSettingStore().updateSettingItem(this);
    }
}
