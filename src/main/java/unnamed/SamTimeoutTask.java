/*
 * Timer callback that marks the held SAM as timed out and sets its return code to -1; the log line
 * appears only when debug is enabled.
 */
package unnamed;

import android.util.Log;

import com.evdetra.api.SAM;

import java.util.TimerTask;

public class SamTimeoutTask extends TimerTask {
    final SAM sam;

    public SamTimeoutTask(SAM sam2) {
        sam = sam2;
    }

    public void run() {
        if (SAM.isDebugEnabled()) {
            Log.d("Prowess SDK 1.1.9Sam", "Timeout Happened..........!");
        }
        SAM.setTimedOut(sam, true);
        SAM.setReturnCode(sam, -1);
    }
}
