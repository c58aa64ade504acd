/*
 * Timer task run when a Setup operation times out. It logs first when debugging, then sets the
 * static timed-out flag and cancels the timeout held for this Setup.
 */
package unnamed;

import android.util.Log;

import com.evdetra.api.Setup;

import java.util.TimerTask;

public class SetupTimeoutTask extends TimerTask {
  final Setup setup;

  public SetupTimeoutTask(Setup paramSetup)
  {
    this.setup = paramSetup;
  }

  public void run() {
    if (Setup.debug)
      Log.d("Prowess SDK 1.1.9Setup", "<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
    Setup.setTimedOut(true);
    Setup.cancelTimeoutOf(setup);
  }
}
