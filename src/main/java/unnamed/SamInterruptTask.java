/*
 * Timer callback that stops the SAM flush thread by clearing its exception handler, interrupting
 * it and dropping the reference, then marks flushing as stopped.
 */
package unnamed;

import com.evdetra.api.SAM;

import java.util.TimerTask;

public class SamInterruptTask extends TimerTask {
    final SAM sam;

    public SamInterruptTask(SAM sam2) {
        sam = sam2;
    }

    public void run() {
        SAM.getFlushThread(sam).setUncaughtExceptionHandler(null);
        SAM.getFlushThread(sam).interrupt();
        SAM.setFlushThread(sam, null);
        SAM.setFlushStopped(sam, true);
    }
}
