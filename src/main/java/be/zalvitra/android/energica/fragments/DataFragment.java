/*
 * Shows a running app log and the latest stats from the dashboard. Lines come from MESSAGE
 * broadcasts, EventBus LogEvents and charge-limit events, and all pass through logMessage. The
 * dashboard's file-log box sends FileLogEvents, which switch on or off an extra copy of each
 * LogEvent into a text file.
 */
package be.zalvitra.android.energica.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import be.zalvitra.android.energica.MainActivity;
import be.zalvitra.android.energica.R;
import be.zalvitra.android.energica.events.ChargeLimitEvent;
import be.zalvitra.android.energica.events.FileLogEvent;
import be.zalvitra.android.energica.events.LogEvent;
import be.zalvitra.android.energica.events.StatsEvent;
import be.zalvitra.android.energica.services.FileExporter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows app log lines and the latest stats. Log lines that arrive while isAdded() is false are
 * queued until onResume.
 */
public class DataFragment extends Fragment {

    private TextView logView;
    private TextView statsView;
    private MainActivity activity;
    /**
     * The time prefix for log lines, with no date part.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Queued lines already carry their time stamp.
     */
    private final List<String> pendingLogs = new ArrayList<>();
    /**
     * Set by the check_file_log box: while true, log lines are also appended to a text file.
     */
    private boolean fileLog;

    @Override
    public void onResume() {
        super.onResume();
        if (!pendingLogs.isEmpty()) {
            // copy first, logging may queue messages again while not added
            List<String> logs = new ArrayList<>(pendingLogs);
            pendingLogs.clear();
            for (String log : logs) {
                // False because each queued line was stamped when it was queued.
                logMessage(log, false);
            }
        }
    }

    /**
     * sb already holds the optional time prefix; the message and a newline are added and the
     * result is appended to the view.
     */
    private void appendLog(StringBuffer sb, String message) {
        logView.append(sb
                .append(message)
                .append("\n").toString());
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("be.zalvitra.android.energica.EVENT");
            if ("be.zalvitra.android.energica.MESSAGE".equals(reason)) {
                String message = intent.getStringExtra("message");
                // Routed through the one-argument form, so the line gets a time stamp.
                logMessage(message);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void logMessage(String message) {
        // Callers that give no flag get a time stamp.
        logMessage(message, true);
    }

    private void showStats(StatsEvent event) {
        statsView.setText(event.toString());
    }

    /**
     * While isAdded() is false, the message is queued with a timestamp even when logTime is false.
     * The append is posted to the UI thread so callers on any thread can log.
     */
    public void logMessage(String message, boolean logTime) {
        StringBuffer sb = new StringBuffer();
        if (!isAdded()) {
            pendingLogs.add(sb.append(timeFormat.format(System.currentTimeMillis())).append(" ").append(message).toString());
            return;
        }
        if (logTime) {
            sb.append(timeFormat.format(System.currentTimeMillis()));
            sb.append(" ");
        }
        activity.runOnUiThread(() -> appendLog(sb, message));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChargeLimit(ChargeLimitEvent event) {
        // Unlike log lines, charge limits and stats that arrive while isAdded() is false are
        // dropped, not queued.
        if (!isAdded()) {
            return;
        }
        // The limit is formatted into the charge_power_limit_value string resource.
        logMessage(String.format(getString(R.string.charge_power_limit_value), event.getLimit()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogEvent(LogEvent logEvent) {
        logMessage(logEvent.getMessage());
        // Only LogEvents reach the file; broadcast messages and charge limits are shown but not
        // written. Each file line gets its own time stamp.
        if (fileLog) {
            FileExporter.INSTANCE.appendFile("app-log.txt", timeFormat.format(System.currentTimeMillis()) + " " + logEvent.getMessage() + "\n", activity);
        }
    }

    @Subscribe
    public void onFileLogEvent(FileLogEvent event) {
        fileLog = event.isEnabled();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatsReceived(StatsEvent evt) {
        if (!isAdded()) {
            return;
        }
        activity.runOnUiThread(() -> showStats(evt));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        IntentFilter filter = new IntentFilter("be.zalvitra.android.energica.BROADCAST");
        // Paired with the unregister in onDestroyView, once per view lifecycle.
        ContextCompat.registerReceiver(requireContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        View view = inflater.inflate(R.layout.fragment_main_data, container, false);
        logView = view.findViewById(R.id.data_logs);
        // Lets the log TextView scroll on its own, without a ScrollView around it.
        logView.setMovementMethod(new ScrollingMovementMethod());
        statsView = view.findViewById(R.id.stats_data);
        TextView title = view.findViewById(R.id.logs_label);
        title.setText(String.format("App Logs below, App Version %s build %s", "1.12", 13));
        return view;
    }

    @Override
    public void onDestroyView() {
        requireContext().unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
