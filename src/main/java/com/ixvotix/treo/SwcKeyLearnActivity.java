package com.ixvotix.treo;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvotix.atomic.R;

import protocol.KeyCode;

/**
 * Steering-wheel key learning: picking a key sends the learn command for its key code; the unit
 * then binds the next steering-wheel button pressed to that key.
 */
public class SwcKeyLearnActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /** Key codes in the order of R.array.swc_keys. */
    static final int[] KEYS = {KeyCode.POWER, KeyCode.MUTE, KeyCode.MODE, KeyCode.PREV, KeyCode.PLAY,
            KeyCode.NEXT, KeyCode.BAND};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swc_key_learn);
        ListView listView = (ListView) findViewById(R.id.lv_swc_keys);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.swc_keys)));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        byte[] frame = CommandSender.swcLearnFrame.clone();
        frame[3] = (byte) KEYS[position];
        CommandSender.sendCommand(frame);
        Toast.makeText(this, R.string.swc_press_key, Toast.LENGTH_SHORT).show();
    }
}
