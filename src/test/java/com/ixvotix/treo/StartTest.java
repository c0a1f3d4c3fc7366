package com.ixvotix.treo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInUnit;

/**
 * The start: runs the app from MainActivity with the stand-in unit paired, picks the unit in the
 * device picker, lets the handshake run, comes back from the unit's current source to the home
 * screen and saves a picture of it in target/start/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-port-mdpi")
public class StartTest {
    @Test
    public void startToTheConnectedHomeScreen() throws Exception {
        HomeDriver app = new HomeDriver(StandInUnit.CHIP_EQ2);
        try {
            ModeActivity home = app.connect();
            // The unit plays its radio, so the radio screen opens; back returns to the home screen.
            Intent radioIntent = app.nextScreen();
            assertEquals("RadioActivity", HomeDriver.screenOf(radioIntent));
            app.mode.pause().stop();
            ActivityController<RadioActivity> radio = Robolectric.buildActivity(RadioActivity.class, radioIntent).setup();
            radio.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            radio.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(radio.get().isFinishing());
            radio.pause().stop().destroy();
            shadowOf(home).receiveResult(radioIntent, shadowOf(radio.get()).getResultCode(), shadowOf(radio.get()).getResultIntent());
            app.mode.restart().resume();
            HomeDriver.run(500);

            View screen = home.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File out = new File("target/start/home-screen.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Home screen saved to " + out.getAbsolutePath());
        } finally {
            app.close();
        }
    }
}
