/*
 * Exercises RemoteActivity against a RemoteUnit over a live ServiceLink: key presses, the volume
 * bar, the tone panel and the buttons that open other screens. Each is checked both on screen and
 * in the frames the unit receives. open pairs and connects, initializes CommandSender, builds the
 * activity and waits until the unit's first state, line "Radio 1", is shown, so every test starts
 * from the same displayed state; close releases the sender and the player and closes the unit.
 * Frames are matched by length and by the sub-command in byte 2 through key, volume and sent, and
 * delayed work runs when the main looper is idled.
 */
package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.CommandSender;
import com.sz.easyway.ewaylink.view.VerticalSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import bluetooth.MusicPlayer;
import bluetooth.ServiceLink;
import protocol.KeyCode;
import standin.RemoteUnit;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {
    private RemoteUnit unit;
    private ActivityController<RemoteActivity> controller;
    private RemoteActivity activity;

    @Before
    public void open() {
        unit = RemoteUnit.pair();
        assertTrue(ServiceLink.connect(unit.device()));
        CommandSender.initialize();
        controller = Robolectric.buildActivity(RemoteActivity.class).setup();
        activity = controller.get();
        // The unit's first state may reach the screen after setup returns, so the test waits for
        // the first line instead of checking it at once.
        assertTrue(StandInUnit.await(() -> "Radio 1".contentEquals(text(R.id.text_line1)), 5000));
    }

    @After
    public void close() {
        CommandSender.release();
        // The player is fetched before the active device is cleared, and it can be null, so it is
        // released only when present.
        MusicPlayer player = ServiceLink.connected();
        CommandSender.setActiveDevice(null);
        if (player != null) {
            player.release();
        }
        unit.close();
    }

    private CharSequence text(int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private int image(int id) {
        // Gives the resource id the ImageView's drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean unitGets(Predicate<byte[]> frame) {
        return StandInUnit.await(() -> unit.received().stream().anyMatch(frame), 5000);
    }

    private static Predicate<byte[]> key(int code) {
        // A key press travels as a 5-byte frame with SUB_KEY in byte 2 and the key code in byte 3.
        return f -> f.length == 5 && f[2] == CommandSender.SUB_KEY && f[3] == code;
    }

    private static Predicate<byte[]> volume(int level) {
        // Volume from the remote screen is a 4-byte frame with the level in byte 3.
        return f -> f.length == 4 && f[2] == CommandSender.SUB_REMOTE_VOLUME && f[3] == level;
    }

    private List<byte[]> sent(byte sub) {
        // The list keeps arrival order, so its size is the number of times the screen sent that
        // sub-command.
        return unit.received().stream().filter(f -> f.length > 2 && f[2] == sub).toList();
    }

    private void touch(int id, int action) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at (1, 1), inside the button, so the view handles the event itself.
        MotionEvent e = MotionEvent.obtain(now, now, action, 1, 1, 0);
        activity.findViewById(id).dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void opensOnTheLiveLinkAndShowsTheUnitsState() {
        assertEquals(R.drawable.title_radio, image(R.id.btn_title));
        assertEquals("FM1  Station 1", text(R.id.text_title_show_1).toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_panel).getVisibility());
        SeekBar main = activity.findViewById(R.id.main_time_seekbar);
        // The main bar shows the unit's volume, 10 of 40, which is where the volume-hold test
        // starts stepping from.
        assertEquals(40, main.getMax());
        assertEquals(10, main.getProgress());
        assertEquals(R.drawable.unmute_btm_source, image(R.id.btn_mute));
        // The tone panel starts hidden; btn_sel opens it.
        assertEquals(View.GONE, activity.findViewById(R.id.sel_panel).getVisibility());
    }

    @Test
    public void keysGoOutInTheKeyFrameAndTheDisplayFollowsTheUnit() {
        click(R.id.btn_mode);
        assertTrue(unitGets(key(KeyCode.MODE)));
        // The screen changes once the unit answers the key, so each check waits rather than
        // reading at once.
        assertTrue(StandInUnit.await(() -> image(R.id.btn_title) == R.drawable.title_usb, 5000));
        assertTrue(StandInUnit.await(() -> "1/12   0:00/2:10".contentEquals(text(R.id.text_title_show_2)), 5000));
        assertEquals("Track 1", text(R.id.text_title_show_1).toString());

        click(R.id.iv_next);
        assertTrue(unitGets(key(KeyCode.NEXT)));
        assertTrue(StandInUnit.await(() -> "USB 2".contentEquals(text(R.id.text_line1)), 5000));

        click(R.id.btn_mode);
        assertTrue(StandInUnit.await(() -> image(R.id.btn_title) == R.drawable.title_bt, 5000));
        // In Bluetooth mode the second line keeps only the time, without the track counter shown
        // in USB mode.
        assertTrue(StandInUnit.await(() -> "0:00/2:10".contentEquals(text(R.id.text_title_show_2)), 5000));

        click(R.id.btn_mute);
        assertTrue(unitGets(key(KeyCode.MUTE)));
        assertTrue(StandInUnit.await(() -> image(R.id.btn_mute) == R.drawable.mute_btm_source, 5000));

        click(R.id.btn_power);
        assertTrue(unitGets(key(KeyCode.POWER)));
        assertTrue(StandInUnit.await(() -> image(R.id.btn_title) == R.drawable.title_null, 5000));
    }

    @Test
    public void keysNeedTheLink() {
        // Cuts the link while the activity stays open.
        ServiceLink.connected().disconnect();
        int before = unit.received().size();
        click(R.id.btn_band);
        click(R.id.iv_add);
        // A second of looper time gives any delayed or repeating send the chance to run; the count
        // staying at before shows nothing went out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(before, unit.received().size());
    }

    @Test
    public void holdingVolumeUpRepeatsUntilReleasedAndThePadShowsThePress() {
        touch(R.id.iv_add, MotionEvent.ACTION_DOWN);
        // Holding for 500 ms brings the first repeat, from 10 to 11, and 300 ms more brings a
        // second, to 12.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(unitGets(volume(11)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(unitGets(volume(12)));
        // The release also counts as a tap, which steps once more.
        touch(R.id.iv_add, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The total after release is 3 volume frames ending at 13, so the repeat stops when the
        // finger lifts.
        assertEquals(3, sent(CommandSender.SUB_REMOTE_VOLUME).size());
        assertTrue(StandInUnit.await(() -> unit.volume == 13, 5000));

        // A cancelled press (a scroll took the touch) stops the repeat as well.
        touch(R.id.iv_subtract, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The press is cancelled after one repeat: 12 went out as the fourth frame, and unlike the
        // release, the cancel adds no tap.
        touch(R.id.iv_subtract, MotionEvent.ACTION_CANCEL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, sent(CommandSender.SUB_REMOTE_VOLUME).size());
        assertTrue(StandInUnit.await(() -> unit.volume == 12, 5000));

        touch(R.id.iv_play, MotionEvent.ACTION_DOWN);
        // Pressing play swaps the round pad to background5, and releasing it restores background0.
        assertEquals(R.drawable.background5, image(R.id.round_background));
        touch(R.id.iv_play, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.background0, image(R.id.round_background));
    }

    @Test
    public void draggingTheMainBarSendsTheNewestValueSpacedOut() {
        SeekBar main = activity.findViewById(R.id.main_time_seekbar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(main).getOnSeekBarChangeListener();
        l.onProgressChanged(main, 20, true);
        l.onProgressChanged(main, 21, true);
        l.onProgressChanged(main, 22, true);
        // Here fromUser is false: a change made by code is not sent, so of 20, 21 and 22 only the
        // newest, 22, goes out.
        l.onProgressChanged(main, 23, false);
        assertTrue(unitGets(volume(22)));
        l.onProgressChanged(main, 25, true);
        // 100 ms after 25 is still too soon for a second send. By 200 ms it has gone out, so 20
        // and 21 never reach the unit and the total is 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, sent(CommandSender.SUB_REMOTE_VOLUME).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(unitGets(volume(25)));
        assertEquals(2, sent(CommandSender.SUB_REMOTE_VOLUME).size());
    }

    @Test
    public void tonePanelStepsSendsResetsAndHides() {
        click(R.id.btn_sel);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sel_panel).getVisibility());

        click(R.id.bal_next);
        // Tone frames are 7 bytes; balance one step up from 7 is 8, in byte 5.
        assertTrue(unitGets(f -> f.length == 7 && f[2] == CommandSender.SUB_REMOTE_TONE && f[5] == 8));
        click(R.id.bas_pre);
        // The bass step lowers byte 3 to 6 while byte 5 keeps balance at 8, so each tone frame
        // carries the whole set.
        assertTrue(unitGets(f -> f.length == 7 && f[2] == CommandSender.SUB_REMOTE_TONE && f[3] == 6 && f[5] == 8));
        assertTrue(StandInUnit.await(() -> unit.bass == 6 && unit.balance == 8, 5000));

        click(R.id.sel_reset);
        // Reset brings both values back to 7 on the unit, and the bass slider follows.
        assertTrue(StandInUnit.await(() -> unit.bass == 7 && unit.balance == 7, 5000));
        VerticalSeekBar bass = activity.findViewById(R.id.bas_progressbar);
        assertEquals(7, bass.getProgress());

        click(R.id.sel_ok);
        assertEquals(View.GONE, activity.findViewById(R.id.sel_panel).getVisibility());
        click(R.id.btn_sel);
        // Both ok and exit close the panel.
        click(R.id.sel_exit);
        assertEquals(View.GONE, activity.findViewById(R.id.sel_panel).getVisibility());
    }

    @Test
    public void loudAndFaderKeysActOnlyInFaderModeOne() {
        click(R.id.image_loud);
        assertTrue(unitGets(key(KeyCode.LOUD)));
        // The loud icon turns to loud_null once the unit answers, and the fader bar is hidden.
        assertTrue(StandInUnit.await(() -> image(R.id.image_loud) == R.drawable.loud_null, 5000));
        assertEquals(View.GONE, activity.findViewById(R.id.fad_progressbar).getVisibility());

        // This changes only the unit's field. The reset below produces the test's first tone
        // frame, hence the count of 1.
        unit.faderMode = 0;
        click(R.id.btn_sel);
        click(R.id.sel_reset);
        assertTrue(StandInUnit.await(() -> sent(CommandSender.SUB_REMOTE_TONE).size() == 1, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Counts are taken after that frame and a 500 ms idle, so only the two clicks below could
        // change them.
        int keys = sent(CommandSender.SUB_KEY).size();
        int tones = sent(CommandSender.SUB_REMOTE_TONE).size();
        click(R.id.image_loud);
        click(R.id.fad_next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // With fader mode 0, neither the loud key nor the fader key sends anything.
        assertEquals(keys, sent(CommandSender.SUB_KEY).size());
        assertEquals(tones, sent(CommandSender.SUB_REMOTE_TONE).size());
    }

    @Test
    public void settingsNavigationAndQuitOpenTheirScreens() {
        click(R.id.btn_setting);
        // Each button starts its screen through an intent, which is read back from the activity's
        // shadow.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(R.id.bt_navi);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        click(R.id.btn_quit);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Quit goes to the home screen without finishing this activity.
        assertFalse(activity.isFinishing());
    }
}
