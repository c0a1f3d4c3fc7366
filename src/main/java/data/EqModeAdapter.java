/*
 * Feeds a grid of sound-effect modes. Each cell is built in code as a vertical column with an icon
 * over a name. The cell whose position equals the selected index gets the pre icon and the
 * selected state, and every other cell gets its run icon.
 */
package data;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import item.EqModeItem;

/**
 * Sound-effect grid: each cell shows the mode's icon and name; the selected cell shows its
 * "pre" icon, the others their "run" icon. A click listener, if given, is set on every cell.
 */
public class EqModeAdapter extends BaseAdapter {

    private final Context context;
    private final List<? extends EqModeItem> items;
    private final View.OnClickListener clickListener;
    /**
     * -1 matches no position, so until select is called every cell shows its run icon.
     */
    private int selected = -1;

    public EqModeAdapter(Context context, List<? extends EqModeItem> items, View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    /**
     * Only stores the index; cells change when the grid next asks getView for them, so the caller
     * must have them redrawn to see the new highlight.
     */
    public void select(int position) {
        selected = position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is one this method built, so the cast holds; null means a fresh cell
        // must be made.
        LinearLayout cell = (LinearLayout) convertView;
        if (cell == null) {
            cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            // Child 0 must stay the image and child 1 the text, because the lookups below reach
            // them by index.
            cell.addView(new ImageView(context));
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            cell.addView(name);
            // The listener is attached only when a cell is built; a recycled cell keeps the one it
            // already has.
            if (clickListener != null) {
                cell.setOnClickListener(clickListener);
            }
        }
        EqModeItem item = items.get(position);
        ((ImageView) cell.getChildAt(0)).setImageResource(position == selected ? item.preIcon : item.runIcon);
        ((TextView) cell.getChildAt(1)).setText(item.textRes);
        // Also clears the selected state of a recycled cell that was the selected one before.
        cell.setSelected(position == selected);
        return cell;
    }
}
