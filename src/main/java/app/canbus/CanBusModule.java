/*
 * Turns frames read from a vehicle bus into parameter updates, door, climate, radar, temperature
 * and key events, and writes status frames back through ToolkitDev.writeMcu. Incoming frames enter
 * parseFrame, which switches on the first byte and hands decoded values to CanbusFactory,
 * HandlerMain or BusSender. Key handling keeps its state across frames in the instance fields
 * lastState, lastIndex, pendingFlag, frameCode and reverseFlag. onInit subscribes refreshTask to
 * media, radio and phone events, posts clockTask, queues modeTask and picks settings by
 * CanBusState.lastSource, and onRelease removes those registrations again. Outgoing frames start
 * with 227, the same byte that the negative value -29 gives when truncated.
 */
package app.canbus;

import module.canbus.DataCanbus;

import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.CommandPackets;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import dev.ToolkitDev;
import module.bt.DataBt;
import module.bt.EventBt;
import module.radio.DataRadio;
import module.radio.EventRadio;
import util.ModuleCallbackList;
import util.ToolkitMath;
import module.sound.EventSound;
import module.sound.DataSound;
import module.canbus.analysis.Type1Xp1Data;
import app.ObjApp;

/**
 * Decodes incoming CAN frames into params, air, radar and key events, and sends radio, media,
 * phone, clock and volume frames out through ToolkitDev.
 */
public class  CanBusModule  extends  BaseModule  {

    /**
     * Has 37 entries, so optionTask can index it with a source volume clamped to 0..36. For
     * example, volume 3 gives CODES[3] = 5, and volume 40 is clamped to 36 and gives 45.
     */
    public static final  int[] CODES = new int[]{0, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
            25, 26, 27, 28, 29, 30, 31, 32, 34, 36, 38, 40, 42, 45};

    /**
     * Last state byte seen with key code 129. Comparing against it means repeated frames that
     * carry the same state do nothing.
     */
    public int lastState = 0;

    /**
     * Row of codeTable for the most recent non-zero key code that was found in the table. An
     * unknown code leaves it unchanged.
     */
    public int lastIndex;
    /**
     * Set to 1 once a mapped key has been sent for state 1, and cleared by state 0, so a held key
     * sends only one press.
     */
    public int pendingFlag = 0;
    /**
     * Unsigned key code from the most recent type 32 frame.
     */
    public int frameCode = 0;
    /**
     * Set by state 2 of code 129 so that the following state 0 sends no key. This is a separate
     * field from CanBusState.reverseFlag, which the door decoding reads.
     */
    public boolean reverseFlag = false;


    // Key code reported by the car -> key sent to the system
    public int[][] codeTable = new int[][]{{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 3}, {6, 4}, {7, 2}, {8, 12}, {9, 18}, {10, 26}, {18, 13},
            {21, 6}, {22, 29}, {129, 25}, {130, 7}, {131, 8}, {132, 29}, {133, 33}, {134, 32}, {135, 21}, {136, 54}, {137, 1},
            {138, 5}, {139, 5}, {140, 55}, {141, 58}, {142, 38}, {143, 15}, {144, 18}, {145, 16}};

    /**
     * Returns the shared array itself rather than a copy, so a caller that writes into it changes
     * what optionTask sends.
     */
    public  static  int[] getCodes() {
        return CODES;
    }

