/*
 * Owns a serial reader and routes every byte chunk it reads to one active plugin listener, chosen
 * by name. openPlugin builds the plugin through createPlugin's name table. setPlugin then installs
 * it, registers this host as the port listener on first use, and hands the host to the plugin
 * through onAttach so the plugin can write back. onData reads the current listener under the lock
 * field and passes the chunk on.
 */
package device;

import android.util.Log;

import app.control.SerialPort;
import app.util.SystemUtil;

public class PluginHost extends SerialPort.SerialReader implements SerialPort.SerialListener {
    /**
     * Guards onData so each chunk goes to the listener read at that moment.
     */
    public Object lock = new Object();
    public PluginListener listener2;
    /**
     * Name of the last plugin that createPlugin built; openPlugin compares against it to skip
     * re-creating the same plugin. It starts empty, so any non-empty name counts as new on the
     * first call.
     */
    public String pluginName = "";
    /**
     * Set once this host has registered itself as the port listener, so later plugin swaps do not
     * register again.
     */
    public boolean attached = false;

    public interface PluginListener {
        void onAttach(PluginHost host);

        void onData(byte[] data);
    }

    /**
     * Base for listeners that only need to remember the host they were attached to; onData is left
     * to subclasses.
     */
    public static abstract class PluginAdapter implements PluginListener {
        public PluginHost host;

        @Override
        public void onAttach(PluginHost pluginHost) {
            this.host = pluginHost;
        }
    }

    public PluginHost(SerialPort serialPort) {
        super(serialPort);
    }

    @Override
    public void onData(byte[] data) {
        synchronized (this.lock) {
            PluginListener listener = this.listener2;
            // Null chunks are dropped, and while no plugin is installed all data is ignored.
            if (listener != null && data != null) {
                listener.onData(data);
            }
        }
    }

    /**
     * Maps a configured plugin name to a new device instance. An unknown name returns null and
     * leaves pluginName unchanged. The int argument plays no part in the choice.
     */
    public PluginListener createPlugin(String name, int i) {
        PluginListener pluginListener = null;
        if ("TrackPlugin".equals(name) || "RadarPlugin".equals(name)) {
            CarDataPlugin carDataPlugin = new CarDataPlugin();
            // Both names share one class. The static flag is set true only for TrackPlugin, so it
            // applies to every CarDataPlugin instance, not just this one.
            CarDataPlugin.sendEnabled = "TrackPlugin".equals(name);
            pluginListener = carDataPlugin;
        } else if ("EngineMode".equals(name)) {
            pluginListener = new DrivingModePlugin(21, 20);
        } else if ("LeiShenDsp".equals(name)) {
            pluginListener = new ClimateDevice(19, 19);
        } else if ("OroTpms".equals(name)) {
            pluginListener = new TpmsDevice(19, 19);
        } else if ("Accelerator".equals(name)) {
            pluginListener = new DrivingModeDevice(19, 19, DrivingModeDevice.CommandFrameParser.HEADER_ON);
        } else if ("Accelerator3B".equals(name)) {
            pluginListener = new DrivingModeDevice(19, 19, DrivingModeDevice.CommandFrameParser.HEADER_OFF);
        } else if ("XZhanRadar".equals(name)) {
            pluginListener = new LegacyLedDevice(19, 19);
        } else if ("Common360_817".equals(name)) {
            pluginListener = new ControlDevice(19, 19);
        } else if ("Common_XZMGuiji".equals(name)) {
            pluginListener = new SignalDevice(19, 19);
        } else if ("Common_WCGuiji".equals(name)) {
            pluginListener = new ObdDevice(19, 19);
        } else if ("Common_jjkkBbutton".equals(name)) {
            pluginListener = new KeyDevice(19, 19);
        } else if ("RadarTianCheng".equals(name)) {
            pluginListener = new RadarTianChangPlugin(19, 19);
        } else if ("PluginWLLeds".equals(name)) {
            pluginListener = new LedPlugin(19, 19);
        } else if ("SnnavLed".equals(name)) {
            pluginListener = new SnnavLedPlugin(19, 19);
        } else if ("RaiseLeds".equals(name)) {
            pluginListener = new RaiseLedDevice(19, 19);
        } else if ("RadarXiaoFD".equals(name)) {
            pluginListener = new Common360Plugin(19, 19);
        } else if ("BBApannel".equals(name)) {
            pluginListener = new PanelDevice(19, 19);
        } else if ("ZhiHangTv".equals(name)) {
            pluginListener = new TouchDevice(19, 19);
        } else if ("ZhiHangTv2".equals(name)) {
            // Same device class as ZhiHangTv, but with its source and target ids set to 0 and 1.
            TouchDevice touchDevice = new TouchDevice(19, 19);
            pluginListener = touchDevice;
            touchDevice.sourceId = 0;
            touchDevice.targetId = 1;
        } else if ("BBAKey".equals(name)) {
            pluginListener = new PanelKeyDevice(19, 19);
        } else if ("RadarBSD".equals(name)) {
            pluginListener = new ChecksumDevice(19, 19);
        }
        Log.e("Device", "create plugin: " + name + " - " + pluginListener);
        if (pluginListener != null) {
            this.pluginName = name;
        }
        return pluginListener;
    }

    /**
     * Passes the value straight to the port as a baud rate, and does nothing when no port is set.
     */
    public synchronized void sendCode(int code) {
        if (port != null) {
            port.setBaudRate(code);
        }
    }

    /**
     * Passing null still overwrites listener2, which stops delivery to the previous plugin, but
     * registration and onAttach are skipped.
     */
    public void setPlugin(PluginListener listener) {
        this.listener2 = listener;
        if (listener != null) {
            if (!this.attached) {
                setListener(this);
                this.attached = true;
            }
            listener.onAttach(this);
        }
    }

    public void openPlugin(String name, int action) {
        // Example: calling openPlugin("OroTpms", 0) twice creates a TpmsDevice only once, because
        // the second call matches pluginName and returns. An unknown name reaches setPlugin as
        // null.
        if (!SystemUtil.isNullOrEmpty(name) && !name.equals(this.pluginName)) {
            setPlugin(createPlugin(name, action));
        }
    }
}
