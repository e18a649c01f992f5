/*
 * Immutable carrier of the file-log switch; the flag is fixed at construction and read through
 * isEnabled.
 */
package be.zalvitra.android.energica.events;

/**
 * Posted when the check_file_log box changes; while enabled, log lines are also written to a file.
 */
public class FileLogEvent {

    private final boolean enabled;

    public FileLogEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
