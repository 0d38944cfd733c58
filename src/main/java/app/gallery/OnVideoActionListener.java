package app.gallery;

/**
 * Hears a tap on a camera video row and on its lock icon, by adapter position.
 */
public interface OnVideoActionListener {
    void onItemClick(int position);

    void onLockClick(int position);
}
