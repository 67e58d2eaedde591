/*
 * Pushes head-unit state to the MCU through ToolkitDev.writeMcu and handles two inbound frame
 * types. onInit queues the clock task, subscribes sourceInfoTask, three ID3 text tasks and
 * flagTask to main, radio and Bluetooth notifiers, then writes an initial command; onRelease
 * removes each registration one by one and writes the flag command with 0. sourceInfoTask encodes
 * the active app as an id, a status and three value bytes, while the slot tasks send strings as
 * two bytes per character. Inbound frames either set the display name or map a source number to a
 * key through sourceIds.
 */
package app.canbus;

import android.text.format.Time;
import app.bluetooth.BtNotifiers;
import module.radio.DataRadio;
import app.canbus2.ControlHub;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.dvd.DataDvd;
import module.radio.EventRadio;
import module.bt.DataBt;
import module.main.EventMain;
import module.main.DataMain;
import dev.ToolkitDev;

/**
 * Sends system state (clock, source, texts) to the MCU.
 */
public class SystemSyncController extends BaseModule {

    /**
     * Indexed by the source number from type-1 frames minus 1, so only 1 to 9 are valid.
     */
    public int[] sourceIds = {2, 34, 35, 18, 16, 8, 7, 26, 6};

    public Runnable flagTask = new Runnable() {
        @Override
        public void run() {
            // Mirrors ACC state as 1 or 0; onRelease sends the same command with 0.
            if (DataMain.sAccOn == 1) {
                ToolkitDev.writeMcu(0xE3, 0x81, 1, 1);
            } else {
                ToolkitDev.writeMcu(0xE3, 0x81, 1, 0);
            }
        }
    };

    public Runnable noopTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    class Slot1TextTask implements Runnable {
        @Override
        public void run() {
            // For app id 9, slots 2 and 3 are also sent empty right after the title.
            sendSlotText((byte) 1, DataMain.sId3Title);
            if (DataMain.sAppId == 9) {
                sendSlotText((byte) 2, "");
                sendSlotText((byte) 3, "");
            }
        }
    }

    class Slot3TextTask implements Runnable {
        @Override
        public void run() {
            if (DataMain.sAppId == 9) {
                // This clears the shared DataMain.sId3Album itself, not just the copy sent, so
                // later readers also see an empty string.
                DataMain.sId3Album = "";
            }
            sendSlotText((byte) 3, DataMain.sId3Album);
        }
    }

    class Slot2TextTask implements Runnable {
        @Override
        public void run() {
            if (DataMain.sAppId == 9) {
                DataMain.sId3Artist = "";
            }
            sendSlotText((byte) 2, DataMain.sId3Artist);
        }
    }

    // Each character is sent as two bytes, high byte first
    public final void sendSlotText(byte menuCode, String title) {
        if (title == null) {
            title = "";
        }
        // Two bytes per character plus two for the leading 1 and menuCode; "AB" gives length 6 and
        // a 9-int array: E3, C1, 6, 1, code, 0, 0x41, 0, 0x42.
        int length = title.length() * 2 + 2;
        int[] data = new int[length + 3];
        data[0] = 0xE3;
        data[1] = 0xC1;
        data[2] = length;
        data[3] = 1;
        data[4] = menuCode;
        int b;
        for (int i = 0; i < title.length(); i++) {
            // Only the low 16 bits of each value are written, high byte at the odd index 5+2i and
            // low byte at 6+2i.
            b = title.codePointAt(i);
            data[6 + (i << 1)] = b & 0xFF;
            data[5 + (i << 1)] = (b >> 8) & 0xFF;
        }
        ToolkitDev.writeMcu(data);
    }

    public Runnable slot1Task = new Slot1TextTask();
    public Runnable slot3Task = new Slot3TextTask();
    public Runnable slot2Task = new Slot2TextTask();

