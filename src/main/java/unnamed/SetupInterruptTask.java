/*
 * Timer task that stops a Setup's worker thread. It detaches the thread's uncaught-exception
 * handler, interrupts the thread, clears the reference and records that the Setup was interrupted.
 */
package unnamed;

import com.evdetra.api.Setup;

import java.util.TimerTask;

public class SetupInterruptTask extends TimerTask {
  final Setup setup;

  public SetupInterruptTask(Setup paramSetup)
  {
    this.setup = paramSetup;
  }

  public void run() {
    Setup.getWorkerThread(this.setup).setUncaughtExceptionHandler(null);
    Setup.getWorkerThread(this.setup).interrupt();
    Setup.setWorkerThread(this.setup, null);
    Setup.setInterrupted(this.setup, true);
  }
}
