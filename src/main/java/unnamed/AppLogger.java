/*
 * Holds logging switches, a shared file handler and a log directory path under the app's private
 * files area. The shown release method does nothing, so calls to it have no effect; the nested
 * interface delivers one location result.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.logging.FileHandler;

public final class AppLogger {
    public static FileHandler fileHandler;
    static boolean fileLogEnabled;
    static boolean consoleLogEnabled;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Read once when the class loads, so later storage state changes are not reflected here.
     */
    static String storageState = Environment.getExternalStorageState();
    String logTag = "LocationAPI";
    private String logDir = "";
    private Context context = null;

    public AppLogger(Context context) {
        // The path is the absolute internal files directory joined to a fixed subdirectory name;
        // this code only computes it and does not create the directory.
        logDir = new StringBuilder().append(context.getFilesDir().getAbsolutePath())
                .append(File.separator).append("Unwired").toString();
        this.context = context;

    }

    // No-op
    public static void release() {
    }

    /**
     * Receives one location, or null when none could be had.
     */
    public interface LocationReceiver {
        void onLocation(Location location);
    }
}
