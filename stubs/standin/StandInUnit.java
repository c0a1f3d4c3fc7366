package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.ixvotix.treo.CommandSender;


import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import remote.RemoteCommand;

/**
 * A plain stand-in for the car-audio unit, for tests only: it is not the unit and copies nothing
 * of it. It is a bonded Bluetooth device with a name behind Robolectric's Bluetooth shadows; its
 * Link takes over the app's RFCOMM socket to it so that it receives every frame exactly as the
 * app wrote it. It answers the handshake (connectCmdEven/Odd) with RemoteCommand.ACK, then its
 * identity frame ZI for the chip it was given, its source list ZS and its volume ZV. It keeps a small state of its own (current source, source list, volume,
 * levels, source mode) and answers what the app sends by updating that state and reporting it
 * back. Every answer is computed from what it received and its chip; it replays nothing.
 *
 * Frames it sends are FF AA N body, body = tag (2 ASCII letters) + payload; in the app the frame
 * is {N, tag, payload...}, so payload byte k below is frame[3 + k]. Layouts follow
 * device.DeviceManager's decoder:
 *   ZI: [3] chip (CHIP_...), [4] home flags, [5] DSP flags, [6] label flags, [7] more flags,
 *       [8] device type, [9] platform type, [10] MCU device id, [11] alternative device id.
 *   ZS: [3] current source id, [4..21] one flag per home tile position 0..17 (1 = shown).
 *   ZB: [3] current source id.
 *   ZV: [3] volume, [4] low level, [5] high level, [6] source mode (0 muted, 1 volume),
 *       [7] max volume, [8] max low level, [9] max high level, [10] navigation state;
 *       each report is preceded by the short form [3..5] (length 5).
 *
 * Use in a test: {@code StandInUnit unit = StandInUnit.pair(StandInUnit.CHIP_EQ2);} pairs it (and
 * grants the Bluetooth permissions); connect the app to {@code unit.device()} (or its ADDRESS);
 * {@code unit.received()} lists the frames the app wrote; {@code StandInUnit.await(...)} runs the
 * main looper until a condition holds. Domain answers: implement {@link Domain} in your own file
 * in stubs/standin (a {@link PerUnit} of it keeps one per unit) and add it to DOMAINS below (or
 * per unit with addDomain).
 */
public class StandInUnit {
    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    public static final String NAME = "Stand-in unit";

    public static final int CHIP_EQ3_R = 1;
    public static final int CHIP_EQ3_L = 2;
    public static final int CHIP_EQ3_M = 3;
    public static final int CHIP_EQ3_N = 4;
    public static final int CHIP_EQ2 = 5;
    public static final int CHIP_AP3768_FY6 = 6;
    public static final int CHIP_AP3768_H = 7;
    public static final int CHIP_AP3768_R = 8;
    public static final int CHIP_AP3768_C = 9;
    public static final int CHIP_FY5 = 10;
    public static final int CHIP_EQ = 11;

    /** What a domain of the unit answers. */
    public interface Domain {
        /** Answers a frame from the app after the handshake; true when it was this domain's. */
        boolean answer(StandInUnit unit, byte[] frame);

        /** Reports this domain's state: after the handshake and on a status request. */
        default void report(StandInUnit unit) {
        }
    }

    /** A Domain whose state each unit keeps apart: a unit gets its own from make on first use. */
    public static final class PerUnit<T extends Domain> implements Domain {
        private final Map<StandInUnit, T> units = Collections.synchronizedMap(new WeakHashMap<>());
        private final Supplier<T> make;

        public PerUnit(Supplier<T> make) {
            this.make = make;
        }

        /** This unit's state. */
        public T of(StandInUnit unit) {
            return units.computeIfAbsent(unit, u -> make.get());
        }

        @Override
        public boolean answer(StandInUnit unit, byte[] frame) {
            return of(unit).answer(unit, frame);
        }

        @Override
        public void report(StandInUnit unit) {
            of(unit).report(unit);
        }
    }

    /** The domains every unit answers with. */
    private static final List<Domain> DOMAINS = new ArrayList<>();
    static {
        DOMAINS.add(DspUnit.DOMAIN);
        DOMAINS.add(HomeUnit.DOMAIN);
        DOMAINS.add(SourceUnit.DOMAIN);
        DOMAINS.add(EqUnit.DOMAIN);
    }

    // Identity (ZI).
    public final int chip;
    public int homeFlags;
    public int dspFlags;
    public int labelFlags;
    public int moreFlags;
    public int deviceType;
    public int platformType;
    public int mcuId = 1;
    public int altId = 2;

    // State the unit reports.
    public int currentSource = 1;
    /** One flag per home tile position 0..17 (ModeActivity's icon order). */
    public final int[] tiles = new int[18];
    public int volume = 20;
    public int lowLevel = 7;
    public int highLevel = 7;
    public int sourceMode = 1;
    public int maxVolume = 40;
    public int maxLowLevel = 14;
    public int maxHighLevel = 14;
    public int navState;

    private final List<Domain> domains = new ArrayList<>(DOMAINS);
    private final Link link;
    private volatile boolean handshakeDone;

    private StandInUnit(int chip) {
        this.chip = chip;
        sources(1, 3, 4, 5);
        link = new Link(ADDRESS, NAME, "stand-in-unit", this::handle);
    }

    /** A bonded stand-in unit with this chip, ready for the app to connect. */
    public static StandInUnit pair(int chip) {
        return new StandInUnit(chip);
    }

