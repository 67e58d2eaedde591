/*
 * Bridges a carbt unit on the CAN bus to the head unit: parseFrame turns climate, steering, mode
 * and name frames into numbered parameters through CanbusFactory, cmd packs outgoing values into
 * MCU writes, and register replays a cached slot value to a new callback. applyMode keeps active
 * and previousMode between frames. Entering the carbt mode saves the foreground app, brings app 12
 * forward and launches the carbt activity once, and leaving it restores the saved app.
 * wakeRunnable hears NE_MCUCARUSB only between onInit and onRelease.
 */
package app.canbus;

import util.ModuleCallbackList;
import module.main.DataMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import dev.EventReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.sound.DataSound;
import module.bt.DataBt;
import module.sound.HandlerSound;

public class CarbtModule extends BaseModule {
    /**
     * 1 while the carbt mode has taken over; guards against relaunching on repeated mode frames.
     */
    public int active = 0;
    /**
     * Last published name; starts null, so the first name read is compared with null.
     */
    public String name;
    /**
     * App id that was in front when the carbt mode became active, restored on mode 0.
     */
    public int previousMode;
    public Runnable wakeRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag after publishing makes each raised flag produce one slot update.
            if (DataMain.sMcuCarUsb == 1) {
                ModuleCallbackList.update(CanBusState.widgetSlots, 0x65, 1);
                DataMain.sMcuCarUsb = 0;
            }
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.priority = 1;
        this.settings.loadType = 1;
        this.settings.runOnBoot = 1;
        this.settings.autoStart = 1;
        this.settings.delayMs = 0;
        // Paired with removeNotify in onRelease; the same Runnable instance is used for both
        // calls.
        EventReceiver.NE_MCUCARUSB.addNotify(this.wakeRunnable, 1);
    }

    @Override
    public void onRelease() {
        EventReceiver.NE_MCUCARUSB.removeNotify(this.wakeRunnable);
    }

    @Override
    public ModuleObject get(int command, int[] params, float[] floatParams, String[] stringParams) {
        return null;
    }

    @Override
    public void cmd(int command, int[] ints, float[] floats, String[] strings) {
        switch (command) {
            // Commands 0, 1 and 3 each need at least two ints and send the same five-value MCU
            // write built from the first two ints; extra ints are ignored.
            case 0:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 0x2, -96, ints[0], ints[1]);
                }
                break;
            case 1:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 0x2, -96, ints[0], ints[1]);
                }
                break;
            case 2:
                // Between 1 and 32 ints are wrapped in a type 0xa1 frame; the declared length
                // equals the count, so sendCommand never throws here.
                if (ints != null && ints.length > 0 && ints.length <= 0x20) {
                    sendCommand(0xa1, (byte) ints.length, ints);
                }
                break;
            case 3:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 0x2, -96, ints[0], ints[1]);
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset + 1]) {
            case 0x73:
                // The bytes are sign-extended to int, but each later use masks single bits or the
                // low three bits, so the sign does not reach a parameter.
                int flags = data[offset + 2];
                int mode = data[offset + 3];
                CanbusFactory.sendParam(10, (flags >> 6) & 1);
                CanbusFactory.sendParam(12, (((flags >> 4) & 1) == 0) ? 0 : 1);
                CanbusFactory.sendParam(13, (flags >> 3) & 1);
                CanbusFactory.sendParam(11, (mode >> 6) & 1);
                CanbusFactory.sendParam(16, (mode >> 5) & 1);
                // Left and right temperature bytes are swapped when the reverse property is set
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // Temperature bytes map 0xff to -3, 0 to -1 and 1 to -2; any other byte is
                    // sent as its unsigned value, so 0x20 becomes 32.
                    switch (data[offset + 5]) {
                        case (byte) 0xff:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        case 0:
                            CanbusFactory.sendParam(27, -1);
                            break;
                        case 1:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        default:
                            CanbusFactory.sendParam(27, data[offset + 5] & 255);
                            break;
                    }
                    switch (data[offset + 4]) {
                        case (byte) 0xff:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        case 0:
                            CanbusFactory.sendParam(28, -1);
                            break;
                        case 1:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        default:
                            CanbusFactory.sendParam(28, data[offset + 4] & 255);
                            break;
                    }
                } else {
                    switch (data[offset + 4]) {
                        case (byte) 0xff:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        case 0:
                            CanbusFactory.sendParam(27, -1);
                            break;
                        case 1:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        default:
                            CanbusFactory.sendParam(27, data[offset + 4] & 255);
                            break;
                    }
                    switch (data[offset + 5]) {
                        case (byte) 0xff:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        case 0:
                            CanbusFactory.sendParam(28, -1);
                            break;
                        case 1:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        default:
                            CanbusFactory.sendParam(28, data[offset + 5] & 255);
                            break;
                    }
                }
                int channel = data[offset + 6];
                CanbusFactory.sendParam(20, (channel >> 6) & 1);
                CanbusFactory.sendParam(19, (channel >> 5) & 1);
                CanbusFactory.sendParam(18, (channel >> 4) & 1);
                // The low three bits give a value 0..7 for parameter 21.
                CanbusFactory.sendParam(21, channel & 7);
                break;
            case 0x75:
                byte steering = data[offset + 2];
                // Bits 7 and 6 feed parameters 1 and 2, and a nonzero reverseFlag swaps which bit
                // goes to which parameter.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (steering >> 7) & 1);
                    CanbusFactory.sendParam(2, (steering >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (steering >> 6) & 1);
                    CanbusFactory.sendParam(2, (steering >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (steering >> 5) & 1);
                CanbusFactory.sendParam(4, (steering >> 4) & 1);
                CanbusFactory.sendParam(5, (steering >> 3) & 1);
                break;
            case 0x76:
                byte carbt = data[offset + 2];
                // Bits 4 and 5 give a mode 0..3; for byte 0x90 the mode is 1 and parameter 99 gets
                // 1 from bit 7.
                applyMode((carbt >> 4) & 3);
                CanbusFactory.sendParam(99, (carbt >> 7) & 1);
                // The name starts right after the mode byte and may fill the rest of the frame.
                updateName(data, offset + 3, length - 3);
                break;
            case (byte) 0xf0:
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
        }
    }

    @Override
    public void register(IModuleCallback request, int id, int mask) {
        // Ids 0..0x65 index slotValues; any other id is ignored and the callback gets nothing.
        if (id >= 0 && id < 0x66) {
            ModuleCallbackList.update(request, id, CanBusState.slotValues[id]);
        }
    }

    // Reads a zero-terminated name and publishes it only when it changed
    public final void updateName(byte[] data, int offset, int maxLength) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        // Stops at the first zero byte or after maxLength bytes, whichever comes first; each byte
        // is cast straight to a char with no charset decoding.
        while (i < maxLength && data[offset + i] != 0) {
            sb.append((char) data[offset + i]);
            i++;
        }
        String newName = sb.toString();
        if (CanbusFactory.sendStringParamTrue(100, newName, this.name)) {
            this.name = newName;
        }
    }

    /**
     * Parameter 98 is always published first; mode 3 does nothing else, and modes 1 and 2 are
     * handled the same way.
     */
    public final void applyMode(int mode) {
        CanbusFactory.sendParam(98, mode);
        switch (mode) {
            case 0:
                // App 12 is the one this mode brings forward, so it is never restored as the
                // previous app.
                if (this.active == 1 && this.previousMode != 12) {
                    DataMain.sCmd.appId(this.previousMode);
                }
                this.active = 0;
                break;
            case 1:
            case 2:
                // Skipped while DataBt.sPhoneWork is nonzero or when already active, so repeated
                // mode 1 or 2 frames launch the activity only once until a mode 0 frame resets
                // active.
                if (DataBt.sPhoneWork == 0 && this.active == 0) {
                    this.active = 1;
                    this.previousMode = DataMain.sAppId;
                    // A black screen is cleared before the app switch.
                    if (DataMain.sBlackScreen != 0) {
                        HandlerMain.blackScreen(0);
                    }
                    if (DataMain.sAppId == 12 && this.active != 0 && DataSound.sMuteSrc != 0) {
                        HandlerSound.volSrcCmd(-4);
                    }
                    if (DataMain.sAppId != 12) {
                        DataMain.sCmd.appId(12);
                    }
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.dj.b70.DjB70Carbt"));
                    intent.putExtra("carbt", "on");
                    intent.setFlags(intent.getFlags() & -2097153 | 268435456);
                    // A failed launch is swallowed; active stays 1, so there is no retry until
                    // mode 0 resets it.
                    try {
                        App.getInstance().startActivity(intent);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                break;
        }
    }

    // Frame layout: header, declared size, type, then the payload bytes
    public final void sendCommand(int type, byte length, int... values) {
        // The length byte is read unsigned, so up to 255 payload slots may be declared.
        int maxLen = length & 255;
        if (maxLen < values.length) {
            throw new IllegalArgumentException("params data length > size!");
        }
        // Three header slots, the payload, then one slot left zero; for cmd 2 with {5, 6} the
        // buffer is [-29, 2, -95, 5, 6, 0].
        int[] buffer = new int[maxLen + 4];
        buffer[0] = -29;
        buffer[1] = length;
        buffer[2] = (byte) type;
        int count = values.length;
        for (int i = 0; i < count; i++) {
            // Payload values are cut to their low byte and stored signed, so 200 is written as
            // -56; slots past values.length stay zero.
            buffer[i + 3] = (byte) (values[i] & 255);
        }
        ToolkitDev.writeMcu(buffer);
    }
}
