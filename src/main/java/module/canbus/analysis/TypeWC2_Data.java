/*
 * Formats the current source's state as fixed-width ASCII display frames and writes them to the
 * MCU with ToolkitDev.writeMcu; it also holds a few small value mappers and a temperature
 * converter. Each show method fills a blank array and sets a two-entry header. It then takes a
 * mode byte from modeCode or modeCodeAlt, branches on DataMain.sAppId to lay out frequency, track,
 * time or channel text, and copies the result behind a leading 227 with byte casts. The tick
 * runnables and the volume screens share refreshCounter: a volume screen sets it to 4, and each
 * tick counts it down and redraws its own screen only at 0. Every value is read from static fields
 * of the Data classes at call time, and nothing is kept between calls.
 */
package module.canbus.analysis;

import dev.ToolkitDev;
import android.os.SystemProperties;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.tv.DataTv;

/**
 * Builds fixed-width ASCII text frames from the static state of the current app and sends them
 * with CanSender.sendMcuData. Every frame starts with 227, then 14/145 or 13/225, then a mode
 * byte.
 */
public class TypeWC2_Data extends AnalysisBase {
    /**
     * Runs showVolume, which also sets refreshCounter to 4, so the next three runs of any tick
     * runnable skip their redraw.
     */
    public static Runnable refreshVolume = new Runnable() {
        @Override
        public void run() {
            showVolume();
        }
    };
    /**
     * Runs showVolumeShort, which sets the same shared refreshCounter to 4 as showVolume does.
     */
    public static Runnable mCarDisVolume = new Runnable() {
        @Override
        public void run() {
            showVolumeShort();
        }
    };
    /**
     * Shared by all four tick runnables and both volume screens. At 0 the time screen redraws on
     * every tick; any positive value holds the redraw off.
     */
    public static int refreshCounter = 0;
    // Each tick counts down and redraws once the counter has run out
    public static Runnable tickTimeFull = new Runnable() {

        @Override
        public void run() {
            // The counter never goes below 0, so once the hold runs out every later tick redraws.
            if (refreshCounter > 0) {
                // A hold set by either volume screen is used up here, one step per run of any of
                // the four tick runnables.
                refreshCounter--;
            }
            // A run that takes the counter from 1 to 0 also redraws in that same run. After a
            // volume screen sets 4, the counter goes 3, 2, 1 with no redraw, and the fourth run
            // reaches 0 and draws the time again.
            if (refreshCounter == 0) {
                showTimeFull();
            }
        }
    };
    /**
     * Same countdown as tickTimeFull, but it redraws the 15-entry frame through showTimeShort.
     * Each run of any tick runnable takes one off the shared counter, so when several are run the
     * hold of 4 is used up sooner.
     */
    public static Runnable tickTimeShort = new Runnable() {

        @Override
        public void run() {
            if (refreshCounter > 0) {
                refreshCounter--;
            }
            if (refreshCounter == 0) {
                showTimeShort();
            }
        }
    };
    /**
     * Same countdown, redrawing through showDateTimeA, the 225 frame whose mode byte comes from
     * modeCodeAlt.
     */
    public static Runnable mCarDisNormal = new Runnable() {

        @Override
        public void run() {
            if (refreshCounter > 0) {
                refreshCounter--;
            }
            if (refreshCounter == 0) {
                showDateTimeA();
            }
        }
    };
    /**
     * Same countdown, redrawing through showDateTimeB, whose only differences from showDateTimeA
     * are app 3 and the minutes for apps 8 and 9.
     */
    public static Runnable mCarDisNormal2 = new Runnable() {

        @Override
        public void run() {
            if (refreshCounter > 0) {
                refreshCounter--;
            }
            if (refreshCounter == 0) {
                showDateTimeB();
            }
        }
    };

