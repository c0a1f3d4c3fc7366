package standin;

import com.ixvotix.treo.CommandSender;

/**
 * The stand-in unit's side of the home screen, for tests only. It reports its status in a ZT
 * frame (payload: status; bit0 power button shown, bit1 Bluetooth mode, bit2 microphone, bit3 SWC,
 * as device.DeviceState decodes it) and keeps the steering-wheel key it is learning, taken from
 * CommandSender.swcLearnFrame.
 */
public class HomeUnit implements StandInUnit.Domain {
    public static final int POWER_SHOWN = 0x01, BT_MODE = 0x02, MIC = 0x04, SWC = 0x08;

    /** Registered with StandInUnit: each unit gets a home state of its own. */
    public static final StandInUnit.PerUnit<HomeUnit> DOMAIN = new StandInUnit.PerUnit<>(HomeUnit::new);

    public static HomeUnit of(StandInUnit unit) {
        return DOMAIN.of(unit);
    }

    public volatile int status = POWER_SHOWN | BT_MODE;
    /** Key code being learned, 0 for none. */
    public volatile int learningKey;

    @Override
    public void report(StandInUnit unit) {
        unit.report("ZT", status);
    }

    @Override
    public boolean answer(StandInUnit unit, byte[] frame) {
        if (StandInUnit.is(frame, CommandSender.swcLearnFrame)) {
            learningKey = frame[3] & 0xFF;
            return true;
        }
        return false;
    }
}
