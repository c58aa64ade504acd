/*
 * Timer task run when the SerialPort2 complete-read timeout expires. It logs the timeout value,
 * raises the abort-read flag through a static call that takes no port, and asks SerialPort2 to
 * cancel the timeout held for this port.
 */
package unnamed;

import android.util.Log;

import com.evdetra.api.SerialPort2;

import java.util.TimerTask;

public class SerialPortTimeoutTask extends TimerTask {
  final SerialPort2 serialPort;

  public SerialPortTimeoutTask(SerialPort2 paramSerialPort2)
  {
    this.serialPort = paramSerialPort2;
  }

  public void run()
  {
    Log.v("Prowess SDK 1.1.9SerialPort2", " ### <<<<< <<<< " + SerialPort2.getCompleteTimeout() + " Complete Timeout Happened >>>> >>>>>");
    SerialPort2.setAbortRead(true);
    SerialPort2.cancelTimeoutOf(this.serialPort);
  }
}
