package com.ixvotix.treo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.ixvotix.atomic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import device.DeviceManager;
import model.ModeItem;
import standin.StandInUnit;

/** The unit's identity frame decides which EQ screen the home screen's EQ tile opens. */
@RunWith(RobolectricTestRunner.class)
public class EqScreenChoiceTest {

    /**
     * These are the screens a tap may resolve to; the class names are distinct, so at most one
     * entry can match an intent and the order does not change the result.
     */
    private static final Class<?>[] EQ_SCREENS = {EQ3Activity.class, EQ2Activity.class, AP3768EQActivity_FY6.class,
            AP3768EQActivity.class, FY5_EQActivity.class, EQActivity.class};

    /** Connects the home screen to a unit with this chip, taps the EQ tile, returns the screen it opened. */
    private static Class<?> eqScreenOf(int chip) {
        // Sends the same frame EqScreens.open sends before its wait, so the chip check below
        // cannot pass on a chip left behind by an earlier test.
        DeviceManager.getInstance().onFrame(9, new byte[]{11, 'Z', 'I', 0, 0, 0, 0, 0, 0, 0, 0, 0});
        StandInUnit unit = StandInUnit.pair(chip);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ModeActivity.class).putExtra("mac", StandInUnit.ADDRESS);
        ActivityController<ModeActivity> controller = Robolectric.buildActivity(ModeActivity.class, start).setup();
        ModeActivity home = controller.get();
        try {
            // Both conditions must hold: the chip alone is not enough, because the tile is tapped
            // only after a nonzero current source has also arrived.
            assertTrue(StandInUnit.await(() -> DeviceManager.getChipType() == chip
                    && DeviceManager.getEqSettings().getCurrentSource() != 0, 10000));
            GridView grid = home.findViewById(R.id.mode_grisview);
            int eqTile = -1;
            // Scans every tile, and the last one titled mode_eq_eq wins; eqTile stays -1 if no
            // tile has that title.
            for (int i = 0; i < grid.getCount(); i++) {
                if (((ModeItem) grid.getItemAtPosition(i)).getTitleRes() == R.string.mode_eq_eq) {
                    eqTile = i;
                }
            }
            // The empty body is intended: each call removes one queued intent, so only screens
            // started by the tap are seen below.
            while (shadowOf(home).getNextStartedActivity() != null) {
                // screens opened before the tap: the picker, the current source
            }
            grid.performItemClick(null, eqTile, eqTile);
            Intent next;
            // Other started screens are skipped, and the first intent naming one of EQ_SCREENS
            // decides the answer; if the queue runs out without a match the helper returns null.
            while ((next = shadowOf(home).getNextStartedActivity()) != null) {
                for (Class<?> screen : EQ_SCREENS) {
                    if (screen.getName().equals(next.getComponent().getClassName())) {
                        return screen;
                    }
                }
            }
            return null;
        } finally {
            // The activity is paused, stopped and destroyed before the unit closes, so it is still
            // linked to a live unit while it shuts down.
            controller.pause().stop().destroy();
            unit.close();
        }
    }

    @Test
    public void eq3ChipsOpenEq3() {
        assertEquals(EQ3Activity.class, eqScreenOf(StandInUnit.CHIP_EQ3_M));
    }

    @Test
    public void eq2ChipOpensEq2() {
        assertEquals(EQ2Activity.class, eqScreenOf(StandInUnit.CHIP_EQ2));
    }

    @Test
    public void fy6ChipOpensTheFy6Screen() {
        assertEquals(AP3768EQActivity_FY6.class, eqScreenOf(StandInUnit.CHIP_AP3768_FY6));
    }

    @Test
    public void ap3768ChipsOpenTheAp3768Screen() {
        assertEquals(AP3768EQActivity.class, eqScreenOf(StandInUnit.CHIP_AP3768_C));
    }

    @Test
    public void fy5ChipOpensFy5() {
        assertEquals(FY5_EQActivity.class, eqScreenOf(StandInUnit.CHIP_FY5));
    }

    @Test
    public void eqChipOpensEq() {
        assertEquals(EQActivity.class, eqScreenOf(StandInUnit.CHIP_EQ));
    }

    @Test
    public void anUnknownChipOpensNothing() {
        // Expects null: nothing started by the tap names any of the six EQ screens for this chip.
        assertEquals(null, eqScreenOf(12));
    }
}
