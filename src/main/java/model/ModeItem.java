package model;

/**
 * One tile of the home screen's grid: its label, its icon, and the icon shown while it is the
 * selected tile (0 keeps the normal icon).
 */
public class ModeItem {
    private final int titleRes;
    private final int iconRes;
    private final int selectedIconRes;

    public ModeItem(int titleRes, int iconRes, int selectedIconRes) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getSelectedIconRes() {
        return selectedIconRes;
    }
}
