/*
 * Turns incoming bus frames into app actions and sends time and status text back to the bus
 * controller through ToolkitDev.writeMcu. parseFrame branches on byte 1: key frames become press
 * and release pairs for BusSender.sendKey using the code table that CanBusState.lastSource
 * selects, one frame type sets the display name, and another reports bits as parameters and a
 * temperature. onInit queues clockTask and countdownTask with CanbusFactory and attaches
 * refreshTask and countdownTask to sound and radio events, and onRelease removes them again.
 * sendVolumeDisplay and countdownTask share the countdown field, so a volume or mute change holds
 * its text for a few runs before the source text returns. keyCode and selectedIndex carry a key
 * press over to the frame that releases it.
 */
package module.canbus;

import app.canbus.*;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import app.canbus2.BusSender;
import util.ModuleCallbackList;
import module.main.HandlerMain;
import module.main.DataMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.dvd.DataDvd;
import module.tv.DataTv;

/**
 * Handles this bus's key, display-name and status frames, and sends the clock and a text line for
 * the current source.
 */
public class CAR_0094_WC1_ROEWE550 extends BaseModule {
    /**
     * Set to 4 by sendVolumeDisplay and lowered by one on each countdownTask run. The source text
     * is resent only when it reads 0.
     */
    public int countdown = 0;
    /**
     * Holds byte 4 of the latest key frame, read as unsigned, so it is 0 to 255. It is overwritten
     * on every key frame.
     */
    public int keyCode = 255;
    /**
     * Row index of the last matched press, used on release in whichever table the release frame's
     * source selects. 255 means no press is pending.
     */
    public int selectedIndex = 255;
    /**
     * Each row pairs the key code read from byte 4 of a key frame with the key passed to
     * BusSender.sendKey. Lookup is linear and takes the first match. CanBusState.lastSource
     * decides which table applies.
     */
    public int[][] primaryCodes = {
        {1, 7},
        {2, 8},
        {3, 12},
        {4, -1},
        {5, 18},
        {6, 26},
        {7, -1},
        {8, 3},
        {9, 4},
        {10, 2},
        {15, 13},
        {16, 6},
        {23, 1}
    };
    /**
     * Used when CanBusState.lastSource is 94. As in every table, a second value of -1 is still
     * passed to sendKey unchanged.
     */
    public int[][] secondaryCodes = {
        {1, 7},
        {2, 8},
        {3, 12},
        {7, -1},
        {8, 27},
        {9, 28},
        {11, 2},
        {13, 4},
        {14, 3},
        {15, 29},
        {16, 5}
    };
    /**
     * Used when CanBusState.lastSource is 65630.
     */
    public int[][] tertiaryCodes = {
        {1, -1},
        {2, -1},
        {3, -1},
        {7, -1},
        {8, 33},
        {9, 32},
        {11, 12},
        {13, 4},
        {14, 3},
        {15, 29},
        {16, 9}
    };
    /**
     * Used for every source that has no case of its own in parseFrame.
     */
    public int[][] quaternaryCodes = {
        {1, 7},
        {2, 8},
        {3, 12},
        {7, -1},
        {8, -1},
        {9, -1},
        {11, 2},
        {14, 3},
        {15, 29},
        {16, 9}
    };
    /**
     * timeCodesI, timeCodesJ and timeCodesK hold the same rows.
     */
    public int[][] timeCodesI = {
        {3, 18},
        {5, 18},
        {6, 26},
        {8, 33},
        {9, 32},
        {10, 2},
        {11, 12},
        {13, 32},
        {14, 33},
        {15, 38},
        {16, 6}
    };
    public int[][] timeCodesJ = {
        {3, 18},
        {5, 18},
        {6, 26},
        {8, 33},
        {9, 32},
        {10, 2},
        {11, 12},
        {13, 32},
        {14, 33},
        {15, 38},
        {16, 6}
    };
    public int[][] timeCodesK = {
        {3, 18},
        {5, 18},
        {6, 26},
        {8, 33},
        {9, 32},
        {10, 2},
        {11, 12},
        {13, 32},
        {14, 33},
        {15, 38},
        {16, 6}
    };

