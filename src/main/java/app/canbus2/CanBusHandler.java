package app.canbus2;

import java.util.Arrays;

import chip.HandlerChip;
import app.ObjApp;
import util.IReceiver;
import util.Print;
import device.PluginHost;
import dev.DataDev;
import dev.ToolkitDev;
import transport.DeviceLink;
import util.log.LogType;

/**
 * The host is static, so every handler instance sends through the most recently attached host.
 */
public class CanBusHandler implements PluginHost.PluginListener {
    public static PluginHost pluginHost;
    public IReceiver listener;

    public static void sendFrame(int... values){
        // A null or empty frame is dropped without sending.
        if(values != null && values.length > 0){
            DeviceLink.Sender host = pluginHost;
            if(host != null) {
                // The plugin host takes the frame without its leading value.
                host.write(Arrays.copyOfRange(values, 1, values.length));
            }else{
                // With no host attached, the full frame, leading value included, is wrapped by
                // buildXorFrame and queued.
                DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(values));
            }
        }
    }

    @Override
    public void onAttach(PluginHost host) {
        if(host != null) {
            // A null host is ignored and the previous host stays in use.
            pluginHost = host;
        }
    }
    public void handleCanData(byte[] data){
        // Incoming data is logged only while the camera mode is below 12.
        if (!HandlerChip.fromChip(12)) {
            if(data == null){
                return;
            }
            ObjApp.getMsgView().log(LogType.CANBUS, Print.hex(data, 0, data.length));
        }
    }
    @Override
    public void onData(byte[] data) {
        // A set listener takes all data, and handleCanData is then not called.
        if(this.listener != null){
            this.listener.onReceive(data);
        }else{
            handleCanData(data);
        }
    }
    public void setListener(IReceiver listener){
        this.listener = listener;
    }
    public void send(int... values){
        sendFrame(values);
    }
}
