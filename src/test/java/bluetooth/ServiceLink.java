package bluetooth;

import android.bluetooth.BluetoothDevice;

import com.ixvotix.treo.CommandSender;

import org.robolectric.RuntimeEnvironment;

import standin.StandInUnit;

/** The app's link service connected to a stand-in's device, for tests that start below the screens. */
public final class ServiceLink {
    private ServiceLink() {
    }

    /** Connects the link service to the device; true once it is connected (5 s at most). */
    public static boolean connect(BluetoothDevice device) {
        BluetoothService.init(RuntimeEnvironment.getApplication());
        BluetoothService.getInstance().connect(device);
        return StandInUnit.await(() -> connected() != null, 5000);
    }

    /** The app's connected device. */
    public static MusicPlayer connected() {
        return BluetoothService.getInstance().getConnectedDevice();
    }

    /** Releases CommandSender, takes its device away and closes the app's side of the link. */
    public static void release() {
        CommandSender.release();
        MusicPlayer player = connected();
        CommandSender.setActiveDevice(null);
        player.release();
    }
}
