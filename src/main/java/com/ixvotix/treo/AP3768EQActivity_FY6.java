/*
 * Drives an equalizer and speaker-setup screen whose panels, value ranges and commands change with
 * DeviceManager's device flags: user gestures update the shared model in DeviceManager.settings()
 * and go out through CommandSender, while device reports arriving in onDataReceived refresh the
 * views from that model. Setup runs from onCreate or onConfigurationChanged through inflateLayout
 * into initViews, which wires the views, builds one seek-bar row per band, then calls initHlpViews
 * and initEqControls in an order later steps depend on. A draggable thumb on a square pad is
 * converted between pixels and a y-up coordinate rectangle (thumbBounds), and channel levels are
 * derived from its distance to the pad corners. The tab row in setEqButtonSelect shows one panel
 * at a time and also performs resets. settings().selectedBand links band seek bars, popups and
 * sendEqBand, and the static selectedEqButton and eqButtonIds outlive a single inflation.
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
import com.ixvotix.treo.view.DialogHelper;
import com.ixvotix.treo.view.HLPView;
import com.ixvotix.treo.view.PopupHelper;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import callback.DataListener;
import ui.EqAdapter;

import model.EqItem;

import mapping.ModeMap;

import device.DeviceManager;
import device.EqSettings;

import logging.Logger;

import data.EqBandConfig;
import data.HlpData;
import data.PadModel;

import control.Channel2WayControl;
import control.DelayControl;
import dialog.HlpPopup;
import control.LinkControl;
import control.UserEqControl;

public class AP3768EQActivity_FY6 extends AppCompatActivity implements DataListener, View.OnClickListener, VerticalSeekBar.SeekBarListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Static, so the last opened tab survives re-inflation and new instances; initViews may
     * overwrite it on 7900 devices, and it ends by calling setEqButtonSelect with this value.
     */
    public static int selectedEqButton = R.id.eq_buttom_dsp;
    /**
     * Mutable static table: inflateLayout copies eqButtonIdsSeq or eqButtonIdsAlt into every slot
     * before initEqButtons reads it. Slot i holds the view for preset i, so handleHlpClick passes
     * i to setEqPreset and setSelectedEq highlights eqButtons[i].
     */
    private static int[] eqButtonIds = {R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_5, R.id.ap3768_dsp_eq_4, R.id.ap3768_dsp_eq_1, R.id.ap3768_dsp_eq_6, R.id.ap3768_dsp_eq_3, R.id.ap3768_dsp_eq_7, R.id.ap3768_dsp_eq_2, R.id.ap3768_dsp_eq_8};
    /**
     * Order used on 7900 devices. Preset 4 is the view ap3768_dsp_eq_4, the one inflateLayout
     * relabels with the soft text, matching soundNamesAlt[4]; preset 2 here is ap3768_dsp_eq_6
     * rather than ap3768_dsp_eq_2.
     */
    private static final int[] eqButtonIdsAlt = {R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_5,R.id.ap3768_dsp_eq_6, R.id.ap3768_dsp_eq_1,R.id.ap3768_dsp_eq_4, R.id.ap3768_dsp_eq_3, R.id.ap3768_dsp_eq_7, R.id.ap3768_dsp_eq_2, R.id.ap3768_dsp_eq_8};
    /**
     * Order used on every other device: view ap3768_dsp_eq_n is preset n.
     */
    private static final int[] eqButtonIdsSeq = {R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_1,R.id.ap3768_dsp_eq_2, R.id.ap3768_dsp_eq_3,R.id.ap3768_dsp_eq_4, R.id.ap3768_dsp_eq_5, R.id.ap3768_dsp_eq_6,  R.id.ap3768_dsp_eq_7, R.id.ap3768_dsp_eq_8};
    /**
     * The index in this table is the position number: handlePositionClick passes it to
     * setPosition(i, true) and, off 7604, writes it into positionCmd[3]; position_all is 0.
     */
    private static final int[] positionIds = {R.id.position_all, R.id.position_driver,R.id.position_backl, R.id.position_driver2,R.id.position_backr};
    /**
     * Twenty-one filter frequencies for non-Fy devices, one per hlpFreqButtonIds entry; (int) (1.5
     * * 1000) is 1500. Entries 0 to 5 (20 to 250 Hz) are the only ones updateHlpButtons leaves
     * visible for speak type 2.
     */
    private static final int[] hlpFreqsHz = {20, 50, 100, 160, 200, 250, 300, 400, 500, 600, 800, 1 * 1000, (int) (1.5 * 1000), 2 * 1000, 3 * 1000, 4 * 1000, 6 * 1000, 8 * 1000, 10 * 1000, 16 * 1000, 20 * 1000};
    /**
     * Fy table, also 21 entries so it lines up with hlpFreqButtonIds; initHlpViews copies one of
     * the two tables into hlpFreqs before labelling the buttons.
     */
    private static final int[] hlpFreqsAltHz = { 20,32,  45, 63, 100, 125,160,  250, 1000, 1600,2000,  2500, 3000, 4000, 5000,  6300, 8000,  10000, 12000, 16000,  20000};
    private static final int[] hlpFreqButtonIds = {R.id.bthz0, R.id.bthz1, R.id.bthz2, R.id.bthz3, R.id.bthz4, R.id.bthz5, R.id.bthz6, R.id.bthz7, R.id.bthz8, R.id.bthz9, R.id.bthz10, R.id.bthz11, R.id.bthz12, R.id.bthz13, R.id.bthz14, R.id.bthz15, R.id.bthz16, R.id.bthz17, R.id.bthz18, R.id.bthz19, R.id.bthz20};
    /**
     * Eight step buttons in pairs: HP frequency down/up, HP slope down/up, LP frequency down/up,
     * LP slope down/up; applyHlpCommand maps each id to the matching settings step. initEqControls
     * gives only slots 0, 1, 4 and 5 the repeating touch listener, so only the two frequency pairs
     * auto-repeat when held.
     */
    private static final int[] hlpHpLpButtonIds = {R.id.bt_hlp_hp_left, R.id.bt_hlp_hp_right, R.id.bt_hlp_hp_s_left, R.id.bt_hlp_hp_s_right, R.id.bt_hlp_lp_left, R.id.bt_hlp_lp_right, R.id.bt_hlp_lp_s_left, R.id.bt_hlp_lp_s_right};
    /**
     * Rows shown or hidden by updateSpeakVisibility: slots 0 and 1 hold the HP frequency and slope
     * rows, slots 2 and 3 the LP rows.
     */
    private static final int[] hlpLayoutIds = {R.id.lay_hp_fc, R.id.lay_hp_slop, R.id.lay_lp_fc, R.id.lay_lp_slop};
    /**
     * Rows are indexed by channel mode (0, 1, 2, named in channelNames as 42way, 2way, 3way);
     * updateTitle reads the columns in the order 0, 2, 1 into hlpButtons 0, 1, 2. Portrait titles
     * break the line before the bracketed part.
     */
    private static final String[][] channelTitlesPortrait = {{"FL/FR", "SUB-L/R", "RL/RR"}, {"FL/FR\n(Tweeter)", "SUB-L/R", "FL/FR\n(Low)"}, {"FL/FR\n(Tweeter)", "FL/FR\n(Low)", "FL/FR\n(Mid)"}};
    /**
     * Same titles for landscape, each on one line.
     */
    private static final String[][] channelTitlesLandscape = {{"FL/FR", "SUB-L/R", "RL/RR"}, {"FL/FR(Tweeter)", "SUB-L/R", "FL/FR(Low)"}, {"FL/FR(Tweeter)", "FL/FR(Low)", "FL/FR(Mid)"}};
    public LinearLayout soundEffectLayout;
    public LinearLayout dspLayout;
    public LinearLayout balanceLayout;
    public LinearLayout surroundLayout;
    public LinearLayout dspHlpLayout;
    public LinearLayout positionLayout;
    private ConstraintLayout boosterLayout; //底增
    public TextView resetButton; //重置按钮
    public TextView balanceButton;  // 平衡按钮
    public TextView dspButton; //DSP按钮
    public TextView soundEffectButton; // 音效按钮
    public TextView delayButton;  //延迟按钮
    public TextView surroundSpaceButton; //环绕按钮
    public TextView hlpfButton; //滤波器按钮
    public TextView bassBoosterButton; //底增按钮
    public VerticalSeekBar topLeftSeek1;
    public VerticalSeekBar topLeftSeek2;
    public VerticalSeekBar bottomLeftSeek1;
    public VerticalSeekBar bottomLeftSeek2;
    public VerticalSeekBar topRightSeek1;
    public VerticalSeekBar topRightSeek2;
    public VerticalSeekBar bottomRightSeek1;
    public VerticalSeekBar bottomRightSeek2;
    public TextView topLeftValue1;
    public TextView topLeftValue2;
    public TextView bottomLeftValue1;
    public TextView bottomLeftValue2;
    public TextView topRightValue1;
    public TextView topRightValue2;
    public TextView bottomRightValue1;
    public TextView bottomRightValue2;
    public CheckBox topLeftCheck;
    public CheckBox topRightCheck;
    public CheckBox bottomLeftCheck;
    public CheckBox bottomRightCheck;
    private TextView compressValue; //动态补偿的Gain Label
    private TextView sb1Value; //动态补偿的sb1 Value
    private TextView sb2Value;//动态补偿的sb2 Value
    private TextView sub2Label;
    private TextView sub1Label;
    private ImageView surroundSwitch;
    private ImageView loudnessSwitch2; //动态补偿开关2
    private ImageView loudnessSwitch; //动态补偿开关
    private ImageView sb1Switch;//动态补偿的大bass开关SB1
    private ImageView sb2Switch;//动态补偿的大bass开关SB2
    private VerticalSeekBar dynamicCompSeek;
    private VerticalSeekBar sb1Seek;
    private VerticalSeekBar sb2Seek;
    private DelayControl delayControl;
    private LinkControl linkControl;
    /**
     * Only slot 0 is read, by slopString for a zero slope. initHlpViews fills it on Fy devices,
     * and slopString is reached only through updateHlpText, which returns early unless the Fy-only
     * value views exist.
     */
    private String[] slopeLabels = new String[3];
    /**
     * Filled only on Fy devices with HLPF; setPositionSelect checks slot 0 for null before
     * touching any of them.
     */
    private Button[] positionButtons = new Button[5];
    private Button[] positionButtonsAlt = new Button[3];
    private Button positionLeftButton;
    private Button positionAllButton;
    private Button positionRightButton;
    private UserEqControl userEqControl;
    private Channel2WayControl channel2WayControl;
    private DialogHelper dialogHelper;
    /**
     * Set on each band seek-bar change; onDataReceived logs the time elapsed since then when a
     * band report arrives.
     */
    private long lastTouchTime;
    private float[][] positionPresets = {{0.0F, 0.0F}, {-6.0F, -6.0F}, {-6.0F, 6.0F}, {6.0F, -6.0F}, {6.0F, 6.0F}};
    private Matrix coordToThumbMatrix;
    private Matrix thumbToCoordMatrix;
    /**
     * Labels for channel modes 0, 1 and 2, filled in initEqControls and shown on twoWayButton by
     * refreshChannelMode.
     */
    private String[] channelNames = {null, null, null};
    public ImageView[] dspTypeIcons;
    public ImageView eqIcon;//eq
    public ImageView gainIcon;// gain
    public TextView minScale;//gain 数值最小值
    public TextView maxScale;//gain 数值最大值
    public ImageView preButton;//上页按钮
    public ImageView nextButton;//下页按钮
    /**垂直滚动 */
    public ScrollView portraitScroll;
    /**水平滚动 */
    public HorizontalScrollView landscapeScroll;
    public TextView shieldView;
    public TextView show7900Text;
    public TextView hlpfTitle;
    public LinearLayout coordinateArea;  //点坐标平面
    public LinearLayout coordinateParent;
    /**
     * Coordinate rectangle of the pad, built with top greater than bottom so y grows upward: a
     * thumb at the top edge maps to y = +7 (or +25). initViews sets it to ±7 for 7900 and HLPF
     * devices and ±25 otherwise.
     */
    RectF thumbBounds;
    public ImageView thumbView; //点坐标图片
    public ImageView loudShowImage; //用于loud 和 show UI
    public ConstraintLayout rootLayout;
    /**
     * Side of the square pad in pixels; coordWidth serves both axes when the thumb is clamped and
     * mapped. initViews resets it to 0 so updateCoordinateArea reapplies layout params to the new
     * views, and setEqButtonSelect measures the pad on demand while it is 0.
     */
    public float coordWidth = 0.0F;
    public float coordHeight = 0.0F;
    public LinearLayout statusLayout;
    public LinearLayout statusLayout1;
    public LinearLayout statusLayout2;
    public LinearLayout statusLayout3;
    public LinearLayout eqStatusLayout;
    private ConstraintLayout balancePosLayout;
    public LinearLayout layoutTop;//上层状态栏
    public LinearLayout layoutBottom; //底层状态栏
    private FrameLayout bdFrame; //底增数值frame
    private FrameLayout gainFrame; //gain数值frame
    private FrameLayout layout24Db;
    /**
     * Read later by the tasks initSeekBars posts, to size each band row for the current
     * orientation.
     */
    public boolean isPortrait = false;
    public LinearLayout loudSwitchLayout;
    public ImageView leftArrow;
    public ImageView rightArrow;
    public ImageView topArrow;
    public ImageView bottomArrow;
    public ImageView hlpSwitch;
    private Spinner balanceModeSpinner;
    private Button passButton;
    private Button hpf6Button;
    private Button hpf12Button;
    private Button hpf24Button;
    private Button hlpHeadButton;
    private Button hlpMiddleButton;
    private Button hlpTailButton;
    private Button hlpFlButton;
    private Button hlpFrButton;
    private Button hlpSubButton;
    private Button linkButton;
    /**
     * Filter channel buttons indexed by speak type (or by getSpeakTypeIndex on 7604); initHlpViews
     * assigns the views per device so that slot i is the button whose click in handleHlpClick sets
     * speak type i.
     */
    private Button[] hlpButtons = new Button[6];
    private HLPView hlpView;
    private LinearLayout hlpSpinnerLayout;//下拉列表区
    private LinearLayout hlpTitleLayout; //通道选择区
    private int[] hlpFreqs;
    /**
     * hlpFreqButtons[i] is labelled with hlpFreqs[i] and selects that frequency when clicked.
     */
    private Button[] hlpFreqButtons = new Button[hlpFreqButtonIds.length];
    private HorizontalScrollView hlpScroll;
    private LinearLayout rightHlpLayout;// 右侧滤波器区域
    private LinearLayout hlpBottomLayout; //列表式布局
    private ImageButton[] hlpStepButtons = new ImageButton[hlpHpLpButtonIds.length];
    private LinearLayout[] hlpRowLayouts = new LinearLayout[hlpLayoutIds.length];
    private TextView hlpHpValue;
    private TextView hlpHpSlopeValue;
    private TextView hlpLpValue;
    private TextView hlpLpSlopeValue;
    /**
     * Starts on; flipped only locally by toggleHlpSwitch and forced off by updateSpeakVisibility
     * for speak types 4 and 5. It picks the switch image and the title text.
     */
    private boolean hlpSwitchOn = true;
    /**
     * Template for position commands on devices other than 7604: slot 3 is overwritten with the
     * position before each send, so it keeps the last value sent.
     */
    private byte[] positionCmd = {90, 70, 3, 0, 0};
    private LinearLayout twoWayTitleLayout;  //2WAY 顶部图层
    private TextView twoWayTitle; //2way 顶部title
    private Button twoWayButton; //2way 顶部切换按钮
    /**
     * Id of the step button last touched; the repeat handler steps this button's setting.
     */
    private int lastTouchedId = 0;
    /**
     * 500 marks a fresh press: applyHlpCommand sends the filter command only at this value, so
     * while a held button repeats at shorter delays the model and views change but no command goes
     * out.
     */
    private int repeatDelay = 500;
    private PopupHelper eqPopup;
    private HlpPopup hlpPopup;
    private DeviceManager deviceManager;
    private PopupHelper.PopupListener popupListener;
    private boolean active = true;
    public LinearLayout freqDataLayout; //seekBar逐个添加
    /**
     * One holder per band, in currentBands order; refreshSeekBars rebuilds the rows when the band
     * count no longer matches.
     */
    private List<SeekBarHolder> seekHolders = new ArrayList<>();
    public GridView eqGrid;
    private EqAdapter eqAdapter;
    private ArrayList<EqItem> eqItems = new ArrayList<EqItem>();// SoundEffect modes list
    /**
     * Nine preset buttons indexed by preset; on 7604 slot 8 is the user preset button labelled U1
     * to U3.
     */
    private Button[] eqButtons = new Button[9];

    /** Long-press on the HLP step buttons: restarts the repeat with a 500 ms delay. */
    private View.OnTouchListener hlpTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Recorded on every event so the repeat handler knows which button to step.
            lastTouchedId = v.getId();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    repeatDelay = 500;
                    // Removing pending messages first keeps a second DOWN from starting a parallel
                    // chain of repeats.
                    repeatHandler.removeMessages(1);
                    repeatHandler.sendEmptyMessageDelayed(1, repeatDelay);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    repeatHandler.removeMessages(1);
                    repeatDelay = 500;
                    break;
            }
            // Returning false leaves the event to the button's normal handling, so a tap still
            // reaches its click listener and onClick's default branch, which steps once with
            // repeatDelay at 500 and sends.
            return false;
        }
    };

    /**
     * Steps applied per repeat tick, from 1 up to 10; reset to 1 while the delay is still
     * shrinking.
     */
    private int repeatCount = 1;

    // Halves the repeat delay down to 10 ms, then raises the step count up to 10 per tick.
    private Handler repeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what == 1 repeats; the what == 0 message sent once from initViews skips
            // straight to the arrow refresh below.
            if (msg.what == 1) {
                if (repeatDelay > 10) {
                    repeatDelay = repeatDelay / 2;
                    repeatCount = 1;
                } else {
                    repeatCount++;
                    if (repeatCount > 10)
                        repeatCount = 10;

                }
                repeatHlpCmd(repeatCount);
                // Re-arms itself until ACTION_UP or ACTION_CANCEL removes the pending messages.
                sendEmptyMessageDelayed(1, repeatDelay);

            }
            // Runs for every message, so the message initViews posts also updates the page arrows
            // half a second after setup.
            updateScrollArrows();

        }
    };

    /**
     * The six mode tables are index-aligned: buildEqList builds item i from entry i of the three
     * default tables, or of the three Alt tables on 7900, and a click on item i becomes preset i
     * through onItemClick.
     */
    int[] soundRunIcons = {R.mipmap.sound_standard_run, R.mipmap.sound_jazz_run, R.mipmap.sound_pop_run, R.mipmap.sound_clsaaic_run, R.mipmap.sound_vocal_run, R.mipmap.sound_rock_run, R.mipmap.sound_metal_run, R.mipmap.sound_electric_run, R.mipmap.sound_custom_run};
    int[] soundRunIconsAlt ={R.mipmap.sound_standard_run,R.mipmap.sound_rock_run,R.mipmap.sound_vocal_run,R.mipmap.sound_jazz_run,R.mipmap.sound_metal_run,R.mipmap.sound_clsaaic_run,R.mipmap.sound_electric_run,R.mipmap.sound_pop_run,R.mipmap.sound_custom_run };
    int[]  soundPreIconsAlt = {R.mipmap.sound_standard_pre,R.mipmap.sound_rock_pre,R.mipmap.sound_vocal_pre,R.mipmap.sound_jazz_pre,R.mipmap.sound_metal_pre,R.mipmap.sound_clsaaic_pre,R.mipmap.sound_electric_pre,R.mipmap.sound_pop_pre,R.mipmap.sound_custom_pre
    };
    int[]   soundPreIcons = {R.mipmap.sound_standard_pre, R.mipmap.sound_jazz_pre, R.mipmap.sound_pop_pre, R.mipmap.sound_clsaaic_pre, R.mipmap.sound_vocal_pre, R.mipmap.sound_rock_pre, R.mipmap.sound_metal_pre, R.mipmap.sound_electric_pre, R.mipmap.sound_custom_pre};
    /**
     * Slot 4 is the soft text, matching the 7900 button relabelled in inflateLayout, and slot 8 is
     * the user entry.
     */
    int [] soundNamesAlt = {R.string.eq_sound_effect_mode_standard_text,R.string.eq_sound_effect_mode_rock_text,R.string.eq_sound_effect_mode_vocal_text,R.string.eq_sound_effect_mode_Jazz_text,R.string.eq_sound_effect_mode_soft_text,R.string.eq_sound_effect_mode_classical_text,R.string.eq_sound_effect_mode_electronic_text,R.string.eq_sound_effect_mode_popular_text,R.string.eq_sound_effect_mode_user_text };
    int[]  soundNames = {R.string.eq_sound_effect_mode_standard_text, R.string.eq_sound_effect_mode_Jazz_text, R.string.eq_sound_effect_mode_popular_text, R.string.eq_sound_effect_mode_classical_text, R.string.eq_sound_effect_mode_vocal_text, R.string.eq_sound_effect_mode_rock_text, R.string.eq_sound_effect_mode_heavy_metal_text, R.string.eq_sound_effect_mode_electronic_text, R.string.eq_sound_effect_mode_user_text};
    private int[] eqBandHz = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    /**
     * Band whose name label is currently highlighted, or -1; refreshSeekBars compares it with
     * settings().selectedBand to move the highlight.
     */
    private int selectedFreqIndex = -1;
    /**
     * Last progress of the pad and compensation bars, shared by all of them: onProgressChanged
     * ignores a report equal to it, and onStartTrackingTouch seeds it from the bar being grabbed.
     */
    int lastProgress = 0;

    /** Drags the balance thumb and sends the new coordinate while it moves and when it is released. */
    View.OnTouchListener thumbTouchListener = new View.OnTouchListener() {
        // Touch point inside the thumb at ACTION_DOWN. Event coordinates are relative to the
        // thumb, which moves with the finger, so event minus down point is how far the finger has
        // drifted from its grab point.
        float downX = 0.0F;
        float downY = 0.0F;
        // Last rounded coordinate that was sent; moves that round to the same point send nothing.
        float lastX = 0.0F;
        float lastY = 0.0F;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    // On release the thumb centre in pad pixels is converted, stored and sent once
                    // through the plain path, then the position buttons are refreshed and the
                    // coordinates go out again through sendCoordinates.
                    sendThumbCoordinate(thumbView.getLeft() + thumbView.getWidth() / 2, thumbView.getTop() + thumbView.getHeight() / 2);
                    refreshPosition();
                    sendCoordinates(false);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    // On 7604 outside 42-way mode the thumb stays on the pad's horizontal centre
                    // line and only x follows the finger; for a 600 px pad and a 60 px thumb its
                    // top stays at 270. refreshThumbPosition matches this by using y = 0.
                    if (DeviceManager.is7604() && !DeviceManager.settings().getPad().is42Way()) {
                        moveThumbView(view.getLeft() + dx, coordHeight / 2.0F - thumbView.getHeight() / 2);
                    } else {
                        moveThumbView(view.getLeft() + dx, view.getTop() + dy);
                    }
                    // view is the thumb itself, so after the move its centre gives the new pixel
                    // position to convert.
                    PointF coord = thumbCenterCoord(view.getLeft() + view.getWidth() / 2, view.getTop() + view.getHeight() / 2);
                    // Half-up rounding to whole units is used only to detect a change: x = 3.7
                    // rounds to 4 while setCoordinate below receives the truncated 3, and -3.7
                    // rounds to -4 but truncates to -3.
                    float roundedX = new BigDecimal(coord.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                    float roundedY = new BigDecimal(coord.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                    if (lastX != roundedX || lastY != roundedY) {
                        lastX = roundedX;
                        lastY = roundedY;
                        DeviceManager.settings().getPad().setCoordinate((int) coord.x, (int) coord.y);
                        // setPositionSelect moves the thumb to the stored coordinate when the
                        // model's position is 0 to 4, which can pull it onto the whole-number
                        // point just stored.
                        refreshPosition();
                        // true selects the continuous send path used during drags.
                        sendCoordinates(true);
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Re-reads the model's position and updates the buttons and, for positions 0 to 4, the thumb.
     */
    void refreshPosition() {
        setPositionSelect(DeviceManager.settings().getPad().getPosition());
    }

    /**
     * Looks up the slope value by index in the HLP data's table: 0 shows the label in
     * slopeLabels[0], any other value is shown negated with dB, so 12 becomes -12dB and 24 becomes
     * -24dB.
     */
    private String slopString(int slop) {
        Logger.info(" getSlopStr:" + slop);
        int v = DeviceManager.settings().getHlpData().getSlopeValues()[slop];
        if (v == 0) return slopeLabels[0];
        return -v + "dB";
    }

    /**
     * Non-HLPF pad: with forceApply false, channels 2 to 5 get 100 − √2·d, where d is the distance
     * from the thumb to corner (−25,−25), (25,−25), (−25,25) or (25,25). At that corner the level
     * is 100; at the centre d = 35.36, so each is 50; at the opposite corner d = 70.71, so it is
     * 0. Because the thumb is clamped to the square, levels stay within 0 to 100. With forceApply
     * true only the views are refreshed from stored levels.
     */
    private void applyCirclePositions(boolean forceApply) {
        if (!forceApply) {
            PadModel.Channel[] channels = DeviceManager.settings().getPad().getChannels();
            // y grows upward, so (−25,−25) is the bottom-left corner, which updateBottomLeftUi
            // shows as channel 2; likewise 3 bottom-right, 4 top-left and 5 top-right.
            channels[2].setLevel((int) (100.0d - (Math.sqrt(2.0d) * distanceFromThumb(-25.0d, -25.0d))));
            channels[3].setLevel((int) (100.0d - (Math.sqrt(2.0d) * distanceFromThumb(25.0d, -25.0d))));
            channels[4].setLevel((int) (100.0d - (Math.sqrt(2.0d) * distanceFromThumb(-25.0d, 25.0d))));
            channels[5].setLevel((int) (100.0d - (Math.sqrt(2.0d) * distanceFromThumb(25.0d, 25.0d))));
        }
        updateTopLeftUi();
        updateTopRightUi();
        updateBottomLeftUi();
        updateBottomRightUi();
    }

    /**
     * HLPF pad on non-Fy devices: with forceApply false, channels 0 to 3 get (28 − √2·d)·24/28, d
     * being the distance to corner (−7,−7), (7,−7), (−7,7) or (7,7). At the corner the level is
     * 24, the bar maximum initViews sets; at the centre d = 9.9 gives 14·0.857 = 12, which the
     * labels show as 0dB; at the opposite corner it is 0.
     */
    private void applyBalanceLayout(boolean forceApply) {
        if (!forceApply) {
            PadModel.Channel[] channels = DeviceManager.settings().getPad().getChannels();
            // 24 / 28
            double scale = 0.85714287F;
            channels[0].setLevel((int) ((28.0 - Math.sqrt(2.0) * distanceFromThumb(-7.0, -7.0)) * scale));
            channels[1].setLevel((int) ((28.0 - Math.sqrt(2.0) * distanceFromThumb(7.0, -7.0)) * scale));
            channels[2].setLevel((int) ((28.0 - Math.sqrt(2.0) * distanceFromThumb(-7.0, 7.0)) * scale));
            channels[3].setLevel((int) ((28.0 - Math.sqrt(2.0) * distanceFromThumb(7.0, 7.0)) * scale));
            Logger.debug("blance:" + channels[2] + "_" + channels[3] + ":" + channels[0] + "_" + channels[1]);
        }
        updateTopLeftUi();
        updateTopRightUi();
        updateBottomLeftUi();
        updateBottomRightUi();
    }

    /**
     * Picks the level formula by device: nothing on 7900, whose coordinates are sent directly; the
     * ±25 corners when hasWideEq; the ±7 corners on HLPF devices that are not Fy. Fy HLPF devices
     * get no change here, since sendHlpOrFront sends their coordinate itself through
     * sendBalanceFade.
     */
    private void applyBalanceMode(boolean forceApply) {
        if (DeviceManager.is7900()) {
            return;
        }
        if (DeviceManager.hasWideEq()) {
            applyCirclePositions(forceApply);
        } else if (DeviceManager.hasHlpf() && !DeviceManager.isFy()) {
            applyBalanceLayout(forceApply);
        }
    }

    /**
     * On 7604 the two-way button shows the mode name and the position buttons follow the mode:
     * 42-way (mode 0) shows the five position buttons, 2-way and 3-way show left/all/right and
     * make the five INVISIBLE so they keep their space. Other devices hide left/all/right when
     * they were found, which initViews does only on Fy HLPF devices. Both paths end in
     * updateCoordinateArea, which also re-places the thumb for the new mode.
     */
    private void refreshChannelMode() {
        if (DeviceManager.is7604()) {
            Logger.info("channel mode:" + DeviceManager.settings().getPad().getChannelMode());
            twoWayButton.setText(channelNames[DeviceManager.settings().getPad().getChannelMode()]);
            updateTitle();
            if (DeviceManager.settings().getPad().getChannelMode() == 0) { //42way
                positionRightButton.setVisibility(View.GONE);
                positionLeftButton.setVisibility(View.GONE);
                positionAllButton.setVisibility(View.GONE);
                for (int i = 0; i < positionButtons.length; i++) {
                    positionButtons[i].setVisibility(View.VISIBLE);
                }
                updateCoordinateArea();
                return;
            }
             //2way 3way
            for (int i = 0; i < positionButtons.length; i++) {
                positionButtons[i].setVisibility(View.INVISIBLE);
            }
            positionRightButton.setVisibility(View.VISIBLE);
            positionLeftButton.setVisibility(View.VISIBLE);
            positionAllButton.setVisibility(View.VISIBLE);
        }else {
                if(positionRightButton!=null) {
                    positionRightButton.setVisibility(View.GONE);
                        positionLeftButton.setVisibility(View.GONE);
                        positionAllButton.setVisibility(View.GONE);
                }

        }
        updateCoordinateArea();
    }

    /**
     * Called with true from the 2way, 3way and 42way buttons and with false when a type-7 report
     * arrives on Fy devices, so a mode reported by the device refreshes the views without a
     * command going back.
     */
    private void onSpeakModeChanged(boolean user) {
        hlpView.resetCurve();
        refreshHlpData();
        refreshAndSend(user);
    }

    /**
     * Only 7604 user actions send the channel-mode command the model builds.
     */
    private void refreshAndSend(boolean isUserAction) {
        refreshChannelMode();
        if ( DeviceManager.is7604() && isUserAction) {
            CommandSender.send(DeviceManager.settings().getPad().channelModeCmd());
        }
    }

    /**
     * On 7604 other than Fy3, renames the first three filter channel buttons for the current
     * channel mode and orientation. With the 7604 mapping from initHlpViews, slot 1 is the tail
     * button and slot 2 the middle one, so in mode 1 portrait head shows FL/FR (Tweeter), tail
     * FL/FR (Low) and middle SUB-L/R. hlpButtons must be filled first, which initHlpViews does
     * before calling it.
     */
    public void updateTitle() {
        if (DeviceManager.is7604() && !DeviceManager.isFy3()) {
            Logger.info("===update title");
            int channelMode = DeviceManager.settings().getPad().getChannelMode();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                hlpButtons[0].setText(channelTitlesLandscape[channelMode][0]);
                hlpButtons[1].setText(channelTitlesLandscape[channelMode][2]);
                hlpButtons[2].setText(channelTitlesLandscape[channelMode][1]);
            } else {
                hlpButtons[0].setText(channelTitlesPortrait[channelMode][0]);
                hlpButtons[1].setText(channelTitlesPortrait[channelMode][2]);
                hlpButtons[2].setText(channelTitlesPortrait[channelMode][1]);

            }
        }
    }

    /**
     * Must run after inflateLayout has rewritten eqButtonIds; initHlpViews calls it so eqButtons
     * exist before initViews calls selectEq.
     */
    private void initEqButtons() {
        for (int i = 0; i < eqButtonIds.length; i++) {
            eqButtons[i] = (Button) findViewById(eqButtonIds[i]);
            eqButtons[i].setOnClickListener(this);
        }
    }

    /**
     * Initializes the channel mode title, the popups and their shared listener,
     * and the views that only some devices show.
     */
    private void initEqControls() {
        channelNames[0] = getString(R.string.eq_42way);
        channelNames[1] = getString(R.string.eq_2way);
        channelNames[2] = getString(R.string.eq_3way);
        twoWayTitleLayout = (LinearLayout) findViewById(R.id.lay_2way_title);
        twoWayTitle = (TextView) findViewById(R.id.tv_2way_title);
        twoWayButton = (Button) findViewById(R.id.img_2way_sw);
        bassBoosterButton = (TextView) findViewById(R.id.eq_buttom_bass_booster);
        eqPopup = new PopupHelper(this);
        hlpPopup = new HlpPopup(this);
        if(DeviceManager.isReduced()) {
            findViewById(R.id.lay_electr).setVisibility(View.GONE);
            findViewById(R.id.lay_metal).setVisibility(View.GONE);
        }else {
            findViewById(R.id.lay_electr).setVisibility(View.VISIBLE);
            findViewById(R.id.lay_metal).setVisibility(View.VISIBLE);

        }
        // Shared by the band popup and the filter popup. actionType 0 sets the Q and 1 the
        // frequency of band key, as in the show(0, …) and show(1, …) calls in initSeekBars; 2 and
        // 3 set the HP and LP frequency from hlpPopup, where key is 0.
        popupListener = new PopupHelper.PopupListener() {
            @Override
            public void onAction(int actionType, int key, int value) {
                Logger.debug(actionType + "_" + key + "_" + value);
                HlpData data;
                switch (actionType) {
                    case 0:
                    case 1:
                        // When a preset is marked active, the current mode is reapplied to buttons
                        // and bars without sending a mode command, before the band is edited.
                        if(DeviceManager.settings().isPresetActive()){
                            setEqMode(DeviceManager.settings().getEqMode(),false);
                        }
                        // sendEqBand sends the band at settings().selectedBand, so the edited band
                        // must become the selected one before the sends below.
                        if(DeviceManager.settings().selectedBand!=key) {
                            DeviceManager.settings().selectedBand = key;
                            updateOperatingFrequency();
                        }
                        if(actionType==1) {
                            deviceManager.eqConfig().bands()[key].setFreq(value);
                        }else {
                            deviceManager.eqConfig().bands()[key].setQ(value);

                        }
                        refreshSeekBars();
                        sendEqBand(false);
                        sendEqBand(false);
                        break;
                    case 2:
                        data = DeviceManager.settings().getHlpData();
                        data.setHpFreq(value);
                        Logger.debug("==hlpData:"+data);
                        hlpView.refreshCurve();
                        sendHlpCommand();
                        // The value labels exist only on Fy devices; without them the curve and
                        // command have already gone out and only the label update is skipped.
                        if (hlpHpValue == null) return;
                        hlpHpValue.setText(data.getHpFreqText());
                        break;
                    case 3:
                        data = DeviceManager.settings().getHlpData();
                        data.setLpFreq(value);
                        Logger.debug("==hlpData:"+data);
                        hlpView.refreshCurve();
                        sendHlpCommand();
                        if (hlpLpValue == null) return;
                        hlpLpValue.setText(data.getLpFreqText());
                        break;
                }
            }
        };
        eqPopup.setListener(popupListener);
        hlpPopup.setListener(popupListener);


        // isExtended returns false, so no DialogHelper is created and the tv_hlp_hp and tv_hlp_lp
        // clicks use hlpPopup.
        if (isExtended()) {
            dialogHelper = new DialogHelper(this, this);
            dialogHelper.setListener(popupListener);
        }
        if (DeviceManager.is7604()) {
            DeviceManager.settings().getBassBooster().bind(this);
            if (DeviceManager.isFy3()) {
                twoWayTitleLayout.setVisibility(View.GONE);
            } else {
                twoWayTitleLayout.setVisibility(View.VISIBLE);
            }
            twoWayButton.setOnClickListener(this);
            // Slots 0, 1, 4 and 5 are the HP and LP frequency steps; the slope steps keep only
            // their click listener.
            hlpStepButtons[0].setOnTouchListener(hlpTouchListener);
            hlpStepButtons[1].setOnTouchListener(hlpTouchListener);
            hlpStepButtons[4].setOnTouchListener(hlpTouchListener);
            hlpStepButtons[5].setOnTouchListener(hlpTouchListener);
            bassBoosterButton.setOnClickListener(this);
            findViewById(R.id.ap2768_name_q_title).setVisibility(View.VISIBLE);
            hlpHeadButton.setTextColor(getColor(R.color.coloryellow));
            hlpMiddleButton.setTextColor(getColor(R.color.colorgreen));
            hlpTailButton.setTextColor(getColor(R.color.colorpurple));
            bassBoosterButton.setVisibility(View.VISIBLE);
            // User presets 0 to 2 show as U1 to U3 (1 gives U2); any other value shows U1.
            if (DeviceManager.settings().getUserPreset() < 3) {
                eqButtons[8].setText("U" + (DeviceManager.settings().getUserPreset() + 1));
            } else {
                eqButtons[8].setText("U1");
            }
            Logger.info("init currentMode:" + eqButtons[8].getText() + " " + DeviceManager.settings().getUserPreset());
        } else {
            if (DeviceManager.isFy())
                findViewById(R.id.ap2768_name_q_title).setVisibility(View.VISIBLE);
            twoWayTitleLayout.setVisibility(View.GONE);
            bassBoosterButton.setVisibility(View.GONE);
        }

        // Needs twoWayButton and channelNames set above and the position buttons found in
        // initViews.
        refreshChannelMode();

    }

    /**
     * Updates buttons and bars first; with sendCmd it sends the mode, then refreshes the gain
     * scale labels, which also rebinds the bars.
     */
    private void setEqMode(int id, boolean sendCmd) {
        selectEq(id);
        updateSeekBarVisibility();
        if (sendCmd) {
            // eqModeCmd is a shared array edited in place, so byte 3 keeps the last mode sent.
            byte[] out = CommandSender.eqModeCmd;
            out[3] = (byte) id;
            // On reduced devices preset 8 goes out as 6: id 8 gives out[3] = 6.
            if (DeviceManager.isReduced() && id == 8) {
                out[3] = 6;
            }
            CommandSender.send(out);
        }
        refreshGainLabels();

    }

    /**
     * No-op without HLP data or off Fy. On Fy 7604 the HP rows follow hasHp and the LP rows hasLp.
     * On other Fy devices speak types 4 and 5 (the sub and middle buttons in handleHlpClick) turn
     * the switch off, hide the HP rows and disable the switch; other types re-enable it and show
     * the rows, keeping the switch state.
     */
    private void updateSpeakVisibility() {
        if (DeviceManager.settings().getHlpData() == null) return;
        int currentSpeakType = DeviceManager.settings().getHlpData().getSpeakType();
        if (DeviceManager.isFy()) {
            if (DeviceManager.is7604()) {
                if (DeviceManager.settings().getHlpData().hasHp()) {
                    hlpRowLayouts[0].setVisibility(View.VISIBLE);
                    hlpRowLayouts[1].setVisibility(View.VISIBLE);
                } else {
                    hlpRowLayouts[0].setVisibility(View.GONE);
                    hlpRowLayouts[1].setVisibility(View.GONE);
                }
                if (DeviceManager.settings().getHlpData().hasLp() ) {
                    hlpRowLayouts[2].setVisibility(View.VISIBLE);
                    hlpRowLayouts[3].setVisibility(View.VISIBLE);
                } else {
                    hlpRowLayouts[2].setVisibility(View.GONE);
                    hlpRowLayouts[3].setVisibility(View.GONE);
                }
                return;
            }
            if (currentSpeakType != 4 && currentSpeakType != 5) {
                hlpSwitch.setEnabled(true);
                updateSwitchState();
                hlpRowLayouts[0].setVisibility(View.VISIBLE);
                hlpRowLayouts[1].setVisibility(View.VISIBLE);
            } else {
                setSwitchOn(false);
                updateSwitchState();
                hlpRowLayouts[0].setVisibility(View.GONE);
                hlpRowLayouts[1].setVisibility(View.GONE);
                hlpSwitch.setEnabled(false);
            }
        }
    }

    /**
     * Order: channel buttons, slope buttons, then the frequency button matching the LP frequency.
     */
    private void refreshHlpData() {
        if (DeviceManager.settings().getHlpData() == null) {
            return;
        }
        updateHlpButtons();
        updateHlpType();
        selectHlpFreqByHz(DeviceManager.settings().getHlpData().getLpFreq());
    }

    /**
     * Only local state and views change here; no command is sent.
     */
    private void updateSwitchState() {
        hlpSwitch.setImageResource(hlpSwitchOn ? R.mipmap.switch_on : R.mipmap.switch_off);
        hlpfTitle.setText(hlpSwitchOn ? R.string.eq_sound_effect_eq_qualcomm_text : R.string.eq_sound_effect_eq_lowpass_text);
        updateHlpText();
        updateHlpType();
    }

    /**
     * HLPF initialization
     */
    private void initHlpViews() {
        hlpView = (HLPView) findViewById(R.id.hlpview);
        passButton = (Button) findViewById(R.id.ap3768_dsp_pass);
        hpf6Button = (Button) findViewById(R.id.ap3768_dsp_pass_hpf6);
        hpf12Button = (Button) findViewById(R.id.ap3768_dsp_pass_hpf12);
        hpf24Button = (Button) findViewById(R.id.ap3768_dsp_pass_hpf24);
        passButton.setOnClickListener(this);
        hpf6Button.setOnClickListener(this);
        hpf12Button.setOnClickListener(this);
        hpf24Button.setOnClickListener(this);
        hlpHeadButton = (Button) findViewById(R.id.bt_hlp_head);
        hlpMiddleButton = (Button) findViewById(R.id.bt_hlp_middle);
        hlpTailButton = (Button) findViewById(R.id.bt_hlp_tail);
        hlpSpinnerLayout = (LinearLayout) findViewById(R.id.lay_hlpf_sp);
        hlpTitleLayout = (LinearLayout) findViewById(R.id.lay_hlpf_title);
        layout24Db = (FrameLayout) findViewById(R.id.lay_24db);
        // The table must be chosen before the loop below labels the buttons from it.
        if (DeviceManager.isFy()) {
            hlpFreqs = hlpFreqsAltHz;
        } else {
            hlpFreqs = hlpFreqsHz;
        }
        //init freqs at bottom
        for (int i = 0; i < hlpFreqButtonIds.length; i++) {
            hlpFreqButtons[i] = (Button) findViewById(hlpFreqButtonIds[i]);
            // Kilohertz labels drop the .0: 1500 gives 1.5K, 2000 gives 2.0K then 2K, 10000 gives
            // 10.0K then 10K.
            if (hlpFreqs[i] >= 1000) {
                String label = (hlpFreqs[i] / 1000f + "K").replace(".0", "");
                hlpFreqButtons[i].setText(label);
                Logger.debug(hlpFreqs[i]+"==set defaulthKHZ:" + label);
            } else {
                hlpFreqButtons[i].setText(hlpFreqs[i] + "Hz");
            }
            hlpFreqButtons[i].setOnClickListener(this);
        }
        hlpFlButton = (Button) findViewById(R.id.bt_hlp_fl);
        hlpFrButton = (Button) findViewById(R.id.bt_hlp_fr);
        hlpSubButton = (Button) findViewById(R.id.bt_hlp_lsub);
        hlpScroll = (HorizontalScrollView) findViewById(R.id.hscrollview);
        rightHlpLayout = (LinearLayout) findViewById(R.id.lay_right_hlp);
        hlpBottomLayout = (LinearLayout) findViewById(R.id.lay_hlp_bottom);
        hlpfTitle = (TextView) findViewById(R.id.tv_hlpf_title);
        hlpSwitch = (ImageView) findViewById(R.id.img_hlpf_sw);
        // Fy devices use the bottom list layout instead of the scrolling frequency buttons, and
        // only they get the link, user EQ and 2-way controls that onClick and handleHlpClick open.
        if (DeviceManager.isFy()) {
            linkButton  = (Button) findViewById(R.id.bt_link);
            linkButton.setOnClickListener(this);
            linkControl = new LinkControl(this, this);
            userEqControl = new UserEqControl(this, this);
            channel2WayControl = new Channel2WayControl(this, this);
            hlpScroll.setVisibility(View.GONE);
            rightHlpLayout.setVisibility(View.GONE);
            hlpBottomLayout.setVisibility(View.VISIBLE);
            slopeLabels[0] = getString(R.string.hpf_through);
            slopeLabels[1] = "-12dB";
            slopeLabels[2] = "-24dB";
            for(int i=0;i<hlpHpLpButtonIds.length;i++){
                hlpStepButtons[i] = (ImageButton) findViewById(hlpHpLpButtonIds[i]);
                hlpStepButtons[i].setOnClickListener(this);
            }
            for (int i = 0; i < hlpLayoutIds.length; i++) {
                hlpRowLayouts[i] = (LinearLayout) findViewById(hlpLayoutIds[i]);
            }
            hlpHpValue = (TextView) findViewById(R.id.tv_hlp_hp);
            hlpHpSlopeValue = (TextView) findViewById(R.id.tv_hlp_s_hp);
            hlpLpValue = (TextView) findViewById(R.id.tv_hlp_lp);
            hlpLpSlopeValue = (TextView) findViewById(R.id.tv_hlp_s_lp);
            // On 7604 the HP and LP value texts open hlpPopup when tapped.
            if(DeviceManager.is7604()) {
                hlpSpinnerLayout.setVisibility(View.GONE);
                linkButton.setVisibility(View.GONE);
                hlpLpValue.setOnClickListener(this);
                hlpHpValue.setOnClickListener(this);
            }else {
                linkButton.setVisibility(View.GONE);
                hlpSpinnerLayout.setVisibility(View.VISIBLE);
                hlpHeadButton.setText(R.string.position_bl);
                hlpMiddleButton.setText(R.string.speak_hlp_subr);
                hlpTailButton.setText(R.string.position_br);
            }
            hlpFlButton.setOnClickListener(this);
            hlpFrButton.setOnClickListener(this);
            hlpSubButton.setOnClickListener(this);
            hlpTitleLayout.setVisibility(View.GONE);
            layout24Db.setVisibility(View.GONE);
            // On Fy the first two slope buttons read -12dB and -24dB, matching slopeLabels.
            hpf6Button.setText("-12dB");
            hpf12Button.setText("-24dB");
            updateSwitchState();
            // 7604 order head, tail, middle, FL, FR, sub: updateTitle renames slots 0 to 2, and
            // updateHlpButtons selects the slot given by getSpeakTypeIndex.
            if(DeviceManager.is7604()) {
                hlpButtons[0] = hlpHeadButton;
                hlpButtons[1] =  hlpTailButton;
                hlpButtons[2] =  hlpMiddleButton;
                hlpButtons[3] =  hlpFlButton;
                hlpButtons[4] =  hlpFrButton;
                hlpButtons[5] =  hlpSubButton;
                updateTitle();
            }else {
                // Other Fy devices: slot = the speak type handleHlpClick sets for that button (FL
                // 0, FR 1, head 2, tail 3, sub 4, middle 5), so updateHlpButtons can select
                // hlpButtons[speakType].
                hlpButtons[2] =  hlpHeadButton;
                hlpButtons[5] =  hlpMiddleButton;
                hlpButtons[3] =  hlpTailButton;
                hlpButtons[0] =  hlpFlButton;
                hlpButtons[1] =  hlpFrButton;
                hlpButtons[4] =  hlpSubButton;
            }
        } else {
            hlpSwitch.setOnClickListener(this);
            hlpScroll.setVisibility(View.VISIBLE);
            rightHlpLayout.setVisibility(View.VISIBLE);
            hlpBottomLayout.setVisibility(View.GONE);
            hlpSpinnerLayout.setVisibility(View.GONE);
            hlpTitleLayout.setVisibility(View.GONE);
            layout24Db.setVisibility(View.VISIBLE);
            // Non-Fy: head 0, tail 1, middle 2, matching handleHlpClick's second switch; slots 3
            // to 5 hold the remaining buttons.
            hlpButtons[0] = hlpHeadButton;
            hlpButtons[2] = hlpMiddleButton;
            hlpButtons[1] =  hlpTailButton;
            hlpButtons[3] =  hlpFlButton;
            hlpButtons[4] =  hlpSubButton;
            hlpButtons[5] = hlpFrButton;
        }

        hlpHeadButton.setOnClickListener(this);
        hlpMiddleButton.setOnClickListener(this);
        hlpTailButton.setOnClickListener(this);
        // Needs hlpButtons filled above; initEqButtons runs here so eqButtons exist before
        // initViews calls selectEq.
        refreshHlpData();
        initEqButtons();
        updateSpeakVisibility();
    }

    private boolean isExtended() {
        return false;
    }

    /**
     * Writes the levels of channels 0 to 3 into bytes 3 to 6 of the shared frontLevelCmd array and
     * sends it, through the continuous path during user drags.
     */
    private void sendFlFrData(boolean isUserAction) {
        PadModel.Channel[] channels = DeviceManager.settings().getPad().getChannels();
        byte[] out = CommandSender.frontLevelCmd;
        out[3] = (byte) channels[0].getLevel();
        out[4] = (byte) channels[1].getLevel();
        out[5] = (byte) channels[2].getLevel();
        out[6] = (byte) channels[3].getLevel();
        Logger.debug("FL FR:" + out[3] + "_" + out[4]);
        if (isUserAction) {
            CommandSender.sendContinuous(out);
        } else {
            CommandSender.send(out);

        }
    }

    /**
     * Runs the step count times, so one repeat tick can move up to 10 steps. An id that matches no
     * step button returns false and changes nothing, which lets onClick's default branch call it
     * as the last handler.
     */
    private boolean applyHlpCommand(int id, int count) {
        boolean handled = false;
        for (int i = 0; i < count; i++) {
            switch (id) {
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
            hlpView.refreshCurve();
            updateHlpText();
            // Sends only when repeatDelay is 500, that is, not while a held button is repeating.
            if (repeatDelay == 500) {
                sendHlpCommand();
            }

        }
        return handled;
    }

    /**
     * Outside 42-way mode left, all and right map to positions 1, 0 and 2; otherwise, and for any
     * other id, the five position buttons map to their index in positionIds. Returns false when
     * the id is none of these.
     */
    private boolean handlePositionClick(int id) {
        if (!DeviceManager.settings().getPad().is42Way()) {
            if (id == R.id.position_left) {
                setPosition(1);
                return true;
            } else if (id == R.id.position_all_3way) {
                setPosition(0);
                return true;
            } else if (id == R.id.position_right) {
                setPosition(2);
                return true;
            }
        }
        for (int i = 0; i < positionIds.length; i++) {
            if (id == positionIds[i]) {
                DeviceManager.settings().getPad().setPosition(i, true);
                setPositionSelect(i);
                // 7604 builds the command from the model; other devices patch positionCmd.
                if (DeviceManager.is7604()) {
                    CommandSender.send(DeviceManager.settings().getPad().positionCmd());
                } else {
                    positionCmd[3] = (byte) i;
                    CommandSender.send(positionCmd);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Tries, in order, the frequency buttons, the channel buttons for this device and the preset
     * buttons; returns false so onClick can try the position and step handlers.
     */
    private boolean handleHlpClick(int id) { //关于以下的切换模式频率按钮切换
        for (int i = 0; i < hlpFreqButtonIds.length; i++) {
            if (id == hlpFreqButtonIds[i]) {
                hlpView.setHlpHz(hlpFreqs[i]);
                sendHlpCommand();
                selectHlpFreq(i);
                return true;
            }
        }
        if (DeviceManager.isFy() && !DeviceManager.is7604()) {
            switch (id) {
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
                    linkControl.show();
                    return true;
            }
        } else {
            switch (id) {
                case R.id.bt_hlp_head:
                    setSpeakType(0);
                    return true;
                case R.id.bt_hlp_middle:
                    setSpeakType(2);
                    return true;
                case R.id.bt_hlp_tail:
                    setSpeakType(1);
                    return true;
            }
        }

        for (int i = 0; i < eqButtonIds.length; i++) {
            if (id == eqButtonIds[i]) {
                // On 7604 the ninth preset button opens the user EQ control instead of selecting
                // preset 8.
                if (DeviceManager.is7604() && id == R.id.ap3768_dsp_eq_8) {
                    userEqControl.show();
                    return true;
                }
                setEqPreset(i);
                return true;
            }
        }
        return false;
    }

    private void selectHlpFreq(int index) {
        for (int i = 0; i < hlpFreqButtonIds.length; i++) {
            hlpFreqButtons[i].setSelected(i == index);
        }
    }

    private void sendHlpCommand() {
        Logger.debug("sen hlp cmd");
        DeviceManager.settings().applyHlp();
        DeviceManager.settings().sendHlp();
    }

    /**
     * Selects eqButtons[index] and clears the other eight. On 7604 modes 8 to 10 also select the
     * ninth button and label it U(index − 7): 9 gives U2. Any other index outside 0 to 8 leaves
     * all nine cleared.
     */
    private void setSelectedEq(int index) {
        int i = 0;
        while (true) {
            View view;
            if (i >= eqButtonIds.length) {
                if (DeviceManager.is7604()) {
                    Logger.info("===set7604EqSel= currentMode==:" + index);
                    if (index >= 8 && index < 11) {
                        eqButtons[8].setSelected(true);
                        eqButtons[8].setText("U" + (index - 7));
                        Logger.info("currentMode:" + eqButtons[8].getText());
                    }
                }
                return;
            }
            view =eqButtons[i];
            boolean isSelected = false;

            if (index == i) {
                isSelected = true;
            }

            view.setSelected(isSelected);
            i++;
        }
    }

    /**
     * Selects the button whose frequency equals hz and scrolls the frequency strip to it; with no
     * match none stays selected.
     */
    private void selectHlpFreqByHz(int hz) {
        for (int i = 0; i < hlpFreqButtonIds.length; i++) {
            hlpFreqButtons[i].setSelected(hz == hlpFreqs[i]);
            if (hz == hlpFreqs[i])
                hlpScroll.scrollTo(hlpFreqButtons[i].getLeft(), hlpFreqButtons[i].getTop());
        }
    }

    /**
     * HLPF devices show the compensation type through ModeMap; others show the selected band's
     * type, and nothing changes while no band is selected (-1).
     */
    private void refreshTypeIcon() {
        if (DeviceManager.hasHlpf()) {
            setDspTypeFromIndex(DeviceManager.settings().getCompensation().getType());
        } else if(DeviceManager.settings().selectedBand!=-1){
            setSelectedDspType(deviceManager.currentBands()[DeviceManager.settings().selectedBand].getType());
        }
    }

    /**
     * Without HLPF this edits and sends deviceManager.band(selectedBand), so a band must be selected.
     */
    private void setDspType(int type) {
        if (DeviceManager.hasHlpf()) {
            DeviceManager.settings().getCompensation().setType(type);
            sendDspType();
        } else {
            deviceManager.band(DeviceManager.settings().selectedBand).setType(type);
            sendEqBand(false);
        }
        setSelectedDspType(type);
    }

    /**
     * The model is updated before setEqMode so the bars and buttons it refreshes read the new
     * mode.
     */
    private void setEqPreset(int index) {
        Logger.debug("set Eqmode:" + index);
        DeviceManager.settings().selectedBand = -1;//用户选择后就，将上次的频率取消选择
        DeviceManager.settings().setEqMode(index);
        setEqMode(index, true);
    }

    /**
     * Non-HLPF devices also highlight the grid entry; eqAdapter must already exist, which
     * initViews ensures before its first call.
     */
    private void selectEq(int index) {
        Logger.info("setEQSelect:" + index);
        setSelectedEq(index);
        if (!DeviceManager.hasHlpf()) {
            eqAdapter.select(index);
            eqAdapter.notifyDataSetChanged();
        }
    }

    private void setSwitchOn(boolean isOn) {
        this.hlpSwitchOn = isOn;
    }

    /**
     * The value labels exist only on Fy devices; elsewhere this returns before reading anything.
     */
    private void updateHlpText() {
        HlpData data = DeviceManager.settings().getHlpData();
        Logger.debug("==hlpData:"+data);
        if (hlpHpValue == null) return;
        hlpHpValue.setText(data.getHpFreqText());
        hlpLpValue.setText(data.getLpFreqText());
        hlpHpSlopeValue.setText(slopString(data.getHpSlope()));
        hlpLpSlopeValue.setText(slopString(data.getLpSlope()));
    }

    /**
     * Clears all six channel buttons, then selects one. On non-Fy devices speak type 2 hides
     * frequency buttons 6 and up, leaving 20 to 250 Hz; on Fy devices the value labels are
     * refreshed instead.
     */
    private void updateHlpButtons() {
        hlpHeadButton.setSelected(false);
        hlpMiddleButton.setSelected(false);
        hlpTailButton.setSelected(false);
        hlpFlButton.setSelected(false);
        hlpFrButton.setSelected(false);
        hlpSubButton.setSelected(false);

        int speakType = DeviceManager.settings().getHlpData().getSpeakType();
        if(DeviceManager.is7604()) {
            speakType = DeviceManager.settings().getHlpData().getSpeakType();
            Logger.info("7604 speakType:" + speakType);
        }

        Logger.debug("init type status:" + speakType +DeviceManager.settings().getHlpData());
        Button targetButton;
        if(!DeviceManager.isFy()) {
            if (speakType != 2) {
                for (int i = 6; i < hlpFreqButtons.length; i++) {
                    hlpFreqButtons[i].setVisibility(View.VISIBLE);
                }//可选固定频率值
            } else {
                for (int i = 6; i < hlpFreqButtons.length; i++) {
                    hlpFreqButtons[i].setVisibility(View.GONE);
                }
            }
        }else {updateHlpText();}

        if(DeviceManager.is7604()) {
            Logger.info("is7604_FY2:"+speakType+" .. is42Way:"+DeviceManager.settings().getPad().is42Way()+":"+DeviceManager.settings().getPad().getChannelMode()+" getSpeakTypeIndex()"+DeviceManager.settings().getSpeakTypeIndex());
            // 7604 indexes by getSpeakTypeIndex to follow the head, tail, middle order set in
            // initHlpViews.
            targetButton =hlpButtons[DeviceManager.settings().getSpeakTypeIndex()];
        }else {
            targetButton =hlpButtons[speakType];
        }
        targetButton.setSelected(true);

    }

    private void setSpeakType(int type) {

        setSpeakTypeAndSend(type,true);
    }

    /**
     * The curve view takes the new type first; the optional command, the buttons and the row
     * visibility follow.
     */
    private void setSpeakTypeAndSend(int type, boolean sendCmd) {
        Logger.info("set speak type:" + type);
        hlpView.setSpeakType(type);
        if (sendCmd)
            sendHlpCommand();
        refreshHlpData();
        updateSpeakVisibility();
    }

    /**
     * LP slope 0 to 3 selects pass, hpf6, hpf12 or hpf24; any other value leaves all four cleared.
     * onClick sets the same four values through setHlptype.
     */
    private void updateHlpType() {
        if (DeviceManager.settings().getHlpData() == null) {
            return;
        }
        int type = DeviceManager.settings().getHlpData().getLpSlope();
        passButton.setSelected(false);
        hpf6Button.setSelected(false);
        hpf12Button.setSelected(false);
        hpf24Button.setSelected(false);
        View target;
        if (type == 0) {
            target = passButton;
        } else if (type == 1) {
            target = hpf6Button;
        } else if (type == 2) {
            target = hpf12Button;
        } else {
            if (type != 3) {
                return;
            }
            target = hpf24Button;
        }
        target.setSelected(true);
    }

    /**
     * Inflates the layout for the current device and orientation, fills the EQ button ids
     * and initializes the views.
     */
    private void inflateLayout() {
        // Fy3 devices use their own layout; the layout is inflated again on each configuration
        // change.
        int layoutId = DeviceManager.isFy3() ? R.layout.activity_ap3768_eq_fy3 : R.layout.activity_ap3768_eq;
        setContentView(layoutId);
        // The static id table is rewritten before initViews so every inflation maps buttons to
        // presets in the order for this device.
        if (!DeviceManager.is7900()) {
            for (int i = 0; i < eqButtonIdsSeq.length; i++) {
                AP3768EQActivity_FY6.eqButtonIds[i] = AP3768EQActivity_FY6.eqButtonIdsSeq[i];
            }
        }else {
            for (int i = 0; i < eqButtonIdsSeq.length; i++) {
                eqButtonIds[i] = eqButtonIdsAlt[i];
            }
            if (DeviceManager.usesSoftMode()) {
                TextView soundEffectText = (TextView) findViewById(R.id.ap3768_dsp_eq_4);
                soundEffectText.setText(R.string.eq_sound_effect_mode_soft_text);
            }
        }
        initViews();
    }

    /**
     * Positions 0 to 4 also move the thumb to the stored coordinate; other values only update the
     * buttons.
     */
    private void setPositionSelect(int position) {
        Logger.debug("set Position:" + position);
        if(position>=0&&position<5) {
            refreshThumbPosition();
        }
        // The five buttons exist only on Fy HLPF devices.
        if (positionButtons[0] != null) {
            for (int i = 0; i < positionButtons.length; i++) {
                positionButtons[i].setSelected(position == i);
            }
        }
        if (!DeviceManager.settings().getPad().is42Way()) {
            positionLeftButton.setSelected(position == 1);
            positionAllButton.setSelected(position == 0);
            positionRightButton.setSelected(position == 2);
        }

    }

    /**
     * Model first (true is passed through to PadModel), then buttons and thumb, then the command
     * the model builds.
     */
    private void setPosition(int position) {

        DeviceManager.settings().getPad().setPosition(position,true);
        setPositionSelect(position);
        CommandSender.send(DeviceManager.settings().getPad().positionCmd());

    }

    /**
     * On 7604 outside 42-way, y is forced to 0 so the thumb sits on the centre line, as in the
     * drag handler.
     */
    private void refreshThumbPosition() {
        if (DeviceManager.is7604()&&!DeviceManager.settings().getPad().is42Way()) {
            float x = DeviceManager.settings().getPad().getX();
            float y = 0;
            moveThumbTo(x, y);
        } else {
            float x = DeviceManager.settings().getPad().getX();
            float y = DeviceManager.settings().getPad().getY();
            moveThumbTo(x, y);
        }
    }

    private void repeatHlpCmd(int count) {
        applyHlpCommand(lastTouchedId, count);
    }

    private void sendChannelSwitch(int channelIndex, int state) {
        DeviceManager.settings().getPad().getChannels()[channelIndex].setSwitch(state);
        sendGainData(4, false);
    }

    /**
     * The next arrow shows while the visible scroll view can move forward, the previous arrow
     * while it can move back.
     */
    private void updateScrollArrows() {
        if (landscapeScroll != null) {
            Logger.info("==eq_sound_effect_scrollciew_land:"+landscapeScroll.canScrollHorizontally(1)+"_"+landscapeScroll.canScrollHorizontally(-1));
            if (landscapeScroll.canScrollHorizontally(1)) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
            }
            if (landscapeScroll.canScrollHorizontally(-1)) {
                preButton.setVisibility(View.VISIBLE);
            } else {
                preButton.setVisibility(View.INVISIBLE);
            }
        }
        if (portraitScroll != null) {
            Logger.info("==eq_sound_effect_scrollciew:"+portraitScroll.canScrollVertically(1)+"_"+portraitScroll.canScrollVertically(-1));

            if (portraitScroll.canScrollVertically(1)) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
            }
            if (portraitScroll.canScrollVertically(-1)) {
                preButton.setVisibility(View.VISIBLE);
            } else {
                preButton.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Flips the local switch and redraws; nothing is sent.
     */
    private void toggleHlpSwitch() {
        setSwitchOn(!hlpSwitchOn);
        updateSwitchState();
    }

    /**
     * During a user drag the continuous path is used; programmatic updates use a single send.
     */
    private void sendGainData(int channel, boolean isUserAction) {
        if (isUserAction) {
            CommandSender.sendContinuous(DeviceManager.settings().getPad().channelCmd(channel));
        } else {
            CommandSender.send(DeviceManager.settings().getPad().channelCmd(channel));

        }
    }

    /**
     * Same device dispatch as sendThumbCoordinate: 7900 sends the coordinate, HLPF devices the
     * front levels or balance/fade bytes, others the rear levels.
     */
    private void sendCoordinates(boolean isUserAction) {
        if (DeviceManager.is7900()) {
            sendPositionData(isUserAction);
        } else if (DeviceManager.hasHlpf()) {
            sendHlpOrFront(isUserAction);
        } else {
            sendRearLevels(isUserAction);
        }
    }

    /**
     * Euclidean distance from the stored pad coordinate, not from the view: a thumb at (3,4) is 5
     * from (0,0).
     */
    public double distanceFromThumb(double otherX, double otherY) {
        double dx = DeviceManager.settings().getPad().getX() - otherX;
        double dy = DeviceManager.settings().getPad().getY() - otherY;
        double v = Math.sqrt(dx * dx + dy * dy);
        Logger.debug(DeviceManager.settings().getPad().getX() + "_" + DeviceManager.settings().getPad().getY() + ":" + otherX + "_" + otherY + "=" + v);
        return v;
    }

    /**
     * HLPF devices show channel 0 here, others channel 2 together with its switch checkbox, which
     * is visible only without HLPF.
     */
    public void updateBottomLeftUi() {
        PadModel.Channel indexChannel;
        if (DeviceManager.hasHlpf()) {
            indexChannel = DeviceManager.settings().getPad().getChannels()[0];
        } else {
            indexChannel = DeviceManager.settings().getPad().getChannels()[2];
            bottomLeftCheck.setChecked(indexChannel.getSwitch() == 1);

        }
        bottomLeftValue1.setText(indexChannel.getLevelText());
        bottomLeftSeek1.setProgress(indexChannel.getLevel());
        bottomLeftValue2.setText("" + indexChannel.getDelay());
        bottomLeftSeek2.setProgress(indexChannel.getDelayProgress());
    }

    /**
     * HLPF devices show channel 1 here, others channel 3 with its checkbox.
     */
    public void updateBottomRightUi() {
        PadModel.Channel indexChannel;
        if (DeviceManager.hasHlpf()) {
            indexChannel = DeviceManager.settings().getPad().getChannels()[1];
        } else {
            indexChannel = DeviceManager.settings().getPad().getChannels()[3];
            bottomRightCheck.setChecked(indexChannel.getSwitch() == 1);

        }

        bottomRightValue1.setText(indexChannel.getLevelText());
        bottomRightSeek1.setProgress(indexChannel.getLevel());
        bottomRightValue2.setText("" + indexChannel.getDelay());
        bottomRightSeek2.setProgress(indexChannel.getDelayProgress());
    }

    /**
     * Makes the pad width min(parent width, parent height) while its height is set to the parent's
     * height, then rebuilds the pixel/coordinate matrices and re-places the thumb. Example: parent
     * 800×600 gives 600×600; parent 400×700 gives width 400 and height 700, while thumb mapping
     * and clamping still use 400 for both axes.
     */
    public void updateCoordinateArea() {
        Logger.info("updataCoordinateArea widht:" + coordWidth + "_" + coordinateParent.getWidth() + "_" + coordinateParent.getHeight());
        ViewGroup.LayoutParams param = coordinateArea.getLayoutParams();
        param.width = coordinateParent.getWidth() > coordinateParent.getHeight() ? coordinateParent.getHeight() : coordinateParent.getWidth();
        param.height =  coordinateParent.getHeight();
        if(DeviceManager.is7604()&&!DeviceManager.settings().getPad().is42Way()){
            Logger.info(" thumb height:"+param.height);
        }
        // Params are applied only when the size changed: onGlobalLayout calls this method, and
        // setting params on every call would request a new layout each time.
        if (coordWidth != param.width||coordHeight!=param.height) {
            coordWidth = param.width;
            coordHeight = param.height;

            Logger.info("update  thumb layout:"+coordWidth+"_"+coordHeight);
            coordinateArea.setLayoutParams(param);
        }

        // Inset by half the thumb so its centre, not its edge, spans the pad; both vertical bounds
        // use coordWidth.
        RectF to = new RectF(thumbView.getWidth() / 2, thumbView.getHeight() / 2, coordWidth - thumbView.getWidth() / 2, coordWidth - thumbView.getHeight() / 2);
        coordToThumbMatrix = new Matrix();
        coordToThumbMatrix.setRectToRect(thumbBounds, to, Matrix.ScaleToFit.FILL);
        thumbToCoordMatrix = new Matrix();
        thumbToCoordMatrix.setRectToRect(to, thumbBounds, Matrix.ScaleToFit.FILL);

        refreshThumbPosition();
        refreshPosition();

    }

    /**
     * Maps (x, y) from oldRC to newRC after clamping it into oldRC, which must have top smaller
     * than bottom (pixel space). Used for pixels to coordinates: with a 600 px pad and a 60 px
     * thumb oldRC is (30,30,570,570), so x = 300 maps to 0 and y = 30 to +7 on the ±7 pad. Returns
     * null if either rectangle is null.
     */
    PointF mapToViewClampedMin(RectF oldRC, RectF newRC, float x, float y) {
        if (oldRC != null && newRC != null) {
            PointF p = new PointF(0.0f, 0.0f);
            if (x < oldRC.left) {
                x = oldRC.left;
            }
            if (x > oldRC.right) {
                x = oldRC.right;
            }
            if (y < oldRC.top) {
                y = oldRC.top;
            }
            if (y > oldRC.bottom) {
                y = oldRC.bottom;
            }
            p.x = newRC.left + (((newRC.right - newRC.left) * (x - oldRC.left)) / (oldRC.right - oldRC.left));
            p.y = newRC.top + (((newRC.bottom - newRC.top) * (y - oldRC.top)) / (oldRC.bottom - oldRC.top));
            return p;
        }
        return null;
    }

    /**
     * Counterpart for a source rectangle whose top value exceeds its bottom (the y-up
     * coordinates): y is clamped between bottom and top. Used for coordinates to pixels: on the
     * same pad (0, 7) maps to (300, 30), and y = −7 maps to 570.
     */
    PointF mapToViewClampedMax(RectF oldRC, RectF newRC, float x, float y) {
        if (oldRC != null && newRC != null) {
            PointF p = new PointF(0.0f, 0.0f);
            if (x < oldRC.left) {
                x = oldRC.left;
            }
            if (x > oldRC.right) {
                x = oldRC.right;
            }
            if (y > oldRC.top) {
                y = oldRC.top;
            }
            if (y < oldRC.bottom) {
                y = oldRC.bottom;
            }
            p.x = newRC.left + (((newRC.right - newRC.left) * (x - oldRC.left)) / (oldRC.right - oldRC.left));
            p.y = newRC.top + (((newRC.bottom - newRC.top) * (y - oldRC.top)) / (oldRC.bottom - oldRC.top));
            return p;
        }
        return null;
    }

    /**
     * Builds every view reference for the current layout and runs again after each inflation, so
     * state held in fields (eqItems, seekHolders) must tolerate repeat calls.
     */
    public void initViews() {
        // Set first: initSeekBars and buildEqList below read it.
        deviceManager = DeviceManager.getInstance();
        // Forces updateCoordinateArea to size the pad in the new view tree.
        coordWidth = 0.0F;
        CommandSender.applyBackground(rootLayout = (ConstraintLayout) findViewById(R.id.ap3768_layout), getResources().getConfiguration().orientation);
        statusLayout = (LinearLayout) findViewById(R.id.ap3768_status);
        statusLayout1 = (LinearLayout) findViewById(R.id.ap3768_status1);
        statusLayout2 = (LinearLayout) findViewById(R.id.ap3768_status2);
        statusLayout3 = (LinearLayout) findViewById(R.id.ap3768_status3);
        balancePosLayout = (ConstraintLayout) findViewById(R.id.eq_balance_position);
        eqStatusLayout = (LinearLayout) findViewById(R.id.ap3768_status_eq);
        bdFrame = (FrameLayout) findViewById(R.id.framelay_bd);
        gainFrame = (FrameLayout) findViewById(R.id.framelay_gain);
        leftArrow = (ImageView) findViewById(R.id.ap3768_left_imageview);
        rightArrow = (ImageView) findViewById(R.id.ap3768_right_imageview);
        topArrow = (ImageView) findViewById(R.id.ap3768_top_imageview);
        bottomArrow = (ImageView) findViewById(R.id.ap3768_bottom_imageview);
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
        topArrow.setOnClickListener(this);
        bottomArrow.setOnClickListener(this);
        balanceModeSpinner = (Spinner) findViewById(R.id.sp_balance_mode);
        balanceModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // 7900 uses the ±7 pad with arrow buttons and no status rows.
        if (DeviceManager.is7900()) {
            thumbBounds = new RectF(-7, 7, 7, -7);
            statusLayout.setVisibility(View.GONE);
            statusLayout1.setVisibility(View.GONE);
            statusLayout2.setVisibility(View.GONE);
            statusLayout3.setVisibility(View.GONE);
            balancePosLayout.setVisibility(View.GONE);
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
            topArrow.setVisibility(View.VISIBLE);
            bottomArrow.setVisibility(View.VISIBLE);
            balanceModeSpinner.setVisibility(View.INVISIBLE);
            if (DeviceManager.showsSerial())
                findViewById(R.id.ap2768_name_sn).setVisibility(View.VISIBLE);
        } else {
            statusLayout1.setVisibility(View.VISIBLE);
            if (DeviceManager.hasHlpf()) {
                balanceModeSpinner.setVisibility(View.INVISIBLE);
                bdFrame.setVisibility(View.GONE);

                gainFrame.setVisibility(View.GONE);
                statusLayout.setVisibility(View.GONE);
                statusLayout1.setVisibility(View.GONE);
                thumbBounds = new RectF(-7, 7, 7, -7);

            } else {
                balanceModeSpinner.setVisibility(View.INVISIBLE);
                bdFrame.setVisibility(View.VISIBLE);
                gainFrame.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.VISIBLE);
                // Without HLPF the pad spans ±25, the range whose corners applyCirclePositions
                // measures from.
                thumbBounds = new RectF(-25, 25, 25, -25);
            }
            findViewById(R.id.ap2768_name_sn).setVisibility(View.GONE);
            statusLayout2.setVisibility(View.VISIBLE);
            statusLayout3.setVisibility(View.VISIBLE);
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
            topArrow.setVisibility(View.GONE);
            bottomArrow.setVisibility(View.GONE);
            if (DeviceManager.hasHlpf()) {
                statusLayout1.setVisibility(View.GONE);
                eqStatusLayout.setVisibility(View.VISIBLE);
                // Only Fy HLPF devices get the position buttons; refreshChannelMode and
                // setPositionSelect check for their absence.
                if (DeviceManager.isFy()) {
                    statusLayout2.setVisibility(View.GONE);
                    statusLayout3.setVisibility(View.GONE);
                    balancePosLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < positionIds.length; i++) {
                        positionButtons[i] = (Button) findViewById(positionIds[i]);
                        positionButtons[i].setOnClickListener(this);
                    }
                    positionLeftButton = (Button) findViewById(R.id.position_left);
                    positionRightButton = (Button) findViewById(R.id.position_right);
                    positionAllButton = (Button) findViewById(R.id.position_all_3way);
                    positionButtonsAlt[0] = positionLeftButton;
                    positionButtonsAlt[1] = positionAllButton;
                    positionButtonsAlt[2] = positionRightButton;
                    positionLeftButton.setOnClickListener(this);
                    positionRightButton.setOnClickListener(this);
                    positionAllButton.setOnClickListener(this);
                } else {
                    balancePosLayout.setVisibility(View.GONE);
                }
            }
        }

        coordinateParent = (LinearLayout) findViewById(R.id.ap3768);
        thumbView = (ImageView) findViewById(R.id.ap3768_thumb);
        thumbView.setOnTouchListener(thumbTouchListener);
        coordinateArea = (LinearLayout) findViewById(R.id.ap3768_coordinate_area);
        seekHolders.clear();

        freqDataLayout = (LinearLayout) findViewById(R.id.frequency_data_layout);
        initSeekBars();
        shieldView = (TextView) findViewById(R.id.ap3768_imget_shield);

        shieldView.setOnClickListener(this);

        resetButton = (TextView) findViewById(R.id.eq_buttom_reset);
        balanceButton = (TextView) findViewById(R.id.eq_buttom_balance);
        dspButton = (TextView) findViewById(R.id.eq_buttom_dsp);
        soundEffectButton = (TextView) findViewById(R.id.eq_buttom_sound_effect);
        hlpfButton = (TextView) findViewById(R.id.eq_buttom_sound_hlpf);
        delayButton = (TextView) findViewById(R.id.eq_buttom_delay);
        positionLayout = (LinearLayout) findViewById(R.id.lay_position_content);
        // Fy devices relabel the delay tab and get a DelayControl; every use of delayControl here
        // is guarded by isFy.
        if (DeviceManager.isFy()) {
            resetButton.setText(R.string.eq_buttom_restore_text);
            delayButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_delay, 0, 0);
            delayButton.setText(R.string.eq_progressbar_1);
            delayControl = new DelayControl(positionLayout, this);
        }
        surroundSpaceButton = (TextView) findViewById(R.id.eq_buttom_surround_space);
        delayButton.setOnClickListener(this);

        resetButton.setOnClickListener(this);
        balanceButton.setOnClickListener(this);
        dspButton.setOnClickListener(this);
        hlpfButton.setOnClickListener(this);
        soundEffectButton.setOnClickListener(this);

        soundEffectLayout = (LinearLayout) findViewById(R.id.eq_sound_effect_layout);
        soundEffectLayout.setVisibility(View.GONE);
        dspHlpLayout = (LinearLayout) findViewById(R.id.eq_dsp_hlp_layout);
        dspLayout = (LinearLayout) findViewById(R.id.eq_dsp_layout);
        balanceLayout = (LinearLayout) findViewById(R.id.eq_balance_layout);
        surroundLayout = (LinearLayout) findViewById(R.id.eq_sourround_layout);
        boosterLayout = (ConstraintLayout) findViewById(R.id.lay_booster);

        topLeftValue1 = (TextView) findViewById(R.id.eq_top_left_1);
        topLeftValue2 = (TextView) findViewById(R.id.eq_top_left_2);
        bottomLeftValue1 = (TextView) findViewById(R.id.eq_bottom_left_1);
        bottomLeftValue2 = (TextView) findViewById(R.id.eq_bottom_left_2);
        topRightValue1 = (TextView) findViewById(R.id.eq_top_right_1);
        topRightValue2 = (TextView) findViewById(R.id.eq_top_right_2);
        bottomRightValue1 = (TextView) findViewById(R.id.eq_bottom_right_1);
        bottomRightValue2 = (TextView) findViewById(R.id.eq_bottom_right_2);
        topLeftSeek1 = (VerticalSeekBar) findViewById(R.id.eq_top_left_progressbar1);
        topLeftSeek2 = (VerticalSeekBar) findViewById(R.id.eq_top_left_progressbar2);
        bottomLeftSeek1 = (VerticalSeekBar) findViewById(R.id.eq_bottom_left_progressbar1);
        bottomLeftSeek2 = (VerticalSeekBar) findViewById(R.id.eq_bottom_left_progressbar2);
        topRightSeek1 = (VerticalSeekBar) findViewById(R.id.eq_top_right_progressbar1);
        topRightSeek2 = (VerticalSeekBar) findViewById(R.id.eq_top_right_progressbar2);
        bottomRightSeek1 = (VerticalSeekBar) findViewById(R.id.eq_bottom_right_progressbar1);
        bottomRightSeek2 = (VerticalSeekBar) findViewById(R.id.eq_bottom_right_progressbar2);
        // HLPF bars: level 0 to 24 (shown as progress − 12 dB) and delay 0 to 18.
        if(DeviceManager.hasHlpf()){
            delayButton.setVisibility(View.VISIBLE);
            surroundSpaceButton.setVisibility(View.VISIBLE);
            topLeftSeek1.setMax(12*2);
            topLeftSeek2.setMax(18);
            bottomLeftSeek1.setMax(12*2);
            bottomLeftSeek2.setMax(18);
            topRightSeek1.setMax(12*2);
            topRightSeek2.setMax(18);
            bottomRightSeek1.setMax(12*2);
            bottomRightSeek2.setMax(18);
            hlpfButton.setVisibility(View.VISIBLE);
            Logger.debug("show hlpf");

        }else {
            delayButton.setVisibility(View.GONE);
            surroundSpaceButton.setVisibility(View.GONE);
            Logger.debug("hide hlpf");

            hlpfButton.setVisibility(View.GONE);
            soundEffectButton.setVisibility(View.VISIBLE);
        }

        topLeftSeek1.setOnSeekBarChangeListener(this);
        topLeftSeek2.setOnSeekBarChangeListener(this);
        bottomLeftSeek1.setOnSeekBarChangeListener(this);
        bottomLeftSeek2.setOnSeekBarChangeListener(this);
        topRightSeek1.setOnSeekBarChangeListener(this);
        topRightSeek2.setOnSeekBarChangeListener(this);
        bottomRightSeek1.setOnSeekBarChangeListener(this);
        bottomRightSeek2.setOnSeekBarChangeListener(this);

        compressValue = (TextView) findViewById(R.id.tv_compress_value);
        sb1Value = (TextView) findViewById(R.id.tv_sb1_value);
        sb2Value = (TextView) findViewById(R.id.tv_sb2_value);

        loudnessSwitch = (ImageView) findViewById(R.id.img_equal_loudness_sw);
        loudnessSwitch2 = (ImageView) findViewById(R.id.img_equal_loudness_sw2);
        surroundSwitch = (ImageView) findViewById(R.id.img_sourround_sw);
        sb1Switch = (ImageView) findViewById(R.id.img_equal_sb1_sw);
        sb2Switch = (ImageView) findViewById(R.id.img_equal_sb2_sw);

        dynamicCompSeek = (VerticalSeekBar) findViewById(R.id.eq_dynamic_comp);
        sub2Label = (TextView) findViewById(R.id.tv_sub2);
        sub1Label = (TextView) findViewById(R.id.tv_sub1);
        if(DeviceManager.hasCenter()){
            sub1Label.setText("SUB");
            sub2Label.setText("CENTER");

        }
        dynamicCompSeek.setOnSeekBarChangeListener(this);
        // setProgress here is not from the user, so onProgressChanged sends nothing for these
        // initial values.
        dynamicCompSeek.setProgress(DeviceManager.settings().getCompensation().getCompress());

        sb1Seek = (VerticalSeekBar) findViewById(R.id.eq_sb1);
        sb1Seek.setOnSeekBarChangeListener(this);
        sb1Seek.setProgress(DeviceManager.settings().getCompensation().getSb1());

        sb2Seek = (VerticalSeekBar) findViewById(R.id.eq_sb2);
        sb2Seek.setOnSeekBarChangeListener(this);
        sb2Seek.setProgress(DeviceManager.settings().getCompensation().getSb2());

        loudnessSwitch.setOnClickListener(this);
        loudnessSwitch2.setOnClickListener(this);
        surroundSwitch.setOnClickListener(this);
        sb1Switch.setOnClickListener(this);
        sb2Switch.setOnClickListener(this);
        DeviceManager.settings().getCompensation().bind(this);

        // Fy devices other than 7604 drive the second loudness switch; others drive the first and
        // hide the second's layout.
        if (DeviceManager.isFy()&&!DeviceManager.is7604()) {
            DeviceManager.settings().getCompensation().bindCompressViews(compressValue, surroundSwitch, loudnessSwitch2);
        } else {
            DeviceManager.settings().getCompensation().bindCompressViews(compressValue, surroundSwitch, loudnessSwitch);

            findViewById(R.id.lay_loudness_sw2).setVisibility(View.GONE);
        }
        DeviceManager.settings().getCompensation().bindSbViews(sb1Value, sb2Value, sb1Switch, sb2Switch,sb1Seek,sb2Seek);
        topLeftCheck = (CheckBox) findViewById(R.id.eq_checbox_1);
        topRightCheck = (CheckBox) findViewById(R.id.eq_checbox_2);
        bottomLeftCheck = (CheckBox) findViewById(R.id.eq_checbox_3);
        bottomRightCheck = (CheckBox) findViewById(R.id.eq_checbox_4);
        if (DeviceManager.hasHlpf()) {
            topLeftCheck.setVisibility(View.INVISIBLE);
            topRightCheck.setVisibility(View.INVISIBLE);
            bottomLeftCheck.setVisibility(View.INVISIBLE);
            bottomRightCheck.setVisibility(View.INVISIBLE);
        } else {
            topLeftCheck.setOnCheckedChangeListener(this);
            topRightCheck.setOnCheckedChangeListener(this);
            bottomLeftCheck.setOnCheckedChangeListener(this);
            bottomRightCheck.setOnCheckedChangeListener(this);
        }
        if (!DeviceManager.is7900()) {
            // true: show the stored levels on the pad bars without recomputing them.
            applyBalanceMode(true);
        } else {
            Logger.info(" ==config 7900..."+DeviceManager.getInstance().isDspConfigured());
            // 7900: with the DSP configured the DSP tab opens; otherwise the DSP tab is hidden and
            // the sound-effect panel shows. selectedEqButton is overwritten so setEqButtonSelect
            // at the end of this method opens the matching tab.
            if (DeviceManager.getInstance().isDspConfigured()) {
                this.soundEffectLayout.setVisibility(View.GONE);
                this.soundEffectButton.setVisibility(View.GONE);
                this.dspLayout.setVisibility(View.VISIBLE);
                selectedEqButton = R.id.eq_buttom_dsp;
                if (DeviceManager.isReduced()) {
                    this.dspButton.setVisibility(View.GONE);
                    this.balanceButton.setVisibility(View.GONE);
                }
            } else {
                this.dspButton.setVisibility(View.GONE);
                this.dspLayout.setVisibility(View.GONE);
                this.soundEffectLayout.setVisibility(View.VISIBLE);
                selectedEqButton = R.id.eq_buttom_sound_effect;
            }
        }
        // buildEqList needs deviceManager, set at the top of this method.
        buildEqList();
        eqGrid = (GridView) findViewById(R.id.ap3768_grisview);
        // Built after buildEqList so the grid shows the filled list; selectEq needs it on non-HLPF
        // devices.
        eqAdapter = new EqAdapter(this, eqItems, null);
        eqGrid.setAdapter(eqAdapter);
        eqGrid.setOnItemClickListener(this);

        // Slot index is the DSP type number onClick passes to setDspType (ls 0, perk 1, hs 2, blpf
        // 3, bhpf 4, hc 7, lc 8), so setSelectedDspType can highlight dspTypeIcons[type].
        dspTypeIcons = new ImageView[9];
        dspTypeIcons[0] = (ImageView) findViewById(R.id.ap3768_dsp_imget_ls); //LowShelf
        dspTypeIcons[1] = (ImageView) findViewById(R.id.ap3768_dsp_imget_perk);
        dspTypeIcons[2] = (ImageView) findViewById(R.id.ap3768_dsp_imget_hs);
        dspTypeIcons[3] = (ImageView) findViewById(R.id.ap3768_dsp_imget_blpf);
        dspTypeIcons[4] = (ImageView) findViewById(R.id.ap3768_dsp_imget_bhpf);
        // Slots 5 and 6 stay null; every loop over dspTypeIcons checks for null.
        dspTypeIcons[7] = (ImageView) findViewById(R.id.ap3768_dsp_imget_hc);
        dspTypeIcons[8] = (ImageView) findViewById(R.id.ap3768_dsp_imget_lc);


        for (int i = 0; i < dspTypeIcons.length; i++) {
            if(dspTypeIcons[i]!=null) {
                dspTypeIcons[i].setOnClickListener(this);
            }
        }
        eqIcon = (ImageView) findViewById(R.id.ap3768_dsp_imget_eq);
        gainIcon = (ImageView) findViewById(R.id.ap3768_dsp_imget_gain);
        eqIcon.setOnClickListener(this);
        gainIcon.setOnClickListener(this);
        minScale = (TextView) findViewById(R.id.min_scale);
        maxScale = (TextView) findViewById(R.id.max_scale);
        preButton = (ImageView) findViewById(R.id.ap3768_pre);
        nextButton = (ImageView) findViewById(R.id.ap3768_next);
        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        layoutTop = (LinearLayout) findViewById(R.id.ap3768_layout_top);
        layoutBottom = (LinearLayout) findViewById(R.id.ap3768_layout_bottom);
        loudSwitchLayout = (LinearLayout) findViewById(R.id.eq3_loud_switch);
        loudShowImage = (ImageView) findViewById(R.id.eq3_loud_show);
        loudShowImage.setOnClickListener(this);
        // Landscape uses the horizontal scroller and clears portraitScroll; the loudness row and
        // the 7900 text are shown only on 7900.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            show7900Text = (TextView) findViewById(R.id.show_7900);
            isPortrait = false;
            landscapeScroll = (HorizontalScrollView) findViewById(R.id.eq_sound_effect_scrollciew_land);
            portraitScroll = null;
            Logger.info("eq_sound_effect_scrollciew_land:"+landscapeScroll.canScrollHorizontally(4)+"_"+landscapeScroll.canScrollHorizontally(8));
            if (!DeviceManager.is7900()) {
                loudSwitchLayout.setVisibility(View.GONE);
                show7900Text.setVisibility(View.GONE);
            } else {
                loudSwitchLayout.setVisibility(View.VISIBLE);
                show7900Text.setVisibility(View.VISIBLE);
            }

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 7900 portrait splits vertical space by weights 27, 40 and 18 between the top rows,
            // the pad and the bottom rows.
            if (DeviceManager.is7900()) {
                LinearLayout.LayoutParams infoLayoutParams = (LinearLayout.LayoutParams) layoutTop.getLayoutParams();
                infoLayoutParams.weight = 27;
                layoutTop.setLayoutParams(infoLayoutParams);
                infoLayoutParams = (LinearLayout.LayoutParams) coordinateParent.getLayoutParams();
                infoLayoutParams.weight = 40;
                coordinateParent.setLayoutParams(infoLayoutParams);
                infoLayoutParams = (LinearLayout.LayoutParams) layoutBottom.getLayoutParams();
                infoLayoutParams.weight = 18;
                layoutBottom.setLayoutParams(infoLayoutParams);

            }
            isPortrait = true;
            portraitScroll = (ScrollView) findViewById(R.id.eq_sound_effect_scrollciew);
            Logger.info("eq_sound_effect_scrollciew:"+portraitScroll.canScrollVertically(2)+"_"+portraitScroll.canScrollVertically(1));
            if (!DeviceManager.is7900()) {
                loudSwitchLayout.setVisibility(View.INVISIBLE);
            } else {
                loudSwitchLayout.setVisibility(View.VISIBLE);
            }
        }
        loudShowImage.setImageResource(DeviceManager.settings().getLoudShow() == 1 ? R.mipmap.switch_on : R.mipmap.switch_off);

        // Order matters: initHlpViews fills eqButtons before selectEq reads them. initEqControls
        // needs hlpStepButtons, the head, middle and tail buttons and eqButtons. setEqButtonSelect
        // comes last because it uses bassBoosterButton.
        updateSeekBarVisibility();
        initHlpViews();
        selectEq(DeviceManager.settings().getEqMode());
        refreshGainLabels();
        updateCoordinateArea();
        // what = 0 does not repeat; the handler only refreshes the page arrows half a second
        // later.
        repeatHandler.sendEmptyMessageDelayed(0, 500L);

        initEqControls();
        setEqButtonSelect(selectedEqButton);
    }

    /**
     * Pixel centre to pad coordinate, clamped to the pad.
     */
    PointF thumbCenterCoord(float x, float y) {
        return mapToViewClampedMin(new RectF(thumbView.getWidth() / 2, thumbView.getHeight() / 2, coordWidth - thumbView.getWidth() / 2, coordWidth - thumbView.getHeight() / 2), thumbBounds, x, y);
    }

    /**
     * Fills the sound effect mode list once, with the 7900 order and list length when needed.
     */
    public void buildEqList() {
        // eqItems is an instance field kept across re-inflation, so the list is filled only when
        // empty. Non-7900 devices get all nine modes; 7900 gets eight, or nine including the user
        // entry once the DSP is configured.
        if(eqItems.size()==0) {
            if (!DeviceManager.is7900()) {
                for (int i = 0; i < soundNames.length; i++) {
                    eqItems.add(new EqItem(soundNames[i], soundPreIcons[i], soundRunIcons[i]));
                }
                return;
            }
            int len = 8;
            if (deviceManager.isDspConfigured()) {
                len = soundNamesAlt.length;
            }
            Logger.info(" list len:" + len + " platformType:" + EqSettings.platformType);
            for (int i = 0; i < len; i++) {
                eqItems.add(new EqItem(soundNamesAlt[i], soundPreIconsAlt[i], soundRunIconsAlt[i]));
            }
        }

    }

    public void sendDspType() {
        CommandSender.send(DeviceManager.settings().getCompensation().typeCmd());

    }

    /**
     * Inflates one EQ band SeekBar per band, binds its values and sets its listeners.
     */
    public void initSeekBars() {
        // Rows are rebuilt from scratch: holders and views are cleared, then one row per band is
        // inflated, bound and added.
        int length = this.deviceManager.currentBands().length;
        Logger.info("==============init  initSeekBar len:" + length + " data len:" + seekHolders.size());
        seekHolders.clear();
        freqDataLayout.removeAllViews();
        for (int i = 0; i < length; i++) {
            LayoutInflater inflater;
            int layoutId;
            if (DeviceManager.is5301()) {
                inflater = LayoutInflater.from(this);
                layoutId = R.layout.dsp5301_seekbar;
            } else {
                inflater = LayoutInflater.from(this);
                layoutId = R.layout.ap3768_seekbar;
            }
            View itemView = inflater.inflate(layoutId, null);
            // Inflated with no parent, the row has no layout params until addView below; the
            // posted task runs after that and sizes it for the orientation: full width in
            // portrait, full height in landscape.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                    if (isPortrait) {
                        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    }
                    itemView.setLayoutParams(layoutParams);
                }
            });
            SeekBarHolder holder = new SeekBarHolder();
            holder.seekBar = (VerticalSeekBar) itemView.findViewById(R.id.ap3768_seekbar);
            holder.nameText = (TextView) itemView.findViewById(R.id.ap2768_name);
            holder.serialText = (TextView) itemView.findViewById(R.id.ap2768_serialnumber);
            holder.showText = (TextView) itemView.findViewById(R.id.ap2768_show);
            holder.shieldText = (TextView) itemView.findViewById(R.id.ap3768_shield);
            holder.layout = (LinearLayout) itemView.findViewById(R.id.ap3768_layout1);
            holder.nameQText = (TextView) itemView.findViewById(R.id.ap2768_name_q);
            seekHolders.add(holder);
            bindSeekBar(i, holder);
            // A one-element array so the listener can update this band's last progress; a progress
            // equal to it is ignored.
            int[] lastValue = {0};
            // Per-iteration copy of i for the listeners.
            int bandIndex = i;
            holder.seekBar.setOnSeekBarChangeListener(new VerticalSeekBar.SeekBarListener() {
                @Override
                public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
                    lastTouchTime = System.currentTimeMillis();
                    if (fromUser && lastValue[0] != progress) {
                        lastValue[0] = progress;
                        Logger.debug(" progress max:" + bar.getMax() + " :" + progress);
                        if (DeviceManager.settings().isPresetActive()) {
                            setEqMode(DeviceManager.settings().getEqMode(), false);
                        }
                        // Label formulas: HLPF progress − gainRange/2; 7900 progress − 12; value
                        // mode 0 progress + 1 (0 to 119 shows 1 to 120); otherwise progress − 24
                        // (0 to 48 shows −24 to 24).
                        if (DeviceManager.hasHlpf()) {
                            deviceManager.eqConfig().bands()[bandIndex].setGain(progress);
                            holder.showText.setText("" + (progress - EqBandConfig.gainRange / 2));
                        } else if (DeviceManager.is7900()) {
                            holder.showText.setText("" + (progress - 12));
                            deviceManager.eqConfig().bands()[bandIndex].setGain(progress);
                        } else if (DeviceManager.settings().valueMode == 0) {
                            holder.showText.setText("" + (progress + 1));
                            deviceManager.eqConfig().bands()[bandIndex].setEqValue(progress);
                        } else {
                            holder.showText.setText("" + (progress - 24));
                            deviceManager.eqConfig().bands()[bandIndex].setGain(progress);
                        }
                        // sendEqBand sends settings().selectedBand, which onStartTrackingTouch set
                        // to this band.
                        sendEqBand(true);
                    }
                }

                @Override
                public void onStartTrackingTouch(VerticalSeekBar bar) {
                    lastValue[0] = bar.getProgress();
                    // Selecting the band first is what makes sendEqBand, here and during the drag,
                    // send this band.
                    DeviceManager.settings().selectedBand = bandIndex;
                    updateOperatingFrequency();
                    if (DeviceManager.hasHlpf()) {
                        holder.showText.setText("" + (lastValue[0] - EqBandConfig.gainRange / 2));
                        deviceManager.eqConfig().bands()[bandIndex].setGain(lastValue[0]);
                    } else if (DeviceManager.is7900()) {
                        holder.showText.setText("" + (lastValue[0] - 12));
                        deviceManager.eqConfig().bands()[bandIndex].setGain(lastValue[0]);
                    } else if (DeviceManager.settings().valueMode == 0) {
                        holder.showText.setText("" + (lastValue[0] + 1));
                        deviceManager.eqConfig().bands()[bandIndex].setEqValue(lastValue[0]);
                    } else {
                        holder.showText.setText("" + (lastValue[0] - 24));
                        deviceManager.eqConfig().bands()[bandIndex].setGain(lastValue[0]);
                    }
                    sendEqBand(true);
                }

                @Override
                public void onStopTrackingTouch(VerticalSeekBar bar) {
                    if (DeviceManager.settings().selectedBand != bandIndex) {
                        DeviceManager.settings().selectedBand = bandIndex;
                        updateOperatingFrequency();
                    }
                }
            });
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On 7604 the name opens the frequency popup (action 1) instead of selecting
                    // the band; the popup listener selects it when a value is chosen.
                    if (DeviceManager.is7604()) {
                        eqPopup.show(1, deviceManager.eqConfig().bands()[bandIndex].getFreq(), bandIndex);
                        return;
                    }
                    if (DeviceManager.settings().selectedBand != bandIndex) {
                        DeviceManager.settings().selectedBand = bandIndex;
                        updateOperatingFrequency();
                    }
                }
            });
            if (DeviceManager.isFy()) {
                holder.nameQText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Fy devices open the Q popup (action 0) from the Q label.
                        eqPopup.show(0, deviceManager.eqConfig().bands()[bandIndex].getQ(), bandIndex);
                    }
                });
            }
            holder.shieldText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            freqDataLayout.addView(itemView);
        }
    }

    public void sendPositionData(boolean isUserAction) {
        if (isUserAction) {
            CommandSender.sendContinuous(DeviceManager.settings().getPad().coordinateCmd());
        } else {
            CommandSender.send(DeviceManager.settings().getPad().coordinateCmd());
        }
    }

    /**
     * Shifts the stored coordinate from −7…7 to 0…14 after truncation: x = −3.6 gives −3, then 4.
     * Uses the shared balanceFadeCmd array.
     */
    public void sendBalanceFade(boolean isUserAction) {
        PadModel padModel = DeviceManager.settings().getPad();
        byte[] out = CommandSender.balanceFadeCmd;
        out[3] = (byte) ((byte) (int) padModel.getX() + 7);
        out[4] = (byte) ((byte) (int) padModel.getY() + 7);
        Logger.debug("Blance Fad:" + out[3] + "_" + out[4]);
        if (isUserAction) {
            CommandSender.sendContinuous(out);
        } else {
            CommandSender.send(out);

        }
    }

    /**
     * Non-Fy HLPF devices recompute the four front levels and send them; Fy devices send the
     * coordinate as balance/fade bytes.
     */
    public void sendHlpOrFront(boolean isUserAction) {
        if (!DeviceManager.isFy()) {
            applyBalanceLayout(false);
            sendFlFrData(isUserAction);
        } else {
            sendBalanceFade(isUserAction);
        }
    }

    /**
     * Channels 2 to 5 go into bytes 3 to 6 of the shared rearLevelCmd array.
     */
    public void sendRearData(boolean isUserAction) {
        PadModel.Channel[] channels = DeviceManager.settings().getPad().getChannels();
        byte[] out = CommandSender.rearLevelCmd;
        out[3] = (byte) channels[2].getLevel();
        out[4] = (byte) channels[3].getLevel();
        out[5] = (byte) channels[4].getLevel();
        out[6] = (byte) channels[5].getLevel();
        if (isUserAction)
            CommandSender.sendContinuous(out);
        else CommandSender.send(out);
    }

    /**
     * Levels are recomputed from the thumb before the send.
     */
    public void sendRearLevels(boolean isUserAction) {
        applyCirclePositions(false);
        sendRearData(isUserAction);
    }

    /**
     * Sends whichever band settings().selectedBand names, so callers must select the band first.
     */
    public void sendEqBand(boolean isUserAction) {
        EqBandConfig.Band band = deviceManager.band(DeviceManager.settings().selectedBand);
        Logger.debug("cmd eq:" + band);
        if (isUserAction) {
            CommandSender.sendContinuous(band.toCommand());
        } else {
            CommandSender.send(band.toCommand());
        }
    }

    /**
     * Reloads all values after a reset or after the device reports its initial state.
     */
    public void onInitialized() {
        Logger.info("Initialization:" + DeviceManager.summary());
        // Devices other than 7604 return to mode 0 with a reset EQ; 7604 keeps its stored mode.
        if (!DeviceManager.is7604()) {
            if (selectedEqButton == R.id.eq_buttom_dsp) {
                setEqButtonSelect(R.id.eq_buttom_dsp);
            }
            DeviceManager.settings().setEqMode(0);
            DeviceManager.settings().resetEq();
        }
        selectEq(DeviceManager.settings().getEqMode());
        if (DeviceManager.is7900()) {
            loudShowImage.setImageResource(DeviceManager.settings().getLoudShow() == 1 ? R.mipmap.switch_on : R.mipmap.switch_off);
        }
        if (DeviceManager.hasHlpf()) {
            dynamicCompSeek.setProgress(DeviceManager.settings().compensation.getCompress());
            sb1Seek.setProgress(DeviceManager.settings().compensation.getSb1());
            sb2Seek.setProgress(DeviceManager.settings().compensation.getSb2());
            if (DeviceManager.hasHlpf()) {
                hlpView.refreshCurve();
                refreshHlpData();
                if (DeviceManager.isFy()) {
                    delayControl.reload();
                }
            }
        }
        updateSeekBarVisibility();
        refreshSeekBars();
        // The thumb goes to the centre, then refreshPosition moves it to the stored coordinate
        // when the model's position is 0 to 4.
        moveThumbTo(0.0F, 0.0F);
        applyBalanceMode(true);
        refreshPosition();
        refreshChannelMode();
    }

    public void refreshSeekBars() {
        // A changed band count rebuilds all rows before binding.
        if(deviceManager.currentBands().length!=seekHolders.size()){
            initSeekBars();
        }
        for (int i = 0; i < seekHolders.size(); i++) {
            bindSeekBar(i, seekHolders.get(i));
            refreshTypeIcon();
        }
        // The name highlight moves only when the selected band differs from the one last
        // highlighted; an out-of-range value such as −1 clears the old highlight without selecting
        // a new one.
        if (selectedFreqIndex != DeviceManager.settings().selectedBand) {
            if(selectedFreqIndex!=-1 &&selectedFreqIndex>=0&&selectedFreqIndex<seekHolders.size()) {
                Logger.info("=========unselect=============:" + selectedFreqIndex);
                seekHolders.get(selectedFreqIndex).nameText.setSelected(false);
            }

            selectedFreqIndex = DeviceManager.settings().selectedBand;
            if(selectedFreqIndex>=0&&selectedFreqIndex<seekHolders.size()) {
                Logger.info("=========select=============" + selectedFreqIndex);
                seekHolders.get(selectedFreqIndex).nameText.setSelected(true);
            }
        }
    }

    /**
     * Fy devices highlight both the name and the Q label of the selected band.
     */
    public void updateOperatingFrequency() {
        Logger.info("===setCurrentOperatingFrequency====");
        selectedFreqIndex = DeviceManager.settings().selectedBand;
        if(DeviceManager.isFy()) {
            Logger.info("FrequencyBand:"+DeviceManager.settings().selectedBand );
            for (int i = 0; i < seekHolders.size(); i++) {
                seekHolders.get(i).nameText.setSelected(i == DeviceManager.settings().selectedBand);
                seekHolders.get(i).nameQText.setSelected(i == DeviceManager.settings().selectedBand);
            }
        }else {
            for (int i = 0; i < seekHolders.size(); i++) {
                seekHolders.get(i).nameText.setSelected(i == DeviceManager.settings().selectedBand);
            }
        }

    }

    /**
     * Shows icon index as pressed and the rest as released; null slots 5 and 6 are skipped, and an
     * index outside 0 to 8 leaves every icon released.
     */
    public void setSelectedDspType(int index) {
        for (int i = 0; i < dspTypeIcons.length; i++) {
            if (dspTypeIcons[i] != null) {
                dspTypeIcons[i].setImageResource(index == i ? R.mipmap.dsp_type_backgroud_pre : R.mipmap.dsp_type_backgroud_run);
            }
        }
    }

    /**
     * Translates through ModeMap.map when the index lies within it; otherwise the value is used as
     * the icon index directly.
     */
    public void setDspTypeFromIndex(int index) {
        if (index >= 0 && index < ModeMap.map.length) {
            index = ModeMap.map[index];
        }
        setSelectedDspType(index);
    }

    /**
     * Any tab except reset first resets all tab icons and colours and hides all panels, then the
     * switch lights the chosen tab and shows its panel. Reset leaves the current tab showing and
     * uses it to decide what to reset.
     */
    public void setEqButtonSelect(int id) {
        if (id != R.id.eq_buttom_reset) {
            selectedEqButton = id;
            balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_balance, 0, 0);
            dspButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_dsp, 0, 0);
            soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_sound_effect, 0, 0);
            if (DeviceManager.isFy()) {
                delayButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_delay, 0, 0);
                if (DeviceManager.is7604() && bassBoosterButton != null) {
                    bassBoosterButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.bass_booster_n, 0, 0);
                    bassBoosterButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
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
            dspHlpLayout.setVisibility(View.GONE);
            positionLayout.setVisibility(View.GONE);
            boosterLayout.setVisibility(View.GONE);
        }
        Logger.debug(selectedEqButton + " setEQButtomSelect:" + id);
        switch (id) {
            // On 7604 the previously open tab picks type and mode for bytes 3 and 4 of the reset
            // command: balance 3, bass booster 1, filter 2 with the speak type as mode, delay 4;
            // DSP resets its data and sends type 0, mode 0. onInitialized then reloads every view.
            case R.id.eq_buttom_reset: // reset
                CommandSender.startReset();
                if (DeviceManager.is7604()) {
                    byte mode = 0;
                    byte type = 0;
                    switch (selectedEqButton) {
                        case R.id.eq_buttom_balance:
                            DeviceManager.settings().getPad().reset();
                            type = 3;
                            mode = (byte)DeviceManager.settings().getPad().getChannelMode();
                            break;
                        case R.id.eq_buttom_bass_booster:
                            DeviceManager.settings().getBassBooster().reset();
                            type = 1;
                            mode = (byte)DeviceManager.settings().getPad().getChannelMode();
                            break;
                        case R.id.eq_buttom_sound_hlpf:
                            // On Fy3, or when resetsFromMcu is true, local filter data is left as
                            // is and only the command is sent.
                            if (DeviceManager.isFy3() || DeviceManager.resetsFromMcu()) {
                                Logger.info("dont reset data,reset from mcu");
                            } else {
                                DeviceManager.settings().resetHlp();
                            }
                            type = 2;
                            mode = (byte)DeviceManager.settings().getHlpData().getSpeakType();
                            break;
                        case R.id.eq_buttom_delay:
                            DeviceManager.settings().resetDelay();
                            type = 4;
                            mode = (byte)DeviceManager.settings().getPad().getChannelMode();

                            break;
                        case R.id.eq_buttom_dsp:
                            DeviceManager.settings().resetDsp();
                            break;
                    }
                    byte[] out = new byte[]{90, 70, 10, type, mode, 0};
                    CommandSender.send(out);
                    CommandSender.send(out);
                } else if(DeviceManager.isReduced()){
                    byte[] out = {90, 70, 4, 0};
                    CommandSender.send(out);
                    CommandSender.send(out);
                }else {
                    CommandSender.sendCode(36);
                    CommandSender.sendCode(36);
                }
                onInitialized();
                return;
            case R.id.eq_buttom_balance:
                balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_balance_pre, 0, 0);
                balanceButton.setTextColor(this.getResources().getColor(R.color.colorPrimary));
                balanceLayout.setVisibility(View.VISIBLE);
                // The pad is measured on first open, and the thumb is placed in a posted task so
                // it runs after the panel has been laid out.
                if (this.coordWidth == 0.0f) {
                    updateCoordinateArea();
                }
                thumbView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshThumbPosition();
                    }
                });
                return;
            case R.id.eq_buttom_bass_booster:
                boosterLayout.setVisibility(View.VISIBLE);
                DeviceManager.settings().getBassBooster().show();
                bassBoosterButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.bass_booster_s, 0, 0);
                bassBoosterButton.setTextColor(this.getResources().getColor(R.color.colorPrimary));
                return;
            case R.id.eq_buttom_sound_hlpf:
                hlpfButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.hlpf_d, 0, 0);
                hlpfButton.setTextColor(this.getResources().getColor(R.color.colorPrimary));
                dspHlpLayout.setVisibility(View.VISIBLE);
                return;

            case R.id.eq_buttom_delay:// 延时
                DeviceManager.isFy();
                delayButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.sourround_p, 0, 0);
                delayButton.setTextColor(this.getResources().getColor(R.color.colorPrimary));
                // Fy devices show the delay control in the position panel; others show the
                // surround panel.
                if (DeviceManager.isFy()) {
                    positionLayout.setVisibility(View.VISIBLE);
                    delayControl.show();
                    return;
                }
                surroundLayout.setVisibility(View.VISIBLE);
                return;
            case R.id.eq_buttom_dsp: //dsp
                dspButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_dsp_pre, 0, 0);
                dspButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                dspLayout.setVisibility(View.VISIBLE);
                return;
            case R.id.eq_buttom_sound_effect://Sound-Eq
                soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_sound_pre, 0, 0);
                soundEffectButton.setTextColor(this.getResources().getColor(R.color.colorPrimary));
                soundEffectLayout.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
        // Pad and compensation bars send only user changes that differ from the last value.
        if (fromUser && lastProgress != progress) {
            lastProgress = progress;
            onSeekValueChanged(seekBar.getId(), progress, true);
        }
    }

    /**
     * Sets the scale labels for the device and value mode, then rebinds the bars, whose maxima
     * also depend on value mode. Value mode 1 spans −24 to 24 and mode 0 spans 1 to 120; the
     * pressed icon marks the active mode.
     */
    public void refreshGainLabels() {
        if (DeviceManager.hasHlpf()) {
            minScale.setText("" + -EqBandConfig.gainRange / 2);
            maxScale.setText("" + EqBandConfig.gainRange / 2);
        } else if(!DeviceManager.is7900()){
            if(DeviceManager.settings().valueMode==1){
                minScale.setText("-24");
                maxScale.setText("24");
                gainIcon.setImageResource(R.mipmap.dsp_type_backgroud_pre);
                eqIcon.setImageResource(R.mipmap.dsp_type_backgroud_run);
            }else {
                minScale.setText("1");
                maxScale.setText("120");
                gainIcon.setImageResource(R.mipmap.dsp_type_backgroud_run);
                eqIcon.setImageResource(R.mipmap.dsp_type_backgroud_pre);
            }
        } else {
            minScale.setText("-12");
            maxScale.setText("12");
        }
        refreshSeekBars();
    }

    @Override
    public void onDataReceived(byte[] data, int length) {
        Logger.debug("==on data:" + length + " type:" + data[4]);
        // Only 6-byte reports are handled: byte 3 identifies the device, byte 4 the report type,
        // and byte 5 the channel for type 2. Type 0 breaks out to the preset and scale refresh at
        // the end once eqAdapter exists; every other type returns from its case.
        if (length == 6 && (CommandSender.toUnsigned(data[3]) == 5 || DeviceManager.matchesDevice(CommandSender.toUnsigned(data[3])))) {
            switch (CommandSender.toUnsigned(data[4])) {
                case 0:
                    for (int i = 0; i < data.length; i++) {
                        byte value = data[i];
                    }
                    if (eqAdapter == null) {
                        return;
                    }
                    break;
                case 1:
                    Logger.info("disdance:" + (System.currentTimeMillis() - lastTouchTime));
                    refreshSeekBars();
                    return;
                case 2:
                    if (DeviceManager.isFy()) {
                        delayControl.onDataChanged();
                        return;
                    }
                    // Channel order: 0 bottom-left, 1 bottom-right, 2 top-left, 3 top-right.
                    switch (CommandSender.toUnsigned(data[5])) {
                        case 0:
                            updateBottomLeftUi();
                            return;
                        case 1:
                            updateBottomRightUi();
                            return;
                        case 2:
                            updateTopLeftUi();
                            return;
                        case 3:
                            updateTopRightUi();
                            return;
                        default:
                            return;
                    }
                case 3:
                    setPositionSelect(DeviceManager.settings().getPad().getReportedPosition());
                    return;
                case 4:
                case 5:
                    refreshThumbPosition();
                    return;
                case 7:
                    if (!DeviceManager.hasHlpf()) {
                        return;
                    }
                    if (DeviceManager.isFy()) {
                        onSpeakModeChanged(false);
                        return;
                    }
                    refreshTypeIcon();
                    return;
                default:
                    return;
            }
        } else {
            // Second device family: type 2 moves the thumb, 3 redraws the loudness switch, 4
            // reloads everything.
            if (length != 6 || !DeviceManager.matchesAltDevice(data[3])) {
                return;
            }
            switch (CommandSender.toUnsigned(data[4])) {
                case 0:
                    if (eqAdapter == null) {
                        return;
                    }
                    break;
                case 1:
                    Logger.info("disdance:" + (System.currentTimeMillis() - lastTouchTime));
                    refreshSeekBars();
                    return;
                case 2:
                    refreshThumbPosition();
                    return;
                case 3:
                    loudShowImage.setImageResource((DeviceManager.settings().getLoudShow() == 1) ? R.mipmap.switch_on : R.mipmap.switch_off);
                    return;
                case 4:
                    onInitialized();
                    return;
                default:
                    return;
            }
        }
        // Reached only from report type 0.
        selectEq(DeviceManager.settings().getEqMode());
        updateSeekBarVisibility();
        refreshGainLabels();
    }

    /**
     * When a drag starts, the bar's own progress is sent once, at once.
     */
    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
        lastProgress = seekBar.getProgress();
        onSeekValueChanged(seekBar.getId(), lastProgress, true);
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {

    }

    /**
     * Pad bars map to channels: top-left 2, top-right 3, bottom-left 0, bottom-right 1, or 4, 5,
     * 2 and 3 without HLPF, the channels their panels show. Level
     * labels are progress - 12 with HLPF (24 → 12dB) and progress - 50 otherwise (100 → 50dB).
     * Delays show the progress as ms directly.
     */
    public void onSeekValueChanged(int seekBarId, int progress, boolean fromUser) {
        Logger.debug("setProgressChanged:" + progress);
        int shift = DeviceManager.hasHlpf() ? 0 : 2;
        if (seekBarId == R.id.eq_top_left_progressbar1) {
            DeviceManager.settings().getPad().getChannels()[2 + shift].setLevel(progress);
            sendGainData(2 + shift, fromUser);
            if(DeviceManager.hasHlpf()) {
                topLeftValue1.setText("" + (progress - 12) + "dB");

            }else {
                topLeftValue1.setText("" + (progress - 50) + "dB");
            }

        } else if (seekBarId == R.id.eq_top_left_progressbar2) {
            DeviceManager.settings().getPad().getChannels()[2 + shift].setDelay(progress);
            sendGainData(2 + shift, fromUser);
            topLeftValue2.setText("" + progress + "ms");

        } else if (seekBarId == R.id.eq_top_right_progressbar1) {
            DeviceManager.settings().getPad().getChannels()[3 + shift].setLevel(progress);
            sendGainData(3 + shift, fromUser);
            if(DeviceManager.hasHlpf()) {
                topRightValue1.setText("" + (progress - 12) + "dB");
            }else {
                topRightValue1.setText("" + (progress - 50) + "dB");
            }

        } else if (seekBarId == R.id.eq_top_right_progressbar2) {
            DeviceManager.settings().getPad().getChannels()[3 + shift].setDelay(progress);
            sendGainData(3 + shift, fromUser);
            topRightValue2.setText("" + progress + "ms");

        } else if (seekBarId == R.id.eq_bottom_left_progressbar1) {
            DeviceManager.settings().getPad().getChannels()[0 + shift].setLevel(progress);
            sendGainData(0 + shift, fromUser);
            if(DeviceManager.hasHlpf()) {
                bottomLeftValue1.setText("" + (progress - 12) + "dB");
            }else {
                bottomLeftValue1.setText("" + (progress - 50) + "dB");
            }

        } else if (seekBarId == R.id.eq_bottom_left_progressbar2) {
            DeviceManager.settings().getPad().getChannels()[0 + shift].setDelay(progress);
            sendGainData(0 + shift, fromUser);
            bottomLeftValue2.setText("" + progress + "ms");

        } else if (seekBarId == R.id.eq_bottom_right_progressbar1) {
            DeviceManager.settings().getPad().getChannels()[1 + shift].setLevel(progress);
            sendGainData(1 + shift, fromUser);
            if(DeviceManager.hasHlpf()) {
                bottomRightValue1.setText("" + (progress - 12) + "dB");
            }else {
                bottomRightValue1.setText("" + (progress - 50) + "dB");

            }

        } else if (seekBarId == R.id.eq_bottom_right_progressbar2) {
            DeviceManager.settings().getPad().getChannels()[1 + shift].setDelay(progress);
            sendGainData(1 + shift, fromUser);
            bottomRightValue2.setText("" + progress + "ms");

        } else if (seekBarId == R.id.eq_dynamic_comp) {
            DeviceManager.settings().getCompensation().setCompress(progress);
            sendDynamicCompData(fromUser);
        } else if (seekBarId == R.id.eq_sb1) {
            DeviceManager.settings().getCompensation().setSb1(progress);
            sendSbData(fromUser);
        } else if (seekBarId == R.id.eq_sb2) {
            DeviceManager.settings().getCompensation().setSb2(progress);
            sendSbData(fromUser);
        }
    }

    /**
     * Pad coordinate to pixel centre, clamped to thumbBounds.
     */
    PointF applyThumbCoord(float x, float y) {
        return mapToViewClampedMax(thumbBounds, new RectF(thumbView.getWidth() / 2, thumbView.getHeight() / 2, coordWidth - thumbView.getWidth() / 2, coordWidth - thumbView.getHeight() / 2), x, y);
    }

    /**
     * Finds the pixel size of one coordinate unit from the points (1,1) and (2,2): on a 600 px pad
     * with a 60 px thumb and ±7 bounds that is about 38.6 px in x and −38.6 px in y, negative
     * because y grows upward, so the top arrow adds p.y. The new centre is then converted, stored
     * and sent.
     */
    public void moveThumbByArrow(int id) {
        PointF p1 = applyThumbCoord(1, 1);
        PointF p2 = applyThumbCoord(2, 2);
        if (p1 != null && p2 != null) {
            PointF p = new PointF(p2.x - p1.x, p2.y - p1.y);
            switch (id) {
                case R.id.ap3768_left_imageview:
                    moveThumbView(thumbView.getLeft()-p.x, thumbView.getTop() );
                    break;
                case R.id.ap3768_right_imageview:
                    moveThumbView(thumbView.getLeft()+p.x, thumbView.getTop() );
                    break;
                case R.id.ap3768_top_imageview:
                    moveThumbView(thumbView.getLeft(), thumbView.getTop() + p.y);
                    break;
                case R.id.ap3768_bottom_imageview:
                    moveThumbView(thumbView.getLeft(), thumbView.getTop() - p.y);
                    break;
            }
            sendThumbCoordinate(thumbView.getLeft() + (thumbView.getWidth() / 2), thumbView.getTop() + (thumbView.getHeight() / 2));
        }
    }

    /**
     * Converts the coordinate to the thumb's centre in pixels and moves its top-left corner there.
     */
    void moveThumbTo(float x, float y) {
        Logger.debug("transmitThumbToCoord:" + x + "_" + y);
        PointF p = applyThumbCoord(x, y);
        if (p != null) {
            moveThumbView(p.x - (thumbView.getWidth() / 2), p.y - (thumbView.getHeight() / 2));
        }

    }

    /**
     * Binds one row by device: wide EQ uses max 119 with eqValue + 1 in value mode 0, or max 48
     * with the gain otherwise; Fy uses gainRange with a visible Q label; 7900 and HLPF use
     * gainRange and, when showsSerial, number the row from 1. A device matching none of these
     * leaves the row unbound.
     */
    public void bindSeekBar(int index, SeekBarHolder holder) {
        EqBandConfig.Band band = deviceManager.currentBands()[index];

        if (DeviceManager.hasWideEq()) {
            holder.nameText.setText(band.getName());
            holder.seekBar.setProgressDrawable(getDrawable(R.drawable.eq_seekbar_style));
            if (DeviceManager.settings().valueMode == 0) {
                holder.seekBar.setMax(119);
                holder.showText.setText("" + (band.getEqValue() + 1));
                holder.seekBar.setProgress(band.getEqValue());
            } else {
                holder.seekBar.setMax(24 * 2);
                holder.showText.setText("" + band.getGainText());
                holder.seekBar.setProgress(band.getGain());

            }

        } else if(DeviceManager.isFy()){
            holder.nameText.setText(band.getName());
            holder.nameQText.setVisibility(View.VISIBLE);
            holder.seekBar.setMax(EqBandConfig.gainRange);
            holder.showText.setText( band.getGainText());
            holder.nameQText.setText( band.getQText());
            holder.seekBar.setProgress(band.getGain());
            Logger.info(index+"  fy set gain max:"+ EqBandConfig.gainRange+"_GAIN:"+band.getGain());
        } else if (DeviceManager.is7900()||DeviceManager.hasHlpf()) {
            holder.nameText.setText(band.getName());
            if(DeviceManager.showsSerial()) {
                holder.serialText.setVisibility(View.VISIBLE);
                holder.serialText.setText("" + (index + 1));
            }
            if (DeviceManager.settings().getEqMode() != 8) {
                DeviceManager.hasHlpf();
            }
            holder.seekBar.setProgressDrawable(getDrawable(R.drawable.eq_seekbar_style));
            holder.seekBar.setMax(EqBandConfig.gainRange);
            holder.showText.setText(band.getGainText());
            holder.seekBar.setProgress(band.getGain());
        }
    }

    /**
     * Every branch hides the per-band shields; without HLPF the page-level shield is hidden too.
     */
    public void updateSeekBarVisibility() {
        int eqMode = DeviceManager.settings().getEqMode();
        int hiddenMode = 0;
        if (DeviceManager.is7900() || DeviceManager.hasHlpf() || DeviceManager.hasWideEq()) {
            hiddenMode = 8;
        }
        if(DeviceManager.hasHlpf()){
            for (int i = 0; i < seekHolders.size(); i++) {
                seekHolders.get(i).shieldText.setVisibility(View.GONE);
            }
        }else {
            if (eqMode == hiddenMode) {
                for (int i = 0; i < seekHolders.size(); i++) {
                    seekHolders.get(i).shieldText.setVisibility(View.GONE);
                }
            } else {
                for (int i = 0; i < seekHolders.size(); i++) {
                    seekHolders.get(i).shieldText.setVisibility(View.GONE);
                }
            }
            shieldView.setVisibility(View.GONE);
        }
    }

    /**
     * Clamps the top-left corner to 0 … coordWidth − thumb size on both axes, then positions the
     * thumb with layout directly rather than through layout params.
     */
    void moveThumbView(float x, float y) {
        if (thumbView != null) {
            if (x < 0.0f) {
                x = 0.0f;
            }
            if (x > coordWidth - thumbView.getWidth()) {
                x = coordWidth - thumbView.getWidth();
            }
            if (y < 0.0f) {
                y = 0.0f;
            }
            if (y > coordWidth - thumbView.getHeight()) {
                y = coordWidth - thumbView.getHeight();
            }
            thumbView.layout((int) x, (int) y, thumbView.getWidth() + ((int) x), ((int) y) + thumbView.getHeight());
        }
    }

    /**
     * Pixel centre to clamped coordinate stored in the model, then sent once by device type, as
     * sendCoordinates does with a plain send.
     */
    void sendThumbCoordinate(int x, int y) {
        PointF p = thumbCenterCoord(x, y);
        if (p != null) {
            DeviceManager.settings().getPad().setCoordinate(p.x, p.y);
            if (DeviceManager.is7900()) {
                sendPositionData(false);
            } else if (DeviceManager.hasHlpf()) {
                sendHlpOrFront(false);
            } else {
                sendRearLevels(false);
            }
        }
    }

    public void sendSbData(boolean isUserAction) {
        if (isUserAction) {
            CommandSender.sendContinuous(DeviceManager.settings().getCompensation().sbCmd());
        } else {
            CommandSender.send(DeviceManager.settings().getCompensation().sbCmd());

        }
    }

    /**
     * HLPF devices show channel 2 here, others channel 4 with its checkbox.
     */
    public void updateTopLeftUi() {
        PadModel.Channel indexChannel;
        if (DeviceManager.hasHlpf()) {
            indexChannel = DeviceManager.settings().getPad().getChannels()[2];
        } else {
            indexChannel = DeviceManager.settings().getPad().getChannels()[4];
            topLeftCheck.setChecked(indexChannel.getSwitch() == 1);
        }
        topLeftValue1.setText(indexChannel.getLevelText());
        topLeftSeek1.setProgress(indexChannel.getLevel());
        topLeftValue2.setText("" + indexChannel.getDelay());
        topLeftSeek2.setProgress(indexChannel.getDelayProgress());
    }

    public void sendDynamicCompData(boolean isUserAction) {
        if (isUserAction) {
            CommandSender.sendContinuous(DeviceManager.settings().getCompensation().compressCmd());
        } else {
            CommandSender.send(DeviceManager.settings().getCompensation().compressCmd());

        }
    }

    /**
     * HLPF devices show channel 3 here, others channel 5 with its checkbox.
     */
    public void updateTopRightUi() {
        PadModel.Channel indexChannel;
        if (DeviceManager.hasHlpf()) {
            indexChannel = DeviceManager.settings().getPad().getChannels()[3];
        } else {
            indexChannel = DeviceManager.settings().getPad().getChannels()[5];
            topRightCheck.setChecked(indexChannel.getSwitch() == 1);
        }
        topRightValue1.setText(indexChannel.getLevelText());
        topRightSeek1.setProgress(indexChannel.getLevel());
        topRightValue2.setText("" + indexChannel.getDelay());
        topRightSeek2.setProgress(indexChannel.getDelayProgress());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int channelIndex;
        switch (compoundButton.getId()) {
            case R.id.eq_checbox_1://top left
                channelIndex = 4;
                break;
            case R.id.eq_checbox_2: //top right
                channelIndex =5;
                break;
            case R.id.eq_checbox_3: //bottom left
                channelIndex = 2;
                break;
            case R.id.eq_checbox_4: //bottom right
                channelIndex = 3;
                break;
            default:
                return;
        }
        sendChannelSwitch(channelIndex, isChecked ? 1 : 0);
    }

    @Override
    public void onClick(View view) {
        Logger.info("v click:" + view);
        int id = view.getId();
        if (id == 0) {
            return;
        }
        switch (id) {
            case R.id.ap3768_right_imageview:
            case R.id.ap3768_left_imageview:
            case R.id.ap3768_top_imageview:
            case R.id.ap3768_bottom_imageview:
                moveThumbByArrow(view.getId());
                return;
            case R.id.bt_2way:
            case R.id.bt_3way:
            case R.id.bt_42way: {
                Logger.info("click:");
                onSpeakModeChanged(true);
                return;
            }
            case R.id.bt_ok:
                Logger.info("bt_okClick");
                return;
            // Toggles loudShow between 0 and 1, then sends the shared loudCmd with byte 2 set to
            // 0x03 and byte 3 the new state.
            case R.id.eq3_loud_show:
                if(DeviceManager.settings().getLoudShow() == 0) {
                    loudShowImage.setImageResource(R.mipmap.switch_on);
                    DeviceManager.settings().setLoudShow(1);
                } else {
                    loudShowImage.setImageResource(R.mipmap.switch_off);
                    DeviceManager.settings().setLoudShow(0);
                }
                byte[] out = CommandSender.loudCmd;
                out[2] = 0x03;
                out[3] = (byte)DeviceManager.settings().getLoudShow();
                CommandSender.send(out);
                return;
            // channel2WayControl is created only on Fy devices, in initHlpViews.
            case R.id.img_2way_sw:
                channel2WayControl.show();
                return;
            case R.id.img_sourround_sw:
                DeviceManager.settings().getCompensation().toggleSurround();
                sendDynamicCompData(false);
                return;
            case R.id.ap3768_dsp_imget_bhpf:
                setDspType(4);
                return;
            case R.id.ap3768_dsp_imget_blpf:
                setDspType(3);
                return;
            // Value mode 0 edits bands by EQ value and 1 by gain; refreshGainLabels rebinds the
            // bars for the new mode.
            case R.id.ap3768_dsp_imget_eq:
                DeviceManager.settings().valueMode=0;
                refreshGainLabels();
                return;
            case R.id.ap3768_dsp_imget_gain:
                DeviceManager.settings().valueMode=1;
                refreshGainLabels();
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
            case R.id.ap3768_dsp_imget_ls: //LowShelf
                setDspType(0);
                return;
            case R.id.ap3768_dsp_imget_perk:
                setDspType(1);
                return;
            // The four pass/HPF buttons set filter types 0 to 3, the values updateHlpType maps
            // back to these buttons.
            case R.id.ap3768_dsp_pass:
                hlpView.setHlptype(0);
                sendHlpCommand();
                updateHlpType();
                return;
            case R.id.ap3768_dsp_pass_hpf12:
                hlpView.setHlptype(2);
                sendHlpCommand();
                updateHlpType();
                return;
            case R.id.ap3768_dsp_pass_hpf24:
                hlpView.setHlptype(3);
                sendHlpCommand();
                updateHlpType();
                return;
            case R.id.ap3768_dsp_pass_hpf6:
                hlpView.setHlptype(1);
                sendHlpCommand();
                updateHlpType();
                return;
            // Scrolls forward 100 px per click inside a posted task, storing the offset in
            // settings; once the stored offset reaches the band rows' size it stays there.
            // Example: scrollX 250 gives offset 350. updateScrollArrows runs right after posting,
            // before the scroll itself.
            case R.id.ap3768_next: {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    landscapeScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceManager.settings().scrollOffset < freqDataLayout.getWidth()) {
                                DeviceManager.settings().scrollOffset = landscapeScroll.getScrollX() + 100;
                            } else {
                                DeviceManager.settings().scrollOffset = freqDataLayout.getWidth();
                            }
                            landscapeScroll.scrollTo(DeviceManager.settings().scrollOffset, landscapeScroll.getScrollY());
                        }
                    });
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    portraitScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceManager.settings().scrollOffset < freqDataLayout.getHeight()) {
                                DeviceManager.settings().scrollOffset = portraitScroll.getScrollY() + 100;
                            } else {
                                DeviceManager.settings().scrollOffset = freqDataLayout.getHeight();
                            }
                            portraitScroll.scrollTo(portraitScroll.getScrollY(), DeviceManager.settings().scrollOffset);
                        }
                    });
                }
                updateScrollArrows();
                return;
            }
            // Scrolls back 100 px per click; a stored offset of 0 or less is reset to 0.
            case R.id.ap3768_pre:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    landscapeScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceManager.settings().scrollOffset > 0) {
                                DeviceManager.settings().scrollOffset = landscapeScroll.getScrollX() - 100;
                            } else {
                                DeviceManager.settings().scrollOffset = 0;
                            }
                            landscapeScroll.scrollTo(DeviceManager.settings().scrollOffset, landscapeScroll.getScrollY());
                        }
                    });
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    portraitScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceManager.settings().scrollOffset > 0) {
                                DeviceManager.settings().scrollOffset = portraitScroll.getScrollY() - 100;
                            } else {
                                DeviceManager.settings().scrollOffset = 0;
                            }
                            portraitScroll.scrollTo(portraitScroll.getScrollY(), DeviceManager.settings().scrollOffset);
                        }
                    });
                }
                updateScrollArrows();
                return;
            // Resends the current mode.
            case R.id.bt_user1:
            case R.id.bt_user2:
            case R.id.bt_user3:
                setEqMode(DeviceManager.settings().getEqMode(), true);
                return;
            case R.id.eq_buttom_balance:
            case R.id.eq_buttom_bass_booster:
            case R.id.eq_buttom_delay:
            case R.id.eq_buttom_dsp:
            case R.id.eq_buttom_reset:
            case R.id.eq_buttom_sound_effect:
            case R.id.eq_buttom_sound_hlpf:
                setEqButtonSelect(view.getId());
                return;
            case R.id.img_equal_loudness_sw:
            case R.id.img_equal_loudness_sw2:
                DeviceManager.settings().getCompensation().toggleLoudness();
                sendDynamicCompData(false);
                return;
            case R.id.img_equal_sb1_sw:
                DeviceManager.settings().getCompensation().toggleSb1();
                sendSbData(false);
                return;
            case R.id.img_equal_sb2_sw:
                DeviceManager.settings().getCompensation().toggleSb2();
                sendSbData(false);
                return;
            case R.id.img_hlpf_sw:
                toggleHlpSwitch();
                return;
            case R.id.tv_hlp_hp: {
                HlpData data = DeviceManager.settings().getHlpData();
                Logger.info("is 43way:"+isExtended()+" :"+DeviceManager.settings().getPad().is42Way());
                if (isExtended()) {
                    dialogHelper.show(data, true);
                    return;
                }
                hlpPopup.setRange(data.getHpMin(), data.getHpMax());
                hlpPopup.show(2, data.getHpFreq(), 0);
                return;
            }
            case R.id.tv_hlp_lp: {
                HlpData data = DeviceManager.settings().getHlpData();
                if (isExtended()) {
                    dialogHelper.show(data, false);
                    return;
                }
                hlpPopup.setRange(data.getLpMin(), data.getLpMax());
                hlpPopup.show(3, data.getLpFreq(), 0);
                return;
            }
            // Tries filter and preset clicks, then position clicks, then the step buttons, each
            // handler returning false when the id is not its own.
            default:
                if (!handleHlpClick(view.getId()) && !handlePositionClick(view.getId())) {
                    applyHlpCommand(view.getId(), 1);
                }
                return;
        }
    }

    /**
     * Called when the device configuration changes (e.g., orientation).
     * <p>
     * Inflates the corresponding layout, and dismisses the HLP popup window if it exists.
     * </p>
     *
     * @param newConfig The new device configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-inflating runs initViews again on this same instance, so fields such as eqItems and
        // the static tables keep their contents; an open filter popup is dismissed.
        super.onConfigurationChanged(newConfig);
        inflateLayout();
        if (hlpPopup != null)
            hlpPopup.dismiss();
    }

    /**
     * Called when the activity is first created.
     * <p>
     * Sets up layout and controls, and registers the activity with the command sender.
     * </p>
     *
     * @param savedInstanceState The saved state, if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateLayout();
        // Attaches this activity to CommandSender once its views exist.
        CommandSender.attach(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {
        // A layout pass resizes the pad only while the balance panel is showing.
        if(balanceLayout.getVisibility()==View.VISIBLE) {
            updateCoordinateArea();

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Grid position equals preset index; choosing item 8, the user entry, also opens the DSP
        // tab.
        setEqPreset(position);
        if(DeviceManager.is7900()){
            if(position==8) {
                setEqButtonSelect(R.id.eq_buttom_dsp);
            }
        }else {
            if(position==8) {
                setEqButtonSelect(R.id.eq_buttom_dsp);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops reports reaching this activity and removes the layout listener added in onResume.
        ModeActivity.setDataListener(null);
        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

    }

    /**
     * Called when the activity is being resumed or returned to the foreground.
     * <p>
     * Updates the background visual state, registers the layout listener and the command sender,
     * and refreshes the coordinate area.
     * </p>
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("==onResume==");
        CommandSender.applyBackground(rootLayout, getResources().getConfiguration().orientation);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        ModeActivity.setDataListener(this);
        // Re-measures the pad and re-places the thumb.
        updateCoordinateArea();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops CommandSender only when the app as a whole has left the foreground.
        if (!ModeActivity.isAppInForeground(this)) {
            CommandSender.stop();
        }
    }

    /**
     * View references of one band row, built in initSeekBars.
     */
    class SeekBarHolder {
        LinearLayout layout;
        TextView showText;
        VerticalSeekBar seekBar;
        TextView nameText;
        TextView serialText;
        TextView nameQText;
        TextView shieldText;
    }
}
