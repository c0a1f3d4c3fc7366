package chart;

/**
 * Told by EQView when a band point is touched, dragged or let go.
 */
public interface BandCallback {

    /**
     * keepSelection false: the point was touched and becomes the selected band. true: the point
     * was let go after a drag; its final value is reported without changing the selection.
     */
    void onPointSelected(boolean keepSelection, int index, BandParams params);

    /**
     * The selected point is being dragged.
     */
    void onPointMoved(BandParams params);
}
