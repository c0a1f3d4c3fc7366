/*
 * Tests MusicActivity against an AP3768_H unit whose current source is 4. Each test opens the
 * screen through SourceScreens and first waits for "Track 1", so the unit's track report has
 * arrived. Buttons are checked through the key codes the unit receives (lastKey) and through the
 * screen's reaction to later reports. Album spinning is measured by advancing the looper clock and
 * reading the view's rotation.
 */
package com.ixvotix.treo;

import static com.ixvotix.treo.HomeDriver.run;
import static com.ixvotix.treo.HomeDriver.screenOf;
import static com.ixvotix.treo.HomeDriver.until;
import static com.ixvotix.treo.SourceScreens.click;
import static com.ixvotix.treo.SourceScreens.lastKey;
import static com.ixvotix.treo.SourceScreens.same;
import static com.ixvotix.treo.SourceScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ixvotix.atomic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.SourceUnit;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {
    private HomeDriver app;
    private MusicActivity music;

    @Before
    public void open() {
        app = new HomeDriver(StandInUnit.CHIP_AP3768_H);
        // Set before open so the unit reports the music source and the music screen is the one
        // that fills in.
        app.unit.currentSource = 4;
        music = SourceScreens.open(app, MusicActivity.class).get();
        assertTrue(until(() -> "Track 1".equals(text(music, R.id.music_song_name))));
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void theScreenShowsTheUnitsTrack() {
        assertEquals("Track 1", text(music, R.id.music_name));
        assertEquals("Album 1", text(music, R.id.music_album));
        assertEquals("Artist 1", text(music, R.id.music_singer));
        assertEquals("02:30", text(music, R.id.music_total_time));
        assertEquals("00:00", text(music, R.id.music_current_time));
        // The seek bar's maximum is the track length in seconds: 150 s is the "02:30" shown above.
        assertEquals(150, ((SeekBar) music.findViewById(R.id.music_seekbar)).getMax());
        assertTrue(same(((ImageView) music.findViewById(R.id.music_buttom_play)).getDrawable(), music, R.drawable.music_play));
        assertEquals(View.GONE, music.findViewById(R.id.music_album_image2).getVisibility());
        // The arm sits at -25 degrees while paused and turns to 0 while playing.
        assertEquals(-25f, music.findViewById(R.id.music_z_image).getRotation(), 0.01f);
    }

    @Test
    public void playSpinsTheAlbumUntilPausedAndNextChangesTrack() {
        ImageView play = music.findViewById(R.id.music_buttom_play);
        View album = music.findViewById(R.id.music_album_image);
        click(music, R.id.music_buttom_play);
        assertTrue(same(play.getDrawable(), music, R.drawable.music_pause));
        assertTrue(until(() -> SourceUnit.of(app.unit).playState == 1));
        // Play sends key 9; next sends 10 and previous sends 8, as checked below.
        assertEquals(9, lastKey(app));
        assertTrue(until(() -> music.findViewById(R.id.music_album_image2).getVisibility() == View.VISIBLE));
        assertEquals(0f, music.findViewById(R.id.music_z_image).getRotation(), 0.01f);
        // One second of looper time must turn the album; after a pause, a further second must
        // leave the rotation unchanged.
        run(1000);
        float turned = album.getRotation();
        assertTrue(turned > 0f);

        click(music, R.id.music_buttom_play);
        assertTrue(until(() -> music.findViewById(R.id.music_album_image2).getVisibility() == View.GONE));
        float stopped = album.getRotation();
        run(1000);
        assertEquals(stopped, album.getRotation(), 0.01f);
        assertTrue(same(play.getDrawable(), music, R.drawable.music_play));

        click(music, R.id.music_buttom_next);
        assertTrue(until(() -> "Track 2".equals(text(music, R.id.music_song_name))));
        assertEquals(10, lastKey(app));
        assertEquals("03:15", text(music, R.id.music_total_time));
        click(music, R.id.music_buttom_per);
        assertTrue(until(() -> "Track 1".equals(text(music, R.id.music_song_name))));
        assertEquals(8, lastKey(app));
    }

    @Test
    public void anHourLongTrackShowsHours() {
        // Times go high byte first: 3600 is sent as 14, 16 and 3599 as 14, 15. The total is shown
        // with hours ("01:00:00"), while 3599 s stays as "59:59".
        app.unit.report("ZM", 1, 3600 >> 8, 3600 & 0xFF, 3599 >> 8, 3599 & 0xFF, 0, 0, 1, 'H', 0, 0);
        assertTrue(until(() -> "01:00:00".equals(text(music, R.id.music_total_time))));
        assertEquals("59:59", text(music, R.id.music_current_time));
    }

    @Test
    public void listAndEqButtonsOpenTheirScreens() {
        click(music, R.id.music_buttom_list);
        ShadowActivity.IntentForResult list = shadowOf(music).getNextStartedActivityForResult();
        assertEquals("MusicListActivity", screenOf(list.intent));
        // The list opens for a result with request code 1, and the EQ screen must use a different
        // code.
        assertEquals(1, list.requestCode);
        click(music, R.id.yx_btn_list);
        ShadowActivity.IntentForResult eq = shadowOf(music).getNextStartedActivityForResult();
        assertEquals("AP3768EQActivity", screenOf(eq.intent));
        assertNotEquals(list.requestCode, eq.requestCode);
        // An OK result with no data sets the EQ label back to "Standard".
        shadowOf(music).receiveResult(eq.intent, MusicActivity.RESULT_OK, null);
        assertEquals("Standard", text(music, R.id.yx_btn_list));
    }

    @Test
    public void theEqLabelFollowsTheUnitsPreset() {
        // A "ZQ" report with preset value 5 sets the label to "Rock".
        app.unit.report("ZQ", 5, 0, 5, 0);
        assertTrue(until(() -> "Rock".equals(text(music, R.id.yx_btn_list))));
    }
}
