package remote;

/**
 * Whether the link is in the handshake and whether the connected unit is a remote-control unit
 * (RemoteActivity) rather than the car-audio unit.
 */
public class RemoteManager {
    private static final RemoteManager INSTANCE = new RemoteManager();
    private boolean remoteMode;
    private boolean handshaking;

    public static RemoteManager getInstance() {
        return INSTANCE;
    }

    public void setRemoteMode(boolean remoteMode) {
        this.remoteMode = remoteMode;
    }

    public boolean isRemoteMode() {
        return remoteMode;
    }

    public void setHandshaking(boolean handshaking) {
        this.handshaking = handshaking;
    }

    public boolean isHandshaking() {
        return handshaking;
    }
}
