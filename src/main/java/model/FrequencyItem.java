package model;

import item.EqModeItem;

/** EqModeItem under the name FY5_EQActivity uses. */
public class FrequencyItem extends EqModeItem {
    public FrequencyItem(int textRes, int preIcon, int runIcon) {
        super(textRes, preIcon, runIcon);
    }
}
