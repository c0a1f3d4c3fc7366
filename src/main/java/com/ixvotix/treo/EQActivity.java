/*
 * An Android screen that edits equalizer bands, DSP effect values, a 3D switch and four-corner
 * balance, and turns each edit into a byte command sent through CommandSender. Band, DSP and 3D
 * values live in the EqSettings object from DeviceManager, while balance rows and the current mode
 * and filter type live in static EqSettings fields. Each handler writes the new value there first,
 * then a send method copies the stored values into a shared command array and passes it to send or
 * sendLive. Seek bar drags and chart point drags use sendLive while moving, and seek bars use send
 * when the finger lifts. Messages with cmdId 6 from the ModeActivity data listener redraw parts of
 * the screen from the stored values, and static selectedTab and selectedBand carry choices across
 * a new layout.
 */
package com.ixvotix.treo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.easyway.eqview.EQView;
import com.ixvotix.treo.view.ScrollViewCustom;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

import callback.DataListener;
import common.ModeButton;
import device.DeviceManager;
import device.EqSettings;
import chart.BandCallback;
import chart.BandParams;

/**
 * Registers itself as the click, check, seek bar, chart and layout listener for every control it
 * binds. Each callback routes by view id or by message byte into one shared set of refresh and
 * send methods.
 */
public class EQActivity extends AppCompatActivity implements View.OnClickListener, DataListener,
        CompoundButton.OnCheckedChangeListener, VerticalSeekBar.SeekBarListener, ViewTreeObserver.OnGlobalLayoutListener, BandCallback {

    /**
     * The first eight are mode icons paired in modeButtons, and the last six are filter type icons
     * paired in bandButtons. initViews gives every one of them this activity as its click
     * listener.
     */
    public ImageView softModeIcon, userModeIcon, rockModeIcon, originalModeIcon, popularModeIcon, onSiteModeIcon, danceModeIcon, classicalModeIcon,
            qualcommIcon, bandpassIcon, lowpassIcon, highScaffoldingIcon, bottomScaffoldingIcon, balanceIcon;
    /**
     * Icon for the DSP on/off state. onClick, refreshDsp and onDataReceived swap its image between
     * the off and open drawables.
     */
    public ImageView dspSwitch;
    public ImageView dsp3dSwitch;
    /**
     * Map in order to rows 0 to 3 of EqSettings.balanceParams, column 2, stored as 1 when checked
     * and 0 when not.
     */
    public CheckBox topLeftCheck, topRightCheck, bottomLeftCheck, bottomRightCheck;
    /**
     * Bound only when initViews runs in landscape, so their clicks can reach onClick only in that
     * orientation.
     */
    public ImageView nextButton;
    public ImageView preButton;
    /**
     * Overlays whose background alpha is set to 80 out of 255. Their visibility is switched by
     * refreshDsp, by updateShields and by the DSP switch in onClick.
     */
    public TextView dspShield;
    public TextView soundShield1;
    /**
     * Looked up only when initViews runs in portrait, and updateShields reads it only in portrait.
     */
    public TextView soundShield2;

    /**
     * handleProgress picks the setting each bar writes from the bar's view id, so a new bar needs
     * a case there as well as a listener.
     */
    public VerticalSeekBar qSeekBar, dspLevelSeekBar, dspProportionSeekBar, dspStartSeekBar, dspReleaseSeekBar, topLeftGainSeekBar
            , topLeftDelaySeekBar, bottomLeftGainSeekBar, bottomLeftDelaySeekBar, topRightGainSeekBar, topRightDelaySeekBar
            , bottomRightGainSeekBar, bottomRightDelaySeekBar;
    public EQView eqView;

    public ConstraintLayout rootLayout;
    public LinearLayout balanceLayout;
    public LinearLayout soundEffectLayout;
    public LinearLayout dspLayout;
    /**
     * Show derived values rather than raw progress. DSP level shows progress minus 80 dB,
     * proportion shows progress plus 1, and balance gain shows progress minus 10 dB.
     */
    public TextView qText, dspLevelText, dspProportionText, dspStartText, dspReleaseText
            , topLeftGainText, topLeftDelayText, bottomLeftGainText, bottomLeftDelayText
            , topRightGainText, topRightDelayText, bottomRightGainText, bottomRightDelayText;

    /**
     * Set in onCreate before initViews, which reads it at once. Every band, DSP and 3D read and
     * write in this class goes through it, while balance values use the static
     * EqSettings.balanceParams.
     */
    private EqSettings eqState;

    /**
     * Static, so the chosen tab outlives this instance and initViews restores it after
     * setContentView. It starts on the sound effect tab, and the reset tab is never stored here.
     */
    public static int selectedTab = com.ixvotix.atomic.R.id.eq_buttom_sound_effect;
    public TextView resetTab, balanceTab, dspTab, soundEffectTab;
    /**
     * Raw lists of ModeButton pairs of view id and icon. selectMode and selectFilter walk them to
     * highlight the icon whose id matches and reset all the others.
     */
    public List modeButtons = new ArrayList();
    public List bandButtons = new ArrayList();
    /**
     * Static index of the band that the Q bar, the filter icons and chart drags act on.
     * onPointSelected changes it only when keepSelection is false.
     */
    public static int selectedBand = 0;
    /**
     * One value shared by every seek bar. onProgressChanged drops a change equal to the last value
     * it handled from any bar.
     */
    public int lastProgress = 0;
    /**
     * Indexed by filter type, so type 0 maps to bottom scaffolding and type 5 to qualcomm,
     * matching the numbers onClick passes to changeFilterType.
     */
    private static final int[] bandIds = new int[]{
            com.ixvotix.atomic.R.id.eq_sound_effect_eq_bottom_scaffolding,
            com.ixvotix.atomic.R.id.eq_sound_effect_eq_balance,
            com.ixvotix.atomic.R.id.eq_sound_effect_eq_high_scaffolding,
            com.ixvotix.atomic.R.id.eq_sound_effect_eq_lowpass,
            com.ixvotix.atomic.R.id.eq_sound_effect_eq_bandpass,
            com.ixvotix.atomic.R.id.eq_sound_effect_eq_qualcomm
    };

    /**
     * Set only in landscape, where the next and previous buttons scroll it.
     */
    public ScrollViewCustom modeScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.ixvotix.atomic.R.layout.activity_eq);
        // Runs before initViews, because initViews calls CommandSender.adjustLayout and its
        // refreshes can lead to a send.
        CommandSender.init(this, false);
        eqState = DeviceManager.getSettings();
        initViews();
    }

    /**
     * Copies the 14 stored point values into the chart and only then calls updateCurve, so the
     * curve is rebuilt once from a full set rather than after each point.
     */
    private void refreshCurve() {
        for (int i = 0; i < 14; i++) {
            eqView.setPointValue(i, eqState.getPointValue(i));
        }
        eqView.updateCurve();
    }

    /**
     * Stores the type for selectedBand only, then highlights the matching filter icon and sets the
     * chart's filter type. It sends nothing, so onClick follows it with sendBand.
     */
    private void changeFilterType(int type) {
        eqState.setFilterType(selectedBand, type);
        selectFilter(getFilterViewId(type));
        eqView.setEqFilterType(type);
    }

    /**
     * Applies a mode to eqState, then redraws the selected band's filter icon, Q bar and label,
     * and the whole curve from the new values. It sends nothing to CommandSender.
     */
    private void loadMode(int mode) {
        eqState.applyMode(mode);
        // Static current mode read later by onDataReceived, onGlobalLayout, onWindowFocusChanged
        // and initViews to reload the same mode.
        EqSettings.currentMode = mode;
        // Passes the band's own stored type, so setFilterType writes back an equal value and the
        // call mainly redraws the icon and chart type.
        changeFilterType(eqState.getFilterType(selectedBand));
        qSeekBar.setProgress(eqState.getQ(selectedBand));
        // The label is built from the same stored Q as the bar, so both show the mode's value for
        // selectedBand.
        qText.setText("" + eqState.getQ(selectedBand));
        refreshCurve();
    }

    /**
     * Copies every balance row into the shared balance command array in place, then sends it live
     * when needSend is true or with send otherwise.
     */
    public void sendBalance(boolean needSend) {
        // 每组三个参数，从第 3 字节开始依次写入
        for (int i = 0; i < EqSettings.balanceParams.length; i++) {
            for (int j = 0; j < EqSettings.balanceParams[i].length; j++) {
                // Example: row 2, column 1 (bottom-left delay) goes to byte 2*3+3+1 = 10. With
                // three values per row, rows 0 to 3 fill bytes 3 through 14.
                CommandSender.balanceCommand[i * 3 + 3 + j] = (byte) EqSettings.balanceParams[i][j];
            }
        }
        if (needSend) {
            CommandSender.sendLive(CommandSender.balanceCommand);
        } else {
            CommandSender.send(CommandSender.balanceCommand);
        }
    }

    /**
     * Fills the shared DSP array in place. Bytes 3 to 6 hold level, proportion, start time and
     * release time in that order, and byte 7 holds the DSP on/off state.
     */
    public void sendDsp(boolean needSend) {
        byte[] command = CommandSender.dspCommand;
        command[3] = (byte) eqState.getDspParams()[0];
        command[4] = (byte) eqState.getDspParams()[1];
        command[5] = (byte) eqState.getDspParams()[2];
        command[6] = (byte) eqState.getDspParams()[3];
        command[7] = (byte) eqState.getDspState();
        // True comes from onProgressChanged during a drag. False comes from onStopTrackingTouch,
        // the DSP switch and other one-off actions.
        if (needSend) {
            CommandSender.sendLive(command);
        } else {
            CommandSender.send(command);
        }
    }

    /**
     * useIndex picks the band. false uses selectedBand and ignores index. true uses index, so
     * onPointSelected can send a band without making it the selected one.
     */
    public void sendBand(boolean useIndex, int index, boolean needSend) {
        int band;
        if (!useIndex) {
            band = selectedBand;
        } else {
            band = index;
        }
        // Writes into the shared band array in place. Byte 3 holds the band index, bytes 4 and 5
        // the frequency, byte 6 the gain, byte 7 the filter type and byte 8 the Q.
        byte[] command = CommandSender.bandCommand;
        command[3] = (byte) band;
        // 频率分高低两个字节发送
        command[4] = (byte) (int) (eqState.getFrequency(band) / 256.0F);
        // Example: frequency 1000 gives 1000/256 = 3.9, truncated to 3, for byte 4, and 1000 % 256
        // = 232 for byte 5, since 3*256+232 = 1000. The value 232 is stored in a signed byte, but
        // its bits are the same.
        command[5] = (byte) (int) (eqState.getFrequency(band) % 256.0F);
        // Gain is stored with the +12 offset added in onPointSelected and onPointMoved, and the
        // int cast truncates toward zero, so 7.8 becomes 7.
        command[6] = (byte) (int) eqState.getGain(band);
        command[7] = (byte) eqState.getFilterType(band);
        command[8] = (byte) eqState.getQ(band);
        if (needSend) {
            CommandSender.sendLive(command);
        } else {
            CommandSender.send(command);
        }
    }

    /**
     * Writes progress into the setting that belongs to viewId, refreshes that setting's label, and
     * sends its whole group, so one moved bar resends all DSP or all balance values. An unknown id
     * does nothing.
     */
    public void handleProgress(int viewId, int progress, boolean needSend) {
        switch (viewId) {
            case com.ixvotix.atomic.R.id.eq_dsp_level_progressbar:
                eqState.getDspParams()[0] = progress;
                // Example: progress 80 shows 0dB, and 60 shows -20dB.
                dspLevelText.setText("" + (progress - 80) + "dB");
                sendDsp(needSend);
                break;
            case com.ixvotix.atomic.R.id.eq_dsp_proportion_progressbar:
                eqState.getDspParams()[1] = progress;
                // Example: progress 0 shows 1.
                dspProportionText.setText("" + (progress + 1));
                sendDsp(needSend);
                break;
            case com.ixvotix.atomic.R.id.eq_dsp_start_time_progressbar:
                eqState.getDspParams()[2] = progress;
                dspStartText.setText("" + progress + "ms");
                sendDsp(needSend);
                break;
            case com.ixvotix.atomic.R.id.eq_dsp_release_time_progressbar:
                eqState.getDspParams()[3] = progress;
                dspReleaseText.setText("" + progress + "ms");
                sendDsp(needSend);
                break;
            case com.ixvotix.atomic.R.id.eq_top_left_progressbar1:
                // Row 0 is top left, 1 top right, 2 bottom left and 3 bottom right. Column 0 holds
                // gain, with progress 10 shown as 0dB.
                EqSettings.balanceParams[0][0] = progress;
                topLeftGainText.setText("" + (progress - 10) + "dB");
                sendBalance(needSend);
                break;
            case com.ixvotix.atomic.R.id.eq_top_left_progressbar2:
                // Column 1 holds delay, shown in ms without any offset.
                EqSettings.balanceParams[0][1] = progress;
                topLeftDelayText.setText("" + progress + "ms");
                sendBalance(needSend);
                break;
            case com.ixvotix.atomic.R.id.eq_bottom_left_progressbar1:
                EqSettings.balanceParams[2][0] = progress;
                bottomLeftGainText.setText("" + (progress - 10) + "dB");
                sendBalance(needSend);
                break;
            case com.ixvotix.atomic.R.id.eq_bottom_left_progressbar2:
                EqSettings.balanceParams[2][1] = progress;
                bottomLeftDelayText.setText("" + progress + "ms");
                sendBalance(needSend);
                break;
            case com.ixvotix.atomic.R.id.eq_top_right_progressbar1:
                EqSettings.balanceParams[1][0] = progress;
                topRightGainText.setText("" + (progress - 10) + "dB");
                sendBalance(needSend);
                break;
            case com.ixvotix.atomic.R.id.eq_top_right_progressbar2:
                EqSettings.balanceParams[1][1] = progress;
                topRightDelayText.setText("" + progress + "ms");
                sendBalance(needSend);
                break;
            case com.ixvotix.atomic.R.id.eq_bottom_right_progressbar1:
                EqSettings.balanceParams[3][0] = progress;
                bottomRightGainText.setText("" + (progress - 10) + "dB");
                sendBalance(needSend);
                break;
            case com.ixvotix.atomic.R.id.eq_bottom_right_progressbar2:
                EqSettings.balanceParams[3][1] = progress;
                bottomRightDelayText.setText("" + progress + "ms");
                sendBalance(needSend);
                break;
            case com.ixvotix.atomic.R.id.eq_sound_effect_q_progressbar:
                // The Q bar is the only bar that also updates the chart. It stores Q for
                // selectedBand alone and sends only that band.
                eqView.setQFactor(progress);
                qText.setText("" + progress);
                eqState.setQ(selectedBand, progress);
                sendBand(false, selectedBand, needSend);
                break;
        }
    }

    /**
     * Maps a mode number to its icon id, using the numbers onClick writes into modeCommand. Mode 1
     * and any value without a case fall to the soft icon, so mode 4 gives on-site and mode 9 gives
     * soft.
     */
    public int getModeViewId(int mode) {
        switch (mode) {
            case 0:
                return com.ixvotix.atomic.R.id.eq_sound_effect_mode_user;
            case 2:
                return com.ixvotix.atomic.R.id.eq_sound_effect_mode_classical;
            case 3:
                return com.ixvotix.atomic.R.id.eq_sound_effect_mode_dance_music;
            case 4:
                return com.ixvotix.atomic.R.id.eq_sound_effect_mode_on_site;
            case 5:
                return com.ixvotix.atomic.R.id.eq_sound_effect_mode_popular;
            default:
                return com.ixvotix.atomic.R.id.eq_sound_effect_mode_soft;
        }
    }

    /**
     * Besides the lookup, it records type as EqSettings.currentFilterType on every call, even when
     * type is out of range. Example: type 3 gives the lowpass id. Type -1 or 6 gives 0, which
     * matches none of the bandButtons ids, so selectFilter leaves every filter icon unhighlighted.
     */
    public int getFilterViewId(int type) {
        EqSettings.currentFilterType = type;

        if (type >= 0 && type < bandIds.length) {
            return bandIds[type];
        }

        return 0;
    }

    /**
     * Binds and wires every view in the current content view, then redraws them all from stored
     * state. It runs from onCreate and again from onConfigurationChanged after setContentView, so
     * every field is looked up fresh each time.
     */
    public void initViews() {
        this.resetTab = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_buttom_reset);
        this.balanceTab = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_buttom_balance);
        this.dspTab = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_buttom_dsp);
        this.soundEffectTab = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_buttom_sound_effect);
        this.resetTab.setOnClickListener(this);
        this.balanceTab.setOnClickListener(this);
        this.dspTab.setOnClickListener(this);
        this.soundEffectTab.setOnClickListener(this);
        this.soundEffectLayout = (LinearLayout) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_layout);
        this.dspLayout = (LinearLayout) findViewById(com.ixvotix.atomic.R.id.eq_dsp_layout);
        this.balanceLayout = (LinearLayout) findViewById(com.ixvotix.atomic.R.id.eq_balance_layout);
        this.softModeIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_mode_soft);
        this.userModeIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_mode_user);
        this.rockModeIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_mode_rock);
        this.originalModeIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_mode_original_sound);
        this.popularModeIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_mode_popular);
        this.onSiteModeIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_mode_on_site);
        this.danceModeIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_mode_dance_music);
        this.classicalModeIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_mode_classical);
        this.softModeIcon.setOnClickListener(this);
        this.userModeIcon.setOnClickListener(this);
        this.rockModeIcon.setOnClickListener(this);
        this.originalModeIcon.setOnClickListener(this);
        this.popularModeIcon.setOnClickListener(this);
        this.onSiteModeIcon.setOnClickListener(this);
        this.danceModeIcon.setOnClickListener(this);
        this.classicalModeIcon.setOnClickListener(this);
        // Clearing first keeps the pairs from piling up when initViews runs again, which would
        // leave icons from the old layout in the list.
        this.modeButtons.clear();
        this.modeButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_mode_soft, this.softModeIcon));
        this.modeButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_mode_user, this.userModeIcon));
        this.modeButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_mode_rock, this.rockModeIcon));
        this.modeButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_mode_original_sound, this.originalModeIcon));
        this.modeButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_mode_popular, this.popularModeIcon));
        this.modeButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_mode_on_site, this.onSiteModeIcon));
        this.modeButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_mode_dance_music, this.danceModeIcon));
        this.modeButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_mode_classical, this.classicalModeIcon));
        this.qualcommIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_eq_qualcomm);
        this.bandpassIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_eq_bandpass);
        this.lowpassIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_eq_lowpass);
        this.highScaffoldingIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_eq_high_scaffolding);
        this.bottomScaffoldingIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_eq_bottom_scaffolding);
        this.dsp3dSwitch = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_dsp_press_switch_3d);
        this.dsp3dSwitch.setOnClickListener(this);
        this.balanceIcon = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_eq_balance);
        this.qualcommIcon.setOnClickListener(this);
        this.bandpassIcon.setOnClickListener(this);
        this.lowpassIcon.setOnClickListener(this);
        this.highScaffoldingIcon.setOnClickListener(this);
        this.bottomScaffoldingIcon.setOnClickListener(this);
        this.balanceIcon.setOnClickListener(this);
        // Cleared for the same reason as modeButtons. Its six ids are the same ones listed in
        // bandIds.
        this.bandButtons.clear();
        this.bandButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_eq_qualcomm, this.qualcommIcon));
        this.bandButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_eq_bandpass, this.bandpassIcon));
        this.bandButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_eq_lowpass, this.lowpassIcon));
        this.bandButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_eq_high_scaffolding, this.highScaffoldingIcon));
        this.bandButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_eq_bottom_scaffolding, this.bottomScaffoldingIcon));
        this.bandButtons.add(new ModeButton(com.ixvotix.atomic.R.id.eq_sound_effect_eq_balance, this.balanceIcon));
        this.dspSwitch = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_dsp_press_switch);
        this.dspSwitch.setOnClickListener(this);
        this.topLeftCheck = (CheckBox) findViewById(com.ixvotix.atomic.R.id.eq_checbox_1);
        this.topRightCheck = (CheckBox) findViewById(com.ixvotix.atomic.R.id.eq_checbox_2);
        this.bottomLeftCheck = (CheckBox) findViewById(com.ixvotix.atomic.R.id.eq_checbox_3);
        this.bottomRightCheck = (CheckBox) findViewById(com.ixvotix.atomic.R.id.eq_checbox_4);
        this.topLeftCheck.setOnCheckedChangeListener(this);
        this.topRightCheck.setOnCheckedChangeListener(this);
        this.bottomLeftCheck.setOnCheckedChangeListener(this);
        this.bottomRightCheck.setOnCheckedChangeListener(this);
        this.qText = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_q_show);
        this.dspLevelText = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_dsp_level_show);
        this.dspProportionText = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_dsp_proportion_show);
        this.dspStartText = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_dsp_start_time_show);
        this.dspReleaseText = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_dsp_release_time_show);
        this.topLeftGainText = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_top_left_1);
        this.topLeftDelayText = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_top_left_2);
        this.bottomLeftGainText = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_bottom_left_1);
        this.bottomLeftDelayText = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_bottom_left_2);
        this.topRightGainText = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_top_right_1);
        this.topRightDelayText = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_top_right_2);
        this.bottomRightGainText = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_bottom_right_1);
        this.bottomRightDelayText = (TextView) findViewById(com.ixvotix.atomic.R.id.eq_bottom_right_2);
        this.eqView = (EQView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_charview);
        this.eqView.setOnPointClickListener(this);
        this.rootLayout = (ConstraintLayout) findViewById(com.ixvotix.atomic.R.id.eq_layou);
        this.dspLevelSeekBar = (VerticalSeekBar) findViewById(com.ixvotix.atomic.R.id.eq_dsp_level_progressbar);
        this.dspProportionSeekBar = (VerticalSeekBar) findViewById(com.ixvotix.atomic.R.id.eq_dsp_proportion_progressbar);
        this.dspStartSeekBar = (VerticalSeekBar) findViewById(com.ixvotix.atomic.R.id.eq_dsp_start_time_progressbar);
        this.dspReleaseSeekBar = (VerticalSeekBar) findViewById(com.ixvotix.atomic.R.id.eq_dsp_release_time_progressbar);
        this.dspLevelSeekBar.setOnSeekBarChangeListener(this);
        this.dspProportionSeekBar.setOnSeekBarChangeListener(this);
        this.dspStartSeekBar.setOnSeekBarChangeListener(this);
        this.dspReleaseSeekBar.setOnSeekBarChangeListener(this);
        this.topLeftGainSeekBar = (VerticalSeekBar) findViewById(com.ixvotix.atomic.R.id.eq_top_left_progressbar1);
        this.topLeftDelaySeekBar = (VerticalSeekBar) findViewById(com.ixvotix.atomic.R.id.eq_top_left_progressbar2);
        this.bottomLeftGainSeekBar = (VerticalSeekBar) findViewById(com.ixvotix.atomic.R.id.eq_bottom_left_progressbar1);
        this.bottomLeftDelaySeekBar = (VerticalSeekBar) findViewById(com.ixvotix.atomic.R.id.eq_bottom_left_progressbar2);
        this.topRightGainSeekBar = (VerticalSeekBar) findViewById(com.ixvotix.atomic.R.id.eq_top_right_progressbar1);
        this.topRightDelaySeekBar = (VerticalSeekBar) findViewById(com.ixvotix.atomic.R.id.eq_top_right_progressbar2);
        this.bottomRightGainSeekBar = (VerticalSeekBar) findViewById(com.ixvotix.atomic.R.id.eq_bottom_right_progressbar1);
        this.bottomRightDelaySeekBar = (VerticalSeekBar) findViewById(com.ixvotix.atomic.R.id.eq_bottom_right_progressbar2);
        this.topLeftGainSeekBar.setOnSeekBarChangeListener(this);
        this.topLeftDelaySeekBar.setOnSeekBarChangeListener(this);
        this.bottomLeftGainSeekBar.setOnSeekBarChangeListener(this);
        this.bottomLeftDelaySeekBar.setOnSeekBarChangeListener(this);
        this.topRightGainSeekBar.setOnSeekBarChangeListener(this);
        this.topRightDelaySeekBar.setOnSeekBarChangeListener(this);
        this.bottomRightGainSeekBar.setOnSeekBarChangeListener(this);
        this.bottomRightDelaySeekBar.setOnSeekBarChangeListener(this);
        this.qSeekBar = (VerticalSeekBar) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_q_progressbar);
        this.qSeekBar.setOnSeekBarChangeListener(this);
        this.dspShield = (TextView) findViewById(com.ixvotix.atomic.R.id.dsp_shield);
        // This changes the shared background drawable's alpha, so the shield shows the content
        // beneath it.
        this.dspShield.getBackground().setAlpha(80);
        this.dspShield.setOnClickListener(this);
        this.soundShield1 = (TextView) findViewById(com.ixvotix.atomic.R.id.sound_shielding_1);
        this.soundShield1.getBackground().setAlpha(80);
        this.soundShield1.setOnClickListener(this);
        // Landscape and portrait layouts hold different views. Landscape has the scroll buttons
        // and portrait has a second shield, and each is looked up only in its own orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.nextButton = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_next);
            this.preButton = (ImageView) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_pre);
            this.preButton.setOnClickListener(this);
            this.nextButton.setOnClickListener(this);
            this.modeScroll = (ScrollViewCustom) findViewById(com.ixvotix.atomic.R.id.eq_sound_effect_scrollciew);
        } else {
            // When the orientation is neither landscape nor portrait, no orientation-only view is
            // bound.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.soundShield2 = (TextView) findViewById(com.ixvotix.atomic.R.id.sound_shielding_2);
                this.soundShield2.getBackground().setAlpha(80);
                this.soundShield2.setOnClickListener(this);
            }
        }
        CommandSender.adjustLayout(this.rootLayout, getResources().getConfiguration().orientation);
        // Tab first, then the mode and filter highlights, then loadMode for the chart and Q, then
        // the DSP and balance controls. selectMode needs soundShield1 and, in portrait,
        // soundShield2, so it must come after they are bound.
        selectTab(selectedTab);
        selectMode(getModeViewId(EqSettings.currentMode));
        selectFilter(getFilterViewId(eqState.getFilterType(selectedBand)));
        loadMode(EqSettings.currentMode);
        refreshDsp();
        // CheckBox.setChecked calls onCheckedChanged when the state differs, so this refresh can
        // send the balance command through send.
        refreshBalance();
    }

    /**
     * Sound effect, DSP and balance tabs reset all three tabs to plain, hide all three panels,
     * then highlight and show the chosen one. Reset only sends the reset command and leaves tabs,
     * panels and selectedTab as they were.
     */
    public void selectTab(int id) {
        // Reset is skipped here, so pressing it never clears the current highlight and is never
        // stored as selectedTab.
        if (id != com.ixvotix.atomic.R.id.eq_buttom_reset) {
            selectedTab = id;
            this.balanceTab.setCompoundDrawablesWithIntrinsicBounds(0, com.ixvotix.atomic.R.drawable.eq_buttom_balance, 0, 0);
            this.dspTab.setCompoundDrawablesWithIntrinsicBounds(0, com.ixvotix.atomic.R.drawable.eq_buttom_dsp, 0, 0);
            this.soundEffectTab.setCompoundDrawablesWithIntrinsicBounds(0, com.ixvotix.atomic.R.drawable.eq_buttom_sound_effect, 0, 0);
            this.balanceTab.setTextColor(getResources().getColor(com.ixvotix.atomic.R.color.eq_buttom_color));
            this.dspTab.setTextColor(getResources().getColor(com.ixvotix.atomic.R.color.eq_buttom_color));
            this.soundEffectTab.setTextColor(getResources().getColor(com.ixvotix.atomic.R.color.eq_buttom_color));
            this.soundEffectLayout.setVisibility(View.GONE);
            this.dspLayout.setVisibility(View.GONE);
            this.balanceLayout.setVisibility(View.GONE);
        }
        switch (id) {
            case com.ixvotix.atomic.R.id.eq_buttom_reset:
                // Sends with send and returns before any highlight changes.
                CommandSender.send(CommandSender.resetCommand);
                return;
            case com.ixvotix.atomic.R.id.eq_buttom_sound_effect:
                this.soundEffectTab.setCompoundDrawablesWithIntrinsicBounds(0, com.ixvotix.atomic.R.mipmap.eq_sound_pre, 0, 0);
                this.soundEffectTab.setTextColor(getResources().getColor(com.ixvotix.atomic.R.color.colorPrimary));
                this.soundEffectLayout.setVisibility(View.VISIBLE);
                break;
            case com.ixvotix.atomic.R.id.eq_buttom_dsp:
                this.dspTab.setCompoundDrawablesWithIntrinsicBounds(0, com.ixvotix.atomic.R.mipmap.eq_dsp_pre, 0, 0);
                this.dspTab.setTextColor(getResources().getColor(com.ixvotix.atomic.R.color.colorPrimary));
                this.dspLayout.setVisibility(View.VISIBLE);
                break;
            case com.ixvotix.atomic.R.id.eq_buttom_balance:
                this.balanceTab.setCompoundDrawablesWithIntrinsicBounds(0, com.ixvotix.atomic.R.mipmap.eq_balance_pre, 0, 0);
                this.balanceTab.setTextColor(getResources().getColor(com.ixvotix.atomic.R.color.colorPrimary));
                this.balanceLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Updates the shields for the new mode first, then walks modeButtons. The icon whose id equals
     * viewId gets the selected image and every other icon gets the plain one, and a viewId
     * matching none leaves all plain.
     */
    public void selectMode(int viewId) {
        updateShields(viewId);
        for (int i = 0; ; i++) {
            if (i >= this.modeButtons.size()) {
                return;
            }
            if (viewId == ((ModeButton)this.modeButtons.get(i)).getId()) {
                ((ModeButton)this.modeButtons.get(i)).getView().setImageResource(com.ixvotix.atomic.R.mipmap.sound_eq_bj_pre);
            } else {
                ((ModeButton)this.modeButtons.get(i)).getView().setImageResource(com.ixvotix.atomic.R.drawable.eq_sound_effect_mode);
            }
        }
    }

    /**
     * Same highlight walk as selectMode, over the filter icons. It changes images only, not stored
     * settings.
     */
    public void selectFilter(int viewId) {
        for (int i = 0; ; i++) {
            if (i >= this.bandButtons.size()) {
                return;
            }
            if (viewId == ((ModeButton)this.bandButtons.get(i)).getId()) {
                ((ModeButton)this.bandButtons.get(i)).getView().setImageResource(com.ixvotix.atomic.R.mipmap.sound_eq_bj_pre);
            } else {
                ((ModeButton)this.bandButtons.get(i)).getView().setImageResource(com.ixvotix.atomic.R.drawable.eq_sound_effect_mode);
            }
        }
    }

    /**
     * The user mode id hides the shields and any other mode id shows them. In landscape only
     * soundShield1 is touched, and in portrait both are.
     */
    public void updateShields(int viewId) {
        int isUserMode;
        if(viewId == com.ixvotix.atomic.R.id.eq_sound_effect_mode_user){
            isUserMode = 1;
        } else {
            isUserMode = 0;
        }
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            if (isUserMode != 0) {
                this.soundShield1.setVisibility(View.GONE);
            } else {
                this.soundShield1.setVisibility(View.VISIBLE);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                if (isUserMode != 0) {
                    this.soundShield2.setVisibility(View.GONE);
                    this.soundShield1.setVisibility(View.GONE);
                } else {
                    this.soundShield1.setVisibility(View.VISIBLE);
                    this.soundShield2.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Moves every balance row into its labels, bars and checkboxes. Labels use the same offsets as
     * handleProgress, so gain 10 shows 0dB.
     */
    public void refreshBalance() {
        this.topLeftGainText.setText("" + (EqSettings.balanceParams[0][0] - 10) + "dB");
        this.topLeftGainSeekBar.setProgress(EqSettings.balanceParams[0][0]);
        this.topLeftDelayText.setText("" + EqSettings.balanceParams[0][1] + "ms");
        this.topLeftDelaySeekBar.setProgress(EqSettings.balanceParams[0][1]);
        // A checkbox is checked only when column 2 equals 1, so any other stored value shows as
        // unchecked.
        this.topLeftCheck.setChecked(EqSettings.balanceParams[0][2] == 1);
        this.topRightGainText.setText("" + (EqSettings.balanceParams[1][0] - 10) + "dB");
        this.topRightGainSeekBar.setProgress(EqSettings.balanceParams[1][0]);
        this.topRightDelayText.setText("" + EqSettings.balanceParams[1][1] + "ms");
        this.topRightDelaySeekBar.setProgress(EqSettings.balanceParams[1][1]);
        this.topRightCheck.setChecked(EqSettings.balanceParams[1][2] == 1);
        this.bottomLeftGainText.setText("" + (EqSettings.balanceParams[2][0] - 10) + "dB");
        this.bottomLeftGainSeekBar.setProgress(EqSettings.balanceParams[2][0]);
        this.bottomLeftDelayText.setText("" + EqSettings.balanceParams[2][1] + "ms");
        this.bottomLeftDelaySeekBar.setProgress(EqSettings.balanceParams[2][1]);
        this.bottomLeftCheck.setChecked(EqSettings.balanceParams[2][2] == 1);
        this.bottomRightGainText.setText("" + (EqSettings.balanceParams[3][0] - 10) + "dB");
        this.bottomRightGainSeekBar.setProgress(EqSettings.balanceParams[3][0]);
        this.bottomRightDelayText.setText("" + EqSettings.balanceParams[3][1] + "ms");
        this.bottomRightDelaySeekBar.setProgress(EqSettings.balanceParams[3][1]);
        this.bottomRightCheck.setChecked(EqSettings.balanceParams[3][2] == 1);
    }

    /**
     * State 0 shows the off icon with the shield visible, and state 1 shows the open icon with the
     * shield hidden. Any other value leaves both as they were. The four DSP bars and labels are
     * then redrawn with the offsets handleProgress uses.
     */
    public void refreshDsp() {
        if (eqState.getDspState() == 0) {
            this.dspSwitch.setImageResource(com.ixvotix.atomic.R.mipmap.dsp_off);
            this.dspShield.setVisibility(View.VISIBLE);
        } else if (eqState.getDspState() == 1){
            this.dspSwitch.setImageResource(com.ixvotix.atomic.R.mipmap.dsp_open);
            this.dspShield.setVisibility(View.GONE);
        }
        this.dspLevelText.setText("" + (eqState.getDspParams()[0] - 80) + "dB");
        this.dspLevelSeekBar.setProgress(eqState.getDspParams()[0]);
        this.dspProportionText.setText("" + (eqState.getDspParams()[1] + 1));
        this.dspProportionSeekBar.setProgress(eqState.getDspParams()[1]);
        this.dspStartText.setText("" + eqState.getDspParams()[2] + "ms");
        this.dspStartSeekBar.setProgress(eqState.getDspParams()[2]);
        this.dspReleaseText.setText("" + eqState.getDspParams()[3] + "ms");
        this.dspReleaseSeekBar.setProgress(eqState.getDspParams()[3]);
    }

    @Override
    public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
        if (fromUser && this.lastProgress != progress) {
            this.lastProgress = progress;
            handleProgress(bar.getId(), this.lastProgress, true);
        }
    }

    @Override
    public void onPointSelected(boolean keepSelection, int index, BandParams params) {
        // The chart's gain is stored with +12 added, so -12 is stored as 0 and 0 as 12. The
        // frequency is stored unchanged.
        eqState.setGain(index, params.gain + 12.0F);
        eqState.setFrequency(index, params.frequency);
        // When keepSelection is true the band is updated and sent, but selectedBand, and with it the Q
        // bar target, stays on the old band.
        if (!keepSelection) {
            selectedBand = index;
        }
        // The filter icon and Q come from params for display only. sendBand reads the filter type
        // and Q that eqState already holds for the band.
        selectFilter(getFilterViewId(params.filterType));
        qSeekBar.setProgress(params.q);
        qText.setText("" + params.q);
        // When keepSelection is false, selectedBand was just set to index, so both paths send band
        // index. Here it goes out with send.
        sendBand(keepSelection, index, false);
    }

    @Override
    public void onDataReceived(byte[] data, int cmdId) {
        // Only messages with cmdId equal to 6 are handled. Byte 4 selects what to redraw from
        // eqState and EqSettings, and no other byte of the message is read here.
        if (cmdId == 6) {
            switch (CommandSender.byteToInt(data[4])) {
                // The numbers here pick which part to redraw: 3 balance, 1 mode curve, 5 the 3D
                // icon, 0 mode icons and curve, 2 DSP. Other values are ignored.
                case 3:
                    refreshBalance();
                    break;
                case 1:
                    loadMode(EqSettings.currentMode);
                    break;
                case 5:
                    // Like onResume, only 0 and 1 change the 3D icon, so any other state leaves it
                    // as it was.
                    if (eqState.get3dState() == 0) {
                        dsp3dSwitch.setImageResource(com.ixvotix.atomic.R.mipmap.dsp_off);
                    } else if (eqState.get3dState() == 1) {
                        dsp3dSwitch.setImageResource(com.ixvotix.atomic.R.mipmap.dsp_open);
                    }
                    break;
                case 0:
                    // Unlike case 1, this also rehighlights the mode icon and updates the shields
                    // before reloading the curve.
                    selectMode(getModeViewId(EqSettings.currentMode));
                    loadMode(EqSettings.currentMode);
                    break;
                case 2:
                    refreshDsp();
                    break;
            }
        }
    }

    @Override
    public void onPointMoved(BandParams params) {
        // A drag always moves the selected band, never the band passed to onPointSelected with
        // keepSelection true.
        eqState.setGain(selectedBand, params.gain + 12.0F);
        eqState.setFrequency(selectedBand, params.frequency);
        // Sends the selected band live on each move, after the stored gain and frequency change.
        sendBand(false, selectedBand, true);
    }

    /**
     * Reads bar.getProgress() instead of lastProgress, so the final value is sent even when
     * onProgressChanged skipped it as a repeat.
     */
    @Override
    public void onStopTrackingTouch(VerticalSeekBar bar) {
        // Sends the bar's last value with send rather than sendLive when the finger lifts.
        handleProgress(bar.getId(), bar.getProgress(), false);
    }

    /**
     * Nothing happens when a touch starts. Values go out from onProgressChanged and
     * onStopTrackingTouch.
     */
    @Override
    public void onStartTrackingTouch(VerticalSeekBar bar) {
    }

    /**
     * Stores 1 or 0 in column 2 of the checkbox's row, then resends all balance rows with send.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (button.getId()) {
            case com.ixvotix.atomic.R.id.eq_checbox_1:
                EqSettings.balanceParams[0][2] = (isChecked ? 1 : 0);
                break;
            case com.ixvotix.atomic.R.id.eq_checbox_2:
                EqSettings.balanceParams[1][2] = (isChecked ? 1 : 0);
                break;
            case com.ixvotix.atomic.R.id.eq_checbox_3:
                EqSettings.balanceParams[2][2] = (isChecked ? 1 : 0);
                break;
            case com.ixvotix.atomic.R.id.eq_checbox_4:
                EqSettings.balanceParams[3][2] = (isChecked ? 1 : 0);
                break;
            default:
                // Returns before sendBalance, so a checkbox without a case sends nothing.
                return;
        }
        sendBalance(false);
    }

    /**
     * Routes every click by view id. Tabs go to selectTab, mode icons send a mode command and
     * reload locally, filter icons change and send the selected band, and the two switches toggle
     * a 0/1 state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.ixvotix.atomic.R.id.eq_buttom_reset:
            case com.ixvotix.atomic.R.id.eq_buttom_dsp:
            case com.ixvotix.atomic.R.id.eq_buttom_sound_effect:
            case com.ixvotix.atomic.R.id.eq_buttom_balance:
                selectTab(v.getId());
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_mode_user:
                // Byte 3 of the shared mode array carries the mode number, which loadMode below
                // receives as well. getModeViewId maps the same numbers back to icons.
                CommandSender.modeCommand[3] = 0;
                com.ixvotix.treo.CommandSender.send(CommandSender.modeCommand);
                selectMode(v.getId());
                loadMode(0);
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_mode_soft:
                CommandSender.modeCommand[3] = 1;
                com.ixvotix.treo.CommandSender.send(com.ixvotix.treo.CommandSender.modeCommand);
                selectMode(v.getId());
                loadMode(1);
                return;
            // Taps on the rock and original-sound icons return without sending or changing the
            // selection.
            case com.ixvotix.atomic.R.id.eq_sound_effect_mode_rock:
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_mode_original_sound:
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_mode_popular:
                CommandSender.modeCommand[3] = 5;
                com.ixvotix.treo.CommandSender.send(CommandSender.modeCommand);
                selectMode(v.getId());
                loadMode(5);
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_mode_on_site:
                CommandSender.modeCommand[3] = 4;
                com.ixvotix.treo.CommandSender.send(CommandSender.modeCommand);
                selectMode(v.getId());
                loadMode(4);
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_mode_dance_music:
                CommandSender.modeCommand[3] = 3;
                com.ixvotix.treo.CommandSender.send(CommandSender.modeCommand);
                selectMode(v.getId());
                loadMode(3);
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_mode_classical:
                CommandSender.modeCommand[3] = 2;
                com.ixvotix.treo.CommandSender.send(CommandSender.modeCommand);
                selectMode(v.getId());
                loadMode(2);
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_eq_qualcomm:
                // Filter numbers match bandIds indexes, so 5 is qualcomm and 0 is bottom
                // scaffolding. Only selectedBand changes, and the band goes out with send.
                changeFilterType(5);
                sendBand(false, selectedBand, false);
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_eq_bandpass:
                changeFilterType(4);
                sendBand(false, selectedBand, false);
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_eq_lowpass:
                changeFilterType(3);
                sendBand(false, selectedBand, false);
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_eq_high_scaffolding:
                changeFilterType(2);
                sendBand(false, selectedBand, false);
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_eq_bottom_scaffolding:
                changeFilterType(0);
                sendBand(false, selectedBand, false);
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_eq_balance:
                changeFilterType(1);
                sendBand(false, selectedBand, false);
                return;
            case com.ixvotix.atomic.R.id.eq_dsp_press_switch:
                // The icon and shield follow the old state before it flips. Example: state 1 shows
                // off with the shield and becomes 0. Any state other than 1 shows open and becomes
                // 1.
                if (eqState.getDspState() == 1) {
                    dspSwitch.setImageResource(com.ixvotix.atomic.R.mipmap.dsp_off);
                    dspShield.setVisibility(View.VISIBLE);
                } else {
                    dspSwitch.setImageResource(com.ixvotix.atomic.R.mipmap.dsp_open);
                    dspShield.setVisibility(View.GONE);
                }
                eqState.setDspState(eqState.getDspState() == 1 ? 0 : 1);
                // The new on/off value goes out in byte 7 of the DSP command, together with all
                // four DSP values.
                sendDsp(false);
                return;
            case com.ixvotix.atomic.R.id.eq_dsp_press_switch_3d:
                // Flips the 3D state between 0 and 1 the same way as the DSP switch, choosing the
                // icon from the old value.
                if (eqState.get3dState() == 1) {
                    dsp3dSwitch.setImageResource(com.ixvotix.atomic.R.mipmap.dsp_off);
                } else {
                    dsp3dSwitch.setImageResource(com.ixvotix.atomic.R.mipmap.dsp_open);
                }
                eqState.set3dState(eqState.get3dState() == 1 ? 0 : 1);
                // Byte 2 set to 5 matches case 5 in onDataReceived, and byte 3 carries the new 3D
                // state.
                CommandSender.switchCommand[2] = 5;
                CommandSender.switchCommand[3] = (byte) eqState.get3dState();
                CommandSender.send(CommandSender.switchCommand);
                return;
            // Taps on the shield views land here and return without any change.
            case com.ixvotix.atomic.R.id.dsp_shield:
                return;
            case com.ixvotix.atomic.R.id.sound_shielding_1:
                return;
            case com.ixvotix.atomic.R.id.sound_shielding_2:
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_next:
                // Jumps the mode strip horizontally to 1000 or back to 0 and keeps the current
                // vertical scroll.
                modeScroll.scrollTo(1000, modeScroll.getScrollY());
                return;
            case com.ixvotix.atomic.R.id.eq_sound_effect_pre:
                modeScroll.scrollTo(0, modeScroll.getScrollY());
                return;
        }
    }

    /**
     * Inflates the layout again and reruns initViews, so every view field points into the new
     * hierarchy. Tab, band and mode come back from the static fields.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(com.ixvotix.atomic.R.layout.activity_eq);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * While registered, each global layout pass reloads the current mode into the chart, Q bar and
     * filter icons. It sends nothing.
     */
    @Override
    public void onGlobalLayout() {
        loadMode(EqSettings.currentMode);
    }

    /**
     * Pairs with the add in onResume, so layout reloads happen only while the activity is resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Redraws DSP, balance and the 3D icon from stored state each time the activity returns to the
     * front, because they may have changed meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();

        CommandSender.adjustLayout(rootLayout, getResources().getConfiguration().orientation);
        // Run on every resume, so the activity brought to the front last is the one passed to
        // ModeActivity.setDataListener.
        ModeActivity.setDataListener(this);
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        refreshDsp();
        refreshBalance();

        // Only states 0 and 1 change the icon, as in onDataReceived case 5.
        if (eqState.get3dState() == 0) {
            dsp3dSwitch.setImageResource(com.ixvotix.atomic.R.mipmap.dsp_off);
        } else if (eqState.get3dState() == 1) {
            dsp3dSwitch.setImageResource(com.ixvotix.atomic.R.mipmap.dsp_open);
        }
    }

    /**
     * Releases CommandSender only when ModeActivity.isAppInForeground reports false, so moving to
     * another screen of the app keeps it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!ModeActivity.isAppInForeground(this)) CommandSender.release();
    }

    /**
     * Reloads the current mode on every focus change, whether focus is gained or lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        loadMode(EqSettings.currentMode);
    }
}
