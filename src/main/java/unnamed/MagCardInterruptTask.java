/*
 * Timer callback that halts the MagCard junk-drainer thread: it removes the thread's
 * uncaught-exception handler, interrupts it, forgets the thread and reports the junk flush as
 * finished.
 */
package unnamed;

import com.evdetra.api.MagCard;

import java.util.TimerTask;

public class MagCardInterruptTask extends TimerTask {

    final MagCard magCard;

    public MagCardInterruptTask(MagCard magCard2) {
        magCard = magCard2;
    }

    public void run() {
        MagCard.getJunkDrainer(magCard).setUncaughtExceptionHandler(null);
        MagCard.getJunkDrainer(magCard).interrupt();
        MagCard.setJunkDrainer(magCard, (MagCard.JunkDrainer) null);
        MagCard.setJunkFlushDone(magCard, true);
    }
}
