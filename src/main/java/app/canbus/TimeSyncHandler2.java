/*
 * Writes local time and key commands through ToolkitDev.writeMcu, and decodes key, door, page-jump
 * and time frames. onInit queues timeSyncTask and, when the bus state is enabled, subscribes
 * refreshTask to volume and mute events and periodicUpdateTask to radio, app, playback and bus
 * events. onRelease removes them under the same isEnabled check, so that check must give the same
 * answer both times for every listener to be removed. Frame 4 writes static fields shared by every
 * instance, and register replays shared slot values for codes 0 to 12.
 */
package app.canbus;

import module.radio.EventRadio;
import module.sound.EventSound;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import util.ModuleCallbackList;
import module.main.EventMain;

import dev.ToolkitDev;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import util.JumpPage;

//时间同步与按键处理模块
public class TimeSyncHandler2 extends BaseModule {
    /**
     * Position in the four-value cycle used by cmd value 10, kept within 0 to 3.
     */
    public byte cycleIndexA=0;
    /**
     * Last value sent by cmd value 11. It starts at 5, so the first request sends 6.
     */
    public byte cycleIndexB=5;
    public int lastValue = 0;
    public int selectedIndex;
    /**
     * The timeSlot fields hold bytes of the latest frame 4 as 0..255; being static, they are
     * shared by all instances.
     */
    public static int timeSlot1;
    public static int timeSlot10;
    public static int timeSlot2;
    public static int timeSlot3;
    public static int timeSlot4;
    public static int timeSlot5;
    public static int timeSlot6;
    public static int timeSlot7;
    public static int timeSlot8;
    public static int timeSlot9;
    /**
     * The timeRange arrays hold the pairs decoded from the latest frame 4, and the lastTimeRange
     * arrays hold the previous pairs passed with them to CanUtils.sendCommand.
     */
    public static int[] timeRangeA = new int[2];
    public static int[] timeRangeB = new int[2];
    public static int[] lastTimeRangeA = new int[2];
    public static int[] lastTimeRangeB = new int[2];

    /**
     * Maps key codes to values; codes 6 and 7 are absent, so they produce no press.
     */
    public int[][] KeyCanKeyTable = {{1, 7}, {2, 8},
            {3, 4}, {4, 3},
            {5, 2},{8, 13},
            {9, 18},
            {10, 26}};

