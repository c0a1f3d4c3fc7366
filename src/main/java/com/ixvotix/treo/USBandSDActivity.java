package com.ixvotix.treo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvotix.atomic.R;

import protocol.KeyCode;

/**
 * Screen of the unit's player sources (disc, USB, SD, local and cloud media): the source's name,
 * given by the home screen in the "MODE" extra, and the previous, play/pause and next keys.
 */
public class USBandSDActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_sd);
        CommandSender.setupActivity(this, false);
        ((TextView) findViewById(R.id.tv_usb_mode_name)).setText(getIntent().getStringExtra("MODE"));
        findViewById(R.id.block_btn).setOnClickListener(this);
        findViewById(R.id.music_buttom_per).setOnClickListener(this);
        findViewById(R.id.music_buttom_play).setOnClickListener(this);
        findViewById(R.id.music_buttom_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.block_btn) {
            Intent intent = new Intent();
            intent.putExtra("result_key", "result_value");
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.id.music_buttom_per) {
            CommandSender.sendMusicCommand(KeyCode.PREV);
        } else if (id == R.id.music_buttom_play) {
            CommandSender.sendMusicCommand(KeyCode.PLAY);
        } else if (id == R.id.music_buttom_next) {
            CommandSender.sendMusicCommand(KeyCode.NEXT);
        }
    }
}
