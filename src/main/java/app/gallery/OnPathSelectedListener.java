/*
 * Callback handing one selected path string to its implementer.
 */
package app.gallery;

public interface OnPathSelectedListener {
    void onPathSelected(String path);
}
