/*
 * Holds the compensation values (compressor level, loudness and surround switches), the two sound
 * boost levels with their switches, and a DSP type. It builds one command frame for each of these
 * groups. Setters and toggles change a value and then redraw whatever views are bound. The
 * compensation views and the boost views are bound separately, so either group may be absent and
 * is then skipped. decode fills all seven compensation and boost values from one incoming frame
 * and also moves the boost bars. Commands are only built here; sending them is left to the caller.
 */
package device;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.view.VerticalSeekBar;

/**
 * Dynamic compensation (compressor level, loudness, surround), sound boost SB1/SB2 and the DSP
 * type of HLPF devices. The bound views are updated here whenever a value changes.
 */
public class Compensation {

    private int compress;
    private boolean loudness;
    private boolean surround;
    private int sb1;
    private int sb2;
    private boolean sb1On;
    private boolean sb2On;
    /**
     * Stored and sent by typeCmd, but neither drawn nor filled by decode.
     */
    private int type;

    private Activity activity;
    private TextView compressText;
    private ImageView surroundSwitch;
    private ImageView loudnessSwitch;
    private TextView sb1Text;
    private TextView sb2Text;
    private ImageView sb1Switch;
    private ImageView sb2Switch;
    private VerticalSeekBar sb1Seek;
    private VerticalSeekBar sb2Seek;

    public int getCompress() {
        return compress;
    }

    public int compressLevel() {
        return getCompress();
    }

    /**
     * Stored as given with no range check, like the other setters here.
     */
    public void setCompress(int value) {
        compress = value;
        updateViews();
    }

    public void setCompressLevel(int value) {
        setCompress(value);
    }

    public int getSb1() {
        return sb1;
    }

    public int sb1Level() {
        return getSb1();
    }

    public void setSb1(int value) {
        sb1 = value;
        updateViews();
    }

    public void setSb1Level(int value) {
        setSb1(value);
    }

    public int getSb2() {
        return sb2;
    }

    public int sb2Level() {
        return getSb2();
    }

    public void setSb2(int value) {
        sb2 = value;
        updateViews();
    }

    public void setSb2Level(int value) {
        setSb2(value);
    }

    public int getType() {
        return type;
    }

    public int dspIndex() {
        return getType();
    }

    public int getDspType() {
        return getType();
    }

    public void setType(int value) {
        type = value;
    }

    public void setDspIndex(int value) {
        setType(value);
    }

    public void setDspType(int value) {
        setType(value);
    }

    public boolean isLoudness() {
        return loudness;
    }

    public boolean isSurround() {
        return surround;
    }

    public boolean isSb1On() {
        return sb1On;
    }

    public boolean isSb2On() {
        return sb2On;
    }

    public void toggleLoudness() {
        loudness = !loudness;
        updateViews();
    }

    public void toggleSurround() {
        surround = !surround;
        updateViews();
    }

    public void toggleSb1() {
        sb1On = !sb1On;
        updateViews();
    }

    public void toggleSb2() {
        sb2On = !sb2On;
        updateViews();
    }

    /** Compressor level, loudness and surround. */
    public byte[] compressCmd() {
        // Each value is cut to one byte only here, so a compress of 300 would go out as 44.
        return new byte[]{0x5A, 0x46, DspSettings.CMD_COMPRESS, (byte) compress, (byte) (loudness ? 1 : 0), (byte) (surround ? 1 : 0)};
    }

    public byte[] compressFrame() {
        return compressCmd();
    }

    public byte[] getCompressCommand() {
        return compressCmd();
    }

    /**
     * Each boost is sent as its level followed by its switch as 0 or 1, boost 1 first.
     */
    public byte[] sbCmd() {
        return new byte[]{0x5A, 0x46, DspSettings.CMD_SOUND_BOOST, (byte) sb1, (byte) (sb1On ? 1 : 0), (byte) sb2, (byte) (sb2On ? 1 : 0)};
    }

    public byte[] boostFrame() {
        return sbCmd();
    }

    public byte[] getSubwooferCommand() {
        return sbCmd();
    }

