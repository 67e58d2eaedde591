/*
 * Bridges a car's MCU and the head unit in both directions. parseFrame decodes incoming frames
 * into key events, radar and parameter updates, backcar and light states, and phonebook dialing;
 * onSwitchCommand and cmd turn UI requests into outgoing writeMcu packets. onInit registers the
 * time sender, the phone-state and key-map runnables and a navigation broadcast receiver, and
 * onRelease removes them again. Several fields are shared between paths: names is filled by
 * sendNameRunnable and read by frame type 5, stateIndex carries a held key from its press frame to
 * its release frame, and the navigation fields written by NaviReceiver are read by sendIcon.
 */
package app.canbus;
import module.bt.DataBt;

import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.ControlHub;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import util.HandlerHelper;
import util.ModuleCallbackList;
import util.log.LogType;
import util.HandlerRemove;

public class CanbusNavi  extends BaseModule{
    public String roadName = "";
    public String nextRoadName = "";
    /**
     * Created and registered in onInit; onRelease unregisters it and sets it to null, so a second
     * release skips the unregister call.
     */
    public NaviReceiver receiver;
    /**
     * Distance from the latest guidance broadcast; sendIcon sends only its low 24 bits, high byte
     * first.
     */
    public int segRemainDis = 0;
    /**
     * Only compared with the incoming CAR_DIRECTION value so that a change triggers a refresh.
     */
    public int carDirection = 0;
    public int routeAllTime = 0;
    /**
     * Travelled share of the route in whole percent, recomputed whenever ROUTE_REMAIN_DIS changes.
     */
    public int routeProgress = 0;
    /**
     * Set together with navActive by the status broadcast: 1 for statuses 8 and 10, 0 for 2, 9,
     * 11, 12 and 39.
     */
    public int navStarted = 0;
    public int colorValue = 255;
    public int routeRemainDis = 0;
    /**
     * Raw ICON value from the broadcast, used as an index into iconCodes.
     */
    public int iconCode = 0;
   public int navActive = 0;
   public int state = 0;
   /**
    * Set to 255 when no key is held; starts at 255.
    */
   public int stateIndex = 255;
   // button code -> key code
   public int[][] stateTable = { { 0x01, 0x07 }, { 0x02, 0x08 }, { 0x03, 0x04 }, { 0x04, 0x03 }, { 0x05, 0x02 }, { 0x06, 0x0c }
   , { 0x07, 0x12 }, { 0x08, 0x1a }, { 0x09, 0x0d }, { 0x0a, 0x1d }, { 0x0b, 0x22 }, { 0x0c, 0x23 }, { 0x10, 0x05
    }, { 0x11, 0x36 }, { 0x12, 0x00 }, { 0x13, 0x18 }, { 0x14, 0x12 }, { 0x15, 0x07 }, { 0x16, 0x08 }
   };
   /**
    * Maps the received ICON value to the byte sent by sendIcon; with 21 entries only icons 1 to 20
    * are sent. For example ICON 6 sends 8, ICON 9 sends 1, ICON 19 sends 7, and ICON 10 sends 0.
    */
   public static int[] iconCodes = { 0, 0, 2,3,4,5,8,9,6,1,0,0,0,0,0,0,0,0,0,7,0 };


    /**
     * The receiver cancels and re-posts through this accessor, and removeCallbacks matches by
     * instance, so it must return the same final clearRunnable each time.
     */
    public static Runnable getClearRunnable(CanbusNavi c) {
        return c.clearRunnable;
    }


    /**
     * The state becomes the last byte of the icon packet: 1 on every navigation refresh and 0 when
     * clearRunnable fires.
     */
    public static void sendNaviState(CanbusNavi c,int state) {
        c.sendIcon(state);
    }

    public static void sendNameSegment(CanbusNavi c, int row, String name){
        c.sendText(row,name);
    }