    /**
     * Builds the 16-entry frame for the current app. App ids without a case send only the header
     * and the mode byte.
     */
    public static void showTimeFull() {
        // Every entry starts as a space (32), so positions a layout leaves unset print blank.
        int[] arrayData = new int[16];
        for (int i = 0; i < 16; i++) {
            arrayData[i] = 32;
        }
        // In every frame here the first entry equals the array length minus 2, so 14 goes with
        // this 16-entry array and 13 with the 15-entry ones.
        arrayData[0] = 14;
        arrayData[1] = 145;
        // Digits below are written as ASCII, digit + 48.
        arrayData[2] = modeCode();
        // Each case reads only the static fields of its own source and writes entries from index 3
        // upward; whatever a case does not write keeps the space from the fill above.
        switch (DataMain.sAppId) {
            case 1: {
                // The sBand values 65536, 65537 and 65538 choose the MHz layout here and codes
                // 1..3 in modeCode. The values 0 and 1 give codes 4 and 5 there but use the kHz
                // layout.
                int mode = DataRadio.sBand;
                int value = DataRadio.sFreq;
                // Only modes 65536, 65537 and 65538 take the MHz layout; every other mode,
                // including 0 and 1, takes the kHz layout.
                if (mode - 65536 != 0 && 1 != mode - 65536 && 2 != mode - 65536) {
                    // kHz layout
                    arrayData[4] = value / 10000 == 0 ? value / 10000 + 32 : value / 10000 + 48;
                    // Only the two leading digits blank out when zero, e.g. 531 shows two spaces,
                    // then 531.
                    arrayData[5] = value % 10000 / 1000 == 0 ? value % 10000 / 1000 + 32 : value % 10000 / 1000 + 48;
                    // The hundreds, tens and units digits always print, so a value of 0 shows two
                    // blanks, then 000. A value of 100000 or more gives a quotient above 9 in
                    // entry 4, e.g. 123456 puts 48 + 12 there instead of a digit.
                    arrayData[6] = value % 1000 / 100 + 48;
                    arrayData[7] = value % 100 / 10 + 48;
                    arrayData[8] = value % 10 + 48;
                    // Entries 9..11 hold K, h and z. The MHz branch below writes M, h and z one
                    // place later, at 10..12, because its decimal point takes one entry.
                    arrayData[9] = 75;
                    arrayData[10] = 104;
                    arrayData[11] = 122;
                } else {
                    // MHz layout
                    arrayData[4] = value / 10000 == 0 ? value / 10000 + 32 : value / 10000 + 48;
                    // The thousands digit is always printed, e.g. 10150 shows 101.50 and 8750
                    // shows a space, then 87.50.
                    arrayData[5] = value % 10000 / 1000 + 48;
                    arrayData[6] = value % 1000 / 100 + 48;
                    // The point follows three integer digits, so the last two digits are
                    // hundredths, e.g. 9810 shows a space, then 98.10.
                    arrayData[7] = 46;
                    arrayData[8] = value % 100 / 10 + 48;
                    arrayData[9] = value % 10 + 48;
                    arrayData[10] = 77;
                    arrayData[11] = 104;
                    arrayData[12] = 122;
                }
                break;
            }
            case 4: {
                // With the alarm off, the frame carries only the header and the mode byte,
                // followed by blanks.
                if (DataDvd.sTotalTrack != 0) {
                    // 84 is the letter T ahead of four track digits. The track is taken modulo
                    // 10000, so 12345 shows T2345.
                    arrayData[3] = 84;
                    int value = DataDvd.sPlayTrack % 10000;
                    // Unlike the radio layout, leading zeros print here, e.g. track 7 shows T0007.
                    arrayData[4] = value / 1000 + 48;
                    int tens = value % 100 / 10;
                    arrayData[5] = value % 1000 / 100 + 48;
                    arrayData[6] = tens + 48;
                    arrayData[7] = value % 10 + 48;
                    int seconds = DataDvd.sPlayTime;
                    // Minutes wrap at 60 and hours are dropped, e.g. 3725 s shows 02 and 05.
                    int minutes = seconds / 60 % 60;
                    // The spaces at 8 and 11 separate the track from the minutes and the minutes
                    // from the seconds; no colon is written.
                    arrayData[8] = 32;
                    arrayData[9] = minutes / 10 + 48;
                    arrayData[10] = minutes % 10 + 48;
                    arrayData[11] = 32;
                    int rest = seconds % 60;
                    arrayData[12] = rest / 10 + 48;
                    arrayData[13] = rest % 10 + 48;
                }
                break;
            }
            case 6: {
                // Nothing past the mode byte is filled unless unit is 1.
                if (DataTv.sTvType == 1) {
                    // The tens position only takes a single digit below 100; a channel of 100 or
                    // more gives a quotient above 9 there, e.g. 123 puts 48 + 12 in entry 4.
                    int whole = DataTv.sChannel;
                    // The tens digit stays a space below 10, e.g. 7 shows a space, then 7.
                    if (whole / 10 > 0) {
                        arrayData[4] = whole / 10 + 48;
                    }
                    arrayData[5] = whole % 10 + 48;
                    arrayData[6] = 45;
                    // tempRaw is divided by 100 first, e.g. 1015000 gives 10150, shown as 101.50.
                    // The leading digit is blank when the quotient is under 10000.
                    int raw = DataTv.sFreq / 100;
                    if (raw / 10000 > 0) {
                        arrayData[7] = raw / 10000 + 48;
                    }
                    arrayData[8] = raw % 10000 / 1000 + 48;
                    arrayData[9] = raw % 1000 / 100 + 48;
                    arrayData[10] = 46;
                    arrayData[11] = raw % 100 / 10 + 48;
                    arrayData[12] = raw % 10 / 1 + 48;
                    // Entries 13..15 hold M, h and z and fill this 16-entry frame to its last
                    // index.
                    arrayData[13] = 77;
                    arrayData[14] = 104;
                    arrayData[15] = 122;
                }
                break;
            }
            case 8:
            case 9: {
                // Apps 8 and 9 share one layout that reads DataMain's track and play time instead
                // of DataDvd's. It draws nothing past the mode byte while sTrackCnt is 0.
                if (DataMain.sTrackCnt != 0) {
                    arrayData[3] = 84;
                    int value = DataMain.sTrack % 10000;
                    arrayData[4] = value / 1000 + 48;
                    int tens = value % 100 / 10;
                    arrayData[5] = value % 1000 / 100 + 48;
                    arrayData[6] = tens + 48;
                    arrayData[7] = value % 10 + 48;
                    int seconds = DataMain.sPlayTime;
                    // Minutes wrap at 60 and hours are dropped, e.g. 3725 s shows 02 and 05.
                    int minutes = seconds / 60 % 60;
                    arrayData[8] = 32;
                    arrayData[9] = minutes / 10 + 48;
                    arrayData[10] = minutes % 10 + 48;
                    arrayData[11] = 32;
                    int rest = seconds % 60;
                    arrayData[12] = rest / 10 + 48;
                    arrayData[13] = rest % 10 + 48;
                }
                break;
            }
            // App ids without a case (0, 2, 3, 5, 7, anything above 9 and negatives) leave the
            // text blank, but their mode byte from modeCode still differs per app.
            default:
                break;
        }
        // 16 display entries plus the leading 227 header.
        int[] sendArrary = new int[17];
        sendArrary[0] = 227;
        int i18 = 0;
        // The loop copies arrayData[0..15] into sendArrary[1..16]. i19 keeps the source index
        // before i18 is raised to the target index.
        while (i18 < 16) {
            int i19 = i18;
            i18++;
            // The copy shifts every entry up by one so index 0 keeps the 227 header. The byte cast
            // turns values above 127 negative, e.g. 145 is stored as -111 and 225 as -31.
            sendArrary[i18] = (byte) arrayData[i19];
        }
        // After the cast, entries 1 and 2 arrive as 14 and -111. Every space, digit, letter and
        // point written here is below 128 and passes through unchanged.
        ToolkitDev.writeMcu(sendArrary);
    }

