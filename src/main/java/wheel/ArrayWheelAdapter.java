package wheel;

import android.content.Context;

/**
 * The entries a WheelView shows, from an array of strings.
 */
public class ArrayWheelAdapter {

    public final Context context;
    private final String[] items;

    public ArrayWheelAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    public String getItemText(int index) {
        return index >= 0 && index < getItemsCount() ? items[index] : null;
    }
}
