package control;

import android.app.Activity;
import android.widget.LinearLayout;

import dialog.PositionSelector;

/** PositionSelector (the delay panel) under the name AP3768EQActivity_FY6 uses. */
public class DelayControl extends PositionSelector {
    public DelayControl(LinearLayout container, Activity activity) {
        super(container, activity);
    }
}
