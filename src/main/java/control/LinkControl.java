package control;

import android.app.Activity;
import android.view.View;

import dialog.LinkDialog;

/** LinkDialog (the link-channels dialog) under the name AP3768EQActivity_FY6 uses. */
public class LinkControl extends LinkDialog {
    public LinkControl(Activity activity, View.OnClickListener listener) {
        super(activity, listener);
    }
}
