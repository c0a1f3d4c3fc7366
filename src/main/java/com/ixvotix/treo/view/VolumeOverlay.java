/*
 * Drives a draggable floating button and a pop-up volume panel for an Android activity, keeping
 * the panel's controls in step with the DSP data held by DeviceManager and sending changes to the
 * device through CommandSender. initFloatViews, called directly or through prepare, looks up the
 * views, places the button and ends in setupVolumeViews, which builds either three Croller dials
 * (full mode) or two extra vertical seek bars (simple mode); this must happen before the click,
 * touch or data callbacks run. Each user change writes the new level into the DSP data, then
 * sendVolume packs the current values into a mode-specific packet. One Handler sequences the
 * delayed work: long-press detection, hiding the panel after 15 seconds, sizing the dials after
 * layout and first showing the button. Device reports arriving within 1.5 seconds of user input
 * are ignored so they do not fight the control being dragged.
 */
package com.ixvotix.treo.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sz.easyway.ewaylink.view.Croller;
import com.ixvotix.atomic.R;
import com.ixvotix.treo.CommandSender;
import com.ixvotix.treo.ModeActivity;

import media.DeviceDataListener;
import device.DeviceManager;
import logging.Logger;

/**
 * The constructor registers each instance with ModeActivity.setSourceCallback, so the instance
 * receives device data and the panel show and hide requests through the DeviceDataListener
 * methods.
 */
public class VolumeOverlay implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener, DeviceDataListener {
    /**
     * MSG_SHOW_FLOAT has no break in handleMessage, so it also runs the MSG_REFRESH_FLOAT step
     * after it.
     */
    private static final int MSG_SHOW_FLOAT = 0;
    private static final int MSG_LONG_CLICK = 1;
    private static final int MSG_UPDATE_FLOAT = 2;
    private static final int MSG_AUTO_HIDE = 3;
    private static final int MSG_BUILD_CROLLER = 4;
    private static final int MSG_REFRESH_FLOAT = 10;
    /**
     * MODE_VOLUME is the value passed to CommandSender.sendMode; MODE_SOURCE is the only cmdId
     * that onDataReceived acts on.
     */
    private static final int MODE_VOLUME = 2;
    private static final int MODE_SOURCE = 5;

    private ImageView floatButton;
    /**
     * Raw screen position at ACTION_DOWN; the total drag distance is measured from here, while
     * touchOffsetX/Y follow the previous event so each move applies only the latest step.
     */
    int downX;
    int downY;

    /**
     * Static, like the window bounds below, so the values outlive this instance and a later
     * initFloatViews can compare orientation and reuse the last button position; 1 means wider
     * than tall, 2 otherwise, and -1 means not yet initialised.
     */
    private static int lastOrientation = -1;
    int touchOffsetX;
    int touchOffsetY;
    int screenWidth;
    int screenHeight;
    private static int moveDistance;
    private static int windowLeft;
    private static int windowTop;
    private static int windowBottom;
    private static int windowRight;

    public TextView volumeText = null;
    public VerticalSeekBar volumeSeekBar = null;
    private RelativeLayout volumeLayout;

    private LinearLayout highVolLayout;
    private LinearLayout lowVolLayout;

    public TextView highVolumeText;
    public TextView lowVolumeText;
    public VerticalSeekBar highSeekBar;
    public VerticalSeekBar lowSeekBar;
    /**
     * Set on each user touch of a seek bar; onDataReceived drops MODE_SOURCE reports until 1500 ms
     * have passed since this time.
     */
    private long lastUserInputTime;
    private VerticalSeekBar.SeekBarListener volumeSeekListener;
    private TextView mainSpaceText;

    private ConstraintLayout mainVolLayout;

    private LinearLayout layout7900;

    private FrameLayout containerLow;

    private Croller crollerLow;
    private Croller crollerMid;

    private FrameLayout containerHigh;

    private FrameLayout containerMid;

    private Croller crollerHigh;
    private Croller.OnProgressChangedListener crollerListener;
    public TextView highLevelText;
    public TextView lowLevelText;
    public TextView masterLevelText;

    private boolean autoShowFloat = true;
    private Button addButton;
    private Button subButton;
    /**
     * Both are reset by setupVolumeViews; the handler adds the dials to their containers once per
     * setup and resizes them only when the low container's width differs from lastContainerWidth,
     * so a width of 0 (not yet measured) matches the reset value and does nothing.
     */
    private boolean crollersAttached = false;
    private int lastContainerWidth = 0;