    /**
     * Same layouts as showTimeFull in a 15-entry frame, with 13 instead of 14 in the first entry.
     */
    public static void showTimeShort() {
        // The array ends at index 14. The radio and track layouts end at 12 or 13 and fit as in
        // showTimeFull, while the TV case below drops the character that showTimeFull puts at
        // index 15.
        int[] arrayData = new int[15];
        for (int i = 0; i < 15; i++) {
            arrayData[i] = 32;
        }
        arrayData[0] = 13;
        arrayData[1] = 145;
        // Still uses modeCode, so this short frame shares its mode table with showTimeFull and not
        // with the 225 frames.
        arrayData[2] = modeCode();
        switch (DataMain.sAppId) {
            case 1: {
                int mode = DataRadio.sBand;
                int value = DataRadio.sFreq;
                // Same band test as showTimeFull: only 65536..65538 take the MHz branch.
                if (mode - 65536 != 0 && 1 != mode - 65536 && 2 != mode - 65536) {
                    // kHz layout
                    arrayData[4] = value / 10000 == 0 ? value / 10000 + 32 : value / 10000 + 48;
                    arrayData[5] = value % 10000 / 1000 == 0 ? value % 10000 / 1000 + 32 : value % 10000 / 1000 + 48;
                    arrayData[6] = value % 1000 / 100 + 48;
                    arrayData[7] = value % 100 / 10 + 48;
                    arrayData[8] = value % 10 + 48;
                    arrayData[9] = 75;
                    arrayData[10] = 104;
                    arrayData[11] = 122;
                } else {
                    // MHz layout
                    arrayData[4] = value / 10000 == 0 ? value / 10000 + 32 : value / 10000 + 48;
                    arrayData[5] = value % 10000 / 1000 + 48;
                    arrayData[6] = value % 1000 / 100 + 48;
                    arrayData[7] = 46;
                    arrayData[8] = value % 100 / 10 + 48;
                    arrayData[9] = value % 10 + 48;
                    arrayData[10] = 77;
                    arrayData[11] = 104;
                    arrayData[12] = 122;
                }
                break;
            }
            case 4: {
                if (DataDvd.sTotalTrack != 0) {
                    arrayData[3] = 84;
                    int value = DataDvd.sPlayTrack % 10000;
                    arrayData[4] = value / 1000 + 48;
                    int tens = value % 100 / 10;
                    arrayData[5] = value % 1000 / 100 + 48;
                    arrayData[6] = tens + 48;
                    arrayData[7] = value % 10 + 48;
                    int seconds = DataDvd.sPlayTime;
                    int minutes = seconds / 60 % 60;
                    arrayData[8] = 32;
                    arrayData[9] = minutes / 10 + 48;
                    arrayData[10] = minutes % 10 + 48;
                    arrayData[11] = 32;
                    int rest = seconds % 60;
                    arrayData[12] = rest / 10 + 48;
                    arrayData[13] = rest % 10 + 48;
                }
                break;
            }
            case 6: {
                if (DataTv.sTvType == 1) {
                    int whole = DataTv.sChannel;
                    if (whole / 10 > 0) {
                        arrayData[4] = whole / 10 + 48;
                    }
                    arrayData[5] = whole % 10 + 48;
                    arrayData[6] = 45;
                    int raw = DataTv.sFreq / 100;
                    if (raw / 10000 > 0) {
                        arrayData[7] = raw / 10000 + 48;
                    }
                    arrayData[8] = raw % 10000 / 1000 + 48;
                    arrayData[9] = raw % 1000 / 100 + 48;
                    arrayData[10] = 46;
                    arrayData[11] = raw % 100 / 10 + 48;
                    arrayData[12] = raw % 10 / 1 + 48;
                    // The 15-entry frame holds only two of the three unit characters written in
                    // the 16-entry frame.
                    arrayData[13] = 77;
                    arrayData[14] = 104;
                }
                break;
            }
            case 8:
            case 9: {
                if (DataMain.sTrackCnt != 0) {
                    arrayData[3] = 84;
                    int value = DataMain.sTrack % 10000;
                    arrayData[4] = value / 1000 + 48;
                    int tens = value % 100 / 10;
                    arrayData[5] = value % 1000 / 100 + 48;
                    arrayData[6] = tens + 48;
                    arrayData[7] = value % 10 + 48;
                    int seconds = DataMain.sPlayTime;
                    int minutes = seconds / 60 % 60;
                    arrayData[8] = 32;
                    arrayData[9] = minutes / 10 + 48;
                    arrayData[10] = minutes % 10 + 48;
                    arrayData[11] = 32;
                    int rest = seconds % 60;
                    arrayData[12] = rest / 10 + 48;
                    arrayData[13] = rest % 10 + 48;
                }
                break;
            }
            default:
                break;
        }
        // The 227 header plus the 15 entries of arrayData, copied with the same one-place shift
        // and byte cast as in showTimeFull.
        int[] sendArrary = new int[16];
        sendArrary[0] = 227;
        int i17 = 0;
        while (i17 < 15) {
            int i18 = i17;
            i17++;
            sendArrary[i17] = (byte) arrayData[i18];
        }
        ToolkitDev.writeMcu(sendArrary);
    }

