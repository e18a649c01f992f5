/*
 * Immutable carrier of one integer, set once and read through getReason; it holds no other state.
 */
package be.zalvitra.android.energica.events;

/**
 * Posted on every poll tick while the bike is not connected, with the last RSSI as reason.
 */
public class ConnectionEvent {

    private final int reason;

    public ConnectionEvent(int reason) {
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
