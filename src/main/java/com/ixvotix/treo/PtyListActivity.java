/*
 * Shows a floating list of PTY names and sends the chosen index to the device. applyWindowLayout
 * places the activity window using the screen size and dimension resources for the current
 * orientation. It then builds an adapter over ptyNames that highlights the PtyStore's selected
 * row. A tap stores the index, writes category, region and index into bytes 3 to 5 of
 * CommandSender's shared command buffer, sends it and closes. onCreate sets ptyStore before
 * applyWindowLayout because the adapter reads it, and a configuration change inflates the layout
 * and places the window again.
 */
package com.ixvotix.treo;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvotix.atomic.R;

import device.DeviceManager;

import model.PtyStore;

public class PtyListActivity extends Activity {
    /**
     * 32 names, indices 0 to 31; the row position shown is the index sent.
     */
    public static final String[] ptyNames = new String[]{"NONE", "NEWS", "AFFAIRS", "INFO", "SPORT", "EDUCATE", "DRAMA", "CULTURE", "SCIENCE", "VARIED", "POP M", "ROCK M", "EASY M", "LIGHT M", "CLASSICS", "OTHER M", "WEATHER", "FINANCE", "CHILDREN", "SOCIAL", "RELIGION", "PHONE IN", "TRAVEL", "LEISURE", "JAZZ", "COUNTRY", "NATION M", "OLDIES", "FOLK M", "DOCUMENT", "TEST", "ALARM"};
    /**
     * 33 names: SPEECH and MUSIC take the place of NONE, so every later name sits one index higher
     * than in ptyNames.
     */
    public static final String[] ptyNamesFull = new String[]{"SPEECH", "MUSIC", "NEWS", "AFFAIRS", "INFO", "SPORT", "EDUCATE", "DRAMA", "CULTURE", "SCIENCE", "VARIED", "POP M", "ROCK M", "EASY M", "LIGHT M", "CLASSICS", "OTHER M", "WEATHER", "FINANCE", "CHILDREN", "SOCIAL", "RELIGION", "PHONE IN", "TRAVEL", "LEISURE", "JAZZ", "COUNTRY", "NATION M", "OLDIES", "FOLK M", "DOCUMENT", "TEST", "ALARM"};
    private BaseAdapter adapter;
    private LayoutInflater inflater;
    private ListView ptyList;
    private PtyStore ptyStore;

    /**
     * Both branches use integer division throughout, so fractions of the screen size are rounded
     * down before they are compared with the dimension values.
     */
    public void applyWindowLayout() {
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowService.getDefaultDisplay().getMetrics(metrics);
        windowParams.dimAmount = 0.4f;
        int yOffset = 0;
        int xPx = 0;
        int yPx = 0;
         // Landscape x: if 25/76 of the width exceeds band_pty_xpos, x is 13/76 of the width,
         // otherwise half the width minus that value. With width 1520, 25/76 is 500: an xpos of
         // 400 gives x = 260, and 600 gives 760 - 600 = 160.
         if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // ****************************  初始化横屏下的位置    ****************************************
            if (((metrics.widthPixels * 25) / 76) > getResources().getDimensionPixelSize(R.dimen.band_pty_xpos)) {
                xPx = (metrics.widthPixels * 13) / 76;
            } else if (((metrics.widthPixels * 25) / 76) <= getResources().getDimensionPixelSize(R.dimen.band_pty_xpos)) {
                xPx = (metrics.widthPixels / 2) - getResources().getDimensionPixelSize(R.dimen.band_pty_xpos);
            }

            // Both y cases give band_pty_ypos_lend minus yOffset; only yOffset differs. With
            // height 780, half is 390 and 11/39 is 220: a ypos of 100 gives yOffset 170 and y =
            // -70, and 200 gives yOffset 180 and y = 20.
            if (metrics.heightPixels / 2 > getResources().getDimensionPixelSize(R.dimen.band_pty_ypos_lend) + ((metrics.heightPixels * 11) / 39)) {
                yOffset = (metrics.heightPixels / 2) - ((metrics.heightPixels * 11) / 39);
                yPx = -(yOffset - getResources().getDimensionPixelSize(R.dimen.band_pty_ypos_lend));
            } else if (metrics.heightPixels / 2 <= getResources().getDimensionPixelSize(R.dimen.band_pty_ypos_lend) + ((metrics.heightPixels * 11) / 39)) {
                yOffset = ((metrics.heightPixels * 18) / 78);
                yPx = getResources().getDimensionPixelSize(R.dimen.band_pty_ypos_lend) - yOffset;

            }


        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // ****************************  初始化竖屏下的位置    ****************************************
            if (((metrics.widthPixels * 5) / 23) > getResources().getDimensionPixelSize(R.dimen.band_pty_xpos)) {
                xPx = (metrics.widthPixels * 13) / 46;
            } else if (((metrics.widthPixels * 5) / 23) <= getResources().getDimensionPixelSize(R.dimen.band_pty_xpos)) {
                xPx = (metrics.widthPixels / 2) - getResources().getDimensionPixelSize(R.dimen.band_pty_xpos);
            }

            // With height 2100, half is 1050 and 2/21 is 200: a ypos of 300 gives yOffset 850 and
            // y = -550, and 900 gives yOffset 810 (27/70) and y = 90.
            if (metrics.heightPixels / 2 > getResources().getDimensionPixelSize(R.dimen.band_pty_ypos) + ((metrics.heightPixels * 2) / 21)) {
                yOffset = (metrics.heightPixels / 2) - ((metrics.heightPixels * 2) / 21);
                yPx = -(yOffset - getResources().getDimensionPixelSize(R.dimen.band_pty_ypos));
            } else if (metrics.heightPixels / 2 <= getResources().getDimensionPixelSize(R.dimen.band_pty_ypos) + ((metrics.heightPixels * 2) / 21)) {
                yOffset = ((metrics.heightPixels * 27) / 70);
                yPx = getResources().getDimensionPixelSize(R.dimen.band_pty_ypos) - yOffset;
            }

        }

