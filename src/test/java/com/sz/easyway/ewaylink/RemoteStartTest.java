/*
 * Runs the whole start-up path with a RemoteUnit: MainActivity starts ModeActivity, which opens
 * BTClientActivity, and picking the unit's address there makes ModeActivity finish and start
 * RemoteActivity. RemoteActivity then shows the unit's state and sends its keys. Robolectric
 * records started activities instead of running them, so each next screen is built by hand from
 * the intent taken off the previous screen's shadow. until advances both looper time and real
 * time, because it must wait for posted main-looper work as well as for the unit's replies.
 */
package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.BTClientActivity;
import com.ixvotix.treo.CommandSender;
import com.ixvotix.treo.MainActivity;
import com.ixvotix.treo.ModeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import bluetooth.BluetoothService;
import protocol.KeyCode;
import remote.RemoteManager;
import standin.RemoteUnit;

/** From the start: the home screen hands a remote-control unit over to the remote screen. */
@RunWith(RobolectricTestRunner.class)
public class RemoteStartTest {
    private RemoteUnit unit;

    @After
    public void close() {
        // Leaves no active device, no remote mode and no open unit for the next test.
        CommandSender.setActiveDevice(null);
        RemoteManager.getInstance().setRemoteMode(false);
        unit.close();
    }

    private static boolean until(BooleanSupplier condition) {
        // Gives up after 10 s of real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each round runs 20 ms of looper time and then sleeps 2 ms so other threads can make
            // progress; an interruption counts as failure.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void remoteUnitOpensTheRemoteScreenOnTheLiveLink() {
        // Clears the static BluetoothService instance so this start-up creates a fresh one instead
        // of reusing one left by an earlier test.
        ReflectionHelpers.setStaticField(BluetoothService.class, "instance", null);
        unit = RemoteUnit.pair();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of looper time lets the splash screen start the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ActivityController<ModeActivity> home = Robolectric.buildActivity(ModeActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        BTClientActivity picker = Robolectric.buildActivity(BTClientActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        ListView list = picker.findViewById(R.id.lv_devices);
        // Clicks every row whose text contains the unit's address.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().contains(RemoteUnit.ADDRESS)) {
                list.performItemClick(null, i, i);
            }
        }
        // The home screen finishes itself once it hands the unit over.
        assertTrue(until(() -> home.get().isFinishing()));
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), intent.getComponent().getClassName());

        // As on a phone: the remote screen comes up, then the home screen is destroyed.
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
        home.pause().stop().destroy();

        TextView line1 = remote.findViewById(R.id.text_line1);
        assertTrue(until(() -> "Radio 1".contentEquals(line1.getText())));
        remote.findViewById(R.id.btn_mode).performClick();
        ImageView title = remote.findViewById(R.id.btn_title);
        assertTrue(until(() -> shadowOf(title.getDrawable()).getCreatedFromResId() == R.drawable.title_usb));
        // The MODE key goes out as the same 5-byte SUB_KEY frame that RemoteActivityTest checks.
        assertTrue(unit.received().stream().anyMatch(f -> f.length == 5 && f[2] == CommandSender.SUB_KEY && f[3] == KeyCode.MODE));
    }
}
