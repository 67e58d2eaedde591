/*
 * Base for serial-port plugin devices: bytes arriving through onHandle are handed to onReceive,
 * and setSerial keeps the SerialPlugin that later writes go through. The test runnable writes four
 * fixed bytes when a serial plugin is attached, then reposts itself on H every second. H is
 * created only by initHandler, so without that call the test send happens just once.
 */
package plugins.devs;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import util.HandlerUI;

/**
 * 串口硬件设备
 *
 * @param <Pack>
 */
public abstract class BaseDevice<Pack extends DataPack> extends PluginDevice<Pack> implements SerialPlugin.IPlugin {
    SerialPlugin serial;
    Handler H = null;

    public BaseDevice(int receicerId, int cmdid) {
        super(receicerId, cmdid);
    }

    @Override
    public void onHandle(byte[] data) {
        onReceive(data);
    }

    @Override
    public void setSerial(SerialPlugin plugin) {
        this.serial = plugin;
    }

    protected Runnable test = new Runnable() {
        @Override
        public void run() {
            Log.e("Device", "=======>>>  0x03, 0x02, 0x01, 0x00   serial:" + serial);
            if (serial != null) {
                Log.e("Device", "=======>>>  0x03, 0x02, 0x01, 0x00");
                serial.write(0x03, 0x02, 0x01, 0x00);
            }

            if (H != null) {
                H.removeCallbacks(this);
                H.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 开始测试发送, 之后每秒重复一次
     */
    protected void debugWrite() {
        // The first run goes through HandlerUI; later repeats run on the thread created by
        // initHandler, if any.
        HandlerUI.getInstance().post(test);
    }

    /**
     * 初始化串口线程
     */
    protected void initHandler() {
        if (H == null) {
            HandlerThread t = new HandlerThread("plgin-Handler");
            t.start();
            H = new Handler(t.getLooper());
        }
    }
}
