/*
 * Writes strings as UTF-8 into the app's own external files folder through one shared instance.
 * writeFile replaces the file and posts the outcome as a LogEvent, appendFile adds to it without
 * logging, and both go through write, which reports success as a boolean.
 */
package be.zalvitra.android.energica.services;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;

import be.zalvitra.android.energica.events.LogEvent;

/**
 * Writes text files to the app's external files folder.
 */
public final class FileExporter {
    public static final FileExporter INSTANCE = new FileExporter();

    private FileExporter() {
    }

    /**
     * Replaces any older file of that name and logs where the file went.
     */
    public void writeFile(String fileName, String content, Context context) {
        // getExternalFilesDir(null) is the app-specific folder, so no storage permission is
        // needed.
        File file = new File(context.getExternalFilesDir(null), fileName);
        boolean written = write(file, content, false);
        EventBus.getDefault().post(new LogEvent((written ? "file written to " : "file not written: ") + file.getAbsolutePath()));
    }

    /**
     * Adds the text at the end of the file; logs nothing, so it can write the log itself.
     */
    public void appendFile(String fileName, String content, Context context) {
        write(new File(context.getExternalFilesDir(null), fileName), content, true);
    }

    private boolean write(File file, String content, boolean append) {
        // Try-with-resources closes the stream even if the write fails; append false truncates the
        // file first.
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
