/*
 * Android equalizer screen for a connected device. Three vertical seek bars set the treble,
 * midrange and bass bands, ten preset labels pick a preset, an icon toggles equal loudness, and a
 * draggable thumb in a square area sets a two-axis balance position. Every edit goes to the
 * EqSettings object from DeviceManager, and band values and balance are read back from it to draw
 * the screen. The square's side, areaSize, comes from the main layout's height after layout, and
 * the thumb converts between pixels and a -10 to 10 value range on each axis through
 * mapBetweenRects. initViews must run after setContentView and runs again on each configuration
 * change.
 */
package com.ixvotix.treo;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import callback.DataListener;
import device.DeviceManager;
import device.EqSettings;

public class EQ2Activity extends AppCompatActivity implements DataListener, View.OnClickListener, VerticalSeekBar.SeekBarListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Static, so the chosen tab survives the activity being recreated; initViews restores it
     * through selectBottomTab.
     */
    public static int selectedBottomTab = R.id.eq_buttom_sound_effect;

    /**
     * Order must match presetViews as built in initViews, because the index of an id here is the
     * preset number passed to equalizer.setPreset; for example eq2_classical is index 3.
     */
    private static final int[] presetIds = new int[]{R.id.eq2_standard, R.id.eq2_user, R.id.eq2_gentle, R.id.eq2_classical, R.id.eq2_Jazz, R.id.eq2_popular, R.id.eq2_club, R.id.eq2_rock, R.id.eq2_on_site, R.id.eq2_disco};

    /**
     * Static like selectedBottomTab; initViews reapplies it through selectPreset, which also
     * resends the preset to the equalizer.
     */
    public static int selectedPreset = R.id.eq2_standard;
    public ConstraintLayout eqLayout;
    public LinearLayout mainLayout;
    public LinearLayout coordinateArea;
    public LinearLayout soundEffectLayout;
    public LinearLayout balanceLayout;
    public TextView soundEffectButton;
    public TextView balanceButton;
    public TextView resetButton;
    public ImageView loudnessIcon;
    public ImageView thumbView;
    public ImageView leftArrow, rightArrow, topArrow, bottomArrow;
    public VerticalSeekBar trebleSeekBar;
    public VerticalSeekBar midrangeSeekBar;
    public VerticalSeekBar bassSeekBar;
    public TextView trebleValueText;
    public TextView midrangeValueText;
    public TextView bassValueText;
    public TextView standardPresetText;
    public TextView userPresetText;
    public TextView gentlePresetText;
    public TextView classicalPresetText;
    public TextView jazzPresetText;
    public TextView popularPresetText;
    public TextView clubPresetText;
    public TextView rockPresetText;
    public TextView onSitePresetText;
    public TextView discoPresetText;
    public List<TextView> presetViews = new ArrayList<>();
    /**
     * Side of the square coordinate area in pixels; 0 until the runnable posted by refreshLayout
     * reads mainLayout's height.
     */
    public float areaSize = 0;
    /**
     * Value-space rectangle for the balance, set to -10..10 on both axes in initViews.
     */
    RectF bounds;
    private EqSettings equalizer;
    /**
     * Dragging moves the thumb with the finger and sends a new rounded balance position whenever
     * the rounded value changes; lifting the finger sends the exact mapped value.
     */
    View.OnTouchListener thumbTouchListener = new View.OnTouchListener() {
        // downX and downY are in the thumb's own coordinates, and lastX and lastY hold the last
        // rounded value sent during a drag.
        float downX = 0, downY = 0;
        float lastX = 0, lastY = 0;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();

                    break;
                case MotionEvent.ACTION_UP:
                    // On release the thumb's centre pixel is mapped to value space and sent
                    // unrounded.
                    applyThumbValue(thumbView.getLeft() + thumbView.getWidth() / 2, thumbView.getTop() + thumbView.getHeight() / 2);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // getX is relative to the thumb, which has already moved, so the offset from
                    // the down point added to the current left keeps the same spot of the thumb
                    // under the finger.
                    final float dx = motionEvent.getX() - downX;
                    final float dy = motionEvent.getY() - downY;
                    moveThumb(view.getLeft() + dx, view.getTop() + dy);
                    // With areaSize 400 and a 40 px thumb the centre can range over 20..380, so a
                    // centre at 200 maps to 0 and a centre at 380 maps to 10.
                    PointF point = toValuePoint(view.getLeft() + view.getWidth() / 2, view.getTop() + view.getHeight() / 2);
                    // only send a new position once the rounded value has changed
                    if (lastX != new BigDecimal(point.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue() || lastY != new BigDecimal(point.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue()) {
                        lastX = new BigDecimal(point.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        lastY = new BigDecimal(point.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        equalizer.getBalance().setPosition(Math.round(point.x), Math.round(point.y));
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }
    };

    /**
     * The source rectangle is the range the thumb's centre can take: the square inset by half the
     * thumb on every side.
     */
    PointF toValuePoint(float x, float y) {
        return mapBetweenRects(new RectF(thumbView.getWidth() / 2, thumbView.getHeight() / 2, areaSize - thumbView.getWidth() / 2, areaSize - thumbView.getHeight() / 2), bounds, x, y);
    }

    // Clamps the point to the source rectangle and maps it linearly onto the target rectangle.
    PointF mapBetweenRects(RectF source, RectF target, float x, float y) {
        if (source != null && target != null) {
            PointF res = new PointF(0, 0);
            // Clamping here means any point outside the source maps to the nearest edge of the
            // target, so results never leave the target range.
            if (x < source.left) {
                x = source.left;
            }
            if (x > source.right) {
                x = source.right;
            }
            if (y < source.top) {
                y = source.top;
            }
            if (y > source.bottom) {
                y = source.bottom;
            }
            // Linear interpolation per axis; with source 20..380 and target -10..10, x = 110 gives
            // -10 + 20 * 90 / 360 = -5.
            res.x = target.left + (target.right - target.left) * (x - source.left) / (source.right - source.left);
            res.y = target.top + (target.bottom - target.top) * (y - source.top) / (source.bottom - source.top);
            return res;
        }
        // Callers check for null before using the result.
        return null;
    }

    /**
     * Inverse of toValuePoint: a value is clamped to -10..10 and mapped to the thumb's centre
     * pixel; with areaSize 400 and a 40 px thumb, value 5 gives 20 + 360 * 15 / 20 = 290.
     */
    PointF toViewPoint(float x, float y) {
        return mapBetweenRects(bounds, new RectF(thumbView.getWidth() / 2, thumbView.getHeight() / 2, areaSize - thumbView.getWidth() / 2, areaSize - thumbView.getHeight() / 2), x, y);
    }

    public void initViews() {
        DeviceManager.init();
        equalizer = DeviceManager.getEqSettings();
        // initViews runs again after a configuration change; without clearing, the first ten
        // entries would still be views from the old layout and selectPreset would restyle those.
        presetViews.clear();
        // Reset so the posted runnable in refreshLayout measures the new layout.
        areaSize = 0;
        bounds = new RectF(-10, -10, 10, 10);
        eqLayout = findViewById(R.id.eq_layou);
        CommandSender.applyOrientation(eqLayout, getResources().getConfiguration().orientation);
        mainLayout = findViewById(R.id.eq2);
        coordinateArea = findViewById(R.id.eq2_coordinate_area);
        soundEffectLayout = findViewById(R.id.eq2_sound_effect_layout);
        balanceLayout = findViewById(R.id.eq2_balance_layout);
        soundEffectButton = findViewById(R.id.eq_buttom_sound_effect);
        balanceButton = findViewById(R.id.eq_buttom_balance);
        resetButton = findViewById(R.id.eq_buttom_reset);
        soundEffectButton.setOnClickListener(this);
        balanceButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        thumbView = findViewById(R.id.eq2_thumb);
        thumbView.setOnTouchListener(thumbTouchListener);
        leftArrow = findViewById(R.id.eq2_left_imageview);
        rightArrow = findViewById(R.id.eq2_right_imageview);
        topArrow = findViewById(R.id.eq2_top_imageview);
        bottomArrow = findViewById(R.id.eq2_bottom_imageview);
        // refreshLayout needs mainLayout, coordinateArea, thumbView and equalizer, all assigned
        // above this call.
        refreshLayout();
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
        topArrow.setOnClickListener(this);
        bottomArrow.setOnClickListener(this);

        // selectBottomTab uses both tab buttons, both layouts and thumbView, which are all
        // assigned by now.
        selectBottomTab(selectedBottomTab);
        trebleSeekBar = findViewById(R.id.eq2_treble_seekbar);
        midrangeSeekBar = findViewById(R.id.eq2_midrange_seekbar);
        bassSeekBar = findViewById(R.id.eq2_bass_seekbar);
        trebleSeekBar.setOnSeekBarChangeListener(this);
        midrangeSeekBar.setOnSeekBarChangeListener(this);
        bassSeekBar.setOnSeekBarChangeListener(this);
        trebleValueText = findViewById(R.id.eq2_treble_show);
        midrangeValueText = findViewById(R.id.eq2_midrange_show);
        bassValueText = findViewById(R.id.eq2_bass_show);
        standardPresetText = findViewById(R.id.eq2_standard);
        userPresetText = findViewById(R.id.eq2_user);
        gentlePresetText = findViewById(R.id.eq2_gentle);
        classicalPresetText = findViewById(R.id.eq2_classical);
        jazzPresetText = findViewById(R.id.eq2_Jazz);
        popularPresetText = findViewById(R.id.eq2_popular);
        clubPresetText = findViewById(R.id.eq2_club);
        rockPresetText = findViewById(R.id.eq2_rock);
        onSitePresetText = findViewById(R.id.eq2_on_site);
        discoPresetText = findViewById(R.id.eq2_disco);
        standardPresetText.setOnClickListener(this);
        userPresetText.setOnClickListener(this);
        gentlePresetText.setOnClickListener(this);
        classicalPresetText.setOnClickListener(this);
        jazzPresetText.setOnClickListener(this);
        popularPresetText.setOnClickListener(this);
        clubPresetText.setOnClickListener(this);
        rockPresetText.setOnClickListener(this);
        onSitePresetText.setOnClickListener(this);
        discoPresetText.setOnClickListener(this);
        presetViews.add(standardPresetText);
        presetViews.add(userPresetText);
        presetViews.add(gentlePresetText);
        presetViews.add(classicalPresetText);
        presetViews.add(jazzPresetText);
        presetViews.add(popularPresetText);
        presetViews.add(clubPresetText);
        presetViews.add(rockPresetText);
        presetViews.add(onSitePresetText);
        presetViews.add(discoPresetText);

        loudnessIcon = findViewById(R.id.eq2_equal_loudness);
        loudnessIcon.setOnClickListener(this);
        // The icon starts from the device's current loudness state, and later clicks toggle that
        // state.
        loudnessIcon.setImageResource(equalizer.isEqualLoudness() ? R.mipmap.equal_loudness_on : R.mipmap.equal_loudness_off);

        // Must come after presetViews and the seek bars and value texts are set up, since
        // selectPreset styles every label and calls updateValues.
        selectPreset(selectedPreset);
    }

    /**
     * Band index 0 is treble, 1 midrange and 2 bass, the same mapping onProgressChanged uses when
     * writing.
     */
    public void updateValues() {
        trebleValueText.setText("" + equalizer.getBandValue(0));
        midrangeValueText.setText("" + equalizer.getBandValue(1));
        bassValueText.setText("" + equalizer.getBandValue(2));

        trebleSeekBar.setProgress(equalizer.getBandValue(0));
        midrangeSeekBar.setProgress(equalizer.getBandValue(1));
        bassSeekBar.setProgress(equalizer.getBandValue(2));
    }

    /**
     * Walks all ten ids: the matching index is sent as the preset number and highlighted, all
     * others get the plain background; an unknown id highlights nothing and sends nothing but is
     * still stored.
     */
    public void selectPreset(@IdRes int preset) {
        selectedPreset = preset;
        for (int i = 0; i < presetIds.length; i++) {
            if (preset == presetIds[i]) {
                equalizer.setPreset(i);
                updateValues();
                presetViews.get(i).setBackgroundResource(R.mipmap.btn_blue_pre);
            } else {
                presetViews.get(i).setBackgroundResource(R.drawable.eq2_reset);
            }
        }
    }

    public void selectBottomTab(@IdRes int id) {
        switch (id) {
            // the reset button only sends the reset command and keeps the current tab
            case R.id.eq_buttom_reset:
                CommandSender.sendCommand(36);
            default:
                // Puts both tabs back to the unselected look and hides both content layouts; the
                // balance layout becomes INVISIBLE, which keeps its space in the layout, while the
                // sound effect layout becomes GONE.
                switch (id) {
                    case R.id.eq_buttom_reset:
                        break;
                    default:
                        selectedBottomTab = id;
                        balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_balance, 0, 0);
                        soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_sound_effect, 0, 0);
                        balanceButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
                        soundEffectButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
                        soundEffectLayout.setVisibility(View.GONE);
                        balanceLayout.setVisibility(View.INVISIBLE);
                        break;
                }
                // Second pass highlights only the chosen tab and shows its layout.
                switch (id) {
                    case R.id.eq_buttom_balance:
                        balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_balance_pre, 0, 0);
                        balanceButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                        balanceLayout.setVisibility(View.VISIBLE);
                        // A zero size means the area was never measured, so refreshLayout is asked
                        // to measure it.
                        if (areaSize == 0) {
                            refreshLayout();
                        }
                        // Posted so the thumb is placed from the stored balance after the now
                        // visible layout has been laid out.
                        thumbView.post(new Runnable() {
                            @Override
                            public void run() {
                                placeThumbAt(equalizer.getBalance().getX(), equalizer.getBalance().getY());
                            }
                        });
                        break;
                    case R.id.eq_buttom_sound_effect:
                        soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_sound_pre, 0, 0);
                        soundEffectButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                        soundEffectLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.eq_buttom_reset:
                        break;
                }
        }
    }

    public void moveThumbByArrow(@IdRes int arrowId) {
        // Mapping values 1 and 2 and taking the difference gives the pixel size of one value unit;
        // with areaSize 400 and a 40 px thumb that is 360 / 20 = 18 px. Both points lie inside
        // -10..10, so neither is clamped.
        PointF p1 = toViewPoint(1, 1);
        PointF p2 = toViewPoint(2, 2);
        if (p1 != null && p2 != null) {
            PointF stp = new PointF(p2.x - p1.x, p2.y - p1.y);
            switch (arrowId) {
                case R.id.eq2_left_imageview:
                    moveThumb(thumbView.getLeft() - stp.x, thumbView.getTop());
                    break;
                case R.id.eq2_right_imageview:
                    moveThumb(thumbView.getLeft() + stp.x, thumbView.getTop());
                    break;
                case R.id.eq2_top_imageview:
                    moveThumb(thumbView.getLeft(), thumbView.getTop() - stp.y);
                    break;
                case R.id.eq2_bottom_imageview:
                    moveThumb(thumbView.getLeft(), thumbView.getTop() + stp.y);
                    break;
            }
            // After the step, the new centre is sent unrounded, as on drag release.
            applyThumbValue(thumbView.getLeft() + thumbView.getWidth() / 2, thumbView.getTop() + thumbView.getHeight() / 2);
        }
    }

    /**
     * Clamps left and top so the thumb stays fully inside the square, then positions it directly
     * with layout() rather than through layout params.
     */
    void moveThumb(float left, float top) {
        if (thumbView != null) {
            if (left < 0) {
                left = 0;
            }
            if (left > areaSize - thumbView.getWidth()) {
                left = areaSize - thumbView.getWidth();
            }
            if (top < 0) {
                top = 0;
            }
            if (top > areaSize - thumbView.getHeight()) {
                top = areaSize - thumbView.getHeight();
            }
            thumbView.layout((int) left, (int) top, (int) left + thumbView.getWidth(), (int) top + thumbView.getHeight());
        }
    }

    /**
     * Takes a centre pixel; callers build it from the thumb's left, top and half its size.
     */
    void applyThumbValue(int x, int y) {
        PointF point = toValuePoint(x, y);
        if (point != null) {
            equalizer.getBalance().setPosition(point.x, point.y);
        }
    }

    void placeThumbAt(float valueX, float valueY) {
        PointF point = toViewPoint(valueX, valueY);
        if (point != null) {
            // Subtracting half the thumb turns the mapped centre into the left and top that
            // moveThumb expects.
            moveThumb(point.x - thumbView.getWidth() / 2, point.y - thumbView.getHeight() / 2);
        }
    }

    public void refreshLayout() {
        // Posted so mainLayout has a measured height; the coordinate area becomes a square with
        // that side. Params are only set when the size changes, because setting them triggers
        // another layout pass and onGlobalLayout would call this method again without end.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                if (areaSize != mainLayout.getHeight()) {
                    areaSize = mainLayout.getHeight();
                    ViewGroup.LayoutParams lp = coordinateArea.getLayoutParams();
                    lp.height = (int) areaSize;
                    lp.width = (int) areaSize;
                    coordinateArea.setLayoutParams(lp);
                }

            }
        });
        // Runs at once, not in the posted runnable, so it uses areaSize as it stands at the time
        // of the call.
        placeThumbAt(equalizer.getBalance().getX(), equalizer.getBalance().getY());
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
        // Changes not made by the user are ignored, so progress set from code does not write back
        // to the equalizer.
        if (fromUser) {
            switch (seekBar.getId()) {
                case R.id.eq2_bass_seekbar:
                    bassValueText.setText("" + progress);
                    equalizer.setBandValue(2, progress);
                    break;
                case R.id.eq2_midrange_seekbar:
                    midrangeValueText.setText("" + progress);
                    equalizer.setBandValue(1, progress);
                    break;
                case R.id.eq2_treble_seekbar:
                    trebleValueText.setText("" + progress);
                    equalizer.setBandValue(0, progress);
                    break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {

    }

    @Override
    public void onDataReceived(byte[] bytes, int commandID) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.eq_buttom_balance:
            case R.id.eq_buttom_sound_effect:
            case R.id.eq_buttom_reset:
                selectBottomTab(view.getId());
                break;
            case R.id.eq2_equal_loudness:
                // Flips the stored state and shows the matching icon.
                if (!equalizer.isEqualLoudness()) {
                    equalizer.setEqualLoudness(true);
                    loudnessIcon.setImageResource(R.mipmap.equal_loudness_on);
                } else {
                    equalizer.setEqualLoudness(false);
                    loudnessIcon.setImageResource(R.mipmap.equal_loudness_off);
                }
                break;
            case R.id.eq2_left_imageview:
            case R.id.eq2_right_imageview:
            case R.id.eq2_top_imageview:
            case R.id.eq2_bottom_imageview:
                moveThumbByArrow(view.getId());
                break;
            case R.id.eq2_standard:
            case R.id.eq2_user:
            case R.id.eq2_gentle:
            case R.id.eq2_classical:
            case R.id.eq2_Jazz:
            case R.id.eq2_popular:
            case R.id.eq2_club:
            case R.id.eq2_rock:
            case R.id.eq2_on_site:
            case R.id.eq2_disco:
                selectPreset(view.getId());
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is reinflated for the new configuration, and initViews rebuilds every view
        // reference and restores tab and preset from the static fields.
        setContentView(R.layout.activity_eq2);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eq2);
        // Runs before initViews, while the content view is already set.
        CommandSender.initActivity(this, false);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {
        // Each layout pass remeasures the square, but only while the balance tab is visible.
        if (balanceLayout.getVisibility() == View.VISIBLE) {
            refreshLayout();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The layout listener is active only between onResume and onPause.
        eqLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        eqLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Orientation is applied again, and refreshLayout remeasures the square, each time the
        // screen comes back to the front.
        CommandSender.applyOrientation(eqLayout, getResources().getConfiguration().orientation);
        refreshLayout();
        // Registers this activity as the receiver for incoming device data.
        ModeActivity.setDataListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The command sender is released only when the whole app has left the foreground, not when
        // this screen alone stops.
        if (!ModeActivity.isAppInForeground(this)) {
            CommandSender.release();
        }
    }
}
