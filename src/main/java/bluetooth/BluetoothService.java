package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/**
 * The app's Bluetooth side: the adapter, the unit to connect to and its link (MusicPlayer), and
 * the listeners told of the link's state on the main thread.
 */
public class BluetoothService {
    private static BluetoothService instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectStateListener> listeners = new ArrayList<>();
    private MusicPlayer current;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new BluetoothService();
        }
    }

    public static synchronized BluetoothService getInstance() {
        return instance;
    }

    /** Null when the device has no Bluetooth. */
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Connects to the unit with this address (the "mac" MainActivity passes on). */
    public void setTargetAddress(String mac) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(mac)) {
            connect(adapter.getRemoteDevice(mac));
        }
    }

    /** The unit whose link is up, or null. */
    public synchronized MusicPlayer getConnectedDevice() {
        return current != null && current.getState() == MusicPlayer.STATE_CONNECTED ? current : null;
    }

    /**
     * Connects to the unit on a background thread, dropping the link held before. Listeners hear
     * state 3 on success and 4 on failure.
     */
    public void connect(BluetoothDevice device) {
        MusicPlayer player;
        MusicPlayer old;
        synchronized (this) {
            old = current;
            player = new MusicPlayer(this, device);
            current = player;
        }
        if (old != null) {
            old.disconnect();
            notifyRemoved(old);
        }
        mainHandler.post(() -> {
            for (ConnectStateListener l : new ArrayList<>(listeners)) {
                l.onDeviceAdded(player);
            }
        });
        Thread t = new Thread(() -> {
            BluetoothAdapter adapter = getAdapter();
            try {
                if (adapter != null) {
                    adapter.cancelDiscovery();
                }
            } catch (SecurityException e) {
                Logger.warn("cancelDiscovery: " + e);
            }
            player.connect();
            notifyState(player, player.getState());
        }, "unit-connect");
        t.setDaemon(true);
        t.start();
    }

    public void addConnectListener(ConnectStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeConnectListener(ConnectStateListener listener) {
        listeners.remove(listener);
    }

    void notifyState(MusicPlayer player, int state) {
        mainHandler.post(() -> {
            for (ConnectStateListener l : new ArrayList<>(listeners)) {
                l.onConnectStateChange(player, state);
            }
        });
    }

    void remove(MusicPlayer player) {
        synchronized (this) {
            if (current != player) {
                return;
            }
            current = null;
        }
        notifyRemoved(player);
    }

    private void notifyRemoved(MusicPlayer player) {
        mainHandler.post(() -> {
            for (ConnectStateListener l : new ArrayList<>(listeners)) {
                l.onDeviceRemoved(player);
            }
        });
    }
}
