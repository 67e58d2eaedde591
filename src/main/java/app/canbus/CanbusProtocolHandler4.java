/*
 * Decodes vehicle frames handed to parseFrame and turns them into canbus parameters, radio and
 * disc commands, page jumps, steering-key events and widget broadcasts, choosing the action from
 * the command byte at offset + 1. Outgoing traffic goes through ToolkitDev.writeMcu in three ways:
 * directly, through cmd, or through sendCommand and sendKeyFeedback. Both of those helpers send
 * the id last learned from a -48 frame, held in the static cachedId. Steering keys are resolved
 * through keyMap and sent as down/up pairs to ControlHub.CanbusKeys. The fields timeoutTask,
 * retryCount, selectedIndex and lastMappedIndex carry a key from its press frame to its release
 * frame. onInit registers the language, queue and ACC-on tasks, and onRelease removes them again.
 */
package app.canbus;
import module.canbus.analysis.TypeWC2_Data;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;
import module.radio.HandlerRadio;

import app.DataApp;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;

import app.canbus2.ControlHub;
import module.dvd.DataDvd;
import module.canbus.DataCanbus;
import module.radio.DataRadio;
import util.JumpPage;
import util.ToolkitPlatform;

/**
 * Holds decoding state between frames: the last sync mode, the pending key and its retry count,
 * the volume level, 56 change-tracked status bits, and two label grids that collect text lines
 * across -48 frames.
 */
public class CanbusProtocolHandler4 extends BaseModule {
    /**
     * Key byte from a command 33 frame with bit 7 forced on, so it ranges from 128 to 255 and only
     * matches keyMap rows whose first value is 128 or more.
     */
    public int keyCode;
    /**
     * Last sync mode byte seen in a -46 frame. It starts at -1, so the first frame with any other
     * value calls switchSource. Keys 54 to 57 in command 33 frames are only forwarded while it is
     * non-zero.
     */
    public int lastMode = -1;
    public int counter = 0;
    /**
     * Set to 1 when a command 17 key is pressed and counted up by timeoutTask. While it is
     * non-zero, further key-downs are refused until the release frame or the task's fifth run sets
     * it back to 0.
     */
    public byte retryCount = 0;
    /**
     * Raw key byte from the latest command 17 frame, compared against the first column of keyMap.
     */
    public int inputValue;
    /**
     * keyMap row of the key pressed in the latest command 17 frame, or 255 when none is held. 255
     * can never be a real row, because keyMap has 59 rows.
     */
    public int selectedIndex = 255;
    /**
     * keyMap row found for the latest command 33 key, or 255. It is kept from the press frame to
     * the release frame and cleared after each release.
     */
    public int lastMappedIndex = 255;
    /**
     * True when a -48 frame carries the same id as the one before it. Only then are text lines
     * merged into the label grids; otherwise the grids are cleared first.
     */
    public boolean sameSource;
    /**
     * Last value of each status bit from command 116 frames, indexed 1 to 56; index 0 is never
     * written. Because every entry starts at 0, the first frame broadcasts only the bits that are
     * set.
     */
    public int[] stateBits = new int[57];
    /**
     * Row and column of the last -48 text frame. For pages 10 to 13 the row is stored after
     * subtracting 10, so it indexes rightLabels.
     */
    public int pageIndex;
    public int slotIndex;
    /**
     * Id byte from the most recent -48 frame, from 0 to 255. It is shared by all instances and is
     * 0 before any such frame arrives. It is sent in every sendCommand and sendKeyFeedback frame.
     */
    public static int cachedId;
    /**
     * Last level reported by a command 34 frame with kind 1. The difference to a new level decides
     * how many step keys are sent. resetTask puts it back to 0 on ACC on.
     */
    public int levelValue = 0;
    /**
     * Label grid for -48 text pages 0 to 4, three slots per row. joinLabels flattens it row by row
     * into the string sent to clients.
     */
    public String[][] leftLabels = new String[5][3];
    /**
     * Label grid for -48 text pages 10 to 13, stored at rows 0 to 3.
     */
    public String[][] rightLabels = new String[4][3];
    /**
     * Scheduled when a command 17 key goes down, with retryCount already at 1. The runs raise it
     * to 2, 3, 4, 5 and then 6. At 6 the task removes itself and zeroes the counter, which allows
     * a new key-down even without a release frame.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            retryCount++;
            if (retryCount > 5) {
                ControlHub.CanbusKeys.removeTask(timeoutTask);
                retryCount = 0;
            }
            // Just retry a few times, then stop
        }
    };

    /**
     * Added to queue J only when the canbus is enabled at init. Each run calls
     * TypeWC2_Data.sendIcons.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            TypeWC2_Data.sendIcons();
        }
    };
    /**
     * Registered for ACC-on only when the canbus is enabled, so the next command 34 frame after
     * ignition is compared against a level of 0.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            levelValue = 0;
            counter = 0;
            // Reset the volume level and counter
            ToolkitDev.writeMcu(227, 2, 36, 32, 3);
        }
    };
    public Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(227, 2, 10, 1, 50);
        }
    };
    /**
     * Called on a command 33 release in apps 12 and 13 instead of a key-up. For key 35 it writes
     * -29, 3, -38, cachedId, 2, 13. The values -29 and -38 are the byte forms of 227 and 218, the
     * same leading bytes sendCommand(218, ...) writes. Keys 27 and 28, which isMappedKey accepts,
     * fall through to code 0.
     */
    public static void sendKeyFeedback(int key) {
        int code = key == 32 ? 14 : key == 33 ? 15 : key == 34 ? 12 : key == 35 ? 13 : key == 3 ? 10 : key == 4 ? 11 : key == 29 ? 16 : 0; // Convert key code to corresponding CAN feedback command
        ToolkitDev.writeMcu(-29, 3, -38, cachedId, 2, (byte) code); // Send feedback command
    }

