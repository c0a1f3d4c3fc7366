/*
 * show opens a number-only dialog prefilled with the current frequency and titled with its allowed
 * range. OK parses the text, clamps it, and passes it to the listener set through setListener or
 * setCallback; cancel does nothing.
 */
package com.ixvotix.treo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import data.HlpData;
import model.HlpSettings;

/**
 * Editor for a crossover frequency typed in Hz. edit(data, true) edits the HP and edit(data,
 * false) the LP frequency of the current speak type; the listener gets (2 or 3, 0, Hz), the value
 * kept within the filter's range.
 */
public class CoordinateEditor {

    private final Activity activity;
    private ViewHelper.PickListener listener;
    /**
     * This holds the last dialog built; each call to show replaces it.
     */
    private AlertDialog dialog;

    public CoordinateEditor(Activity activity, View.OnClickListener clickListener) {
        this.activity = activity;
    }

    public void setListener(ViewHelper.PickListener listener) {
        this.listener = listener;
    }

    public void setCallback(ViewHelper.PickListener listener) {
        setListener(listener);
    }

    public void show(HlpData data, boolean hp) {
        // The type is 2 for HP and 3 for LP, and the range is read once, when the dialog opens.
        final int type = hp ? 2 : 3;
        final int min = hp ? data.getHpMin() : data.getLpMin();
        final int max = hp ? data.getHpMax() : data.getLpMax();
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText("" + (hp ? data.getHpFreq() : data.getLpFreq()));
        dialog = new AlertDialog.Builder(activity)
                .setTitle((hp ? "HP" : "LP") + " " + min + "-" + max + "Hz")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        int value;
                        try {
                            // Empty text, or a number too large for an int, makes the OK press
                            // close the dialog without calling the listener.
                            value = Integer.parseInt(input.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // With a 20 to 20000 range, typing 25000 gives 20000 and typing 5 gives
                        // 20.
                        value = Math.max(min, Math.min(max, value));
                        // Without a listener, the entered value is dropped.
                        if (listener != null) {
                            listener.onPick(type, 0, value);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    public void edit(HlpSettings settings, boolean hp) {
        show(settings, hp);
    }
}