    /**
     * Two source ids get a volume target of 14 and every other id gets 18. clockTask checks the
     * same two ids.
     */
    @Override
    public void initVolume() {
        if(CanBusState.lastSource == 9634231  || CanBusState.lastSource  == 10355127) {
            DataSound.sVolDst = 14;
        }   else {
            DataSound.sVolDst = 18;
        }
    }

    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        // clockTask runs at init whatever the source, so the minute and hour frame is sent at
        // least once.
        BusSender.post(clockTask);
        EventMain.NE_APP_ID.addNotify(refreshTask, 1);
        EventMain.NE_ID3_TITLE.addNotify(refreshTask, 1);
        EventMain.NE_ID3_ARTIST.addNotify(refreshTask, 1);
        EventMain.NE_ID3_ALBUM.addNotify(refreshTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(refreshTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(refreshTask, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(refreshTask, 1);
        EventBt.NE_BTAV_TITLE.addNotify(refreshTask, 1);
        // modeTask writes a mode frame only for the source ids it lists and does nothing for the
        // rest.
        CanbusFactory.addToQueueJ(modeTask);
        // Defaults are applied first, then the switch below overrides them per
        // CanBusState.lastSource. An id that is not listed keeps these values.
        ModuleConfig settings = this.settings;
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.airPanel = 1;
        settings.doorPanel = 1;
        settings.radarPanel = 1;
        settings.landscapeUi = 0;
        settings.volumeSync = 0;
        settings.reserved = 0;

        switch (CanBusState.lastSource)
        {
            case 5833159:
            case 5898695:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.landscapeUi = 1;
                // Orientation 1 is the portrait value of Configuration.orientation, so in portrait
                // landscapeUi goes back to 0.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.landscapeUi = 0;
                }
                break;
            case 5964231:
            case 6029767:
            case 7143879:
            case 7209415:
            case 10224055:
            case 10289591:
            case 15991238:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                break;
            case 8520135:
            case 8585671:
            case 8651207:
            case 10420678:
            case 10486214:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.landscapeUi = 1;
                break;
            case 9372087:
            case 9568695:
                if (App.getInstance().getResources().getConfiguration().orientation == 1)
                {
                    this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                }
                break;
            case 9437623:
                this.settings.radarPanel = 0;
                break;
            case 9634231:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.volumeSync = 1;
                this.settings.radarPanel = 0;
                // Only the sources that turn on volumeSync subscribe optionTask to source volume
                // changes. onRelease removes it in every case, whether or not it was added.
                EventSound.NE_VOL_SRC.addNotify(this.optionTask, 1);
                break;
            case 10355127:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.volumeSync = 1;
                EventSound.NE_VOL_SRC.addNotify(this.optionTask, 1);
                break;
            case 16056774:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.landscapeUi = 1;
                this.settings.volumeSync = 1;
                EventSound.NE_VOL_SRC.addNotify(this.optionTask, 1);
                break;
            default:
                break;
        }



    }

    /**
     * Each case first checks that ints is non-null and long enough, and a null or short array
     * sends nothing. Frames are the header 227, a command value, the number of values that follow,
     * and then those values.
     */
    @Override
    public void cmd(int type, int[] ints, float[] floats, String[] strings) {
        switch (type){

            case 0:
                if (ints != null && ints.length> 1)
                {
                    ToolkitDev.writeMcu(227, -125, 2, ints[0], ints[1]);
                }

                break;
            case 1:
                if (ints != null && ints.length > 0)
                {
                    // The array only has to be non-empty here. Its contents are not sent, and the
                    // payload is the constant 1.
                    ToolkitDev.writeMcu(227, -127, 1, 1);
                }
                break;
            case 2:
                if (ints != null && ints.length > 1)
                {
                    ToolkitDev.writeMcu(227, -124, 2, ints[0], ints[1]);
                }
                break;
            case 3:
                if (ints != null && ints.length > 1)
                {
                    ToolkitDev.writeMcu(227, -112, 2, ints[0], ints[1]);
                }
                break;
            case 4:
                if (ints != null && ints.length > 1)
                {
                    // An input of 254 is sent as 255, and every other first value passes through
                    // unchanged.
                    if (ints[0] == 254)
                    {
                        ToolkitDev.writeMcu(227, -88, 2, 255, ints[1]);
                    }
                    else
                    {
                        ToolkitDev.writeMcu(227, -88, 2, ints[0], ints[1]);

                    }

                }


                break;
            case 1003:
                if (ints != null && ints.length > 0)
                {
                    ToolkitDev.writeMcu(227, -57, 1, 1);
                }

                break;
            case 1029: {
                if (hasLength(ints, 3))
                {
                    // Scales a screen point to the span 0..1023 wide and 0..1000 high with integer
                    // division. For example, x 512 on a 1024-wide screen gives 523776/1024 = 511,
                    // and y 300 on a 600-high screen gives 500.
                    int x=ints[1]* 1023 / ObjApp.getWidth();
                    int y=ints[2]* 1000 / ObjApp.getHeight();

                    // The first value picks the flag byte, with 0 sending 1 and 1 sending 0. Any
                    // other value sends nothing. Each coordinate goes out as a high byte then a
                    // low byte, so 511 becomes 1, 255.
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(new int[]
                                    {227, 152, 6, 1, x >>8, (x & 0xFF), y >> 8, (y & 0xFF), 0});

                    } else if (ints[0] == 1)  {
                        ToolkitDev.writeMcu(new int[]
                                { 227, 152, 6, 0, x >> 8, (x & 0xFF), y >> 8, (y & 0xFF), 0});

                    }
                    break;
                }

            }
            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) {
        // Always returns null, so callers of get receive no data from this module.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int code, int extra) {
        // Codes outside 0..149 are ignored rather than used to index DataCanbus.DATA.
        if (code >= 0 && code < 150) {
            // Pushes the current stored value to the callback straight away, so a new listener
            // does not wait for the next change.
            ModuleCallbackList.update(callback, code, DataCanbus.DATA[code]);
        }
    }

    /**
     * data[start] picks the frame type, and the payload read by every case begins at start + 2.
     * The code does not check the frame against length before it reads fixed offsets.
     */
    @Override
    public void parseFrame(byte[] data, int start, int length) {
        switch (data[start]) {

            case 23:
                // Type 23 copies 13 raw unsigned bytes into params 133..145 in order, then sends
                // only bit 0 of the next byte as param 146.
                CanbusFactory.sendParam(133, data[start + 2] & 255);
                CanbusFactory.sendParam(134, data[start + 3] & 255);
                CanbusFactory.sendParam(135, data[start + 4] & 255);
                CanbusFactory.sendParam(136, data[start + 5] & 255);
                CanbusFactory.sendParam(137, data[start + 6] & 255);
                CanbusFactory.sendParam(138, data[start + 7] & 255);
                CanbusFactory.sendParam(139, data[start + 8] & 255);
                CanbusFactory.sendParam(140, data[start + 9] & 255);
                CanbusFactory.sendParam(141, data[start + 10] & 255);
                CanbusFactory.sendParam(142, data[start + 11] & 255);
                CanbusFactory.sendParam(143, data[start + 12] & 255);
                CanbusFactory.sendParam(144, data[start + 13] & 255);
                CanbusFactory.sendParam(145, data[start + 14] & 255);
                CanbusFactory.sendParam(146, ((data[start + 15] & 255) >> 0) & 1);
                return;
            case 80:
                // Byte start+2 selects the param as 104 plus that index, for indexes 0..28, and
                // byte start+3 is the value. For example, index 5 goes to param 109. Indexes above
                // 28 are dropped.
                switch (data[start + 2] & 255) {
                    case 0:
                        CanbusFactory.sendParam(104, data[start + 3] & 255);
                        return;
                    case 1:
                        CanbusFactory.sendParam(105, data[start + 3] & 255);
                        return;
                    case 2:
                        CanbusFactory.sendParam(106, data[start + 3] & 255);
                        return;
                    case 3:
                        CanbusFactory.sendParam(107, data[start + 3] & 255);
                        return;
                    case 4:
                        CanbusFactory.sendParam(108, data[start + 3] & 255);
                        return;
                    case 5:
                        CanbusFactory.sendParam(109, data[start + 3] & 255);
                        return;
                    case 6:
                        CanbusFactory.sendParam(110, data[start + 3] & 255);
                        return;
                    case 7:
                        CanbusFactory.sendParam(111, data[start + 3] & 255);
                        return;
                    case 8:
                        CanbusFactory.sendParam(112, data[start + 3] & 255);
                        return;
                    case 9:
                        CanbusFactory.sendParam(113, data[start + 3] & 255);
                        return;
                    case 10:
                        CanbusFactory.sendParam(114, data[start + 3] & 255);
                        return;
                    case 11:
                        CanbusFactory.sendParam(115, data[start + 3] & 255);
                        return;
                    case 12:
                        CanbusFactory.sendParam(116, data[start + 3] & 255);
                        return;
                    case 13:
                        CanbusFactory.sendParam(117, data[start + 3] & 255);
                        return;
                    case 14:
                        CanbusFactory.sendParam(118, data[start + 3] & 255);
                        return;
                    case 15:
                        CanbusFactory.sendParam(119, data[start + 3] & 255);
                        return;
                    case 16:
                        CanbusFactory.sendParam(120, data[start + 3] & 255);
                        return;
                    case 17:
                        CanbusFactory.sendParam(121, data[start + 3] & 255);
                        return;
                    case 18:
                        CanbusFactory.sendParam(122, data[start + 3] & 255);
                        return;
                    case 19:
                        CanbusFactory.sendParam(123, data[start + 3] & 255);
                        return;
                    case 20:
                        CanbusFactory.sendParam(124, data[start + 3] & 255);
                        return;
                    case 21:
                        CanbusFactory.sendParam(125, data[start + 3] & 255);
                        return;
                    case 22:
                        CanbusFactory.sendParam(126, data[start + 3] & 255);
                        return;
                    case 23:
                        CanbusFactory.sendParam(127, data[start + 3] & 255);
                        return;
                    case 24:
                        CanbusFactory.sendParam(128, data[start + 3] & 255);
                        return;
                    case 25:
                        CanbusFactory.sendParam(129, data[start + 3] & 255);
                        return;
                    case 26:
                        CanbusFactory.sendParam(130, data[start + 3] & 255);
                        return;
                    case 27:
                        CanbusFactory.sendParam(131, data[start + 3] & 255);
                        return;
                    case 28:
                        CanbusFactory.sendParam(132, data[start + 3] & 255);
                        return;
                    default:
                        return;
                }
            case 38:
                byte flags = data[start + 2];
                byte high = data[start + 3];
                byte low = data[start + 4];
                // Reads a 16-bit big-endian value, rounds it down to a multiple of 10 and adds
                // 600. Bit 0 of the flags byte adds 268435456. For example, bytes 0x01 0x2C give
                // 300, then 900, or 268436356 when the flag is set.
                int raw = ((high << 8) & 65280) | (low & 255);
                int flagBit = flags & 1;
                HandlerMain.tempOut((flagBit == 1 ? 268435456 : 0) | ((raw / 10) * 10) + 600);
                return;
            case 65:
                // Builds a 32-bit big-endian value from bytes 2..5. The mask ~0xFFFFFF keeps only
                // the top byte of the first shift. Param 148 is a 16-bit value from bytes 6..7,
                // and param 149 gets bytes 8..9 wrapped in a one-element array.
                CanbusFactory.sendParam(147, ((data[start + 2] << 24) & ~0xFFFFFF) | ((data[start + 3] << 16) & 16711680) | ((data[start + 4] << 8) & 65280) | (data[start + 5] & 255));
                CanbusFactory.sendParam(148, ((data[start + 6] << 8) & 65280) | (data[start + 7] & 255));
                int[] tripValue = new int[1];
                tripValue[0] = ((data[start + 8] << 8) & 65280) | (data[start + 9] & 255);
                CanbusFactory.sendParam(149, tripValue);
                return;
            case 64:
                // Type 64 sends byte 2 as param 99, then three 16-bit big-endian values as params
                // 100..102. The fourth value goes to param 103 as a one-element array.
                CanbusFactory.sendParam(99, data[start + 2] & 255);
                CanbusFactory.sendParam(100, ((data[start + 3] << 8) & 65280) |  (data[start + 4] & 255) );
                CanbusFactory.sendParam(101, ((data[start + 5] << 8) & 65280) |  (data[start + 6] & 255) );
                CanbusFactory.sendParam(102, ((data[start + 7] << 8) & 65280) |  (data[start + 8] & 255) );
                int[] extraValue = new int[1];
                extraValue[0] = Integer.valueOf(((data[start + 9] << 8) & 65280) | (data[start + 10] & 255)).intValue();
                CanbusFactory.sendParam(103, extraValue);
                return;
            case 127:
                // The bytes after the two header bytes are decoded with the platform default
                // charset. length - 2 assumes length counts from start and includes those two
                // bytes.
                CanbusFactory.setDisplayName(new String(data, start + 2, length - 2));
                return;
            case 125:
                // Byte start+2 is a sub-type. The code handles 1 for lights, 3 for a value scaled
                // by 1/100, 5 for doors, 8 for the steering angle and 10 for a raw 16-bit value,
                // and ignores any other sub-type.
                int subType = data[start + 2] & 255;
                if (subType != 1) {
                    if (subType == 3) {
                        int highIndex = start + 4;
                        int lowIndex = start + 3;
                        // Unlike the other frame types, sub-types 3 and 10 read the low byte
                        // first. For example, 0x10 then 0x27 gives 10000, which scales to 100.
                        // That value goes to param 1031 and to callback code 1049 as the pair {1,
                        // 100}.
                        int rawValue = (data[lowIndex] & 255) | ((data[highIndex] << 8) & 65280);
                        int scaled = rawValue / 100;
                        CanbusFactory.sendParam(1031, scaled);
                        int[] notifyValues = new int[2];
                        notifyValues[0] = 1;
                        notifyValues[1] = scaled;

                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, notifyValues, null, null);
                    } else if (subType != 5) {
                        if (subType != 8) {
                            if (subType == 10) {
                                int lowPos = start + 3;
                                int highPos = start + 4;
                                CanbusFactory.sendParam(1032, new int[]{(data[lowPos] & 255) | ((data[highPos]<<8) & 65280)});
                            }
                        } else {
                            CanbusFactory.sendSteerAngleSigned16(data[start + 3], data[start + 4], true, 540);
                        }
                    } else {
                        int doors = data[start + 3] & 255;
                        // Bits 7 and 6 go to params 2 and 1, and CanBusState.reverseFlag being
                        // non-zero swaps which bit feeds which param. Bits 5, 4, 3 and 2 go to
                        // params 4, 3, 5 and 0 whatever the flag holds.
                        if (CanBusState.reverseFlag == 0) {
                            CanbusFactory.sendParam(2, (doors >> 7) & 1);
                            CanbusFactory.sendParam(1, (doors >> 6) & 1);
                        } else {
                            CanbusFactory.sendParam(2, (doors >> 6) & 1);
                            CanbusFactory.sendParam(1, (doors >> 7) & 1);
                        }
                        CanbusFactory.sendParam(4, (doors >> 5) & 1);
                        CanbusFactory.sendParam(3, (doors >> 4) & 1);
                        CanbusFactory.sendParam(5, (doors >> 3) & 1);
                        CanbusFactory.sendParam(0, (doors >> 2) & 1);
                    }
                } else {

                   // Bits 3 and 4 of byte start+3 go to one of two light handlers. The integer
                   // system property read here picks which one, and when it is unset the default 0
                   // selects updateLightTimers.
                   if(SystemProperties.getInt("persist.fyt.leftrightlighttype",0)==0){

                       int lightIndex = start + 3;
                       CommandPackets.updateLightTimers((data[lightIndex] >> 3) & 1, (data[lightIndex] >> 4) & 1, 0);

                   }else {
                         int lightIndex = start + 3;
                         CommandPackets.applyLightStates((data[lightIndex] >> 3) & 1, (data[lightIndex] >> 4) & 1, 0);
                    }

                }
                return;
            case 32: {
                byte keyCode = data[start + 2];
                byte keyState = data[start + 3];
                frameCode = keyCode & 255;
                int index = 0;
                // Linear search of codeTable. If the code is not present, index ends equal to
                // codeTable.length.
                while (index < codeTable.length && frameCode != codeTable[index][0]) {
                    index++;
                }
                // lastIndex moves only for a code found in the table. A frame with an unknown code
                // therefore leaves the previous row in place.
                if (index < codeTable.length && frameCode != 0) {
                    lastIndex = index;
                }
                switch (frameCode) {
                    case 129:
                        // Code 129 acts only when its state byte changes. State 2 sends key 25 at
                        // once and sets reverseFlag, so the following state 0 sends nothing. A 0
                        // with no 2 before it sends key 25 or 12, depending on
                        // DataMain.sBlackScreen. State 1 clears the flag.
                        if (lastState != keyState) {
                            lastState = keyState;
                            if (keyState == 1) {
                                reverseFlag = false;
                            } else if (keyState == 2) {
                                reverseFlag = true;
                                BusSender.sendKey(25, 0);
                                BusSender.sendKey(25, 1);
                            } else if (keyState == 0) {
                                if (!reverseFlag) {
                                    if (DataMain.sBlackScreen == 1) {
                                        BusSender.sendKey(25, 0);
                                        BusSender.sendKey(25, 1);
                                    } else {
                                        BusSender.sendKey(12, 0);
                                        BusSender.sendKey(12, 1);
                                    }
                                } else {
                                    reverseFlag = false;
                                }
                            }
                        }
                        break;
                    case 130:
                        // Codes 130, 131, 133 and 134 send the key with action 0 as many times as
                        // the state byte says, then once with action 1. For example, state 3 gives
                        // three 0s and one 1, and state 0 gives only the 1.
                        for (int count = 0; count < (keyState & 255); count++) {
                            BusSender.sendKey(7, 0);
                        }
                        BusSender.sendKey(7, 1);
                        break;
                    case 131:
                        for (int count = 0; count < (keyState & 255); count++) {
                            BusSender.sendKey(8, 0);
                        }
                        BusSender.sendKey(8, 1);
                        break;
                    case 133:
                        for (int count = 0; count < (keyState & 255); count++) {
                            BusSender.sendKey(31, 0);
                        }
                        BusSender.sendKey(31, 1);
                        break;
                    case 134:
                        for (int count = 0; count < (keyState & 255); count++) {
                            BusSender.sendKey(30, 0);
                        }
                        BusSender.sendKey(30, 1);
                        break;
                    default:
                        // Other codes send the mapped key once, as action 0 then action 1, when
                        // state 1 arrives with no press pending. The index check means an unknown
                        // code sends nothing. State 0 re-arms the key, and any other state changes
                        // nothing.
                        int state = keyState & 255;
                        if (state == 1 && pendingFlag == 0) {
                            pendingFlag = 1;
                            if (index < codeTable.length) {
                                BusSender.sendKey(codeTable[lastIndex][1], 0);
                                BusSender.sendKey(codeTable[lastIndex][1], 1);
                            }
                        } else if (state == 0) {
                            pendingFlag = 0;
                        }
                        break;
                }
                return;
            }
            case 33: {
                byte airFlags = data[start + 2];
                // Type 33 sends single bits of the first byte as separate params, and the low two
                // bits together as param 12, so it can range 0..3.
                CanbusFactory.sendParam(11, (airFlags >> 7) & 1);
                CanbusFactory.sendParam(13, (airFlags >> 6) & 1);
                CanbusFactory.sendParam(62, (airFlags >> 5) & 1);
                CanbusFactory.sendParam(53, (airFlags >> 4) & 1);
                CanbusFactory.sendParam(16, (airFlags >> 3) & 1);
                CanbusFactory.sendParam(65, (airFlags >> 2) & 1);
                CanbusFactory.sendParam(12, (airFlags >> 0) & 3);
                byte airMode = data[start + 3];
                CanbusFactory.sendParam(38, (airMode >> 7) & 1);
                CanbusFactory.sendParam(79, (airMode >> 6) & 1);
                // The low nibble of the mode byte selects the vents. 0 is body, 1 is body and
                // foot, 2 is foot, 3 is window and foot, and 4 is window. Any other value clears
                // all three.
                int blowMode = airMode & 15;
                int windowFlow;
                int bodyFlow;
                int footFlow;
                if (blowMode == 0) {
                    windowFlow = 0;
                    bodyFlow = 1;
                    footFlow = 0;
                } else if (blowMode == 1) {
                    windowFlow = 0;
                    bodyFlow = 1;
                    footFlow = 1;
                } else if (blowMode == 2) {
                    windowFlow = 0;
                    bodyFlow = 0;
                    footFlow = 1;
                } else if (blowMode == 3) {
                    windowFlow = 1;
                    bodyFlow = 0;
                    footFlow = 1;
                } else if (blowMode == 4) {
                    windowFlow = 1;
                    bodyFlow = 0;
                    footFlow = 0;
                } else {
                    windowFlow = 0;
                    bodyFlow = 0;
                    footFlow = 0;
                }
                CanbusFactory.sendParam(18, windowFlow);
                CanbusFactory.sendParam(19, bodyFlow);
                CanbusFactory.sendParam(20, footFlow);
                // Only the low nibble of byte start+4 is kept, so param 21 ranges 0..15.
                CanbusFactory.sendParam(21, data[start + 4] & 15);
                int leftIndex = start + 5;
                int leftTemp = data[leftIndex] & 255;
                int rightIndex = start + 6;
                int rightTemp = data[rightIndex] & 255;
                // When this boolean property is true, the left and right temperature bytes are
                // swapped before any use below.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[rightIndex] & 255;
                    rightTemp = data[leftIndex] & 255;
                }
                // Param 37 comes from the left value only. It is 1 for 100 and above and 0 for
                // 1..99, and it is not sent at all for 0 or 255.
                if (leftTemp != 255 && leftTemp != 0) {
                    if (leftTemp >= 100) {
                        CanbusFactory.sendParam(37, 1);
                    } else {
                        CanbusFactory.sendParam(37, 0);
                    }
                }
                // 0 and 255 are reported as -2 and -3
                if (leftTemp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, leftTemp);
                }
                // The right side uses the same 0 → -2 and 255 → -3 substitution as the left.
                if (rightTemp == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp == 255) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, rightTemp);
                }
                return;
            }
            case 34:
                // Type 34 carries four front distances. Each one is converted by
                // CarGetRadarDistance before being passed on, with no show or hide logic.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[start + 2] & 255));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[start + 3] & 255));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[start + 4] & 255));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[start + 5] & 255));
                return;
            case 35: {
                int rearLeft = data[start + 2] & 255;
                int rearMidLeft = data[start + 3] & 255;
                int rearMidRight = data[start + 4] & 255;
                int rearRight = data[start + 5] & 255;
                // All four distances at zero hide the radar at once, whatever sHostBackcar holds.
                if (rearLeft == 0 && rearMidLeft == 0 && rearMidRight == 0 && rearRight == 0) {
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarRl != rearLeft || Type1Xp1Data.RadarRml != rearMidLeft
                        || Type1Xp1Data.RadarRmr != rearMidRight || Type1Xp1Data.RadarRr != rearRight)
                        && DataMain.sHostBackcar == 0) {
                    // Show the radar when a distance changes and hide it after a delay
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    BusSender.post(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                // The values are stored even after an all-zero frame, so the next non-zero frame
                // counts as a change and can show the radar again.
                Type1Xp1Data.RadarRl = rearLeft;
                Type1Xp1Data.RadarRml = rearMidLeft;
                Type1Xp1Data.RadarRmr = rearMidRight;
                Type1Xp1Data.RadarRr = rearRight;
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[start + 2] & 255));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[start + 3] & 255));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[start + 4] & 255));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[start + 5] & 255));
                return;
            }
            default:
                return;
        }
    }




    public Runnable optionTask = new Runnable() {
		@Override
        public void run() {
        	// Sends the CODES entry for the current source volume. For example, sVolSrc 10 gives
        	// CODES[10] = 13 in the last byte.
        	ToolkitDev.writeMcu(227, 132, 2, 7, getCodes()[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)]);
        }
    };

        /**
         * Undoes every registration made in onInit. It also removes CONTROL_CAR_ACCON, which is
         * not posted in this class.
         */
        @Override
        public void onRelease() {
            EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
            EventSound.NE_VOL_SRC.removeNotify(this.optionTask);
            BusSender.remove(this.clockTask);
            BusSender.remove(Type1Xp1Data.CONTROL_CAR_ACCON);
            EventMain.NE_APP_ID.removeNotify(this.refreshTask);
            EventMain.NE_ID3_TITLE.removeNotify(this.refreshTask);
            EventMain.NE_ID3_ARTIST.removeNotify(this.refreshTask);
            EventMain.NE_ID3_ALBUM.removeNotify(this.refreshTask);
            EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshTask);
            EventRadio.NE_RADIO_BAND.removeNotify(this.refreshTask);
            EventBt.NE_PHONE_NUMBER.removeNotify(this.refreshTask);
            EventBt.NE_BTAV_TITLE.removeNotify(this.refreshTask);
        CanbusFactory.removeFromQueueJ(this.modeTask);
        }

    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {

            // Each listed source sends 227, 238, 2, 96 and then a value. Several ids share a
            // value, for example 8585671, 10486214, 8651207 and 16056774 all send 4.
            switch (CanBusState.lastSource) {
                case 5833159:
                    ToolkitDev.writeMcu(227, 238, 2, 96, 6);
                    break;
                case 5898695:
                    ToolkitDev.writeMcu(227, 238, 2, 96, 7);
                    break;
                case 7143879:
                case 7209415:
                    ToolkitDev.writeMcu(227, 238, 2, 96, 8);
                    break;
                case 8520135:
                case 10420678:
                    ToolkitDev.writeMcu(227, 238, 2, 96, 5);
                    break;
                case 8585671:
                case 10486214:
                    ToolkitDev.writeMcu(227, 238, 2, 96, 4);
                    break;
                case 8651207:
                case 16056774:
                    ToolkitDev.writeMcu(227, 238, 2, 96, 4);
                    break;
                case 9372087:
                    ToolkitDev.writeMcu(227, 238, 2, 96, 3);
                    break;
                case 9568695:
                    ToolkitDev.writeMcu(227, 238, 2, 96, 2);
                    break;
                case 15991238:
                    ToolkitDev.writeMcu(227, 238, 2, 96, 1);
                    break;
                default:
                    break;
            }

        }
    };

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Every event that onInit hooked to this task resends the whole status frame for the
            // current app, not only the field that changed.
            sendStatus();
        }
    };

    // The frame length fields are a single byte, so the text is cut to what fits
    private static final int MAX_FRAME_CHARS = 125;

    /**
     * Sends each character as two bytes, high byte first. The frame is 227, 192, length, cmd,
     * phone state, 16, subCmd, data length, then the data. For example, "12" gives dataLen 4, a
     * 12-element payload and 9 in the length byte.
     */
    public final void sendUtf16Frame(byte cmd, byte subCmd, String text) {
        if (text == null) return;

        int cpCount = Math.min(text.length(), MAX_FRAME_CHARS);
        int dataLen = cpCount * 2;                          // UTF-16 payload size
        byte[] utf16Data = new byte[dataLen];

        int i = 0;
        for (int cp = 0; cp < cpCount; cp++) {
            int codePoint = text.codePointAt(cp);
            utf16Data[i++] = (byte) ((codePoint >> 8) & 0xFF); // High byte
            utf16Data[i++] = (byte) (codePoint & 0xFF);        // Low byte
        }

        // Build payload: header + metadata + UTF-16 bytes
        int[] payload = new int[8 + (dataLen & 0xFF)];   // 8 fixed bytes + UTF-16 data
        payload[0] = -29;                             // 0xE3
        payload[1] = -64;                             // 0xC0
        payload[2] = (byte)( dataLen + 5 );           // Total length after this byte

        payload[3] = cmd;                             // Command type
        // Maps phone state 3 to 3, 4 to 1 and 5 to 2. Every other state sends 0.
        payload[4] = (DataBt.sPhoneState == 3) ? 3 : ((DataBt.sPhoneState == 4) ?  1 : ((DataBt.sPhoneState == 5) ? 2 : 0));

        payload[5] = 0x10;                            // Flag/sub-type
        payload[6] = subCmd;                          // Sub-command
        payload[7] = dataLen;                         // UTF-16 byte length

        // Copy UTF-16 data
        for (int j = 0; j < dataLen; j++) {
            payload[8 + j] = utf16Data[j];
        }

       ToolkitDev.writeMcu(payload);
    }

    /**
     * Matches sendUtf16Frame but has no phone state byte, so the length byte is dataLen + 4. At
     * the 125-character limit that is 254.
     */
    public final void sendShortFrame(byte cmd, byte subCmd, String text) {
        if (text == null) return;

        int cpCount = Math.min(text.length(), MAX_FRAME_CHARS);
        int dataLen = cpCount * 2;                          // UTF-16 payload size
        byte[] utf16Data = new byte[dataLen];

        int i = 0;
        for (int cp = 0; cp < cpCount; cp++) {
            int codePoint = text.codePointAt(cp);
            utf16Data[i++] = (byte) ((codePoint >> 8) & 0xFF); // High byte
            utf16Data[i++] = (byte) (codePoint & 0xFF);        // Low byte
        }

        // Build payload: header + metadata + UTF-16 bytes
        int[] payload = new int[7 + (dataLen & 0xFF)];    // 7 fixed bytes + UTF-16 data
        payload[0] = -29;                              // 0xE3
        payload[1] = -64;                              // 0xC0
        payload[2] = (byte)(dataLen + 4);            // Total length after this byte
        payload[3] = cmd;                           // Command parameter 1
        payload[4] = 16;                               // Fixed flag/fixed subtype
        payload[5] = subCmd;                           // Command parameter 2
        payload[6] = dataLen;                        // UTF-16 byte length

        // Copy UTF-16 payload into final buffer
        for (int k = 0; k < dataLen; k++) {
            payload[7 + k] = utf16Data[k];
        }

        ToolkitDev.writeMcu(payload);
    }

    /**
     * Picks the frame by DataMain.sAppId. Radio sends frequency, band and preset, the media apps
     * send title and artist, the phone app sends the number, and app 5 and all other apps send one
     * fixed frame each.
     */
    public void sendStatus() {
        switch (DataMain.sAppId) {
            case 1:
                int num;
                int[] arrayOfInt = new int[8];
                arrayOfInt[0] = 227;
                arrayOfInt[1] = 192;
                arrayOfInt[2] = 5;
                arrayOfInt[3] = 1;
                num = DataRadio.sFreq;
                int rawChannel = DataRadio.sChannel;
                int channel = rawChannel & 0xFF;
                int val2 = DataRadio.sBand;
                // Only these five band values set byte 4. Any other band leaves it at 0.
                if (val2 == 65536) {
                    arrayOfInt[4] = 1;
                } else if (val2 == 65537) {
                    arrayOfInt[4] = 2;
                } else if (val2 == 65538) {
                    arrayOfInt[4] = 3;
                } else if (val2 == 0) {
                    arrayOfInt[4] = 17;
                } else if (val2 == 1) {
                    arrayOfInt[4] = 18;
                }
                // The frequency goes out low byte first, the reverse of the big-endian values read
                // in parseFrame.
                arrayOfInt[5] = (num & 0xFF);
                arrayOfInt[6] = (num >> 8) & 0xFF;

                // Folds the channel into 0..6 with multiples of 6 sent as 6. For example, channel
                // 7 gives 1, channel 12 gives 6, and 0 stays 0.
                int digit = channel % 6;
                boolean isMultipleOf6 = (digit == 0 && channel != 0);
                if (isMultipleOf6) {
                    arrayOfInt[7] = 6;
                } else {
                    arrayOfInt[7] = digit;
                }

                ToolkitDev.writeMcu(arrayOfInt);

                break;
            case 8:
                // App ids 8, 9 and 10 send the same pair of frames, the title with sub-command 1
                // and then the artist with sub-command 2.
                sendShortFrame((byte) 8, (byte) 1, DataMain.sId3Title);
                sendShortFrame((byte) 8, (byte) 2, DataMain.sId3Artist);
                break;
            case 9:
                sendShortFrame((byte) 8, (byte) 1, DataMain.sId3Title);
                sendShortFrame((byte) 8, (byte) 2, DataMain.sId3Artist);
                break;
            case 10:
                sendShortFrame((byte) 8, (byte) 1, DataMain.sId3Title);
                sendShortFrame((byte) 8, (byte) 2, DataMain.sId3Artist);

                break;

            case 2:
                // Only the phone number frame carries the phone state byte.
                sendUtf16Frame((byte) 5, (byte) 1, DataBt.sPhoneNumber);
                break;
            case 5:
                ToolkitDev.writeMcu(new int[]{ 227, 192, 1, 7});
                break;
            case 3:
                // Uses command 11 for the Bluetooth audio title, sent on its own with no artist
                // frame.
                sendShortFrame((byte) 11,(byte)  1, DataBt.sBtAvId3Title);
                break;
            default:
                ToolkitDev.writeMcu(new int[]{ 227, 192, 1, 4});
                break;
        }
    }


    public Runnable clockTask = new Runnable()
    {
        @Override
        public void run() {
            // Time.setToNow fills minute and hour in the current timezone. They are sent minute
            // first, then hour, then a fixed 1.
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();

           ToolkitDev.writeMcu(227, -56, 3, now.minute, now.hour, 1);

            // Only the same two source ids checked in initVolume get this second frame after the
            // clock.
            if (CanBusState.lastSource == 9634231 || CanBusState.lastSource == 10355127) {
               ToolkitDev.writeMcu(227, -124, 2, 9, 1);
            }
        }
    };

}
