/*
 * Runs an equalizer screen that edits a shared EqSettings and PadModel and pushes each change to a
 * device as byte frames through CommandSender. onCreate fetches both models from DeviceManager
 * before initViews binds the views, so initViews and everything it calls depend on them being set.
 * User input flows one way: preset clicks, slider drags, the loudness switch, the cut-off spinner
 * and thumb moves on the square pad each write into the models and then call sendSettings, which
 * packs them into CommandSender.settingsFrame. Data of type 3 flows back through refresh, which
 * rebuilds the pad rectangle and redraws presets, panels, band rows and the thumb from the models.
 * Pad positions use a centred coordinate system with y growing upward, and the mapPoint pair
 * converts between it and view pixels.
 */
package com.ixvotix.treo;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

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
import data.PadModel;

public class EQ3Activity extends AppCompatActivity implements DataListener, View.OnClickListener, VerticalSeekBar.SeekBarListener, ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemSelectedListener {

    /**
     * Static, so the chosen tab outlives the activity instance; initViews restores it after
     * onCreate and after each configuration change. The reset button is never stored here.
     */
    public static int selectedSection = R.id.eq_buttom_sound_effect;
    /**
     * The array index is the preset number: it is what settings.getPreset returns and what
     * selectPreset writes into presetFrame[3]. presetViews is filled in this same order, so index
     * i names the same button in both.
     */
    private static final int[] presetIds = {
            R.id.eq3_standard, R.id.eq3_popular, R.id.eq3_classical, R.id.eq3_rock, R.id.eq3_Jazz, R.id.eq3_club
    };
    public TextView standardPreset, classicalPreset, jazzPreset, popularPreset, clubPreset, rockPreset;
    /**
     * Filled in initViews in presetIds order and cleared first there, so a re-run after a
     * configuration change does not append a second set of stale views.
     */
    public List presetViews = new ArrayList<TextView>();
    public LinearLayout padContainer;
    public LinearLayout coordinateArea;
    public LinearLayout treblePanel;
    public LinearLayout bassPanel;
    public LinearLayout midPanel;
    public LinearLayout bottomModePanel;
    public LinearLayout loudPanel;
    public LinearLayout frequencyPanel;
    public LinearLayout loudSwitchLayout;
    public ImageView loudSwitch;
    public Spinner cutOffSpinner;
    /**
     * Spinner entries; the selected position, not the text, is stored as the cut-off value and can
     * be sent in settingsFrame[5].
     */
    String[] bandLabels = {"80Hz", "120Hz", "160Hz"};
    public ImageView leftArrow;
    public ImageView rightArrow;
    public ImageView topArrow;
    public ImageView bottomArrow;
    public ImageView thumb;
    /**
     * Side of the square pad in pixels, taken from padContainer's height by syncLayout; 0 means
     * not yet measured, which selectSection checks before showing the balance tab.
     */
    public float padSize = 0;
    public VerticalSeekBar seekBar150;
    public VerticalSeekBar seekBar250;
    public VerticalSeekBar seekBar500;
    public VerticalSeekBar seekBar1k;

    /**
     * Index i here matches band index i in EqSettings and settingsFrame[6 + i]; row 0 holds the
     * 150 slider.
     */
    public List bandControls = new ArrayList<BandControl>();
    public TextView label150;
    public TextView label250;
    public TextView label500;
    public TextView label1k;
    public LinearLayout soundEffectPanel;
    public LinearLayout balancePanel;
    public LinearLayout chipLayout;
    public TextView soundEffectButton;
    public TextView balanceButton;
    public TextView resetButton;
    private EqSettings settings;
    private PadModel padModel;
    public ConstraintLayout rootLayout;


