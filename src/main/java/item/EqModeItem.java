package item;

/** One sound-effect mode of the grid: its name and its selected ("pre") and normal ("run") icons. */
public class EqModeItem {
    public final int textRes;
    public final int preIcon;
    public final int runIcon;

    public EqModeItem(int textRes, int preIcon, int runIcon) {
        this.textRes = textRes;
        this.preIcon = preIcon;
        this.runIcon = runIcon;
    }
}