    /**
     * 15-entry frame with 225 in the second entry and modeCodeAlt as the mode byte. The text
     * starts at index 3 rather than 4.
     */
    public static void showDateTimeA() {
        int[] arrayData = new int[15];
        for (int i = 0; i < 15; i++) {
            arrayData[i] = 32;
        }
        arrayData[0] = 13;
        // 225 in entry 1 goes with the frames whose mode byte comes from modeCodeAlt; after the
        // byte cast it is sent as -31.
        arrayData[1] = 225;
        arrayData[2] = modeCodeAlt();
        switch (DataMain.sAppId) {
            case 1: {
                int mode = DataRadio.sBand;
                // Preset slot 1..6, 0 stays 0
                int weekday = DataRadio.sChannel;
                // For example, weekday 12 gives slot 6 and weekday 7 gives slot 1.
                int slot = weekday % 6;
                // A remainder of 0 from a non-zero sChannel becomes 6, so 6, 12 and 18 all give 6.
                // A negative sChannel keeps a negative remainder, e.g. -1 gives slot -1, and entry
                // 4 becomes 47.
                if (slot == 0 && weekday != 0) {
                    slot = 6;
                }
                // For slots 0..6 the tens digit is always 0.
                arrayData[3] = slot / 10 + 48;
                arrayData[4] = slot % 10 + 48;
                arrayData[5] = 32;
                int value = DataRadio.sFreq;
                // In the kHz branch the digits start at index 6 with no leading blanks, so a
                // three-digit value is left-aligned and entry 9 stays a space.
                if (mode - 65536 != 0 && 1 != mode - 65536 && 2 != mode - 65536) {
                    // Values under 1000 print three digits, larger ones four, e.g. 531 against
                    // 1602.
                    if (value % 10000 / 1000 == 0) {
                        arrayData[6] = value % 1000 / 100 + 48;
                        arrayData[7] = value % 100 / 10 + 48;
                        arrayData[8] = value % 10 + 48;
                    } else {
                        // value % 10000 drops anything above four digits, e.g. 12345 shows 2345,
                        // and 10000 falls into the three-digit branch as 000.
                        arrayData[6] = value % 10000 / 1000 + 48;
                        arrayData[7] = value % 1000 / 100 + 48;
                        arrayData[8] = value % 100 / 10 + 48;
                        arrayData[9] = value % 10 + 48;
                    }
                } else {
                    // Only one decimal digit fits, e.g. 10150 shows 101.5.
                    arrayData[6] = value / 10000 == 0 ? value / 10000 + 32 : value / 10000 + 48;
                    arrayData[7] = value % 10000 / 1000 + 48;
                    arrayData[8] = value % 1000 / 100 + 48;
                    // The point sits at index 9 with only the tenths digit at 10. Neither radio
                    // branch of this frame writes unit letters or touches entries 11..14.
                    arrayData[9] = 46;
                    arrayData[10] = value % 100 / 10 + 48;
                }
                break;
            }
            // App 3 reads DataMain's track and time with no sTrackCnt check, unlike apps 8 and 9,
            // so a track and time of 0 still print 000, a space, then 0000.
            case 3: {
                // Only the last three digits of the track fit, e.g. 1234 shows 234.
                int value = DataMain.sTrack % 1000;
                arrayData[3] = value % 1000 / 100 + 48;
                arrayData[4] = value % 100 / 10 + 48;
                arrayData[5] = value % 10 + 48;
                arrayData[6] = 32;
                int seconds = DataMain.sPlayTime;
                // Minutes and seconds run together in entries 7..10 with no separator, e.g. 125 s
                // gives 0205.
                int minutes = seconds / 60 % 60;
                arrayData[7] = minutes / 10 + 48;
                arrayData[8] = minutes % 10 + 48;
                int rest = seconds % 60;
                arrayData[9] = rest / 10 + 48;
                arrayData[10] = rest % 10 + 48;
                break;
            }
            case 4: {
                // The DVD layout matches app 3's, but the text is written only while
                // DataDvd.sTotalTrack is non-zero.
                if (DataDvd.sTotalTrack != 0) {
                    int value = DataDvd.sPlayTrack % 1000;
                    arrayData[3] = value % 1000 / 100 + 48;
                    arrayData[4] = value % 100 / 10 + 48;
                    arrayData[5] = value % 10 + 48;
                    arrayData[6] = 32;
                    int seconds = DataDvd.sPlayTime;
                    int minutes = seconds / 60 % 60;
                    arrayData[7] = minutes / 10 + 48;
                    arrayData[8] = minutes % 10 + 48;
                    int rest = seconds % 60;
                    arrayData[9] = rest / 10 + 48;
                    arrayData[10] = rest % 10 + 48;
                }
                break;
            }
            case 6: {
                if (DataTv.sTvType == 1) {
                    // The TV layout is the one from showTimeFull moved down one index, so the
                    // three unit letters end at 14, the last entry of this frame.
                    int whole = DataTv.sChannel;
                    if (whole / 10 > 0) {
                        arrayData[3] = whole / 10 + 48;
                    }
                    arrayData[4] = whole % 10 + 48;
                    arrayData[5] = 45;
                    int raw = DataTv.sFreq / 100;
                    if (raw / 10000 > 0) {
                        arrayData[6] = raw / 10000 + 48;
                    }
                    arrayData[7] = raw % 10000 / 1000 + 48;
                    arrayData[8] = raw % 1000 / 100 + 48;
                    arrayData[9] = 46;
                    arrayData[10] = raw % 100 / 10 + 48;
                    arrayData[11] = raw % 10 / 1 + 48;
                    arrayData[12] = 77;
                    arrayData[13] = 104;
                    arrayData[14] = 122;
                }
                break;
            }
            case 8:
            case 9: {
                // Same text as app 3, but only while DataMain.sTrackCnt is non-zero; otherwise
                // only the header and mode byte are set.
                if (DataMain.sTrackCnt != 0) {
                    // clockHhmm is cut to its last three digits, e.g. 1234 shows 234.
                    int value = DataMain.sTrack % 1000;
                    arrayData[3] = value % 1000 / 100 + 48;
                    arrayData[4] = value % 100 / 10 + 48;
                    arrayData[5] = value % 10 + 48;
                    arrayData[6] = 32;
                    int seconds = DataMain.sPlayTime;
                    int minutes = seconds / 60 % 60;
                    arrayData[7] = minutes / 10 + 48;
                    arrayData[8] = minutes % 10 + 48;
                    int rest = seconds % 60;
                    arrayData[9] = rest / 10 + 48;
                    arrayData[10] = rest % 10 + 48;
                }
                break;
            }
            default:
                break;
        }
        // Same one-place shift and byte cast as the other 15-entry frames, giving 16 values behind
        // 227.
        int[] sendArrary = new int[16];
        sendArrary[0] = 227;
        int i18 = 0;
        while (i18 < 15) {
            int i19 = i18;
            i18++;
            sendArrary[i18] = (byte) arrayData[i19];
        }
        ToolkitDev.writeMcu(sendArrary);
    }

