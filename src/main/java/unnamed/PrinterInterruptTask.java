/*
 * Timer callback that stops the Printer worker thread: it detaches the thread's uncaught-exception
 * handler, interrupts it, nulls the stored reference and sets the worker-stopped flag.
 */
package unnamed;

import com.evdetra.api.Printer;

import java.util.TimerTask;

public class PrinterInterruptTask extends TimerTask {

    final Printer printer;

    public PrinterInterruptTask(Printer printer2) {
        printer = printer2;
    }

    public void run() {
        Printer.getWorkerThread(printer).setUncaughtExceptionHandler(null);
        Printer.getWorkerThread(printer).interrupt();
        Printer.setWorkerThread(printer, null);
        Printer.setWorkerStopped(printer, true);
    }
}
