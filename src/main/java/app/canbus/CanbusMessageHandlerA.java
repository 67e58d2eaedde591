/*
 * Decodes incoming bus frames and forwards the values they carry. parseFrame switches on the frame
 * type byte and unpacks bit fields and big-endian numbers into numbered parameter slots through
 * CanbusFactory. It also passes steering data on and turns two kinds of key frames into press and
 * release events through BusSender.sendKey. Each ACC-on notification runs stopRunnable, which
 * queues countdownRunnable to write two query commands to the MCU while a shared countdown lasts,
 * and a 0x71 name frame ends that countdown. register reports stored slot values 0 to 65, and
 * onRelease undoes the ACC-on registration and drops queued query runs.
 */
package app.canbus;
import module.main.EventMain;
import module.main.DataMain;

import app.canbus2.BusSender;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import java.io.UnsupportedEncodingException;
import dev.ToolkitDev;
import util.ModuleCallbackList;

public class CanbusMessageHandlerA extends BaseModule {
    /**
     * Raw key code from byte 2 of the latest 0x0F frame, stored before the table lookup, so it
     * also holds codes the table does not list; CanKey2 plays the same role for 0x0E frames.
     */
    public int CanKey = 0;
    /**
     * Index into KeyCanKeyTable of the key last pressed, or 255 when none is held. It starts at 255, so a
     * release that comes before any press releases nothing.
     */
    public int TemCanKey = 255;
    // Bus key code -> key code passed to BusSender.sendKey
    public int[][] KeyCanKeyTable = new int[][]{
            {1, 29},
            {2, 4},
            {3, 3},
            {4, 7},
            {5, 8},
            {6, 12},
            {7, 18},
            {8, 34},
            {9, 35}
    };

    public int CanKey2 = 0;
    /**
     * Index into KeyCanKeyTable2 of the key last pressed, or 255 when none is held. It starts at 255, so a
     * release that comes before any press releases nothing.
     */
    public int TemCanKey2 = 255;
    // Bus key code -> key code passed to BusSender.sendKey
    public int[][] KeyCanKeyTable2 = new int[][]{
            {11, 29},
            {14, 30},
            {15, 31},
            {1, 9}
    };

    public CanbusMessageHandlerA() {
    }

    /**
     * Registers stopRunnable for ACC-on notifications, so each ACC-on starts a fresh round of
     * query commands; onRelease removes the same runnable, so the two calls must stay paired.
     */
    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.doorDisplay = 0;
        settings.airDisplay = 0;
        settings.infoDisplay = 0;
        settings.radarDisplay = 0;
        settings.extraDisplay = 0;

