/*
 * Static setters store each value in a static field, mostly on DataMain. Only setIoStatus does
 * more: it stores the value first and then notifies ModuleMain's ioStatus event with the same
 * value.
 */
package data;

import module.main.DataMain;
import module.main.ModuleMain;

/**
 * Setters chip.Chip calls (its only caller) for values it reads from the MCU memory and the
 * UEvents. Chip: "These platform types update through DataSetter; others only store the value".
 */
public class DataSetter {
    /** Last value passed to setCamera (no file of the tree reads it). */
    public static int camera;

    /** Stores the IO status and notifies ModuleMain.ioStatus, whose listener writes it to MCU memory. */
    public static void setIoStatus(int value) {
        DataMain.sIoStatus = value;
        ModuleMain.getInstance().ioStatus.onNotify(value);
    }

    public static void setMcuOptions(int value) {
        // Stores only; nothing is notified.
        DataMain.sMcuOptions = value;
    }

    /** Chip calls setSleep(1) on the enter-sleep UEvent; DataMain.sleepState 1 is what its readers take for asleep. */
    public static void setSleep(int value) {
        DataMain.sleepState = value;
    }

    public static void setCamera(int value) {
        // Only this class's field changes; DataMain is not touched.
        camera = value;
    }
}
