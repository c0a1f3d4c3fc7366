/*
 * Lists the tracks held by MusicLibrary and lets the user pick one. A pick stores the index in
 * CommandSender, clears its read and write offsets if the track changed, sends that track's
 * request bytes and closes the screen. While resumed, the screen is CommandSender's track
 * listener, so onListUpdated highlights CommandSender.currentTrackIndex again. A configuration
 * change inflates the layout again and builds a new adapter over the same track list.
 */
package com.ixvotix.treo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvotix.atomic.R;

import media.MusicLibrary;

import adapter.MusicListAdapter;

public class MusicListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, CommandSender.TrackListener {
    /**
     * Last position picked in this list, kept across instances because the field is static.
     */
    public static int selectedIndex = 0;
    public ConstraintLayout backgroundLayout;
    private ListView listView;
    private MusicListAdapter adapter;
    private TextView refreshButton;

    public void initViews() {
        backgroundLayout = findViewById(R.id.background_by);
        CommandSender.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
        listView = findViewById(R.id.music_list);

        refreshButton = (TextView) findViewById(R.id.refresh);

        // The adapter holds MusicLibrary's own tracks list, and refresh and onListUpdated only
        // call notifyDataSetChanged, so new tracks appear only if that list is changed in place.
        adapter = new MusicListAdapter(this, MusicLibrary.getInstance().tracks);


        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        refreshButton.setOnClickListener(this);
        findViewById(R.id.blue_return_btn).setOnClickListener(this);





    }

    @Override
    public void onListUpdated() {
        adapter.setSelectedIndex(CommandSender.currentTrackIndex);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if(id == R.id.refresh){
            // Asks the device to refresh, then redraws the rows from whatever tracks the list
            // holds at that moment.
            CommandSender.refreshDevice(this);
            adapter.notifyDataSetChanged();
        }

        if(id ==R.id.blue_return_btn){

            finish();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_music_list);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_list);
        CommandSender.applyTheme(this, false);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Pending CommandSender work is cancelled before the new request is sent.
        CommandSender.cancelPending();
        adapter.setSelectedIndex(position);
        adapter.notifyDataSetChanged();
        selectedIndex = position;
        // Offsets are reset only when a different track is picked. With track 2 current, tapping 2
        // keeps the offsets and sends the request again; tapping 5 sets index 5 and both offsets
        // to 0.
        if (CommandSender.currentTrackIndex != position) {
            CommandSender.currentTrackIndex = position;
            CommandSender.trackReadOffset = 0;
            CommandSender.trackWriteOffset = 0;
        }
        CommandSender.sendTrackRequest(MusicLibrary.getInstance().tracks.get(CommandSender.currentTrackIndex).getRequestBytes());
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommandSender.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
        CommandSender.registerTrackListener(this);
        // The stored index is used only if it lies inside the list; for example, index 5 with 3
        // tracks leaves the selection unchanged.
        if (CommandSender.currentTrackIndex < MusicLibrary.getInstance().tracks.size()) {
            listView.setSelection(CommandSender.currentTrackIndex);
            adapter.setSelectedIndex(CommandSender.currentTrackIndex);

        }
    }
}
