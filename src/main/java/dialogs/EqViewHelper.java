package dialogs;

import android.content.Context;

import dialog.HlpPopup;

/** HlpPopup (the crossover frequency popup) under the name FY5_EQActivity uses. */
public class EqViewHelper extends HlpPopup {
    public EqViewHelper(Context context) {
        super(context);
    }
}
