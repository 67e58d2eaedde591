/*
 * Drives the can-up side of the canbus module. It sends fixed control frames to the MCU serial
 * port and sends caller commands either wrapped in an MCU frame or raw, depending on
 * DataCanbus.mAnalysisCanbusType. It also registers runnables on the shared 1-second and
 * 100-millisecond ticks. canUpId swaps the active CanUpBase built by getCanUpById, routes input to
 * it through a receiver chosen from DataCanbus.sCanbusId and the bus type, fires
 * EventCanUp.NE_CAN_UP_ID, and pushes the id through update, which caches single ints in
 * DataCanUp.DATA. Because canUpId reads the canbus id and analysis type when it is called, both
 * must be set before it runs.
 */
package module.canbus.up;

import dev.DataDev;
import dev.ReceiverMcu;
import dev.ToolkitDev;

import module.canbus.DataCanbus;
import module.canbus.ModuleCanbusProxy;
import module.canbus.analysis.DataAnalysis;

import util.IReceiver;
import util.Tick;
import util.Utils;

/**
 * An Util class
 */
public class HandlerCanUp {

    /**
     * Sends three frames in a row on DataDev.SERIAL_MCU, each built by ToolkitDev.packFrameMcu
     * with the same first two arguments; only the last argument changes from frame to frame. The
     * frames are written in call order and nothing is read back here, so a caller cannot tell from
     * this method whether the MCU accepted them.
     */
    public static void mcu2CanUpCmd() {

        DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(1, 0x56, 0xAA));
        DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(1, 0x56, 0X55));
        // The third frame is the only one that differs from mcu2CanUpNoLimitCmd, which ends its
        // sequence with 0x12 instead of 0x11.
        DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(1, 0x56, 0x11));

    }

    /**
     * Same three-frame sequence as mcu2CanUpCmd on the same port, sharing its first two frames
     * exactly; only the final value of the third frame differs. A change to the shared leading
     * frames has to be made in both methods to keep them in step.
     */
    public static void mcu2CanUpNoLimitCmd() {

        DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(1, 0x56, 0xAA));
        DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(1, 0x56, 0X55));
        DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(1, 0x56, 0x12));

    }

    /**
     * Wraps raw command bytes in an MCU frame. The array given to packFrameMcu starts with the
     * fixed leading value 0xE9, followed by every input byte converted to an unsigned int. With n
     * input bytes the frame body has n + 1 entries, so an empty call still sends a one-entry body
     * holding just the leading value. A null array throws NullPointerException when its length is
     * read.
     */
    private static void write(byte... bytes) {
        int[] rets = new int[bytes.length + 1];
        rets[0] = 0xE9;
        for (int i = 1; i < rets.length; i++) {
            // Masking with 0xFF undoes Java's sign extension of bytes: (byte) 0xFF would widen to
            // -1 but becomes 255 here. For input {0x01, (byte) 0x80} the body becomes {0xE9, 1,
            // 128}. The index shift by one keeps slot 0 free for the leading value.
            rets[i] = bytes[i - 1] & 0xFF;
        }
        DataDev.SERIAL_MCU.write(ToolkitDev.packFrameMcu(rets));
    }

    /**
     * Entry point for caller commands. When DataCanbus.mAnalysisCanbusType is exactly 1, the bytes
     * are wrapped by write before sending. For any other value, including 0, they go to the MCU
     * port unchanged, so in that case the caller must already supply a complete frame.
     */
    public static void writeCmd(byte[] bytes) {

        if (DataCanbus.mAnalysisCanbusType == 1) {
            write(bytes);
        } else {
            // Raw path: the caller's bytes go to the port as given, with no leading value or
            // framing added here.
            DataDev.SERIAL_MCU.write(bytes);
        }

    }

    /**
     * Registers the runnable on the shared Tick.$1S timer; removal goes through remove1STick with
     * the same runnable object.
     */
    public static void add1STick(final Runnable runnable) {
        Tick.$1S.addTick(runnable);
    }

    /**
     * Unregisters from Tick.$1S only. A runnable added with add100STick sits on a different tick
     * and is not touched here.
     */
    public static void remove1STick(final Runnable runnable) {
        Tick.$1S.removeTick(runnable);
    }

    /**
     * Despite the 100S in its name, this registers on Tick.$100MS, the same tick remove100STick
     * clears. Use it together with remove100STick rather than mixing it with the 1S pair.
     */
    public static void add100STick(final Runnable runnable) {
        Tick.$100MS.addTick(runnable);
    }

    /**
     * Counterpart of add100STick; it acts on Tick.$100MS.
     */
    public static void remove100STick(final Runnable runnable) {
        Tick.$100MS.removeTick(runnable);
    }

    /**
     * Switches the active can-up handler when the id changes. The old handler gets out() before
     * the new one is built and given in(). The new handler is then stored in ModuleCanUpProxy and
     * DataCanUp.sCanUp and wired as the input receiver. Only after that are sCanUpIdPre and
     * sCanUpId moved on, NE_CAN_UP_ID fired and the id pushed under key 100. Anything triggered by
     * the notification therefore already reads the new id and handler.
     */
    public static void canUpId(final int id) {
        // Repeating the current id does nothing: no out/in cycle, no new instance, no receiver
        // rewiring and no notification. For example, with sCanUpId already 3, canUpId(3) returns
        // at once while canUpId(5) runs the full switch.
        if (DataCanUp.sCanUpId != id) {
            // The handler shut down is the one the proxy currently holds, not DataCanUp.sCanUp.
            // getCanUp() may return null, and the check then skips out().
            CanUpBase canUpBase = ModuleCanUpProxy.getInstance().getCanUp();
            if (canUpBase != null) {
                canUpBase.out();
            }
            // getCanUpById builds a fresh instance on every call, so switching back to an earlier
            // id creates a new handler rather than reusing the old object.
            canUpBase = getCanUpById(id);
            // The proxy receives the new handler before in() runs, while DataCanUp.sCanUp still
            // points at the previous handler until the assignment below.
            ModuleCanUpProxy.getInstance().setCanUp(canUpBase);
            if (canUpBase != null) {
                canUpBase.in();
            }
            // From here the shared DataCanUp.sCanUp and the proxy hold the same object.
            DataCanUp.sCanUp = canUpBase;
            // Only handlers that implement IReceiver are attached as input receivers. Otherwise
            // the final branch clears the parsed-canbus receiver or points the MCU thread back at
            // DataDev.sReceiverMcu.
            if (DataCanUp.sCanUp instanceof IReceiver) {
                IReceiver receiver = (IReceiver) DataCanUp.sCanUp;
                // Receiver routing has three layers: whether the canbus has its own serial link,
                // then the analysis type, then whether DataCanbus.sCanbusId is one of three
                // specific full ids. Those three ids get the dedicated SERIAL_THREAD_CANBUS on
                // DataDev.SERIAL_CANBUS in every case except one: when the analysis type is
                // nonzero and DataDev.sReceiverMcu is null, nothing is attached.
                if (ModuleCanbusProxy.getInstance().isSerialCanbus()) {
                    // The comparison uses the whole 32-bit sCanbusId, not the low or high halves
                    // that canbusId2CanUpId works with, so a match needs both halves equal.
                    if (DataCanbus.sCanbusId == 8454438
                            || DataCanbus.sCanbusId == 7406023
                            || DataCanbus.sCanbusId == 14352839) {
                        DataDev.SERIAL_THREAD_CANBUS.set(DataDev.SERIAL_CANBUS, receiver);
                    } else {
                        // On a serial canbus, any other id gets the handler as the receiver of the
                        // parsed canbus stream in DataAnalysis.sCanbus.
                        DataAnalysis.sCanbus.setReceiver(receiver);
                    }
                } else {
                    // Without a separate canbus serial link, an analysis type of 0 makes the
                    // handler the direct receiver of the MCU serial thread.
                    if (DataCanbus.mAnalysisCanbusType == 0) {

                        if (DataCanbus.sCanbusId == 8454438
                                || DataCanbus.sCanbusId == 7406023
                                || DataCanbus.sCanbusId
                                == 14352839) {
                            DataDev.SERIAL_THREAD_CANBUS.set(DataDev.SERIAL_CANBUS, receiver);
                        } else {
                            // The handler becomes the MCU thread's receiver here; the
                            // non-IReceiver branch later sets that thread back to
                            // DataDev.sReceiverMcu.
                            DataDev.SERIAL_THREAD_MCU.setReceiver(receiver);
                        }

                    } else {

                        // For nonzero analysis types, the MCU thread keeps DataDev.sReceiverMcu
                        // and the handler is registered on it through setUpReceiver after a cast
                        // to ReceiverMcu. sReceiverMcu must be that type, or the cast throws
                        // ClassCastException. When sReceiverMcu is null, no receiver is set at
                        // all, not even for the three dedicated ids.
                        if (DataDev.sReceiverMcu != null) {

                            if (DataCanbus.sCanbusId == 8454438
                                    || DataCanbus.sCanbusId == 7406023
                                    || DataCanbus.sCanbusId
                                    == 14352839) {

                                DataDev.SERIAL_THREAD_CANBUS.set(DataDev.SERIAL_CANBUS, receiver);

                            } else {

                                ((ReceiverMcu) DataDev.sReceiverMcu).setUpReceiver(receiver);

                            }

                        }

                    }
                }
            } else {
                // A handler that is not an IReceiver leaves the input unattached to it. On a
                // serial canbus the parsed stream's receiver is set to null; otherwise the MCU
                // thread is pointed back at DataDev.sReceiverMcu.
                if (ModuleCanbusProxy.getInstance().isSerialCanbus()) {
                    DataAnalysis.sCanbus.setReceiver(null);
                } else {
                    DataDev.SERIAL_THREAD_MCU.setReceiver(DataDev.sReceiverMcu);
                }
            }
            // The previous id is saved before it is overwritten, so after switching from 3 to 5,
            // sCanUpIdPre is 3 and sCanUpId is 5.
            DataCanUp.sCanUpIdPre = DataCanUp.sCanUpId;
            DataCanUp.sCanUpId = id;
            // Fired after both ids are stored, so listeners reading DataCanUp see the new handler
            // and id.
            EventCanUp.NE_CAN_UP_ID.onNotify();
            // Key 100 carries the new can-up id to ModuleCanUpProxy. With a single value, the
            // caching overload forwards it only when DataCanUp.DATA[100] differs, provided key 100
            // passes Utils.checkIndex.
            update(100, id);
        }
    }

    /**
     * Maps a can-up id to a newly constructed handler. Ids 1 through 23 each have their own
     * CanUpBase type. 0, negative values and anything above 23 fall to a plain CanUpBase, so the
     * result is never null.
     */
    private static CanUpBase getCanUpById(int id) {
        switch (id) {
            case 1:
                return new UP_SBD();
            case 2:
                return new UP_WC();
            case 3:
                return new UP_XP();
            case 4:
                return new UP_AY();
            case 5:
                return new UP_DongJian();
            case 6:
                return new UP_DaoJun();
            case 7:
                return new UP_XFY();
            case 8:
                return new UP_MaCL();
            case 9:
                return new UP_OD();
            case 10:
                return new UP_KeSaiWei();
            case 11:
                return new UP_LuZheng();
            case 12:
                return new UP_RuiZCheng();
            case 13:
                return new UP_ZHTD();
            case 14:
                return new UP_XingCheng();
            case 15:
                return new UP_BNR();
            case 16:
                return new UP_LuZheng2();
            case 17:
                return new UP_ChangeYT();
            case 18:
                return new UP_ChangeYT_LHT();
            case 19:
                return new UP_WY();
            case 20:
                return new UP_TD();
            case 21:
                return new UP_SANWU();
            case 22:
                return new UP_Bagu();
            case 23:
                return new UP_LCD();
            default:
                // This plain base handler is also what a result of 0 from canbusId2CanUpId
                // selects.
                return new CanUpBase();
        }
    }

    /**
     * Derives a can-up id from DataCanbus.sCanbusId, read once at entry. The low 16 bits pick a
     * case. Many cases return a fixed id; others refine it by the high 16 bits through nested
     * conditionals in which the first matching group wins. Every path returns a value from 0 to
     * 23, the range getCanUpById covers, and unlisted lows return 0.
     */
    public static int canbusId2CanUpId() {
        int canbusId = DataCanbus.sCanbusId;
        // Splitting example: canbusId 196648 is 3 × 65536 + 40, so low is 40 and high is 3.
        // Because high is masked after the shift, a negative canbusId still yields a high between
        // 0 and 65535 rather than a negative number.
        int low = canbusId & 0xFFFF;
        int high = canbusId >> 16 & 0xFFFF;
        // 454 and 455 continue to the car lookup after the switch, 456 skips it
        byCarId:
        {
            // Lows stacked on one label share a result; for instance lows 1, 3 and 0xE001 all
            // return 2 whatever the high half is.
            switch (low) {
                case 1:
                case 3:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 17:
                case 21:
                case 23:
                case 29:
                case 30:
                case 32:
                case 33:
                case 34:
                case 36:
                case 37:
                case 38:
                case 42:
                case 43:
                case 45:
                case 46:
                case 49:
                case 55:
                case 56:
                case 59:
                case 64:
                case 65:
                case 66:
                case 67:
                case 75:
                case 76:
                case 86:
                case 87:
                case 90:
                case 92:
                case 94:
                case 101:
                case 104:
                case 108:
                case 109:
                case 110:
                case 115:
                case 121:
                case 122:
                case 125:
                case 126:
                case 128:
                case 129:
                case 132:
                case 136:
                case 144:
                case 145:
                case 150:
                case 162:
                case 164:
                case 166:
                case 173:
                case 179:
                case 192:
                case 206:
                case 222:
                case 223:
                case 224:
                case 230:
                case 236:
                case 241:
                case 246:
                case 247:
                case 252:
                case 254:
                case 260:
                case 269:
                case 270:
                case 282:
                case 289:
                case 293:
                case 294:
                case 297:
                case 304:
                case 308:
                case 317:
                case 319:
                case 320:
                case 322:
                case 336:
                case 337:
                case 341:
                case 345:
                case 351:
                case 352:
                case 357:
                case 360:
                case 366:
                case 368:
                case 372:
                case 394:
                case 395:
                case 411:
                case 415:
                case 416:
                case 420:
                case 421:
                case 430:
                case 445:
                case 0xE001:
                    // This large group ignores the high half entirely, so every variant of these
                    // lows maps to 2.
                    return 2;
                case 2:
                    return 3;
                case 4:
                    return 0;
                case 5:
                    return 0;
                case 6:
                    return 0;
                case 7:
                    return 0;
                case 15:
                    return 3;
                case 16:
                    return 3;
                case 18:
                    return 0;
                case 19:
                    return 3;
                case 20:
                    return 3;
                case 22:
                    return 3;
                case 24:
                    // High 1 gives 12 and any other high gives 3; for example, canbusId 65560
                    // (high 1, low 24) returns 12.
                    return high == 1 ? 12 : 3;
                case 25:
                    // Highs 6, 33, 36 and 37 give 6; every other high, including 0, gives 3.
                    return high != 6 && high != 33 && high != 36 && high != 37 ? 3 : 6;
                case 26:
                    return 3;
                case 27:
                    return 3;
                case 28:
                    return 0;
                case 31:
                    return 3;
                case 35:
                    return 0;
                case 39:
                    return 0;
                case 40:
                    // Checked in order: high 5 gives 9, highs 1 to 3 give 17, and the rest give 3.
                    // The earlier example with low 40 and high 3 lands on 17.
                    return high == 5 ? 9 : high != 1 && high != 2 && high != 3 ? 3 : 17;
                case 41:
                    return high == 1 ? 15 : 3;
                case 44:
                    return 3;
                case 47:
                    return high == 3 ? 12 : 3;
                case 48:
                    return high != 2 && high != 3 ? 3 : 15;
                case 50:
                    return 0;
                case 51:
                    // Highs 60, 61 and 62 give 9, high 65 gives 3, and all others give 12. The
                    // inner test runs only after the first group has failed.
                    return high != 60 && high != 61 && high != 62 ? high == 65 ? 3 : 12 : 9;
                case 52:
                    return 0;
                case 53:
                    return 0;
                case 54:
                    return 0;
                case 57:
                    return 0;
                case 58:
                    return 0;
                case 60:
                    return 0;
                case 61:
                    return 12;
                case 62:
                    return 0;
                case 68:
                    return 0;
                case 69:
                    return 0;
                case 70:
                    // Fourteen highs (4, 6 to 10, 15 to 22) map to 15, highs 11 and 12 map to 9,
                    // and the rest map to 0.
                    return high != 4 && high != 6 && high != 7 && high != 8 && high != 9 && high != 10
                            && high != 15 && high != 16 && high != 17 && high != 18 && high != 19 && high != 20
                            && high != 21 && high != 22 ? high != 11 && high != 12 ? 0 : 9 : 15;
                case 71:
                    return 0;
                case 72:
                    return 0;
                case 73:
                    return 0;
                case 74:
                    return 0;
                case 77:
                    return high != 2 && high != 3 && high != 4 ? 3 : 15;
                case 78:
                    return 5;
                case 79:
                    return 0;
                case 80:
                    return high != 8 && high != 9 ? 12 : 9;
                case 81:
                    return 0;
                case 82:
                    return 0;
                case 83:
                    return 0;
                case 84:
                    return 0;
                case 85:
                    return 0;
                case 88:
                    return 0;
                case 89:
                    return 0;
                case 91:
                    return 0;
                case 93:
                    return 0;
                case 95:
                    return 0;
                case 96:
                    return 0;
                case 97:
                    return 0;
                case 98:
                    return 0;
                case 99:
                    return 0;
                case 100:
                    return 0;
                case 102:
                    return 0;
                case 105:
                    return 0;
                case 106:
                    return 0;
                case 107:
                    return 5;
                case 111:
                    return 0;
                case 112:
                    // Highs 9 and 10 are tested first and give 9. Then a list of fourteen highs
                    // gives 3, and everything else gives 12.
                    return high != 9 && high != 10
                            ? high != 49 && high != 50 && high != 51 && high != 56 && high != 57 && high != 58
                            && high != 75 && high != 111 && high != 122 && high != 133 && high != 137
                            && high != 138 && high != 139 && high != 140 ? 12 : 3 : 9;
                case 113:
                    return 0;
                case 114:
                    return 0;
                case 116:
                    return 3;
                case 117:
                    return high != 1 && high != 2 && high != 3 ? 3 : 15;
                case 118:
                    return 3;
                case 119:
                    return 0;
                case 120:
                    return 0;
                case 123:
                    return 12;
                case 124:
                    return high != 2 && high != 3 ? 3 : 12;
                case 127:
                    return 0;
                case 130:
                    return 0;
                case 131:
                    // Highs 2 and 3 pick different ids, 7 and 17; everything else, including 0,
                    // gives 0.
                    return high == 2 ? 7 : high == 3 ? 17 : 0;
                case 133:
                    return 0;
                case 134:
                    return 12;
                case 135:
                    return 3;
                case 137:
                    return 12;
                case 138:
                    return 5;
                case 139:
                    return high != 4 && high != 5 && high != 6 && high != 7 ? 0 : 9;
                case 140:
                    return 0;
                case 141:
                    return 12;
                case 142:
                    return high != 1 && high != 3 ? high == 2 ? 9 : 0 : 15;
                case 143:
                    return high != 7 && high != 8 && high != 3 && high != 4 && high != 5 ? 3 : 17;
                case 146:
                    return 0;
                case 147:
                    return 0;
                case 148:
                    return 0;
                case 149:
                    return 0;
                case 151:
                    return 6;
                case 152:
                    return 0;
                case 153:
                    return 12;
                case 154:
                    return 0;
                case 155:
                    return 5;
                case 156:
                    return 0;
                case 157:
                    return 6;
                case 158:
                    return 0;
                case 159:
                    return 0;
                case 160:
                    return high == 54 ? 3 : 12;
                case 161:
                    return 0;
                case 163:
                    return 12;
                case 165:
                    return 0;
                case 167:
                    return 0;
                case 168:
                    return high != 3 && high != 4 && high != 5 ? 3 : 17;
                case 169:
                    return 6;
                case 170:
                    return 3;
                case 171:
                    return 0;
                case 172:
                    return 0;
                case 174:
                    return 3;
                case 175:
                    return 3;
                case 176:
                    return 0;
                case 177:
                    return 0;
                case 178:
                    return 0;
                case 180:
                    return 0;
                case 181:
                    return 5;
                case 182:
                    return 0;
                case 183:
                    return 5;
                case 184:
                    return 17;
                case 185:
                    return 3;
                case 186:
                    return 12;
                case 187:
                    return 12;
                case 188:
                    return 0;
                case 189:
                    return 0;
                case 190:
                    return 12;
                case 191:
                    return 0;
                case 193:
                    return 5;
                case 194:
                    return 0;
                case 195:
                    return 0;
                case 196:
                    return 0;
                case 197:
                    return 0;
                case 198:
                    return 17;
                case 199:
                    return 0;
                case 200:
                    return 5;
                case 201:
                    return 0;
                case 202:
                    return 17;
                case 203:
                    return high == 3 ? 9 : 12;
                case 204:
                    return 0;
                case 205:
                    return 0;
                case 207:
                    return 0;
                case 208:
                    return 5;
                case 209:
                    return 3;
                case 210:
                    return 0;
                case 211:
                    return high == 1 ? 9 : 0;
                case 212:
                    return 3;
                case 213:
                    return 0;
                case 214:
                    return 12;
                case 215:
                    return 12;
                case 216:
                    return high != 2 && high != 3 ? 0 : 9;
                case 217:
                    return 0;
                case 218:
                    return 0;
                case 219:
                    return 5;
                case 220:
                    return 5;
                case 221:
                    return 12;
                case 225:
                    return high != 3 && high != 4 ? 3 : 17;
                case 226:
                    return 0;
                case 227:
                    return 0;
                case 228:
                    return 0;
                case 229:
                    return 17;
                case 231:
                    return 6;
                case 232:
                    return high != 2 && high != 3 && high != 4 ? 3 : 11;
                case 233:
                    return 0;
                case 234:
                    return 12;
                case 235:
                    return 0;
                case 237:
                    return high == 3 ? 15 : 0;
                case 238:
                    return 12;
                case 239:
                    return 0;
                case 240:
                    return 12;
                case 242:
                    return 17;
                case 243:
                    return 0;
                case 244:
                    return high != 2 && high != 3 ? 0 : 17;
                case 245:
                    return 5;
                case 248:
                    return 0;
                case 249:
                    return 12;
                case 250:
                    return 0;
                case 251:
                    return 3;
                case 253:
                    return 0;
                case 255:
                    return high != 4 && high != 5 ? high != 6 && high != 7 ? 0 : 9 : 15;
                case 256:
                    return 0;
                case 257:
                    return 5;
                case 258:
                    return 0;
                case 259:
                    return 0;
                case 261:
                    return 0;
                case 262:
                    return 0;
                case 263:
                    return 12;
                case 264:
                    return 5;
                case 265:
                    return high != 6 && high != 7 && high != 8 && high != 12 ? high == 5 ? 11 : 0 : 15;
                case 266:
                    return 3;
                case 267:
                    return 3;
                case 268:
                    return 0;
                case 271:
                    return 5;
                case 272:
                    return high != 4 && high != 5 && high != 8
                            ? high != 6 && high != 7 && high != 8 && high != 12 ? 0 : 15 : 9;
                case 273:
                    return high != 9 && high != 10 && high != 11 && high != 12 ? 0 : 15;
                case 274:
                    return 6;
                case 275:
                    return 0;
                case 276:
                    return 6;
                case 277:
                    return 0;
                case 278:
                    return 3;
                case 279:
                    return 3;
                case 280:
                    return high != 5 && high != 6 && high != 13 && high != 14 && high != 15 && high != 16
                            ? high == 1 ? 17 : high != 32 && high != 34 ? 0 : 9 : 15;
                case 281:
                    return high == 1 ? 15 : high == 3 ? 11 : 3;
                case 283:
                    return 0;
                case 284:
                    return 0;
                case 285:
                    return 0;
                case 286:
                    return 0;
                case 287:
                    return high != 2 && high != 3 ? high != 4 && high != 5 && high != 6 && high != 7 ? 3 : 15 : 11;
                case 288:
                    return 0;
                case 290:
                    return high != 1 && high != 2 && high != 8 ? 0 : 7;
                case 291:
                    return high == 2 ? 11 : 0;
                case 292:
                    return 0;
                case 295:
                    return 0;
                case 296:
                    return 0;
                case 298:
                    return high != 6 && high != 7 && high != 8 && high != 5 && high != 9 && high != 10
                            && high != 11 && high != 15
                            ? high != 1 && high != 2 && high != 3 && high != 4 && high != 13 && high != 35
                            && high != 46 && high != 47 && high != 60 && high != 61 && high != 64 && high != 73
                            && high != 74
                            ? high != 86 && high != 87 && high != 88 && high != 89 && high != 109 && high != 110
                            && high != 111 && high != 112 && high != 113 && high != 114 && high != 115
                            && high != 116 && high != 117 && high != 118 && high != 119 && high != 120
                            && high != 121 && high != 122 && high != 123 && high != 124 && high != 125
                            && high != 126 && high != 127 && high != 128 && high != 129 && high != 130
                            && high != 131 && high != 132 && high != 133 && high != 134 && high != 135
                            && high != 136 ? 12 : 9 : 3 : 15;
                case 299:
                    return 0;
                case 300:
                    return high != 1 && high != 4 ? high == 5 ? 9 : 0 : 15;
                case 301:
                    return 0;
                case 302:
                    return 5;
                case 303:
                    return 5;
                case 305:
                    return 0;
                case 306:
                    return 0;
                case 307:
                    return 0;
                case 309:
                    return 12;
                case 310:
                    return high != 9 && high != 10 && high != 20 ? 12 : 9;
                case 311:
                    return 3;
                case 312:
                    return 0;
                case 313:
                    return 1;
                case 314:
                    return high != 2 && high != 3 ? 0 : 9;
                case 315:
                    return 0;
                case 316:
                    return 0;
                case 321:
                    return high == 10 ? 6 : 2;
                case 323:
                    return 0;
                case 324:
                    return 15;
                case 325:
                    return 5;
                case 326:
                    return 7;
                case 327:
                    return high == 4 ? 3 : 0;
                case 328:
                    return 12;
                case 329:
                    return high != 2 && high != 3 ? high != 5 && high != 6 ? 0 : 9 : 6;
                case 330:
                    return 12;
                case 331:
                    return 12;
                case 332:
                    return 0;
                case 333:
                case 131405:
                    return 3;
                case 334:
                    // High 30 is tested first and gives 3, highs 37 and 38 give 18, and any other
                    // high gives 12. So low 334 with high 37 returns 18.
                    return high == 30 ? 3 : high != 38 && high != 37 ? 12 : 18;
                case 335:
                    return 0;
                case 338:
                    return 0;
                case 339:
                    return 12;
                case 340:
                    return 0;
                case 342:
                    return 0;
                case 343:
                    return 0;
                case 344:
                    return 3;
                case 346:
                    return 0;
                case 347:
                case 348:
                    // Shared by lows 347 and 348: highs 13 and 14 give 9, highs 10 to 12 give 11,
                    // and everything else gives 6.
                    return high != 13 && high != 14 ? high != 10 && high != 11 && high != 12 ? 6 : 11 : 9;
                case 349:
                case 350:
                    return 11;
                case 353:
                    return 11;
                case 354:
                    return 3;
                case 355:
                    return high != 6 && high != 7 && high != 8 ? 3 : 15;
                case 356:
                    return 5;
                case 358:
                    return high == 1 ? 9 : 2;
                case 359:
                    return 3;
                case 361:
                    return 0;
                case 362:
                    return 12;
                case 363:
                    return 6;
                case 365:
                    return 4;
                case 367:
                    return 3;
                case 369:
                    return 17;
                case 370:
                    return 12;
                case 371:
                    return 0;
                case 373:
                    return 0;
                case 374:
                    return high != 14 && high != 15 && high != 16 && high != 17 && high != 18 ? 3 : 15;
                case 375:
                    return 1;
                case 376:
                    return 1;
                case 377:
                    return 0;
                case 378:
                    return 3;
                case 379:
                    // A range test rather than a list: any high from 0 to 32 yields 15, and higher
                    // values yield 0.
                    return high <= 32 ? 15 : 0;
                case 380:
                    return 3;
                case 381:
                    return 4;
                case 382:
                    return 0;
                case 383:
                    return 0;
                case 384:
                    return 5;
                case 385:
                    return 0;
                case 386:
                    return 0;
                case 387:
                    return 6;
                case 388:
                    return 3;
                case 389:
                    return 0;
                case 390:
                    return 0;
                case 392:
                    return 17;
                case 393:
                    return 12;
                case 396:
                    return high != 2 && high != 3 && high != 4 && high != 5 ? 0 : 9;
                case 397:
                    // Highs 79 to 97, other than 87 and 88, give 3. Of the rest, values up to 41
                    // give 15 and larger ones give 0, so high 88 returns 0 and high 20 returns 15.
                    return high != 79 && high != 80 && high != 81 && high != 82 && high != 83 && high != 84
                            && high != 85 && high != 86 && high != 89 && high != 90 && high != 91 && high != 92
                            && high != 93 && high != 94 && high != 95 && high != 96 && high != 97
                            ? high <= 41 ? 15 : 0 : 3;
                case 398:
                    return 0;
                case 399:
                    return 0;
                case 400:
                    return 0;
                case 401:
                    return 0;
                case 402:
                    return high != 4 && high != 5 && high != 6 && high != 7 && high != 8 && high != 9 ? 0 : 15;
                case 403:
                    return 15;
                case 404:
                    return high != 26 && high != 55
                            ? high != 29 && high != 36 && high != 41 && high != 42 && high != 43 && high != 44
                            && high != 45 && high != 46 && high != 47 && high != 48 && high != 49 && high != 50
                            && high != 51 ? 12 : 9 : 11;
                case 405:
                    return 0;
                case 406:
                    return 7;
                case 407:
                    return 6;
                case 408:
                    return 5;
                case 409:
                    return 0;
                case 410:
                    return 0;
                case 412:
                    return high != 2 && high != 3 ? 3 : 9;
                case 413:
                    return 0;
                case 414:
                    return 7;
                case 417:
                    // High 0 is listed explicitly, so a canbusId of exactly 417, with no high
                    // part, returns 17.
                    return high != 0 && high != 1 && high != 3 && high != 4 ? 0 : 17;
                case 418:
                    return 0;
                case 419:
                    // Highs 18 and 19 give 9; all other highs give 2.
                    if (high != 18 && high != 19) {
                        return 2;
                    }
                    return 9;
                case 422:
                    return high != 5 && high != 6 && high != 7 ? 0 : 9;
                case 423:
                    return 17;
                case 424:
                    return 3;
                case 425:
                    return high == 3 ? 11 : 7;
                case 426:
                    return 0;
                case 427:
                    return 7;
                case 428:
                    return 3;
                case 429:
                    return high != 9 && high != 10 && high != 11 && high != 12 && high != 13 && high != 14
                            && high != 15 && high != 16 ? 6 : 3;
                case 431:
                    return 0;
                case 432:
                    return high != 4 && high != 5 && high != 6 && high != 7 && high != 8 && high != 9
                            && high != 10 && high != 11 ? high == 1 ? 11 : 0 : 9;
                case 433:
                    return 17;
                case 434:
                    return 3;
                case 437:
                    return 15;
                case 438:
                    return high == 5 ? 6 : 15;
                case 439:
                    // Seven high-value groups are tested in order and map to 6, 9, 3, 7, 12, 15
                    // and 11. A high in none of them gives 14 if it is 102 and 12 otherwise. Where
                    // a value appears in two groups, the earlier one decides: 81 is in both the
                    // fourth and the seventh group and returns 7.
                    return high != 5 && high != 6 && high != 7 && high != 8 && high != 9 && high != 16
                            && high != 19 && high != 22 && high != 58 && high != 110 && high != 159 && high != 160
                            && high != 195 && high != 196 && high != 197 && high != 213 && high != 214
                            && high != 220 && high != 222 && high != 242 && high != 243 && high != 244
                            ? high != 10 && high != 11 && high != 12 && high != 13 && high != 14 && high != 15
                            && high != 20 && high != 21 && high != 24 && high != 26 && high != 27 && high != 31
                            && high != 32 && high != 60 && high != 100 && high != 121 && high != 139
                            && high != 142 && high != 176 && high != 198 && high != 199 && high != 200
                            && high != 201 && high != 202 && high != 203 && high != 204 && high != 205
                            && high != 206 && high != 215 && high != 216 && high != 217 && high != 218
                            && high != 219 && high != 238 && high != 239 && high != 245 && high != 251
                            && high != 253 && high != 254
                            ? high != 55 && high != 37 && high != 51 && high != 135 && high != 185 && high != 186
                            && high != 187 && high != 188 && high != 189 && high != 190 && high != 191
                            && high != 192 && high != 235 && high != 236 && high != 234 && high != 237
                            && high != 246 && high != 248
                            ? high != 76 && high != 77 && high != 78 && high != 79 && high != 80 && high != 81
                            && high != 208 && high != 209 && high != 210 && high != 211
                            ? high != 106 && high != 131 && high != 132
                            ? high != 25 && high != 28 && high != 29 && high != 64 && high != 117 && high != 118
                            && high != 122 && high != 123 && high != 162 && high != 163 && high != 164
                            && high != 165 && high != 166 && high != 167 && high != 168 && high != 169
                            && high != 170 && high != 221 && high != 249 && high != 250
                            ? high != 30 && high != 47 && high != 48 && high != 49 && high != 50 && high != 52
                            && high != 81 && high != 82 && high != 98 && high != 124 && high != 125 && high != 141
                            && high != 193 && high != 194 && high != 207 && high != 233 && high != 247
                            ? high == 102 ? 14 : 12 : 11 : 15 : 12 : 7 : 3 : 9 : 6;
                case 442:
                    // Only high 1 yields 10, the one place this method produces that id; other
                    // highs give 2.
                    return high == 1 ? 10 : 2;
                case 443:
                    // Lows 443, 444 and 446 follow one pattern: the listed highs give 19 and the
                    // rest give 2.
                    if (high != 117 && high != 118) {
                        return 2;
                    }
                    return 19;
                case 444:
                    if (high != 8 && high != 9 && high != 10 && high != 43 && high != 93 && high != 99
                            && high != 106 && high != 107) {
                        return 2;
                    }
                    return 19;
                case 446:
                    if (high != 15 && high != 16 && high != 17 && high != 22 && high != 23 && high != 24
                            && high != 25 && high != 29 && high != 30 && high != 31 && high != 32 && high != 33
                            && high != 34 && high != 35 && high != 36 && high != 37 && high != 38 && high != 39) {
                        return 2;
                    }
                    return 19;
                case 447:
                    return high != 4 && high != 5 && high != 6 ? 9 : 12;
                case 448:
                    // High 0 is the only value that gives 16, so a bare low of 448 maps there; any
                    // other high gives 3.
                    return high == 0 ? 16 : 3;
                case 450:
                    return 13;
                case 452:
                    // Groups are tried in order and map to 14, 3, 9, 7, 11, 14 and 20. Then high
                    // 88 gives 17, an eighth group gives 6, and anything else gives 12. For
                    // example, high 150 falls in the fourth group and returns 7, while high 5
                    // matches nothing and returns 12.
                    return high != 24 && high != 25 && high != 26 && high != 27 && high != 28 && high != 29
                            && high != 30 && high != 31 && high != 39 && high != 61 && high != 62 && high != 63
                            && high != 77 && high != 78
                            ? high != 55 && high != 96 && high != 97 && high != 115 && high != 1 && high != 40
                            && high != 133 && high != 98 && high != 99 && high != 101 && high != 100
                            && high != 102 && high != 95 && high != 114 && high != 179 && high != 180
                            && high != 181 && high != 182 && high != 212 && high != 238
                            ? high != 7 && high != 8 && high != 9 && high != 10 && high != 11 && high != 23
                            && high != 38 && high != 48 && high != 49 && high != 57 && high != 59 && high != 64
                            && high != 65 && high != 66 && high != 67 && high != 68 && high != 69 && high != 70
                            && high != 71 && high != 79 && high != 80 && high != 86 && high != 87 && high != 89
                            && high != 93 && high != 94 && high != 103 && high != 116 && high != 121
                            && high != 125 && high != 127 && high != 128 && high != 129 && high != 141
                            && high != 145 && high != 146 && high != 158 && high != 160 && high != 184
                            && high != 185 && high != 190 && high != 189 && high != 200 && high != 201
                            && high != 210 && high != 216 && high != 234 && high != 235 && high != 239
                            && high != 246 && high != 247 && high != 248 && high != 249 && high != 250
                            && high != 251
                            ? high != 20 && high != 147 && high != 148 && high != 149 && high != 150
                            && high != 151 && high != 152 && high != 153 && high != 154 && high != 155
                            && high != 156 && high != 162 && high != 163 && high != 164 && high != 165
                            && high != 217 && high != 218 && high != 219
                            ? high != 14 && high != 15 && high != 22 && high != 32 && high != 56 && high != 75
                            && high != 81 && high != 82 && high != 83 && high != 84 && high != 90 && high != 92
                            && high != 108 && high != 120 && high != 122 && high != 142 && high != 143
                            && high != 144 && high != 161 && high != 169 && high != 170 && high != 171
                            && high != 174 && high != 187 && high != 193 && high != 194 && high != 195
                            && high != 208 && high != 211 && high != 215 && high != 226 && high != 227
                            && high != 228 && high != 229 && high != 230 && high != 231 && high != 232
                            && high != 233 && high != 240 && high != 252
                            ? high != 197 && high != 198 && high != 199
                            ? high != 117 && high != 118 && high != 136 && high != 137
                            ? high == 88 ? 17
                            : high != 76 && high != 138 && high != 139 && high != 159 && high != 172
                            && high != 225 && high != 241 && high != 242 && high != 243 && high != 244
                            && high != 245 ? 12 : 6 : 20 : 14 : 11 : 7 : 9 : 3 : 14;
                case 453:
                    // The first group gives 20 and the second gives 3. Only then does the range
                    // 149 to 189 give 20, so highs 184 and 185, listed in the second group, return
                    // 3. Next, 190, 246 and 247 give 14, then four groups give 9, 11, 7 and 6, and
                    // the rest give 12. High 100 lies in the 97-to-120 block and returns 7.
                    return high != 1 && high != 2 && high != 143 && high != 144 && high != 145 && high != 146
                            && high != 204 && high != 205 && high != 206 && high != 207 && high != 208
                            && high != 209 && high != 210 && high != 211 && high != 212 && high != 213
                            && high != 214 && high != 215 && high != 216 && high != 217 && high != 218
                            && high != 219 && high != 220 && high != 221 && high != 222 && high != 223
                            && high != 224 && high != 225 && high != 226 && high != 227 && high != 228
                            && high != 229 && high != 230 && high != 231 && high != 232 && high != 233
                            && high != 234 && high != 235 && high != 236 && high != 251 && high != 252
                            && high != 253 && high != 254
                            ? high != 11 && high != 22 && high != 29 && high != 30
                            && high != 31 && high != 32 && high != 87 && high != 88 && high != 62 && high != 63
                            && high != 64 && high != 65 && high != 66 && high != 67 && high != 68 && high != 70
                            && high != 71 && high != 126 && high != 133 && high != 184 && high != 185
                            && high != 200 && high != 201 && high != 202 && high != 203
                            ? high >= 149 && high <= 189 ? 20
                            : high != 190 && high != 246 && high != 247
                            ? high != 3 && high != 8 && high != 12 && high != 14 && high != 15 && high != 16
                            && high != 19 && high != 20 && high != 27 && high != 28 && high != 37 && high != 38
                            && high != 43 && high != 44 && high != 45 && high != 74 && high != 95 && high != 123
                            && high != 127 && high != 128 && high != 129 && high != 193 && high != 194
                            && high != 195 && high != 196 && high != 197 && high != 198 && high != 243
                            && high != 244 && high != 249 && high != 250
                            ? high != 4 && high != 5 && high != 6 && high != 7 && high != 10 && high != 17
                            && high != 18 && high != 21 && high != 23 && high != 24 && high != 33 && high != 34
                            && high != 35 && high != 36 && high != 39 && high != 40 && high != 41 && high != 42
                            && high != 77 && high != 78 && high != 79 && high != 80 && high != 81 && high != 82
                            && high != 83 && high != 84 && high != 85 && high != 86 && high != 121 && high != 122
                            && high != 124 && high != 125 && high != 131 && high != 134 && high != 135
                            && high != 136 && high != 137 && high != 140 && high != 141 && high != 142
                            && high != 147 && high != 148 && high != 191 && high != 192 && high != 237
                            && high != 238 && high != 239 && high != 240 && high != 241
                            ? high != 97 && high != 98 && high != 99 && high != 100 && high != 101 && high != 102
                            && high != 103 && high != 104 && high != 105 && high != 106 && high != 107
                            && high != 108 && high != 109 && high != 110 && high != 111 && high != 112
                            && high != 113 && high != 114 && high != 115 && high != 116 && high != 117
                            && high != 118 && high != 119 && high != 120
                            ? high != 55 && high != 56 && high != 57 && high != 58 && high != 59 && high != 60
                            && high != 61 && high != 89 && high != 90 ? 12 : 6 : 7 : 11 : 9 : 14 : 3 : 20;
                case 454:
                    // Nested ifs replace the ternary chain here. Each failed test moves on to the
                    // next group, giving 20, 11, 7, 21, 3 and 9 in turn. A high that matches none
                    // breaks out of the switch to the shared lookup below.
                    if (high != 1 && high != 2 && high != 3 && high != 4 && high != 5 && high != 6 && high != 7
                            && high != 8 && high != 28 && high != 169 && high != 170 && high != 171 && high != 172
                            && high != 185 && high != 186 && high != 187 && high != 188 && high != 189
                            && high != 190 && high != 191 && high != 192 && high != 193 && high != 194
                            && high != 195 && high != 196 && high != 197 && high != 198 && high != 210
                            && high != 211) {
                        if (high != 20 && high != 21 && high != 22 && high != 23 && high != 24 && high != 25
                                && high != 26 && high != 27 && high != 29 && high != 39 && high != 40
                                && high != 54 && high != 55 && high != 58 && high != 59 && high != 60
                                && high != 61 && high != 101 && high != 106 && high != 107 && high != 108
                                && high != 138 && high != 140 && high != 145 && high != 146 && high != 182
                                && high != 183 && high != 212 && high != 224 && high != 225 && high != 226
                                && high != 227 && high != 228 && high != 229 && high != 230 && high != 231
                                && high != 232 && high != 237 && high != 238 && high != 240 && high != 241
                                && high != 242 && high != 243 && high != 246 && high != 247 && high != 248
                                && high != 249 && high != 250 && high != 251 && high != 253 && high != 255) {
                            if (high != 30 && high != 31 && high != 32 && high != 33 && high != 34 && high != 35
                                    && high != 36 && high != 37 && high != 208 && high != 209) {
                                // Every high from 69 to 100 joins this listed group and returns
                                // 21; high 87, for example, returns 21 here.
                                if (high != 42 && high != 43 && high != 44 && high != 45 && high != 46
                                        && high != 47 && high != 48 && high != 49 && high != 50 && high != 51
                                        && high != 52 && high != 53 && (high < 69 || high > 100)) {
                                    if (high != 213 && high != 9 && high != 10) {
                                        if (high != 38 && high != 41 && high != 56 && high != 57 && high != 62
                                                && high != 63 && high != 64 && high != 65 && high != 66
                                                && high != 67 && high != 68 && high != 109 && high != 110
                                                && high != 111 && high != 129 && high != 130 && high != 131
                                                && high != 132 && high != 133 && high != 134 && high != 135
                                                && high != 136 && high != 139 && high != 152 && high != 161
                                                && high != 162 && high != 164 && high != 165 && high != 166
                                                && high != 173 && high != 174 && high != 175 && high != 176
                                                && high != 177 && high != 178 && high != 179 && high != 199
                                                && high != 200 && high != 214 && high != 215 && high != 216
                                                && high != 217 && high != 218 && high != 219 && high != 220
                                                && high != 221 && high != 222 && high != 223 && high != 233
                                                && high != 234 && high != 235 && high != 236 && high != 239) {
                                            // Worked trace: low 454 with high 11 fails every group
                                            // and breaks here. It then misses every table after
                                            // the switch and reaches the final fallback, which
                                            // returns 11.
                                            break;
                                        }
                                        return 9;
                                    }
                                    return 3;
                                }
                                return 21;
                            }
                            return 7;
                        }
                        return 11;
                    }
                    return 20;
                case 455:
                    // Low 455 has no list of its own; any high goes straight to the shared lookup
                    // and then to the final fallback.
                    break;
                case 456:
                    // Breaking the label rather than the switch bypasses the shared lookup, so low
                    // 456 sees only the last two tests. High 2 returns 9, high 11 returns 11, and
                    // high 5 returns 0.
                    break byCarId;
                case 57344:
                    // 57344 equals 0xE000, one below the 0xE001 entry that returns 2, and it is
                    // the only case mapped to 8.
                    return 8;
                case 262462:
                    return 3;
                case 1638698:
                    return 0;
                case 3276820:
                    return 3;
                case 6422589:
                    return 12;
                default:
                    // Any low not listed, including 0, maps to 0 and so to the plain CanUpBase.
                    return 0;
            }
            // Shared lookup for low 455 and for low 454 when none of its groups matched. Tables
            // are tried from the top and the first hit returns. Highs in this list give 11; low
            // 455 with high 3 returns 11 here, before the fallback's rule for 3 is reached.
            if (high == 1 || high == 2 || high == 3 || high == 6 || high == 7 || high == 8 || high == 15
                    || high == 16 || high == 17 || high == 18 || high == 19 || high == 20 || high == 21
                    || high == 22 || high == 23 || high == 24 || high == 36 || high == 37 || high == 38
                    || high == 40 || high == 41 || high == 42 || high == 43 || high == 46 || high == 47
                    || high == 48 || high == 49 || high == 51 || high == 52 || high == 53 || high == 54
                    || high == 55 || high == 56 || high == 57 || high == 62 || high == 63 || high == 64
                    || high == 70 || high == 71 || high == 72 || high == 73 || high == 75 || high == 78
                    || high == 79 || high == 80 || high == 81 || high == 82 || high == 83 || high == 84
                    || high == 97 || high == 98 || high == 102 || high == 115 || high == 116 || high == 124
                    || high == 125 || high == 126 || high == 144 || high == 145 || high == 146 || high == 147
                    || high == 149 || high == 150 || high == 151 || high == 152 || high == 153 || high == 154
                    || high == 155 || high == 157 || high == 159 || high == 160 || high == 161 || high == 163
                    || high == 164 || high == 165 || high == 166 || high == 167 || high == 168 || high == 169
                    || high == 170 || high == 171 || high == 182 || high == 183 || high == 187 || high == 188
                    || high == 189 || high == 190 || high == 191 || high == 192 || high == 193 || high == 194
                    || high == 197 || high == 198 || high == 206 || high == 211 || high == 212 || high == 217
                    || high == 218 || high == 220 || high == 221 || high == 222 || high == 223 || high == 224
                    || high == 225 || high == 226 || high == 227 || high == 228 || high == 229 || high == 240
                    || high == 241 || high == 242 || high == 243 || high == 246 || high == 247 || high == 248) {
                return 11;
            }
            // Highs 9, 10 and 66 to 68 give 7; low 455 with high 10 returns 7 here.
            if (high == 9 || high == 10 || high == 66 || high == 67 || high == 68) {
                return 7;
            }
            // Only highs 87 and 181 give 22, the one source of that id in this method.
            if (high == 87 || high == 181) {
                return 22;
            }
            if (high == 104 || high == 105 || high == 106 || high == 107 || high == 108 || high == 158
                    || high == 177 || high == 178 || high == 179 || high == 180) {
                return 14;
            }
            // High 113 is the only route to 23, the largest id this method returns.
            if (high == 113) {
                return 23;
            }
            if (high == 244) {
                return 6;
            }
            if (high == 237 || high == 238 || high == 239) {
                return 20;
            }
            // A second test returning 20, after the one for 237 to 239. Together they send 26 to
            // 32, 65, 138 to 143, 156, 230, 231 and 237 to 239 to 20.
            if (high == 26 || high == 27 || high == 28 || high == 29 || high == 30 || high == 31 || high == 32
                    || high == 65 || high == 138 || high == 139 || high == 140 || high == 141 || high == 142
                    || high == 143 || high == 156 || high == 230 || high == 231) {
                return 20;
            }
            // A broad list mapping to 9; for example, high 12 for low 455 returns 9 here.
            if (high == 12 || high == 34 || high == 35 || high == 39 || high == 50 || high == 69 || high == 74
                    || high == 85 || high == 86 || high == 101 || high == 103 || high == 111 || high == 114
                    || high == 119 || high == 133 || high == 135 || high == 136 || high == 148 || high == 162
                    || high == 172 || high == 173 || high == 174 || high == 175 || high == 176 || high == 184
                    || high == 185 || high == 186 || high == 199 || high == 200 || high == 201 || high == 202
                    || high == 203 || high == 204 || high == 207 || high == 208 || high == 209 || high == 210
                    || high == 215 || high == 216 || high == 232 || high == 233 || high == 234 || high == 235
                    || high == 236 || high == 251 || high == 252 || high == 254) {
                return 9;
            }
            // This list gives 3; the single check for high 219 just below gives 17.
            if (high == 13 || high == 25 || high == 44 || high == 45 || high == 58 || high == 59 || high == 60
                    || high == 61 || high == 76 || high == 77 || high == 100 || high == 120 || high == 121
                    || high == 122 || high == 123 || high == 195 || high == 196 || high == 249 || high == 250) {
                return 3;
            }
            if (high == 219) {
                return 17;
            }
        }
        // Final fallback, reached directly by low 456 and by lows 454 and 455 when no table
        // matched. Highs 1, 2, 3 and 10 give 9, highs 11 and 12 give 11, and anything else gives
        // 0.
        if (high == 1 || high == 2 || high == 3 || high == 10) {
            return 9;
        }
        if (high == 11 || high == 12) {
            return 11;
        }
        return 0;
    }

    /**
     * Forwards a full update with int, float and string payloads to the ModuleCanUpProxy singleton
     * without caching. If getInstance returns null, the update is dropped without any signal to
     * the caller.
     */
    public static void update(int key, int[] intData, float[] floatData, String[] strData) {
        ModuleCanUpProxy canUpProxy = ModuleCanUpProxy.getInstance();
        if (canUpProxy != null) {
            canUpProxy.update(key, intData, floatData, strData);
        }
    }

    /**
     * Caching front for int updates. A single value at a key that passes Utils.checkIndex for
     * DataCanUp.DATA is compared with the stored one and forwarded only on change, with null float
     * and string arrays. Several values, no value, or a key that fails the check are always
     * forwarded and never stored.
     */
    public static void update(int key, int... i) {
        boolean needUpdate = true;
        // Worked example: with DATA[100] equal to 3, update(100, 3) sends nothing, while
        // update(100, 5) stores 5 and then forwards {5}.
        if (i.length == 1 && Utils.checkIndex(DataCanUp.DATA, key)) {
            if (DataCanUp.DATA[key] != i[0]) {
                DataCanUp.DATA[key] = i[0];
                needUpdate = true;
            } else {
                // Unchanged single values stop here, so the proxy never sees the same cached value
                // twice in a row.
                needUpdate = false;
            }
        }
        if (needUpdate) {
            // The varargs array i is passed on as is, so when a caller passes its own int array,
            // the proxy receives that same array object.
            update(key, i, null, null);
        }
    }
}
