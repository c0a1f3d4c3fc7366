/*
 * Screen for a DAB radio source. It shows either the current station name or the scan progress,
 * marks one of six channel buttons as selected, and sends key codes through CommandSender for
 * channel, previous, play and next. A sound-effect list opens from a button whose label follows
 * the chosen effect. Device data of type 12 triggers a status redraw, and initViews runs again
 * after configuration changes.
 */
package com.ixvotix.treo;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.view.VolumeOverlay;

import callback.DataListener;

import widget.EqualizerPanel;

import logging.Logger;
import protocol.KeyCode;
import util.HexUtil;
import device.DeviceManager;

public class DabActivity extends Activity implements View.OnClickListener, DataListener {
    public RelativeLayout backgroundLayout;
    private TextView auxModeName;
    private TextView musicName;
    private ImageButton prevButton;
    private ImageButton playButton;
    private ImageButton nextButton;
    private Button listButton;
    private EqualizerPanel presetList;

    /**
     * Six channel buttons; array index i stands for channel i + 1 in updateStatus.
     */
    private static final int[] frequencyIds = {
            R.id.radio_frequency_bottom_1,
            R.id.radio_frequency_bottom_2,
            R.id.radio_frequency_bottom_3,
            R.id.radio_frequency_bottom_4,
            R.id.radio_frequency_bottom_5,
            R.id.radio_frequency_bottom_6
    };

    //频率数组
    private Button[] frequencyButtons = new Button[frequencyIds.length];

    private VolumeOverlay volumeOverlay;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Marks entries 3 and 13 of CommandSender's shared refresh flags when the screen is
        // destroyed.
        CommandSender.refreshFlags[3] = true;
        CommandSender.refreshFlags[13] = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dab);

        CommandSender.setupActivity(this, false);

        volumeOverlay = new VolumeOverlay(this);
        initViews();

    }

    /**
     * Builds a new effect panel, binds all views and listeners, then calls updateStatus, so
     * DeviceManager's DAB status must already be available.
     */
    public void initViews() {

        presetList = new EqualizerPanel(this);
        presetList.setPresetListener(new EqualizerPanel.PresetListener() {
            @Override
            public void onPresetChanged(int textResId) {
                listButton.setText(textResId);
            }

        });

        listButton = (Button) findViewById(R.id.yx_btn_list);
        listButton.setOnClickListener(this);
        // Two-step lookup: the current sound effect is mapped through indexMap to a position in
        // nameIds, which holds the label resource.
        listButton.setText(presetList.nameIds[presetList.indexMap[DeviceManager.get().getSoundEffect()]]);


        backgroundLayout = findViewById(R.id.background_by);
        auxModeName = (TextView) findViewById(R.id.tv_aux_mode_name);


        for (int i = 0; i < frequencyIds.length; i++) {
            frequencyButtons[i] = findViewById(frequencyIds[i]);
            //设置点击事件
            frequencyButtons[i].setOnClickListener(this);
        }


        musicName = (TextView) findViewById(R.id.music_name);
        prevButton = (ImageButton) findViewById(R.id.music_buttom_per);
        playButton = (ImageButton) findViewById(R.id.music_buttom_play);
        nextButton = (ImageButton) findViewById(R.id.music_buttom_next);

        prevButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        CommandSender.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);

        volumeOverlay.initFloatViews();

        updateStatus();
    }

    private void updateStatus() {

        // A progress of -1 or 100 shows the station name; any other value is shown as a
        // percentage, so 42 shows 42%.
        if (DeviceManager.get().getDabStatus().getProgress() == -1 || DeviceManager.get().getDabStatus().getProgress() == 100) {


            musicName.setText(DeviceManager.get().getDabStatus().getName());
        } else {
            musicName.setText(DeviceManager.get().getDabStatus().getProgress() + "%");
        }


        int channel = DeviceManager.get().getDabStatus().getChannel();

        Logger.debug(channel + " updateStatus:" + DeviceManager.get().getDabStatus().getName());
        for (int i = 0; i < frequencyIds.length; i++) {
            // Channel is 1-based: channel 3 selects button index 2, and 0 or anything above 6
            // leaves all six unselected.
            frequencyButtons[i].setSelected(channel - 1 == i);
        }

    }

    @Override
    public void onDataReceived(byte[] data, int type) {

        Logger.debug(" on data type:" + type);
        // Only type 12 redraws the status.
        if (type == 12) {

            updateStatus();

        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.yx_btn_list) {
            presetList.show();
        } else {

            // Channel buttons 1 to 6 send key codes 15 to 20 in order; play sends 12.
            if (id == R.id.radio_frequency_bottom_1) {
                CommandSender.sendKey(15);

            } else if (id == R.id.radio_frequency_bottom_2) {
                CommandSender.sendKey(16);


            } else if (id == R.id.radio_frequency_bottom_3) {
                CommandSender.sendKey(17);


            } else if (id == R.id.radio_frequency_bottom_4) {

                CommandSender.sendKey(18);


            } else if (id == R.id.radio_frequency_bottom_5) {
                CommandSender.sendKey(19);

            } else if (id == R.id.radio_frequency_bottom_6) {
                CommandSender.sendKey(20);

            } else if (id == R.id.music_buttom_per) {
                CommandSender.sendKey(KeyCode.PREV);
            } else if (id == R.id.music_buttom_play) {
                CommandSender.sendKey(12);
            } else if (id == R.id.music_buttom_next) {
                CommandSender.sendKey(KeyCode.NEXT);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HexUtil.print("onConfigurationChanged:");
        // Re-inflates the layout and rebinds every view, creating a new effect panel.
        setContentView(R.layout.activity_dab);

        initViews();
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

    @Override
    protected void onResume() {
        super.onResume();

        Logger.info("noResume:");
        CommandSender.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);


        // Registers this screen to receive device data on each resume, then refreshes the volume
        // overlay's bounds.
        ModeActivity.setDataListener(this);

        volumeOverlay.refreshFloatBounds();

        getIntent();
    }

}
