package common;

import android.widget.ImageView;

/**
 * A button id paired with the image view that shows its state.
 */
public class ModeButton {
    private final int id;
    private final ImageView view;

    public ModeButton(int id, ImageView view) {
        this.id = id;
        this.view = view;
    }

    public int getId() {
        return id;
    }

    public ImageView getView() {
        return view;
    }
}
