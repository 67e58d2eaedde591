/*
 * Wraps a native serial port, keyed by device path, together with a reader thread that passes
 * incoming bytes to a receiver. Serial.open reuses a descriptor already recorded in the static
 * openPorts map for the same path, so instances sharing a path share one descriptor, and close
 * marks that path -1. SerialDevice loops reading and delivering data, and sleeps on its own
 * monitor while it is suspended or has no receiver; setSuspended and setReceiver wake it. baudTask
 * follows DataMain.sMcuOn: it suspends the device when the value becomes 0 and resumes it after a
 * delay once the value turns positive.
 */
package base;

import android.util.Log;

import chip.HandlerChip;
import chip.DataChip;
import module.main.EventMain;
import module.main.DataMain;
import util.HandlerUI;
import util.Utils;

import com.valdetra.jni.JniSerial;

import java.util.HashMap;

public class Serial {
    /**
     * Maps each path to its open descriptor, or to -1 after close, and is shared by every Serial
     * instance.
     */
    public static HashMap<String, Integer> openPorts = new HashMap<>();
    public final String path;
    public int baud;
    /**
     * A value of -1 means no port is open; read then returns null and both write methods return
     * -1.
     */
    public int handle = -1;

    public Serial(String path, int baud) {
        this.path = path;
        this.baud = baud;
    }

    /**
     * For a negative descriptor this returns -1 without touching the port or the stored baud;
     * otherwise it stores the baud and returns the native setup result.
     */
    public int configure(int baud, int fd) {
        synchronized (this) {
            if (fd < 0) return -1;
            this.baud = baud;
            int rc = JniSerial.setup(fd, baud, 8, 78, 1);
            Log.e("ec", "------------  mfd : " + fd + " path : " + this.path + " baud :" + baud + " ret:" + rc);
            return rc;
        }
    }

    public synchronized void close() {
        if (handle >= 0) {
            if (HandlerChip.isChip(12) || HandlerChip.isChip(11)) {
                JniSerial.setup(handle, 2400, 8, 78, 1);
            }
            JniSerial.close(handle);
            handle = -1;
            // Recording -1 makes the next open on this path, from any instance, open the device
            // again.
            openPorts.put(path, -1);
        }
    }

    public int open() {
        Integer port = openPorts.get(path);
        // A stored descriptor of 0 or more is reused without reopening or reconfiguring the port.
        if (port == null || port < 0) {
            port = JniSerial.open(path);
            if (port >= 0) {
                configure(baud, port);
                openPorts.put(path, port);
            }
        }
        // handle takes the native result even when it is negative, so a failed open leaves this
        // instance closed.
        handle = port;
        return handle;
    }

    public byte[] read() {
        if (handle >= 0) return JniSerial.read(handle, 0x200, 2);
        return null;
    }

    /**
     * Applies to the current handle; with no open port this returns -1 and keeps the old baud.
     */
    public int setBaud(int baud) {
        return configure(baud, handle);
    }

    public synchronized int write(int... values) {
        int count = values == null ? 0 : values.length;
        if (count > 0 && handle >= 0) {
            byte[] buf = Utils.ints2Bytes(values);
            // The native write result is ignored, so a return of 0 only means the write was
            // issued.
            JniSerial.write(handle, buf, 0, count);
            return 0;
        }
        return -1;
    }

    public synchronized int write(byte[] data) {
        if (data != null && data.length > 0 && handle >= 0) {
            JniSerial.write(handle, data, 0, data.length);
            return 0;
        }
        return -1;
    }

    public interface IReceiver {
        void onReceive(byte[] data);
    }

    /**
     * A non-null port is opened by the constructor, but the thread starts only once a non-null
     * receiver arrives, either through the constructor or later through setReceiver.
     */
    public static class SerialDevice extends Thread {
        public Serial serial;
        public IReceiver listener;
        public boolean ready = false;
        public boolean looping = true;
        public boolean suspended = false;
        public boolean portOpen = false;
        public volatile boolean waiting = false;

