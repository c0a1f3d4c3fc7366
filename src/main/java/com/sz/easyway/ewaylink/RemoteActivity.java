/*
 * Receives raw byte chunks from the connected MusicPlayer on the main thread, reassembles them
 * into frames with a small state machine kept in fields, and passes each complete frame to
 * RemoteControlView.onFrame. Without a connected device no handler is set and nothing arrives.
 */
package com.sz.easyway.ewaylink;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixvotix.treo.CommandSender;
import com.sz.easyway.ewaylink.view.RemoteControlView;

import bluetooth.BluetoothService;
import bluetooth.MusicPlayer;
import remote.RemoteManager;

/**
 * Remote-control screen for units that answer the handshake with a remote-unit name. It takes
 * over the link the home screen opened, asks the unit for its state and shows the unit's
 * frames (0xFF 0xAA N, then N bytes) on the RemoteControlView.
 */
public class RemoteActivity extends Activity {

    private RemoteControlView remoteView;
    private MusicPlayer device;
    /**
     * 0 waits for 0xFF, 1 expects 0xAA, 2 reads the length, 3 collects payload; kept across
     * messages so a frame split over several reads is still completed.
     */
    private int parseState;
    private byte[] frame;
    private int framePos;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MusicPlayer.MESSAGE_READ && msg.obj instanceof byte[]) {
                parse((byte[]) msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteView = new RemoteControlView(this);
        device = BluetoothService.getInstance().getConnectedDevice();
        if (device != null) {
            device.setHandler(handler);
            CommandSender.setActiveDevice(device);
            CommandSender.sendNow(CommandSender.defaultCommand);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued reads so parse never runs after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        // Only a real finish, not a configuration restart, leaves remote mode and releases the
        // device.
        if (isFinishing() && device != null) {
            RemoteManager.getInstance().setRemoteMode(false);
            device.release();
        }
    }

    private void parse(byte[] data) {
        for (byte b : data) {
            switch (parseState) {
                case 0:
                    if (b == (byte) 0xFF) {
                        parseState = 1;
                    }
                    break;
                case 1:
                    // Any byte other than 0xAA after 0xFF sends the parser back to waiting for
                    // 0xFF.
                    parseState = b == (byte) 0xAA ? 2 : 0;
                    break;
                case 2:
                    // The length byte stays at index 0, so FF AA 02 x y yields {2, x, y}; a length
                    // of 0 yields no frame at all.
                    frame = new byte[(b & 0xFF) + 1];
                    frame[0] = b;
                    framePos = 1;
                    parseState = b == 0 ? 0 : 3;
                    break;
                default:
                    frame[framePos++] = b;
                    if (framePos == frame.length) {
                        parseState = 0;
                        remoteView.onFrame(frame);
                    }
                    break;
            }
        }
    }
}