    /**
     * Highlights the button whose id matches and resets all the others, so an id not in presetIds
     * leaves every button unselected and settings untouched. Only a user click passes sendCommand
     * true; redraws from refresh and initViews pass false, so restoring state does not echo a
     * preset frame back.
     */
    private void selectPreset(int id, boolean sendCommand) {
        for (int i = 0; i < presetIds.length; i++) {
            if (id == presetIds[i]) {
                settings.selectSection(i);
                ((TextView) presetViews.get(i)).setBackgroundResource(R.mipmap.eq3_btn_blue_pre);
                if (sendCommand) {
                    // The preset index goes into byte 3 of the shared presetFrame before it is
                    // sent.
                    CommandSender.presetFrame[3] = (byte) i;
                    CommandSender.send(CommandSender.presetFrame);
                }
            } else {
                ((TextView) presetViews.get(i)).setBackgroundResource(R.drawable.eq3_reset);
            }
        }
    }

    private void updateBandRows() {
        for (int i = 0; i < bandControls.size(); i++) {
            // Row 0 is hidden on device types other than 2 and 3 whatever its max; only on those
            // two types does updateBandRow decide its visibility.
            if (i == 0 && DeviceManager.getDeviceType() != 2 && DeviceManager.getDeviceType() != 3) {
                ((BandControl) bandControls.get(i)).getLayout().setVisibility(View.GONE);
            } else {
                updateBandRow(i);
            }
        }
    }

    /**
     * Rebuilds padRect first because the pad size can change with device data, and centerThumbAt
     * maps through it. Example: width 20 and height 20 give RectF(-10, 10, 10, -10), top above
     * bottom, so y grows upward.
     */
    public void refresh() {
        int w = padModel.getPadWidth() / 2;
        int h = padModel.getPadHeight() / 2;
        padRect = new RectF(-w, h, w, -h);

        selectPreset(presetIds[settings.getPreset()], false);
        updatePanels();
        updateBandRows();
        centerThumbAt(padModel.getPosX(), padModel.getPosY());
    }

    /**
     * Writes into the shared settingsFrame array in place, so any byte not assigned here keeps
     * whatever the last call left there. isNow picks CommandSender.sendNow, used during drags,
     * over CommandSender.send.
     */
    public void sendSettings(boolean isNow) {
        byte[] data = CommandSender.settingsFrame;
        // Shifts the centred position to a non-negative byte: with width 20, posX -3.4 rounds to
        // -3 and becomes 7, and the range -10..10 becomes 0..20.
        data[2] = (byte) ((Math.round(padModel.getPosX()) + padModel.getPadWidth() / 2));
        data[3] = (byte) ((Math.round(padModel.getPosY()) + padModel.getPadHeight() / 2));
        data[4] = (byte) settings.getLoudness();
        // Byte 5 is 238 for fixed or silent devices, the cut-off index for subwoofer devices or
        // sub mode, and otherwise left as it was.
        if (DeviceManager.isFixed() || DeviceManager.isNoSound()) {
            data[5] = (byte) 238;
        } else if (DeviceManager.isSubwoofer() || DeviceManager.isSubMode()) {
            data[5] = (byte) settings.getCutOff();
        }
        data[6] = (byte) settings.getBandValue(0);
        data[7] = (byte) settings.getBandValue(1);
        data[8] = (byte) settings.getBandValue(2);
        data[9] = (byte) settings.getBandValue(3);
        // 238 here is the same value that updatePanels and updateBandRow treat as marking an
        // absent control.
        if (settings.getBottomMode() == 0) {
            data[10] = (byte) settings.getPreset();
        } else {
            data[10] = (byte) 238;
        }
        if (isNow) CommandSender.sendNow(data);
        else CommandSender.send(data);
    }

    /*将界面坐标系的坐标(x,y)转换为定义的padRect坐标系*/
    PointF viewToPad(float x, float y) {
        // Insets the view rectangle by half the thumb on each side, so the range of thumb centres,
        // not of its top-left corners, spans the whole pad. The coordinates are cast to int before
        // mapping, so sub-pixel positions are dropped.
        RectF viewRect = new RectF(thumb.getWidth() / 2,
                thumb.getHeight() / 2, padSize - (thumb.getWidth() / 2),
                padSize - (thumb.getHeight() / 2)
        );
        return mapPoint(viewRect, padRect, (int) x, (int) y);
    }

