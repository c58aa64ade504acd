/*
 * Timer task that stops a SmartCard's junk-flush thread. It detaches the thread's handler and
 * interrupts the thread, then clears the reference and sets the card's stop-flush flag.
 */
package unnamed;

import com.evdetra.api.SmartCard;

import java.util.TimerTask;

public class SmartCardInterruptTask extends TimerTask {
  final SmartCard card;

  public SmartCardInterruptTask(SmartCard paramSmartCard)
  {
    this.card = paramSmartCard;
  }

  public void run() {
    SmartCard.getJunkFlushThread(this.card).setUncaughtExceptionHandler(null);
    SmartCard.getJunkFlushThread(this.card).interrupt();
    SmartCard.setJunkFlushThread(this.card, null);
    SmartCard.setStopFlush(this.card, true);
  }
}
