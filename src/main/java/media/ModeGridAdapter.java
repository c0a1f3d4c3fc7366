/*
 * Feeds the grid one tile per ModeItem, inflating item_mode_grid only when no view is recycled.
 * The selected position and the USB state are kept in the adapter and applied to each tile in
 * getView, which picks its icon, background and alpha from them.
 */
package media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvotix.atomic.R;

import java.util.List;

import model.ModeItem;

/**
 * Tiles of the home screen's grid. The selected tile gets the selected background (null uses
 * the default colour), and the USB tile is dimmed while no USB stick is in.
 */
public class ModeGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<ModeItem> items;
    private final Drawable selectedBackground;
    private int selectedMode = -1;
    private boolean usbEnabled;

    public ModeGridAdapter(Context context, List<ModeItem> items, Drawable selectedBackground) {
        this.context = context;
        this.items = items;
        this.selectedBackground = selectedBackground;
    }

    /**
     * Only stores the position; tiles show it the next time getView runs for them, whereas
     * setUsbEnabled asks for that at once.
     */
    public void setSelectedMode(int position) {
        selectedMode = position;
    }

    public void setUsbEnabled(boolean enabled) {
        usbEnabled = enabled;
        notifyDataSetChanged();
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
        View view = convertView;
        // A recycled view already has the layout and is only refilled below.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_mode_grid, parent, false);
        }
        ModeItem item = items.get(position);
        ImageView icon = view.findViewById(R.id.iv_mode_icon);
        TextView title = view.findViewById(R.id.tv_mode_title);
        boolean selected = position == selectedMode;
        // Items whose selected icon is 0 keep their normal icon when selected.
        icon.setImageResource(selected && item.getSelectedIconRes() != 0 ? item.getSelectedIconRes() : item.getIconRes());
        title.setText(item.getTitleRes());
        // Cleared explicitly because a recycled view may still carry the selected background of
        // another tile.
        if (!selected) {
            view.setBackground(null);
        } else if (selectedBackground != null) {
            view.setBackground(selectedBackground);
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.mode_tile_selected));
        }
        // The USB tile is found by its title resource; 0.4 dims it until setUsbEnabled(true).
        view.setAlpha(item.getTitleRes() == R.string.mode_usb && !usbEnabled ? 0.4f : 1f);
        return view;
    }
}
