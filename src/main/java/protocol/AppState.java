package protocol;

import java.util.ArrayList;

import app.util.ByteArrayListener;
import app.util.ByteRangeListener;
import app.util.ByteSink;
import app.util.I2cDevice;
import app.util.LookupMap;
import app.util.SerialReadThread;
import app.util.SpectrumReader;

/**
 * Process-wide holders; the final fields are created when the class loads, and the port fields
 * start as null.
 */
public class AppState {
    public static int activeId = -1;
    public static final ByteSink timerQueue = new ByteSink(),
            voiceQueue = new ByteSink(), phaseQueue = new ByteSink(), gainQueue = new ByteSink(),
            toneQueue = new ByteSink(), pitchQueue = new ByteSink(), mixQueue = new ByteSink(),
            routeQueue = new ByteSink(), levelQueue = new ByteSink(), muteQueue = new ByteSink();
    public static final SerialReadThread ringQueue = new SerialReadThread(),
            sendQueue = new SerialReadThread(),
            recvQueue = new SerialReadThread(),
            logQueue = new SerialReadThread(),
            ackQueue = new SerialReadThread(),
            errorQueue = new SerialReadThread(),
            retryQueue = new SerialReadThread(),
            doneQueue = new SerialReadThread(),
            waitQueue = new SerialReadThread(),
            idleQueue = new SerialReadThread();
    public static ByteArrayListener outPort, inPort, ctrlPort, auxPort;
    public static ByteRangeListener alertPort, statusPort, dataPort;
    /**
     * Link handed to every amp built by AmpManager.selectAmp.
     */
    public static final I2cDevice deviceLink = new I2cDevice();
    public static final SpectrumReader eventBus = new SpectrumReader();
    /**
     * Tasks keyed by string, fetched and cancelled by TaskLookup.findTask.
     */
    public static final LookupMap<String, QueuedTask> pendingTasks = new LookupMap<>(4);
    public static final ArrayList<Runnable> deferredTasks = new ArrayList<>();
}