    /**
     * Queued through CanbusFactory.addToQueueJ in onInit and removed in onRelease. Each run sends
     * one clock frame and may send one more command.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // Reads the current time in the device's own time zone, so the bus gets local time.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Uses the app context from App.getInstance to read the user's 12 or 24 hour setting.
            boolean is24 = DateFormat.is24HourFormat(App.getInstance());
            // The year goes out as an offset from 2000 in one byte, and the month as 1 to 12
            // because Time counts months from 0. For example, March 2024 is sent as 24, 3. The
            // 24-hour setting is sent as 1 or 0.
            ToolkitDev.writeMcu(227, 10, -53, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) time.hour, (byte) time.minute, is24?1:0, 0, 0, 0, 0);
            // Only these four sources get a second command after the clock. Other sources send the
            // clock alone.
            switch (CanBusState.lastSource) {
                // The two pairs of sources differ only in the fourth value sent, 2 or 4.
                case 196702:
                case 262238:
                    ToolkitDev.writeMcu(227, 2, 36, 2, 1);
                    return;
                case 327774:
                case 393310:
                    ToolkitDev.writeMcu(227, 2, 36, 4, 1);
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Attached to the volume and mute source events. Each change rewrites the text as a volume
     * line and restarts the hold countdown.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            sendVolumeDisplay();
        }
    };
    /**
     * Runs from the CanbusFactory queue and also on radio frequency and band events. Those events
     * therefore count the hold down too, and once it is zero they refresh the radio text at once.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (CAR_0094_WC1_ROEWE550.this.countdown > 0) {
                CAR_0094_WC1_ROEWE550.this.countdown--;
            }
            // Once countdown is zero, every later run resends the time display. The volume text
            // set by sendVolumeDisplay therefore stays only until four runs have counted it down.
            if (CAR_0094_WC1_ROEWE550.this.countdown == 0) {
                sendTimeDisplay();
            }
        }
    };

    /**
     * Builds the 15-byte text frame for the current app. Bytes 0 and 1 are fixed, byte 2 is the
     * display code, and bytes 3 to 14 hold text. App ids without a case send only spaces after the
     * display code.
     */
    public static void sendTimeDisplay() {
        // 15 characters, space padded, after the header and display code
        int[] displayBuffer = new int[15];
        // Positions that no case writes stay spaces. An app id with no case, or a case whose guard
        // fails, leaves the whole text blank.
        for (int i = 0; i < 15; i++) {
            displayBuffer[i] = 32;
        }
        // Bytes 0 and 1 match sendVolumeDisplay, so the time text and the volume text go out under
        // the same frame header.
        displayBuffer[0] = 13;
        displayBuffer[1] = 210;
        displayBuffer[2] = computeDisplayCode();
        // Only app ids 1, 4, 6, 8 and 9 fill in text. Every other id sends the display code
        // followed by spaces.
        switch (DataMain.sAppId) {
            case 1:
                // sourceMode 65536 to 65538 use the two-decimal layout in the else branch. Any
                // other mode shows five digits, with the first two blanked when zero.
                if (DataRadio.sBand - 65536 != 0 && 1 != DataRadio.sBand - 65536 && 2 != DataRadio.sBand - 65536) {
                    // A zero digit plus 32 is a space, and a nonzero one plus 48 is its ASCII
                    // digit, so 1530 shows as " 1530".
                    displayBuffer[3] = DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq / 10000 + 32  : DataRadio.sFreq / 10000 + 48 ;
                    displayBuffer[4] = DataRadio.sFreq % 10000 / 1000 == 0 ? DataRadio.sFreq % 10000 / 1000 + 32  : DataRadio.sFreq % 10000 / 1000 + 48 ;
                    displayBuffer[5] = DataRadio.sFreq % 1000 / 100 + 48 ;
                    displayBuffer[6] = DataRadio.sFreq % 100 / 10 + 48 ;
                    displayBuffer[7] = DataRadio.sFreq % 10 + 48 ;
                    // Three fixed bytes follow the five digits in positions 8 to 10.
                    displayBuffer[8] = 75 ;
                    displayBuffer[9] = 104 ;
                    displayBuffer[10] = 122 ;
                } else {
                    // Two-decimal layout: 8750 shows as " 87.50", and only the leading digit may
                    // be blanked.
                    displayBuffer[3] = DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq / 10000 + 32  : DataRadio.sFreq / 10000 + 48 ;
                    displayBuffer[4] = DataRadio.sFreq % 10000 / 1000 + 48 ;
                    displayBuffer[5] = DataRadio.sFreq % 1000 / 100 + 48 ;
                    displayBuffer[6] = 46 ;
                    displayBuffer[7] = DataRadio.sFreq % 100 / 10 + 48 ;
                    displayBuffer[8] = DataRadio.sFreq % 10 + 48 ;
                    // In this layout the fixed three bytes move one position right, to 9 to 11, to
                    // make room for the decimal point.
                    displayBuffer[9] = 77 ;
                    displayBuffer[10] = 104 ;
                    displayBuffer[11] = 122 ;
                }
                break;
            case 4:
                // A zero play state skips the track and time text, and only the display code is
                // sent.
                if (DataDvd.sPlayState != 0) {
                    displayBuffer[3] = 84 ;
                    // Only the last four digits of timeValue are shown, always with leading zeros.
                    // Position 6 takes the tens digit.
                    int runtime_value = DataDvd.sPlayTrack % 10000;
                    // Trace for track 123: byte 4 is '0', hundreds is 1, minutes is 2 and the
                    // units digit is 3, so the text reads 0123. Track 12345 keeps only 2345.
                    displayBuffer[4] = (runtime_value / 1000) + 48 ;
                    int minutes = (runtime_value % 100) / 10;
                    int hundreds = runtime_value % 1000 / 100;
                    displayBuffer[5] = hundreds + 48 ;
                    displayBuffer[6] = minutes + 48 ;
                    displayBuffer[7] = (runtime_value % 10) + 48 ;
                    // Elapsed seconds show as minutes and seconds, with minutes wrapping at 60, so
                    // 3725 shows as 02 and 05.
                    int elapsed = DataDvd.sPlayTime;
                    // Positions 8 and 11 stay spaces to separate the track from minutes and
                    // minutes from seconds.
                    displayBuffer[8] = 32;
                    displayBuffer[9] = ((elapsed / 60) % 60 / 10) + 48 ;
                    displayBuffer[10] = ((elapsed / 60) % 60 % 10) + 48 ;
                    displayBuffer[11] = 32;
                    displayBuffer[12] = ((elapsed % 60) / 10) + 48 ;
                    displayBuffer[13] = ((elapsed % 60) % 10) + 48 ;
                    break;
                }
                break;
            case 6:
                // Only a TV type of 1 fills in text. Other types send the display code and spaces.
                if (DataTv.sTvType == 1) {
                    int temp_value = DataTv.sChannel;
                    // The tens digit here, and the ten-thousands digit of value below, stay spaces
                    // when zero.
                    if (temp_value / 10 > 0) {
                        // Channel 7 shows as a space followed by 7.
                        displayBuffer[3] = (temp_value / 10) + 48 ;
                    }
                    displayBuffer[4] = (temp_value % 10) + 48 ;
                    // Separator placed between the channel and the frequency.
                    displayBuffer[5] = 45 ;
                    // rawTemp is scaled down by 100 and shown with two decimals. For example,
                    // rawTemp 1017000 gives value 10170, shown as 101.70.
                    int value = DataTv.sFreq / 100;
                    int tens = (value % 10000) / 1000;
                    int units = (value % 1000) / 100;
                    if (value / 10000 > 0) {
                        displayBuffer[6] = value / 10000 + 48 ;
                    }
                    displayBuffer[7] = tens + 48 ;
                    displayBuffer[8] = units + 48 ;
                    displayBuffer[9] = 46 ;
                    displayBuffer[10] = ((value % 100) / 10) + 48 ;
                    displayBuffer[11] = ((value % 10) / 1) + 48 ;
                    displayBuffer[12] = 77 ;
                    displayBuffer[13] = 104 ;
                    displayBuffer[14] = 122 ;
                    break;
                }
                break;
            case 8:
            case 9:
                // Same track and time layout as app id 4, taken from DataMain.
                if (DataMain.sTrackCnt != 0) {
                    displayBuffer[3] = 84 ;
                    int track_number = DataMain.sTrack % 10000;
                    displayBuffer[4] = (track_number / 1000) + 48 ;
                    int minutes = (track_number % 100) / 10;
                    int hundreds = track_number % 1000 / 100;
                    displayBuffer[5] = hundreds + 48 ;
                    displayBuffer[6] = minutes + 48 ;
                    displayBuffer[7] = (track_number % 10) + 48 ;
                    int elapsed = DataMain.sPlayTime;
                    displayBuffer[8] = 32;
                    displayBuffer[9] = ((elapsed / 60) % 60 / 10) + 48 ;
                    displayBuffer[10] = ((elapsed / 60) % 60 % 10) + 48 ;
                    displayBuffer[11] = 32;
                    displayBuffer[12] = ((elapsed % 60) / 10) + 48 ;
                    displayBuffer[13] = ((elapsed % 60) % 10) + 48 ;
                    break;
                }
                break;
        }
        // Prefix 227 goes before the 15 display bytes. The byte cast folds values over 127 to
        // negative, so 210 becomes -46.
        int[] outputBuffer = new int[16];
        outputBuffer[0] = 227;
        for (int i = 0; i < 15; i++) {
            outputBuffer[i + 1] = (byte) displayBuffer[i];
        }
        // The MCU receives 16 values: the prefix and then the 15 signed display bytes.
        ToolkitDev.writeMcu(outputBuffer);
    }

