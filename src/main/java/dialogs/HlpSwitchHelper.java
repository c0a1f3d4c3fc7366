package dialogs;

import android.app.Activity;
import android.view.View;

import dialog.HlpTypeController;

/** HlpTypeController (the channel-mode dialog) under the name FY5_EQActivity uses. */
public class HlpSwitchHelper extends HlpTypeController {
    public HlpSwitchHelper(Activity activity, View.OnClickListener listener) {
        super(activity, listener);
    }
}
