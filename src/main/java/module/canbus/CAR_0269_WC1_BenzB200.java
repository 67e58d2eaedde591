/*
 * Decodes Benz CAN frames by the type byte at offset+1: a version string, radar distances,
 * steering angle together with steering-wheel keys, and outside temperature. Every frame except
 * the version frame is decoded only when analysis is done by the server. While the module is
 * active, the display and volume senders shared from TypeWC1_Data run on second ticks and on sound
 * and radio events. cmd, get and register do no work.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeWC1_Data;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.sound.EventSound;

public class CAR_0269_WC1_BenzB200 extends CanbusBase {
    int TemCanKey;
    int CanKey = 0;
    /**
     * Each row maps a raw key code, read from byte offset+4, to the code passed to keyEvent; raw
     * 4, 8, 17 and 18 all map to 3.
     */
    int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 3}, new int[]{5, 18}, new int[]{6, 26}, new int[]{7, 4}, new int[]{8, 3}, new int[]{9, 4}, new int[]{10, 2}, new int[]{17, 3}, new int[]{18, 3}};

    @Override
    public void onHandle(byte[] packet, int offset, int size) {
        switch (packet[offset + 1]) {
            // The rest of the frame after the two header bytes is decoded as a string in the
            // platform default charset.
            case -16:
                HandlerCanbus.canbusVer(new String(packet, offset + 2, size - 2));
                return;
            case 66:
                if (DataCanbus.isAnalysisByServer()) {
                    // Each radar distance is the high nibble of its byte, so it is always 0–15.
                    HandlerMain.radarLSB((packet[offset + 9] >> 4) & 15);
                    HandlerMain.radarLSF((packet[offset + 6] >> 4) & 15);
                    HandlerMain.radarLSMB((packet[offset + 8] >> 4) & 15);
                    HandlerMain.radarLSMF((packet[offset + 7] >> 4) & 15);
                    HandlerMain.radarRSB((packet[offset + 5] >> 4) & 15);
                    HandlerMain.radarRSF((packet[offset + 2] >> 4) & 15);
                    HandlerMain.radarRSMB((packet[offset + 4] >> 4) & 15);
                    HandlerMain.radarRSMF((packet[offset + 3] >> 4) & 15);
                    return;
                }
                return;
            case 114:
                if (DataCanbus.isAnalysisByServer()) {
                    int data_0 = packet[offset + 6] & 255;
                    int data_1 = packet[offset + 7] & 255;
                    HandlerCanbus.HandguijNew8(data_0, data_1, 134);
                    this.CanKey = packet[offset + 4] & 255;
                    int i = 0;
                    // Linear search for the first row whose raw code matches; on a match,
                    // TemCanKey keeps that row's index.
                    while (true) {
                        if (i >= this.KeyCanKeyTable.length) {
                            break;
                        } else if (this.CanKey != this.KeyCanKeyTable[i][0]) {
                            i++;
                        } else {
                            if (this.CanKey != 0) {
                                this.TemCanKey = i;
                            }
                            break;
                        }
                    }
                    // Raw key 0 and unlisted codes send nothing. A match sends the mapped code
                    // twice, with second argument 0 and then 1; for example raw 5 hits row 4 and
                    // sends 18.
                    if (this.CanKey != 0 && i < this.KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 1);
                    }
                    HandlerMain.radarRl((packet[offset + 8] >> 4) & 15);
                    HandlerMain.radarRml((packet[offset + 9] >> 4) & 15);
                    HandlerMain.radarRmr((packet[offset + 10] >> 4) & 15);
                    HandlerMain.radarRr((packet[offset + 11] >> 4) & 15);
                    HandlerMain.radarFl((packet[offset + 12] >> 4) & 15);
                    HandlerMain.radarFml((packet[offset + 13] >> 4) & 15);
                    HandlerMain.radarFmr((packet[offset + 14] >> 4) & 15);
                    HandlerMain.radarFr((packet[offset + 15] >> 4) & 15);
                    return;
                }
                return;
            case 115:
                if (DataCanbus.isAnalysisByServer()) {
                    // Both branches reduce to 600 + 5*data_6; for example 80 gives 1000.
                    int data_6 = packet[offset + 8] & 255;
                    int temp1 = 0;
                    if (data_6 >= 80) {
                        temp1 = (data_6 * 5) + 1000 + ((-400) / 1);
                    } else if (data_6 < 80) {
                        temp1 = 1000 - (400 - ((5 * data_6) / 1));
                    }
                    // Only values above 600 are reported, so raw 0 never reaches tempOut.
                    if (temp1 > 600) {
                        HandlerMain.tempOut(temp1);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void in() {
        // The listeners are added only under server analysis, but out() removes them
        // unconditionally.
        if (DataCanbus.isAnalysisByServer()) {
            HandlerCanbus.addSecondTick(TypeWC1_Data.mCarDisNormal);
            EventSound.NE_VOL_SRC.addNotify(TypeWC1_Data.mCarDisVolume, 0);
            EventSound.NE_MUTE_SRC.addNotify(TypeWC1_Data.mCarDisVolume, 0);
            EventRadio.NE_RADIO_FREQ.addNotify(TypeWC1_Data.mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(TypeWC1_Data.mCarDisNormal, 1);
        }
    }

    @Override
    public void out() {
        HandlerCanbus.removeSecondTick(TypeWC1_Data.mCarDisNormal);
        EventSound.NE_VOL_SRC.removeNotify(TypeWC1_Data.mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(TypeWC1_Data.mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC1_Data.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC1_Data.mCarDisNormal);
    }

    @Override
    public void cmd(int type, int[] ints, float[] floats, String[] strs) throws RemoteException {
    }

    @Override
    public ModuleObject get(int type, int[] ints, float[] floats, String[] strs) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int update) throws RemoteException {
    }
}
