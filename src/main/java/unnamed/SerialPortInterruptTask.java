/*
 * Timer task that forcibly stops a SerialPort2's checker thread. It clears the thread's
 * uncaught-exception handler before interrupting it, so any exception raised by the interruption
 * falls to the thread group's default handling. It then drops the reference, marks the port
 * interrupted and sets its return code to -6.
 */
package unnamed;

import android.util.Log;

import com.evdetra.api.SerialPort2;

import java.util.TimerTask;

public class SerialPortInterruptTask extends TimerTask {
  final SerialPort2 serialPort;

  public SerialPortInterruptTask(SerialPort2 paramSerialPort2)
  {
    this.serialPort = paramSerialPort2;
  }

  public void run()
  {
    if (SerialPort2.isDebug()) {
      Log.d("Prowess SDK 1.1.9SerialPort2", "Timer Task to interrupt thread.........");
    }
    SerialPort2.getChecker(this.serialPort).setUncaughtExceptionHandler(null);
    SerialPort2.getChecker(this.serialPort).interrupt();
    // The reference is dropped only after the two getChecker calls above have used it.
    SerialPort2.setChecker(this.serialPort, null);
    SerialPort2.setInterrupted(this.serialPort, true);
    SerialPort2.setReturnCode(this.serialPort, -6);
  }
}