    /**
     * Posted 10 seconds after each refresh; the receiver cancels it on every new refresh, so it
     * runs only after 10 seconds without navigation updates.
     */
    public final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            sendNaviState(CanbusNavi.this, 0);
        }
    };

    /**
     * Runs on every key-map notification: it rebuilds names from BtState.keyCodes and sends each
     * one as display rows 1 to 5.
     */
    public Runnable sendNameRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing first means a slot whose key code is now null can no longer be dialed with
            // a stale value by frame type 5.
            for (int i = 0; i < 5; ++i ){
                names[i] = null;
            }

            // Each non-null entry is expected to hold "*-*" after its first four characters; the
            // name is the text between them. For example "xxxx5551234*-*rest" yields "5551234".
            for (int i = 0; i < 5; ++i){
                if(BtState.keyCodes[i] != null)
                    names[i] = BtState.keyCodes[i].substring(4).substring(0, BtState.keyCodes[i].substring(4).indexOf("*-*"));
                // A null name is passed on too, but sendText returns at once for null, so that row
                // gets no packet.
                sendNameSegment(CanbusNavi.this, i + 1, names[i]);
            }
        }
    };

    /**
     * Runs on phone-state notifications and maps DataBt.sPhoneState to a single byte: 3 becomes 2,
     * 4 becomes 1, 5 becomes 4, and any other state becomes 0.
     */
    public Runnable sendTempRunnable = new Runnable() {
        @Override
        public void run() {
            int temp = 0;
            switch(DataBt.sPhoneState) {
                case 3:
                    temp = 2;
                    break;

                case 4:
                    temp = 1;
                    break;

                case 5:
                    temp = 4;
                    break;

                default:
                    temp = 0;
                    break;
            }

            // Command 0x88 with length 2: the first data byte is always 0 and the second is the
            // mapped state.
            ToolkitDev.writeMcu(0xe3, 0x88, 2, 0, temp);
        }
    };

    /**
     * Previous value of bit 7 of byte 2 in frame type 4; setArmBackCar is called only when this
     * bit changes.
     */
    public int lastBit = 0;

    /**
     * Five dial strings; index i is display row i + 1 and is dialed when frame type 5 carries
     * selector i + 1.
     */
    public String[] names = new String[5];

    /**
     * Queued through CanbusFactory.addToQueueI in onInit. It reads local time in the current
     * timezone and sends the year as an offset from 2000, the month converted from 0-based to
     * 1-based, then day, hour and minute.
     */
    public Runnable sendTimeRunnable = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            int year = (t.year - 2000);
            int month = (t.month + 1);
            int day = t.monthDay;
            int hour = t.hour; // 0-23
            int minute = t.minute;
            // Length 7 covers the five time bytes plus two trailing zero bytes.
            ToolkitDev.writeMcu(0xe3, 0x85, 7, (byte)year, (byte)month, (byte)day, (byte)hour, (byte)minute, 0, 0);
        }
    };

    /**
     * datas[0] selects the command and datas[1] carries its value; the ids handled here are the
     * ones listed in settings.switchCommandIds in onInit.
     */
    @Override
    public void onSwitchCommand(int[] datas) {
        // Every branch reads datas[1], so arrays shorter than two elements are ignored.
        if (datas == null || datas.length < 2) {
            return;
        }
        switch (datas[0]) {
            // 67 is 0x43. Values 0 and 1 are swapped (0 sends 1, 1 sends 0), values 2 to 5 pass
            // through unchanged, and any other value sends nothing.
            case 67:
                switch(datas[1]) {
                    case 0:
                        ToolkitDev.writeMcu(0xe3, 0xc6, 2, 1, 0);
                        break;

                    case 1:
                        ToolkitDev.writeMcu(0xe3, 0xc6, 2, 0, 0);
                        break;

                    case 2:
                        ToolkitDev.writeMcu(0xe3, 0xc6, 2, 2, 0);
                        break;

                    case 3:
                        ToolkitDev.writeMcu(0xe3, 0xc6, 2, 3, 0);
                        break;

                    case 4:
                        ToolkitDev.writeMcu(0xe3, 0xc6, 2, 4, 0);
                        break;

                    case 5:
                        ToolkitDev.writeMcu(0xe3, 0xc6, 2, 5, 0);
                        break;
                }
                break;
            // 0x29 and 0x2a behave the same way: 0 presses key 2, and any other value presses key
            // 3.
            case 0x29:
                if (datas[1] == 0) {
                    sendKeyPress(2);
                } else {
                    sendKeyPress(3);
                }
                break;

            case 0x2a:
                if (datas[1] == 0) {
                    sendKeyPress(2);
                } else {
                    sendKeyPress(3);
                }
                break;

            // Only -1 presses key 7; every other value, including 0, presses key 6.
            case 0x27:
                if(datas[1] == -1)
                    sendKeyPress(7);
                else
                    sendKeyPress(6);
                break;

            // Cases 0x21 to 0x26 are toggles: a key is pressed only when the requested state
            // (non-zero or zero) differs from the current slot value. For example 0x21 with value
            // 1 while slotValues[10] is 0 presses key 1, and nothing is sent if the slot is
            // already 1. The slot indices 10, 11, 13, 65, 16 and 12 are among the params that
            // frame type 3 reports.
            case 0x26:
                if(datas[1] != 0) {
                    if(CanBusState.slotValues[12] == 0)
                        sendKeyPress(12);
                }
                else {
                    if(CanBusState.slotValues[12] == 1)
                        sendKeyPress(12);
                }
                break;

            case 0x25:
                if(datas[1] != 0) {
                    if(CanBusState.slotValues[16] == 0)
                        sendKeyPress(9);
                }
                else {
                    if(CanBusState.slotValues[16] == 1)
                        sendKeyPress(9);
                }
                break;

            case 0x24:
                if(datas[1] != 0) {
                    if(CanBusState.slotValues[65] == 0)
                        sendKeyPress(8);
                }
                else {
                    if(CanBusState.slotValues[65] == 1)
                        sendKeyPress(8);
                }
                break;

            case 0x23:
                if(datas[1] != 0) {
                    if(CanBusState.slotValues[13] == 0)
                        sendKeyPress(17);
                }
                else {
                    if(CanBusState.slotValues[13] == 1)
                        sendKeyPress(17);
                }
                break;

            case 0x22:
                if(datas[1] != 0) {
                    if(CanBusState.slotValues[11] == 0)
                        sendKeyPress(11);
                }
                else {
                    if(CanBusState.slotValues[11] == 1)
                        sendKeyPress(11);
                }
                break;

            case 0x21:
                if(datas[1] != 0) {
                    if(CanBusState.slotValues[10] == 0)
                        sendKeyPress(1);
                }
                else {
                    if(CanBusState.slotValues[10] == 1)
                        sendKeyPress(1);
                }
                break;
        }
    }

    /**
     * Sets the module settings, then hooks up the notifiers, the time queue and the receiver;
     * onRelease undoes each of these registrations.
     */
    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.launchMode = 1;
        settings.keyMode = 1;
        settings.panelMode = 0;
        settings.displayMode = 1;
        settings.extraMode = 0;

        // repeatStartTask runs on each ACC-on event; onRelease removes it and also stops
        // repeatTask.
        EventMain.NE_ACC_ON.addNotify(ControlHub.CommandPackets.repeatStartTask, 1);
        BtNotifiers.keyMapNotifier.addNotify(sendNameRunnable, 1);

        CanbusFactory.addToQueueI(sendTimeRunnable);

        BtNotifiers.phoneStateNotifier.addNotify(sendTempRunnable, 1);

        receiver = new NaviReceiver();
        IntentFilter filter_autonavi = new IntentFilter();
        filter_autonavi.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        App.getInstance().registerReceiver(receiver, filter_autonavi);

        // Ten ids routed to onSwitchCommand; an id missing from this list is not handled there.
        settings.switchCommandIds = new int[]{0x21,0x22,0x23,0x24,0x25,0x26,0x27,0x29,0x2a, 0x43};
    }

    /**
     * Sends raw 0xe3 packets for each what code. Cases 0, 1 and 2 index ints directly, so callers
     * must supply one or two values.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        switch (what){

            // The request value is shifted by 2 before sending, for example ints[0] = 1 sends 3.
            case 1005:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(0xe3, (byte)0xc6, 2, ints[0] + 2,0);
                }
                break;

            // ints[0] is only logged; the byte sent depends on DataMain.sHostBackcar, which sends
            // 0 when it is 1 and 1 otherwise.
            case 1003:
                ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CHANGE_PANORAMA =   "+ints[0]);
                if (ints.length > 0){
                    if(DataMain.sHostBackcar == 1){
                        ToolkitDev.writeMcu(0xe3, (byte)0xc6, 2, 0,0);
                    } else {
                        ToolkitDev.writeMcu(0xe3, (byte)0xc6, 2, 1,0);
                    }
                }
                break;
            case 1:
                ToolkitDev.writeMcu(0xe3, (byte)0x90, 1, ints[0]);
                break;

            case 2:
                ToolkitDev.writeMcu(0xe3, (byte)0x8b, 2, ints[0], ints[1]);
                break;

            case 0:
                ToolkitDev.writeMcu(0xe3, (byte)0xc6, 2, ints[0], ints[1]);
                break;
        }
    }

    /**
     * No query is answered: every what code returns null.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * The byte at sourceOffset is the frame type and data starts at sourceOffset + 2; case 127
     * uses len - 2, so len includes those two leading bytes.
     */
    @Override
    public void parseFrame(byte[] mSourceData, int sourceOffset, int len) {
        switch(mSourceData[sourceOffset]){
            // Byte 3 selects the slot from 1 to 5 and dials names[selector - 1] only if that slot
            // is filled; other selectors are ignored.
            case 5:
                switch(mSourceData[sourceOffset + 3]) {
                    case 1:
                        if(names[0] != null)
                            BtState.btListener.dial(names[0]);
                        break;

                    case 2:
                        if(names[1] != null)
                            BtState.btListener.dial(names[1]);
                        break;

                    case 3:
                        if(names[2] != null)
                            BtState.btListener.dial(names[2]);
                        break;

                    case 4:
                        if(names[3] != null)
                            BtState.btListener.dial(names[3]);
                        break;

                    case 5:
                        if(names[4] != null)
                            BtState.btListener.dial(names[4]);
                        break;
                }
                break;
            // Bytes 3 and 4 are passed on unsigned with a fixed 540. Bit 0 of byte 2 sets the
            // third argument: a set bit gives 0, a clear bit gives 1. The else-if always holds
            // when the first test fails.
            case 10:
                if((mSourceData[sourceOffset + 2] & 1) == 1) {
                    CanbusFactory.sendSteerAngleRaw(mSourceData[sourceOffset + 3] & 255, mSourceData[sourceOffset + 4] & 255, 0, 540);
                }
                else if((mSourceData[sourceOffset + 2] & 1) == 0) {
                    CanbusFactory.sendSteerAngleRaw(mSourceData[sourceOffset + 3] & 255, mSourceData[sourceOffset + 4] & 255, 1, 540);
                }
                break;

            // gear is a signed byte, but shifting and masking with 1 still gives the bit itself,
            // because the sign-extended bits are masked away.
            case 6:
                byte gear = mSourceData[sourceOffset + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2. For example gear
                // 0x40 gives param 1 = 1 and param 2 = 0 when reverseFlag is 0, and the reverse
                // when it is non-zero.
                if(CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (gear >> 6) & 1);
                    CanbusFactory.sendParam(2, (gear >> 7) & 1);
                }
                else {
                    CanbusFactory.sendParam(1, (gear >> 7) & 1);
                    CanbusFactory.sendParam(2, (gear >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (gear >> 4) & 1);
                CanbusFactory.sendParam(4, (gear >> 5) & 1);
                CanbusFactory.sendParam(5, (gear >> 3) & 1);
                break;

            // Byte 2 bits go to params 10 to 13, 53, 65 and 16; byte 3 bits 7 to 5 go to params 18
            // to 20, and its low nibble goes to param 21.
            case 0x3:
                CanbusFactory.sendParam(10, new int[]{ (mSourceData[sourceOffset + 2] >> 7) & 1 });
                CanbusFactory.sendParam(11, (mSourceData[sourceOffset + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (mSourceData[sourceOffset + 2] >> 5) & 1);
                CanbusFactory.sendParam(13, (mSourceData[sourceOffset + 2] >> 4) & 1);
                CanbusFactory.sendParam(53, (mSourceData[sourceOffset + 2] >> 2) & 1);
                CanbusFactory.sendParam(65, (mSourceData[sourceOffset + 2] >> 1) & 1);
                CanbusFactory.sendParam(16, (mSourceData[sourceOffset + 2] >> 0) & 1);
                CanbusFactory.sendParam(18, new int[] { (mSourceData[sourceOffset + 3] >> 7) & 1 });
                CanbusFactory.sendParam(19, (mSourceData[sourceOffset + 3] >> 6) & 1);
                CanbusFactory.sendParam(20, (mSourceData[sourceOffset + 3] >> 5) & 1);
                CanbusFactory.sendParam(21, (mSourceData[sourceOffset + 3] >> 0) & 15);
                // The persisted property swaps which byte feeds params 27 and 28. In both branches
                // a raw 0 is reported as -2, a raw 32 as -3, and any other value unchanged.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if((mSourceData[sourceOffset + 4] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                    }
                    else if((mSourceData[sourceOffset + 4] & 255) == 32) {
                        CanbusFactory.sendParam(28, -3);
                    }
                    else {
                        CanbusFactory.sendParam(28, mSourceData[sourceOffset + 4] & 255);
                    }
                    if((mSourceData[sourceOffset + 5] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                    }
                    else if((mSourceData[sourceOffset + 5] & 255) == 32) {
                        CanbusFactory.sendParam(27, -3);
                    }
                    else {
                        CanbusFactory.sendParam(27, mSourceData[sourceOffset + 5] & 255);
                    }
                }
                else {
                    if((mSourceData[sourceOffset + 4] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                    }
                    else if((mSourceData[sourceOffset + 4] & 255) == 32) {
                        CanbusFactory.sendParam(27, -3);
                    }
                    else {
                        CanbusFactory.sendParam(27, mSourceData[sourceOffset + 4] & 255);
                    }
                    if((mSourceData[sourceOffset + 5] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                    }
                    else if((mSourceData[sourceOffset + 5] & 255) == 32) {
                        CanbusFactory.sendParam(28, -3);
                    }
                    else {
                        CanbusFactory.sendParam(28, mSourceData[sourceOffset + 5] & 255);
                    }
                }
                // A zero byte 7 sends 0; any other value v sends v * 5 + 650, for example 10 sends
                // 700.
                if((mSourceData[sourceOffset + 7] & 255) == 0) {
                    HandlerMain.tempOut(0);
                }
                else {
                    HandlerMain.tempOut((mSourceData[sourceOffset + 7] & 255) * 5 + 650);
                }
                break;

            // Key frame: byte 2 is the button code looked up in stateTable, and byte 3 is 1 for
            // press and 0 for release.
            case 2:
                state = mSourceData[sourceOffset + 2] & 255;
                int index = 0;
                // If no row matches, index ends at stateTable.length, so the press branch sends
                // nothing and stateIndex keeps its previous value.
                for (; index < stateTable.length; index++){
                    if (state == stateTable[index][0]){
                        if (state != 0){
                            stateIndex = index ;
                        }
                        break;
                    }
                }

                // Codes 0x15 and 0x16 take their own cases even though default is written first,
                // so their table rows are never used here.
                switch (state){
                    default:
                        // A press sends the mapped key with 0, for example code 0x03 finds row 2
                        // and sends sendKey(0x04, 0).
                        if ((mSourceData[ sourceOffset + 3] & 255) == 1){
                            if (index < stateTable.length){
                                CanbusKeys.sendKey(
                                        stateTable[index] [1],
                                        0
                                );
                            }

                        }
                        else if ((mSourceData[ sourceOffset + 3] & 255) == 0){
                            // A release sends the key remembered from the press, not one looked up
                            // from this frame, then resets stateIndex to 255 so a repeated release
                            // sends nothing.
                            if (stateIndex < stateTable.length
                                    && stateIndex != 255)
                            CanbusKeys.sendKey(
                                    stateTable[stateIndex] [1],
                                    1
                            );
                            // 255 is the "no key held" marker checked above.
                            stateIndex = 255;
                        }
                        break ;

                    // Byte 3 is a repeat count: each step sends a full press and release, for
                    // example count 3 sends three 0x08 pairs. A count of 0 sends nothing.
                    case 0x16:
                        for (int i = 0 ; i < (mSourceData[sourceOffset + 3] & 0xFF); i++){
                            CanbusKeys.sendKey(0x8,0);
                            CanbusKeys.sendKey(0x8,1);
                        }
                        break;

                    case 0x15:
                        for (int i = 0 ; i < (mSourceData[sourceOffset + 3] & 0xFF); i++){
                            CanbusKeys.sendKey(0x07,0);
                            CanbusKeys.sendKey(0x07,1);
                        }
                        break;
                }

                break ;

            // Front radar, four distances in bytes 2 to 5. All zeros sends radar(0).
            case 35:
                if(((mSourceData[sourceOffset + 2] & 255) == 0) && ((mSourceData[sourceOffset + 3] & 255) == 0) && ((mSourceData[sourceOffset + 4] & 255) == 0) && ((mSourceData[sourceOffset + 5] & 255) == 0)) {
                    HandlerMain.radar(0);
                }
                else if(((ControlHub.CommandPackets.RadarFl != (mSourceData[sourceOffset + 2] & 255)) || (ControlHub.CommandPackets.RadarFml != (mSourceData[sourceOffset + 3] & 255)) || (ControlHub.CommandPackets.RadarFmr != (mSourceData[sourceOffset + 4] & 255)) || (ControlHub.CommandPackets.RadarFr != (mSourceData[sourceOffset + 5] & 255))) && (DataMain.sHostBackcar == 0)) {
                    // Only a change from the stored values while not in backcar re-shows radar,
                    // sets radarnum to 4 and starts countdownTask; the comparison has to run
                    // before the stored values are overwritten below.
                    HandlerMain.radar(1);
                    ControlHub.CommandPackets.radarnum = 4;
                    CanbusKeys.startTask(ControlHub.CommandPackets.countdownTask);
                }
                // Stored unconditionally, so the next frame compares against these values.
                ControlHub.CommandPackets.RadarFl = mSourceData[sourceOffset + 2] & 255;
                ControlHub.CommandPackets.RadarFml = mSourceData[sourceOffset + 3] & 255;
                ControlHub.CommandPackets.RadarFmr = mSourceData[sourceOffset + 4] & 255;
                ControlHub.CommandPackets.RadarFr = mSourceData[sourceOffset + 5] & 255;
                HandlerMain.radarFl(ControlHub.CommandPackets.encodeOscillation(mSourceData[sourceOffset + 2] & 255));
                HandlerMain.radarFml(ControlHub.CommandPackets.encodeOscillation(mSourceData[sourceOffset + 3] & 255));
                HandlerMain.radarFmr(ControlHub.CommandPackets.encodeOscillation(mSourceData[sourceOffset + 4] & 255));
                HandlerMain.radarFr(ControlHub.CommandPackets.encodeOscillation(mSourceData[sourceOffset + 5] & 255));
                break;

            // Rear radar has no change detection; the four encoded distances are always forwarded.
            case 34:
                HandlerMain.radarRl(ControlHub.CommandPackets.encodeOscillation(mSourceData[sourceOffset + 2] & 255));
                HandlerMain.radarRml(ControlHub.CommandPackets.encodeOscillation(mSourceData[sourceOffset + 3] & 255));
                HandlerMain.radarRmr(ControlHub.CommandPackets.encodeOscillation(mSourceData[sourceOffset + 4] & 255));
                HandlerMain.radarRr(ControlHub.CommandPackets.encodeOscillation(mSourceData[sourceOffset + 5] & 255));
                break;

            // Bytes from sourceOffset + 2, len - 2 of them, decoded with the platform default
            // charset.
            case 127:
                CanbusFactory.setDisplayName(new String(mSourceData, sourceOffset + 2, len - 2));
                break;

            // Params 116 to 118 are 16-bit values with the low byte first, for example bytes 2 and
            // 3 = 0x01, 0x02 give 0x0201 = 513; bytes 8 to 12 go to params 119 to 123 unsigned.
            case 64:
                CanbusFactory.sendParam(116, ((mSourceData[sourceOffset + 3] << 8) & 65280 | (mSourceData[sourceOffset + 2] & 255)));
                CanbusFactory.sendParam(117, ((mSourceData[sourceOffset + 5] << 8) & 65280 | (mSourceData[sourceOffset + 4] & 255)));
                CanbusFactory.sendParam(118, ((mSourceData[sourceOffset + 7] << 8) & 65280 | (mSourceData[sourceOffset + 6] & 255)));
                CanbusFactory.sendParam(119, mSourceData[sourceOffset + 8] & 255);
                CanbusFactory.sendParam(120, mSourceData[sourceOffset + 9] & 255);
                CanbusFactory.sendParam(121, mSourceData[sourceOffset + 10] & 255);
                CanbusFactory.sendParam(122, mSourceData[sourceOffset + 11] & 255);
                CanbusFactory.sendParam(123, mSourceData[sourceOffset + 12] & 255);
                break;

            // The assignment inside the condition stores the new bit, so setArmBackCar runs only
            // on a 0-to-1 or 1-to-0 transition, with the new value.
            case 4:
                if (lastBit != ((mSourceData[sourceOffset + 2] >> 7) & 1)){
                    if ( (lastBit = ((mSourceData[sourceOffset + 2] >> 7) & 1)) == 1){
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }

                // Bits 1 and 0 of byte 3 are passed as the first two arguments.
                ControlHub.CommandPackets.handleButtons((mSourceData [sourceOffset+3] >>1) & 1, (mSourceData [sourceOffset+3] >>0) & 1, 0);

                CanbusFactory.sendParam(98, (mSourceData[sourceOffset + 2] >> 6) & 1);
                CanbusFactory.sendParam(99, (mSourceData[sourceOffset + 2] >> 5) & 1);
                CanbusFactory.sendParam(100, (mSourceData[sourceOffset + 2] >> 4) & 1);
                CanbusFactory.sendParam(101, mSourceData[sourceOffset + 4] & 255);
                // Unlike frame 64, this value is high byte first: byte 5 high, byte 6 low.
                CanbusFactory.sendParam(102, ((mSourceData[sourceOffset + 5] << 8) & 65280 | (mSourceData[sourceOffset + 6] & 255)));
                // 24-bit value from bytes 7, 8 and 9, high byte first, for example 0x01, 0x00,
                // 0x00 gives 65536.
                CanbusFactory.sendParam(103, new int[] { (mSourceData[sourceOffset + 7] << 16) & 16711680 | (mSourceData[sourceOffset + 8] << 8) & 65280 | (mSourceData[sourceOffset + 9] & 255) });
                CanbusFactory.sendParam(104, mSourceData[sourceOffset + 10] & 255);
                CanbusFactory.sendParam(105, new int[] { (mSourceData[sourceOffset + 11] >> 7) & 1 });
                CanbusFactory.sendParam(106, (mSourceData[sourceOffset + 11] >> 6) & 1);
                CanbusFactory.sendParam(107, (mSourceData[sourceOffset + 11] >> 0) & 15);
                CanbusFactory.sendParam(108, new int[] { (mSourceData[sourceOffset + 12] >> 5) & 1 });
                CanbusFactory.sendParam(109, (mSourceData[sourceOffset + 12] >> 4) & 1);
                CanbusFactory.sendParam(110, (mSourceData[sourceOffset + 12] >> 2) & 1);
                CanbusFactory.sendParam(111, (mSourceData[sourceOffset + 12] >> 1) & 1);
                CanbusFactory.sendParam(112, (mSourceData[sourceOffset + 12] >> 0) & 1);
                CanbusFactory.sendParam(113, mSourceData[sourceOffset + 13] & 255);
                CanbusFactory.sendParam(114, mSourceData[sourceOffset + 14] & 255);
                CanbusFactory.sendParam(115, mSourceData[sourceOffset + 15] & 255);

                break;

            // Acted on only when byte 2 is 1; any other value leaves lights and widgets untouched.
            case 0x7d:
                if((mSourceData[sourceOffset + 2] & 255) == 1) {
                    ControlHub.CommandPackets.applyLightStates((mSourceData[sourceOffset + 3] >> 3) & 1, (mSourceData[sourceOffset + 3] >> 4) & 1, 0);
                    // Widgets get code 1049 with 11 and the raw byte 3, while bits 3 and 4 of the
                    // same byte go to applyLightStates.
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[] {
                            11, mSourceData[sourceOffset + 3] & 255
                    }, null, null);
                }
                break;

        }
    }

    /**
     * Undoes onInit in the same order; it also stops repeatTask, which may have been started
     * through the ACC-on task.
     */
    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(ControlHub.CommandPackets.repeatStartTask);
        CanbusKeys.stopTask(ControlHub.CommandPackets.repeatTask);
        BtNotifiers.keyMapNotifier.removeNotify(sendNameRunnable);

        CanbusFactory.removeFromQueueI(sendTimeRunnable);

        BtNotifiers.phoneStateNotifier.removeNotify(sendTempRunnable);

        // The null check together with the reset below prevents a second unregister of the same
        // receiver.
        if (receiver != null) {
            App.getInstance().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Packet layout: 0xe3, 0x82, data length, 5, row, then at most 11 characters. For example
     * "ABC" on row 2 gives e3 82 05 05 02 41 42 43, where the length is 2 + 3. Longer text is cut
     * to its first 11 characters.
     */
    public final void sendText(int row, String text) {
        if(text == null)
            return;
        char[] chars = text.toCharArray();
        int length = 11;
        if(chars.length <= 11) {
            length = chars.length;
        }
        int[] dats = new int[5 + length];
        dats[0] = 0xe3;
        dats[1] = 0x82;
        // The length byte counts the constant 5, the row and the characters.
        dats[2] = 2 + length;
        dats[3] = 5;
        dats[4] = row;
        for(int i = 0; i < length; i++) {
            // Each UTF-16 char is stored as its int value.
            dats[5 + i] = chars[i];
        }
        ToolkitDev.writeMcu(dats);
    }

    /**
     * Sends a press (1), then a release (0) of the same key.
     */
    public final void sendKeyPress(int key) {
        ToolkitDev.writeMcu(0xe3, (byte)0x8b, 2, key, 1);
        // The 50 ms sleep blocks the calling thread, so onSwitchCommand does not return until the
        // release is sent.
        ToolkitApp.threadSleep(50L);
        ToolkitDev.writeMcu(0xe3, (byte)0x8b, 2, key, 0);
    }

    /**
     * Sends the mapped icon, the remaining segment distance and the direction byte. For example
     * iconCode 6 and segRemainDis 1000 (0x0003E8) send 8, 0x00, 0x03, 0xE8, then direction. With
     * iconCode 0 or 21 and above nothing is sent, and that includes the 0 sent by clearRunnable.
     */
    public final void sendIcon(int direction) {
        if(iconCode > 0 && iconCode < iconCodes.length) {
            ToolkitDev.writeMcu(
                    0xe3, 0x94, 5, iconCodes[iconCode],
                    (segRemainDis >> 16) & 255, (segRemainDis >> 8) & 255,
                    (segRemainDis >> 0) & 255, direction);
        }
    }

    /**
     * An inner class, not static, so each broadcast updates the enclosing module's navigation
     * fields.
     */
    public class NaviReceiver extends BroadcastReceiver {
        public NaviReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            try {
                if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && bundle != null) {
                    boolean refreshFlag = false;
                    // Statuses other than 2, 8, 9, 10, 11, 12 and 39 change nothing and cause no
                    // refresh.
                    if (bundle.getInt("KEY_TYPE") == 10019) {
                        int status = bundle.getInt("EXTRA_STATE");
                        switch (status) {
                            case 2:
                            case 39:
                                navActive = navStarted = 0;
                                refreshFlag = true;
                                break;
                            case 8:
                            case 10:
                                navStarted = navActive = 1;
                                refreshFlag = true;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                navActive = navStarted = 0;
                                refreshFlag = true;
                                break;
                        }
                    }
                    if (bundle.getInt("KEY_TYPE") == 10001) {
                        if (segRemainDis != bundle.getInt("SEG_REMAIN_DIS")) {
                            segRemainDis = bundle.getInt("SEG_REMAIN_DIS");
                        }
                        if (routeRemainDis != bundle.getInt("ROUTE_REMAIN_DIS")) {
                            routeRemainDis = bundle.getInt("ROUTE_REMAIN_DIS");
                            // Progress is the travelled share of the route in whole percent, e.g.
                            // total 2000 and remaining 500 give (2000 - 500) * 100 / 2000 = 75. A
                            // zero ROUTE_ALL_DIS keeps the last progress.
                            if (bundle.getInt("ROUTE_ALL_DIS") != 0) {
                                routeProgress = (bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100 / bundle.getInt("ROUTE_ALL_DIS");
                            }
                            refreshFlag = true;
                        }
                        // Direction, total time and icon changes each set refreshFlag.
                        if (carDirection != bundle.getInt("CAR_DIRECTION")) {
                            carDirection = bundle.getInt("CAR_DIRECTION");
                            refreshFlag = true;
                        }
                        if (routeAllTime != bundle.getInt("ROUTE_ALL_TIME")) {
                            routeAllTime = bundle.getInt("ROUTE_ALL_TIME");
                            refreshFlag = true;
                        }
                        if (iconCode != bundle.getInt("ICON") && bundle.getInt("KEY_TYPE") == 10001) {
                            iconCode = bundle.getInt("ICON");
                            refreshFlag = true;
                        }
                    }
                    // A refresh sends state 1, then moves the pending clear forward to 10 seconds
                    // from now, so the display clears only after 10 seconds without changes.
                    if (refreshFlag == true) {
                        sendNaviState(CanbusNavi.this, 1);
                        HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), CanbusNavi.getClearRunnable(CanbusNavi.this));
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), CanbusNavi.getClearRunnable(CanbusNavi.this), 10000L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // slotValues is read at updateCode, so only 0 to 123 are answered; other codes are ignored.
        if(updateCode < 0 || updateCode >= 124)
            return;
        // The current value of slotValues[updateCode] is pushed to the callback at once.
        ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
    }

}
