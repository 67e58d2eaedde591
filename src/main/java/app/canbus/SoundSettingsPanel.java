/*
 * Keeps a three-byte audio state (balanceCode, toneCode and eqFlags) in step between the MCU and
 * the UI. parseFrame stores the bytes of a state frame and publishes decoded params, and cmd type
 * 3 edits one field of a copy and writes the whole state back with a checksum. stepTask runs on
 * NE_AIR_HJ_EVENT: it reads DataMain.sBspAirKey and the current slot values, computes the next
 * value of one setting, issues a type-3 command and pushes the slot to the widget callbacks. busy
 * is cleared while a command or frame is handled and set again after a full state frame; sendTask
 * writes the stored state only while busy is set.
 */
package app.canbus;

import android.os.RemoteException;

import bsp.EventBsp;
import bsp.DataBspKey;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.main.DataMain;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import util.IEventHandler;

public class SoundSettingsPanel extends BaseModule {
    /**
     * Raw bytes of the last state frame; buildStatePacket works from these, and cmd type 3 starts
     * from copies of them.
     */
    public byte balanceCode = 0;
    public byte toneCode = 0;
    public byte eqFlags = 0;

    /**
     * fadeLevel is the signed value decoded from balanceCode (param 27), and balance is the low
     * three bits of toneCode (param 21).
     */
    public int fadeLevel = 0;
    public int balance = 0;

    /**
     * Key 0xf3, 0xf8 and 0xfa toggle a 0/1 flag. 0xf4 and 0xf5 step slot 21 down and up, wrapping
     * within 0..4. 0xf6 and 0xf7 step slot 27 within -3..3 and reset to 0 past either end. 0xf9
     * cycles slot 77 through 0..4.
     */
    public Runnable stepTask = new Runnable() {

        // These fields persist across runs, so an unknown key code republishes the previous index.
        public int value;
        public int index;

        @Override
        public void run() {
            switch (DataMain.sBspAirKey) {
                case 0xf3:
                    this.index = 65;
                    this.value = CanBusState.slotValues[this.index];
                    // Toggle: a slot value of 0 sends 1, and 1 sends 0, as field 5 of a type-3
                    // command.
                    sendCommand(SoundSettingsPanel.this, 3, new int[]{5, (this.value + 1) % 2});
                    break;
                case 0xf4:
                    this.index = 21;
                    this.value = CanBusState.slotValues[this.index] - 1;
                    // Wraps downward, so from 0 the next value is 4.
                    if (this.value < 0) {
                        this.value = 4;
                    }
                    sendCommand(SoundSettingsPanel.this, 3, new int[]{1, this.value});
                    break;
                case 0xf5:
                    this.index = 21;
                    this.value = CanBusState.slotValues[this.index] + 1;
                    if (this.value > 4) {
                        this.value = 0;
                    }
                    sendCommand(SoundSettingsPanel.this, 3, new int[]{1, this.value});
                    break;
                case 0xf6:
                    this.index = 27;
                    this.value = CanBusState.slotValues[this.index] - 1;
                    // From -3 the step gives -4, which resets to 0 rather than wrapping to 3.
                    if (this.value < -3) {
                        this.value = 0;
                    }
                    sendCommand(SoundSettingsPanel.this, 3, new int[]{0, this.value});
                    break;
                case 0xf7:
                    this.index = 27;
                    this.value = CanBusState.slotValues[this.index] + 1;
                    if (this.value > 3) {
                        this.value = 0;
                    }
                    sendCommand(SoundSettingsPanel.this, 3, new int[]{0, this.value});
                    break;
                case 0xf8:
                    this.index = 12;
                    this.value = CanBusState.slotValues[this.index];
                    sendCommand(SoundSettingsPanel.this, 3, new int[]{7, (this.value + 1) % 2});
                    break;
                case 0xf9:
                    this.index = 77;
                    this.value = CanBusState.slotValues[this.index];
                    this.value = (this.value + 1) % 5;
                    sendCommand(SoundSettingsPanel.this, 3, new int[]{2, this.value});
                    break;
                case 0xfa:
                    this.index = 11;
                    this.value = CanBusState.slotValues[this.index];
                    sendCommand(SoundSettingsPanel.this, 3, new int[]{4, (this.value + 1) % 2});
                    break;
            }
            // Sends {index, current slot value} as entry 101 to the widget slots after the
            // command.
            ModuleCallbackList.update(CanBusState.widgetSlots, 101, new int[]{this.index, CanBusState.slotValues[this.index]});
        }
    };

    /**
     * Static helpers that let the anonymous tasks call the panel's instance methods.
     */
    public static void sendCommand(SoundSettingsPanel panel, int command, int[] args) {
        panel.dispatch(command, args);
    }

    public static int[] statePacketOf(SoundSettingsPanel panel) {
        return panel.buildStatePacket();
    }

