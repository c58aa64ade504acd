package unnamed;

import com.evdetra.api.SmartCard;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask {
    final SmartCard card;

    public TimeoutTask(SmartCard paramSmartCard) {
        this.card = paramSmartCard;
    }

    /**
     * Runs on the Timer's thread. It only sets the flag; the waiting exchange sees it and records
     * the timeout itself.
     */
    public void run() {
        SmartCard.setTimedOut(this.card, true);
    }
}
