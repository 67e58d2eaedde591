/*
 * Decodes incoming bus frames by their first byte and republishes their contents as parameters,
 * widget slots, radar levels, outside temperature and key events. Type 1 frames become key presses
 * and releases through mapTable, and currentIndex carries the pressed row from press to release.
 * Most other types unpack bit fields or big-endian byte pairs into CanbusFactory parameters. Type
 * 17 also caches its values in CanBusState.slotValues, so register can replay them to a new
 * callback. When the bus is enabled, onInit hooks finishTask onto radio, app and bus events, and
 * onRelease detaches those hooks.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import module.main.HandlerMain;
import module.main.EventMain;
import util.ModuleCallbackList;

import java.io.UnsupportedEncodingException;
import module.canbus.analysis.HandlerAnalysis;
import module.radio.EventRadio;

public class ClimateMessageHandler extends BaseModule {

    public int modeValue = 0;
    /**
     * Row of mapTable for the key currently held down, or 255 when none is held.
     */
    public int currentIndex = 255;
    /**
     * Each row pairs a mode byte from a type 1 frame with the key code sent for it. Several mode
     * bytes can share one key code: 8 and 19 both give 12.
     */
    public int[][] mapTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 12}, {9, 13}, {10, 18}, {11, 26}, {19, 12}, {20, 18}, {21, 26}};
    /**
     * Shared static task that sends display info; onInit registers it with several events and
     * onRelease removes it from them.
     */
    public static Runnable finishTask = new Runnable() {
        public void run() {
            CanbusState.sendDisplayInfo();
        }
    };

    @Override
    public void onInit() {
        // With lockState 0 the package list is cleared; any other lock state limits it to one
        // package.
        if (CanBusState.lockState == 0) {
            this.settings.packageNames = null;
        } else {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        }
        this.settings.sourceType = 0;
        this.settings.inputType = 1;
        this.settings.outputType = 0;
        this.settings.options = 0;
        if (CanBusState.isEnabled()) {
            EventMain.NE_ACC_ON.addNotify(CanbusState.repeatStartTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(finishTask, 1);
            EventMain.NE_APP_ID.addNotify(finishTask, 1);
            BusSender.registerTask(finishTask);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        if (data[offset] == 1) {
            // Key frames are dropped unless the bus is enabled or lockState is 3 or 4.
            if (!CanBusState.isEnabled() && CanBusState.lockState != 3 && CanBusState.lockState != 4) {
                return;
            }
            int modeByte = data[offset + 2];
            byte b = data[offset + 3];
            this.modeValue = modeByte & 255;
            int row = 0;
            // After the search, row is the matching row, or mapTable.length when the mode is not
            // listed.
            while (true) {
                int candidate = row;
                if (candidate >= this.mapTable.length) {
                    break;
                }
                if (this.modeValue == this.mapTable[candidate][0]) {
                    if (this.modeValue != 0) {
                        this.currentIndex = candidate;
                    }
                    break;
                } else {
                    row = candidate + 1;
                }
            }
            // Byte 3 equal to 1 is a press, and the mapped key is sent with action 0. For mode 7
            // the search stops at row 4 and key 2 is sent; an unlisted mode sends nothing.
            if ((b & 255) == 1) {
                int matchedRow = row;
                if (matchedRow < this.mapTable.length) {
                    BusSender.sendKeyCode(this.mapTable[matchedRow][1], 0);
                    return;
                }
                return;
            }
            // Byte 3 equal to 0 is a release: the key of the row saved at press time is sent with
            // action 1. currentIndex is then reset, so a second release sends nothing. Other
            // values of byte 3 are ignored.
            int action = b & 255;
            if (action == 0) {
                int lastRow = this.currentIndex;
                if (lastRow < this.mapTable.length && lastRow != 255) {
                    BusSender.sendKeyCode(this.mapTable[lastRow][1], 1);
                }
                this.currentIndex = 255;
                return;
            }
            return;
        }
        if (data[offset] != 2) {
            if (data[offset] != 4) {
                if (data[offset] != 5) {
                    if (data[offset] != 6) {
                        if (data[offset] != 7) {
                            if (data[offset] == 8) {
                                // Each radar byte is converted by mapLevel before it reaches its
                                // sensor setter.
                                HandlerMain.radarRl(mapLevel(data[offset + 3] & 255));
                                HandlerMain.radarRml(mapLevel(data[offset + 4] & 255));
                                HandlerMain.radarRmr(mapLevel(data[offset + 4] & 255));
                                HandlerMain.radarRr(mapLevel(data[offset + 5] & 255));
                                HandlerMain.radarFl(mapLevel(data[offset + 6] & 255));
                                HandlerMain.radarFml(mapLevel(data[offset + 7] & 255));
                                HandlerMain.radarFmr(mapLevel(data[offset + 7] & 255));
                                HandlerMain.radarFr(mapLevel(data[offset + 8] & 255));
                                return;
                            } else if (data[offset] != 10) {
                                if (data[offset] != 17) {
                                    if (data[offset] != 127) {
                                        return;
                                    } else {
                                        // The display name is the rest of the frame after the two
                                        // header bytes, decoded with the platform default charset.
                                        CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                                        return;
                                    }
                                } else {
                                    // Each slot is updated and announced to the widget callbacks
                                    // only when its value changed, so repeated identical frames
                                    // cause no callbacks.
                                    int i9 = data[offset + 2] & 255;
                                    if (CanBusState.slotValues[111] != i9) {
                                        CanBusState.slotValues[111] = i9;
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{i9}, null, null);
                                    }
                                    int i10 = data[offset + 3] & 255;
                                    if (CanBusState.slotValues[112] != i10) {
                                        CanBusState.slotValues[112] = i10;
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 112, new int[]{i10}, null, null);
                                    }
                                    // Slot 113 is a big-endian 16-bit value; for example, bytes
                                    // 0x01 0x2C give 300.
                                    int i11 = ((data[offset + 4] & 255) << 8) | (data[offset + 5] & 255);
                                    if (CanBusState.slotValues[113] != i11) {
                                        CanBusState.slotValues[113] = i11;
                                        ModuleCallbackList.update(CanBusState.widgetSlots, 113, new int[]{i11}, null, null);
                                        return;
                                    }
                                    return;
                                }
                            } else {
                                CanbusFactory.sendParam(114, data[offset + 2] & 255);
                                return;
                            }
                        } else {
                            CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 4600);
                            return;
                        }
                    } else {
                        // The high nibble of byte 3 selects the charset, and the low nibble is
                        // passed on. For example, 0x12 gives charset 1 and value 2. The text is
                        // always 32 bytes starting at offset + 4.
                        int i12 = data[offset + 2] & 255;
                        int charset = (data[offset + 3] >> 4) & 15;
                        int i14 = data[offset + 3] & 15;
                        String str = "";
                        try {
                            if (charset == 0) {
                                str = new String(data, offset + 4, 32, "GB2312");
                            } else if (charset == 1) {
                                str = new String(data, offset + 4, 32, "UTF-16BE");
                            } else if (charset == 2) {
                                str = new String(data, offset + 4, 32, "UTF-16LE");
                            } else if (charset == 3) {
                                str = new String(data, offset + 4, 32, "UTF-8");
                            }
                        } catch (UnsupportedEncodingException e) {
                            // A failed decode, or a charset nibble above 3, leaves str empty, and
                            // the frame is still forwarded with its three ints.
                            e.printStackTrace();
                        }
                        CanbusFactory.sendIntArrayString(110, new int[]{i12, charset, i14}, str);
                        return;
                    }
                } else {
                    // Type 5 frames: parameter 102 is byte 3, and 103 and 104 are the high and low
                    // nibbles of byte 4. Parameters 105 to 107 are big-endian pairs from bytes 7
                    // to 12, and bytes 5 and 6 are not read.
                    int i15 = data[offset + 3] & 255;
                    int i16 = data[offset + 4] & 255;
                    int i17 = data[offset + 7] & 255;
                    int i18 = data[offset + 8] & 255;
                    int i19 = data[offset + 9] & 255;
                    int i20 = data[offset + 10] & 255;
                    int i21 = data[offset + 11] & 255;
                    int i22 = data[offset + 12] & 255;
                    CanbusFactory.sendParam(102, i15);
                    CanbusFactory.sendParam(103, (i16 >> 4) & 255);
                    CanbusFactory.sendParam(104, i16 & 15);
                    CanbusFactory.sendParam(105, (i17 << 8) | i18);
                    CanbusFactory.sendParam(106, (i19 << 8) | i20);
                    CanbusFactory.sendParam(107, (i21 << 8) | i22);
                    return;
                }
            } else {
                // Type 4 frames: bit 7 of byte 2 goes to parameter 99 and its low nibble to 100.
                // Bytes 5 and 6 form a big-endian value for 101.
                int i23 = data[offset + 2] & 255;
                int i24 = data[offset + 5] & 255;
                int i25 = data[offset + 6] & 255;
                CanbusFactory.sendParam(99, (i23 >> 7) & 1);
                CanbusFactory.sendParam(100, i23 & 15);
                CanbusFactory.sendParam(101, i25 | (i24 << 8));
                return;
            }
        } else {
            // Type 2 frames: each bit of byte 2, bits 6 to 4 of byte 3 and the low nibble of byte
            // 3 are published as separate parameters. Bit 7 of byte 3 is read later for the
            // outside temperature.
            CanbusFactory.sendParam(10, new int[]{(data[offset + 2] >> 7) & 1});
            CanbusFactory.sendParam(11, (data[offset + 2] >> 6) & 1);
            CanbusFactory.sendParam(52, (data[offset + 2] >> 5) & 1);
            CanbusFactory.sendParam(13, (data[offset + 2] >> 4) & 1);
            CanbusFactory.sendParam(65, (data[offset + 2] >> 3) & 1);
            CanbusFactory.sendParam(16, (data[offset + 2] >> 2) & 1);
            CanbusFactory.sendParam(14, (data[offset + 2] >> 1) & 1);
            CanbusFactory.sendParam(12, (data[offset + 2] >> 0) & 1);
            CanbusFactory.sendParam(18, new int[]{(data[offset + 3] >> 6) & 1});
            CanbusFactory.sendParam(19, (data[offset + 3] >> 5) & 1);
            CanbusFactory.sendParam(20, (data[offset + 3] >> 4) & 1);
            CanbusFactory.sendParam(21, (data[offset + 3] >> 0) & 15);
            int leftTemp = data[offset + 4] & 255;
            // The persist.fyt.reversetemp system property swaps which of bytes 4 and 5 feeds the
            // left temperature and which feeds the right.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                leftTemp = data[offset + 5] & 255;
            }
            // Raw 0, 127 and 255 are markers, published as -2, -1 and -3; any other raw value is
            // published unchanged.
            if ((leftTemp & 255) == 0) {
                leftTemp = -2;
            } else if ((leftTemp & 255) == 127) {
                leftTemp = -1;
            } else if ((leftTemp & 255) == 255) {
                leftTemp = -3;
            }
            CanbusFactory.sendParam(27, leftTemp);
            int rightTemp = (SystemProperties.getBoolean("persist.fyt.reversetemp", false) ? data[offset + 4] : data[offset + 5]) & 255;
            if ((rightTemp & 255) == 0) {
                rightTemp = -2;
            } else if ((rightTemp & 255) == 127) {
                rightTemp = -1;
            } else if ((rightTemp & 255) == 255) {
                rightTemp = -3;
            }
            CanbusFactory.sendParam(28, rightTemp);
            int showTemp = 0;
            // Outside temperature is shown when the screen is in portrait orientation (value 1) or
            // bit 7 of byte 3 is set; otherwise 0 is sent.
            if ((App.getInstance().getResources().getConfiguration().orientation == 1 || ((data[offset + 3] >> 7) & 1) == 1)) {
                showTemp = 1;
            }
            if (showTemp == 0) {
                HandlerMain.tempOut(0);
                return;
            }
            int outTemp = data[offset + 6] & 255;
            // Byte 6 is read as a signed count, scaled by 10 and offset by 1000. Raw 5 gives 1050,
            // and raw 251 (that is, -5) gives 950.
            HandlerMain.tempOut((outTemp & 128) != 0 ? 1000 - ((256 - outTemp) * 10) : ((outTemp & 255) * 10) + 1000);
        }
    }

    @Override
    public void onRelease() {
        // Detaches finishTask and the CanbusState tasks from the radio, app and ACC notifications
        // and from the HandlerAnalysis tick.
        EventRadio.NE_RADIO_FREQ.removeNotify(finishTask);
        EventMain.NE_APP_ID.removeNotify(finishTask);
        HandlerAnalysis.remove1STick(finishTask);
        EventMain.NE_ACC_ON.removeNotify(CanbusState.repeatStartTask);
        HandlerAnalysis.remove1STick(CanbusState.repeatTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int maskBits) {
        // Codes 0 to 115 replay the cached slot value to the new callback; other codes are
        // ignored.
        if (updateCode >= 0 && updateCode < 116) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] keys, float[] values, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int cmdCode, int[] keys, float[] values, String[] strings) {
    }

    /**
     * Maps a radar byte to a level: 1, 2, 3 and 4 give 0, 3, 6 and 9, while 0 and any other value
     * give 15.
     */
    public final int mapLevel(int i) {
        if (i == 0) {
            return 15;
        }
        if (i != 1) {
            return i != 2 ? i != 3 ? i != 4 ? 15 : 9 : 6 : 3;
        }
        return 0;
    }
}