    /**
     * Same as showDateTimeA, except app 3 has no case and the 8/9 case does not wrap minutes.
     */
    public static void showDateTimeB() {
        int[] arrayData = new int[15];
        for (int i = 0; i < 15; i++) {
            arrayData[i] = 32;
        }
        arrayData[0] = 13;
        arrayData[1] = 225;
        arrayData[2] = modeCodeAlt();
        // App 3 has no case here and gets blank text, even though modeCodeAlt still gives it -123
        // as its mode byte.
        switch (DataMain.sAppId) {
            case 1: {
                int mode = DataRadio.sBand;
                // Preset slot 1..6, 0 stays 0
                int weekday = DataRadio.sChannel;
                // Same slot rule as showDateTimeA: multiples of 6 other than 0 show 6.
                int slot = weekday % 6;
                if (slot == 0 && weekday != 0) {
                    slot = 6;
                }
                arrayData[3] = slot / 10 + 48;
                arrayData[4] = slot % 10 + 48;
                arrayData[5] = 32;
                int value = DataRadio.sFreq;
                // Same band test and digit layout as showDateTimeA.
                if (mode - 65536 != 0 && 1 != mode - 65536 && 2 != mode - 65536) {
                    if (value % 10000 / 1000 == 0) {
                        arrayData[6] = value % 1000 / 100 + 48;
                        arrayData[7] = value % 100 / 10 + 48;
                        arrayData[8] = value % 10 + 48;
                    } else {
                        arrayData[6] = value % 10000 / 1000 + 48;
                        arrayData[7] = value % 1000 / 100 + 48;
                        arrayData[8] = value % 100 / 10 + 48;
                        arrayData[9] = value % 10 + 48;
                    }
                } else {
                    arrayData[6] = value / 10000 == 0 ? value / 10000 + 32 : value / 10000 + 48;
                    arrayData[7] = value % 10000 / 1000 + 48;
                    arrayData[8] = value % 1000 / 100 + 48;
                    arrayData[9] = 46;
                    arrayData[10] = value % 100 / 10 + 48;
                }
                break;
            }
            case 4: {
                if (DataDvd.sTotalTrack != 0) {
                    int value = DataDvd.sPlayTrack % 1000;
                    arrayData[3] = value % 1000 / 100 + 48;
                    arrayData[4] = value % 100 / 10 + 48;
                    arrayData[5] = value % 10 + 48;
                    arrayData[6] = 32;
                    int seconds = DataDvd.sPlayTime;
                    int minutes = seconds / 60 % 60;
                    arrayData[7] = minutes / 10 + 48;
                    arrayData[8] = minutes % 10 + 48;
                    int rest = seconds % 60;
                    arrayData[9] = rest / 10 + 48;
                    arrayData[10] = rest % 10 + 48;
                }
                break;
            }
            case 6: {
                if (DataTv.sTvType == 1) {
                    int whole = DataTv.sChannel;
                    if (whole / 10 > 0) {
                        arrayData[3] = whole / 10 + 48;
                    }
                    arrayData[4] = whole % 10 + 48;
                    arrayData[5] = 45;
                    int raw = DataTv.sFreq / 100;
                    if (raw / 10000 > 0) {
                        arrayData[6] = raw / 10000 + 48;
                    }
                    arrayData[7] = raw % 10000 / 1000 + 48;
                    arrayData[8] = raw % 1000 / 100 + 48;
                    arrayData[9] = 46;
                    arrayData[10] = raw % 100 / 10 + 48;
                    arrayData[11] = raw % 10 / 1 + 48;
                    arrayData[12] = 77;
                    arrayData[13] = 104;
                    arrayData[14] = 122;
                }
                break;
            }
            case 8:
            case 9: {
                // Track digits are still taken modulo 1000, e.g. 1234 shows 234.
                if (DataMain.sTrackCnt != 0) {
                    int value = DataMain.sTrack % 1000;
                    arrayData[3] = value % 1000 / 100 + 48;
                    arrayData[4] = value % 100 / 10 + 48;
                    arrayData[5] = value % 10 + 48;
                    arrayData[6] = 32;
                    int seconds = DataMain.sPlayTime;
                    // Minutes are not wrapped at 60 here, e.g. 3725 s shows 62 then 05.
                    arrayData[7] = ((seconds / 60) / 10) + 48;
                    arrayData[8] = ((seconds / 60) % 10) + 48;
                    arrayData[9] = ((seconds % 60) / 10) + 48;
                    arrayData[10] = ((seconds % 60) % 10) + 48;
                }
                break;
            }
            default:
                break;
        }
        int[] sendArrary = new int[16];
        sendArrary[0] = 227;
        int i15 = 0;
        while (i15 < 15) {
            int i16 = i15;
            i15++;
            sendArrary[i15] = (byte) arrayData[i16];
        }
        ToolkitDev.writeMcu(sendArrary);
    }

