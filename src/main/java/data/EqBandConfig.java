package data;

import model.EqBands;

/** EqBands under the name AP3768EQActivity_FY6 uses (EqBandConfig.Band, EqBandConfig.gainRange). */
public class EqBandConfig extends EqBands {
}
