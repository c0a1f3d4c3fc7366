package com.ixvotix.treo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Opens the source screens as the home screen does, connected to the stand-in unit. */
final class SourceScreens {
    private SourceScreens() {
    }

    /** Connects the app; the home screen opens the screen of the unit's current source. */
    static <T extends Activity> ActivityController<T> open(HomeDriver app, Class<T> screen) {
        app.connect();
        Intent intent = app.nextScreen();
        assertEquals(screen.getSimpleName(), HomeDriver.screenOf(intent));
        return start(app, screen, intent);
    }

    /** Starts the screen the intent names over the home screen. */
    static <T extends Activity> ActivityController<T> start(HomeDriver app, Class<T> screen, Intent intent) {
        app.mode.pause().stop();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The last frame the unit received in the template's shape, or null. */
    static byte[] last(HomeDriver app, byte[] template) {
        List<byte[]> frames = app.unit.received(template);
        return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }

    /** How many frames in the template's shape the unit received. */
    static int count(HomeDriver app, byte[] template) {
        return app.unit.received(template).size();
    }

    /** The code of the last key the unit received, -1 for none. */
    static int lastKey(HomeDriver app) {
        byte[] key = last(app, CommandSender.keyFrame);
        return key == null ? -1 : key[3];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean same(Drawable drawable, Activity activity, int res) {
        return drawable != null && drawable.getConstantState() != null
                && drawable.getConstantState().equals(activity.getDrawable(res).getConstantState());
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }
}
