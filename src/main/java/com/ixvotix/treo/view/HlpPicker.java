package com.ixvotix.treo.view;

import android.content.Context;

/** ViewHelper under the name AP3768EQActivity uses. */
public class HlpPicker extends ViewHelper {
    public HlpPicker(Context context) {
        super(context);
    }
}
