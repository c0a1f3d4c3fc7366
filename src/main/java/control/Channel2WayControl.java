package control;

import android.app.Activity;
import android.view.View;

import dialog.HlpTypeController;

/** HlpTypeController (the channel-mode dialog) under the name AP3768EQActivity_FY6 uses. */
public class Channel2WayControl extends HlpTypeController {
    public Channel2WayControl(Activity activity, View.OnClickListener listener) {
        super(activity, listener);
    }
}
