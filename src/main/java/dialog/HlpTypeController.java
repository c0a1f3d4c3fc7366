package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.ixvotix.atomic.R;

import device.DeviceManager;

/**
 * Channel-mode dialog: 4.2-way, 2-way or 3-way. A choice is stored in the pad before the click
 * goes on to the screen, which redraws and sends the channel mode.
 */
public class HlpTypeController implements View.OnClickListener {

    private static final int[] MODE_IDS = {R.id.bt_42way, R.id.bt_2way, R.id.bt_3way};

    private final Dialog dialog;
    private final View.OnClickListener listener;

    public HlpTypeController(Activity activity, View.OnClickListener listener) {
        this.listener = listener;
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_ap3768_channel_mode);
        for (int id : MODE_IDS) {
            dialog.findViewById(id).setOnClickListener(this);
        }
        dialog.findViewById(R.id.bt_ok).setOnClickListener(this);
    }

    public void show() {
        int mode = DeviceManager.settings().getPad().getChannelMode();
        for (int i = 0; i < MODE_IDS.length; i++) {
            dialog.findViewById(MODE_IDS[i]).setSelected(i == mode);
        }
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < MODE_IDS.length; i++) {
            if (v.getId() == MODE_IDS[i]) {
                DeviceManager.settings().getPad().setChannelMode(i);
            }
        }
        dialog.dismiss();
        listener.onClick(v);
    }
}
