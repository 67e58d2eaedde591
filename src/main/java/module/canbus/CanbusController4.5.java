package module.canbus;

import dev.ToolkitDev;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.bluetooth.BtNotifiers;
import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import util.IReceiver;
import util.HandlerHelper;
import util.Print;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.HandlerRemove;
import util.ConcurrentSparseArray;
import util.EventUtil;
import control.ControlHub;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import sound.CarSettingsBus;
import util.log.LogType;

public class CanbusController4 extends CanbusBase implements IReceiver {
    /**
     * Static, so every controller instance shares the same delayed commands.
     */
    public static final ConcurrentSparseArray<DelayedCommand> delayedCommands = new ConcurrentSparseArray<>();
    public static final int[] validCodes = {0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38, 40};
    public static int[] canIdMap = {1, 1, 3, 7, 2, 8, 4, 6, 5, 1, 1, 33, 33, 1, 1, 1, 1, 33, 33, 6, 1};
    public final int[] delayTimes = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    public final int busId;
    public SharedPreferencesHelper log = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public Runnable busStatusTask;
    public Runnable canStateTask;
    public Runnable climateTask;
    public Runnable dataTask;
    public Runnable decrementTask;
    public Runnable displayTask;
    public Runnable fuelTask;
    public Runnable numberTask;
    public Runnable gpsTask;
    public Runnable idleTask;
    public static int lastRefreshTick;
    public int lastState;
    public String labelB;
    public Runnable mainTask;
    public Runnable mediaTask;
    public Runnable brightnessTask;
    public Runnable radioTask;
    public Runnable refreshTask;
    public Runnable repeatTask;
    public Runnable sendFrontTask;
    public Runnable offTask;
    public Runnable powerTask;
    public int navActive;
    public String roadName;
    public int carDirection;
    public int counterU;
    public int counterT;
    public int counterX;
    public int counterY;
    public int counterW;

    /**
     * Detaches every task this module registers; busStatusTask is removed from both timers because
     * either may hold it.
     */
    @Override
    public void out() {
        this.log.removeTick();


        ControlHub.removeCallback(mainTask);

        CarSettingsBus.timerD.removeRunnable(busStatusTask);
        CarSettingsBus.timerE.removeRunnable(busStatusTask);

        EventMain.NE_APP_ID.removeNotify(mainTask);

        EventMain.NE_PLAY_TRACK.removeNotify(mainTask);
        EventMain.NE_PLAY_TIME.removeNotify(mainTask);

        EventMain.NE_ACC_ON.removeNotify(mediaTask);
        ControlHub.removeCallback(repeatTask);
        CanbusFactory.removeFromQueueJ(idleTask);

        CanbusFactory.removeFromQueueH(sendFrontTask);

        EventMain.NE_ID3_ARTIST.removeNotify(powerTask);
        EventMain.NE_ID3_ALBUM.removeNotify(brightnessTask);

        EventMain.NE_BACKCAR.removeNotify(displayTask);
        BtNotifiers.numberNotifier.removeNotify(climateTask);
        BtNotifiers.numberNotifier.removeNotify(numberTask);
        EventMain.NE_APP_ID.removeNotify(dataTask);
        ControlHub.removeListener(offTask);
        CanbusFactory.removeFromQueueH(refreshTask);

        EventUtil.NE_GPS_ANGLE.removeNotify(canStateTask);
        BtNotifiers.callerNameNotifier.removeNotify(fuelTask);
        BtNotifiers.durationNotifier.removeNotify(radioTask);
        ControlHub.removeCallback(gpsTask);
    }


    @Override
    public void vol2Ic(int code) {
        if (CanBusState.isEnabled()) {
            if (StatusFlags.mode == 1) {
                // validCodes has 37 entries, so clamping to 0..36 keeps the index in range. This
                // is written only when the bus is enabled and mode is 1. The field is static and
                // shared by all instances.
                lastRefreshTick = validCodes[ToolkitMath.clamp(code, 0, 36)];
            }
        }

    }

