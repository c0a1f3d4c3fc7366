package standin;

import android.bluetooth.BluetoothDevice;

import com.ixvotix.treo.CommandSender;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import protocol.KeyCode;
import remote.RemoteCommand;

/**
 * A plain stand-in for a remote-control unit, for tests only: it is not such a unit and copies
 * nothing of one. Like StandInUnit it is a bonded device behind Robolectric's Bluetooth shadows
 * whose socket output its Link takes over. It answers the handshake with its name
 * (RemoteCommand.REMOTE_NAMES[0]) and then keeps a small state of its own (source, playing, mute,
 * volume, tone, loudness, item number) that the keys, volume and tone frames from the app change.
 * On CommandSender.defaultCommand and after each change it reports that state in the frames
 * BaseRemoteView reads (FF AA N tag payload; payload byte k is frame[3 + k] in the app):
 *   ZB [3] source (remote numbering: 4 radio, 6 USB, 2 Bluetooth, 1 AUX, 3 off), [4] 1 playing;
 *   ZV [3] volume, [6] 0 muted / 1 not, [7] max volume;
 *   ZE [3] bass, [4] treble, [5] balance, [6] fader, [7] tone max, [8] balance/fader max,
 *      [9] tone mode, [10] fader mode, [11] 1 loud;
 *   ZM [3] kind, text: 1 line 1, 2 line 2, 3 scrolling text, 5 track info (band, station, name
 *      apart by zero bytes), 6 time info ([4] item, [5] items, [6..7] seconds, [8..9] length,
 *      [10..] name);
 *   ZT (Bluetooth source) [3..6] length, [7..10] seconds.
 * Every answer is computed from what it received; it replays nothing.
 */
public class RemoteUnit {
    public static final String ADDRESS = "00:11:22:AA:BB:DD";
    public static final String NAME = RemoteCommand.REMOTE_NAMES[0];
    /** The sources MODE steps through, in the remote numbering. */
    public static final int[] SOURCES = {4, 6, 2, 1};
    public static final int OFF = 3;
    public static final int ITEMS = 12;

    public volatile int source = 4;
    public volatile boolean playing = true;
    public volatile boolean muted;
    public volatile int volume = 10;
    public volatile int maxVolume = 40;
    public volatile int bass = 7, treble = 7, balance = 7, fader = 7;
    public volatile int toneMax = 14, fadeBalanceMax = 14, toneMode, faderMode = 1;
    public volatile boolean loud;
    public volatile int item = 1;
    public volatile int eqPreset;
    public volatile int band;

    private final Link link;
    private int sourceBeforeOff = 4;

    private RemoteUnit() {
        link = new Link(ADDRESS, NAME, "stand-in-remote", this::handle);
    }

    /** A bonded stand-in remote-control unit, ready for the app to connect. */
    public static RemoteUnit pair() {
        return new RemoteUnit();
    }

    public BluetoothDevice device() {
        return link.device;
    }

    /** Every frame the app wrote, in order, each exactly as written. */
    public List<byte[]> received() {
        return link.received();
    }

    public void close() {
        link.close();
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private void handle(byte[] f) {
        if (StandInUnit.is(f, RemoteCommand.connectCmdEven)) {
            link.sendRaw(NAME.getBytes(StandardCharsets.US_ASCII));
        } else if (StandInUnit.is(f, CommandSender.defaultCommand)) {
            reportAll();
        } else if (StandInUnit.is(f, CommandSender.remoteVolumeFrame)) {
            volume = clamp(f[3] & 0xFF, maxVolume);
            reportVolume();
        } else if (StandInUnit.is(f, CommandSender.remoteToneFrame)) {
            bass = clamp(f[3], toneMax);
            treble = clamp(f[4], toneMax);
            balance = clamp(f[5], fadeBalanceMax);
            fader = clamp(f[6], fadeBalanceMax);
            reportTone();
        } else if (StandInUnit.is(f, CommandSender.keyFrame)) {
            key(f[3]);
        }
    }

    private void key(int code) {
        switch (code) {
            case KeyCode.POWER:
                if (source == OFF) {
                    source = sourceBeforeOff;
                } else {
                    sourceBeforeOff = source;
                    source = OFF;
                }
                reportAll();
                break;
            case KeyCode.MODE:
                int next = 0;
                for (int i = 0; i < SOURCES.length; i++) {
                    if (SOURCES[i] == source) {
                        next = (i + 1) % SOURCES.length;
                    }
                }
                source = SOURCES[next];
                item = 1;
                reportAll();
                break;
            case KeyCode.MUTE:
                muted = !muted;
                reportVolume();
                break;
            case KeyCode.LOUD:
                loud = !loud;
                reportTone();
                break;
            case KeyCode.EQ:
                eqPreset = (eqPreset + 1) % 6;
                reportText();
                break;
            case KeyCode.BAND:
                band = (band + 1) % 3;
                reportText();
                break;
            case KeyCode.PLAY:
                playing = !playing;
                reportSource();
                break;
            case KeyCode.PREV:
                item = item == 1 ? ITEMS : item - 1;
                reportText();
                break;
            case KeyCode.NEXT:
                item = item == ITEMS ? 1 : item + 1;
                reportText();
                break;
        }
    }

    private void reportAll() {
        reportSource();
        reportVolume();
        reportTone();
        reportText();
    }

    private void reportSource() {
        link.report("ZB", source, playing ? 1 : 0);
    }

    private void reportVolume() {
        link.report("ZV", volume, 0, 0, muted ? 0 : 1, maxVolume);
    }

    private void reportTone() {
        link.report("ZE", bass, treble, balance, fader, toneMax, fadeBalanceMax, toneMode, faderMode, loud ? 1 : 0);
    }

    private void reportText() {
        if (source == OFF) {
            return;
        }
        text(1, sourceName() + " " + item);
        text(2, "EQ " + (eqPreset + 1) + "  Band " + (band + 1));
        text(3, sourceName() + " item " + item + " of " + ITEMS);
        int length = 120 + item * 10;
        if (source == 4) {
            link.report("ZM", concat(new int[]{5}, ascii("FM" + (band + 1) + "\0Station " + item + "\0")));
        } else if (source == 6) {
            int[] head = {6, item, ITEMS, 0, 0, length >> 8, length & 0xFF};
            link.report("ZM", concat(head, ascii("Track " + item)));
        } else if (source == 2) {
            link.report("ZT", 0, 0, length >> 8, length & 0xFF, 0, 0, 0, 0);
        }
    }

    private String sourceName() {
        switch (source) {
            case 4:
                return "Radio";
            case 6:
                return "USB";
            case 2:
                return "Bluetooth";
            default:
                return "AUX";
        }
    }

    private void text(int kind, String s) {
        link.report("ZM", concat(new int[]{kind}, ascii(s)));
    }

    private static int[] ascii(String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        int[] out = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = b[i];
        }
        return out;
    }

    private static int[] concat(int[] a, int[] b) {
        int[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
