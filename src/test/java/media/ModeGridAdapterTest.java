/*
 * Checks how ModeGridAdapter renders mode tiles: label, icon, highlight, selected icon and
 * dimming. Each call to getView gets a null convertView, so it builds a fresh tile that reflects
 * the adapter's current state. The two sample tiles differ: radio passes 0 as its selected icon
 * and shows its normal icon when selected, while USB switches to the SD icon.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvotix.atomic.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import model.ModeItem;

@RunWith(RobolectricTestRunner.class)
public class ModeGridAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<ModeItem> tiles() {
        List<ModeItem> items = new ArrayList<>();
        items.add(new ModeItem(R.string.mode_radio, R.drawable.home_radio_btn, 0));
        items.add(new ModeItem(R.string.mode_usb, R.drawable.home_usb_btn, R.drawable.home_sd_btn));
        return items;
    }

    private View tile(ModeGridAdapter adapter, int position) {
        // A null convertView forces a new view; the FrameLayout only serves as the parent.
        return adapter.getView(position, null, new FrameLayout(context));
    }

    @Test
    public void tileShowsLabelAndIconAndOnlyTheSelectedOneIsHighlighted() {
        // With a null background, the selected tile gets a ColorDrawable in mode_tile_selected and
        // the other tile gets no background.
        ModeGridAdapter adapter = new ModeGridAdapter(context, tiles(), null);
        adapter.setSelectedMode(0);
        View radio = tile(adapter, 0);
        assertEquals("Radio", ((TextView) radio.findViewById(R.id.tv_mode_title)).getText().toString());
        assertEquals(R.drawable.home_radio_btn, shadowOf(((ImageView) radio.findViewById(R.id.iv_mode_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(context.getResources().getColor(R.color.mode_tile_selected), ((ColorDrawable) radio.getBackground()).getColor());
        assertNull(tile(adapter, 1).getBackground());
    }

    @Test
    public void selectedTileUsesItsSelectedIconAndTheGivenBackground() {
        BitmapDrawable background = new BitmapDrawable(context.getResources(), (android.graphics.Bitmap) null);
        ModeGridAdapter adapter = new ModeGridAdapter(context, tiles(), background);
        // With a background given, the selected tile uses that drawable and its selected icon.
        // Setting -1 selects nothing, which brings back the normal icon.
        adapter.setSelectedMode(1);
        View usb = tile(adapter, 1);
        assertEquals(R.drawable.home_sd_btn, shadowOf(((ImageView) usb.findViewById(R.id.iv_mode_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(background, usb.getBackground());
        adapter.setSelectedMode(-1);
        assertEquals(R.drawable.home_usb_btn, shadowOf(((ImageView) tile(adapter, 1).findViewById(R.id.iv_mode_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void usbTileIsDimmedUntilAStickIsIn() {
        ModeGridAdapter adapter = new ModeGridAdapter(context, tiles(), null);
        // USB starts at alpha 0.4 and radio at 1; setUsbEnabled(true) raises USB to 1.
        assertEquals(0.4f, tile(adapter, 1).getAlpha(), 0.001f);
        assertEquals(1f, tile(adapter, 0).getAlpha(), 0.001f);
        adapter.setUsbEnabled(true);
        assertEquals(1f, tile(adapter, 1).getAlpha(), 0.001f);
    }
}
