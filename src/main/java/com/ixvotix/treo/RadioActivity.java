/*
 * Drives a radio control screen. It shows tuner state held in a shared PtyStore on labels, icons,
 * six preset slots and a frequency seek bar. It turns taps, long presses and seek-bar drags into
 * key codes or byte packets sent through CommandSender. Device packets reach onDataReceived once
 * onResume has registered the activity with ModeActivity, and each packet kind triggers a targeted
 * redraw from the shared state. initViews binds every view and listener and must run after
 * setContentView and after radioState is assigned; onConfigurationChanged re-inflates the layout
 * and runs it again. Seek-bar moves are sent at once while dragging and once more through the
 * normal send path on release.
 */
package com.ixvotix.treo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvotix.treo.view.VolumeOverlay;

import java.util.ArrayList;
import java.util.List;

import util.HexUtil;
import callback.DataListener;
import device.DeviceManager;
import logging.Logger;
import model.PtyStore;
import protocol.KeyCode;
import widget.EqualizerPanel;

/**
 * The activity is itself the listener for clicks, long presses and seek-bar changes, so onClick
 * and onLongClick dispatch on the view id. Any view given this listener must have its id handled
 * in those switches, or the event ends without a send.
 */
public class RadioActivity extends AppCompatActivity implements DataListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener {
    public TextView rdsAfView;
    public TextView rdsTaView;
    public TextView rdsPtyView;
    private Button listButton;
    /**
     * Created in onCreate before initViews, because initViews calls prepare on it first.
     */
    private VolumeOverlay panel;
    /**
     * Shared tuner state taken from DeviceManager in onCreate. Every redraw reads from it rather
     * than from incoming packet bytes, and the RDS toggles in onClick write to it.
     */
    private PtyStore radioState;
    public ImageView stereoIndicator;
    public ImageView locIndicator;
    public TextView currentUnitView;
    public TextView frequencyUnit1;
    public TextView frequencyUnit2;
    public TextView frequencyUnit3;
    public TextView frequencyUnit4;
    public TextView frequencyUnit5;
    public TextView frequencyUnit6;
    public TextView currentFrequencyView;
    public TextView frequencyShow1;
    public TextView frequencyShow2;
    public TextView frequencyShow3;
    public TextView frequencyShow4;
    public TextView frequencyShow5;
    public TextView frequencyShow6;
    public TextView currentBandView;
    public TextView frequencyItem1;
    public TextView frequencyItem2;
    public TextView frequencyItem3;
    public LinearLayout bottomLayout1;
    public LinearLayout bottomLayout2;
    public LinearLayout bottomLayout3;
    public LinearLayout bottomLayout4;
    public LinearLayout bottomLayout5;
    public LinearLayout bottomLayout6;

    public LinearLayout rdsLayout;
    /**
     * Runs parallel to frequencyShowViews: index i in both lists is preset slot i, from 0 to 5.
     * initViews clears and refills both, so a re-inflated layout does not leave stale views in
     * front.
     */
    public List bottomLayouts = new ArrayList<>();
    public List frequencyShowViews = new ArrayList<>();

    /**
     * Supplies presetNames, the text source for the list button.
     */
    private EqualizerPanel presetMenu;
    public ImageView centerPreView;
    public ImageView centerNextView;
    public ImageView stereoscopicView;
    public ImageView searchView;
    public ImageView bottomPreView;
    public ImageView bottomNextView;
    public SeekBar seekBar;
    public RelativeLayout radioLayout;
    /**
     * Seek-bar position captured at touch start or last sent while dragging. onProgressChanged
     * compares against it to skip repeat sends, and onStopTrackingTouch sends the frequency for
     * this value.
     */
    public int lastProgress;

    public RadioActivity() {
        this.lastProgress = 0;
    }

    /**
     * Shows the muted stereoscopic icon when DeviceManager reports state 0 and the normal icon for
     * any other value.
     */
    private void updateStereoIcon() {
        DeviceManager.getSettings();
        ImageView target;
        int resId;
        if (DeviceManager.getInstance().getStereoscopicState() == 0) {
            target = this.stereoscopicView;
            resId = com.ixvotix.atomic.R.drawable.radio_bottom_stereoscopic_mute;
        } else {
            target = this.stereoscopicView;
            resId = com.ixvotix.atomic.R.drawable.radio_bottom_stereoscopic;
        }
        target.setImageResource(resId);
    }

