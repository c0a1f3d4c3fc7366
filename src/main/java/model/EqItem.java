package model;

import item.EqModeItem;

/** EqModeItem under the name AP3768EQActivity_FY6 uses. */
public class EqItem extends EqModeItem {
    public EqItem(int textRes, int preIcon, int runIcon) {
        super(textRes, preIcon, runIcon);
    }
}
