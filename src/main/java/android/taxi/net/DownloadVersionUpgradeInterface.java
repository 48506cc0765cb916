package android.taxi.net;

/**
 * Callback to report download progress and message.
 */
public interface DownloadVersionUpgradeInterface {
    void onDownloadStart();                 // Called when download started.
    void onDownloadProgressUpdate(int percent);
    void onDownloadFail();
    void onDownloadComplete(String path, int version);
}
