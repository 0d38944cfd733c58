package device;

/** Told when a snapshot file has been written. */
public interface MediaScanListener {
    void onSnapshotSaved(String path);
}
