package data;

import model.EqBands;

/** EqBands under the name FY5_EQActivity uses (BandData.Band, BandData.range). */
public class BandData extends EqBands {
    public static int range = gainRange;
}
