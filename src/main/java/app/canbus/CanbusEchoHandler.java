/*
 * Watches incoming bus frames for the 0x5555 header, logs each match as hex and forwards bytes 2
 * to 6 to the widget callbacks under update code 1049, tagged 23. Initialisation clears the
 * package list and zeroes the key, time, car-info, radar, amplifier and panorama flags.
 */
package app.canbus;

import util.Print;
import util.ModuleCallbackList;
import app.ObjApp;
import util.log.LogType;

public class CanbusEchoHandler extends BaseModule {
    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.keyFlag = 0;
        this.settings.timeFlag = 0;
        this.settings.carInfoFlag = 0;
        this.settings.radarFlag = 0;
        this.settings.amplifierFlag = 0;
        this.settings.panoramaFlag = 0;
        this.settings.radarFlag = 0;
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        // frames start with the header 0x5555
        int command = ((frame[offset] << 8) & 0xFF00) | (frame[offset + 1] & 0xFF);
        // 21845 is 0x5555. The two header bytes are combined big-endian, and the mask keeps a
        // negative first byte from sign-extending into the result.
        if (command == 21845) {
            ObjApp.getMsgView().log(LogType.CANBUS, "re---->:2222 ==   " + Print.hex(frame, offset, len));
            ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{23, frame[offset + 2], frame[offset + 3], frame[offset + 4], frame[offset + 5], frame[offset + 6]}, null, null);

        }

    }

    @Override
    public void onRelease() {

    }
}
