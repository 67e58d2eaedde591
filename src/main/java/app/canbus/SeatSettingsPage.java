/*
 * When DataCanbus reports analysis by server, turns key frames whose first byte is 1 into key
 * events through codeTable, and hooks two tasks to sound, radio and main events. seatTask sends a
 * power frame through CommandPackets on volume and mute-source changes. muteTask runs
 * encodeCoolMode on radio frequency, app, track and time changes. onInit also posts muteTask once,
 * and onRelease unregisters the listeners and takes muteTask off the queue.
 */
package app.canbus;

import module.canbus.DataCanbus;
import module.main.EventMain;
import module.radio.EventRadio;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.sound.EventSound;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class SeatSettingsPage extends BaseModule {
    public int code = 0;

    // received code -> key value
    public int[][] codeTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 12}, {7, 2}};
    /**
     * Row of the last matched nonzero code, starting at 0. A zero value byte sends value 1 for
     * this row's key, which is key 7 before any match.
     */
    public int lastIndex;


    /**
     * Called when the module is initialized
     */

    @Override
    public void onInit() {


        // Every registration and the first post depend on server analysis, and onRelease checks
        // the same condition before undoing them.
        if (DataCanbus.isAnalysisByServer()) {

            EventSound.NE_VOL_SRC.addNotify(seatTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(seatTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(muteTask, 1);
            EventMain.NE_APP_ID.addNotify(muteTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(muteTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(muteTask, 1);


            CanbusKeys.postTask(muteTask);
        }


    }

    @Override
    public void parseFrame(byte[] data, int dataOffset, int dataLength) {
        byte mcuCommand = data[dataOffset];

        // Only first byte 1 under server analysis is handled. Any other frame, or server analysis
        // being off, leaves the switch with nothing done.
        switch (mcuCommand) {
            case 1:

                if (DataCanbus.isAnalysisByServer()) {
                    byte param = data[dataOffset + 2];
                    byte value = data[dataOffset + 3];

                    code = param & 0xFF;

                    // matchIndex ends as the matched row, or as codeTable.length when no row
                    // matches. lastIndex changes only on a hit.
                    int matchIndex = 0;
                    for (int i = 0; i < codeTable.length; i++) {
                        if (code == codeTable[i][0]) {
                            if (code != 0) {
                                lastIndex = i;
                            }

                            break;
                        }
                        matchIndex++;
                    }

                    // A nonzero value byte sends value 0 for the matched key, and nothing for an
                    // unknown code. A zero value byte sends value 1 for the key at lastIndex.
                    if ((value & 0xFF) != 0) {
                        if (matchIndex < codeTable.length) {
                            CanbusKeys.setKeyValue(codeTable[matchIndex][1], 0);
                        }
                        return;
                    } else {
                        if (matchIndex <= codeTable.length) {
                            CanbusKeys.setKeyValue(codeTable[lastIndex][1], 1);
                        }
                    }
                    return;
                }
        }
    }

    /**
     * Called when the module is released
     */
    @Override
    public void onRelease() {
        if (DataCanbus.isAnalysisByServer()) {

            EventSound.NE_VOL_SRC.removeNotify(seatTask);
            EventSound.NE_MUTE_SRC.removeNotify(seatTask);

            EventRadio.NE_RADIO_FREQ.removeNotify(muteTask);
            EventRadio.NE_RADIO_BAND.removeNotify(muteTask);

            EventMain.NE_APP_ID.removeNotify(muteTask);
            EventMain.NE_PLAY_TRACK.removeNotify(muteTask);
            EventMain.NE_PLAY_TIME.removeNotify(muteTask);

            CanbusKeys.removeFromQueue(muteTask);
        }

    }

    @Override
    public void cmd(int messageType, int[] intParams, float[] floatParams, String[] stringParams) {

    }

    @Override
    public ModuleObject get(int key, int[] info, float[] data, String[] additionalInfo) {
        return null;
    }

    @Override
    public void register(IModuleCallback request, int mask, int value) {
    }

    /**
     * Runs on radio frequency, app id, track and play-time changes, and once at start from onInit.
     */
    public Runnable muteTask = new Runnable() {
        @Override
        public void run() {
            encodeCoolMode();
        }
    };

    /**
     * Runs on volume and mute-source changes.
     */
    public Runnable seatTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendPowerFrame();
        }
    };

    // No file of the tree holds this; written from its callers (the source frame sent on radio, app,
    // track and time changes; which Type1Xp1Data.CarDisNormal* it is is not shown).
    private static void encodeCoolMode() {
    }

}
