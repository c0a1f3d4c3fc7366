/*
 * Wraps one Activity and the MusicPlayer connected at construction: setContentLayout inflates the
 * layout and finds the shared text views, user actions become frames sent through CommandSender,
 * and onFrame decodes each incoming frame into calls on abstract setters and show methods the
 * subclass draws. Held volume keys and volume drags run through the main-thread handler, which
 * repeats steps or throttles sends; tone sends read the subclass's current progress values. Tone
 * limits from the unit are kept in audioConfig for the subclass to read.
 */
package com.sz.easyway.ewaylink.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.CommandSender;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import bluetooth.BluetoothService;
import bluetooth.MusicPlayer;
import protocol.CommandParser;

/**
 * Controller of the remote-control screen: inflates the layout into its Activity, sends keys,
 * volume and tone settings to the connected unit and hands the unit's frames to the setters a
 * subclass implements.
 */
public abstract class BaseRemoteView {

    /** Tone limits and modes as the unit reports them. */
    public static class AudioConfig {
        /**
         * These defaults stand until the first tone frame of at least 12 bytes replaces all four
         * fields.
         */
        private int toneMax = 14;
        private int fadeBalanceMax = 14;
        private int toneMode;
        private int faderMode = 1;

        public int getToneMax() {
            return toneMax;
        }

        public int getFadeBalanceMax() {
            return fadeBalanceMax;
        }

        public int getToneMode() {
            return toneMode;
        }

        public int getFaderMode() {
            return faderMode;
        }
    }

    protected Activity activity;
    protected MusicPlayer connection;
    protected AudioConfig audioConfig = new AudioConfig();
    protected TextView line1Text;
    protected TextView line2Text;
    protected TextView scrollText;
    protected View textPanel;
    /**
     * Milliseconds between steps while a volume key message keeps re-posting itself.
     */
    protected int volumeRepeatDelay = 300;
    /**
     * Minimum gap in milliseconds between main volume sends while the user drags.
     */
    protected int mainProgressDelay = 150;
    /**
     * Newest main volume the user asked for; the message 13 loop sends it.
     */
    protected int pendingProgress;