    /*1. 将坐标点(x,y)从定义的坐标系(srcRect)转换为界面坐标系(dstRect)
        2. 因为padRect的top大于bottom， 映射方法为 mapPointFlipped*/
    PointF mapPointFlipped(RectF srcRect, RectF dstRect, float x, float y) {
        // Null when padRect has not been built yet; callers check for null and do nothing.
        if (srcRect == null || dstRect == null) return null;
        PointF output = new PointF(0, 0);
        // Clamps first so points outside the source map to the nearest edge; the y checks are
        // reversed from mapPoint because here top is the larger value.
        if (x < srcRect.left) x = srcRect.left;
        if (x > srcRect.right) x = srcRect.right;
        if (y > srcRect.top) y = srcRect.top;
        if (y < srcRect.bottom) y = srcRect.bottom;

        // Linear map per axis. Example: padSize 300 and a 40-pixel thumb give a view rectangle of
        // (20, 20, 280, 280); with padRect(-10, 10, 10, -10), x 0 gives 20 + 260 * 10 / 20 = 150,
        // y 10 gives 20 and y -10 gives 280, so pad up becomes screen up.
        output.x = dstRect.left + (dstRect.right - dstRect.left) * (x - srcRect.left) / (srcRect.right - srcRect.left);
        output.y = dstRect.top + (dstRect.bottom - dstRect.top) * (y - srcRect.top) / (srcRect.bottom - srcRect.top);
        return output;
    }

    /*1. 将界面坐标系坐标点(x,y)从界面坐标系(srcRect)转换为定义的坐标系(dstRect)
       2. 因为界面坐标系的top小于bottom， 映射方法为 mapPoint*/
    PointF mapPoint(RectF srcRect, RectF dstRect, float x, float y) {
        if (srcRect == null || dstRect == null) return null;
        PointF output = new PointF(0, 0);
        // Clamps in screen orientation, where top is the smaller value, so a drag past the inset
        // edge pins to the pad border.
        if (x < srcRect.left) x = srcRect.left;
        if (x > srcRect.right) x = srcRect.right;
        if (y < srcRect.top) y = srcRect.top;
        if (y > srcRect.bottom) y = srcRect.bottom;

        // Inverse of mapPointFlipped: with the same rectangles, view point (150, 20) maps back to
        // pad (0, 10) because dstRect.bottom - dstRect.top is -20.
        output.x = dstRect.left + (dstRect.right - dstRect.left) * (x - srcRect.left) / (srcRect.right - srcRect.left);
        output.y = dstRect.top + (dstRect.bottom - dstRect.top) * (y - srcRect.top) / (srcRect.bottom - srcRect.top);
        return output;
    }

    /**
     * Centred pad rectangle built in initViews and refresh from PadModel's width and height; top
     * holds +h and bottom -h.
     */
    RectF padRect;


    /*将定义的坐标系的坐标(x,y)转换为界面坐标系*/
    PointF padToView(float x, float y) {
        // Uses the same inset as viewToPad, so a round trip through both maps lands back on the
        // same point.
        RectF viewRect = new RectF(thumb.getWidth() / 2, thumb.getHeight() / 2, padSize - thumb.getWidth() / 2, padSize - thumb.getHeight() / 2);
        return mapPointFlipped(padRect, viewRect, x, y);
    }

