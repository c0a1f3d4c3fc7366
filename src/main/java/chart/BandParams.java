package chart;

/**
 * One band point of the EQ curve: chart gain in dB (-12..12), centre frequency in Hz, filter type
 * (0 low shelf, 1 peak, 2 high shelf, 3 low-pass, 4 band-pass, 5 high-pass) and Q in tenths.
 */
public class BandParams {
    public float gain;
    public int frequency;
    public int filterType;
    public int q;

    public BandParams(int frequency, float gain, int filterType, int q) {
        this.frequency = frequency;
        this.gain = gain;
        this.filterType = filterType;
        this.q = q;
    }

    public BandParams copy() {
        return new BandParams(frequency, gain, filterType, q);
    }
}
