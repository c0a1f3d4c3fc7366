/*
 * Builds the link dialog once in the constructor. Each toggle of its checkbox sends a four-byte
 * command at once, with DspSettings.CMD_LINK as the third byte and 1 for linked or 0 for unlinked
 * as the fourth.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.CommandSender;

import device.DspSettings;

/** Link-channels dialog: one switch that links the left and right channels' settings. */
public class LinkDialog {

    private final Dialog dialog;

    public LinkDialog(Activity activity, View.OnClickListener listener) {
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_ap3768_link);
        CheckBox link = dialog.findViewById(R.id.cb_link);
        link.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This class keeps no link state; only the command carries it.
                CommandSender.send(new byte[]{0x5A, 0x46, DspSettings.CMD_LINK, (byte) (isChecked ? 1 : 0)});
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
