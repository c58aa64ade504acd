/*
 * Timer callback that only sets the MagCard track timed-out flag, logging when debug is on; unlike
 * MagCardTrackTask, it neither interrupts a thread nor sets a return code.
 */
package unnamed;

import android.util.Log;

import com.evdetra.api.MagCard;

import java.util.TimerTask;

public class MagCardNextTrackTask extends TimerTask {
    final MagCard magCard;

    public MagCardNextTrackTask(MagCard magCard2) {
        magCard = magCard2;
    }

    public void run() {
        if (MagCard.isDebugEnabled()) {
            Log.d(MagCard.getLogTag(), "...Timer Task to NEXT Track NOT AVAILABLE ...!");
        }
        MagCard.setTrackTimedOut(magCard, true);
    }
}
