package bluetooth;

/**
 * Told by BluetoothService, on the main thread, of units added and removed and of each link's
 * state: 0 not connected, 3 connected, 4 connect failed, 5 connection lost.
 */
public interface ConnectStateListener {
    void onDeviceAdded(MusicPlayer device);

    void onDeviceRemoved(MusicPlayer device);

    void onConnectStateChange(MusicPlayer device, int state);
}
