/*
 * Drives a single ObjectAnimator on the view's rotation, created once by prepare; until prepare
 * runs, start and stop do nothing. stop pauses instead of cancelling, so the angle is kept for the
 * next start.
 */
package widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * Spins the album picture while music plays: one turn every 20 s, paused where it stands when
 * stopped and resumed from there.
 */
public class AlbumRotator {
    private final ImageView view;
    private ObjectAnimator animator;

    public AlbumRotator(ImageView view) {
        this.view = view;
    }

    public void prepare() {
        if (animator == null) {
            animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
            animator.setDuration(20000);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
        }
    }

    public void start() {
        if (animator == null) {
            return;
        }
        // A paused animator still counts as started, so it needs resume; start would begin the
        // turn again from 0 degrees.
        if (animator.isPaused()) {
            animator.resume();
        } else if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void stop() {
        if (animator != null && animator.isRunning()) {
            animator.pause();
        }
    }
}
