/*
 * Builds 17-value display frames for the MCU and writes them with ToolkitDev.writeMcu. Each frame
 * is a 0xE3 prefix followed by 16 bytes: two fixed header values, eight text positions, minute,
 * hour, a state byte, an EQ flag byte and two trailing bytes. onInit subscribes volumeTask to the
 * sound volume and mute events, and clockTask to the radio frequency, key, app id, play time and
 * track events; onRelease removes the same subscriptions. clockTask picks a frame layout by
 * DataMain.sAppId and falls back to sendModeFrame for other sources, while volumeTask always sends
 * the volume or mute frame. Every builder fills the clock through fillTimeFields and the EQ flag
 * through fillFlagByte, and each of these writes only its own bytes.
 */
package app.canbus;

import dev.ToolkitDev;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.sound.EqState;
import app.canbus2.CanbusKeys;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.sound.EventSound;
import module.radio.EventRadio;

public class ClockPage extends BaseModule {

    // music volume
    public Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            // Rebuilds the frame from the current sound state each time it runs, so any number of
            // notifications in a row just resend the latest values.
            sendVolumeFrame();
        }
    };


    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // Shared by every non-volume subscription in onInit, so a frequency, key, app, time or
            // track change all lead to the same full rebuild by sendClockFrame.
            sendClockFrame();
        }
    };


    @Override
    public void parseFrame(byte[] data, int id, int len) {
    }


    @Override
    public void register(IModuleCallback callback, int updateCode,
                                         int update) {
    }


    @Override
    public ModuleObject get(int id, int[] keyValues, float[] values, String[] strings) {
        // Returns null for every id: this module answers no queries, and its output goes only to
        // the MCU.
        return null;
    }

    @Override
    public void cmd(int id, int[] keyValues, float[] values, String[] strings) {
    }

    @Override
    public void onInit() {
        // Registration happens only when CanBusState.isEnabled() is true. onRelease checks the
        // same flag and removes exactly this set, so any subscription added here must also be
        // removed there.
        if (CanBusState.isEnabled()) {
            EventSound.NE_VOL_SRC.addNotify(volumeTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(volumeTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(clockTask, 1);
            CanbusKeys.register(clockTask);
            EventMain.NE_APP_ID.addNotify(clockTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(clockTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(clockTask, 1);
        }
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            // Mirrors onInit one for one. A task left registered would keep sending MCU frames
            // after release.
            CanbusKeys.unregister(clockTask);
            EventSound.NE_VOL_SRC.removeNotify(volumeTask);
            EventSound.NE_MUTE_SRC.removeNotify(volumeTask);
            EventRadio.NE_RADIO_FREQ.removeNotify(clockTask);
            EventMain.NE_APP_ID.removeNotify(clockTask);
            EventMain.NE_PLAY_TIME.removeNotify(clockTask);
            EventMain.NE_PLAY_TRACK.removeNotify(clockTask);
        }
    }

    // Sends the status frame of the current source to the MCU
    public void sendClockFrame() {
        // Picks the frame layout from DataMain.sAppId. Ids 1, 4, 8 and 9 get a status line with
        // channel/frequency or track/time text, and every other id is handed to sendModeFrame.
        int k = 0;
        switch (DataMain.sAppId) {
            case 1: {
                int[] mData = new int[16];
                for (int i = 0; i < 16; i++)
                    mData[i] = 0;

                // The two header values are the same in every frame this class builds. In the
                // output they land at positions 1 and 2, after the 0xE3 prefix.
                mData[0] = 0x83;
                mData[1] = 0x0E;
                mData[2] = 'C';
                mData[3] = 'H';
                // The channel digit is the low 8 bits of sChannel modulo 6, with non-zero
                // multiples of 6 shown as '6'. For example, 12 gives '6', 7 gives '1' and 0 gives
                // '0'. Both band branches compute it the same way.
                if (DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538) {
                    if ((DataRadio.sChannel & 0xFF) % 6 == 0 && (DataRadio.sChannel & 0xFF) != 0) {
                        mData[4] = '6';
                    } else {
                        mData[4] = (DataRadio.sChannel & 0xFF) % 6 + '0';
                    }
                } else {
                    if ((DataRadio.sChannel & 0xFF) % 6 == 0 && (DataRadio.sChannel & 0xFF) != 0) {
                        mData[4] = '6';
                    } else {
                        mData[4] = (DataRadio.sChannel & 0xFF) % 6 + '0';
                    }
                }
                mData[5] = ' ';
                // For bands 65536..65538, the frequency's ten-thousands through tens digits fill
                // bytes 6..9, and a leading zero becomes a space (0x20). For example, sFreq 8750
                // gives ' ', '8', '7', '5'. Other bands show the thousands through units digits,
                // so 1008 gives '1', '0', '0', '8'.
                if (DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538) {
                    mData[6] = DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq / 10000 + 0x20
                            : DataRadio.sFreq / 10000 + '0';
                    mData[7] = (DataRadio.sFreq % 10000) / 1000 + '0';
                    mData[8] = (DataRadio.sFreq % 1000) / 100 + '0';
                    mData[9] = (DataRadio.sFreq % 100) / 10 + '0';
                } else {
                    mData[6] = DataRadio.sFreq % 10000 / 1000 == 0 ? DataRadio.sFreq % 10000 / 1000 + 0x20
                            : DataRadio.sFreq % 10000 / 1000 + '0';
                    mData[7] = (DataRadio.sFreq % 1000) / 100 + '0';
                    mData[8] = (DataRadio.sFreq % 100) / 10 + '0';
                    mData[9] = DataRadio.sFreq % 10 + '0';
                }
                fillTimeFields(mData);
                // Byte 12 carries a per-band code and byte 15 a band-group value. Any band not
                // listed leaves both bytes at zero.
                switch (DataRadio.sBand) {
                    case 0:
                        mData[12] = 0x11;
                        mData[15] = 0x20;
                        break;
                    case 1:
                        mData[12] = 0x12;
                        mData[15] = 0x20;
                        break;
                    case 65536:
                        mData[12] = 0x21;
                        mData[15] = 0x10;
                        break;
                    case 65537:
                        mData[12] = 0x22;
                        mData[15] = 0x10;
                        break;
                    case 65538:
                        mData[12] = 0x23;
                        mData[15] = 0x10;
                        break;
                    default:
                        break;
                }
                fillFlagByte(mData);
                // The 16 bytes are shifted by one behind the 0xE3 prefix, so mData[i] is sent at
                // position i+1 of the 17-value frame.
                int[] mNewData = new int[17];
                k = 0;
                mNewData[k++] = 0xE3;
                for (int i = 0; i < 16; i++) {
                    mNewData[k++] = mData[i];
                }
                //发送数据到MCU
                ToolkitDev.writeMcu(mNewData);
                break;
            }
            case 4: {
                int[] mData = new int[16];
                for (int i = 0; i < 16; i++)
                    mData[i] = 0;

                mData[0] = 0x83;
                mData[1] = 0x0E;
                // Three ASCII digits of the track number. Track 5 becomes "005"; values of 1000 or
                // more give a first character past '9'.
                int track = DataDvd.sPlayTrack;
                mData[2] = track / 100 + '0';
                mData[3] = track % 100 / 10 + '0';
                mData[4] = track % 10 + '0';
                mData[5] = '-';
                // Bytes 6..9 are MMSS. Whole hours are dropped by the % 3600, so 754 seconds shows
                // "1234" and 3725 seconds shows "0205".
                int sec = DataDvd.sPlayTime;
                mData[6] = sec % 3600 / 60 / 10 + '0';
                mData[7] = sec % 3600 / 60 % 10 + '0';
                mData[8] = sec % 60 / 10 + '0';
                mData[9] = sec % 10 + '0';
                fillTimeFields(mData);
                // Play state 1 sets 0x80, states 2 and 3 set 0x40, and anything else clears byte
                // 12.
                switch (DataDvd.sPlayState) {
                    case 1:
                        mData[12] = 0x80;
                        break;
                    case 2:
                    case 3:
                        mData[12] = 0x40;
                        break;
                    default:
                        mData[12] = 0x00;
                        break;
                }
                fillFlagByte(mData);
                mData[15] = 0;

                int[] mNewData = new int[17];
                k = 0;
                mNewData[k++] = 0xE3;
                for (int i = 0; i < 16; i++) {
                    mNewData[k++] = mData[i];
                }
                //发送数据到MCU
                ToolkitDev.writeMcu(mNewData);
                break;
            }
            case 8:
            case 9: {
                int[] mData = new int[16];
                for (int i = 0; i < 16; i++)
                    mData[i] = 0;

                mData[0] = 0x83;
                mData[1] = 0x0E;
                // Track and time come from DataMain here, but the play state is still read from
                // MediaState.
                int track = DataMain.sTrack;
                mData[2] = track / 100 + '0';
                mData[3] = track % 100 / 10 + '0';
                mData[4] = track % 10 + '0';
                mData[5] = '-';
                // The MMSS digits are derived exactly as in the id 4 case, with the same hour
                // truncation.
                int sec = DataMain.sPlayTime;
                mData[6] = sec % 3600 / 60 / 10 + '0';
                mData[7] = sec % 3600 / 60 % 10 + '0';
                mData[8] = sec % 60 / 10 + '0';
                mData[9] = sec % 10 + '0';
                fillTimeFields(mData);
                switch (DataDvd.sPlayState) {
                    case 1:
                        mData[12] = 0x80;
                        break;
                    case 2:
                    case 3:
                        mData[12] = 0x40;
                        break;
                    default:
                        mData[12] = 0x00;
                        break;
                }
                fillFlagByte(mData);
                mData[15] = 0;

                int[] mNewData = new int[17];
                k = 0;
                mNewData[k++] = 0xE3;
                for (int i = 0; i < 16; i++) {
                    mNewData[k++] = mData[i];
                }
                //发送数据到MCU
                ToolkitDev.writeMcu(mNewData);
                break;
            }
            default:
                // Ids with no status layout here get a label-only frame instead.
                sendModeFrame();
                break;
        }
    }

    // Sends the volume or mute frame to the MCU
    public void sendVolumeFrame() {
        // Builds a "MUTE" or "VOL nn" text frame. Unlike the other builders, it prefills the text
        // area with spaces, so unset digit positions show blank rather than zero.
        int[] mData = new int[16];
        int i = 0;

        // Bytes 0..13 start as spaces, and 14 and 15 stay zero from allocation. Header, time and
        // flag bytes overwrite their own slots afterwards.
        for (i = 0; i < 14; i++) {
            mData[i] = ' ';
        }

        mData[0] = 0x83;
        mData[1] = 0x0E;
        mData[2] = 0;
        int volume;
        // The mute check short-circuits: when sMuteSrc is 1, volume is never assigned, and only
        // the mute branch runs. The else branch is reached only after volume has been read and
        // found non-zero, which is what lets Java accept the later reads.
        if (DataSound.sMuteSrc == 1 ||
                (volume = EqState.filteredValue) == 0) { //mute
            mData[3] = 'M';
            mData[4] = 'U';
            mData[5] = 'T';
            mData[6] = 'E';
        } else {
            mData[3] = 'V';
            mData[4] = 'O';
            mData[5] = 'L';
            // Volume 7 leaves byte 7 as a space and puts '7' in byte 8. Volume 23 gives '2' and
            // '3'.
            if (volume >= 10) {
                mData[7] = volume / 10 + '0';
            }
            mData[8] = volume % 10 + '0';
        }
        fillTimeFields(mData);
        fillFlagByte(mData);
        mData[15] = 0;

        int[] mNewData = new int[17];
        int j = 0;
        mNewData[j++] = 0xE3;
        for (i = 0; i < 16; i++) {
            mNewData[j++] = (byte) mData[i];
        }
        //发送数据到MCU
        ToolkitDev.writeMcu(mNewData);
    }

    /**
     * Sends a frame whose text is a fixed label chosen by DataMain.sAppId. Ids not listed send
     * empty (zero) text with the clock and EQ flag still filled.
     */
    public final void sendModeFrame() {
        int[] data2CanbusTemp1 = new int[16];
        for (int i = 0; i < data2CanbusTemp1.length; i++) {    //清空
            data2CanbusTemp1[i] = 0;
        }
        data2CanbusTemp1[0] = 0x83;
        data2CanbusTemp1[1] = 0x0E;
        // Ids 4 and 7 share the same label.
        switch (DataMain.sAppId) {
            case 2:
                data2CanbusTemp1[2] = 'P';
                data2CanbusTemp1[3] = 'H';
                data2CanbusTemp1[4] = 'O';
                data2CanbusTemp1[5] = 'N';
                data2CanbusTemp1[6] = 'E';
                break;
            case 4:
            case 7:
                data2CanbusTemp1[2] = 'I';
                data2CanbusTemp1[3] = 'P';
                data2CanbusTemp1[4] = 'O';
                data2CanbusTemp1[5] = 'D';
                break;
            case 3:
                data2CanbusTemp1[2] = 'M';
                data2CanbusTemp1[3] = 'U';
                data2CanbusTemp1[4] = 'S';
                data2CanbusTemp1[5] = 'I';
                data2CanbusTemp1[6] = 'C';
                break;
            case 5:
                data2CanbusTemp1[2] = 'A';
                data2CanbusTemp1[3] = 'U';
                data2CanbusTemp1[4] = 'X';
                break;
            case 6:
                data2CanbusTemp1[2] = 'T';
                data2CanbusTemp1[3] = 'V';
                break;
            default:
                break;
        }
        fillTimeFields(data2CanbusTemp1);
        // Byte 12 is always cleared here, because a label frame carries no play or band state.
        data2CanbusTemp1[12] = 0x00;
        fillFlagByte(data2CanbusTemp1);
        data2CanbusTemp1[15] = 0;

        int[] mNewData = new int[17];
        int k = 0;
        mNewData[k++] = 0xE3;
        for (int j = 0; j < 16; j++) {
            mNewData[k++] = data2CanbusTemp1[j];
        }
        //发送数据到MCU
        ToolkitDev.writeMcu(mNewData);
    }

    // Writes the EQ zone flag into byte 13
    public final void fillFlagByte(int[] data) {
        // Sets byte 13 to a single bit for the EQ mode: 2→1, 8→2, 0→4, 4→8, 7→16 and 5→32. Any
        // other mode gives 0. Arrays that are null or shorter than 14 are left unchanged.
        if (data != null && data.length >= 14) {
            int zone = DataSound.sEqMode;
            if (zone == 2) {
                data[13] = 1;
            } else if (zone == 8) {
                data[13] = 2;
            } else if (zone == 0) {
                data[13] = 4;
            } else if (zone == 4) {
                data[13] = 8;
            } else if (zone == 7) {
                data[13] = 16;
            } else if (zone == 5) {
                data[13] = 32;
            } else {
                data[13] = 0;
            }
        }
    }

    // Writes the current minute into byte 10 and the hour into byte 11
    public final void fillTimeFields(int[] data) {
        // Reads the current local time at call time. Values are plain binary, not BCD: minute
        // 0..59 in byte 10 and the hour in byte 11. Arrays that are null or shorter than 12 are
        // left unchanged.
        if (data != null && data.length >= 12) {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            boolean is12Hour = !DateFormat.is24HourFormat(App.getInstance());
            data[10] = time.minute;
            // In 12-hour system format, hours above 12 are reduced by 12 (15 → 3; 0 and 12 stay as
            // they are). In 24-hour format the raw 0..23 hour is sent.
            if (is12Hour) {
                int hour = time.hour;
                if (hour > 12) {
                    data[11] = hour - 12;
                } else {
                    data[11] = hour;
                }
            } else {
                data[11] = time.hour;
            }
        }
    }
}