    @Override
    public void parseFrame(byte[] packet, int offset, int length) {
        if (!hasBytes(packet, offset, length, 1)) {
            return;
        }
        switch (packet[offset]) {
            case 113:
                // Same name handling as type -8 in CanbusController4: everything after the first
                // two bytes.
                if (length < 2 || !hasBytes(packet, offset, length, length)) break;
                String name = new String(packet,offset + 2, length - 2);
                CanbusUtil.setDisplayName(name);
                break;
            case 1:
                if (!hasBytes(packet, offset, length, 4)) break;
                int src = packet[offset + 2];
                // Source numbers outside 1 to 9 are ignored, which keeps the index inside
                // sourceIds.
                if (src < 1 || src > sourceIds.length) {
                    break;
                }
                // A byte of 1 maps to 0, 2 stays 2, and any other value maps to 1.
                int value = 1;
                if (packet[offset + 3] == 1) {
                    value = 0;
                } else if (packet[offset + 3] == 2) {
                    value = 2;
                }
                ControlHub.sendKey(sourceIds[src - 1], value);
                break;
        }
    }

    private static boolean hasBytes(byte[] data, int offset, int len, int count) {
        return data != null && offset >= 0 && count <= len && offset + count <= data.length;
    }

    @Override
    public void onInit() {
        // The same clockTask instance is removed in onRelease.
        CanbusUtil.addToQueueJ(clockTask);
        
        EventMain.NE_ACC_ON.addNotify(sourceInfoTask, 1);
        
        EventMain.NE_APP_ID.addNotify(sourceInfoTask, 1);
        
        EventMain.NE_ID3_TITLE.addNotify(sourceInfoTask, 1);
        
        EventRadio.NE_RADIO_BAND.addNotify(sourceInfoTask, 1);
        
        EventRadio.NE_RADIO_FREQ.addNotify(sourceInfoTask, 1);
        
        EventMain.NE_ID3_TITLE.addNotify(slot1Task, 1);
        
        EventMain.NE_ID3_ALBUM.addNotify(slot3Task, 1);
        
        EventMain.NE_ID3_ARTIST.addNotify(slot2Task, 1);
        
        BtNotifiers.numberNotifier.addNotify(noopTask, 1);
        
        BtNotifiers.phoneStateNotifier.addNotify(sourceInfoTask, 1);
        
        EventMain.NE_ACC_ON.addNotify(flagTask, 1);
        
        // Sent once, after all subscriptions are in place.
        ToolkitDev.writeMcu(0xE3, 0xF1, 1, 1);
    }

    @Override
    public void cmd(int instance, int[] ints, float[] floats, String[] strings) {
        // Only instance 1003 with at least one int triggers the write; the int values themselves
        // are not read.
        if (instance == 1003 && ints != null && ints.length > 0) {
            ToolkitDev.writeMcu(0xE3, -80, 1, 1);
        }
    }

