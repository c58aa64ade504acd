/*
 * Timer callback that detaches the uncaught-exception handler from the FPS reader thread,
 * interrupts it, clears the stored thread and sets the stop flag.
 */
package unnamed;

import com.evdetra.api.FPS;

import java.util.TimerTask;

public class FpsInterruptTask extends TimerTask {
    final FPS fps;

    public FpsInterruptTask(FPS fps2) {
        fps = fps2;
    }

    public void run() {
        FPS.getReaderThread(fps).setUncaughtExceptionHandler(null);
        FPS.getReaderThread(fps).interrupt();
        // The reference is cleared only after the interrupt, because both earlier steps read the
        // thread through the getter.
        FPS.setReaderThread(fps, null);
        FPS.setStopFlag(fps, true);
    }
}
