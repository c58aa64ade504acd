/*
 * Timer callback that stops the Clscr junk-reader thread: it clears the thread's
 * uncaught-exception handler, interrupts it, drops the stored reference and marks the junk flush
 * as done.
 */
package unnamed;

import android.util.Log;

import com.evdetra.api.Clscr;

import java.util.TimerTask;

public class ClscrInterruptTask extends TimerTask {

    final Clscr clscr;

    public ClscrInterruptTask(Clscr clscr2) {
        clscr = clscr2;
    }

    public void run() {
        if (Clscr.isDebugEnabled()) {
            Log.d("Prowess SDK 1.1.9Clscr", "Timer Task to interrupt thread.........");
        }
        // The handler is cleared before the interrupt, so an exception the interrupted thread
        // throws goes to its thread group instead of the old handler.
        Clscr.getJunkReader(clscr).setUncaughtExceptionHandler(null);
        Clscr.getJunkReader(clscr).interrupt();
        Clscr.setJunkReader(clscr, null);
        Clscr.setJunkFlushed(clscr, true);
    }
}
