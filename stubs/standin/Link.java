package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import bluetooth.MusicPlayer;

/**
 * The Bluetooth side of a stand-in, for tests only: a bonded device with a name behind
 * Robolectric's Bluetooth shadows whose socket output it takes over, so that it receives every
 * frame exactly as the app wrote it and hands each to the stand-in's handler on a thread of its own.
 */
final class Link {
    /** Frames either way on every link; StandInUnit.settle waits for it to stand still. */
    static final AtomicLong traffic = new AtomicLong();
    final BluetoothDevice device;
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private final LinkedBlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
    private final PipedOutputStream toApp;
    private final Thread worker;

    Link(String address, String name, String threadName, Consumer<byte[]> handler) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        try {
            // The shadow hands every device the same socket: this is the one the app connects.
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(MusicPlayer.SPP_UUID);
            ShadowBluetoothSocket shadow = shadowOf(socket);
            toApp = shadow.getInputStreamFeeder();
            shadow.setOutputStream(new PipedOutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    byte[] frame = Arrays.copyOfRange(b, off, off + len);
                    received.add(frame);
                    inbox.add(frame);
                    traffic.incrementAndGet();
                }

                @Override
                public void flush() {
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        worker = new Thread(() -> {
            try {
                while (true) {
                    handler.accept(inbox.take());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, threadName);
        worker.setDaemon(true);
        worker.start();
    }

    /** Every frame the app wrote, in order, each exactly as written. */
    List<byte[]> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Sends one frame: FF AA N tag payload. */
    void report(String tag, int... payload) {
        byte[] out = new byte[5 + payload.length];
        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xAA;
        out[2] = (byte) (2 + payload.length);
        out[3] = (byte) tag.charAt(0);
        out[4] = (byte) tag.charAt(1);
        for (int i = 0; i < payload.length; i++) {
            out[5 + i] = (byte) payload[i];
        }
        sendRaw(out);
    }

    /** Writes bytes to the app as they are. */
    void sendRaw(byte[] bytes) {
        try {
            toApp.write(bytes);
            toApp.flush();
            traffic.incrementAndGet();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the thread; the app then reads the end of the link. */
    void close() {
        worker.interrupt();
        try {
            toApp.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
