/*
 * Drives the equalizer screen of an audio DSP device. It inflates one of two layouts and binds
 * every control. It mirrors the shared state in DeviceManager.settings() into seek bars, buttons
 * and a draggable balance thumb, and turns user input into command frames for CommandSender:
 * sendNow on live or user paths, send otherwise. Almost every branch depends on device predicates
 * such as isPad, is7900, isFyType and isAdvanced, so one method can touch different channels or
 * views per device. Startup runs onCreate, then reloadLayout, then initViews, which calls
 * initSeekBarLayout, initHlpViews and initTwoWayViews in that order, because later steps use views
 * the earlier ones bind. Six-byte device frames reach onDataReceived while the activity is
 * resumed; it re-reads the settings and refreshes only the views affected.
 */
package com.ixvotix.treo;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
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
import com.ixvotix.treo.view.CoordinateEditor;
import com.ixvotix.treo.view.HLPView;
import com.ixvotix.treo.view.HlpPicker;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import callback.DataListener;
import data.EqModeAdapter;
import device.DeviceManager;
import device.EqSettings;
import dialog.BalanceController;
import dialog.HlpPopup;
import dialog.HlpTypeController;
import dialog.LinkDialog;
import dialog.PositionSelector;
import dialog.UserModeDialog;
import item.EqModeItem;
import logging.Logger;
import model.EqBands;
import model.HlpSettings;
import data.PadModel;
import table.DspTypeTable;

