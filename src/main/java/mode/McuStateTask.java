/*
 * Runs from the two MCU queues and tracks whether both `DataState.mcuOn` and `sleepWakeup` are 1.
 * On each change it posts a `RunningNotifier`: 200 ms later when running starts, and at once when
 * it stops.
 */
package mode;

import android.util.Log;

import app.settings.DataState;

import app.util.HandlerTask;

public class McuStateTask implements Runnable {
    public final BoardController board;

    public boolean lastState = false;

    public McuStateTask(BoardController paramSystem) {
        this.board = paramSystem;
    }

    @Override
    public void run() {
        boolean bool = (DataState.mcuOn == 1 && DataState.sleepWakeup == 1) ? true : false;
        Log.e("AA", "===========>>>  DataMain.sMcuOn : " + DataState.mcuOn + " DataMain.sSleepWakeup : " + DataState.sleepWakeup);
        if (this.lastState != bool) {
            this.lastState = bool;
            HandlerTask.postOnWorker(new RunningNotifier(this), this.lastState ? 200L : 0L);
            // Clearing the cache without saving makes the next `setFanEnable(true)` count as a
            // change and resend the fan state.
            if (!this.lastState && this.board.isFanEnable) {
                this.board.isFanEnable = false;
            }
        }
    }
}
