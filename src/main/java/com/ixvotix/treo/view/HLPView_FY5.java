package com.ixvotix.treo.view;

import android.content.Context;
import android.util.AttributeSet;

/** HLPView under the name FY5_EQActivity uses (refresh, rebuild, setSpeakType). */
public class HLPView_FY5 extends HLPView {
    public HLPView_FY5(Context context) {
        super(context);
    }

    public HLPView_FY5(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
