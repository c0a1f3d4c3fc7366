package media;

/**
 * The volume overlay's side of ModeActivity: source data (cmdId 5) and the show/hide requests.
 * ModeActivity calls onSourceReset, onNavigationReady and onSourceData, which are the overlay's
 * onVolumeHide, onVolumeShow and onDataReceived.
 */
public interface DeviceDataListener {
    void onDataReceived(byte[] data, int cmdId);

    void onVolumeShow();

    void onVolumeHide();

    default void onSourceData(byte[] data, int cmdId) {
        onDataReceived(data, cmdId);
    }

    default void onNavigationReady() {
        onVolumeShow();
    }

    default void onSourceReset() {
        onVolumeHide();
    }
}
