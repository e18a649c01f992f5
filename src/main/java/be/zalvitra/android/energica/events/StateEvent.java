/*
 * Immutable carrier of one state code; BikeBluetoothService.update posts the bike's status code, 0
 * or -1.
 */
package be.zalvitra.android.energica.events;

/**
 * The bike state code shown in the status text: 100 charge, 80 fault, 60 idle, 40 run, -1 not
 * connected, 0 searching.
 */
public class StateEvent {

    private final int state;

    public StateEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
