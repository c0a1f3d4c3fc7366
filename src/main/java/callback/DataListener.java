package callback;

/**
 * Receives every frame the unit sends, after ModeActivity has framed it and the model has
 * recorded it. data is {N, tag, tag, payload...}; cmdId is CommandParser.parseType(tag).
 */
public interface DataListener {
    void onDataReceived(byte[] data, int cmdId);
}
