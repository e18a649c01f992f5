/*
 * Carries one flag, fixed at construction, from the settings box to whoever subscribes to it.
 */
package be.zalvitra.android.energica.events;

/**
 * Posted when the disable_auto_reconnect box changes; true turns auto-reconnect off.
 */
public class AutoConnectEvent {

    private final boolean disabled;

    public AutoConnectEvent(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
