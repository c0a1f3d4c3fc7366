/*
 * Runs an equalizer screen whose controls edit the shared model returned by
 * DeviceManager.getData() and send each change to the device through CommandSender as byte arrays.
 * A bottom bar, handled by selectBottomButton, shows one panel at a time: band sliders, preset
 * grid, balance pad, bass booster, high/low-pass filter, or delay. The tab choice sits in a static
 * field, so it survives the full rebuild that onCreate and onConfigurationChanged both run through
 * initViewsFromLayout and initViews. While the activity is resumed it is the registered
 * DataListener, and onDataReceived only redraws views from the model. The balance pad converts a
 * draggable thumb between pixels and a -7..7 coordinate square in both directions, and held filter
 * step buttons repeat through a Handler that speeds up the longer they are held.
 */
package com.ixvotix.treo;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.view.HLPView_FY5;
import com.ixvotix.treo.view.HlpDialogHelper;
import com.ixvotix.treo.view.VerticalSeekBar;
import com.ixvotix.treo.view.ViewHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import util.HexUtil;
import callback.DataListener;
import ui.FrequencyAdapter;
import model.FrequencyItem;
import tables.DspTable;
import device.DeviceManager;
import logging.Logger;
import data.BandData;
import data.HlpData;
import data.PadModel;
import dialogs.DelayHelper;
import dialogs.EqViewHelper;
import dialogs.HlpController;
import dialogs.HlpSwitchHelper;
import dialogs.SpeakTypeHelper;

/**
 * One object serves as the click, seek bar, checkbox, grid item, global layout and device data
 * listener. Each callback therefore switches on the view id, or on the message type, to route the
 * event.
 */
