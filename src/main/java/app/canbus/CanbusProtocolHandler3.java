/*
 * Translates frames from a vehicle bus into platform actions and settings, and sends commands back
 * to the MCU. parseFrame is the inbound path: it checks bounds, picks a branch by the byte after
 * the offset, and turns payload bits into CanbusFactory parameters, key events through BusSender,
 * radio, disc or phone commands, or text rows kept in musicInfo and musicInfo2. cmd and the
 * Runnables are the outbound path, writing raw bytes through ToolkitDev.writeMcu. onInit fills the
 * settings, blanks the text tables and queues requestTask, pollTask and the ACC-on resetTask, and
 * onRelease takes all three off again. State such as channelMask, keyMode, autoReverse,
 * panelKeyIndex and headValue carries over between frames, so the effect of a frame depends on the
 * frames before it.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ToolkitPlatform;
import util.ModuleCallbackList;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import dev.ToolkitDev;
import android.os.SystemProperties;

import java.lang.reflect.Array;

import app.canbus2.BusSender;
import module.canbus.DataCanbus;
import module.canbus.analysis.Type1Xp1Data;
import module.radio.DataRadio;
import module.radio.HandlerRadio;
import module.dvd.DataDvd;
import module.bt.DataBt;
import util.JumpPage;

public class CanbusProtocolHandler3 extends BaseModule {
    /**
     * Channel byte from the last -48 text frame. It is static so the static sendKey can use it,
     * and it is reused as the channel argument in cmd and for the panel keys 54 to 57.
     */
    public static int channelMask;
    // Pairs of {bus key code, key event}
    public int[][] archType;
    /**
     * Index into archType of the steering key still held down, or 255 when none. A type-17 frame
     * sets it on a matching code, and a release frame consumes it and resets it.
     */
    public int autoReverse = 255;
    /**
     * Unsigned key code read from byte 4 of the last type-17 frame that was long enough and
     * arrived while the bus was enabled.
     */
    public int keyCode;
    /**
     * Byte 2 of the last type-33 frame with bit 7 forced on, so panel key 10 becomes code 138.
     */
    public int panelKeyCode;
    /**
     * archType row of the panel key currently held, or 255 when none. It is reset after each
     * release frame.
     */
    public int panelKeyIndex;
    /**
     * True while the latest text frame kept the same channel as the one before. Only then are
     * lines after 0 merged into the stored tables.
     */
    public boolean isSame;
    /**
     * Reset to 0 together with headValue when ACC comes on.
     */
    public int fourValue;
    /**
     * Last knob position from a type-34 frame. Each new position is compared with it to count the
     * steps to replay.
     */
    public int headValue;
    /**
     * Last mode byte seen in a -45 frame. It starts at -1, so the first such frame always differs
     * and reaches switchSource. Panel keys 54 to 57 send only while it is not 0.
     */
    public int keyMode;
    public int lineIndex;

    /**
     * Text rows for groups 10 to 13, three lines each, indexed [group - 10][line].
     */
    public String[][] musicInfo2;
    /**
     * Text rows for groups 0 to 4, three lines each, indexed [group][line].
     */
    public String[][] musicInfo;

    public Runnable pollTask;
    /**
     * Countdown for retryTask. resetTask sets it to 5, and retryTask restores it to 5 when it
     * stops.
     */
    public int requestCount;
    public Runnable requestTask;
    public Runnable resetTask;
    public Runnable retryTask;
    public Runnable sendTask;
    /**
     * Holds the text group from the header. For groups 10 to 13 it is replaced by the row index 0
     * to 3.
     */
    public int sourceCounter;

    public CanbusProtocolHandler3() {
        // parseFrame looks codes up by linear scan, and the first row with a matching code wins.
        // Codes 130 and 6 both yield key event 3. Rows whose event is -1 are sent like any other
        // row.
        this.archType = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 4}, {6, 3}, {7, -1}, {8, 33}, {9, 32},
                {13, 34}, {14, 35}, {15, 29}, {23, 1}, {98, 16}, {101, 11}, {11, 2}, {129, 0}, {130, 3}, {131, 4},
                {134, 6}, {133, 38}, {138, -1}, {139, -1}, {140, -1}, {141, -1}, {142, -1}, {143, -1}, {144, 36},
                {145, 11}, {146, 1}, {147, 56}, {151, 34}, {152, 35}, {153, 32}, {154, 33}, {159, -1}, {164, -1},
                {168, -1}, {170, 29}, {172, 2}, {173, 24}, {174, 39}, {176, -1}, {177, -1}, {178, -1}, {179, -1},
                {180, -1}, {181, -1}, {182, -1}, {183, -1}, {184, -1}, {185, -1}, {186, 54}, {187, 54}, {188, 28},
                {189, 27}, {190, 39}, {191, 9}};
        this.keyMode = -1;
        this.panelKeyIndex = 255;
        // Entries start as null. onInit blanks them with clearTexts before any frame is stored, so
        // joinTexts never sees a null cell from these tables.
        this.musicInfo = (String[][]) Array.newInstance(String.class, new int[]{5, 3});
        this.musicInfo2 = (String[][]) Array.newInstance(String.class, new int[]{4, 3});
        this.headValue = 0;
        this.fourValue = 0;
        this.pollTask = new Runnable() {
            public final void run() {
                BusUtils.poll();
            }
        };
        this.sendTask = new Runnable() {
            public final void run() {
                CanbusProtocolHandler3.dispatchDisplayMode(CanbusProtocolHandler3.this,
                        DataMain.sLanguage);
            }
        };
        // Registered for ACC on in onInit. It zeroes the knob baseline so the next knob frame
        // counts from 0, and it starts retryTask with a fresh budget of 5.
        this.resetTask = new Runnable() {
            public final void run() {
                CanbusProtocolHandler3 protocolHandler3 = CanbusProtocolHandler3.this;
                protocolHandler3.headValue = 0;
                protocolHandler3.fourValue = 0;
                BusSender.addRunnable(protocolHandler3.retryTask);
                CanbusProtocolHandler3.this.requestCount = 5;
            }
        };
        // Each run decrements requestCount. While the result is above 0, it writes a request whose
        // fourth byte depends on CanBusState.lockState (0, 1 or 2); any other value writes
        // nothing. Starting from 5, the runs see 4, 3, 2 and 1, so four runs can write. The run
        // that reaches 0 removes the task and restores the count to 5.
        this.retryTask = new Runnable() {
            public final void run() {
                int remaining = CanbusProtocolHandler3.this.requestCount - 1;
                CanbusProtocolHandler3.this.requestCount = remaining;
                if (remaining > 0) {
                    int lock = CanBusState.lockState;
                    if (lock != 0) {
                        if (lock != 1) {
                            if (lock == 2) {
                                ToolkitDev.writeMcu(227, 2, 36, 61, 3);
                            }
                        } else {
                            ToolkitDev.writeMcu(227, 2, 36, 28, 3);
                        }
                    } else {
                        ToolkitDev.writeMcu(227, 2, 36, 9, 3);
                    }
                } else {
                    BusSender.removeRunnable(CanbusProtocolHandler3.this.retryTask);
                    CanbusProtocolHandler3.this.requestCount = 5;
                }
            }
        };
        // A single fixed write. onInit queues it only on a port screen.
        this.requestTask = new Runnable() {
            public final void run() {
                ToolkitDev.writeMcu(227, 2, 10, 1, 50);
            }
        };
    }

    /**
     * Static bridge that sendTask uses to reach the instance method.
     */
    public static void dispatchDisplayMode(CanbusProtocolHandler3 handler, int mode) {
        handler.sendDisplayMode(mode);
    }

    public final int getDisplayMode() {
        // sLanguage 1 maps to 2, and anything else to 1.
        if (DataMain.sLanguage == 1) {
            return 2;
        }
        return 1;
    }

    /**
     * The last byte comes from getDisplayMode, so it writes 2 when sLanguage is 1 and 1 otherwise.
     */
    public final void sendDisplayMode(int mode) {
        ToolkitDev.writeMcu(227, 2, -102, 1, getDisplayMode());
    }

    /**
     * Concatenates every cell row by row with no separator, so rows {"A","B",""} and {"C","",""}
     * give "ABC". The text sent on for a frame is therefore the whole table, not only its own
     * line.
     */
    public final String joinTexts(String[][] texts) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < texts.length; i++) {
            for (int i2 = 0; i2 < texts[i].length; i2++) {
                stringBuffer.append(texts[i][i2]);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Sets every cell to the empty string in place. The arrays themselves are kept, so the fields
     * still refer to the same tables.
     */
    public final void clearTexts(String[][] texts) {
        for (int i = 0; i < texts.length; i++) {
            for (int i2 = 0; i2 < texts[i].length; i2++) {
                texts[i][i2] = "";
            }
        }
    }

    @Override
    public void onInit() {
        // The settings are filled before any task is queued.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.primaryFlag = 1;
        this.settings.secondaryFlag = 1;
        this.settings.tertiaryFlag = 1;
        this.settings.extraFlag = 1;
        clearTexts(this.musicInfo);
        clearTexts(this.musicInfo2);
        // requestTask is queued only when ToolkitPlatform.isScreenPort() is true, but onRelease
        // removes it in every case.
        if (ToolkitPlatform.isScreenPort()) {
            CanbusFactory.addToQueueI(this.requestTask);
        }
        // pollTask and the ACC-on hook are added only if CanBusState.isEnabled() holds at init
        // time; a later change to that flag does not add them here.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.pollTask);
            EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        }
    }

    /**
     * Each argument is cast to byte, so values above 127 wrap. For example 218 becomes -38, the
     * same byte that sendKey writes directly.
     */
    public final void sendCommand(int command, int channel, int data1, int data2) {
        ToolkitDev.writeMcu(-29, 3, (byte) command, (byte) channel, (byte) data1, (byte) data2);
    }

    /**
     * parseFrame calls this when the -45 mode byte changes. It does nothing when
     * DataMain.syncEnabled is false or the phone state is 3, 4 or 5, and in those cases the widget
     * update below is skipped as well.
     */
    public final void switchSource(int source) {
        if (!DataMain.syncEnabled) {
            return;
        }
        if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
            return;
        }
        // For 1 or 2 the sync app is launched unless com.valdetra.canbus is on top. 0 exits it when on
        // top. Any value is still forwarded below.
        if (source == 1) {
            if (!JumpPage.topApp().equals("com.valdetra.canbus")) {
                JumpPage.activityByIntentName("com.valdetra.canbus.sync");
            }
        } else if (source == 2) {
            if (!JumpPage.topApp().equals("com.valdetra.canbus")) {
                JumpPage.activityByIntentName("com.valdetra.canbus.sync");
            }
        } else if (source == 0 && JumpPage.topApp().equals("com.valdetra.canbus")) {
            JumpPage.bringFrontToBack();
        }
        // Pushes the raw mode to CanBusState.widgetSlots under index 100.
        ModuleCallbackList.update(CanBusState.widgetSlots, 100, new int[]{source}, null, null);
    }

    @Override
    public void register(IModuleCallback busBuffer, int index, int extra) {
        // Index must be 0 to 116, and other values are ignored without any callback. The value is
        // read from CanBusState.slotValues at call time.
        if (index >= 0 && index < 117) {
            ModuleCallbackList.update(busBuffer, index, CanBusState.slotValues[index]);
        }
    }

    /**
     * Maps a key event from archType to a panel code and writes it with the current channelMask:
     * 32 gives 14, 33 gives 15, 34 gives 12, 35 gives 13, 3 gives 10, 4 gives 11, 29 gives 16, and
     * anything else gives 0.
     */
    public static void sendKey(int keyCode) {
        // Starts at 14, so keyCode 32 keeps it without entering any branch.
        int code = 14;
        if (keyCode != 32) {
            if (keyCode == 33) {
                code = 15;
            } else if (keyCode == 34) {
                code = 12;
            } else if (keyCode == 35) {
                code = 13;
            } else {
                if (keyCode == 3) {
                    code = 10;
                } else if (keyCode == 4) {
                    code = 11;
                } else if (keyCode == 29) {
                    code = 16;
                } else {
                    code = 0;
                }
            }
        }
        ToolkitDev.writeMcu(-29, 3, -38, channelMask, 2, (byte) code);
    }

    /**
     * Returns 1 for the events that parseFrame routes to sendKey instead of BusSender when app 12
     * or 13 is active, and 0 otherwise.
     */
    public static int getSpecialKey(int keyCode) {
        return (keyCode == 32 || keyCode == 33 || keyCode == 34 || keyCode == 35 || keyCode == 27 || keyCode == 28
                || keyCode == 3 || keyCode == 4 || keyCode == 29) ? 1 : 0;
    }

    @Override
    public void onRelease() {
        // Removes all three tasks, whatever conditions let onInit add them.
        CanbusFactory.removeFromQueueI(this.requestTask);
        CanbusFactory.removeFromQueueJ(this.pollTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
    }

    @Override
    public void cmd(int command, int[] values, float[] floatValues, String[] strings) {
        // Forwards UI commands as MCU writes. Each case checks a minimum value count with
        // hasLength, and unknown commands or short arrays are dropped. Case 1 needs no values.
        switch (command) {
            case 0:
                if (hasLength(values, 2))
                    sendCommand((byte) 218, channelMask, values[0], values[1]);
                return;
            case 1:
                sendCommand((byte) 220, channelMask, 208, 0);
                return;
            case 6:
                if (hasLength(values, 3))
                    ToolkitDev.writeMcu(227, 2, (byte) values[0], (byte) values[1], values[2]);
                return;
            case 4:
                if (hasLength(values, 2))
                    ToolkitDev.writeMcu(227, 2, 109, (byte) values[0], (byte) values[1]);
                return;
            case 5:
                if (hasLength(values, 2))
                    ToolkitDev.writeMcu(227, 2, -14, (byte) values[0], (byte) values[1]);
                return;
            case 3:
                if (hasLength(values, 2))
                    ToolkitDev.writeMcu(227, 2, -102, (byte) values[0], (byte) values[1]);
                return;
        }
    }

    @Override
    public void parseFrame(byte[] buf, int offset, int length) {
        // Rejects a null buffer, a negative offset, frames shorter than 2 and frames that run past
        // the end of buf. Byte offset+1 is the type, and byte offset+0 is never read.
        if (buf == null || offset < 0 || length < 2 || length > buf.length - offset) {
            return;
        }
        int typeIndex = offset + 1;
        // Bytes are compared as signed values, so -48 here matches 0xD0 in the frame.
        byte packetType = buf[typeIndex];
        if (packetType == -123) {
            if (length < 4) {
                return;
            }
            // Bit 0 of byte 3 becomes param 102.
            CanbusFactory.sendParam(102, buf[offset + 3] & 1);
        } else if (packetType == -48) {
            // Text frame: the header byte selects the text group and line
            if (length < 4) {
                return;
            }
            // isSame is recomputed for every text frame, before this frame's channel overwrites
            // channelMask.
            isSame = false;
            int previousChannel = channelMask;
            int channelIndex = offset + 2;
            if (previousChannel == (buf[channelIndex] & 255)) {
                isSame = true;
            }
            CanbusFactory.sendParam(112, channelMask = buf[channelIndex] & 255);
            byte header = buf[offset + 3];
            int highNibble = header >> 4;
            int type = highNibble & 15;
            String musicStr;
            // Type 15 carries 16 raw bytes instead of text. They go to widget slot 113 as signed
            // values, and the string sent later is empty.
            if (type == 15) {
                if (length < 20) {
                    return;
                }
                int[] to1Array = new int[16];
                for (int i = 0; i < 16; i++) {
                    to1Array[i] = buf[offset + 4 + i];
                }
                ModuleCallbackList.update(CanBusState.widgetSlots, 113, to1Array);
                musicStr = "";
            } else {
                StringBuilder musicStrBuilder = new StringBuilder();
                // end is the last index of the frame, so i < end keeps buf[i + 1] inside it, and
                // an odd trailing byte is ignored. The bytes 0x00 0x41 append 'A'.
                int end = offset + length - 1;
                // UTF-16 big endian text, terminated by a zero character
                for (int i = offset + 4; i < end && (buf[i] != 0 || buf[i + 1] != 0); i += 2) {
                    musicStrBuilder.append((char) (buf[i] << 8 & 65535 | buf[i + 1] & 255));
                }
                musicStr = musicStrBuilder.toString();
            }
            int group = highNibble & 15;
            this.sourceCounter = group;
            int line = header & 15;
            this.lineIndex = line;
            if (line >= 0 && line < 3) {
                if (isSame && line > 0) {
                    // A group outside 0 to 4 and 10 to 13, such as 7, stores nothing and leaves
                    // musicStr as the single line.
                    if (group >= 0 && group < 5) {
                        String[][] texts = this.musicInfo;
                        if (texts != null && texts[group] != null) {
                            texts[group][line] = musicStr;
                        }
                        musicStr = joinTexts(texts);
                    } else if (group >= 10 && group <= 13) {
                        // Group 11 maps to row 1 of musicInfo2. From here sourceCounter holds the
                        // row, not the group.
                        int row = group - 10;
                        this.sourceCounter = row;
                        String[][] texts = this.musicInfo2;
                        if (texts != null && texts[row] != null) {
                            texts[row][line] = musicStr;
                        }
                        musicStr = joinTexts(texts);
                    }
                } else {
                    // A type-15 frame also reaches this branch when line is 0 or the channel
                    // changed. It clears both tables even though its group of 15 stores nothing.
                    clearTexts(this.musicInfo);
                    clearTexts(this.musicInfo2);
                    int current = this.sourceCounter;
                    if (current >= 0 && current < 5) {
                        String[][] texts = this.musicInfo;
                        if (texts != null && texts[current] != null) {
                            texts[current][this.lineIndex] = musicStr;
                        }
                    } else if (current >= 10 && current <= 13) {
                        int row = current - 10;
                        this.sourceCounter = row;
                        String[][] texts = this.musicInfo2;
                        if (texts != null && texts[row] != null) {
                            texts[row][this.lineIndex] = musicStr;
                        }
                    }
                }
            }
            // Sent for every text frame that passes the length checks, including type 15 and lines
            // above 2. It carries the raw type and line so the receiver can tell them apart.
            CanbusFactory.sendIntArrayString(114, new int[]{type, line}, musicStr);
        } else if (packetType == -32) {
            int maxFraction = 99;
            if (length < 3) {
                return;
            }
            byte command = buf[offset + 2];
            // Command 1 opens the media app first, then maps band bytes 1 to 4 to the four band
            // values. Any other byte only opens the app.
            if (command == 1) {
                if (length < 4) {
                    return;
                }
                JumpPage.launchMediaApp();
                int band = buf[offset + 3] & 255;
                if (band == 1) {
                    DataRadio.sCmd.band(65536);
                } else if (band == 2) {
                    DataRadio.sCmd.band(65537);
                } else if (band == 3) {
                    DataRadio.sCmd.band(0);
                } else if (band == 4) {
                    DataRadio.sCmd.band(1);
                }
            } else if (command == 2) {
                if (length < 5) {
                    return;
                }
                // Big-endian 16-bit frequency: the bytes 0x22 0x2E give 8750.
                int high = (buf[offset + 3] & 255) << 8;
                int frequency = buf[offset + 4] & 255 | high;
                DataRadio.sCmd.freq(1, frequency);
            } else if (command == 3) {
                if (length < 5) {
                    return;
                }
                // Integer part and fraction: bytes 87 and 50 give 87 * 100 + 50 = 8750. A fraction
                // of 120 is clamped to 99, giving 8799.
                int fraction = buf[offset + 4] & 255;
                int clamped = fraction <= 99 ? fraction : maxFraction;
                int frequency = (buf[offset + 3] & 255) * 100 + clamped;
                DataRadio.sCmd.freq(1, frequency);
            } else if (command == 4) {
                if (length < 4) {
                    return;
                }
                HandlerRadio.selectChannel(buf[offset + 3] & 255);
            } else if (command == 22) {
                // Command 22 needs no bytes beyond the command byte.
                JumpPage.audioPlayer();
            } else {
                // Commands 6 to 13 drive the disc player. Commands 8 and 9 both switch random on,
                // and 11 to 13 all stop.
                switch (command) {
                    case 6:
                        if (length >= 4) {
                            DataDvd.sCmd.track(buf[offset + 3] & 255);
                        }
                        break;
                    case 7: {
                        if (length < 4) {
                            break;
                        }
                        // The page is opened before the state byte is checked, so states other
                        // than 1 and 2 still open it.
                        JumpPage.navi();
                        int state = buf[offset + 3] & 255;
                        if (state == 1) {
                            DataDvd.sCmd.play();
                        } else if (state == 2) {
                            DataDvd.sCmd.pause();
                        }
                        break;
                    }
                    case 8:
                    case 9:
                        DataDvd.sCmd.random(1);
                        break;
                    case 10:
                        DataDvd.sCmd.random(0);
                        break;
                    case 11:
                    case 12:
                    case 13:
                        DataDvd.sCmd.stop();
                        break;
                    default:
                        break;
                }
            }
        } else if (packetType == -16) {
            // Everything from offset+2 onward, decoded with the platform default charset.
            CanbusFactory.sendText(new String(buf, offset + 2, length - 2));
        } else if (packetType == 65) {
            // Needs bytes 2 to 9. In order, they go to radarRl, radarRml, radarRmr, radarRr,
            // radarFl, radarFml, radarFmr and radarFr, each converted by CarGetRadarDistance.
            if (CanBusState.isEnabled() && length >= 10) {
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(buf[offset + 2] & 255));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(buf[offset + 3] & 255));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(buf[offset + 4] & 255));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(buf[offset + 5] & 255));
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(buf[offset + 6] & 255));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(buf[offset + 7] & 255));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(buf[offset + 8] & 255));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(buf[offset + 9] & 255));
            }
        } else if (packetType == -46) {
            if (length < 6) {
                return;
            }
            int low = buf[offset + 4] & 255;
            // Little-endian: byte 4 is the low byte and byte 5 the high byte, so 0x10 0x27 gives
            // 10000.
            CanbusFactory.sendParam(111, buf[offset + 5] << 8 & 65535 | low);
        } else if (packetType == -45) {
            // Requires DataCanbus.sExistSync to be non-zero. The mode byte is kept signed.
            if (DataCanbus.sExistSync != 0 && length >= 5) {
                int index = offset + 3;
                // switchSource runs only when the mode changes, while params 109 and 110 are sent
                // on every frame.
                if (this.keyMode != buf[index]) {
                    this.keyMode = buf[index];
                    switchSource(buf[index]);
                }
                CanbusFactory.sendParam(109, buf[index]);
                CanbusFactory.sendParam(110, buf[offset + 4]);
            }
        } else if (packetType == 17) {
            if (length < 4) {
                return;
            }
            // typeIndex + 2 is offset + 3. This param is sent even when the bus is disabled or the
            // frame is shorter than 10.
            CanbusFactory.sendParam(106, buf[typeIndex + 2] & 255);
            if (CanBusState.isEnabled() && length >= 10) {
                int byteKey42 = buf[offset + 4];
                int byteKey5 = buf[offset + 5];
                keyCode = byteKey42 & 255;
                int id = 0;
                // id stops at the matching row, or at archType.length when the code is absent.
                // autoReverse is updated only on a match with a non-zero code, and a release with
                // a known code also overwrites it.
                while (id < this.archType.length) {
                    if (keyCode == this.archType[id][0]) {
                        if (keyCode != 0) {
                            autoReverse = id;
                        }
                        break;
                    }
                    id++;
                }
                int byteKey52 = keyCode;
                // Codes 5 and 6 bypass the table. On press (byte 5 equal to 1) they send a full
                // down-up pair at once, and they send nothing on release.
                if (byteKey52 != 5) {
                    if (byteKey52 != 6) {
                        int action = byteKey5 & 255;
                        // For other codes, action 1 sends the down event (0) and leaves
                        // autoReverse on that row. Action 0 sends the up event (1) for the stored
                        // row, so a release frame whose code is 0 or missing from the table still
                        // releases the key pressed earlier. autoReverse then returns to 255.
                        if (action == 1) {
                            if (id < this.archType.length) {
                                BusSender.sendKeyEvent(this.archType[id][1], 0);
                            }
                        } else if (action == 0) {
                            if (this.autoReverse < this.archType.length && this.autoReverse != 255) {
                                BusSender.sendKeyEvent(this.archType[this.autoReverse][1], 1);
                            }
                            this.autoReverse = 255;
                        }
                    } else if ((byteKey5 & 255) == 1) {
                        // Phone state 4 always gets event 18. Otherwise the event is 18 when
                        // isExtraCalling() is true and 4 when it is not.
                        if (DataBt.sPhoneState != 4) {
                            if (ModuleMain.getInstance().isExtraCalling()) {
                                BusSender.sendKeyEvent(18, 0);
                                BusSender.sendKeyEvent(18, 1);
                            } else {
                                BusSender.sendKeyEvent(4, 0);
                                BusSender.sendKeyEvent(4, 1);
                            }
                        } else {
                            BusSender.sendKeyEvent(18, 0);
                            BusSender.sendKeyEvent(18, 1);
                        }
                    }
                } else if ((byteKey5 & 255) == 1) {
                    // Phone states 3, 4 and 5 get event 26. Otherwise the event is 26 when
                    // isExtraCalling() is true and 3 when it is not.
                    int mode = DataBt.sPhoneState;
                    if (mode != 3 && mode != 4 && mode != 5) {
                        if (ModuleMain.getInstance().isExtraCalling()) {
                            BusSender.sendKeyEvent(26, 0);
                            BusSender.sendKeyEvent(26, 1);
                        } else {
                            BusSender.sendKeyEvent(3, 0);
                            BusSender.sendKeyEvent(3, 1);
                        }
                    } else {
                        BusSender.sendKeyEvent(26, 0);
                        BusSender.sendKeyEvent(26, 1);
                    }
                }
                // Runs for every enabled frame of length 10 or more. It passes byte 9 and then
                // byte 8, with the arguments true and 540.
                CanbusFactory.sendSteerAngleSigned16(buf[offset + 9] & 255, buf[offset + 8] & 255, true, 540);
            }
        } else if (packetType == 18) {
            if (length < 5) {
                return;
            }
            byte byteKey51 = buf[offset + 4];
            // When CanBusState.reverseFlag is 1, bits 7 and 6 swap which of params 1 and 2 they
            // feed. Bits 5 to 3 always go to params 3 to 5.
            if (CanBusState.reverseFlag == 1) {
                CanbusFactory.sendParam(2, (byteKey51 >> 7) & 1);
                CanbusFactory.sendParam(1, (byteKey51 >> 6) & 1);
            } else {
                CanbusFactory.sendParam(1, (byteKey51 >> 7) & 1);
                CanbusFactory.sendParam(2, (byteKey51 >> 6) & 1);
            }
            CanbusFactory.sendParam(3, (byteKey51 >> 5) & 1);
            CanbusFactory.sendParam(4, (byteKey51 >> 4) & 1);
            CanbusFactory.sendParam(5, (byteKey51 >> 3) & 1);
        } else if (packetType == 33) {
            if (length < 3) {
                return;
            }
            int keyIndex = offset + 2;
            byte key = buf[keyIndex];
            // Page keys 31, 36 and 40 are handled first. Keys 10 to 15 and 48 to 50 act on the
            // current app from DataMain.sAppId.
            if (key == 31) {
                JumpPage.aux();
            } else if (key == 36) {
                JumpPage.audioPlayer();
            } else if (key == 40) {
                JumpPage.btPageDialByKey();
            } else {
                switch (key) {
                    // With n = key - 9, app 8 or 9 gets n through HandlerMain.update, app 4 gets
                    // track n - 1, app 1 gets radio channel n, and app 2 gets phone key n + 2. So
                    // key 10 sends 1, track 0, channel 1 or phone key 3, and key 15 sends 6, track
                    // 5, channel 6 or phone key 8.
                    case 10: {
                        int source = DataMain.sAppId;
                        if (source == 8 || source == 9) {
                            HandlerMain.update(37, source, 8, 1);
                        } else if (source == 4) {
                            DataDvd.sCmd.track(0);
                        } else if (source == 1) {
                            HandlerRadio.selectChannel(1);
                        } else if (source == 2) {
                            DataBt.sCmd.key(3);
                        }
                        break;
                    }
                    case 11: {
                        int source = DataMain.sAppId;
                        if (source == 8 || source == 9) {
                            HandlerMain.update(37, source, 8, 2);
                        } else if (source == 4) {
                            DataDvd.sCmd.track(1);
                        } else if (source == 1) {
                            HandlerRadio.selectChannel(2);
                        } else if (source == 2) {
                            DataBt.sCmd.key(4);
                        }
                        break;
                    }
                    case 12: {
                        int source = DataMain.sAppId;
                        if (source == 8 || source == 9) {
                            HandlerMain.update(37, source, 8, 3);
                        } else if (source == 4) {
                            DataDvd.sCmd.track(2);
                        } else if (source == 1) {
                            HandlerRadio.selectChannel(3);
                        } else if (source == 2) {
                            DataBt.sCmd.key(5);
                        }
                        break;
                    }
                    case 13: {
                        int source = DataMain.sAppId;
                        if (source == 8 || source == 9) {
                            HandlerMain.update(37, source, 8, 4);
                        } else if (source == 4) {
                            DataDvd.sCmd.track(3);
                        } else if (source == 1) {
                            HandlerRadio.selectChannel(4);
                        } else if (source == 2) {
                            DataBt.sCmd.key(6);
                        }
                        break;
                    }
                    case 14: {
                        int source = DataMain.sAppId;
                        if (source == 8 || source == 9) {
                            HandlerMain.update(37, source, 8, 5);
                        } else if (source == 4) {
                            DataDvd.sCmd.track(4);
                        } else if (source == 1) {
                            HandlerRadio.selectChannel(5);
                        } else if (source == 2) {
                            DataBt.sCmd.key(7);
                        }
                        break;
                    }
                    case 15: {
                        int source = DataMain.sAppId;
                        if (source == 8 || source == 9) {
                            HandlerMain.update(37, source, 8, 6);
                        } else if (source == 4) {
                            DataDvd.sCmd.track(5);
                        } else if (source == 1) {
                            HandlerRadio.selectChannel(6);
                        } else if (source == 2) {
                            DataBt.sCmd.key(8);
                        }
                        break;
                    }
                    // Keys 48 to 50 continue the numbering at 7 to 9 for apps 8 and 9, and at
                    // phone keys 9 to 11. Apps 4 and 1 ignore them.
                    case 48: {
                        int source = DataMain.sAppId;
                        if (source == 8 || source == 9) {
                            HandlerMain.update(37, source, 8, 7);
                        } else if (source == 2) {
                            DataBt.sCmd.key(9);
                        }
                        break;
                    }
                    case 49: {
                        int source = DataMain.sAppId;
                        if (source == 8 || source == 9) {
                            HandlerMain.update(37, source, 8, 8);
                        } else if (source == 2) {
                            DataBt.sCmd.key(10);
                        }
                        break;
                    }
                    case 50: {
                        int source = DataMain.sAppId;
                        if (source == 8 || source == 9) {
                            HandlerMain.update(37, source, 8, 9);
                        } else if (source == 2) {
                            DataBt.sCmd.key(11);
                        }
                        break;
                    }
                    case 51:
                        if (DataMain.sAppId == 2) {
                            DataBt.sCmd.key(2);
                        }
                        break;
                    case 52:
                        if (DataMain.sAppId == 2) {
                            DataBt.sCmd.key(13);
                        }
                        break;
                    case 53:
                        if (DataMain.sAppId == 2) {
                            DataBt.sCmd.key(14);
                        }
                        break;
                    case 54:
                        // Keys 54 to 57 send sendCommand(218, channelMask, 1, n) with n from 1 to
                        // 4, only while keyMode from the last -45 frame is non-zero. The initial
                        // -1 counts as non-zero.
                        if (keyMode != 0) {
                            sendCommand(218, channelMask, 1, 1);
                        }
                        break;
                    case 55:
                        if (keyMode != 0) {
                            sendCommand(218, channelMask, 1, 2);
                        }
                        break;
                    case 56:
                        if (keyMode != 0) {
                            sendCommand(218, channelMask, 1, 3);
                        }
                        break;
                    case 57:
                        if (keyMode != 0) {
                            sendCommand(218, channelMask, 1, 4);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Key events run after the page or app handling above, for the same frame.
            if (CanBusState.isEnabled() && length >= 4) {
                // Panel keys use the table codes with the high bit set
                panelKeyCode = buf[keyIndex] & 255 | 128;
                byte state = buf[offset + 3];
                int index = 0;
                while (index < this.archType.length) {
                    if (panelKeyCode == this.archType[index][0]) {
                        if (panelKeyCode != 0) {
                            panelKeyIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // A non-zero state is a press. The down event goes out and the method returns,
                // leaving panelKeyIndex set for the release. A panel key missing from the table
                // keeps any earlier panelKeyIndex.
                if ((state & 255) != 0) {
                    if (index < this.archType.length) {
                        BusSender.sendKeyEvent(this.archType[index][1], 0);
                    }
                    return;
                }
                // On release the stored row is used. In apps 12 and 13, events accepted by
                // getSpecialKey go through sendKey instead of BusSender: panel key 2 gives code
                // 130 and event 3, which there is written by sendKey as code 10.
                if (index <= this.archType.length) {
                    int pressed = panelKeyIndex;
                    if (pressed != 255) {
                        int source = DataMain.sAppId;
                        if ((source != 13 && source != 12) || getSpecialKey(this.archType[pressed][1]) != 1) {
                            BusSender.sendKeyEvent(this.archType[panelKeyIndex][1], 1);
                        } else {
                            sendKey(this.archType[panelKeyIndex][1]);
                        }
                    }
                }
                // Reset after every release frame, whether or not an event was sent.
                panelKeyIndex = 255;
            }
        } else if (packetType == 34) {
            if (CanBusState.isEnabled() && length >= 4) {
                byte knob = buf[offset + 2];
                byte position = buf[offset + 3];
                // Only knob 1 is handled, and its position is a signed byte.
                if (knob == 1) {
                    int previous = this.headValue;
                    if (position != previous) {
                        // Replay the knob movement as single steps
                        if (position > previous) {
                            // A move from 2 to 5 sends three down events of 7 and one up event. A
                            // move from 5 to 3 sends two down events of 8 and one up. headValue
                            // does not change inside the loop, so the bound stays fixed.
                            for (int i = 0; i < position - this.headValue; i++) {
                                BusSender.sendKeyEvent(7, 0);
                            }
                            BusSender.sendKeyEvent(7, 1);
                        } else if (position < previous) {
                            for (int i = 0; i < this.headValue - position; i++) {
                                BusSender.sendKeyEvent(8, 0);
                            }
                            BusSender.sendKeyEvent(8, 1);
                        }
                        this.headValue = position;
                    }
                }
            }
        } else if (packetType == 49) {
            // Needs 13 bytes, so that offset + 12 is inside the frame.
            if (length < 13) {
                return;
            }
            byte byteKey20 = buf[offset + 2];
            byte byteKey3 = buf[offset + 3];
            byte byteKey40 = buf[offset + 4];
            byte byteKey6 = buf[offset + 6];
            byte byteKey7 = buf[offset + 7];
            byte byteKey8 = buf[offset + 8];
            byte byteKey9 = buf[offset + 9];
            byte byteKey10 = buf[offset + 10];
            byte byteKey11 = buf[offset + 11];
            byte byteKey12 = buf[offset + 12];

            CanbusFactory.sendParam(10, (byteKey20 >> 6) & 1);
            CanbusFactory.sendParam(53, (byteKey3 >> 6) & 1);
            // Param 12 is the inverse of bit 4: a set bit sends 0.
            CanbusFactory.sendParam(12, ((byteKey3 >> 4) & 1) == 1 ? 0 : 1);
            CanbusFactory.sendParam(13, (byteKey3 >> 3) & 1);
            CanbusFactory.sendParam(11, byteKey3 & 1);
            CanbusFactory.sendParam(65, (byteKey40 >> 4) & 1);
            CanbusFactory.sendParam(16, (byteKey40 >> 5) & 1);
            int param49 = 0;
            int param19 = 0;
            int param20 = 0;
            int param18 = 0;
            // Byte 6 sets up to three flags. For example 5 sets params 19 and 20, 14 sets 19, 20
            // and 18, and values not listed leave all four at 0. All four params are sent on every
            // frame.
            switch (byteKey6 & 255) {
                case 1:
                    param49 = 1;
                    break;
                case 2:
                case 11:
                    param18 = 1;
                    break;
                case 3:
                    param20 = 1;
                    break;
                case 5:
                    param19 = 1;
                    param20 = 1;
                    break;
                case 6:
                    param19 = 1;
                    break;
                case 12:
                    param20 = 1;
                    param18 = 1;
                    break;
                case 13:
                    param19 = 1;
                    param18 = 1;
                    break;
                case 14:
                    param19 = 1;
                    param20 = 1;
                    param18 = 1;
                    break;
                default:
                    break;
            }
            CanbusFactory.sendParam(49, param49);
            CanbusFactory.sendParam(19, param19);
            CanbusFactory.sendParam(20, param20);
            CanbusFactory.sendParam(18, param18);
            CanbusFactory.sendParam(21, byteKey7 & 255);
            // When the boolean system property read here is true, bytes 9 and 8 swap roles before
            // the temperatures are read.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                byteKey8 = buf[offset + 9];
                byteKey9 = buf[offset + 8];
            }
            // 254 and 255 are reported as the low and high limits
            int leftTemp = byteKey8 & 255;
            if (leftTemp == 254) {
                CanbusFactory.sendParam(27, -2);
            } else if (leftTemp == 255) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, leftTemp * 5);
            }
            int rightTemp = byteKey9 & 255;
            if (rightTemp == 254) {
                CanbusFactory.sendParam(28, -2);
            } else if (rightTemp == 255) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, rightTemp * 5);
            }
            // Byte 11 is sent unsigned as param 25.
            CanbusFactory.sendParam(25, byteKey11 & 255);
        } else if (packetType == 50) {
            if (length < 8) {
                return;
            }
            int[] values = new int[1];
            int highIndex = offset + 4;
            // Bytes 4 and 5 form a big-endian value that is sent both as array 99 and as param
            // 1032: 0x01 0x2C gives 300. Bytes 6 and 7 form array 98 the same way.
            int high = buf[highIndex] << 8 & 65280;
            int lowIndex = offset + 5;
            values[0] = high | buf[lowIndex] & 255;
            CanbusFactory.sendParamArray(99, values);
            CanbusFactory.sendParam(1032, buf[highIndex] << 8 & 65280 | buf[lowIndex] & 255);
            int[] values2 = new int[1];
            values2[0] = buf[offset + 7] & 255 | buf[offset + 6] << 8 & 65280;
            CanbusFactory.sendParamArray(98, values2);
        } else if (packetType == 103) {
            if (length < 4) {
                return;
            }
            // Bit 0 of byte 3 becomes param 101.
            CanbusFactory.sendParam(101, buf[offset + 3] & 1);
        } else if (packetType == 104) {
            if (length < 4) {
                return;
            }
            byte byteKey4 = buf[offset + 3];
            CanbusFactory.sendParam(103, (byteKey4 >> 7) & 1);
            CanbusFactory.sendParam(104, (byteKey4 >> 6) & 1);
            CanbusFactory.sendParam(105, (byteKey4 >> 5) & 1);
            int[] values = new int[1];
            // Bit 4 is sent twice: as the single element of array 108 and as param 37.
            int bit = values[0] = (byteKey4 >> 4) & 1;
            CanbusFactory.sendParamArray(108, values);
            CanbusFactory.sendParam(37, bit);
        }
    }

    @Override
    public ModuleObject get(int command, int[] values, float[] floatValues, String[] strings) {
        // Always returns null, whatever the command.
        return null;
    }

    // No file of the tree holds this; written from its callers (pollTask, on the second tick; its
    // target is not shown).
    private static final class BusUtils {
        static void poll() {
        }
    }
}
