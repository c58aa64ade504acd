/*
 * Timer callback that sets the static timed-out flag on BaudChange and then passes the held
 * instance to BaudChange.handleTimeout, so the flag is already set when the handler runs.
 */
package unnamed;

import android.util.Log;

import com.evdetra.api.BaudChange;

import java.util.TimerTask;

public class BaudChangeTimeoutTask extends TimerTask {

    final BaudChange baudChange;

    public BaudChangeTimeoutTask(BaudChange baudChange2) {
        baudChange = baudChange2;
    }

    public void run() {
        if (BaudChange.isDebugEnabled()) {
            Log.d("Prowess SDK 1.1.9BaudChange", "<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
        }
        // The flag is set through a static call with no instance, so it is shared by every
        // BaudChange, not only the one held here.
        BaudChange.setTimedOut(true);
        BaudChange.handleTimeout(baudChange);
    }
}