    /**
     * Maps currentAppId, plus the sub-mode for apps 1 and 4, to the mode byte of the 145 frames.
     * Unknown ids and unmatched sub-modes give 0.
     */
    public static byte modeCode() {
        int modeCode;
        // App 9 has no case here and gets 0, while modeCodeAlt gives it 13. Both volume screens
        // also take their mode byte from this method.
        switch (DataMain.sAppId) {
            case 0:
                modeCode = 9;
                break;
            case 1:
                // The five sBand values 65536, 65537, 65538, 0 and 1 give 1..5 in that order; the
                // last two tests compare sBand with 0 and 1 directly.
                if (DataRadio.sBand - 65536 == 0) {
                    modeCode = 1;
                    break;
                } else if (1 == DataRadio.sBand - 65536) {
                    modeCode = 2;
                    break;
                } else if (2 == DataRadio.sBand - 65536) {
                    modeCode = 3;
                    break;
                } else if (DataRadio.sBand + 0 == 0) {
                    modeCode = 4;
                    break;
                } else if (1 == DataRadio.sBand - 0) {
                    modeCode = 5;
                    break;
                } else {
                    modeCode = 0;
                    break;
                }
            case 2:
                modeCode = 10;
                break;
            case 3:
                modeCode = 10;
                break;
            case 4:
                // sDeviceType 2 and 3 give 14 and 13 here, while modeCodeAlt gives 13 for both.
                if (DataDvd.sDeviceType == 1) {
                    modeCode = 6;
                    break;
                } else if (DataDvd.sDeviceType == 2) {
                    modeCode = 14;
                    break;
                } else if (DataDvd.sDeviceType == 3) {
                    modeCode = 13;
                    break;
                } else {
                    modeCode = 0;
                    break;
                }
            case 5:
                modeCode = 12;
                break;
            case 6:
                modeCode = 8;
                break;
            case 7:
                modeCode = 11;
                break;
            case 8:
                modeCode = 13;
                break;
            case 10:
                modeCode = 13;
                break;
            case 11:
                modeCode = 1;
                break;
            case 12:
                // After the byte cast, -2 and -1 become 0xFE and 0xFF, the same as 254 and 255 in
                // sendIcons.
                modeCode = -2;
                break;
            case 13:
                modeCode = -1;
                break;
            default:
                modeCode = 0;
                break;
        }
        // overrideFlag 1 wins over every app id and the switch result is discarded.
        if (DataMain.sHostBackcar == 1) {
            return (byte) 16;
        }
        // Codes 0..16 fit a byte unchanged; only the codes for apps 12 and 13 are negative.
        return (byte) modeCode;
    }