    public void initViews() {
        // Starting from zero forces syncLayout to remeasure the freshly inflated pad; the two
        // lists are cleared so their index-based lookups reach only the current views.
        padSize = 0;
        presetViews.clear();
        bandControls.clear();
        int w = padModel.getPadWidth() / 2;
        int h = padModel.getPadHeight() / 2;
        padRect = new RectF(-w, h, w, -h);

        rootLayout = findViewById(R.id.eq_layou);
        // Applied again on each onResume with the orientation current then.
        CommandSender.configureLayout(rootLayout, getResources().getConfiguration().orientation);
        soundEffectButton = findViewById(R.id.eq_buttom_sound_effect);
        balanceButton = findViewById(R.id.eq_buttom_balance);
        resetButton = findViewById(R.id.eq_buttom_reset);
        soundEffectButton.setOnClickListener(this);
        balanceButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        leftArrow = findViewById(R.id.eq3_left_imageview);
        rightArrow = findViewById(R.id.eq3_right_imageview);
        topArrow = findViewById(R.id.eq3_top_imageview);
        bottomArrow = findViewById(R.id.eq3_bottom_imageview);
        thumb = findViewById(R.id.eq3_thumb);
        thumb.setOnTouchListener(thumbTouchListener);

        padContainer = (LinearLayout) findViewById(R.id.eq3);
        coordinateArea = findViewById(R.id.eq3_coordinate_area);

        soundEffectPanel = (LinearLayout) findViewById(R.id.eq3_sound_effect_layout);
        balancePanel = (LinearLayout) findViewById(R.id.eq3_balance_layout);
        chipLayout = findViewById(R.id.chip2483);
        loudSwitch = findViewById(R.id.eq3_loud_show);
        loudSwitch.setOnClickListener(this);
        cutOffSpinner = findViewById(R.id.cut_off_frequency_show);
        ArrayAdapter cutOffSpinnerAdapter = new ArrayAdapter<>(this, R.layout.adapter_mytopactionbar_spinner, bandLabels);
        cutOffSpinner.setAdapter(cutOffSpinnerAdapter);
        cutOffSpinner.setOnItemSelectedListener(this);
        // Posts a measurement of the pad container; the resize runs after layout, while the thumb
        // centring inside syncLayout runs at once.
        syncLayout();

        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
        topArrow.setOnClickListener(this);
        bottomArrow.setOnClickListener(this);

        // Needs soundEffectPanel, balancePanel, thumb and the three tab buttons, all found above.
        selectSection(selectedSection);

        standardPreset = (TextView) findViewById(R.id.eq3_standard);
        classicalPreset = (TextView) findViewById(R.id.eq3_classical);
        jazzPreset = (TextView) findViewById(R.id.eq3_Jazz);
        popularPreset = (TextView) findViewById(R.id.eq3_popular);
        clubPreset = (TextView) findViewById(R.id.eq3_club);
        rockPreset = (TextView) findViewById(R.id.eq3_rock);

        standardPreset.setOnClickListener(this);
        classicalPreset.setOnClickListener(this);
        jazzPreset.setOnClickListener(this);
        popularPreset.setOnClickListener(this);
        clubPreset.setOnClickListener(this);
        rockPreset.setOnClickListener(this);
        // Added in presetIds order, not the findViewById order above, which is what keeps index i
        // matching.
        presetViews.add(standardPreset);
        presetViews.add(popularPreset);
        presetViews.add(classicalPreset);
        presetViews.add(rockPreset);
        presetViews.add(jazzPreset);
        presetViews.add(clubPreset);


        label150 = findViewById(R.id.eq3_seekbar_150_show);
        label250 = findViewById(R.id.eq3_seekbar_250_show);
        label500 = findViewById(R.id.eq3_seekbar_500_show);
        label1k = findViewById(R.id.eq3_seekbar_1k_show);
        seekBar150 = findViewById(R.id.eq3_seekbar_150);
        seekBar250 = findViewById(R.id.eq3_seekbar_250);
        seekBar500 = findViewById(R.id.eq3_seekbar_500);
        seekBar1k = findViewById(R.id.eq3_seekbar_1k);
        seekBar150.setOnSeekBarChangeListener(this);
        seekBar250.setOnSeekBarChangeListener(this);
        seekBar500.setOnSeekBarChangeListener(this);
        seekBar1k.setOnSeekBarChangeListener(this);

        loudPanel = findViewById(R.id.eq3_loud);
        bassPanel = findViewById(R.id.eq3_bass);
        treblePanel = findViewById(R.id.eq3_treble);
        midPanel = findViewById(R.id.eq3_mid);
        bottomModePanel = findViewById(R.id.eq3_bottom_mode);

        // Band index order 0 to 3; each slider is paired with the row layout that updateBandRow
        // shows or hides for it.
        bandControls.add(new BandControl(R.id.eq3_seekbar_150, seekBar150, label150, loudPanel));
        bandControls.add(new BandControl(R.id.eq3_seekbar_250, seekBar250, label250, bassPanel));
        bandControls.add(new BandControl(R.id.eq3_seekbar_500, seekBar500, label500, treblePanel));
        bandControls.add(new BandControl(R.id.eq3_seekbar_1k, seekBar1k, label1k, midPanel));

        frequencyPanel = findViewById(R.id.eq3_frequency);
        loudSwitchLayout = findViewById(R.id.eq3_loud_switch);

        // Last because selectPreset, updateBandRows and updatePanels read presetViews,
        // bandControls, frequencyPanel and loudSwitchLayout, which are only ready at this point.
        selectPreset(presetIds[settings.getPreset()], false);
        updateBandRows();
        updatePanels();
    }

