/*
 * Collects process-wide device state as static fields: a byte sink and a serial thread per port,
 * receiver and listener slots, one I2C link, one spectrum reader, a string-keyed pending-task map
 * and a list of waiting runnables. The final objects exist from class load, so any thread can use
 * them without setup. The port slots must be checked for null before use.
 */
package dev;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.ByteRangeListener;
import app.util.SpectrumReader;
import util.ByteSink;
import util.I2c;
import util.IReceiver;
import util.SerialThread;

/**
 * Process-wide holders; the final fields are created when the class loads, and the port fields
 * start as null.
 */
public class DataDev {
    /**
     * Starts at -1; nothing in this class changes it.
     */
    public static int sSlaveAddr3702 = -1;
    public static final ByteSink SERIAL_MCU = new ByteSink(),
            SERIAL_DVD = new ByteSink(), SERIAL_BT = new ByteSink(), gainQueue = new ByteSink(),
            SERIAL_TPMS = new ByteSink(), SERIAL_OBD = new ByteSink(), SERIAL_AMP = new ByteSink(),
            SERIAL_CANBUS = new ByteSink(), SERIAL_TV = new ByteSink(), levelQueue = new ByteSink(), muteQueue = new ByteSink();
    public static final SerialThread SERIAL_THREAD_MCU = new SerialThread(),
            SERIAL_THREAD_DVD = new SerialThread(),
            SERIAL_THREAD_BT = new SerialThread(),
            logQueue = new SerialThread(),
            SERIAL_THREAD_TPMS = new SerialThread(),
            SERIAL_THREAD_OBD = new SerialThread(),
            SERIAL_THREAD_AMP = new SerialThread(),
            SERIAL_THREAD_CANBUS = new SerialThread(),
            waitQueue = new SerialThread(),
            idleQueue = new SerialThread();
    /**
     * These receiver slots, and the three listener slots below, start null, so readers must check
     * them before use.
     */
    public static IReceiver sReceiverBt, sReceiverMcu, ctrlPort, auxPort;
    public static ByteRangeListener alertPort, statusPort, dataPort;
    /**
     * Link handed to every amp built by AmpManager.selectAmp.
     */
    public static final I2c I2C_BD3702 = new I2c();
    public static final SpectrumReader SPECTRUM = new SpectrumReader();
    /**
     * Tasks keyed by string, fetched and cancelled by HandlerDev.lockDevSerial.
     */
    public static final HashMap<String, DevSerialInfo> pendingTasks = new HashMap<>(4);
    /**
     * A plain ArrayList, so threads that add to it or drain it need their own lock.
     */
    public static final ArrayList<Runnable> WAIT_FOR_SET_LIST = new ArrayList<>();
}