        /**
         * Runs on NE_MCU_ON while portOpen is true. lastBaud starts at -1, so the first run acts
         * on any value other than -1. A value of 0 suspends at once, and a positive value posts a
         * resume 7000 ms later on the listed platforms and 4000 ms later on all others. A negative
         * value is only recorded.
         */
        public final Runnable baudTask = new Runnable() {
            public int lastBaud = -1;

            @Override
            public void run() {
                int current = DataMain.sMcuOn;
                if (current != lastBaud) {
                    lastBaud = current;
                    if (lastBaud == 0) {
                        setSuspended(true);
                    } else if (lastBaud > 0) {
                        int modelId = DataChip.getPlatformId();
                        long delay = (DataChip.transformPlatformId() == 48
                                || modelId == 44
                                || modelId == 60
                                || modelId == 46
                                || modelId == 47) ? 7000 : 4000;
                        HandlerUI.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setSuspended(false);
                            }
                        }, delay);
                    }
                }
            }
        };

        public SerialDevice(Serial port) {
            this(port, null);
        }

        public SerialDevice(Serial port, IReceiver listener) {
            this.serial = port;
            this.listener = listener;
            if (this.serial == null) return;
            this.serial.open();
            setReceiver(this.listener);
        }

        public boolean isPause() {
            return suspended;
        }

        /**
         * The register and remove calls run only when the state really changes, so repeated calls
         * never add baudTask twice.
         */
        public void setPortOpen(boolean open) {
            if (portOpen != open) {
                portOpen = open;
                if (portOpen) {
                    EventMain.NE_MCU_ON.addNotify(baudTask, 1);
                } else {
                    EventMain.NE_MCU_ON.removeNotify(baudTask);
                }
            }
        }

        public synchronized void setSuspended(boolean suspended) {
            if (this.suspended != suspended) {
                this.suspended = suspended;
                // The wake-up is sent only while the reader is waiting, and clearing waiting stops
                // a second resume from notifying again.
                if (!suspended && waiting) {
                    synchronized (this) {
                        this.notify();
                        waiting = false;
                    }
                }
            }
        }

        public void setReceiver(IReceiver listener) {
            synchronized (this) {
                // A null listener is always ignored, and so is a listener equal to the current one
                // once the thread has started.
                if (listener != null && (!listener.equals(this.listener) || getState() == Thread.State.NEW)) {
                    this.listener = listener;
                    if (getState() == Thread.State.NEW) start();
                    if (waiting) {
                        synchronized (this) {
                            this.notify();
                            waiting = false;
                        }
                    }
                }
            }
        }

        public void write(int... data) {
            // Data written while the device is suspended is dropped.
            if (!suspended && serial != null) serial.write(data);
        }

        @Override
        public void run() {
            while (looping) {
                Serial cur = serial;
                IReceiver lis = listener;
                // With portOpen set, each pass closes the port while suspended and opens it
                // otherwise. open reuses the recorded descriptor, so a pass on a port that is
                // already open costs only a map lookup.
                if (portOpen && cur != null) {
                    if (suspended) {
                        cur.close();
                    } else {
                        cur.open();
                    }
                }
                if (cur != null && lis != null && !suspended) {
                    byte[] data = cur.read();
                    // read returns null when the handle is negative, and the receiver is handed
                    // that null as well.
                    lis.onReceive(data);
                } else {
                    synchronized (this) {
                        try {
                            // The state is checked again under the lock, so a resume or receiver
                            // set just before this point is seen and the thread does not sleep
                            // through it.
                            if (serial == null || listener == null || suspended) {
                                waiting = true;
                                this.wait();
                            }
                        } catch (InterruptedException e) {
                            // An interrupt ends only the current wait, and the loop carries on.
                            e.printStackTrace();
                            waiting = false;
                        }
                    }
                }
            }
        }
    }
}
