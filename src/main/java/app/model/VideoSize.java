package app.model;

/**
 * One option of a camera setting: the number the camera takes for it (par), the camera's key for
 * it (such as "1080P", "3MIN", "OFF") and the text shown for it, when one was set.
 */
public class VideoSize {

    private final int id;
    private final String name;
    private String label;

    public VideoSize(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
