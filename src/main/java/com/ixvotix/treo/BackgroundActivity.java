/*
 * Builds one full-width picture row for each entry of BACKGROUNDS, 120 dp high with a tenth of
 * that as the bottom gap, for example a 12 dp gap under each 120 dp picture. Tapping a picture
 * writes its drawable id into CommandSender's portrait and landscape background fields and
 * finishes, so the choice takes effect wherever those fields are read later.
 */
package com.ixvotix.treo;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvotix.atomic.R;

/**
 * Background picker: tapping a picture makes it the background that CommandSender.applyBackground
 * sets on every screen, in both orientations, and closes the picker.
 */
public class BackgroundActivity extends AppCompatActivity {
    /**
     * The order here is the order of the pictures on screen.
     */
    static final int[] BACKGROUNDS = {R.drawable.mode_bg_1, R.drawable.mode_bg_2, R.drawable.mode_bg_3,
            R.drawable.mode_bg_4};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background);
        LinearLayout list = (LinearLayout) findViewById(R.id.lay_backgrounds);
        // 120 dp converted to pixels with the screen density.
        int height = (int) (120 * getResources().getDisplayMetrics().density);
        for (final int background : BACKGROUNDS) {
            ImageView picture = new ImageView(this);
            picture.setScaleType(ImageView.ScaleType.FIT_XY);
            picture.setImageResource(background);
            picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same picture is used for both orientations.
                    CommandSender.backgroundPortrait = background;
                    CommandSender.backgroundLandscape = background;
                    finish();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            params.bottomMargin = height / 10;
            list.addView(picture, params);
        }
    }
}
