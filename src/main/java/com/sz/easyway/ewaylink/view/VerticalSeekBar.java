package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The remote screen's name for the app's vertical seek bar, with its own listener: user moves
 * are reported as onSeekBarChange, the end of a drag as onStopSeekBarChange.
 */
public class VerticalSeekBar extends com.ixvotix.treo.view.VerticalSeekBar {

    public interface OnVerticalSeekBarChangeListener {
        void onSeekBarChange(VerticalSeekBar seekBar, int progress);

        void onStopSeekBarChange(VerticalSeekBar seekBar);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarChangeVertical(OnVerticalSeekBarChangeListener l) {
        setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(com.ixvotix.treo.view.VerticalSeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    l.onSeekBarChange(VerticalSeekBar.this, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(com.ixvotix.treo.view.VerticalSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(com.ixvotix.treo.view.VerticalSeekBar seekBar) {
                l.onStopSeekBarChange(VerticalSeekBar.this);
            }
        });
    }
}
