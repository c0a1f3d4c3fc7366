/*
 * Checks how Croller turns touch angles into progress and when it reports changes, using a 200 by
 * 200 knob laid out by hand with a maximum of 14. The listener records every reported progress in
 * changes and counts releases, so each test asserts on the exact sequence.
 */
package com.sz.easyway.ewaylink.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrollerTest {

    private Croller croller;
    private final List<Integer> changes = new ArrayList<>();
    private int releases;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        croller = new Croller(activity);
        // The knob is measured and laid out directly, with no parent, which puts its centre at
        // (100, 100).
        croller.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        croller.layout(0, 0, 200, 200);
        croller.setMax(14);
        croller.setOnProgressChangedListener(new Croller.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(View view, int progress) {
                changes.add(progress);
            }

            @Override
            public void onStopTrackingTouch(View view) {
                releases++;
            }
        });
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        croller.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void progressFollowsTheAngleClockwiseFromBottomLeftOverTheTop() {
        touch(MotionEvent.ACTION_DOWN, 0, 100);     // left: 60 of 300 degrees
        touch(MotionEvent.ACTION_MOVE, 100, 0);     // top: the middle of the scale
        touch(MotionEvent.ACTION_MOVE, 200, 100);   // right: 240 of 300 degrees
        touch(MotionEvent.ACTION_UP, 200, 100);
        // The scale spans 300 degrees clockwise from the bottom left. Left is 60/300 of 14 = 2.8,
        // reported as 3; top is 7; right is 240/300 of 14 = 11.2, reported as 11. The initial down
        // reports a value too.
        assertEquals(List.of(3, 7, 11), changes);
        // Only the UP event counts as a release.
        assertEquals(1, releases);
    }

    @Test
    public void theGapAtTheBottomSnapsToTheNearerEnd() {
        touch(MotionEvent.ACTION_DOWN, 90, 200);
        touch(MotionEvent.ACTION_MOVE, 110, 200);
        // The 60-degree gap at the bottom belongs to no value: just left of centre reads 0 and
        // just right reads 14.
        assertEquals(List.of(0, 14), changes);
    }

    @Test
    public void progressSetFromCodeIsNotReportedAsAUserChange() {
        croller.setProgress(9);
        assertEquals(0, changes.size());
        assertEquals(0, releases);
    }
}
