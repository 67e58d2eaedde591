/*
 * Reports the active source to the MCU and reads radar frames from the bus. When the bus is
 * enabled at onInit, queryTask is queued and each run builds a status frame from DataMain,
 * DataRadio and DataDvd state; onRelease removes it under the same check. parseFrame accepts only
 * frames with id 114 and hands a radar on/off bit and four distances, each divided by 20, to
 * HandlerMain.
 */
package app.canbus;

import module.dvd.DataDvd;
import module.main.HandlerMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.radio.DataRadio;
import dev.ToolkitDev;

public class StatusReporter extends BaseModule {


    /**
     * Integer division drops the remainder: raw 100 gives 5, 19 gives 0 and 255 gives 12.
     */
    public int scaleValue(int raw) {
        return raw / 20;
    }

    public static void sendStatusQuery() {
        int[] payload = new int[15];
        for (int i = 0; i < payload.length; i++) payload[i] = 0;
        // Entry 0 holds 13, equal to the count of entries after entry 1; entry 1 is 210, entry 2
        // codes the active source and the rest stay 0.
        payload[0] = 13;
        payload[1] = 210;
        // App ids, radio bands or DVD device types with no case leave entry 2 at 0; ids 2 and 3
        // share code 10, and ids 8 and 10 share 13.
        switch (DataMain.sAppId) {
            case 0: payload[2] = 9; break;
            case 1: {
                switch (DataRadio.sBand) {
                    case 65536: payload[2] = 1; break;
                    case 65537: payload[2] = 2; break;
                    case 65538: payload[2] = 3; break;
                    case 0: payload[2] = 4; break;
                    case 1: payload[2] = 5; break;
                }
                break;
            }
            case 2: payload[2] = 10; break;
            case 3: payload[2] = 10; break;
            case 4: {
                switch (DataDvd.sDeviceType) {
                    case 1: payload[2] = 7; break;
                    case 2: payload[2] = 14; break;
                    case 3: payload[2] = 13; break;
                }
                break;
            }
            case 5: payload[2] = 12; break;
            case 6: payload[2] = 8; break;
            case 7: payload[2] = 11; break;
            case 8:
            case 10: payload[2] = 13; break;
        }
        // An sHostBackcar of 1 overrides the source code with 16, whatever app is active.
        if (DataMain.sHostBackcar == 1) payload[2] = 16;
        int[] frame = new int[payload.length + 1];
        frame[0] = 227;
        // The frame is 227 followed by the 15 entries, each narrowed to a signed byte, so 210 is
        // written as -46.
        for (int i = 0; i < payload.length; i++) frame[i + 1] = (byte) payload[i];
        ToolkitDev.writeMcu(frame);
    }
    public Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            StatusReporter.sendStatusQuery();
        }
    };

    @Override
    public void onInit() {
        // The task is queued only if the bus is enabled at this point.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(queryTask);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length < 2 || offset + length > data.length) return;
        int id = data[offset + 1] & 0xFF;
        // Only frames with id 114 and at least 12 bytes are read.
        if (id != 114) return;
        if (length < 12) return;
        if (CanBusState.isEnabled()) {
            int statusA = data[offset + 2] & 0xFF;
            // Bit 0x20 of byte 2 turns radar on; otherwise it is turned off.
            if ((statusA & 0x20) == 0x20) {
                HandlerMain.radar(1);
            } else {
                HandlerMain.radar(0);
            }
            // Bytes 8 to 11 are each divided by 20 and go to radarRl, radarRml, radarRmr and
            // radarRr in that order.
            HandlerMain.radarRl(this.scaleValue(data[offset+8] & 0xFF));
            HandlerMain.radarRml(this.scaleValue(data[offset+9] & 0xFF));
            HandlerMain.radarRmr(this.scaleValue(data[offset+10] & 0xFF));
            HandlerMain.radarRr(this.scaleValue(data[offset+11] & 0xFF));
        }
    }

    @Override
    public void onRelease() {
        // Removal uses the same isEnabled check as onInit.
        if (CanBusState.isEnabled()) {
            CanbusFactory.removeFromQueueJ(queryTask);
        }
    }

    @Override
    public ModuleObject get(int controlCode, int[] args, float[] values, String[] text) {
        return null;
    }

    @Override
    public void cmd(int controlCode, int[] args, float[] values, String[] text) { }

    @Override
    public void register(IModuleCallback callback, int index, int mask) { }
}
