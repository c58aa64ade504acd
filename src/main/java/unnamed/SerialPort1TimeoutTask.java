/*
 * Timer callback for the overall SerialPort1 timeout: it logs the configured complete timeout,
 * sets the static aborted flag, then cancels the session of the held port.
 */
package unnamed;

import android.util.Log;

import com.evdetra.api.SerialPort1;

import java.util.TimerTask;

public class SerialPort1TimeoutTask extends TimerTask {
    final SerialPort1 serialPort;

    public SerialPort1TimeoutTask(SerialPort1 serialPort2) {
        serialPort = serialPort2;
    }

    public void run() {
        // Unlike the other timeout tasks, this log is written whether or not debug is on.
        Log.v("Prowess SDK 1.1.9SerialPort1", " ### <<<<< <<<< " + SerialPort1.getCompleteTimeout() + " Complete Timeout Happened >>>> >>>>>");
        SerialPort1.setAborted(true);
        SerialPort1.cancelSession(serialPort);
    }
}
