/*
 * Timer callback that stops waiting on the MagCard availability-checker thread: it removes the
 * thread's exception handler, interrupts it and clears the reference, then marks data as received
 * with return code -6.
 */
package unnamed;

import android.util.Log;

import com.evdetra.api.MagCard;

import java.util.TimerTask;

public class MagCardTrackTask extends TimerTask {
    final MagCard magCard;

    public MagCardTrackTask(MagCard magCard2) {
        magCard = magCard2;
    }

    public void run() {
        if (MagCard.isDebugEnabled()) {
            Log.d(MagCard.getLogTag(), "Timer Task to interrupt thread.........");
        }
        // The handler is detached first, so an exception raised by the interrupt is not passed to
        // the checker's own handler.
        MagCard.getAvailabilityChecker(magCard).setUncaughtExceptionHandler(null);
        MagCard.getAvailabilityChecker(magCard).interrupt();
        MagCard.setAvailabilityChecker(magCard, (MagCard.AvailabilityChecker) null);
        MagCard.setDataReceived(magCard, true);
        MagCard.setReturnCode(magCard, -6);
    }
}
