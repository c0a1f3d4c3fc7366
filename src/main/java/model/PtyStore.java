package model;

import java.util.ArrayList;
import java.util.List;

import device.DeviceManager;

/**
 * Radio state as the unit reports it in its radio frames: the band list, the current band and
 * frequency, the RDS switches (TA, AF) and the selected PTY. FM frequencies are in 10 kHz units
 * (8750 = 87.50 MHz), AM frequencies in kHz. The seek bar runs in steps of one channel.
 */
public class PtyStore {
    private static final int FM_MIN = 8750;
    private static final int FM_MAX = 10800;
    private static final int FM_STEP = 10;
    private static final int AM_MIN = 522;
    private static final int AM_MAX = 1620;
    private static final int AM_STEP = 9;
    private static final int[] FM_DEFAULTS = {8750, 9010, 9810, 10610, 10800, 8750};
    private static final int[] AM_DEFAULTS = {522, 603, 999, 1404, 1620, 522};

    private final List<StationInfo> bandList = new ArrayList<>();
    private int bandIndex;
    private int frequency = FM_MIN;
    private int af;
    private int ta;
    private int pty;

    public List<StationInfo> getBandList() {
        return bandList;
    }

    public int getBandIndex() {
        return bandIndex;
    }

    public boolean isFm() {
        return bandList.isEmpty() || !"AM".equals(bandList.get(bandIndex).getBandName());
    }

    public int getFrequency() {
        return frequency;
    }

    public int getMinFrequency() {
        return isFm() ? FM_MIN : AM_MIN;
    }

    public int getMaxFrequency() {
        return isFm() ? FM_MAX : AM_MAX;
    }

    private int getStep() {
        return isFm() ? FM_STEP : AM_STEP;
    }

    public int getProgressMax() {
        return (getMaxFrequency() - getMinFrequency()) / getStep();
    }

    public int frequencyToProgress(int frequency) {
        int progress = (frequency - getMinFrequency() + getStep() / 2) / getStep();
        return Math.max(0, Math.min(getProgressMax(), progress));
    }

    public int progressToFrequency(int progress) {
        return getMinFrequency() + progress * getStep();
    }

    public int getProgress() {
        return frequencyToProgress(frequency);
    }

    public int getDefaultPreset(int slot) {
        return isFm() ? FM_DEFAULTS[slot] : AM_DEFAULTS[slot];
    }

    public int getAf() {
        return af;
    }

    public void setAf(int af) {
        this.af = af;
    }

    public int getTa() {
        return ta;
    }

    public void setTa(int ta) {
        this.ta = ta;
    }

    public int getPty() {
        return pty;
    }

    public int getSelected() {
        return pty;
    }

    public void setSelected(int pty) {
        this.pty = pty;
    }

    /** The PTY frame carries TA and AF in the bytes ahead of the PTY, as the RDS frame does. */
    public int getCategory() {
        return ta;
    }

    public int getRegion() {
        return af;
    }

    public int getStMode() {
        return DeviceManager.getInstance().stereoMode;
    }

    /**
     * Radio frame, frame[3] = part:
     * 1 band: [4] band count, [5] band index, [6] kind (0 FM, 1 AM), [7] band number,
     *   [8..9] frequency, [10..21] six presets, [22] tuned slot (1-6, 0 none), [23] AF, [24] TA,
     *   [25] PTY, [26] ST (0 stereo), [27] LOC (0 DX);
     * 2 frequency: [4..5]; 3 RDS: [4] AF, [5] TA, [6] PTY, [7] RDS mode;
     * 4 ST: [4] (0 stereo); 5 LOC: [4] (0 DX).
     */
    public void decode(byte[] frame) {
        if (frame.length < 5) {
            return;
        }
        DeviceManager manager = DeviceManager.getInstance();
        switch (frame[3]) {
            case 1:
                if (frame.length < 28) {
                    return;
                }
                int count = frame[4] & 0xFF;
                while (bandList.size() > count) {
                    bandList.remove(bandList.size() - 1);
                }
                while (bandList.size() < count) {
                    bandList.add(new StationInfo("FM", bandList.size() + 1));
                }
                bandIndex = Math.min(frame[5] & 0xFF, Math.max(0, count - 1));
                if (count > 0) {
                    StationInfo band = bandList.get(bandIndex);
                    band.setBandName(frame[6] == 1 ? "AM" : "FM");
                    band.setBandNumber(frame[7] & 0xFF);
                    for (int i = 0; i < 6; i++) {
                        band.getPresets()[i] = word(frame, 10 + i * 2);
                        band.getSelectedFlags()[i] = (frame[22] == i + 1) ? 1 : 0;
                    }
                }
                frequency = word(frame, 8);
                af = frame[23];
                ta = frame[24];
                pty = frame[25];
                manager.stereoMode = frame[26];
                manager.locMode = frame[27];
                break;
            case 2:
                if (frame.length > 5) {
                    frequency = word(frame, 4);
                }
                break;
            case 3:
                if (frame.length > 7) {
                    af = frame[4];
                    ta = frame[5];
                    pty = frame[6];
                    DeviceManager.getSettings().setRdsMode(frame[7]);
                }
                break;
            case 4:
                manager.stereoMode = frame[4];
                break;
            case 5:
                manager.locMode = frame[4];
                break;
            default:
                break;
        }
    }

    private static int word(byte[] frame, int index) {
        return ((frame[index] & 0xFF) << 8) | (frame[index + 1] & 0xFF);
    }
}