        EventMain.NE_ACC_ON.addNotify(this.stopRunnable, 1);
    }

    /**
     * Only type 0 is handled: it writes ints[0] and ints[1] to the MCU as a two-byte command, so
     * callers must pass at least two ints; other types do nothing.
     */
    @Override
    public void cmd(int type, int[] ints, float[] floats, String[] strings) {
        if (type == 0) {
            ToolkitDev.writeMcu(0xe3, 0x92, 2,ints[0], ints[1]);
        }
    }

    /**
     * bytes[offset] is the frame type and fields start at offset + 2; byte offset + 1 is never
     * read here. No case checks length, so frames must be long enough for their type, for example
     * 13 bytes from offset for 0x13 and 0x14. Types without a case are ignored.
     */
    @Override
    public void parseFrame(byte[] bytes, int offset, int length) {
        switch (bytes[offset ]) {
            // Byte 2 packs four fields: bit 7, bits 6 to 4, bit 3 and bits 2 to 0. For 0xB5 (1011
            // 0101) slots 0 to 3 get 1, 3, 0 and 5; the masks make the sign extension of a
            // negative byte harmless.
            case 1: {
                CanbusFactory.sendParam(0,(bytes[offset + 2] >> 7) & 0x1);
                CanbusFactory.sendParam(1,(bytes[offset + 2] >> 4) & 0x7);
                CanbusFactory.sendParam(2,(bytes[offset + 2] >> 3) & 0x1);
                CanbusFactory.sendParam(3,(bytes[offset + 2] >> 0) & 0x7);
                break;
            }
            case 2: {
                CanbusFactory.sendParam(6,bytes[offset + 2] & 0xFF);
                // Bytes 3 and 4 form a big-endian unsigned 16-bit value: 0x01 then 0x2C gives 256
                // + 44 = 300.
                int magr = ((bytes[offset + 3] << 8) & 0xFF00) | (bytes[offset + 4] & 0xFF);
                // Byte 5 picks the slot for that value, selector n going to slot n + 7 for n from
                // 0 to 9; any other selector drops it, while slot 6 and slots 17 to 21 are still
                // sent.
                switch (bytes[offset + 5]) {
                    case 0:
                        CanbusFactory.sendParam(7,magr);
                        break;
                    case 1:
                        CanbusFactory.sendParam(8,magr);
                        break;
                    case 2:
                        CanbusFactory.sendParam(9,magr);
                        break;
                    case 3:
                        CanbusFactory.sendParam(10,magr);
                        break;
                    case 4:
                        CanbusFactory.sendParam(11,magr);
                        break;
                    case 5:
                        CanbusFactory.sendParam(12,magr);
                        break;
                    case 6:
                        CanbusFactory.sendParam(13,magr);
                        break;
                    case 7:
                        CanbusFactory.sendParam(14,magr);
                        break;
                    case 8:
                        CanbusFactory.sendParam(15,magr);
                        break;
                    case 9:
                        CanbusFactory.sendParam(16,magr);
                        break;
                    default:
                        break;
                }
                // Bits 7 down to 3 of byte 6 go to slots 17 to 21 in that order, each as 0 or 1.
                CanbusFactory.sendParam(17,(bytes[offset + 6] >> 7) & 0x1);
                CanbusFactory.sendParam(18,(bytes[offset + 6] >> 6) & 0x1);
                CanbusFactory.sendParam(19,(bytes[offset + 6] >> 5) & 0x1);
                CanbusFactory.sendParam(20,(bytes[offset + 6] >> 4) & 0x1);
                CanbusFactory.sendParam(21,(bytes[offset + 6] >> 3) & 0x1);
                break;
            }
            case 5: {
                // Layout: a big-endian 16-bit value in bytes 2 and 3, unsigned bytes 4 and 5, then
                // byte 6 split into bits 5 to 4 (0 to 3) and its low nibble (0 to 15), into slots
                // 24 to 28; frame type 6 uses the same layout for slots 31 to 35.
                CanbusFactory.sendParam(24,((bytes[offset + 2] << 8) & 0xFF00) | (bytes[offset + 3] & 0xFF));
                CanbusFactory.sendParam(25,bytes[offset + 4] & 0xFF);
                CanbusFactory.sendParam(26,bytes[offset + 5] & 0xFF);
                CanbusFactory.sendParam(27,(bytes[offset + 6] >> 4) & 0x3);
                CanbusFactory.sendParam(28,(bytes[offset + 6]) & 0xF);
                break;
            }
            case 6: {
                CanbusFactory.sendParam(31,((bytes[offset + 2] << 8) & 0xFF00) | (bytes[offset + 3] & 0xFF));
                CanbusFactory.sendParam(32,bytes[offset + 4] & 0xFF);
                CanbusFactory.sendParam(33,bytes[offset + 5] & 0xFF);
                CanbusFactory.sendParam(34,(bytes[offset + 6] >> 4) & 0x3);
                CanbusFactory.sendParam(35,(bytes[offset + 6]) & 0xF);
                break;
            }
            // With countdown at 0, the next run of countdownRunnable decrements it to -1, fails
            // the countdown > 0 test, removes its callbacks and resets it to 5, so no further
            // queries are written.
            case 0x71:
                // A name frame stops the query countdown
                countdown = 0;
                // The name takes the length - 2 bytes after the two header bytes, decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(bytes, offset + 2, length - 2));
                break;
            case 11: {
                // activeValue becomes byte 2 masked with 0x10 only when bit 7 is set, so it is 0
                // or 16. For byte 2 = 0x92, bit 7 is set and 0x92 & 0x10 = 0x10, so slot 38 gets
                // 16, and the low nibble 2 then fills slots 41 and 47; a low nibble of 6 always
                // reports 0.
                int activeValue = 0;
                int carTypeValue1 = 0;
                if (((bytes[offset + 2] >> 7) & 0x1) == 0x01) {
                    int flagBit = bytes[offset + 2] & 0x10;
                    activeValue = flagBit;
                }
                if ((bytes[offset + 2] & 0xF) == 0x06) {
                    carTypeValue1 = 0;
                } else {
                    carTypeValue1 = activeValue;
                }
                CanbusFactory.sendParam(38,carTypeValue1);
                // Low nibble n from 0 to 5 selects a pair of slots: 39 + n gets the low nibble of
                // byte 3 and 45 + n the text after byte 3; nibble 6 clears all six pairs, and
                // nibbles 7 to 15 send only slot 38.
                switch (bytes[offset + 2] & 0xF) {
                    case 0x00:
                        CanbusFactory.sendParam(39,bytes[offset + 3] & 0xF);
                        try {
                            // The text runs from byte 4 to the frame end, length - 4 bytes; UTF-8
                            // is a charset every Java platform must support, so the catch is not
                            // expected to run.
                            String string1 = new String(bytes, offset + 4, length - 4, "UTF-8");
                            CanbusFactory.sendIntArrayString(45,new int[]{0},string1);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 0x01:
                        CanbusFactory.sendParam(40,bytes[offset + 3] & 0xF);
                        try {
                            String string2 = new String(bytes, offset + 4, length - 4, "UTF-8");
                            CanbusFactory.sendIntArrayString(46,new int[]{0},string2);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        break;
                    case 0x02:
                        CanbusFactory.sendParam(41,bytes[offset + 3] & 0xF);
                        try {
                            String string3 = new String(bytes, offset + 4, length - 4, "UTF-8");
                            CanbusFactory.sendIntArrayString(47,new int[]{0},string3);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 0x03:
                        CanbusFactory.sendParam(42,bytes[offset + 3] & 0xF);
                        try {
                            String string4 = new String(bytes, offset + 4, length - 4, "UTF-8");
                            CanbusFactory.sendIntArrayString(48,new int[]{0},string4);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 0x04:
                        CanbusFactory.sendParam(43,bytes[offset + 3] & 0xF);
                        try {
                            String string5 = new String(bytes, offset + 4, length - 4, "UTF-8");
                            CanbusFactory.sendIntArrayString(49,new int[]{0},string5);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 0x05:
                        CanbusFactory.sendParam(44,bytes[offset + 3] & 0xF);
                        try {
                            String string6 = new String(bytes, offset + 4, length - 4, "UTF-8");
                            CanbusFactory.sendIntArrayString(50,new int[]{0},string6);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 0x06:
                        CanbusFactory.sendParam(39,0);
                        CanbusFactory.sendParam(40,0);
                        CanbusFactory.sendParam(41,0);
                        CanbusFactory.sendParam(42,0);
                        CanbusFactory.sendParam(43,0);
                        CanbusFactory.sendParam(44,0);
                        CanbusFactory.sendIntArrayString(45,new int[]{0},"");
                        CanbusFactory.sendIntArrayString(46,new int[]{0},"");
                        CanbusFactory.sendIntArrayString(47,new int[]{0},"");
                        CanbusFactory.sendIntArrayString(48,new int[]{0},"");
                        CanbusFactory.sendIntArrayString(49,new int[]{0},"");
                        CanbusFactory.sendIntArrayString(50,new int[]{0},"");
                        break;
                    default:
                        break;
                }
                break;
            }
            case 0x12: {
                CanbusFactory.sendParam(53,((bytes[offset + 2] << 8) & 0xFF00) | (bytes[offset + 3] & 0xFF));
                CanbusFactory.sendParam(54,((bytes[offset + 4] << 8) & 0xFF00) | (bytes[offset + 5] & 0xFF));
                CanbusFactory.sendParam(55,bytes[offset + 6] & 0xFF);
                CanbusFactory.sendParam(55,bytes[offset + 7] & 0xFF);
                CanbusFactory.sendParam(56,bytes[offset + 8] & 0xFF);
                CanbusFactory.sendParam(57,bytes[offset + 9] & 0xFF);
                break;
            }
            case 0x13: {
                // Bytes 2 to 5 form a big-endian 32-bit int; with bit 7 of byte 2 set the result
                // is negative, so 0x80 0x00 0x00 0x01 arrives as -2147483647. Frame type 0x14 uses
                // the same layout for slots 62 to 65.
                CanbusFactory.sendParam(58,((bytes[offset + 2] << 24) & 0xFF000000)
                        | ((bytes[offset + 3] << 16) & 0xFF0000)
                        | ((bytes[offset + 4] << 8) & 0xFF00)
                        | (bytes[offset + 5] & 0xFF));
                CanbusFactory.sendParam(59,bytes[offset + 6] & 0xFF);
                CanbusFactory.sendParam(60,((bytes[offset + 7] << 24) & 0xFF000000)
                        | ((bytes[offset + 8] << 16) & 0xFF0000)
                        | ((bytes[offset + 9] << 8) & 0xFF00)
                        | (bytes[offset + 10] & 0xFF));
                CanbusFactory.sendParam(61,((bytes[offset + 11] << 8) & 0xFF00) | (bytes[offset + 12] & 0xFF));
                break;
            }
            case 0x14: {
                CanbusFactory.sendParam(62,((bytes[offset + 2] << 24) & 0xFF000000)
                        | ((bytes[offset + 3] << 16) & 0xFF0000)
                        | ((bytes[offset + 4] << 8) & 0xFF00)
                        | (bytes[offset + 5] & 0xFF));
                CanbusFactory.sendParam(63,bytes[offset + 6] & 0xFF);
                CanbusFactory.sendParam(64,((bytes[offset + 7] << 24) & 0xFF000000)
                        | ((bytes[offset + 8] << 16) & 0xFF0000)
                        | ((bytes[offset + 9] << 8) & 0xFF00)
                        | (bytes[offset + 10] & 0xFF));
                CanbusFactory.sendParam(65,((bytes[offset + 11] << 8) & 0xFF00) | (bytes[offset + 12] & 0xFF));
                break;
            }
            case 0x24: {
                // The low 7 bits of byte 2 give the angle, 0 to 127, and bit 7 is passed on
                // separately; byte 0x85 gives angle 5 with bit 1.
                int k = bytes[offset + 2] & 0x7f;
                int angle = k;
                CanbusFactory.sendSteerAngleRaw(angle,0,(bytes[offset + 2] >> 7) & 0x1,50);
                break;
            }
            case 0x0E: {
                // Byte 2 is the key code. After the loop, i equals KeyCanKeyTable2.length when the code is
                // not listed, so a press of an unknown code sends nothing and leaves TemCanKey2 as it
                // was.
                int v1 = bytes[offset + 2] & 0xFF;
                CanKey2 = v1;

                int i = 0;
                for (i = 0; i < KeyCanKeyTable2.length; i++) {
                    if ((CanKey2 == KeyCanKeyTable2[i][0])) {
                        if(CanKey2 != 0) {
                            TemCanKey2 = i;
                        }
                        break;
                    }
                }

                // 1 = key pressed, 0 = key released (releases the last pressed key)
                int p1 = bytes[offset + 3] & 0xFF;
                if (p1 == 1) {
                    if (i < KeyCanKeyTable2.length) {
                        BusSender.sendKey(KeyCanKeyTable2[i][1], 0);
                    }
                } else if (p1 == 0) {
                    // The lookup above runs on release frames too, so a release frame carrying a
                    // listed code first moves TemCanKey2 to that code, and that key is the one
                    // released; the 0x0F path behaves the same.
                    p1 = TemCanKey2;
                    if (p1 < KeyCanKeyTable2.length && TemCanKey2 != 0xFF) {
                        BusSender.sendKey(KeyCanKeyTable2[p1][1], 1);
                    }
                    TemCanKey2 = 255;
                }
                break;
            }
            case 0x0F: {
                // Byte 2 is the key code. After the loop, i equals KeyCanKeyTable.length when the code is
                // not listed, so a press of an unknown code sends nothing and leaves TemCanKey as
                // it was.
                int v1 = bytes[offset + 2] & 0xFF;
                CanKey = v1;

                int i = 0;
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if ((CanKey == KeyCanKeyTable[i][0])) {
                        if(CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }

                // 1 = key pressed, 0 = key released (releases the last pressed key)
                int p1 = bytes[offset + 3] & 0xFF;
                // For a 0x0F frame with bytes 2 and 3 equal to 5 and 1, the code matches row 4 {5,
                // 8}, TemCanKey becomes 4 and sendKey(8, 0) goes out; a later release frame whose
                // code is 5 or unlisted sends sendKey(8, 1). Other values of byte 3 only update
                // the key fields.
                if (p1 == 1) {
                    if (i < KeyCanKeyTable.length) {
                        BusSender.sendKey(KeyCanKeyTable[i][1], 0);
                    }
                } else if (p1 == 0) {
                    p1 = TemCanKey;
                    if (p1 < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                        BusSender.sendKey(KeyCanKeyTable[p1][1], 1);
                    }
                    TemCanKey = 255;
                }
                break;
            }
        }
    }

    /**
     * Shared by stopRunnable, countdownRunnable and frame 0x71; within this class it is set to 5
     * or 0 and decremented by one per run.
     */
    public byte countdown = 5;
    /**
     * Queues countdownRunnable and then sets countdown back to 5, so an ACC-on also restarts a
     * countdown that a 0x71 frame had set to 0.
     */
    public Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            BusSender.post(countdownRunnable);
            countdown = 5;
        }
    };
    // Sends the query commands until the countdown runs out
    public Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Starting from 5, the runs that leave 4, 3, 2 and 1 each write the two queries, four
            // rounds in all; the run that reaches 0 removes the callbacks and restores 5 instead.
            countdown--;
            if (countdown > 0) {
                ToolkitDev.writeMcu(0xe3, 0x81, 1,DataMain.sAccOn);
                ToolkitDev.writeMcu(0xe3, 0x83, 2,0,1);
            } else {
                BusSender.removeCallbacks(countdownRunnable);
                countdown = 5;
            }
        }
    };

    /**
     * Undoes the ACC-on registration first, then drops any queued countdown run, so no query is
     * written after release.
     */
    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(stopRunnable);
        BusSender.removeCallbacks(countdownRunnable);
    }

    /**
     * Only indices 0 to 65, the slot range that parseFrame writes, are answered with their stored
     * value; anything else is ignored.
     */
    @Override
    public void register(IModuleCallback buffer, int index, int value) {
        if (index >= 0 && index < 66) {
            ModuleCallbackList.update(buffer, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] value, float[] floatArray, String[] stringArray) {
        return null;
    }
}
