/*
 * Holds the bass booster state, an on/off flag and a level of 0 to 12, and keeps its panel's value
 * text, switch image and seek bar in step with it. An activity must be given through bind or one
 * of its two aliases before show. show looks up the panel's views, wires their listeners and draws
 * the values; until then changes are kept but nothing is drawn. Each user change builds a
 * five-byte command from the current state and hands it to CommandSender.
 */
package device;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.CommandSender;

/**
 * Bass booster of 7604 units: an on/off switch and a level 0..12. Its controls sit in the
 * screen's lay_booster panel and are bound when the booster tab opens.
 */
public class BassBooster {

    public static final int MAX_LEVEL = 12;

    private boolean on;
    private int level;
    private Activity activity;
    private TextView valueText;
    private ImageView switchImage;
    private SeekBar levelBar;

    public void bind(Activity activity) {
        this.activity = activity;
    }

    public void attach(Activity activity) {
        bind(activity);
    }

    public void setListener(Activity activity) {
        bind(activity);
    }

    public boolean isOn() {
        return on;
    }

    public int getLevel() {
        return level;
    }

    /** Binds the panel's controls and shows the current values. */
    public void show() {
        if (activity == null) {
            return;
        }
        valueText = activity.findViewById(R.id.tv_booster_value);
        switchImage = activity.findViewById(R.id.img_booster_sw);
        levelBar = activity.findViewById(R.id.sb_booster_level);
        // With a max of 12, each step of the bar is one level.
        levelBar.setMax(MAX_LEVEL);
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in updateViews also fires this callback, with fromUser false;
                // without this check every redraw would send a command.
                if (fromUser) {
                    level = progress;
                    updateViews();
                    CommandSender.sendNow(toCommand());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the final level goes out once more, through send rather than sendNow.
                CommandSender.send(toCommand());
            }
        });
        switchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                on = !on;
                updateViews();
                CommandSender.send(toCommand());
            }
        });
        updateViews();
    }

    public void refresh() {
        show();
    }

    public void reset() {
        on = false;
        level = 0;
        updateViews();
    }

    public byte[] toCommand() {
        return new byte[]{0x5A, 0x46, DspSettings.CMD_BASS_BOOSTER, (byte) (on ? 1 : 0), (byte) level};
    }

    /**
     * Reads the on flag from [5] and, when present, the level from [6] as a signed byte, then
     * redraws.
     */
    void decode(byte[] f) {
        on = f[5] != 0;
        if (f.length > 6) {
            level = f[6];
        }
        updateViews();
    }

    private void updateViews() {
        // The three views are found together in show, so one null check stands for all of them;
        // before show, drawing is skipped.
        if (valueText != null) {
            valueText.setText("" + level);
            levelBar.setProgress(level);
            switchImage.setImageResource(on ? R.mipmap.switch_on : R.mipmap.switch_off);
        }
    }
}
