/*
 * Decodes CAN frames by their unsigned first byte: type 33 carries climate bits and two
 * temperature-style bytes, type 48 a display name, and type 125 a light state. Each decoded value
 * is forwarded through CanbusFactory or CanProtocol. sendValues sends two caller-supplied ints as
 * a command. onInit registers the event key and sets the display settings from the current screen
 * orientation, and onRelease undoes the registration and clears the bus state.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import appcontext.EventBus;
import bus.BusBuffer;
import bus.CanResult;
import cancommands.BusSender;
import cancommands.CanbusState;
import messagesender.CommandSender;
import servicehub.CanProtocol;

public class CanbusHandler20 extends BaseModule {
    @Override
    public void onInit() {
        EventBus.bus.register(CanbusState.eventKey, 1);
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        // Android reports Configuration.ORIENTATION_PORTRAIT as 1, so portrait sets
        // settings.orientation to 0 and any other orientation sets it to 1.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            settings.orientation = 0;
        } else {
            settings.orientation = 1;
        }
        settings.mode = 0;
        settings.pauseMode = 1;
        settings.resumeMode = 1;
        settings.quietMode = 0;
    }

    @Override
    public void onRelease() {
        EventBus.bus.unregister(CanbusState.eventKey);
        BusSender.clearState(CanbusState.stateKey);
    }

    @Override
    public void registerCallbackWithMask(BusBuffer bb, int flags, int req) {
        if (flags >= 0 && flags < 98) {
            // Bounds flags to 0..97 so it can index slotValues; out-of-range values get no reply.
            CanProtocol.respondInts(bb, flags, CanBusState.slotValues[flags]);
        }
    }

    @Override
    public CanResult queryState(int type, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int flags, int[] ints, float[] floats, String[] strings) {
        if (flags == 0) {
            // Needs ints with at least two elements, which are sent as the last two command
            // values; nonzero flags send nothing.
            CommandSender.sendCommand(227, 132, 2, ints[0], ints[1]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset] & 255) {
            case 33:
                int byte2 = data[offset + 2];
                int byte3 = data[offset + 3];
                int byte4 = data[offset + 4];
                int tempHigh = data[offset + 5];
                int tempLow = data[offset + 6];
                // byte2 is a signed byte, but shifting and then masking with 1 still yields the
                // chosen bit even when sign extension occurs. Bits 7, 3, 2, 6, 0 and 1 map to
                // params 10, 11, 12, 13, 16 and 65.
                CanbusFactory.sendParam(10, byte2 >> 7 & 1);
                CanbusFactory.sendParam(11, byte2 >> 3 & 1);
                CanbusFactory.sendParam(12, byte2 >> 2 & 1);
                CanbusFactory.sendParam(13, byte2 >> 6 & 1);
                CanbusFactory.sendParam(16, byte2 >> 0 & 1);
                CanbusFactory.sendParam(65, byte2 >> 1 & 1);
                CanbusFactory.sendParam(21, byte3 & 255);

                int x=0, y=0, z=0;
                // Maps byte offset+4 to (x, y, z): 0 gives (0,1,0), 1 gives (0,1,1), 2 gives
                // (0,0,1) and 3 gives (1,0,1). Any other value gives all zeros. The raw unsigned
                // value also goes to param 77.
                switch (byte4 & 255) {
                    case 0:
                        y = 1;
                        break;
                    case 1:
                        y = 1;
                        z = 1;
                        break;
                    case 2:
                        x = 0;
                        y = 0;
                        z = 1;
                        break;
                    case 3:
                        x = 1;
                        y = 0;
                        z = 1;
                        break;
                }
                CanbusFactory.sendParam(18, x);
                CanbusFactory.sendParam(19, y);
                CanbusFactory.sendParam(20, z);
                CanbusFactory.sendParam(77, byte4 & 255);

                // When the system property persist.fyt.reversetemp is true, the bytes at offset+5
                // and offset+6 are swapped between params 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
                    tempHigh = data[offset + 6] & 255;
                    tempLow = data[offset + 5] & 255;
                }
                tempHigh &= 255;
                tempLow &= 255;

                // For each byte, 0 is sent as -2, 255 as -3 and any other value unchanged.
                if (tempHigh == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (tempHigh == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else CanbusFactory.sendParam(27, tempHigh);
                if (tempLow == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (tempLow == 255) {
                    CanbusFactory.sendParam(28, -3);
                } else CanbusFactory.sendParam(28, tempLow);
                break;
            case 48:
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            case 125:
                // Only subtype 1 is handled. Bits 3 and 4 of byte offset+3 go to setLights with a
                // third argument of 0, and the full unsigned byte is dispatched with 11 under code
                // 1049 to the widget slots.
                int val6 = data[offset + 2] & 255;
                if (val6 == 1) {
                    int lightVal = data[offset + 3];
                    CanbusState.setLights((lightVal >> 3 & 1), (lightVal >> 4 & 1), 0);
                    CanProtocol.dispatchValues(CanBusState.widgetSlots, 1049, new int[]{11, lightVal & 255}, null, null);
                    break;
                }
                break;
        }
    }
}
