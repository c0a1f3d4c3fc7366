package device;

public class DeviceManager {

    private static final DeviceManager INSTANCE = new DeviceManager();

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    public static DeviceManager get() {
        return INSTANCE;
    }

    public static DeviceManager instance() {
        return INSTANCE;
    }

    public void onFrame(int cmdId, byte[] frame) {
        if (frame == null) {
            return;
        }
        switch (cmdId) {
            default:
                break;
        }
    }

    // ==== DSP model (AP3768/FY6/FY5) ====
    // ==== end DSP model ====
}
