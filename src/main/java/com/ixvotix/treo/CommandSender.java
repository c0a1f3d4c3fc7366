package com.ixvotix.treo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import bluetooth.MusicPlayer;
import device.DeviceManager;
import logging.Logger;
import protocol.KeyCode;
import util.HexUtil;

/**
 * The app's command channel to the unit, all static. Frames go to the active unit (MusicPlayer)
 * on two paths: queued (send and its names; written in order by the queue thread that
 * initialize starts and release stops, each frame as it was when handed over) and immediate
 * (sendNow and its names, written at once while a control is dragged). Frames from the unit are
 * recorded into the model by recordPacket. It also holds the shared frame templates, the
 * per-source latches, the screens' setup hooks and the byte helpers.
 */
public class CommandSender {

    // ==== frame templates ====
    // Every frame to the unit begins "ZF" (0x5A 0x46); [2] is the sub-command, arguments follow.
    // Sub-commands 1 (connect, RemoteCommand), 3 (position), 4 (reduced reset) and 10 (reset by
    // tab) are the ones the screens write in literal frames. A template whose [2] its callers
    // write themselves is told apart by its length instead: no other frame has that length
    // (3, 10, 11, 12, 13, 14, 16), so frames built elsewhere keep clear of those lengths.
    public static final byte SUB_DEFAULT = 0x20;
    public static final byte SUB_PTY = 0x21;
    public static final byte SUB_PRESET = 0x22;
    public static final byte SUB_BALANCE = 0x23;
    public static final byte SUB_DSP = 0x24;
    public static final byte SUB_BAND = 0x25;
    public static final byte SUB_RESET = 0x26;
    public static final byte SUB_MODE = 0x27;
    public static final byte SUB_EQ_MODE = 0x28;
    public static final byte SUB_FRONT = 0x2A;
    public static final byte SUB_REAR = 0x2B;
    public static final byte SUB_COLOR = 0x2C;
    public static final byte SUB_RDS = 0x2D;
    public static final byte SUB_FREQUENCY = 0x2E;
    public static final byte SUB_KEY = 0x2F;
    public static final byte SUB_TRACK_LIST = 0x30;