    public byte[] typeCmd() {
        return new byte[]{0x5A, 0x46, DspSettings.CMD_DSP_TYPE, (byte) type};
    }

    /**
     * Returns the DSP type frame from typeCmd, as getFlagsCommand does.
     */
    public byte[] delayFrame() {
        return typeCmd();
    }

    public byte[] getFlagsCommand() {
        return typeCmd();
    }

    public void bind(Activity activity) {
        this.activity = activity;
    }

    public void bindListener(Activity activity) {
        bind(activity);
    }

    public void setListener(Activity activity) {
        bind(activity);
    }

    /**
     * Redraws at once so the newly bound views show the values already held.
     */
    public void bindCompressViews(TextView compress, ImageView surround, ImageView loudness) {
        compressText = compress;
        surroundSwitch = surround;
        loudnessSwitch = loudness;
        updateViews();
    }

    public void bindCompViews(TextView compress, ImageView surround, ImageView loudness) {
        bindCompressViews(compress, surround, loudness);
    }

    public void bindLoudnessViews(TextView compress, ImageView surround, ImageView loudness) {
        bindCompressViews(compress, surround, loudness);
    }

    /**
     * All six views are stored together, which lets updateViews and decode test only sb1Text or
     * sb1Seek before using the rest.
     */
    public void bindSbViews(TextView sb1Value, TextView sb2Value, ImageView sb1Sw, ImageView sb2Sw, VerticalSeekBar sb1Bar, VerticalSeekBar sb2Bar) {
        sb1Text = sb1Value;
        sb2Text = sb2Value;
        sb1Switch = sb1Sw;
        sb2Switch = sb2Sw;
        sb1Seek = sb1Bar;
        sb2Seek = sb2Bar;
        updateViews();
    }

    public void bindSubwooferViews(TextView sb1Value, TextView sb2Value, ImageView sb1Sw, ImageView sb2Sw, VerticalSeekBar sb1Bar, VerticalSeekBar sb2Bar) {
        bindSbViews(sb1Value, sb2Value, sb1Sw, sb2Sw, sb1Bar, sb2Bar);
    }

    void decode(byte[] f) {
        // Starts from the current values so a short frame changes only the fields it carries. For
        // example, an 8-byte frame sets compress, loudness and surround from [5..7] and leaves
        // both boosts as they were.
        int[] v = {compress, loudness ? 1 : 0, surround ? 1 : 0, sb1, sb1On ? 1 : 0, sb2, sb2On ? 1 : 0};
        for (int i = 0; i < v.length && 5 + i < f.length; i++) {
            // Bytes are read unsigned, so 0xFF gives 255 rather than -1.
            v[i] = f[5 + i] & 0xFF;
        }
        compress = v[0];
        loudness = v[1] != 0;
        surround = v[2] != 0;
        sb1 = v[3];
        sb1On = v[4] != 0;
        sb2 = v[5];
        sb2On = v[6] != 0;
        updateViews();
        // The bars are moved only here, not in updateViews, so setters and toggles leave them
        // where they are.
        if (sb1Seek != null) {
            sb1Seek.setProgress(sb1);
            sb2Seek.setProgress(sb2);
        }
    }

    private void updateViews() {
        // Each group is drawn only when its first view is bound; the other views of that group
        // were bound in the same call.
        if (compressText != null) {
            compressText.setText("" + compress);
            surroundSwitch.setImageResource(surround ? R.mipmap.switch_on : R.mipmap.switch_off);
            loudnessSwitch.setImageResource(loudness ? R.mipmap.switch_on : R.mipmap.switch_off);
        }
        if (sb1Text != null) {
            sb1Text.setText("" + sb1);
            sb2Text.setText("" + sb2);
            sb1Switch.setImageResource(sb1On ? R.mipmap.switch_on : R.mipmap.switch_off);
            sb2Switch.setImageResource(sb2On ? R.mipmap.switch_on : R.mipmap.switch_off);
        }
    }

    public String toString() {
        return compress + "/" + loudness + "/" + surround + " sb " + sb1 + "/" + sb1On + " " + sb2 + "/" + sb2On + " type " + type;
    }
}
