/*
 * Handles steering, radar and key frames from the MCU and keeps the MCU clock in step with the
 * system clock. Under server analysis, onInit queues timeSyncTask, hooks volumeTask to volume and
 * mute-source events and muteTask to radio frequency, app, track and time events, then posts
 * muteTask once. onRelease reverses each of these. parseFrame switches on the first byte: 0x05
 * carries a steering angle, 0x06 eight radar distances, and 0x01 a key code that codeTable maps to
 * key events.
 */
package app.canbus;

import module.canbus.DataCanbus;
import dev.ToolkitDev;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;
import module.canbus.analysis.TypeRzcData;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.sound.EventSound;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

public class TimeSyncPage extends BaseModule {

    public int code = 0;

    // received code -> key value
    public int[][] codeTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3},
            {5, 2}, {6, 13}, {7, 18}, {8, 26}, {23, 5}, {24, 2}};
    /**
     * Row of the last matched nonzero code, starting at 0. A zero value byte sends value 1 for
     * this row's key.
     */
    public int index;


    /**
     * Called when the module is initialized
     */
    @Override
    public void onInit() {


        if (DataCanbus.isAnalysisByServer()) {

            CanbusUtil.addToQueueJ(timeSyncTask);

            EventSound.NE_VOL_SRC.addNotify(volumeTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(volumeTask, 1);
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


        switch (mcuCommand) {

            case 0x05:
                // Bytes 2 and 3 go to sendSteerAngleSigned16 together with true and 4800. Unlike
                // the other frame types, this one is handled whether or not server analysis is on.
                CanbusUtil.sendSteerAngleSigned16(data[dataOffset + 2],
                        data[dataOffset + 3], true, 4800);
                break;
            case 0x06:


                if (DataCanbus.isAnalysisByServer()) {
                    // Bytes 3-8 feed eight radar positions. Byte 7 drives both rml and rmr, and
                    // byte 4 drives both fml and fmr. Each byte is masked to 0..255 before
                    // CarGetRadarDistance converts it.
                    byte mode = data[dataOffset + 6];
                    byte fanSpeed = data[dataOffset + 7];
                    byte airflow = data[dataOffset + 7];
                    byte fanLevel = data[dataOffset + 8];
                    byte leftRightFlow = data[dataOffset + 3];
                    byte frontRearFlow = data[dataOffset + 4];
                    byte upDownFlow = data[dataOffset + 4];
                    byte distribution = data[dataOffset + 5];

                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(mode & 0xFF));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(fanSpeed & 0xFF));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(airflow & 0xFF));


                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(fanLevel & 0xFF));
                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(leftRightFlow & 0xFF));
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(frontRearFlow & 0xFF));
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(upDownFlow & 0xFF));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(distribution & 0xFF));
                }
                break;
            case 0x01:
                if (DataCanbus.isAnalysisByServer()) {
                    byte param = data[dataOffset + 2];
                    byte value = data[dataOffset + 3];

                    code = (param & 0xFF);

                    // matchIndex ends as the matched row, or as codeTable.length on a miss. Code
                    // 6, for example, stops at row 5 and key 13.
                    int matchIndex = 0;
                    for (int i = 0; i < codeTable.length; i++) {
                        if (code == codeTable[i][0]) {
                            if (code != 0) {
                                index = i;
                            }
                            break;
                        }
                        matchIndex++;
                    }

                    // A nonzero value byte sends value 0 for the matched key, and nothing for an
                    // unknown code. A zero value byte sends value 1 for the key at index.
                    if ((value & 0xFF) != 0) {
                        if (matchIndex < codeTable.length) {
                            CanbusKeys.setKeyValue(codeTable[matchIndex][1], 0);
                        }
                        return;
                    } else {
                        if (matchIndex <= codeTable.length) {
                            CanbusKeys.setKeyValue(codeTable[index][1], 1);
                        }
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Called when the module is released
     */
    @Override
    public void onRelease() {
        if (DataCanbus.isAnalysisByServer()) {
            CanbusUtil.removeFromQueueJ(timeSyncTask);

            EventSound.NE_VOL_SRC.removeNotify(volumeTask);
            EventSound.NE_MUTE_SRC.removeNotify(volumeTask);
            EventRadio.NE_RADIO_FREQ.removeNotify(muteTask);
            EventMain.NE_APP_ID.removeNotify(muteTask);

            EventMain.NE_PLAY_TRACK.removeNotify(muteTask);
            EventMain.NE_PLAY_TIME.removeNotify(muteTask);


            CanbusKeys.removeFromQueue(muteTask);
        }
    }

    /**
     * Sends the date and time through CommandPackets on radio frequency, app, track and play-time
     * changes, and once at start.
     */
    public Runnable muteTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendDateTime();
        }
    };

    public Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendStateFrame();
        }
    };

    @Override
    public void cmd(int messageType, int[] intParams, float[] floatParams, String[] stringParams) {

    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }



    /**
     * Starts at -1, which no minute count or format value equals, so the first run of timeSyncTask
     * always writes.
     */
    public long lastMinute = -1;
    public int lastFormat = -1;

    @Override
    public void register(IModuleCallback request, int mask, int value) {
    }

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {

            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();

            // Whole minutes since the epoch. Comparing this single number catches every minute
            // change, including changes across hours and days.
            long minute = now.toMillis(false) / (60 * 1000);
            // 0 means 24-hour format and 1 means 12-hour, so a change of this setting alone also
            // triggers a write.
            int format = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;

            if (lastMinute != minute || lastFormat != format) {
                lastMinute = minute;
                lastFormat = format;
                // Hour (0-23, as Time gives it) and minute are sent as single bytes after a fixed
                // header.
                ToolkitDev.writeMcu(0xE3, 0x92, 3, (24 << 2) + 32, (byte) now.hour, (byte) now.minute);
            }

        }
    };


}
