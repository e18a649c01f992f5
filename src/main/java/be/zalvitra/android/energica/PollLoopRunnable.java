package be.zalvitra.android.energica;

/**
 * Thread body that runs MainActivity.startPollLoop until the thread is interrupted.
 */
public final class PollLoopRunnable implements Runnable {

    public final MainActivity activity;

    public PollLoopRunnable(final MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.startPollLoop();
    }
}