public class AP3768EQActivity extends AppCompatActivity implements DataListener, View.OnClickListener, VerticalSeekBar.SeekBarListener,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Last tab chosen through selectEqButtom other than reset. It is static, so it outlives this
     * instance, and the reset branch of selectEqButtom reads it to decide which part of the
     * settings to reset.
     */
    public static int defaultEqButtomId = R.id.eq_buttom_dsp;
    /**
     * Button ids in mode order: index i is the button for EQ mode i. reloadLayout always
     * overwrites all nine entries with eqButtonIdsFull or eqButtonIdsAlt before initViews binds
     * them, so these start values are replaced every time.
     */
    private static int[] eqButtonIds = {R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_5, R.id.ap3768_dsp_eq_4, R.id.ap3768_dsp_eq_1, R.id.ap3768_dsp_eq_6, R.id.ap3768_dsp_eq_3, R.id.ap3768_dsp_eq_7, R.id.ap3768_dsp_eq_2, R.id.ap3768_dsp_eq_8};
    /**
     * Order used on 7900 devices, where mode indices map to a different arrangement of the same
     * nine buttons; for example mode 2 uses button eq_6 here instead of eq_2.
     */
    private static final int[] eqButtonIdsAlt = new int[]{R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_5, R.id.ap3768_dsp_eq_6, R.id.ap3768_dsp_eq_1, R.id.ap3768_dsp_eq_4, R.id.ap3768_dsp_eq_3, R.id.ap3768_dsp_eq_7, R.id.ap3768_dsp_eq_2, R.id.ap3768_dsp_eq_8};
    private static final int[] eqButtonIdsFull = new int[]{R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_1, R.id.ap3768_dsp_eq_2, R.id.ap3768_dsp_eq_3, R.id.ap3768_dsp_eq_4, R.id.ap3768_dsp_eq_5, R.id.ap3768_dsp_eq_6, R.id.ap3768_dsp_eq_7, R.id.ap3768_dsp_eq_8};
    /**
     * The index in this array is the position number applyPositionClick stores and sends: all 0,
     * driver 1, backl 2, driver2 3, backr 4.
     */
    private static final int[] positionIds = {R.id.position_all, R.id.position_driver, R.id.position_backl, R.id.position_driver2, R.id.position_backr};

    /**
     * Default frequencies in Hz for the 21 buttons in hlpFreqIds, by the same index. initHlpViews
     * picks this table or hlpFreqDefaultsFy and labels values of 1000 and above in kHz.
     */
    private static final int[] hlpFreqDefaultsBase = new int[]{20, 50, 100, 160, 200, 250, 300, 400, 500, 600, 800, 1000, 1500, 2000, 3000, 4000, 6000, 8000, 10000, 16000, 20000};
    private static final int[] hlpFreqDefaultsFy = new int[]{20, 32, 45, 63, 100, 125, 160, 250, 1000, 1600, 2000, 2500, 3000, 4000, 5000, 6300, 8000, 10000, 12000, 16000, 20000};

    /**
     * Twenty-one frequency button ids; hlpFreqButtons, hlpFreqDefaultsBase and hlpFreqDefaultsFy
     * all share this length and index.
     */
    private static final int[] hlpFreqIds = {R.id.bthz0, R.id.bthz1, R.id.bthz2, R.id.bthz3, R.id.bthz4, R.id.bthz5, R.id.bthz6, R.id.bthz7, R.id.bthz8, R.id.bthz9, R.id.bthz10, R.id.bthz11, R.id.bthz12, R.id.bthz13, R.id.bthz14, R.id.bthz15, R.id.bthz16, R.id.bthz17, R.id.bthz18, R.id.bthz19, R.id.bthz20};

    /**
     * Arrow buttons that step HP/LP frequency and slope, in the order of hlpSlopeButtons. Entries
     * 0, 1, 4 and 5 are the HP and LP frequency arrows that initTwoWayViews gives the
     * hold-to-repeat listener.
     */
    private static final int[] hlpSlopeIds = {R.id.bt_hlp_hp_left, R.id.bt_hlp_hp_right, R.id.bt_hlp_hp_s_left, R.id.bt_hlp_hp_s_right,
                                            R.id.bt_hlp_lp_left, R.id.bt_hlp_lp_right, R.id.bt_hlp_lp_s_left, R.id.bt_hlp_lp_s_right};
    /**
     * Rows shown or hidden by updateSpeakTypeViews: entries 0 and 1 belong to the high-pass
     * filter, entries 2 and 3 to the low-pass filter.
     */
    private static final int[] hlpLayoutIds = {R.id.lay_hp_fc, R.id.lay_hp_slop, R.id.lay_lp_fc, R.id.lay_lp_slop};

    /**
     * Speaker titles indexed first by channel mode (0, 1 or 2) and then by column. updateHlpTitle
     * reads them, so channelMode must stay within 0..2.
     */
    private static final String[][] channelTitlesPortrait =
        {
            {"FL/FR", "SUB-L/R", "RL/RR"},
            {"FL/FR\n(Tweeter)", "SUB-L/R", "FL/FR\n(Low)"},
            {"FL/FR\n(Tweeter)", "FL/FR\n(Low)", "FL/FR\n(Mid)"}
        };
    /**
     * Same titles without line breaks, used when the orientation is landscape.
     */
    private static final String[][] channelTitlesLandscape =
        {
            {"FL/FR", "SUB-L/R", "RL/RR"},
            {"FL/FR(Tweeter)", "SUB-L/R", "FL/FR(Low)"},
            {"FL/FR(Tweeter)", "FL/FR(Low)", "FL/FR(Mid)"}
        };

    public ImageView rightArrowImage;
    public LinearLayout soundEffectLayout;
    public ImageView topArrowImage;
    public LinearLayout dspLayout;
    private Button positionLeftButton;
    public ImageView bottomArrowImage;
    public LinearLayout balanceLayout;
    private Button positionAll3WayButton;
    public ImageView hlpSwitchImage;
    public LinearLayout surroundLayout;
    private Button positionRightButton;
    private Spinner balanceModeSpinner;
    public LinearLayout hlpfLayout;
    private UserModeDialog userModeDialog;
    private Button hlpPassButton;
    public LinearLayout positionLayout;
    private HlpTypeController hlpTypeController;
    private Button hlpPass6Button;
    private ConstraintLayout boosterLayout;
    private CoordinateEditor hlpEditor;
    private Button hlpPass12Button;
    public TextView resetButton;
    private Button driverPosButton;
    private Button hlpPass24Button;
    public TextView balanceButton;
    private Button allPosButton;
    private Button hlpHeadButton;
    public TextView dspButton;
    private Button driver2PosButton;
    private Button hlpMiddleButton;
    public TextView soundEffectButton;
    private Button backLeftPosButton;
    private Button hlpTailButton;
    public TextView delayButton;
    private Button backRightPosButton;
    private Button hlpFlButton;
    public TextView surroundSpaceButton;
    /**
     * Time of the last band seek-bar change; it is only used to log the gap when a band refresh
     * frame arrives.
     */
    private long lastTouchTime;
    private Button hlpFrButton;
    public TextView hlpfButton;
    private Button hlpLsubButton;
    public TextView bassBoosterButton;
    private Matrix toThumbMatrix;
    private Button linkButton;
    public VerticalSeekBar topLeft1Seek;
    private Matrix toCoordMatrix;
    public VerticalSeekBar topLeft2Seek;
    private HLPView hlpView;
    public VerticalSeekBar bottomLeft1Seek;
    public ImageView[] dspTypeImages;
    private LinearLayout hlpSpeakLayout;
    public VerticalSeekBar bottomLeft2Seek;
    public ImageView eqModeImage;
    public ImageView gainModeImage;
    private LinearLayout hlpTitleLayout;
    public VerticalSeekBar topRight1Seek;
    /**
     * Points to hlpFreqDefaultsBase or hlpFreqDefaultsFy once initHlpViews has run, and is null
     * before that.
     */
    private int[] hlpFreqDefaults;
    public VerticalSeekBar topRight2Seek;
    public TextView minScaleLabel;
    public VerticalSeekBar bottomRight1Seek;
    public TextView maxScaleLabel;
    private HorizontalScrollView hlpScrollView;
    public VerticalSeekBar bottomRight2Seek;
    public ImageView prevImage;
    private LinearLayout hlpRightLayout;
    public TextView topLeft1Value;
    public ImageView nextImage;
    private LinearLayout hlpBottomLayout;
    public TextView topLeft2Value;
    public ScrollView portraitScroll;
    public TextView bottomLeft1Value;
    public HorizontalScrollView landscapeScroll;
    public TextView bottomLeft2Value;
    public TextView shieldText;
    private TextView hpFreqValue;
    public TextView topRight1Value;
    public TextView show7900Text;
    private TextView hpSlopeValue;
    public TextView topRight2Value;
    public TextView hlpfTitleText;
    private TextView lpFreqValue;
    public TextView bottomRight1Value;
    public LinearLayout coordinateArea;
    private TextView lpSlopeValue;
    public TextView bottomRight2Value;
    public LinearLayout eqRootLayout;
    public CheckBox eqCheckBox1;
    /**
     * Device coordinate square for the balance thumb, set in initViews: ±7 on 7900 and pad
     * devices, ±25 otherwise. top is larger than bottom, so a larger y is drawn higher on screen.
     */
    RectF coordinateBounds;
    public CheckBox eqCheckBox2;
    public ImageView thumbImage;
    private LinearLayout twoWayTitleLayout;
    public CheckBox eqCheckBox3;
    public ImageView loudSwitchImage;
    private TextView twoWayTitleText;
    public CheckBox eqCheckBox4;
    public ConstraintLayout rootLayout;
    private Button twoWaySwitchButton;
    private TextView compressValue;
    private TextView sb1Value;
    private TextView sb2Value;
    public LinearLayout statusLayout;
    private HlpPicker hlpPicker;
    private TextView sub2Label;
    public LinearLayout status1Layout;
    private HlpPopup hlpPopup;
    private TextView sub1Label;
    public LinearLayout status2Layout;
    private DeviceManager deviceManager;
    private ImageView surroundSwitch;
    public LinearLayout status3Layout;
    private HlpPicker.PickListener pickListener;
    private ImageView loudnessSwitch2;
    public LinearLayout statusEqLayout;
    private ImageView loudnessSwitch;
    private ConstraintLayout balancePositionLayout;
    private BalanceController balanceController;
    private ImageView sb1Switch;
    public LinearLayout topLayout;
    private ImageView sb2Switch;
    public LinearLayout bottomLayout;
    public LinearLayout frequencyDataLayout;
    private VerticalSeekBar dynamicCompSeek;
    private FrameLayout bdFrame;
    private VerticalSeekBar sb1Seek;
    private FrameLayout gainFrame;
    public GridView modeGrid;
    private VerticalSeekBar sb2Seek;
    private FrameLayout layout24Db;
    private PositionSelector positionSelector;
    private EqModeAdapter modeAdapter;
    public LinearLayout loudSwitchLayout;
    private LinkDialog linkDialog;
    public ImageView leftArrowImage;
    /**
     * One SeekBarHolder per band row. initSeekBarLayout clears and refills it, and refreshSeekBars
     * rebuilds it when the band count no longer matches.
     */
    private List seekBarHolders = new ArrayList<>();
    /**
     * Tab currently shown. It is an instance field, so it survives reloadLayout, and initViews
     * reopens the same tab after a rotation.
     */
    private int currentButtonId = R.id.eq_buttom_dsp;
    /**
     * EqModeItem list behind the mode grid. buildEqModeList fills it only while it is empty, so
     * later layouts reuse it.
     */
    private List eqModeItems = new ArrayList<>();
    /**
     * Indexed like eqButtonIds and bound in bindEqButtons.
     */
    private Button[] eqModeButtons = new Button[]{null, null, null, null, null, null, null, null, null};
    /**
     * Text for a zero slope at index 0; filled only on Fy devices.
     */
    private String[] slopeLabels = new String[3];
    private Button[] positionButtons = new Button[5];
    private Button[] positionButtons3Way = new Button[3];
    private float[][] coordPresets = new float[][]{{0, 0}, {-6f, -6f}, {-6f, 6f}, {6f, -6f}, {6f, 6f}};
    /**
     * Names for channel modes 0..2, filled in initTwoWayViews and shown on twoWaySwitchButton.
     */
    private String[] channelModeNames = new String[]{null, null, null};
    public float areaWidth = 0;//坐标小尺寸
    public float areaHeight = 0;
    public boolean portrait = false;
    /**
     * Speaker-type buttons indexed by speak type. initHlpViews fills them in a device-dependent
     * order so that hlpSpeakButtons[type] is the button for that type.
     */
    private Button[] hlpSpeakButtons = new Button[6];
    private Button[] hlpFreqButtons = new Button[]{null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    private ImageButton[] hlpSlopeButtons = new ImageButton[]{null, null, null, null, null, null, null, null};
    private LinearLayout[] hlpSlopeLayouts = new LinearLayout[]{null, null, null, null};
    /**
     * Local state of the HLP on/off switch image; updateHlpSwitch reads it for the image and
     * title.
     */
    private boolean hlpSwitchOn = true;
    /**
     * Frame sent by applyPositionClick on devices that are not advanced; byte 3 is overwritten
     * with the position index before each send.
     */
    private byte[] channelCmd = new byte[]{90, 70, 3, 0, 0};

    /**
     * Id of the arrow button last touched; repeatSlopeStep replays steps for this id.
     */
    private int repeatButtonId = 0;
    /**
     * Delay in ms before the next repeat. The value 500 means no hold is in progress, and
     * applyHlpClicks uses that to decide when to save.
     */
    private int repeatDelay = 500;
    private boolean initialized = true;

    // Repeats the slope/frequency step while an arrow button is held down
    private View.OnTouchListener repeatTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Recorded on every event, so the handler repeats the button touched last.
            repeatButtonId = v.getId();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each press starts over at 500 ms. Removing pending messages first stops an
                    // earlier repeat chain from running alongside the new one.
                    repeatDelay = 500;
                    repeatHandler.removeMessages(1);
                    repeatHandler.sendEmptyMessageDelayed(1, repeatDelay);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing or cancelling stops the chain. Resetting to 500 lets a click
                    // delivered after the release save the settings in applyHlpClicks.
                    repeatHandler.removeMessages(1);
                    repeatDelay = 500;
                    break;
            }
            // Returning false leaves the event to the button, so its normal click handling still
            // runs.
            return false;
        }
    };
    /**
     * Number of steps applied per repeat tick, from 1 to 10.
     */
    private int repeatStep = 1;
    /**
     * Bound to the looper of the thread that builds the activity. Message 1 drives the
     * hold-to-repeat loop; message 0, posted once by initViews, only refreshes the scroll arrows.
     */
    private Handler repeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Speeds up first, then grows the step. From 500 ms the delay halves to 250, 125,
                // 62, 31, 15 and 7. Once it is 10 or less, each tick adds one step up to 10, so a
                // long hold moves ten values every 7 ms.
                if (repeatDelay > 10) {
                    repeatDelay /= 2;
                    repeatStep = 1;
                } else {
                    repeatStep++;
                    if (repeatStep > 10) {
                        repeatStep = 10;
                    }
                }

                // Applies the step to the held button. Because repeatDelay is below 500 here,
                // applyHlpClicks redraws but does not save.
                repeatSlopeStep(repeatStep);

                // Schedules the next tick; only UP or CANCEL in the touch listener removes it.
                repeatHandler.sendEmptyMessageDelayed(1, repeatDelay);
            }
            // Runs for every message, which is what message 0 from initViews relies on.
            updateScrollArrows();
        }
    };

    /**
     * Icon and text tables are parallel: index i of eqModeIconsRun, eqModeIconsPre and
     * eqModeTextIds describe mode i, and buildEqModeList uses the Alt tables the same way on 7900
     * devices.
     */
    int[] eqModeIconsRun = new int[]{R.mipmap.sound_standard_run, R.mipmap.sound_jazz_run, R.mipmap.sound_pop_run, R.mipmap.sound_clsaaic_run, R.mipmap.sound_vocal_run, R.mipmap.sound_rock_run, R.mipmap.sound_metal_run, R.mipmap.sound_electric_run, R.mipmap.sound_custom_run};
    int[] eqModeIconsRunAlt = new int[]{R.mipmap.sound_standard_run, R.mipmap.sound_rock_run, R.mipmap.sound_vocal_run, R.mipmap.sound_jazz_run, R.mipmap.sound_metal_run, R.mipmap.sound_clsaaic_run, R.mipmap.sound_electric_run, R.mipmap.sound_pop_run, R.mipmap.sound_custom_run};
    int[] eqModeIconsPreAlt = new int[]{R.mipmap.sound_standard_pre, R.mipmap.sound_rock_pre, R.mipmap.sound_vocal_pre, R.mipmap.sound_jazz_pre, R.mipmap.sound_metal_pre, R.mipmap.sound_clsaaic_pre, R.mipmap.sound_electric_pre, R.mipmap.sound_pop_pre, R.mipmap.sound_custom_pre};
    int[] eqModeIconsPre = new int[]{R.mipmap.sound_standard_pre, R.mipmap.sound_jazz_pre, R.mipmap.sound_pop_pre, R.mipmap.sound_clsaaic_pre, R.mipmap.sound_vocal_pre, R.mipmap.sound_rock_pre, R.mipmap.sound_metal_pre, R.mipmap.sound_electric_pre, R.mipmap.sound_custom_pre};

    int[] eqModeTextIdsAlt = new int[]{R.string.eq_sound_effect_mode_standard_text, R.string.eq_sound_effect_mode_rock_text, R.string.eq_sound_effect_mode_vocal_text, R.string.eq_sound_effect_mode_Jazz_text, R.string.eq_sound_effect_mode_soft_text, R.string.eq_sound_effect_mode_classical_text, R.string.eq_sound_effect_mode_electronic_text, R.string.eq_sound_effect_mode_popular_text, R.string.eq_sound_effect_mode_user_text};
    int[] eqModeTextIds = new int[]{R.string.eq_sound_effect_mode_standard_text, R.string.eq_sound_effect_mode_Jazz_text, R.string.eq_sound_effect_mode_popular_text, R.string.eq_sound_effect_mode_classical_text, R.string.eq_sound_effect_mode_vocal_text, R.string.eq_sound_effect_mode_rock_text, R.string.eq_sound_effect_mode_heavy_metal_text, R.string.eq_sound_effect_mode_electronic_text, R.string.eq_sound_effect_mode_user_text};
    private int[] emptyIds = {};

    /**
     * Band whose name is highlighted, or -1 for none. setCurrentOperatingFrequency and
     * refreshSeekBars keep it in step with settings().bandIndex.
     */
    private int currentFrequencyIndex = -1;
    /**
     * Last progress from any seek bar that uses the activity as listener. One value is shared by
     * all of them and filters repeats in onProgressChanged.
     */
    int lastProgress = 0;

    /**
     * Drags the balance thumb inside coordinateArea and streams the resulting device coordinate
     * while it moves.
     */
    View.OnTouchListener thumbTouchListener = new View.OnTouchListener() {
        float downX = 0;
        float downY = 0;
        float lastX = 0;
        float lastY = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Event coordinates are relative to the thumb, so the down point is the grab
                    // offset inside it.
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Because the thumb moves with the finger, the offset from the grab point is
                    // how far to shift the thumb's left and top edges.
                    float offsetX = event.getX() - downX;
                    float offsetY = event.getY() - downY;
                    // On advanced devices in two-row channel layout the thumb only moves sideways
                    // and stays at the vertical middle of the area.
                    if (DeviceManager.isAdvanced()) {
                        if (DeviceManager.settings().pad().isSingleRow()) {
                            moveThumbTo(v.getLeft() + offsetX, v.getTop() + offsetY);
                        } else {
                            moveThumbTo(v.getLeft() + offsetX, areaHeight / 2 - thumbImage.getHeight() / 2);
                        }
                    } else {
                        moveThumbTo(v.getLeft() + offsetX, v.getTop() + offsetY);
                    }

                    // Converts the thumb centre in pixels into device coordinates through
                    // thumbToCoord.
                    PointF coordinate = thumbToCoord(v.getLeft() + v.getWidth() / 2, v.getTop() + v.getHeight() / 2);
                    // Reacts only when the coordinate, rounded half-up, changes; x moving from 2.4
                    // to 2.6 turns 2 into 3 and triggers. This sends about once per unit instead
                    // of once per pixel. The stored value is the int cast of the raw coordinate.
                    if (lastX != (new BigDecimal(coordinate.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue()) || lastY != (new BigDecimal(coordinate.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue())) {
                        lastX = new BigDecimal(coordinate.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        lastY = new BigDecimal(coordinate.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        DeviceManager.settings().pad().setThumbPos((int) coordinate.x, (int) coordinate.y);
                        // Updates the position buttons, sends at once (sendCoordinate(true) uses
                        // sendNow), then redraws the balance controller from the new position.
                        syncPosition();
                        sendCoordinate(true);
                        balanceController.refresh();
                    }

                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    // On release the float coordinate of the final thumb centre is stored, unlike
                    // the int values stored while moving, and queued frames follow.
                    dropThumbAt(thumbImage.getLeft() + thumbImage.getWidth() / 2, thumbImage.getTop() + thumbImage.getHeight() / 2);
                    syncPosition();
                    sendCoordinate(false);
                    return true;
                }
            }
            // Other actions are not consumed.
            return false;
        }
    };

    /**
     * Re-selects the stored pad position; for positions 0 to 4 this also re-places the thumb.
     */
    private void syncPosition() {
        selectPosition(DeviceManager.settings().pad().position());
    }

    /**
     * Looks up the slope at index value in slopeValues(). Zero shows slopeLabels[0]; any other
     * value is shown negated, so 12 becomes "-12". It is reached only on Fy devices, the only ones
     * where updateHlpLabels passes its null check and slopeLabels is filled.
     */
    private String slopeText(int value) {
        Logger.debug(" getSlopStr:" + value);
        int slope = DeviceManager.settings().hlpSettings().slopeValues()[value];
        if (slope == 0) {
            return slopeLabels[0];
        }
        return -slope + "";
    }

    /**
     * With fromUser false, recomputes gainA of channels 2..5 from the thumb: each gets 100 minus
     * sqrt(2) times the distance to its corner of the ±25 square. A thumb at (0, 0) is about 35.36
     * from every corner, giving 50 each. A thumb on corner (-25, -25) gives channel 2 100 and
     * channel 5 0. With fromUser true only the four control groups are redrawn.
     */
    private void applyCornerBalance(boolean fromUser) {
        if (!fromUser) {
            PadModel.Channel[] channels = DeviceManager.settings().pad().channels();

            channels[2].setGainA((int) (100.0 - Math.sqrt(2.0) * distanceToSpeaker(-25.0, -25.0)));
            channels[3].setGainA((int) (100.0 - Math.sqrt(2.0) * distanceToSpeaker(25.0, -25.0)));
            channels[4].setGainA((int) (100.0 - Math.sqrt(2.0) * distanceToSpeaker(-25.0, 25.0)));
            channels[5].setGainA((int) (100.0 - Math.sqrt(2.0) * distanceToSpeaker(25.0, 25.0)));
        }

        // Shows the stored gains whether or not they were just recomputed.
        updateTopLeftControls();
        updateTopRightControls();
        updateBottomLeftControls();
        updateBottomRightControls();
    }

    /**
     * On advanced devices shows the channel-mode name and titles, then shows either the five
     * position buttons (mode 0) or the left/all/right trio (other modes). On other devices the
     * trio is hidden when it was bound. Every path ends in updateCoordinateArea, so the thumb is
     * re-placed for the new mode.
     */
    private void updateChannelMode() {
        if (DeviceManager.isAdvanced()) {
            Logger.debug("channel mode:" + DeviceManager.settings().pad().channelMode());
            // channelMode indexes the three-entry channelModeNames, so it must be 0, 1 or 2.
            twoWaySwitchButton.setText(channelModeNames[DeviceManager.settings().pad().channelMode()]);
            updateHlpTitle();

            if (DeviceManager.settings().pad().channelMode() == 0) {
                positionRightButton.setVisibility(View.GONE);
                positionLeftButton.setVisibility(View.GONE);
                positionAll3WayButton.setVisibility(View.GONE);
                for (int i = 0; i < positionButtons.length; i++) {
                    positionButtons[i].setVisibility(View.VISIBLE);
                }
                updateCoordinateArea();
                return;
            }
            for (int i = 0; i < positionButtons.length; i++) {
                positionButtons[i].setVisibility(View.INVISIBLE);
            }
            positionRightButton.setVisibility(View.VISIBLE);
            positionLeftButton.setVisibility(View.VISIBLE);
            positionAll3WayButton.setVisibility(View.VISIBLE);
        } else {
            // initViews binds the trio only for Fy pad devices, so this null check covers the
            // other devices.
            if (positionRightButton != null) {
                positionRightButton.setVisibility(View.GONE);
                positionLeftButton.setVisibility(View.GONE);
                positionAll3WayButton.setVisibility(View.GONE);
            }
        }
        updateCoordinateArea();
    }

    /**
     * With fromUser false, recomputes gainA of channels 0..3 from the thumb: 28 minus sqrt(2)
     * times the distance to the corners of the ±7 square, scaled by about 6/7. At (0, 0) every
     * distance is about 9.9, giving (28 - 14) × 0.857, about 12. On a corner the nearest channel
     * gets 24 and the opposite one 0, the same 0..24 range initViews gives the pad gain bars.
     */
    private void applyFrontBackBalance(boolean fromUser) {
        if (!fromUser) {
            PadModel.Channel[] channels = DeviceManager.settings().pad().channels();
            double factor = 0.85714287F;

            channels[0].setGainA((int) ((28.0 - Math.sqrt(2.0) * distanceToSpeaker(-7.0, -7.0)) * factor));
            channels[1].setGainA((int) ((28.0 - Math.sqrt(2.0) * distanceToSpeaker(7.0, -7.0)) * factor));
            channels[2].setGainA((int) ((28.0 - Math.sqrt(2.0) * distanceToSpeaker(-7.0, 7.0)) * factor));
            channels[3].setGainA((int) ((28.0 - Math.sqrt(2.0) * distanceToSpeaker(7.0, 7.0)) * factor));
            Logger.info("blance:" + channels[2] + "_" + channels[3] + ":" + channels[0] + "_" + channels[1]);
        }

        updateTopLeftControls();
        updateTopRightControls();
        updateBottomLeftControls();
        updateBottomRightControls();
    }

    /**
     * Updates the mode views and sends the mode frame only for user actions on advanced devices.
     * Refreshes triggered by device feedback, such as refreshHlpAndSend(false) in onDataReceived,
     * therefore do not echo it back.
     */
    private void refreshChannelAndSend(boolean fromUser) {
        updateChannelMode();
        if (DeviceManager.isAdvanced() && fromUser) {
            CommandSender.send(DeviceManager.settings().pad().channelModeFrame());
        }
    }

    /**
     * Picks the balance model per device: none on 7900, four corners on preset-band devices,
     * front/back on non-Fy pads; other devices get nothing.
     */
    private void applyBalanceByMode(boolean fromUser) {
        if (!DeviceManager.is7900()) {
            if (DeviceManager.usesPresetBands()) {
                applyCornerBalance(fromUser);
            } else if (DeviceManager.isPad() && !DeviceManager.isFyType()) {
                applyFrontBackBalance(fromUser);
            }
        }
    }

    /**
     * Binds eqModeButtons from eqButtonIds, so reloadLayout must copy the right id table first;
     * the button index equals the mode index.
     */
    private void bindEqButtons() {
        for (int i = 0; i < eqButtonIds.length; i++) {
            eqModeButtons[i] = findViewById(eqButtonIds[i]);
            eqModeButtons[i].setOnClickListener(this);
        }
    }

    /**
     * Redraws the HLP graph and buttons, then the channel mode, sending it only when fromUser is
     * true.
     */
    private void refreshHlpAndSend(boolean fromUser) {
        hlpView.refreshView();
        refreshHlpState();
        refreshChannelAndSend(fromUser);
    }

    /**
     * Binds the channel-mode and bass booster views and builds the picker listener shared by
     * hlpPicker, hlpPopup and, where present, hlpEditor. It must run after initHlpViews, because
     * the advanced branch uses hlpSlopeButtons and the head, middle and tail buttons bound there.
     */
    private void initTwoWayViews() {
        channelModeNames[0] = getString(R.string.eq_42way);
        channelModeNames[1] = getString(R.string.eq_2way);
        channelModeNames[2] = getString(R.string.eq_3way);

        twoWayTitleLayout = findViewById(R.id.lay_2way_title);
        twoWayTitleText = findViewById(R.id.tv_2way_title);
        twoWaySwitchButton = findViewById(R.id.img_2way_sw);

        bassBoosterButton = findViewById(R.id.eq_buttom_bass_booster);

        // Created here, after initSeekBarLayout has attached name-click listeners that use
        // hlpPicker. Those listeners read the field only when tapped, so creating it now is early
        // enough.
        hlpPicker = new HlpPicker(this);
        hlpPopup = new HlpPopup(this);

        if (DeviceManager.hasNoElectronic()) {
            findViewById(R.id.lay_electr).setVisibility(View.GONE);
            findViewById(R.id.lay_metal).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lay_electr).setVisibility(View.VISIBLE);
            findViewById(R.id.lay_metal).setVisibility(View.VISIBLE);
        }

        // Types 2 and 3 carry high- and low-pass frequency indices. Type 1 comes from a band name
        // tap and is stored with setLevelA; type 0 comes from a Q tap and is stored with
        // setLevelB. For types 0 and 1, index is the band.
        pickListener = new HlpPicker.PickListener() {
            @Override
            public void onPick(int type, int index, int value) {
                Logger.info(type + "_" + index + "_" + value);
                if (type != 1 && type != 0) {
                    HlpSettings hlpSettings;
                    if (type == 2) {
                        hlpSettings = DeviceManager.settings().hlpSettings();
                        // The index is stored, the graph redrawn and the settings saved before the
                        // label is written, so a missing label on non-Fy devices only skips the
                        // text.
                        hlpSettings.setHpFreqIdx(value);
                        Logger.info("" + hlpSettings);
                        hlpView.invalidateHlp();
                        flushSettings();
                        if (hpFreqValue == null) {
                            return;
                        }
                        hpFreqValue.setText(hlpSettings.hpFreqText());
                    } else if (type == 3) {
                        hlpSettings = DeviceManager.settings().hlpSettings();
                        hlpSettings.setLpFreqIdx(value);
                        Logger.info("" + hlpSettings);
                        hlpView.invalidateHlp();
                        flushSettings();
                        if (lpFreqValue == null) {
                            return;
                        }
                        lpFreqValue.setText(hlpSettings.lpFreqText());
                    }
                } else {
                    // Editing a band re-applies the current mode without sending, which refreshes
                    // the selected-mode display.
                    if (DeviceManager.settings().isEqOn()) {
                        setEqMode(DeviceManager.settings().currentMode(), false);
                    }
                    // Moves the band highlight when the picked band differs, so sendGainOfBand
                    // below, which reads bandIndex, targets this band.
                    if (DeviceManager.settings().bandIndex != index) {
                        DeviceManager.settings().bandIndex = index;
                        setCurrentOperatingFrequency();
                    }
                    if (type == 1) {
                        deviceManager.bandSet().items()[index].setLevelA(value);
                    } else {
                        deviceManager.bandSet().items()[index].setLevelB(value);
                    }
                    refreshSeekBars();
                    sendGainOfBand(false);
                    sendGainOfBand(false);
                }
            }
        };

        hlpPicker.setListener(pickListener);
        hlpPopup.setListener(pickListener);

        // Only Fy3 and special DSP devices get the coordinate editor; onClick uses hlpPopup for
        // the rest.
        if (hasHlpPanel()) {
            hlpEditor = new CoordinateEditor(this, this);
            hlpEditor.setListener(pickListener);
        }

        if (DeviceManager.isAdvanced()) {
            DeviceManager.settings().bassBooster().attach(this);
            if (DeviceManager.isFy3()) {
                twoWayTitleLayout.setVisibility(View.GONE);
            } else {
                twoWayTitleLayout.setVisibility(View.VISIBLE);
            }
            twoWaySwitchButton.setOnClickListener(this);

            // Only the frequency arrows (entries 0, 1, 4 and 5) repeat while held; the slope
            // arrows step once per click.
            hlpSlopeButtons[0].setOnTouchListener(repeatTouchListener);
            hlpSlopeButtons[1].setOnTouchListener(repeatTouchListener);
            hlpSlopeButtons[4].setOnTouchListener(repeatTouchListener);
            hlpSlopeButtons[5].setOnTouchListener(repeatTouchListener);
            bassBoosterButton.setOnClickListener(this);
            findViewById(R.id.ap2768_name_q_title).setVisibility(View.VISIBLE);

            hlpHeadButton.setTextColor(getColor(R.color.coloryellow));
            hlpMiddleButton.setTextColor(getColor(R.color.colorgreen));
            hlpTailButton.setTextColor(getColor(R.color.colorpurple));
            bassBoosterButton.setVisibility(View.VISIBLE);

            // User slots are labelled 1 to 3 on button 8: eqModeIndex 0..2 shows "1".."3", and any
            // other value shows no number.
            eqModeButtons[8].setText(DeviceManager.settings().eqModeIndex() < 3 ? "" + (DeviceManager.settings().eqModeIndex() + 1) : "");
            Logger.debug("init currentMode:" + eqModeButtons[8].getText() + " " + DeviceManager.settings().eqModeIndex());
        } else {
            if (DeviceManager.isFyType()) {
                findViewById(R.id.ap2768_name_q_title).setVisibility(View.VISIBLE);
            }
            twoWayTitleLayout.setVisibility(View.GONE);
            bassBoosterButton.setVisibility(View.GONE);
        }

        // Runs last, so the mode name and position buttons reflect the loaded settings; it also
        // sizes the coordinate area.
        updateChannelMode();
    }

    /**
     * Titles the three speaker buttons for the current channel mode on advanced non-Fy3 devices.
     * Buttons 0, 1 and 2 get columns 0, 2 and 1. Since initHlpViews puts head, tail and middle in
     * those slots on advanced Fy devices, head, middle and tail read columns 0, 1 and 2.
     */
    private void updateHlpTitle() {
        if (DeviceManager.isAdvanced() && !DeviceManager.isFy3()) {
            Logger.debug("===update title");
            int channelMode = DeviceManager.settings().pad().channelMode();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                hlpSpeakButtons[0].setText(channelTitlesLandscape[channelMode][0]);
                hlpSpeakButtons[1].setText(channelTitlesLandscape[channelMode][2]);
                hlpSpeakButtons[2].setText(channelTitlesLandscape[channelMode][1]);
            } else {
                hlpSpeakButtons[0].setText(channelTitlesPortrait[channelMode][0]);
                hlpSpeakButtons[1].setText(channelTitlesPortrait[channelMode][2]);
                hlpSpeakButtons[2].setText(channelTitlesPortrait[channelMode][1]);
            }
        }
    }

    /**
     * Marks mode value in the UI and, for user actions, also sends it. The frame is the shared
     * CommandSender.modeFrame array written in place, with byte 3 set to the mode.
     */
    private void setEqMode(int value, boolean fromUser) {
        selectEqItem(value);
        updateGainVisibility();
        if (fromUser) {
            byte[] frame = CommandSender.modeFrame;
            frame[3] = (byte) value;
            // Devices without the electronic and metal modes hide those rows in initTwoWayViews,
            // and they send mode 8 as 6.
            if (DeviceManager.hasNoElectronic() && value == 8) {
                frame[3] = 6;
            }
            CommandSender.send(frame);
        }
        // Scale labels and seek bars are refreshed after every mode change, whether or not it was
        // sent.
        refreshDspLabels();
    }

    /**
     * Applies to Fy devices only. Advanced ones show the HP rows when hpEnabled and the LP rows
     * when lpEnabled. The others handle speak types 4 and 5 (the lsub and middle buttons in
     * applyEqButtonClick): they force the HLP switch off, hide the HP rows and disable the switch.
     */
    private void updateSpeakTypeViews() {
        if (DeviceManager.settings().hlpSettings() == null) {
            return;
        }
        int speakType = DeviceManager.settings().hlpSettings().speakType();
        if (DeviceManager.isFyType()) {
            if (DeviceManager.isAdvanced()) {
                if (DeviceManager.settings().hlpSettings().hpEnabled()) {
                    hlpSlopeLayouts[0].setVisibility(View.VISIBLE);
                    hlpSlopeLayouts[1].setVisibility(View.VISIBLE);
                } else {
                    hlpSlopeLayouts[0].setVisibility(View.GONE);
                    hlpSlopeLayouts[1].setVisibility(View.GONE);
                }
                if (DeviceManager.settings().hlpSettings().lpEnabled()) {
                    hlpSlopeLayouts[2].setVisibility(View.VISIBLE);
                    hlpSlopeLayouts[3].setVisibility(View.VISIBLE);
                } else {
                    hlpSlopeLayouts[2].setVisibility(View.GONE);
                    hlpSlopeLayouts[3].setVisibility(View.GONE);
                }
                return;
            }
            if (speakType != 4 && speakType != 5) {
                hlpSwitchImage.setEnabled(true);
                updateHlpSwitch();
                hlpSlopeLayouts[0].setVisibility(View.VISIBLE);
                hlpSlopeLayouts[1].setVisibility(View.VISIBLE);
            } else {
                setHlpSwitchOn(false);
                updateHlpSwitch();
                hlpSlopeLayouts[0].setVisibility(View.GONE);
                hlpSlopeLayouts[1].setVisibility(View.GONE);
                hlpSwitchImage.setEnabled(false);
            }
        }
    }

    /**
     * Refreshes the speaker buttons, the filter selection and the highlighted frequency button
     * from the HLP settings; a null hlpSettings() skips all of it.
     */
    private void refreshHlpState() {
        if (DeviceManager.settings().hlpSettings() == null) {
            return;
        }
        refreshSpeakTypeButtons();
        refreshHlpFilterSelection();
        // Highlights the frequency button whose default equals lpSlopeVal(); when none matches, no
        // button is selected.
        selectFrequencyButton(DeviceManager.settings().hlpSettings().lpSlopeVal());
    }

    /**
     * Mirrors hlpSwitchOn in the image and title, then refreshes the labels and filter buttons;
     * callers change hlpSwitchOn through setHlpSwitchOn first.
     */
    private void updateHlpSwitch() {
        hlpSwitchImage.setImageResource(hlpSwitchOn ? R.mipmap.switch_on : R.mipmap.switch_off);
        if (hlpSwitchOn) {
            hlpfTitleText.setText(R.string.eq_sound_effect_eq_qualcomm_text);
        } else {
            hlpfTitleText.setText(R.string.eq_sound_effect_eq_lowpass_text);
        }
        updateHlpLabels();
        refreshHlpFilterSelection();
    }

    /**
     * Copies gainA of channels 0..3 into bytes 3..6 of the shared CommandSender.frontFrame and
     * sends it, immediately for user changes. Gains from applyFrontBackBalance lie in 0..24, so
     * the byte cast keeps them unchanged.
     */
    private void sendFrontBandGains(boolean fromUser) {
        PadModel.Channel[] channels = DeviceManager.settings().pad().channels();
        byte[] cmd = CommandSender.frontFrame;
        cmd[3] = (byte) channels[0].gainA();
        cmd[4] = (byte) channels[1].gainA();
        cmd[5] = (byte) channels[2].gainA();
        cmd[6] = (byte) channels[3].gainA();
        Logger.info("" + cmd[3] + "_" + cmd[4]);
        if (fromUser) {
            CommandSender.sendNow(cmd);
        } else {
            CommandSender.send(cmd);
        }
    }

    /**
     * Binds the high/low-pass panel. Fy devices get the bottom panel with arrow buttons and value
     * labels; others get the scrolling frequency buttons, the 24 dB row and the switch image. The
     * speaker-button order is set per device so that hlpSpeakButtons[type] matches the types
     * applyEqButtonClick assigns. It ends by refreshing state and binding the EQ mode buttons.
     */
    private void initHlpViews() {
        hlpView = findViewById(R.id.hlpview);
        hlpPassButton = findViewById(R.id.ap3768_dsp_pass);
        hlpPass6Button = findViewById(R.id.ap3768_dsp_pass_hpf6);
        hlpPass12Button = findViewById(R.id.ap3768_dsp_pass_hpf12);
        hlpPass24Button = findViewById(R.id.ap3768_dsp_pass_hpf24);
        hlpPassButton.setOnClickListener(this);
        hlpPass6Button.setOnClickListener(this);
        hlpPass12Button.setOnClickListener(this);
        hlpPass24Button.setOnClickListener(this);
        hlpHeadButton = findViewById(R.id.bt_hlp_head);
        hlpMiddleButton = findViewById(R.id.bt_hlp_middle);
        hlpTailButton = findViewById(R.id.bt_hlp_tail);
        hlpSpeakLayout = findViewById(R.id.lay_hlpf_sp);
        hlpTitleLayout = findViewById(R.id.lay_hlpf_title);
        layout24Db = findViewById(R.id.lay_24db);
        if (DeviceManager.isFyType()) {
            hlpFreqDefaults = hlpFreqDefaultsFy;
        } else {
            hlpFreqDefaults = hlpFreqDefaultsBase;
        }
        // Labels each of the 21 buttons. Values of 1000 and above are shown in kHz with ".0"
        // removed: 1500 gives "1.5", 2000 gives "2.0" and then "2", and 10000 gives "10". Smaller
        // values stay in Hz.
        for (int i = 0; i < hlpFreqIds.length; i++) {
            hlpFreqButtons[i] = findViewById(hlpFreqIds[i]);
            if (hlpFreqDefaults[i] >= 1000) {
                String khz = (hlpFreqDefaults[i] / 1000.0F + "").replace(".0", "");
                hlpFreqButtons[i].setText(khz);
                Logger.info(hlpFreqDefaults[i] + "==set defaulthKHZ:" + khz);
            } else {
                hlpFreqButtons[i].setText(hlpFreqDefaults[i] + "");
            }
            hlpFreqButtons[i].setOnClickListener(this);
        }
        hlpFlButton = findViewById(R.id.bt_hlp_fl);
        hlpFrButton = findViewById(R.id.bt_hlp_fr);
        hlpLsubButton = findViewById(R.id.bt_hlp_lsub);
        hlpScrollView = findViewById(R.id.hscrollview);
        hlpRightLayout = findViewById(R.id.lay_right_hlp);
        hlpBottomLayout = findViewById(R.id.lay_hlp_bottom);
        hlpfTitleText = findViewById(R.id.tv_hlpf_title);
        hlpSwitchImage = findViewById(R.id.img_hlpf_sw);
        if (DeviceManager.isFyType()) {
            linkButton = findViewById(R.id.bt_link);
            linkButton.setOnClickListener(this);
            linkDialog = new LinkDialog(this, this);
            userModeDialog = new UserModeDialog(this, this);
            hlpTypeController = new HlpTypeController(this, this);
            hlpScrollView.setVisibility(View.GONE);
            hlpRightLayout.setVisibility(View.GONE);
            hlpBottomLayout.setVisibility(View.VISIBLE);
            slopeLabels[0] = getString(R.string.hpf_through);
            slopeLabels[1] = "";
            slopeLabels[2] = "";
            for (int i = 0; i < hlpSlopeIds.length; i++) {
                hlpSlopeButtons[i] = findViewById(hlpSlopeIds[i]);
                hlpSlopeButtons[i].setOnClickListener(this);
            }
            for (int i = 0; i < hlpLayoutIds.length; i++) {
                hlpSlopeLayouts[i] = findViewById(hlpLayoutIds[i]);
            }
            // These four labels are bound only on Fy devices, which is why updateHlpLabels and the
            // pick listener check hpFreqValue or lpFreqValue for null.
            hpFreqValue = findViewById(R.id.tv_hlp_hp);
            hpSlopeValue = findViewById(R.id.tv_hlp_s_hp);
            lpFreqValue = findViewById(R.id.tv_hlp_lp);
            lpSlopeValue = findViewById(R.id.tv_hlp_s_lp);
            if (DeviceManager.isAdvanced()) {
                hlpSpeakLayout.setVisibility(View.GONE);
                linkButton.setVisibility(View.GONE);
                // On advanced devices tapping a value opens the editor or popup in onClick; on the
                // others the labels take no clicks.
                lpFreqValue.setOnClickListener(this);
                hpFreqValue.setOnClickListener(this);
            } else {
                linkButton.setVisibility(View.GONE);
                hlpSpeakLayout.setVisibility(View.VISIBLE);
                hlpHeadButton.setText(R.string.position_bl);
                hlpMiddleButton.setText(R.string.speak_hlp_subr);
                hlpTailButton.setText(R.string.position_br);
            }
            hlpFlButton.setOnClickListener(this);
            hlpFrButton.setOnClickListener(this);
            hlpLsubButton.setOnClickListener(this);
            hlpTitleLayout.setVisibility(View.GONE);
            layout24Db.setVisibility(View.GONE);
            hlpPass6Button.setText("-12dB");
            hlpPass12Button.setText("-24dB");
            updateHlpSwitch();
            // Advanced devices put head, tail and middle in slots 0..2 so updateHlpTitle can title
            // them, with FL, FR and LSUB in 3..5. Non-advanced devices follow applyEqButtonClick:
            // FL type 0, FR 1, head 2, tail 3, LSUB 4, middle 5.
            if (DeviceManager.isAdvanced()) {
                hlpSpeakButtons[0] = hlpHeadButton;
                hlpSpeakButtons[1] = hlpTailButton;
                hlpSpeakButtons[2] = hlpMiddleButton;
                hlpSpeakButtons[3] = hlpFlButton;
                hlpSpeakButtons[4] = hlpFrButton;
                hlpSpeakButtons[5] = hlpLsubButton;
                updateHlpTitle();
            } else {
                hlpSpeakButtons[2] = hlpHeadButton;
                hlpSpeakButtons[5] = hlpMiddleButton;
                hlpSpeakButtons[3] = hlpTailButton;
                hlpSpeakButtons[0] = hlpFlButton;
                hlpSpeakButtons[1] = hlpFrButton;
                hlpSpeakButtons[4] = hlpLsubButton;
            }
        } else {
            hlpSwitchImage.setOnClickListener(this);
            hlpScrollView.setVisibility(View.VISIBLE);
            hlpRightLayout.setVisibility(View.VISIBLE);
            hlpBottomLayout.setVisibility(View.GONE);
            hlpSpeakLayout.setVisibility(View.GONE);
            hlpTitleLayout.setVisibility(View.GONE);
            layout24Db.setVisibility(View.VISIBLE);
            // The non-Fy order matches the else branch of applyEqButtonClick: head 0, tail 1,
            // middle 2.
            hlpSpeakButtons[0] = hlpHeadButton;
            hlpSpeakButtons[2] = hlpMiddleButton;
            hlpSpeakButtons[1] = hlpTailButton;
            hlpSpeakButtons[3] = hlpFlButton;
            hlpSpeakButtons[4] = hlpLsubButton;
            hlpSpeakButtons[5] = hlpFrButton;
        }
        hlpHeadButton.setOnClickListener(this);
        hlpMiddleButton.setOnClickListener(this);
        hlpTailButton.setOnClickListener(this);
        // The state refresh runs after all six speaker buttons exist, because
        // refreshSpeakTypeButtons touches every one of them.
        refreshHlpState();
        // EQ mode buttons are bound here, as part of HLP setup, on every layout.
        bindEqButtons();
        updateSpeakTypeViews();
    }

    /**
     * Devices that edit HP/LP values in CoordinateEditor rather than in hlpPopup.
     */
    private boolean hasHlpPanel() {
        return DeviceManager.isFy3() || DeviceManager.isSpecialDsp();
    }

    /**
     * Applies repeat steps of the arrow buttonId to the HLP settings and returns whether buttonId
     * was such an arrow. When a step applied, it redraws the graph and labels. It saves only when
     * repeatDelay is 500: a single click or a click after release, not a held repeat.
     */
    private boolean applyHlpClicks(int buttonId, int repeat) {
        boolean handled = false;
        for (int i = 0; i < repeat; i++) {
            switch (buttonId) {
                case R.id.bt_hlp_hp_left:
                    DeviceManager.settings().stepHpFreq(false);
                    handled = true;
                    break;
                case R.id.bt_hlp_hp_right:
                    DeviceManager.settings().stepHpFreq(true);
                    handled = true;
                    break;
                case R.id.bt_hlp_hp_s_left:
                    DeviceManager.settings().stepHpSlope(false);
                    handled = true;
                    break;
                case R.id.bt_hlp_hp_s_right:
                    DeviceManager.settings().stepHpSlope(true);
                    handled = true;
                    break;
                case R.id.bt_hlp_lp_left:
                    DeviceManager.settings().stepLpFreq(false);
                    handled = true;
                    break;
                case R.id.bt_hlp_lp_right:
                    DeviceManager.settings().stepLpFreq(true);
                    handled = true;
                    break;
                case R.id.bt_hlp_lp_s_left:
                    DeviceManager.settings().stepLpSlope(false);
                    handled = true;
                    break;
                case R.id.bt_hlp_lp_s_right:
                    DeviceManager.settings().stepLpSlope(true);
                    handled = true;
                    break;
            }
        }
        if (handled) {
            hlpView.invalidateHlp();
            updateHlpLabels();
            if (repeatDelay == 500) {
                flushSettings();
            }
        }
        return handled;
    }

    /**
     * Handles position buttons and returns true when buttonId was one. In two-row mode the left,
     * all and right buttons map to positions 1, 0 and 2 and send positionFrame. Any of the five
     * positionIds stores its index and updates the buttons. It then sends positionFrame on
     * advanced devices, otherwise channelCmd with the index in byte 3. onClick calls this first on
     * non-7900 devices, so its own position cases run only on 7900.
     */
    private boolean applyPositionClick(int buttonId) {
        if (!DeviceManager.settings().pad().isSingleRow()) {
            if (buttonId == R.id.position_left) {
                setPositionAndSend(1);
                return true;
            }
            if (buttonId == R.id.position_all_3way) {
                setPositionAndSend(0);
                return true;
            }
            if (buttonId == R.id.position_right) {
                setPositionAndSend(2);
                return true;
            }
        }
        for (int i = 0; i < positionIds.length; i++) {
            if (buttonId == positionIds[i]) {
                DeviceManager.settings().pad().setPosition(i, true);
                selectPosition(i);

                if (DeviceManager.isAdvanced()) {
                    CommandSender.send(DeviceManager.settings().pad().positionFrame());
                } else {
                    channelCmd[3] = (byte) i;
                    CommandSender.send(channelCmd);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the buttons of the EQ/HLP panel and returns true when one matched. Frequency buttons
     * set the HLP frequency to their default, speaker buttons set the speak type, the link button
     * opens its dialog, and EQ mode buttons select their mode. On advanced devices button 8 opens
     * the user-mode dialog instead of selecting mode 8.
     */
    private boolean applyEqButtonClick(int buttonId) {
        for (int i = 0; i < hlpFreqIds.length; i++) {
            if (buttonId == hlpFreqIds[i]) {
                // Sets the frequency through the view, saves, then highlights only this button.
                hlpView.setHlpHz(hlpFreqDefaults[i]);
                flushSettings();
                highlightHlpFreq(i);
                return true;
            }
        }
        // Non-advanced Fy devices use six speaker buttons; every other device uses head, middle
        // and tail as types 0, 2 and 1.
        if (DeviceManager.isFyType() && !DeviceManager.isAdvanced()) {
            switch (buttonId) {
                case R.id.bt_hlp_fl:
                    setSpeakType(0);
                    return true;
                case R.id.bt_hlp_fr:
                    setSpeakType(1);
                    return true;
                case R.id.bt_hlp_head:
                    setSpeakType(2);
                    return true;
                case R.id.bt_hlp_lsub:
                    setSpeakType(4);
                    return true;
                case R.id.bt_hlp_middle:
                    setSpeakType(5);
                    return true;
                case R.id.bt_hlp_tail:
                    setSpeakType(3);
                    return true;
                case R.id.bt_link:
                    linkDialog.show();
                    return true;
                default:
                    break;
            }
        } else {
            switch (buttonId) {
                case R.id.bt_hlp_head:
                    setSpeakType(0);
                    return true;
                case R.id.bt_hlp_middle:
                    setSpeakType(2);
                    return true;
                case R.id.bt_hlp_tail:
                    setSpeakType(1);
                    return true;
                default:
                    break;
            }
        }
        for (int i = 0; i < eqButtonIds.length; i++) {
            if (buttonId == eqButtonIds[i]) {
                if (DeviceManager.isAdvanced() && buttonId == R.id.ap3768_dsp_eq_8) {
                    userModeDialog.show();
                    return true;
                }
                selectEqMode(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Selects button i and clears the other twenty.
     */
    private void highlightHlpFreq(int i) {
        for (int j = 0; j < hlpFreqIds.length; j++) {
            hlpFreqButtons[j].setSelected(j == i);
        }
    }

    /**
     * Refreshes the bands in the settings and then saves them; HLP changes call it except during
     * held repeats.
     */
    private void flushSettings() {
        Logger.info("");
        DeviceManager.settings().refreshBands();
        DeviceManager.settings().saveCurrent();
    }

    /**
     * Selects the button at index select and clears the rest. On advanced devices user slots 8..10
     * all light button 8 and label it with the slot number. For select 9 no loop index matches,
     * then button 8 is selected with text "2".
     */
    private void selectEqButton(int select) {
        for (int i = 0; i < eqButtonIds.length; i++) {
            eqModeButtons[i].setSelected(i == select ? true : false);
        }

        if (DeviceManager.isAdvanced()) {
            Logger.debug(select + "");
            if (select >= 8 && select < 11) {
                eqModeButtons[8].setSelected(true);
                eqModeButtons[8].setText(select - 7 + "");
                Logger.debug("currentMode:" + eqModeButtons[8].getText());
            }
        }
    }

    /**
     * Selects the button whose default equals freq and scrolls the horizontal list to that
     * button's left edge.
     */
    private void selectFrequencyButton(int freq) {
        for (int i = 0; i < hlpFreqIds.length; i++) {
            hlpFreqButtons[i].setSelected(freq == hlpFreqDefaults[i] ? true : false);
            if (freq == hlpFreqDefaults[i]) {
                hlpScrollView.scrollTo(hlpFreqButtons[i].getLeft(), hlpFreqButtons[i].getTop());
            }
        }
    }

    /**
     * Pads read the DSP type from dynamicComp and map it through DspTypeTable. Other devices use
     * the selected band's type; with no band selected (bandIndex -1) the highlight stays as it
     * was.
     */
    private void refreshDspHighlight() {
        if (DeviceManager.isPad()) {
            highlightDspFromTable(DeviceManager.settings().dynamicComp().dspIndex());
        } else if (DeviceManager.settings().bandIndex != -1) {
            highlightDspType(deviceManager.bands()[DeviceManager.settings().bandIndex].dspIndex());
        }
    }

    /**
     * Stores DSP type dsp and sends it. Pads keep it in dynamicComp and send it through
     * sendDspType; other devices set it on the selected band and send through sendGainOfBand.
     */
    private void setDspType(int dsp) {
        if (DeviceManager.isPad()) {
            DeviceManager.settings().dynamicComp().setDspIndex(dsp);
            sendDspType();
        } else {
            deviceManager.band(DeviceManager.settings().bandIndex).setDspIndex(dsp);
            sendGainOfBand(false);
        }
        highlightDspType(dsp);
    }

    /**
     * Clears the band selection before switching mode, then marks and sends the mode.
     */
    private void selectEqMode(int mode) {
        Logger.info("set Eqmode:" + mode);
        DeviceManager.settings().bandIndex = -1;
        DeviceManager.settings().setMode(mode);
        setEqMode(mode, true);
    }

    /**
     * Pads skip the grid; other devices also move the grid selection and redraw it.
     */
    private void selectEqItem(int mode) {
        Logger.debug("setEQSelect:" + mode);
        selectEqButton(mode);
        if (!DeviceManager.isPad()) {
            modeAdapter.select(mode);
            modeAdapter.notifyDataSetChanged();
        }
    }

    private void setHlpSwitchOn(boolean on) {
        hlpSwitchOn = on;
    }

    /**
     * Writes the HP/LP frequency and slope labels from the settings, returning early where the
     * labels were never bound (non-Fy devices).
     */
    private void updateHlpLabels() {
        HlpSettings hlpSettings = DeviceManager.settings().hlpSettings();
        Logger.info(hlpSettings + "");
        if (hpFreqValue == null) {
            return;
        }
        hpFreqValue.setText(hlpSettings.hpFreqText());
        lpFreqValue.setText(hlpSettings.lpFreqText());
        hpSlopeValue.setText(slopeText(hlpSettings.hpSlopeIdx()));
        lpSlopeValue.setText(slopeText(hlpSettings.filterIndex()));
    }

    /**
     * Clears all six speaker buttons and selects the one for the current type. Non-Fy devices hide
     * frequency buttons 6..20 for speak type 2 and show them otherwise; Fy devices refresh the
     * value labels. Advanced devices pick the button by speakTypeIndex() instead of speakType, so
     * either value must lie in 0..5.
     */
    private void refreshSpeakTypeButtons() {
        hlpHeadButton.setSelected(false);
        hlpMiddleButton.setSelected(false);
        hlpTailButton.setSelected(false);
        hlpFlButton.setSelected(false);
        hlpFrButton.setSelected(false);
        hlpLsubButton.setSelected(false);

        int speakType = DeviceManager.settings().hlpSettings().speakType();
        if (DeviceManager.isAdvanced()) {
            speakType = DeviceManager.settings().hlpSettings().speakType();
            Logger.debug("7604 speakType:" + speakType);
        }

        Logger.info("init type status:" + speakType + DeviceManager.settings().hlpSettings());
        if (!DeviceManager.isFyType()) {
            if (speakType == 2) {
                for (int i = 6; i < hlpFreqButtons.length; i++) {
                    hlpFreqButtons[i].setVisibility(View.GONE);
                }
            } else {
                for (int i = 6; i < hlpFreqButtons.length; i++) {
                    hlpFreqButtons[i].setVisibility(View.VISIBLE);
                }
            }
        } else {
            updateHlpLabels();
        }
        if (DeviceManager.isAdvanced()) {
            Logger.debug(speakType + "" + DeviceManager.settings().pad().isSingleRow() + ":" + DeviceManager.settings().pad().channelMode() + " getSpeakTypeIndex()" + DeviceManager.settings().speakTypeIndex());
            hlpSpeakButtons[DeviceManager.settings().speakTypeIndex()].setSelected(true);
        } else {
            hlpSpeakButtons[speakType].setSelected(true);
        }
    }

    private void setSpeakType(int type) {
        applySpeakType(type, true);
    }

    /**
     * Sets the speak type through hlpView, saves when flush is true, then refreshes the buttons
     * and rows that depend on the type.
     */
    private void applySpeakType(int speakType, boolean flush) {
        Logger.debug("set speak type:" + speakType);
        hlpView.setSpeakType(speakType);
        if (flush) {
            flushSettings();
        }
        refreshHlpState();
        updateSpeakTypeViews();
    }

    /**
     * Selects one of the four pass buttons for filterIndex 0..3; any other value leaves all four
     * cleared.
     */
    private void refreshHlpFilterSelection() {
        if (DeviceManager.settings().hlpSettings() == null) {
            return;
        }
        int hlpfType = DeviceManager.settings().hlpSettings().filterIndex();
        hlpPassButton.setSelected(false);
        hlpPass6Button.setSelected(false);
        hlpPass12Button.setSelected(false);
        hlpPass24Button.setSelected(false);
        if (hlpfType == 0) {
            hlpPassButton.setSelected(true);
        } else if (hlpfType == 1) {
            hlpPass6Button.setSelected(true);
        } else if (hlpfType == 2) {
            hlpPass12Button.setSelected(true);
        } else if (hlpfType == 3) {
            hlpPass24Button.setSelected(true);
        }
    }

    /**
     * Sets the layout, copies the right EQ button order into eqButtonIds and rebuilds all bindings
     * through initViews. It runs on create and on every configuration change.
     */
    private void reloadLayout() {
        if (DeviceManager.isFy3()) {
            setContentView(R.layout.activity_ap3768_eq_fy3);
        } else {
            setContentView(R.layout.activity_ap3768_eq);
        }

        if (!DeviceManager.is7900()) {
            for (int i = 0; i < eqButtonIdsFull.length; i++) {
                eqButtonIds[i] = eqButtonIdsFull[i];
            }
        } else {
            for (int i = 0; i < eqButtonIdsFull.length; i++) {
                eqButtonIds[i] = eqButtonIdsAlt[i];
            }
            // Button eq_4 is relabelled after setContentView and before initViews on devices with
            // the soft mode.
            if (DeviceManager.hasSoftLabel()) {
                ((TextView) findViewById(R.id.ap3768_dsp_eq_4)).setText(R.string.eq_sound_effect_mode_soft_text);
            }
        }

        initViews();
    }

    /**
     * For positions 0..4 re-places the thumb from the stored coordinate. It then selects the
     * matching five-way button and, in two-row mode, the trio button: 1 left, 0 all, 2 right.
     */
    private void selectPosition(int position) {
        Logger.info("set Position:" + position);
        if (position >= 0 && position < 5) {
            refreshThumbFromParams();
        }

        if (positionButtons[0] != null) {
            for (int i = 0; i < positionButtons.length; i++) {
                positionButtons[i].setSelected(i == position);
            }
        }
        if (!DeviceManager.settings().pad().isSingleRow()) {
            positionLeftButton.setSelected(position == 1);
            positionAll3WayButton.setSelected(position == 0);
            positionRightButton.setSelected(position == 2);
        }
    }

    /**
     * Stores the position, updates the buttons, then sends positionFrame.
     */
    private void setPositionAndSend(int position) {
        DeviceManager.settings().pad().setPosition(position, true);
        selectPosition(position);
        CommandSender.send(DeviceManager.settings().pad().positionFrame());
    }

    /**
     * Called by the repeat handler with the current step count.
     */
    private void repeatSlopeStep(int repeat) {
        applyHlpClicks(repeatButtonId, repeat);
    }

    /**
     * Stores a checkbox state as 1 or 0 in the channel's valueA and queues the channel-4 frame.
     */
    private void setChannelSwitch(int channel, int value) {
        DeviceManager.settings().pad().channels()[channel].setValueA(value);
        sendChannel(4, false);
    }

    /**
     * Puts the thumb at the stored coordinate. In advanced two-row mode y is taken as 0, the
     * vertical centre of the coordinate square, to match the sideways-only drag.
     */
    private void refreshThumbFromParams() {
        Logger.debug(DeviceManager.isAdvanced() + "" + !DeviceManager.settings().pad().isSingleRow());
        if (DeviceManager.isAdvanced() && !DeviceManager.settings().pad().isSingleRow()) {
            moveThumbToCoord(DeviceManager.settings().pad().thumbX(), 0);
        } else {
            moveThumbToCoord(DeviceManager.settings().pad().thumbX(), DeviceManager.settings().pad().thumbY());
        }
    }

    /**
     * Shows each arrow while content remains in that direction (1 forward, -1 back) for the scroll
     * views that are set.
     */
    private void updateScrollArrows() {
        if (landscapeScroll != null) {
            Logger.debug("==eq_sound_effect_scrollciew_land:" + landscapeScroll.canScrollHorizontally(1) + "_" + landscapeScroll.canScrollHorizontally(-1));
            if (landscapeScroll.canScrollHorizontally(1)) {
                nextImage.setVisibility(View.VISIBLE);
            } else {
                nextImage.setVisibility(View.INVISIBLE);
            }
            if (landscapeScroll.canScrollHorizontally(-1)) {
                prevImage.setVisibility(View.VISIBLE);
            } else {
                prevImage.setVisibility(View.INVISIBLE);
            }
        }
        if (portraitScroll != null) {
            Logger.debug("==eq_sound_effect_scrollciew:" + portraitScroll.canScrollVertically(1) + "_" + portraitScroll.canScrollVertically(-1));
            if (portraitScroll.canScrollVertically(1)) {
                nextImage.setVisibility(View.VISIBLE);
            } else {
                nextImage.setVisibility(View.INVISIBLE);
            }
            if (portraitScroll.canScrollVertically(-1)) {
                prevImage.setVisibility(View.VISIBLE);
            } else {
                prevImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * now picks sendNow over send.
     */
    private void sendChannel(int channel, boolean now) {
        if (now) {
            CommandSender.sendNow(DeviceManager.settings().pad().channelFrame(channel));
        } else {
            CommandSender.send(DeviceManager.settings().pad().channelFrame(channel));
        }
    }

    /**
     * Sends the thumb position in the device's form: a coordinate frame on 7900, balance data on
     * pads, rear corner gains elsewhere.
     */
    private void sendCoordinate(boolean now) {
        if (DeviceManager.is7900()) {
            sendCoordFrame(now);
        } else if (DeviceManager.isPad()) {
            sendBalanceData(now);
        } else {
            sendBalanceChannel(now);
        }
    }

    private void toggleHlpSwitch() {
        setHlpSwitchOn(!hlpSwitchOn);
        updateHlpSwitch();
    }

    /**
     * Clears the five preset buttons and selects the one for value: 0 driver, 1 driver2, 2 all, 3
     * back-left, 4 back-right. Any other value leaves all of them cleared.
     */
    private void selectPresetButton(int value) {
        driverPosButton.setSelected(false);
        driver2PosButton.setSelected(false);
        allPosButton.setSelected(false);
        backLeftPosButton.setSelected(false);
        backRightPosButton.setSelected(false);

        Button view = null;
        switch (value) {
            case 0:
                view = driverPosButton;
                break;
            case 1:
                view = driver2PosButton;
                break;
            case 2:
                view = allPosButton;
                break;
            case 3:
                view = backLeftPosButton;
                break;
            case 4:
                view = backRightPosButton;
                break;
            default:
                return;
        }

        view.setSelected(true);
    }

    public void sendDynamicComp(boolean now) {
        if (now) {
            CommandSender.sendNow(DeviceManager.settings().dynamicComp().compressFrame());
        } else {
            CommandSender.send(DeviceManager.settings().dynamicComp().compressFrame());
        }
    }

    /**
     * Clamps the thumb's top-left corner to 0 through areaWidth minus its size on both axes, since
     * the usable area is a square of side areaWidth, and places it with layout(). With areaWidth
     * 400 and a 40 px thumb, left 390 becomes 360. A parent layout pass can move the thumb back;
     * onGlobalLayout re-places it while the balance panel shows.
     */
    void moveThumbTo(float left, float top) {
        Logger.debug(left + " top:" + top + " widht=" + areaWidth + " height=" + areaHeight);
        if (thumbImage != null) {
            if (left < 0) {
                left = 0;
            }
            if (left > areaWidth - thumbImage.getWidth()) {
                left = areaWidth - thumbImage.getWidth();
            }
            if (top < 0) {
                top = 0;
            }
            if (top > areaWidth - thumbImage.getHeight()) {
                top = areaWidth - thumbImage.getHeight();
            }
            thumbImage.layout((int) left, (int) top, (int) left + thumbImage.getWidth(), (int) top + thumbImage.getHeight());
        }
    }

    public int currentButtonId() {
        return currentButtonId;
    }

    /**
     * Converts pixel (x, y) to device coordinates, stores them unrounded and queues the frame for
     * the device type; a null mapping does nothing.
     */
    void dropThumbAt(int x, int y) {
        PointF coordinate = thumbToCoord(x, y);
        if (coordinate != null) {
            DeviceManager.settings().pad().setThumbPos(coordinate.x, coordinate.y);
            if (DeviceManager.is7900()) {
                sendCoordFrame(false);
            } else if (DeviceManager.isPad()) {
                sendBalanceData(false);
            } else {
                sendBalanceChannel(false);
            }
        }
    }

    /**
     * Euclidean distance from the stored thumb to (x, y); a thumb at (3, 4) is 5 from (0, 0).
     */
    public double distanceToSpeaker(double x, double y) {
        double deltaX = DeviceManager.settings().pad().thumbX() - x;
        double deltaY = DeviceManager.settings().pad().thumbY() - y;
        double sqrt = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        Logger.info(DeviceManager.settings().pad().thumbX() + "_" + DeviceManager.settings().pad().thumbY() + ":" + x + "_" + y + "=" + sqrt);
        return sqrt;
    }

    /**
     * Shows the top-left group: channel 2 on pads, otherwise channel 4 with its checkbox. These
     * indexes match the shift of 2 in onSeekProgress and the checkbox map in onCheckedChanged.
     */
    public void updateTopLeftControls() {
        PadModel.Channel channel;
        if (DeviceManager.isPad()) {
            channel = DeviceManager.settings().pad().channels()[2];
        } else {
            channel = DeviceManager.settings().pad().channels()[4];
            eqCheckBox1.setChecked(channel.flag() == 1);
        }
        topLeft1Value.setText(channel.label());
        topLeft1Seek.setProgress(channel.gainA());
        topLeft2Value.setText("" + channel.valueA());
        topLeft2Seek.setProgress(channel.gainB());
    }

    /**
     * Top-right group: channel 3 on pads, otherwise channel 5 with its checkbox.
     */
    public void updateTopRightControls() {
        PadModel.Channel channel;
        if (DeviceManager.isPad()) {
            channel = DeviceManager.settings().pad().channels()[3];
        } else {
            channel = DeviceManager.settings().pad().channels()[5];
            eqCheckBox2.setChecked(channel.flag() == 1);
        }
        topRight1Value.setText(channel.label());
        topRight1Seek.setProgress(channel.gainA());
        topRight2Value.setText("" + channel.valueA());
        topRight2Seek.setProgress(channel.gainB());
    }

    /**
     * Bottom-left group: channel 0 on pads, otherwise channel 2 with its checkbox.
     */
    public void updateBottomLeftControls() {
        PadModel.Channel channel;
        if (DeviceManager.isPad()) {
            channel = DeviceManager.settings().pad().channels()[0];
        } else {
            channel = DeviceManager.settings().pad().channels()[2];
            eqCheckBox3.setChecked(channel.flag() == 1);
        }
        bottomLeft1Value.setText(channel.label());
        bottomLeft1Seek.setProgress(channel.gainA());
        bottomLeft2Value.setText("" + channel.valueA());
        bottomLeft2Seek.setProgress(channel.gainB());
    }

    /**
     * Maps a point from rectangle from to rectangle to after clamping it into from, and returns
     * null when either is missing. Here from is the thumb's pixel square and to is
     * coordinateBounds. With txRect (20, 20, 380, 380) and bounds ±7, pixel (200, 200) gives (0,
     * 0) and pixel (20, 20) gives (-7, 7), the top-left corner.
     */
    PointF mapPointBetween(RectF from, RectF to, float x, float y) {
        if (from == null || to == null) {
            return null;
        }
        PointF result = new PointF(0, 0);

        if (x < from.left) {
            x = from.left;
        }
        if (x > from.right) {
            x = from.right;
        }
        if (y < from.top) {
            y = from.top;
        }
        if (y > from.bottom) {
            y = from.bottom;
        }

        // to.bottom - to.top is negative for coordinateBounds, which flips y so that moving down
        // on screen lowers the device y.
        result.x = to.left + (to.right - to.left) * (x - from.left) / (from.right - from.left);
        result.y = to.top + (to.bottom - to.top) * (y - from.top) / (from.bottom - from.top);
        return result;
    }

    /**
     * Bottom-right group: channel 1 on pads, otherwise channel 3 with its checkbox.
     */
    public void updateBottomRightControls() {
        PadModel.Channel channel;
        if (DeviceManager.isPad()) {
            channel = DeviceManager.settings().pad().channels()[1];
        } else {
            channel = DeviceManager.settings().pad().channels()[3];
            eqCheckBox4.setChecked(channel.flag() == 1);
        }
        bottomRight1Value.setText(channel.label());
        bottomRight1Seek.setProgress(channel.gainA());
        bottomRight2Value.setText("" + channel.valueA());
        bottomRight2Seek.setProgress(channel.gainB());
    }

    /**
     * Maps device coordinates to thumb pixels, the reverse of mapPointBetween, after clamping x
     * into from. With bounds ±7 and txRect (20, 20, 380, 380), (0, 0) maps to (200, 200) and (7,
     * 7) to (380, 20).
     */
    PointF mapPointInverse(RectF from, RectF to, float x, float y) {
        if (from == null || to == null) {
            return null;
        }
        PointF result = new PointF(0, 0);
        if (x < from.left) {
            x = from.left;
        }
        if (x > from.right) {
            x = from.right;
        }
        if (y > from.top) {
            y = from.top - 50;
        }
        if (y < from.bottom) {
            y = from.bottom;
        }

        result.x = to.left + (to.right - to.left) * (x - from.left) / (from.right - from.left);
        result.y = to.top + (to.bottom - to.top) * (y - from.top) / (from.bottom - from.top);
        return result;
    }

    /**
     * Sizes the coordinate area to the smaller side of eqRootLayout for width and its full height,
     * rebuilds the matrices and re-places the thumb. Params are set only when the size changed:
     * setLayoutParams requests a layout, which calls onGlobalLayout and so this method again, and
     * the check ends that loop. Before eqRootLayout is measured both sides are 0.
     */
    public void updateCoordinateArea() {
        Logger.debug("updataCoordinateArea widht:" + areaWidth + "_" + eqRootLayout.getWidth() + "_" + eqRootLayout.getHeight());
        ViewGroup.LayoutParams areaParams = coordinateArea.getLayoutParams();
        areaParams.width = eqRootLayout.getWidth() > eqRootLayout.getHeight() ? eqRootLayout.getHeight() : eqRootLayout.getWidth();
        areaParams.height = eqRootLayout.getHeight();

        if (DeviceManager.isAdvanced() && !DeviceManager.settings().pad().isSingleRow()) {
            Logger.debug(" thumb height:" + areaParams.height);
        }
        if (areaWidth != areaParams.width || areaHeight != areaParams.height) {
            areaWidth = areaParams.width;
            areaHeight = areaParams.height;
            Logger.debug("update  thumb layout:" + areaWidth + "_" + areaHeight);
            coordinateArea.setLayoutParams(areaParams);
        }

        // The thumb centre can move over a square of side areaWidth, inset by half the thumb on
        // each edge; thumbToCoord and coordToThumbPoint build the same rectangle.
        RectF txRect = new RectF(thumbImage.getWidth() / 2, thumbImage.getHeight() / 2, areaWidth - thumbImage.getWidth() / 2, areaWidth - thumbImage.getHeight() / 2);

        toThumbMatrix = new Matrix();
        toThumbMatrix.setRectToRect(coordinateBounds, txRect, Matrix.ScaleToFit.FILL);
        toCoordMatrix = new Matrix();
        toCoordMatrix.setRectToRect(txRect, coordinateBounds, Matrix.ScaleToFit.FILL);
        refreshThumbFromParams();
        syncPosition();
    }

    /**
     * Binds every view of the current layout, loads it from the settings and applies
     * device-specific visibility. Order matters: coordinateBounds and the band rows exist before
     * updateCoordinateArea and refreshDspLabels run, initHlpViews precedes initTwoWayViews, and
     * the saved tab is reopened last.
     */
    public void initViews() {
        deviceManager = DeviceManager.instance();

        // A new controller per layout; its callback re-places the thumb and sends the coordinate
        // whenever the controller changes the pad.
        balanceController = new BalanceController(this, DeviceManager.settings().pad());
        balanceController.setCallback(new BalanceController.Callback() {
            @Override
            public void onChange(boolean fromUser) {
                refreshThumbFromParams();
                sendCoordinate(fromUser);
            }
        });
        // Makes updateCoordinateArea see a size change and set the area for the new layout; the
        // balance tab also checks for 0 to size the area.
        areaWidth = 0;
        findViewById(R.id.block_btn).setOnClickListener(this);
        findViewById(R.id.block_btn2).setOnClickListener(this);
        rootLayout = findViewById(R.id.ap3768_layout);
        // Gives CommandSender the root layout and orientation; onResume does so again.
        CommandSender.bindLayout(rootLayout, getResources().getConfiguration().orientation);
        statusLayout = findViewById(R.id.ap3768_status);
        status1Layout = findViewById(R.id.ap3768_status1);
        status2Layout = findViewById(R.id.ap3768_status2);
        status3Layout = findViewById(R.id.ap3768_status3);
        balancePositionLayout = findViewById(R.id.eq_balance_position);
        statusEqLayout = findViewById(R.id.ap3768_status_eq);
        bdFrame = findViewById(R.id.framelay_bd);
        gainFrame = findViewById(R.id.framelay_gain);
        leftArrowImage = findViewById(R.id.ap3768_left_imageview);
        rightArrowImage = findViewById(R.id.ap3768_right_imageview);
        topArrowImage = findViewById(R.id.ap3768_top_imageview);
        bottomArrowImage = findViewById(R.id.ap3768_bottom_imageview);
        leftArrowImage.setOnClickListener(this);
        rightArrowImage.setOnClickListener(this);
        topArrowImage.setOnClickListener(this);
        bottomArrowImage.setOnClickListener(this);
        balanceModeSpinner = findViewById(R.id.sp_balance_mode);
        driverPosButton = (Button) findViewById(R.id.position_driver);
        allPosButton = (Button) findViewById(R.id.position_all);
        driver2PosButton = (Button) findViewById(R.id.position_driver2);
        backLeftPosButton = (Button) findViewById(R.id.position_backl);
        backRightPosButton = (Button) findViewById(R.id.position_backr);
        driverPosButton.setOnClickListener(this);
        allPosButton.setOnClickListener(this);
        driver2PosButton.setOnClickListener(this);
        backLeftPosButton.setOnClickListener(this);
        backRightPosButton.setOnClickListener(this);
        balanceModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 7900 devices use the ±7 square and hide the status and position panels.
        if (DeviceManager.is7900()) {
            coordinateBounds = new RectF(-7.0f, 7.0f, 7.0f, -7.0f);
            statusLayout.setVisibility(View.GONE);
            status1Layout.setVisibility(View.GONE);
            status2Layout.setVisibility(View.GONE);
            status3Layout.setVisibility(View.GONE);
            balancePositionLayout.setVisibility(View.GONE);

            balanceModeSpinner.setVisibility(View.INVISIBLE);
            if (DeviceManager.showSerial()) {
                findViewById(R.id.ap2768_name_sn).setVisibility(View.VISIBLE);
            }
        } else {
            status1Layout.setVisibility(View.VISIBLE);
            if (DeviceManager.isPad()) {
                balanceModeSpinner.setVisibility(View.INVISIBLE);
                bdFrame.setVisibility(View.GONE);
                gainFrame.setVisibility(View.GONE);
                statusLayout.setVisibility(View.GONE);
                status1Layout.setVisibility(View.GONE);
                // Pads also use ±7, like applyFrontBackBalance, while the branch below uses ±25,
                // like applyCornerBalance.
                coordinateBounds = new RectF(-7.0f, 7.0f, 7.0f, -7.0f);
            } else {
                balanceModeSpinner.setVisibility(View.INVISIBLE);
                bdFrame.setVisibility(View.VISIBLE);
                gainFrame.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.VISIBLE);
                coordinateBounds = new RectF(-25.0f, 25.0f, 25.0f, -25.0f);
            }
            findViewById(R.id.ap2768_name_sn).setVisibility(View.GONE);

            status2Layout.setVisibility(View.VISIBLE);
            status3Layout.setVisibility(View.VISIBLE);

            leftArrowImage.setVisibility(View.GONE);
            rightArrowImage.setVisibility(View.GONE);
            topArrowImage.setVisibility(View.GONE);
            bottomArrowImage.setVisibility(View.GONE);

            // Only Fy pads bind the five position buttons and the left/all/right trio; this is why
            // other methods check positionButtons[0] and positionRightButton for null.
            if (DeviceManager.isPad()) {
                status1Layout.setVisibility(View.GONE);
                statusEqLayout.setVisibility(View.VISIBLE);

                if (DeviceManager.isFyType()) {
                    status2Layout.setVisibility(View.GONE);
                    status3Layout.setVisibility(View.GONE);
                    balancePositionLayout.setVisibility(View.VISIBLE);

                    for (int i = 0; i < positionIds.length; i++) {
                        positionButtons[i] = (Button) findViewById(positionIds[i]);
                        positionButtons[i].setOnClickListener(this);
                    }
                    positionLeftButton = (Button) findViewById(R.id.position_left);
                    positionRightButton = (Button) findViewById(R.id.position_right);
                    positionAll3WayButton = (Button) findViewById(R.id.position_all_3way);
                    positionButtons3Way[0] = positionLeftButton;
                    positionButtons3Way[1] = positionAll3WayButton;
                    positionButtons3Way[2] = positionRightButton;
                    positionLeftButton.setOnClickListener(this);
                    positionRightButton.setOnClickListener(this);
                    positionAll3WayButton.setOnClickListener(this);
                } else {
                    balancePositionLayout.setVisibility(View.GONE);
                }
            }
        }
        eqRootLayout = findViewById(R.id.ap3768);

        thumbImage = findViewById(R.id.ap3768_thumb);
        thumbImage.setOnTouchListener(thumbTouchListener);

        coordinateArea = findViewById(R.id.ap3768_coordinate_area);
        seekBarHolders.clear();
        frequencyDataLayout = findViewById(R.id.frequency_data_layout);
        // Needs deviceManager and frequencyDataLayout, both set above.
        initSeekBarLayout();

        shieldText = findViewById(R.id.ap3768_imget_shield);
        shieldText.setOnClickListener(this);
        resetButton = findViewById(R.id.eq_buttom_reset);
        balanceButton = findViewById(R.id.eq_buttom_balance);
        dspButton = findViewById(R.id.eq_buttom_dsp);
        soundEffectButton = findViewById(R.id.eq_buttom_sound_effect);
        hlpfButton = findViewById(R.id.eq_buttom_sound_hlpf);
        delayButton = findViewById(R.id.eq_buttom_delay);
        positionLayout = findViewById(R.id.lay_position_content);
        // Fy devices turn the delay button into a position tab served by PositionSelector.
        if (DeviceManager.isFyType()) {
            resetButton.setText(R.string.eq_buttom_restore_text);
            delayButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_delay, 0, 0);
            delayButton.setText(R.string.eq_progressbar_1);
            positionSelector = new PositionSelector(positionLayout, this);
        }
        surroundSpaceButton = findViewById(R.id.eq_buttom_surround_space);

        delayButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        balanceButton.setOnClickListener(this);
        dspButton.setOnClickListener(this);
        hlpfButton.setOnClickListener(this);
        soundEffectButton.setOnClickListener(this);

        soundEffectLayout = findViewById(R.id.eq_sound_effect_layout);
        soundEffectLayout.setVisibility(View.GONE);
        hlpfLayout = findViewById(R.id.eq_dsp_hlp_layout);
        dspLayout = findViewById(R.id.eq_dsp_layout);
        balanceLayout = findViewById(R.id.eq_balance_layout);
        surroundLayout = findViewById(R.id.eq_sourround_layout);
        boosterLayout = findViewById(R.id.lay_booster);

        topLeft1Value = findViewById(R.id.eq_top_left_1);
        topLeft2Value = findViewById(R.id.eq_top_left_2);
        bottomLeft1Value = findViewById(R.id.eq_bottom_left_1);
        bottomLeft2Value = findViewById(R.id.eq_bottom_left_2);

        topRight1Value = findViewById(R.id.eq_top_right_1);
        topRight2Value = findViewById(R.id.eq_top_right_2);

        bottomRight1Value = findViewById(R.id.eq_bottom_right_1);
        bottomRight2Value = findViewById(R.id.eq_bottom_right_2);

        topLeft1Seek = findViewById(R.id.eq_top_left_progressbar1);
        topLeft2Seek = findViewById(R.id.eq_top_left_progressbar2);
        bottomLeft1Seek = findViewById(R.id.eq_bottom_left_progressbar1);
        bottomLeft2Seek = findViewById(R.id.eq_bottom_left_progressbar2);
        topRight1Seek = findViewById(R.id.eq_top_right_progressbar1);
        topRight2Seek = findViewById(R.id.eq_top_right_progressbar2);
        bottomRight1Seek = findViewById(R.id.eq_bottom_right_progressbar1);
        bottomRight2Seek = findViewById(R.id.eq_bottom_right_progressbar2);

        // Pad channel bars: gain bars run 0..24, which onSeekProgress shows as -12..12, and the
        // second bars run 0..18.
        if (DeviceManager.isPad()) {
            delayButton.setVisibility(View.VISIBLE);
            surroundSpaceButton.setVisibility(View.VISIBLE);
            topLeft1Seek.setMax(24);
            topLeft2Seek.setMax(18);
            bottomLeft1Seek.setMax(24);
            bottomLeft2Seek.setMax(18);
            topRight1Seek.setMax(24);
            topRight2Seek.setMax(18);
            bottomRight1Seek.setMax(24);
            bottomRight2Seek.setMax(18);
            hlpfButton.setVisibility(View.VISIBLE);
            Logger.info("");
        } else {
            delayButton.setVisibility(View.GONE);
            surroundSpaceButton.setVisibility(View.GONE);
            Logger.info("");
            hlpfButton.setVisibility(View.GONE);
            soundEffectButton.setVisibility(View.VISIBLE);
        }

        topLeft1Seek.setOnSeekBarChangeListener(this);
        topLeft2Seek.setOnSeekBarChangeListener(this);

        bottomLeft1Seek.setOnSeekBarChangeListener(this);
        bottomLeft2Seek.setOnSeekBarChangeListener(this);

        topRight1Seek.setOnSeekBarChangeListener(this);
        topRight2Seek.setOnSeekBarChangeListener(this);

        bottomRight1Seek.setOnSeekBarChangeListener(this);
        bottomRight2Seek.setOnSeekBarChangeListener(this);

        compressValue = findViewById(R.id.tv_compress_value);
        sb1Value = findViewById(R.id.tv_sb1_value);
        sb2Value = findViewById(R.id.tv_sb2_value);

        loudnessSwitch = findViewById(R.id.img_equal_loudness_sw);
        loudnessSwitch2 = findViewById(R.id.img_equal_loudness_sw2);
        surroundSwitch = findViewById(R.id.img_sourround_sw);
        sb1Switch = findViewById(R.id.img_equal_sb1_sw);
        sb2Switch = findViewById(R.id.img_equal_sb2_sw);

        dynamicCompSeek = findViewById(R.id.eq_dynamic_comp);
        sub2Label = findViewById(R.id.tv_sub2);
        sub1Label = findViewById(R.id.tv_sub1);
        if (DeviceManager.hasSubLabels()) {
            sub1Label.setText("SUB");
            sub2Label.setText("CENTER");
        }

        dynamicCompSeek.setOnSeekBarChangeListener(this);
        dynamicCompSeek.setProgress(DeviceManager.settings().dynamicComp().compressLevel());

        sb1Seek = findViewById(R.id.eq_sb1);
        sb1Seek.setOnSeekBarChangeListener(this);
        sb1Seek.setProgress(DeviceManager.settings().dynamicComp().sb1Level());

        sb2Seek = findViewById(R.id.eq_sb2);
        sb2Seek.setOnSeekBarChangeListener(this);
        sb2Seek.setProgress(DeviceManager.settings().dynamicComp().sb2Level());

        loudnessSwitch.setOnClickListener(this);
        loudnessSwitch2.setOnClickListener(this);
        surroundSwitch.setOnClickListener(this);
        sb1Switch.setOnClickListener(this);
        sb2Switch.setOnClickListener(this);
        DeviceManager.settings().dynamicComp().bindListener(this);
        // Non-advanced Fy devices use the second loudness switch; all others use the first and
        // hide the row of the second.
        if (DeviceManager.isFyType() && !DeviceManager.isAdvanced()) {
            DeviceManager.settings().dynamicComp().bindCompViews(compressValue, surroundSwitch, loudnessSwitch2);
        } else {
            DeviceManager.settings().dynamicComp().bindCompViews(compressValue, surroundSwitch, loudnessSwitch);
            findViewById(R.id.lay_loudness_sw2).setVisibility(View.GONE);
        }
        DeviceManager.settings().dynamicComp().bindSbViews(sb1Value, sb2Value, sb1Switch, sb2Switch, sb1Seek, sb2Seek);

        eqCheckBox1 = findViewById(R.id.eq_checbox_1);
        eqCheckBox2 = findViewById(R.id.eq_checbox_2);
        eqCheckBox3 = findViewById(R.id.eq_checbox_3);
        eqCheckBox4 = findViewById(R.id.eq_checbox_4);

        // The checkboxes belong to the non-pad channel layout (channels 2..5), so pads hide them.
        if (DeviceManager.isPad()) {
            eqCheckBox1.setVisibility(View.INVISIBLE);
            eqCheckBox2.setVisibility(View.INVISIBLE);
            eqCheckBox3.setVisibility(View.INVISIBLE);
            eqCheckBox4.setVisibility(View.INVISIBLE);
        } else {
            eqCheckBox1.setOnCheckedChangeListener(this);
            eqCheckBox2.setOnCheckedChangeListener(this);
            eqCheckBox3.setOnCheckedChangeListener(this);
            eqCheckBox4.setOnCheckedChangeListener(this);
        }

        // Non-7900 devices only redraw the balance controls here, since fromUser true skips
        // recomputing them. 7900 devices pick the DSP tab or the sound-effect tab as default.
        if (!DeviceManager.is7900()) {
            applyBalanceByMode(true);
        } else {
            Logger.debug(" ==config 7900..." + DeviceManager.instance().hasFullModes());
            if (DeviceManager.instance().hasFullModes()) {
                soundEffectLayout.setVisibility(View.GONE);
                soundEffectButton.setVisibility(View.GONE);
                dspLayout.setVisibility(View.VISIBLE);
                defaultEqButtomId = R.id.eq_buttom_dsp;
                if (DeviceManager.hasNoElectronic()) {
                    dspButton.setVisibility(View.GONE);
                    balanceButton.setVisibility(View.GONE);
                }
            } else {
                dspButton.setVisibility(View.GONE);
                dspLayout.setVisibility(View.GONE);
                soundEffectLayout.setVisibility(View.VISIBLE);
                defaultEqButtomId = R.id.eq_buttom_sound_effect;
            }
        }

        // Grid items are built once and reused by later layouts.
        buildEqModeList();
        modeGrid = (GridView) findViewById(R.id.ap3768_grisview);
        modeAdapter = new EqModeAdapter(this, eqModeItems, null);
        modeGrid.setAdapter(modeAdapter);
        modeGrid.setOnItemClickListener(this);

        // Nine slots indexed by DSP type. Slots 5 and 6 get no image and stay null, which is why
        // every loop over this array checks for null.
        dspTypeImages = new ImageView[9];
        dspTypeImages[0] = findViewById(R.id.ap3768_dsp_imget_ls);
        dspTypeImages[1] = findViewById(R.id.ap3768_dsp_imget_perk);
        dspTypeImages[2] = findViewById(R.id.ap3768_dsp_imget_hs);
        dspTypeImages[3] = findViewById(R.id.ap3768_dsp_imget_blpf);
        dspTypeImages[4] = findViewById(R.id.ap3768_dsp_imget_bhpf);
        dspTypeImages[7] = findViewById(R.id.ap3768_dsp_imget_hc);
        dspTypeImages[8] = findViewById(R.id.ap3768_dsp_imget_lc);
        for (int i = 0; i < dspTypeImages.length; i++) {
            if (dspTypeImages[i] != null) {
                dspTypeImages[i].setOnClickListener(this);
            }
        }

        eqModeImage = findViewById(R.id.ap3768_dsp_imget_eq);
        gainModeImage = findViewById(R.id.ap3768_dsp_imget_gain);
        eqModeImage.setOnClickListener(this);
        gainModeImage.setOnClickListener(this);

        minScaleLabel = findViewById(R.id.min_scale);
        maxScaleLabel = findViewById(R.id.max_scale);
        prevImage = findViewById(R.id.ap3768_pre);
        nextImage = findViewById(R.id.ap3768_next);
        prevImage.setOnClickListener(this);
        nextImage.setOnClickListener(this);
        topLayout = findViewById(R.id.ap3768_layout_top);
        bottomLayout = findViewById(R.id.ap3768_layout_bottom);
        loudSwitchLayout = findViewById(R.id.eq3_loud_switch);
        loudSwitchImage = findViewById(R.id.eq3_loud_show);
        loudSwitchImage.setOnClickListener(this);
        // Landscape layouts scroll the band list sideways and portrait layouts vertically;
        // updateScrollArrows and the next/prev buttons use the scroll view set here.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            show7900Text = findViewById(R.id.show_7900);
            portrait = false;
            landscapeScroll = findViewById(R.id.eq_sound_effect_scrollciew_land);
            portraitScroll = null;
            Logger.debug("eq_sound_effect_scrollciew_land:" + landscapeScroll.canScrollHorizontally(4) + "_" + landscapeScroll.canScrollHorizontally(8));
            if (!DeviceManager.is7900()) {
                loudSwitchLayout.setVisibility(View.GONE);
                show7900Text.setVisibility(View.GONE);
            } else {
                loudSwitchLayout.setVisibility(View.VISIBLE);
                show7900Text.setVisibility(View.VISIBLE);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 7900 portrait layouts reweight the top, pad and bottom sections to 27, 40 and 18.
            if (DeviceManager.is7900()) {
                LinearLayout.LayoutParams topParam = (LinearLayout.LayoutParams) topLayout.getLayoutParams();
                topParam.weight = 27;
                topLayout.setLayoutParams(topParam);

                LinearLayout.LayoutParams rootParam = (LinearLayout.LayoutParams) eqRootLayout.getLayoutParams();
                rootParam.weight = 40;
                eqRootLayout.setLayoutParams(rootParam);

                LinearLayout.LayoutParams bottomParam = (LinearLayout.LayoutParams) bottomLayout.getLayoutParams();
                bottomParam.weight = 18;
                bottomLayout.setLayoutParams(bottomParam);
            }
            portrait = true;
            portraitScroll = findViewById(R.id.eq_sound_effect_scrollciew);
            Logger.debug("eq_sound_effect_scrollciew:" + portraitScroll.canScrollVertically(2) + "_" + portraitScroll.canScrollVertically(1));
            if (!DeviceManager.is7900()) {
                loudSwitchLayout.setVisibility(View.INVISIBLE);
            } else {
                loudSwitchLayout.setVisibility(View.VISIBLE);
            }
        }
        loudSwitchImage.setImageResource(DeviceManager.settings().loudSwitch() == 1 ? R.drawable.set_on : R.drawable.set_off);

        // Remaining setup: the HLP panel (which also binds the EQ mode buttons), mode selection,
        // scale labels and the coordinate area.
        updateGainVisibility();
        initHlpViews();
        selectEqItem(DeviceManager.settings().currentMode());
        refreshDspLabels();
        updateCoordinateArea();
        // Message 0 only refreshes the scroll arrows 500 ms later, after the new rows are laid
        // out.
        repeatHandler.sendEmptyMessageDelayed(0, 500);

        initTwoWayViews();
        // Reopens the tab kept in currentButtonId.
        selectEqButtom(currentButtonId());
    }

    /**
     * Fills eqModeItems once. Non-7900 devices get the nine modes in base order. 7900 devices use
     * the Alt tables: all nine entries with full modes, otherwise the first eight.
     */
    public void buildEqModeList() {
        if (eqModeItems.size() == 0) {
            if (!DeviceManager.is7900()) {
                for (int i = 0; i < eqModeTextIds.length; i++) {
                    eqModeItems.add(new EqModeItem(eqModeTextIds[i], eqModeIconsPre[i], eqModeIconsRun[i]));
                }
                return;
            }
            int len;
            if (deviceManager.hasFullModes()) {
                len = eqModeTextIdsAlt.length;
            } else {
                len = 8;
            }
            Logger.debug(" list len:" + len + " platformType:" + EqSettings.platformType);
            for (int i = 0; i < len; i++) {
                eqModeItems.add(new EqModeItem(eqModeTextIdsAlt[i], eqModeIconsPreAlt[i], eqModeIconsRunAlt[i]));
            }
        }
    }

    /**
     * Turns the pixel centre of the thumb into a device coordinate, using the same inset square as
     * coordToThumbPoint.
     */
    PointF thumbToCoord(float pixelX, float pixelY) {
        RectF txRect = new RectF(thumbImage.getWidth() / 2, thumbImage.getHeight() / 2, areaWidth - thumbImage.getWidth() / 2, areaWidth - thumbImage.getHeight() / 2);
        return mapPointBetween(txRect, coordinateBounds, pixelX, pixelY);
    }

    /**
     * The pad DSP type travels in dynamicComp's delayFrame.
     */
    public void sendDspType() {
        CommandSender.send(DeviceManager.settings().dynamicComp().delayFrame());
    }

    public void sendCoordFrame(boolean now) {
        if (now) {
            CommandSender.sendNow(DeviceManager.settings().pad().coordFrame());
        } else {
            CommandSender.send(DeviceManager.settings().pad().coordFrame());
        }
    }

    /**
     * Writes thumb x and y, each shifted by 7, into bytes 3 and 4 of the shared balanceFrame,
     * turning -7..7 into 0..14. A thumb at (-3, 5) sends 4 and 12. Each value is cast to byte
     * before the shift, so any fraction is dropped.
     */
    public void sendBalanceFade(boolean now) {
        PadModel pad = DeviceManager.settings().pad();
        byte[] cmd = CommandSender.balanceFrame;
        cmd[3] = (byte) ((byte) pad.thumbX() + 7);
        cmd[4] = (byte) ((byte) pad.thumbY() + 7);
        Logger.info("Blance Fad:" + cmd[3] + "_" + cmd[4]);
        if (now) {
            CommandSender.sendNow(cmd);
        } else {
            CommandSender.send(cmd);
        }
    }

    /**
     * Rebuilds one inflated row per band in frequencyDataLayout, each with a seek bar, labels and
     * listeners bound to its band index. It is called from initViews and from refreshSeekBars when
     * the band count changes.
     */
    public void initSeekBarLayout() {
        int count = deviceManager.bands().length;

        Logger.debug("==============init  initSeekBar len:" + count + " data len:" + seekBarHolders.size());
        seekBarHolders.clear();
        frequencyDataLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            LayoutInflater inflater;
            int layoutId;
            if (DeviceManager.isDsp5301()) {
                inflater = LayoutInflater.from(this);
                layoutId = R.layout.dsp5301_seekbar;
            } else {
                inflater = LayoutInflater.from(this);
                layoutId = R.layout.ap3768_seekbar;
            }
            final View row = inflater.inflate(layoutId, null);
            // Runs after the addView below, once the parent has given the row layout params; a row
            // inflated without a parent has none until then. Portrait rows fill the width,
            // landscape rows fill the height.
            row.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) row.getLayoutParams();
                    if (portrait) {
                        p.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        p.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        p.height = LinearLayout.LayoutParams.MATCH_PARENT;
                        p.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    }
                    row.setLayoutParams(p);
                }
            });
            final SeekBarHolder holder = new SeekBarHolder();
            holder.seekBar = (VerticalSeekBar) row.findViewById(R.id.ap3768_seekbar);
            holder.nameText = (TextView) row.findViewById(R.id.ap2768_name);
            holder.serialText = (TextView) row.findViewById(R.id.ap2768_serialnumber);
            holder.valueText = (TextView) row.findViewById(R.id.ap2768_show);
            holder.valueText.setTextColor(Color.WHITE);
            holder.shieldText = (TextView) row.findViewById(R.id.ap3768_shield);
            holder.row = (LinearLayout) row.findViewById(R.id.ap3768_layout1);
            holder.nameQText = (TextView) row.findViewById(R.id.ap2768_name_q);
            seekBarHolders.add(holder);
            bindSeekBar(i, holder);
            // Per-row last progress, held in an array so the anonymous listener can change it; it
            // filters repeated values.
            final int[] progressBox = {0};
            final int bandIndex = i;
            holder.seekBar.setOnSeekBarChangeListener(new VerticalSeekBar.SeekBarListener() {
                @Override
                public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                    lastTouchTime = System.currentTimeMillis();
                    // Value text by device: pads show progress minus gainRange/2, 7900 progress
                    // minus 12. Delay mode 0 shows progress plus 1, so 0..119 reads 1..120; delay
                    // mode 1 shows progress minus 24, so 0..48 reads -24..24.
                    if (fromUser && progressBox[0] != progress) {
                        progressBox[0] = progress;
                        Logger.info(" progress max:" + seekBar.getMax() + " :" + progress);
                        // Editing a band re-applies the current mode locally, without sending.
                        if (DeviceManager.settings().isEqOn()) {
                            setEqMode(DeviceManager.settings().currentMode(), false);
                        }
                        if (DeviceManager.isPad()) {
                            deviceManager.bandSet().items()[bandIndex].setProgress(progress);
                            holder.valueText.setText("" + (progress - EqBands.gainRange / 2));
                        } else if (DeviceManager.is7900()) {
                            holder.valueText.setText("" + (progress - 12));
                            deviceManager.bandSet().items()[bandIndex].setProgress(progress);
                        } else if (DeviceManager.settings().delayMode == 0) {
                            holder.valueText.setText("" + (progress + 1));
                            deviceManager.bandSet().items()[bandIndex].setProgressA(progress);
                        } else {
                            holder.valueText.setText("" + (progress - 24));
                            deviceManager.bandSet().items()[bandIndex].setProgress(progress);
                        }
                        // Sends at once; onStartTrackingTouch already set bandIndex to this row.
                        sendGainOfBand(true);
                    }
                }

                @Override
                public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                    // Selects this band first, so sendGainOfBand and the highlight refer to it,
                    // then shows, stores and sends the start value.
                    progressBox[0] = seekBar.getProgress();
                    DeviceManager.settings().bandIndex = bandIndex;
                    setCurrentOperatingFrequency();
                    if (DeviceManager.isPad()) {
                        holder.valueText.setText("" + (progressBox[0] - EqBands.gainRange / 2));
                        deviceManager.bandSet().items()[bandIndex].setProgress(progressBox[0]);
                    } else if (DeviceManager.is7900()) {
                        holder.valueText.setText("" + (progressBox[0] - 12));
                        deviceManager.bandSet().items()[bandIndex].setProgress(progressBox[0]);
                    } else if (DeviceManager.settings().delayMode == 0) {
                        holder.valueText.setText("" + (progressBox[0] + 1));
                        deviceManager.bandSet().items()[bandIndex].setProgressA(progressBox[0]);
                    } else {
                        holder.valueText.setText("" + (progressBox[0] - 24));
                        deviceManager.bandSet().items()[bandIndex].setProgress(progressBox[0]);
                    }
                    sendGainOfBand(true);
                }

                @Override
                public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                    // Makes sure the highlight ends on this band.
                    if (DeviceManager.settings().bandIndex != bandIndex) {
                        DeviceManager.settings().bandIndex = bandIndex;
                        setCurrentOperatingFrequency();
                    }
                }
            });
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Advanced devices edit the level through the picker as type 1; other devices
                    // only select the band.
                    if (DeviceManager.isAdvanced()) {
                        hlpPicker.showPicker(1, deviceManager.bandSet().items()[bandIndex].value(), bandIndex);
                        return;
                    }
                    if (DeviceManager.settings().bandIndex != bandIndex) {
                        DeviceManager.settings().bandIndex = bandIndex;
                        setCurrentOperatingFrequency();
                    }
                }
            });
            if (DeviceManager.isFyType()) {
                holder.nameQText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Q is edited through the picker as type 0.
                        hlpPicker.showPicker(0, deviceManager.bandSet().items()[bandIndex].valueQ(), bandIndex);
                    }
                });
            }

            // An empty listener makes the shield clickable, so taps on it are consumed there.
            holder.shieldText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            frequencyDataLayout.addView(row);
        }
    }

    /**
     * Pads only. Non-Fy pads recompute the front/back gains and send them as frontFrame; Fy pads
     * send the thumb position as a fade frame.
     */
    public void sendBalanceData(boolean fromUser) {
        if (!DeviceManager.isFyType()) {
            applyFrontBackBalance(false);
            sendFrontBandGains(fromUser);
        } else {
            sendBalanceFade(fromUser);
        }
    }

    /**
     * Copies gainA of channels 2..5 into bytes 3..6 of the shared rearFrame; applyCornerBalance
     * produces values in 0..100 for these.
     */
    public void sendRearBalance(boolean fromUser) {
        PadModel.Channel[] channels = DeviceManager.settings().pad().channels();
        byte[] cmd = CommandSender.rearFrame;
        cmd[3] = (byte) channels[2].gainA();
        cmd[4] = (byte) channels[3].gainA();
        cmd[5] = (byte) channels[4].gainA();
        cmd[6] = (byte) channels[5].gainA();
        if (fromUser) {
            CommandSender.sendNow(cmd);
        } else {
            CommandSender.send(cmd);
        }
    }

    /**
     * Recomputes the corner gains from the thumb and sends them.
     */
    public void sendBalanceChannel(boolean fromUser) {
        applyCornerBalance(false);
        sendRearBalance(fromUser);
    }

    /**
     * Sends the frame of the band at settings().bandIndex, so callers set bandIndex before
     * calling.
     */
    public void sendGainOfBand(boolean fromUser) {
        EqBands.Band band = deviceManager.band(DeviceManager.settings().bandIndex);
        Logger.info("cmd eq:" + band);
        if (fromUser) {
            CommandSender.sendNow(band.frame());
        } else {
            CommandSender.send(band.frame());
        }
    }

    /**
     * Reloads the screen after a reset or a device request. Non-advanced devices return to mode 0
     * with defaults, and to the DSP tab when it was the default. Pads reload compressor levels and
     * the HLP state. Afterwards the seek bars, thumb, balance controls, position buttons and
     * channel mode are refreshed.
     */
    public void reinitialize() {
        Logger.debug("Initialization:" + DeviceManager.describe());

        if (!DeviceManager.isAdvanced()) {
            if (defaultEqButtomId == R.id.eq_buttom_dsp) {
                selectEqButtom(R.id.eq_buttom_dsp);
            }
            DeviceManager.settings().setMode(0);
            DeviceManager.settings().loadDefaults();
        }

        selectEqItem(DeviceManager.settings().currentMode());
        if (DeviceManager.is7900()) {
            loudSwitchImage.setImageResource(DeviceManager.settings().loudSwitch() == 1 ? R.drawable.set_on : R.drawable.set_off);
        }

        if (DeviceManager.isPad()) {
            dynamicCompSeek.setProgress(DeviceManager.settings().compressor.compressLevel());
            sb1Seek.setProgress(DeviceManager.settings().compressor.sb1Level());
            sb2Seek.setProgress(DeviceManager.settings().compressor.sb2Level());

            if (DeviceManager.isPad()) {
                hlpView.invalidateHlp();
                refreshHlpState();
                if (DeviceManager.isFyType()) {
                    positionSelector.refresh();
                }
            }
        }

        updateGainVisibility();
        refreshSeekBars();

        // Centres the thumb; syncPosition then re-places it from the stored coordinate when the
        // position is 0..4.
        moveThumbToCoord(0, 0);
        applyBalanceByMode(true);
        syncPosition();
        updateChannelMode();
    }

    /**
     * Rebuilds rows when the band count changed and rebinds each row. It then moves the name
     * highlight from currentFrequencyIndex to settings().bandIndex when they differ, skipping
     * indices outside the row range.
     */
    public void refreshSeekBars() {
        if (deviceManager.bands().length != seekBarHolders.size()) {
            initSeekBarLayout();
        }
        for (int i = 0; i < seekBarHolders.size(); i++) {
            bindSeekBar(i, (SeekBarHolder) seekBarHolders.get(i));
            refreshDspHighlight();
        }

        if (currentFrequencyIndex != DeviceManager.settings().bandIndex) {
            if (currentFrequencyIndex != -1 && currentFrequencyIndex >= 0 && currentFrequencyIndex < seekBarHolders.size()) {
                Logger.debug("=========unselect=============:" + currentFrequencyIndex);
                ((SeekBarHolder) seekBarHolders.get(currentFrequencyIndex)).nameText.setSelected(false);
            }
            currentFrequencyIndex = DeviceManager.settings().bandIndex;
            if (currentFrequencyIndex >= 0 && currentFrequencyIndex < seekBarHolders.size()) {
                Logger.debug("=========select=============" + currentFrequencyIndex);
                ((SeekBarHolder) seekBarHolders.get(currentFrequencyIndex)).nameText.setSelected(true);
            }
        }
    }

    /**
     * Marks the selected band's name, and its Q on Fy devices, and unmarks all others.
     */
    public void setCurrentOperatingFrequency() {
        Logger.debug("===setCurrentOperatingFrequency====");
        currentFrequencyIndex = DeviceManager.settings().bandIndex;
        if (DeviceManager.isFyType()) {
            Logger.debug("FrequencyBand:" + DeviceManager.settings().bandIndex);
            for (int i = 0; i < seekBarHolders.size(); i++) {
                ((SeekBarHolder) seekBarHolders.get(i)).nameText.setSelected(i == DeviceManager.settings().bandIndex);
                ((SeekBarHolder) seekBarHolders.get(i)).nameQText.setSelected(i == DeviceManager.settings().bandIndex);
            }
        } else {
            for (int i = 0; i < seekBarHolders.size(); i++) {
                ((SeekBarHolder) seekBarHolders.get(i)).nameText.setSelected(i == DeviceManager.settings().bandIndex);
            }
        }
    }

    /**
     * Shows the pressed background on slot dspIndex only.
     */
    public void highlightDspType(int dspIndex) {
        for (int i = 0; i < dspTypeImages.length; i++) {
            if (dspTypeImages[i] != null) {
                dspTypeImages[i].setImageResource(dspIndex == i ? R.mipmap.dsp_type_backgroud_pre : R.mipmap.dsp_type_backgroud_run);
            }
        }
    }

    /**
     * Maps dspType through DspTypeTable.indexMap when it is a valid index; any other value is
     * highlighted as given.
     */
    public void highlightDspFromTable(int dspType) {
        if (dspType >= 0 && dspType < DspTypeTable.indexMap.length) {
            dspType = DspTypeTable.indexMap[dspType];
        }
        highlightDspType(dspType);
    }

    /**
     * Serves the channel, compressor and boost bars, acting only on user changes that differ from
     * lastProgress.
     */
    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && lastProgress != progress) {
            lastProgress = progress;
            onSeekProgress(seekBar.getId(), progress, true);
        }
    }

    /**
     * Switches tab. Every id except reset resets all tab icons and colours, hides every panel and
     * stores the id as default and current tab; the switch then highlights the tab and shows its
     * panel. Reset leaves the tab as it is and resets the part that belongs to defaultEqButtomId.
     */
    public void selectEqButtom(int id) {
        if (id != R.id.eq_buttom_reset) {
            defaultEqButtomId = id;
            setCurrentButtonId(id);
            balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_balance, 0, 0);
            dspButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_dsp, 0, 0);
            soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_sound_effect, 0, 0);
            if (DeviceManager.isFyType()) {
                delayButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_delay, 0, 0);
                if (DeviceManager.isAdvanced()) {
                    if (bassBoosterButton != null) {
                        bassBoosterButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.bass_booster_n, 0, 0);
                        bassBoosterButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
                    }
                }
            } else {
                delayButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_surround, 0, 0);
            }
            hlpfButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_hlpf, 0, 0);

            delayButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            balanceButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            dspButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            hlpfButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            soundEffectButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));

            soundEffectLayout.setVisibility(View.GONE);
            dspLayout.setVisibility(View.GONE);
            balanceLayout.setVisibility(View.GONE);
            surroundLayout.setVisibility(View.GONE);
            hlpfLayout.setVisibility(View.GONE);
            positionLayout.setVisibility(View.GONE);
            boosterLayout.setVisibility(View.GONE);
        }
        Logger.info(defaultEqButtomId + " setEQButtomSelect:" + id);
        switch (id) {
            case R.id.eq_buttom_balance:
                balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.audio_balance_d, 0, 0);
                balanceButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                balanceLayout.setVisibility(View.VISIBLE);
                // Sizes the area if it was never laid out, and posts the thumb placement so it
                // runs after the now-visible panel is laid out and the thumb has a size.
                if (areaWidth == 0) {
                    updateCoordinateArea();
                }
                thumbImage.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshThumbFromParams();
                    }
                });
                break;
            case R.id.eq_buttom_bass_booster:
                boosterLayout.setVisibility(View.VISIBLE);
                DeviceManager.settings().bassBooster().show();
                bassBoosterButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.bass_booster_s, 0, 0);
                bassBoosterButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            case R.id.eq_buttom_delay:
                DeviceManager.isFyType();
                delayButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.sourround_p, 0, 0);
                delayButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                if (DeviceManager.isFyType()) {
                    positionLayout.setVisibility(View.VISIBLE);
                    positionSelector.show();
                } else {
                    surroundLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.eq_buttom_dsp:
                dspButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.audio_eq_d, 0, 0);
                dspButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                dspLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.eq_buttom_reset:
                // Advanced devices send a reset frame with the section in byte 3 (dsp 0, booster
                // 1, hlpf 2, balance 3, delay 4) and the channel mode or speak type in byte 4.
                CommandSender.resetAll();
                if (DeviceManager.isAdvanced()) {
                    int mode;
                    int type;
                    switch (defaultEqButtomId) {
                        case R.id.eq_buttom_balance:
                            DeviceManager.settings().pad().resetPad();
                            mode = DeviceManager.settings().pad().channelMode();
                            type = 3;
                            break;
                        case R.id.eq_buttom_bass_booster:
                            DeviceManager.settings().bassBooster().reset();
                            mode = DeviceManager.settings().pad().channelMode();
                            type = 1;
                            break;
                        case R.id.eq_buttom_delay:
                            DeviceManager.settings().resetDelay();
                            mode = DeviceManager.settings().pad().channelMode();
                            type = 4;
                            break;
                        case R.id.eq_buttom_dsp:
                            // Falls through to default, so a DSP reset sends mode 0 and type 0.
                            DeviceManager.settings().resetDsp();
                        default:
                            mode = 0;
                            type = 0;
                            break;
                        case R.id.eq_buttom_sound_hlpf:
                            // Fy3 and special DSP devices keep their HLP data untouched here.
                            if (!DeviceManager.isFy3() && !DeviceManager.isSpecialDsp()) {
                                DeviceManager.settings().resetHlp();
                            } else {
                                Logger.debug("dont reset data,reset from mcu");
                            }
                            mode = DeviceManager.settings().hlpSettings().speakType();
                            type = 2;
                            break;
                    }

                    byte[] cmd = new byte[]{90, 70, 10, (byte) type, (byte) mode, 0};
                    CommandSender.send(cmd);
                    CommandSender.send(cmd);
                } else if (DeviceManager.hasNoElectronic()) {
                    byte[] cmd = new byte[]{90, 70, 4, 0};
                    CommandSender.send(cmd);
                    CommandSender.send(cmd);
                } else {
                    CommandSender.sendByte(36);
                    CommandSender.sendByte(36);
                }
                // Reloads every control from the reset settings.
                reinitialize();
                balanceController.refresh();
                break;
            case R.id.eq_buttom_sound_effect:
                soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_sound_pre, 0, 0);
                soundEffectButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                soundEffectLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.eq_buttom_sound_hlpf:
                hlpfButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.hlpf_d, 0, 0);
                hlpfButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                hlpfLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Handles six-byte device frames: byte 3 names the source and byte 4 what changed. Each case
     * re-reads the settings and refreshes only the affected views. Case 0 breaks out of the switch
     * into the mode refresh at the end, provided the grid adapter exists. Frames of other lengths
     * or sources are ignored.
     */
    @Override
    public void onDataReceived(byte[] data, int len) {
        Logger.info("==on data:" + len + " type:" + data[4]);
        if (len == 6 && (CommandSender.parseByte(data[3]) == 5 || DeviceManager.isMcuType(CommandSender.parseByte(data[3])))) {
            switch (CommandSender.parseByte(data[4])) {
                case 0:
                    for (int i = 0; i < data.length; i++) {
                        byte value = data[i];
                    }
                    if (modeAdapter == null) {
                        return;
                    }
                    break;
                case 1:
                    Logger.debug("disdance:" + (System.currentTimeMillis() - lastTouchTime));
                    refreshSeekBars();
                    return;
                // Channel feedback. Fy devices refresh the position selector; others refresh the
                // group for channel byte 5: 0 bottom-left, 1 bottom-right, 2 top-left, 3
                // top-right.
                case 2:
                    if (DeviceManager.isFyType()) {
                        positionSelector.onFeedback();
                        return;
                    }
                    switch (CommandSender.parseByte(data[5])) {
                        case 0:
                            updateBottomLeftControls();
                            return;
                        case 1:
                            updateBottomRightControls();
                            return;
                        case 2:
                            updateTopLeftControls();
                            return;
                        case 3:
                            updateTopRightControls();
                            return;
                        default:
                            return;
                    }
                case 3:
                    selectPosition(DeviceManager.settings().pad().selectedPos());
                    balanceController.refresh();
                    return;
                case 4:
                    refreshThumbFromParams();
                    balanceController.refresh();
                    return;
                case 5:
                    refreshThumbFromParams();
                    return;
                // HLP or DSP change, which matters only on pads.
                case 7:
                    if (!DeviceManager.isPad()) {
                        return;
                    }
                    if (DeviceManager.isFyType()) {
                        // fromUser is false, so the channel mode is not sent back.
                        refreshHlpAndSend(false);
                        return;
                    }
                    refreshDspHighlight();
                    return;
                default:
                    return;
            }
        } else if (len == 6 && DeviceManager.acceptsFrame(data[3])) {
            switch (CommandSender.parseByte(data[4])) {
                case 0:
                    if (modeAdapter == null) {
                        return;
                    }
                    break;
                case 1:
                    Logger.debug("disdance:" + (System.currentTimeMillis() - lastTouchTime));
                    refreshSeekBars();
                    return;
                case 2:
                    refreshThumbFromParams();
                    balanceController.refresh();
                    return;
                case 3:
                    loudSwitchImage.setImageResource(DeviceManager.settings().loudSwitch() == 1 ? R.drawable.set_on : R.drawable.set_off);
                    return;
                // Case 4 reloads the whole screen.
                case 4:
                    reinitialize();
                    return;
                default:
                    return;
            }
        } else {
            return;
        }
        selectEqItem(DeviceManager.settings().currentMode());
        updateGainVisibility();
        refreshDspLabels();
    }

    public void setCurrentButtonId(int id) {
        currentButtonId = id;
    }

    /**
     * Sets the scale labels for the device and gain mode: pads ±gainRange/2, delay mode 1 -24..24,
     * delay mode 0 1..120, 7900 -12..12. It swaps the eq/gain images, then rebinds the seek bars
     * so their ranges match.
     */
    public void refreshDspLabels() {
        if (DeviceManager.isPad()) {
            minScaleLabel.setText("" + -EqBands.gainRange / 2);
            maxScaleLabel.setText("" + EqBands.gainRange / 2);
        } else if (!DeviceManager.is7900()) {
            if (DeviceManager.settings().delayMode == 1) {
                minScaleLabel.setText("-24");
                maxScaleLabel.setText("24");
                gainModeImage.setImageResource(R.mipmap.dsp_type_backgroud_pre);
                eqModeImage.setImageResource(R.mipmap.dsp_type_backgroud_run);
            } else {
                minScaleLabel.setText("1");
                maxScaleLabel.setText("120");
                gainModeImage.setImageResource(R.mipmap.dsp_type_backgroud_run);
                eqModeImage.setImageResource(R.mipmap.dsp_type_backgroud_pre);
            }
        } else {
            minScaleLabel.setText("-12");
            maxScaleLabel.setText("12");
        }

        refreshSeekBars();
    }

    /**
     * Primes lastProgress and sends the current value as soon as a drag starts.
     */
    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
        lastProgress = seekBar.getProgress();
        onSeekProgress(seekBar.getId(), lastProgress, true);
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
    }

    /**
     * Turns a device coordinate into the pixel point for the thumb centre.
     */
    PointF coordToThumbPoint(float x, float y) {
        RectF txRect = new RectF(thumbImage.getWidth() / 2, thumbImage.getHeight() / 2, areaWidth - thumbImage.getWidth() / 2, areaWidth - thumbImage.getHeight() / 2);
        return mapPointInverse(coordinateBounds, txRect, x, y);
    }

    /**
     * Highlights a preset button when (x, y) equals one of the five preset coordinates used in
     * onClick; other points keep the previous highlight. It then places the thumb with its centre
     * on the mapped point.
     */
    void moveThumbToCoord(float x, float y) {
        Logger.info("喇叭坐标: transmitThumbToCoord:" + x + "_" + y);
        PointF thumbPoint = coordToThumbPoint(x, y);
        if (x == -4 && y == 4) {
            selectPresetButton(0);
        } else if (x == 0 && y == 0) {
            selectPresetButton(2);
        } else if (x == 4 && y == 4) {
            selectPresetButton(1);
        } else if (x == -5 && y == -7) {
            selectPresetButton(3);
        } else if (x == 5 && y == -7) {
            selectPresetButton(4);
        }
        if (thumbPoint != null) {
            moveThumbTo(thumbPoint.x - thumbImage.getWidth() / 2, thumbPoint.y - thumbImage.getHeight() / 2);
        }
    }

    /**
     * Routes a bar change to the settings and the device. Pads use channels 0..3 and other devices
     * 2..5 (shift 2), matching the update*Controls methods. Gain bars show progress minus 12 on
     * pads (0..24 reads -12..12) and progress minus 50 otherwise; second bars show the raw value.
     * Compressor and boost bars update dynamicComp.
     */
    public void onSeekProgress(int id, int progress, boolean fromUser) {
        Logger.info("setProgressChanged:" + progress);
        int shift = DeviceManager.isPad() ? 0 : 2;

        switch (id) {
            case R.id.eq_bottom_left_progressbar1:
                DeviceManager.settings().pad().channels()[0 + shift].setGainA(progress);
                sendChannel(0 + shift, fromUser);
                if (DeviceManager.isPad()) {
                    bottomLeft1Value.setText("" + (progress - 12) + "");
                } else {
                    bottomLeft1Value.setText("" + (progress - 50) + "");
                }
                return;
            case R.id.eq_bottom_left_progressbar2:
                DeviceManager.settings().pad().channels()[0 + shift].setGainB(progress);
                sendChannel(0 + shift, fromUser);
                bottomLeft2Value.setText("" + progress + "");
                return;
            case R.id.eq_bottom_right_progressbar1:
                DeviceManager.settings().pad().channels()[1 + shift].setGainA(progress);
                sendChannel(1 + shift, fromUser);
                if (DeviceManager.isPad()) {
                    bottomRight1Value.setText("" + (progress - 12) + "");
                } else {
                    bottomRight1Value.setText("" + (progress - 50) + "");
                }
                return;
            case R.id.eq_bottom_right_progressbar2:
                DeviceManager.settings().pad().channels()[1 + shift].setGainB(progress);
                sendChannel(1 + shift, fromUser);
                bottomRight2Value.setText("" + progress + "");
                return;
            case R.id.eq_dynamic_comp:
                DeviceManager.settings().dynamicComp().setCompressLevel(progress);
                sendDynamicComp(fromUser);
                return;
            case R.id.eq_sb1:
                DeviceManager.settings().dynamicComp().setSb1Level(progress);
                sendSoundBoost(fromUser);
                return;
            case R.id.eq_sb2:
                DeviceManager.settings().dynamicComp().setSb2Level(progress);
                sendSoundBoost(fromUser);
                return;
            case R.id.eq_top_left_progressbar1:
                DeviceManager.settings().pad().channels()[2 + shift].setGainA(progress);
                sendChannel(2 + shift, fromUser);
                if (DeviceManager.isPad()) {
                    topLeft1Value.setText("" + (progress - 12) + "");
                } else {
                    topLeft1Value.setText("" + (progress - 50) + "");
                }
                return;
            case R.id.eq_top_left_progressbar2:
                DeviceManager.settings().pad().channels()[2 + shift].setGainB(progress);
                sendChannel(2 + shift, fromUser);
                topLeft2Value.setText("" + progress + "");
                return;
            case R.id.eq_top_right_progressbar1:
                DeviceManager.settings().pad().channels()[3 + shift].setGainA(progress);
                sendChannel(3 + shift, fromUser);
                if (DeviceManager.isPad()) {
                    topRight1Value.setText("" + (progress - 12) + "");
                } else {
                    topRight1Value.setText("" + (progress - 50) + "");
                }
                return;
            case R.id.eq_top_right_progressbar2:
                DeviceManager.settings().pad().channels()[3 + shift].setGainB(progress);
                sendChannel(3 + shift, fromUser);
                topRight2Value.setText("" + progress + "");
                return;
            default:
        }
    }

    /**
     * Moves the thumb one device unit per arrow press. The pixel size of a unit is the difference
     * between the mapped points (1, 1) and (2, 2). With txRect 20..380 over ±7 that is about 25.7
     * px across and -25.7 px down, because y is flipped. So the bottom arrow subtracts delta.y and
     * moves the thumb down, and the top arrow adds it. dropThumbAt stores and sends the result.
     */
    public void nudgeThumb(int id) {
        PointF txPoint = coordToThumbPoint(1, 1);
        PointF txOffset = coordToThumbPoint(2, 2);

        if (txPoint != null && txOffset != null) {
            PointF delta = new PointF(txOffset.x - txPoint.x, txOffset.y - txPoint.y);
            switch (id) {
                case R.id.ap3768_bottom_imageview:
                    moveThumbTo(thumbImage.getLeft(), thumbImage.getTop() - delta.y);
                    break;
                case R.id.ap3768_left_imageview:
                    moveThumbTo(thumbImage.getLeft() - delta.x, thumbImage.getTop());
                    break;
                case R.id.ap3768_right_imageview:
                    moveThumbTo(thumbImage.getLeft() + delta.x, thumbImage.getTop());
                    break;
                case R.id.ap3768_top_imageview:
                    moveThumbTo(thumbImage.getLeft(), thumbImage.getTop() + delta.y);
                    break;
            }
            dropThumbAt(thumbImage.getLeft() + thumbImage.getWidth() / 2, thumbImage.getTop() + thumbImage.getHeight() / 2);
            balanceController.refresh();
        }
    }

    /**
     * Binds row i to band i per device. Preset-band devices show a 0..119 level as 1..120 in delay
     * mode 0, or a 0..48 gain in mode 1. Fy devices show gain over 0..gainRange plus the Q text.
     * 7900 and pad devices show gain over 0..gainRange, numbered from 1 when showSerial() holds.
     */
    public void bindSeekBar(int i, SeekBarHolder holder) {
        EqBands.Band band = deviceManager.bands()[i];
        if (DeviceManager.usesPresetBands()) {
            holder.nameText.setText(band.name());
            holder.seekBar.setProgressDrawable(getDrawable(R.drawable.eq_seekbar_style));
            if (DeviceManager.settings().delayMode == 0) {
                holder.seekBar.setMax(119);
                holder.valueText.setText("" + (band.level() + 1));
                holder.seekBar.setProgress(band.level());
            } else {
                holder.seekBar.setMax(48);
                holder.valueText.setText("" + band.gainText());
                holder.seekBar.setProgress(band.gain());
            }
        } else if (DeviceManager.isFyType()) {
            holder.nameText.setText(band.name());
            holder.nameQText.setVisibility(View.VISIBLE);
            holder.seekBar.setMax(EqBands.gainRange);
            holder.valueText.setText(band.gainText());
            holder.nameQText.setText(band.qText());
            holder.seekBar.setProgress(band.gain());
            Logger.debug(i + "  fy set gain max:" + EqBands.gainRange + "_GAIN:" + band.gain());
        } else if (DeviceManager.is7900() || DeviceManager.isPad()) {
            holder.nameText.setText(band.name());
            if (DeviceManager.showSerial()) {
                holder.serialText.setVisibility(View.VISIBLE);
                holder.serialText.setText("" + (i + 1));
            }
            if (DeviceManager.settings().currentMode() != 8) {
                DeviceManager.isPad();
            }
            holder.seekBar.setProgressDrawable(getDrawable(R.drawable.eq_seekbar_style));
            holder.seekBar.setMax(EqBands.gainRange);
            holder.valueText.setText(band.gainText());
            holder.seekBar.setProgress(band.gain());
        }
    }

    /**
     * Every branch sets the row shields to GONE; only non-pad devices also hide the main shield
     * text.
     */
    public void updateGainVisibility() {
        int visibility = DeviceManager.is7900() || DeviceManager.isPad() || DeviceManager.usesPresetBands() ? View.GONE : View.VISIBLE;
        if (DeviceManager.isPad()) {
            for (int i = 0; i < seekBarHolders.size(); i++) {
                ((SeekBarHolder) seekBarHolders.get(i)).shieldText.setVisibility(View.GONE);
            }
        } else {
            if (DeviceManager.settings().currentMode() == visibility) {
                for (int i = 0; i < seekBarHolders.size(); i++) {
                    ((SeekBarHolder) seekBarHolders.get(i)).shieldText.setVisibility(View.GONE);
                }
            } else {
                for (int i = 0; i < seekBarHolders.size(); i++) {
                    ((SeekBarHolder) seekBarHolders.get(i)).shieldText.setVisibility(View.GONE);
                }
            }
            shieldText.setVisibility(View.GONE);
        }
    }

    public void sendSoundBoost(boolean now) {
        if (now) {
            CommandSender.sendNow(DeviceManager.settings().dynamicComp().boostFrame());
        } else {
            CommandSender.send(DeviceManager.settings().dynamicComp().boostFrame());
        }
    }

    /**
     * Maps the four checkboxes to non-pad channels: 1 to 4 (top left), 2 to 5, 3 to 2 and 4 to 3,
     * the same pairs the update*Controls methods use.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int channelIndex = -1;
        switch (buttonView.getId()) {
            case R.id.eq_checbox_1:
                channelIndex = 4;
                break;
            case R.id.eq_checbox_2:
                channelIndex = 5;
                break;
            case R.id.eq_checbox_3:
                channelIndex = 2;
                break;
            case R.id.eq_checbox_4:
                channelIndex = 3;
                break;
        }
        if (channelIndex != -1) {
            setChannelSwitch(channelIndex, isChecked ? 1 : 0);
        }
    }

    /**
     * Central click dispatch. On non-7900 devices applyPositionClick handles position buttons
     * first. The switch covers tabs, arrows, switches, DSP types, filters, presets, dialogs and
     * scrolling; any other id goes to the EQ/HLP buttons and then the HLP arrows.
     */
    @Override
    public void onClick(View view) {
        Logger.debug("v click:" + view);
        if (!DeviceManager.is7900() && applyPositionClick(view.getId())) {
            return;
        }
        switch (view.getId()) {
            case 0:
                break;
            case R.id.eq_buttom_reset:
            case R.id.eq_buttom_balance:
            case R.id.eq_buttom_dsp:
            case R.id.eq_buttom_sound_effect:
            case R.id.eq_buttom_sound_hlpf:
            case R.id.eq_buttom_delay:
            case R.id.eq_buttom_bass_booster:
                selectEqButtom(view.getId());
                break;
            case R.id.ap3768_top_imageview:
            case R.id.ap3768_right_imageview:
            case R.id.ap3768_bottom_imageview:
            case R.id.ap3768_left_imageview:
                nudgeThumb(view.getId());
                break;
            case R.id.img_equal_loudness_sw:
            case R.id.img_equal_loudness_sw2:
                DeviceManager.settings().dynamicComp().toggleLoudness();
                sendDynamicComp(false);
                break;
            case R.id.img_equal_sb1_sw:
                DeviceManager.settings().dynamicComp().toggleSb1();
                sendSoundBoost(false);
                break;
            case R.id.img_equal_sb2_sw:
                DeviceManager.settings().dynamicComp().toggleSb2();
                sendSoundBoost(false);
                break;
            case R.id.img_sourround_sw:
                DeviceManager.settings().dynamicComp().toggleSurround();
                sendDynamicComp(false);
                break;
            case R.id.img_hlpf_sw:
                toggleHlpSwitch();
                break;
            case R.id.ap3768_dsp_imget_perk:
                setDspType(1);
                break;
            case R.id.ap3768_dsp_imget_ls:
                setDspType(0);
                break;
            case R.id.ap3768_dsp_imget_hs:
                setDspType(2);
                break;
            case R.id.ap3768_dsp_imget_blpf:
                setDspType(3);
                break;
            case R.id.ap3768_dsp_imget_bhpf:
                setDspType(4);
                break;
            case R.id.ap3768_dsp_imget_hc:
                setDspType(7);
                break;
            case R.id.ap3768_dsp_imget_lc:
                setDspType(8);
                break;
            // Switches the bars to the 1..120 scale, and the next case to the -24..24 scale;
            // refreshDspLabels reconfigures labels and bars.
            case R.id.ap3768_dsp_imget_eq:
                DeviceManager.settings().delayMode = 0;
                refreshDspLabels();
                break;
            case R.id.ap3768_dsp_imget_gain:
                DeviceManager.settings().delayMode = 1;
                refreshDspLabels();
                break;
            // The pass buttons select filter types 0..3, save, and update the selection.
            case R.id.ap3768_dsp_pass:
                hlpView.setHlptype(0);
                flushSettings();
                refreshHlpFilterSelection();
                break;
            case R.id.ap3768_dsp_pass_hpf6:
                hlpView.setHlptype(1);
                flushSettings();
                refreshHlpFilterSelection();
                break;
            case R.id.ap3768_dsp_pass_hpf12:
                hlpView.setHlptype(2);
                flushSettings();
                refreshHlpFilterSelection();
                break;
            case R.id.ap3768_dsp_pass_hpf24:
                hlpView.setHlptype(3);
                flushSettings();
                refreshHlpFilterSelection();
                break;
            // Preset positions, reached only on 7900 because applyPositionClick takes these ids
            // first elsewhere. Each one moves the thumb, stores the coordinate and queues a
            // coordinate frame.
            case R.id.position_driver:
                moveThumbToCoord(-4, 4);
                DeviceManager.settings().pad().setThumbPos(-4, 4);
                sendCoordFrame(false);
                Logger.debug("position_前左");
                break;
            case R.id.position_all:
                moveThumbToCoord(0, 0);
                DeviceManager.settings().pad().setThumbPos(0, 0);
                sendCoordFrame(false);
                Logger.debug("position_全部");
                break;
            case R.id.position_driver2:
                moveThumbToCoord(4, 4);
                DeviceManager.settings().pad().setThumbPos(4, 4);
                sendCoordFrame(false);
                Logger.debug("position_前右");
                break;
            case R.id.position_backl:
                moveThumbToCoord(-5, -7);
                DeviceManager.settings().pad().setThumbPos(-5, -7);
                sendCoordFrame(false);
                Logger.debug("position_后左");
                break;
            case R.id.position_backr:
                moveThumbToCoord(5, -7);
                DeviceManager.settings().pad().setThumbPos(5, -7);
                sendCoordFrame(false);
                Logger.debug("position_后右");
                break;
            case R.id.img_2way_sw:
                hlpTypeController.show();
                break;
            // Re-sends the current mode as a user action.
            case R.id.bt_user1:
            case R.id.bt_user2:
            case R.id.bt_user3:
                setEqMode(DeviceManager.settings().currentMode(), true);
                break;
            // Channel-mode buttons refresh the HLP views and send the new channel mode.
            case R.id.bt_42way:
            case R.id.bt_2way:
            case R.id.bt_3way:
                Logger.debug("click:");
                refreshHlpAndSend(true);
                break;
            case R.id.bt_ok:
                Logger.debug("");
                break;
            // Toggles the loud switch between 0 and 1 and sends it in the shared loudFrame, with
            // byte 2 set to 3 and byte 3 to the new value.
            case R.id.eq3_loud_show:
                if (DeviceManager.settings().loudSwitch() == 0) {
                    loudSwitchImage.setImageResource(R.drawable.set_on);
                    DeviceManager.settings().setLoudSwitch(1);
                } else {
                    loudSwitchImage.setImageResource(R.drawable.set_off);
                    DeviceManager.settings().setLoudSwitch(0);
                }
                byte[] loudCmd = CommandSender.loudFrame;
                loudCmd[2] = 3;
                loudCmd[3] = (byte) DeviceManager.settings().loudSwitch();
                CommandSender.send(loudCmd);
                break;
            // Scrolls the band list 100 px forward, capped at the content size, keeping scrollPos
            // in the settings; the scroll is posted so it runs after pending layout.
            case R.id.ap3768_next:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    landscapeScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceManager.settings().scrollPos < frequencyDataLayout.getWidth()) {
                                DeviceManager.settings().scrollPos = landscapeScroll.getScrollX() + 100;
                            } else {
                                DeviceManager.settings().scrollPos = frequencyDataLayout.getWidth();
                            }
                            landscapeScroll.scrollTo(DeviceManager.settings().scrollPos, landscapeScroll.getScrollY());
                        }
                    });
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    portraitScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceManager.settings().scrollPos < frequencyDataLayout.getHeight()) {
                                DeviceManager.settings().scrollPos = portraitScroll.getScrollY() + 100;
                            } else {
                                DeviceManager.settings().scrollPos = frequencyDataLayout.getHeight();
                            }
                            portraitScroll.scrollTo(portraitScroll.getScrollY(), DeviceManager.settings().scrollPos);
                        }
                    });
                }
                // Runs before the posted scroll, so the arrows reflect the position before this
                // press.
                updateScrollArrows();
                break;
            // Scrolls 100 px back, stopping at 0.
            case R.id.ap3768_pre:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    landscapeScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceManager.settings().scrollPos > 0) {
                                DeviceManager.settings().scrollPos = landscapeScroll.getScrollX() - 100;
                            } else {
                                DeviceManager.settings().scrollPos = 0;
                            }
                            landscapeScroll.scrollTo(DeviceManager.settings().scrollPos, landscapeScroll.getScrollY());
                        }
                    });
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    portraitScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceManager.settings().scrollPos > 0) {
                                DeviceManager.settings().scrollPos = portraitScroll.getScrollY() - 100;
                            } else {
                                DeviceManager.settings().scrollPos = 0;
                            }
                            portraitScroll.scrollTo(portraitScroll.getScrollY(), DeviceManager.settings().scrollPos);
                        }
                    });
                }
                updateScrollArrows();
                break;
            // Closes the screen with RESULT_OK.
            case R.id.block_btn:
            case R.id.block_btn2:
                Intent intent = new Intent();
                intent.putExtra("result_key", "result_value");
                setResult(RESULT_OK, intent);
                super.onBackPressed();
                break;
            // Opens the HP editor on Fy3 and special DSP devices, otherwise the popup with the HP
            // frequency and a type-2 picker.
            case R.id.tv_hlp_hp: {
                HlpSettings hlpSettings = DeviceManager.settings().hlpSettings();
                Logger.debug(hasHlpPanel() + " :" + DeviceManager.settings().pad().isSingleRow());
                if (hasHlpPanel()) {
                    hlpEditor.edit(hlpSettings, true);
                } else {
                    hlpPopup.showFreq(hlpSettings.hpFreq(), hlpSettings.hpFreqIdx());
                    hlpPopup.showPicker(2, hlpSettings.hpSlopeVal(), 0);
                }
                break;
            }
            // Same for the low-pass side, with a type-3 picker.
            case R.id.tv_hlp_lp: {
                HlpSettings hlpSettings = DeviceManager.settings().hlpSettings();
                if (hasHlpPanel()) {
                    hlpEditor.edit(hlpSettings, false);
                } else {
                    hlpPopup.showFreq(hlpSettings.lpFreq(), hlpSettings.lpFreqIdx());
                    hlpPopup.showPicker(3, hlpSettings.lpSlopeVal(), 0);
                }
                break;
            }
            // Any remaining id is tried as an EQ/HLP button, then as a position button, then as a
            // single HLP arrow step.
            default:
                if (!applyEqButtonClick(view.getId()) && !applyPositionClick(view.getId())) {
                    applyHlpClicks(view.getId(), 1);
                }
                break;
        }
    }

    /**
     * Rebuilds the whole screen for the new configuration without recreating the activity; fields
     * such as currentButtonId and eqModeItems carry over.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        reloadLayout();
        if (hlpPopup != null) {
            hlpPopup.refresh();
        }
    }

    /**
     * reloadLayout binds every view before CommandSender.init runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reloadLayout();
        CommandSender.init(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps the coordinate area sized to the layout while the balance panel shows.
     */
    @Override
    public void onGlobalLayout() {
        if (balanceLayout.getVisibility() == View.VISIBLE) {
            updateCoordinateArea();
        }
    }

    /**
     * Selects the tapped mode; position 8 also opens the DSP tab.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        selectEqMode(position);
        if (DeviceManager.is7900() ? position == 8 : position == 8) {
            selectEqButtom(R.id.eq_buttom_dsp);
        }
    }

    /**
     * Stops device frames and layout callbacks while paused; onResume registers both again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ModeActivity.setDataListener(null);
        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Rebinds the sender and the listeners removed in onPause, then resizes the coordinate area.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("==onResume==");
        CommandSender.bindLayout(rootLayout, getResources().getConfiguration().orientation);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        ModeActivity.setDataListener(this);
        updateCoordinateArea();
    }

    /**
     * Closes the connection only when the whole app has left the foreground.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!ModeActivity.isAppInForeground(this)) {
            CommandSender.close();
        }
    }

    /**
     * Views of one band row, built by initSeekBarLayout and rebound by bindSeekBar.
     */
    class SeekBarHolder {
        LinearLayout row;
        TextView valueText;
        VerticalSeekBar seekBar;
        TextView nameText;
        TextView serialText;
        TextView nameQText;
        TextView shieldText;
    }
}
