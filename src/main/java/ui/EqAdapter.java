/*
 * Adds nothing to EqModeAdapter: the constructor passes the context, items of any EqModeItem
 * subtype and the click listener straight on.
 */
package ui;

import android.content.Context;
import android.view.View;

import java.util.List;

import data.EqModeAdapter;
import item.EqModeItem;

/** EqModeAdapter under the name AP3768EQActivity_FY6 uses. */
public class EqAdapter extends EqModeAdapter {
    public EqAdapter(Context context, List<? extends EqModeItem> items, View.OnClickListener clickListener) {
        super(context, items, clickListener);
    }
}
