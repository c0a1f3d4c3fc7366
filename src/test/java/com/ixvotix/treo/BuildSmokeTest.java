/*
 * Starts a bare AppCompatActivity under Robolectric and reads the app name string to confirm the
 * resources resolve.
 */
package com.ixvotix.treo;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;
import com.ixvotix.atomic.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Proves the build: AAR classes, aapt's R and resource APK, Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
  /**
   * Empty subclass, so the activity is built without any app screen's layout or logic.
   */
  public static class SmokeActivity extends AppCompatActivity {}

  @Test
  public void appCompatActivityResolvesAppName() {
    SmokeActivity a = Robolectric.buildActivity(SmokeActivity.class).setup().get();
    assertEquals("Treo", a.getString(R.string.app_name));
  }
}
