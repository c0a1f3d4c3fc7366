package dialogs;

import android.app.Activity;
import android.view.View;

import dialog.UserModeDialog;

/** UserModeDialog (the user preset dialog) under the name FY5_EQActivity uses. */
public class HlpController extends UserModeDialog {
    public HlpController(Activity activity, View.OnClickListener listener) {
        super(activity, listener);
    }
}
