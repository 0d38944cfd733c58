package app.gallery;

/**
 * Hears a tap on a list row, by its adapter position.
 */
public interface OnItemClickListener {
    void onItemClick(int position);
}
