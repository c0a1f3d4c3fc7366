package graphics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws the tick scales shown beside the remote screen's tone bars.
 */
public class BitmapHelper {

    private final float density;

    public BitmapHelper(Activity activity) {
        density = activity.getResources().getDisplayMetrics().density;
    }

    /** A vertical scale with one tick per step from 0 to max; the middle and end ticks are longer. */
    public Bitmap createGraduation(int max) {
        int width = (int) (16 * density);
        int height = (int) (160 * density);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(Math.max(1, density));
        int steps = Math.max(max, 1);
        for (int i = 0; i <= steps; i++) {
            float y = (height - 1) - (height - 1) * (float) i / steps;
            boolean major = i == 0 || i == steps || i * 2 == steps;
            canvas.drawLine(0, y, major ? width : width / 2f, y, paint);
        }
        return bitmap;
    }
}
