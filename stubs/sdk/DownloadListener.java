package sdk;

/**
 * Stands in for the P2P library's file-download listener: a DeviceSession that downloads a file
 * over a channel hands its bytes here in chunks, the last one with isLast set.
 */
public interface DownloadListener {
    void onDownloadProgress(int bytesReceived);

    void onDataReceived(byte[] buffer, int length, boolean target, boolean isLast, long total);
}
