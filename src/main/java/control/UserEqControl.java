package control;

import android.app.Activity;
import android.view.View;

import dialog.UserModeDialog;

/** UserModeDialog (the user preset dialog) under the name AP3768EQActivity_FY6 uses. */
public class UserEqControl extends UserModeDialog {
    public UserEqControl(Activity activity, View.OnClickListener listener) {
        super(activity, listener);
    }
}
