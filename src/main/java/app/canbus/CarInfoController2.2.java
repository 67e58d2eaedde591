package app.canbus;

import dvd.AlarmState;
import radio.AudioSettings;
import protocol.SerialDeviceSetup;
import settings.AppContext2;
import tuner.PowerState;
import util.NamedBuffer;

/**
 * Sends the source status line to the car display. sendStatusLine reads only static state (mode,
 * current app, tuner, media and TV values) and sends exactly one frame per call through
 * SerialDeviceSetup.sendMcuData.
 */
public class CarInfoController2 extends BaseModule {

    /**
     * Display mode: 2 selects the short 15-character status frame.
     */
    public static int mode;

    public int lineCursor = 0;

    public int fanRaw = 0;

    /**
     * Only the outer array is allocated here. Its seven rows are null until assigned.
     */
    public int[][] laneInfo = new int[7][];

    public NamedBuffer buffer = new NamedBuffer(getClass().getSimpleName(), 32);

    public final int firstParam;

    public final int secondParam;

    public int mediaInfoState;

    public boolean searchState;

    public int setByte8;

    public int uartBufIndex;

    /**
     * Builds the status line text for the car display from the current source and sends it to the MCU.
     */
    public static void sendStatusLine() {
        // Only mode 2 builds the 15-byte frame. Any other value, including the default 0, builds
        // the 27-byte frame.
        int displayMode = mode;
        if (displayMode != 2) {
            // Every cell starts as an ASCII space, so cells a source leaves unwritten are sent as
            // blanks.
            int[] displayString = new int[27];
            for (int k = 0; k < 27; k++) {
                displayString[k] = 32;
            }
            // In both modes this byte is the frame length minus two: 25 for this 27-byte frame,
            // and 13 for the 15-byte short frame.
            displayString[0] = 25;
            displayString[1] = 146;
            displayString[2] = computeSourceCode();

            switch (AppContext2.currentApp) {
                case 1: {
                    int band = AudioSettings.band;
                    int idx = 3;
                    // Band values 65536, 65537 and 65538 select FM. Every other value, including
                    // 0, is treated as AM.
                    if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                        // AM band: "AM1"/"AM2", preset, frequency in kHz
                        displayString[idx++] = 65;
                        displayString[idx++] = 77;
                        // Only band 0 shows "AM1". Any other AM band value shows "AM2".
                        displayString[idx++] = band == 0 ? 49 : 50;
                        displayString[idx++] = 32;
                        int preset = AudioSettings.preset & 0xff;
                        // Presets wrap modulo 6, and nonzero multiples of 6 show as '6'. For
                        // example, 7 gives '1', 12 gives '6', and 0 gives '0'.
                        displayString[idx++] = preset % 6 == 0 && preset != 0 ? 54 : preset % 6 + 48;
                        displayString[idx++] = 32;
                        int freq = AudioSettings.frequency;
                        // This is a five-digit kHz value with leading zeros shown as spaces. 531
                        // shows "  531 KHZ" and 1602 shows " 1602 KHZ".
                        displayString[idx++] = freq / 10000 == 0 ? freq / 10000 + 32 : freq / 10000 + 48;
                        displayString[idx++] = freq % 10000 / 1000 == 0 ? freq % 10000 / 1000 + 32 : freq % 10000 / 1000 + 48;
                        displayString[idx++] = freq % 1000 / 100 + 48;
                        displayString[idx++] = freq % 100 / 10 + 48;
                        displayString[idx++] = freq % 10 + 48;
                        displayString[idx++] = 32;
                        displayString[idx++] = 75;
                        displayString[idx++] = 72;
                        displayString[idx] = 90;
                    } else {
                        // FM band: "FM1"/"FM2", preset, frequency in MHz
                        displayString[idx++] = 70;
                        displayString[idx++] = 77;
                        // Only band 65536 shows "FM1". 65537 and 65538 both show "FM2".
                        displayString[idx++] = band - 65536 == 0 ? 49 : 50;
                        displayString[idx++] = 32;
                        int preset = AudioSettings.preset & 0xff;
                        displayString[idx++] = preset % 6 == 0 && preset != 0 ? 54 : preset % 6 + 48;
                        displayString[idx++] = 32;
                        int freq = AudioSettings.frequency;
                        // The value is in hundredths of MHz, and the point goes before the last
                        // two digits. 8750 shows " 87.50 MHZ" and 10790 shows "107.90 MHZ".
                        displayString[idx++] = freq / 10000 == 0 ? freq / 10000 + 32 : freq / 10000 + 48;
                        displayString[idx++] = freq % 10000 / 1000 + 48;
                        displayString[idx++] = freq % 1000 / 100 + 48;
                        displayString[idx++] = 46;
                        displayString[idx++] = freq % 100 / 10 + 48;
                        displayString[idx++] = freq % 10 + 48;
                        displayString[idx++] = 32;
                        displayString[idx++] = 77;
                        displayString[idx++] = 72;
                        displayString[idx] = 90;
                    }
                    break;
                }
                case 2: {
                    // " BT PHONE "
                    int idx = 3;
                    displayString[idx++] = 32;
                    displayString[idx++] = 66;
                    displayString[idx++] = 84;
                    displayString[idx++] = 32;
                    displayString[idx++] = 80;
                    displayString[idx++] = 72;
                    displayString[idx++] = 79;
                    displayString[idx++] = 78;
                    displayString[idx++] = 69;
                    displayString[idx] = 32;
                    break;
                }
                case 3: {
                    // " BT AV "
                    int idx = 3;
                    displayString[idx++] = 32;
                    displayString[idx++] = 66;
                    displayString[idx++] = 84;
                    displayString[idx++] = 32;
                    displayString[idx++] = 65;
                    displayString[idx++] = 86;
                    displayString[idx] = 32;
                    break;
                }
                case 4: {
                    // With no valid info the body stays blank, but the frame is still sent with
                    // its header and source code.
                    if (AlarmState.infoValid == 0) {
                        break;
                    }
                    // "MEDIA " followed by track number and play time
                    int idx = 3;
                    displayString[idx++] = 77;
                    displayString[idx++] = 69;
                    displayString[idx++] = 68;
                    displayString[idx++] = 73;
                    displayString[idx++] = 65;
                    displayString[idx] = 32;
                    // The track number is cut to its last four digits and always zero-padded, so
                    // 12345 shows "2345". Play time drops whole hours, so 3725 seconds shows "02
                    // 05", with a space between minutes and seconds.
                    int trackNo = AlarmState.trackNumber % 10000;
                    displayString[9] = trackNo / 1000 + 48;
                    displayString[10] = trackNo % 1000 / 100 + 48;
                    displayString[11] = trackNo % 100 / 10 + 48;
                    displayString[12] = trackNo % 10 + 48;
                    int seconds = AlarmState.playSeconds;
                    int minutes = seconds / 60 % 60;
                    displayString[13] = 32;
                    displayString[14] = minutes / 10 + 48;
                    displayString[15] = minutes % 10 + 48;
                    displayString[16] = 32;
                    int secs = seconds % 60;
                    displayString[17] = secs / 10 + 48;
                    displayString[18] = secs % 10 + 48;
                    break;
                }
                case 5: {
                    // " AUX "
                    int idx = 3;
                    displayString[idx++] = 32;
                    displayString[idx++] = 65;
                    displayString[idx++] = 85;
                    displayString[idx++] = 88;
                    displayString[idx] = 32;
                    break;
                }
                case 6:
                    if (PowerState.status == 1) {
                        // "TV " followed by channel and frequency in MHz
                        int idx = 3;
                        displayString[idx++] = 84;
                        displayString[idx++] = 86;
                        displayString[idx++] = 32;
                        int channel = PowerState.channel;
                        // The channel digits assume 0..99. A single-digit channel takes one cell,
                        // and the rest of the text shifts left by one.
                        if (channel / 10 > 0) {
                            displayString[idx++] = channel / 10 + 48;
                        }
                        displayString[idx++] = channel % 10 + 48;
                        displayString[idx++] = 45;
                        // The frequency is divided by 100 and then shown with two decimals. For
                        // example, 552500 becomes 5525 and shows "55.25Mhz".
                        int freq = PowerState.frequency / 100;
                        if (freq / 10000 > 0) {
                            displayString[idx++] = freq / 10000 + 48;
                        }
                        displayString[idx++] = freq % 10000 / 1000 + 48;
                        displayString[idx++] = freq % 1000 / 100 + 48;
                        displayString[idx++] = 46;
                        displayString[idx++] = freq % 100 / 10 + 48;
                        displayString[idx++] = freq % 10 / 1 + 48;
                        displayString[idx++] = 77;
                        displayString[idx++] = 104;
                        displayString[idx] = 122;
                    }
                    break;
                case 7: {
                    // " IPOD "
                    int idx = 3;
                    displayString[idx++] = 32;
                    displayString[idx++] = 73;
                    displayString[idx++] = 80;
                    displayString[idx++] = 79;
                    displayString[idx++] = 68;
                    displayString[idx] = 32;
                    break;
                }
                case 8:
                case 9: {
                    // Sources 8 and 9 take their track and time from AppContext2, while source 4
                    // takes them from AlarmState. Both share the same layout.
                    if (AppContext2.mediaInfoValid == 0) {
                        break;
                    }
                    // "MEDIA " followed by track number and play time
                    int idx = 3;
                    displayString[idx++] = 77;
                    displayString[idx++] = 69;
                    displayString[idx++] = 68;
                    displayString[idx++] = 73;
                    displayString[idx++] = 65;
                    displayString[idx] = 32;
                    int trackNo = AppContext2.trackNumber % 10000;
                    displayString[9] = trackNo / 1000 + 48;
                    displayString[10] = trackNo % 1000 / 100 + 48;
                    displayString[11] = trackNo % 100 / 10 + 48;
                    displayString[12] = trackNo % 10 + 48;
                    int seconds = AppContext2.playSeconds;
                    int minutes = seconds / 60 % 60;
                    displayString[13] = 32;
                    displayString[14] = minutes / 10 + 48;
                    displayString[15] = minutes % 10 + 48;
                    displayString[16] = 32;
                    int secs = seconds % 60;
                    displayString[17] = secs / 10 + 48;
                    displayString[18] = secs % 10 + 48;
                    break;
                }
                default:
                    break;
            }

            int[] packet = new int[28];
            packet[0] = 227;
            for (int k = 0; k < 27; k++) {
                // The (byte) cast sign-extends codes above 127, so header bytes such as 146 reach
                // sendMcuData as negative ints (146 becomes -110). ASCII text below 128 passes
                // through unchanged.
                packet[k + 1] = (byte) displayString[k];
            }
            SerialDeviceSetup.sendMcuData(packet);
        } else {
            int[] displayString = new int[15];
            for (int k = 0; k < 15; k++) {
                displayString[k] = 32;
            }
            displayString[0] = 13;
            displayString[1] = 146;
            displayString[2] = computeSourceCode();

            // Only radio (1), media (4, 8, 9) and TV (6) fill the short frame. Other sources send
            // the header and source code with a blank body.
            int app = AppContext2.currentApp;
            if (app == 1) {
                int band = AudioSettings.band;
                int freq = AudioSettings.frequency;
                if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                    // AM frequency in kHz
                    displayString[3] = freq / 10000 == 0 ? freq / 10000 + 32 : freq / 10000 + 48;
                    displayString[4] = freq % 10000 / 1000 == 0 ? freq % 10000 / 1000 + 32 : freq % 10000 / 1000 + 48;
                    displayString[5] = freq % 1000 / 100 + 48;
                    displayString[6] = freq % 100 / 10 + 48;
                    displayString[7] = freq % 10 + 48;
                    displayString[8] = 75;
                    displayString[9] = 104;
                    displayString[10] = 122;
                } else {
                    // FM frequency in MHz
                    displayString[3] = freq / 10000 == 0 ? freq / 10000 + 32 : freq / 10000 + 48;
                    displayString[4] = freq % 10000 / 1000 + 48;
                    displayString[5] = freq % 1000 / 100 + 48;
                    displayString[6] = 46;
                    displayString[7] = freq % 100 / 10 + 48;
                    displayString[8] = freq % 10 + 48;
                    displayString[9] = 77;
                    displayString[10] = 104;
                    displayString[11] = 122;
                }
            } else if (app == 4) {
                if (AlarmState.infoValid != 0) {
                    // A nonzero thousands digit overwrites this 'T', so four-digit track numbers
                    // show without the marker.
                    displayString[3] = 84;
                    int trackNo = AlarmState.trackNumber % 10000;
                    // leading zero digits of the track number are skipped
                    int pos = 0;
                    int thousands = trackNo / 1000;
                    if (thousands > 0) {
                        displayString[3] = thousands + 48;
                        pos = 1;
                    }
                    int hundreds = trackNo % 1000 / 100;
                    if (hundreds > 0) {
                        displayString[pos + 4] = hundreds + 48;
                        pos++;
                    }
                    int tens = trackNo % 100 / 10;
                    if (tens > 0) {
                        displayString[pos + 4] = tens + 48;
                        pos++;
                    }
                    int units = trackNo % 10;
                    if (units > 0) {
                        displayString[pos + 4] = units / 1 + 48;
                    }
                    int seconds = AlarmState.playSeconds;
                    int minutes = seconds / 60 % 60;
                    int timePos = 0;
                    if (minutes / 10 > 0) {
                        displayString[10] = minutes / 10 + 48;
                        timePos = 1;
                    }
                    if (minutes % 10 > 0) {
                        displayString[timePos + 10] = minutes % 10 + 48;
                        timePos++;
                    }
                    displayString[timePos + 10] = 58;
                    timePos++;
                    int secs = seconds % 60;
                    if (secs / 10 > 0) {
                        displayString[timePos + 10] = secs / 10 + 48;
                        timePos++;
                    }
                    if (secs % 10 > 0) {
                        displayString[timePos + 10] = secs % 10 + 48;
                    }
                }
            } else if (app == 6) {
                if (PowerState.status == 1) {
                    int channel = PowerState.channel;
                    if (channel / 10 > 0) {
                        // Cells here are fixed. A zero channel tens digit or a zero leading
                        // frequency digit stays blank instead of shifting the text left.
                        displayString[3] = channel / 10 + 48;
                    }
                    displayString[4] = channel % 10 + 48;
                    displayString[5] = 45;
                    int freq = PowerState.frequency / 100;
                    if (freq / 10000 > 0) {
                        displayString[6] = freq / 10000 + 48;
                    }
                    displayString[7] = freq % 10000 / 1000 + 48;
                    displayString[8] = freq % 1000 / 100 + 48;
                    displayString[9] = 46;
                    displayString[10] = freq % 100 / 10 + 48;
                    displayString[11] = freq % 10 / 1 + 48;
                    displayString[12] = 77;
                    displayString[13] = 104;
                    displayString[14] = 122;
                }
            } else if ((app == 8 || app == 9) && AppContext2.mediaInfoValid != 0) {
                displayString[3] = 84;
                int trackNo = AppContext2.trackNumber % 10000;
                // leading zero digits of the track number are skipped
                int pos = 0;
                int thousands = trackNo / 1000;
                if (thousands > 0) {
                    displayString[3] = thousands + 48;
                    pos = 1;
                }
                int hundreds = trackNo % 1000 / 100;
                if (hundreds > 0) {
                    displayString[pos + 4] = hundreds + 48;
                    pos++;
                }
                int tens = trackNo % 100 / 10;
                if (tens > 0) {
                    displayString[pos + 4] = tens + 48;
                    pos++;
                }
                int units = trackNo % 10;
                if (units > 0) {
                    displayString[pos + 4] = units / 1 + 48;
                }
                int seconds = AppContext2.playSeconds;
                int minutes = seconds / 60 % 60;
                // Unlike source 4, this branch always writes the time as a fixed "mm:ss" in cells
                // 10 to 14.
                displayString[10] = minutes / 10 + 48;
                displayString[11] = minutes % 10 + 48;
                displayString[12] = 58;
                int secs = seconds % 60;
                displayString[13] = secs / 10 + 48;
                displayString[14] = secs % 10 + 48;
            }

            int[] packet = new int[16];
            packet[0] = 227;
            for (int k = 0; k < 15; k++) {
                packet[k + 1] = (byte) displayString[k];
            }
            SerialDeviceSetup.sendMcuData(packet);
        }
    }
}
