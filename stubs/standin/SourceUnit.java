/*
 * Each StandInUnit gets its own instance through DOMAIN, and the unit's frames reach answer only
 * after the handshake. answer matches a frame against CommandSender's templates, changes the
 * matching state, and sends back only the frames that state affects. Keys are sent to the radio,
 * DAB or player handler according to unit.currentSource. A return of false lets the unit try its
 * other domains.
 */
package standin;

import com.ixvotix.treo.CommandSender;

import java.nio.charset.StandardCharsets;

/**
 * The stand-in unit's sources and lights, for tests only: radio, DAB, the player (Bluetooth music
 * and the other player sources) with its track list, and the lights. It keeps each one's state,
 * updates it from the keys and frames the app sends (keys by the current source) and reports it
 * in the frames the screens read (layouts as model.PtyStore, model.DabStatus,
 * player.PlayerController, media.MusicLibrary and lights.LightSettings decode them):
 *   ZR radio: 1 band and presets, 2 frequency, 3 RDS, 4 ST, 5 LOC;
 *   ZD DAB: channel, scan progress (-1 none), name;
 *   ZM player: play state, duration, position, track number, title, album, singer;
 *   ZK track list: count, track number, title (one frame per track);
 *   ZL lights: adjustment mode, preset, auto mode, red, green, blue.
 * Station, track and album names are made from their numbers.
 */
public class SourceUnit implements StandInUnit.Domain {

    /** Registered with StandInUnit: each unit gets source state of its own. */
    public static final StandInUnit.PerUnit<SourceUnit> DOMAIN = new StandInUnit.PerUnit<>(SourceUnit::new);

    public static SourceUnit of(StandInUnit unit) {
        return DOMAIN.of(unit);
    }

    private static final int RADIO = 1, MUSIC = 4, DAB = 9;
    private static final int[] PLAYER_SOURCES = {2, 4, 5, 6, 11, 12};

    // Radio: bands FM1-FM3 and AM1-AM2.
    public static final int BANDS = 5;
    public final int[][] presets = new int[BANDS][6];
    public final int[] frequencies = new int[BANDS];
    public volatile int band;
    public volatile int af;
    public volatile int ta;
    public volatile int pty;
    public volatile int rdsMode = 1;
    public volatile int stereo;
    public volatile int loc;

    // DAB.
    public volatile int channel = 1;
    public volatile int scanProgress = -1;

    // Player.
    public static final int TRACKS = 5;
    public volatile int playState;
    public volatile int track;

    // Lights.
    public volatile int adjustmentMode;
    public volatile int lightPreset;
    public volatile int autoMode;
    public final int[] rgb = {255, 0, 0};

