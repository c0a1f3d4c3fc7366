package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import logging.Logger;

/**
 * One unit over classic Bluetooth RFCOMM (serial port profile). Once connected, a reader thread
 * posts every chunk it reads to the handler as what 100 with obj = a byte[] of exactly the bytes
 * read. Message 4 carries the name (Bundle key "device_name"), message 5 a notice (key "toast").
 */
public class MusicPlayer {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_LOST = 5;

    public static final int MESSAGE_READ = 100;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    private final BluetoothService service;
    private final BluetoothDevice device;
    private volatile int state = STATE_NONE;
    private volatile Handler handler;
    private String deviceName = "";
    private BluetoothSocket socket;
    private OutputStream out;
    private Thread reader;

    MusicPlayer(BluetoothService service, BluetoothDevice device) {
        this.service = service;
        this.device = device;
    }

    /** The name reported by requestName, or "" while it is not known. */
    public String getDeviceName() {
        return deviceName;
    }

    public int getState() {
        return state;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** Reads the unit's name and posts it as message 4. */
    public void requestName() {
        String name;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            name = null;
        }
        deviceName = name == null ? "" : name;
        Handler h = handler;
        if (h != null) {
            Message msg = h.obtainMessage(MESSAGE_DEVICE_NAME);
            Bundle bundle = new Bundle();
            bundle.putString("device_name", deviceName);
            msg.setData(bundle);
            h.sendMessage(msg);
        }
    }

    /** Opens the RFCOMM socket; blocks, so BluetoothService runs it on its own thread. */
    void connect() {
        try {
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            synchronized (this) {
                socket = s;
                out = s.getOutputStream();
                state = STATE_CONNECTED;
            }
            InputStream in = s.getInputStream();
            reader = new Thread(() -> read(s, in), "unit-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException | SecurityException e) {
            Logger.warn("connect failed: " + e);
            state = STATE_FAILED;
        }
    }

    private void read(BluetoothSocket s, InputStream in) {
        byte[] buffer = new byte[1024];
        while (true) {
            int n;
            try {
                n = in.read(buffer);
            } catch (IOException e) {
                n = -1;
            }
            if (n < 0) {
                break;
            }
            Handler h = handler;
            if (n > 0 && h != null) {
                h.obtainMessage(MESSAGE_READ, n, 0, Arrays.copyOf(buffer, n)).sendToTarget();
            }
        }
        // The link ended without disconnect() being called: the connection is lost.
        boolean lost;
        synchronized (this) {
            lost = socket == s && state == STATE_CONNECTED;
            if (lost) {
                state = STATE_LOST;
            }
        }
        if (lost) {
            service.notifyState(this, STATE_LOST);
        }
    }

    /** Writes the frame as one write; false when there is no link or the write failed. */
    public boolean write(byte[] frame) {
        OutputStream o;
        synchronized (this) {
            o = state == STATE_CONNECTED ? out : null;
        }
        if (o == null) {
            return false;
        }
        try {
            synchronized (o) {
                o.write(frame);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            Logger.warn("write failed: " + e);
            Handler h = handler;
            if (h != null) {
                Message msg = h.obtainMessage(MESSAGE_TOAST);
                Bundle bundle = new Bundle();
                bundle.putString("toast", "Unable to send to the unit");
                msg.setData(bundle);
                h.sendMessage(msg);
            }
            return false;
        }
    }

    /** Closes the link without reporting a lost connection. */
    public void disconnect() {
        BluetoothSocket s;
        synchronized (this) {
            s = socket;
            socket = null;
            out = null;
            state = STATE_NONE;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Logger.warn("close failed: " + e);
            }
        }
    }

    /** Closes the link and lets go of this unit: the service no longer holds it. */
    public void release() {
        // The remote screen has taken this link over; it releases it itself when it closes.
        if (remote.RemoteManager.getInstance().isRemoteMode()) return;
        disconnect();
        handler = null;
        service.remove(this);
    }

    @Override
    public String toString() {
        return "MusicPlayer{" + device.getAddress() + " '" + deviceName + "' state " + state + "}";
    }
}