        // Any other orientation leaves x and y at 0.
        windowParams.x = xPx;
        windowParams.y = yPx;
        getWindow().setAttributes(windowParams);
        // This call runs after setAttributes and sets the dim to 0, so the 0.4 written above does
        // not stay in effect.
        getWindow().setDimAmount(0f);
        ptyList = (ListView) findViewById(R.id.pty_list);
        inflater = LayoutInflater.from(this);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return ptyNames.length;
            }

            @Override
            public Object getItem(int position) {
                return ptyNames[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                ViewHolder holder;
                // Rows are inflated with no parent, and recycled rows reuse the cached ViewHolder
                // instead of looking up the text view again.
                if (view == null) {
                    view = inflater.inflate(R.layout.pty_list_item, null);
                    holder = new ViewHolder();
                    holder.textView = (TextView) view.findViewById(R.id.pty_item);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                int colorId;
                // Only the PtyStore's selected index is drawn in blue, so the highlight follows
                // the stored value, not the last row the user touched.
                if (ptyStore.getSelected() == position) {
                    colorId = R.color.colorBlue;
                } else {
                    colorId = R.color.color_ap3768;
                }
                holder.textView.setBackgroundColor(getResources().getColor(colorId));
                holder.textView.setText(ptyNames[position]);
                return view;
            }
        };
        ptyList.setAdapter(adapter);
        // Scrolls so the stored selection is visible when the list opens.
        ptyList.setSelection(ptyStore.getSelected());
        ptyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int ptyIndex, long id) {
                ptyStore.setSelected(ptyIndex);
                // The shared command buffer itself is changed, not a copy; only bytes 3 to 5 are
                // written, and the other bytes keep whatever the buffer held.
                byte[] frame = CommandSender.commandBuffer;
                frame[3] = (byte) ptyStore.getCategory();
                frame[4] = (byte) ptyStore.getRegion();
                // The index is stored in one byte; 0 to 31 fits without change.
                frame[5] = ((byte) ptyIndex);
                CommandSender.sendCommand(frame);
                finish();
            }
        });
    }

    @Override
     public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.pty_list_activity);
        applyWindowLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pty_list_activity);
        CommandSender.applyTheme(this, false);
        ptyStore = DeviceManager.getInstance().getPtyStore();
        applyWindowLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Requests device status each time the list becomes visible.
        CommandSender.requestStatus();
    }

    /**
     * Caches each row's text view in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView textView;

        ViewHolder() {
        }
    }
}
