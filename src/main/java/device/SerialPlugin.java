/*
 * Base for serial devices hosted by PluginHost. The host passed in onAttach becomes the write
 * target, and incoming chunks go to the inherited byte parser through onBytes. startHandler lazily
 * creates one background thread, and pollTask, once posted there, reschedules itself every second.
 */
package device;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public abstract class SerialPlugin<Pack extends FrameParser> extends BaseDevice<Pack> implements PluginHost.PluginListener {
    public PluginHost host;
    public Handler handler = null;

    public Runnable pollTask = new Runnable() {

        @Override
        public void run() {
            Log.e("Device", "=======>>>  0x03, 0x02, 0x01, 0x00" + "   serial:" + host);
            if (host != null) {
                Log.e("Device", "=======>>>  0x03, 0x02, 0x01, 0x00");
                // Sends the fixed four-byte poll, and only while attached to a host.
                host.write(0x03, 0x02, 0x01, 0x00);
            }
            if (handler != null) {
                // Removing first leaves a single pending copy, even if the task was also posted
                // elsewhere.
                handler.removeCallbacks(this);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public SerialPlugin(int i1, int i2) {
        super(i1, i2);
    }

    @Override
    public void onAttach(PluginHost host) {
        this.host = host;
    }

    @Override
    public void onData(byte[] bytes) {
        onBytes(bytes);
    }

    public void startHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("plgin-Handler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }
}
