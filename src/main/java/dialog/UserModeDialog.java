/*
 * Shows three preset buttons with the one matching the current EQ mode marked, e.g. mode 9 marks
 * the second. A click stores the chosen user preset through DeviceManager, closes the dialog and
 * only then passes the view on, so the listener already sees the new mode.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.ixvotix.atomic.R;

import device.DeviceManager;

/**
 * User preset dialog (U1..U3). A choice makes EQ mode 8..10 current before the click goes on to
 * the screen, which sends the current mode.
 */
public class UserModeDialog implements View.OnClickListener {

    private static final int[] USER_IDS = {R.id.bt_user1, R.id.bt_user2, R.id.bt_user3};

    private final Dialog dialog;
    private final View.OnClickListener listener;

    public UserModeDialog(Activity activity, View.OnClickListener listener) {
        this.listener = listener;
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_ap3768_user);
        for (int id : USER_IDS) {
            dialog.findViewById(id).setOnClickListener(this);
        }
    }

    public void show() {
        int mode = DeviceManager.settings().getEqMode();
        for (int i = 0; i < USER_IDS.length; i++) {
            // Modes outside 8..10 mark no button.
            dialog.findViewById(USER_IDS[i]).setSelected(mode == 8 + i);
        }
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < USER_IDS.length; i++) {
            if (v.getId() == USER_IDS[i]) {
                // Only the three preset buttons carry this listener, so a click always matches one
                // of them.
                DeviceManager.settings().selectUserPreset(i);
            }
        }
        dialog.dismiss();
        listener.onClick(v);
    }
}
