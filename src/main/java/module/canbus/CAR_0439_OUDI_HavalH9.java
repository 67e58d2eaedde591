/*
 * Turns bus frames from several source variants into key events, params, radar, camera and back
 * car actions, and turns host commands and switch codes into MCU packets. onInit picks the
 * settings and the extra tasks and listeners for CanBusState.lastSource, and every frame, command
 * and switch path branches on the same value again. The climate setters publish a param, send a
 * packet and store the value in mSph slots 1 to 9. On each NE_ACC_ON notification, resetTask posts
 * pollTask, which replays the stored mode and, for two sources, the climate slots. Timed and event
 * tasks push the clock, a heading sector, a 16-bit GPS value and phone text to the MCU, and
 * onRelease removes everything onInit or resetTask can leave registered.
 */
package module.canbus;

import module.sound.EventSound;

import module.sound.DataSound;

import module.bt.EventBt;

import module.bt.DataBt;

import com.valdetra.ipc.ModuleObject;

import com.valdetra.ipc.IModuleCallback;

import app.canbus2.CommandPackets;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import util.ModuleCallbackList;

import app.ObjApp;
import app.ToolkitApp;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.ControlHub;
import app.DataApp;
import util.log.LogType;
import util.EventUtil;
import util.JumpPage;
import util.SharedPreferencesHelper;
import util.ToolkitMath;

/**
 * Handles climate, key and status frames for the CAN sources selected by CanBusState.lastSource.
 * It turns frames into params and key events, forwards settings to the MCU and keeps climate
 * values in mSph. Almost every path branches on lastSource, so a new source has to be
 * checked in each of those switches.
 */
