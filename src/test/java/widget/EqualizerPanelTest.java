/*
 * Runs EqualizerPanel under Robolectric. Showing it opens a list dialog of presets. Clicking one
 * reports the preset's text resource to the listener and writes the index into
 * CommandSender.modeFrame.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.CommandSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EqualizerPanelTest {

    @Test
    public void pickingAPresetSendsItAndNamesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EqualizerPanel panel = new EqualizerPanel(activity);
        // A one-element array lets the lambda store the id it receives.
        int[] named = new int[1];
        panel.setPresetListener(textResId -> named[0] = textResId);

        panel.show();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(panel.presetNames.length, dialog.getListView().getAdapter().getCount());
        // List item 5 is Rock, and the click below picks it.
        assertEquals("Rock", dialog.getListView().getAdapter().getItem(5).toString());
        shadowOf(dialog).clickOnItem(5);

        assertEquals(R.string.eq_sound_effect_mode_rock_text, named[0]);
        // Byte 3 of the static mode frame holds the chosen list index.
        assertEquals(5, CommandSender.modeFrame[3]);
        // The nameIds entry reached through indexMap[5] must equal presetNames[5].
        assertEquals(panel.nameIds[panel.indexMap[5]], panel.presetNames[5]);
    }
}
