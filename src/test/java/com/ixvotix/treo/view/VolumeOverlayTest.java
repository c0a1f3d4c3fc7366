/*
 * Drives VolumeOverlay inside a small Host activity against a unit paired over ServiceLink, and
 * checks both what the views show and which packets the unit receives. Each test calls unitIs
 * first, which feeds DeviceManager an identity frame and a volume frame and then builds Host, so
 * the overlay starts from that state. connect and disconnect wrap every test, setting up the link
 * and then clearing the identity. Timed behaviour runs on Robolectric's main looper through idle,
 * unitGets polls the unit's received frames for up to five seconds, and touch sends raw
 * MotionEvents straight to a view.
 */
package com.ixvotix.treo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.CommandSender;
import com.sz.easyway.ewaylink.view.Croller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.Predicate;

import bluetooth.ServiceLink;
import device.DeviceManager;
import standin.StandInUnit;

/** The overlay in a screen that holds just its views; sends go to the stand-in unit. */
@RunWith(RobolectricTestRunner.class)
public class VolumeOverlayTest {

    /**
     * A minimal screen for the overlay: the layout goes in first so that the views the tests look
     * up exist in this activity, and only then are the floating views set up.
     */
    public static class Host extends Activity {
        VolumeOverlay overlay;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.volume_overlay_views);
            overlay = new VolumeOverlay(this);
            overlay.initFloatViews();
        }
    }

    private StandInUnit unit;
    private Host host;

    @Before
    public void connect() {
        // CHIP_EQ2 is also the chip byte that unitIs puts into the identity frame.
        unit = StandInUnit.pair(StandInUnit.CHIP_EQ2);
        // Failing here stops the test before any activity exists, since every later step needs a
        // connected link.
        assertTrue(ServiceLink.connect(unit.device()));
        // The active device is the player the link has just connected, so this call must come
        // after a successful connect.
        CommandSender.setActiveDevice(ServiceLink.connected());
        CommandSender.initialize();
    }

    @After
    public void disconnect() {
        ServiceLink.release();
        unit.close();
        // DeviceManager keeps the identity between tests, so an identity frame with its chip and
        // flag bytes at zero goes in last; this stops one test's label flags from reaching the
        // next test.
        DeviceManager.get().onFrame(9, new byte[]{11, 'Z', 'I', 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    /** The unit's identity (ZI) with the label and more flags, then its volume frame (ZV). */
    private void unitIs(int labelFlags, int moreFlags, int volume, int sourceMode) {
        // labelFlags lands in byte 6 and moreFlags in byte 7; in these tests, 0x80 in the first
        // picks the knob layout and 1 in the second picks the simple one.
        DeviceManager.get().onFrame(9, new byte[]{11, 'Z', 'I', StandInUnit.CHIP_EQ2, 0, 0, (byte) labelFlags, (byte) moreFlags, 0, 0, 1, 2});
        // The low and high levels both start at 7, the middle of a 0 to 14 knob, which the
        // full-mode test sees displayed as 0.
        volumeFrame(volume, 7, 7, sourceMode);
        // Host is built only after both frames, because the tests check the layout and values the
        // overlay took from them right after this call.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    private byte[] volumeFrame(int volume, int low, int high, int sourceMode) {
        // Volume, low, high and source mode sit in bytes 3 to 6. The next byte, 40, is at the
        // position DeviceManagerTest reads as the maximum volume, which is why half the slider
        // lands near 20 and the right edge of the master knob gives 32.
        byte[] frame = {11, 'Z', 'V', (byte) volume, (byte) low, (byte) high, (byte) sourceMode, 40, 14, 14, 0};
        DeviceManager.get().onFrame(5, frame);
        // The frame is returned so a test can hand the same bytes to the overlay's onDataReceived
        // directly.
        return frame;
    }

    private void idle(long ms) {
        // Advances only the looper's clock and runs the delayed tasks that fall due; code that
        // reads the wall clock does not see this time, hence the real sleep in the input-hold
        // test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return host.findViewById(id);
    }

    private int background(int id) {
        // Gives the drawable resource the background was created from, so tests compare resource
        // ids rather than images.
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    private boolean unitGets(Predicate<byte[]> frame) {
        // Succeeds as soon as any frame the unit has received matches, and frames sent earlier in
        // the same test count too.
        return StandInUnit.await(() -> unit.received().stream().anyMatch(frame), 5000);
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are relative to the view, and dispatching straight to it skips the
        // parent's hit testing.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled after dispatch because MotionEvent.obtain takes it from a shared
        // pool.
        e.recycle();
    }

    @Test
    public void floatButtonAppearsAfterASecondAndTogglesThePanelWhichHidesItself() {
        unitIs(0, 0, 20, 0);
        View button = view(R.id.fb_vol);
        // The button is hidden when the activity is built; one second of looper time brings it up.
        assertEquals(View.INVISIBLE, button.getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Source mode 0 gives the plain volume drawable on both the floating button and the panel
        // icon.
        assertEquals(R.drawable.mode_volume_n, background(R.id.fb_vol));
        assertEquals(R.drawable.mode_volume_n, background(R.id.img_vol));

        button.performClick();
        assertEquals(View.VISIBLE, view(R.id.volume_lay_vol).getVisibility());
        button.performClick();
        assertEquals(View.INVISIBLE, view(R.id.volume_lay_vol).getVisibility());
        button.performClick();
        // The third click opens the panel again. It is still up at 14 s and has hidden itself by
        // 15 s, so its timeout lies between the two.
        idle(14000);
        assertEquals(View.VISIBLE, view(R.id.volume_lay_vol).getVisibility());
        idle(1000);
        assertEquals(View.INVISIBLE, view(R.id.volume_lay_vol).getVisibility());
        button.performClick();
        // Tapping the open panel itself also closes it.
        view(R.id.volume_lay_vol).performClick();
        assertEquals(View.INVISIBLE, view(R.id.volume_lay_vol).getVisibility());
    }

    @Test
    public void plusAndMinusStepTheVolumeAndQueueTheDefaultPacket() {
        unitIs(0, 0, 20, 1);
        view(R.id.btn_add).performClick();
        assertEquals("21", ((TextView) view(R.id.volume_show)).getText().toString());
        // Byte 2 of the default packet carries the new volume and byte 3 the source mode from the
        // volume frame, here 21 and 1.
        assertTrue(unitGets(f -> StandInUnit.is(f, CommandSender.defaultPacket) && f[2] == 21 && f[3] == 1));
        view(R.id.btn_sub).performClick();
        view(R.id.btn_sub).performClick();
        // Two steps down from 21 give 19, and the overlay writes that value back into DspData as
        // well as into the packet.
        assertTrue(unitGets(f -> StandInUnit.is(f, CommandSender.defaultPacket) && f[2] == 19));
        assertEquals(19, DeviceManager.getDspData().getVolume());
    }

    @Test
    public void draggingTheSliderSendsAtOnceAndQueuesTheLastValueOnRelease() {
        unitIs(0, 0, 0, 1);
        VerticalSeekBar slider = (VerticalSeekBar) view(R.id.volume_progressbar);
        // The click opens the panel at once even though the button is still hidden. The 200 ms
        // idle lets the panel lay out, so the slider has a height.
        view(R.id.fb_vol).performClick();
        idle(200);
        int h = slider.getHeight();
        assertTrue(h > 0);
        // A touch at y equal to the height is the bottom of the vertical bar, value 0; moving to
        // half height gives about half of the maximum of 40.
        touch(slider, MotionEvent.ACTION_DOWN, 1, h);
        touch(slider, MotionEvent.ACTION_MOVE, 1, h / 2f);
        touch(slider, MotionEvent.ACTION_UP, 1, h / 2f);
        int half = slider.getProgress();
        assertTrue(half > 10 && half < 30);
        assertTrue(unitGets(f -> StandInUnit.is(f, CommandSender.defaultPacket) && f[2] == half));
        // One immediate write for the move, then the queued one for the release.
        assertTrue(StandInUnit.await(() -> unit.received(CommandSender.defaultPacket).size() == 2, 5000));
        assertEquals(String.valueOf(half), ((TextView) view(R.id.volume_show)).getText().toString());
    }

    @Test
    public void theVolumeIconSendsTheModeKeyAndFollowsTheUnitsAnswer() {
        unitIs(0, 0, 20, 1);
        view(R.id.img_vol).performClick();
        // The icon click sends key 2 in a key frame, the same frame a long press on the floating
        // button sends.
        assertTrue(unitGets(f -> StandInUnit.is(f, CommandSender.keyFrame) && f[3] == 2));
        // The icon follows the source mode in the frames passed in: 0 picks mode_volume_n and 1
        // picks mode_volume_d.
        host.overlay.onDataReceived(volumeFrame(20, 7, 7, 0), 5);
        assertEquals(R.drawable.mode_volume_n, background(R.id.img_vol));
        host.overlay.onDataReceived(volumeFrame(20, 7, 7, 1), 5);
        assertEquals(R.drawable.mode_volume_d, background(R.id.img_vol));
    }

    @Test
    public void inFullModeTheKnobsSendTheFullPacket() {
        unitIs(0x80, 0, 20, 1);
        // Label flag 0x80 shows the knob layout and removes the plain volume row.
        assertEquals(View.VISIBLE, view(R.id.lay_vol_7900).getVisibility());
        assertEquals(View.GONE, view(R.id.lay_main_vol).getVisibility());
        host.overlay.showVolumePanel(true);
        idle(200);
        Croller low = (Croller) ((FrameLayout) view(R.id.lay_vol_l2)).getChildAt(0);
        Croller master = (Croller) ((FrameLayout) view(R.id.lay_vol2)).getChildAt(0);
        assertTrue(low.getWidth() > 0);

        // The top of a knob is the middle of its scale: low level 7, shown as 0.
        touch(low, MotionEvent.ACTION_DOWN, low.getWidth() / 2f, 0);
        // Moving from the top to the left edge takes the knob from 7 down to 3 on its 0 to 14
        // scale (see CrollerTest). The label shows the level minus 7, so it reads "-4".
        touch(low, MotionEvent.ACTION_MOVE, 0, low.getHeight() / 2f);
        touch(low, MotionEvent.ACTION_UP, 0, low.getHeight() / 2f);
        assertEquals("-4", ((TextView) view(R.id.tv_vol_l2)).getText().toString());
        // The full packet carries volume, low, high and source mode in bytes 2 to 5: 20, the new
        // low of 3, the unchanged high of 7 and mode 1.
        assertTrue(unitGets(f -> StandInUnit.is(f, CommandSender.fullPacket) && f[2] == 20 && f[3] == 3 && f[4] == 7 && f[5] == 1));

        // The right edge is 240 of the knob's 300 degrees; on the master's 0 to 40 scale that is
        // 32, which is shown without an offset.
        touch(master, MotionEvent.ACTION_DOWN, master.getWidth(), master.getHeight() / 2f);
        touch(master, MotionEvent.ACTION_UP, master.getWidth(), master.getHeight() / 2f);
        assertEquals("32", ((TextView) view(R.id.tv_vol2)).getText().toString());
        // The low level set above is still 3 in byte 3, so each full packet repeats every field.
        assertTrue(unitGets(f -> StandInUnit.is(f, CommandSender.fullPacket) && f[2] == 32 && f[3] == 3));
        // One write at once for the touch, one queued for the release.
        StandInUnit.settle();
        assertEquals(2, unit.received(CommandSender.fullPacket).stream().filter(f -> f[2] == 32).count());
    }

    @Test
    public void inSimpleModeTheLevelSlidersSendTheChannelPacket() {
        unitIs(0, 1, 20, 1);
        // moreFlags 1 shows the separate high-level slider.
        assertEquals(View.VISIBLE, view(R.id.lay_vol_h).getVisibility());
        host.overlay.showVolumePanel(true);
        idle(200);
        VerticalSeekBar high = (VerticalSeekBar) view(R.id.volume_progressbar_h);
        int h = high.getHeight();
        touch(high, MotionEvent.ACTION_DOWN, 1, h);
        // Dragging from bottom to top takes the high slider to its top value, 20, and the channel
        // packet carries that value in byte 3.
        touch(high, MotionEvent.ACTION_MOVE, 1, 0);
        touch(high, MotionEvent.ACTION_UP, 1, 0);
        assertEquals("20", ((TextView) view(R.id.volume_show_h)).getText().toString());
        assertTrue(unitGets(f -> StandInUnit.is(f, CommandSender.channelPacket) && f[2] == 3 && f[3] == 20));
        // As with volume, the new level is also written back to DspData.
        assertEquals(20, DeviceManager.getDspData().getHighLevel());
    }

    @Test
    public void unitDataIsIgnoredForOneAndAHalfSecondsAfterTheUsersOwnInput() throws InterruptedException {
        unitIs(0, 0, 20, 1);
        VerticalSeekBar slider = (VerticalSeekBar) view(R.id.volume_progressbar);
        host.overlay.showVolumePanel(true);
        idle(200);
        int h = slider.getHeight();
        touch(slider, MotionEvent.ACTION_DOWN, 1, h);
        // The user's own touch, at the bottom, sets 0 and starts the window in which unit data is
        // dropped.
        touch(slider, MotionEvent.ACTION_UP, 1, h);
        assertEquals(0, slider.getProgress());

        // This frame arrives inside that window, so the slider stays at 0 even though the frame
        // says 25.
        host.overlay.onDataReceived(volumeFrame(25, 7, 7, 1), 5);
        assertEquals(0, slider.getProgress());
        // The overlay reads the wall clock.
        Thread.sleep(1600);
        // 1600 ms of real time is past the 1.5 s window, so the same frame is now applied to both
        // the slider and the label.
        host.overlay.onDataReceived(volumeFrame(25, 7, 7, 1), 5);
        assertEquals(25, slider.getProgress());
        assertEquals("25", ((TextView) view(R.id.volume_show)).getText().toString());
    }

    @Test
    public void longPressSendsTheModeKeyAndADragMovesTheButtonWithoutATap() {
        unitIs(0, 0, 20, 1);
        idle(1000);
        View button = view(R.id.fb_vol);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // Holding for 800 ms without moving counts as a long press and sends the same mode key as
        // the panel icon.
        idle(800);
        assertTrue(unitGets(f -> StandInUnit.is(f, CommandSender.keyFrame) && f[3] == 2));
        touch(button, MotionEvent.ACTION_UP, 10, 10);

        int top = ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).topMargin;
        // A diagonal drag: +60 across and -60 down still counts as a drag, not a tap.
        touch(button, MotionEvent.ACTION_DOWN, 10, 200);
        touch(button, MotionEvent.ACTION_MOVE, 70, 140);
        touch(button, MotionEvent.ACTION_UP, 70, 140);
        // No tap fired, since the panel stays hidden after the drag.
        idle(100);
        assertEquals(View.INVISIBLE, view(R.id.volume_lay_vol).getVisibility());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        // Only the vertical movement is applied: leftMargin stays 0 while topMargin drops by the
        // 60 the finger moved up, and after layout the view's top matches it.
        assertEquals(0, params.leftMargin);
        assertEquals(top - 60, params.topMargin);
        assertEquals(top - 60, button.getTop());
    }
}
