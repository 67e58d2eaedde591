/*
 * Base class for the CAN-bus protocol parsers. Bytes that arrive through onHandle go to a
 * registered IReceiver if one is set, otherwise to onReceive, which subclasses override to
 * reassemble frames. Outgoing data goes through realWrite. realWrite uses the single static serial
 * plugin shared by every instance, or else packs an MCU frame.
 */
package module.canbus.analysis;

import app.ObjApp;

import chip.HandlerChip;

import dev.DataDev;
import dev.ToolkitDev;

import java.util.Arrays;

import plugins.devs.SerialPlugin;

import util.IReceiver;
import util.Print;
import util.log.LogType;

public class AnalysisBase implements SerialPlugin.IPlugin {
    IReceiver receiver;
    static SerialPlugin serialPlugin;

    public void onReceive(byte[] data) {
        // Raw bytes are shown in the message view as hex, except when HandlerChip.fromChip(12) is
        // true.
        if (!HandlerChip.fromChip(12)) {
            if (data != null) {
                ObjApp.getMsgView().msg(LogType.CANBUS, Print.hex(data, 0, data.length));
            }
        }
    }

    public void write(int... value) {
        realWrite(value);
    }

    @Override
    public void onHandle(byte[] data) {
        if (receiver != null) {
            receiver.onReceive(data);
        } else {
            onReceive(data);
        }
    }

    @Override
    public void setSerial(SerialPlugin serial) {
        // A null serial is ignored, so this method never clears a shared plugin once it is set.
        if (serial != null) {
            serialPlugin = serial;
        }
    }

    /**
     * serialPlugin不为空时通过它的write方法写(去掉第一个字节),
     * 否则通过ToolkitDev类的packFrameMcu方法打一个数据包,写入DataDev.SERIAL_MCU
     *
     * @param value
     */
    public static void realWrite(int... value) {
        if (value == null || value.length <= 0) return;
        if (serialPlugin != null) {
            serialPlugin.write(Arrays.copyOfRange(value, 1, value.length));
        } else {
            DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(value));
        }
    }

    public void setReceiver(IReceiver receiver) {
        this.receiver = receiver;
    }
}
