/*
 * Screen for setting a light's colour, keeping three views of one RGB value in step: a colour
 * wheel, three vertical seek bars with number labels, and seven preset swatches. Every edit is
 * written into the shared LightSettings object from DeviceManager, then sent through
 * CommandSender, using continuous sends while dragging and a plain send on release. Preset taps
 * also send a separate preset command, and the auto-mode switch disables manual controls. Device
 * data of type 8 arriving through the DataListener reloads the screen via refresh, which is also
 * the last step of initViews.
 */
package com.ixvotix.treo;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.view.ColorPickerView;
import com.ixvotix.treo.view.VerticalSeekBar;
import com.ixvotix.treo.view.VolumeOverlay;

import util.HexUtil;
import callback.DataListener;
import device.DeviceManager;
import logging.Logger;
import lights.LightSettings;

public class ColorfulLightsActivity extends AppCompatActivity implements DataListener, View.OnClickListener, VerticalSeekBar.SeekBarListener {

    public ConstraintLayout backgroundLayout;

    public ImageView lightColor0;
    public ImageView lightColor1;
    public ImageView lightColor2;
    public ImageView lightColor3;
    public ImageView lightColor4;
    public ImageView lightColor5;
    public ImageView lightColor6;
    public ImageView automaticSwitchImage;
    public VerticalSeekBar redSeekBar;
    public VerticalSeekBar greenSeekBar;
    public VerticalSeekBar blueSeekBar;
    public TextView redText;
    public TextView greenText;
    public TextView blueText;
    public TextView lightShow1;
    public TextView lightShow2;
    public LinearLayout pickerLayout;
    public int lastProgress = 0;
    /**
     * Side length in pixels computed in initViews from the screen size; it keeps its previous
     * value (0 at first) when the orientation is neither portrait nor landscape.
     */
    int pickerSize;
    /**
     * Shared light state that every handler reads and writes, so it must be assigned before
     * initViews runs.
     */
    private LightSettings settings;
    private VolumeOverlay volumeOverlay;
    /**
     * Seven colours handed to the colour wheel; the list begins and ends on the same red value.
     */
    private final int[] presetColors = {
            0xFFFF0000, // 红色
            0xFFFF00FF, // 紫色
            0xFF0000FF, // 蓝色
            0xFF00FFFF, // 蓝绿色
            0xFF00FF00, // 绿色
            0xFFFFFF00, // 黄色
            0xFFFF0000  // 红色
    };
    /**
     * Colour-wheel callbacks: a change copies the RGB channels into the bars, labels and settings
     * and streams the colour, and a release sends the final colour once.
     */
    private ColorPickerView.ColorPickerListener pickerListener = new ColorPickerView.ColorPickerListener() {
        @Override
        public void onColorChanged(int color, int red, int green, int blue) {

            redSeekBar.setProgress(red);
            greenSeekBar.setProgress(green);
            blueSeekBar.setProgress(blue);

            redText.setText(red + "");
            greenText.setText(green + "");
            blueText.setText(blue + "");

            settings.setRed(red);
            settings.setGreen(green);
            settings.setBlue(blue);

            // Sent as a drag update; the one-shot send happens in onPickerReleased.
            pushColor(true);

            // Runs after the settings hold the new channels, because it recomputes the highlighted
            // swatch from them.
            updateSelectedPreset();

        }

        @Override
        public void onPickerMoved(int id) {


        }

        @Override
        public void onPickerReleased() {
            pushColor(false);
        }
    };
    private ColorPickerView colorPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_colorful_lights);

        CommandSender.setupActivity(this, false);

        // 初始化 settings 变量
        DeviceManager.getInstance();
        // settings must be set before initViews, whose closing refresh reads it; volumeOverlay
        // must likewise exist before initViews calls initFloatViews.
        settings = DeviceManager.get().getLightSettings();

        // 初始化 volumeOverlay 变量
        volumeOverlay = new VolumeOverlay(this);

        // 初始化其他视图
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume, and this activity then becomes the receiver of incoming device
        // data, so type 8 updates reach onDataReceived.
        CommandSender.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
        ModeActivity.setDataListener(this);


    }

    @Override
    protected void onStop() {
        super.onStop();
        // The shared sender is released only when ModeActivity reports that the app is not in the
        // foreground.
        if (!ModeActivity.isAppInForeground(this)) {
            CommandSender.release();
        }
    }

    /**
     * Auto mode 1 turns the switch image on, clears swatch highlights and disables the wheel and
     * all three bars; any other value enables them. A device that is not colour-adjustable keeps
     * the wheel disabled either way, overriding the else branch.
     */
    private void updateAutomaticSwitch() {
        Logger.debug("setAutomatic_switch_image" + settings.getAutoMode());

        if (settings.getAutoMode() == 1) {
            automaticSwitchImage.setImageResource(R.drawable.set_on);
            clearPresetSelection();
            colorPicker.setEnabled(false);

            redSeekBar.setEnabled(false);
            greenSeekBar.setEnabled(false);
            blueSeekBar.setEnabled(false);

        } else {
            automaticSwitchImage.setImageResource(R.drawable.set_off);
            colorPicker.setEnabled(true);

            redSeekBar.setEnabled(true);
            greenSeekBar.setEnabled(true);
            blueSeekBar.setEnabled(true);
        }
        if (!DeviceManager.getInstance().isColorAdjustable()) {
            colorPicker.setEnabled(false);
        }
    }

    private void clearPresetSelection() {
        Logger.debug("unSelColor");
        lightColor0.setSelected(false);
        lightColor1.setSelected(false);
        lightColor2.setSelected(false);
        lightColor3.setSelected(false);
        lightColor4.setSelected(false);
        lightColor5.setSelected(false);
        lightColor6.setSelected(false);
    }

    /**
     * Rebuilds the screen from settings. Adjustment mode 0 shows the two light-show views and
     * reapplies the stored preset number, which also overwrites the RGB channels; any other mode
     * shows the stored RGB as is. The final updateSelectedPreset re-derives the highlighted swatch
     * from the resulting channels.
     */
    public void refresh() {

        if (settings.getAdjustmentMode() == 0) {

            lightShow2.setVisibility(View.VISIBLE);
            lightShow1.setVisibility(View.VISIBLE);

        } else {
            lightShow2.setVisibility(View.GONE);
            lightShow1.setVisibility(View.GONE);
        }
        updateAutomaticSwitch();
        if (settings.getAdjustmentMode() == 0) {
            Logger.debug("getAdjustmentMode 0");
            applyPreset(settings.getPreset());
        } else {
            redText.setText(settings.getRed() + "");
            greenText.setText(settings.getGreen() + "");
            blueText.setText(settings.getBlue() + "");

            redSeekBar.setProgress(settings.getRed());
            greenSeekBar.setProgress(settings.getGreen());
            blueSeekBar.setProgress(settings.getBlue());
            colorPicker.setColor(Color.argb(255, settings.getRed(), settings.getGreen(), settings.getBlue()));
        }
        updateSelectedPreset();
    }

    /**
     * Stores the preset, writes its fixed RGB into settings and mirrors it to the labels, bars and
     * wheel. Preset numbers do not follow swatch order: 1 is green on lightColor4, 4 is purple on
     * lightColor1, and so on. A value outside 0 to 6 leaves the channels unchanged but is still
     * stored and the views are refreshed. Swatches are highlighted only while auto mode is 0.
     * Nothing is sent to the device here; callers do that.
     */
    public void applyPreset(int preset) {
        settings.setPreset(preset);
        clearPresetSelection(); // 清除之前的选中状态

        HexUtil.log("JumpRegulation:" + preset);

        switch (preset) {
            case 0: // 红色
                settings.setRed(255);
                settings.setGreen(0);
                settings.setBlue(0);
                if (settings.getAutoMode() == 0) {
                    lightColor0.setSelected(true);
                }
                break;
            case 1: // 绿色
                settings.setRed(0);
                settings.setGreen(255);
                settings.setBlue(0);
                if (settings.getAutoMode() == 0) {
                    lightColor4.setSelected(true);
                }
                break;
            case 2: // 蓝色
                settings.setRed(0);
                settings.setGreen(0);
                settings.setBlue(255);
                if (settings.getAutoMode() == 0) {
                    lightColor2.setSelected(true);
                }
                break;
            case 3: // 黄色
                settings.setRed(255);
                settings.setGreen(255);
                settings.setBlue(0);
                if (settings.getAutoMode() == 0) {
                    lightColor5.setSelected(true);
                }
                break;
            case 4: // 紫色
                settings.setRed(255);
                settings.setGreen(0);
                settings.setBlue(255);
                if (settings.getAutoMode() == 0) {
                    lightColor1.setSelected(true);
                }
                break;
            case 5: // 青色
                settings.setRed(0);
                settings.setGreen(255);
                settings.setBlue(255);
                if (settings.getAutoMode() == 0) {
                    lightColor3.setSelected(true);
                }
                break;
            case 6: // 白色
                settings.setRed(255);
                settings.setGreen(255);
                settings.setBlue(255);
                if (settings.getAutoMode() == 0) {
                    lightColor6.setSelected(true);
                }
                break;
        }

        // 更新 UI 显示
        redText.setText(settings.getRed() + "");
        greenText.setText(settings.getGreen() + "");
        blueText.setText(settings.getBlue() + "");

        redSeekBar.setProgress(settings.getRed());
        greenSeekBar.setProgress(settings.getGreen());
        blueSeekBar.setProgress(settings.getBlue());

        // 更新颜色选择器的颜色
        colorPicker.setColor(Color.argb(255, settings.getRed(), settings.getGreen(), settings.getBlue()));
    }

    // 更新当前选中预设
    public void updateSelectedPreset() {
        // Encodes which channels are exactly 255 as bits: red 1, green 2, blue 4. Example: 255, 0,
        // 255 gives 1 + 0 + 4 = 5, which maps to preset 4 and lightColor1.
        int red = settings.getRed() == 255 ? 1 : 0;
        int green = settings.getGreen() == 255 ? 1 : 0;
        int blue = settings.getBlue() == 255 ? 1 : 0;
        int presetIndex = red + green * 2 + blue * 4;

        // Highlights are cleared first, so a non-preset colour or auto mode 1 leaves no swatch
        // selected.
        clearPresetSelection();

        boolean isExactPreset = true;

        // A channel that is neither 0 nor 255, such as 128, means the colour matches no preset.
        if (red == 0 && settings.getRed() != 0) isExactPreset = false;
        if (green == 0 && settings.getGreen() != 0) isExactPreset = false;
        if (blue == 0 && settings.getBlue() != 0) isExactPreset = false;

        if (isExactPreset) {
            if (settings.getAutoMode() == 0) {
                // All channels at 0 give index 0, which has no case, so black selects nothing and
                // keeps the stored preset. The case-to-preset pairs mirror applyPreset.
                switch (presetIndex) {

                    case 1:
                        settings.setPreset(0);
                        lightColor0.setSelected(true);
                        break;
                    case 2:
                        settings.setPreset(1);
                        lightColor4.setSelected(true);
                        break;
                    case 3:
                        settings.setPreset(3);
                        lightColor5.setSelected(true);
                        break;
                    case 4:
                        settings.setPreset(2);
                        lightColor2.setSelected(true);
                        break;
                    case 5:
                        settings.setPreset(4);
                        lightColor1.setSelected(true);
                        break;
                    case 6:
                        settings.setPreset(5);
                        lightColor3.setSelected(true);
                        break;
                    case 7:
                        settings.setPreset(6);
                        lightColor6.setSelected(true);
                        break;
                }

            }
        }
    }

    /**
     * Writes the RGB into bytes 3 to 5 of CommandSender.colorCommand itself, not a copy, so that
     * shared array keeps the last colour. The cast keeps the low eight bits, so 255 becomes byte
     * -1. isDrag picks sendContinuous while the user is still moving and send for the final value.
     */
    public void pushColor(boolean isDrag) {
        byte[] regulation = CommandSender.colorCommand;

        regulation[3] = (byte) settings.getRed(); // R
        regulation[4] = (byte) settings.getGreen(); // G
        regulation[5] = (byte) settings.getBlue(); // B

        if (isDrag) {
            CommandSender.sendContinuous(regulation);
        } else {
            CommandSender.send(regulation);
        }
    }

    /**
     * Binds all views on the current layout. It is called from onCreate and again after each
     * configuration change, and each call builds and adds a new colour wheel. It ends with refresh
     * so the views show the current settings.
     */
    public void initViews() {

        automaticSwitchImage = findViewById(R.id.automatic_switch_image);

        automaticSwitchImage.setOnClickListener(this);
        ImageButton blockBtn = findViewById(R.id.block_btn);
        blockBtn.setOnClickListener(this);

        volumeOverlay.initFloatViews();

        // 初始化颜色选择器的布局
        pickerLayout = findViewById(R.id.light_color_pickerview_layout);


        backgroundLayout = findViewById(R.id.background_by);
        CommandSender.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Wheel size follows the shorter room available. Landscape example: 2000 by 1000 pixels at
        // density 2 gives a 40 px margin and min(571, 480) = 480. Portrait uses the smaller of two
        // sevenths of the height and half the width.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int topMargin = (int) Math.ceil((20 * this.getResources().getDisplayMetrics().density));
            pickerSize = Math.min((width * 2 / 7), ((height - topMargin) / 2));
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pickerSize = Math.min((height * 2 / 7), width / 2);
        }

        // These are static fields on ColorPickerView, so they are set before the wheel is
        // constructed; a pickerSize of 480 gives 480 * 7 / 9 = 373.
        ColorPickerView.pickerWidth = pickerSize * 7 / 9;
        ColorPickerView.pickerHeight = pickerSize * 7 / 9;


        colorPicker = new ColorPickerView(this, pickerListener, 5555, presetColors);
        pickerLayout.addView(colorPicker);


        // 初始化 SeekBar
        redSeekBar = findViewById(R.id.eq2_R_seekbar);
        greenSeekBar = findViewById(R.id.eq2_G_seekbar);
        blueSeekBar = findViewById(R.id.eq2_B_seekbar);

        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);

        // Without colour adjustment the seek bar container is hidden and the wheel disabled;
        // updateAutomaticSwitch keeps the wheel disabled afterwards.
        if (!DeviceManager.getInstance().isColorAdjustable()) {
            findViewById(R.id.fl_seek).setVisibility(View.GONE);
            colorPicker.setEnabled(false);
        }

        // 初始化文本视图
        redText = findViewById(R.id.eq2_R_show);
        greenText = findViewById(R.id.eq2_G_show);
        blueText = findViewById(R.id.eq2_B_show);

        // 初始化 ImageView
        lightColor0 = findViewById(R.id.light_color_0);
        lightColor1 = findViewById(R.id.light_color_1);
        lightColor2 = findViewById(R.id.light_color_2);
        lightColor3 = findViewById(R.id.light_color_3);
        lightColor4 = findViewById(R.id.light_color_4);
        lightColor5 = findViewById(R.id.light_color_5);
        lightColor6 = findViewById(R.id.light_color_6);

        // 设置点击监听
        lightColor0.setOnClickListener(this);
        lightColor1.setOnClickListener(this);
        lightColor2.setOnClickListener(this);
        lightColor3.setOnClickListener(this);
        lightColor4.setOnClickListener(this);
        lightColor5.setOnClickListener(this);
        lightColor6.setOnClickListener(this);

        lightShow1 = findViewById(R.id.light_show_1);
        lightShow2 = findViewById(R.id.light_show_2);

        lightShow1.setOnClickListener(this);
        lightShow2.setOnClickListener(this);

        // Needs every view above to be bound, since refresh touches the labels, bars, swatches and
        // wheel.
        refresh();
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change settings. Each step updates one channel's label and value,
        // re-derives the swatch, streams the colour and moves the wheel to match. The final value
        // is sent in onStopTrackingTouch.
        if (fromUser) {
            lastProgress = progress;

            int id = seekBar.getId();
            if (id == R.id.eq2_R_seekbar) {
                redText.setText(progress + "");
                settings.setRed(progress);
            } else if (id == R.id.eq2_G_seekbar) {
                greenText.setText(progress + "");
                settings.setGreen(progress);
            } else if (id == R.id.eq2_B_seekbar) {
                blueText.setText(progress + "");
                settings.setBlue(progress);
            }

            updateSelectedPreset();
            pushColor(true);
            // 更新颜色选择器的颜色
            colorPicker.setColor(Color.argb(255, settings.getRed(), settings.getGreen(), settings.getBlue()));
        }
    }

    @Override
    public void onDataReceived(byte[] data, int type) {
        // Data type 8 makes the screen reload from settings; other types are ignored.
        if (type == 8) {
            refresh();

        }
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
        pushColor(false);

    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The back button returns RESULT_OK with a fixed extra before leaving.
        if (id == R.id.block_btn) {
            Intent intent = new Intent();
            intent.putExtra("result_key", "result_value");
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        } else if (id == R.id.light_color_0) {

            // Each swatch applies its preset locally, then sends lightCommand with byte 2 set to 0
            // and byte 3 set to the same preset number passed to applyPreset. The shared array is
            // edited in place.
            applyPreset(0);
            byte[] command = CommandSender.lightCommand;
            command[2] = 0;
            command[3] = 0;
            CommandSender.send(command);
        } else if (id == R.id.light_color_1) {
            applyPreset(4);
            byte[] command = CommandSender.lightCommand;
            command[2] = 0;
            command[3] = 4;
            CommandSender.send(command);
        } else if (id == R.id.light_color_2) {
            applyPreset(2);
            byte[] command = CommandSender.lightCommand;
            command[2] = 0;
            command[3] = 2;
            CommandSender.send(command);

        } else if (id == R.id.light_color_3) {

            applyPreset(5);
            byte[] command = CommandSender.lightCommand;
            command[2] = 0;
            command[3] = 5;
            CommandSender.send(command);

        } else if (id == R.id.light_color_4) {

            applyPreset(1);
            byte[] command = CommandSender.lightCommand;
            command[2] = 0;
            command[3] = 1;
            CommandSender.send(command);

        } else if (id == R.id.light_color_5) {

            applyPreset(3);
            byte[] command = CommandSender.lightCommand;
            command[2] = 0;
            command[3] = 3;
            CommandSender.send(command);

        } else if (id == R.id.light_color_6) {

            applyPreset(6);
            byte[] command = CommandSender.lightCommand;
            command[2] = 0;
            command[3] = 6;
            CommandSender.send(command);

        } else if (id == R.id.automatic_switch_image) {
            // Toggles auto mode between 0 and 1 and updates the controls. It then sends
            // lightCommand with byte 2 set to 2 and byte 3 set to the new mode.
            if (settings.getAutoMode() == 0) {
                settings.setAutoMode(1);
            } else {
                settings.setAutoMode(0);
            }
            updateAutomaticSwitch();
            byte[] switchCmd = CommandSender.lightCommand;
            switchCmd[2] = 2;
            switchCmd[3] = (byte) settings.getAutoMode();
            CommandSender.send(switchCmd);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again and every view is rebound, so views held in fields before
        // this call are replaced.
        setContentView(R.layout.activity_colorful_lights);

        initViews();
    }

}