    @Override
    public void onInit() {
        ModuleConfig moduleConfig =settings;
        moduleConfig.packageNames =new String[]{"com.valdetra.canbus"};
        moduleConfig.packageFlag =1;
        moduleConfig.featureFlag =0;
        moduleConfig.optionFlag =0;
        moduleConfig.modeFlag =0;
        moduleConfig.extraFlag =0;
        // timeSyncTask is queued even when the bus is disabled; only the listener registration
        // below depends on isEnabled.
        CanUtils.addToQueueJ(timeSyncTask);
        if (CanBusState.isEnabled()) {
            EventSound.NE_VOL_SRC.addNotify(refreshTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(refreshTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(periodicUpdateTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(periodicUpdateTask, 1);
            EventMain.NE_APP_ID.addNotify(periodicUpdateTask, 1);
            EventMain.NE_PLAY_TIME.addNotify(periodicUpdateTask, 1);
            EventMain.NE_PLAY_TRACK.addNotify(periodicUpdateTask, 1);
            CanCommands.BusSender.addCallback(periodicUpdateTask);
        }
    }

    @Override
    public void cmd(int code, int[] values, float[] floats, String[] strings) {

        // Only code 1 with a non-empty array acts. values[0] from 0 to 9 sends a pair of writes,
        // 10 and 11 step through cycles, and any other value sends nothing.
        switch (code) {
            case 1:
                if (values != null && values.length > 0) {
                    if(values[0]<0||values[0]>9){
                        switch (values[0]) {
                            case 10: {
                                // The first request moves cycleIndexA from 0 to 1, so the values
                                // sent are 4, 5, 9, 3 and then repeat; the wrap at array.length -
                                // 1 keeps the index within 0..3.
                                byte[]array = {3, 4, 5, 9};
                                // 在 array 的下标范围内循环
                                if (cycleIndexA < array.length - 1) {
                                    cycleIndexA += 1;
                                } else {
                                    cycleIndexA = 0;
                                }
                                ToolkitDev.writeMcu(227, -111, 2, 1, array[cycleIndexA]);

                                break;
                            }

                            case 11: {
                                // Sends 6, 7, 8 and then wraps back to 6; 5 is only the starting
                                // value and is never sent.
                                if (cycleIndexB < 8) {
                                    cycleIndexB += 1;
                                } else {
                                    cycleIndexB = 6;
                                }
                                ToolkitDev.writeMcu(227, -111, 2, 1, cycleIndexB);
                                break;
                            }
                        }
                    }else {

                        // Digits 0 to 9 go out as a write with last value 1, followed at once by
                        // the same write with 0.
                        ToolkitDev.writeMcu(227, -112, 2, (byte) values[0], 0x1);
                        ToolkitDev.writeMcu(227, -112, 2, (byte) values[0], 0x0);
                    }
                }
                break;
        }
    }


    @Override
    public void parseFrame(byte[] buffer, int offset, int frameLength) {
        // Switches on the frame type at offset itself, and only the key branch checks isEnabled.
        switch (buffer[offset]) {
            case 1:
                if (CanBusState.isEnabled()) {
                    byte keyCode = buffer[offset + 2];
                    byte keyState = buffer[offset + 3];
                    lastValue = keyCode & 0xFF;
                    int i;
                    // The first match stops the search and, for a non-zero code, sets
                    // selectedIndex; no match leaves i at the table length, so the press sends
                    // nothing.
                    for (i = 0; i < this.KeyCanKeyTable.length; i++) {
                        if (this.lastValue != this.KeyCanKeyTable[i][0]) {
                            continue;
                        } else {
                            if (this.lastValue != 0) selectedIndex = i;
                            break;
                        }
                    }
                    if ((keyState & 0xFF) != 0) {
                        if (i < this.KeyCanKeyTable.length) {
                            CanCommands.BusSender.setKeyState(this.KeyCanKeyTable[i][1], 0);
                        }
                    } else {
                        // Release sends the stored entry with state 1 and keeps it, so repeated
                        // releases resend it; before any press this is entry 0, value 7.
                        if (i <= this.KeyCanKeyTable.length)
                            CanCommands.BusSender.setKeyState(this.KeyCanKeyTable[selectedIndex][1], 1);
                    }
                }
                break;
            case 2:
                // With reverseFlag 0, bit 7 feeds param 1 and bit 6 feeds param 2; any other
                // reverseFlag swaps them. Bits 5, 4, 3 and 2 go to params 3, 4, 5 and 0.
                byte doorBits = buffer[offset + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanUtils.sendParam(1, doorBits >> 7 & 1);
                    CanUtils.sendParam(2, doorBits >> 6 & 1);
                } else {
                    CanUtils.sendParam(1, doorBits >> 6 & 1);
                    CanUtils.sendParam(2, doorBits >> 7 & 1);
                }
                CanUtils.sendParam(3, doorBits >> 5 & 1);
                CanUtils.sendParam(4, doorBits >> 4 & 1);
                CanUtils.sendParam(5, doorBits >> 3 & 1);
                CanUtils.sendParam(0, doorBits >> 2 & 1);
                break;
            case 3:
                int n2 = offset + 2;
                // Only bit 7 of byte 2 is tested, and when set it opens the canbus page.
                if ((buffer[n2] & 0x80) != 0) {
                    JumpPage.canbus();
                }
                break;
            case 4:
                TimeSyncHandler2.timeSlot1 = (buffer[offset + 2] & 0xFF);
                TimeSyncHandler2.timeSlot2 = (buffer[offset + 3] & 0xFF);
                TimeSyncHandler2.timeSlot3 = (buffer[offset + 9] & 0xFF);
                TimeSyncHandler2.timeSlot4 = (buffer[offset + 10] & 0xFF);
                TimeSyncHandler2.timeSlot5 = (buffer[offset + 8] & 0xFF);
                TimeSyncHandler2.timeSlot6 = (buffer[offset + 7] & 0xFF);
                TimeSyncHandler2.timeSlot7 = (buffer[offset + 6] & 0xFF);
                TimeSyncHandler2.timeSlot8 = (buffer[offset + 13] & 0xFF);
                TimeSyncHandler2.timeSlot9 = (buffer[offset + 12] & 0xFF);
                TimeSyncHandler2.timeSlot10 = (buffer[offset + 11] & 0xFF);
                // Params 7, 8 and 9 receive bytes 3, 2 and 4 as signed values, so bytes above 127
                // arrive negative.
                CanUtils.sendParam(7, buffer[offset + 3]);
                CanUtils.sendParam(8, buffer[offset + 2]);
                CanUtils.sendParam(9, buffer[offset + 4]);
                // The first value is toBcd(byte 8) * 60 + toBcd(byte 9) and the second is
                // toBcd(byte 10); toBcd results of 12 and 34 for bytes 8 and 9 give 754.
                TimeSyncHandler2.timeRangeA = new int[]{CanUtils.toBcd(buffer[offset + 8]) * 0x3C + CanUtils.toBcd(buffer[offset + 9]), CanUtils.toBcd(buffer[offset + 10])};
                CanUtils.sendCommand(10, TimeSyncHandler2.timeRangeA, TimeSyncHandler2.lastTimeRangeA);
                // The previous pair is replaced whatever sendCommand returns; each frame builds a
                // fresh array, so the stored pair is never the one the next frame fills.
                TimeSyncHandler2.lastTimeRangeA = TimeSyncHandler2.timeRangeA;
                // Combines byte pairs with a factor of 100: toBcd(byte 6) * 100 + toBcd(byte 7)
                // and toBcd(byte 12) * 100 + toBcd(byte 13); results of 3 and 15 give 315.
                TimeSyncHandler2.timeRangeB = new int[]{CanUtils.toBcd(buffer[offset + 6]) * 0x64 + CanUtils.toBcd(buffer[offset + 7]), CanUtils.toBcd(buffer[offset + 12]) * 0x64 + CanUtils.toBcd(buffer[offset + 13])};
                CanUtils.sendCommand(11, TimeSyncHandler2.timeRangeB, TimeSyncHandler2.lastTimeRangeB);
                TimeSyncHandler2.lastTimeRangeB = TimeSyncHandler2.timeRangeB;
                CanUtils.sendParam(12, CanUtils.toBcd(buffer[offset + 11]));
                break;
        }
    }

    /**
     * Sends the time status each time a subscribed radio, app, playback or bus event fires.
     */
    public Runnable periodicUpdateTask = new Runnable() {
        public void run() {
            CanCommands.CanbusState.sendTimeStatus();
        }
    };
    /**
     * Sends the mute state on each volume or mute event.
     */
    public Runnable refreshTask = new Runnable() {
        public void run() {
            CanCommands.CanbusState.sendMuteState();
        }
    };
    /**
     * Reads the current time in the current time zone and writes hour (0 to 23) and minute, with a
     * flag of 0 in 24-hour format and 1 otherwise.
     */
    public Runnable timeSyncTask = new Runnable() {
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            ToolkitDev.writeMcu(227, -110, 3, is24Hour ? 0 : 1, (byte) time.hour, (byte) time.minute);

        }
    };


    @Override
    public void onRelease() {
        // Listeners are removed only if isEnabled is true now, while timeSyncTask is always taken
        // off the queue.
        if (CanBusState.isEnabled()) {
            EventSound.NE_VOL_SRC.removeNotify(refreshTask);
            EventSound.NE_MUTE_SRC.removeNotify(refreshTask);
            EventRadio.NE_RADIO_FREQ.removeNotify(periodicUpdateTask);
            EventRadio.NE_RADIO_BAND.removeNotify(periodicUpdateTask);
            EventMain.NE_APP_ID.removeNotify(periodicUpdateTask);
            EventMain.NE_PLAY_TIME.removeNotify(periodicUpdateTask);
            EventMain.NE_PLAY_TRACK.removeNotify(periodicUpdateTask);
            CanCommands.BusSender.removeCallback(periodicUpdateTask);
        }
        CanUtils.removeFromQueueJ(timeSyncTask);

    }

    /**
     * Replays the shared slot value for codes 0 to 12 to the callback; other codes are ignored.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        //判断值是否有效
        if (updateCode >= 0 && updateCode < 13) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    /**
     * Answers no queries and returns null for every code.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }



}
