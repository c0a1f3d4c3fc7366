package dialogs;

import android.app.Activity;
import android.widget.LinearLayout;

import dialog.PositionSelector;

/** PositionSelector (the delay panel) under the name FY5_EQActivity uses. */
public class DelayHelper extends PositionSelector {
    public DelayHelper(LinearLayout container, Activity activity) {
        super(container, activity);
    }
}
