/*
 * Immutable carrier of one log message string, posted by the services and read through getMessage.
 */
package be.zalvitra.android.energica.events;

/**
 * One app log line, shown on the Data page.
 */
public class LogEvent {

    private final String message;

    public LogEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
