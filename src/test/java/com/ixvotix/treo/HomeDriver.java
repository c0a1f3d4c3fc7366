package com.ixvotix.treo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.ixvotix.atomic.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import bluetooth.BluetoothService;
import callback.DataListener;
import device.DeviceManager;
import model.ModeItem;
import standin.StandInUnit;

/**
 * Takes the app as a user would from MainActivity to the home screen connected to the stand-in
 * unit, for the tests and the start.
 */
public class HomeDriver {
    public final StandInUnit unit;
    public ActivityController<ModeActivity> mode;
    /** Frames that reached the screen in front (ModeActivity.setDataListener). */
    public final List<byte[]> frames = new ArrayList<>();
    public final DataListener front = (data, cmdId) -> frames.add(data);

    public HomeDriver(int chip) {
        // Each test has a new application: the link service starts again with its adapter.
        ReflectionHelpers.setStaticField(BluetoothService.class, "instance", null);
        BTClientActivity.locationShown = false;
        CommandSender.pendingModes.clear();
        DeviceManager.getDeviceState().handleStatusBytes(new byte[]{3, 'Z', 'T', 0});
        unit = StandInUnit.pair(chip);
    }

    /** Runs the main looper for ms of its clock. */
    public static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, its clock moving, until the condition holds (10 s at most). */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(20);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return false;
            }
        }
        StandInUnit.settle();
        return true;
    }

    /** Starts the app: the splash, then after its second the home screen. */
    public MainActivity launch() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(1000);
        mode = Robolectric.buildActivity(ModeActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        ModeActivity.setDataListener(front);
        return splash;
    }

    public ModeActivity home() {
        return mode.get();
    }

    /** The next screen the home screen started, or null. */
    public Intent nextScreen() {
        return shadowOf(home()).getNextStartedActivity();
    }

    public static String screenOf(Intent intent) {
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf('.') + 1);
    }

    /** Opens the device picker the home screen started and picks the unit in its list. */
    public BTClientActivity pickUnit() {
        Intent intent = nextScreen();
        assertEquals("BTClientActivity", screenOf(intent));
        BTClientActivity picker = Robolectric.buildActivity(BTClientActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.lv_devices);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().contains(StandInUnit.ADDRESS)) {
                list.performItemClick(null, i, i);
                return picker;
            }
        }
        throw new AssertionError("the unit is not in the picker");
    }

    /** Launches, picks the unit and waits until the home screen shows what the unit reported. */
    public ModeActivity connect() {
        launch();
        run(100);
        pickUnit();
        View power = home().findViewById(R.id.bt_power);
        assertTrue(until(() -> unit.handshakeDone() && power.getVisibility() == View.VISIBLE));
        return home();
    }

    /** Labels of the home screen's tiles, in order. */
    public List<String> tiles() {
        GridView grid = home().findViewById(R.id.mode_grisview);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(home().getString(((ModeItem) grid.getAdapter().getItem(i)).getTitleRes()));
        }
        return labels;
    }

    /** Taps the tile with this label. */
    public void tap(String label) {
        GridView grid = home().findViewById(R.id.mode_grisview);
        int i = tiles().indexOf(label);
        assertTrue(label, i >= 0);
        grid.performItemClick(null, i, i);
    }

    /** The frames the unit received that begin with these bytes, in order. */
    public List<byte[]> framesStartingWith(int... start) {
        List<byte[]> found = new ArrayList<>();
        for (byte[] f : unit.received()) {
            boolean match = f.length >= start.length;
            for (int i = 0; match && i < start.length; i++) {
                match = f[i] == (byte) start[i];
            }
            if (match) {
                found.add(f);
            }
        }
        return found;
    }

    /** The last frame the unit received that begins with these bytes, or null. */
    public byte[] lastReceived(int... start) {
        List<byte[]> found = framesStartingWith(start);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Closes the home screen and the unit. */
    public void close() {
        ModeActivity.setDataListener(null);
        if (mode != null) {
            mode.pause().stop().destroy();
        }
        unit.close();
        CommandSender.release();
        CommandSender.setActiveDevice(null);
    }
}
