package widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.CommandSender;

/**
 * The sound-preset list of the source screens. presetNames holds the name of each EQ preset the
 * unit reports, by preset number; the list shows them in nameIds order, and indexMap takes a
 * preset number to its list position. Picking a preset sends it to the unit and hands its name
 * to the listener.
 */
public class EqualizerPanel {

    public interface PresetListener {
        void onPresetChanged(int textResId);
    }

    public final int[] presetNames = {
            R.string.eq_sound_effect_mode_standard_text,
            R.string.eq_sound_effect_mode_Jazz_text,
            R.string.eq_sound_effect_mode_popular_text,
            R.string.eq_sound_effect_mode_classical_text,
            R.string.eq_sound_effect_mode_vocal_text,
            R.string.eq_sound_effect_mode_rock_text,
            R.string.eq_sound_effect_mode_heavy_metal_text,
            R.string.eq_sound_effect_mode_electronic_text,
            R.string.eq_sound_effect_mode_user_text
    };
    public final int[] nameIds = presetNames;
    public final int[] indexMap = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    private final Activity activity;
    private PresetListener listener;

    public EqualizerPanel(Activity activity) {
        this.activity = activity;
    }

    public void setPresetListener(PresetListener listener) {
        this.listener = listener;
    }

    public void show() {
        CharSequence[] names = new CharSequence[nameIds.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = activity.getString(nameIds[i]);
        }
        new AlertDialog.Builder(activity)
                .setItems(names, (dialog, position) -> {
                    byte[] frame = CommandSender.modeFrame;
                    frame[3] = (byte) position;
                    CommandSender.send(frame);
                    if (listener != null) {
                        listener.onPresetChanged(nameIds[position]);
                    }
                })
                .show();
    }
}
