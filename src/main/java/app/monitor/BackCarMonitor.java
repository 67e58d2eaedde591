/*
 * Polls the reverse-gear input on a dedicated thread and reports it through HandlerMain.backcar.
 * On chip id 1, the constructor opens the device handle that the loop queries every 100 ms.
 */
package app.monitor;

import chip.DataChip;
import app.ToolkitApp;
import module.main.HandlerMain;

import android.source.Util;

public class BackCarMonitor implements Runnable {
    public int backCarState;
    /**
     * Created eagerly, so the polling thread starts as soon as the class is initialised.
     */
    public static final BackCarMonitor instance = new BackCarMonitor();

    public BackCarMonitor() {
        if (DataChip.getChipId() == 1) {
            backCarState = Util.openDev(14);
        }
        Thread thread = new Thread(this);
        thread.setName("BackCarMonitor");
        thread.start();
    }

    public static BackCarMonitor getInstance() {
        return instance;
    }

    @Override
    public void run() {
        while (true) {
            if (DataChip.getChipId() == 1) {
                if (Util.isEnteredCarback(backCarState)) {
                    HandlerMain.backcar(1);
                } else {
                    HandlerMain.backcar(0);
                }
            }
            ToolkitApp.threadSleep(100);
        }
    }
}
