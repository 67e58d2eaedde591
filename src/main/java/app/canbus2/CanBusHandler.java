/*
 * Base handler that receives bytes from a PluginHost and sends frames either through that host or,
 * when none is attached, through the serial timer queue. Incoming data goes to a registered
 * ByteArrayListener if one is set, otherwise to handleCanData, which subclasses override to parse
 * frames.
 */
package app.canbus2;

import java.util.Arrays;

import app.control2.CameraModeHelper;
import app.core.SystemServices;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import device.PluginHost;
import protocol.AppState;
import protocol.SerialDeviceSetup;
import transport.DeviceLink;
import util.log.LogType;

public class CanBusHandler implements PluginHost.PluginListener {
    /**
     * Static, so it is shared by every handler instance; only onAttach assigns it.
     */
    public static PluginHost pluginHost;
    public ByteArrayListener listener;

    public static void sendFrame(int... values){
        if(values != null && values.length > 0){
            DeviceLink.Sender host = pluginHost;
            if(host != null) {
                // The plugin host takes the frame without its leading value.
                host.write(Arrays.copyOfRange(values, 1, values.length));
            }else{
                AppState.timerQueue.enqueue(SerialDeviceSetup.buildXorFrame(values));
            }
        }
    }

    @Override
    public void onAttach(PluginHost host) {
        // A null host leaves any previously attached host in place.
        if(host != null) {
            pluginHost = host;
        }
    }
    public void handleCanData(byte[] data){
        // Raw bytes are logged as hex only while CameraModeHelper.isModeAtLeast(12) is false.
        if (!CameraModeHelper.isModeAtLeast(12)) {
            if(data == null){
                return;
            }
            SystemServices.getSettingsStore().log(LogType.CANBUS, HexFormatter.toHexString(data, 0, data.length));
        }
    }
    @Override
    public void onData(byte[] data) {
        // A listener replaces handleCanData entirely, so no logging or frame parsing happens while
        // one is set.
        if(this.listener != null){
            this.listener.onBytes(data);
        }else{
            handleCanData(data);
        }
    }
    public void setListener(ByteArrayListener listener){
        this.listener = listener;
    }
    public void send(int... values){
        sendFrame(values);
    }
}
