/*
 * An immutable carrier for one integer limit, set in the constructor and read through getLimit.
 */
package be.zalvitra.android.energica.events;

/**
 * The charge power limit in watts.
 */
public class ChargeLimitEvent {

    private final int limit;

    public ChargeLimitEvent(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }
}