public class FY5_EQActivity extends AppCompatActivity implements DataListener, View.OnClickListener, VerticalSeekBar.SeekBarListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Static so the open panel survives a configuration change: initViews ends with
     * selectBottomButton(selectedBottomId). The reset button never overwrites it, so a reset knows
     * which panel it applies to.
     */
    public static int selectedBottomId = R.id.eq_buttom_dsp;
    /**
     * Mutable and static. initViewsFromLayout overwrites it with DEFAULT_EQ_BUTTON_IDS before any
     * view is bound, so index i always ends up on ap3768_dsp_eq_i. That matters because
     * applySpeakTypeCommand passes the matching index straight to setEqMode.
     */
    private static int[] eqButtonIds = {R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_5, R.id.ap3768_dsp_eq_4,
            R.id.ap3768_dsp_eq_1, R.id.ap3768_dsp_eq_6, R.id.ap3768_dsp_eq_3,
            R.id.ap3768_dsp_eq_7, R.id.ap3768_dsp_eq_2, R.id.ap3768_dsp_eq_8};
    private static final int[] DEFAULT_EQ_BUTTON_IDS = {R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_1, R.id.ap3768_dsp_eq_2,
            R.id.ap3768_dsp_eq_3, R.id.ap3768_dsp_eq_4, R.id.ap3768_dsp_eq_5,
            R.id.ap3768_dsp_eq_6, R.id.ap3768_dsp_eq_7, R.id.ap3768_dsp_eq_8};
    /**
     * The index of each id here is the position value stored in the pad model and sent with
     * getPositionCommand. For example, position_backl is position 2. setPositionSelected uses the
     * same indexes to highlight positionButtons.
     */
    private static final int[] POSITION_BUTTON_IDS = {R.id.position_all, R.id.position_driver,
            R.id.position_backl, R.id.position_driver2, R.id.position_backr};
    /**
     * Indexed by the filter data type during a filter reset. The entry becomes the fifth byte of
     * the reset frame built in selectBottomButton. For example, type 3 gives 16 and type 4 gives
     * 3. Any type outside 0..11 would throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] HLP_TYPE_MAP = {0, 1, 2, 16, 3, 4, 5, 17, 6, 7, 8, 18};
    private static final int[] FREQUENCIES = {20, 50, 100, 160, 200, 250, 300, 400,
            500, 600, 800, 1000, 1500, 2000,
            3000, 4000, 6000, 8000, 10000, 16000, 20000};
    private static final int[] HLP_FREQUENCIES = {20, 32, 45, 63, 100, 125, 160, 250,
            1000, 1600, 2000, 2500, 3000, 4000,
            5000, 6300, 8000, 10000, 12000, 16000, 20000};
    /**
     * The order fixes hlpButtons slots. Slots 0, 1, 4 and 5 are the high-pass and low-pass
     * frequency arrows, which are the only ones that get the press-and-hold listener in
     * initEqViews. Slots 2, 3, 6 and 7 are the slope arrows, which only step once per click.
     */
    private static final int[] HLP_STEP_BUTTON_IDS = {R.id.bt_hlp_hp_left, R.id.bt_hlp_hp_right,
            R.id.bt_hlp_hp_s_left, R.id.bt_hlp_hp_s_right,
            R.id.bt_hlp_lp_left, R.id.bt_hlp_lp_right,
            R.id.bt_hlp_lp_s_left, R.id.bt_hlp_lp_s_right};
    /**
     * Slots 0 and 1 are the high-pass frequency and slope rows, and slots 2 and 3 are the low-pass
     * rows. updateHlpVisibility shows or hides them in pairs by those indexes.
     */
    private static final int[] HLP_LAYOUT_IDS = {R.id.lay_hp_fc, R.id.lay_hp_slop,
            R.id.lay_lp_fc, R.id.lay_lp_slop};
    /**
     * Rows are picked by pad channel mode 0..2 and columns by speakTypeButtons slot: head, middle,
     * tail, center. For example, mode 1 labels the head button "(Low)\nCH3 CH4". The landscape
     * table holds the same text on one line.
     */
    private static final String[][] SPEAKER_TITLES = {{"RL/RR\nCH3 CH4", "CENTER\nCH5 CH6", "SUB\nCH7 CH8", "FL/FR\nCH1 CH2"},
            {"(Low)\nCH3 CH4", "RL/RR\nCH5 CH6", "SUB\nCH7 CH8", "(Tweeter)\nCH1 CH2"},
            {"(Mid)\nCH3 CH4", "(Low)\nCH5 CH6", "SUB\nCH7 CH8", "(Tweeter)\nCH1 CH2"}};
    private static final String[][] SPEAKER_TITLES_LAND = {{"RL/RR CH3 CH4", "CENTER CH5 CH6", "SUB CH7 CH8", "FL/FR CH1 CH2"},
            {"(Low) CH3 CH4", "RL/RR CH5 CH6", "SUB CH7 CH8", "(Tweeter) CH1 CH2"},
            {"(Mid) CH3 CH4", "(Low) CH5 CH6", "SUB CH7 CH8", "(Tweeter) CH1 CH2"}};
    /**
     * Row by channel mode, column by the speak-type argument of setSpeakTypeWithSend. The result
     * is the type handed to the filter view. With every row {1, 3, 2, 0}, the center button (type
     * 3) maps to 0 and the head button (type 0) maps to 1.
     */
    public static final int[][] SPEAK_TYPE_MAP = {{1, 3, 2, 0},
            {1, 3, 2, 0},
            {1, 3, 2, 0}};
    public static final int[][] SPEAK_TYPE_BUTTON_MAP = {{3, 0, 2, 1},
            {3, 0, 2, 1},
            {3, 0, 2, 1}};
    public LinearLayout eqSoundEffectLayout;
    public LinearLayout dspLayout;
    private Button leftPositionButton;
    private HLPView_FY5 hlpView;
    public LinearLayout balanceLayout;
    private Button allPositionButton;
    private int[] currentSlopes;
    public LinearLayout surroundLayout;
    private Button positionRightButton;
    private LinearLayout bottomLayout;
    public LinearLayout hlpLayout;
    private HlpController hlpController;
    public LinearLayout positionContentLayout;
    private HlpSwitchHelper hlpSwitchHelper;
    private ConstraintLayout boosterLayout;
    private HlpDialogHelper hlpDialogHelper;
    private TextView hpValueView;
    public TextView resetButton;
    private long lastSeekTime;
    private TextView hpSlopeView;
    public TextView balanceButton;
    private TextView lpValueView;
    public TextView dspButton;
    private Matrix thumbToRectMatrix;
    private TextView lpSlopeView;
    public TextView soundEffectButton;
    private Matrix rectToThumbMatrix;
    public TextView delayButton;
    public TextView surroundSpaceView;
    public ImageView[] dspImageRefs;
    private LinearLayout twoWayTitleLayout;
    public TextView hlpfButton;
    public ImageView eqImageRef;
    private TextView twoWayTitleView;
    public TextView bassBoosterButton;
    public ImageView gainImageView;
    private Button twoWaySwitchButton;
    public VerticalSeekBar eqTopLeftBar1;
    public TextView minScaleView;
    public VerticalSeekBar eqTopLeftBar2;
    public TextView maxScaleView;
    public VerticalSeekBar eqBottomLeftBar1;
    public ImageView preImageView;
    private ViewHelper bandValueHelper;
    public VerticalSeekBar eqBottomLeftBar2;
    public ImageView nextImageView;
    private EqViewHelper viewHelper;
    public VerticalSeekBar eqTopRightBar1;
    public ScrollView portraitScrollView;
    private DeviceManager deviceManager;
    public VerticalSeekBar eqTopRightBar2;
    public HorizontalScrollView landscapeScrollView;
    private ViewHelper.ViewCallback valueCallback;
    public VerticalSeekBar eqBottomRightBar1;
    public TextView imageShieldViewTop;
    public VerticalSeekBar eqBottomRightBar2;
    public TextView show7900View;
    public TextView topLeftValueView1;
    public LinearLayout coordinateLayout;
    public TextView topLeftValueView2;
    public LinearLayout thumbAreaLayout;
    public TextView bottomLeftValueView1;
    RectF thumbRect;
    public TextView bottomLeftValueView2;
    public ImageView thumbView;
    public TextView topRightValueView1;
    public ImageView loudSwitchImage;
    public TextView topRightValueView2;
    public ConstraintLayout rootLayout;
    public TextView bottomRightValueView1;
    public TextView bottomRightValueView2;
    public CheckBox checkBox1;
    public LinearLayout statusLayout;
    public CheckBox checkBox2;
    public LinearLayout statusLayout1;
    public CheckBox checkBox3;
    public LinearLayout statusLayout2;
    public CheckBox checkBox4;
    public LinearLayout statusLayout3;
    private TextView compressValueView;
    public LinearLayout eqStatusLayout;
    private TextView sb1ValueView;
    private ConstraintLayout balancePositionLayout;
    private TextView sb2ValueView;
    public LinearLayout topLayout;
    private TextView sub2View;
    public LinearLayout bottomLayout2;
    private TextView sub1View;
    private FrameLayout bdFrameLayout;
    private ImageView surroundSwitch;
    private FrameLayout gainFrameLayout;
    private ImageView loudnessSwitch2;
    private ImageView loudnessSwitch;
    public LinearLayout loudSwitchLayout;
    private ImageView sb1Switch;
    public ImageView leftImageView;
    private ImageView sb2Switch;
    public ImageView rightImageView;
    private VerticalSeekBar dynamicCompBar;
    public ImageView topImageView;
    public LinearLayout frequencyDataLayout;
    private VerticalSeekBar sb1Bar;
    public ImageView bottomImageView;
    private VerticalSeekBar sb2Bar;
    private Spinner balanceModeSpinner;
    public GridView frequencyGrid;
    private DelayHelper delayHelper;
    private Button centerSpeakerButton;
    private FrequencyAdapter frequencyAdapter;
    private Button headSpeakerButton;
    private SpeakTypeHelper speakTypeHelper;
    private Button middleSpeakerButton;
    private Button tailSpeakerButton;

    /**
     * One SeekBarHolder per equalizer band, in band order. refreshSeekBars rebuilds the list
     * whenever its size no longer matches deviceManager.getBands().length.
     */
    private List seekBarHolders = new ArrayList<>();
    private List frequencyItems = new ArrayList<>();

    private Button[] eqButtons;
    private String[] slopeNames;
    private Button[] positionButtons;
    private Button[] wayPositionButtons;
    private float[][] presetPoints;
    private String[] channelModeNames;
    public float areaSize;
    public float areaHeight;
    public boolean portraitFlag;
    private Button[] speakTypeButtons;
    private ImageButton[] hlpButtons;
    private LinearLayout[] hlpLayouts;
    private boolean hlpfSwitchOn;
    private byte[] commandBytes;
    /**
     * Id of the step button last touched. The repeat Handler passes it to applyHlpCommand, so the
     * repeat always acts on the button currently held.
     */
    private int touchedViewId;
    /**
     * Doubles as a flag. applyHlpCommand sends the filter command only while this is 500, which
     * means no repeat is running, so held repeats change the model and the view without sending a
     * command on every tick.
     */
    private int repeatDelay;
    private boolean firstStart;
    private View.OnTouchListener touchListener;

    public FY5_EQActivity() {
        eqButtons = new Button[9];
        slopeNames = new String[3];
        positionButtons = new Button[5];
        wayPositionButtons = new Button[3];
        presetPoints = new float[][]{{0.0F, 0.0F}, {-6.0F, -6.0F}, {-6.0F, 6.0F}, {6.0F, -6.0F}, {6.0F, 6.0F}};
        channelModeNames = new String[]{null, null, null};
        areaSize = 0.0F;
        areaHeight = 0.0F;
        portraitFlag = false;
        speakTypeButtons = new Button[6];
        hlpButtons = new ImageButton[]{null, null, null, null, null, null, null, null};
        hlpLayouts = new LinearLayout[]{null, null, null, null};
        hlpfSwitchOn = true;
        commandBytes = new byte[]{90, 70, 3, 0, 0};
        touchedViewId = 0;
        repeatDelay = 500;
        firstStart = true;
        // Returning false lets the button's own click
        // handling still run, and that click is what sends the HLP command after a hold.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchedViewId = v.getId();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new press always starts from the slow 500 ms delay. Removing pending
                        // messages first keeps a repeat left over from an earlier press from
                        // running twice.
                        repeatDelay = 500;
                        repeatHandler.removeMessages(1);
                        repeatHandler.sendEmptyMessageDelayed(1, repeatDelay);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Resetting the delay to 500 before the click handler runs lets the click
                        // that follows the release go through applyHlpCommand with sending
                        // enabled.
                        repeatHandler.removeMessages(1);
                        repeatDelay = 500;
                        break;
                }
                return false;
            }
        };
    }

    /**
     * Number of steps applied per repeat tick, from 1 to 10. It goes back to 1 while the delay is
     * still being halved.
     */
    private int repeatStep = 1;
    // While a step button is held, the delay halves down to 10 ms, then the step size grows up to 10.
    private Handler repeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Trace of a hold: the first tick comes after 500 ms. The delay then runs 250, 125,
            // 62, 31, 15 and 7 ms with one step each. Once it is 7, which is not above 10, each
            // tick adds one to the step count until it stays at 10 steps every 7 ms.
            if (msg.what == 1) {
                if (FY5_EQActivity.this.repeatDelay > 10) {
                    FY5_EQActivity.this.repeatDelay = FY5_EQActivity.this.repeatDelay / 2;
                    FY5_EQActivity.this.repeatStep = 1;
                } else {
                    FY5_EQActivity.this.repeatStep++;
                    if (FY5_EQActivity.this.repeatStep > 10) {
                        FY5_EQActivity.this.repeatStep = 10;
                    }
                }
                applyRepeatStep(FY5_EQActivity.this.repeatStep);
                sendEmptyMessageDelayed(1, FY5_EQActivity.this.repeatDelay);
            }
            // Runs for every message, including message 0, which initViews posts once after 500 ms
            // so the scroll arrows are set after the first layout.
            updateScrollArrows();
        }
    };
    int[] runIcons = {R.mipmap.sound_standard_run, R.mipmap.sound_jazz_run,
            R.mipmap.sound_pop_run, R.mipmap.sound_clsaaic_run,
            R.mipmap.sound_vocal_run, R.mipmap.sound_rock_run,
            R.mipmap.sound_metal_run, R.mipmap.sound_electric_run,
            R.mipmap.sound_custom_run};
    int[] runIconsAlt = {R.mipmap.sound_standard_run, R.mipmap.sound_rock_run,
            R.mipmap.sound_vocal_run, R.mipmap.sound_jazz_run,
            R.mipmap.sound_metal_run, R.mipmap.sound_clsaaic_run,
            R.mipmap.sound_electric_run, R.mipmap.sound_pop_run,
            R.mipmap.sound_custom_run};
    int[] preIconsAlt = {R.mipmap.sound_standard_pre, R.mipmap.sound_rock_pre,
            R.mipmap.sound_vocal_pre, R.mipmap.sound_jazz_pre,
            R.mipmap.sound_metal_pre, R.mipmap.sound_clsaaic_pre,
            R.mipmap.sound_electric_pre, R.mipmap.sound_pop_pre,
            R.mipmap.sound_custom_pre};
    int[] preIcons = {R.mipmap.sound_standard_pre, R.mipmap.sound_jazz_pre,
            R.mipmap.sound_pop_pre, R.mipmap.sound_clsaaic_pre,
            R.mipmap.sound_vocal_pre, R.mipmap.sound_rock_pre,
            R.mipmap.sound_metal_pre, R.mipmap.sound_electric_pre,
            R.mipmap.sound_custom_pre};
    int[] modeTitlesAlt = {R.string.eq_sound_effect_mode_standard_text,
            R.string.eq_sound_effect_mode_rock_text,
            R.string.eq_sound_effect_mode_vocal_text,
            R.string.eq_sound_effect_mode_Jazz_text,
            R.string.eq_sound_effect_mode_soft_text,
            R.string.eq_sound_effect_mode_classical_text,
            R.string.eq_sound_effect_mode_electronic_text,
            R.string.eq_sound_effect_mode_popular_text,
            R.string.eq_sound_effect_mode_user_text};
    /**
     * modeTitles, preIcons and runIcons are parallel arrays. Entry i of each describes grid item
     * i. onItemClick passes the grid position straight to setEqMode, so this order is also the
     * mode number written into the command.
     */
    int[] modeTitles = {R.string.eq_sound_effect_mode_standard_text,
            R.string.eq_sound_effect_mode_Jazz_text,
            R.string.eq_sound_effect_mode_popular_text,
            R.string.eq_sound_effect_mode_classical_text,
            R.string.eq_sound_effect_mode_vocal_text,
            R.string.eq_sound_effect_mode_rock_text,
            R.string.eq_sound_effect_mode_heavy_metal_text,
            R.string.eq_sound_effect_mode_electronic_text,
            R.string.eq_sound_effect_mode_user_text};
    private int[] bandFrequencies = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    /**
     * The band this activity last highlighted, or -1 for none. refreshSeekBars compares it with
     * the model's currentBand to unselect the old name label and select the new one.
     */
    private int currentBand = -1;
    /**
     * Shared by every seek bar that uses this activity as its listener. It filters out repeated
     * progress reports with the same value.
     */
    int lastProgress = 0;

    /**
     * Sets the channel-mode label, the speaker titles and the position buttons from the pad's
     * channel mode. The mode must be 0..2, because it indexes channelModeNames and the title
     * tables.
     */
    private void updateChannelMode() {
        Logger.info("channel mode:" + DeviceManager.getData().getPad().getChannelMode());
        this.twoWaySwitchButton.setText(this.channelModeNames[DeviceManager.getData().getPad().getChannelMode()]);

        updateSpeakerTitles();
        // Mode 0 uses the five position buttons (all, driver, back left, second driver, back
        // right). The other modes use the three left, all and right buttons, so exactly one group
        // is visible.
        if (DeviceManager.getData().getPad().getChannelMode() == 0) {
            this.positionRightButton.setVisibility(View.GONE);
            this.leftPositionButton.setVisibility(View.GONE);
            this.allPositionButton.setVisibility(View.GONE);
            for (int i = 0; i < this.positionButtons.length; i++) {
                this.positionButtons[i].setVisibility(View.VISIBLE);
            }
        } else {
            for (int i = 0; i < this.positionButtons.length; i++) {
                this.positionButtons[i].setVisibility(View.INVISIBLE);
            }
            this.positionRightButton.setVisibility(View.VISIBLE);
            this.leftPositionButton.setVisibility(View.VISIBLE);
            this.allPositionButton.setVisibility(View.VISIBLE);
        }
        // Runs last because it ends with updateThumbFromCoords and refreshPosition, which read the
        // position buttons shown or hidden just above.
        updateCoordinateArea();
    }

    /**
     * The screen is always redrawn. The channel-mode command is sent only when the change comes
     * from the user, not when it comes from received device data.
     */
    private void applyChannelMode(boolean send) {
        updateChannelMode();
        if (send) {
            CommandSender.send(DeviceManager.getData().getPad().getChannelModeCommand());
        }
    }

    /**
     * Binds by index, so eqButtons[i] is the button for eqButtonIds[i]. It must run after
     * initViewsFromLayout has reset that static array.
     */
    private void bindEqButtons() {
        for (int i = 0; i < FY5_EQActivity.eqButtonIds.length; i++) {
            this.eqButtons[i] = (Button) findViewById(FY5_EQActivity.eqButtonIds[i]);
            this.eqButtons[i].setOnClickListener(this);
        }
    }

    /**
     * Requires initHlpViews to have run: it styles the four speaker buttons and attaches the repeat
     * listener to hlpButtons.
     */
    private void initEqViews() {
        this.channelModeNames[0] = getString(R.string.eq_62way);
        this.channelModeNames[1] = getString(R.string.eq_2way);
        this.channelModeNames[2] = getString(R.string.eq_3way);
        this.twoWayTitleLayout = (LinearLayout) findViewById(R.id.lay_2way_title);
        this.twoWayTitleView = (TextView) findViewById(R.id.tv_2way_title);
        this.twoWaySwitchButton = (Button) findViewById(R.id.img_2way_sw);
        this.bassBoosterButton = (TextView) findViewById(R.id.eq_buttom_bass_booster);
        this.bandValueHelper = new ViewHelper(this);
        this.viewHelper = new EqViewHelper(this);
        findViewById(R.id.lay_electr).setVisibility(View.VISIBLE);
        findViewById(R.id.lay_metal).setVisibility(View.VISIBLE);
        this.valueCallback = new ViewHelper.ViewCallback() {
            @Override
            public void onValueChanged(int kind, int index, int value) {
                Logger.debug(kind + "_" + index + "_" + value);
                // Kinds: 1 sets the frequency and 0 the Q of the band at index, 2 sets the high-pass
                // frequency, 3 sets the low-pass frequency.
                if (kind == 1 || kind == 0) {
                    // Editing a band's frequency or Q while a preset is active redraws the preset
                    // selection without sending a mode command. applyEqMode with send false only
                    // updates the view.
                    if (DeviceManager.getData().isPresetActive()) {
                        FY5_EQActivity.this.applyEqMode(DeviceManager.getData().getEqMode(), false);
                    }
                    // Switching the highlight before the edit means sendCurrentBand, which reads
                    // the model's currentBand, sends the band that was just edited.
                    if (DeviceManager.getData().currentBand != index) {
                        DeviceManager.getData().currentBand = index;
                        FY5_EQActivity.this.refreshBandSelection();
                    }
                    if (kind == 1) {
                        FY5_EQActivity.this.deviceManager.getEq().getItems()[index].setFrequency(value);
                    } else {
                        FY5_EQActivity.this.deviceManager.getEq().getItems()[index].setQ(value);
                    }
                    FY5_EQActivity.this.refreshSeekBars();
                    FY5_EQActivity.this.sendCurrentBand(false);
                    FY5_EQActivity.this.sendCurrentBand(false);
                } else if (kind == 2) {
                    HlpData hlpData = DeviceManager.getData().getHlpData();
                    hlpData.setHighPassFrequency(value);
                    Logger.debug("==hlpData:" + hlpData);
                    FY5_EQActivity.this.hlpView.refresh();
                    FY5_EQActivity.this.sendHlpCommand();
                    if (FY5_EQActivity.this.hpValueView != null) {
                        FY5_EQActivity.this.hpValueView.setText(hlpData.getHighPassText());
                    }
                } else if (kind == 3) {
                    HlpData hlpData = DeviceManager.getData().getHlpData();
                    hlpData.setLowPassFrequency(value);
                    Logger.debug("==hlpData:" + hlpData);
                    FY5_EQActivity.this.hlpView.refresh();
                    FY5_EQActivity.this.sendHlpCommand();
                    if (FY5_EQActivity.this.lpValueView != null) {
                        FY5_EQActivity.this.lpValueView.setText(hlpData.getLowPassText());
                    }
                }
            }
        };
        this.bandValueHelper.setCallback(this.valueCallback);
        this.viewHelper.setCallback(this.valueCallback);
        this.hlpDialogHelper = new HlpDialogHelper(this, this);
        this.hlpDialogHelper.setCallback(this.valueCallback);
        // Passes this activity as the booster's listener, so booster changes come back through
        // onDataReceived like other device data.
        DeviceManager.getData().getBassBooster().setListener(this);
        this.twoWayTitleLayout.setVisibility(View.VISIBLE);
        this.twoWaySwitchButton.setOnClickListener(this);
        // Only the four frequency arrows repeat on hold: slots 0, 1, 4 and 5 of
        // HLP_STEP_BUTTON_IDS. The slope arrows step once per click.
        this.hlpButtons[0].setOnTouchListener(this.touchListener);
        this.hlpButtons[1].setOnTouchListener(this.touchListener);
        this.hlpButtons[4].setOnTouchListener(this.touchListener);
        this.hlpButtons[5].setOnTouchListener(this.touchListener);
        this.bassBoosterButton.setOnClickListener(this);
        findViewById(R.id.ap2768_name_q_title).setVisibility(View.VISIBLE);
        this.centerSpeakerButton.setTextColor(getColor(R.color.color_1));
        this.headSpeakerButton.setTextColor(getColor(R.color.color_2));
        this.middleSpeakerButton.setTextColor(getColor(R.color.color_3));
        this.tailSpeakerButton.setTextColor(getColor(R.color.color_4));
        this.bassBoosterButton.setVisibility(View.VISIBLE);

        // The user preset button shows U1 to U3 for stored presets 0..2. Any other value falls
        // back to U1. For example, preset 1 gives "U2".
        if (DeviceManager.getData().getUserPreset() < 3) {
            this.eqButtons[8].setText("U" + (DeviceManager.getData().getUserPreset() + 1));
        } else {
            this.eqButtons[8].setText("U1");
        }
        Logger.info("init currentMode:" + this.eqButtons[8].getText() + " " + DeviceManager.getData().getUserPreset());
        updateChannelMode();
    }

    /**
     * Updates the button selection, shows all band rows and redraws the min/max scale and sliders.
     * When send is true it also writes the mode into the shared CommandSender.eqModeCommand array
     * before sending it.
     */
    private void applyEqMode(int mode, boolean send) {
        setEqSelect(mode);
        hideSeekBarValues();
        if (send) {
            byte[] command = CommandSender.eqModeCommand;
            // The mode goes into the fourth byte of the shared array. On the legacy protocol, mode
            // 8 (user) is sent as 6 instead. Every other mode is sent unchanged.
            command[3] = (byte) mode;
            if (DeviceManager.isLegacyProtocol() && mode == 8) {
                command[3] = 6;
            }
            CommandSender.send(command);
        }
        refreshMinMax();
    }

    /**
     * Returns early if no filter data exists yet. Otherwise it shows the frequency and slope rows
     * of each filter side only when the data reports that side.
     */
    private void updateHlpVisibility() {
        if (DeviceManager.getData().getHlpData() == null) {
            return;
        }
        if (DeviceManager.getData().getHlpData().hasHighPass()) {
            this.hlpLayouts[0].setVisibility(View.VISIBLE);
            this.hlpLayouts[1].setVisibility(View.VISIBLE);
        } else {
            this.hlpLayouts[0].setVisibility(View.GONE);
            this.hlpLayouts[1].setVisibility(View.GONE);
        }
        if (DeviceManager.getData().getHlpData().hasLowPass()) {
            this.hlpLayouts[2].setVisibility(View.VISIBLE);
            this.hlpLayouts[3].setVisibility(View.VISIBLE);
            return;
        }
        this.hlpLayouts[2].setVisibility(View.GONE);
        this.hlpLayouts[3].setVisibility(View.GONE);
    }

    private void refreshHlpSection() {
        if (DeviceManager.getData().getHlpData() == null) {
            return;
        }
        refreshHlpButtons();
    }

    private void refreshHlpData() {
        refreshHlpDisplay();
    }

    /**
     * Must run before initEqViews and setEqSelect. It binds the speaker buttons, the step buttons
     * (hlpButtons) and the filter rows, and calls bindEqButtons. It also builds the slope names
     * that slopeString returns for a slope of 0.
     */
    private void initHlpViews() {
        this.hlpView = (HLPView_FY5) findViewById(R.id.hlpview);
        this.centerSpeakerButton = (Button) findViewById(R.id.bt_hlp_center);
        this.headSpeakerButton = (Button) findViewById(R.id.bt_hlp_head);
        this.middleSpeakerButton = (Button) findViewById(R.id.bt_hlp_middle);
        this.tailSpeakerButton = (Button) findViewById(R.id.bt_hlp_tail);
        this.currentSlopes = HLP_FREQUENCIES;
        this.bottomLayout = (LinearLayout) findViewById(R.id.lay_hlp_bottom);
        this.speakTypeHelper = new SpeakTypeHelper(this, this);
        this.hlpController = new HlpController(this, this);
        this.hlpSwitchHelper = new HlpSwitchHelper(this, this);
        this.bottomLayout.setVisibility(View.VISIBLE);
        this.slopeNames[0] = getString(R.string.hpf_through);
        this.slopeNames[1] = "-12dB";
        this.slopeNames[2] = "-24dB";
        // Every step button also sends clicks here. onClick falls through to applyHlpCommand with
        // one step for these ids.
        for (int i = 0; i < FY5_EQActivity.HLP_STEP_BUTTON_IDS.length; i++) {
            this.hlpButtons[i] = (ImageButton) findViewById(FY5_EQActivity.HLP_STEP_BUTTON_IDS[i]);
            this.hlpButtons[i].setOnClickListener(this);
        }
        for (int i = 0; i < FY5_EQActivity.HLP_LAYOUT_IDS.length; i++) {
            this.hlpLayouts[i] = (LinearLayout) findViewById(FY5_EQActivity.HLP_LAYOUT_IDS[i]);
        }
        this.hpValueView = (TextView) findViewById(R.id.tv_hlp_hp);
        this.hpSlopeView = (TextView) findViewById(R.id.tv_hlp_s_hp);
        this.lpValueView = (TextView) findViewById(R.id.tv_hlp_lp);
        this.lpSlopeView = (TextView) findViewById(R.id.tv_hlp_s_lp);
        this.lpValueView.setOnClickListener(this);
        this.hpValueView.setOnClickListener(this);
        findViewById(R.id.img_hlpf_sw).setOnClickListener(this);
        refreshHlpData();
        // Slot order head, middle, tail, center. It matches the title table columns and the
        // targets of SPEAK_TYPE_BUTTON_MAP.
        this.speakTypeButtons[0] = this.headSpeakerButton;
        this.speakTypeButtons[1] = this.middleSpeakerButton;
        this.speakTypeButtons[2] = this.tailSpeakerButton;
        this.speakTypeButtons[3] = this.centerSpeakerButton;
        updateSpeakerTitles();
        this.centerSpeakerButton.setOnClickListener(this);
        this.headSpeakerButton.setOnClickListener(this);
        this.middleSpeakerButton.setOnClickListener(this);
        this.tailSpeakerButton.setOnClickListener(this);
        refreshHlpSection();
        bindEqButtons();
        updateHlpVisibility();
    }

    /**
     * Applies one step of the given button to the filter model `times` times. For example, times 5
     * on bt_hlp_lp_right steps the low-pass frequency up five positions. It then redraws the
     * filter view and labels. It returns false for any id that is not one of the eight step
     * buttons, which ends the click fallback chain in onClick.
     */
    private boolean applyHlpCommand(int resId, int times) {
        boolean changed = false;
        for (int i = 0; i < times; i++) {
            switch (resId) {
                case R.id.bt_hlp_hp_left:
                    DeviceManager.getData().stepHighPassFrequency(false);
                    break;
                case R.id.bt_hlp_hp_right:
                    DeviceManager.getData().stepHighPassFrequency(true);
                    break;
                case R.id.bt_hlp_hp_s_left:
                    DeviceManager.getData().stepHighPassSlope(false);
                    break;
                case R.id.bt_hlp_hp_s_right:
                    DeviceManager.getData().stepHighPassSlope(true);
                    break;
                case R.id.bt_hlp_lp_left:
                    DeviceManager.getData().stepLowPassFrequency(false);
                    break;
                case R.id.bt_hlp_lp_right:
                    DeviceManager.getData().stepLowPassFrequency(true);
                    break;
                case R.id.bt_hlp_lp_s_left:
                    DeviceManager.getData().stepLowPassSlope(false);
                    break;
                case R.id.bt_hlp_lp_s_right:
                    DeviceManager.getData().stepLowPassSlope(true);
                    break;
                // Unknown ids skip the `changed` flag, so nothing is redrawn or sent for them.
                default:
                    continue;
            }
            changed = true;
        }
        if (changed) {
            hlpView.refresh();
            refreshHlpDisplay();
            // While a hold is repeating, repeatDelay is below 500, so only the display changes.
            // The command goes out once the release puts the delay back to 500 and the click that
            // follows arrives.
            if (repeatDelay == 500) {
                sendHlpCommand();
            }
        }
        return changed;
    }

    /**
     * When the pad is not 42-way, the three-way buttons map to positions 0 (all), 1 (left) and 2
     * (right). Otherwise, or for any other id, the five-button list is searched and its index
     * becomes the position. It returns false when neither matches.
     */
    private boolean applyPositionCommand(int v) {
        if (!DeviceManager.getData().getPad().is42Way()) {
            if (v == R.id.position_left) {
                setPositionAndSend(1);
                return true;
            } else if (v == R.id.position_all_3way) {
                setPositionAndSend(0);
                return true;
            } else if (v == R.id.position_right) {
                setPositionAndSend(2);
                return true;
            }
        }
        boolean handled = false;
        for (int i = 0; i < FY5_EQActivity.POSITION_BUTTON_IDS.length; i++) {
            if (v == FY5_EQActivity.POSITION_BUTTON_IDS[i]) {
                DeviceManager.getData().getPad().setPosition(i, true);
                setPositionSelected(i);
                CommandSender.send(DeviceManager.getData().getPad().getPositionCommand());
                handled = true;
                break;
            }
        }
        return handled;
    }

    /**
     * Handles the four speaker buttons and the nine preset buttons. The preset index goes to
     * setEqMode, except the last preset button, which opens the controller dialog instead of
     * selecting a mode.
     */
    private boolean applySpeakTypeCommand(int v) {
        switch (v) {
            case R.id.bt_hlp_center:
                setSpeakType(3);
                return true;
            case R.id.bt_hlp_head:
                setSpeakType(0);
                return true;
            case R.id.bt_hlp_middle:
                setSpeakType(1);
                return true;
            case R.id.bt_hlp_tail:
                setSpeakType(2);
                return true;
            default:
                boolean handled = false;
                for (int i = 0; i < FY5_EQActivity.eqButtonIds.length; i++) {
                    if (v == FY5_EQActivity.eqButtonIds[i]) {
                        if (v == R.id.ap3768_dsp_eq_8) {
                            hlpController.show();
                        } else {
                            setEqMode(i);
                        }
                        handled = true;
                        break;
                    }
                }
                return handled;
        }
    }

    /**
     * prepareHlpCommand comes first so the command sent reflects the filter values just changed.
     */
    private void sendHlpCommand() {
        Logger.debug("sen hlp cmd");
        DeviceManager.getData().prepareHlpCommand();
        DeviceManager.getData().sendHlpCommand();
    }

    /**
     * Highlights the preset button whose index equals mode. Modes 8..10 are the three user
     * presets, which share button 8 and relabel it. For example, mode 9 selects button 8 and shows
     * "U2".
     */
    private void selectEqMode(int mode) {
        for (int i = 0; i < FY5_EQActivity.eqButtonIds.length; i++) {
            this.eqButtons[i].setSelected(mode == i);
        }
        Logger.info("===set7604EqSel= currentMode==:" + mode);
        if (mode >= 8 && mode < 11) {
            this.eqButtons[8].setSelected(true);
            this.eqButtons[8].setText("U" + (mode - 7));
            Logger.info("currentMode:" + this.eqButtons[8].getText());
        }
    }

    private void refreshDspTypeImage() {
        setDspImageIndex(DeviceManager.getData().getEffects().getDspType());
    }

    /**
     * Stores the type, sends the effect flags and highlights the matching image slot. The slot
     * numbers used in onClick match the dspImageRefs indexes assigned in initViews.
     */
    private void setDspType(int dspType) {
        DeviceManager.getData().getEffects().setDspType(dspType);
        sendFlags();
        setDspImages(dspType);
    }

    /**
     * Sets currentBand to -1, so no band stays highlighted after a preset change. The model is
     * updated before applyEqMode sends the mode.
     */
    private void setEqMode(int eqIndex) {
        Logger.debug("set Eqmode:" + eqIndex);
        DeviceManager.getData().currentBand = -1;
        DeviceManager.getData().setEqMode(eqIndex);
        applyEqMode(eqIndex, true);
    }

    private void setEqSelect(int mode) {
        Logger.info("setEQSelect:" + mode);
        selectEqMode(mode);
    }

    private void setHlpfSwitchOn(boolean flag) {
        hlpfSwitchOn = flag;
        ((ImageView) findViewById(R.id.img_hlpf_sw)).setImageResource(flag ? R.mipmap.switch_on : R.mipmap.switch_off);
    }

    /**
     * Does nothing until initHlpViews has bound the value views and filter data exists. Callers
     * can therefore run it early in initialization.
     */
    private void refreshHlpDisplay() {
        HlpData data = DeviceManager.getData().getHlpData();
        Logger.debug("==hlpData:" + data);
        if (this.hpValueView == null || data == null) {
            return;
        }
        this.hpValueView.setText(data.getHighPassText());
        this.lpValueView.setText(data.getLowPassText());
        this.hpSlopeView.setText(slopeString(data.getHighPassSlope()));
        this.lpSlopeView.setText(slopeString(data.getLowPassSlope()));
    }

    /**
     * Clears all four speaker buttons, then selects the one mapped from the stored speak-type
     * index through SPEAK_TYPE_BUTTON_MAP. Exactly one button ends up selected.
     */
    private void refreshHlpButtons() {
        this.centerSpeakerButton.setSelected(false);
        this.headSpeakerButton.setSelected(false);
        this.middleSpeakerButton.setSelected(false);
        this.tailSpeakerButton.setSelected(false);
        int hlpType = DeviceManager.getData().getHlpData().getType();
        Logger.debug("init type status:" + hlpType + DeviceManager.getData().getHlpData());
        refreshHlpDisplay();
        Logger.info("is7604_FY2:" + hlpType + " .. is42Way:" + DeviceManager.getData().getPad().is42Way() + ":" + DeviceManager.getData().getPad().getChannelMode() + " getSpeakTypeIndex()" + DeviceManager.getData().getSpeakTypeIndex());
        // SPEAK_TYPE_BUTTON_MAP turns the stored speak-type index into a slot of speakTypeButtons.
        // Example: index 0 gives slot 3, which holds centerSpeakerButton. Channel mode
        // must be 0..2 and the index 0..3.
        this.speakTypeButtons[SPEAK_TYPE_BUTTON_MAP[DeviceManager.getData().getPad().getChannelMode()][DeviceManager.getData().getSpeakTypeIndex()]].setSelected(true);
    }

    private void setSpeakType(int type) {
        setSpeakTypeWithSend(type, true);
    }

    /**
     * Converts the button's speak type through SPEAK_TYPE_MAP for the current channel mode before
     * it reaches the filter view. It optionally sends, then redraws the speaker selection and the
     * filter rows.
     */
    private void setSpeakTypeWithSend(int type, boolean send) {
        Logger.info("set speak type:" + type);
        this.hlpView.setSpeakType(SPEAK_TYPE_MAP[DeviceManager.getData().getPad().getChannelMode()][type]);
        if (send) {
            sendHlpCommand();
        }
        refreshHlpSection();
        updateHlpVisibility();
    }

    /**
     * Inflates the layout and restores the preset button order. It then runs the full view setup,
     * so onCreate and onConfigurationChanged share one path.
     */
    private void initViewsFromLayout() {
        setContentView(R.layout.activity_fy5_eq);
        for (int i = 0; i < DEFAULT_EQ_BUTTON_IDS.length; i++) {
            eqButtonIds[i] = DEFAULT_EQ_BUTTON_IDS[i];
        }
        initViews();
    }

    /**
     * Any position 0..4 first moves the thumb to the stored balance and fader. The five-button
     * group is updated only once it is bound. The three-way group is updated only when the pad is
     * not 42-way.
     */
    private void setPositionSelected(int position) {
        Logger.debug("set Position:" + position);
        if (position >= 0 && position < 5) {
            updateThumbFromCoords();
        }
        if (this.positionButtons[0] != null) {
            for (int i = 0; i < this.positionButtons.length; i++) {
                this.positionButtons[i].setSelected(i == position);
            }
        }
        if (!DeviceManager.getData().getPad().is42Way()) {
            this.leftPositionButton.setSelected(position == 1);
            this.allPositionButton.setSelected(position == 0);
            this.positionRightButton.setSelected(position == 2);
        }
    }

    private void setPositionAndSend(int position) {
        DeviceManager.getData().getPad().setPosition(position, true);
        setPositionSelected(position);
        CommandSender.send(DeviceManager.getData().getPad().getPositionCommand());
    }

    private void updateThumbFromCoords() {
        placeThumbAt(DeviceManager.getData().getPad().getBalance(), DeviceManager.getData().getPad().getFader());
    }

    private void toggleHlpfSwitch() {
        setHlpfSwitchOn(!hlpfSwitchOn);
        refreshHlpData();
    }

    private void applyRepeatStep(int step) {
        applyHlpCommand(touchedViewId, step);
    }

    /**
     * Stores the flag on the given channel of the pad model, then sends the command for channel 4.
     */
    private void setChannelFlag(int channel, int flag) {
        DeviceManager.getData().getPad().getChannels()[channel].setFlag(flag);
        sendChannel(4, false);
    }

    /**
     * Each arrow is visible only while the bound scroll view can still scroll that way. Only the
     * scroll view for the current orientation is non-null, so only one block runs.
     */
    private void updateScrollArrows() {
        if (this.landscapeScrollView != null) {
            Logger.info("==eq_sound_effect_scrollciew_land:" + this.landscapeScrollView.canScrollHorizontally(1) + "_" + this.landscapeScrollView.canScrollHorizontally(-1));
            if (this.landscapeScrollView.canScrollHorizontally(1)) {
                nextImageView.setVisibility(View.VISIBLE);
            } else {
                nextImageView.setVisibility(View.INVISIBLE);
            }
            if (this.landscapeScrollView.canScrollHorizontally(-1)) {
                preImageView.setVisibility(View.VISIBLE);
            } else {
                preImageView.setVisibility(View.INVISIBLE);
            }
        }
        if (this.portraitScrollView != null) {
            Logger.info("==eq_sound_effect_scrollciew:" + this.portraitScrollView.canScrollVertically(1) + "_" + this.portraitScrollView.canScrollVertically(-1));
            if (this.portraitScrollView.canScrollVertically(1)) {
                nextImageView.setVisibility(View.VISIBLE);
            } else {
                nextImageView.setVisibility(View.INVISIBLE);
            }
            if (this.portraitScrollView.canScrollVertically(-1)) {
                preImageView.setVisibility(View.VISIBLE);
            } else {
                preImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * `now` picks CommandSender.sendImmediate over CommandSender.send. Seek bars pass their
     * fromUser flag here, so changes during a drag take the immediate path and the final value on
     * release takes the ordinary one.
     */
    private void sendChannel(int channel, boolean now) {
        if (now) {
            CommandSender.sendImmediate(DeviceManager.getData().getPad().getChannelCommand(channel));
        } else {
            CommandSender.send(DeviceManager.getData().getPad().getChannelCommand(channel));
        }
    }

    private void sendBalance(boolean send) {
        sendBalanceWrapper(send);
    }

    /**
     * When doSend is false, each corner channel's gain is derived from the balance point: gain =
     * (28 - √2 × distance) × 0.857, cast to int. With the point on a corner, the distance is 0 and
     * the gain is 24. At the far corner, the distance is 14√2, giving 0. At the centre, each
     * distance is 7√2 and 14 × 0.857 gives 12. When doSend is true, the four channel rows are only
     * redrawn from stored values.
     */
    private void applyBalance(boolean doSend) {
        if (!doSend) {
            // Each channel's gain falls with the distance of the balance point from its corner.
            PadModel.PadPoint[] points = DeviceManager.getData().getPad().getChannels();
            PadModel.PadPoint p = points[0];
            // Channel 0 is paired with corner (-7, -7), channel 1 with (7, -7), channel 2 with
            // (-7, 7) and channel 3 with (7, 7). This matches the bottom-left, bottom-right,
            // top-left and top-right refresh methods.
            double value = 28.0 - Math.sqrt(2.0) * distanceToCorner(-7.0, -7.0);
            double scale = 0.85714287F;
            p.setGain((int) (value * scale));
            points[1].setGain((int) ((28.0 - Math.sqrt(2.0) * distanceToCorner(7.0, -7.0)) * scale));
            points[2].setGain((int) ((28.0 - Math.sqrt(2.0) * distanceToCorner(-7.0, 7.0)) * scale));
            points[3].setGain((int) ((28.0 - Math.sqrt(2.0) * distanceToCorner(7.0, 7.0)) * scale));
            Logger.debug("blance:" + points[2] + "_" + points[3] + ":" + points[0] + "_" + points[1]);
        }
        refreshTopLeftChannel();
        refreshTopRightChannel();
        refreshBottomLeftChannel();
        refreshBottomRightChannel();
    }

    /**
     * Both conditions come from DeviceManager. Without balance support, the channel rows are
     * neither recomputed nor redrawn.
     */
    private void applyBalanceIfEnabled(boolean doSend) {
        if (DeviceManager.isBalanceSupported() && !DeviceManager.isBalanceDisabled()) {
            applyBalance(doSend);
        }
    }

    private void refreshPosition() {
        setPositionSelected(DeviceManager.getData().getPad().getPosition());
    }

    /**
     * Rebuilds the filter view, then the speaker buttons, then the channel mode. The `sendCommand`
     * flag is only passed to the channel-mode step.
     */
    private void resetAndRefresh(boolean sendCommand) {
        this.hlpView.rebuild();
        refreshHlpSection();
        applyChannelMode(sendCommand);
    }

    /**
     * `index` picks an entry from the filter data's slope table. A slope of 0 shows the text
     * stored in slopeNames[0]. Any other slope shows its negative with "dB", so a slope of 12
     * reads "-12dB".
     */
    private String slopeString(int index) {
        Logger.info(" getSlopStr:" + index);
        int slope = DeviceManager.getData().getHlpData().getSlopes()[index];
        if (slope == 0) {
            return this.slopeNames[0];
        }
        return -slope + "dB";
    }

    /**
     * Chooses the table by current orientation and the row by channel mode. It needs
     * speakTypeButtons to be filled first, which initHlpViews does before its first call.
     */
    private void updateSpeakerTitles() {
        Logger.info("===update title");
        String[][] titles;
        int j = DeviceManager.getData().getPad().getChannelMode();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titles = SPEAKER_TITLES_LAND;
        } else {
            titles = SPEAKER_TITLES;
        }
        this.speakTypeButtons[0].setText(titles[j][0]);
        this.speakTypeButtons[1].setText(titles[j][1]);
        this.speakTypeButtons[2].setText(titles[j][2]);
        this.speakTypeButtons[3].setText(titles[j][3]);
    }

    /**
     * Maps a point from coordinate space src onto pixel space dst by linear interpolation, first
     * clamping it inside src. Returns null if either rectangle is null.
     */
    PointF mapThumbPoint(RectF src, RectF dst, float mx, float my) {
        if (src == null || dst == null) {
            return null;
        }
        float mx2 = mx;
        float my2 = my;
        PointF pf = new PointF(0.0f, 0.0f);
        if (mx2 < src.left) {
            mx2 = src.left;
        }
        if (mx2 > src.right) {
            mx2 = src.right;
        }
        // thumbRect has top 7 and bottom -7, so the y clamp is written with reversed comparisons
        // and keeps y within -7..7.
        if (my2 > src.top) {
            my2 = src.top;
        }
        if (my2 < src.bottom) {
            my2 = src.bottom;
        }
        // Example with areaSize 300 and a 40×40 thumb, so dst is (20, 20, 280, 280): x 0 gives 20
        // + 260 × 7/14 = 150, y 7 gives the top pixel 20, and y -7 gives 280.
        pf.x = dst.left + (((dst.right - dst.left) * (mx2 - src.left)) / (src.right - src.left));
        pf.y = dst.top + (((dst.bottom - dst.top) * (my2 - src.top)) / (src.bottom - src.top));
        return pf;
    }

    // ===== UI initialization =====
    public void initViews() {
        // Order matters here. deviceManager must be set before initSeekBars, the seek bars and value
        // views before applyBalanceIfEnabled, and initHlpViews before setEqSelect and initEqViews,
        // which use eqButtons, speaker buttons and hlpButtons bound there.
        this.deviceManager = DeviceManager.getInstance();
        this.areaSize = 0.0f;
        // The root layout is assigned inside the call argument. That assignment has to happen
        // before anything below uses rootLayout.
        CommandSender.applyOrientation(this.rootLayout = (ConstraintLayout) findViewById(R.id.ap3768_layout), getResources().getConfiguration().orientation);
        statusLayout = (LinearLayout) findViewById(R.id.ap3768_status);
        statusLayout1 = (LinearLayout) findViewById(R.id.ap3768_status1);
        statusLayout2 = (LinearLayout) findViewById(R.id.ap3768_status2);
        statusLayout3 = (LinearLayout) findViewById(R.id.ap3768_status3);
        balancePositionLayout = (ConstraintLayout) findViewById(R.id.eq_balance_position);
        eqStatusLayout = (LinearLayout) findViewById(R.id.ap3768_status_eq);
        bdFrameLayout = (FrameLayout) findViewById(R.id.framelay_bd);
        gainFrameLayout = (FrameLayout) findViewById(R.id.framelay_gain);
        leftImageView = (ImageView) findViewById(R.id.ap3768_left_imageview);
        rightImageView = (ImageView) findViewById(R.id.ap3768_right_imageview);
        topImageView = (ImageView) findViewById(R.id.ap3768_top_imageview);
        bottomImageView = (ImageView) findViewById(R.id.ap3768_bottom_imageview);
        leftImageView.setOnClickListener(this);
        rightImageView.setOnClickListener(this);
        topImageView.setOnClickListener(this);
        bottomImageView.setOnClickListener(this);
        balanceModeSpinner = (Spinner) findViewById(R.id.sp_balance_mode);
        balanceModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        statusLayout1.setVisibility(View.VISIBLE);
        this.balanceModeSpinner.setVisibility(View.INVISIBLE);
        this.bdFrameLayout.setVisibility(View.GONE);
        this.gainFrameLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        statusLayout1.setVisibility(View.GONE);
        // The coordinate square for balance (x) and fader (y) runs from -7 to 7. Its top is +7, so
        // positive fader values appear toward the top of the pad.
        this.thumbRect = new RectF(-7.0f, 7.0f, 7.0f, -7.0f);
        findViewById(R.id.ap2768_name_sn).setVisibility(View.GONE);
        statusLayout2.setVisibility(View.VISIBLE);
        statusLayout3.setVisibility(View.VISIBLE);
        this.leftImageView.setVisibility(View.GONE);
        this.rightImageView.setVisibility(View.GONE);
        this.topImageView.setVisibility(View.GONE);
        this.bottomImageView.setVisibility(View.GONE);
        statusLayout1.setVisibility(View.GONE);
        eqStatusLayout.setVisibility(View.VISIBLE);
        statusLayout2.setVisibility(View.GONE);
        statusLayout3.setVisibility(View.GONE);
        this.balancePositionLayout.setVisibility(View.VISIBLE);
        // All five position buttons are bound even in modes that hide them. setPositionSelected
        // and updateChannelMode loop over every slot without null checks.
        for (int i = 0; i < POSITION_BUTTON_IDS.length; i++) {
            this.positionButtons[i] = (Button) findViewById(POSITION_BUTTON_IDS[i]);
            this.positionButtons[i].setOnClickListener(this);
        }
        this.leftPositionButton = (Button) findViewById(R.id.position_left);
        this.positionRightButton = (Button) findViewById(R.id.position_right);
        this.allPositionButton = (Button) findViewById(R.id.position_all_3way);
        this.wayPositionButtons[0] = this.leftPositionButton;
        this.wayPositionButtons[1] = this.allPositionButton;
        this.wayPositionButtons[2] = this.positionRightButton;
        this.leftPositionButton.setOnClickListener(this);
        this.positionRightButton.setOnClickListener(this);
        this.allPositionButton.setOnClickListener(this);
        this.thumbAreaLayout = (LinearLayout) findViewById(R.id.ap3768);
        this.thumbView = (ImageView) findViewById(R.id.ap3768_thumb);
        // The drag listener is a field initializer, so it already exists when initViews runs from
        // onCreate.
        this.thumbView.setOnTouchListener(this.dragTouchListener);
        this.coordinateLayout = (LinearLayout) findViewById(R.id.ap3768_coordinate_area);
        this.seekBarHolders.clear();
        this.frequencyDataLayout = (LinearLayout) findViewById(R.id.frequency_data_layout);
        initSeekBars();
        this.imageShieldViewTop = (TextView) findViewById(R.id.ap3768_imget_shield);
        this.imageShieldViewTop.setOnClickListener(this);
        this.resetButton = (TextView) findViewById(R.id.eq_buttom_reset);
        this.balanceButton = (TextView) findViewById(R.id.eq_buttom_balance);
        this.dspButton = (TextView) findViewById(R.id.eq_buttom_dsp);
        this.soundEffectButton = (TextView) findViewById(R.id.eq_buttom_sound_effect);
        this.hlpfButton = (TextView) findViewById(R.id.eq_buttom_sound_hlpf);
        this.delayButton = (TextView) findViewById(R.id.eq_buttom_delay);
        this.positionContentLayout = (LinearLayout) findViewById(R.id.lay_position_content);
        this.resetButton.setText(R.string.eq_buttom_restore_text);

        this.delayButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_delay, 0, 0);
        this.delayHelper = new DelayHelper(this.positionContentLayout, this);
        this.surroundSpaceView = (TextView) findViewById(R.id.eq_buttom_surround_space);
        this.delayButton.setOnClickListener(this);
        this.resetButton.setOnClickListener(this);
        this.balanceButton.setOnClickListener(this);
        this.dspButton.setOnClickListener(this);
        this.hlpfButton.setOnClickListener(this);
        this.soundEffectButton.setOnClickListener(this);
        this.eqSoundEffectLayout = (LinearLayout) findViewById(R.id.eq_sound_effect_layout);
        this.eqSoundEffectLayout.setVisibility(View.GONE);
        this.hlpLayout = (LinearLayout) findViewById(R.id.eq_dsp_hlp_layout);
        this.dspLayout = (LinearLayout) findViewById(R.id.eq_dsp_layout);
        this.balanceLayout = (LinearLayout) findViewById(R.id.eq_balance_layout);
        this.surroundLayout = (LinearLayout) findViewById(R.id.eq_sourround_layout);
        this.boosterLayout = (ConstraintLayout) findViewById(R.id.lay_booster);
        this.topLeftValueView1 = (TextView) findViewById(R.id.eq_top_left_1);
        this.topLeftValueView2 = (TextView) findViewById(R.id.eq_top_left_2);
        this.bottomLeftValueView1 = (TextView) findViewById(R.id.eq_bottom_left_1);
        this.bottomLeftValueView2 = (TextView) findViewById(R.id.eq_bottom_left_2);
        this.topRightValueView1 = (TextView) findViewById(R.id.eq_top_right_1);
        this.topRightValueView2 = (TextView) findViewById(R.id.eq_top_right_2);
        this.bottomRightValueView1 = (TextView) findViewById(R.id.eq_bottom_right_1);
        this.bottomRightValueView2 = (TextView) findViewById(R.id.eq_bottom_right_2);
        this.eqTopLeftBar1 = (VerticalSeekBar) findViewById(R.id.eq_top_left_progressbar1);
        this.eqTopLeftBar2 = (VerticalSeekBar) findViewById(R.id.eq_top_left_progressbar2);
        this.eqBottomLeftBar1 = (VerticalSeekBar) findViewById(R.id.eq_bottom_left_progressbar1);
        this.eqBottomLeftBar2 = (VerticalSeekBar) findViewById(R.id.eq_bottom_left_progressbar2);
        this.eqTopRightBar1 = (VerticalSeekBar) findViewById(R.id.eq_top_right_progressbar1);
        this.eqTopRightBar2 = (VerticalSeekBar) findViewById(R.id.eq_top_right_progressbar2);
        this.eqBottomRightBar1 = (VerticalSeekBar) findViewById(R.id.eq_bottom_right_progressbar1);
        this.eqBottomRightBar2 = (VerticalSeekBar) findViewById(R.id.eq_bottom_right_progressbar2);
        this.surroundSpaceView.setVisibility(View.VISIBLE);
        // Gain bars run 0..24, which handleSeekChange shows as -12..+12 dB and applyBalance fills
        // with its 0..24 result. Delay bars run 0..18 and show the raw value in ms.
        this.eqTopLeftBar1.setMax(24);
        this.eqTopLeftBar2.setMax(18);
        this.eqBottomLeftBar1.setMax(24);
        this.eqBottomLeftBar2.setMax(18);
        this.eqTopRightBar1.setMax(24);
        this.eqTopRightBar2.setMax(18);
        this.eqBottomRightBar1.setMax(24);
        this.eqBottomRightBar2.setMax(18);
        this.hlpfButton.setVisibility(View.VISIBLE);
        Logger.debug("show hlpf");
        this.eqTopLeftBar1.setOnSeekBarChangeListener(this);
        this.eqTopLeftBar2.setOnSeekBarChangeListener(this);
        this.eqBottomLeftBar1.setOnSeekBarChangeListener(this);
        this.eqBottomLeftBar2.setOnSeekBarChangeListener(this);
        this.eqTopRightBar1.setOnSeekBarChangeListener(this);
        this.eqTopRightBar2.setOnSeekBarChangeListener(this);
        this.eqBottomRightBar1.setOnSeekBarChangeListener(this);
        this.eqBottomRightBar2.setOnSeekBarChangeListener(this);
        this.compressValueView = (TextView) findViewById(R.id.tv_compress_value);
        this.sb1ValueView = (TextView) findViewById(R.id.tv_sb1_value);
        this.sb2ValueView = (TextView) findViewById(R.id.tv_sb2_value);
        this.loudnessSwitch = (ImageView) findViewById(R.id.img_equal_loudness_sw);
        this.loudnessSwitch2 = (ImageView) findViewById(R.id.img_equal_loudness_sw2);
        this.surroundSwitch = (ImageView) findViewById(R.id.img_sourround_sw);
        this.sb1Switch = (ImageView) findViewById(R.id.img_equal_sb1_sw);
        this.sb2Switch = (ImageView) findViewById(R.id.img_equal_sb2_sw);
        this.dynamicCompBar = (VerticalSeekBar) findViewById(R.id.eq_dynamic_comp);
        this.sub2View = (TextView) findViewById(R.id.tv_sub2);
        this.sub1View = (TextView) findViewById(R.id.tv_sub1);
        this.dynamicCompBar.setOnSeekBarChangeListener(this);
        // Each bar is loaded from the effects model after its listener is set. A setProgress call
        // here is not from the user, so onProgressChanged ignores it.
        this.dynamicCompBar.setProgress(DeviceManager.getData().getEffects().getCompress());
        this.sb1Bar = (VerticalSeekBar) findViewById(R.id.eq_sb1);
        this.sb1Bar.setOnSeekBarChangeListener(this);
        this.sb1Bar.setProgress(DeviceManager.getData().getEffects().getSb1());
        this.sb2Bar = (VerticalSeekBar) findViewById(R.id.eq_sb2);
        this.sb2Bar.setOnSeekBarChangeListener(this);
        this.sb2Bar.setProgress(DeviceManager.getData().getEffects().getSb2());
        this.loudnessSwitch.setOnClickListener(this);
        this.loudnessSwitch2.setOnClickListener(this);
        this.surroundSwitch.setOnClickListener(this);
        this.sb1Switch.setOnClickListener(this);
        this.sb2Switch.setOnClickListener(this);
        // The effects model gets this activity as its listener and holds the loudness and
        // subwoofer views, which lets it update those views itself.
        DeviceManager.getData().getEffects().setListener(this);
        DeviceManager.getData().getEffects().bindLoudnessViews(this.compressValueView, this.surroundSwitch, this.loudnessSwitch);
        findViewById(R.id.lay_loudness_sw2).setVisibility(View.GONE);
        DeviceManager.getData().getEffects().bindSubwooferViews(this.sb1ValueView, this.sb2ValueView, this.sb1Switch, this.sb2Switch, this.sb1Bar, this.sb2Bar);
        this.checkBox1 = (CheckBox) findViewById(R.id.eq_checbox_1);
        this.checkBox2 = (CheckBox) findViewById(R.id.eq_checbox_2);
        this.checkBox3 = (CheckBox) findViewById(R.id.eq_checbox_3);
        this.checkBox4 = (CheckBox) findViewById(R.id.eq_checbox_4);
        this.checkBox1.setVisibility(View.INVISIBLE);
        this.checkBox2.setVisibility(View.INVISIBLE);
        this.checkBox3.setVisibility(View.INVISIBLE);
        this.checkBox4.setVisibility(View.INVISIBLE);
        // Passing true skips the gain calculation, so initialization only copies the stored
        // channel gains and delays into the four bar pairs.
        applyBalanceIfEnabled(true);
        initFrequencyItems();
        this.frequencyGrid = (GridView) findViewById(R.id.ap3768_grisview);
        // The grid items come from initFrequencyItems. A grid click reaches onItemClick with the
        // item position as the preset mode.
        this.frequencyAdapter = new FrequencyAdapter(this, frequencyItems, null);
        this.frequencyGrid.setAdapter(this.frequencyAdapter);
        this.frequencyGrid.setOnItemClickListener(this);
        // Nine slots indexed by DSP type. Slots 5 and 6 stay null, and every loop over the array
        // skips nulls.
        this.dspImageRefs = new ImageView[9];
        this.dspImageRefs[0] = (ImageView) findViewById(R.id.ap3768_dsp_imget_ls);
        this.dspImageRefs[1] = (ImageView) findViewById(R.id.ap3768_dsp_imget_perk);
        this.dspImageRefs[2] = (ImageView) findViewById(R.id.ap3768_dsp_imget_hs);
        this.dspImageRefs[3] = (ImageView) findViewById(R.id.ap3768_dsp_imget_blpf);
        this.dspImageRefs[4] = (ImageView) findViewById(R.id.ap3768_dsp_imget_bhpf);
        this.dspImageRefs[7] = (ImageView) findViewById(R.id.ap3768_dsp_imget_hc);
        this.dspImageRefs[8] = (ImageView) findViewById(R.id.ap3768_dsp_imget_lc);
        for (int i = 0; i < this.dspImageRefs.length; i++) {
            if (this.dspImageRefs[i] != null) {
                this.dspImageRefs[i].setOnClickListener(this);
            }
        }
        eqImageRef = (ImageView) findViewById(R.id.ap3768_dsp_imget_eq);
        gainImageView = (ImageView) findViewById(R.id.ap3768_dsp_imget_gain);
        eqImageRef.setOnClickListener(this);
        gainImageView.setOnClickListener(this);
        this.minScaleView = (TextView) findViewById(R.id.min_scale);
        this.maxScaleView = (TextView) findViewById(R.id.max_scale);
        preImageView = (ImageView) findViewById(R.id.ap3768_pre);
        nextImageView = (ImageView) findViewById(R.id.ap3768_next);
        preImageView.setOnClickListener(this);
        nextImageView.setOnClickListener(this);
        this.topLayout = (LinearLayout) findViewById(R.id.ap3768_layout_top);
        this.bottomLayout2 = (LinearLayout) findViewById(R.id.ap3768_layout_bottom);
        this.loudSwitchLayout = (LinearLayout) findViewById(R.id.eq3_loud_switch);
        (this.loudSwitchImage = (ImageView) findViewById(R.id.eq3_loud_show)).setOnClickListener(this);
        // Only the scroll view for the current orientation is bound; the other field is cleared.
        // updateScrollArrows checks both for null.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.show7900View = (TextView) findViewById(R.id.show_7900);
            this.portraitFlag = false;
            this.landscapeScrollView = (HorizontalScrollView) findViewById(R.id.eq_sound_effect_scrollciew_land);
            this.portraitScrollView = null;
            Logger.info("eq_sound_effect_scrollciew_land:" + this.landscapeScrollView.canScrollHorizontally(4) + "_" + this.landscapeScrollView.canScrollHorizontally(8));
            this.loudSwitchLayout.setVisibility(View.GONE);
            this.show7900View.setVisibility(View.GONE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.portraitFlag = true;
            this.portraitScrollView = (ScrollView) findViewById(R.id.eq_sound_effect_scrollciew);
            this.landscapeScrollView = null;
            Logger.info("eq_sound_effect_scrollciew:" + this.portraitScrollView.canScrollVertically(2) + "_" + this.portraitScrollView.canScrollVertically(1));
            this.loudSwitchLayout.setVisibility(View.INVISIBLE);
        }
        this.loudSwitchImage.setImageResource(DeviceManager.getData().getLoudness() == 1 ? R.mipmap.switch_on : R.mipmap.switch_off);
        hideSeekBarValues();
        // Binds eqButtons (via bindEqButtons), speaker buttons and hlpButtons. The calls below
        // dereference them.
        initHlpViews();
        setEqSelect(DeviceManager.getData().getEqMode());
        refreshMinMax();
        updateCoordinateArea();
        // Message 0 does not step any button. handleMessage only runs updateScrollArrows for it,
        // once the views have had 500 ms to lay out.
        this.repeatHandler.sendEmptyMessageDelayed(0, 500L);
        initEqViews();
        selectBottomButton(selectedBottomId);
    }

    /**
     * Rebuilds one inflated row per band from scratch, clearing both the holder list and the
     * container first. The row layout depends on DeviceManager.useDsp5301Layout. Each row's
     * listeners capture their band index.
     */
    public void initSeekBars() {
        int count = this.deviceManager.getBands().length;
        Logger.info("==============init  initSeekBar len:" + count + " data len:" + this.seekBarHolders.size());
        this.seekBarHolders.clear();
        this.frequencyDataLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            View view = DeviceManager.useDsp5301Layout() ? LayoutInflater.from(this).inflate(R.layout.dsp5301_seekbar, null) : LayoutInflater.from(this).inflate(R.layout.ap3768_seekbar, null);
            final View itemView = view;
            // At this point the row has no parent, so its layout params do not exist yet. The
            // posted runnable runs after addView and then makes portrait rows full width and
            // landscape rows full height.
            view.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                    if (portraitFlag) {
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    itemView.setLayoutParams(lp);
                }
            });
            final SeekBarHolder holder = new SeekBarHolder();
            holder.seekBar = (VerticalSeekBar) view.findViewById(R.id.ap3768_seekbar);
            holder.nameView = (TextView) view.findViewById(R.id.ap2768_name);
            holder.serialView = (TextView) view.findViewById(R.id.ap2768_serialnumber);
            holder.valueView = (TextView) view.findViewById(R.id.ap2768_show);
            holder.shieldView = (TextView) view.findViewById(R.id.ap3768_shield);
            holder.layout = (LinearLayout) view.findViewById(R.id.ap3768_layout1);
            holder.qView = (TextView) view.findViewById(R.id.ap2768_name_q);
            this.seekBarHolders.add(holder);
            bindSeekBarHolder(i, holder);
            // A one-element array, so the anonymous listener can keep the last user progress of
            // this row between callbacks.
            final int[] last = {0};
            final int index = i;
            holder.seekBar.setOnSeekBarChangeListener(new VerticalSeekBar.SeekBarListener() {
                @Override
                public void onProgressChanged(VerticalSeekBar verticalSeekBar, int progress, boolean fromUser) {
                    lastSeekTime = System.currentTimeMillis();
                    if (fromUser && last[0] != progress) {
                        last[0] = progress;
                        Logger.debug(" progress max:" + verticalSeekBar.getMax() + " :" + progress);
                        if (DeviceManager.getData().isPresetActive()) {
                            applyEqMode(DeviceManager.getData().getEqMode(), false);
                        }
                        deviceManager.getEq().getItems()[index].setGain(progress);
                        // This runs after the gain change has been written to the band at `index`.
                        // sendCurrentBand then sends whichever band currentBand names, which
                        // onStartTrackingTouch set to this row.
                        holder.valueView.setText("" + (progress - BandData.range / 2));
                        sendCurrentBand(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar) {
                    holder.valueView.setText("" + (last[0] - BandData.range / 2));
                    deviceManager.getEq().getItems()[index].setGain(last[0]);
                    sendCurrentBand(false);
                }

                @Override
                public void onStartTrackingTouch(VerticalSeekBar verticalSeekBar) {
                    if (DeviceManager.getData().currentBand != index) {
                        DeviceManager.getData().currentBand = index;
                        refreshBandSelection();
                    }
                }
            });
            // Tapping the frequency or Q label opens the value editor with kind 1 or 0. The edited
            // value comes back through valueCallback with the same band index.
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bandValueHelper.show(1, deviceManager.getEq().getItems()[index].getFrequency(), index);
                }
            });
            holder.qView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bandValueHelper.show(0, deviceManager.getEq().getItems()[index].getQ(), index);
                }
            });
            holder.shieldView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            this.frequencyDataLayout.addView(view);
        }
    }

    /**
     * Fills the list only while it is empty. Later runs of initViews, such as after a rotation,
     * reuse the existing items instead of adding them again.
     */
    public void initFrequencyItems() {
        if (this.frequencyItems.size() == 0) {
            for (int i = 0; i < this.modeTitles.length; i++) {
                this.frequencyItems.add(new FrequencyItem(this.modeTitles[i], this.preIcons[i], this.runIcons[i]));
            }
        }
    }

    public void sendFlags() {
        CommandSender.send(DeviceManager.getData().getEffects().getFlagsCommand());
    }

    /**
     * Writes balance and fader, each shifted by 7 from -7..7 to 0..14, into the fourth and fifth
     * bytes of the shared balance array. For example, balance -3 becomes 4 and fader 7 becomes 14.
     */
    public void sendBalanceFade(boolean send) {
        PadModel padModel = DeviceManager.getData().getPad();
        byte[] out = CommandSender.balanceCommand;
        out[3] = (byte) ((int) padModel.getBalance() + 7);
        out[4] = (byte) ((int) padModel.getFader() + 7);
        Logger.debug("Blance Fad:" + out[3] + "_" + out[4]);
        if (send) {
            CommandSender.sendImmediate(out);
        } else {
            CommandSender.send(out);
        }
    }

    public void sendBalanceWrapper(boolean send) {
        sendBalanceFade(send);
    }

    // === Banding / UI refresh ===
    public void sendCurrentBand(boolean send) {
        BandData.Band band = this.deviceManager.getBand(DeviceManager.getData().currentBand);
        Logger.debug("cmd eq:" + band);
        if (send) CommandSender.sendImmediate(band.getCommand());
        else CommandSender.send(band.getCommand());
    }

    /**
     * Reloads every panel from the model, as after a reset. The thumb is first put at the centre,
     * then refreshPosition moves it to the stored balance and fader. That only happens when the
     * stored position is 0..4.
     */
    public void initState() {
        Logger.info("Initialization:" + DeviceManager.getInitState());
        setEqSelect(DeviceManager.getData().getEqMode());
        this.dynamicCompBar.setProgress(DeviceManager.getData().effects.getCompress());
        this.sb1Bar.setProgress(DeviceManager.getData().effects.getSb1());
        this.sb2Bar.setProgress(DeviceManager.getData().effects.getSb2());
        this.hlpView.refresh();
        refreshHlpSection();
        this.delayHelper.refresh();
        hideSeekBarValues();
        refreshSeekBars();
        placeThumbAt(0.0f, 0.0f);
        applyBalanceIfEnabled(true);
        refreshPosition();
        updateChannelMode();
    }

    /**
     * Copies the model's currentBand into the local field and highlights both the name and the Q
     * label of that band. Any index outside the list, such as -1, clears all highlights.
     */
    public void refreshBandSelection() {
        Logger.info("===setCurrentOperatingFrequency====");
        this.currentBand = DeviceManager.getData().currentBand;
        Logger.info("FrequencyBand:" + DeviceManager.getData().currentBand);
        for (int i = 0; i < this.seekBarHolders.size(); i++) {
            ((SeekBarHolder) this.seekBarHolders.get(i)).nameView.setSelected(i == DeviceManager.getData().currentBand);
            ((SeekBarHolder) this.seekBarHolders.get(i)).qView.setSelected(i == DeviceManager.getData().currentBand);
        }
    }

    /**
     * Rebinds every row from its band, after first rebuilding the rows if the band count changed,
     * for example after the eq/gain page switch. Only when the current band differs from the one
     * shown does it move the highlight, checking both indexes against the list size.
     */
    public void refreshSeekBars() {
        if (this.deviceManager.getBands().length != this.seekBarHolders.size()) {
            initSeekBars();
        }
        for (int k = 0; k < this.seekBarHolders.size(); k++) {
            bindSeekBarHolder(k, (SeekBarHolder) this.seekBarHolders.get(k));
            refreshDspTypeImage();
        }
        if (this.currentBand != DeviceManager.getData().currentBand) {
            if (!(this.currentBand == -1 || this.currentBand < 0 || this.currentBand >= this.seekBarHolders.size())) {
                Logger.info("=========unselect=============:" + this.currentBand);
                ((SeekBarHolder) this.seekBarHolders.get(this.currentBand)).nameView.setSelected(false);
            }
            this.currentBand = DeviceManager.getData().currentBand;
            if (this.currentBand >= 0 && this.currentBand < this.seekBarHolders.size()) {
                Logger.info("=========select=============" + this.currentBand);
                ((SeekBarHolder) this.seekBarHolders.get(this.currentBand)).nameView.setSelected(true);
            }
        }
    }

    /**
     * The slot whose index equals `index` gets the selected background and every other non-null
     * slot the normal one. An out-of-range index leaves all slots unselected.
     */
    public void setDspImages(int index) {
        for (int i = 0; i < this.dspImageRefs.length; i++) {
            if (this.dspImageRefs[i] != null) {
                this.dspImageRefs[i].setImageResource(index == i ? R.mipmap.dsp_type_backgroud_pre : R.mipmap.dsp_type_backgroud_run);
            }
        }
    }

    /**
     * In-range values are translated through DspTable.indices before highlighting. Values outside
     * the table are used as the slot index unchanged.
     */
    public void setDspImageIndex(int index) {
        if (index >= 0 && index < DspTable.indices.length) {
            index = DspTable.indices[index];
        }
        setDspImages(index);
    }

    /**
     * For any button other than reset, it first records the choice, resets every tab icon and
     * color and hides every panel, then the switch shows one panel. Reset leaves the current panel
     * as it is and acts on it.
     */
    public void selectBottomButton(int id) {
        if (id != R.id.eq_buttom_reset) {
            selectedBottomId = id;
            this.balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_balance, 0, 0);
            this.dspButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_dsp, 0, 0);
            this.soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_sound_effect, 0, 0);
            this.delayButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_delay, 0, 0);
            this.bassBoosterButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.bass_booster_n, 0, 0);
            this.bassBoosterButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            this.hlpfButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_hlpf, 0, 0);
            this.delayButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            this.balanceButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            this.dspButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            this.hlpfButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            this.soundEffectButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            this.eqSoundEffectLayout.setVisibility(View.GONE);
            this.dspLayout.setVisibility(View.GONE);
            this.balanceLayout.setVisibility(View.GONE);
            this.surroundLayout.setVisibility(View.GONE);
            this.hlpLayout.setVisibility(View.GONE);
            this.positionContentLayout.setVisibility(View.GONE);
            this.boosterLayout.setVisibility(View.GONE);
        }
        Logger.debug(selectedBottomId + " setEQButtomSelect:" + id);
        switch (id) {
            case R.id.eq_buttom_reset:
                int low = 0;
                int high = 0;
                // Picks the two bytes of the reset frame from the open panel. Balance, booster and
                // delay use 3, 1 and 4 plus the channel mode. The filter panel uses 2 plus the
                // mapped filter type. The DSP panel resets the equalizer model and keeps both
                // bytes at 0.
                switch (selectedBottomId) {
                    case R.id.eq_buttom_balance:
                        DeviceManager.getData().getPad().reset();
                        low = DeviceManager.getData().getPad().getChannelMode();
                        high = 3;
                        break;
                    case R.id.eq_buttom_bass_booster:
                        DeviceManager.getData().getBassBooster().reset();
                        low = DeviceManager.getData().getPad().getChannelMode();
                        high = 1;
                        break;
                    case R.id.eq_buttom_delay:
                        DeviceManager.getData().resetDelay();
                        low = DeviceManager.getData().getPad().getChannelMode();
                        high = 4;
                        break;
                    case R.id.eq_buttom_dsp:
                        DeviceManager.getData().resetEq();
                        break;
                    case R.id.eq_buttom_sound_hlpf:
                        int v = DeviceManager.getData().getHlpData().getType();
                        high = 2;
                        // Example: filter type 7 maps through HLP_TYPE_MAP to 17, which becomes
                        // the fifth byte.
                        low = HLP_TYPE_MAP[v];
                        HexUtil.log("type:" + v + " map:" + low);
                        break;
                }
                // The frame is sent twice after clearQueue. initState then redraws every panel
                // from the model, which the reset calls above have already changed for balance,
                // booster, delay and DSP.
                byte[] reset = {90, 70, 10, (byte) high, (byte) low, 0};
                CommandSender.clearQueue();
                CommandSender.send(reset);
                CommandSender.send(reset);
                initState();
                return;
            case R.id.eq_buttom_balance:
                this.balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_balance_pre, 0, 0);
                this.balanceButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                this.balanceLayout.setVisibility(View.VISIBLE);
                // The square's size is only known after layout. Opening the balance panel computes
                // it if it is still 0, and the posted call places the thumb once the thumb has
                // been laid out.
                if (this.areaSize == 0.0f) {
                    updateCoordinateArea();
                }
                this.thumbView.post(new Runnable() {
                    @Override
                    public void run() {
                        FY5_EQActivity.this.updateThumbFromCoords();
                    }
                });
                return;
            case R.id.eq_buttom_dsp:
                this.dspButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_dsp_pre, 0, 0);
                this.dspButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                this.dspLayout.setVisibility(View.VISIBLE);
                return;
            case R.id.eq_buttom_sound_effect:
                this.soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_sound_pre, 0, 0);
                this.soundEffectButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                this.eqSoundEffectLayout.setVisibility(View.VISIBLE);
                return;
            case R.id.eq_buttom_bass_booster:
                this.boosterLayout.setVisibility(View.VISIBLE);
                DeviceManager.getData().getBassBooster().refresh();
                this.bassBoosterButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.bass_booster_s, 0, 0);
                this.bassBoosterButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                return;
            case R.id.eq_buttom_sound_hlpf:
                this.hlpfButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.hlpf_d, 0, 0);
                this.hlpfButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                this.hlpLayout.setVisibility(View.VISIBLE);
                return;
            case R.id.eq_buttom_delay:
                this.delayButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.sourround_p, 0, 0);
                this.delayButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                this.positionContentLayout.setVisibility(View.VISIBLE);
                this.delayHelper.show();
                return;
            default:
        }
    }

    /**
     * The scale ends are ± half of BandData.range, for example -12 and 12 for a range of 24.
     * Refreshing the sliders here also picks up a change of band count from the eq/gain page
     * switch.
     */
    public void refreshMinMax() {
        this.minScaleView.setText("" + -BandData.range / 2);
        this.maxScaleView.setText("" + BandData.range / 2);
        refreshSeekBars();
    }

    @Override
    public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
        if (fromUser && this.lastProgress != progress) {
            this.lastProgress = progress;
            handleSeekChange(bar.getId(), progress, true);
        }
    }

    @Override
    public void onDataReceived(byte[] data, int type) {
        Logger.debug("==on data:" + type + " type:" + data[4]);
        if (type == 6) {
            switch (CommandSender.toInt(data[4])) {
                case 0:
                    // frequencyAdapter is set late in initViews, after the sliders and preset
                    // buttons exist. The null check keeps a mode update from touching views that
                    // are not bound yet.
                    if (frequencyAdapter != null) {
                        setEqSelect(DeviceManager.getData().getEqMode());
                        hideSeekBarValues();
                        refreshMinMax();
                    }
                    return;
                case 1:
                    Logger.info("disdance:" + (System.currentTimeMillis() - this.lastSeekTime));
                    refreshSeekBars();
                    return;
                case 2:
                    this.delayHelper.update();
                    return;
                case 3:
                    setPositionSelected(DeviceManager.getData().getPad().getReceivedPosition());
                    return;
                case 4:
                case 5:
                    updateThumbFromCoords();
                    return;
                case 7:
                    resetAndRefresh(false);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Maps each bar id to a channel field or effect value, sends it, and sets the label.
     * Bottom-left is channel 0, bottom-right 1, top-left 2 and top-right 3. The effect bars return
     * without a label because their views are bound to the effects model.
     */
    public void handleSeekChange(int id, int progress, boolean fromUser) {
        Logger.debug("setProgressChanged:" + progress);
        TextView labelView;
        String labelText;
        switch (id) {
            case R.id.eq_bottom_left_progressbar1:
                DeviceManager.getData().getPad().getChannels()[0].setGain(progress);
                sendChannel(0, fromUser);
                labelView = this.bottomLeftValueView1;
                // Gain progress 0..24 is shown centred on zero: 0 reads "-12dB", 12 reads "0dB",
                // 24 reads "12dB".
                labelText = (progress - 12) + "dB";
                break;
            case R.id.eq_bottom_left_progressbar2:
                DeviceManager.getData().getPad().getChannels()[0].setDelay(progress);
                sendChannel(0, fromUser);
                labelView = this.bottomLeftValueView2;
                labelText = progress + "ms";
                break;
            case R.id.eq_bottom_right_progressbar1:
                DeviceManager.getData().getPad().getChannels()[1].setGain(progress);
                sendChannel(1, fromUser);
                labelView = this.bottomRightValueView1;
                labelText = (progress - 12) + "dB";
                break;
            case R.id.eq_bottom_right_progressbar2:
                DeviceManager.getData().getPad().getChannels()[1].setDelay(progress);
                sendChannel(1, fromUser);
                labelView = this.bottomRightValueView2;
                labelText = progress + "ms";
                break;
            case R.id.eq_dynamic_comp:
                DeviceManager.getData().getEffects().setCompress(progress);
                sendDynamicComp(fromUser);
                return;
            case R.id.eq_sb1:
                DeviceManager.getData().getEffects().setSb1(progress);
                sendSubwoofer(fromUser);
                return;
            case R.id.eq_sb2:
                DeviceManager.getData().getEffects().setSb2(progress);
                sendSubwoofer(fromUser);
                return;
            case R.id.eq_top_left_progressbar1:
                DeviceManager.getData().getPad().getChannels()[2].setGain(progress);
                sendChannel(2, fromUser);
                labelView = this.topLeftValueView1;
                labelText = (progress - 12) + "dB";
                break;
            case R.id.eq_top_left_progressbar2:
                DeviceManager.getData().getPad().getChannels()[2].setDelay(progress);
                sendChannel(2, fromUser);
                labelView = this.topLeftValueView2;
                labelText = progress + "ms";
                break;
            case R.id.eq_top_right_progressbar1:
                DeviceManager.getData().getPad().getChannels()[3].setGain(progress);
                sendChannel(3, fromUser);
                labelView = this.topRightValueView1;
                labelText = (progress - 12) + "dB";
                break;
            case R.id.eq_top_right_progressbar2:
                DeviceManager.getData().getPad().getChannels()[3].setDelay(progress);
                sendChannel(3, fromUser);
                labelView = this.topRightValueView2;
                labelText = progress + "ms";
                break;
            default:
                return;
        }
        labelView.setText(labelText);
    }

    /**
     * One coordinate unit in pixels is the difference between the mapped points (1,1) and (2,2).
     * With the 300 px and 40 px example, delta is (18.57, -18.57). The bottom arrow subtracts the
     * negative y and moves the thumb down one unit, and the top arrow moves it up.
     */
    public void handleThumbMove(int arrowId) {
        PointF leftPoint = thumbPointAt(1.0f, 1.0f);
        PointF rightPoint = thumbPointAt(2.0f, 2.0f);
        if (leftPoint != null && rightPoint != null) {
            PointF delta = new PointF(rightPoint.x - leftPoint.x, rightPoint.y - leftPoint.y);
            switch (arrowId) {
                case R.id.ap3768_bottom_imageview:
                    moveThumb((float) thumbView.getLeft(), ((float) thumbView.getTop()) - delta.y);
                    break;
                case R.id.ap3768_left_imageview:
                    moveThumb(((float) thumbView.getLeft()) - delta.x, (float) thumbView.getTop());
                    break;
                case R.id.ap3768_right_imageview:
                    moveThumb(((float) thumbView.getLeft()) + delta.x, (float) thumbView.getTop());
                    break;
                case R.id.ap3768_top_imageview:
                    moveThumb((float) thumbView.getLeft(), ((float) thumbView.getTop()) + delta.y);
                    break;
            }
            // The new thumb centre is converted back to coordinates and sent, so the stored
            // balance always follows the clamped position moveThumb chose.
            sendThumbPosition(thumbView.getLeft() + (thumbView.getWidth() / 2), thumbView.getTop() + (thumbView.getHeight() / 2));
        }
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar bar) {
        this.lastProgress = bar.getProgress();
        handleSeekChange(bar.getId(), this.lastProgress, false);
    }

    /**
     * The band's own getProgress, not the gain text, sets the bar. The max is set first, so the
     * progress is not clamped to an older, smaller max.
     */
    public void bindSeekBarHolder(int holderIdx, SeekBarHolder holder) {
        BandData.Band band = this.deviceManager.getBands()[holderIdx];
        holder.nameView.setText(band.getFrequencyText());
        holder.qView.setVisibility(View.VISIBLE);
        holder.seekBar.setMax(BandData.range);
        holder.valueView.setText(band.getGainText());
        holder.qView.setText(band.getQText());
        holder.seekBar.setProgress(band.getProgress());
    }

    /**
     * Hides the per-row shield views, so every band row can be touched again.
     */
    public void hideSeekBarValues() {
        for (int i = 0; i < this.seekBarHolders.size(); i++) {
            ((SeekBarHolder) this.seekBarHolders.get(i)).shieldView.setVisibility(View.GONE);
        }
    }

    // ===== Coordinate/seek area layout =====
    PointF thumbPointAt(float mappedX, float mappedY) {
        // Builds the pixel rectangle from the current thumb size and areaSize on each call: the
        // range the thumb centre can reach inside the square. It maps coordinates to a centre
        // pixel.
        return mapThumbPoint(this.thumbRect,
                new RectF((float) (this.thumbView.getWidth() / 2), (float) (this.thumbView.getHeight() / 2), this.areaSize - ((float) (this.thumbView.getWidth() / 2)), this.areaSize - ((float) (this.thumbView.getHeight() / 2))),
                mappedX, mappedY);
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar bar) {
    }

    /**
     * thumbPointAt gives the centre pixel, so half the thumb size is subtracted to get the left
     * and top edges that moveThumb expects.
     */
    void placeThumbAt(float mappedX, float mappedY) {
        Logger.debug("transmitThumbToCoord:" + mappedX + "_" + mappedY);
        PointF pos = thumbPointAt(mappedX, mappedY);
        if (pos != null) {
            moveThumb(pos.x - ((float) (this.thumbView.getWidth() / 2)), pos.y - ((float) (this.thumbView.getHeight() / 2)));
        }
    }

    /**
     * Clamps the thumb fully inside the square, using areaSize for both axes, and places it with
     * layout() directly. onGlobalLayout calls updateCoordinateArea, which puts the thumb back at
     * the stored coordinates after each layout pass while the balance panel is visible.
     */
    void moveThumb(float left, float top) {
        if (this.thumbView != null) {
            if (left < 0.0f) {
                left = 0.0f;
            }
            if (left > this.areaSize - ((float) this.thumbView.getWidth())) {
                left = this.areaSize - ((float) this.thumbView.getWidth());
            }
            if (top < 0.0f) {
                top = 0.0f;
            }
            if (top > this.areaSize - ((float) this.thumbView.getHeight())) {
                top = this.areaSize - ((float) this.thumbView.getHeight());
            }
            this.thumbView.layout((int) left, (int) top, ((int) left) + this.thumbView.getWidth(), ((int) top) + this.thumbView.getHeight());
        }
    }

    /**
     * Stores the converted coordinates on the pad and sends the balance command through the
     * non-immediate path. Nothing is stored if the conversion returns null.
     */
    void sendThumbPosition(int centerX, int centerY) {
        PointF coord = thumbToCoord((float) centerX, (float) centerY);
        if (coord != null) {
            DeviceManager.getData().getPad().setCoordinates(coord.x, coord.y);
            sendBalanceWrapper(false);
        }
    }

    /**
     * Channel 2 is the top-left pair. Gain and delay each update a label and a bar. The bar update
     * is not from the user, so no command is sent.
     */
    public void refreshTopLeftChannel() {
        PadModel.PadPoint left = DeviceManager.getData().getPad().getChannels()[2];
        this.topLeftValueView1.setText(left.getGainText());
        this.eqTopLeftBar1.setProgress(left.getGain());
        this.topLeftValueView2.setText("" + left.getDelayValue());
        this.eqTopLeftBar2.setProgress(left.getDelay());
    }

    public void refreshTopRightChannel() {
        PadModel.PadPoint padPoint = DeviceManager.getData().getPad().getChannels()[3];
        this.topRightValueView1.setText(padPoint.getGainText());
        this.eqTopRightBar1.setProgress(padPoint.getGain());
        this.topRightValueView2.setText("" + padPoint.getDelayValue());
        this.eqTopRightBar2.setProgress(padPoint.getDelay());
    }

    public void refreshBottomLeftChannel() {
        PadModel.PadPoint padPoint = DeviceManager.getData().getPad().getChannels()[0];
        this.bottomLeftValueView1.setText(padPoint.getGainText());
        this.eqBottomLeftBar1.setProgress(padPoint.getGain());
        this.bottomLeftValueView2.setText("" + padPoint.getDelayValue());
        this.eqBottomLeftBar2.setProgress(padPoint.getDelay());
    }

    public void refreshBottomRightChannel() {
        PadModel.PadPoint padPoint = DeviceManager.getData().getPad().getChannels()[1];
        this.bottomRightValueView1.setText(padPoint.getGainText());
        this.eqBottomRightBar1.setProgress(padPoint.getGain());
        this.bottomRightValueView2.setText("" + padPoint.getDelayValue());
        this.eqBottomRightBar2.setProgress(padPoint.getDelay());
    }

    public void sendSubwoofer(boolean send) {
        if (send) CommandSender.sendImmediate(DeviceManager.getData().getEffects().getSubwooferCommand());
        else CommandSender.send(DeviceManager.getData().getEffects().getSubwooferCommand());
    }

    /**
     * The square side is the smaller of the container's width and height. New layout params are
     * applied only when the size changed. Each apply starts another layout pass and
     * onGlobalLayout, so without this check every pass would request another.
     */
    public void updateCoordinateArea() {
        Logger.info("updataCoordinateArea widht:" + this.areaSize + "_" + this.thumbAreaLayout.getWidth() + "_" + this.thumbAreaLayout.getHeight());
        ViewGroup.LayoutParams lp = this.coordinateLayout.getLayoutParams();
        lp.width = this.thumbAreaLayout.getWidth() > this.thumbAreaLayout.getHeight() ? this.thumbAreaLayout.getHeight() : this.thumbAreaLayout.getWidth();
        lp.height = this.thumbAreaLayout.getHeight();
        // Example: a 400×300 container gives a 300 side and 300 height. A second call with the
        // same sizes changes nothing.
        if (this.areaSize != ((float) lp.width) || this.areaHeight != ((float) lp.height)) {
            this.areaSize = (float) lp.width;
            this.areaHeight = (float) lp.height;
            Logger.info("update  thumb layout:" + this.areaSize + "_" + this.areaHeight);
            this.coordinateLayout.setLayoutParams(lp);
        }
        RectF rect = new RectF((float) (this.thumbView.getWidth() / 2), (float) (this.thumbView.getHeight() / 2), this.areaSize - ((float) (this.thumbView.getWidth() / 2)), this.areaSize - ((float) (this.thumbView.getHeight() / 2)));
        this.thumbToRectMatrix = new Matrix();
        this.thumbToRectMatrix.setRectToRect(this.thumbRect, rect, Matrix.ScaleToFit.FILL);
        this.rectToThumbMatrix = new Matrix();
        this.rectToThumbMatrix.setRectToRect(rect, this.thumbRect, Matrix.ScaleToFit.FILL);
        updateThumbFromCoords();
        refreshPosition();
    }

    public void sendDynamicComp(boolean send) {
        if (send) CommandSender.sendImmediate(DeviceManager.getData().getEffects().getCompressCommand());
        else CommandSender.send(DeviceManager.getData().getEffects().getCompressCommand());
    }

    /**
     * Straight-line distance from the current balance and fader to the corner. For example, (0, 0)
     * to (7, 7) is 7√2 ≈ 9.9.
     */
    public double distanceToCorner(double cornerX, double cornerY) {
        double relativeX = DeviceManager.getData().getPad().getBalance() - cornerX;
        double relativeY = DeviceManager.getData().getPad().getFader() - cornerY;
        double distance = Math.sqrt((relativeX * relativeX) + (relativeY * relativeY));
        Logger.debug(DeviceManager.getData().getPad().getBalance() + "_" + DeviceManager.getData().getPad().getFader() + ":" + cornerX + "_" + cornerY + "=" + distance);
        return distance;
    }

    /**
     * The reverse of thumbPointAt: a pixel centre becomes a coordinate in the -7..7 square. The
     * centre pixel 150 in the 300 px example gives 0.
     */
    PointF thumbToCoord(float mappedX, float mappedY) {
        return mapThumbToCoord(new RectF((float) (this.thumbView.getWidth() / 2), (float) (this.thumbView.getHeight() / 2), this.areaSize - ((float) (this.thumbView.getWidth() / 2)), this.areaSize - ((float) (this.thumbView.getHeight() / 2))), this.thumbRect, mappedX, mappedY);
    }

    /**
     * Same linear map as mapThumbPoint in the other direction. Here the source is the pixel
     * rectangle, whose top is above its bottom, so the plain clamps apply. The inverted
     * destination turns the top pixel into +7.
     */
    PointF mapThumbToCoord(RectF srcRect, RectF dstRect, float x, float y) {
        if (srcRect == null || dstRect == null) {
            return null;
        }

        PointF result = new PointF(0.0f, 0.0f);

        if (x < srcRect.left) x = srcRect.left;
        if (x > srcRect.right) x = srcRect.right;
        if (y < srcRect.top) y = srcRect.top;
        if (y > srcRect.bottom) y = srcRect.bottom;

        result.x = dstRect.left + (dstRect.right - dstRect.left) * (x - srcRect.left) / (srcRect.right - srcRect.left);
        result.y = dstRect.top + (dstRect.bottom - dstRect.top) * (y - srcRect.top) / (srcRect.bottom - srcRect.top);

        return result;
    }

    // ===== OnClickListener / onCheckedChanged =====
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int channel;
        // Maps each checkbox to a pad channel: boxes 1 and 2 go to channels 4 and 5, boxes 3 and 4
        // to channels 2 and 3. Other ids are ignored.
        switch (compoundButton.getId()) {
            case R.id.eq_checbox_1:
                channel = 4;
                break;
            case R.id.eq_checbox_2:
                channel = 5;
                break;
            case R.id.eq_checbox_3:
                channel = 2;
                break;
            case R.id.eq_checbox_4:
                channel = 3;
                break;
            default:
                return;
        }
        setChannelFlag(channel, isChecked ? 1 : 0);
    }

    @Override
    public void onClick(View v) {
        Logger.info("v click:" + v);
        // Views without an id are ignored. Views with ids that no case matches fall through to the
        // default chain at the end.
        if (v.getId() == 0) {
            return;
        }
        switch (v.getId()) {
            case R.id.ap3768_bottom_imageview:
            case R.id.ap3768_top_imageview:
            case R.id.ap3768_left_imageview:
            case R.id.ap3768_right_imageview:
                handleThumbMove(v.getId());
                return;
            case R.id.bt_2way:
            case R.id.bt_3way:
            case R.id.bt_42way:
                Logger.info("click:");
                resetAndRefresh(true);
                return;
            case R.id.bt_ok:
                Logger.info("bt_okClick");
                return;
            case R.id.eq3_loud_show:
                // Flips loudness between 0 and 1 in the model and the switch image. It then writes
                // a fixed value into the third byte and the new state into the fourth byte of the
                // shared switch array before sending.
                if (DeviceManager.getData().getLoudness() == 0) {
                    this.loudSwitchImage.setImageResource(R.mipmap.switch_on);
                    DeviceManager.getData().setLoudness(1);
                } else {
                    this.loudSwitchImage.setImageResource(R.mipmap.switch_off);
                    DeviceManager.getData().setLoudness(0);
                }
                byte[] command = CommandSender.switchCommand;
                command[2] = 3;
                command[3] = (byte) DeviceManager.getData().getLoudness();
                CommandSender.send(command);
                return;
            // Opens the channel-mode dialog. The 2-, 3- and 42-way buttons then arrive back here
            // and trigger resetAndRefresh with sending enabled.
            case R.id.img_2way_sw:
                this.hlpSwitchHelper.show();
                return;
            case R.id.img_sourround_sw:
                DeviceManager.getData().getEffects().toggleSurround();
                sendDynamicComp(false);
                return;
            case R.id.ap3768_dsp_imget_bhpf:
                setDspType(4);
                return;
            case R.id.ap3768_dsp_imget_blpf:
                setDspType(3);
                return;
            case R.id.ap3768_dsp_imget_eq:
                DeviceManager.getData().eqPage = 0;
                refreshMinMax();
                return;
            case R.id.ap3768_dsp_imget_gain:
                DeviceManager.getData().eqPage = 1;
                refreshMinMax();
                return;
            case R.id.ap3768_dsp_imget_hc:
                setDspType(7);
                return;
            case R.id.ap3768_dsp_imget_hs:
                setDspType(2);
                return;
            case R.id.ap3768_dsp_imget_lc:
                setDspType(8);
                return;
            case R.id.ap3768_dsp_imget_ls:
                setDspType(0);
                return;
            case R.id.ap3768_dsp_imget_perk:
                setDspType(1);
                return;
            case R.id.ap3768_next:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.landscapeScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Moves the horizontal view 100 px past its current scroll while the
                            // stored offset is below the content width, otherwise jumps to the
                            // width. For example, scrollX 200 gives 300. The arrows are refreshed
                            // inside the runnable, after the scroll has happened.
                            if (DeviceManager.getData().scrollOffset < frequencyDataLayout.getWidth()) {
                                DeviceManager.getData().scrollOffset = landscapeScrollView.getScrollX() + 100;
                            } else {
                                DeviceManager.getData().scrollOffset = frequencyDataLayout.getWidth();
                            }
                            landscapeScrollView.scrollTo(DeviceManager.getData().scrollOffset, landscapeScrollView.getScrollY());
                            updateScrollArrows();
                        }
                    });
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.portraitScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceManager.getData().scrollOffset < frequencyDataLayout.getHeight()) {
                                DeviceManager.getData().scrollOffset = portraitScrollView.getScrollY() + 100;
                            } else {
                                DeviceManager.getData().scrollOffset = frequencyDataLayout.getHeight();
                            }
                            portraitScrollView.scrollTo(portraitScrollView.getScrollY(), DeviceManager.getData().scrollOffset);
                            updateScrollArrows();
                        }
                    });
                }
                updateScrollArrows();
                return;
            case R.id.ap3768_pre:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.landscapeScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            // While the stored offset is above 0 it steps back 100 px from the
                            // current scroll, otherwise it stays at 0. The offset lives in the
                            // shared model rather than in this activity.
                            if (DeviceManager.getData().scrollOffset > 0) {
                                DeviceManager.getData().scrollOffset = landscapeScrollView.getScrollX() - 100;
                            } else {
                                DeviceManager.getData().scrollOffset = 0;
                            }
                            landscapeScrollView.scrollTo(DeviceManager.getData().scrollOffset, landscapeScrollView.getScrollY());
                            updateScrollArrows();
                        }
                    });
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.portraitScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceManager.getData().scrollOffset > 0) {
                                DeviceManager.getData().scrollOffset = portraitScrollView.getScrollY() - 100;
                            } else {
                                DeviceManager.getData().scrollOffset = 0;
                            }
                            portraitScrollView.scrollTo(portraitScrollView.getScrollY(), DeviceManager.getData().scrollOffset);
                            updateScrollArrows();
                        }
                    });
                }
                updateScrollArrows();
                return;
            // The user-preset buttons re-send the current preset mode with its command. They do
            // not change which mode is stored.
            case R.id.bt_user1:
            case R.id.bt_user2:
            case R.id.bt_user3:
                applyEqMode(DeviceManager.getData().getEqMode(), true);
                return;
            case R.id.eq_buttom_balance:
            case R.id.eq_buttom_bass_booster:
            case R.id.eq_buttom_delay:
            case R.id.eq_buttom_dsp:
            case R.id.eq_buttom_reset:
            case R.id.eq_buttom_sound_effect:
            case R.id.eq_buttom_sound_hlpf:
                selectBottomButton(v.getId());
                return;
            case R.id.img_equal_loudness_sw:
            case R.id.img_equal_loudness_sw2:
                DeviceManager.getData().getEffects().toggleLoudness();
                sendDynamicComp(false);
                return;
            case R.id.img_equal_sb1_sw:
                DeviceManager.getData().getEffects().toggleSb1();
                sendSubwoofer(false);
                return;
            case R.id.img_equal_sb2_sw:
                DeviceManager.getData().getEffects().toggleSb2();
                sendSubwoofer(false);
                return;
            case R.id.img_hlpf_sw:
                toggleHlpfSwitch();
                return;
            case R.id.tv_hlp_hp:
                this.hlpDialogHelper.show(DeviceManager.getData().getHlpData(), true);
                return;
            case R.id.tv_hlp_lp:
                this.hlpDialogHelper.show(DeviceManager.getData().getHlpData(), false);
                return;
            default:
                // Ids not listed above are tried in order as a speaker or preset button, then as a
                // position button, then as a filter step button, with one step. The first that
                // handles the id stops the chain.
                if (!applySpeakTypeCommand(v.getId()) && !applyPositionCommand(v.getId())) {
                    applyHlpCommand(v.getId(), 1);
                }
                return;
        }
    }

    // ===== Drag handling for thumb =====
    View.OnTouchListener dragTouchListener = new View.OnTouchListener() {
        // downX and downY are relative to the thumb itself. The thumb moves with the finger, so
        // each move shifts it by the finger's offset from the original grab point.
        float downX = 0.0f;
        float downY = 0.0f;
        float lastX = 0.0f;
        float lastY = 0.0f;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // On release the final centre is converted and stored with float precision, the
                // position buttons are refreshed and the balance is sent through the non-immediate
                // path.
                case MotionEvent.ACTION_UP:
                    sendThumbPosition(thumbView.getLeft() + (thumbView.getWidth() / 2), thumbView.getTop() + (thumbView.getHeight() / 2));
                    refreshPosition();
                    sendBalance(false);
                    return true;
                // Returning true on down is needed to receive the move and up events of this
                // gesture.
                case MotionEvent.ACTION_DOWN:
                    this.downX = event.getX();
                    this.downY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The thumb is moved and clamped first, so the coordinate read back is the
                    // clamped centre, not the raw finger position.
                    float dx = event.getX() - this.downX;
                    float dy = event.getY() - this.downY;
                    moveThumb(((float) v.getLeft()) + dx, ((float) v.getTop()) + dy);
                    PointF position = thumbToCoord((float) (v.getLeft() + (v.getWidth() / 2)), (float) (v.getTop() + (v.getHeight() / 2)));
                    // setScale rounds half-up to whole units. A command goes out only when
                    // the rounded coordinate changes, not on every pixel of movement.
                    if (!(this.lastX == new BigDecimal(position.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue() && this.lastY == new BigDecimal(position.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue())) {
                        this.lastX = new BigDecimal(position.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        this.lastY = new BigDecimal(position.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        // The comparison uses rounded values, but the stored coordinates use an
                        // int cast, which drops the fraction. For example, 2.6 compares as 3 and
                        // is stored as 2.
                        DeviceManager.getData().getPad().setCoordinates((int) position.x, (int) position.y);
                        refreshPosition();
                        sendBalance(true);
                    }
                    return true;
            }
            return false;
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the whole view tree for the new orientation through the same path as onCreate.
        // Then it refreshes the equalizer helper if one was created.
        super.onConfigurationChanged(newConfig);
        initViewsFromLayout();
        ViewHelper helper = this.viewHelper;
        if (helper != null) {
            helper.refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViewsFromLayout();
        // Views are built before the sender is attached, so nothing is sent or received before
        // they exist.
        CommandSender.attach(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {
        // Relayouts only matter while the balance panel is shown. Outside it the thumb is not
        // visible and the square size is not recalculated.
        if (this.balanceLayout.getVisibility() == View.VISIBLE) {
            updateCoordinateArea();
        }
    }

    // ===== GridView click (preset) =====
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Sets the preset as the mode and sends it. Item 8 also opens the DSP panel, so its band
        // sliders are shown.
        setEqMode(position);
        if (position == 8) {
            selectBottomButton(R.id.eq_buttom_dsp);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes what onResume registered, so a paused activity gets neither device data nor
        // layout callbacks.
        ModeActivity.setDataListener(null);
        this.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("==onResume==");
        CommandSender.applyOrientation(this.rootLayout, getResources().getConfiguration().orientation);
        // The global layout listener and the data listener are added here and removed in onPause.
        // Each resume adds them once and each pause removes them once.
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        ModeActivity.setDataListener(this);
        updateCoordinateArea();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The connection is closed only when the app as a whole has left the foreground, not when
        // another activity of the app takes over.
        if (!ModeActivity.isAppInForeground(this)) {
            CommandSender.disconnect();
        }
    }

    // ===== Inner holder =====
    class SeekBarHolder {
        /**
         * Views of one band row from initSeekBars: the frequency label (nameView), the Q label
         * (qView), the gain text (valueView), the slider and the shield overlay that
         * hideSeekBarValues hides.
         */
        LinearLayout layout;
        TextView valueView;
        VerticalSeekBar seekBar;
        TextView nameView;
        TextView serialView;
        TextView qView;
        TextView shieldView;
    }
}
