/*
 * Runs the main source-selection screen for a Bluetooth-linked audio unit: it lists the unit's
 * input sources, and for each tap it either opens that source's screen or asks the unit to switch.
 * Link events from the connect listener reset the parser and handshake state, then start a
 * handshake that the handler repeats until the unit answers. Bytes read from the device reach the
 * handler, are framed by parseBytes and are dispatched by onDataReceived, which uses a
 * two-character tag or command id to refresh the grid, buttons, seek bars and volume overlay and
 * passes data on to the static listeners. Static flags such as deviceSupported, and the
 * CommandSender.sourceEnabled gates, outlive a single instance and decide whether a source report
 * may open a new screen.
 */
package com.ixvotix.treo;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sz.easyway.ewaylink.RemoteActivity;
import com.ixvotix.atomic.R;
import com.ixvotix.treo.view.VerticalSeekBar;
import com.ixvotix.treo.view.VolumeOverlay;

import bluetooth.BluetoothService;
import bluetooth.ConnectStateListener;
import bluetooth.MusicPlayer;

import java.util.ArrayList;
import java.util.List;

import remote.RemoteCommand;
import remote.RemoteManager;

import callback.DataListener;
import media.DeviceDataListener;
import media.MusicLibrary;
import media.ModeGridAdapter;

import model.ModeItem;

import protocol.CommandParser;
import protocol.KeyCode;

import device.DeviceManager;

import logging.Logger;

import util.HexUtil;

import player.PlayerController;

import location.LocationHelper;

/**
 * One instance handles grid clicks, grid long clicks and clicks on the fixed buttons. The handler
 * and the connect listener are instance fields, so messages and link events run against the
 * activity that created them.
 */