    private static final int[][] PRESET_COLOURS = {
            {255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {255, 255, 0}, {255, 0, 255}, {0, 255, 255}, {255, 255, 255}};

    private SourceUnit() {
        for (int b = 0; b < BANDS; b++) {
            for (int i = 0; i < 6; i++) {
                presets[b][i] = isFm(b) ? 8750 + i * 400 : 522 + i * 216;
            }
            frequencies[b] = presets[b][0];
        }
    }

    private static boolean isFm(int band) {
        return band < 3;
    }

    private int min() {
        return isFm(band) ? 8750 : 522;
    }

    private int max() {
        return isFm(band) ? 10800 : 1620;
    }

    private int step() {
        return isFm(band) ? 10 : 9;
    }

    public int frequency() {
        return frequencies[band];
    }

    private void tune(int frequency) {
        if (frequency > max()) {
            frequency = min();
        } else if (frequency < min()) {
            frequency = max();
        }
        frequencies[band] = frequency;
    }

    public static String stationName(int channel) {
        return "Station " + channel;
    }

    public static String trackTitle(int track) {
        return "Track " + (track + 1);
    }

    public static int trackDuration(int track) {
        return 150 + 45 * track;
    }

    @Override
    public boolean answer(StandInUnit unit, byte[] f) {
        if (StandInUnit.is(f, CommandSender.keyFrame)) {
            return key(unit, f[3] & 0xFF);
        }
        if (StandInUnit.is(f, CommandSender.rdsPacket) || StandInUnit.is(f, CommandSender.commandBuffer)) {
            ta = f[3];
            af = f[4];
            pty = f[5];
            reportRds(unit);
            return true;
        }
        if (StandInUnit.is(f, CommandSender.frequencyPacket)) {
            tune(((f[3] & 0xFF) << 8) | (f[4] & 0xFF));
            reportRadio(unit);
            return true;
        }
        if (f.length == 5 && f[0] == 0x5A && f[1] == 0x46 && f[2] == CommandSender.SUB_TRACK) {
            int wanted = ((f[3] & 0xFF) << 8) | (f[4] & 0xFF);
            if (wanted < TRACKS) {
                track = wanted;
                playState = 1;
            }
            reportPlayer(unit);
            return true;
        }
        if (StandInUnit.is(f, CommandSender.trackListCommand)) {
            reportTracks(unit);
            return true;
        }
        if (StandInUnit.is(f, CommandSender.lightCommand)) {
            if (f[2] == 0 && f[3] >= 0 && f[3] < PRESET_COLOURS.length) {
                adjustmentMode = 0;
                lightPreset = f[3];
                System.arraycopy(PRESET_COLOURS[lightPreset], 0, rgb, 0, 3);
            } else if (f[2] == 2) {
                autoMode = f[3];
            }
            reportLights(unit);
            return true;
        }
        if (StandInUnit.is(f, CommandSender.colorCommand)) {
            adjustmentMode = 1;
            rgb[0] = f[3] & 0xFF;
            rgb[1] = f[4] & 0xFF;
            rgb[2] = f[5] & 0xFF;
            reportLights(unit);
            return true;
        }
        return false;
    }

    private boolean key(StandInUnit unit, int code) {
        int source = unit.currentSource;
        if (source == RADIO) {
            return radioKey(unit, code);
        }
        if (source == DAB) {
            return dabKey(unit, code);
        }
        for (int s : PLAYER_SOURCES) {
            if (s == source) {
                return playerKey(unit, code);
            }
        }
        return false;
    }

    private boolean radioKey(StandInUnit unit, int code) {
        if (code >= 15 && code <= 20) {
            tune(presets[band][code - 15]);
        } else if (code >= 30 && code <= 35) {
            presets[band][code - 30] = frequency();
        } else {
            switch (code) {
                case 11:
                    band = (band + 1) % BANDS;
                    break;
                case 8:
                    tune(frequency() - 10 * step());
                    break;
                case 10:
                    tune(frequency() + 10 * step());
                    break;
                case 28:
                    tune(frequency() - step());
                    break;
                case 27:
                    tune(frequency() + step());
                    break;
                case 12:
                    tune(nextPresetAbove(frequency()));
                    break;
                case 37:
                    for (int i = 0; i < 6; i++) {
                        int f = frequency() + i * 20 * step();
                        presets[band][i] = f > max() ? min() + (f - max()) : f;
                    }
                    break;
                case 13:
                    stereo = stereo == 0 ? 1 : 0;
                    unit.report("ZR", 4, stereo);
                    return true;
                case 38:
                    loc = loc == 0 ? 1 : 0;
                    unit.report("ZR", 5, loc);
                    return true;
                default:
                    return false;
            }
        }
        reportRadio(unit);
        return true;
    }

    private int nextPresetAbove(int frequency) {
        int best = -1;
        int lowest = Integer.MAX_VALUE;
        for (int p : presets[band]) {
            if (p > frequency && (best < 0 || p < best)) {
                best = p;
            }
            lowest = Math.min(lowest, p);
        }
        return best < 0 ? lowest : best;
    }

    private boolean dabKey(StandInUnit unit, int code) {
        if (code >= 15 && code <= 20) {
            channel = code - 14;
        } else if (code == 8) {
            channel = channel <= 1 ? 6 : channel - 1;
        } else if (code == 10) {
            channel = channel >= 6 ? 1 : channel + 1;
        } else if (code == 12) {
            scan(unit);
            return true;
        } else {
            return false;
        }
        reportDab(unit);
        return true;
    }

    /**
     * Scans in four steps of 25 %, reporting each, 50 ms apart, on the link's own thread: the pipe
     * to the app breaks once the last thread that wrote into it has ended.
     */
    private void scan(StandInUnit unit) {
        try {
            for (int p = 0; p <= 100; p += 25) {
                scanProgress = p;
                reportDab(unit);
                Thread.sleep(50);
            }
            scanProgress = -1;
            reportDab(unit);
        } catch (InterruptedException e) {
            // the link closed during the scan: its thread ends
            Thread.currentThread().interrupt();
        } catch (IllegalStateException e) {
            // the link closed during the scan
        }
    }

    private boolean playerKey(StandInUnit unit, int code) {
        switch (code) {
            case 8:
                track = (track + TRACKS - 1) % TRACKS;
                break;
            case 9:
                playState = playState == 1 ? 0 : 1;
                break;
            case 10:
                track = (track + 1) % TRACKS;
                break;
            default:
                return false;
        }
        reportPlayer(unit);
        return true;
    }

    @Override
    public void report(StandInUnit unit) {
        reportRadio(unit);
        reportRds(unit);
        reportDab(unit);
        reportPlayer(unit);
        reportLights(unit);
    }

    /** The band frame, then the frequency frame (the screen shows the frequency from the second). */
    public void reportRadio(StandInUnit unit) {
        int[] p = new int[25];
        p[0] = 1;
        p[1] = BANDS;
        p[2] = band;
        p[3] = isFm(band) ? 0 : 1;
        p[4] = isFm(band) ? band + 1 : band - 2;
        p[5] = frequency() >> 8;
        p[6] = frequency() & 0xFF;
        int slot = 0;
        for (int i = 0; i < 6; i++) {
            p[7 + i * 2] = presets[band][i] >> 8;
            p[8 + i * 2] = presets[band][i] & 0xFF;
            if (slot == 0 && presets[band][i] == frequency()) {
                slot = i + 1;
            }
        }
        p[19] = slot;
        p[20] = af;
        p[21] = ta;
        p[22] = pty;
        p[23] = stereo;
        p[24] = loc;
        unit.report("ZR", p);
        unit.report("ZR", 2, frequency() >> 8, frequency() & 0xFF);
    }

    private void reportRds(StandInUnit unit) {
        unit.report("ZR", 3, af, ta, pty, rdsMode);
    }

    private void reportDab(StandInUnit unit) {
        unit.report("ZD", concat(new int[]{channel, scanProgress & 0xFF}, stationName(channel)));
    }

    private void reportPlayer(StandInUnit unit) {
        int duration = trackDuration(track);
        int[] head = {playState, duration >> 8, duration & 0xFF, 0, 0, track >> 8, track & 0xFF};
        int[] payload = concat(concat(concat(head, lengthPrefixed(trackTitle(track))),
                lengthPrefixed("Album " + (track / 2 + 1))), lengthPrefixed("Artist " + (track % 3 + 1)));
        unit.report("ZM", payload);
    }

    private void reportTracks(StandInUnit unit) {
        for (int i = 0; i < TRACKS; i++) {
            unit.report("ZK", concat(new int[]{0, TRACKS, i >> 8, i & 0xFF}, trackTitle(i)));
        }
    }

    private void reportLights(StandInUnit unit) {
        unit.report("ZL", adjustmentMode, lightPreset, autoMode, rgb[0], rgb[1], rgb[2]);
    }

    private static int[] lengthPrefixed(String text) {
        return concat(new int[]{text.getBytes(StandardCharsets.UTF_8).length}, text);
    }

    private static int[] concat(int[] head, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int[] tail = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            tail[i] = bytes[i];
        }
        return concat(head, tail);
    }

    private static int[] concat(int[] a, int[] b) {
        int[] out = new int[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
