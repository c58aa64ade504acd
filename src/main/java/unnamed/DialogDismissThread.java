/*
 * Background thread that waits three seconds and then dismisses the given dialog, logging each
 * step when Setup.debug is on. Any exception from sleeping or dismissing is caught here, so the
 * thread ends quietly. A stack trace is printed only in debug mode.
 */
package unnamed;

import android.app.Dialog;
import android.os.SystemClock;
import android.util.Log;

import com.evdetra.api.Setup;

public class DialogDismissThread extends Thread {
  final Setup setup;
  private final Dialog dialog;

  public DialogDismissThread(Setup paramSetup, Dialog paramDialog)
  {
    this.setup = paramSetup;
    this.dialog = paramDialog;
  }

  public void run()
  {
    try
    {
      if (Setup.debug) {
        Log.d("Prowess SDK 1.1.9Setup", "Before Sleep 3000");
      }
      // SystemClock.sleep keeps sleeping through interrupts, so the full 3000 ms delay always
      // elapses before the dismiss.
      SystemClock.sleep(3000);
      if (Setup.debug) {
        Log.d("Prowess SDK 1.1.9Setup", "After Sleep 3000");
      }
      this.dialog.dismiss();
      if (Setup.debug)
        Log.d("Prowess SDK 1.1.9Setup", "Is it done.....!....?");
    }
    catch (Exception localException)
    {
      if (Setup.debug) {
        Log.e("Prowess SDK 1.1.9Setup", "Oops EXCEPTION ....!");
        localException.printStackTrace();
      }
    }
  }
}
