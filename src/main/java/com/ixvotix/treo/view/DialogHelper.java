/*
 * Subclass of CoordinateEditor that hands its arguments straight to the parent constructor and
 * adds nothing else.
 */
package com.ixvotix.treo.view;

import android.app.Activity;
import android.view.View;

/** CoordinateEditor under the name AP3768EQActivity_FY6 uses. */
public class DialogHelper extends CoordinateEditor {
    public DialogHelper(Activity activity, View.OnClickListener clickListener) {
        super(activity, clickListener);
    }
}