public class ModeActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    /**
     * When true, grid taps and the EQ screen go ahead without a passed handshake, without an
     * active source and without the source lock check in onItemClick; within this class it is only
     * read.
     */
    public static boolean bypassChecks;
    /**
     * Set once the unit answers the handshake or sends a start packet; while false, incoming bytes
     * are read as handshake replies. Being static, it is reset explicitly on connect, on link loss
     * and in onDestroy.
     */
    private static boolean deviceSupported;
    /**
     * Counts handshake writes for the current connection: reset to 0 on connect, its parity picks
     * which of the two connect commands is sent, and retries stop once it reaches 10.
     */
    private static int connectAttempts;
    /**
     * Registered in onCreate and unregistered in onDestroy, but only while receiverRegistered says
     * the registration is live.
     */
    public static ModeActivity.ScanMediaReceiver mediaScanReceiver;
    /**
     * Raw list of ModeItem entries backing the grid adapter; refreshModeList clears and refills
     * this same object, so the adapter built in initViews sees the new items after
     * notifyDataSetChanged.
     */
    private List modeItems = new ArrayList();
    public LinearLayout backgroundLayout;
    private GridView modeGridView;
    private ModeGridAdapter modeAdapter;
    private LinearLayout connectLayout;
    private TextView btNameText;
    private TextView connectText;
    private Button btConnectButton;
    private LinearLayout swcLayout;
    private LinearLayout musicControlLayout;
    private String connectedDeviceName = null;
    /**
     * Set by the connected event and cleared on link loss and in onDestroy; isDeviceConnected also
     * checks its state, because a held device may not be connected.
     */
    private MusicPlayer remoteDevice = null;//当前蓝牙设备，可能未连接
    /**
     * True from the end of onCreate and between onResume and onPause; failed or lost connections
     * reopen the connect screen only while it is true.
     */
    private boolean resumed = false;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * modeIcons and modeLabels are parallel arrays of 18 entries, and index i of each, together
     * with index i of the device's source flags, describes one source; for example index 3 pairs
     * the Bluetooth icon with mode_bluetooth. A new source needs an entry at the same index in
     * both arrays.
     */
    int[] modeIcons = new int[]{R.drawable.home_radio_btn, R.drawable.mode_disc, R.drawable.home_aux_btn,
            R.drawable.home_btmusic_btn,
            R.drawable.home_usb_btn, R.drawable.home_sd_btn,
            R.drawable.mode_tv, R.drawable.mode_ipad, R.drawable.mode_dab, R.drawable.mode_mobileconnection,
            R.drawable.mode_localmedia, R.drawable.mode_cloudmedia, R.drawable.home_qcd_btn, R.drawable.mode_aux2, R.drawable.mic_run, R.drawable.mode_tz,
            R.drawable.mode_gx, R.drawable.home_dsp_btn};

    int[] modeLabels = new int[]{R.string.mode_radio, R.string.mode_disc, R.string.mode_aux,
            R.string.mode_bluetooth, R.string.mode_usb, R.string.mode_sd, R.string.mode_tv, R.string.mode_ipod,
            R.string.mode_dab, R.string.mode_mobile_internet, R.string.mode_local, R.string.mode_cloud, R.string.mode_Colorful_lights, R.string.mode_aux2, R.string.mode_mic,
            R.string.mode_tz, R.string.mode_gx, R.string.mode_Navigation};
    /**
     * Static listeners: dataListener gets every parsed packet longer than four bytes, and
     * sourceCallback gets source resets, navigation readiness and command-id-5 data, whichever
     * screen registered them last.
     */
    public static DataListener dataListener;
    public static DeviceDataListener sourceCallback;
    private LinearLayout noSourceLayout = null;

    private LinearLayout mainView;
    private ImageView modeImage = null;

    private VerticalSeekBar volumeSeekBar = null;
    private VerticalSeekBar bassSeekBar;
    private VerticalSeekBar trebleSeekBar;
    private TextView volumeText = null;
    private TextView bassValueText;
    private TextView trebleValueText;

    private ImageButton playPauseButton;
    private Button btnBluetooth;
    private Button btnAux2;
    private Button btnTz;
    private Button btnGx;
    private Button btnAux;

    private PlayerController playerController;
    /**
     * Public static latch read and set in the command-id-5 branch of onDataReceived and cleared in
     * the ZS/ZB branch just before sourceCallback is told of a source reset.
     */
    public static boolean volumePanelShown = false;
    private Button powerButton;
    /**
     * Created in onCreate before initViews, which calls initFloatViews on it. It receives
     * command-id-5 packets while a source callback is registered, and its panel is hidden whenever
     * a child screen returns with code 1 or 10086.
     */
    private VolumeOverlay volumeController;

    /**
     * Replaces any earlier callback. Passing null stops source resets and navigation events, and
     * also stops volume packets from reaching the overlay, because that forwarding sits inside the
     * same null check.
     */
    public static void setSourceCallback(DeviceDataListener callback) {
        sourceCallback = callback;
    }

    /**
     * Opens only after the handshake passed or with bypassChecks. The chip tests run in a fixed
     * order and the first match wins, so a chip matching two tests gets the earlier screen; if
     * none matches, nothing starts. Request code 10086 makes onActivityResult hide the volume
     * panel on return.
     */
    private void openEqActivity() {
        if (ModeActivity.deviceSupported || ModeActivity.bypassChecks) {
            Intent intent = null;
            Logger.debug("chipType:" + DeviceManager.getChipType());
            if (DeviceManager.isEq3ChipR() || DeviceManager.isEq3ChipL() || DeviceManager.isEq3ChipM() || DeviceManager.isEq3ChipN()) {
                intent = new Intent(this, EQ3Activity.class);
            } else if (DeviceManager.isEq2Chip()) {
                intent = new Intent(this, EQ2Activity.class);
            } else if (DeviceManager.isAp3768Fy6Chip()) {
                intent = new Intent(this, AP3768EQActivity_FY6.class);
            } else if (DeviceManager.isAp3768ChipH() || DeviceManager.isAp3768ChipR() || DeviceManager.isAp3768ChipC()) {
                intent = new Intent(this, AP3768EQActivity.class);
            } else if (DeviceManager.isFy5Chip()) {
                intent = new Intent(this, FY5_EQActivity.class);
            } else if (DeviceManager.isEqChip()) {
                intent = new Intent(this, EQActivity.class);
            }

            if (intent != null) {
                startActivityForResult(intent, 10086);
            }
        }
    }

    private void openRemoteActivity() {
        // Remote mode is set before the new screen starts, and this activity finishes right after,
        // so its onDestroy then releases the held device and clears the active device.
        RemoteManager.getInstance().setRemoteMode(true);
        Intent intent = new Intent(this, RemoteActivity.class);
        startActivityForResult(intent, 10086);
        finish();
    }

    private void openSwcKeyLearn() {
        Intent intent = new Intent(this, SwcKeyLearnActivity.class);
        startActivityForResult(intent, 10086);
    }

    /**
     * The no-source layout is shown only when the unit is disconnected or reports source 0 and the
     * location view is showing; the activity then detaches from CommandSender and stops. Otherwise
     * it stays attached only while the app is in front, devices without mode switching get the
     * grid, and the rest get the main panel. Example: connected, source 4, mode switching
     * supported gives a visible main view and a hidden grid.
     */
    private void showMainView() {
        Logger.info("show main:" + isDeviceConnected() + " " + "locationHelper.showLocationView():" + locationHelper.isShowLocationView());
        // When the unit is disconnected but the location view is not showing, control falls
        // through and the grid or main panel is shown as if connected.
        if (!isDeviceConnected() || DeviceManager.getEqSettings().getCurrentSource() == 0) {
            if (locationHelper.isShowLocationView()) {
                CommandSender.detachActivity();
                this.modeGridView.setVisibility(View.GONE);
                this.noSourceLayout.setVisibility(View.VISIBLE);
                // Without mode switching, mainView keeps its current visibility here; only the
                // grid is hidden.
                if (!DeviceManager.supportsModeSwitch()) {
                    return;
                }
                this.mainView.setVisibility(View.GONE);
                return;
            }
        }
        if (isAppInForeground(this)) {
            CommandSender.attachActivity(this);
        } else {
            CommandSender.detachActivity();
        }
        if (!DeviceManager.supportsModeSwitch()) {
            if (this.mainView != null) {
                this.mainView.setVisibility(View.GONE);
            }
            Logger.info(" 5301 gone...");
            this.modeGridView.setVisibility(View.VISIBLE);
            return;
        }
        this.mainView.setVisibility(View.VISIBLE);
        this.modeGridView.setVisibility(View.GONE);
    }

    /**
     * The labels come from buildMapApps in its fixed check order. With no map app installed a
     * plain dialog is shown and no sheet is built. The click lambda captures the same list, so a
     * row's position maps straight to its label.
     */
    private void showMapPicker() {
        List buildMapApps = this.buildMapApps();
        if (buildMapApps.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("").setMessage("NO MAPS").setPositiveButton("OK", null).show();
            return;
        }

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_layout);

        // The list is looked up on the dialog after setContentView, since the view only exists
        // once that layout is set.
        ListView listView = (ListView) bottomSheetDialog.findViewById(R.id.lv_maps);

        listView.setAdapter(new MapListAdapter(this, buildMapApps));

        listView.setOnItemClickListener((parent, view, position, id) -> onMapItemClick(buildMapApps, bottomSheetDialog, parent, view, position, id));

        bottomSheetDialog.show();
    }

    /**
     * Visibility follows the status that the command-id-11 branch stores just before calling this;
     * GONE also removes the button from the layout.
     */
    private void updatePowerButton() {
        Logger.info("===show power:" + DeviceManager.getDeviceState().isPowerVisible());
        if (DeviceManager.getDeviceState().isPowerVisible()) {
            Logger.info("====show power===");
            this.powerButton.setVisibility(View.VISIBLE);
        } else {
            Logger.info("====hide power===");
            this.powerButton.setVisibility(View.GONE);
        }
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Without the Bluetooth permissions the request is made instead, and
     * onRequestPermissionsResult comes back here once both are held, so the connect screen opens
     * after the user agrees.
     */
    private void openBluetoothConnect() {
        if (this.hasBluetoothPermission()) {
            startActivityForResult(new Intent(this, BTClientActivity.class), 10086);
        } else {
            this.requestBluetoothPermissions();
        }
    }

    /**
     * Each of the five buttons is selected only when its source id matches the current source: 4,
     * 13, 3, 15 and 16. The music controls use INVISIBLE rather than GONE, so they keep their
     * space and the layout does not shift when the source changes.
     */
    private void updateModeButtons() {
        int type = DeviceManager.getEqSettings().getCurrentSource();
        btnBluetooth.setSelected(type == 4);
        btnAux2.setSelected(type == 13);
        btnAux.setSelected(type == 3);
        btnTz.setSelected(type == 15);
        btnGx.setSelected(type == 16);
        Logger.info("current mode:" + type);
        if (type == 4) {
            musicControlLayout.setVisibility(View.VISIBLE);
        } else {
            musicControlLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each bar gets its maximum before its progress, then the three labels show the raw values.
     * Runs when a command-id-6 packet on a mode-switching device carries sub-type 2, 3 or 0x0a.
     */
    private void updateVolumeSeekBars() {
        DeviceManager.getDeviceState();
        volumeSeekBar.setMax(DeviceManager.getEqSettings().getVolumeMax());
        DeviceManager.getDeviceState();
        volumeSeekBar.setProgress(DeviceManager.getEqSettings().getVolume());

        DeviceManager.getDeviceState();
        bassSeekBar.setMax(DeviceManager.getEqSettings().getBassMax());
        DeviceManager.getDeviceState();
        bassSeekBar.setProgress(DeviceManager.getEqSettings().getBass());

        DeviceManager.getDeviceState();
        trebleSeekBar.setMax(DeviceManager.getEqSettings().getTrebleMax());
        DeviceManager.getDeviceState();
        trebleSeekBar.setProgress(DeviceManager.getEqSettings().getTreble());

        DeviceManager.getDeviceState();
        trebleValueText.setText("" + DeviceManager.getEqSettings().getTreble());
        DeviceManager.getDeviceState();
        bassValueText.setText("" + DeviceManager.getEqSettings().getBass());

        DeviceManager.getDeviceState();
        volumeText.setText("" + DeviceManager.getEqSettings().getVolume());
    }

    /**
     * State 1 shows the pause image, meaning the unit is playing; any other state shows the play
     * image.
     */
    private void updatePlayStatus() {
        int playState = this.playerController.getPlayState();
        Logger.info("updatePlayStatus:" + playState);
        this.playPauseButton.setBackgroundResource(playState == 1 ? R.drawable.music_pause : R.drawable.music_play);
    }

    /**
     * notifyDevice true asks the unit to switch and leaves the screen change to its later source
     * report. False opens the source's local screen right away, provided its gate in
     * CommandSender.sourceEnabled is open. sourceId indexes that array, so it must be inside its
     * bounds.
     */
    private void selectSource(int sourceId, boolean notifyDevice) {
        if (!CommandSender.sourceEnabled[sourceId]) {
            CommandSender.sourceEnabled[sourceId] = false;
        }
        jumpToSource(sourceId, notifyDevice);
    }


    /**
     * Called only when hasBluetoothPermission is false, which needs API 31 or later. Permissions
     * already granted are reported through onPermissionGranted at once; only the others are
     * requested, under code 111, and if both are held, nothing is requested.
     */
    private void requestBluetoothPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
        };

        List ungranted = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                this.onPermissionGranted(permission);
            } else {
                ungranted.add(permission);
                Logger.info("permisstion:" + permission);
            }
        }

        if (!ungranted.isEmpty()) {
            ActivityCompat.requestPermissions(this, (String[]) ungranted.toArray(new String[ungranted.size()]), 111);
        }
    }

    /**
     * Checks four map packages in a fixed order and adds the display label of each installed one.
     * The list holds the label strings, and onMapItemClick matches them back to a route launcher.
     */
    private List buildMapApps() {
        List apps = new ArrayList();
        PackageManager pm = this.getPackageManager();
        if (isPackageInstalled("com.tencent.map", pm)) {
            apps.add(this.getString(R.string.mode_qqmps));
        }
        if (isPackageInstalled("com.baidu.BaiduMap", pm)) {
            apps.add(this.getString(R.string.mode_baidumap));
        }
        if (isPackageInstalled("com.google.android.apps.maps", pm)) {
            apps.add(this.getString(R.string.mode_googlemap));
        }
        if (isPackageInstalled("com.autonavi.minimap", pm)) {
            apps.add(this.getString(R.string.mode_minimap));
        }
        return apps;
    }

    /**
     * Below API 31 no runtime grant is needed. From then on, both connect and scan must be
     * granted; && binds tighter than ||, so the two grants are tested as one term.
     */
    private boolean hasBluetoothPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * becomes false; flags 0 asks for no extra package details.
     */
    private boolean isPackageInstalled(String pkg, PackageManager pm) {
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The launcher is chosen by comparing label text, not position, so two map labels with the
     * same text would both start the first matching route. The sheet is dismissed whether or not
     * anything matched.
     */
    private void onMapItemClick(List list, BottomSheetDialog bottomSheetDialog, AdapterView parent, View view, int position, long id) {
        String item = (String) list.get(position);
        if (item.equals(this.getString(R.string.mode_qqmps))) {
            this.startQqRoute();
        } else if (item.equals(this.getString(R.string.mode_baidumap))) {
            this.startBaiduRoute();
        } else if (item.equals(this.getString(R.string.mode_googlemap))) {
            this.startGoogleRoute();
        } else if (item.equals(this.getString(R.string.mode_minimap))) {
            this.startAmapRoute();
        }
        bottomSheetDialog.dismiss();
    }

    /**
     * Each route launcher fires an ACTION_VIEW intent with a fixed route URI in that map app's own
     * scheme; the picker offers only apps that buildMapApps found installed.
     */
    private void startQqRoute() {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("qqmap://map/routeplan?type=drive&from=我的位置&to=目的地&policy=0&referer=YourAppId"));
        this.startActivity(intent);
    }

    private void startAmapRoute() {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("amapuri://route/plan/show/driving?sourceApplication=YourAppId&slat=起点纬度&slon=起点经度&sname=起点名称&dlat=终点纬度&dlon=终点经度&dname=终点名称&dev=0&t=0"));
        this.startActivity(intent);
    }

    private void startBaiduRoute() {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("baidumap://map/direction?origin=我的位置&destination=目的地&mode=driving&src=YourAppId"));
        this.startActivity(intent);
    }

    private void startGoogleRoute() {
        // This launcher uses an https URL rather than a custom scheme, so any handler of that web
        // address can open it.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.google.com/maps/dir/?api=1&origin=我的位置&destination=目的地&travelmode=driving"));
        this.startActivity(intent);
    }

    /**
     * Created in initViews, which onCreate runs before showMainView and onResume read it; a
     * configuration change replaces it with a new instance.
     */
    private LocationHelper locationHelper;

    private void initLocationHelper() {
        this.locationHelper = new LocationHelper(this);
    }

    /**
     * Reached for each permission that is already granted or newly granted; it logs the name.
     */
    private void onPermissionGranted(String permission) {
        Logger.debug("onPermissionGranted:" + permission);
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                break;
        }
    }

    /**
     * The connected look is used only when connected is true and a device is held, and the "(APP)"
     * suffix is stripped from its name. Every other case resets the button image and clears the
     * text.
     */
    private void updateConnectButton(boolean connected) {
        if (connected) {
            MusicPlayer device = this.remoteDevice;
            if (device != null) {
                String name = device.getDeviceName().replace("(APP)", "");
                connectText.setText(name);
                btConnectButton.setBackground(getResources().getDrawable(R.drawable.home_bt_d));
                return;
            }
        }
        btConnectButton.setBackground(getResources().getDrawable(R.drawable.home_bt_n));
        connectText.setText("");
    }

    /**
     * Connected means a device is held and its state is STATE_CONNECTED; a held device in any
     * other state counts as disconnected.
     */
    public boolean isDeviceConnected() {
        MusicPlayer device = this.remoteDevice;
        return device != null && device.getState() == MusicPlayer.STATE_CONNECTED;
    }

    /**
     * Inner receiver registered in onCreate for file-scheme media scanner broadcasts; only the
     * finished broadcast triggers a media library refresh, and the started one is ignored.
     */
    public class ScanMediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                CommandSender.refreshMediaLibrary(context);
            }
        }
    }

    private int[] equalizerValues = new int[]{0, 0, 0};
    private int lastSourceIndex = 0;
    /**
     * -1 means no volume packet has been seen by this instance yet; the first one only records its
     * level, so the panel does not pop up at connect.
     */
    private int lastVolumeByte = -1;

    /**
     * Guards onDestroy so that unregisterReceiver runs once, and only after the register in
     * onCreate.
     */
    private boolean receiverRegistered = false;

    /**
     * Searches the running processes for this package's process and returns true only when it has
     * foreground importance; a null list counts as background. Decides whether a source report may
     * open a screen and whether CommandSender stays attached or is released in onStop.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With notifyDevice true, the id goes into byte 2 of the switch frame and is sent; if its gate
     * is open the source is cleared and non-Bluetooth playback stops, but no screen opens. With
     * notifyDevice false and an open gate, the gate is closed and the matching screen starts under
     * request code 1. Ids with no case, such as 0, 7, 8 or 10, open nothing.
     */
    public void jumpToSource(int sourceId, boolean notifyDevice) {
        Logger.info("JumpCurrentSource:" + sourceId);

        if (notifyDevice) {
            CommandSender.switchFrame[2] = (byte) sourceId;//源模式
            CommandSender.sendCommand(CommandSender.switchFrame);
        }
        Logger.debug(notifyDevice + " Action_finish " + sourceId + " " + CommandSender.sourceEnabled[sourceId]);
        // A closed gate ends the call here. Within this class the gates are set back to true only
        // in onResume, so a repeated report for a source whose screen was already opened does not
        // open a second one.
        if (!CommandSender.sourceEnabled[sourceId]) {
            return;
        }
        CommandSender.clearSource(null, true);
        // Music playback keeps running only when the new source is 4, the Bluetooth source; any
        // other switch stops it.
        if (sourceId != 4 && CommandSender.player.isPlaying()) {
            CommandSender.stopPlayback();//停止音乐
        }
        if (notifyDevice) {
            return;
        }
        // The gate is closed before the launch, so another ZS or ZB report for the same source
        // arriving meanwhile does nothing; source 0 has no screen, so its gate stays open.
        if (sourceId != 0) {
            CommandSender.sourceEnabled[sourceId] = false;
        }
        Logger.info(" action====");

        // Drops any pending message-11 mode-button refresh before a screen is launched over this
        // one.
        this.handler.removeMessages(11);
        Intent intent;
        // Disc, local, cloud, USB and SD share USBandSDActivity and differ only in the MODE extra,
        // which is a localized string; the aux-type inputs share AUXActivity with a MODE string
        // and an image id.
        switch (sourceId) {
            case 2:
                intent = new Intent();
                intent.putExtra("MODE", getString(R.string.mode_disc));
                intent.setClass(this, USBandSDActivity.class);
                break;
            case 1:
                intent = new Intent(this, RadioActivity.class);
                break;
            case 9:
                intent = new Intent(this, DabActivity.class);
                break;
            case 11:
                intent = new Intent();
                intent.putExtra("MODE", getString(R.string.mode_local));
                intent.setClass(this, USBandSDActivity.class);
                break;
            case 12:
                intent = new Intent();
                intent.putExtra("MODE", getString(R.string.mode_cloud));
                intent.setClass(this, USBandSDActivity.class);
                break;
            case 5:
                intent = new Intent();
                intent.putExtra("MODE", getString(R.string.mode_usb));
                intent.setClass(this, USBandSDActivity.class);
                break;
            case 6:
                intent = new Intent();
                intent.putExtra("MODE", getString(R.string.mode_sd));
                intent.setClass(this, USBandSDActivity.class);
                break;
            case 4:
                // On mode-switching devices, sources 3, 4, 13, 15 and 16 open no screen; instead
                // the gate is reopened, the source mode stored and the on-screen buttons
                // refreshed.
                if (DeviceManager.supportsModeSwitch()) {
                    CommandSender.sourceEnabled[sourceId] = true;
                    DeviceManager.getEqSettings().setSourceMode(4);
                    updateModeButtons();
                    return;
                }
                intent = new Intent(this, MusicActivity.class);
                break;
            case 13:
                if (DeviceManager.supportsModeSwitch()) {
                    CommandSender.sourceEnabled[sourceId] = true;
                    DeviceManager.getEqSettings().setSourceMode(13);
                    updateModeButtons();
                    return;
                }
                intent = new Intent(this, AUXActivity.class);
                intent.putExtra("MODE", getString(R.string.mode_aux2));
                intent.putExtra("imgId", R.mipmap.input_car);
                break;
            case 3:
                if (DeviceManager.supportsModeSwitch()) {
                    CommandSender.sourceEnabled[sourceId] = true;
                    DeviceManager.getEqSettings().setSourceMode(3);
                    updateModeButtons();
                    return;
                }
                intent = new Intent(this, AUXActivity.class);
                intent.putExtra("MODE", getString(R.string.mode_aux));
                intent.putExtra("imgId", R.drawable.avin2);
                break;
            case 16:
            case 15:
                if (DeviceManager.supportsModeSwitch()) {
                    CommandSender.sourceEnabled[sourceId] = true;
                    DeviceManager.getEqSettings().setSourceMode(sourceId);
                    updateModeButtons();
                    return;
                }
                // Sources 15 and 16 start their screen inside the case and return, so they skip
                // the shared start at the end.
                intent = new Intent(this, AUXActivity.class);
                if (sourceId == 16) {
                    intent.putExtra("MODE", getString(R.string.mode_gx));
                    intent.putExtra("imgId", R.mipmap.input_gx);
                } else {
                    intent.putExtra("MODE", getString(R.string.mode_tz));
                    intent.putExtra("imgId", R.mipmap.input_tz);
                }
                startActivityForResult(intent, 1);
                return;
            case 14:
                intent = new Intent(this, AUXActivity.class);
                intent.putExtra("MODE", getString(R.string.mode_mic));
                intent.putExtra("imgId", R.mipmap.input_mic);
                break;
            default:
                return;
        }
        startActivityForResult(intent, 1);
    }


    /**
     * Holds one packet: index 0 is the length byte and indices 1 to dataLength hold the payload,
     * so a length of n gives an array of n+1.
     */
    private byte[] receiveBuffer; // 用于存储接收到的数据包
    private byte lastByte;
    private int parseState = 0; // 0: 等待FF, 1: 等待AA, 2: 接收长度, 3: 接收剩余数据部分
    private byte[] headerBytes = new byte[4]; // 缓存包头的信息
    private int receiveIndex = 0;
    /**
     * Payload length taken from the third header byte, 0 to 255; reset with parseState on connect
     * and on link loss, so a half-read packet is dropped.
     */
    public int dataLength = 0;

    /**
     * Frames bytes one at a time and keeps its state across calls, so a packet split over several
     * Bluetooth reads is still assembled; only the first len bytes are read. A frame is FF AA, a
     * length byte, then that many payload bytes. Example: FF AA 03 5A 53 01 moves the state 0, 1,
     * 2, 3; 5A and 53 go to indices 1 and 2, and 01 at index 3 completes [03 5A 53 01], whose
     * ASCII tag at indices 1 and 2 is ZS.
     */
    public void parseBytes(byte[] bytes, int len) {
        Logger.info("byte len:" + len + ":" + HexUtil.toHex(bytes));
        for (int i = 0; i < len; i++) {
            byte b = bytes[i];
            b = (byte) (b & 0xff);
            lastByte = b;
            switch (parseState) {
                case 0:
                    if (b == (byte) 0xFF) {
                        headerBytes[parseState] = b;
                        parseState++;
                    }
                    break;
                case 1:
                    // Any byte other than AA here sends the parser back to waiting for FF.
                    if (b == (byte) 0xAA) {
                        headerBytes[parseState] = b;
                        parseState++;
                    } else {
                        parseState = 0;
                    }
                    break;
                case 2:
                    headerBytes[parseState] = b;
                    parseState++;
                    dataLength = b & 0xFF;
                    // A length of zero carries no payload, so the frame is dropped and the next
                    // byte is read as a new start.
                    if (dataLength > 0) {
                        byte body[] = new byte[dataLength + 1];
                        body[0] = lastByte;
                        receiveBuffer = body;
                        receiveIndex = 1;
                    } else {
                        parseState = 0;
                    }
                    break;
                case 3:
                    // receiveIndex starts at 1. The byte that lands at index dataLength completes
                    // the packet, which is handed on, and the parser goes back to waiting for FF.
                    if (receiveIndex != dataLength) {
                        try {
                            receiveBuffer[receiveIndex] = b;
                            receiveIndex++;
                        } catch (Exception e) {
                            HexUtil.logInfo("readIndex:" + receiveIndex + " len:" + receiveBuffer.length + " data_len:" + dataLength);

                            e.printStackTrace();
                        }
                    } else {
                        receiveBuffer[receiveIndex] = b;
                        onDataReceived(receiveBuffer);
                        parseState = 0;
                    }
                    break;

            }
        }
    }

    /**
     * Before the handshake passes, only a start packet is acted on: it marks the device supported
     * and shows the main view, and all other data is dropped. After that, packets of three or more
     * bytes are recorded in CommandSender under the id parsed from the tag, one branch runs by tag
     * or id, and anything longer than four bytes then goes to dataListener.
     */
    private void onDataReceived(byte[] buffer) {
        if (deviceSupported) {//已经通过检测,应该为常规数据
            if (buffer != null && buffer.length > 2) {
                String tag = new String(buffer, 1, 2);
                int cmdId = CommandParser.parseType(tag);//cmdId对应指令
                CommandSender.recordPacket(cmdId, buffer);
                // A ZS or ZB report rebuilds the grid. If the app is in front, the listening
                // screen is told of a reset and the reported source is opened locally through
                // jumpToSource with notifyDevice false. The current source indexes sourceEnabled,
                // so it must lie inside that array.
                if (tag.equals("ZS") || tag.equals("ZB")) {
                    refreshModeList();
                    modeAdapter.notifyDataSetChanged();
                    Logger.warn("currentSoruce:" + DeviceManager.getEqSettings().getCurrentSource());
                    // The source is cleared only while the reported source's gate is still open.
                    if (CommandSender.sourceEnabled[DeviceManager.getEqSettings().getCurrentSource()]) {
                        CommandSender.clearSource(null, true);
                    }
                    if (isAppInForeground(this)) {
                        if (sourceCallback != null) {
                            volumePanelShown = false;
                            sourceCallback.onSourceReset();
                        }
                        handler.removeMessages(11);
                        Logger.info("当前数据源：" + DeviceManager.getEqSettings().getCurrentSource());
                        jumpToSource(DeviceManager.getEqSettings().getCurrentSource(), false);
                    }
                    // Only ZS refreshes the player controller reference and the main view; ZB
                    // stops after the jump.
                    if (tag.equals("ZS")) {
                        playerController = DeviceManager.getEqSettings().getPlayerController();
                        showMainView();
                    }
                } else if (cmdId == 5) {
                    // volumePanelShown makes onNavigationReady fire once, until a ZS or ZB packet
                    // resets the flag.
                    if (!volumePanelShown && isAppInForeground(this) && DeviceManager.getEqSettings().getNavState() != 0x00) {
                        volumePanelShown = true;
                        if (sourceCallback != null) {
                            sourceCallback.onNavigationReady();
                        }
                    }

                    // The overlay and the source callback get this packet only while a source
                    // callback is registered. buffer[0] is the length byte, so the check for 5
                    // picks packets with a five-byte payload, and buffer[3] is compared with the
                    // last level seen: levels 10, 10, 12 show the panel only on 12.
                    if (sourceCallback != null) {
                        sourceCallback.onSourceData(buffer, cmdId);
                        volumeController.onDataReceived(buffer, cmdId);
                        Logger.debug("音量数据 :" + HexUtil.toHex(buffer) + "  " + lastVolumeByte);
                        if (buffer[0] == 5) {
                            if (lastVolumeByte == -1) {
                                lastVolumeByte = buffer[3];
                            }
                            if (lastVolumeByte != buffer[3]) {
                                lastVolumeByte = buffer[3];
                                volumeController.showVolumePanel(true);
                            }
                        }
                    }
                } else if (cmdId == 9) {
                    // The unit has said what it is: the overlay sets up its views for its mode.
                    volumeController.initFloatViews();
                } else if (cmdId == 11) {
                    // The status bytes update the device state first, so updatePowerButton reads
                    // the new visibility.
                    DeviceManager.getDeviceState().handleStatusBytes(buffer);
                    updatePowerButton();
                } else if (cmdId == 0x06 && DeviceManager.supportsModeSwitch()) {
                    // Only packets longer than six bytes are checked; sub-types 2, 3 and 0x0a at
                    // index 4 refresh the volume, bass and treble bars, and other sub-types are
                    // ignored.
                    if (buffer.length > 6) {
                        switch (buffer[4]) {
                            case 0x02:
                            case 0x03:
                            case 0x0a:
                                updateVolumeSeekBars();
                                break;
                            default:
                                break;
                        }
                    }
                } else if (cmdId == 10 && DeviceManager.supportsModeSwitch()) {
                    updatePlayStatus();
                } else if (cmdId == 1) {
                    Logger.info("isUsbIn2:" + DeviceManager.getEqSettings().getUsbStatus().isUsbIn());
                    // The USB-in flag read here goes to the adapter's setUsbEnabled, so the USB
                    // item follows the unit's latest report.
                    modeAdapter.setUsbEnabled(DeviceManager.getEqSettings().getUsbStatus().isUsbIn());
                } else if (cmdId == 4) {
                    HexUtil.log("shouyinshuju2222:" + HexUtil.toHex(buffer));
                    // toSourceType of index 3 selects the target: 4 stores index 4 as the bass
                    // level, 5 stores it as the treble level, and 3 sets EQ band gain and
                    // frequency from indices 4 and 5 and the DSP flags from the lowest bit of
                    // index 7, so that case needs at least eight bytes. Any other result changes
                    // nothing.
                    if (CommandSender.toSourceType(buffer[3]) == 0x04) {
                        DeviceManager.getEqSettings().bassLevel = buffer[4];
                    } else if (CommandSender.toSourceType(buffer[3]) == 0x05) {
                        DeviceManager.getEqSettings().trebleLevel = buffer[4];
                    } else if (CommandSender.toSourceType(buffer[3]) == 0x03) {

                        DeviceManager.getEqSettings().getEqBands().setBandGain(buffer[4]);
                        DeviceManager.getEqSettings().getEqBands().setBandFreq(buffer[5]);
                        DeviceManager.getDeviceState().setDspFlags(buffer[7]&0x01);
                    }
                }

                if (dataListener != null && buffer.length > 4) {
                    dataListener.onDataReceived(buffer, cmdId); //上报数据
                }
            }
        } else {
            if (buffer != null && CommandSender.isStartPacket(buffer)) {
                deviceSupported = true;
                showMainView();
            }
        }
    }

    /**
     * Binds every view of the current layout, so it must run after setContentView, including after
     * a rotation; each call builds a new adapter and location helper. Column width is a quarter of
     * the screen width minus 15 in landscape and half minus 35 in portrait, so a 1280-pixel
     * landscape screen gives 305; any other orientation keeps the layout's width.
     */
    public void initViews() {
        playerController = DeviceManager.getEqSettings().getPlayerController();
        this.powerButton = (Button) findViewById(R.id.bt_power);//开关机

        // volumeController must already exist here, which onCreate ensures by creating it before
        // calling initViews.
        this.volumeController.initFloatViews();

        this.powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every press sends the same power command with argument 0; whether the button
                // shows at all is set by updatePowerButton from the device status.
                CommandSender.sendPower(0);//开关机
            }
        });

        //背景图片
        this.backgroundLayout = (LinearLayout) findViewById(R.id.mode_bcakground);
        CommandSender.applyBackground(this.backgroundLayout, this.getResources().getConfiguration().orientation);
        //网格视图
        this.modeGridView = (GridView) findViewById(R.id.mode_grisview);
        // The adapter shares modeItems, so refreshModeList later only has to refill the list and
        // call notifyDataSetChanged.
        modeAdapter = new ModeGridAdapter(this, this.modeItems, null);
        modeGridView.setAdapter(this.modeAdapter);
        modeGridView.setOnItemClickListener(this);
        modeGridView.setOnItemLongClickListener(this);

        // Applies the stored USB state before any new packet arrives.
        modeAdapter.setUsbEnabled(DeviceManager.getEqSettings().getUsbStatus().isUsbIn());


        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { //横向
            modeGridView.setColumnWidth((this.screenWidth / 4) - 15);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { //竖向
            modeGridView.setColumnWidth((this.screenWidth / 2) - 35);
        }

        CommandSender.initActivity(this);//初始化Activity

        //蓝牙名称
        btNameText = (TextView) findViewById(R.id.tv_btname);
        connectText = (TextView) findViewById(R.id.tv_connect);
        btConnectButton = (Button) findViewById(R.id.cb_bt);
        btConnectButton.setOnClickListener(this);
        mainView = (LinearLayout) findViewById(R.id.lay_mode_main);
        noSourceLayout = (LinearLayout) findViewById(R.id.lay_no_source);
        connectLayout = (LinearLayout) findViewById(R.id.lay_connect);
        swcLayout = (LinearLayout) findViewById(R.id.lay_swc);
        musicControlLayout = (LinearLayout) findViewById(R.id.lay_music_control);
        btnBluetooth = (Button) findViewById(R.id.btn_mode_bt);
        btnAux2 = (Button) findViewById(R.id.btn_mode_aux2);
        btnAux = (Button) findViewById(R.id.btn_mode_aux);
        btnTz = (Button) findViewById(R.id.btn_mode_tz);
        btnGx = (Button) findViewById(R.id.btn_mode_gx);
        volumeSeekBar = (VerticalSeekBar) findViewById(R.id.sb_mode_volume);
        bassSeekBar = (VerticalSeekBar) findViewById(R.id.sb_mode_bass);
        trebleSeekBar = (VerticalSeekBar) findViewById(R.id.sb_mode_treble);
        volumeText = (TextView) findViewById(R.id.tv_mode_volume);
        bassValueText = (TextView) findViewById(R.id.tv_mode_bass);
        trebleValueText = (TextView) findViewById(R.id.tv_mode_treble);
        playPauseButton = (ImageButton) findViewById(R.id.ib_play_pause);
        // All fixed buttons route to onClick, where the source buttons are told apart by a numeric
        // string tag and the rest by view id.
        for (View button : new View[]{btnBluetooth, btnAux2, btnAux, btnTz, btnGx, playPauseButton, findViewById(R.id.btn_mode_swc)}) {
            button.setOnClickListener(this);
        }
        // These come last because refreshModeList touches btnAux, swcLayout and connectLayout,
        // which are looked up just above.
        initLocationHelper();
        this.refreshModeList();
        // The held device outlives a rotation, so the connected look is restored here.
        if (this.remoteDevice != null) {
            updateConnectButton(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes 1, used for source screens, and 10086, used for EQ, connect, settings and
        // similar screens, both hide the volume overlay's panel on return; other codes are only
        // logged.
        super.onActivityResult(requestCode, resultCode, intent);
        HexUtil.log("返回事件：" + requestCode + ":" + resultCode + ":" + intent);
        switch (requestCode) {
            case 1:
            case 10086:
                volumeController.showVolumePanel(false);
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Source buttons carry their source id as a decimal string tag; the unit is asked to
        // switch only when that id differs from the current source, and otherwise the local screen
        // opens at once. A view with no matching id and no tag does nothing.
        if (v.getId() == R.id.cb_bt) {
            openBluetoothConnect();
        } else if (v.getId() == R.id.ib_play_pause) {
            CommandSender.sendKey(KeyCode.PLAY);
        } else if (v.getId() == R.id.btn_mode_swc) {
            openSwcKeyLearn();
        } else if (v.getTag() != null) {
            int sourceId = Integer.parseInt((String) v.getTag());
            selectSource(sourceId, DeviceManager.getEqSettings().getCurrentSource() != sourceId);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {//屏幕方向切换时动态加载布局文件
        // The fresh layout starts from its default visibilities, so initViews, the main view
        // choice and the power button are all recomputed.
        super.onConfigurationChanged(newConfig);
        this.setContentView(R.layout.activity_main);
        this.initViews();
        showMainView();
        updatePowerButton();
    }

    /**
     * Link events from BluetoothService. Only NONE and LOST end by resetting the connect button;
     * CONNECTED, FAILED and unknown states return before that.
     */
    private ConnectStateListener connectListener = new ConnectStateListener() {
        @Override
        public void onDeviceAdded(MusicPlayer device) {
        }

        @Override
        public void onDeviceRemoved(MusicPlayer device) {
        }

        @Override
        public void onConnectStateChange(MusicPlayer device, int state) {
            HexUtil.log("Remote onConnectStateChange:" + device.toString());
            switch (state) {
                // Each NONE event sets the source mode to 0, but the source clear and the
                // automatic connect prompt happen once, guarded by the static locationShown flag
                // on BTClientActivity, and the prompt is skipped while the location view is
                // showing.
                case MusicPlayer.STATE_NONE: // not connected
                    DeviceManager.getEqSettings().setSourceMode(0);
                    if (!BTClientActivity.locationShown) {
                        CommandSender.clearSource(null, true);
                        BTClientActivity.locationShown = true;
                        Logger.info("show location view:" + locationHelper.isShowLocationView());
                        if (!locationHelper.isShowLocationView()) {
                            openBluetoothConnect();
                        }
                    }
                    break;
                case MusicPlayer.STATE_CONNECTED: // connected
                    // State from a previous session is reset on connect (parser, attempt count,
                    // support flag and music library), and the device posts its data and events to
                    // this activity's handler.
                    CommandSender.setActiveDevice(device);
                    remoteDevice = device;
                    remoteDevice.setHandler(handler);
                    connectAttempts = 0;
                    deviceSupported = false;
                    MusicLibrary.getInstance().reset();
                    dataLength = 0;
                    parseState = 0;
                    DeviceManager.getEqSettings().setSourceMode(0);
                    // Removing a pending message 9 first keeps a reconnect from running two
                    // handshake chains at once; the first write goes out one second later.
                    handler.removeMessages(9);
                    handler.sendEmptyMessageDelayed(9, 1000);
                    // A device with an empty name is asked for its name.
                    if (device.getDeviceName().equals("")) {
                        device.requestName();
                    }
                    updateConnectButton(true);
                    Toast.makeText(ModeActivity.this, getString(R.string.Connected_to), Toast.LENGTH_SHORT).show();
                    return;
                case MusicPlayer.STATE_FAILED: // connect failed
                    if (resumed) {
                        showToast(R.string.Unable_to_connect_device);
                        openBluetoothConnect();
                    }
                    return;
                case MusicPlayer.STATE_LOST: // connection lost
                    // On loss the parser and flags are reset as on connect, so a reconnect starts
                    // a fresh handshake, and dataListener is handed a fixed five-byte packet under
                    // command id 5. The active device is cleared and the connect screen reopened
                    // only while resumed, and the screen is skipped while the location view is
                    // showing.
                    device.disconnect();
                    remoteDevice = null;
                    deviceSupported = false;
                    MusicLibrary.getInstance().reset();
                    dataLength = 0;
                    parseState = 0;
                    if (CommandSender.player.isPlaying()) {
                        CommandSender.stopPlayback();
                    }
                    DeviceManager.getEqSettings().setSourceMode(0);
                    if (dataListener != null) {
                        dataListener.onDataReceived(new byte[]{0x03,
                                0x01, 0x0B, 0x00, 0x00}, 0x05);
                    }

                    if (resumed) {
                        CommandSender.setActiveDevice(null);
                        showToast(R.string.Device_connection_was_lost);
                        if (!locationHelper.isShowLocationView()) {
                            openBluetoothConnect();
                        }
                    }
                    break;
                default:
                    return;
            }
            updateConnectButton(false);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout before initViews, the overlay before initViews, and initViews,
        // which builds locationHelper, before showMainView. The Bluetooth service is set up after
        // the views, and a mac extra sets its target address. Message 10 opens the connect screen
        // after 100 ms when nothing is connected and the location view is hidden.
        super.onCreate(savedInstanceState);
        HexUtil.logInfo("onCreate:");
        setContentView(R.layout.activity_main);
        CommandSender.bindActivity(this);//设置Activity

        volumeController = new VolumeOverlay(this);
        this.initViews();
        this.showMainView();
        CommandSender.attachActivity(this);
        BluetoothService.init(this);
        String mac = getIntent().getStringExtra("mac");
        if (mac != null) {
            BluetoothService.getInstance().setTargetAddress(mac);
        }

        if (BluetoothService.getInstance().getAdapter() == null) {
            Toast.makeText(this, getString(R.string.Bluetooth_is_not_available), Toast.LENGTH_LONG).show();
        }
        BluetoothService.getInstance().addConnectListener(connectListener);
        mediaScanReceiver = new ScanMediaReceiver();
        IntentFilter scanFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        scanFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // With the file data scheme, only media scanner broadcasts carrying a file URI match the
        // filter.
        scanFilter.addDataScheme("file");
        ContextCompat.registerReceiver(this, mediaScanReceiver, scanFilter, ContextCompat.RECEIVER_EXPORTED);
        receiverRegistered = true;
        ((MApplication) getApplication()).registerActivity(this);
        // Set here as well, so a link failure arriving before onResume still reopens the connect
        // screen.
        resumed = true;
        if (BluetoothService.getInstance().getConnectedDevice() == null && !locationHelper.isShowLocationView()) {
            Toast.makeText(this, R.string.select_device, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessageDelayed(10, 100);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the held device, unregisters the receiver once, resets the static support flag
        // and the music library, and removes the connect listener, so this instance gets no more
        // link events and a later instance starts its handshake from scratch.
        super.onDestroy();
        if (this.remoteDevice != null) {
            this.remoteDevice.release();
            this.remoteDevice = null;
        }
        CommandSender.detachActivity();
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(mediaScanReceiver);
        }
        deviceSupported = false;
        MusicLibrary.getInstance().reset();
        BluetoothService.getInstance().removeConnectListener(connectListener);
        ((MApplication) getApplication()).unregisterActivity(this);
        CommandSender.setActiveDevice(null);
    }

    //模式切换
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Example: with source 1 current, tapping USB calls selectSource(5, true), which sends the
        // switch; the USB screen opens only after the unit reports source 5. Tapping the item of
        // the current source, or any item with bypassChecks, opens its screen at once.
        Logger.info("当前数据源：===" + position);
        Logger.debug("onItem click:" + id + " :" + DeviceManager.getEqSettings().getCurrentSource() + " :" + getString(((ModeItem) this.modeItems.get(position)).getTitleRes()));

        //在有源的情况下才可以跳转
        if (DeviceManager.getEqSettings().getCurrentSource() != 0 || ((ModeItem) modeItems.get(position)).getTitleRes() == R.string.bt_disp_state_connect || !DeviceManager.isSourceLocked() || bypassChecks) {
            modeAdapter.notifyDataSetChanged();
            switch (((ModeItem) modeItems.get(position)).getTitleRes()) {
                case R.string.bt_disp_state_connect:
                    openBluetoothConnect();
                    break;
                case R.string.mode_Colorful_lights:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 0 && !bypassChecks) {
                        return;
                    }
                    startActivityForResult(new Intent(this, ColorfulLightsActivity.class), 10086);
                    break;
                case R.string.mode_Navigation:
                    showMapPicker();
                    break;
                case R.string.mode_aux:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 3 || bypassChecks) {
                        selectSource(3, false);
                    } else {
                        this.selectSource(3, true);
                    }
                    break;
                case R.string.mode_aux2:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 13 || bypassChecks) {
                        this.selectSource(13, false);
                    } else {
                        this.selectSource(13, true);
                    }
                    break;
                case R.string.mode_bluetooth:
                    // The Bluetooth and mic items check device support first and show a toast
                    // instead when it is missing.
                    if (DeviceManager.getDeviceState().isBtModeSupported()) {
                        if (DeviceManager.getEqSettings().getCurrentSource() == 4 || bypassChecks) {
                            this.selectSource(4, false);
                        } else {
                            this.selectSource(4, true);
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.connect_blt), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.string.mode_cloud:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 12 || bypassChecks) {
                        this.selectSource(12, false);
                    } else {
                        this.selectSource(12, true);
                    }
                    break;
                case R.string.mode_dab:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 9 || bypassChecks) {
                        this.selectSource(9, false);
                    } else {
                        this.selectSource(9, true);
                    }
                    break;
                case R.string.mode_disc:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 2 || bypassChecks) {
                        this.selectSource(2, false);
                    } else {
                        this.selectSource(2, true);
                    }
                    break;
                case R.string.mode_eq_eq:
                case R.string.mode_eq:
                    openEqActivity();
                    break;
                case R.string.mode_gx:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 0x10 || bypassChecks) {
                        this.selectSource(0x10, false);
                    } else {
                        this.selectSource(0x10, true);
                    }
                    break;
                case R.string.mode_ipod:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 8 || bypassChecks) {
                        this.selectSource(8, false);
                    } else {
                        this.selectSource(8, true);
                    }
                    break;
                case R.string.mode_local:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 11 || bypassChecks) {
                        this.selectSource(11, false);
                    } else {
                        this.selectSource(11, true);
                    }
                    break;
                case R.string.mode_mic:
                    if (DeviceManager.getDeviceState().isMicSupported()) {
                        if (DeviceManager.getEqSettings().getCurrentSource() == 0xE || bypassChecks) {
                            this.selectSource(0xE, false);
                        } else {
                            this.selectSource(0xE, true);
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.connect_mic), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.string.mode_mobile_internet:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 10 || bypassChecks) {
                        this.selectSource(10, false);
                    } else {
                        selectSource(10, true);
                    }
                    break;
                case R.string.mode_radio:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 1 || bypassChecks) {
                        this.selectSource(1, false);
                    } else {
                        this.selectSource(1, true);
                    }
                    break;
                case R.string.mode_sd:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 6 || bypassChecks) {
                        this.selectSource(6, false);
                    } else {
                        this.selectSource(6, true);
                    }
                    break;
                case R.string.mode_settring:
                    this.openBluetoothConnect();
                    break;
                case R.string.mode_swc:
                    openSwcKeyLearn();
                    break;
                case R.string.mode_tv:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 7 || bypassChecks) {
                        this.selectSource(7, false);
                    } else {
                        this.selectSource(7, true);
                    }
                    break;
                case R.string.mode_tz:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 0xF || bypassChecks) {
                        this.selectSource(15, false);
                    } else {
                        this.selectSource(0x0F, true);
                    }
                    break;
                case R.string.mode_usb:
                    if (DeviceManager.getEqSettings().getCurrentSource() == 5 || bypassChecks) {
                        this.selectSource(5, false);
                    } else {
                        this.selectSource(5, true);
                    }

                    break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        ModeItem modeItem = (ModeItem) this.modeItems.get(position);

        switch (modeItem.getTitleRes()) {
            case R.string.mode_settring:
            case R.string.bt_disp_state_connect:
                startActivityForResult(new Intent(this, BackgroundActivity.class), 10086);
                return true;

        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back sends the user to the home screen instead of finishing this activity, so the
        // activity and its listeners remain registered.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivityForResult(intent, 10086);
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;
        // Cancels the delayed mode-button refresh that onResume schedules.
        this.handler.removeMessages(8);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 111 is handled, and an empty result is ignored. Each grant is reported, and
        // once both Bluetooth permissions are held the connect screen opens.
        if (requestCode == 111 && grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    this.onPermissionGranted(permissions[i]);
                } else {
                    Logger.info("permission denny:" + permissions[i]);
                }
            }
            if (hasBluetoothPermission()) {
                openBluetoothConnect();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
        HexUtil.logInfo("onResume");
        locationHelper.start();
        CommandSender.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
        // Every source gate is reopened on resume, so later source reports may open screens again.
        for (int i = 0; i < CommandSender.sourceEnabled.length; i++) {
            CommandSender.sourceEnabled[i] = true;
        }
        Logger.debug("---------- init action ---------------");
        if (deviceSupported) {
            CommandSender.clearSource(null, true);
            handler.removeMessages(8);
            // Removing message 8 before sending keeps one pending refresh, ten seconds out,
            // however often the activity resumes.
            handler.sendEmptyMessageDelayed(8, 10 * 1000);
        }
        updatePowerButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        HexUtil.logInfo("onStart");
        // Runs on every start. onStop releases CommandSender only when the whole app has left the
        // foreground, so opening another screen of this app keeps it.
        CommandSender.initialize();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isAppInForeground(this)) {
            CommandSender.release();
        }
    }

    /**
     * Grid order: each source whose flag is 1, in array order, then navigation, EQ unless the
     * device has no built-in EQ, the swc item if the settings report swc mode, and the connect
     * item last. The source flag array must have at least 18 entries. On mode-switching devices,
     * the aux button follows flag index 2, which is the aux source.
     */
    public void refreshModeList() {
        this.modeItems.clear();
        for (int i = 0; i < modeIcons.length; i++) {
            Logger.info("add app:" + i + ":" + DeviceManager.getEqSettings().getSourceFlags()[i]);
            if (DeviceManager.getEqSettings().getSourceFlags()[i] == 1) {
                this.modeItems.add(new ModeItem(modeLabels[i], modeIcons[i], 0));
            }
        }
        this.modeItems.add(new ModeItem(R.string.mode_Navigation, R.drawable.home_navi_btn, 0));
        if (!DeviceManager.hasNoBuiltInEq()) {
            this.modeItems.add(new ModeItem(R.string.mode_eq_eq, R.drawable.mode_eq, 0));
        }
        if (DeviceManager.getEqSettings().hasSwcMode()) {
            this.modeItems.add(new ModeItem(R.string.mode_swc, R.drawable.home_fxp_btn, 0));
        }
        this.modeItems.add(new ModeItem(R.string.bt_disp_state_connect, R.drawable.home_set_btn, 0));

        if (DeviceManager.supportsModeSwitch()) {
            if (DeviceManager.getEqSettings().getSourceFlags()[0x02] == 1) {
                btnAux.setVisibility(View.VISIBLE);
            } else {
                btnAux.setVisibility(View.GONE);
            }
            if (DeviceManager.getDeviceState().isSwcSupported()) {
                swcLayout.setVisibility(View.VISIBLE);
            } else {
                swcLayout.setVisibility(View.GONE);
            }
            if (DeviceManager.isTopLayoutHidden()) {
                connectLayout.setVisibility(View.GONE);
            } else {
                connectLayout.setVisibility(View.VISIBLE);
            }
        }
        // The selection index passed to the adapter is fixed per source: 1 gives 0, 3 gives 1, 4
        // gives 2, 5 gives 3, 6 gives 4, and any other source gives -1 for none.
        switch (DeviceManager.getEqSettings().getCurrentSource()) {
            case 1:
                modeAdapter.setSelectedMode(0);
                break;
            case 3:
                modeAdapter.setSelectedMode(1);
                break;
            case 4:
                modeAdapter.setSelectedMode(2);
                break;
            case 5:
                modeAdapter.setSelectedMode(3);
                break;
            case 6:
                modeAdapter.setSelectedMode(4);
                break;
            default:
                modeAdapter.setSelectedMode(-1);
                break;
        }
        this.modeAdapter.notifyDataSetChanged();
    }

    static public void setDataListener(DataListener callback) {
        // Also runs CommandSender.initialize again; passing null stops packet forwarding.
        dataListener = callback;
        CommandSender.initialize();
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so messages run on
     * the main thread. It handles message 10 to open the connect screen, device reads, message 9
     * for handshake retries, the device name, toasts, and messages 8 and 11 for mode-button
     * refreshes.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    openBluetoothConnect();
                    break;
                case MusicPlayer.MESSAGE_READ: // data received
                    // A read with arg1 of -1 is dropped.
                    if (msg.arg1 == -1) {

                        return;
                    }
                    byte[] readBuf = (byte[]) msg.obj;
                    // Until the handshake passes, a reply is first read as text. A name the remote
                    // protocol supports hands over to the remote screen and stops the retries.
                    // Otherwise only a handshake ack marks the device supported, and any other
                    // reply is dropped. The ack bytes themselves then go through parseBytes.
                    if (!deviceSupported) {
                        String name = new String(readBuf);
                        if (RemoteCommand.isSupportedDeviceName(name)) {
                            RemoteManager.getInstance().setHandshaking(false);
                            HexUtil.log("is surpport device..");
                            removeMessages(9);
                            openRemoteActivity();
                            return;
                        }
                        if (!RemoteCommand.isHandshakeAck(readBuf)) {
                            break;
                        }
                        RemoteManager.getInstance().setHandshaking(false);
                        deviceSupported = true;
                        removeMessages(9);
                        showMainView();
                    }

                    parseBytes(readBuf, readBuf.length);
                    break;
                case 9:
                    HexUtil.log("write connect...");
                    if (!deviceSupported) {
                        // Even and odd attempts send two different connect commands. The chain
                        // stops after the tenth write, which comes about 23.5 seconds after
                        // connect (1 s plus 9 × 2.5 s), or sooner once the device is supported.
                        if (connectAttempts % 2 == 1) {
                            byte[] connectCmd = RemoteCommand.connectCmdOdd;
                            HexUtil.log("write connect..." + HexUtil.toHex(connectCmd));
                            CommandSender.sendBytes(connectCmd);
                        } else {
                            byte[] connectCmd = RemoteCommand.connectCmdEven;
                            HexUtil.log("write connect..." + HexUtil.toHex(connectCmd));
                            CommandSender.sendBytes(connectCmd);
                        }
                        connectAttempts++;
                        if (connectAttempts < 10) {
                            sendEmptyMessageDelayed(9, 2500);
                        }
                    }
                    break;
                case MusicPlayer.MESSAGE_DEVICE_NAME: // device name
                    // On the device-name message, the default command is sent to the unit and the
                    // name is stored.
                    CommandSender.sendCommand(CommandSender.defaultCommand);
                    connectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(getApplicationContext(), getString(R.string.Connected_to), Toast.LENGTH_SHORT).show();
                    break;
                case MusicPlayer.MESSAGE_TOAST: // toast
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                // Messages 8 and 11 only refresh the mode buttons, and only on mode-switching
                // devices.
                case 11:
                    Logger.info("TemporarilySaveData.getInstance().getCurrentSourceMode():" + DeviceManager.getEqSettings().getCurrentSource() + " Utils.Mode_Activty.size():" + CommandSender.pendingModes.size());
                    if (DeviceManager.supportsModeSwitch()) {
                        updateModeButtons();
                    }
                    break;
            }
        }
    };

    /**
     * Shows map labels in the stock one-line row and sets the text to black whatever the theme.
     */
    private static class MapListAdapter extends ArrayAdapter {
        public MapListAdapter(Context context, List list) {
            super(context, android.R.layout.simple_list_item_1, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ((TextView) view.findViewById(android.R.id.text1))
                    .setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
            return view;
        }
    }
}