    /**
     * Maps the current app and its mode to the display code placed in byte 2. A powerState of 1
     * overrides everything with 16. Ids not listed, including 9, give 0.
     */
    public static byte computeDisplayCode() {
        // app id 9 shares the text layout of id 8 in sendTimeDisplay but has no case here, so it
        // gets code 0.
        int displayCode;
        switch (DataMain.sAppId) {
            case 0:
                displayCode = 9;
                break;
            case 1:
                // sourceMode values 65536 to 65538 give codes 1 to 3, and plain 0 and 1 give 4 and
                // 5.
                if (DataRadio.sBand - 65536 == 0) {
                    displayCode = 1;
                } else if (1 == DataRadio.sBand - 65536) {
                    displayCode = 2;
                } else if (2 == DataRadio.sBand - 65536) {
                    displayCode = 3;
                } else if (DataRadio.sBand + 0 == 0) {
                    displayCode = 4;
                } else if (1 == DataRadio.sBand - 0) {
                    displayCode = 5;
                } else {
                    displayCode = 0;
                }
                break;
            case 2:
            case 3:
                displayCode = 10;
                break;
            // Device type 3 gives 13, the same code as app ids 8 and 10.
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    displayCode = 7;
                } else if (DataDvd.sDeviceType == 2) {
                    displayCode = 14;
                } else if (DataDvd.sDeviceType == 3) {
                    displayCode = 13;
                } else {
                    displayCode = 0;
                }
                break;
            case 5:
                displayCode = 12;
                break;
            case 6:
                displayCode = 8;
                break;
            case 7:
                displayCode = 11;
                break;
            case 8:
            case 10:
                displayCode = 13;
                break;
            default:
                displayCode = 0;
                break;
        }
        // Every code is below 128, so the byte cast never turns it negative.
        return DataMain.sHostBackcar == 1 ? (byte)16 : (byte) displayCode;
    }

    @Override
    public void onInit() {
        // These settings are filled in before anything is queued or any listener is attached.
        this.settings.listener = null;
        this.settings.mode = 1;
        this.settings.flags = 0;
        this.settings.priority = 1;
        this.settings.timeout = 0;

        // The clock is queued in every case, but the countdown and its listeners only when the bus
        // is enabled.
        CanbusFactory.addToQueueJ(this.clockTask);
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.countdownTask);
            // Volume and mute changes call refreshTask, which sends the volume line.
            EventSound.NE_VOL_SRC.addNotify(this.refreshTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.refreshTask, 1);
            // Radio changes call countdownTask directly instead of the volume line.
            EventRadio.NE_RADIO_FREQ.addNotify(countdownTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(countdownTask, 1);
        }
    }

    @Override
    public void cmd(int index, int[] ints, float[] floats, String[] strings) {}

    @Override
    public void register(IModuleCallback buffer, int index, int mask) {
        // Only indices 0 to 5 are answered, and any other index sends nothing.
        if (index >= 0 && index < 6) {
            // Reports the stored value of the asked slot to the given callback.
            ModuleCallbackList.update(buffer, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleObject get(int index, int[] ints, float[] floats, String[] strings) {
        // Always null, whatever the index.
        return null;
    }

    /**
     * All reads are relative to offset. Key frames read byte 4, status frames read bytes 8 and 9,
     * and the name frame reads from byte 2.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Byte 1 of the frame selects its type.
        switch (data[offset + 1]) {
            case (byte) 114:
                // When enabled, every branch below returns, so a key frame never falls into the
                // next case.
                if (!CanBusState.isEnabled()) break;
                // key event: a non-zero code is a press, zero releases the last pressed key
                switch (CanBusState.lastSource) {
                    case 65630:
                        // Masking with 255 keeps codes above 127 positive. They match no row,
                        // because no table has a code above 23.
                        this.keyCode = data[offset + 4] & 255;
                        int i = 0;
                        // If the loop ends with i equal to the table length, nothing matched. A
                        // code of 0 never matches, because no row starts with 0.
                        while (i < this.tertiaryCodes.length) {
                            // A matched press records its row so the release, which carries code
                            // 0, can resend that key.
                            if (this.keyCode == this.tertiaryCodes[i][0]) {
                                if (this.keyCode != 0) {
                                    this.selectedIndex = i;
                                }
                                break;
                            } else {
                                i++;
                            }
                        }

                        // A press sends the key with 0 at once. An unmatched code sends nothing
                        // and leaves selectedIndex as it was.
                        if (this.keyCode != 0) {
                            if (i < this.tertiaryCodes.length) {
                                BusSender.sendKey(this.tertiaryCodes[i][1], 0);
                            }

                            return;
                        } else {
                            // 255 marks that no press is pending, so a second release in a row
                            // sends nothing.
                            if (this.selectedIndex < this.tertiaryCodes.length && this.selectedIndex != 255) {
                                // A release sends the recorded key with 1, which pairs it with the
                                // earlier 0 sent on press.
                                BusSender.sendKey(this.tertiaryCodes[this.selectedIndex][1], 1);
                            }

                            this.selectedIndex = 255;
                            return;
                        }
                    // Same steps as the case above, using secondaryCodes.
                    case 94:
                        this.keyCode = data[offset + 4] & 255;
                        i = 0;

                        while (i < this.secondaryCodes.length) {
                            if (this.keyCode == this.secondaryCodes[i][0]) {
                                if (this.keyCode != 0) {
                                    this.selectedIndex = i;
                                }
                                break;
                            } else {
                                i++;
                            }
                        }

                        if (this.keyCode != 0) {
                            if (i < this.secondaryCodes.length) {
                                BusSender.sendKey(this.secondaryCodes[i][1], 0);
                            }

                            return;
                        } else {
                            if (this.selectedIndex < this.secondaryCodes.length && this.selectedIndex != 255) {
                                BusSender.sendKey(this.secondaryCodes[this.selectedIndex][1], 1);
                            }

                            this.selectedIndex = 255;
                            return;
                        }
                    // These four sources share primaryCodes. They are also the sources for which
                    // clockTask sends its extra command.
                    case 196702:
                    case 262238:
                    case 327774:
                    case 393310:
                        this.keyCode = data[offset + 4] & 255;
                        i = 0;

                        while (i < this.primaryCodes.length) {
                            if (this.keyCode == this.primaryCodes[i][0]) {
                                if (this.keyCode != 0) {
                                    this.selectedIndex = i;
                                }
                                break;
                            } else {
                                i++;
                            }
                        }

                        if (this.keyCode != 0) {
                            if (i < this.primaryCodes.length) {
                                BusSender.sendKey(this.primaryCodes[i][1], 0);
                            }

                            return;
                        } else {
                            // Here release checks only for the 255 marker before indexing
                            // primaryCodes.
                            if (this.selectedIndex != 255) {
                                BusSender.sendKey(this.primaryCodes[this.selectedIndex][1], 1);
                            }

                            this.selectedIndex = 255;
                            return;
                        }
                    // Any other source uses quaternaryCodes with the same press and release
                    // handling.
                    default:
                        // The code is read and looked up exactly as in the cases above.
                        this.keyCode = data[offset + 4] & 255;
                        i = 0;

                        while (i < this.quaternaryCodes.length) {
                            if (this.keyCode == this.quaternaryCodes[i][0]) {
                                if (this.keyCode != 0) {
                                    this.selectedIndex = i;
                                }
                                break;
                            } else {
                                i++;
                            }
                        }

                        if (this.keyCode != 0) {
                            if (i < this.quaternaryCodes.length) {
                                BusSender.sendKey(this.quaternaryCodes[i][1], 0);
                            }

                            return;
                        } else {
                            if (this.selectedIndex < this.quaternaryCodes.length && this.selectedIndex != 255) {
                                BusSender.sendKey(this.quaternaryCodes[this.selectedIndex][1], 1);
                            }

                            this.selectedIndex = 255;
                            return;
                        }
                }
            case (byte) -16:
                // The name is the frame bytes after the first two, decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            // This status frame reports five parameters from byte 9 and the temperature from byte
            // 8.
            case (byte) 115:
                // Example with byte 9 equal to 161: bit 0 is set, so with reverseFlag 0 parameters
                // 1 to 5 get 1, 0, 1, 0 and 0.
                if ((data[offset + 9] & 1) != 0) {
                    // A set reverseFlag swaps which of bits 7 and 6 goes to parameters 1 and 2.
                    if (CanBusState.reverseFlag == 0) {
                        // Shifting the signed byte sign-extends it, but masking with 1 still
                        // yields the single bit. Bit 0 of byte 9 gates whether bits 3 to 7 are
                        // reported at all.
                        CanbusFactory.sendParam(1, (data[offset + 9] >> 7) & 1);
                        CanbusFactory.sendParam(2, (data[offset + 9] >> 6) & 1);
                    } else {
                        CanbusFactory.sendParam(1, (data[offset + 9] >> 6) & 1);
                        CanbusFactory.sendParam(2, (data[offset + 9] >> 7) & 1);
                    }
                    // Bits 5, 4 and 3 always go to parameters 3, 4 and 5, whatever reverseFlag
                    // holds.
                    CanbusFactory.sendParam(3, (data[offset + 9] >> 5) & 1);
                    CanbusFactory.sendParam(4, (data[offset + 9] >> 4) & 1);
                    CanbusFactory.sendParam(5, (data[offset + 9] >> 3) & 1);
                }
                // The parameters are sent even when the bus is disabled, but the temperature only
                // when it is enabled.
                if (CanBusState.isEnabled()) {
                    // Raw byte 8 maps to 600 plus 5 per step, so 0 gives 600 and 12 gives 660, up
                    // to 1875 at 255. Only a raw zero switches the level to 0.
                    int air_value = (data[offset + 8] & 255) * 5 + 600;
                    if (air_value > 600) {
                        HandlerMain.tempOut(air_value);
                        return;
                    } else {
                        HandlerMain.tempOut(0);
                        return;
                    }
                }
                return;
        }
    }

    @Override
    public void onRelease() {
        // Removes everything onInit adds, including countdownTask and the listeners, which onInit
        // adds only when the bus is enabled.
        CanbusFactory.removeFromQueueJ(this.clockTask);
        CanbusFactory.removeFromQueueJ(this.countdownTask);
        EventSound.NE_VOL_SRC.removeNotify(this.refreshTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.countdownTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.countdownTask);
    }

    /**
     * Sends a volume or mute line in the same frame layout as sendTimeDisplay and starts the hold
     * that keeps it on screen.
     */
    public void sendVolumeDisplay() {
        int[] displayBuffer = new int[15];
        // Holds this volume text on screen, because countdownTask resends the time display only
        // after counting this back down to zero.
        this.countdown = 4;
        // Unwritten positions stay spaces, so level 7 leaves positions 6 and 7 blank.
        for (int i = 0; i < 15; i++) {
            displayBuffer[i] = 32;
        }
        displayBuffer[0] = 13;
        displayBuffer[1] = 210;
        displayBuffer[2] = computeDisplayCode();

        // The mute source value is read first. A value of 1 goes straight to the four-byte text
        // without reading the volume.
        int volume = DataSound.sMuteSrc;
        // volume is reused to hold the level. Mode 1 or a zero level falls to the four-character
        // text in the else branch.
        if (volume != 1 && (volume = DataSound.sVolSrc) != 0) {
            displayBuffer[3] = 86;
            displayBuffer[4] = 79;
            displayBuffer[5] = 76;
            // The tens digit is written only from 10 upward, so level 7 shows as a space and then
            // 7.
            if (volume >= 10) {
                displayBuffer[7] = volume / 10 + 48;
            }
            // The units digit always goes in position 8, so level 15 shows as 1 and 5 in positions
            // 7 and 8.
            displayBuffer[8] = volume % 10 + 48;
        } else {
            // These four fixed bytes replace the level text when the mute value is 1 or the level
            // is 0.
            displayBuffer[3] = 77;
            displayBuffer[4] = 85;
            displayBuffer[5] = 84;
            displayBuffer[6] = 69;
        }
        // The prefix and byte cast are the same as in sendTimeDisplay, so 210 goes out as -46 here
        // too.
        int[] outputBuffer = new int[16];
        outputBuffer[0] = 227;
        for (int i = 0; i < 15; i++) {
            outputBuffer[i + 1] = (byte) displayBuffer[i];
        }
        ToolkitDev.writeMcu(outputBuffer);
    }
}
