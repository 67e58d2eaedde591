package app.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.TextUtils;
import app.can.BusSender;
import app.can.DataMonitor;
import app.can.MonitorRegistry;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import app.context.StatusManager;
import app.DataApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import util.JumpPage;
import util.ModuleCallbackList;
import app.service.ServiceWorker;
import base.BaseModule;

public class CanbusManager extends BaseModule {

    public static CanbusManager instance;

    public BaseModule remoteHandler;
    public boolean enabled = false;
    public boolean pendingFlag = false;
    public boolean alertFlag = false;

    public CanbusManager() {
        CanUpManager.setTag("Canbus-TRAN");
        CanBusState.pollFlag = SystemProperties.getInt("sys.persist.keydirect", 0);
    }

    public static synchronized CanbusManager getInstance() {
        if (instance == null) {
            instance = new CanbusManager();
        }
        return instance;
    }

	@Override
    public ModuleObject get(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        // For remote modules (< 1000)
        if (what < 1000) {
            if (remoteHandler != null) {
                return remoteHandler.get(what, intArgs, floatArgs, stringArgs);
            }
        } else {
            // Local queries
            if (what == 1000) {
                // Query from CanBusState.levelBuffer
                if (hasArgs(intArgs, 1)) {
                    int index = intArgs[0];
                    if (index >= 0 && index < 1000) {
                        return new ModuleObject(CanBusState.levelBuffer[index]);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void handleCmd(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        if (what < 1000) {
            sendToRemote(what, intArgs, floatArgs, stringArgs);
            return;
        }

        switch (what) {
            case 1000:
                if (hasArgs(intArgs, 1)) {
                    CanbusFactory.setProtocolId(intArgs[0]);
                }
                break;

            case 1001:
                if (hasArgs(intArgs, 1)) {
                    CanbusFactory.cycleOptionX(intArgs[0]);
                }
                break;

            case 1002:
                CanbusFactory.sendCanbusCommand(1008, null, null, null);
                break;

            case 1003:
                sendToRemote(what, intArgs, floatArgs, stringArgs);
                break;

            case 1004:
                CanbusFactory.sendCanbusCommand(1011, null, null, null);
                break;

            case 1005:
                sendToRemote(what, intArgs, floatArgs, stringArgs);
                break;

            case 1006:
                // No-op
                break;

            case 1007:
                // No-op
                break;

            case 1008:
                switch (CanBusState.lastSource) {
                    case 3014954:
                    case 3080490:
                    case 3932458:
                    case 3997994:
                    case 4194602:
                    case 4784426:
                    case 4849962: {
                        if (intArgs != null) {
                            byte[] data = new byte[intArgs.length];
                            for (int i = 0; i < intArgs.length - 1; i++) {
                                data[i] = (byte) intArgs[i];
                            }
                            ToolkitDev.writeCanbusDirect(data);
                        }
                        return;
                    }
                    default:
                        if (intArgs != null && intArgs.length > 0) {
                            int[] buf = new int[intArgs.length + 1];
                            buf[0] = 227;
                            for (int i = 1; i < buf.length; i++) {
                                buf[i] = intArgs[i - 1];
                            }
                            ToolkitDev.writeMcu(buf);
                        }
                        return;
                }
            case 1009:
                if (hasArgs(intArgs, 1)) {
                    CanbusFactory.cycleAuxState(intArgs[0]);
                }
                break;

            case 1010:
                if (hasArgs(intArgs, 1)) {
                    CanbusFactory.cycleOptionT(intArgs[0]);
                }
                break;

            case 1011:
                if (hasArgs(intArgs, 1)) {
                    CanbusFactory.cycleSValue(intArgs[0]);
                }
                break;

            case 1012:
                if (intArgs != null && intArgs.length > 0) {
                    int[] buf = new int[intArgs.length + 1];
                    buf[0] = 145;
                    for (int i = 1; i < buf.length; i++) {
                        buf[i] = intArgs[i - 1];
                    }
                    ToolkitDev.writeMcu(buf);
                }
                break;

            case 1013:
                if (intArgs != null && intArgs.length > 0) {
                    int[] buf = new int[intArgs.length + 1];
                    buf[0] = 16;
                    for (int i = 1; i < buf.length; i++) {
                        buf[i] = intArgs[i - 1];
                    }
                    ToolkitDev.writeMcu(buf);
                }
                break;

            case 1014:
                if (intArgs != null && intArgs.length > 1) {
                    BusSender.sendKey(intArgs[0], intArgs[1]);
                }
                break;

            case 1015:
                // Settings/config updates
                handleSettings(intArgs, stringArgs);
                break;

            case 1016:
                // No-op
                break;

            case 1017:
                if (intArgs != null && intArgs.length > 1) {
                    if (intArgs[1] > 1) {
                        // Multiple presses
                        for (int i = 0; i < intArgs[1]; i++) {
                            BusSender.sendKey(intArgs[0], 1);
                        }
                        BusSender.sendKey(intArgs[0], 0);
                    } else {
                        BusSender.sendKey(intArgs[0], intArgs[1]);
                    }
                }
                break;

            case 1018:
                if (intArgs != null && intArgs.length > 1) {
                    switch (intArgs[0]) {
                        case 0:
                            if (DataMain.sHostBackcar == 0) {
                                // Right camera
                                if (intArgs[1] != 0) {
                                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        CanbusFactory.openRightCamera();
                                    }
                                } else {
                                    if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                        CanbusFactory.closeRightCamera();
                                    }
                                }
                            }
                            break;

                        case 1:
                            if (DataMain.sHostBackcar == 0) {
                                // Left camera
                                if (intArgs[1] != 0) {
                                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppLeftCameraPrefix)) {
                                        JumpPage.activityByIntentName(DataApp.sActionLeftCamera);
                                    }
                                } else {
                                    if (JumpPage.isAppTopByPrefix(DataApp.sAppLeftCameraPrefix)) {
                                        JumpPage.bringFrontToBack();
                                        HandlerMain.videoIdCmd(6, 0);
                                    }
                                }
                            }
                            break;

                        case 2:
                            if (DataMain.sHostBackcar == 0) {
                                // Front video
                                if (intArgs[1] != 0) {
                                    if (!JumpPage.isAppTopByPrefix(DataApp.sAppFrontCameraPrefix)) {
                                        JumpPage.activityByIntentName(DataApp.sActionFrontCamera);
                                    }
                                } else {
                                    if (JumpPage.isAppTopByPrefix(DataApp.sAppFrontCameraPrefix)) {
                                        JumpPage.bringFrontToBack();
                                        HandlerMain.videoIdCmd(6, 0);
                                    }
                                }
                            }
                            break;

                        case 3:
                            CanbusFactory.setArmBackCar(intArgs[1] != 0 ? 1 : 0);
                            break;
                    }
                }
                break;

            case 1019:
                // No-op
                break;

            case 1020:
                // No-op
                break;

            case 1021:
                // No-op
                break;

            case 1022:
            case 1023:
            case 1024:
            case 1025:
            case 1026:
                // No-op
                break;

            case 1027:
                // No-op
                break;

            case 1028:
                // No-op
                break;

            case 1029:
            case 1031:
            case 1032:
            case 1033:
            case 1034:
            case 1038:
            case 1039:
            case 1040:
                sendToRemote(what, intArgs, floatArgs, stringArgs);
                break;

            case 1030:
                // Forward to the registered monitor
                if (intArgs != null && intArgs.length > 1) {
                    DataMonitor monitor = MonitorRegistry.monitor;
                    if (monitor != null) {
                        monitor.onData(intArgs);
                    }
                }
                break;

            case 1035:
                if (hasArgs(intArgs, 1)) {
                    int g2 = intArgs[0] >> 0 & 1;
                    int g3 = intArgs[0] >> 1 & 1;
                    int g4 = intArgs[0] >> 2 & 1;
                    int g5 = intArgs[0] >> 3 & 1;
                    int g6 = intArgs[0] >> 4 & 1;
                    int g7 = intArgs[0] >> 5 & 1;
                    HandlerMain.update(151, 0, g2);
                    HandlerMain.update(151, 1, g3);
                    HandlerMain.update(151, 2, g4);
                    HandlerMain.update(151, 3, g5);
                    HandlerMain.update(151, 4, g6);
                    HandlerMain.update(151, 5, g7);
                    CanbusFactory.sendCanbusCommand(1049, new int[]{6, (g7 << 5 & 0x20) | (g2 << 2 & 0x04) | (g4 << 6 & 0x40) | (g5 << 7 & 0x80) | (g6 << 4 & 0x10) | (g3 << 3 & 0x08)}, null, null);
                }
                break;

            case 1036:
                if (hasArgs(intArgs, 1)) {
                    DataMain.primaryValue = intArgs[0];
                }
                break;

            case 1037:
                if (hasArgs(intArgs, 1)) {
                    DataMain.secondaryValue = intArgs[0];
                }
                break;

            case 1041:
                HandlerMain.playInfoCmd(intArgs, floatArgs, stringArgs);
                break;

            case 1042:
                if (intArgs != null) {
                    byte[] data2 = new byte[intArgs.length];
                    for (int i = 0; i < intArgs.length - 1; i++) {
                        data2[i] = (byte) intArgs[i];
                    }
                    ToolkitDev.writeCanbusDirect(data2);
                }
                return;

            default:
                break;
        }
    }

    public void sendToRemote(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        if (remoteHandler != null) {
            try {
                remoteHandler.cmd(what, intArgs, floatArgs, stringArgs);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

	public BaseModule getRemoteHandler() {
        return remoteHandler;
    }

    @Override
    public void handleUpdate(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        // No events
    }

    @Override
    public void unregister(IModuleCallback request, int id) {
        if (request == null) return;

        CanUpManager.register(request, id);

        if (id >= 0 && id < 1200 && CanBusState.widgetSlots[id] != null) {
            ModuleCallbackList.unregister(CanBusState.sharedSlot, request, id);
        }
    }

    @Override
    public void register(IModuleCallback request, int id, int mask) {
        if (request == null) return;

        super.register(request, id, mask);
        CanUpManager.attach(request, id);

        // Register widget observation
        if (id >= 0 && id < 1200) {
            if (CanBusState.widgetSlots[id] == null) {
                synchronized (this) {
                    if (CanBusState.widgetSlots[id] == null) {
                        CanBusState.widgetSlots[id] = CanBusState.sharedSlot;
                    }
                }
            }
            ModuleCallbackList.register(CanBusState.sharedSlot, request, id);
        }

        if (mask == 0) return;

        if (id < 1000 || id == 1021) {
            if (remoteHandler != null) {
                remoteHandler.register(request, id, mask);
            }
        } else {
            switch (id) {
                case 1000:
                    CanUpManager.updateInt(request, 1037, CanbusFactory.mapKeyCode(CanBusState.lastSource));
                    CanUpManager.updateInt(request, id, CanBusState.lastSource);
                    break;

                case 1001:
                    CanUpManager.updateInt(request, id, CanBusState.volumeLevel);
                    break;

                case 1002:
                    CanUpManager.updateInt(request, id, CanBusState.stepB);
                    break;

                case 1003:
                    CanUpManager.updateInt(request, id, CanBusState.reverseFlag);
                    break;

                case 1004:
                    CanUpManager.updateInt(request, id, CanBusState.tempZone);
                    break;

                case 1005:
                    CanUpManager.updateData(request, id, CanBusState.carModel);
                    break;

                case 1007:
                    CanUpManager.updateInt(request, id, CanBusState.fanSpeed);
                    break;

                case 1009:
                    CanUpManager.updateInt(request, id, CanBusState.seatCool);
                    break;

                case 1010:
                    CanUpManager.updateInt(request, id, CanBusState.zoneFlag);
                    break;

                case 1012:
                    CanUpManager.updateInt(request, id, CanBusState.seatHeat);
                    break;

                case 1013:
                    CanUpManager.updateInt(request, id, CanBusState.panelState);
                    break;

                case 1015:
                    CanUpManager.updateInt(request, id, 0);
                    break;

                case 1016:
                    CanUpManager.updateInt(request, id, CanBusState.balanceLevel);
                    break;

                case 1017:
                    CanUpManager.updateInt(request, id, 0);
                    break;

                case 1018:
                    CanUpManager.updateInt(request, id, CanBusState.mirrorMode);
                    break;

                case 1019:
                    if (!pendingFlag) {
                        pendingFlag = true;
                    }
                    CanUpManager.updateInt(request, id, 0);
                    break;

                case 1020:
                    CanUpManager.updateInt(request, id, 0);
                    break;

                case 1022:
                    CanUpManager.updateInt(request, id, CanBusState.statusFlag);
                    break;

                case 1023:
                    if (!TextUtils.isEmpty(CanBusState.carBrand)) {
                        CanUpManager.updateString(request, id, 1, CanBusState.carBrand);
                    } else {
                        CanUpManager.updateString(request, id, 0, CanBusState.carBrand);
                    }
                    break;

                case 1024:
                    if (!alertFlag) {
                        alertFlag = true;
                    }
                    break;

                case 1025:
                    CanUpManager.updateInt(request, id, CanBusState.lampState);
                    break;

                case 1026:
                    CanUpManager.updateInt(request, id, CanBusState.doorState);
                    break;

                case 1046:
                    CanUpManager.updateInt(request, id, CanBusState.sourceIndex);
                    break;

                case 1051:
                    CanUpManager.updateInt(request, id, CanBusState.lastLevel);
                    break;
            }
        }
    }

    public final void handleSettings(int[] intArgs, String[] stringArgs) {
        if (!hasArgs(intArgs, 1)) return;

        switch (intArgs[0]) {
            case 0:
                if (hasArgs(intArgs, 2)) {
                    HandlerMain.update(41, intArgs[1]);
                }
                break;

            case 1:
                if (hasArgs(intArgs, 3)) {
                    switch (intArgs[1]) {
                        case 0:
                            int flag = (intArgs[2] != 0) ? 1 : 0;
                            HandlerMain.update(13, flag);
                            EventMain.NE_RADAR.onNotify(new int[]{13, flag});
                            break;

                        case 1:
                            HandlerMain.radarFl(intArgs[2]);
                            break;

                        case 2:
                            HandlerMain.radarFml(intArgs[2]);
                            break;

                        case 3:
                            HandlerMain.radarFmr(intArgs[2]);
                            break;

                        case 4:
                            HandlerMain.radarFr(intArgs[2]);
                            break;

                        case 5:
                            HandlerMain.radarRl(intArgs[2]);
                            break;

                        case 6:
                            HandlerMain.radarRml(intArgs[2]);
                            break;

                        case 7:
                            HandlerMain.radarRmr(intArgs[2]);
                            break;

                        case 8:
                            HandlerMain.radarRr(intArgs[2]);
                            break;

                        case 9:
                            HandlerMain.radarRSF(intArgs[2]);
                            break;

                        case 10:
                            HandlerMain.radarRSMF(intArgs[2]);
                            break;

                        case 11:
                            HandlerMain.radarRSMB(intArgs[2]);
                            break;

                        case 12:
                            HandlerMain.radarRSB(intArgs[2]);
                            break;

                        case 13:
                            HandlerMain.radarLSF(intArgs[2]);
                            break;

                        case 14:
                            HandlerMain.radarLSMF(intArgs[2]);
                            break;

                        case 15:
                            HandlerMain.radarLSMB(intArgs[2]);
                            break;

                        case 16:
                            HandlerMain.radarLSB(intArgs[2]);
                            break;
                    }
                }
                break;

            case 2:
                if (hasArgs(intArgs, 3)) {
                    switch (intArgs[1]) {
                        case 0:
                            CanbusFactory.setOptionE((intArgs[2] != 0) ? 1 : 0);
                            break;

                        case 1:
                            HandlerMain.tempOut(intArgs[2]);
                            break;
                    }
                }
                break;

            case 3:
                if (stringArgs != null && stringArgs.length > 0) {
                    CanbusFactory.setDisplayName(stringArgs[0]);
                }
                break;

            case 4:
                if (hasArgs(intArgs, 3)) {
                    switch (intArgs[1]) {
                        case 0:
                            CanbusFactory.setOptionMain((intArgs[2] != 0) ? 1 : 0);
                            break;

                        case 1:
                            CanbusFactory.setOptionN((intArgs[2] != 0) ? 1 : 0);
                            break;

                        case 2:
                            CanbusFactory.setOptionO((intArgs[2] != 0) ? 1 : 0);
                            break;
                    }
                }
                break;

            case 5:
                if (hasArgs(intArgs, 2)) {
                    CanbusFactory.sendParam(1013, intArgs[1]);
                }
                break;

            case 6:
                if (hasArgs(intArgs, 2)) {
                    int h0 = (intArgs[1] & 0xFF) >> 2 & 1;
                    int h1 = ((intArgs[1] & 0xFF) >> 3) & 1;
                    int h2 = ((intArgs[1] & 0xFF) >> 7) & 1;
                    int h3 = ((intArgs[1] & 0xFF) >> 6) & 1;
                    int h4 = ((intArgs[1] & 0xFF) >> 5) & 1;
                    int h5 = ((intArgs[1] & 0xFF) >> 4) & 1;
                    HandlerMain.update(151, 0, h0);
                    HandlerMain.update(151, 1, h1);
                    HandlerMain.update(151, 2, h2);
                    HandlerMain.update(151, 3, h3);
                    HandlerMain.update(151, 4, h4);
                    HandlerMain.update(151, 5, h5);
                }
                break;

            case 7:
                if (hasArgs(intArgs, 2)) {
                    int mode = intArgs[1] & 0xFF;
                    boolean s1 = mode == 2;
                    boolean s2 = mode == 1;
                    StatusManager.getInstance().setFlag(4096, s1);
                    StatusManager.getInstance().setFlag(8192, s2);
                    HandlerMain.update(139, (intArgs[1] & 0x04) == 0x04 ? 1 : 0);
                }
                break;

            case 8:
                if (hasArgs(intArgs, 2) && !DataMain.usingGspSpeed) {
                    HandlerMain.gpsSpeed(intArgs[1] / 10);
                }
                break;
        }
    }

    public boolean hasArgs(int[] args, int requiredLength) {
        return args != null && args.length >= requiredLength;
    }

    @Override
    public void onSessionReady(ServiceWorker worker) {
        // No-op
    }

    public boolean isAlertFlagged() {
        return alertFlag;
    }

    public boolean isPendingFlagged() {
        return pendingFlag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setRemoteHandler(BaseModule handler) {
        this.remoteHandler = handler;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                CanBusState.tickCount = 1;
            }
        }
    }
}