    /**
     * Notified on language change. It passes sLanguage to applyState, which resends the
     * display-mode frame.
     */
    public Runnable stateTask = new Runnable() {
        @Override
        public void run() {
            applyState(CanbusProtocolHandler4.this, DataMain.sLanguage);
        }
    };
    /**
     * Rows of {incoming key code, key passed to ControlHub.CanbusKeys.sendKey}, searched from the
     * top so the first matching row wins. Command 17 matches the raw byte against every row, while
     * command 33 matches code | 128 and so only reaches rows from 129 up. Several codes share a
     * target: 98 and 144 both send 16, and 101 and 145 both send 11.
     */
    public int[][] keyMap = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 13}, new int[]{5, 4}, new int[]{6, 3}, new int[]{7, -1}, new int[]{8, 33}, new int[]{9, 32}, new int[]{11, 2}, new int[]{13, 34}, new int[]{14, 35}, new int[]{15, 29}, new int[]{98, 16}, new int[]{101, 11}, new int[]{129, 0}, new int[]{130, 3}, new int[]{131, 4}, new int[]{133, 38}, new int[]{134, 6}, new int[]{137, 12}, new int[]{138, 40}, new int[]{139, 41}, new int[]{140, 42}, new int[]{141, 43}, new int[]{142, 44}, new int[]{143, 45}, new int[]{144, 16}, new int[]{145, 11}, new int[]{146, 1}, new int[]{147, 56}, new int[]{151, 34}, new int[]{152, 35}, new int[]{153, 32}, new int[]{154, 33}, new int[]{159, 53}, new int[]{164, 54}, new int[]{168, 18}, new int[]{170, 29}, new int[]{172, 2}, new int[]{173, 24}, new int[]{174, 39}, new int[]{176, -1}, new int[]{177, -1}, new int[]{178, -1}, new int[]{179, -1}, new int[]{180, 50}, new int[]{181, 51}, new int[]{182, -1}, new int[]{183, -1}, new int[]{184, -1}, new int[]{185, -1}, new int[]{186, 22}, new int[]{187, 54}, new int[]{188, 28}, new int[]{189, 27}, new int[]{190, 39}, new int[]{191, 5}, new int[]{192, 25}};

    /**
     * Static accessor for the same timeoutTask object that command 17 handling schedules and
     * removes.
     */
    public static Runnable getTimeoutTask(CanbusProtocolHandler4 handler) {
        return handler.timeoutTask;
    }

    @Override
    public void onInit() {
        // Registers the module for the canbus package with autoStart, keepAlive and visible set to
        // 1. It empties both label grids so every cell holds a string before joinLabels reads it,
        // then registers tasks depending on screen orientation and canbus state.
        ModuleConfig config = this.settings;
        config.packages = new String[]{"com.valdetra.canbus"};
        config.autoStart = 1;
        config.keepAlive = 1;
        config.visible = 1;
        // Clear both left and right label arrays
        clearLabels(this.leftLabels);
        clearLabels(this.rightLabels);
        // stateTask resends the display mode derived from the current sLanguage.
        EventMain.NE_LANGUAGE.addNotify(this.stateTask, 1);
        // On portrait screens queryTask joins queue I. onRelease removes it from that queue in
        // every case.
        if (ToolkitPlatform.isScreenPort()) {
            CanbusFactory.addToQueueI(queryTask);
        }
        // refreshTask and resetTask depend on the canbus being enabled at the moment onInit runs.
        // Enabling it later does not register them here.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(refreshTask);
            EventMain.NE_ACC_ON.addNotify(resetTask, 1);
        }
    }

    /**
     * Outgoing commands chosen by mode. Mode 0 sends command 218 with the cached id and two
     * values. Mode 1 sends 220 with the fixed arguments 208 and 0. Modes 3 to 5 differ only in the
     * third byte, which is -102, 109 or -14. Any other mode writes nothing.
     */
    @Override
    public void cmd(int mode, int[] values, float[] reserve, String[] reserve2) {
        switch (mode) {
            case 0:
                if (hasLength(values, 2)) {
                    sendCommand(218, cachedId, values[0], values[1]);
                }
                break;
            case 1:
                sendCommand(220, cachedId, 208, 0);
                break;
            case 3:
                // Each value is cast to byte, so 200 is written as -56. With values[0] = 1 this
                // writes the same bytes as sendDisplayMode.
                ToolkitDev.writeMcu(227, 2, -102, (byte) values[0], (byte) values[1]);
                break;
            case 4:
                ToolkitDev.writeMcu(227, 2, 109, (byte) values[0], (byte) values[1]);
                break;
            case 5:
                ToolkitDev.writeMcu(227, 2, -14, (byte) values[0], (byte) values[1]);
                break;
        }
    }

    @Override
    public void onRelease() {
        // Mirrors onInit by removing all four registrations, whether or not the orientation and
        // enabled checks added them.
        EventMain.NE_LANGUAGE.removeNotify(this.stateTask);
        CanbusFactory.removeFromQueueI(queryTask);
        CanbusFactory.removeFromQueueJ(refreshTask);
        EventMain.NE_ACC_ON.removeNotify(resetTask);
    }

    @Override
    public void register(IModuleCallback request, int slot, int mask) {
        // Slots 0 to 111 index CanBusState.slotValues. Any other slot gets no initial value.
        if (slot >= 0 && slot < 112) {
            // Send the cached widget value to the requester
            ModuleCallbackList.update(request, slot, CanBusState.slotValues[slot]);
        }
    }

    @Override
    public ModuleObject get(int slot, int[] reserve, float[] reserve2, String[] reserve3) {
        // Returns null for every slot and every argument.
        return null;
    }

    public final int getDisplayMode() {
        return DataMain.sLanguage == 1 ? 2 : 1;
        // Display mode: 2 when the language is 1, otherwise 1
    }

    /**
     * Static entry used by stateTask. It forwards to sendDisplayMode.
     */
    public static void applyState(CanbusProtocolHandler4 handler, int mode) {
        handler.sendDisplayMode(mode);
    }

    public final void sendDisplayMode(int mode) {
        // The value is recomputed from sLanguage on every call.
        ToolkitDev.writeMcu(227, 2, -102, 1, getDisplayMode());
        // Send MCU display mode command
    }

    @Override
    public void parseFrame(byte[] params, int offset, int length) {
        // The frame starts at offset, with the command byte at offset + 1 and its data from offset
        // + 2. length bounds only the -48 text scan and the -16 string; the other cases read fixed
        // positions.
        byte command = params[offset + 1];
        switch (command) {
            // The id is compared before it is overwritten, so sameSource tells whether this frame
            // repeats the previous id. The new id is then published as parameter 104.
            case -48: {
                this.sameSource = false;
                if (cachedId == (params[offset + 2] & 255)) {
                    this.sameSource = true;
                }
                cachedId = params[offset + 2] & 255;
                CanbusFactory.sendParam(104, cachedId);
                byte header = params[offset + 3];
                // header is a signed byte, so >> 4 keeps the sign. 0x21 gives highNibble 2, type
                // 2, page 2 and slot 1. 0xF3 (-13) gives highNibble -1, type 15, page 14 and slot
                // 3.
                int highNibble = header >> 4;
                int type = highNibble & 15;
                String str;
                if (type == 15) {
                    // Type 15 copies 16 bytes as signed values to parameter 105 and leaves the
                    // label text empty.
                    int[] icon = new int[16];
                    for (int n = 0; n < 16; n++) {
                        icon[n] = params[offset + 4 + n];
                    }
                    CanbusFactory.sendIntArrayString(105, icon, "icon");
                    str = "";
                } else {
                    // Text is UTF-16BE, terminated by a zero character
                    StringBuilder sb = new StringBuilder();
                    // end is the last byte of the frame, so pos < end keeps pos + 1 inside it. A
                    // pair 0x00 0x41 becomes 'A', and an odd trailing byte is dropped.
                    int end = (offset + length) - 1;
                    for (int pos = offset + 4; pos < end && !(params[pos] == 0 && params[pos + 1] == 0); pos += 2) {
                        sb.append((char) (((params[pos] << 8) & '\uffff') | (params[pos + 1] & 255)));
                    }
                    str = sb.toString();
                }
                // & 14 clears bit 0, so page is always even. Pages 0, 2 or 4 land in leftLabels
                // and 10 or 12 in rightLabels rows 0 and 2. Every other page stores nothing.
                int page = highNibble & 14;
                this.pageIndex = page;
                int slot = header & 15;
                this.slotIndex = slot;
                // Only slots 0 to 2 touch the grids. Slots 3 to 15 send str unchanged.
                if (slot >= 0 && slot < 3) {
                    // A repeated id with slot 1 or 2 adds the line to its grid and sends the whole
                    // grid joined. Slot 0 or a new id starts over: both grids are emptied before
                    // the line is stored, and only that line is sent.
                    if (this.sameSource && slot > 0) {
                        if (page >= 0 && page < 5) {
                            String[][] labels = this.leftLabels;
                            if (!(labels == null || labels[page] == null)) {
                                labels[page][slot] = str;
                            }
                            str = joinLabels(labels);
                        } else if (page >= 10 && page <= 13) {
                            // Rebases pageIndex to a rightLabels row, so page 12 becomes row 2.
                            this.pageIndex = page - 10;
                            String[][] labels = this.rightLabels;
                            int row = this.pageIndex;
                            if (!(labels == null || labels[row] == null)) {
                                labels[row][slot] = str;
                            }
                            str = joinLabels(labels);
                        }
                    } else {
                        clearLabels(this.leftLabels);
                        clearLabels(this.rightLabels);
                        int current = this.pageIndex;
                        if (current >= 0 && current < 5) {
                            String[][] labels = this.leftLabels;
                            if (!(labels == null || labels[current] == null)) {
                                labels[current][this.slotIndex] = str;
                            }
                        } else if (current >= 10 && current <= 13) {
                            this.pageIndex = current - 10;
                            String[][] labels = this.rightLabels;
                            int row = this.pageIndex;
                            if (!(labels == null || labels[row] == null)) {
                                labels[row][this.slotIndex] = str;
                            }
                        }
                    }
                }
                // Sent for every -48 frame, with type and slot as the numbers. The text is the
                // joined grid, the single line, or an empty string for icons.
                CanbusFactory.sendIntArrayString(106, new int[]{type, slot}, str);
                return;
            }
            // Remote media control. The sub-command at offset + 2 selects radio band, frequency,
            // preset, disc track or play mode.
            case -32: {
                byte sub = params[offset + 2];
                switch (sub) {
                    case 1: {
                        // The media app is opened before the band is set. States other than 1 to 4
                        // open it without changing the band.
                        JumpPage.launchMediaApp();
                        int state = params[offset + 3] & 255;
                        if (state == 1) {
                            DataRadio.sCmd.band(65536);
                        } else if (state == 2) {
                            DataRadio.sCmd.band(65537);
                        } else if (state == 3) {
                            DataRadio.sCmd.band(0);
                        } else if (state == 4) {
                            DataRadio.sCmd.band(1);
                        }
                        return;
                    }
                    case 2: {
                        // Big-endian 16-bit frequency: bytes 0x27 and 0x10 give 10000.
                        int val = ((params[offset + 3] & 255) << 8) | (params[offset + 4] & 255);
                        DataRadio.sCmd.freq(1, val);
                        return;
                    }
                    case 3: {
                        // Integer part times 100 plus a fraction clamped to 99, so bytes 87 and
                        // 150 give 8799.
                        int minor = params[offset + 4] & 255;
                        if (minor > 99) {
                            minor = 99;
                        }
                        int total = ((params[offset + 3] & 255) * 100) + minor;
                        DataRadio.sCmd.freq(1, total);
                        return;
                    }
                    case 4:
                        HandlerRadio.selectChannel(params[offset + 3] & 255);
                        return;
                    case 22:
                        JumpPage.audioPlayer();
                        return;
                    case 6:
                        DataDvd.sCmd.track(params[offset + 3] & 255);
                        return;
                    case 7: {
                        // Opens the navi page, then plays for 1 or pauses for 2. Any other value
                        // only opens the page.
                        JumpPage.navi();
                        int step = params[offset + 3] & 255;
                        if (step == 1) {
                            DataDvd.sCmd.play();
                        } else if (step == 2) {
                            DataDvd.sCmd.pause();
                        }
                        return;
                    }
                    // Sub-commands 8 and 9 both turn random on, 10 turns it off, and 11 to 13 all
                    // stop.
                    case 8:
                    case 9:
                        DataDvd.sCmd.random(1);
                        return;
                    case 10:
                        DataDvd.sCmd.random(0);
                        return;
                    case 11:
                    case 12:
                    case 13:
                        DataDvd.sCmd.stop();
                        return;
                    default:
                        return;
                }
            }
            case -24:
                // Only the byte at offset + 4 is used, published as parameter 99.
                CanbusFactory.sendParam(99, params[offset + 4] & 255);
                return;
            case -16:
                // This String constructor uses the platform default charset, unlike the UTF-16
                // decoding of -48 frames.
                CanbusFactory.sendText(new String(params, offset + 2, length - 2));
                return;
            case 65:
                // Eight distance bytes, each converted by TypeWC2_Data.CarGetRadarDistance.
                // Offsets 2 to 5 go to the rear-left through rear-right handlers, and 6 to 9 to
                // the front-left through front-right ones. Frames are ignored while the canbus is
                // disabled.
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistance(params[offset + 2] & 255));
                    HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistance(params[offset + 3] & 255));
                    HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistance(params[offset + 4] & 255));
                    HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistance(params[offset + 5] & 255));
                    HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistance(params[offset + 6] & 255));
                    HandlerMain.radarFml(TypeWC2_Data.CarGetRadarDistance(params[offset + 7] & 255));
                    HandlerMain.radarFmr(TypeWC2_Data.CarGetRadarDistance(params[offset + 8] & 255));
                    HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistance(params[offset + 9] & 255));
                }
                return;
            case 104: {
                // Bit 4 of the byte at offset + 3 is published twice: as a one-element array on
                // 100 and as parameter 37.
                byte flags = params[offset + 3];
                int[] values = new int[1];
                int state = values[0] = (flags >> 4) & 1;
                CanbusFactory.sendParamArray(100, values);
                CanbusFactory.sendParam(37, state);
                return;
            }
            case 116: {
                // Ten data bytes supply the 56 status bits, in order, to stateBits[1..56]; only
                // some bits of each byte are read. A widget update {index, value} on slot 107 goes
                // out only when a bit differs from the stored one, so a repeated frame sends
                // nothing.
                byte byte2 = params[offset + 2];
                byte byte3 = params[offset + 3];
                byte byte4 = params[offset + 4];
                byte byte5 = params[offset + 5];
                byte byte6 = params[offset + 6];
                byte byte7 = params[offset + 7];
                byte byte8 = params[offset + 8];
                byte byte9 = params[offset + 9];
                byte byte10 = params[offset + 10];
                byte byte11 = params[offset + 11];
                // Each changed bit is stored and broadcast as {index, value}
                int bit = byte2 & 1;
                if (stateBits[1] != bit) {
                    stateBits[1] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{1, stateBits[1]});
                }
                bit = byte3 & 1;
                if (stateBits[2] != bit) {
                    stateBits[2] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{2, stateBits[2]});
                }
                bit = (byte3 >> 1) & 1;
                if (stateBits[3] != bit) {
                    stateBits[3] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{3, stateBits[3]});
                }
                bit = (byte3 >> 2) & 1;
                if (stateBits[4] != bit) {
                    stateBits[4] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{4, stateBits[4]});
                }
                bit = byte4 & 1;
                if (stateBits[5] != bit) {
                    stateBits[5] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{5, stateBits[5]});
                }
                bit = (byte4 >> 1) & 1;
                if (stateBits[6] != bit) {
                    stateBits[6] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{6, stateBits[6]});
                }
                bit = (byte4 >> 2) & 1;
                if (stateBits[7] != bit) {
                    stateBits[7] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{7, stateBits[7]});
                }
                bit = (byte4 >> 3) & 1;
                if (stateBits[8] != bit) {
                    stateBits[8] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{8, stateBits[8]});
                }
                bit = (byte4 >> 4) & 1;
                if (stateBits[9] != bit) {
                    stateBits[9] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{9, stateBits[9]});
                }
                bit = (byte4 >> 5) & 1;
                if (stateBits[10] != bit) {
                    stateBits[10] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{10, stateBits[10]});
                }
                bit = (byte4 >> 6) & 1;
                if (stateBits[11] != bit) {
                    stateBits[11] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{11, stateBits[11]});
                }
                // Shifting a negative byte right keeps its sign, but & 1 still yields bit 7: byte4
                // 0x80 (-128) gives 1.
                bit = (byte4 >> 7) & 1;
                if (stateBits[12] != bit) {
                    stateBits[12] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{12, stateBits[12]});
                }
                bit = byte5 & 1;
                if (stateBits[13] != bit) {
                    stateBits[13] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{13, stateBits[13]});
                }
                bit = (byte5 >> 1) & 1;
                if (stateBits[14] != bit) {
                    stateBits[14] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{14, stateBits[14]});
                }
                bit = (byte5 >> 2) & 1;
                if (stateBits[15] != bit) {
                    stateBits[15] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{15, stateBits[15]});
                }
                bit = (byte5 >> 3) & 1;
                if (stateBits[16] != bit) {
                    stateBits[16] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{16, stateBits[16]});
                }
                bit = (byte5 >> 4) & 1;
                if (stateBits[17] != bit) {
                    stateBits[17] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{17, stateBits[17]});
                }
                bit = byte6 & 1;
                if (stateBits[18] != bit) {
                    stateBits[18] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{18, stateBits[18]});
                }
                bit = (byte6 >> 1) & 1;
                if (stateBits[19] != bit) {
                    stateBits[19] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{19, stateBits[19]});
                }
                bit = (byte6 >> 2) & 1;
                if (stateBits[20] != bit) {
                    stateBits[20] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{20, stateBits[20]});
                }
                bit = (byte6 >> 3) & 1;
                if (stateBits[21] != bit) {
                    stateBits[21] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{21, stateBits[21]});
                }
                bit = (byte6 >> 4) & 1;
                if (stateBits[22] != bit) {
                    stateBits[22] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{22, stateBits[22]});
                }
                bit = (byte6 >> 5) & 1;
                if (stateBits[23] != bit) {
                    stateBits[23] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{23, stateBits[23]});
                }
                bit = (byte6 >> 6) & 1;
                if (stateBits[24] != bit) {
                    stateBits[24] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{24, stateBits[24]});
                }
                bit = byte7 & 1;
                if (stateBits[25] != bit) {
                    stateBits[25] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{25, stateBits[25]});
                }
                bit = (byte7 >> 1) & 1;
                if (stateBits[26] != bit) {
                    stateBits[26] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{26, stateBits[26]});
                }
                bit = (byte7 >> 2) & 1;
                if (stateBits[27] != bit) {
                    stateBits[27] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{27, stateBits[27]});
                }
                bit = (byte7 >> 3) & 1;
                if (stateBits[28] != bit) {
                    stateBits[28] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{28, stateBits[28]});
                }
                bit = (byte7 >> 4) & 1;
                if (stateBits[29] != bit) {
                    stateBits[29] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{29, stateBits[29]});
                }
                bit = (byte7 >> 5) & 1;
                if (stateBits[30] != bit) {
                    stateBits[30] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{30, stateBits[30]});
                }
                bit = (byte7 >> 6) & 1;
                if (stateBits[31] != bit) {
                    stateBits[31] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{31, stateBits[31]});
                }
                bit = (byte7 >> 7) & 1;
                if (stateBits[32] != bit) {
                    stateBits[32] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{32, stateBits[32]});
                }
                bit = byte8 & 1;
                if (stateBits[33] != bit) {
                    stateBits[33] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{33, stateBits[33]});
                }
                bit = (byte8 >> 1) & 1;
                if (stateBits[34] != bit) {
                    stateBits[34] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{34, stateBits[34]});
                }
                bit = (byte8 >> 2) & 1;
                if (stateBits[35] != bit) {
                    stateBits[35] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{35, stateBits[35]});
                }
                bit = (byte8 >> 3) & 1;
                if (stateBits[36] != bit) {
                    stateBits[36] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{36, stateBits[36]});
                }
                bit = (byte8 >> 4) & 1;
                if (stateBits[37] != bit) {
                    stateBits[37] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{37, stateBits[37]});
                }
                bit = byte9 & 1;
                if (stateBits[38] != bit) {
                    stateBits[38] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{38, stateBits[38]});
                }
                bit = (byte9 >> 1) & 1;
                if (stateBits[39] != bit) {
                    stateBits[39] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{39, stateBits[39]});
                }
                bit = (byte9 >> 2) & 1;
                if (stateBits[40] != bit) {
                    stateBits[40] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{40, stateBits[40]});
                }
                bit = (byte9 >> 3) & 1;
                if (stateBits[41] != bit) {
                    stateBits[41] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{41, stateBits[41]});
                }
                bit = (byte9 >> 4) & 1;
                if (stateBits[42] != bit) {
                    stateBits[42] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{42, stateBits[42]});
                }
                bit = (byte9 >> 5) & 1;
                if (stateBits[43] != bit) {
                    stateBits[43] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{43, stateBits[43]});
                }
                bit = (byte9 >> 6) & 1;
                if (stateBits[44] != bit) {
                    stateBits[44] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{44, stateBits[44]});
                }
                bit = (byte9 >> 7) & 1;
                if (stateBits[45] != bit) {
                    stateBits[45] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{45, stateBits[45]});
                }
                // byte10 is read from bit 2 up to bit 6, so its bits 0, 1 and 7 never reach
                // stateBits.
                bit = (byte10 >> 2) & 1;
                if (stateBits[46] != bit) {
                    stateBits[46] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{46, stateBits[46]});
                }
                bit = (byte10 >> 3) & 1;
                if (stateBits[47] != bit) {
                    stateBits[47] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{47, stateBits[47]});
                }
                bit = (byte10 >> 4) & 1;
                if (stateBits[48] != bit) {
                    stateBits[48] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{48, stateBits[48]});
                }
                bit = (byte10 >> 5) & 1;
                if (stateBits[49] != bit) {
                    stateBits[49] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{49, stateBits[49]});
                }
                bit = (byte10 >> 6) & 1;
                if (stateBits[50] != bit) {
                    stateBits[50] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{50, stateBits[50]});
                }
                // byte11 skips bits 1 and 2: bit 0 goes to index 51, and bits 3 to 7 to indexes 52
                // to 56.
                bit = byte11 & 1;
                if (stateBits[51] != bit) {
                    stateBits[51] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{51, stateBits[51]});
                }
                bit = (byte11 >> 3) & 1;
                if (stateBits[52] != bit) {
                    stateBits[52] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{52, stateBits[52]});
                }
                bit = (byte11 >> 4) & 1;
                if (stateBits[53] != bit) {
                    stateBits[53] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{53, stateBits[53]});
                }
                bit = (byte11 >> 5) & 1;
                if (stateBits[54] != bit) {
                    stateBits[54] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{54, stateBits[54]});
                }
                bit = (byte11 >> 6) & 1;
                if (stateBits[55] != bit) {
                    stateBits[55] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{55, stateBits[55]});
                }
                bit = (byte11 >> 7) & 1;
                if (stateBits[56] != bit) {
                    stateBits[56] = bit;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 107, new int[]{56, stateBits[56]});
                }
                return;
            }
            case -46:
                // The mode byte is compared signed against lastMode, so switchSource runs once per
                // change, while parameters 101 and 102 are republished on every frame. Mode bytes
                // 1, 1, 0 call switchSource(1) and then switchSource(0).
                if (DataCanbus.sExistSync != 0) {
                    int modePos = offset + 3;
                    if (this.lastMode != params[modePos]) {
                        this.lastMode = params[modePos];
                        switchSource(params[modePos]);
                    }
                    CanbusFactory.sendParam(101, params[modePos]);
                    CanbusFactory.sendParam(102, params[offset + 4]);
                }
                return;
            case -45: {
                // Little-endian 16-bit value, with the low byte at offset + 4 and the high byte at
                // offset + 5. Bytes 0x34, 0x12 give 4660 on parameter 103.
                int low = params[offset + 4] & 255;
                CanbusFactory.sendParam(103, ((params[offset + 5] << 8) & 65535) | low);
                return;
            }
            case 17: {
                // Parameter 98 is sent even while the canbus is disabled. The key and
                // steering-angle handling below runs only when it is enabled.
                CanbusFactory.sendParam(98, params[offset + 3] & 255);
                if (CanBusState.isEnabled()) {
                    this.inputValue = params[offset + 4] & 255;
                    byte pressed = params[offset + 5];
                    int index = 0;
                    // Linear search. When no row matches, index ends at keyMap.length (59) and
                    // selectedIndex keeps its earlier value.
                    while (index < this.keyMap.length) {
                        if (this.inputValue == this.keyMap[index][0]) {
                            if (this.inputValue != 0) {
                                this.selectedIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    int state = pressed & 255;
                    // Press (1) sends key-down only if no press is pending, then lets timeoutTask
                    // count. Release (0) sends key-up for the stored row, cancels the task and
                    // clears retryCount and selectedIndex. Any other state sends no key. Input 9
                    // pressed gives sendKey(32, 0), and its release gives sendKey(32, 1).
                    if (state == 1) {
                        if (index < this.keyMap.length && this.retryCount == 0) {
                            this.retryCount = (byte) (this.retryCount + 1);
                            ControlHub.CanbusKeys.sendKey(this.keyMap[index][1], 0);
                            ControlHub.CanbusKeys.addTask(this.timeoutTask);
                        }
                    } else if (state == 0) {
                        int selected = this.selectedIndex;
                        if (selected < this.keyMap.length && selected != 255) {
                            ControlHub.CanbusKeys.sendKey(this.keyMap[selected][1], 1);
                            ControlHub.CanbusKeys.removeTask(this.timeoutTask);
                            this.retryCount = 0;
                        }
                        this.selectedIndex = 255;
                    }
                    // The steering angle is built from the bytes at offsets 9 and 8, passed with
                    // true and 540. It is sent only on the enabled path.
                    CanbusFactory.sendSteerAngleSigned16(params[offset + 9], params[offset + 8], true, 540);
                    return;
                }
                return;
            }
            case 18: {
                // Bits 7 to 3 of the byte at offset + 4 go to parameters 1 to 5. When
                // CanBusState.reverseFlag is 1, bits 7 and 6 swap targets, so bit 7 feeds
                // parameter 2.
                byte lights = params[offset + 4];
                if (CanBusState.reverseFlag == 1) {
                    CanbusFactory.sendParam(2, (lights >> 7) & 1);
                    CanbusFactory.sendParam(1, (lights >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (lights >> 7) & 1);
                    CanbusFactory.sendParam(2, (lights >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (lights >> 5) & 1);
                CanbusFactory.sendParam(4, (lights >> 4) & 1);
                CanbusFactory.sendParam(5, (lights >> 3) & 1);
                return;
            }
            case 33: {
                // The key byte first drives app-specific actions through DataMain.sAppId. Then, if
                // the canbus is enabled, the same byte drives keyMap down/up keys, so one frame
                // can trigger both stages.
                int keyPos = offset + 2;
                byte key = params[keyPos];
                if (key == 31) {
                    JumpPage.aux();
                } else if (key == 40) {
                    JumpPage.btPageDialByKey();
                } else {
                    int appId = DataMain.sAppId;
                    switch (key) {
                        // Keys 10 to 15 are presets 1 to 6. They select disc track 0 to 5 in app
                        // 4, radio channel 1 to 6 in app 1, and Bluetooth keys 3 to 8 in app 2. In
                        // apps 8 and 9 they call HandlerMain.update(37, appId, 8, n) with n from 1
                        // to 6.
                        case 10:
                            if (appId != 8 && appId != 9) {
                                if (appId == 4) {
                                    DataDvd.sCmd.track(0);
                                } else if (appId == 1) {
                                    HandlerRadio.selectChannel(1);
                                } else if (appId == 2) {
                                    DataBt.sCmd.key(3);
                                }
                            } else {
                                HandlerMain.update(37, appId, 8, 1);
                            }
                            break;
                        case 11:
                            if (appId != 8 && appId != 9) {
                                if (appId == 4) {
                                    DataDvd.sCmd.track(1);
                                } else if (appId == 1) {
                                    HandlerRadio.selectChannel(2);
                                } else if (appId == 2) {
                                    DataBt.sCmd.key(4);
                                }
                            } else {
                                HandlerMain.update(37, appId, 8, 2);
                            }
                            break;
                        case 12:
                            if (appId != 8 && appId != 9) {
                                if (appId == 4) {
                                    DataDvd.sCmd.track(2);
                                } else if (appId == 1) {
                                    HandlerRadio.selectChannel(3);
                                } else if (appId == 2) {
                                    DataBt.sCmd.key(5);
                                }
                            } else {
                                HandlerMain.update(37, appId, 8, 3);
                            }
                            break;
                        case 13:
                            if (appId != 8 && appId != 9) {
                                if (appId == 4) {
                                    DataDvd.sCmd.track(3);
                                } else if (appId == 1) {
                                    HandlerRadio.selectChannel(4);
                                } else if (appId == 2) {
                                    DataBt.sCmd.key(6);
                                }
                            } else {
                                HandlerMain.update(37, appId, 8, 4);
                            }
                            break;
                        case 14:
                            if (appId != 8 && appId != 9) {
                                if (appId == 4) {
                                    DataDvd.sCmd.track(4);
                                } else if (appId == 1) {
                                    HandlerRadio.selectChannel(5);
                                } else if (appId == 2) {
                                    DataBt.sCmd.key(7);
                                }
                            } else {
                                HandlerMain.update(37, appId, 8, 5);
                            }
                            break;
                        case 15:
                            if (appId != 8 && appId != 9) {
                                if (appId == 4) {
                                    DataDvd.sCmd.track(5);
                                } else if (appId == 1) {
                                    HandlerRadio.selectChannel(6);
                                } else if (appId == 2) {
                                    DataBt.sCmd.key(8);
                                }
                            } else {
                                HandlerMain.update(37, appId, 8, 6);
                            }
                            break;
                        // Keys 48 to 50 continue the sequence for Bluetooth (keys 9 to 11) and for
                        // apps 8 and 9 (n 7 to 9), but do nothing in the disc or radio apps.
                        case 48:
                            if (appId != 8 && appId != 9) {
                                if (appId == 2) {
                                    DataBt.sCmd.key(9);
                                }
                            } else {
                                HandlerMain.update(37, appId, 8, 7);
                            }
                            break;
                        case 49:
                            if (appId != 8 && appId != 9) {
                                if (appId == 2) {
                                    DataBt.sCmd.key(10);
                                }
                            } else {
                                HandlerMain.update(37, appId, 8, 8);
                            }
                            break;
                        case 50:
                            if (appId != 8 && appId != 9) {
                                if (appId == 2) {
                                    DataBt.sCmd.key(11);
                                }
                            } else {
                                HandlerMain.update(37, appId, 8, 9);
                            }
                            break;
                        // Keys 51 to 53 act only in app 2, with Bluetooth keys 2, 13 and 14.
                        case 51:
                            if (appId == 2) {
                                DataBt.sCmd.key(2);
                            }
                            break;
                        case 52:
                            if (appId == 2) {
                                DataBt.sCmd.key(13);
                            }
                            break;
                        case 53:
                            if (appId == 2) {
                                DataBt.sCmd.key(14);
                            }
                            break;
                        case 54:
                            // Keys 54 to 57 send command 218 with the cached id, 1 and a value
                            // from 1 to 4, whenever lastMode is not 0. That includes its starting
                            // value of -1.
                            if (this.lastMode != 0) {
                                sendCommand(218, cachedId, 1, 1);
                            }
                            break;
                        case 55:
                            if (this.lastMode != 0) {
                                sendCommand(218, cachedId, 1, 2);
                            }
                            break;
                        case 56:
                            if (this.lastMode != 0) {
                                sendCommand(218, cachedId, 1, 3);
                            }
                            break;
                        case 57:
                            if (this.lastMode != 0) {
                                sendCommand(218, cachedId, 1, 4);
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (CanBusState.isEnabled()) {
                    // Setting bit 7 moves the key into the upper keyMap rows: key byte 10 becomes
                    // 138, which sends key 40.
                    this.keyCode = (params[keyPos] & 255) | 128;
                    byte pressed = params[offset + 3];
                    int index = 0;
                    while (index < this.keyMap.length) {
                        if (this.keyCode == this.keyMap[index][0]) {
                            if (this.keyCode != 0) {
                                this.lastMappedIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // A press sends key-down and returns, keeping lastMappedIndex for the release
                    // frame. A press of an unmapped key sends nothing but leaves any earlier
                    // lastMappedIndex in place.
                    if ((pressed & 255) != 0) {
                        if (index < this.keyMap.length) {
                            ControlHub.CanbusKeys.sendKey(this.keyMap[index][1], 0);
                        }
                        return;
                    }
                    // On release the row comes from lastMappedIndex. This frame's search has just
                    // set it when the key is mapped; otherwise it holds the row from an earlier
                    // frame.
                    if (index <= this.keyMap.length) {
                        int mapped = this.lastMappedIndex;
                        if (mapped != 255) {
                            int currentAppId = DataMain.sAppId;
                            // In apps 12 and 13, a key accepted by isMappedKey gets a feedback
                            // frame instead of a key-up; elsewhere, or for other keys, key-up is
                            // sent. Key byte 24 becomes 152, row {152, 35}, so in app 12 its
                            // release calls sendKeyFeedback(35), which writes code 13. The
                            // key-down for that press was still sent.
                            if ((currentAppId != 13 && currentAppId != 12) || isMappedKey(this.keyMap[mapped][1]) != 1) {
                                ControlHub.CanbusKeys.sendKey(this.keyMap[this.lastMappedIndex][1], 1);
                            } else {
                                sendKeyFeedback(this.keyMap[mapped][1]);
                            }
                        }
                    }
                    // Cleared after every release, so the next release acts only on a row found
                    // from then on.
                    this.lastMappedIndex = 255;
                    return;
                }
                return;
            }
            case 34:
                if (CanBusState.isEnabled()) {
                    byte kind = params[offset + 2];
                    byte level = params[offset + 3];
                    // Kind 1 carries an absolute level. The change from levelValue is replayed as
                    // repeated key-downs of 7 or 8 followed by one key-up, so going from 3 to 5
                    // gives two sendKey(7, 0) and one sendKey(7, 1). level is a signed byte, so
                    // values above 127 compare as negative.
                    if (kind == 1) {
                        int current = this.levelValue;
                        if (level != current) {
                            if (level > current) {
                                for (int n = 0; n < level - this.levelValue; n++) {
                                    ControlHub.CanbusKeys.sendKey(7, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(7, 1);
                            } else if (level < current) {
                                for (int n = 0; n < this.levelValue - level; n++) {
                                    ControlHub.CanbusKeys.sendKey(8, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(8, 1);
                            }
                            this.levelValue = level;
                        }
                    }
                }
                return;
            case 49: {
                // Climate frame. Single bits and two-bit fields from the bytes at offsets 2 to 4
                // go to parameters 10 to 16, 29, 30, 53 and 65; the byte at offset 5 is not read.
                byte byte2 = params[offset + 2];
                byte byte3 = params[offset + 3];
                byte byte4 = params[offset + 4];
                byte blowByte = params[offset + 6];
                byte fanByte = params[offset + 7];
                int leftTempPos = offset + 8;
                byte leftTemp = params[leftTempPos];
                int rightTempPos = offset + 9;
                byte rightTemp = params[rightTempPos];
                byte byte10 = params[offset + 10];
                byte byte11 = params[offset + 11];
                byte byte12 = params[offset + 12];
                CanbusFactory.sendParam(10, (byte2 >> 6) & 1);
                CanbusFactory.sendParam(15, (byte3 >> 7) & 1);
                CanbusFactory.sendParam(53, (byte3 >> 6) & 1);
                CanbusFactory.sendParam(12, ((byte3 >> 4) & 1) == 0 ? 0 : 1);
                CanbusFactory.sendParam(13, (byte3 >> 3) & 1);
                CanbusFactory.sendParam(11, (byte3 >> 0) & 1);
                CanbusFactory.sendParam(16, (byte4 >> 5) & 1);
                CanbusFactory.sendParam(65, (byte4 >> 4) & 1);
                CanbusFactory.sendParam(30, (byte4 >> 2) & 3);
                CanbusFactory.sendParam(29, (byte4 >> 0) & 3);
                // Blow mode byte: split into the flags of slots 49, 19, 20 and 18
                int blowMode = blowByte & 255;
                int blowAuto = 0;
                int blowUp = 0;
                int blowBody = 0;
                int blowFoot = 0;
                // Blow byte 5 sets the up and body flags (parameters 19 and 20), and 14 sets up,
                // body and foot. Unknown values such as 4 leave all four flags at 0.
                switch (blowMode) {
                    case 1:
                        blowAuto = 1;
                        break;
                    case 2:
                    case 11:
                        blowFoot = 1;
                        break;
                    case 3:
                        blowBody = 1;
                        break;
                    case 5:
                        blowUp = 1;
                        blowBody = 1;
                        break;
                    case 6:
                        blowUp = 1;
                        break;
                    case 12:
                        blowBody = 1;
                        blowFoot = 1;
                        break;
                    case 13:
                        blowUp = 1;
                        blowFoot = 1;
                        break;
                    case 14:
                        blowUp = 1;
                        blowBody = 1;
                        blowFoot = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(49, blowAuto);
                CanbusFactory.sendParam(19, blowUp);
                CanbusFactory.sendParam(20, blowBody);
                CanbusFactory.sendParam(18, blowFoot);
                CanbusFactory.sendParam(21, fanByte & 255);
                // When this system property is true, the two temperature bytes swap sides before
                // conversion.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = params[rightTempPos];
                    rightTemp = params[leftTempPos];
                }
                // 254 becomes -2, 255 becomes -3, and any other byte is multiplied by 5, so 46
                // gives 230.
                int left = leftTemp & 255;
                if (left != 254) {
                    if (left != 255) {
                        CanbusFactory.sendParam(27, left * 5);
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                int right = rightTemp & 255;
                if (right != 254) {
                    if (right != 255) {
                        CanbusFactory.sendParam(28, right * 5);
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
                // Bits 7 and 6 of byte10 and the whole bytes 11 and 12 finish the frame as
                // parameters 54, 55, 25 and 52.
                CanbusFactory.sendParam(54, (byte10 >> 7) & 1);
                CanbusFactory.sendParam(55, (byte10 >> 6) & 1);
                CanbusFactory.sendParam(25, byte11 & 255);
                CanbusFactory.sendParam(52, byte12 & 255);
                return;
            }
            case 50: {
                // Two big-endian 16-bit values. Offsets 4 and 5 go to array slot 110 and again to
                // parameter 1032; offsets 6 and 7 go to array slot 109. Bytes 0x01 and 0x2C give
                // 300.
                int[] first = new int[1];
                int highPos = offset + 4;
                int lowPos = offset + 5;
                first[0] = ((params[highPos] << 8) & 65280) | (params[lowPos] & 255);
                CanbusFactory.sendParamArray(110, first);
                CanbusFactory.sendParam(1032, ((params[highPos] << 8) & 65280) | (params[lowPos] & 255));
                int[] second = new int[1];
                second[0] = (params[offset + 7] & 255) | ((params[offset + 6] << 8) & 65280);
                CanbusFactory.sendParamArray(109, second);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Concatenates the grid row by row with no separator, so rows {"A", "B", ""} and {"C", "", ""}
     * give "ABC". Empty cells add nothing.
     */
    public final String joinLabels(String[][] labels) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < labels.length; i++) {
            for (int j = 0; j < labels[i].length; j++) {
                stringBuffer.append(labels[i][j]);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Sets every cell to the empty string. onInit calls it on both grids, and so does each -48
     * frame that starts over instead of merging.
     */
    public final void clearLabels(String[][] labels) {
        for (int i = 0; i < labels.length; i++) {
            for (int j = 0; j < labels[i].length; j++) {
                labels[i][j] = "";
            }
        }
    }

    /**
     * Writes -29 (227 as a byte) and 3, then the four arguments each cut to a byte, so command 218
     * goes out as -38 and an id of 200 as -56.
     */
    public final void sendCommand(int cmd, int id, int arg1, int arg2) {
        ToolkitDev.writeMcu(-29, 3, (byte) cmd, (byte) id, (byte) arg1, (byte) arg2);
    }

    public final void switchSource(int mode) {
        // Does nothing while DataBt.sPhoneState is 3, 4 or 5, not even the widget broadcast. The
        // caller has already stored the new lastMode, so that mode change is not repeated later.
        int phoneState = DataBt.sPhoneState;
        if (!(phoneState == 3 || phoneState == 4 || phoneState == 5)) {
            if (mode == 1) {
                // Modes 1 and 2 open the sync activity unless com.valdetra.canbus is already on top.
                // Mode 0 goes back only when the canbus package is on top.
                if (!JumpPage.topApp().equals("com.valdetra.canbus")) {
                    JumpPage.activityByIntentName("com.valdetra.canbus.sync");
                }
            } else if (mode == 2) {
                if (!JumpPage.topApp().equals("com.valdetra.canbus")) {
                    JumpPage.activityByIntentName("com.valdetra.canbus.sync");
                }
            } else if (mode == 0) {
                // Mode 0 sends the front app back only when the top app's package starts with
                // DataApp.sAppCarSettingsPrefix.
                if (JumpPage.isAppTopByPrefix(DataApp.sAppCarSettingsPrefix)) {
                    JumpPage.bringFrontToBack();
                }
            }
            // Every mode reaching this line, including values other than 0 to 2, is broadcast on
            // slot 111 as a one-element array.
            ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{mode}, null, null);
        }
    }

    /**
     * Returns 1 for nine keys (3, 4, 27, 28, 29 and 32 to 35) and 0 otherwise. Command 33 uses it
     * in apps 12 and 13 to choose sendKeyFeedback over a key-up.
     */
    public static int isMappedKey(int key) {
        if (key == 32 || key == 33 || key == 34 || key == 35 || key == 27 || key == 28 || key == 3 || key == 4 || key == 29) {
            return 1;
        }
        return 0;
    }
}
