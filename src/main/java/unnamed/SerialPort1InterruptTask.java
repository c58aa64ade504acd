/*
 * Timer callback that abandons the SerialPort1 checker thread: it removes the thread's
 * uncaught-exception handler, interrupts it and nulls the reference, then sets received to true
 * and the return code to -6.
 */
package unnamed;

import android.util.Log;

import com.evdetra.api.SerialPort1;

import java.util.TimerTask;

public class SerialPort1InterruptTask extends TimerTask {
    final SerialPort1 serialPort;

    public SerialPort1InterruptTask(SerialPort1 serialPort2) {
        serialPort = serialPort2;
    }

    public void run() {
        if (SerialPort1.isDebug()) {
            Log.d("Prowess SDK 1.1.9SerialPort1", "Timer Task to interrupt thread.........");
        }
        // Each of these steps fetches the thread through getChecker again, so the reference has to
        // stay set until the null is stored below.
        SerialPort1.getChecker(serialPort).setUncaughtExceptionHandler(null);
        SerialPort1.getChecker(serialPort).interrupt();
        SerialPort1.setChecker(serialPort, null);
        SerialPort1.setReceived(serialPort, true);
        SerialPort1.setReturnCode(serialPort, -6);
    }
}
