/*
 * Adds nothing to EqModeAdapter: the constructor hands the context, items of any EqModeItem
 * subtype and the click listener straight on.
 */
package ui;

import android.content.Context;
import android.view.View;

import java.util.List;

import data.EqModeAdapter;
import item.EqModeItem;

/** EqModeAdapter under the name FY5_EQActivity uses. */
public class FrequencyAdapter extends EqModeAdapter {
    public FrequencyAdapter(Context context, List<? extends EqModeItem> items, View.OnClickListener clickListener) {
        super(context, items, clickListener);
    }
}