    /**
     * Gate for sendTask: it starts true, cmd type 3 and parseFrame clear it, and only a decoded
     * full state frame sets it again.
     */
    public boolean busy = true;

    /**
     * Removed from CanbusFactory's queue in onRelease.
     */
    public Runnable sendTask = new Runnable() {
        public int[] frame;

        @Override
        public void run() {
            if (busy) {
                this.frame = statePacketOf(SoundSettingsPanel.this);
                ToolkitDev.writeMcu(this.frame);
            }
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.enabledMode = 0;
        this.settings.priority = 1;
        this.settings.visible = 1;
        this.settings.autoStart = 0;
        this.settings.lockMode = 0;
        // A type-1 message sets key code 0xf3 and fires NE_AIR_HJ_EVENT, so stepTask toggles field
        // 5; every other message type is accepted without action.
        DataBspKey.balanceListener = new IEventHandler() {
            @Override
            public boolean onHandle(int msgType, int[] ints, float[] floats, String[] strings, Object extra) {
                if (msgType != 1) {
                    return true;
                }
                DataMain.sBspAirKey = 0xf3;
                EventBsp.NE_AIR_HJ_EVENT.onNotify();
                return true;
            }
        };
        EventBsp.NE_AIR_HJ_EVENT.addNotify(stepTask, 1);
    }

    public final int[] buildStatePacket() {
        // The checksum is 251 minus the three state bytes, cut to a byte, so all-zero state gives
        // 251, stored as -5; the leading -29 is 0xE3 as a signed byte.
        int checksum = 251 - this.balanceCode - this.toneCode - this.eqFlags;
        return new int[]{-29, 0x7f, 0x04, 0x01, this.balanceCode, this.toneCode, this.eqFlags, (byte) checksum};
    }

    @Override
    public void cmd(int type, int[] args, float[] floats, String[] strings) {
        // Type 0 sends args[0], type 1 sends a fixed request, type 2 sends three values with a
        // checksum, and type 3 changes one state field; other types do nothing.
        if (type != 0) {
            if (type != 1) {
                if (type != 2) {
                    if (type == 3) {
                        this.busy = false;
                        if (args == null || args.length < 2) {
                            return;
                        }
                        // Edits copies, so the stored bytes change only when the MCU reports back
                        // through parseFrame.
                        byte balanceByte = this.balanceCode;
                        byte toneByte = this.toneCode;
                        byte eqByte = this.eqFlags;
                        int value = args[1];
                        int switch_on = args[0];
                        // args[0] picks the field: 0 is the balance code, 1 the low three tone
                        // bits and 2 the tone upper nibble, while 3, 4, 6, 5 and 7 set bits 0 to 4
                        // of eqFlags for a positive value and clear them otherwise.
                        if (switch_on != 4) {
                            if (switch_on != 5) {
                                if (switch_on != 6) {
                                    if (switch_on != 7) {
                                        switch (switch_on) {
                                            case 0:
                                                // Zero gives 0x80; otherwise the magnitude goes in
                                                // bits 0-5, with bit 6 set for positive values, so 3
                                                // gives 0x43 and -3 gives 0x03.
                                                if (value == 0) {
                                                    balanceByte = -128;
                                                } else {
                                                    balanceByte = (byte) (Math.abs(value) & 63);
                                                }
                                                balanceByte = value > 0 ? (byte) (64 | balanceByte) : balanceByte;
                                                break;
                                            case 1:
                                                toneByte = (byte) ((toneByte & 248) | (value & 7));
                                                break;
                                            case 2:
                                                // Keeps bits 0-3 and 7 and puts the value in the
                                                // upper nibble; a value of 3 gives 0x30 there.
                                                toneByte = (byte) ((toneByte & 143) | ((value & 15) * 16));
                                                break;
                                            case 3:
                                                eqByte = value > 0 ? (byte) (eqByte | 1) : (byte) (eqByte & 254);
                                                break;
                                        }
                                    } else {
                                        eqByte = value > 0 ? (byte) (eqByte | 16) : (byte) (eqByte & 239);
                                    }
                                } else {
                                    eqByte = value > 0 ? (byte) (eqByte | 4) : (byte) (eqByte & 251);
                                }
                            } else {
                                eqByte = value > 0 ? (byte) (eqByte | 8) : (byte) (eqByte & 247);
                            }
                        } else {
                            eqByte = value > 0 ? (byte) (eqByte | 2) : (byte) (eqByte & 253);
                        }
                        // The checksum is 252 minus the three bytes; 0x43, 0 and 0 give 252 - 67 =
                        // 185.
                        int checksum = 252 - balanceByte - toneByte - eqByte;
                        ToolkitDev.writeMcu(-29, 0x7f, 0x04, 0x00, balanceByte, toneByte, eqByte, checksum);
                    }
                } else if (args != null && args.length >= 3) {
                    // The checksum is 256 minus the three values plus 118; the values 1, 2 and 3
                    // give 256 - 124 = 132.
                    int sum = args[0] + 118 + args[1] + args[2];
                    int checksum = 256 - sum;
                    ToolkitDev.writeMcu(0xe3, 0x7f, 0x04, 0x72, args[0], args[1], args[2], checksum);
                }
            } else {
                ToolkitDev.writeMcu(0xe3, 0x7f, 0x02, 0x71, 0x00, 0x8d);
            }
        } else {
            if (args == null || args.length <= 0) {
                return;
            }
            // The checksum is 0x8e minus the value, so 0x10 gives 0x7e.
            ToolkitDev.writeMcu(0xe3, 0x7f, 0x02, 0x70, args[0], 0x8e - args[0]);
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        this.busy = false;
        // The byte after offset selects the frame kind; 0 is the full state, and unknown kinds
        // return without publishing anything.
        switch (frame[offset + 1]) {
            case 0:
                this.balanceCode = frame[offset + 2];
                this.toneCode = frame[offset + 3];
                this.eqFlags = frame[offset + 4];
                // 0x80 means zero; otherwise bits 0-5 are the magnitude and a set bit 6 makes it
                // positive, so 0x43 gives 3 and 0x03 gives -3.
                if ((this.balanceCode & 0xFF) == 0x80) {
                    this.fadeLevel = 0;
                    CanbusFactory.sendParam(27, this.fadeLevel);
                } else {
                    this.fadeLevel = this.balanceCode & 0x3f;
                    if (((this.balanceCode >> 6) & 0x01) == 1) {
                        CanbusFactory.sendParam(27, this.fadeLevel);
                    } else {
                        this.fadeLevel = -this.fadeLevel;
                        CanbusFactory.sendParam(27, this.fadeLevel);
                    }
                }
                this.balance = this.toneCode & 0x07;
                CanbusFactory.sendParam(21, this.balance);
                int balanceCloser = 0;
                int balanceSel = 0;
                int balanceFar = 0;
                // Bits 4-6 of toneCode select one of five combinations of params 18, 19 and 20;
                // values 5-7 leave all three at 0.
                switch ((this.toneCode >> 4) & 0x07) {
                    case 0:
                        balanceSel = 1;
                        break;
                    case 1:
                        balanceSel = 1;
                        balanceFar = 1;
                        break;
                    case 2:
                        balanceFar = 1;
                        break;
                    case 3:
                        balanceCloser = 1;
                        balanceFar = 1;
                        break;
                    case 4:
                        balanceCloser = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(18, balanceCloser);
                CanbusFactory.sendParam(19, balanceSel);
                CanbusFactory.sendParam(20, balanceFar);
                CanbusFactory.sendParam(77, (this.toneCode >> 4) & 0x07);
                CanbusFactory.sendParam(10, (this.eqFlags >> 0) & 0x01);
                CanbusFactory.sendParam(11, (this.eqFlags >> 1) & 0x01);
                CanbusFactory.sendParam(16, (this.eqFlags >> 2) & 0x01);
                CanbusFactory.sendParam(65, (this.eqFlags >> 3) & 0x01);
                CanbusFactory.sendParam(12, (this.eqFlags >> 4) & 0x01);
                // Only kind 0 sets busy back to true; every other kind leaves it false.
                this.busy = true;
                break;
            case 0x70:
                break;
            case 0x71:
                CanbusFactory.sendParam(99, frame[offset + 5] & 0xff);
                return;
            case 0x72:
                CanbusFactory.sendIntArrayString(100, new int[]{frame[offset + 2] & 0xff, frame[offset + 3] & 0xff, frame[offset + 4] & 0xff}, "");
                return;
            default:
                return;
        }
        // Reached only by kinds 0 and 0x70, which both publish byte 2 as param 98.
        CanbusFactory.sendParam(98, frame[offset + 2] & 0xff);
    }

    @Override
    public void register(IModuleCallback callback, int index, int flags) {
        int currentIndex = index;
        // Only indexes below 0x66 (102) are pushed to the callback; any other index is ignored.
        if (currentIndex >= 0 && currentIndex < 0x66) {
            ModuleCallbackList.update(callback, currentIndex, CanBusState.slotValues[currentIndex]);
        }
    }

    @Override
    public ModuleObject get(int action, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Routes a command through cmd; the throw inside if (false) never executes.
     */
    public final void dispatch(int command, int... args) {
        try {
            if (false) {
                throw (RemoteException) null;
            }
            cmd(command, args, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRelease() {
        // Removes sendTask from the queue and stepTask from NE_AIR_HJ_EVENT.
        CanbusFactory.removeFromQueue(sendTask);
        EventBsp.NE_AIR_HJ_EVENT.removeNotify(stepTask);
    }
}
