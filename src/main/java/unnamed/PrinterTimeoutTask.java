/*
 * Timer callback for a Printer timeout: it sets the static timed-out flag, calls
 * Printer.handleTimeout on the held printer, then sets that printer's return code to -1.
 */
package unnamed;

import android.util.Log;

import com.evdetra.api.Printer;

import java.util.TimerTask;

public class PrinterTimeoutTask extends TimerTask {

    final Printer printer;

    public PrinterTimeoutTask(Printer printer2) {
        printer = printer2;
    }

    public void run() {
        if (Printer.isDebugEnabled()) {
            Log.d("Prowess SDK 1.1.9Printer", "<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");
        }
        Printer.setTimedOut(true);
        Printer.handleTimeout(printer);
        // The -1 is written after handleTimeout returns, so it replaces any return code that the
        // handler set.
        Printer.setReturnCode(printer, -1);
    }
}