    public BluetoothDevice device() {
        return link.device;
    }

    public void addDomain(Domain domain) {
        domains.add(domain);
    }

    /** The sources the unit has, by source id (1 radio ... 16); they set the home tiles. */
    public StandInUnit sources(int... sourceIds) {
        Arrays.fill(tiles, 0);
        for (int id : sourceIds) {
            tiles[tileOf(id)] = 1;
        }
        return this;
    }

    /** Home tile position of a source id: ids 1..12 sit at id - 1, ids 13..16 at id. */
    public static int tileOf(int sourceId) {
        return sourceId <= 12 ? sourceId - 1 : sourceId;
    }

    public boolean handshakeDone() {
        return handshakeDone;
    }

    /** Every frame the app wrote, in order, each exactly as written. */
    public List<byte[]> received() {
        return link.received();
    }

    /** The frames the app wrote in the template's shape (see is), in order. */
    public List<byte[]> received(byte[] template) {
        return received().stream().filter(f -> is(f, template)).toList();
    }

    /** Sends one frame: FF AA N tag payload. */
    public void report(String tag, int... payload) {
        link.report(tag, payload);
    }

    /** Writes bytes to the app as they are. */
    public void sendRaw(byte[] bytes) {
        link.sendRaw(bytes);
    }

    public void reportIdentity() {
        report("ZI", chip, homeFlags, dspFlags, labelFlags, moreFlags, deviceType, platformType, mcuId, altId);
    }

    public void reportSources() {
        int[] payload = new int[1 + tiles.length];
        payload[0] = currentSource;
        System.arraycopy(tiles, 0, payload, 1, tiles.length);
        report("ZS", payload);
    }

    public void reportCurrentSource() {
        report("ZB", currentSource);
    }

    /** The short volume frame (length 5), then the whole volume state. */
    public void reportVolume() {
        report("ZV", volume, lowLevel, highLevel);
        report("ZV", volume, lowLevel, highLevel, sourceMode, maxVolume, maxLowLevel, maxHighLevel, navState);
    }

    /** The unit's own volume knob. */
    public void turnVolume(int value) {
        volume = value;
        reportVolume();
    }

    /** True when the frame is one of CommandSender's templates, by the table's rule. */
    public static boolean is(byte[] frame, byte[] template) {
        if (frame.length != template.length || frame[0] != 0x5A || frame[1] != 0x46) {
            return false;
        }
        return callerWritesSub(template) || frame[2] == template[2];
    }

    private static boolean callerWritesSub(byte[] template) {
        for (byte[] t : new byte[][]{CommandSender.switchFrame, CommandSender.switchCommand,
                CommandSender.settingsFrame, CommandSender.lightCommand, CommandSender.channelPacket,
                CommandSender.defaultPacket, CommandSender.fullPacket}) {
            if (t == template) {
                return true;
            }
        }
        return false;
    }

    private void handle(byte[] frame) {
        if (is(frame, RemoteCommand.connectCmdEven)) {
            sendRaw(RemoteCommand.ACK);
            handshakeDone = true;
            reportIdentity();
            reportAll();
            return;
        }
        if (!handshakeDone) {
            return;
        }
        if (is(frame, CommandSender.defaultCommand)) {
            reportAll();
            return;
        }
        if (is(frame, CommandSender.switchFrame)) {
            int id = frame[2] & 0xFF;
            if (id < 17 && id > 0 && tiles[tileOf(id)] == 1) {
                currentSource = id;
            }
            reportCurrentSource();
            return;
        }
        if (is(frame, CommandSender.defaultPacket)) {
            volume = frame[2] & 0xFF;
            sourceMode = frame[3] & 0xFF;
            reportVolume();
            return;
        }
        if (is(frame, CommandSender.fullPacket)) {
            volume = frame[2] & 0xFF;
            lowLevel = frame[3] & 0xFF;
            highLevel = frame[4] & 0xFF;
            sourceMode = frame[5] & 0xFF;
            reportVolume();
            return;
        }
        if (is(frame, CommandSender.channelPacket)) {
            if (frame[2] == 3) {
                highLevel = frame[3] & 0xFF;
            } else if (frame[2] == 4) {
                lowLevel = frame[3] & 0xFF;
            }
            reportVolume();
            return;
        }
        for (Domain d : domains) {
            if (d.answer(this, frame)) {
                return;
            }
        }
        // The volume mode key (VolumeOverlay's sendMode(2)) toggles muted / volume.
        if (is(frame, CommandSender.keyFrame) && frame[3] == 2) {
            sourceMode = sourceMode == 0 ? 1 : 0;
            reportVolume();
        }
    }

    private void reportAll() {
        reportSources();
        reportVolume();
        for (Domain d : domains) {
            d.report(this);
        }
    }

    /** Stops the unit's thread; the app then reads the end of the link. */
    public void close() {
        link.close();
    }

    /**
     * Runs the main looper, its clock moving 10 ms a turn so that delayed messages come due,
     * until the condition holds; false after timeoutMs of real time.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                settle();
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Runs what is due on the main looper until no frame has crossed a link for about 100 ms (2 s at
     * most), so that answers still on their way have reached the screens.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 2000;
        int still = 0;
        while (still < 3 && System.currentTimeMillis() < end) {
            long seen = Link.traffic.get();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            still = Link.traffic.get() == seen ? still + 1 : 0;
        }
    }
}
