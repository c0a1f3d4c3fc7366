/*
 * Tests MusicListActivity opened from the music screen's list button. The setup resets the
 * MusicLibrary singleton so that the list starts empty. The intent from that button is kept so
 * that a second list can be built from it and show the selection left by the first. A tap records
 * CommandSender.currentTrackIndex, sends a track request to the unit and closes the list.
 */
package com.ixvotix.treo;

import static com.ixvotix.treo.HomeDriver.until;
import static com.ixvotix.treo.SourceScreens.click;
import static com.ixvotix.treo.SourceScreens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvotix.atomic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import media.MusicLibrary;
import standin.SourceUnit;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicListActivityTest {
    private HomeDriver app;
    private MusicActivity music;
    private Intent listIntent;

    @Before
    public void open() {
        app = new HomeDriver(StandInUnit.CHIP_EQ2);
        app.unit.currentSource = 4;
        // Without this reset, tracks loaded in an earlier test would fill the list before refresh.
        MusicLibrary.getInstance().reset();
        music = SourceScreens.open(app, MusicActivity.class).get();
        assertTrue(until(() -> "Track 1".equals(text(music, R.id.music_song_name))));
        click(music, R.id.music_buttom_list);
        // Kept so that both list activities in the first test start from the same intent.
        listIntent = shadowOf(music).getNextStartedActivity();
    }

    @After
    public void close() {
        app.close();
    }

    private static String row(ListView list, int position) {
        // A new row view is built from the adapter each time, so the title reflects the adapter's
        // current data.
        View item = list.getAdapter().getView(position, null, list);
        return ((TextView) item.findViewById(R.id.music_item_title)).getText().toString();
    }

    @Test
    public void refreshListsTheUnitsTracksAndATapPlaysOneAndCloses() {
        MusicListActivity tracks = Robolectric.buildActivity(MusicListActivity.class, listIntent).setup().get();
        ListView list = tracks.findViewById(R.id.music_list);
        assertEquals(0, list.getAdapter().getCount());

        click(tracks, R.id.refresh);
        // Waits for all SourceUnit.TRACKS rows and for row 4's title, so the names have arrived
        // and not just the count.
        assertTrue(until(() -> list.getAdapter().getCount() == SourceUnit.TRACKS && "Track 5".equals(row(list, 4))));
        assertEquals("Track 3", row(list, 2));
        // Row 0 is selected as the current track before any pick.
        assertTrue(list.getAdapter().getView(0, null, list).isSelected());

        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertTrue(tracks.isFinishing());
        // The index is zero-based: row 2 is "Track 3".
        assertEquals(2, CommandSender.currentTrackIndex);
        assertTrue(until(() -> "Track 3".equals(text(music, R.id.music_song_name))));
        // The last five-byte track request ends with the picked index, 2.
        assertArrayEquals(new byte[]{0x5A, 0x46, CommandSender.SUB_TRACK, 0, 2}, lastTrackRequest());
        assertEquals(1, SourceUnit.of(app.unit).playState);

        MusicListActivity again = Robolectric.buildActivity(MusicListActivity.class, listIntent).setup().get();
        ListView list2 = again.findViewById(R.id.music_list);
        // A new list reads the current index that the tap left, so row 2 is selected and row 0 is
        // not.
        assertTrue(list2.getAdapter().getView(2, null, list2).isSelected());
        assertFalse(list2.getAdapter().getView(0, null, list2).isSelected());
    }

    /**
     * Keeps the last matching frame, or returns null if the unit received none.
     */
    private byte[] lastTrackRequest() {
        byte[] found = null;
        for (byte[] f : app.unit.received()) {
            if (f.length == 5 && f[2] == CommandSender.SUB_TRACK) {
                found = f;
            }
        }
        return found;
    }

    @Test
    public void theReturnButtonCloses() {
        MusicListActivity tracks = Robolectric.buildActivity(MusicListActivity.class, listIntent).setup().get();
        click(tracks, R.id.blue_return_btn);
        assertTrue(tracks.isFinishing());
    }
}
