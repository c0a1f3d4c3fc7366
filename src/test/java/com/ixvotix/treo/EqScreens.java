package com.ixvotix.treo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixvotix.atomic.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import device.DeviceManager;
import model.ModeItem;
import standin.StandInUnit;

/**
 * Takes the app from the home screen, connected to a stand-in unit of the given chip, to the EQ
 * screen that the home screen's EQ tile opens.
 */
class EqScreens {
    /**
     * Paired in the constructor, so it exists before open; open's handshake wait compares against
     * its chip.
     */
    final StandInUnit unit;
    /**
     * Both controllers stay null until open assigns them; close checks for null so it also works
     * after a failed open.
     */
    ActivityController<ModeActivity> home;
    ActivityController<? extends Activity> screen;

    EqScreens(int chip) {
        unit = StandInUnit.pair(chip);
    }

    /**
     * Robolectric's shadow records the resource id the drawable was inflated from, which lets
     * tests compare icons with R.mipmap or R.drawable ids.
     */
    static int image(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Lets the unit's answers to what the app has sent so far arrive and be shown. */
    void settle() {
        // A value of -1 guarantees the first pass never looks settled, since a received count is
        // never negative.
        int before = -1;
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            // Each pass takes the received count, advances the looper by 50 ms of virtual time and
            // sleeps 40 ms of real time so the unit's thread can answer. It then runs the looper
            // again. It returns once two passes in a row start with the same count and the count
            // is still unchanged at the end. For example, counts 4, 6, 6 return on the third pass.
            // It also returns after 3 s of wall time, or at once if interrupted.
            int n = unit.received().size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so a caller further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (n == before && n == unit.received().size()) {
                return;
            }
            before = n;
        }
    }

    <T extends Activity> T open(Class<T> expected) {
        // Forget the chip of an earlier unit, so the wait below is for this unit's identity.
        DeviceManager.getInstance().onFrame(9, new byte[]{11, 'Z', 'I', 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ModeActivity.class)
                .putExtra("mac", StandInUnit.ADDRESS);
        home = Robolectric.buildActivity(ModeActivity.class, start).setup();
        // Waits for the handshake and the chip together, then settles so the home grid reflects
        // the identity before tiles are read.
        assertTrue("handshake", StandInUnit.await(() -> unit.handshakeDone()
                && DeviceManager.getChipType() == unit.chip, 10000));
        settle();
        GridView grid = findGrid(home.get());
        assertNotNull(grid);
        int eqTile = -1;
        // Either EQ title counts, and the last matching tile wins; the assert below fails if there
        // was none.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            int title = ((ModeItem) grid.getAdapter().getItem(i)).getTitleRes();
            if (title == R.string.mode_eq || title == R.string.mode_eq_eq) {
                eqTile = i;
            }
        }
        assertTrue("EQ tile", eqTile >= 0);
        // Drains intents queued before the tap, such as the picker or current-source screen, so
        // the next intent is the tap's.
        while (shadowOf(home.get()).getNextStartedActivity() != null) {
            // screens opened before the tap: the picker, the current source
        }
        grid.performItemClick(null, eqTile, eqTile);
        // Only the first intent after the tap is checked, and it must be exactly the expected
        // class.
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertNotNull("EQ screen started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Home is paused and stopped but not destroyed here; close destroys it later.
        home.pause().stop();
        // Built from the tap's own intent, so the screen receives whatever extras the home screen
        // put on it.
        ActivityController<T> c = Robolectric.buildActivity(expected, next).setup();
        screen = c;
        settle();
        return c.get();
    }

    private static GridView findGrid(Activity a) {
        return findGrid(a.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first GridView that is itself VISIBLE; the visibility of
     * ancestors is not checked.
     */
    private static GridView findGrid(android.view.View v) {
        if (v instanceof GridView && v.getVisibility() == android.view.View.VISIBLE) {
            return (GridView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                GridView found = findGrid(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    byte[] last(byte[] template) {
        // Returns the newest received frame that fits the template, or null when there is none.
        List<byte[]> l = unit.received(template);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    void close() {
        // The screen gets the full pause, stop and destroy, while home only needs destroy because
        // open already paused and stopped it.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (home != null) {
            home.destroy();
        }
        // Clears the active device before closing the unit, and the final idle runs callbacks
        // those steps posted.
        CommandSender.setActiveDevice(null);
        unit.close();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
