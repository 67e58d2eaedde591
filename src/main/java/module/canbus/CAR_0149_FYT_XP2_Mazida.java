/*
 * Turns key frames into key events and drives a text display through MCU writes, showing the
 * current source (radio band and frequency, disc or media track and time, TV channel) or the
 * volume. In server analysis mode, in() makes CarDisNormal run every second and on radio
 * frequency, band or app-id changes, and makes CarDisVolume run on source volume or mute changes;
 * out() removes all of these. Both display methods send the same 15-int layout: 227, a header of
 * 16 and 0, then twelve character cells. cmd() sends clock and arm-control-show commands over the
 * same MCU channel.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;
import module.tv.DataTv;

public class CAR_0149_FYT_XP2_Mazida extends CanbusBase {
    /**
     * Maps a raw key byte to a keyEvent value; row {0, -1} makes key byte 0 match too, so a zero
     * byte still produces events, with key value -1.
     */
    int[][] KeyCanKeyTable;
    int CanKey;
    private Runnable mCarDisNormal;
    private Runnable mCarDisVolume;
    int TemCanKey;

    public CAR_0149_FYT_XP2_Mazida() {
        CanKey = 0;
        KeyCanKeyTable = new int[][]{new int[]{0, -1}, new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 18}, new int[]{4, 12}, new int[]{5, 3}, new int[]{6, 4}, new int[]{7, 2}};
        // Kept in fields so the same instances given to add1STick and addNotify can be removed in
        // out().
        mCarDisNormal = new Runnable() {
            @Override
            public void run() {
                CAR_0149_FYT_XP2_Mazida.this.CarDisNormal();
            }
        };
        mCarDisVolume = new Runnable() {
            @Override
            public void run() {
                CAR_0149_FYT_XP2_Mazida.this.CarDisVolume();
            }
        };
    }

    @Override
    public void onHandle(byte[] datasrc, int offset, int len) {
        // Only frame type 0 is handled, and only when DataCanbus.isAnalysisByServer() holds.
        switch (datasrc[offset + 1]) {
            case 0:
                if (DataCanbus.isAnalysisByServer()) {
                    byte keyByte = datasrc[offset + 4];
                    this.CanKey = keyByte & 255;
                    int i = 0;
                    // A matched code sends keyEvent with state 0 and then 1 within the same frame,
                    // so no held state carries across frames; unmatched codes send nothing.
                    // Example: byte 3 matches row 3 and sends 18 twice, first with 0 and then with
                    // 1.
                    while (i < this.KeyCanKeyTable.length) {
                        if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                            if (this.CanKey != 0) {
                                this.TemCanKey = i;
                            }
                            break;
                        }
                        i++;
                    }
                    if (i < this.KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 1);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Combines sAppId with the radio band or disc device type into a source number that
     * CarDisNormal uses to pick a three-cell prefix. App ids or bands not listed leave 0.
     * Examples: app 1 with band 65537 gives 2, and app 4 with device type 2 gives 14.
     */
    public int CarDisSourceIdGet() {
        int SessageFrom = 0;
        switch (DataMain.sAppId) {
            case 0:
                SessageFrom = 0;
                break;
            case 1:
                if (DataRadio.sBand == 65536) {
                    SessageFrom = 1;
                    break;
                } else if (DataRadio.sBand == 65537) {
                    SessageFrom = 2;
                    break;
                } else if (DataRadio.sBand == 65538) {
                    SessageFrom = 3;
                    break;
                } else if (DataRadio.sBand == 0) {
                    SessageFrom = 4;
                    break;
                } else if (DataRadio.sBand == 1) {
                    SessageFrom = 5;
                    break;
                }
                break;
            case 2:
                SessageFrom = 10;
                break;
            case 3:
                SessageFrom = 10;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    SessageFrom = 7;
                    break;
                } else if (DataDvd.sDeviceType == 2) {
                    SessageFrom = 14;
                    break;
                } else if (DataDvd.sDeviceType == 3) {
                    SessageFrom = 13;
                    break;
                }
                break;
            case 5:
                SessageFrom = 12;
                break;
            case 6:
                SessageFrom = 8;
                break;
            case 7:
                SessageFrom = 11;
                break;
            case 8:
            case 10:
                SessageFrom = 13;
                break;
        }
        // The back-car flag overrides every source with 16, which matches none of the prefix tests
        // in CarDisNormal, so the prefix cells stay blank in that state.
        if (DataMain.sHostBackcar == 1) {
            return 16;
        }
        return SessageFrom;
    }

    public void CarDisNormal() {
        int temp16;
        // Cells start as ASCII space (32), so untouched positions show blank; indexes 0 and 1 hold
        // the header, and characters go in 2 to 13.
        int[] buf = new int[14];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = 32;
        }
        buf[0] = 16;
        buf[1] = 0;
        switch (DataMain.sAppId) {
            case 0:
                buf[4] = 87;
                buf[5] = 69;
                buf[6] = 76;
                buf[7] = 67;
                buf[8] = 79;
                buf[9] = 77;
                buf[10] = 69;
                break;
            case 1:
                int sourceid = CarDisSourceIdGet();
                if (sourceid == 1) {
                    buf[2] = 70;
                    buf[3] = 77;
                    buf[4] = 49;
                } else if (sourceid == 2) {
                    buf[2] = 70;
                    buf[3] = 77;
                    buf[4] = 50;
                } else if (sourceid == 3) {
                    buf[2] = 70;
                    buf[3] = 77;
                    buf[4] = 51;
                } else if (sourceid == 4) {
                    buf[2] = 65;
                    buf[3] = 77;
                    buf[4] = 49;
                } else if (sourceid == 5) {
                    buf[2] = 65;
                    buf[3] = 77;
                    buf[4] = 50;
                }
                // For bands 65536–65538, sFreq is shown as digits with a point before the last
                // two, followed by a fixed unit code in cell 12. Example: 9850 gives space (the
                // ten-thousands digit is 0), '9', '8', '.', '5', '0'. The thousands digit is
                // always printed in this branch.
                if (DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538) {
                    buf[6] = DataRadio.sFreq / 10000 == 0 ? (DataRadio.sFreq / 10000) + 32 : (DataRadio.sFreq / 10000) + 48;
                    buf[7] = (DataRadio.sFreq % 10000) / 1000 == 0 ? ((DataRadio.sFreq % 10000) / 1000) + 48 : ((DataRadio.sFreq % 10000) / 1000) + 48;
                    buf[8] = ((DataRadio.sFreq % 1000) / 100) + 48;
                    buf[9] = 46;
                    buf[10] = ((DataRadio.sFreq % 100) / 10) + 48;
                    buf[11] = (DataRadio.sFreq % 10) + 48;
                    buf[12] = 77;
                } else {
                    // Other bands print the digits without a point and blank the ten-thousands and
                    // thousands places when they are 0. 1530 shows as space, '1', '5', '3', '0',
                    // and 531 shows as two spaces then '5', '3', '1'. Cell 11 then gets a fixed
                    // unit code.
                    buf[6] = DataRadio.sFreq / 10000 == 0 ? (DataRadio.sFreq / 10000) + 32 : (DataRadio.sFreq / 10000) + 48;
                    buf[7] = (DataRadio.sFreq % 10000) / 1000 == 0 ? ((DataRadio.sFreq % 10000) / 1000) + 32 : ((DataRadio.sFreq % 10000) / 1000) + 48;
                    buf[8] = ((DataRadio.sFreq % 1000) / 100) + 48;
                    buf[9] = ((DataRadio.sFreq % 100) / 10) + 48;
                    buf[10] = (DataRadio.sFreq % 10) + 48;
                    buf[11] = 75;
                }
                break;
            case 2:
                buf[5] = 80;
                buf[6] = 72;
                buf[7] = 79;
                buf[8] = 78;
                buf[9] = 69;
                break;
            case 3:
            case 11:
            case 12:
            case 13:
                break;
            case 4:
                // Disc details appear only when sTotalTrack is nonzero; otherwise the cells after
                // the header stay blank.
                if (DataDvd.sTotalTrack != 0) {
                    int sourceid2 = CarDisSourceIdGet();
                    if (sourceid2 == 7) {
                        buf[2] = 68;
                        buf[3] = 86;
                        buf[4] = 68;
                    } else if (sourceid2 == 14) {
                        buf[2] = 83;
                        buf[3] = 68;
                        buf[4] = 32;
                    } else if (sourceid2 == 13) {
                        buf[2] = 85;
                        buf[3] = 83;
                        buf[4] = 66;
                    }
                    // The track is shown as four zero-padded digits (track mod 10000), then a
                    // space, then minutes mod 60 and seconds as two digits each, with no
                    // separator. Example: track 12 at 125 seconds gives '0', '0', '1', '2', ' ',
                    // '0', '2', '0', '5'.
                    temp16 = DataDvd.sPlayTrack % 10000;
                    buf[5] = temp16 / 1000 == 0 ? (temp16 / 1000) + 48 : (temp16 / 1000) + 48;
                    buf[6] = ((temp16 % 1000) / 100) + 48;
                    buf[7] = (temp16 % 100) / 10 == 0 ? ((temp16 % 100) / 10) + 48 : ((temp16 % 100) / 10) + 48;
                    buf[8] = (temp16 % 10) + 48;
                    temp16 = (DataDvd.sPlayTime / 60) % 60;
                    buf[9] = 32;
                    buf[10] = (temp16 / 10) + 48;
                    buf[11] = (temp16 % 10) + 48;
                    temp16 = DataDvd.sPlayTime % 60;
                    buf[12] = (temp16 / 10) + 48;
                    buf[13] = (temp16 % 10) + 48;
                    break;
                }
                break;
            case 5:
                buf[6] = 65;
                buf[7] = 85;
                buf[8] = 88;
                break;
            case 6:
                buf[2] = 84;
                buf[3] = 86;
                buf[4] = 32;
                // TV details appear only when sTvType is 1. The channel's tens digit is shown only
                // for channels of 10 or more, then a separator code, then sFreq/100 with a point
                // before the last two digits. Example: sFreq 55250 gives charlong 552, so cell 8
                // stays blank and cells 9 to 13 become '0', '5', '.', '5', '2'.
                if (DataTv.sTvType == 1) {
                    if (DataTv.sChannel / 10 > 0) {
                        buf[5] = (DataTv.sChannel / 10) + 48;
                    }
                    buf[6] = (DataTv.sChannel % 10) + 48;
                    buf[7] = 45;
                    int charlong = DataTv.sFreq / 100;
                    if (charlong / 10000 > 0) {
                        buf[8] = (charlong / 10000) + 48;
                    }
                    buf[9] = ((charlong % 10000) / 1000) + 48;
                    buf[10] = ((charlong % 1000) / 100) + 48;
                    buf[11] = 46;
                    buf[12] = ((charlong % 100) / 10) + 48;
                    buf[13] = (charlong % 10) + 48;
                    break;
                }
                break;
            case 7:
                buf[6] = 73;
                buf[7] = 80;
                buf[8] = 79;
                buf[9] = 68;
                break;
            case 8:
            case 9:
                // Uses the same track-and-time layout as the disc case, taken from DataMain, and
                // only when sTrackCnt is nonzero.
                if (DataMain.sTrackCnt != 0) {
                    buf[2] = 77;
                    buf[3] = 80;
                    buf[4] = 51;
                    temp16 = DataMain.sTrack % 10000;
                    buf[5] = temp16 / 1000 == 0 ? (temp16 / 1000) + 48 : (temp16 / 1000) + 48;
                    buf[6] = ((temp16 % 1000) / 100) + 48;
                    buf[7] = (temp16 % 100) / 10 == 0 ? ((temp16 % 100) / 10) + 48 : ((temp16 % 100) / 10) + 48;
                    buf[8] = (temp16 % 10) + 48;
                    temp16 = (DataMain.sPlayTime / 60) % 60;
                    buf[9] = 32;
                    buf[10] = (temp16 / 10) + 48;
                    buf[11] = (temp16 % 10) + 48;
                    temp16 = DataMain.sPlayTime % 60;
                    buf[12] = (temp16 / 10) + 48;
                    buf[13] = (temp16 % 10) + 48;
                    break;
                }
                break;
            case 14:
                buf[7] = 77;
                buf[8] = 80;
                buf[9] = 53;
                break;
            default:
                buf[4] = 87;
                buf[5] = 69;
                buf[6] = 76;
                buf[7] = 67;
                buf[8] = 79;
                buf[9] = 77;
                buf[10] = 69;
                break;
        }
        // The frame is the leading value 227 followed by the 14 cells; the (byte) cast leaves
        // every code below 128 unchanged.
        int[] tempFlag = new int[15];
        tempFlag[0] = 227;
        for (int j = 0; j < buf.length; j++) {
            tempFlag[j + 1] = (byte) buf[j];
        }
        ToolkitDev.writeMcu(tempFlag);
    }

    /**
     * Cells 12 and 13 are 0 rather than space. A muted source or volume 0 shows a fixed four-code
     * word in cells 3–6. Otherwise three fixed codes go in cells 3–5 and the volume in cells 7–8,
     * with the tens digit shown only from 10 upward: 25 shows '2', '5' and 7 shows space, '7'. The
     * next CarDisNormal call, at most a second later because of the tick, sends the source frame
     * again.
     */
    public void CarDisVolume() {
        int[] buf = new int[14];
        for (int i = 0; i < buf.length - 2; i++) {
            buf[i] = 32;
        }
        buf[12] = 0;
        buf[13] = 0;
        buf[0] = 16;
        buf[1] = 0;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            buf[3] = 77;
            buf[4] = 85;
            buf[5] = 84;
            buf[6] = 69;
        } else {
            buf[3] = 86;
            buf[4] = 79;
            buf[5] = 76;
            if (DataSound.sVolDst >= 10) {
                buf[7] = (DataSound.sVolDst / 10) + 48;
            }
            buf[8] = (DataSound.sVolDst % 10) + 48;
        }
        int[] tempFlag = new int[15];
        tempFlag[0] = 227;
        for (int j = 0; j < buf.length; j++) {
            tempFlag[j + 1] = (byte) buf[j];
        }
        ToolkitDev.writeMcu(tempFlag);
    }

    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 0;
        // Registrations happen only in server analysis mode; the one-second tick refreshes the
        // display even when no event fires.
        if (DataCanbus.isAnalysisByServer()) {
            HandlerAnalysis.add1STick(this.mCarDisNormal);
            EventSound.NE_VOL_SRC.addNotify(this.mCarDisVolume, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.mCarDisVolume, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.mCarDisNormal, 1);
            EventMain.NE_APP_ID.addNotify(this.mCarDisNormal, 1);
        }
    }

    @Override
    public void out() {
        // Removes the six registrations made in in() without checking the mode.
        HandlerAnalysis.remove1STick(this.mCarDisNormal);
        EventSound.NE_VOL_SRC.removeNotify(this.mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(this.mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(this.mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(this.mCarDisNormal);
    }

    /**
     * Sends 227, 108, 2, 32 and then type; cmd 0 uses type 1 and cmd 1 uses type 2.
     */
    private void clockSetting(int type) {
        ToolkitDev.writeMcu(new int[]{227, 108, 2, 32, (byte) type});
    }

    public void setArmControlShow(int type) {
        ToolkitDev.writeMcu(new int[]{1, 124, (byte) type});
    }

    @Override
    public void cmd(int what, int[] ints, float[] value, String[] args) throws RemoteException {
        switch (what) {
            case 0:
                clockSetting(1);
                return;
            case 1:
                clockSetting(2);
                return;
            case 4:
                // ints must hold at least one value, and any nonzero value is sent as 1, so the
                // MCU receives only 0 or 1; null or empty ints send nothing.
                if (ints != null && ints.length > 0) {
                    int show = ints[0];
                    if (show != 0) {
                        show = 1;
                    }
                    setArmControlShow(show);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int id, int[] ints, float[] value, String[] args) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int key, int delay) throws RemoteException {
    }
}
