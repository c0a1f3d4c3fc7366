/*
 * Runs the music player screen for the connected device: it shows title, album, singer, play state
 * and position from the shared PlayerController and sends previous, play and next keys through
 * CommandSender. onCreate creates the VolumeOverlay and fetches the controller before initViews,
 * because initViews uses the overlay and ends in refreshUi, which reads the player. A
 * configuration change inflates the layout again and reruns initViews. On resume the screen
 * registers with ModeActivity as its data listener: frames of type 10 redraw everything, and
 * player frames of type 6 refresh only the equalizer label. That label is always looked up as
 * equalizer.presetNames at DeviceManager's preset index.
 */
package com.ixvotix.treo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.view.VolumeOverlay;

import device.DeviceManager;

import logging.Logger;

import player.PlayerController;

import protocol.KeyCode;

import callback.DataListener;

import widget.EqualizerPanel;
import widget.AlbumRotator;

public class MusicActivity extends AppCompatActivity implements DataListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public ImageView cycleModeButton;
    public ImageView listButton;
    public ImageView nextButton;
    public ImageView playButton;
    public ImageView prevButton;
    public SeekBar seekBar;
    public TextView currentTimeView;
    public TextView totalTimeView;
    public TextView trackDisplay;
    public TextView singerView;
    public TextView songNameView;
    public TextView nameView;
    public TextView albumView;
    /**
     * Shows the current equalizer preset name, and a click opens the equalizer screen for result.
     */
    private Button eqButton ;
    public TextView progressShield;
    private PlayerController player ;
    public RelativeLayout backgroundLayout;
    private VolumeOverlay volumeOverlay;
    public int pendingState = 0;
    public boolean isActive =false ;

    public LinearLayout id3Layout;
    public LinearLayout id3LayoutExtra;



    /**
     * Spins the album image; refreshUi starts it while the play state is 1 and stops it otherwise.
     */
    private AlbumRotator albumRotator;
    /**
     * Pivoted at its top-left corner; its rotation is -30 degrees when views are bound, 0 while
     * playing and -25 degrees when not.
     */
    private ImageView zImage;
    private ImageView secondAlbumImage;

    /**
     * The seek bar callbacks do nothing, so dragging the bar sends no seek; refreshUi sets its
     * range and progress from the player.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean refreshTime) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Runs from onCreate and again after each configuration change, so a new EqualizerPanel and
     * AlbumRotator are built for each new layout; player and volumeOverlay must already be set.
     */
    public void initViews() {
        ImageView albumImage = findViewById(R.id.music_album_image);
        albumRotator = new AlbumRotator(albumImage);
        zImage = findViewById(R.id.music_z_image);
        zImage.setRotation(-30f);
        zImage.setPivotX(0);
        zImage.setPivotY(0);
        equalizer = new EqualizerPanel(this);

        secondAlbumImage = findViewById(R.id.music_album_image2);

        // Registered before eqButton is looked up below; the listener only reads eqButton when a
        // later preset change is reported.
        equalizer.setPresetListener(new EqualizerPanel.PresetListener() {
            @Override
            public void onPresetChanged(int textResId) {
                eqButton.setText(textResId);
            }
        });

        eqButton = findViewById(R.id.yx_btn_list);
        eqButton.setOnClickListener(this);

        // The label is drawn from DeviceManager's stored preset index rather than from the panel's
        // own state.
        eqButton.setText(equalizer.presetNames[DeviceManager.getInstance().getEqPresetIndex()]);

        ((ImageButton) findViewById(R.id.block_btn)).setOnClickListener(this);
        volumeOverlay.initFloatViews();
        progressShield = findViewById(R.id.Progress_shield);
        progressShield.setOnClickListener(this);
        backgroundLayout = findViewById(R.id.background_by);
        // The background depends on the current orientation; onResume applies it again.
        CommandSender.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);


        seekBar = findViewById(R.id.music_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        currentTimeView = findViewById(R.id.music_current_time);
        totalTimeView = findViewById(R.id.music_total_time);
        trackDisplay = findViewById(R.id.music_track_display);
        singerView = findViewById(R.id.music_singer);
        albumView = findViewById(R.id.music_album);
        songNameView = findViewById(R.id.music_song_name);
        nameView = findViewById(R.id.music_name);
        cycleModeButton = findViewById(R.id.music_buttom_cycle_mode);
        prevButton = findViewById(R.id.music_buttom_per);
        playButton = findViewById(R.id.music_buttom_play);
        nextButton = findViewById(R.id.music_buttom_next);
        listButton = findViewById(R.id.music_buttom_list);
        cycleModeButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        listButton.setOnClickListener(this);

        id3Layout =(LinearLayout) findViewById(R.id.ID3_layou);
        id3LayoutExtra =(LinearLayout) findViewById(R.id.ID3_layou1);

        // Both ID3 rows are made visible every time views are bound, including after rotation.
        id3Layout.setVisibility(View.VISIBLE);
        id3LayoutExtra.setVisibility(View.VISIBLE);


        refreshUi();
    }


    private EqualizerPanel equalizer ;







    /**
     * Splits the seconds with integer division. For example, 3725 gives 62 total minutes, so 1
     * hour, 2 minutes and 5 seconds: "01:02:05" with hours and "02:05" without. Negative input
     * gives "00:00". Without hasHours the hour part is dropped, which is why callers pass true
     * from 3600 up.
     */
    public String formatTime(int rawSeconds, boolean hasHours) {
        if (rawSeconds < 0) {
            return "00:00";
        }
        int totalMinutes = rawSeconds / 60;
        int totalHours = totalMinutes / 60;
        int secs = rawSeconds % 60;
        int mins = totalMinutes % 60;
        return hasHours
                ? String.format("%02d:%02d:%02d", totalHours, mins, secs)
                : String.format("%02d:%02d", mins, secs);
    }

    public void refreshUi() {
        // getTextSize returns pixels but setTextSize(float) takes scaled units, so the size is
        // first divided by density, then scaled by 4/3; 36 px at density 3 gives 12, and the name
        // is set to 16.
        nameView.setTextSize((songNameView.getTextSize() / getResources().getDisplayMetrics().density) * 4f / 3);
        nameView.setText(player.getTitle());
        songNameView.setText(player.getTitle());
        albumView.setText(player.getAlbum());
        singerView.setText(player.getSinger());

        // Play state 1 shows the pause icon, spins the album, straightens zImage and shows the
        // second album image; any other value does the reverse.
        playButton.setImageResource(player.getPlayState() == 1 ? R.drawable.music_pause : R.drawable.music_play);
        if (player.getPlayState() == 1) {
            albumRotator.prepare();
            albumRotator.start();
            zImage.setRotation(0);
            secondAlbumImage.setVisibility(View.VISIBLE);
        } else {
            secondAlbumImage.setVisibility(View.GONE);
            zImage.setRotation(-25f);
            albumRotator.stop();
        }
        // Duration and position are in seconds and set both the text and the seek bar range; for
        // example, 4000 seconds shows "01:06:40".
        totalTimeView.setText(formatTime(player.getDuration(), player.getDuration() >= 3600));
        seekBar.setMax(player.getDuration());
        currentTimeView.setText(formatTime(player.getPosition(), player.getPosition() >= 3600));
        seekBar.setProgress(player.getPosition());
    }



    @Override
    public void onDataReceived(byte[] data, int type) {



        // Type 10 redraws the whole screen. A type 6 frame changes only the equalizer label, and
        // only when DeviceManager accepts byte 3 as a player frame and byte 4 reads as status 0.
        if ((type == 10)) {
            refreshUi();
        }

        if ((type == 6) && DeviceManager.isPlayerFrame(data[3])) {
            if(CommandSender.readStatus(data[4]) ==0) {
                eqButton.setText(equalizer.presetNames[DeviceManager.getInstance().getEqPresetIndex()]);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result for request code 10086 from the equalizer screen is handled; the label
        // is then read again from DeviceManager's preset index.
        if (requestCode != 10086) {
            return ;
        }
        eqButton.setText(equalizer.presetNames[DeviceManager.getInstance().getEqPresetIndex()]);

    Logger.debug("setEQSelect："+eqButton.getText()+" "+DeviceManager.getInstance().getEqPresetIndex());

    }



    @Override
    public void onClick(View view) {
        int id = view.getId();

        // The block button returns RESULT_OK with a fixed extra to the caller and then goes back.
        if (id == R.id.block_btn) {
            Intent intent = new Intent();
            intent.putExtra("result_key", "result_value");
            setResult(RESULT_OK, intent);
            super.onBackPressed();
            return ;
        }
        if (id == R.id.yx_btn_list) {
            Intent intent =new Intent(this,AP3768EQActivity.class);
            startActivityForResult(intent,10086);
            return;


        }
        switch (id) {
            case R.id.music_buttom_cycle_mode:
                return;
            case R.id.music_buttom_per:
                CommandSender.sendMusicCommand(KeyCode.PREV);
                return;
            case R.id.music_buttom_play:
                // Flips the local play state and icon before sending the PLAY key, so the button
                // changes without waiting for the device; refreshUi later redraws from whatever
                // the controller then holds.
                player.setPlayState(player.getPlayState() == 1 ? 0 : 1);
                playButton.setImageResource(player.getPlayState() == 1 ? R.drawable.music_pause : R.drawable.music_play);
                CommandSender.sendMusicCommand(KeyCode.PLAY);
                return;
            case R.id.music_buttom_list:
                startActivityForResult(new Intent(this, MusicListActivity.class), 1);
                return;
            case R.id.music_buttom_next:
                CommandSender.sendMusicCommand(KeyCode.NEXT);
                return;
            default:
                return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug("onConfigurationChanged:" + newConfig);
        // Inflating the layout again replaces every view, so initViews must rebind all fields and
        // listeners.
        setContentView(R.layout.activity_music);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        CommandSender.applyTheme(this, false);
        // The overlay and player must be set before initViews, which uses both.
        volumeOverlay = new VolumeOverlay(this);
        player = DeviceManager.getInstance().getPlayerController();
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Sets slot 4 of CommandSender.activityFlags when this screen is destroyed.
        CommandSender.activityFlags[4] = true;

    }

    @Override
    protected void onResume() {
        super.onResume();
        CommandSender.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
        refreshUi();
        // Registers each time the screen comes to the front, so frames arriving while it is shown
        // reach onDataReceived.
        ModeActivity.setDataListener(this);
    }


    @Override
    protected void onStop() {
        super.onStop();


        // Device updates are stopped only when ModeActivity.isAppInForeground returns false for
        // this context.
        if (!ModeActivity.isAppInForeground(this)) {
            CommandSender.stopDeviceUpdates();
        }
    }




}
