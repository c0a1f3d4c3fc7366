package dialogs;

import android.app.Activity;
import android.view.View;

import dialog.LinkDialog;

/** LinkDialog (the link-channels dialog) under the name FY5_EQActivity uses. */
public class SpeakTypeHelper extends LinkDialog {
    public SpeakTypeHelper(Activity activity, View.OnClickListener listener) {
        super(activity, listener);
    }
}