    public void updatePanels() {
        // The frequency panel is shown only for device types 2 and 3, the same types that keep
        // band row 0.
        if (DeviceManager.getDeviceType() != 2 && DeviceManager.getDeviceType() != 3) {
            frequencyPanel.setVisibility(View.GONE);
        } else {
            frequencyPanel.setVisibility(View.VISIBLE);
        }
        updateSwitches();
        // 0xEE hides the bottom-mode panel; any other value shows it.
        if (settings.getBottomMode() == 0xEE) {//238
            bottomModePanel.setVisibility(View.GONE);
        } else {
            bottomModePanel.setVisibility(View.VISIBLE);
        }
    }

    public void updateSwitches() {
        // A programmatic selection reaches onItemSelected, which sends nothing because the
        // position already equals the stored cut-off.
        cutOffSpinner.setSelection(settings.getCutOff());
        // This method only ever hides the switch row; a value of 238 also falls to the off image
        // below, since only 1 counts as on.
        if (settings.getLoudness() == 238) {
            loudSwitchLayout.setVisibility(View.GONE);
        }
        if (settings.getLoudness() == 1) {
            loudSwitch.setImageResource(R.mipmap.switch_on);
        } else {
            loudSwitch.setImageResource(R.mipmap.switch_off);
        }
    }