    private ImageView volumeImage;

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.img_vol){
            CommandSender.sendMode(MODE_VOLUME);
        }else if(view.getId() == R.id.btn_add){
            adjustVolume(1);
        }else if(view.getId() == R.id.btn_sub){
            adjustVolume(-1);
        }else{
            if (!ModeActivity.volumePanelShown) {
                showVolumePanel(true);
            } else if (ModeActivity.volumePanelShown) {
                showVolumePanel(false);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        Logger.info("ontouch:" + event);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                touchOffsetX = (int) event.getRawX();
                touchOffsetY = (int) event.getRawY();
                downX = touchOffsetX;
                downY = touchOffsetY;
                Logger.info("action down");
                // Long press is detected here rather than by the platform: the message fires after
                // 800 ms unless ACTION_UP or a drag of more than 10 pixels removes it first.
                handler.sendEmptyMessageDelayed(MSG_LONG_CLICK, 800);
                return false;
            }
            case MotionEvent.ACTION_UP: {
                // Distance is the sum of absolute x and y changes from ACTION_DOWN; e.g. down at
                // (100, 200) and up at (104, 203) gives 4 + 3 = 7.
                moveDistance = Math.abs((int) (event.getRawX() - downX)) + Math.abs((int) (event.getRawY() - downY));
                handler.removeMessages(MSG_LONG_CLICK);
                // After any release the button is snapped back to the left edge, keeping only its
                // vertical position.
                refreshFloatBounds();
                // Under 10 pixels the event is left unconsumed so the view performs a click; from
                // 10 up returning true consumes the release and suppresses the click after a drag.
                if(moveDistance < 10) {
                    return false;
                }else{
                    return true;
                }
            }
            case MotionEvent.ACTION_MOVE: {
                //v.getTop()（左上角的Y坐标）//v.getBottom()( 右下角Y坐标)
                int left, right, top, bottom;
                int nowX = (int) event.getRawX();
                int nowY = (int) event.getRawY();
                // Delta since the previous event, not since ACTION_DOWN, because the view's
                // current bounds already include earlier moves.
                int movedX = (int) (event.getRawX() - touchOffsetX);
                int movedY = (int) (event.getRawY() - touchOffsetY);
                left = v.getLeft() + movedX;
                bottom = v.getBottom() + movedY;
                right = v.getRight() + movedX;
                top = v.getTop() + movedY;
                windowLeft = left;
                windowBottom = bottom;
                windowRight = right;
                windowTop = top;
                // Each edge is clamped while keeping the view's size; e.g. width 80 and a computed
                // left of -15 gives left 0 and right 80, and with screenWidth 1080 a right of 1100
                // gives right 1080 and left 1000.
                if (left < 0) {
                    windowLeft = 0;
                    windowRight = windowLeft + v.getWidth();
                }
                if (top < 0) {
                    windowTop = 0;
                    windowBottom = windowTop + v.getHeight();
                }
                if (windowRight > screenWidth) {
                    windowRight = screenWidth;
                    windowLeft = windowRight - v.getWidth();
                }
                if (windowBottom > screenHeight) {
                    windowBottom = screenHeight;
                    windowTop = windowBottom - v.getHeight();
                }
                v.layout(windowLeft, windowTop, windowRight, windowBottom);
                // Stores this event as the reference for the next move.
                touchOffsetX = nowX;
                touchOffsetY = nowY;
                moveDistance = Math.abs((int) (event.getRawX() - downX)) + Math.abs((int) (event.getRawY() - downY));
                v.postInvalidate();
                Logger.info("start move distance:" + moveDistance);
                // Once the finger has travelled more than 10 pixels the gesture counts as a drag,
                // so the pending long press is cancelled.
                if (moveDistance > 10) {
                    handler.removeMessages(MSG_LONG_CLICK);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Created as a field with no looper argument, so it is bound to the looper of the thread
     * constructing this object; all delayed UI work for this overlay goes through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LONG_CLICK:
                    Logger.info("longclick");
                    CommandSender.sendMode(MODE_VOLUME);
                    // After the long-press mode command, the icon is refreshed a second later so
                    // it reflects the source mode reported back in the DSP data.
                    this.sendEmptyMessageDelayed(MSG_UPDATE_FLOAT, 1000);
                    break;
                case MSG_UPDATE_FLOAT:
                    updateFloatIcon();
                    break;
                case MSG_AUTO_HIDE:
                    showVolumePanel(false);
                    break;
                case MSG_BUILD_CROLLER:
                    // containerLow is only set in full mode, so in simple mode this message does
                    // nothing.
                    if(containerLow == null){
                        return;
                    }
                    // size the crollers to their containers once the layout is measured
                    if (containerLow.getWidth() != lastContainerWidth) {
                        lastContainerWidth = containerLow.getWidth();
                        ViewGroup.LayoutParams layoutLowParams = new ViewGroup.LayoutParams(containerLow.getWidth(), containerLow.getHeight());
                        crollerLow.setLayoutParams(layoutLowParams);
                        ViewGroup.LayoutParams layoutMidParams = new ViewGroup.LayoutParams(containerMid.getWidth(), containerMid.getHeight());
                        crollerMid.setLayoutParams(layoutMidParams);
                        ViewGroup.LayoutParams layoutHighParams = new ViewGroup.LayoutParams(containerHigh.getWidth(), containerHigh.getHeight());
                        crollerHigh.setLayoutParams(layoutHighParams);
                        // The dials are added only once per setup, since adding a view that
                        // already has a parent throws; later width changes only update their
                        // layout params.
                        if(!crollersAttached) {
                            crollersAttached = true;
                            containerLow.addView(crollerLow);
                            containerMid.addView(crollerMid);
                            containerHigh.addView(crollerHigh);
                        }
                    }
                    break;
                // The icon is updated before the button is made visible; with no break, the bounds
                // refresh below also runs.
                case MSG_SHOW_FLOAT:
                    updateFloatIcon();
                    if(autoShowFloat && floatButton != null) floatButton.setVisibility(View.VISIBLE);
                case MSG_REFRESH_FLOAT:
                    refreshFloatBounds();
            }
        }
    };


    private Activity activity;

    /**
     * Last values sent for master, low and high; the listeners compare against them to skip
     * repeated progress values.
     */
    private int[] volumeLevels = {0, 0, 0}; // volume, low, high
    /**
     * Only used outside full mode: simple mode with 3 or 4 sends the per-channel packet, while 0
     * sends the default packet.
     */
    private int activeChannel = 0; // 0:master, 3:high, 4:low

    /**
     * Builds and sends one packet from the current DSP data; sendDirectly picks sendImmediate,
     * used while a control is moving, or sendQueued, used on release and button steps.
     */
    private void sendVolume(boolean sendDirectly) {
        if (DeviceManager.isFullMode()) {
            // Bytes are written into the array CommandSender.fullPacket itself: index 2 volume, 3
            // low, 4 high, 5 source mode; each value is cast to a byte, so only its low 8 bits are
            // sent.
            byte[] packet = CommandSender.fullPacket;
            DeviceManager.refreshDspData();
            packet[2] = (byte) DeviceManager.getDspData().getVolume();
            DeviceManager.refreshDspData();
            packet[3] = (byte) DeviceManager.getDspData().getLowLevel();
            DeviceManager.refreshDspData();
            packet[4] = (byte) DeviceManager.getDspData().getHighLevel();
            DeviceManager.refreshDspData();
            packet[5] = (byte) DeviceManager.getDspData().getSourceMode();
            if(sendDirectly) {
                CommandSender.sendImmediate(packet);
            }else{
                CommandSender.sendQueued(packet);
            }
        } else {
            // Simple mode after a low or high seek bar change sends only that channel: byte 2 is
            // the channel number and byte 3 its level.
            if(DeviceManager.isSimpleMode() && activeChannel != 0) {
                byte[] packet = CommandSender.channelPacket;
                packet[2] = (byte) activeChannel;
                DeviceManager.refreshDspData();
                // Any channel other than 3 is sent with the low level, so 4 and any other non-zero
                // value both read getLowLevel.
                if (activeChannel == 3) {
                    packet[3] = (byte) DeviceManager.getDspData().getHighLevel();
                } else {
                    packet[3] = (byte) DeviceManager.getDspData().getLowLevel();
                }
                if(sendDirectly) {
                    CommandSender.sendImmediate(packet);
                }else{
                    CommandSender.sendQueued(packet);
                }
            }else {
                // Used in simple mode after a master change (activeChannel 0) and in any mode that
                // is neither full nor simple: byte 2 volume, byte 3 source mode.
                byte[] packet = CommandSender.defaultPacket;
                DeviceManager.refreshDspData();
                packet[2] = (byte) DeviceManager.getDspData().getVolume();
                DeviceManager.refreshDspData();
                packet[3] = (byte) DeviceManager.getDspData().getSourceMode();
                if(sendDirectly) {
                    CommandSender.sendImmediate(packet);
                }else{
                    CommandSender.sendQueued(packet);
                }
            }
        }
    }

    /**
     * Only stores the activity and registers for callbacks; no views are touched until
     * initFloatViews.
     */
    public VolumeOverlay(Activity activity){
        this.activity = activity;
        ModeActivity.setSourceCallback(this);
    }

    /**
     * Steps the master seek bar and clamps to its range; e.g. progress 30 with max 30 and offset
     * +1 gives 31, clamped to 30, and progress 0 with offset -1 stays 0.
     */
    private void adjustVolume(int offset){
        int newVol = volumeSeekBar.getProgress() + offset;
        if(offset > 0){
            if(newVol > volumeSeekBar.getMax()){
                newVol = volumeSeekBar.getMax();
            }
        }else{
            if(newVol < 0){
                newVol = 0;
            }
        }
        volumeSeekBar.setProgress(newVol);
        volumeText.setText(""+newVol);
        volumeLevels[0] = newVol;
        DeviceManager.refreshDspData();
        DeviceManager.getDspData().setVolume(newVol);
        // Queued rather than immediate, and a fresh 15 second hide timer starts.
        sendVolume(false);
        scheduleAutoHide();
    }

    private void scheduleAutoHide(){
        // Removing the pending message first keeps a single timer, so each interaction pushes the
        // hide back to 15 seconds after it.
        handler.removeMessages(MSG_AUTO_HIDE);
        handler.sendEmptyMessageDelayed(MSG_AUTO_HIDE, 15000);
    }

    private View findView(int id){
        return activity.findViewById(id);
    }

    /**
     * Must run after initFloatViews has set layout7900 and mainVolLayout, which is the order
     * initFloatViews itself uses; the full and simple branches wire different views and the labels
     * of the other branch stay unset.
     */
    private void setupVolumeViews() {
        if (DeviceManager.isFullMode()) {
            mainSpaceText = (TextView) findView(R.id.tv_main_space);
            mainSpaceText.setVisibility(View.GONE);

            highVolLayout = (LinearLayout) findView(R.id.lay_vol_h);
            lowVolLayout = (LinearLayout) findView(R.id.lay_vol_l);

            highVolLayout.setVisibility(View.GONE);
            lowVolLayout.setVisibility(View.GONE);

            layout7900.setVisibility(View.VISIBLE);

            mainVolLayout.setVisibility(View.GONE);

            // The dials are not added yet; MSG_BUILD_CROLLER adds them once these containers have
            // a measured size.
            containerLow = (FrameLayout) findView(R.id.lay_vol_l2);
            containerHigh = (FrameLayout) findView(R.id.lay_vol_h2);
            containerMid = (FrameLayout) findView(R.id.lay_vol2);
            crollersAttached = false;

            lastContainerWidth = 0;

            crollerLow = new Croller(activity);
            crollerLow.setIsContinuous(true);
            crollerLow.setBackCircle_src(activity.getDrawable(R.drawable.circle));
            crollerHigh = new Croller(activity);
            crollerHigh.setIsContinuous(true);
            crollerHigh.setBackCircle_src(activity.getDrawable(R.drawable.circle));
            crollerMid = new Croller(activity);
            crollerMid.setIsContinuous(true);
            crollerMid.setBackCircle_src(activity.getDrawable(R.drawable.circle));

            // The shared listener tells the dials apart by these tags: "0" master, "1" high, "2"
            // low.
            crollerLow.setTag("2");
            crollerMid.setTag("0");
            crollerHigh.setTag("1");

            highSeekBar = (VerticalSeekBar) findView(R.id.volume_progressbar_h);
            lowSeekBar = (VerticalSeekBar) findView(R.id.volume_progressbar_l);

            // Each change updates the label and DSP data, then sends the full packet immediately;
            // a value equal to the last one stored returns before anything is sent.
            crollerListener = new Croller.OnProgressChangedListener() {
                @Override
                public void onProgressChanged(View view,int progress) {
                    int newProgress = progress;

                    scheduleAutoHide();
                    if("0".equals(view.getTag())) { // master volume
                        if(volumeLevels[0] == newProgress) return;
                        volumeLevels[0] = newProgress;
                        masterLevelText.setText(newProgress+"");
                        DeviceManager.refreshDspData();
                        DeviceManager.getDspData().setVolume(newProgress);
                    }else if("2".equals(view.getTag())) { // low
                        if(volumeLevels[1] == newProgress) return;
                        volumeLevels[1] = newProgress;
                        // Low and high labels show progress minus 7; e.g. progress 7 displays 0,
                        // progress 10 displays 3 and progress 0 displays -7.
                        lowLevelText.setText((newProgress - 7) + "");
                        DeviceManager.refreshDspData();
                        DeviceManager.getDspData().setLowLevel(newProgress);
                    }else{ // High
                        if(volumeLevels[2] == newProgress) return;
                        volumeLevels[2] = newProgress;
                        highLevelText.setText((newProgress - 7) + "");
                        DeviceManager.refreshDspData();
                        DeviceManager.getDspData().setHighLevel(newProgress);
                    }
                    sendVolume(true);
                }

                @Override
                public void onStopTrackingTouch(View view) {
                    scheduleAutoHide();
                    if("0".equals(view.getTag())) { // master volume
                        masterLevelText.setText(volumeLevels[0]+"");
                        DeviceManager.refreshDspData();
                        DeviceManager.getDspData().setVolume(volumeLevels[0]);
                    }else if("2".equals(view.getTag())) { // low
                        lowLevelText.setText((volumeLevels[1] - 7)+"");
                        DeviceManager.refreshDspData();
                        DeviceManager.getDspData().setLowLevel(volumeLevels[1]);
                    }else{ // High
                        highLevelText.setText((volumeLevels[2] - 7)+"");
                        DeviceManager.refreshDspData();
                        DeviceManager.getDspData().setHighLevel(volumeLevels[2]);
                    }
                    sendVolume(false);
                }
            };

            crollerHigh.setOnProgressChangedListener(crollerListener);
            crollerMid.setOnProgressChangedListener(crollerListener);
            crollerLow.setOnProgressChangedListener(crollerListener);

            highVolumeText = (TextView) findView(R.id.volume_show_h);
            lowVolumeText = (TextView) findView(R.id.volume_show_l);

            highLevelText = (TextView) findView(R.id.tv_vol_h2);
            lowLevelText = (TextView) findView(R.id.tv_vol_l2);
            masterLevelText = (TextView) findView(R.id.tv_vol2);

            DeviceManager.refreshDspData();
            // The low dial takes its maximum from getMaxMidLevel, the high dial from
            // getMaxHighLevel and the master dial from getMaxVolume.
            crollerHigh.setMax(DeviceManager.getDspData().getMaxHighLevel());
            DeviceManager.refreshDspData();
            crollerLow.setMax(DeviceManager.getDspData().getMaxMidLevel());
            DeviceManager.refreshDspData();
            crollerMid.setMax(DeviceManager.getDspData().getMaxVolume());

        } else if (DeviceManager.isSimpleMode()) {
            findView(R.id.tv_vol_main_title).setVisibility(View.VISIBLE);

            Logger.debug("=== vol main title ===");

            highVolLayout = (LinearLayout) findView(R.id.lay_vol_h);
            lowVolLayout = (LinearLayout) findView(R.id.lay_vol_l);

            highVolLayout.setVisibility(View.VISIBLE);
            lowVolLayout.setVisibility(View.VISIBLE);

            highVolumeText = (TextView) findView(R.id.volume_show_h);
            lowVolumeText = (TextView) findView(R.id.volume_show_l);

            highSeekBar = (VerticalSeekBar) findView(R.id.volume_progressbar_h);
            lowSeekBar = (VerticalSeekBar) findView(R.id.volume_progressbar_l);

            // In simple mode both channel bars are fixed at 0 to 20 and their labels show the raw
            // progress, with no offset.
            highSeekBar.setMax(20);
            lowSeekBar.setMax(20);

            volumeSeekListener = new VerticalSeekBar.SeekBarListener() {
                @Override
                public void onProgressChanged(VerticalSeekBar vertical, int progress, boolean fromUser) {
                    Logger.debug("onProgressChanged fromUser:" + fromUser);
                    scheduleAutoHide();
                    // Changes made by code, such as refreshVolumeViews setting progress, arrive
                    // with fromUser false and are not sent back to the device.
                    if (fromUser) {
                        lastUserInputTime = System.currentTimeMillis();
                        if (vertical.getId() == R.id.volume_progressbar_l) {
                            // activeChannel is set before the duplicate check, so a repeated value
                            // still selects the channel that the next sendVolume uses.
                            activeChannel = 4;
                            if(volumeLevels[1] == progress) return;
                            volumeLevels[1] = progress;
                            // Update ui
                            lowVolumeText.setText(progress + "");
                            // Update dspdata
                            DeviceManager.refreshDspData();
                            DeviceManager.getDspData().setLowLevel(progress);
                        } else{
                            activeChannel = 3;
                            if(volumeLevels[2] == progress) return;
                            volumeLevels[2] = progress;
                            // Update ui
                            highVolumeText.setText(progress + "");
                            // Update dspdata
                            DeviceManager.refreshDspData();
                            DeviceManager.getDspData().setHighLevel(progress);
                        }
                        sendVolume(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(VerticalSeekBar vertical) {
                    Logger.debug("onStopTrackingTouch");
                    lastUserInputTime = System.currentTimeMillis();

                    if (vertical.getId() == R.id.volume_progressbar_l) {
                        lowVolumeText.setText(volumeLevels[1] + "");
                        DeviceManager.refreshDspData();
                        DeviceManager.getDspData().setLowLevel(volumeLevels[1]);
                    } else{
                        highVolumeText.setText(volumeLevels[2] + "");
                        DeviceManager.refreshDspData();
                        DeviceManager.getDspData().setHighLevel(volumeLevels[2]);
                    }
                    // Sending on release goes through the queue, for the channel last set in
                    // activeChannel.
                    sendVolume(false);
                }

                @Override
                public void onStartTrackingTouch(VerticalSeekBar v) {
                    Logger.debug("onStartTrackingTouch");
                    lastUserInputTime = System.currentTimeMillis();
                }
            };

            highSeekBar.setOnSeekBarChangeListener(volumeSeekListener);
            lowSeekBar.setOnSeekBarChangeListener(volumeSeekListener);
        }
        // Both branches finish by loading the current DSP values into the controls just built.
        refreshVolumeViews();
    }

    /**
     * Copies DSP data into the panel's extra controls; in full mode the dials' progress and labels
     * are set but volumeLevels is left unchanged, while simple mode also stores the low and high
     * values there.
     */
    private void refreshVolumeViews() {
        if (DeviceManager.isFullMode()) {
            DeviceManager.refreshDspData();
            highLevelText.setText((DeviceManager.getDspData().getHighLevel() - 7) + "");
            DeviceManager.refreshDspData();
            crollerHigh.setProgress(DeviceManager.getDspData().getHighLevel());
            DeviceManager.refreshDspData();
            lowLevelText.setText((DeviceManager.getDspData().getLowLevel() - 7) + "");
            DeviceManager.refreshDspData();
            Logger.info("set volume l:" + DeviceManager.getDspData().getLowLevel());
            DeviceManager.refreshDspData();
            crollerLow.setProgress(DeviceManager.getDspData().getLowLevel());
            DeviceManager.refreshDspData();
            crollerMid.setMax(DeviceManager.getDspData().getMaxVolume());
            DeviceManager.refreshDspData();
            masterLevelText.setText(DeviceManager.getDspData().getVolume() + "");
            DeviceManager.refreshDspData();
            crollerMid.setProgress(DeviceManager.getDspData().getVolume());
        } else if (DeviceManager.isSimpleMode() && highSeekBar != null) {
            DeviceManager.refreshDspData();
            highSeekBar.setProgress(DeviceManager.getDspData().getHighLevel());
            DeviceManager.refreshDspData();
            lowSeekBar.setProgress(DeviceManager.getDspData().getLowLevel());
            DeviceManager.refreshDspData();
            volumeLevels[1] = DeviceManager.getDspData().getLowLevel();
            DeviceManager.refreshDspData();
            volumeLevels[2] = DeviceManager.getDspData().getHighLevel();
            lowVolumeText.setText(volumeLevels[1] + "");
            highVolumeText.setText(volumeLevels[2] + "");
        }

    }

    /**
     * Sets the shared panel flag on ModeActivity, which the click handler reads to decide whether
     * to show or hide.
     */
    public void showVolumePanel(boolean show){
        ModeActivity.volumePanelShown = show;
        Logger.info("setVolShow:" + show);
        if (show) {
            {
                volumeLayout.setVisibility(View.VISIBLE);
                // The dial sizing is delayed 100 ms so the containers are likely laid out; if
                // their width is still 0 it is tried again on the next show.
                handler.sendEmptyMessageDelayed(MSG_BUILD_CROLLER, 100);
                scheduleAutoHide();
            }
        } else {
            handler.removeMessages(MSG_AUTO_HIDE);
            {
                // INVISIBLE rather than GONE keeps the panel in layout, so its containers keep
                // their measured sizes.
                volumeLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Source mode 0 selects the mode_volume_n icon and 1 selects mode_volume_d; the floating
     * button is optional but volumeImage must already be set by initFloatViews.
     */
    public void updateFloatIcon(){
        int icon;
        DeviceManager.refreshDspData();
        if (DeviceManager.getDspData().getSourceMode() == 0) {
            icon = R.drawable.mode_volume_n;
            if(floatButton != null) floatButton.setBackgroundResource(icon);
        } else {
            DeviceManager.refreshDspData();
            if (DeviceManager.getDspData().getSourceMode() == 1) {
                icon = R.drawable.mode_volume_d;
                if(floatButton != null) floatButton.setBackgroundResource(icon);
            } else {
                // Any other source mode leaves both icons as they are.
                return;
            }
        }
        volumeImage.setBackgroundResource(icon);
    }

    @Override
    public void onDataReceived(byte[] data, int cmdId) {
        Logger.info("Data1:");
        if(cmdId == MODE_SOURCE) {
            Logger.debug("time distance:" + (System.currentTimeMillis() - lastUserInputTime));
            // skip device updates that arrive right after the user moved a control
            if (System.currentTimeMillis() - lastUserInputTime < 1500) {
                Logger.debug("ignore this data change");
            } else {
                // The master views are null until initFloatViews has run, so an early report
                // updates only what exists.
                if (volumeText != null && volumeSeekBar != null) {
                    DeviceManager.refreshDspData();
                    volumeText.setText(DeviceManager.getDspData().getVolume() + "");
                    DeviceManager.refreshDspData();
                    volumeSeekBar.setMax(DeviceManager.getDspData().getMaxVolume());
                    DeviceManager.refreshDspData();
                    volumeSeekBar.setProgress(DeviceManager.getDspData().getVolume());
                }
                refreshVolumeViews();
                updateFloatIcon();
            }
        }
    }

    @Override
    public void onVolumeShow() {
        showVolumePanel(true);

    }

    @Override
    public void onVolumeHide() {
        showVolumePanel(false);
        handler.removeMessages(MSG_REFRESH_FLOAT);
    }

    /**
     * Pins the button to the left edge and derives its top from the stored bottom, clamped to the
     * screen height; e.g. bottom 2000 on a 1920 pixel screen with a 120 pixel button gives top
     * 1800.
     */
    public void refreshFloatBounds(){
        if(floatButton == null) return;
        windowLeft = 0;
        windowRight = windowLeft + floatButton.getWidth();
        Logger.info("b:" + windowBottom + " screenHeight:" + screenHeight + "_" + screenWidth);
        if (windowBottom > screenHeight) {
            windowBottom = screenHeight;
        }
        windowTop = windowBottom - floatButton.getHeight();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) floatButton.getLayoutParams();
        params.leftMargin = windowLeft;
        params.topMargin = windowTop;
        // Position is applied through margins, so the layout keeps the snapped place instead of
        // the bounds set by v.layout during a drag.
        floatButton.setLayoutParams(params);
        Logger.info("init:" + windowLeft + " _" + windowTop + "_" + windowRight + "_" + windowBottom);
    }
    /**
     * Same as initFloatViews.
     */
    public void prepare(){ initFloatViews(); }
    public void initFloatViews(){
        // The floating button may be absent from the layout and is null-checked throughout; the
        // add, sub, image and volume views below are used without checks and must exist.
        floatButton = (ImageView) findView(R.id.fb_vol);
        if(floatButton != null) {
            floatButton.setVisibility(View.INVISIBLE);
            floatButton.setOnClickListener(this);
            floatButton.setOnLongClickListener(this);
            floatButton.setOnTouchListener(this);
        }
        addButton = (Button) findView(R.id.btn_add);
        subButton = (Button) findView(R.id.btn_sub);
        addButton.setOnClickListener(this);
        subButton.setOnClickListener(this);
        volumeImage = (ImageView) findView(R.id.img_vol);
        volumeImage.setOnClickListener(this);
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Real metrics include system bars, so the clamping in onTouch uses the full display size.
        windowManager.getDefaultDisplay().getRealMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        Logger.info("finish init floatingActionButton:" +
                floatButton + "_" + screenWidth + "_" + screenHeight + "t:" + windowTop + "_" + windowBottom + "_" + windowLeft + "_" + windowRight
        );
        // 1 when wider than tall, 2 otherwise; compared with the static lastOrientation to detect
        // a rotation since the previous init.
        int newOrientation = ((screenWidth > screenHeight) ? 1 : 2);
        // Both bounds at 0 means no earlier placement, so the button starts with its bottom at
        // half the screen height.
        if (windowTop == 0 && windowBottom == 0) {
            windowBottom = screenHeight / 2;
            Logger.info("init height:" + windowTop + " " + (screenHeight / 2));
        } else {
            if (lastOrientation != newOrientation){
            {
                // orientation changed: keep the button at the same relative height
                float position =  (float)windowBottom / screenWidth;
                Logger.info("position:"+position);
                windowBottom = (int)(screenHeight * position);
                float position2 =  (float)windowBottom / screenHeight;
                Logger.info("position2:"+position2);
                if(floatButton != null) {
                    windowTop = windowBottom - floatButton.getHeight();
                }
                Logger.info("top change to :" + windowTop + "_" + windowBottom);
                }
            }
        }
        lastOrientation = newOrientation;
        // The button stays invisible until this message a second later, when the icon is set, the
        // button is shown if autoShowFloat is true and its bounds are applied.
        handler.sendEmptyMessageDelayed(MSG_SHOW_FLOAT, 1000);
        volumeText = (TextView) findView(R.id.volume_show);
        volumeSeekBar = (VerticalSeekBar) findView(R.id.volume_progressbar);
        volumeLayout = (RelativeLayout) findView(R.id.volume_lay_vol);
        // Tapping the panel's own background closes it.
        volumeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVolumePanel(false);
            }
        });
        // Volume Element
        mainVolLayout = (ConstraintLayout) findView(R.id.lay_main_vol);

        layout7900 = (LinearLayout) findView(R.id.lay_vol_7900);

        layout7900.setVisibility(View.GONE);

        // The panel starts hidden. This also sets ModeActivity.volumePanelShown to false.
        showVolumePanel(false);
        // Master bar: only user changes are stored and sent immediately, while activeChannel is
        // reset to 0 on every change so sendVolume uses the default packet in simple mode.
        volumeSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.SeekBarListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                scheduleAutoHide();
                activeChannel = 0;
                Logger.debug("DspDataManager.getInstance().getDspData().getMUTEstatus():" + progress);
                if (fromUser) {
                    lastUserInputTime = System.currentTimeMillis();
                }
                if (fromUser && volumeLevels[0] != progress) {
                    volumeLevels[0] = progress;
                    volumeText.setText(progress + "");
                    // Update dspdata
                    DeviceManager.refreshDspData();
                    DeviceManager.getDspData().setVolume(progress);
                    DeviceManager.refreshDspData();
                    // A user volume change while source mode is 0 switches it to 1 and refreshes
                    // the icons before the packet is built, so that packet carries mode 1.
                    if(DeviceManager.getDspData().getSourceMode() == 0){
                        DeviceManager.refreshDspData();
                        DeviceManager.getDspData().setSourceMode(1);
                        updateFloatIcon();
                    }
                    sendVolume(true);
                }
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                // On release the stored master value is written again and sent through the queue.
                volumeText.setText(volumeLevels[0]+"");
                lastUserInputTime = System.currentTimeMillis();
                DeviceManager.refreshDspData();
                DeviceManager.getDspData().setVolume(volumeLevels[0]);
                sendVolume(false);
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                lastUserInputTime = System.currentTimeMillis();
            }
        });
        // Loads the current volume and maximum before building the mode-specific controls, which
        // also reset them from the DSP data.
        DeviceManager.refreshDspData();
        volumeText.setText(DeviceManager.getDspData().getVolume() + "");
        DeviceManager.refreshDspData();
        volumeSeekBar.setMax(DeviceManager.getDspData().getMaxVolume());
        DeviceManager.refreshDspData();
        volumeSeekBar.setProgress(DeviceManager.getDspData().getVolume());
        setupVolumeViews();
    }
}