    // Reports the active source and its details
    public Runnable sourceInfoTask = new Runnable() {
        @Override
        public void run() {
            int propId = 0;
            int subCmd = 64, hour = 0, min = 0, sec = 0, cmd = 0;
            // subCmd starts at 64 and is kept by branches that do not overwrite it: phone state 2,
            // apps 8 and 9, and app 4 (which sets 2).
            switch (DataMain.sAppId) {
                case 1:
                    propId = 1;
                    int timeVal = DataRadio.sBand;

                    // Band 65536 gives 1, 65537 or 65538 give 2, 0 or 1 give 3, and anything else
                    // gives 0.
                    if (timeVal - 65536 == 0) {
                        subCmd = 1;
                    } else if (timeVal - 65536 == 1 || timeVal - 65536 == 2) {
                        subCmd = 2;
                    } else if (timeVal == 0 || timeVal == 1) {
                        subCmd = 3;
                    } else {
                        subCmd = 0;
                    }
                    // hour is not sent directly; its low nibble is folded into min. For frequency
                    // 10170 on channel 2, min is 0x13, sec is 0x01 and cmd is 0x70.
                    hour = (DataRadio.sChannel + 1) & 0xf;
                    int timeVal2 = DataRadio.sFreq;

                    min = hour | ((timeVal2 / 10000) << 4);
                    sec = ((timeVal2 / 1000) % 10) << 4 | ((timeVal2 / 100) % 10) & 0xf;
                    cmd = (timeVal2 % 10) & 0xf | (((timeVal2 / 10) % 10) << 4);
                    break;
                case 2:
                    int phoneStatus = DataBt.sPhoneState;
                    // Phone states 3, 4 and 5 map to 48, 16 and 32; state 2 keeps 64, and all
                    // others give 0.
                    if (phoneStatus != 2) {
                        if (phoneStatus == 3) {
                            subCmd = 48;
                        } else if (phoneStatus == 4) {
                            subCmd = 16;
                        } else if (phoneStatus == 5) {
                            subCmd = 32;
                        } else {
                            subCmd = 0;
                        }
                    }
                    propId = 5;
                    break;
                case 4:
                    subCmd = 2;
                    propId = 2;
                    min = DataDvd.sPlayTrack;
                    // The track splits into its low byte in sec and the next byte in min.
                    sec = min & 0xff;
                    min = (min >> 8) & 0xff;
                    break;
                case 8:
                case 9:
                case 10:
                    propId = 8;
                    // Apps 8 and 9 send sTrack split into high and low bytes; app 10 sends subCmd
                    // 0 with zero value bytes.
                    if (DataMain.sAppId != 10) {
                        min = (DataMain.sTrack >> 8) & 0xFF;
                        sec = DataMain.sTrack & 0xFF;
                        break;
                    }
                    subCmd = 0;
                    break;
                default:
                    subCmd = 0;
                    break;
            }
            // Five data bytes follow the header; hour is not among them.
            ToolkitDev.writeMcu(0xE3, 0xC0, 5, propId, subCmd, min, sec, cmd);
        }
    };

    @Override
    public ModuleObject get(int instance, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    // Sends the time as BCD whenever the minute changes
    class ClockTask implements Runnable {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // Each digit goes in its own nibble, so 14:07 yields hours 0x14 and minutes 0x07.
            byte hours = (byte) (((t.hour / 10) << 4) | (t.hour % 10 & 0xf));
            byte minutes = (byte) (((t.minute / 10) << 4) | (t.minute % 10 & 0xf));
            // lastMinute starts at -1 (0xFF), which no value from 0x00 to 0x59 equals, so the
            // first run always sends.
            if (minutes != lastMinute) {
                lastMinute = minutes;
                ToolkitDev.writeMcu(0xE3, 0xA0, 2, hours, minutes);
            }
        }
    }

    public byte lastMinute = (byte) -1;

    public Runnable clockTask = new ClockTask();
    @Override
    public void onRelease() {
        CanbusUtil.removeFromQueueJ(clockTask);
        EventMain.NE_ACC_ON.removeNotify(sourceInfoTask);
        EventMain.NE_APP_ID.removeNotify(sourceInfoTask);
        EventMain.NE_ID3_TITLE.removeNotify(sourceInfoTask);
        EventRadio.NE_RADIO_BAND.removeNotify(sourceInfoTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(sourceInfoTask);
        EventMain.NE_ID3_TITLE.removeNotify(slot1Task);
        EventMain.NE_ID3_ALBUM.removeNotify(slot3Task);
        EventMain.NE_ID3_ARTIST.removeNotify(slot2Task);
        BtNotifiers.numberNotifier.removeNotify(noopTask);
        BtNotifiers.phoneStateNotifier.removeNotify(sourceInfoTask);
        EventMain.NE_ACC_ON.removeNotify(flagTask);
        // The same flag command flagTask sends when ACC is off.
        ToolkitDev.writeMcu(0xE3, 0x81, 1, 0);
    }

    @Override
    public void register(IModuleCallback request, int priority, int extra) {
    }
}
