package dialog;

import android.app.Activity;
import android.widget.TextView;

import com.ixvotix.atomic.R;

import data.PadModel;

/**
 * Shows the pad's balance (x) and fader (y) in the balance panel's read-out; refresh() reads the
 * pad again after the point moved.
 */
public class BalanceController {

    public interface Callback {
        void onChange(boolean fromUser);
    }

    private final PadModel pad;
    private final TextView readout;
    private Callback callback;

    public BalanceController(Activity activity, PadModel pad) {
        this.pad = pad;
        this.readout = activity.findViewById(R.id.tv_balance_fader);
        refresh();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void refresh() {
        if (readout != null) {
            readout.setText("Balance " + (int) pad.getX() + "  Fader " + (int) pad.getY());
        }
    }
}
