/*
 * Drives ModeActivity from start to finish through HomeDriver against the unit, covering splash,
 * permissions, the device picker, connection, connection failure, link loss, tiles, dialogs and
 * reports from the unit. Each test builds its driver through app(chip) and the @After method
 * closes it. Time moves only through run and until, which advance the main looper's clock.
 * nextScreen consumes the next started intent, so a bare call to app.nextScreen() discards the
 * screen opened on connect (RadioActivity) before the next assertion.
 */
package com.ixvotix.treo;

import static com.ixvotix.treo.HomeDriver.run;
import static com.ixvotix.treo.HomeDriver.screenOf;
import static com.ixvotix.treo.HomeDriver.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvotix.atomic.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bluetooth.MusicPlayer;
import protocol.KeyCode;
import standin.HomeUnit;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class ModeActivityTest {
    /**
     * Set by app(chip) so that close() can release it; it stays null in a test that never builds a
     * driver.
     */
    private HomeDriver app;

    private HomeDriver app(int chip) {
        app = new HomeDriver(chip);
        return app;
    }

    @After
    public void close() {
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void splashShowsTheVersionThenOpensTheHomeScreen() {
        // launch runs the looper for the splash's second, so by the time it returns the home
        // screen has already been built from the splash's intent.
        MainActivity splash = app(StandInUnit.CHIP_EQ2).launch();
        assertEquals("V1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        assertTrue(splash.isFinishing());
        assertNotNull(app.home().findViewById(R.id.mode_grisview));
    }

    @Test
    public void splashClosedWithinItsSecondOpensNothing() {
        // The driver is built only so its constructor resets shared state and pairs the unit;
        // close() then releases it.
        app(StandInUnit.CHIP_EQ2);
        ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
        // The splash is finished and destroyed before its second elapses. Running the looper
        // afterwards shows that the delayed start was dropped.
        splash.get().finish();
        splash.pause().stop().destroy();
        run(1000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void homeScreenOpensThePickerAndConnectsTheUnitPickedThere() {
        app(StandInUnit.CHIP_EQ2).launch();
        // With no unit connected, launching shows this toast.
        assertEquals("Select a device", ShadowToast.getTextOfLatestToast());
        // Gives the home screen time to start the picker before pickUnit reads that intent.
        run(100);
        app.pickUnit();
        assertTrue(until(() -> "Connected".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(StandInUnit.NAME, ((TextView) app.home().findViewById(R.id.tv_connect)).getText().toString());
    }

    @Test
    public void grantedBluetoothPermissionLeadsToThePicker() {
        app(StandInUnit.CHIP_EQ2);
        String[] bluetooth = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        // Both permissions are denied, so the home screen must ask for them instead of opening the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(bluetooth);
        app.launch();
        run(100);
        // The home screen asks with request code 111; the same code is passed back in the result
        // below.
        assertEquals(111, shadowOf(app.home()).getLastRequestedPermission().requestCode);
        assertNull(screenOf(app.nextScreen()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(bluetooth);
        // Both grant results are 0, which is PackageManager.PERMISSION_GRANTED.
        app.home().onRequestPermissionsResult(111, bluetooth, new int[]{0, 0});
        assertEquals("BTClientActivity", screenOf(app.nextScreen()));
    }

    @Test
    public void failedConnectionToastsAndReopensThePicker() throws Exception {
        app(StandInUnit.CHIP_EQ2).launch();
        run(100);
        // The intent is read before the pause so that the picker is built from the intent the home
        // screen started.
        Intent intent = app.nextScreen();
        // The pause stands for the picker covering the home screen. The resume below brings the
        // home screen back so it can react to the failed connection.
        app.mode.pause();
        BTClientActivity picker = Robolectric.buildActivity(BTClientActivity.class, intent).setup().get();
        // The unit's socket is closed: connecting to it fails.
        app.unit.device().createRfcommSocketToServiceRecord(MusicPlayer.SPP_UUID).close();
        ((ListView) picker.findViewById(R.id.lv_devices)).performItemClick(null, 0, 0);
        app.mode.resume();
        assertTrue(until(() -> "Unable to connect to the device".equals(ShadowToast.getTextOfLatestToast())));
        // After the failure the home screen opens the picker again.
        assertEquals("BTClientActivity", screenOf(app.nextScreen()));
    }

    @Test
    public void lostLinkTellsTheScreenInFrontAndReturnsToThePicker() {
        app(StandInUnit.CHIP_EQ2).launch();
        run(100);
        // The picker, then the unit's radio screen cover the home screen, which comes back each time.
        app.mode.pause();
        // pickUnit also consumes the picker intent, so the next screen read is the one opened
        // after the handshake.
        app.pickUnit();
        app.mode.resume();
        // Once connected, the home screen opens the unit's current source, here the radio.
        assertTrue(until(() -> "RadioActivity".equals(screenOf(app.nextScreen()))));
        // Pausing and resuming stands for returning from the radio screen to the home screen.
        app.mode.pause().resume();
        // Cleared so that the last frame recorded is the one forwarded when the link drops.
        app.frames.clear();
        app.unit.close();
        assertTrue(until(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast())));
        // On link loss the listener of the screen in front gets exactly this five-byte frame.
        assertArrayEquals(new byte[]{0x03, 0x01, 0x0B, 0x00, 0x00}, app.frames.get(app.frames.size() - 1));
        assertEquals("BTClientActivity", screenOf(app.nextScreen()));
        // The connected-device label is emptied once the link is lost.
        assertEquals("", ((TextView) app.home().findViewById(R.id.tv_connect)).getText().toString());
    }

    @Test
    public void handshakeThenTheUnitsSourcesAsTilesAndItsCurrentSourceOpens() {
        app(StandInUnit.CHIP_EQ2).connect();
        // The handshake must have sent connectCmdEven, matched by content.
        assertTrue(app.unit.received().stream().anyMatch(f -> Arrays.equals(f, remote.RemoteCommand.connectCmdEven)));
        // No SWC tile appears here, while the test that sets moreFlags to 0x02 does tap one.
        assertEquals(Arrays.asList("Radio", "AUX", "BT Music", "USB", "Navigation", "EQ", "Connect"), app.tiles());
        assertEquals("RadioActivity", screenOf(app.nextScreen()));
    }

    @Test
    public void remoteControlUnitIsHandedToTheRemoteScreen() {
        app(StandInUnit.CHIP_EQ2).launch();
        run(100);
        app.pickUnit();
        // Waits for the connection only, so the raw bytes below arrive before any source screen
        // opens.
        assertTrue(until(() -> app.home().isDeviceConnected()));
        // Sending the first remote name makes the home screen hand over to a screen in another
        // package and finish itself.
        app.unit.sendRaw(remote.RemoteCommand.REMOTE_NAMES[0].getBytes());
        assertTrue(until(() -> app.home().isFinishing()));
        assertEquals("com.sz.easyway.ewaylink.RemoteActivity", app.nextScreen().getComponent().getClassName());
    }

    @Test
    public void sourceTileSwitchesTheUnitAndOpensItsScreenWhenTheUnitReportsIt() {
        app(StandInUnit.CHIP_EQ2).connect();
        app.nextScreen();
        app.tap("AUX");
        // The AUX tile sends a frame whose third byte is 3, the value the unit then reports as its
        // current source.
        assertTrue(until(() -> app.lastReceived(0x5A, 0x46, 3) != null));
        assertTrue(until(() -> app.unit.currentSource == 3));
        // The loop keeps the intent it finds because its extras are checked below. Polling with
        // until would call nextScreen inside the condition and throw the intent away.
        Intent aux = null;
        long end = System.currentTimeMillis() + 5000;
        while (aux == null && System.currentTimeMillis() < end) {
            run(20);
            aux = app.nextScreen();
        }
        assertEquals("AUXActivity", screenOf(aux));
        assertEquals("AUX", aux.getStringExtra("MODE"));
        assertEquals(R.drawable.avin2, aux.getIntExtra("imgId", 0));
    }

    @Test
    public void currentSourceTileOpensAtOnce() {
        app(StandInUnit.CHIP_EQ2).connect();
        app.nextScreen();
        // Brings the home screen back in front after the radio screen it opened.
        app.mode.pause().resume();
        // Radio is already the current source, so its screen opens at once without waiting for a
        // report from the unit.
        app.tap("Radio");
        assertEquals("RadioActivity", screenOf(app.nextScreen()));
    }

    @Test
    public void lockedUnitWithoutSourceOnlyConnects() {
        app(StandInUnit.CHIP_EQ2);
        // With no current source and homeFlags 0x04, the AUX and EQ taps open nothing even after
        // 500 ms, while Connect still opens the picker.
        app.unit.currentSource = 0;
        app.unit.homeFlags = 0x04;
        app.connect();
        app.tap("AUX");
        app.tap("EQ");
        run(500);
        assertNull(app.nextScreen());
        app.tap("Connect");
        assertEquals("BTClientActivity", screenOf(app.nextScreen()));
    }

    @Test
    public void eqTileOpensTheScreenOfTheUnitsChip() {
        app(StandInUnit.CHIP_EQ2).connect();
        app.nextScreen();
        app.tap("EQ");
        assertEquals("EQ2Activity", screenOf(app.nextScreen()));
    }

    @Test
    public void eqTileOfAnUnknownChipOpensNothing() {
        // Chip 0 is not matched to any EQ screen, so the EQ tile opens nothing.
        app(0).connect();
        app.nextScreen();
        app.tap("EQ");
        assertNull(app.nextScreen());
    }

    @Test
    public void navigationTileListsTheInstalledMapsAndStartsThePickedOne() {
        app(StandInUnit.CHIP_EQ2).connect();
        app.nextScreen();
        app.tap("Navigation");
        // With no map app installed, the dialog shows only the "NO MAPS" message.
        TextView notice = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("NO MAPS", notice.getText().toString());

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Installing a package under this name is enough for the next tap to list it as "Google
        // Maps".
        shadowOf(app.home().getPackageManager()).installPackage(maps);
        app.tap("Navigation");
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_maps);
        assertEquals("Google Maps", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        Intent route = app.nextScreen();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertTrue(route.getData().toString().startsWith("https://www.google.com/maps/dir/"));
    }

    @Test
    public void powerButtonSendsPowerAndSwcTileLearnsTheKeyPicked() {
        app(StandInUnit.CHIP_EQ2);
        // Set before connect so the unit reports it during the handshake; the SWC tile tapped
        // below appears with it.
        app.unit.moreFlags = 0x02;
        app.connect();
        app.nextScreen();
        app.home().findViewById(R.id.bt_power).performClick();
        // The power button sends a key frame: 0x5A 0x46, then SUB_KEY, then KeyCode.POWER.
        assertTrue(until(() -> app.lastReceived(0x5A, 0x46, CommandSender.SUB_KEY, KeyCode.POWER) != null));

        app.tap("SWC");
        Intent swc = app.nextScreen();
        assertEquals("SwcKeyLearnActivity", screenOf(swc));
        SwcKeyLearnActivity learn = Robolectric.buildActivity(SwcKeyLearnActivity.class, swc).setup().get();
        ListView keys = learn.findViewById(R.id.lv_swc_keys);
        // Row 1 of the key list is MUTE, and the unit must receive it as the key to learn.
        keys.performItemClick(null, 1, 1);
        assertTrue(until(() -> HomeUnit.of(app.unit).learningKey == KeyCode.MUTE));
    }

    @Test
    public void longPressOnConnectPicksTheBackgroundOfEveryScreen() {
        app(StandInUnit.CHIP_EQ2).connect();
        app.nextScreen();
        android.widget.GridView grid = app.home().findViewById(R.id.mode_grisview);
        int connect = app.tiles().indexOf("Connect");
        // Consumed, so the tap's own click does not open the picker as well.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, connect, connect));
        Intent intent = app.nextScreen();
        assertEquals("BackgroundActivity", screenOf(intent));
        BackgroundActivity picker = Robolectric.buildActivity(BackgroundActivity.class, intent).setup().get();
        ((LinearLayout) picker.findViewById(R.id.lay_backgrounds)).getChildAt(2).performClick();
        assertTrue(picker.isFinishing());
        app.mode.pause().resume();
        View background = app.home().findViewById(R.id.mode_bcakground);
        assertEquals(R.drawable.mode_bg_3, shadowOf(background.getBackground()).getCreatedFromResId());
    }

    @Test
    public void modeSwitchUnitShowsTheMainViewWithSourceButtonsAndBars() {
        app(StandInUnit.CHIP_EQ2);
        // With homeFlags 0x01 the home screen hides the tile grid and shows the main view with
        // source buttons and bars.
        app.unit.homeFlags = 0x01;
        app.connect();
        app.nextScreen();
        assertEquals(View.GONE, app.home().findViewById(R.id.mode_grisview).getVisibility());
        assertEquals(View.VISIBLE, app.home().findViewById(R.id.lay_mode_main).getVisibility());
        app.home().findViewById(R.id.btn_mode_aux).performClick();
        // The button is selected only after the switch is confirmed, and no new screen opens.
        assertTrue(until(() -> app.home().findViewById(R.id.btn_mode_aux).isSelected()));
        assertNull(app.nextScreen());
        // A "ZQ" report whose second value is 2 updates the volume bar to 25; with 3 it updates
        // the bass to 6.
        app.unit.report("ZQ", 5, 2, 25, 40);
        assertTrue(until(() -> "25".equals(((TextView) app.home().findViewById(R.id.tv_mode_volume)).getText().toString())));
        app.unit.report("ZQ", 5, 3, 6, 14);
        assertTrue(until(() -> "6".equals(((TextView) app.home().findViewById(R.id.tv_mode_bass)).getText().toString())));
        View playPause = app.home().findViewById(R.id.ib_play_pause);
        // A "ZM" report whose first value is 1 switches the play button to the pause drawable.
        // Clicking it then sends KeyCode.PLAY.
        app.unit.report("ZM", 1, 0, 0, 0, 0, 0, 0);
        assertTrue(until(() -> shadowOf(playPause.getBackground()).getCreatedFromResId() == R.drawable.music_pause));
        playPause.performClick();
        assertTrue(until(() -> app.lastReceived(0x5A, 0x46, CommandSender.SUB_KEY, KeyCode.PLAY) != null));
    }

    @Test
    public void unitDataUpdatesTheHomeScreenAndReachesTheScreenInFront() {
        app(StandInUnit.CHIP_EQ2).connect();
        app.nextScreen();
        android.widget.GridView grid = app.home().findViewById(R.id.mode_grisview);
        int usb = app.tiles().indexOf("USB");
        // The USB tile is drawn at 0.4 alpha until a "ZU" report of 1 makes it opaque.
        assertEquals(0.4f, grid.getAdapter().getView(usb, null, grid).getAlpha(), 0.01f);
        app.unit.report("ZU", 1);
        assertTrue(until(() -> grid.getAdapter().getView(usb, null, grid).getAlpha() == 1f));
        // After the unit's status is set to 0 and a "ZT" report of 0 arrives, the power button is
        // hidden.
        HomeUnit.of(app.unit).status = 0;
        app.unit.report("ZT", 0);
        assertTrue(until(() -> app.home().findViewById(R.id.bt_power).getVisibility() == View.GONE));
        // Cleared so that frames.get(0) is the volume frame forwarded to the screen in front.
        app.frames.clear();
        app.unit.turnVolume(30);
        assertTrue(until(() -> "30".equals(((TextView) app.home().findViewById(R.id.volume_show)).getText().toString())));
        assertEquals(View.VISIBLE, app.home().findViewById(R.id.volume_lay_vol).getVisibility());
        // The forwarded frame carries 'V' as its third byte and the new volume, 30, as its fourth.
        assertEquals('V', app.frames.get(0)[2]);
        assertEquals(30, app.frames.get(0)[3]);
    }
}
