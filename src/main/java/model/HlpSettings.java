/*
 * Renames HlpData's accessors for one screen: each method forwards to a single base getter or
 * setter over the PadModel given to the constructor, and none keeps state of its own.
 */
package model;

import data.HlpData;
import data.PadModel;

/** HlpData under the names AP3768EQActivity uses. Frequencies are in Hz. */
public class HlpSettings extends HlpData {

    public HlpSettings(PadModel pad) {
        super(pad);
    }

    public int speakType() {
        return getSpeakType();
    }

    public boolean hpEnabled() {
        return hasHp();
    }

    public boolean lpEnabled() {
        return hasLp();
    }

    public int[] slopeValues() {
        return getSlopeValues();
    }

    public int hpSlopeIdx() {
        return getHpSlope();
    }

    /**
     * Returns the base's low-pass slope, from getLpSlope.
     */
    public int filterIndex() {
        return getLpSlope();
    }

    public String hpFreqText() {
        return getHpFreqText();
    }

    public String lpFreqText() {
        return getLpFreqText();
    }

    public void setHpFreqIdx(int hz) {
        setHpFreq(hz);
    }

    public void setLpFreqIdx(int hz) {
        setLpFreq(hz);
    }

    /**
     * Returns getHpFreq, the high-pass frequency in Hz.
     */
    public int hpSlopeVal() {
        return getHpFreq();
    }

    public int lpSlopeVal() {
        return getLpFreq();
    }

    /**
     * hpFreq and hpFreqIdx give the base's high-pass minimum and maximum, from getHpMin and
     * getHpMax.
     */
    public int hpFreq() {
        return getHpMin();
    }

    public int hpFreqIdx() {
        return getHpMax();
    }

    public int lpFreq() {
        return getLpMin();
    }

    public int lpFreqIdx() {
        return getLpMax();
    }
}