    public class NaviBroadcastReceiver extends BroadcastReceiver {
        public NaviBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && bundle != null) {
                int mapChanged = 0;
                try {
                    int eventType = bundle.getInt("KEY_TYPE");

                    if (eventType == 10019) {
                        int state = bundle.getInt("EXTRA_STATE");
                        // States 8 and 10 mark navigation active; 2, 39, 9, 11 and 12 mark it
                        // inactive. Any other state changes nothing and triggers no post.
                        switch (state) {
                            case 2:
                            case 39:
                                CanbusController4.this.lastState = 0;
                                CanbusController4.this.navActive = 0;
                                mapChanged = 1;
                                break;
                            case 8:
                                CanbusController4.this.lastState = 1;
                                CanbusController4.this.navActive = 1;
                                mapChanged = 1;


                                break;
                            case 9:
                                CanbusController4.this.lastState = 0;
                                CanbusController4.this.navActive = 0;
                                mapChanged = 1;
                                break;

                            case 10:
                                CanbusController4.this.lastState = 1;
                                CanbusController4.this.navActive = 1;
                                mapChanged = 1;
                                break;

                            case 11:
                                CanbusController4.this.lastState = 0;
                                CanbusController4.this.navActive = 0;
                                mapChanged = 1;
                                break;

                            case 12:
                                CanbusController4.this.lastState = 0;
                                CanbusController4.this.navActive = 0;
                                mapChanged = 1;
                                break;

                        }
                    }
                    // Read independently of the 10019 branch, so a bundle is handled by at most
                    // one of the two blocks.
                    if (bundle.getInt("KEY_TYPE") == 10001) {
                        if (!CanbusController4.this.roadName.equals(bundle.getString("CUR_ROAD_NAME")) && bundle.getString("CUR_ROAD_NAME") != null) {
                            CanbusController4.this.roadName = bundle.getString("CUR_ROAD_NAME");
                        }
                        if (!CanbusController4.this.labelB.equals(bundle.getString("NEXT_ROAD_NAME")) && bundle.getString("NEXT_ROAD_NAME") != null) {
                            CanbusController4.this.labelB = bundle.getString("NEXT_ROAD_NAME");
                        }

                        if (CanbusController4.this.counterU != bundle.getInt("SEG_REMAIN_DIS")) {
                            CanbusController4.this.counterU = bundle.getInt("SEG_REMAIN_DIS");
                        }
                        if (CanbusController4.this.counterT != bundle.getInt("ROUTE_REMAIN_DIS")) {
                            CanbusController4.this.counterT = bundle.getInt("ROUTE_REMAIN_DIS");
                            // Percent of the route already driven: total 2000 and remaining 500
                            // give (2000 - 500) * 100 / 2000 = 75. A total of 0 throws
                            // ArithmeticException, which the catch below absorbs; counterT has
                            // already been stored by then, and the rest of this update is skipped.
                            CanbusController4.this.counterX = (bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100 / bundle.getInt("ROUTE_ALL_DIS");
                            mapChanged = 1;
                        }
                        if (CanbusController4.this.carDirection != bundle.getInt("CAR_DIRECTION")) {
                            CanbusController4.this.carDirection = bundle.getInt("CAR_DIRECTION");
                            mapChanged = 1;
                        }
                        if (CanbusController4.this.counterW != bundle.getInt("ROUTE_ALL_TIME")) {
                            CanbusController4.this.counterW = bundle.getInt("ROUTE_ALL_TIME");
                            mapChanged = 1;
                        }
                        if (CanbusController4.this.counterY != bundle.getInt("ICON") && bundle.getInt("KEY_TYPE") == 10001) {
                            CanbusController4.this.counterY = bundle.getInt("ICON");
                            mapChanged = 1;
                        }
                    }


                    // Only turn state, remaining route distance, direction, total time and icon
                    // set this flag. Road names and segment distance alone are stored without a
                    // post.
                    if (mapChanged == 1) {
                        CanbusController4.postRouteInfo(CanbusController4.this, 1);
                        // The dismiss task is re-armed on every change, with a 10000 ms delay.
                        HandlerHelper.postCancelable(HandlerRemove.getInstance(), CanbusController4.getDismissTask(CanbusController4.this));
                        HandlerHelper.post(HandlerRemove.getInstance(), CanbusController4.getDismissTask(CanbusController4.this), 10000L);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }


    @Override
    public void onReceive(byte[] data) {
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        // Logging above already skips null, so a null frame is neither logged nor dispatched.
        if (data == null) {
            return;
        }
        // Only these sources forward bytes to widget slot 1019. Frames from any other source are
        // only logged.
        switch (CanBusState.lastSource) {
            case 3014954:
            case 3080490:
            case 3932458:
            case 3997994:
            case 4194602:
            case 4784426:
            case 4849962:
                int[] values = new int[data.length];
                // the last received byte is left at 0
                for (int i = 0; i < data.length - 1; i++) {
                    values[i] = data[i] & 255;
                }

                ModuleCallbackList.update(CanBusState.widgetSlots, 1019, values);
                break;
            default:

                break;
        }
    }


    public final void sendWakeFrames() {
        // The five wake frames go out only in lock state 5.
        if (CanBusState.lockState == 5) {
            ToolkitDev.writeMcu(227, -112, 2, 119, 0);
            ToolkitDev.writeMcu(227, -112, 2, 121, 0);
            ToolkitDev.writeMcu(227, -112, 2, 122, 0);
            ToolkitDev.writeMcu(227, -112, 2, 123, 0);

            ToolkitDev.writeMcu(227, -112, 2, 124, 0);

        }
    }

    @Override
    public void calcVolDst() {
    }

    public final void sendHandshake() {
        // The command is 9 values: four header bytes, then five zeros.
        int[] cmd = new int[9];
        cmd[0] = 227;
        cmd[1] = 238;
        cmd[2] = 6;
        cmd[3] = 117;
        for (int i = 4; i < 9; i++) {
            cmd[i] = 0;
        }
        ToolkitDev.writeMcu(cmd);
    }

    public final void sendRouteInfo(int active) {
        // counterY indexes canIdMap, so only 1 to canIdMap.length - 1 is accepted. Outside that
        // range nothing is sent, not even the all-zero frame.
        if (this.counterY > 0 && this.counterY < canIdMap.length) {
            // Remaining distance divided by 100 and sent as two bytes, high byte first: 123456
            // gives 1234, sent as 4 and 210. Values above 65535 lose their high bits.
            int distM = this.counterT / 100;
            ObjApp.getMsgView().log(LogType.CANBUS, "Route_remain ==== ---->: " + distM);
            if (active == 1) {
                try {
                    // GB2312 characters take two bytes, so the 23-byte cut can split the last
                    // character. An unsupported-encoding failure is caught below and nothing is
                    // sent.
                    byte[] strByte = this.labelB.getBytes("GB2312");
                    // next road name, cut or zero-padded to 23 bytes
                    byte[] name = new byte[23];
                    int copyLen = strByte.length;
                    if (copyLen > 23) {
                        copyLen = 23;
                    }

                    for (int j = 0; j < copyLen; j++) {
                        name[j] = strByte[j];
                    }
                    ToolkitDev.writeMcu(227, 156, 30, canIdMap[this.counterY], this.counterX & 255, (distM >> 8) & 255, distM & 255, 1, 0, 0,
                            name[0], name[1], name[2], name[0]
                            , name[3], name[0], name[4], name[5], name[6], name[7], name[8], name[9], name[10], name[11],
                            name[12], name[13], name[14], name[15], name[16], name[17], name[18], name[19], name[20], name[21], name[22]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Any active value other than 1 sends a frame of the same length with every field
                // zeroed.
                ToolkitDev.writeMcu(227, 156, 30, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0
                        , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0);
            }
        }
    }

    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Indices outside 0..412 are ignored without a reply.
        if (index >= 0 && index < 413) {
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleObject get(int state, int[] interMessage, float[] doubleMessage, String[] stringMessage) {
        return null;
    }

    public final void init() {
        // Command 9 is sent 100 ms after its latest value is scheduled.
        delayedCommands.put(9, new DelayedCommand(9, 100));

    }

    public static class DelayedCommand implements Runnable {
        public final int commandId;
        public final int delayMs;
        public int value;
        public boolean pending = false;

        public DelayedCommand(int commandId, int delayMs) {
            this.commandId = commandId;
            this.delayMs = delayMs;
        }

        /**
         * Coalesces rapid updates: only one post is outstanding at a time, and it sends whatever
         * value was stored last. Three calls within delayMs produce one frame carrying the third
         * value.
         */
        public synchronized void scheduleValue(int newValue) {
            this.value = newValue;
            if (!pending) {
                pending = true;
                HandlerNotRemove.getInstance().postDelayed(this, delayMs);
            }
        }

        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(227, 132, 2, commandId, value);
            // Cleared only after sending, so a value scheduled while run() waits for the lock is
            // still sent by a fresh post.
            pending = false;
        }

    }

}