    /** Status request: the unit reports its state. */
    public static byte[] defaultCommand = frame(SUB_DEFAULT, 4);
    /** PTY: [3] category, [4] region, [5] index. */
    public static byte[] commandBuffer = frame(SUB_PTY, 6);
    /** EQ3 preset: [3] preset 0..5. */
    public static byte[] presetFrame = frame(SUB_PRESET, 4);
    /** Balance: EQ [3..14] four groups of three; FY5/AP3768/FY6 [3] balance+7, [4] fader+7. */
    public static byte[] balanceCommand = frame(SUB_BALANCE, 15);
    public static byte[] balanceFrame = balanceCommand;
    public static byte[] balanceFadeCmd = balanceCommand;
    /** DSP: [3..6] parameters, [7] on/off. */
    public static byte[] dspCommand = frame(SUB_DSP, 8);
    /** EQ band: [3] band, [4..5] frequency big-endian, [6] gain+12, [7] filter type, [8] Q. */
    public static byte[] bandCommand = frame(SUB_BAND, 9);
    public static byte[] resetCommand = frame(SUB_RESET, 4);
    /** EQ chip mode: [3] mode. */
    public static byte[] modeCommand = frame(SUB_MODE, 4);
    /** EQ mode of FY5/AP3768/FY6: [3] mode. */
    public static byte[] eqModeCommand = frame(SUB_EQ_MODE, 4);
    public static byte[] modeFrame = eqModeCommand;
    public static byte[] eqModeCmd = eqModeCommand;
    /** Front channel levels: [3..6] channels 0..3. */
    public static byte[] frontFrame = frame(SUB_FRONT, 7);
    public static byte[] frontLevelCmd = frontFrame;
    /** Rear channel levels: [3..6] channels 2..5. */
    public static byte[] rearFrame = frame(SUB_REAR, 7);
    public static byte[] rearLevelCmd = rearFrame;
    /** Light colour: [3] R, [4] G, [5] B. */
    public static byte[] colorCommand = frame(SUB_COLOR, 6);
    /** RDS: [3] TA, [4] AF, [5] PTY. */
    public static byte[] rdsPacket = frame(SUB_RDS, 6);
    /** Radio frequency: [3..4] big-endian. */
    public static byte[] frequencyPacket = frame(SUB_FREQUENCY, 5);
    /** Key: [3] key code, [4] value. */
    public static byte[] keyFrame = frame(SUB_KEY, 5);
    /** Track list request. */
    public static byte[] trackListCommand = frame(SUB_TRACK_LIST, 4);
    // Callers write [2]:
    /** Source switch: [2] source id. */
    public static byte[] switchFrame = frame(-1, 3);
    /** Switch: [2] which (3 loudness, 5 3D), [3] 0/1. */
    public static byte[] switchCommand = frame(-1, 10);
    public static byte[] loudFrame = switchCommand;
    public static byte[] loudCmd = switchCommand;
    /** EQ3 settings: [2] pad x, [3] pad y, [4] loudness, [5] cut-off or 238, [6..9] bands, [10] preset. */
    public static byte[] settingsFrame = frame(-1, 11);
    /** Lights: [2] 0 preset / 2 auto mode, [3] value. */
    public static byte[] lightCommand = frame(-1, 12);
    /** Volume channel: [2] 3 high / 4 low, [3] level. */
    public static byte[] channelPacket = frame(-1, 13);
    /** Volume: [2] volume, [3] source mode. */
    public static byte[] defaultPacket = frame(-1, 14);
    /** Full volume: [2] volume, [3] low, [4] high, [5] source mode. */
    public static byte[] fullPacket = frame(-1, 16);

    private static byte[] frame(int sub, int length) {
        byte[] f = new byte[length];
        f[0] = 0x5A;
        f[1] = 0x46;
        if (sub >= 0) {
            f[2] = (byte) sub;
        }
        return f;
    }

    // ==== link and queue ====
    private static final long QUEUE_GAP_MS = 20;
    private static final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private static Thread queueThread;
    private static volatile MusicPlayer activeDevice;

    /** The unit all frames go to; null drops them and the queue. */
    public static void setActiveDevice(MusicPlayer device) {
        activeDevice = device;
        if (device == null) {
            queue.clear();
        }
    }

    /** Starts the queue thread if it is not running. */
    public static synchronized void initialize() {
        if (queueThread == null || !queueThread.isAlive()) {
            queueThread = new Thread(CommandSender::drainQueue, "command-queue");
            queueThread.setDaemon(true);
            queueThread.start();
        }
    }

    /** Stops the queue thread and drops what it had not written. */
    public static synchronized void release() {
        if (queueThread != null) {
            queueThread.interrupt();
            queueThread = null;
        }
        queue.clear();
    }

    public static void stop() {
        release();
    }

    public static void close() {
        release();
    }

    public static void disconnect() {
        release();
    }

    public static void stopDeviceUpdates() {
        release();
    }

