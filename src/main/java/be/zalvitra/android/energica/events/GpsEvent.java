/*
 * Immutable carrier of the device-GPS switch, fixed at construction and read through isEnabled.
 */
package be.zalvitra.android.energica.events;

/**
 * Posted when the check_use_device_gps box changes; starts or stops GpsService.
 */
public class GpsEvent {

    private final boolean enabled;

    public GpsEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
