/*
 * Supplies the crossover popup's list of choices: for types 2 and 3, values() returns the entries
 * of HlpData.FREQS that lie inside the range last set, and other types go to ViewHelper's own
 * list. The range starts at HlpData's full span and stays until setRange or showFreq changes it.
 */
package dialog;

import android.content.Context;

import com.ixvotix.treo.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import data.HlpData;

/**
 * Crossover frequency popup: setRange(min, max) in Hz, then show(2 or 3, current Hz, 0); the
 * listener gets (2 = HP or 3 = LP, 0, Hz).
 */
public class HlpPopup extends ViewHelper {

    private int min = HlpData.MIN_FREQ;
    private int max = HlpData.MAX_FREQ;

    public HlpPopup(Context context) {
        super(context);
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Only sets the range; showing the popup is left to the caller.
     */
    public void showFreq(int min, int max) {
        setRange(min, max);
    }

    @Override
    protected int[] values(int type) {
        if (type != 2 && type != 3) {
            return super.values(type);
        }
        List<Integer> list = new ArrayList<>();
        for (int f : HlpData.FREQS) {
            if (f >= min && f <= max) {
                list.add(f);
            }
        }
        // An empty list, e.g. min 500 above max 400, falls back to min alone, so types 2 and 3
        // always offer one choice.
        if (list.isEmpty()) {
            list.add(min);
        }
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }
}
