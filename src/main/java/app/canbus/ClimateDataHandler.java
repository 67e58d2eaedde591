/*
 * Decodes three incoming frame types. Frame 32 gives key press and release through levelMap, frame
 * 35 gives a steering value from byte 8, and frame 36 gives eight radar distances to HandlerMain.
 * When the bus is enabled at init, tickTask is queued and attached to radio frequency and band
 * events, and syncTask is attached to volume and mute events. onRelease detaches both. syncTask
 * writes a four-value volume and mute frame to the MCU.
 */
package app.canbus;

import module.main.HandlerMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import module.radio.DataRadio;
import dev.ToolkitDev;
import module.tv.DataTv;
import module.dvd.DataDvd;
import module.sound.DataSound;
import module.radio.EventRadio;
import module.sound.EventSound;

public class ClimateDataHandler extends BaseModule {
    /**
     * Index into levelMap of the held key; 255 means none is held.
     */
    public int matchedIndex = 255;
    // No file of the tree holds this; written from its callers.
    private static int counter;
    public int currentValue = 0;
    /**
     * Pairs of {incoming code, key code} for codes 1 to 23, searched linearly.
     */
    public int[][] levelMap = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 67}, {9, 68}, {10, 26}, {11, 29}, {12, -1}, {13, -1}, {14, 34}, {15, 35}, {16, 32}, {17, 33}, {18, -1}, {19, -1}, {20, -1}, {21, -1}, {22, -1}, {23, -1}};
    /**
     * A field, so that onRelease can remove the same Runnable instance that onInit registered.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            ClimateDataHandler.runUpdateTimeDisplay(ClimateDataHandler.this);
        }
    };
    public Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            ClimateDataHandler.runSendStatusFrame(ClimateDataHandler.this);
        }
    };

    public static void runUpdateTimeDisplay(ClimateDataHandler handler) {
        handler.updateTimeDisplay();
    }

    public static void runSendStatusFrame(ClimateDataHandler handler) {
        handler.sendStatusFrame();
    }

    @Override
    public void cmd(int mode, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void onInit() {
        // Registration happens only when enabled, but onRelease removes the tasks either way.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.tickTask);
            EventSound.NE_VOL_SRC.addNotify(this.syncTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.syncTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.tickTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.tickTask, 1);
        }
        this.settings.modeO = 0;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int cmd = data[offset];
        // Frame 35 is handled whether or not the bus is enabled; frame 36 only when it is, and any
        // other command does nothing.
        if (cmd != 32) {
            if (cmd != 35) {
                if (cmd == 36 && CanBusState.isEnabled()) {
                    // Bit 0 of byte 2 can only show the radar display here, never hide it. The same
                    // byte also feeds the rear-left level.
                    if ((data[offset + 2] & 1) != 0) {
                        HandlerMain.radar(1);
                    }
                    // prevIndex turns raw 0 into 10 and n into n-1, so raw 5 gives 4; the mask
                    // then maps a negative result into 0 to 255.
                    HandlerMain.radarRl(prevIndex(data[offset + 2]) & 255);
                    HandlerMain.radarRml(prevIndex(data[offset + 3]) & 255);
                    HandlerMain.radarRmr(prevIndex(data[offset + 4]) & 255);
                    HandlerMain.radarRr(prevIndex(data[offset + 5]) & 255);
                    HandlerMain.radarFl(prevIndex(data[offset + 6]) & 255);
                    HandlerMain.radarFml(prevIndex(data[offset + 7]) & 255);
                    HandlerMain.radarFmr(prevIndex(data[offset + 8]) & 255);
                    HandlerMain.radarFr(prevIndex(data[offset + 9]) & 255);
                    return;
                }
                return;
            }
            CanbusFactory.sendSteerAngleDelta(data[offset + 8], 0, 30, true, 30);
        } else if (CanBusState.isEnabled()) {
            this.currentValue = (data[offset + 2] & 255);
            int index = 0;
            int[][] map;
            // The loop exits with index equal to map.length when no row matches. A match with a
            // nonzero code becomes matchedIndex.
            while (true) {
                map = this.levelMap;
                if (index >= map.length) {
                    break;
                }
                if (this.currentValue != map[index][0]) {
                    index++;
                    continue;
                }
                if (this.currentValue != 0) {
                    this.matchedIndex = index;
                }
                break;
            }
            // Example: bytes 8,1 find index 7, store it and send sendKey(67,0); a later 0,0 frame
            // sends sendKey(67,1) and resets matchedIndex to 255.
            int pressed = data[offset + 3] & 255;
            if (pressed != 0) {
                if (index < map.length) {
                    BusSender.sendKey(map[index][1], 0);
                }
                return;
            }
            int previous = this.matchedIndex;
            if (previous < map.length && previous != 255) {
                BusSender.sendKey(map[previous][1], 1);
            }
            this.matchedIndex = 255;
        }
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.tickTask);
        EventSound.NE_VOL_SRC.removeNotify(this.syncTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.syncTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.tickTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.tickTask);
    }

    @Override
    public ModuleObject get(int type, int[] params, float[] numbers, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
    }

    public final int prevIndex(int i) {
        return i == 0 ? 10 : i - 1;
    }

    public final void updateTimeDisplay() {
        // The return value is discarded; the branches below read DataMain.sAppId directly.
        getSourceId();
        int source = DataMain.sAppId;
        if (source != 1) {
            if (source != 4) {
                if ((source == 5 || source == 6 || source == 7) && DataTv.sTvType == 1) {
                    // Keeps a non-negative counter within 0 to 254 while the source is 5, 6 or 7
                    // and DataTv.sTvType is 1.
                    counter %= 255;
                }
            } else {
                int track = DataDvd.sPlayTrack;
                int playSeconds = DataDvd.sPlayTime;
                // The time within the hour is split into minutes and seconds, so 3725 s gives 2
                // min 5 s.
                int minutes = playSeconds % 3600 / 60;
                int seconds = playSeconds % 60;
            }
        } else {
            int index = DataRadio.sChannel;
            int mode = DataRadio.sBand;
            if (mode == 65536) {
                int value = DataRadio.sFreq;
            } else if (mode == 65537) {
                int value = DataRadio.sFreq;
            } else if (mode == 65538) {
                int value = DataRadio.sFreq;
            } else if (mode == 0) {
                int value = DataRadio.sFreq;
            } else if (mode == 1) {
                int value = DataRadio.sFreq;
            }
        }
    }

    /**
     * Maps DataMain.sAppId to a source number. For app id 4 it depends on the device type: 1 gives
     * 2, 3 gives 4, 2 falls through to 3, and anything else gives 0. Ids 8 and 10 give 3, and
     * unknown ids give 255.
     */
    public final int getSourceId() {
        switch (DataMain.sAppId) {
            case 1:
                return 1;
            case 2:
            case 3:
                return 9;
            case 4:
                int i = DataDvd.sDeviceType;
                if (i == 1) {
                    return 2;
                }
                if (i != 2) {
                    return i == 3 ? 4 : 0;
                }
                break;
            case 5:
                return 7;
            case 6:
                return 10;
            case 7:
                return 5;
            case 8:
            case 10:
                break;
            default:
                return 255;
        }
        return 3;
    }

    public final void sendStatusFrame() {
        int[] data = new int[3];
        data[0] = 196;
        data[1] = 1;
        // Bit 7 is set when muted or at volume 0, so volume 12 while muted gives 140.
        if (DataSound.sMuteSrc == 1 || DataSound.sVolSrc == 0) {
            data[2] = DataSound.sVolSrc | 128;
        } else {
            data[2] = DataSound.sVolSrc;
        }
        // A volume above 30 is replaced by a plain 30, which also drops bit 7, so volume 40 while
        // muted still sends 30.
        if (DataSound.sVolSrc > 30) {
            data[2] = 30;
        }
        // The result is 227 followed by the three values, for example {227, 196, 1, 140}.
        int[] buffer = new int[4];
        buffer[0] = 227;
        for (int i = 0; i < data.length; i++) {
            buffer[i + 1] = data[i];
        }
        ToolkitDev.writeMcu(buffer);
    }
}
