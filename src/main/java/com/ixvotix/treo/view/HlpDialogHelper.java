/*
 * Adds no behaviour: the constructor passes the Activity and click listener straight to
 * CoordinateEditor.
 */
package com.ixvotix.treo.view;

import android.app.Activity;
import android.view.View;

/** CoordinateEditor under the name FY5_EQActivity uses. */
public class HlpDialogHelper extends CoordinateEditor {
    public HlpDialogHelper(Activity activity, View.OnClickListener clickListener) {
        super(activity, clickListener);
    }
}