public class CAR_0439_OUDI_HavalH9 extends BaseModule {
    /**
     * Slot keys 1..9 of mSph. The setters and pollTask use the same numbers as literals, so
     * a change here must be repeated there.
     */
    public final int PREF_KEY_LAST_MODE;
    public final int PREF_KEY_AC_POWER;
    public final int PREF_KEY_AIR_VOLUME;
    public final int PREF_KEY_BLOWER_LEVEL;
    public final int PREF_KEY_CIRCULATION;
    public final int PREF_KEY_DRIVER_TEMP;
    public final int PREF_KEY_ION_MODE;
    public final int PREF_KEY_PASSENGER_TEMP;
    public final int PREF_KEY_REAR_TEMP;
    // Values sent for each index of the channel count
    public static final int[] validCodes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
        18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 35, 37, 38, 39, 40};
    /**
     * Static, so every instance shares the last values. The initial values equal the defaults the
     * setters pass to loadInt.
     */
    public static int mode = 0;
    public static int driverTemp = 18;
    public static int passengerTemp = 10;
    public static int rearTemp = 10;
    public static int blowerLevel = 10;
    public static int airVolume = 10;
    public static int ionMode = 10;
    public static int acPower = 1;
    public static int circulation = 0;
    /**
     * Created in the constructor and ticked between onInit and onRelease. Slots are the small ints
     * 1 to 9, and each setter reads its slot and writes only when the value changed.
     */
    public SharedPreferencesHelper mSph;
    public int[] limits;
    // Pairs of received key code and the key it is forwarded as
    public int[][] commandMap;
    /**
     * Index in commandMap of the key currently held. 255 means none.
     */
    public int tableIndex;
    public int reserved1 = 0;
    public int reserved2 = 0;
    /**
     * Unsigned key code from the last frame 33 or 34. Frame 34 stores it with bit 7 set, so the
     * two frames search different halves of commandMap.
     */
    public int lastCmd = 0;
    public int reserved3 = 0;
    /**
     * Last signed level seen by frame 51, used to turn the next level into a count of key steps.
     * resetTask clears it to 0.
     */
    public int lastLevel = 0;
    /**
     * Set by frame 125 subcommand 8 and never cleared in this class, so once true, frame 48
     * publishes only param 140 for the life of the instance.
     */
    public boolean extraShown = false;
    public int reserved4 = 0;
    /**
     * When sleepState is 1, the back car state is cleared before decrementTask is posted.
     */
    public Runnable deferredHide = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1) {
                CanbusFactory.setArmBackCar(0);
            }
            ControlHub.CanbusKeys.post(CAR_0439_OUDI_HavalH9.this.decrementTask);
        }
    };
    public int pendingCount = 0;
    public Runnable decrementTask = new Runnable() {
        @Override
        public void run() {
            CAR_0439_OUDI_HavalH9 airCanbusController = CAR_0439_OUDI_HavalH9.this;
            airCanbusController.pendingCount--;
        }
    };
    /**
     * Registered on NE_VOL_SRC only by the onInit branches that set settings.mode to 1. It uses
     * the same header and sub-command 1 that setDriverTemp sends.
     */
    public Runnable sendModeTask = new Runnable() {
        @Override
        public void run() {
            int mode = DataSound.sVolSrc;
            // Clamping to 0..36 keeps the index inside validCodes, which holds 37 entries. Above
            // 30 the sent codes skip values: a count of 31 sends 33, and any count of 36 or more
            // sends 40.
            ToolkitDev.writeMcu(227, 134, 2, 1, CAR_0439_OUDI_HavalH9.validCodes[ToolkitMath.clamp(mode, 0, 36)]);
        }
    };
    /**
     * Countdown for pollTask. resetTask and the final pollTask run set it back to 5.
     */
    public byte retryCount = 10;

    /**
     * Starts the settings activity unless it is already on top. Any exception, including one from
     * reading the top activity, is printed and dropped.
     */
    public final void openCanbusSettings() {
        try {
            String currentActivity = CanbusFactory.getTopActivityClassName();
            // The comparison uses the full class name, so any other activity on top, even from the
            // same package, leads to a new start.
            if (!currentActivity.equals("com.valdetra.carinfo.rzc.havalh6.Oudi_0439_HavalH9SetAct")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.rzc.havalh6.Oudi_0439_HavalH9SetAct");
                intent.addCategory("android.intent.category.DEFAULT");
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, needed to start an activity outside
                // an activity context.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes the mode as param 115 and writes slot 1 of mSph only when the stored value
     * differs.
     */
    public final void setMode(int value) {
        mode = value;
        CanbusFactory.sendParam(115, value);
        // A host call through cmd code 2 is what changes the slot. When pollTask passes the stored
        // value back in, lastMode is equal and the write is skipped.
        int lastMode = this.mSph.get(1, 0);
        if (lastMode != mode) {
            this.mSph.putDelay(1, mode);
        }
    }

    /**
     * Sends sub-command 1 to the MCU, publishes param 142 and persists slot 2. Sub-commands 1..8
     * of these setters match ints[0] of sendValues code 4.
     */
    public final void setDriverTemp(int value) {
        driverTemp = value;
        // The packet and param go out even when the value is unchanged; only the mSph write is
        // skipped. The other setters behave the same way.
        ToolkitDev.writeMcu(227, 134, 2, 1, value);
        CanbusFactory.sendParam(142, driverTemp);
        int lastDriver = this.mSph.get(2, 18);
        if (lastDriver != driverTemp) {
            this.mSph.putDelay(2, driverTemp);
        }
    }

    /**
     * Same pattern: sub-command 2, param 143, slot 3.
     */
    public final void setPassengerTemp(int value) {
        passengerTemp = value;
        ToolkitDev.writeMcu(227, 134, 2, 2, value);
        CanbusFactory.sendParam(143, passengerTemp);
        int lastTemp = this.mSph.get(3, 10);
        if (lastTemp != passengerTemp) {
            this.mSph.putDelay(3, passengerTemp);
        }
    }

    /**
     * Same pattern: sub-command 3, param 144, slot 4.
     */
    public final void setRearTemp(int value) {
        rearTemp = value;
        ToolkitDev.writeMcu(227, 134, 2, 3, value);
        CanbusFactory.sendParam(144, rearTemp);
        int lastTemp = this.mSph.get(4, 10);
        if (lastTemp != rearTemp) {
            this.mSph.putDelay(4, rearTemp);
        }
    }

    /**
     * Same pattern: sub-command 4, param 145, slot 5.
     */
    public final void setBlowerLevel(int value) {
        blowerLevel = value;
        ToolkitDev.writeMcu(227, 134, 2, 4, value);
        CanbusFactory.sendParam(145, blowerLevel);
        int lastLevel = this.mSph.get(5, 10);
        if (lastLevel != blowerLevel) {
            this.mSph.putDelay(5, blowerLevel);
        }
    }

    /**
     * Same pattern: sub-command 5, param 146, slot 6.
     */
    public final void setAirVolume(int value) {
        airVolume = value;
        ToolkitDev.writeMcu(227, 134, 2, 5, value);
        CanbusFactory.sendParam(146, airVolume);
        int lastVolume = this.mSph.get(6, 10);
        if (lastVolume != airVolume) {
            this.mSph.putDelay(6, airVolume);
        }
    }

    /**
     * Same pattern: sub-command 6, param 147, slot 7.
     */
    public final void setIonMode(int value) {
        ionMode = value;
        ToolkitDev.writeMcu(227, 134, 2, 6, value);
        CanbusFactory.sendParam(147, ionMode);
        int lastIon = this.mSph.get(7, 10);
        if (lastIon != ionMode) {
            this.mSph.putDelay(7, ionMode);
        }
    }

    /**
     * Same pattern: sub-command 7, param 149, slot 8.
     */
    public final void setAcPower(int value) {
        acPower = value;
        ToolkitDev.writeMcu(227, 134, 2, 7, value);
        CanbusFactory.sendParam(149, acPower);
        int lastAc = this.mSph.get(8, 1);
        if (lastAc != acPower) {
            this.mSph.putDelay(8, acPower);
        }
    }

    /**
     * Same pattern: sub-command 8, param 148, slot 9. Params 148 and 149 are swapped against the
     * sub-command order.
     */
    public final void setCirculation(int value) {
        circulation = value;
        ToolkitDev.writeMcu(227, 134, 2, 8, value);
        CanbusFactory.sendParam(148, circulation);
        int lastCirculation = this.mSph.get(9, 0);
        if (lastCirculation != circulation) {
            this.mSph.putDelay(9, circulation);
        }
    }

    /**
     * Sets filteredValue to 25 for the listed sources and 18 for all others.
     */
    @Override
    public void initVolume() {
        // Only two outcomes exist, so a source added to onInit gets 18 here until it is also
        // listed in this switch. The result is written to DataSound.sVolDst.
        switch (CanBusState.lastSource) {
            case 1769911:
            case 2556343:
            case 11862470:
            case 15663543:
            case 16318916:
            case 16384452:
            case 16449988:
                DataSound.sVolDst = 25;
                return;
            default:
                DataSound.sVolDst = 18;
                return;
        }
    }

    /**
     * data[0] is the switch code and data[1] its value. Null or shorter arrays are ignored.
     */
    @Override
    public void onSwitchCommand(int[] data) {
        if (data != null && data.length >= 2) {
            int code = data[0];
            // The code and value are logged before any source or code check, so codes that end up
            // sending nothing still appear in the log.
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + data[0] + "      value = " + data[1]);
            // For these sources, codes 33..38 toggle by pulse. A pulse goes out only when the
            // requested value differs from the current state in slotValues. Codes 39, 41 and 42
            // always pulse one of two commands.
            switch (CanBusState.lastSource) {
                case 1376695:
                case 1769911:
                case 15598007:
                case 15663543:
                case 16122308:
                case 16187844:
                case 16253380:
                case 16318916:
                case 16384452:
                case 16449988:
                    switch (code) {
                        // Example for code 33: value 1 with slot 10 at 0 pulses 16, value 1 with
                        // slot 10 at 1 sends nothing, and value 0 with slot 10 at 1 pulses 16.
                        // Codes 34, 35, 36 and 38 follow the same rule with slots 11, 13, 65 and
                        // 12 and commands 17, 18, 21 and 19.
                        case 33:
                            if (data[1] != 0) {
                                if (CanBusState.slotValues[10] == 0) {
                                    pulseCommand(16);
                                    return;
                                }
                                return;
                            } else if (CanBusState.slotValues[10] == 1) {
                                pulseCommand(16);
                                return;
                            } else {
                                return;
                            }
                        case 34:
                            if (data[1] != 0) {
                                if (CanBusState.slotValues[11] == 0) {
                                    pulseCommand(17);
                                    return;
                                }
                                return;
                            } else if (CanBusState.slotValues[11] == 1) {
                                pulseCommand(17);
                                return;
                            } else {
                                return;
                            }
                        case 35:
                            if (data[1] != 0) {
                                if (CanBusState.slotValues[13] == 0) {
                                    pulseCommand(18);
                                    return;
                                }
                                return;
                            } else if (CanBusState.slotValues[13] == 1) {
                                pulseCommand(18);
                                return;
                            } else {
                                return;
                            }
                        case 36:
                            if (data[1] != 0) {
                                if (CanBusState.slotValues[65] == 0) {
                                    pulseCommand(21);
                                    return;
                                }
                                return;
                            } else if (CanBusState.slotValues[65] == 1) {
                                pulseCommand(21);
                                return;
                            } else {
                                return;
                            }
                        // For these sources, codes 37, 40, 55, 56, 67 and 68 therefore send
                        // nothing, even though onInit lists all of them except 40 in
                        // settings.codes.
                        case 37:
                        case 40:
                        case 67:
                        case 68:
                        // Every case of this inner switch returns, so control never falls into the
                        // default branch below.
                        default:
                            return;
                        case 38:
                            if (data[1] != 0) {
                                if (CanBusState.slotValues[12] == 0) {
                                    pulseCommand(19);
                                    return;
                                }
                                return;
                            } else if (CanBusState.slotValues[12] == 1) {
                                pulseCommand(19);
                                return;
                            } else {
                                return;
                            }
                        case 39:
                            // -1 pulses 29. Every other value, 0 included, pulses 28.
                            if (data[1] == -1) {
                                pulseCommand(29);
                                return;
                            } else {
                                pulseCommand(28);
                                return;
                            }
                        // Any nonzero value pulses 30 and 0 pulses 31. Code 42 below uses 32 and
                        // 33 in the same way.
                        case 41:
                            if (data[1] != 0) {
                                pulseCommand(30);
                                return;
                            } else {
                                pulseCommand(31);
                                return;
                            }
                        case 42:
                            if (data[1] != 0) {
                                pulseCommand(32);
                                return;
                            } else {
                                pulseCommand(33);
                                return;
                            }
                    }
                // For every other source the requested value goes straight into the packet, and no
                // slotValues state is checked.
                default:
                    switch (code) {
                        // Codes map to sub-commands 33 to 6, 34 to 7, 35 to 14, 36 to 16, 37 to 17
                        // and 38 to 15, with data[1] sent unchanged.
                        case 33:
                            ToolkitDev.writeMcu(227, 135, 2, 6, data[1]);
                            return;
                        case 34:
                            ToolkitDev.writeMcu(227, 135, 2, 7, data[1]);
                            return;
                        case 35:
                            ToolkitDev.writeMcu(227, 135, 2, 14, data[1]);
                            return;
                        case 36:
                            ToolkitDev.writeMcu(227, 135, 2, 16, data[1]);
                            return;
                        case 37:
                            ToolkitDev.writeMcu(227, 135, 2, 17, data[1]);
                            return;
                        case 38:
                            ToolkitDev.writeMcu(227, 135, 2, 15, data[1]);
                            return;
                        case 39:
                            // -1 sends 1 and any other value sends 0.
                            if (data[1] == -1) {
                                ToolkitDev.writeMcu(227, 135, 2, 8, 1);
                                return;
                            } else {
                                ToolkitDev.writeMcu(227, 135, 2, 8, 0);
                                return;
                            }
                        case 40:
                        // Code 40 and unlisted codes go through the nested switches. 41 and 42
                        // below are still matched directly, since the order of case labels does
                        // not affect matching.
                        default:
                            switch (code) {
                                case 55:
                                    // Temperature scaling: below 17 sends 0, 17..31 sends (value -
                                    // 16) * 2, and above 31 sends 255. So 17 gives 2, 24 gives 16
                                    // and 31 gives 30.
                                    if (data[1] < 17) {
                                        // -121 has the same low eight bits as the 135 used in the
                                        // other branches.
                                        ToolkitDev.writeMcu(227, -121, 2, 11, 0);
                                        return;
                                    } else if (data[1] >= 17 && data[1] <= 31) {
                                        ToolkitDev.writeMcu(227, -121, 2, 11, (data[1] - 16) * 2);
                                        return;
                                    } else if (data[1] > 31) {
                                        ToolkitDev.writeMcu(227, -121, 2, 11, 255);
                                        return;
                                    } else {
                                        return;
                                    }
                                // Same scaling as code 55, but with sub-command 13 instead of 11,
                                // so 24 sends 16 and 40 sends 255.
                                case 56:
                                    if (data[1] < 17) {
                                        ToolkitDev.writeMcu(227, -121, 2, 13, 0);
                                        return;
                                    } else if (data[1] >= 17 && data[1] <= 31) {
                                        ToolkitDev.writeMcu(227, -121, 2, 13, (data[1] - 16) * 2);
                                        return;
                                    } else if (data[1] > 31) {
                                        ToolkitDev.writeMcu(227, -121, 2, 13, 255);
                                        return;
                                    } else {
                                        return;
                                    }
                                default:
                                    switch (code) {
                                        case 67:
                                            // Values 2..5 are sent as 1..4. Other values send
                                            // nothing.
                                            switch (data[1]) {
                                                // The last argument is 0 here, while cmd code 1005
                                                // sends 255 in that position for most sources.
                                                case 2:
                                                    ToolkitDev.writeMcu(227, 131, 3, 10, 1, 0);
                                                    return;
                                                case 3:
                                                    ToolkitDev.writeMcu(227, 131, 3, 10, 2, 0);
                                                    return;
                                                case 4:
                                                    ToolkitDev.writeMcu(227, 131, 3, 10, 3, 0);
                                                    return;
                                                case 5:
                                                    ToolkitDev.writeMcu(227, 131, 3, 10, 4, 0);
                                                    return;
                                                default:
                                                    return;
                                            }
                                        case 68:
                                            // Each pair of values targets one sub-command, the odd
                                            // value sending 0 and the even one 1: 1/2 to 2, 3/4 to
                                            // 3, 5/6 to 4, 7/8 to 5 and 11/12 to 1.
                                            if (data[1] == 1) {
                                                ToolkitDev.writeMcu(227, -121, 2, 2, 0);
                                                return;
                                            } else if (data[1] == 2) {
                                                ToolkitDev.writeMcu(227, -121, 2, 2, 1);
                                                return;
                                            } else if (data[1] == 3) {
                                                ToolkitDev.writeMcu(227, -121, 2, 3, 0);
                                                return;
                                            } else if (data[1] == 4) {
                                                ToolkitDev.writeMcu(227, -121, 2, 3, 1);
                                                return;
                                            } else if (data[1] == 5) {
                                                ToolkitDev.writeMcu(227, -121, 2, 4, 0);
                                                return;
                                            } else if (data[1] == 6) {
                                                ToolkitDev.writeMcu(227, -121, 2, 4, 1);
                                                return;
                                            } else if (data[1] == 7) {
                                                ToolkitDev.writeMcu(227, -121, 2, 5, 0);
                                                return;
                                            } else if (data[1] == 8) {
                                                ToolkitDev.writeMcu(227, -121, 2, 5, 1);
                                                return;
                                            } else if (data[1] == 11) {
                                                ToolkitDev.writeMcu(227, -121, 2, 1, 0);
                                                return;
                                            } else if (data[1] == 12) {
                                                ToolkitDev.writeMcu(227, -121, 2, 1, 1);
                                                return;
                                            } else {
                                                return;
                                            }
                                        // Any code not matched by an outer level, for example 50,
                                        // ends here and sends nothing.
                                        default:
                                            return;
                                    }
                            }
                        // Nonzero sends 1 and zero sends 0 with sub-command 10. Code 42 does the
                        // same with sub-command 12.
                        case 41:
                            if (data[1] != 0) {
                                ToolkitDev.writeMcu(227, 135, 2, 10, 1);
                                return;
                            } else {
                                ToolkitDev.writeMcu(227, 135, 2, 10, 0);
                                return;
                            }
                        case 42:
                            if (data[1] != 0) {
                                ToolkitDev.writeMcu(227, 135, 2, 12, 1);
                                return;
                            } else {
                                ToolkitDev.writeMcu(227, 135, 2, 12, 0);
                                return;
                            }
                    }
            }
        }
    }

    /**
     * Builds a packet of two header bytes, a length, a type, a constant 1 and the text. The array
     * is one longer than the filled part, so the last element stays 0. For "123" the array has 9
     * elements: packet[2] is 5, the characters sit at 5..7 and packet[8] is 0.
     */
    public final void sendText(int type, String text) {
        // A null text sends nothing. An empty text still sends the six-element header packet, with
        // a length of 2.
        if (text == null) {
            return;
        }
        char[] chars = text.toCharArray();
        int[] packet = new int[chars.length + 6];
        // -29 and -59 have the same low eight bits as 227 and 197. 227 is also the first value of
        // every other packet sent here.
        packet[0] = -29;
        packet[1] = -59;
        // The length counts the text plus the type byte and the constant byte. The byte cast
        // wraps, so a text of 126 or more characters gives a negative length.
        packet[2] = (byte) (chars.length + 2);
        // Phone state mapping: 0 to 6, 3 to 2, 4 to 1 and 5 to 4. Any other state, including the
        // initial -1 of lastStatus, sends 0.
        switch (type) {
            case 0:
                packet[3] = 6;
                break;
            case 3:
                packet[3] = 2;
                break;
            case 4:
                packet[3] = 1;
                break;
            case 5:
                packet[3] = 4;
                break;
            default:
                packet[3] = 0;
                break;
        }
        packet[4] = 1;
        // Each char is cut to its low eight bits. Characters above 255 lose their upper bits, and
        // 128..255 become negative ints.
        if (chars.length > 0) {
            // text.length() equals chars.length, so the writes stop at packet.length - 2 and the
            // final element keeps its initial 0.
            for (int i = 0; i < text.length(); i++) {
                packet[i + 5] = (byte) chars[i];
            }
        }
        // The whole array, trailing 0 included, is handed to writeMcu in one call, unlike the
        // other senders, which pass single values.
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Registered on NE_ACC_ON in onInit for every source and removed in onRelease.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            // lastLevel goes back to 0, so the next frame 51 counts its steps from 0.
            CAR_0439_OUDI_HavalH9.this.lastLevel = 0;
            // pollTask is posted once per notification and never posts itself again. retryCount is
            // set to 5 after the post.
            ControlHub.CanbusKeys.post(CAR_0439_OUDI_HavalH9.this.pollTask);
            CAR_0439_OUDI_HavalH9.this.retryCount = (byte) 5;
        }
    };
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            CAR_0439_OUDI_HavalH9 airCanbusController = CAR_0439_OUDI_HavalH9.this;
            // The decrement comes first. From 5, the body runs on the next four runs and the fifth
            // run removes the pending callback and resets the count to 5.
            airCanbusController.retryCount = (byte) (airCanbusController.retryCount - 1);
            if (CAR_0439_OUDI_HavalH9.this.retryCount > 0) {
                // Sends accOn and the saved mode (default 1) on every run.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // setMode reads slot 1 again with default 0, so on an empty slot this call sends
                // mode 1 and stores 1 in the slot.
                CAR_0439_OUDI_HavalH9.this.setMode(CAR_0439_OUDI_HavalH9.this.mSph.get(1, 1));
                if (DataMain.sAccOn == 1) {
                    int source = CanBusState.lastSource;
                    // Climate values are restored only for these two sources and only with accOn
                    // 1. Each setter reloads the same slot, finds it equal and skips the write.
                    if (source == 12124615 || source == 12190151) {
                        CAR_0439_OUDI_HavalH9 airCanbusController3 = CAR_0439_OUDI_HavalH9.this;
                        airCanbusController3.setDriverTemp(airCanbusController3.mSph.get(2, 18));
                        CAR_0439_OUDI_HavalH9 airCanbusController4 = CAR_0439_OUDI_HavalH9.this;
                        airCanbusController4.setPassengerTemp(airCanbusController4.mSph.get(3, 10));
                        CAR_0439_OUDI_HavalH9 airCanbusController5 = CAR_0439_OUDI_HavalH9.this;
                        airCanbusController5.setRearTemp(airCanbusController5.mSph.get(4, 10));
                        CAR_0439_OUDI_HavalH9 airCanbusController6 = CAR_0439_OUDI_HavalH9.this;
                        airCanbusController6.setBlowerLevel(airCanbusController6.mSph.get(5, 10));
                        CAR_0439_OUDI_HavalH9 airCanbusController7 = CAR_0439_OUDI_HavalH9.this;
                        airCanbusController7.setAirVolume(airCanbusController7.mSph.get(6, 10));
                        CAR_0439_OUDI_HavalH9 airCanbusController8 = CAR_0439_OUDI_HavalH9.this;
                        airCanbusController8.setIonMode(airCanbusController8.mSph.get(7, 10));
                        CAR_0439_OUDI_HavalH9 airCanbusController9 = CAR_0439_OUDI_HavalH9.this;
                        airCanbusController9.setAcPower(airCanbusController9.mSph.get(8, 1));
                        CAR_0439_OUDI_HavalH9 airCanbusController10 = CAR_0439_OUDI_HavalH9.this;
                        airCanbusController10.setCirculation(airCanbusController10.mSph.get(9, 0));
                        return;
                    }
                    return;
                }
                return;
            }
            // Reached when the decrement leaves retryCount at 0 or below. Nothing is sent on this
            // run.
            ControlHub.CanbusKeys.removeCallback(CAR_0439_OUDI_HavalH9.this.pollTask);
            CAR_0439_OUDI_HavalH9.this.retryCount = (byte) 5;
        }
    };
    /**
     * Queued only by the last three onInit branches, so sources 11272631, 12124615 and 12190151
     * take the time info branch here. onRelease removes it for all sources.
     */
    public Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            // These sources get channel info and all others get time info.
            switch (CanBusState.lastSource) {
                case 16122308:
                case 16187844:
                case 16253380:
                case 16318916:
                case 16384452:
                case 16449988:
                    ControlHub.CommandPackets.sendChannelInfo();
                    return;
                default:
                    ControlHub.CommandPackets.sendTimeInfo();
                    return;
            }
        }
    };
    /**
     * Last DataBt.sPhoneState seen, starting at -1. sendText turns it into the packet's type byte.
     */
    public int lastStatus = -1;
    /**
     * Last phone number seen. A null number is stored as an empty string, so this field is never
     * null.
     */
    public String lastText = "";
    /**
     * Registered on both NE_PHONE_NUMBER and NE_PHONE_STATE, and only by the onInit branch for
     * source 11272631.
     */
    public Runnable textSyncTask = new Runnable() {
        @Override
        public void run() {
            boolean textChanged;
            boolean statusChanged = false;
            // lastStatus starts at -1, so the first run counts as a status change unless
            // phoneState is also -1.
            if (CAR_0439_OUDI_HavalH9.this.lastStatus != DataBt.sPhoneState) {
                CAR_0439_OUDI_HavalH9.this.lastStatus = DataBt.sPhoneState;
                statusChanged = true;
            }
            boolean textChanged2 = statusChanged;
            // equals(null) is false, so a null number always enters here. It is stored as "" and
            // does not trigger a send by itself.
            if (!CAR_0439_OUDI_HavalH9.this.lastText.equals(DataBt.sPhoneNumber)) {
                CAR_0439_OUDI_HavalH9.this.lastText = DataBt.sPhoneNumber;
                if (CAR_0439_OUDI_HavalH9.this.lastText == null) {
                    CAR_0439_OUDI_HavalH9.this.lastText = "";
                    textChanged = textChanged2;
                } else {
                    textChanged = true;
                }
            } else {
                textChanged = textChanged2;
            }
            // Sends only when currentAppId is 2 and the state or number changed.
            if (DataMain.sAppId == 2 && textChanged) {
                // lastStatus and lastText are updated above even when nothing is sent, so a change
                // seen while sAppId is not 2 is not sent later when sAppId becomes 2.
                CAR_0439_OUDI_HavalH9 airCanbusController = CAR_0439_OUDI_HavalH9.this;
                airCanbusController.sendText(airCanbusController.lastStatus, CAR_0439_OUDI_HavalH9.this.lastText);
            }
        }
    };
    /**
     * Last value handled, starting at 0, so a first reading of 0 returns early and sends nothing.
     */
    public int prevCode = 0;
    /**
     * Working copy of DataMain.sGpsHB. For the five listed sources it can be rewritten in place
     * into the magnitude form before being sent and stored.
     */
    public int rawValue = 0;
    /**
     * Registered on NE_GPS_ALTITUDE for every source, so it runs on each notification and uses
     * prevCode to skip repeats.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            CAR_0439_OUDI_HavalH9 airCanbusController = CAR_0439_OUDI_HavalH9.this;
            // Only the low 16 bits of rawWord are used. An unchanged word returns before any work.
            airCanbusController.rawValue = DataMain.sGpsHB & 65535;
            if (CAR_0439_OUDI_HavalH9.this.rawValue == CAR_0439_OUDI_HavalH9.this.prevCode) {
                return;
            }
            // Nothing is sent or published unless logLevel is above 2, but prevCode is still
            // updated below.
            if (DataMain.sGpsStarNo > 2) {
                switch (CanBusState.lastSource) {
                    case 2490807:
                    case 8651204:
                    case 2556343:
                    case 11796934:
                    case 11862470:
                        // Negative values are sent as magnitude, with the sign bit kept above 100
                        if ((32768 & CAR_0439_OUDI_HavalH9.this.rawValue) != 0) {
                            CAR_0439_OUDI_HavalH9 airCanbusController2 = CAR_0439_OUDI_HavalH9.this;
                            // Worked numbers: 0xFFF6 (-10) becomes 10 with no flag. 0xFF00 (-256)
                            // becomes 256 and then 0x8100.
                            airCanbusController2.rawValue = 65535 & (65536 - airCanbusController2.rawValue);
                            if (CAR_0439_OUDI_HavalH9.this.rawValue > 100) {
                                CAR_0439_OUDI_HavalH9.this.rawValue |= 32768;
                            }
                        }
                        // Sent high byte first, then low byte.
                        ToolkitDev.writeMcu(227, -125, 3, 22, (CAR_0439_OUDI_HavalH9.this.rawValue >> 8) & 255, CAR_0439_OUDI_HavalH9.this.rawValue & 255);
                        break;
                    default:
                        // Other sources send the 16 bits unchanged, so a reading of -10 goes out
                        // as the bytes 0xFF and 0xF6.
                        ToolkitDev.writeMcu(227, -125, 3, 22, (CAR_0439_OUDI_HavalH9.this.rawValue >> 8) & 255, CAR_0439_OUDI_HavalH9.this.rawValue & 255);
                        break;
                }
                // Param 126 receives the value after any conversion above, not the raw reading.
                CanbusFactory.sendParam(126, CAR_0439_OUDI_HavalH9.this.rawValue);
            }
            // prevCode takes rawValue after any rewrite, so for the listed sources a negative
            // reading leaves the converted value in prevCode.
            airCanbusController.prevCode = airCanbusController.rawValue;
        }
    };
    public float angle = 0.0f;
    /**
     * Starts at 255, which no computed zone equals, so the first run always counts as a change.
     */
    public int prevZone = 255;
    public int zone = 255;
    // Normalises the angle to 0..360 and maps it to one of eight 45 degree sectors
    public Runnable angleTask = new Runnable() {
        @Override
        public void run() {
            // The shared DataMain.sGpsAngle is copied into the field, so the normalisation below
            // never changes it.
            CAR_0439_OUDI_HavalH9.this.angle = DataMain.sGpsAngle;
            // An angle above 360 is reduced, so 370 becomes 10. Exactly 360 is kept and lands in
            // zone 3.
            if (CAR_0439_OUDI_HavalH9.this.angle > 360.0f) {
                CAR_0439_OUDI_HavalH9.this.angle %= 360.0f;
            }
            // Float % keeps the sign of the dividend. -30 stays -30 and then becomes 330. -400
            // becomes -40 and then 320. -360 becomes -0.0 and then 360.
            if (CAR_0439_OUDI_HavalH9.this.angle < 0.0f) {
                CAR_0439_OUDI_HavalH9.this.angle %= 360.0f;
                CAR_0439_OUDI_HavalH9 airCanbusController = CAR_0439_OUDI_HavalH9.this;
                airCanbusController.angle = 360.0f - Math.abs(airCanbusController.angle);
            }
            // Every boundary value (22.5, 67.5, 112.5 and so on) goes to the sector centred on 0,
            // 90, 180 or 270, coded 3, 0, 1 and 2. The codes are not in angle order: 45 is 6, 135
            // is 4, 225 is 5 and 315 is 7.
            if ((CAR_0439_OUDI_HavalH9.this.angle <= 22.5d && CAR_0439_OUDI_HavalH9.this.angle >= 0.0f) || (CAR_0439_OUDI_HavalH9.this.angle >= 337.5d && CAR_0439_OUDI_HavalH9.this.angle <= 360.0f)) {
                CAR_0439_OUDI_HavalH9.this.zone = 3;
            } else if (CAR_0439_OUDI_HavalH9.this.angle > 22.5d && CAR_0439_OUDI_HavalH9.this.angle < 67.5d) {
                CAR_0439_OUDI_HavalH9.this.zone = 6;
            } else if (CAR_0439_OUDI_HavalH9.this.angle >= 67.5d && CAR_0439_OUDI_HavalH9.this.angle <= 112.5d) {
                CAR_0439_OUDI_HavalH9.this.zone = 0;
            } else if (CAR_0439_OUDI_HavalH9.this.angle > 112.5d && CAR_0439_OUDI_HavalH9.this.angle < 157.5d) {
                CAR_0439_OUDI_HavalH9.this.zone = 4;
            } else if (CAR_0439_OUDI_HavalH9.this.angle >= 157.5d && CAR_0439_OUDI_HavalH9.this.angle <= 202.5d) {
                CAR_0439_OUDI_HavalH9.this.zone = 1;
            } else if (CAR_0439_OUDI_HavalH9.this.angle > 202.5d && CAR_0439_OUDI_HavalH9.this.angle < 247.5d) {
                CAR_0439_OUDI_HavalH9.this.zone = 5;
            } else if (CAR_0439_OUDI_HavalH9.this.angle >= 247.5d && CAR_0439_OUDI_HavalH9.this.angle <= 292.5d) {
                CAR_0439_OUDI_HavalH9.this.zone = 2;
            } else if (CAR_0439_OUDI_HavalH9.this.angle > 292.5d && CAR_0439_OUDI_HavalH9.this.angle < 337.5d) {
                CAR_0439_OUDI_HavalH9.this.zone = 7;
            } else {
                // Only NaN reaches this branch, either directly or from infinity, which the %
                // above turns into NaN. It gives zone 15.
                CAR_0439_OUDI_HavalH9.this.zone = 15;
            }
            // prevZone is updated even when logLevel blocks the send, so a zone reached while
            // sending is off is not sent later.
            if (CAR_0439_OUDI_HavalH9.this.zone != CAR_0439_OUDI_HavalH9.this.prevZone) {
                if (DataMain.sGpsStarNo > 2) {
                    ToolkitDev.writeMcu(227, -125, 3, 21, CAR_0439_OUDI_HavalH9.this.zone, 0);
                }
                CAR_0439_OUDI_HavalH9 airCanbusController2 = CAR_0439_OUDI_HavalH9.this;
                airCanbusController2.prevZone = airCanbusController2.zone;
            }
        }
    };
    /**
     * Queued through addToQueueJ for every source in onInit and removed in onRelease.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // Sends the local hour and minute, which both fit in a byte.
            ToolkitDev.writeMcu(227, 131, 3, 3, (byte) t.hour, (byte) t.minute);
            // Some sources get one extra single-byte packet. The last packet below is sent for
            // every source.
            switch (CanBusState.lastSource) {
                // Each listed source sends its own fixed value. 2490807 and 2556343 share 9, and
                // 11796934 and 11862470 share 37.
                case 2490807:
                    ToolkitDev.writeMcu(227, 133, 1, 9);
                    break;
                case 2556343:
                    ToolkitDev.writeMcu(227, 133, 1, 9);
                    break;
                case 7078327:
                    ToolkitDev.writeMcu(227, 133, 1, 7);
                    break;
                case 7143863:
                    ToolkitDev.writeMcu(227, 133, 1, 6);
                    break;
                case 7602615:
                    ToolkitDev.writeMcu(227, 133, 1, 11);
                    break;
                case 8651204:
                    ToolkitDev.writeMcu(227, 133, 1, 16);
                    break;
                case 11272631:
                    ToolkitDev.writeMcu(227, 133, 1, 12);
                    break;
                case 11796934:
                case 11862470:
                    ToolkitDev.writeMcu(227, 133, 1, 37);
                    break;
            }
            ToolkitDev.writeMcu(227, 144, 2, 39, 0);
        }
    };

    public CAR_0439_OUDI_HavalH9() {
        // The store is named after the runtime class's simple name, so a subclass would get a
        // separate store.
        this.mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        // Starting at 0 instead of 255 means a release frame that arrives before any press sends
        // the release of commandMap[0], which is key 7.
        this.tableIndex = 0;
        // Keys below 128 come from frame 33 and keys with bit 7 set from frame 34. Several keys
        // share a target, and key 33 maps to -1.
        this.commandMap = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 3}, new int[]{12, 4}, new int[]{13, 13}, new int[]{14, 12}, new int[]{16, 21}, new int[]{17, 0}, new int[]{18, 7}, new int[]{19, 8}, new int[]{20, 18}, new int[]{21, 1}, new int[]{22, 29}, new int[]{23, 6}, new int[]{24, 9}, new int[]{25, 5}, new int[]{26, 67}, new int[]{27, 68}, new int[]{28, 54}, new int[]{29, 29}, new int[]{32, 62}, new int[]{33, -1}, new int[]{64, 34}, new int[]{65, 35}, new int[]{66, 32}, new int[]{67, 33}, new int[]{129, 25}, new int[]{135, 21}, new int[]{137, 12}, new int[]{161, 7}, new int[]{162, 8}, new int[]{169, 68}, new int[]{176, 67}, new int[]{177, 2}, new int[]{178, 5}, new int[]{179, 18}, new int[]{180, 26}, new int[]{181, 55}, new int[]{182, 1}, new int[]{185, 62}, new int[]{186, 6}, new int[]{187, 65}, new int[]{188, 38}, new int[]{192, 34}, new int[]{193, 35}, new int[]{194, 32}, new int[]{195, 33}, new int[]{196, 29}};
        this.limits = new int[]{34, 204};
        PREF_KEY_LAST_MODE = 1;
        PREF_KEY_DRIVER_TEMP = 2;
        PREF_KEY_PASSENGER_TEMP = 3;
        PREF_KEY_REAR_TEMP = 4;
        PREF_KEY_BLOWER_LEVEL = 5;
        PREF_KEY_AIR_VOLUME = 6;
        PREF_KEY_ION_MODE = 7;
        PREF_KEY_AC_POWER = 8;
        PREF_KEY_CIRCULATION = 9;
    }

    /**
     * Each registration here is undone in onRelease. onRelease removes every callback, including
     * ones only some sources add.
     */
    @Override
    public void onInit() {
        this.mSph.addTick();
        CanbusFactory.addToQueueJ(this.clockTask);
        // angleTask and statusTask are registered for every source, and their sends are gated only
        // by DataMain.sGpsStarNo.
        EventUtil.NE_GPS_ANGLE.addNotify(this.angleTask, 1);
        EventUtil.NE_GPS_ALTITUDE.addNotify(this.statusTask, 1);
        // Each NE_ACC_ON notification runs resetTask, which clears lastLevel and posts pollTask
        // again.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        // Every branch sets the same package and flags E, F, G, I, C, D and O. They differ only in
        // settings.mode, flagQ and the extra tasks they add. An unlisted source gets none of these
        // settings, only the flagI and codes lines below.
        switch (CanBusState.lastSource) {
            case 1376695:
            case 15598007:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 1;
                this.settings.mode = 0;
                this.settings.flagC = 0;
                this.settings.flagD = 0;
                this.settings.flagO = 0;
                this.settings.flagQ = 1;
                break;
            case 1769911:
            case 15663543:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 1;
                this.settings.mode = 1;
                this.settings.flagC = 0;
                this.settings.flagD = 0;
                this.settings.flagO = 0;
                this.settings.flagQ = 1;
                // The branches that set mode to 1 are exactly the ones that register sendModeTask.
                EventSound.NE_VOL_SRC.addNotify(this.sendModeTask, 1);
                break;
            case 2490807:
            case 8651204:
            case 11796934:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 1;
                this.settings.mode = 0;
                this.settings.flagC = 0;
                this.settings.flagD = 0;
                this.settings.flagO = 0;
                this.settings.flagQ = 1;
                break;
            case 2556343:
            case 11862470:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 1;
                this.settings.mode = 1;
                this.settings.flagC = 0;
                this.settings.flagD = 0;
                this.settings.flagO = 0;
                this.settings.flagQ = 1;
                EventSound.NE_VOL_SRC.addNotify(this.sendModeTask, 1);
                break;
            // 7078327, 7143863, 7602615 and 11272631 are the only branches that set flagQ to 0.
            case 7078327:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 1;
                this.settings.mode = 0;
                this.settings.flagC = 0;
                this.settings.flagD = 0;
                this.settings.flagO = 0;
                this.settings.flagQ = 0;
                break;
            case 7143863:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 1;
                this.settings.mode = 0;
                this.settings.flagC = 0;
                this.settings.flagD = 0;
                this.settings.flagO = 0;
                this.settings.flagQ = 0;
                break;
            case 7602615:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 1;
                this.settings.mode = 0;
                this.settings.flagC = 0;
                this.settings.flagD = 0;
                this.settings.flagO = 0;
                this.settings.flagQ = 0;
                break;
            case 11272631:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 1;
                this.settings.mode = 0;
                this.settings.flagC = 0;
                this.settings.flagD = 0;
                this.settings.flagO = 0;
                this.settings.flagQ = 0;
                // This is the only source that listens for phone number and state, so textSyncTask
                // runs for no other source.
                CanbusFactory.addToQueueJ(this.updateTask);
                EventBt.NE_PHONE_NUMBER.addNotify(this.textSyncTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(this.textSyncTask, 1);
                break;
            case 12124615:
            case 16122308:
            case 16187844:
            case 16253380:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 1;
                this.settings.mode = 0;
                this.settings.flagC = 0;
                this.settings.flagD = 0;
                this.settings.flagO = 0;
                this.settings.flagQ = 1;
                CanbusFactory.addToQueueJ(this.updateTask);
                break;
            case 12190151:
            case 16318916:
            case 16384452:
            case 16449988:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 1;
                this.settings.flagG = 1;
                this.settings.flagI = 1;
                this.settings.mode = 1;
                this.settings.flagC = 0;
                this.settings.flagD = 0;
                this.settings.flagO = 0;
                this.settings.flagQ = 1;
                EventSound.NE_VOL_SRC.addNotify(this.sendModeTask, 1);
                CanbusFactory.addToQueueJ(this.updateTask);
                break;
        }
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. Portrait clears flagI for every
        // source.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.flagI = 0;
        }
        // The switch codes accepted here are the ones handled in onSwitchCommand.
        this.settings.codes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
    }

    /**
     * Dispatches by code. Codes 0, 1, 3, 4 and 5 need at least two ints, and code 2 needs one.
     * Shorter input sends nothing.
     */
    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        switch (code) {
            case 0:
                if (ints != null && ints.length >= 2) {
                    // Both values go out unchanged behind the -124 header, the same header
                    // pulseCommand uses.
                    ToolkitDev.writeMcu(227, -124, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 1:
                if (ints != null && ints.length >= 2) {
                    ToolkitDev.writeMcu(227, 131, 3, ints[0], ints[1], 0);
                    return;
                }
                return;
            case 2:
                if (ints != null && ints.length > 0) {
                    // Going through setMode publishes the value as param 115 and stores it in slot
                    // 1, which pollTask replays later.
                    setMode(ints[0]);
                    return;
                }
                return;
            case 3:
                if (ints != null && ints.length >= 2) {
                    // These five sources use the -124 header of code 0. All others use -123.
                    switch (CanBusState.lastSource) {
                        case 2490807:
                        case 8651204:
                        case 2556343:
                        case 11796934:
                        case 11862470:
                            ToolkitDev.writeMcu(227, -124, 2, ints[0], ints[1]);
                            return;
                        default:
                            ToolkitDev.writeMcu(227, -123, 2, ints[0], ints[1]);
                            return;
                    }
                }
                return;
            case 4:
                if (ints != null && ints.length >= 2) {
                    // For 12124615 and 12190151, ints[0] selects a setter, so the value is also
                    // published and persisted. Other sources send the pair straight out with the
                    // header the setters use.
                    switch (CanBusState.lastSource) {
                        case 12124615:
                        case 12190151:
                            switch (ints[0]) {
                                case 1:
                                    setDriverTemp(ints[1]);
                                    return;
                                case 2:
                                    setPassengerTemp(ints[1]);
                                    return;
                                case 3:
                                    setRearTemp(ints[1]);
                                    return;
                                case 4:
                                    setBlowerLevel(ints[1]);
                                    return;
                                case 5:
                                    setAirVolume(ints[1]);
                                    return;
                                case 6:
                                    setIonMode(ints[1]);
                                    return;
                                case 7:
                                    setAcPower(ints[1]);
                                    return;
                                case 8:
                                    setCirculation(ints[1]);
                                    return;
                                // For these two sources, an ints[0] outside 1 to 8 sends nothing.
                                default:
                                    return;
                            }
                        default:
                            ToolkitDev.writeMcu(227, 134, 2, ints[0], ints[1]);
                            return;
                    }
                }
                return;
            case 5:
                if (ints != null && ints.length >= 2) {
                    ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 1005:
                switch (CanBusState.lastSource) {
                    case 2490807:
                    case 8651204:
                    case 2556343:
                    case 11796934:
                    case 11862470:
                    case 11272631:
                        // These sources send the mode plus one, so mode 0 sends 1.
                        ToolkitDev.writeMcu(227, 131, 3, 10, ints[0] + 1, 0);
                        return;
                    default:
                        ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE == " + ints[0]);
                        // Modes 0..3 map to 1, 2, 7 and 8. Any other mode sends 0.
                        byte val = 0;
                        if (ints[0] == 0) {
                            val = 1;
                        } else if (ints[0] == 1) {
                            val = 2;
                        } else if (ints[0] == 2) {
                            val = 7;
                        } else if (ints[0] == 3) {
                            val = 8;
                        }
                        // So mode 2 sends 7 followed by 255, and mode 9 sends 0 followed by 255.
                        ToolkitDev.writeMcu(227, 131, 3, 10, val, 255);
                        return;
                }
            case 1029:
                if (hasLength(ints, 3)) {
                    ObjApp.getMsgView().log(LogType.CANBUS, "touch_x = " + ints[1] + "\\\\\\touch_y = " + ints[2] + "touch_state = " + ints[0]);
                    // Touch areas are scaled from a 1024x600 layout
                    if (App.getInstance().getResources().getConfiguration().orientation != 1 && ints[0] == 0) {
                        // Reached only for touch state 0 outside portrait orientation. Any other
                        // state, or portrait, sends nothing.
                        int touchX = ints[1];
                        int touchY = ints[2];
                        // On a 1280x720 screen this area is x above 1193 and y below 84. Integer
                        // division truncates each bound. Areas are checked in order and the first
                        // match sends.
                        if (touchX > ObjApp.getWidth() - ((ObjApp.getWidth() * 70) / 1024) && touchY < (ObjApp.getHeight() * 70) / 600) {
                            ToolkitDev.writeMcu(227, 131, 3, 10, 5, 0);
                            return;
                        }
                        // On a 1280x720 screen this area is x below 450 and y below 180.
                        if (touchX < (ObjApp.getWidth() * 360) / 1024 && touchY < (ObjApp.getHeight() * 150) / 600) {
                            ToolkitDev.writeMcu(227, 131, 3, 10, 1, 0);
                            return;
                        }
                        // On 1280x720 this area is x below 125 and y strictly between 240 and 540.
                        if (touchX < (ObjApp.getWidth() * 100) / 1024 && touchY < (ObjApp.getHeight() * 450) / 600 && touchY > (ObjApp.getHeight() * 200) / 600) {
                            ToolkitDev.writeMcu(227, 131, 3, 10, 3, 0);
                            return;
                        }
                        // On 1280x720 this area is x strictly between 275 and 525 and y strictly
                        // between 240 and 540.
                        if (touchX < (ObjApp.getWidth() * 420) / 1024 && touchX > (ObjApp.getWidth() * 220) / 1024 && touchY < (ObjApp.getHeight() * 450) / 600 && touchY > (ObjApp.getHeight() * 200) / 600) {
                            ToolkitDev.writeMcu(227, 131, 3, 10, 4, 0);
                            return;
                        } else if (touchX < (ObjApp.getWidth() * 260) / 1024 && touchY > (ObjApp.getHeight() * 480) / 600) {
                            // The last area, on 1280x720, is x below 325 and y above 576. A touch
                            // outside all five areas sends nothing.
                            ToolkitDev.writeMcu(227, 131, 3, 10, 2, 0);
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback callback, int cmdCode, int mask) {
        // Only codes 0..181 are answered, with their current slot value. mask is not read.
        if (cmdCode >= 0 && cmdCode < 182) {
            ModuleCallbackList.update(callback, cmdCode, CanBusState.slotValues[cmdCode]);
        }
    }

    /**
     * The frame type is at offset and the payload starts at offset + 2. Each case reads fixed
     * positions and assumes the frame is long enough for them. length is only read by type 127.
     */
    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // Masking makes the type 0 to 255, so the switch compares it unsigned; every handled type
        // is below 128.
        int data = frame[offset] & 255;
        switch (data) {
            case 33: {
                byte command = frame[offset + 2];
                byte keyState = frame[offset + 3];
                this.lastCmd = command & 255;
                // Linear search where the first matching key wins. With no match, index ends at
                // commandMap.length and a press sends no key.
                int index = 0;
                while (index < this.commandMap.length) {
                    if (this.lastCmd != this.commandMap[index][0]) {
                        index++;
                        continue;
                    }
                    // tableIndex remembers the pressed entry, so the release sends the key that
                    // was pressed. A key of 0 never updates it.
                    if (this.lastCmd != 0) {
                        this.tableIndex = index;
                    }
                    break;
                }
                // The search above has already run, so these special codes still update
                // tableIndex. A later plain release frame then sends the release of their entry,
                // for example key 62 after code 32.
                switch (this.lastCmd) {
                    // Codes 18, 19, 26 and 27 carry a step count in keyState: that many presses,
                    // then one release. keyState 3 sends (7,0) three times and then (7,1). A count
                    // of 0 sends only the release.
                    case 18:
                        // keyState is masked, so a count byte of 0xFF gives 255 presses before the
                        // single release.
                        for (int i = 0; i < (keyState & 255); i++) {
                            ControlHub.CanbusKeys.sendKey(7, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(7, 1);
                        return;
                    case 19:
                        for (int i = 0; i < (keyState & 255); i++) {
                            ControlHub.CanbusKeys.sendKey(8, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(8, 1);
                        return;
                    case 26:
                        for (int i = 0; i < (keyState & 255); i++) {
                            ControlHub.CanbusKeys.sendKey(30, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(30, 1);
                        return;
                    case 27:
                        for (int i = 0; i < (keyState & 255); i++) {
                            ControlHub.CanbusKeys.sendKey(31, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(31, 1);
                        return;
                    case 32:
                        // With persist.fyt.showduduair set, code 32 does nothing. Without it, the
                        // listed sources also ignore it, and the others dispatch widget code 128
                        // only on keyState 1.
                        if (!SystemProperties.getBoolean("persist.fyt.showduduair", false)) {
                            switch (CanBusState.lastSource) {
                                case 2490807:
                                case 8651204:
                                case 2556343:
                                case 11796934:
                                case 11862470:
                                    return;
                                default:
                                    if (keyState == 1) {
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 128, new int[]{1}, null, null);
                                        return;
                                    }
                                    return;
                            }
                        }
                        return;
                    case 33:
                        // Settings open only on keyState 1, and this case never sends code 33's
                        // commandMap entry, -1.
                        if (keyState == 1) {
                            openCanbusSettings();
                            return;
                        }
                        return;
                    default:
                        // keyState 1 is a press and sends state 0 for the matched entry. keyState
                        // 0 is a release and sends state 1 for the entry stored at press time.
                        // tableIndex is then set to 255, so a repeated release sends nothing.
                        if ((keyState & 255) == 1) {
                            if (index < this.commandMap.length) {
                                ControlHub.CanbusKeys.sendKey(this.commandMap[index][1], 0);
                                return;
                            }
                            return;
                        } else if ((keyState & 255) == 0) {
                            if (this.tableIndex < this.commandMap.length && this.tableIndex != 255) {
                                ControlHub.CanbusKeys.sendKey(this.commandMap[this.tableIndex][1], 1);
                            }
                            this.tableIndex = 255;
                            return;
                        } else {
                            return;
                        }
                }
            }
            case 34: {
                byte command = frame[offset + 2];
                // keyState is masked here, while command stays a signed byte, so commands 55 to 57
                // match directly and bytes of 128 or more match no case.
                int keyState = frame[offset + 3] & 255;
                boolean handled;
                // Commands 55 and 56 pulse on press and block this thread for 200 ms between the
                // two packets. Command 57 sends a press and release of key 62 unless the property
                // is set.
                if (keyState == 1) {
                    switch (command) {
                        case 55:
                            ToolkitDev.writeMcu(227, -124, 2, 28, 1);
                            ToolkitApp.threadSleep(200L);
                            ToolkitDev.writeMcu(227, -124, 2, 28, 0);
                            handled = true;
                            break;
                        case 56:
                            ToolkitDev.writeMcu(227, -124, 2, 29, 1);
                            ToolkitApp.threadSleep(200L);
                            ToolkitDev.writeMcu(227, -124, 2, 29, 0);
                            handled = true;
                            break;
                        case 57:
                            if (!SystemProperties.getBoolean("persist.fyt.showduduair", false)) {
                                ControlHub.CanbusKeys.sendKey(62, 0);
                                ControlHub.CanbusKeys.sendKey(62, 1);
                            }
                            handled = true;
                            break;
                        default:
                            handled = false;
                            break;
                    }
                } else {
                    handled = false;
                }
                if (!handled) {
                    // This frame's commands are looked up with bit 7 set. Command 1 finds 129 and
                    // key 25, and 65 finds 193 and key 35. A negative byte keeps its value after &
                    // 255.
                    this.lastCmd = (command | 128) & 255;
                    int index = 0;
                    while (index < this.commandMap.length) {
                        if (this.lastCmd != this.commandMap[index][0]) {
                            index++;
                            continue;
                        }
                        if (this.lastCmd != 0) {
                            this.tableIndex = index;
                        }
                        break;
                    }
                    // Unlike frame 33, any nonzero keyState counts as a press here, and no state
                    // is ignored.
                    if (keyState != 0) {
                        if (index < this.commandMap.length) {
                            ControlHub.CanbusKeys.sendKey(this.commandMap[index][1], 0);
                        }
                    } else {
                        if (this.tableIndex < this.commandMap.length && this.tableIndex != 255) {
                            ControlHub.CanbusKeys.sendKey(this.commandMap[this.tableIndex][1], 1);
                        }
                        this.tableIndex = 255;
                    }
                }
                return;
            }
            case 35: {
                byte status = frame[offset + 2];
                byte blowMode = frame[offset + 3];
                byte fanSpeed = frame[offset + 4];
                byte tempLeft = frame[offset + 5];
                byte tempRight = frame[offset + 6];
                // All eight status bits are used, mapped from bit 7 down to params 10, 11, 12, 57,
                // 13, 14, 16 and 65.
                CanbusFactory.sendParam(10, (status >> 7) & 1);
                CanbusFactory.sendParam(11, (status >> 6) & 1);
                CanbusFactory.sendParam(12, (status >> 5) & 1);
                CanbusFactory.sendParam(57, (status >> 4) & 1);
                CanbusFactory.sendParam(13, (status >> 3) & 1);
                CanbusFactory.sendParam(14, (status >> 2) & 1);
                CanbusFactory.sendParam(16, (status >> 1) & 1);
                CanbusFactory.sendParam(65, (status >> 0) & 1);
                int state;
                int state2;
                int state3;
                // Modes 1..7 set the three flags in the combinations below. 0 and anything above 7
                // clear all three.
                switch (blowMode & 255) {
                    case 1:
                        state = 0;
                        state2 = 1;
                        state3 = 0;
                        break;
                    case 2:
                        state = 0;
                        state2 = 1;
                        state3 = 1;
                        break;
                    case 3:
                        state = 0;
                        state2 = 0;
                        state3 = 1;
                        break;
                    case 4:
                        state = 1;
                        state2 = 0;
                        state3 = 1;
                        break;
                    case 5:
                        state = 1;
                        state2 = 0;
                        state3 = 0;
                        break;
                    case 6:
                        state = 1;
                        state2 = 1;
                        state3 = 0;
                        break;
                    case 7:
                        state = 1;
                        state2 = 1;
                        state3 = 1;
                        break;
                    default:
                        state = 0;
                        state2 = 0;
                        state3 = 0;
                        break;
                }
                // Example: blowMode 4 sends 1, 0 and 1 to params 18, 19 and 20, and blowMode 9
                // sends 0 to all three.
                CanbusFactory.sendParam(18, state);
                CanbusFactory.sendParam(19, state2);
                CanbusFactory.sendParam(20, state3);
                // Only the low nibble is read. Values 9..15 leave param 21 unchanged.
                int fan = fanSpeed & 15;
                if (fan <= 8) {
                    CanbusFactory.sendParam(21, fan);
                }
                // 0 and 255 mark the low and high temperature limits
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // Values 1 to 254 are sent unscaled, so raw 36 publishes 36.
                    int temp = tempLeft & 255;
                    if (temp == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (temp == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, temp);
                    }
                    int temp2 = tempRight & 255;
                    if (temp2 == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (temp2 == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, temp2);
                    }
                } else {
                    // With persist.fyt.reversetemp set, the left byte goes to param 28 and the
                    // right byte to param 27.
                    int temp = tempLeft & 255;
                    if (temp == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (temp == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, temp);
                    }
                    int temp2 = tempRight & 255;
                    if (temp2 == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (temp2 == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, temp2);
                    }
                }
                // 0 and 255 both mean no delay. Otherwise the delay is byte * 5 + 600 ms, so 20
                // gives 700 and 254 gives 1870.
                int delay = frame[offset + 7] & 255;
                if (delay != 255 && delay != 0) {
                    HandlerMain.tempOut(delay * 5 + 600);
                } else {
                    HandlerMain.tempOut(0);
                }
                // These sources stop here and never read bytes 8..11 of this frame.
                switch (CanBusState.lastSource) {
                    case 2490807:
                    case 8651204:
                    case 2556343:
                    case 11796934:
                    case 11862470:
                    case 7078327:
                    case 7143863:
                    case 7602615:
                    case 11272631:
                        return;
                    default:
                        // Each of the four bytes splits into a high and a low nibble for params
                        // 29/30, 31/32, 93/94 and 95/96. For these sources the frame must hold
                        // bytes up to offset+11.
                        byte meltData8 = frame[offset + 8];
                        CanbusFactory.sendParam(29, (meltData8 >> 4) & 15);
                        CanbusFactory.sendParam(30, (meltData8 >> 0) & 15);
                        int meltData9 = frame[offset + 9] & 255;
                        CanbusFactory.sendParam(31, (meltData9 >> 4) & 15);
                        CanbusFactory.sendParam(32, (meltData9 >> 0) & 15);
                        int meltData10 = frame[offset + 10] & 255;
                        CanbusFactory.sendParam(93, (meltData10 >> 4) & 15);
                        CanbusFactory.sendParam(94, (meltData10 >> 0) & 15);
                        int meltData11 = frame[offset + 11] & 255;
                        CanbusFactory.sendParam(95, (meltData11 >> 4) & 15);
                        CanbusFactory.sendParam(96, (meltData11 >> 0) & 15);
                        return;
                }
            }
            case 36:
                // Only the twelve listed sources decode this frame. Others return before reading
                // the payload.
                switch (CanBusState.lastSource) {
                    case 1376695:
                    case 1769911:
                    case 15598007:
                    case 15663543:
                    case 16122308:
                    case 16187844:
                    case 16253380:
                    case 16318916:
                    case 16384452:
                    case 16449988:
                    case 12124615:
                    case 12190151: {
                        byte status = frame[offset + 2];
                        byte blowMode = frame[offset + 3];
                        byte fanSpeed = frame[offset + 4];
                        byte temp = frame[offset + 5];
                        // Only status bits 7 and 3 are read. Frame 52 fills the same param 43 from
                        // bit 6 instead.
                        CanbusFactory.sendParam(42, (status >> 7) & 1);
                        CanbusFactory.sendParam(43, (status >> 3) & 1);
                        int state2;
                        int state3;
                        // Only modes 1 to 3 are known. Any other value clears both params 46 and
                        // 47.
                        switch (blowMode & 255) {
                            case 1:
                                state2 = 1;
                                state3 = 0;
                                break;
                            case 2:
                                state2 = 1;
                                state3 = 1;
                                break;
                            case 3:
                                state2 = 0;
                                state3 = 1;
                                break;
                            default:
                                state2 = 0;
                                state3 = 0;
                                break;
                        }
                        CanbusFactory.sendParam(46, state2);
                        CanbusFactory.sendParam(47, state3);
                        CanbusFactory.sendParam(44, fanSpeed & 15);
                        int tempValue = temp & 255;
                        if (tempValue == 0) {
                            CanbusFactory.sendParam(40, -2);
                        } else if (tempValue == 255) {
                            CanbusFactory.sendParam(40, -3);
                        } else {
                            CanbusFactory.sendParam(40, tempValue);
                        }
                        // The low nibble of byte 6 goes to param 88, which frame 53 also writes
                        // from its byte 3.
                        CanbusFactory.sendParam(88, frame[offset + 6] & 15);
                        return;
                    }
                    default:
                        return;
                }
            case 38:
                // The two source groups convert the same four rear bytes with different
                // converters, encodeProfile or encodeTurbo. This frame never shows or hides the
                // radar view.
                switch (CanBusState.lastSource) {
                    case 2490807:
                    case 8651204:
                    case 2556343:
                    case 11796934:
                    case 11862470:
                    case 7143863:
                    case 7602615:
                    case 11272631:
                    case 7078327:
                        HandlerMain.radarRl(ControlHub.CommandPackets.encodeProfile(frame[offset + 2] & 255));
                        HandlerMain.radarRml(ControlHub.CommandPackets.encodeProfile(frame[offset + 3] & 255));
                        HandlerMain.radarRmr(ControlHub.CommandPackets.encodeProfile(frame[offset + 4] & 255));
                        HandlerMain.radarRr(ControlHub.CommandPackets.encodeProfile(frame[offset + 5] & 255));
                        return;
                    default:
                        HandlerMain.radarRl(ControlHub.CommandPackets.encodeTurbo(frame[offset + 2] & 255));
                        HandlerMain.radarRml(ControlHub.CommandPackets.encodeTurbo(frame[offset + 3] & 255));
                        HandlerMain.radarRmr(ControlHub.CommandPackets.encodeTurbo(frame[offset + 4] & 255));
                        HandlerMain.radarRr(ControlHub.CommandPackets.encodeTurbo(frame[offset + 5] & 255));
                        return;
                }
            case 39: {
                int rawData = frame[offset + 2] & 255;
                int rawData2 = frame[offset + 3] & 255;
                int rawData3 = frame[offset + 4] & 255;
                int rawData4 = frame[offset + 5] & 255;
                // All four bytes zero clears the active state. Otherwise the state turns active
                // only when some byte differs from the stored levels and sleepState is 0. The
                // countdown then restarts at 4.
                if (rawData == 0 && rawData2 == 0 && rawData3 == 0 && rawData4 == 0) {
                    HandlerMain.radar(0);
                } else if (ControlHub.CommandPackets.RadarFl != rawData || ControlHub.CommandPackets.RadarFml != rawData2 || ControlHub.CommandPackets.RadarFmr != rawData3 || ControlHub.CommandPackets.RadarFr != rawData4) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        ControlHub.CommandPackets.radarnum = 4;
                        ControlHub.CanbusKeys.post(ControlHub.CommandPackets.countdownTask);
                    }
                }
                // The stored levels are overwritten after the comparison, so these lines must stay
                // below it.
                ControlHub.CommandPackets.RadarFl = rawData;
                ControlHub.CommandPackets.RadarFml = rawData2;
                ControlHub.CommandPackets.RadarFmr = rawData3;
                ControlHub.CommandPackets.RadarFr = rawData4;
                // The front distances use the same source split and converters as frame 38.
                switch (CanBusState.lastSource) {
                    case 2490807:
                    case 8651204:
                    case 2556343:
                    case 11796934:
                    case 11862470:
                    case 7143863:
                    case 7602615:
                    case 11272631:
                    case 7078327:
                        HandlerMain.radarFl(ControlHub.CommandPackets.encodeProfile(frame[offset + 2] & 255));
                        HandlerMain.radarFml(ControlHub.CommandPackets.encodeProfile(frame[offset + 3] & 255));
                        HandlerMain.radarFmr(ControlHub.CommandPackets.encodeProfile(frame[offset + 4] & 255));
                        HandlerMain.radarFr(ControlHub.CommandPackets.encodeProfile(frame[offset + 5] & 255));
                        return;
                    default:
                        HandlerMain.radarFl(ControlHub.CommandPackets.encodeTurbo(frame[offset + 2] & 255));
                        HandlerMain.radarFml(ControlHub.CommandPackets.encodeTurbo(frame[offset + 3] & 255));
                        HandlerMain.radarFmr(ControlHub.CommandPackets.encodeTurbo(frame[offset + 4] & 255));
                        HandlerMain.radarFr(ControlHub.CommandPackets.encodeTurbo(frame[offset + 5] & 255));
                        return;
                }
            }
            case 40: {
                byte bits = frame[offset + 2];
                // reverseFlag swaps which of bits 7 and 6 go to params 2 and 1.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (bits >> 7) & 1);
                    CanbusFactory.sendParam(1, (bits >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (bits >> 6) & 1);
                    CanbusFactory.sendParam(1, (bits >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (bits >> 5) & 1);
                CanbusFactory.sendParam(3, (bits >> 4) & 1);
                // Param 0 takes bit 2 and param 5 takes bit 3. Bits 1 and 0 are not read.
                CanbusFactory.sendParam(0, (bits >> 2) & 1);
                CanbusFactory.sendParam(5, (bits >> 3) & 1);
                return;
            }
            case 41:
                // Four unsigned bytes go to params 118 to 121. Frame 54 fills the next run, 122 to
                // 125.
                CanbusFactory.sendParam(118, frame[offset + 2] & 255);
                CanbusFactory.sendParam(119, frame[offset + 3] & 255);
                CanbusFactory.sendParam(120, frame[offset + 4] & 255);
                CanbusFactory.sendParam(121, frame[offset + 5] & 255);
                return;
            case 48: {
                byte high = frame[offset + 2];
                byte low = frame[offset + 3];
                // The bytes combine high first: 0x12 and 0x34 give 4660. The mask drops the sign
                // extension of a negative high byte, so 0xFF, 0x00 gives 65280.
                CanbusFactory.sendParam(140, ((low & 255) | ((high << 8) & 65280)) & 65535);
                // Once subcommand 8 of frame 125 has set extraShown, this frame stops sending the
                // steering angle and only publishes param 140.
                if (!this.extraShown) {
                    // low is passed first and high second, the reverse of their order in the
                    // frame, together with true and 5500.
                    CanbusFactory.sendSteerAngleSigned16(low, high, true, 5500);
                }
                return;
            }
            case 49:
                // Some params receive a one-element array and others a plain int, and each group
                // keeps its own bit layout. Bytes 2 to 4 decode the same way for every source.
                CanbusFactory.sendParam(101, new int[]{(frame[offset + 2] >> 4) & 15});
                CanbusFactory.sendParam(102, frame[offset + 2] & 15);
                CanbusFactory.sendParam(103, new int[]{(frame[offset + 3] >> 4) & 15});
                CanbusFactory.sendParam(104, (frame[offset + 3] >> 3) & 1);
                CanbusFactory.sendParam(131, (frame[offset + 3] >> 2) & 1);
                CanbusFactory.sendParam(105, (frame[offset + 3] >> 1) & 1);
                CanbusFactory.sendParam(106, (frame[offset + 3] >> 0) & 1);
                CanbusFactory.sendParam(107, new int[]{(frame[offset + 4] >> 7) & 1});
                CanbusFactory.sendParam(108, (frame[offset + 4] >> 6) & 1);
                CanbusFactory.sendParam(109, (frame[offset + 4] >> 4) & 3);
                CanbusFactory.sendParam(110, (frame[offset + 4] >> 3) & 1);
                CanbusFactory.sendParam(111, (frame[offset + 4] >> 2) & 1);
                CanbusFactory.sendParam(112, (frame[offset + 4] >> 1) & 1);
                CanbusFactory.sendParam(113, (frame[offset + 4] >> 0) & 1);
                // The two layouts differ from byte 5 on. The twelve listed sources read bytes 5 to
                // 7, and all others read bytes 5 to 11 and fill params up to 181.
                switch (CanBusState.lastSource) {
                    case 1376695:
                    case 1769911:
                    case 15598007:
                    case 15663543:
                    case 16122308:
                    case 16187844:
                    case 16253380:
                    case 16318916:
                    case 16384452:
                    case 16449988:
                    case 12124615:
                    case 12190151:
                        CanbusFactory.sendParam(129, new int[]{(frame[offset + 5] >> 1) & 1});
                        CanbusFactory.sendParam(130, (frame[offset + 5] >> 0) & 1);
                        CanbusFactory.sendParam(150, (frame[offset + 5] >> 2) & 3);
                        CanbusFactory.sendParam(153, (frame[offset + 5] >> 4) & 15);
                        CanbusFactory.sendParam(154, new int[]{(frame[offset + 6] >> 7) & 1});
                        CanbusFactory.sendParam(155, (frame[offset + 6] >> 6) & 1);
                        CanbusFactory.sendParam(156, (frame[offset + 6] >> 4) & 3);
                        CanbusFactory.sendParam(157, (frame[offset + 6] >> 2) & 1);
                        CanbusFactory.sendParam(158, (frame[offset + 6] >> 1) & 1);
                        CanbusFactory.sendParam(159, (frame[offset + 6] >> 0) & 1);
                        CanbusFactory.sendParam(160, new int[]{(frame[offset + 7] >> 7) & 1});
                        CanbusFactory.sendParam(161, (frame[offset + 7] >> 6) & 1);
                        CanbusFactory.sendParam(162, (frame[offset + 7] >> 5) & 1);
                        CanbusFactory.sendParam(163, (frame[offset + 7] >> 4) & 1);
                        CanbusFactory.sendParam(164, (frame[offset + 7] >> 0) & 7);
                        return;
                    default:
                        CanbusFactory.sendParam(129, new int[]{(frame[offset + 5] >> 7) & 1});
                        CanbusFactory.sendParam(130, (frame[offset + 5] >> 6) & 1);
                        CanbusFactory.sendParam(151, (frame[offset + 5] >> 5) & 1);
                        CanbusFactory.sendParam(150, (frame[offset + 5] >> 3) & 1);
                        CanbusFactory.sendParam(181, (frame[offset + 5] >> 4) & 1);
                        CanbusFactory.sendParam(152, (frame[offset + 5] >> 2) & 1);
                        CanbusFactory.sendParam(154, new int[]{(frame[offset + 6] >> 7) & 1});
                        CanbusFactory.sendParam(155, (frame[offset + 6] >> 6) & 1);
                        CanbusFactory.sendParam(156, (frame[offset + 6] >> 4) & 3);
                        CanbusFactory.sendParam(165, (frame[offset + 6] >> 3) & 1);
                        CanbusFactory.sendParam(157, (frame[offset + 6] >> 2) & 1);
                        CanbusFactory.sendParam(158, (frame[offset + 6] >> 1) & 1);
                        CanbusFactory.sendParam(159, (frame[offset + 6] >> 0) & 1);
                        CanbusFactory.sendParam(160, new int[]{(frame[offset + 7] >> 7) & 1});
                        CanbusFactory.sendParam(161, (frame[offset + 7] >> 6) & 1);
                        CanbusFactory.sendParam(162, (frame[offset + 7] >> 5) & 1);
                        CanbusFactory.sendParam(163, (frame[offset + 7] >> 4) & 1);
                        CanbusFactory.sendParam(164, (frame[offset + 7] >> 0) & 7);
                        CanbusFactory.sendParam(166, new int[]{(frame[offset + 8] >> 7) & 1});
                        CanbusFactory.sendParam(167, (frame[offset + 8] >> 6) & 1);
                        CanbusFactory.sendParam(168, (frame[offset + 8] >> 5) & 1);
                        CanbusFactory.sendParam(169, (frame[offset + 8] >> 0) & 31);
                        CanbusFactory.sendParam(170, new int[]{(frame[offset + 9] >> 7) & 1});
                        CanbusFactory.sendParam(171, (frame[offset + 9] >> 6) & 1);
                        CanbusFactory.sendParam(172, (frame[offset + 9] >> 5) & 1);
                        CanbusFactory.sendParam(173, (frame[offset + 9] >> 4) & 1);
                        CanbusFactory.sendParam(174, (frame[offset + 9] >> 2) & 3);
                        CanbusFactory.sendParam(175, (frame[offset + 9] >> 0) & 3);
                        CanbusFactory.sendParam(176, new int[]{(frame[offset + 10] >> 7) & 1});
                        CanbusFactory.sendParam(177, (frame[offset + 10] >> 6) & 1);
                        CanbusFactory.sendParam(178, (frame[offset + 10] >> 2) & 3);
                        CanbusFactory.sendParam(179, (frame[offset + 10] >> 0) & 3);
                        CanbusFactory.sendParam(180, (frame[offset + 11] >> 0) & 15);
                        return;
                }
            case 50:
                CanbusFactory.sendParam(114, frame[offset + 2] & 255);
                return;
            case 51: {
                // level is a signed byte, so raw values 128..255 compare as negative. Each step up
                // sends a press of key 7 and each step down a press of key 8, followed by one
                // release. Going from 3 to 5 sends two presses of 7.
                byte level = frame[offset + 2];
                int previous = this.lastLevel;
                if (level != previous) {
                    if (level > previous) {
                        // Levels compare signed, so going from 2 to raw 0xFF, which is -1, sends
                        // three presses of key 8 rather than 253 presses of key 7.
                        for (int i = 0; i < level - this.lastLevel; i++) {
                            ControlHub.CanbusKeys.sendKey(7, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(7, 1);
                    } else if (level < previous) {
                        for (int i = 0; i < this.lastLevel - level; i++) {
                            ControlHub.CanbusKeys.sendKey(8, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(8, 1);
                    }
                    // Stored so the next frame counts only the difference. resetTask puts it back
                    // to 0.
                    this.lastLevel = level;
                }
                return;
            }
            case 52:
                // Only the five listed sources decode this frame. Its layout matches frame 36
                // except that param 43 uses bit 6.
                switch (CanBusState.lastSource) {
                    case 2490807:
                    case 8651204:
                    case 2556343:
                    case 11796934:
                    case 11862470: {
                        byte status = frame[offset + 2];
                        byte blowMode = frame[offset + 3];
                        byte fanSpeed = frame[offset + 4];
                        byte temp = frame[offset + 5];
                        CanbusFactory.sendParam(42, (status >> 7) & 1);
                        CanbusFactory.sendParam(43, (status >> 6) & 1);
                        int state2;
                        int state3;
                        switch (blowMode & 255) {
                            case 1:
                                state2 = 1;
                                state3 = 0;
                                break;
                            case 2:
                                state2 = 1;
                                state3 = 1;
                                break;
                            case 3:
                                state2 = 0;
                                state3 = 1;
                                break;
                            default:
                                state2 = 0;
                                state3 = 0;
                                break;
                        }
                        CanbusFactory.sendParam(46, state2);
                        CanbusFactory.sendParam(47, state3);
                        CanbusFactory.sendParam(44, fanSpeed & 15);
                        int tempValue = temp & 255;
                        if (tempValue == 0) {
                            CanbusFactory.sendParam(40, -2);
                            return;
                        } else if (tempValue == 255) {
                            CanbusFactory.sendParam(40, -3);
                            return;
                        } else {
                            CanbusFactory.sendParam(40, tempValue);
                            return;
                        }
                    }
                    default:
                        return;
                }
            case 53: {
                int source = CanBusState.lastSource;
                // Only these sources handle this frame. The key 62 pulse is limited further to
                // five of them, and only when the property is unset and the screen is not in
                // portrait.
                if (source != 2490807 && source != 8651204 && source != 2556343 && source != 11796934
                        && source != 11862470 && source != 7078327 && source != 7143863 && source != 7602615
                        && source != 11272631) {
                    return;
                }
                if ((source == 2490807 || source == 8651204 || source == 2556343 || source == 7078327
                        || source == 7143863) && !SystemProperties.getBoolean("persist.fyt.showduduair", false)
                        && App.getInstance().getResources().getConfiguration().orientation != 1) {
                    ControlHub.CanbusKeys.sendKey(62, 0);
                    ControlHub.CanbusKeys.sendKey(62, 1);
                }
                // Bytes 2, 4, 5 and 6 are split into nibbles for params 29 to 32 and 93 to 96, the
                // same params frame 35 fills from bytes 8 to 11 for other sources. The low nibble
                // of byte 3 goes to param 88.
                int meltData2 = frame[offset + 2] & 255;
                CanbusFactory.sendParam(29, (meltData2 >> 4) & 15);
                CanbusFactory.sendParam(30, (meltData2 >> 0) & 15);
                CanbusFactory.sendParam(88, frame[offset + 3] & 15);
                int meltData3 = frame[offset + 4] & 255;
                CanbusFactory.sendParam(31, (meltData3 >> 4) & 15);
                CanbusFactory.sendParam(32, (meltData3 >> 0) & 15);
                int meltData4 = frame[offset + 5] & 255;
                CanbusFactory.sendParam(93, (meltData4 >> 4) & 15);
                CanbusFactory.sendParam(94, (meltData4 >> 0) & 15);
                int meltData5 = frame[offset + 6] & 255;
                CanbusFactory.sendParam(95, (meltData5 >> 4) & 15);
                CanbusFactory.sendParam(96, (meltData5 >> 0) & 15);
                return;
            }
            case 54:
                // Four unsigned bytes go to params 122 to 125, continuing the run that frame 41
                // starts at 118.
                CanbusFactory.sendParam(122, frame[offset + 2] & 255);
                CanbusFactory.sendParam(123, frame[offset + 3] & 255);
                CanbusFactory.sendParam(124, frame[offset + 4] & 255);
                CanbusFactory.sendParam(125, frame[offset + 5] & 255);
                return;
            case 55:
                switch (CanBusState.lastSource) {
                    // These sources take params 142..149 from the local setters, which persist and
                    // publish them, so incoming values are ignored.
                    case 12124615:
                    case 12190151:
                        return;
                    default:
                        CanbusFactory.sendParam(142, frame[offset + 2] & 255);
                        CanbusFactory.sendParam(143, frame[offset + 3] & 255);
                        CanbusFactory.sendParam(144, frame[offset + 4] & 255);
                        CanbusFactory.sendParam(145, frame[offset + 5] & 255);
                        CanbusFactory.sendParam(146, frame[offset + 6] & 255);
                        CanbusFactory.sendParam(147, frame[offset + 7] & 255);
                        // Param 149 takes only the low two bits of byte 8, while 148 takes all of
                        // byte 9, the same swapped pair used by setAcPower and setCirculation.
                        CanbusFactory.sendParam(149, frame[offset + 8] & 3);
                        CanbusFactory.sendParam(148, frame[offset + 9] & 255);
                        return;
                }
            case 64:
                // The twelve listed sources ignore this frame completely.
                switch (CanBusState.lastSource) {
                    case 1376695:
                    case 1769911:
                    case 15598007:
                    case 15663543:
                    case 16122308:
                    case 16187844:
                    case 16253380:
                    case 16318916:
                    case 16384452:
                    case 16449988:
                    case 12124615:
                    case 12190151:
                        return;
                    default:
                        int meltData = frame[offset + 2] & 255;
                        // Ignored while sleepState is not 0. A non-zero byte enables the right
                        // camera unless the canbus package is already on top. Zero refreshes it
                        // only while that package is on top.
                        if (DataMain.sHostBackcar == 0) {
                            if (meltData != 0) {
                                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    CanbusFactory.enableRightCamera();
                                    return;
                                }
                                return;
                            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.refreshRightCamera();
                                return;
                            } else {
                                return;
                            }
                        }
                        return;
                }
            case 65: {
                // Every source receives param 1013 with the raw byte as a one-element array,
                // before any back car handling.
                CanbusFactory.sendParam(1013, new int[]{frame[offset + 2] & 255});
                int backCar = frame[offset + 2] & 255;
                // Source 11272631 always follows the byte. Other sources follow it only while the
                // back car state is not locked.
                if (CanBusState.lastSource == 11272631) {
                    if (backCar != 0) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                } else if (DataMain.sHostBackcar == 0) {
                    if (backCar != 0) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                return;
            }
            case 125: {
                int subCommand = frame[offset + 2] & 255;
                // Subcommands other than 1, 3 and 8 are ignored.
                if (subCommand == 1) {
                    // Bits 3 and 4 of the byte after the subcommand go to the turn light update.
                    // The property chooses which of the two updaters runs.
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        CommandPackets.updateLightTimers((frame[offset + 3] >> 3) & 1, (frame[offset + 3] >> 4) & 1, 0);
                    } else {
                        CommandPackets.applyLightStates((frame[offset + 3] >> 3) & 1, (frame[offset + 3] >> 4) & 1, 0);
                    }
                } else if (subCommand == 3) {
                    int high = (frame[offset + 4] << 8) & 65280;
                    // A 16-bit value, low byte first, divided by 100 with truncation: 0x1388
                    // (5000) gives 50 and 12345 gives 123.
                    int value = ((frame[offset + 3] & 255) | high) / 100;
                    CanbusFactory.sendParam(1031, value);
                    // The truncated value goes both to param 1031 and to widget slot 1049, tagged
                    // 1.
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                } else if (subCommand == 8) {
                    // Bytes 3 and 4 are passed low first, with 540 as the last argument where
                    // frame 48 passes 5500.
                    CanbusFactory.sendSteerAngleSigned16(frame[offset + 3], frame[offset + 4], true, 540);
                    this.extraShown = true;
                }
                return;
            }
            case 127:
                // The bytes after the two-byte header, up to length, become the version text,
                // decoded with the platform default charset. length must be at least 2.
                CanbusFactory.updateVersionText(new String(frame, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int code, int[] args, float[] array, String[] str) {
        // No query is answered here; every caller receives null whatever the arguments.
        return null;
    }

    @Override
    public void onRelease() {
        this.mSph.removeTick();
        CanbusFactory.removeFromQueueJ(this.clockTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.angleTask);
        EventUtil.NE_GPS_ALTITUDE.removeNotify(this.statusTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        // onInit never registers pollTask, but resetTask may have posted it, so it is removed here
        // as well.
        ControlHub.CanbusKeys.removeCallback(this.pollTask);
        CanbusFactory.removeFromQueueJ(this.updateTask);
        EventBt.NE_PHONE_NUMBER.removeNotify(this.textSyncTask);
        EventBt.NE_PHONE_STATE.removeNotify(this.textSyncTask);
        EventSound.NE_VOL_SRC.removeNotify(this.sendModeTask);
    }

    /**
     * Sends 1 and then 0 for the command, with a 200 ms sleep between them that blocks the calling
     * thread.
     */
    public final void pulseCommand(int cmd) {
        // This uses the same -124 header as cmd code 0 and as the pulses for commands 55 and 56 in
        // frame 34. Calls from onSwitchCommand hold the caller's thread for the sleep.
        ToolkitDev.writeMcu(227, -124, 2, cmd, 1);
        ToolkitApp.threadSleep(200L);
        ToolkitDev.writeMcu(227, -124, 2, cmd, 0);
    }
}