    public void selectSection(int id) {
        // Reset is an action, not a tab, so it neither replaces the stored tab nor resets the
        // buttons and panels; the current tab stays shown.
        if (id != R.id.eq_buttom_reset) selectedSection = id;
        if (id != R.id.eq_buttom_reset) {
            balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_balance, 0, 0);
            soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_sound_effect, 0, 0);
            balanceButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            soundEffectButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            soundEffectPanel.setVisibility(View.GONE);
            balancePanel.setVisibility(View.INVISIBLE);
        }
        switch (id) {
            case R.id.eq_buttom_balance:
                balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_balance_pre, 0, 0);
                balanceButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                balancePanel.setVisibility(View.VISIBLE);
                // The pad may not have been measured while the balance tab was hidden, so an unset
                // size triggers a measurement.
                if (padSize == 0) syncLayout();

               // Posted so centring runs after the panel becomes visible and is laid out, when the
               // thumb and padSize have real sizes.
               thumb.post(new Runnable() {
                    @Override
                    public void run() {
                        centerThumbAt(padModel.getPosX(), padModel.getPosY());
                    }
                });
                break;
            case R.id.eq_buttom_reset:
                // Sends command 0x24 alone; local settings are not changed here and are redrawn
                // only when incoming data triggers refresh.
                CommandSender.sendCommand(0x24);
                break;
            case R.id.eq_buttom_sound_effect:
                soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_sound_pre, 0, 0);
                soundEffectButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                soundEffectPanel.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void nudgeThumb(int id) {
        // Measures one pad unit in pixels by mapping two neighbouring points. Example with the
        // rectangles used above: (1, 1) maps to (163, 137) and (2, 2) to (176, 124), so the x step
        // is 13 and the y step is -13.
        PointF a = padToView(1, 1);
        PointF b = padToView(2, 2);
        if (a == null || b == null) return;
        PointF dstAbsolute = new PointF((b.x - a.x), (b.y - a.y));
        switch (id) {
            case R.id.eq3_top_imageview:
                // The y step is negative because pad up is screen up, so adding it moves the thumb
                // up and subtracting it in the bottom case moves it down.
                moveThumb(thumb.getLeft(), thumb.getTop() + dstAbsolute.y);
                break;
            case R.id.eq3_left_imageview:
                moveThumb(thumb.getLeft() - dstAbsolute.x, thumb.getTop());
                break;
            case R.id.eq3_right_imageview:
                moveThumb(thumb.getLeft() + dstAbsolute.x, thumb.getTop());
                break;
            case R.id.eq3_bottom_imageview:
                moveThumb(thumb.getLeft(), thumb.getTop() - dstAbsolute.y);
                break;
        }
        // thumb.layout in moveThumb updates getLeft and getTop at once, so the new centre is
        // stored in PadModel and sent with a queued send.
        moveThumbTo(thumb.getLeft() + thumb.getWidth() / 2, thumb.getTop() + thumb.getHeight() / 2);
    }

    public void updateBandRow(int i) {
        // A max of 238 marks the band as absent and hides its row.
        if (settings.getBandMaxes()[i] != 238) {//238
            ((BandControl) bandControls.get(i)).getLayout().setVisibility(View.VISIBLE);
            if (((BandControl) bandControls.get(i)).getSeekBar().getMax() != settings.getBandMaxes()[i]) {
                ((BandControl) bandControls.get(i)).getSeekBar().setMax(settings.getBandMaxes()[i]);
            }
            int bandValue = settings.getBandValue(i);
            // A value of 238 leaves the bar and label as they were. The label is centred on zero:
            // max 20 with value 13 shows "3", and value 0 shows "-10".
            if (bandValue != 238) {//238
                ((BandControl) bandControls.get(i)).getSeekBar().setProgress(bandValue);
                ((BandControl) bandControls.get(i)).getLabel().setText(bandValue - (settings.getBandMaxes()[i] / 2) + "");
            }
        } else {
            ((BandControl) bandControls.get(i)).getLayout().setVisibility(View.GONE);
        }
    }

  @SuppressLint("ClickableViewAccessibility")
  View.OnTouchListener thumbTouchListener = new View.OnTouchListener() {
        // Finger position inside the thumb at ACTION_DOWN, kept as an anchor; since the view moves
        // with the finger, each move's offset from it is how far to shift the thumb.
        float x = 0;
        float y = 0;

        // Last rounded pad position sent; both start at 0, so a first move that rounds to (0, 0)
        // sends nothing.
        float lastX = 0;
        float lastY = 0;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = motionEvent.getX();
                    y = motionEvent.getY();
                    // Returning true for down lets the following move and up events reach this
                    // listener; any other action returns false.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float mx = motionEvent.getX() - x;
                    float my = motionEvent.getY() - y;
                    moveThumb(view.getLeft() + mx, view.getTop() + my);
                    PointF loc = viewToPad(view.getLeft() + view.getWidth() / 2, view.getTop() + view.getHeight() / 2);
                    // Sends only when the half-up rounded pad position changes, which limits
                    // immediate sends to one per pad unit crossed. PadModel gets the truncated
                    // value, so for -2.6 it stores -2 while lastX holds -3.
                    if ((lastX != new BigDecimal(loc.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue()) ||
                            (lastY != new BigDecimal(loc.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue())) {
                        lastX = new BigDecimal(loc.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        lastY = new BigDecimal(loc.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        padModel.setPosition((int) loc.x, (int) loc.y);
                        sendSettings(true);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    try {
                        // Blocks the calling thread for 250 ms before the release position is
                        // stored.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The release position is stored with its fractional part and sent with a
                    // queued send, not sendNow.
                    moveThumbTo(thumb.getLeft() + thumb.getWidth() / 2, thumb.getTop() + thumb.getHeight() / 2);
                    return true;
            }
            return false;
        }
    };

    void moveThumb(float x, float y) {
        if (thumb != null) {
            // Clamps the top-left corner so the whole thumb stays inside the padSize square.
            if (x < 0) x = 0;
            if (x > (padSize - thumb.getWidth())) x = padSize - thumb.getWidth();
            if (y < 0) y = 0;
            if (y > (padSize - thumb.getHeight())) y = padSize - thumb.getHeight();
            thumb.layout((int) x, (int) y, (int) x + thumb.getWidth(), (int) y + thumb.getHeight());
        }
    }

    /**
     * Takes a thumb centre in view pixels, stores the mapped pad position unrounded and queues a
     * send.
     */
    void moveThumbTo(int x, int y) {
        PointF rv = viewToPad(x, y);
        if (rv == null) return;
        padModel.setPosition(rv.x, rv.y);
        sendSettings(false);

    }

    /**
     * Takes pad coordinates and places the thumb so that its centre lands on the mapped view
     * point.
     */
    void centerThumbAt(float x, float y) {
        PointF rv = padToView(x, y);
        if (rv == null) return;
        moveThumb(rv.x - (thumb.getWidth() / 2), rv.y - (thumb.getHeight() / 2));
    }

    @Override
    public void onProgressChanged(VerticalSeekBar verticalSeekBar, int progress, boolean fromUser) {
        // Ignores changes made from code, such as setProgress in updateBandRow, so redrawing from
        // device data does not send it back.
        if (!fromUser) return;
        // lastProgress is shared by all four bars and set from the bar when its drag starts, so
        // only a repeat of the last handled value is dropped.
        if (lastProgress == progress) return;
        lastProgress = progress;
        switch (verticalSeekBar.getId()) {
            case R.id.eq3_seekbar_150:
            case R.id.eq3_seekbar_250:
            case R.id.eq3_seekbar_500:
            case R.id.eq3_seekbar_1k:
                for (int j = 0; j < bandControls.size(); j++) {
                    // Finds the band index by matching the bar id, then updates that band's label
                    // and setting and sends immediately while dragging.
                    if (verticalSeekBar.getId() == ((BandControl) bandControls.get(j)).getBandId()) {
                        ((BandControl) bandControls.get(j)).getLabel().setText(progress - (settings.getBandMaxes()[j] / 2) + "");
                        settings.setBandValue(j, progress);
                        sendSettings(true);
                    }
                }
                break;
        }
    }


    @Override
    public void onStartTrackingTouch(VerticalSeekBar verticalSeekBar) {
        // Seeds lastProgress with this bar's value, so the shared guard in onProgressChanged is
        // relative to the bar being dragged, and queues a send of the current settings.
        lastProgress = verticalSeekBar.getProgress();
        sendSettings(false);
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar) {
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.eq3_Jazz:
            case R.id.eq3_club:
            case R.id.eq3_classical:
            case R.id.eq3_popular:
            case R.id.eq3_rock:
            case R.id.eq3_standard:
                // The preset frame is sent first; the band rows then redraw from settings after
                // settings.selectSection has run inside selectPreset.
                selectPreset(view.getId(), true);
                updateBandRows();
                break;
            case R.id.eq3_loud_show:
                // Only 0 turns the switch on; 1 or any other value, 238 included, turns it off and
                // stores 0.
                if (settings.getLoudness() == 0) {
                    loudSwitch.setImageResource(R.mipmap.switch_on);
                    settings.setLoud(1);
                } else {
                    loudSwitch.setImageResource(R.mipmap.switch_off);
                    settings.setLoud(0);
                }
                sendSettings(false);
                break;
            case R.id.eq_buttom_balance:
            case R.id.eq_buttom_reset:
            case R.id.eq_buttom_sound_effect:
                selectSection(view.getId());
                break;
            case R.id.eq3_bottom_imageview:
            case R.id.eq3_left_imageview:
            case R.id.eq3_right_imageview:
            case R.id.eq3_top_imageview:
                nudgeThumb(view.getId());
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-inflates the layout for the new configuration and rebinds all views; the models and
        // the static selectedSection carry the state across.
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_eq3);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eq3);
        // settings and padModel must be set before initViews, which reads both.
        CommandSender.init(this, false);
        settings = DeviceManager.getSettings();
        padModel = settings.getPadModel();
        initViews();
    }

    @Override
    public void onDataReceived(byte[] data, int type) {
        // Only type 3 triggers a redraw; the payload is not read here because refresh reads the
        // models.
        if (type == 3) {
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onGlobalLayout() {
        // Registered in onResume and removed in onPause; syncLayout changes the size only when the
        // height differs, so the layout pass that its resize causes ends without a further change.
        if (balancePanel.getVisibility() == View.VISIBLE) syncLayout();
    }

    public void syncLayout() {
        padContainer.post(new Runnable() {
            @Override
            public void run() {
                // Makes coordinateArea a square whose side is the container's height.
                if (padSize != padContainer.getHeight()) {
                    padSize = padContainer.getHeight();
                    ViewGroup.LayoutParams layoutParams = coordinateArea.getLayoutParams();
                    layoutParams.height = (int) padSize;
                    layoutParams.width = (int) padSize;
                    coordinateArea.setLayoutParams(layoutParams);
                }
            }
        });
        // Runs immediately with whatever padSize held before the posted resize; for the balance
        // tab, selectSection posts a second centring.
        centerThumbAt(padModel.getPosX(), padModel.getPosY());
    }

    /**
     * Shared by all four sliders; see onProgressChanged.
     */
    int lastProgress = 0;

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The position is the index into bandLabels; the equality check drops the callback caused
        // by setSelection in updateSwitches.
        if (position != settings.getCutOff()) {
            settings.setCutOff(position);
            sendSettings(false);
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the addOnGlobalLayoutListener in onResume, so a paused screen does not resize
        // the pad.
        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Groups one band's slider id, bar, value label and row layout; its index in bandControls is
     * the band index.
     */
    class BandControl {
        private int bandId;
        private VerticalSeekBar seekBar;
        private TextView label;
        private LinearLayout layout;

        public LinearLayout getLayout() {
            return layout;
        }

        public int getBandId() {
            return bandId;
        }

        public VerticalSeekBar getSeekBar() {
            return seekBar;
        }

        public TextView getLabel() {
            return label;
        }

        public BandControl(int bandId, VerticalSeekBar seekBar, TextView label, LinearLayout layout) {
            this.bandId = bandId;
            this.seekBar = seekBar;
            this.label = label;
            this.layout = layout;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied again here because the orientation may have changed while the screen was paused.
        CommandSender.configureLayout(rootLayout, getResources().getConfiguration().orientation);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Registers this screen as the data listener before refresh, so data arriving after resume
        // reaches onDataReceived.
        ModeActivity.setDataListener(this);
        refresh();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops CommandSender only when ModeActivity.isAppInForeground returns false.
        if (!ModeActivity.isAppInForeground(this)) {
            CommandSender.stop();
        }
    }


}
