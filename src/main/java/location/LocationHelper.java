package location;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Before Android 12 a Bluetooth device search needs the location permission. start() asks for it
 * once per process (the picker's Search button searches again once it is granted). The home
 * screen has no location view of its own, so isShowLocationView never holds back the picker.
 */
public class LocationHelper {
    private static boolean permissionAsked;
    private final Activity activity;

    public LocationHelper(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && !permissionAsked
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionAsked = true;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
        }
    }

    public boolean isShowLocationView() {
        return false;
    }
}
