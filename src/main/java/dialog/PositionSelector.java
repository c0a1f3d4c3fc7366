/*
 * Builds six rows of name, seek bar and millisecond read-out on the first show(), and fills them
 * with the delays of the current pad on every show or refresh. Dragging a bar writes the delay
 * into that pad channel, updates its read-out and sends the channel's command during the drag,
 * then once more when the touch ends. The pad is looked up through DeviceManager on each use, so
 * the rows follow the pad that is current at that moment.
 */
package dialog;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvotix.treo.CommandSender;

import data.PadModel;
import device.DeviceManager;

/**
 * Delay (time alignment) panel of FY units, built into the given container: one bar per channel,
 * 0..18 ms. A change is stored in the pad channel and sent with its channel command.
 */
public class PositionSelector {

    public static final int MAX_DELAY = 18;
    private static final String[] NAMES = {"RL", "RR", "FL", "FR", "SUB L", "SUB R"};

    private final LinearLayout container;
    private final Activity activity;
    private final SeekBar[] bars = new SeekBar[NAMES.length];
    private final TextView[] values = new TextView[NAMES.length];

    public PositionSelector(LinearLayout container, Activity activity) {
        this.container = container;
        this.activity = activity;
    }

    public void show() {
        // bars[0] stays null until build() runs, so it marks whether the rows exist yet.
        if (bars[0] == null) {
            build();
        }
        refresh();
    }

    private void build() {
        container.removeAllViews();
        container.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < NAMES.length; i++) {
            final int channel = i;
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView name = new TextView(activity);
            name.setText(NAMES[i]);
            name.setMinWidth(120);
            values[i] = new TextView(activity);
            values[i].setMinWidth(120);
            bars[i] = new SeekBar(activity);
            bars[i].setMax(MAX_DELAY);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user moves write and send; setProgress from refresh() also lands here
                    // and must not echo a command back.
                    if (fromUser) {
                        pad().getChannels()[channel].setDelay(progress);
                        values[channel].setText(progress + "ms");
                        CommandSender.sendNow(pad().channelCmd(channel));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Sends the channel command once more when the drag ends, carrying the delay
                    // last stored.
                    CommandSender.send(pad().channelCmd(channel));
                }
            });
            row.addView(name);
            // Width 0 with weight 1 lets the bar take all the space the name and read-out leave.
            row.addView(bars[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(values[i]);
            container.addView(row);
        }
    }

    private static PadModel pad() {
        return DeviceManager.settings().getPad();
    }

    /** Reads every channel's delay from the pad again. */
    public void refresh() {
        // Before the first show() there are no views to fill.
        if (bars[0] == null) {
            return;
        }
        for (int i = 0; i < NAMES.length; i++) {
            int delay = pad().getChannels()[i].getDelay();
            bars[i].setProgress(delay);
            values[i].setText(delay + "ms");
        }
    }

    /**
     * These four entry points all just re-read the pad.
     */
    public void reload() {
        refresh();
    }

    public void update() {
        refresh();
    }

    public void onFeedback() {
        refresh();
    }

    public void onDataChanged() {
        refresh();
    }
}
