package com.ixvotix.treo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvotix.atomic.R;

/**
 * Screen of the unit's input sources (AUX, AUX2, MIC, coaxial, optical): the source's name and
 * picture, given by the home screen in the "MODE" and "imgId" extras.
 */
public class AUXActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aux);
        CommandSender.setupActivity(this, false);
        ((TextView) findViewById(R.id.tv_aux_mode_name)).setText(getIntent().getStringExtra("MODE"));
        ((ImageView) findViewById(R.id.img_aux_input)).setImageResource(getIntent().getIntExtra("imgId", 0));
        findViewById(R.id.block_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.block_btn) {
            Intent intent = new Intent();
            intent.putExtra("result_key", "result_value");
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
