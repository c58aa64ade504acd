package com.belrofen.bankmill.helper;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class to Log any exception. Log file will be generated at mobile SD card with
 * date (format ddMMyyyy_err.log)
 */

public class Logger {
    public static final String TAG = Logger.class.getName();

    /**
     * Create the directory on external storage
     *
     * @param name path of the directory below the external storage root
     * @return the directory, or null if external storage is not mounted
     */

    public static File getDirectory(String name) {
        // Stays null when external storage is not mounted.
        File file = null;
        String state = Environment.getExternalStorageState();

        /**
         * if external storage is available
         */
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String topLevel = Environment.getExternalStorageDirectory().toString();
            file = new File(topLevel + File.separator + name);

            // A failed mkdirs is only logged; the File is still returned.
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Log.d(TAG, "failed to create directory");
                }
            }
        }
        return file;

    }

    /**
     * Gets the file object
     *
     * @param folder      name of the directory where file has to be created
     * @param logFileName name of the log file. e.g. 10102017_err.log for Oct 10 2017
     * @return File object for log error.
     */
    public static File getFile(String folder, String logFileName) {
        File folderName = getDirectory(folder);
        // Needs mounted storage. Otherwise getDirectory returns null and this line throws
        // NullPointerException.
        return new File(folderName.getPath() + File.separator + logFileName);

    }

    /**
     * Log any error
     */
    public static void logError(Throwable e) {
        try {
            StackTraceElement[] stackTraceElements = e.getStackTrace();

            // create the log buffer
            StringBuffer sb = new StringBuffer(e.toString());
            sb.append("-------------------------------\n\n");
            sb.append("--------- Stack trace ---------\n\n");

            // add all stack trace element to buffer
            if (stackTraceElements != null) {
                for (int i = 0; i < stackTraceElements.length; i++) {
                    sb.append("    ");
                    sb.append(stackTraceElements[i].toString());
                    sb.append("\n");
                }
            }

            sb.append("-------------------------------\n\n");
            sb.append("--------- Cause ---------\n\n");
            // Only the direct cause is written; deeper causes are left out.
            Throwable cause = e.getCause();
            if (cause != null) {
                sb.append(cause.toString());
                sb.append("\n\n");
                stackTraceElements = cause.getStackTrace();
                for (int i = 0; i < stackTraceElements.length; i++) {
                    sb.append("    ");
                    sb.append(stackTraceElements[i].toString());
                    sb.append("\n");
                }
            }
            String result = sb.toString();

            // now save it to the file
            File logFile = getFile("Bankmill/Error", formatDate("ddMMyyyy") + "_err.log");
            FileOutputStream stream = new FileOutputStream(logFile, true);
            try {
                // getBytes uses the platform default charset.
                stream.write((result + "\n").getBytes());
            } finally {
                stream.close();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Gets string representation of date based on the format supplied
     *
     * @param pattern represents format pattern  e.g. ddMMyyyy_HHmm would generate date as - 12052016_1000
     * @return date represented as string based on the format passed
     */
    private static String formatDate(String pattern) {
        // A fresh SimpleDateFormat is made per call, since instances must not be shared between
        // threads.
        final SimpleDateFormat df = new SimpleDateFormat(pattern);
        Date date = new Date();
        return df.format(date);
    }

    /**
     * Appends to the day's _log.txt in the same folder, only when LOG_ENABLED is true.
     */
    public static void writeString(String topic, String data, boolean LOG_ENABLED) {

        try {
            if (LOG_ENABLED) {
                File logFile = getFile("Bankmill/Error", formatDate("ddMMyyyy") + "_log.txt");
                FileOutputStream stream = new FileOutputStream(logFile, true);
                // The date and data come first, then the topic, each block followed by blank
                // lines.
                try {
                    stream.write((formatDate("ddMMyyyy") + " ----- " + data + "\n\n\n" + topic + "\n\n\n").getBytes());
                } finally {
                    stream.close();
                }
            }

        } catch (IOException | RuntimeException io) {
            io.printStackTrace();
        }
    }
}
