package model;

/**
 * One band of the radio (FM-1, AM-2...) with its six preset frequencies and the flags that mark
 * the preset slot tuned now.
 */
public class StationInfo {
    private String bandName;
    private int bandNumber;
    private final int[] presets = new int[6];
    private final int[] selectedFlags = new int[6];

    public StationInfo(String bandName, int bandNumber) {
        this.bandName = bandName;
        this.bandNumber = bandNumber;
    }

    public String getBandName() {
        return bandName;
    }

    public void setBandName(String bandName) {
        this.bandName = bandName;
    }

    public int getBandNumber() {
        return bandNumber;
    }

    public void setBandNumber(int bandNumber) {
        this.bandNumber = bandNumber;
    }

    public int[] getPresets() {
        return presets;
    }

    public int[] getSelectedFlags() {
        return selectedFlags;
    }
}
