/*
 * Builds a NumberPicker inside an AlertDialog for one value type, preselects the offered value
 * nearest the current one and, on OK, hands the chosen value to the single registered
 * PickListener. show stores the type, key, value array and picker in fields, so the OK handler and
 * refresh read whatever the latest show set up. Each show first dismisses any earlier dialog, so
 * at most one is open. The two listener sub-interfaces only route onPick to their own method
 * names.
 */
package com.ixvotix.treo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import data.HlpData;

/**
 * Value picker popup of the EQ screens. show(type, current, key) lets the user pick a value and
 * reports (type, key, value) to the listener. Types: 0 band Q (tenths, 0.1..10.0), 1 band centre
 * frequency in Hz (key = band), 2 HP and 3 LP crossover frequency in Hz.
 */
public class ViewHelper {

    public interface PickListener {
        void onPick(int type, int index, int value);
    }

    /**
     * Lets a listener implement onAction instead; the default onPick forwards the same three
     * arguments unchanged.
     */
    public interface PopupListener extends PickListener {
        void onAction(int actionType, int key, int value);

        @Override
        default void onPick(int type, int index, int value) {
            onAction(type, index, value);
        }
    }

    public interface ViewCallback extends PickListener {
        void onValueChanged(int kind, int index, int value);

        @Override
        default void onPick(int type, int index, int value) {
            onValueChanged(type, index, value);
        }
    }

    protected final Context context;
    /**
     * Held until replaced; with none set, OK closes the dialog and the pick is dropped.
     */
    private PickListener listener;
    private AlertDialog dialog;
    private int shownType;
    private int shownKey;
    private int[] shownValues;
    private NumberPicker picker;

    public ViewHelper(Context context) {
        this.context = context;
    }

    public void setListener(PickListener listener) {
        this.listener = listener;
    }

    /**
     * Same as setListener; a later call of either replaces the earlier listener.
     */
    public void setCallback(PickListener listener) {
        setListener(listener);
    }

    /** The values offered for a type, ascending. */
    protected int[] values(int type) {
        // Type 0 offers 1..100, which label shows as tenths; every other type shares
        // HlpData.FREQS.
        if (type == 0) {
            int[] q = new int[100];
            for (int i = 0; i < q.length; i++) {
                q[i] = i + 1;
            }
            return q;
        }
        return HlpData.FREQS;
    }

    protected String label(int type, int value) {
        // For Q, 25 becomes "2.5".
        return type == 0 ? "" + value / 10f : HlpData.freqText(value);
    }

    public void show(int type, int current, int key) {
        dismiss();
        shownType = type;
        shownKey = key;
        shownValues = values(type);
        String[] labels = new String[shownValues.length];
        int selected = 0;
        for (int i = 0; i < shownValues.length; i++) {
            labels[i] = label(type, shownValues[i]);
            // Strict less-than keeps the first of two equally near values; for Q, a current of 57
            // selects index 56.
            if (Math.abs(shownValues[i] - current) < Math.abs(shownValues[selected] - current)) {
                selected = i;
            }
        }
        picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        // No wrapping, so scrolling stops at the first and last value.
        picker.setWrapSelectorWheel(false);
        picker.setValue(selected);
        dialog = new AlertDialog.Builder(context)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onPick(shownType, shownKey, shownValues[picker.getValue()]);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    public void showPicker(int type, int current, int key) {
        show(type, current, key);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /** Shows the open popup again, laid out for the new configuration. */
    public void refresh() {
        if (isShowing()) {
            // The highlighted value becomes the new current, so the rebuilt dialog opens on the
            // same entry even if it was never confirmed.
            int value = shownValues[picker.getValue()];
            show(shownType, value, shownKey);
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