    /**
     * Shows the stereo indicator only while the band is FM and otherwise hides it while keeping
     * its space. Its image is chosen separately by refreshDisplay and onDataReceived.
     */
    private void updateStIndicator() {
        ImageView target;
        int visibility;
        if (this.radioState.isFm()) {
            target = this.stereoIndicator;
            visibility = View.VISIBLE;
        } else {
            target = this.stereoIndicator;
            visibility = View.INVISIBLE;
        }
        target.setVisibility(visibility);
    }

    /**
     * Full redraw. The band-dependent parts run only when the band list is non-empty, and
     * getBandIndex must then be a valid index into that list. The seek bar, preset labels and
     * stereo and loc icons are refreshed in every case.
     */
    public void refreshDisplay() {
        if (this.radioState.getBandList().size() != 0) {
            int currentIndex = this.radioState.getBandIndex();
            this.setRdsIndicator(com.ixvotix.atomic.R.id.radio_rds_af, this.radioState.getAf() == 1);
            this.setRdsIndicator(com.ixvotix.atomic.R.id.radio_rds_ta, this.radioState.getTa() == 1);
            // The band label joins name and number with a dash, so a band named FM with number 1
            // shows "FM-1".
            this.currentBandView.setText(this.radioState.getBandList().get(currentIndex).getBandName() + "-" + this.radioState.getBandList().get(currentIndex).getBandNumber());
            // Only with RDS mode 1 does the band decide RDS visibility: the RDS row is hidden for
            // a band named AM and shown for any other. In other modes the visibility set earlier
            // is left as it is.
            if (DeviceManager.getSettings().getRdsMode() == 1) {
                // Prefixing "" turns a null band name into the text "null", so this comparison
                // cannot throw.
                if ("AM".equals("" + this.radioState.getBandList().get(currentIndex).getBandName())) {
                    this.rdsLayout.setVisibility(View.INVISIBLE);
                } else {
                    this.rdsLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        this.updateSeekBar();
        this.updateStationLabels();
        int stIcon;
        // Stereo mode 0 shows the ST icon and any other value the mono icon; loc mode 0 shows DX
        // and any other value LOC. This is the same 0 or non-zero rule that onDataReceived applies
        // to packet byte 4.
        if (DeviceManager.getInstance().stereoMode == 0) {
            stIcon = com.ixvotix.atomic.R.drawable.radio_bottom_st;
        } else {
            stIcon = com.ixvotix.atomic.R.drawable.radio_bottom_mono;
        }
        this.stereoIndicator.setImageResource(stIcon);
        int locIcon;
        if (DeviceManager.getInstance().locMode == 0) {
            locIcon = com.ixvotix.atomic.R.drawable.radio_bottom_dx;
        } else {
            locIcon = com.ixvotix.atomic.R.drawable.radio_bottom_loc;
        }
        this.locIndicator.setImageResource(locIcon);
    }

    /**
     * Binds every view and listener and ends with a full redraw, so it needs setContentView done
     * and radioState and panel set. Both onCreate and onConfigurationChanged keep that order.
     */
    public void initViews() {
        panel.prepare();
        this.presetMenu = new EqualizerPanel(this);
        // Keeps the list button label in step with a preset picked in the equalizer panel.
        this.presetMenu.setPresetListener(new EqualizerPanel.PresetListener() {
            @Override
            public void onPresetChanged(int textResId) {
                listButton.setText(textResId);
            }
        });
        radioLayout = this.findViewById(com.ixvotix.atomic.R.id.radio_layout);
        ((ImageButton) findViewById(com.ixvotix.atomic.R.id.block_btn)).setOnClickListener(this);
        // Hands this activity to CommandSender and applies the layout adjustment for the current
        // orientation; onResume repeats the adjustment.
        CommandSender.registerActivity(this);
        CommandSender.adjustLayout(radioLayout, getResources().getConfiguration().orientation);
        // Without clearing, a second run after a configuration change would append the new views
        // after the old ones. Index i would then still reach views of the discarded layout.
        bottomLayouts.clear();
        frequencyShowViews.clear();
        rdsLayout = findViewById(com.ixvotix.atomic.R.id.radio_rds);
        // Sets the initial RDS row visibility: hidden for RDS mode 0 and shown for any other.
        // refreshDisplay may hide it again for an AM band.
        if (DeviceManager.getSettings().getRdsMode() == 0) {
            rdsLayout.setVisibility(View.INVISIBLE);
        } else {
            rdsLayout.setVisibility(View.VISIBLE);
        }
        centerPreView = findViewById(com.ixvotix.atomic.R.id.radio_center_pre);
        centerNextView = findViewById(com.ixvotix.atomic.R.id.radio_center_next);
        stereoscopicView = findViewById(com.ixvotix.atomic.R.id.radio_buttom_stereoscopic);
        searchView = findViewById(com.ixvotix.atomic.R.id.radio_buttom_search);
        bottomPreView = findViewById(com.ixvotix.atomic.R.id.radio_buttom_pre);
        bottomNextView = findViewById(com.ixvotix.atomic.R.id.radio_buttom_next);
        stereoIndicator = findViewById(com.ixvotix.atomic.R.id.radio_buttom_st);
        locIndicator = findViewById(com.ixvotix.atomic.R.id.radio_buttom_loc);
        this.centerPreView.setOnClickListener(this);
        this.centerNextView.setOnClickListener(this);
        this.stereoscopicView.setOnClickListener(this);
        this.searchView.setOnClickListener(this);
        // Search, the four arrows, the stereoscopic button and the six preset slots also get
        // long-press handling; onLongClick holds the codes they send.
        this.searchView.setOnLongClickListener(this);
        this.bottomNextView.setOnClickListener(this);
        this.stereoIndicator.setOnClickListener(this);
        this.locIndicator.setOnClickListener(this);
        this.bottomPreView.setOnClickListener(this);
        this.bottomNextView.setOnLongClickListener(this);
        this.bottomPreView.setOnLongClickListener(this);
        this.centerPreView.setOnLongClickListener(this);
        this.centerNextView.setOnLongClickListener(this);
        this.stereoscopicView.setOnLongClickListener(this);
        this.rdsAfView = findViewById(com.ixvotix.atomic.R.id.radio_rds_af);
        this.rdsTaView = findViewById(com.ixvotix.atomic.R.id.radio_rds_ta);
        this.rdsPtyView = findViewById(com.ixvotix.atomic.R.id.radio_rds_pty);
        this.rdsAfView.setOnClickListener(this);
        this.rdsTaView.setOnClickListener(this);
        this.rdsPtyView.setOnClickListener(this);
        listButton = this.findViewById(com.ixvotix.atomic.R.id.yx_btn_list);
        listButton.setOnClickListener(this);
        // presetNames is indexed by the device EQ preset, so that value must lie within the
        // array's bounds. presetMenu is created above so that it exists at this point.
        listButton.setText(presetMenu.presetNames[DeviceManager.getInstance().getEqPreset()]);
        this.bottomLayout1 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_bottom_1);
        this.bottomLayout2 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_bottom_2);
        this.bottomLayout3 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_bottom_3);
        this.bottomLayout4 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_bottom_4);
        this.bottomLayout5 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_bottom_5);
        this.bottomLayout6 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_bottom_6);
        this.bottomLayout1.setOnClickListener(this);
        this.bottomLayout2.setOnClickListener(this);
        this.bottomLayout3.setOnClickListener(this);
        this.bottomLayout4.setOnClickListener(this);
        this.bottomLayout5.setOnClickListener(this);
        this.bottomLayout6.setOnClickListener(this);
        this.bottomLayout1.setOnLongClickListener(this);
        this.bottomLayout2.setOnLongClickListener(this);
        this.bottomLayout3.setOnLongClickListener(this);
        this.bottomLayout4.setOnLongClickListener(this);
        this.bottomLayout5.setOnLongClickListener(this);
        this.bottomLayout6.setOnLongClickListener(this);
        // The order of adding sets the slot index: bottomLayout1 is slot 0 and bottomLayout6 is
        // slot 5.
        this.bottomLayouts.add(this.bottomLayout1);
        this.bottomLayouts.add(this.bottomLayout2);
        this.bottomLayouts.add(this.bottomLayout3);
        this.bottomLayouts.add(this.bottomLayout4);
        this.bottomLayouts.add(this.bottomLayout5);
        this.bottomLayouts.add(this.bottomLayout6);
        this.currentUnitView = findViewById(com.ixvotix.atomic.R.id.radio_current_unit);
        this.frequencyUnit1 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_unit_1);
        this.frequencyUnit2 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_unit_2);
        this.frequencyUnit3 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_unit_3);
        this.frequencyUnit4 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_unit_4);
        this.frequencyUnit5 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_unit_5);
        this.frequencyUnit6 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_unit_6);
        this.currentFrequencyView = findViewById(com.ixvotix.atomic.R.id.radio_current_frequency);
        this.frequencyShow1 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_show_1);
        this.frequencyShow2 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_show_2);
        this.frequencyShow3 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_show_3);
        this.frequencyShow4 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_show_4);
        this.frequencyShow5 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_show_5);
        this.frequencyShow6 = findViewById(com.ixvotix.atomic.R.id.radio_frequency_show_6);
        this.frequencyShowViews.add(this.frequencyShow1);
        this.frequencyShowViews.add(this.frequencyShow2);
        this.frequencyShowViews.add(this.frequencyShow3);
        this.frequencyShowViews.add(this.frequencyShow4);
        this.frequencyShowViews.add(this.frequencyShow5);
        this.frequencyShowViews.add(this.frequencyShow6);
        this.currentBandView = this.findViewById(com.ixvotix.atomic.R.id.radio_current_band);
        currentBandView.setOnClickListener(this);
        this.frequencyItem1 = findViewById(com.ixvotix.atomic.R.id.tv_frequency_item1);
        this.frequencyItem2 = findViewById(com.ixvotix.atomic.R.id.tv_frequency_item2);
        this.frequencyItem3 = findViewById(com.ixvotix.atomic.R.id.tv_frequency_item3);
        this.seekBar = findViewById(com.ixvotix.atomic.R.id.radio_seekbar);
        this.seekBar.setOnSeekBarChangeListener(this);
        // refreshDisplay sets the seek bar from the stored progress, then showFrequency overwrites
        // it with the position derived from the current frequency.
        this.refreshDisplay();
        this.showFrequency(this.radioState.getFrequency());
    }

    /**
     * Shows a frequency as text, with MHz for FM or KHz otherwise, and moves the seek bar to the
     * matching position. Nothing is sent to the device.
     */
    public void showFrequency(int frequency) {
        boolean isMhz = this.radioState.isFm();
        this.currentFrequencyView.setText("" + CommandSender.formatFrequency(frequency, isMhz));
        this.setUnitText(isMhz ? "MHz" : "KHz");
        // A progress set from code reaches onProgressChanged with fromUser false, so it does not
        // echo a packet back.
        this.seekBar.setProgress(this.radioState.frequencyToProgress(frequency));
    }

    /**
     * Paints one RDS toggle with the highlighted background when on and the plain one when off.
     * Ids other than the three RDS views return without changing anything.
     */
    public void setRdsIndicator(int resId, boolean on) {
        View target;
        switch (resId) {
            case com.ixvotix.atomic.R.id.radio_rds_af:
                target = this.rdsAfView;
                if (on) {
                    target.setBackgroundResource(com.ixvotix.atomic.R.drawable.radio_pty_bj_d);
                    return;
                }
                break;
            case com.ixvotix.atomic.R.id.radio_rds_pty:
                target = this.rdsPtyView;
                if (on) {
                    target.setBackgroundResource(com.ixvotix.atomic.R.drawable.radio_pty_bj_d);
                    return;
                }
                break;
            case com.ixvotix.atomic.R.id.radio_rds_ta:
                target = this.rdsTaView;
                if (on) {
                    target.setBackgroundResource(com.ixvotix.atomic.R.drawable.radio_pty_bj_d);
                    return;
                }
                break;
            default:
                return;
        }
        target.setBackgroundResource(com.ixvotix.atomic.R.drawable.radio_pty_bj_n);
    }

    /**
     * Rebuilds the scale only when the store's progress range differs from the bar's current max.
     * The three labels show the minimum, the integer midpoint and the maximum; with a minimum of
     * 8750 and a maximum of 10800, the middle label is built from (8750 + 10800) / 2 = 9775.
     */
    public void updateSeekBar() {
        if (this.radioState.getProgressMax() != this.seekBar.getMax()) {
            this.seekBar.setMax(this.radioState.getProgressMax());
            Logger.info("set seek bar data:" + this.seekBar.getMax());
            this.frequencyItem1.setText("" + CommandSender.formatFrequency(this.radioState.getMinFrequency(), this.radioState.isFm()));
            this.frequencyItem2.setText("" + CommandSender.formatFrequency((this.radioState.getMinFrequency() + this.radioState.getMaxFrequency()) / 2, this.radioState.isFm()));
            this.frequencyItem3.setText("" + CommandSender.formatFrequency(this.radioState.getMaxFrequency(), this.radioState.isFm()));
        } else {
            Logger.info("ignore set..");
        }

        // Progress is applied even when the range is unchanged, so the thumb always follows the
        // stored value.
        this.seekBar.setProgress(this.radioState.getProgress());
        this.updateStIndicator();
    }

    /**
     * Sets the unit label and labels the six preset slots with the digits 1 to 6. The unit
     * argument affects only the current-frequency label.
     */
    public void setUnitText(String unit) {
        this.currentUnitView.setText(unit);
        this.frequencyUnit1.setText("1");
        this.frequencyUnit2.setText("2");
        this.frequencyUnit3.setText("3");
        this.frequencyUnit4.setText("4");
        this.frequencyUnit5.setText("5");
        this.frequencyUnit6.setText("6");
    }

    /**
     * Fills each preset slot label. With no bands it shows getDefaultPreset(i) and leaves slot
     * backgrounds untouched. Otherwise it highlights slot i when the current band's selected flag
     * i equals 1 and shows that band's preset i. Both arrays on the band must hold at least as
     * many entries as there are slot views, six here.
     */
    public void updateStationLabels() {
        for (int i = 0; i < this.frequencyShowViews.size(); ++i) {
            TextView view;
            StringBuilder builder;
            int value;
            if (this.radioState.getBandList().size() == 0) {
                view = (TextView) this.frequencyShowViews.get(i);
                builder = new StringBuilder();
                builder.append("");
                value = this.radioState.getDefaultPreset(i);
            } else {
                View layout;
                int bgRes;
                if (this.radioState.getBandList().get(this.radioState.getBandIndex()).getSelectedFlags()[i] == 1) {
                    layout = (LinearLayout) this.bottomLayouts.get(i);
                    bgRes = com.ixvotix.atomic.R.drawable.radio_pty_bj_d;
                } else {
                    layout = (LinearLayout) this.bottomLayouts.get(i);
                    bgRes = com.ixvotix.atomic.R.drawable.radio_pty_bj_n;
                }
                layout.setBackgroundResource(bgRes);
                view = (TextView) this.frequencyShowViews.get(i);
                builder = new StringBuilder();
                builder.append("");
                value = this.radioState.getBandList().get(this.radioState.getBandIndex()).getPresets()[i];
            }
            // Every value is formatted with the current FM flag, so default presets appear in the
            // same unit as the live band.
            view.setText(builder.append(CommandSender.formatFrequency(value, this.radioState.isFm())).toString());
        }
    }

    /**
     * Applies one device packet; packet[3], and packet[4] for some sub-kinds, must exist. Type 4
     * covers radio state, type 5 the stereoscopic icon and type 6 preset changes. Packets of any
     * other type change nothing.
     */
    @Override
    public void onDataReceived(byte[] packet, int type) {
        if (type == 4) {
            // packet[3] tells which part of the radio state changed
            int mode = CommandSender.toUnsigned(packet[3]);
            // Sub-kinds 1 to 3 redraw from radioState rather than from packet bytes. Sub-kind 1
            // redraws everything, 2 only the frequency and seek bar, and 3 the AF and TA toggles.
            if (mode == 1) {
                this.refreshDisplay();
            } else if (CommandSender.toUnsigned(packet[3]) == 2) {
                this.showFrequency(this.radioState.getFrequency());
            } else if (CommandSender.toUnsigned(packet[3]) == 3) {
                this.setRdsIndicator(com.ixvotix.atomic.R.id.radio_rds_af, this.radioState.getAf() == 1);
                this.setRdsIndicator(com.ixvotix.atomic.R.id.radio_rds_ta, this.radioState.getTa() == 1);
                // Byte 7 is optional. When present it becomes the new RDS mode, and 0 hides the
                // RDS row while any other value shows it.
                if (packet.length > 7) {
                    DeviceManager.getSettings().setRdsMode(packet[7]);
                    if (packet[7] == 0) {
                        this.rdsLayout.setVisibility(View.INVISIBLE);
                    } else {
                        this.rdsLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Sub-kinds 4 and 5 take their value from packet byte 4. For 4, a 0 means ST and
                // anything else mono; for 5, a 0 means DX and anything else LOC. Higher sub-kinds
                // change nothing on screen.
                ImageView target;
                int resId;
                if (CommandSender.toUnsigned(packet[3]) == 4) {
                    if (CommandSender.toUnsigned(packet[4]) == 0) {
                        target = this.stereoIndicator;
                        resId = com.ixvotix.atomic.R.drawable.radio_bottom_st;
                    } else {
                        target = this.stereoIndicator;
                        resId = com.ixvotix.atomic.R.drawable.radio_bottom_mono;
                    }
                    target.setImageResource(resId);
                } else if (CommandSender.toUnsigned(packet[3]) == 5) {
                    if (CommandSender.toUnsigned(packet[4]) == 0) {
                        target = this.locIndicator;
                        resId = com.ixvotix.atomic.R.drawable.radio_bottom_dx;
                    } else {
                        target = this.locIndicator;
                        resId = com.ixvotix.atomic.R.drawable.radio_bottom_loc;
                    }
                    target.setImageResource(resId);
                }
            }
            Logger.debug("shouyinshuju456666:" + HexUtil.toHexString(packet));
        } else if (type == 5) {
            this.updateStereoIcon();
        }

        // Checked after the chain above rather than as part of it. A type 6 packet whose byte 3
        // DeviceManager reports as a preset command, and whose byte 4 is 0, relabels the list
        // button from the current EQ preset.
        if (type == 6 && DeviceManager.isPresetCommand(packet[3])) {
            if (CommandSender.toUnsigned(packet[4]) == 0) {
                this.listButton.setText(presetMenu.presetNames[DeviceManager.getInstance().getEqPreset()]);
            }
        }
    }


    /**
     * Request code 10086 is the one onClick uses to open the EQ screen. On return the list button
     * is relabelled from the device EQ preset, whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10086) {
            this.listButton.setText(presetMenu.presetNames[DeviceManager.getInstance().getEqPreset()]);
        }
    }

    /**
     * Routes by view id. The back button returns RESULT_OK with a fixed extra and closes; the list
     * button opens the EQ screen. Most other controls map to a key code sent once at the end,
     * while the RDS controls and the stereoscopic button are handled inline and return early. Ids
     * not matched anywhere return without sending.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id != com.ixvotix.atomic.R.id.block_btn) {
            if (id != com.ixvotix.atomic.R.id.yx_btn_list) {
                int commandCode;
                // Each control has a fixed key code; for example, the fourth preset slot sends 18
                // here and 33 on a long press.
                switch (id) {
                    case com.ixvotix.atomic.R.id.radio_buttom_loc:
                        commandCode=38;
                        break;
                    case com.ixvotix.atomic.R.id.radio_buttom_next:
                        commandCode=27;
                        break;
                    case com.ixvotix.atomic.R.id.radio_buttom_pre:
                        commandCode=28;
                        break;
                    case com.ixvotix.atomic.R.id.radio_buttom_search:
                        commandCode=12;
                        break;
                    case com.ixvotix.atomic.R.id.radio_buttom_st:
                        commandCode=13;
                        break;
                    case com.ixvotix.atomic.R.id.radio_buttom_stereoscopic:
                        // Key 2 is always sent first. On the first press, while
                        // ModeActivity.volumePanelShown is false, it is sent again when the
                        // stereoscopic state reads 0; the flag is then set and the volume panel is
                        // shown. Later presses only call showVolumePanel(false). The flag is a
                        // static in ModeActivity, so it outlives this activity.
                        CommandSender.sendKey(2);
                        if (!ModeActivity.volumePanelShown) {
                            if (DeviceManager.getInstance().getStereoscopicState() == 0) {
                                CommandSender.sendKey(2);
                            }
                            ModeActivity.volumePanelShown = true;
                            panel.showVolumePanel(true);
                            Logger.info("显示111");
                            return;
                        }
                        Logger.info("显示2222");
                        panel.showVolumePanel(false);
                        return;
                    case com.ixvotix.atomic.R.id.radio_center_next:
                        commandCode=KeyCode.NEXT;
                        break;
                    case com.ixvotix.atomic.R.id.radio_center_pre:
                        commandCode=KeyCode.PREV;
                        break;
                    case com.ixvotix.atomic.R.id.radio_current_band:
                        commandCode=KeyCode.BAND;
                        break;
                    default:
                        switch (id) {
                            case com.ixvotix.atomic.R.id.radio_frequency_bottom_1:
                                commandCode=15;
                                break;
                            case com.ixvotix.atomic.R.id.radio_frequency_bottom_2:
                                commandCode=16;
                                break;
                            case com.ixvotix.atomic.R.id.radio_frequency_bottom_3:
                                commandCode=17;
                                break;
                            case com.ixvotix.atomic.R.id.radio_frequency_bottom_4:
                                commandCode=18;
                                break;
                            case com.ixvotix.atomic.R.id.radio_frequency_bottom_5:
                                commandCode=19;
                                break;
                            case com.ixvotix.atomic.R.id.radio_frequency_bottom_6:
                                commandCode=20;
                                break;
                            default:
                                switch (id) {
                                    case com.ixvotix.atomic.R.id.radio_rds_af:
                                        // Flips AF between 0 and 1 in the shared store first, so
                                        // the packet and the indicator both carry the new value.
                                        this.radioState.setAf(this.radioState.getAf() == 1 ? 0 : 1);
                                        // bytes 3..5 carry the TA, AF and PTY settings
                                        byte[] packet = CommandSender.rdsPacket;
                                        // rdsPacket is one shared buffer in CommandSender, and
                                        // both toggle paths write all three bytes each time. A TA
                                        // or PTY byte from an earlier send therefore never carries
                                        // into this one.
                                        packet[3] = (byte) this.radioState.getTa();
                                        packet[4] = (byte) this.radioState.getAf();
                                        packet[5] = (byte) this.radioState.getPty();
                                        setRdsIndicator(com.ixvotix.atomic.R.id.radio_rds_af, this.radioState.getAf() == 1);
                                        CommandSender.sendPacket(packet);
                                        return;
                                    case com.ixvotix.atomic.R.id.radio_rds_pty: {
                                        Intent intent = new Intent();
                                        intent.setClass(this, PtyListActivity.class);
                                        // Opens the PTY list for a result under request code
                                        // 17185.
                                        this.startActivityForResult(intent, 17185);
                                        return;
                                    }
                                    case com.ixvotix.atomic.R.id.radio_rds_ta:
                                        // Same flow as AF: flip TA between 0 and 1, rewrite all
                                        // three RDS bytes, repaint the TA toggle, then send.
                                        this.radioState.setTa(this.radioState.getTa() == 1 ? 0 : 1);
                                        byte[] packetTa = CommandSender.rdsPacket;
                                        packetTa[3] = (byte) this.radioState.getTa();
                                        packetTa[4] = (byte) this.radioState.getAf();
                                        packetTa[5] = (byte) this.radioState.getPty();
                                        setRdsIndicator(com.ixvotix.atomic.R.id.radio_rds_ta, this.radioState.getTa() == 1);
                                        CommandSender.sendPacket(packetTa);
                                        return;
                                }
                                return;
                        }
                }
                // Reached only from cases that set commandCode and break. The RDS, stereoscopic
                // and unmatched cases return before it.
                CommandSender.sendKey(commandCode);
                return;
            }
            Logger.info("dddddddddddddddd");
            Intent intent = new Intent(this, AP3768EQActivity.class);
            this.startActivityForResult(intent, 10086);
        } else {
            // Back button: sets an OK result with a fixed key and value extra, then finishes
            // through the default back handling.
            Intent intent = new Intent();
            intent.putExtra("result_key", "result_value");
            //设置返回数据
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
    }

    /**
     * Re-inflates the layout for the new configuration and rebinds everything. Views from the
     * previous inflation are dropped, which is why initViews clears its two slot lists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.setContentView(com.ixvotix.atomic.R.layout.activity_radio);
        this.initViews();
    }

    /**
     * The layout is set first so findViewById works, and panel and radioState are assigned before
     * initViews, which uses both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(com.ixvotix.atomic.R.layout.activity_radio);
        CommandSender.attachActivity(this, false);
        this.panel = new VolumeOverlay(this);
        this.radioState = DeviceManager.getInstance().getRadioState();
        this.initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CommandSender.pageClosed[1] = true;
    }

    /**
     * Long presses send their own codes: search 37, stereoscopic 2, and 30 to 35 for preset slots
     * 1 to 6. Returning true consumes the event, so no click follows. Any other view consumes it
     * without sending.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        int commandCode;
        if (id != com.ixvotix.atomic.R.id.radio_buttom_search) {
            if (id != com.ixvotix.atomic.R.id.radio_buttom_stereoscopic) {
                switch (id) {
                    case com.ixvotix.atomic.R.id.radio_frequency_bottom_1:
                        commandCode=30;
                        break;
                    case com.ixvotix.atomic.R.id.radio_frequency_bottom_2:
                        commandCode=31;
                        break;
                    case com.ixvotix.atomic.R.id.radio_frequency_bottom_3:
                        commandCode=32;
                        break;
                    case com.ixvotix.atomic.R.id.radio_frequency_bottom_4:
                        commandCode=33;
                        break;
                    case com.ixvotix.atomic.R.id.radio_frequency_bottom_5:
                        commandCode=34;
                        break;
                    case com.ixvotix.atomic.R.id.radio_frequency_bottom_6:
                        commandCode=35;
                        break;
                    default:
                        return true;
                }
            } else {
                commandCode=2;
            }
        } else {
            commandCode=37;
        }
        CommandSender.sendKey(commandCode);
        return true;
    }

    /**
     * Only user drags send. A new position is sent at once; the same position is sent again only
     * at either end of the bar, so a thumb held at 0 or the maximum still sends that end
     * frequency.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (this.lastProgress != progress) {
                this.lastProgress = progress;
                this.currentFrequencyView.setText("" + CommandSender.formatFrequency(this.radioState.progressToFrequency(progress), this.radioState.isFm()));
                // frequency goes big-endian into bytes 3 and 4
                byte[] buffer = CommandSender.frequencyPacket;
                // For 9775, byte 3 gets 9775 / 256 = 38 and byte 4 gets 9775 % 256 = 47, and 38 ×
                // 256 + 47 gives 9775 back. Only values from 0 to 65535 survive the two byte casts
                // intact.
                buffer[3] = (byte) (this.radioState.progressToFrequency(progress) / 256);
                buffer[4] = (byte) (this.radioState.progressToFrequency(progress) % 256);
                Logger.debug("send:" + this.radioState.progressToFrequency(progress) + " " + HexUtil.toHexString(buffer));
                // Drag steps use sendPacketImmediately, while the release in onStopTrackingTouch
                // uses sendPacket. Both write into the same shared frequencyPacket buffer.
                CommandSender.sendPacketImmediately(buffer);
            } else if (progress == 0 || progress == seekBar.getMax()) {
                this.lastProgress = progress;
                this.currentFrequencyView.setText("" + CommandSender.formatFrequency(this.radioState.progressToFrequency(progress), this.radioState.isFm()));
                byte[] buffer = CommandSender.frequencyPacket;
                buffer[3] = (byte) (this.radioState.progressToFrequency(progress) / 256);
                buffer[4] = (byte) (this.radioState.progressToFrequency(progress) % 256);
                Logger.debug("send:" + this.radioState.progressToFrequency(progress) + " " + HexUtil.toHexString(buffer));
                CommandSender.sendPacketImmediately(buffer);
            }
        }
    }

    /**
     * Registers as ModeActivity's data listener so device packets reach onDataReceived. It also
     * reapplies the orientation layout, marks the stereo indicator selected when the stored ST
     * mode is 0, and refreshes that indicator and the stereoscopic icon.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CommandSender.adjustLayout(radioLayout, getResources().getConfiguration().orientation);
        ModeActivity.setDataListener(this);
        this.stereoIndicator.setSelected(this.radioState.getStMode() == 0);
        this.updateStIndicator();
        this.updateStereoIcon();
    }

    /**
     * Captures the starting position, so the first drag step is compared with where the thumb
     * began and not with an older value.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.lastProgress = seekBar.getProgress();

    }

    /**
     * Releases CommandSender only when ModeActivity.isAppInForeground reports false for this
     * context; otherwise it stays held across the stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!ModeActivity.isAppInForeground(this)) {
            CommandSender.release();
        }
    }

    /**
     * On release, the frequency for lastProgress is shown and sent once more through sendPacket.
     * The final position reaches the device even when the last drag step was skipped as a repeat.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.currentFrequencyView.setText("" + CommandSender.formatFrequency(this.radioState.progressToFrequency(this.lastProgress), this.radioState.isFm()));
        byte[] buffer = CommandSender.frequencyPacket;
        buffer[3] = (byte) (this.radioState.progressToFrequency(this.lastProgress) / 256);
        buffer[4] = (byte) (this.radioState.progressToFrequency(this.lastProgress) % 256);
        Logger.debug("stop send:" + this.radioState.progressToFrequency(this.lastProgress) + " " + HexUtil.toHexString(buffer));
        CommandSender.sendPacket(buffer);
    }
}
