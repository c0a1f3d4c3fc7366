package com.ixvotix.treo.view;

import android.content.Context;

/** ViewHelper under the name AP3768EQActivity_FY6 uses. */
public class PopupHelper extends ViewHelper {
    public PopupHelper(Context context) {
        super(context);
    }
}
