/*
 * Shows the app version on a splash screen, then after a delay opens ModeActivity and passes on
 * any "mac" string this screen was started with. A Handler carries the hand-off: onCreate queues
 * message 0 with a one second delay, and both result callbacks queue it again. Once an activity
 * result has arrived, the delay is zero. When the message arrives, openModeActivity starts
 * ModeActivity and finishes this screen, and onDestroy removes any message still queued.
 */
package com.ixvotix.treo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvotix.atomic.R;

import logging.Logger;

import util.HexUtil;

public class MainActivity extends Activity{

    /**
     * Delay in milliseconds for the next queued hand-off; onActivityResult sets it to zero, so
     * every hand-off queued after that fires at once.
     */
    private int delayMillis = 1000;
    /**
     * Every message this handler receives opens ModeActivity, because the message id is not
     * checked; only onDestroy depends on the id being 0.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            openModeActivity();
            super.handleMessage(msg);
        }
    };
    public TextView versionView;
    private String macAddress;

    private void scheduleCheck() {
        handler.sendEmptyMessageDelayed(0, delayMillis);
    }

    /**
     * Reads versionName from the package manager and prefixes "V", so versionName "1.2" shows as
     * "V1.2"; if the lookup throws, the stack trace is printed and an empty label is shown.
     */
    private String versionText() {
        PackageManager manager = getPackageManager();
        String version = "";
        try {
            PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), 0);
            version = "V" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private void openModeActivity() {
        Intent intent = new Intent(this, ModeActivity.class);
        // The extra is only added when a "mac" value was received, so ModeActivity then gets no
        // "mac" extra at all; finish() then removes this screen from the back stack.
        if (macAddress != null) {
            intent.putExtra("mac", macAddress);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HexUtil.log("requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        // For request code 0, if drawing overlays is still not allowed, the permission request is
        // raised again; either way the hand-off is then queued with no delay.
        if (requestCode == 0 && !Settings.canDrawOverlays(this)) {
            CommandSender.requestOverlayPermission();
        }
        delayMillis = 0;
        scheduleCheck();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        versionView = (TextView) findViewById(R.id.tv_version);
        versionView.setText(versionText());
        macAddress = getIntent().getStringExtra("mac");
        Logger.info("mac:" + macAddress);
        scheduleCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending hand-off so ModeActivity is not started from a destroyed screen.
        handler.removeMessages(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 11, a null, empty or denied first result shows a toast and closes the
        // screen without queuing the hand-off, and a grant refreshes the device first; any other
        // code goes straight to queuing.
        if (requestCode == 11) {
            if ((grantResults == null) || (grantResults.length <= 0) || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, getString(R.string.toast_device_not_available), Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else {
                CommandSender.refreshDevice(this);
            }
        }
        handler.sendEmptyMessageDelayed(0, delayMillis);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_SETTINGS

    };


}
