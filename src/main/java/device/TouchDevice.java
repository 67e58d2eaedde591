/*
 * Forwards screen touches to a serial unit: a listener registered on ChannelTable.objectChannel
 * scales each touch point into the 0..255 range and writes a touch command. Incoming frames are
 * ignored.
 */
package device;

import android.util.Log;

import app.audio.AudioChannels;
import app.settings.ChannelTable;
import app.util.HexFormatter;
import app.util.ObjectListener;

public class TouchDevice extends SerialPlugin<Object> {
    public final boolean active = true;
    public AudioChannels.TouchEvent lastPoint = new AudioChannels.TouchEvent(0, 0, 0);

    public int sourceId = 2;
    public int targetId = 2;
    public long lastTime = 0;
    public ObjectListener listener;

    public TouchDevice(int rxId, int txId) {
        super(rxId, txId);

        listener = new ObjectListener() {
            public AudioChannels.TouchEvent last = new AudioChannels.TouchEvent(0,0,0);
            @Override
            public void onEvent(Object object) {
                // Every non-null event is cast to AudioChannels.TouchEvent.
                if (object == null) {
                    return;
                }
                last = (AudioChannels.TouchEvent) object;
                Log.e("Device", "sx="+last.x+" sy="+ last.y);
                // scale the screen point to the 0..255 range
                int x = last.x * 255 / 800;
                int y = last.y * 255 / 480;
                Log.e("Device", "x="+ x + " y="+ y);

                // Only action 0 sends a command, and the division truncates: a point at (400, 480)
                // goes out as (127, 255).
                if (last.action == 0) {
                    sendTouch(x, y);
                }
            }
        };
        ChannelTable.objectChannel.register(listener);
        Log.e("Device", "PluginCommonZhiHangTV");
    }

    @Override
    public void handleFrame(int[] data) {
    }

    public void sendTouch(int x, int y) {
        // Nine values: 1, 0x88, the source and target ids, x and y, then 3, 0, 0; nothing is
        // written while host is null.
        int[] data = new int[]{1, 0x88, sourceId, targetId, x, y, 0x03, 0, 0};
        Log.e("Device","serial:" + HexFormatter.intsToHexString(data, 0, data.length));
        if (host != null) {
            host.write(data);
        }
    }
}