    private View rootView;
    private View selectPanel;
    /**
     * Last level actually sent; starts at -1 so the first pending value always differs.
     */
    private int lastMainVolume = -1;

    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Steps once and re-posts itself, so the volume keeps changing every
                // volumeRepeatDelay ms until message 11 is removed from the handler.
                case 11:
                    volumeUp();
                    sendEmptyMessageDelayed(11, volumeRepeatDelay);
                    break;
                case 12:
                    volumeDown();
                    sendEmptyMessageDelayed(12, volumeRepeatDelay);
                    break;
                case 13:
                    // Sends the newest value, then waits mainProgressDelay before the next one.
                    if (pendingProgress != lastMainVolume) {
                        // If a drag moves from 18 to 20, 20 is sent and the check repeats 150 ms
                        // later; once nothing new is pending the loop ends.
                        sendMainVolume(pendingProgress);
                        sendEmptyMessageDelayed(13, mainProgressDelay);
                    }
                    break;
                // Sends all four tone values at once, read from the current progress getters.
                case 14:
                    sendToneSettings();
                    break;
            }
        }
    };

    public BaseRemoteView(Activity activity) {
        this.activity = activity;
        // Read once here; every send below targets this connection.
        connection = BluetoothService.getInstance().getConnectedDevice();
    }

    /** Inflates the layout, makes it the Activity's content and builds the views. */
    protected void setContentLayout(int layoutResId) {
        // Inflated without a parent; findView and onCreateView need rootView, so this must run
        // before either of them.
        rootView = LayoutInflater.from(activity).inflate(layoutResId, null);
        activity.setContentView(rootView);
        onCreateView();
    }

    protected void onCreateView() {
        line1Text = (TextView) findView(R.id.text_line1);
        line2Text = (TextView) findView(R.id.text_line2);
        scrollText = (TextView) findView(R.id.text_scroll);
        textPanel = findView(R.id.text_panel);
        selectPanel = findView(R.id.sel_panel);
        // The select panel starts hidden.
        setSelectPanelHidden(true);
    }

    protected View findView(int id) {
        return rootView.findViewById(id);
    }

    protected void setSelectPanelHidden(boolean hidden) {
        selectPanel.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    protected void openSettings() {
        startIfPossible(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    protected void openNavigation() {
        startIfPossible(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=")));
    }

    /**
     * When no app on the phone handles the intent, the exception is swallowed and the button does
     * nothing.
     */
    private void startIfPossible(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app on this phone handles it
        }
    }

    protected void sendKey(int keyCode) {
        // CommandSender keeps one active device shared with other screens, so it is set again
        // before every send.
        CommandSender.setActiveDevice(connection);
        CommandSender.sendKey(keyCode);
    }

    protected void volumeUp() {
        // Reads the progress back after setting it, so the value sent is whatever the subclass
        // setter kept.
        setMainProgress(getMainProgress() + 1);
        sendMainVolume(getMainProgress());
    }

    protected void volumeDown() {
        // Floors at 0; no upper bound is applied here.
        setMainProgress(Math.max(getMainProgress() - 1, 0));
        sendMainVolume(getMainProgress());
    }

    private void sendMainVolume(int volume) {
        // Writes into CommandSender's shared frame array in place; the byte cast keeps only the
        // low 8 bits, so 300 would go out as 44.
        byte[] frame = CommandSender.remoteVolumeFrame;
        frame[3] = (byte) volume;
        // Recorded for the message 13 check, so an unchanged drag value is not sent twice.
        lastMainVolume = volume;
        CommandSender.setActiveDevice(connection);
        CommandSender.sendImmediate(frame);
    }

    protected void sendToneSettings() {
        // Bytes 3 to 6 carry bass, treble, balance and fade in that order.
        byte[] frame = CommandSender.remoteToneFrame;
        frame[3] = (byte) getBassProgress();
        frame[4] = (byte) getTrebleProgress();
        frame[5] = (byte) getBalanceProgress();
        frame[6] = (byte) getFadeProgress();
        CommandSender.setActiveDevice(connection);
        CommandSender.sendImmediate(frame);
    }

    /** The text lines of the last source are hidden until the new source sends text. */
    protected void applySourceMode(int mode) {
        textPanel.setVisibility(View.GONE);
    }

    protected void resetSourceInfo() {
        line1Text.setText("");
        line2Text.setText("");
        scrollText.setText("");
    }

    /** Seconds as m:ss. */
    protected String formatTime(int seconds) {
        // 125 seconds gives "2:05".
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    protected int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        // Big-endian: bytes 0, 0, 1, 2 give 258.
        return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);
    }

    /** The title carried by a text frame (kind 4): the bytes after the kind byte. */
    public String showTitle(byte[] data) {
        // Returns null when no byte follows the kind byte; it does not touch any view.
        return data.length > 4 ? text(data, 4) : null;
    }

    private static String text(byte[] frame, int from) {
        // Decodes from the index to the end; when from equals the length the result is empty.
        return new String(frame, from, frame.length - from, StandardCharsets.UTF_8);
    }

    /**
     * One frame from the unit, {N, tag, tag, payload...}:
     * ZB source [3] mode, [4] 1 playing; ZV volume [3] level, [6] 0 muted, [7] max
     * (the spectrum shows the level, none while muted);
     * ZE tone [3] bass, [4] treble, [5] balance, [6] fader, [7] tone max, [8] balance/fader max,
     * [9] tone mode, [10] fader mode, [11] 1 loud; ZM text [3] kind (1 line 1, 2 line 2,
     * 3 scrolling, 4 title, 5 track info "type\0track\0file", 6 time info [4] track, [5] tracks,
     * [6..7] time, [8..9] length, [10..] text); ZT [3..6] length, [7..10] time.
     */
    public void onFrame(byte[] f) {
        // Shorter frames lack the tag and first field, so they are dropped.
        if (f.length < 4) {
            return;
        }
        // The two tag bytes, decoded with the platform charset, select the frame kind.
        switch (CommandParser.parseType(new String(f, 1, 2))) {
            case 7:
                setSourceMode(f[3]);
                // The play flag is optional; a 4-byte frame only updates the mode.
                if (f.length > 4) {
                    setSpectrumEnabled(f[4] == 1);
                }
                break;
            case 5:
                // Needs byte 7; unsigned reads keep levels up to 255, and max is set before the
                // level so the view can bound it. Level 20, byte 6 = 0, max 40 shows 20 with the
                // mute icon on and a spectrum level of 0.
                if (f.length > 7) {
                    setMainMax(f[7] & 0xFF);
                    setMainVolume(f[3] & 0xFF);
                    setMuteIcon(f[6] == 0);
                    setVolumeLevel(f[6] == 0 ? 0 : f[3] & 0xFF);
                }
                break;
            case 3:
                // Needs byte 11. Config is stored before the setters run so they can read
                // audioConfig, and maxima are set before progress values; these bytes are read
                // signed, so values above 127 arrive negative.
                if (f.length > 11) {
                    audioConfig.toneMax = f[7];
                    audioConfig.fadeBalanceMax = f[8];
                    audioConfig.toneMode = f[9];
                    audioConfig.faderMode = f[10];
                    setBassTrebleMax(f[7]);
                    setFadeBalanceMax(f[8]);
                    setBassProgress(f[3]);
                    setTrebleProgress(f[4]);
                    setBalanceProgress(f[5]);
                    setFadeProgress(f[6]);
                    setToneGraduation(f[9] != 0);
                    setLoudMode(f[11] == 1);
                }
                break;
            case 10:
                // Kinds other than 1 to 6 are ignored.
                switch (f[3]) {
                    case 1:
                        showLine1(text(f, 4));
                        break;
                    case 2:
                        showLine2(text(f, 4));
                        break;
                    case 3:
                        showScrollingText(text(f, 4));
                        break;
                    case 4:
                        showTitle(f);
                        break;
                    case 5:
                        // The two appended NULs and limit -1 guarantee at least three parts: "MP3"
                        // alone yields "MP3", "", "".
                        String[] parts = (text(f, 4) + "\0\0").split("\0", -1);
                        showTrackInfo(parts[0], parts[1], parts[2]);
                        break;
                    case 6:
                        // Needs byte 9; time and length are 16-bit big-endian, so 0x01 0x2C is
                        // 300, and the text starts at byte 10, empty when nothing follows.
                        if (f.length > 9) {
                            showTimeInfo(text(f, 10), f[4] & 0xFF, f[5] & 0xFF,
                                    (f[6] & 0xFF) << 8 | (f[7] & 0xFF), (f[8] & 0xFF) << 8 | (f[9] & 0xFF));
                        }
                        break;
                }
                break;
            case 11:
                // Receives the whole frame, tag bytes included.
                showBtTime(f);
                break;
        }
    }

    public abstract void showLine1(String s);

    public abstract void showLine2(String s);

    public abstract void showScrollingText(String s);

    public abstract void setMainVolume(int v);

    public abstract void setLoudMode(boolean isOn);

    public abstract void setMainMax(int max);

    /**
     * Read back after every volume step, so it should return the value setMainProgress kept.
     */
    public abstract int getMainProgress();

    public abstract void setMainProgress(int n);

    /**
     * The four progress getters feed bytes 3 to 6 of the tone frame.
     */
    public abstract int getBalanceProgress();

    public abstract void setBalanceProgress(int n);

    public abstract int getFadeProgress();

    public abstract void setFadeProgress(int n);

    public abstract int getBassProgress();

    public abstract void setBassProgress(int n);

    public abstract int getTrebleProgress();

    public abstract void setTrebleProgress(int n);

    public abstract void setBassTrebleMax(int max);

    public abstract void setFadeBalanceMax(int max);

    public abstract void setToneGraduation(boolean useGraduation);

    public abstract void setSourceMode(int mode);

    public abstract void setSpectrumEnabled(boolean isOn);

    public abstract void setVolumeLevel(int n);

    public abstract void showTimeInfo(String s, int d, int max, int totalTime, int maxExt);

    public abstract void showTrackInfo(String fileType, String track, String fileName);

    public abstract void showBtTime(byte[] b);

    public abstract void setMuteIcon(boolean isOn);
}
