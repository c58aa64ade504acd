/*
 * Timer callback that flags the held Clscr as timed out and sets its return code to -1, logging
 * only when debug output is on.
 */
package unnamed;

import android.util.Log;

import com.evdetra.api.Clscr;

import java.util.TimerTask;

public class ClscrTimeoutTask extends TimerTask {

    final Clscr clscr;

    public ClscrTimeoutTask(Clscr clscr2) {
        clscr = clscr2;
    }

    public void run() {
        if (Clscr.isDebugEnabled()) {
            Log.i("Prowess SDK 1.1.9Clscr", "Timeout Happened..........!");
        }
        Clscr.setTimedOut(clscr, true);
        Clscr.setReturnCode(clscr, -1);
    }
}