    /**
     * Mode byte for the 225 frames. It differs from modeCode for apps 3, 9, 12 and 13 and for
     * alarm mode 2.
     */
    public static byte modeCodeAlt() {
        int modeCodeAlt;
        switch (DataMain.sAppId) {
            case 0:
                modeCodeAlt = 9;
                break;
            case 1:
                if (DataRadio.sBand - 65536 == 0) {
                    modeCodeAlt = 1;
                    break;
                } else if (1 == DataRadio.sBand - 65536) {
                    modeCodeAlt = 2;
                    break;
                } else if (2 == DataRadio.sBand - 65536) {
                    modeCodeAlt = 3;
                    break;
                } else if (DataRadio.sBand + 0 == 0) {
                    modeCodeAlt = 4;
                    break;
                } else if (1 == DataRadio.sBand - 0) {
                    modeCodeAlt = 5;
                    break;
                } else {
                    modeCodeAlt = 0;
                    break;
                }
            case 2:
                modeCodeAlt = 10;
                break;
            case 3:
                // As a byte, -123 is 0x85.
                modeCodeAlt = -123;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    modeCodeAlt = 6;
                    break;
                } else if (DataDvd.sDeviceType == 2) {
                    // Device types 2 and 3 share 13 here.
                    modeCodeAlt = 13;
                    break;
                } else if (DataDvd.sDeviceType == 3) {
                    modeCodeAlt = 13;
                    break;
                } else {
                    modeCodeAlt = 0;
                    break;
                }
            case 5:
                modeCodeAlt = 12;
                break;
            case 6:
                modeCodeAlt = 8;
                break;
            case 7:
                modeCodeAlt = 11;
                break;
            case 8:
                modeCodeAlt = 13;
                break;
            case 9:
                modeCodeAlt = 13;
                break;
            case 10:
                modeCodeAlt = 13;
                break;
            case 11:
                modeCodeAlt = 1;
                break;
            case 12:
                // App 12 shares -123 with app 3 here, where modeCode gives -2.
                modeCodeAlt = -123;
                break;
            case 13:
                // 21 for app 13, where modeCode gives -1.
                modeCodeAlt = 21;
                break;
            default:
                modeCodeAlt = 0;
                break;
        }
        // The same override as in modeCode, so both mode tables give 16 whenever sHostBackcar is
        // 1.
        if (DataMain.sHostBackcar == 1) {
            return (byte) 16;
        }
        return (byte) modeCodeAlt;
    }

    /**
     * Shows the volume in the 145 frame, or the mute label when muted or when the volume is 0.
     */
    public static void showVolume() {
        int[] arrayData = new int[16];
        // Setting the shared counter to 4 makes the tick runnables skip the time redraw. The
        // volume text stays up until four ticks have counted it back to 0.
        refreshCounter = 4;
        for (int i = 0; i < 16; i++) {
            arrayData[i] = 32;
        }
        // The header and mode byte match showTimeFull, so the volume text uses the same 16-entry
        // frame layout as the time text it replaces.
        arrayData[0] = 14;
        arrayData[1] = 145;
        arrayData[2] = modeCode();
        int volume;
        // The volume is read only when muteState is not 1. Mute or a volume of 0 both show the
        // mute label.
        if (DataSound.sMuteSrc != 1 && (volume = DataSound.sVolDst) != 0) {
            // Entries 4..6 hold V, O and L. Entries 7 and 8 stay blank, and the number is
            // right-aligned in 9 and 10.
            arrayData[4] = 86;
            arrayData[5] = 79;
            arrayData[6] = 76;
            // The tens digit appears only from 10 up, e.g. 7 shows a blank then 7, and 23 shows 2
            // then 3.
            if (volume >= 10) {
                // A volume of 100 or more gives a quotient above 9, e.g. 120 puts 48 + 12 in entry
                // 9.
                arrayData[9] = (volume / 10) + 48;
            }
            arrayData[10] = (volume % 10) + 48;
        } else {
            // M, U, T and E fill entries 4..7, and entries 8..15 stay blank.
            arrayData[4] = 77;
            arrayData[5] = 85;
            arrayData[6] = 84;
            arrayData[7] = 69;
        }
        // Same 17-entry copy with the 227 header as showTimeFull.
        int[] sendArrary = new int[17];
        sendArrary[0] = 227;
        int i2 = 0;
        while (i2 < 16) {
            int i3 = i2;
            i2++;
            sendArrary[i2] = (byte) arrayData[i3];
        }
        ToolkitDev.writeMcu(sendArrary);
    }

    /**
     * Same as showVolume in the 15-entry 225 frame, but the mode byte still comes from modeCode,
     * not modeCodeAlt.
     */
    public static void showVolumeShort() {
        int[] arrayData = new int[15];
        // This sets the same shared counter, so the 225 volume screen holds off all four tick
        // runnables, not only those that draw 225 frames.
        refreshCounter = 4;
        for (int i = 0; i < 15; i++) {
            arrayData[i] = 32;
        }
        arrayData[0] = 13;
        arrayData[1] = 225;
        arrayData[2] = modeCode();
        int volume;
        if (DataSound.sMuteSrc != 1 && (volume = DataSound.sVolDst) != 0) {
            arrayData[4] = 86;
            arrayData[5] = 79;
            arrayData[6] = 76;
            if (volume >= 10) {
                arrayData[9] = (volume / 10) + 48;
            }
            arrayData[10] = (volume % 10) + 48;
        } else {
            arrayData[4] = 77;
            arrayData[5] = 85;
            arrayData[6] = 84;
            arrayData[7] = 69;
        }
        int[] sendArrary = new int[16];
        sendArrary[0] = 227;
        int i2 = 0;
        while (i2 < 15) {
            int i3 = i2;
            i2++;
            sendArrary[i2] = (byte) arrayData[i3];
        }
        ToolkitDev.writeMcu(sendArrary);
    }

    /**
     * Maps 0..7 onto 0..9, e.g. 0 gives 0, 3 gives 4 and 7 gives 9. A result above 9, such as from
     * 8, becomes 15.
     */
    public static int CarGetRadarDistance(int nRaw) {
        // Integer division truncates, so 0..7 give 0, 1, 2, 4, 5, 6, 7 and 9; the outputs 3 and 8
        // never occur.
        int nScaled = (((nRaw + 1) * 10) / 8) - 1;
        // Only the upper end is clamped. A negative nRaw gives a negative result, e.g. -1 gives -1
        // and -2 gives -2.
        if (nScaled > 9) {
            return 15;
        }
        return nScaled;
    }

    /**
     * Unlike modeCode, unmatched ids and sub-modes give 9 and alarm mode 1 gives 7. The icon is
     * passed as an int, not a byte.
     */
    public static void sendIcons() {
        int nIcon;
        // Apps 0, 9 and 11 have no case here and fall to the default 9, where modeCode gives them
        // 9, 0 and 1.
        switch (DataMain.sAppId) {
            case 1:
                if (DataRadio.sBand - 65536 == 0) {
                    nIcon = 1;
                    break;
                } else if (1 == DataRadio.sBand - 65536) {
                    nIcon = 2;
                    break;
                } else if (2 == DataRadio.sBand - 65536) {
                    nIcon = 3;
                    break;
                } else if (DataRadio.sBand + 0 == 0) {
                    nIcon = 4;
                    break;
                } else if (1 == DataRadio.sBand - 0) {
                    nIcon = 5;
                    break;
                } else {
                    nIcon = 9;
                    break;
                }
            case 2:
                nIcon = 10;
                break;
            case 3:
                nIcon = 10;
                break;
            case 4:
                // sDeviceType 1 gives 7 here, against 6 in both mode tables.
                if (DataDvd.sDeviceType == 1) {
                    nIcon = 7;
                    break;
                } else if (DataDvd.sDeviceType == 2) {
                    nIcon = 14;
                    break;
                } else if (DataDvd.sDeviceType == 3) {
                    nIcon = 13;
                    break;
                } else {
                    nIcon = 9;
                    break;
                }
            case 5:
                nIcon = 12;
                break;
            case 6:
                nIcon = 8;
                break;
            case 7:
                nIcon = 11;
                break;
            case 8:
                nIcon = 13;
                break;
            case 10:
                nIcon = 13;
                break;
            case 12:
                nIcon = 254;
                break;
            case 13:
                nIcon = 255;
                break;
            default:
                nIcon = 9;
                break;
        }
        // The override replaces the switch result, just as modeCode's early return does.
        if (DataMain.sHostBackcar == 1) {
            nIcon = 16;
        }
        // Header 227, then 14 and 145, the icon and 2; all remaining entries are zero.
        ToolkitDev.writeMcu(227, 14, 145, nIcon, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Scales a raw reading into the value given to HandlerMain.tempOut, choosing between two
     * formulas by the persist.fyt.temperature system property, which is read on every non-zero
     * call. Negative readings are not clamped, e.g. -120 gives 0 under the first formula and is
     * sent as 0 even though it took the non-zero path.
     */
    public static void CarTemperature(int raw) {
        int out;
        // Zero skips the offset and the unit flag and is sent as plain 0.
        if (raw == 0) {
            HandlerMain.tempOut(0);
            return;
        }
        // The property defaults to 0 when unset, so Celsius scaling is the default.
        if (!(SystemProperties.getInt("persist.fyt.temperature", 0) == 1)) {
            // For example, raw 40 gives 800.
            out = (raw * 5) + 600;
        } else {
            // Fahrenheit values carry an extra flag bit
            out = ((raw * 9) + 600) | 0x10000000;
        }
        // In Fahrenheit mode, raw 40 gives 960 with bit 28 set, i.e. 0x100003C0.
        HandlerMain.tempOut(out);
    }

    /**
     * 0 maps to 15; otherwise steps go up by two from 0, e.g. 1 gives 0 and 5 gives 8. Negative
     * levels give negative steps.
     */
    public static int CarGetRadarDistancef4(int level) {
        if (level == 0) {
            return 15;
        }
        // Each level past 1 adds 2, e.g. 3 gives 4 and 8 gives 14, while 9 gives 16, above the 15
        // returned for level 0.
        return (level - 1) * 2;
    }

    /**
     * 1..4 map to 9, 6, 3 and 0; 0 and anything out of range give 15.
     */
    public static int mapPosition(int index) {
        // The results step down by 3 from 9, so every result is 0, 3, 6, 9 or 15.
        if (index == 0) {
            return 15;
        }
        if (index == 1) {
            return 9;
        }
        if (index == 2) {
            return 6;
        }
        if (index == 3) {
            return 3;
        }
        // Every index outside 0..4, including negatives, ends here.
        if (index != 4) {
            return 15;
        }
        return 0;
    }

    /**
     * 1..4 map to 0, 3, 6 and 9, the reverse of mapPosition; everything else gives 15.
     */
    public static int mapModeIndex(int index) {
        // For 1..4 this result plus mapPosition's is always 9, e.g. 2 gives 3 here and 6 there.
        if (index == 0) {
            return 15;
        }
        if (index == 1) {
            return 0;
        }
        if (index == 2) {
            return 3;
        }
        if (index == 3) {
            return 6;
        }
        if (index != 4) {
            return 15;
        }
        return 9;
    }

    /**
     * 1 gives 0, 2 gives 8, and anything else, including 0, gives 15.
     */
    public static int mapLevelB(int level) {
        if (level == 0) {
            return 15;
        }
        if (level != 1) {
            // Reached for every level except 0 and 1, and only 2 gives 8.
            return level != 2 ? 15 : 8;
        }
        return 0;
    }
}