    private static void drainQueue() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                write(queue.take());
                Thread.sleep(QUEUE_GAP_MS);
            }
        } catch (InterruptedException e) {
            Logger.debug("command queue stopped");
        }
    }

    private static void write(byte[] frame) {
        MusicPlayer device = activeDevice;
        if (device == null) {
            HexUtil.log("no unit, dropped:" + HexUtil.toHex(frame));
            return;
        }
        device.write(frame);
    }

    /** Queues a copy of the frame: the value it has now is the one written. */
    public static void send(byte[] frame) {
        if (frame != null) {
            queue.add(frame.clone());
        }
    }

    public static void sendQueued(byte[] frame) {
        send(frame);
    }

    public static void sendPacket(byte[] frame) {
        send(frame);
    }

    public static void sendCommand(byte[] frame) {
        send(frame);
    }

    public static void sendTrackRequest(byte[] frame) {
        send(frame);
    }

    /** Writes the frame at once, ahead of anything queued. */
    public static void sendNow(byte[] frame) {
        if (frame != null) {
            write(frame.clone());
        }
    }

    public static void sendImmediate(byte[] frame) {
        sendNow(frame);
    }

    public static void sendContinuous(byte[] frame) {
        sendNow(frame);
    }

    public static void sendLive(byte[] frame) {
        sendNow(frame);
    }

    public static void sendPacketImmediately(byte[] frame) {
        sendNow(frame);
    }

    /** Raw write of the handshake, before the unit counts as supported. */
    public static void sendBytes(byte[] bytes) {
        sendNow(bytes);
    }

    /** Queues a key frame: [3] key code, [4] value. */
    public static synchronized void sendKey(int code) {
        keyFrame[3] = (byte) code;
        keyFrame[4] = 0;
        send(keyFrame);
    }

    public static void sendMusicCommand(int code) {
        sendKey(code);
    }

    public static void sendCommand(int code) {
        sendKey(code);
    }

    public static void sendByte(int code) {
        sendKey(code);
    }

    public static void sendCode(int code) {
        sendKey(code);
    }

    public static void sendMode(int mode) {
        sendKey(mode);
    }

    /** Power key with its value. */
    public static synchronized void sendPower(int value) {
        keyFrame[3] = (byte) KeyCode.POWER;
        keyFrame[4] = (byte) value;
        send(keyFrame);
    }

    /** Asks the unit to report its state. */
    public static void requestStatus() {
        send(defaultCommand);
    }

    /** Drops every queued frame not yet written. */
    public static void clearQueue() {
        queue.clear();
    }

    public static void resetAll() {
        clearQueue();
    }

    public static void startReset() {
        clearQueue();
    }

    public static void cancelPending() {
        clearQueue();
    }

    // ==== frames from the unit ====

    /** Decodes the frame into the model before the screens read it. */
    public static void recordPacket(int cmdId, byte[] frame) {
        DeviceManager.get().onFrame(cmdId, frame);
        if (cmdId == 14 && trackListener != null) {
            trackListener.onListUpdated();
        }
    }

    /** The identity frame ("ZI") is the first a supported unit sends. */
    public static boolean isStartPacket(byte[] frame) {
        return frame != null && frame.length > 2 && frame[1] == 'Z' && frame[2] == 'I';
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static int parseByte(byte b) {
        return b & 0xFF;
    }

    public static int toInt(byte b) {
        return b & 0xFF;
    }

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    public static int toSourceType(byte b) {
        return b & 0xFF;
    }

    public static int readStatus(byte b) {
        return b & 0xFF;
    }

    /** FM in 10 kHz steps as MHz with two decimals (8750 gives "87.50"); other bands in KHz. */
    public static String formatFrequency(int freq, boolean isFm) {
        if (isFm) {
            return String.format(Locale.US, "%d.%02d", freq / 100, freq % 100);
        }
        return String.valueOf(freq);
    }

    // ==== sources and screens ====

    /**
     * One latch per source id (any byte the unit can report): true lets the next ZS or ZB open
     * that source's screen. The source screens set their own entry again when they close.
     */
    public static boolean[] sourceEnabled = new boolean[256];
    public static boolean[] refreshFlags = sourceEnabled;
    public static boolean[] pageClosed = sourceEnabled;
    public static boolean[] activityFlags = sourceEnabled;

    /** The screens opened over the home screen, closed by clearSource. */
    public static List<Activity> pendingModes = new ArrayList<>();
    private static Activity currentActivity;

    /** Background drawables chosen for each orientation; 0 keeps the layout's own. */
    public static int backgroundPortrait;
    public static int backgroundLandscape;

    /** The local music player. */
    public static MediaPlayer player = new MediaPlayer();

    public static int currentTrackIndex;
    public static int trackReadOffset;
    public static int trackWriteOffset;

    public interface TrackListener {
        void onListUpdated();
    }

    private static TrackListener trackListener;

    /** Told when the unit has sent its track list ("ZK"). */
    public static void registerTrackListener(TrackListener listener) {
        trackListener = listener;
    }

    /** Asks the unit for its track list again. */
    public static void refreshDevice(Context context) {
        send(trackListCommand);
    }

    public static void refreshMediaLibrary(Context context) {
        refreshDevice(context);
    }

    public static void stopPlayback() {
        if (player.isPlaying()) {
            player.stop();
        }
        player.reset();
    }

    /** Finishes every screen opened over the home screen except keep. */
    public static void clearSource(Activity keep, boolean finish) {
        for (Activity a : new ArrayList<>(pendingModes)) {
            if (a != keep) {
                if (finish && !a.isFinishing()) {
                    a.finish();
                }
                pendingModes.remove(a);
            }
        }
    }

    public static void bindActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void initActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void registerActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void attachActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void detachActivity() {
        currentActivity = null;
    }

    /** Setup of a screen opened over the home screen: clearSource can close it. */
    public static void init(Activity activity, boolean flag) {
        currentActivity = activity;
        pendingModes.removeIf(a -> a.isFinishing() || a.isDestroyed());
        if (!pendingModes.contains(activity)) {
            pendingModes.add(activity);
        }
    }

    public static void initActivity(Activity activity, boolean flag) {
        init(activity, flag);
    }

    public static void setupActivity(Activity activity, boolean flag) {
        init(activity, flag);
    }

    public static void attach(Activity activity, boolean flag) {
        init(activity, flag);
    }

    public static void attachActivity(Activity activity, boolean flag) {
        init(activity, flag);
    }

    public static void applyTheme(Activity activity, boolean flag) {
        init(activity, flag);
    }

    /** Sets the chosen background for the orientation on the screen's root layout. */
    public static void applyBackground(View root, int orientation) {
        int res = orientation == Configuration.ORIENTATION_LANDSCAPE ? backgroundLandscape : backgroundPortrait;
        if (root != null && res != 0) {
            root.setBackgroundResource(res);
        }
    }

    public static void applyOrientation(View root, int orientation) {
        applyBackground(root, orientation);
    }

    public static void adjustLayout(View root, int orientation) {
        applyBackground(root, orientation);
    }

    public static void configureLayout(View root, int orientation) {
        applyBackground(root, orientation);
    }

    public static void bindLayout(View root, int orientation) {
        applyBackground(root, orientation);
    }

    /** Opens the system page that grants drawing over other apps. */
    public static void requestOverlayPermission() {
        Activity activity = currentActivity;
        if (activity != null) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 0);
        }
    }

    // ==== screen-specific members ====

    /** Steering-wheel key learning (SwcKeyLearnActivity): [3] the key code the unit learns next. */
    public static final byte SUB_SWC_LEARN = 0x31;
    public static byte[] swcLearnFrame = frame(SUB_SWC_LEARN, 4);

    /** EQ2 band (EqSettings.setBandValue): [3] band (0 treble, 1 midrange, 2 bass), [4] value. */
    public static final byte SUB_EQ2_BAND = 0x32;
    public static byte[] eq2BandFrame = frame(SUB_EQ2_BAND, 5);

    /** Track request (MusicTrack.getRequestBytes): [3..4] track number on the unit. */
    public static final byte SUB_TRACK = 0x38;

    /** Remote screen's main volume (BaseRemoteView): [3] volume. */
    public static final byte SUB_REMOTE_VOLUME = 0x33;
    public static byte[] remoteVolumeFrame = frame(SUB_REMOTE_VOLUME, 4);

    /** Remote screen's tone settings (BaseRemoteView): [3] bass, [4] treble, [5] balance, [6] fader. */
    public static final byte SUB_REMOTE_TONE = 0x34;
    public static byte[] remoteToneFrame = frame(SUB_REMOTE_TONE, 7);
}
