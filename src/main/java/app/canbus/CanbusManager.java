/*
 * Routes commands, queries and callback registrations between clients, a pluggable BaseModule and
 * the static state in CanBusState. onCommand hands ids below 1000, plus a fixed list above, to
 * remoteHandler through sendToRemote. It handles the remaining ids itself by building packets,
 * pressing keys, opening or closing camera apps or updating AirControl. registerCallbackWithMask
 * first attaches the request to the shared widget slot, then, for a nonzero mask, pushes current
 * values either through remoteHandler or from CanBusState. setRemoteHandler must run before any
 * forwarded call, because with no handler those commands are dropped and queries return null.
 */
package app.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.TextUtils;
import app.can.BusSender;
import app.can.DataMonitor;
import app.can.MonitorRegistry;
import app.context.AirControl;
import app.context.EventBus;
import app.context.SourceState;
import app.context.StatusManager;
import app.core.AppConfig;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.sender.CommandSender;
import app.service.AppUtils;
import app.service.CanProtocol;
import app.service.ServiceWorker;
import base.CommandService;

public class CanbusManager extends CommandService {

    public static CanbusManager instance;

    /**
     * Target for forwarded commands, queries and registrations; it stays null until
     * setRemoteHandler is called.
     */
    public BaseModule remoteHandler;
    public boolean enabled = false;
    /**
     * Both flags turn true the first time a request registers for id 1019 or 1024 with a nonzero
     * mask, and nothing in this class sets them back to false.
     */
    public boolean pendingFlag = false;
    public boolean alertFlag = false;

    public CanbusManager() {
        CanUpManager.setTag("Canbus-TRAN");
        // The flag is re-read from the system property on each construction, and defaults to 0
        // when the property is unset.
        CanBusState.pollFlag = SystemProperties.getInt("sys.persist.keydirect", 0);
    }

    /**
     * The instance is created lazily under the class lock, so concurrent first calls still produce
     * one object and later calls return it.
     */
    public static synchronized CanbusManager getInstance() {
        if (instance == null) {
            instance = new CanbusManager();
        }
        return instance;
    }

	@Override
    public ModuleData queryState(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        // For remote modules (< 1000)
        if (what < 1000) {
            // A remote query with no handler installed falls through to null.
            if (remoteHandler != null) {
                return remoteHandler.queryState(what, intArgs, floatArgs, stringArgs);
            }
        } else {
            // Local queries
            if (what == 1000) {
                // Query from CanBusState.levelBuffer
                if (hasArgs(intArgs, 1)) {
                    int index = intArgs[0];
                    // Only indexes 0 to 999 are read from levelBuffer; any other index, or a
                    // missing argument, returns null.
                    if (index >= 0 && index < 1000) {
                        return new ModuleData(CanBusState.levelBuffer[index]);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onCommand(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        // Every id below 1000 goes to the remote handler without further checks.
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
                // For the listed source values the ints go out as raw bytes. Any other source gets
                // 227 placed in front and is sent as an int packet.
                switch (CanBusState.lastSource) {
                    case 3014954:
                    case 3080490:
                    case 3932458:
                    case 3997994:
                    case 4194602:
                    case 4784426:
                    case 4849962: {
                        if (intArgs != null) {
                            // Each int is cut to its low eight bits. A null array sends nothing,
                            // but an empty one still sends a zero-length byte array. Example: {5,
                            // 300} becomes bytes 5 and 44.
                            byte[] data = new byte[intArgs.length];
                            for (int i = 0; i < intArgs.length; i++) {
                                data[i] = (byte) intArgs[i];
                            }
                            CommandSender.sendBytes(data);
                        }
                        return;
                    }
                    default:
                        // Example: {5, 300} becomes {227, 5, 300}. Unlike the raw branch, an empty
                        // array sends nothing here.
                        if (intArgs != null && intArgs.length > 0) {
                            int[] buf = new int[intArgs.length + 1];
                            buf[0] = 227;
                            for (int i = 1; i < buf.length; i++) {
                                buf[i] = intArgs[i - 1];
                            }
                            CommandSender.sendPacket(buf);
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
                    // Uses the same framing as the default branch of 1008, with 145 as the leading
                    // value; 1013 uses 16 instead.
                    buf[0] = 145;
                    for (int i = 1; i < buf.length; i++) {
                        buf[i] = intArgs[i - 1];
                    }
                    CommandSender.sendPacket(buf);
                }
                break;

            case 1013:
                if (intArgs != null && intArgs.length > 0) {
                    int[] buf = new int[intArgs.length + 1];
                    buf[0] = 16;
                    for (int i = 1; i < buf.length; i++) {
                        buf[i] = intArgs[i - 1];
                    }
                    CommandSender.sendPacket(buf);
                }
                break;

            case 1014:
                // Sends key intArgs[0] with intArgs[1] as its value, unchanged; fewer than two
                // ints are ignored.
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
                    // A count above 1 sends that many value-1 calls followed by one value-0 call,
                    // while 0 or 1 is passed through as the value. Example: {40, 3} sends 40 with
                    // 1 three times, then 40 with 0.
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
                    // Sub-commands 0 to 2 act only while SourceState.sourceMode is 0. They open an
                    // app when intArgs[1] is nonzero and it isn't running, and close it when the
                    // value is zero and it is running. Sub-command 3 applies in any mode.
                    switch (intArgs[0]) {
                        case 0:
                            if (SourceState.sourceMode == 0) {
                                // Right camera
                                if (intArgs[1] != 0) {
                                    if (!AppUtils.isRunning(AppConfig.rightCameraPackage)) {
                                        CanbusFactory.openRightCamera();
                                    }
                                } else {
                                    if (AppUtils.isRunning(AppConfig.rightCameraPackage)) {
                                        CanbusFactory.closeRightCamera();
                                    }
                                }
                            }
                            break;

                        case 1:
                            if (SourceState.sourceMode == 0) {
                                // Left camera
                                if (intArgs[1] != 0) {
                                    if (!AppUtils.isRunning(AppConfig.leftCameraPackage)) {
                                        // The running check looks at leftCameraPackage, while the
                                        // launch starts leftCameraPackageAlt.
                                        AppUtils.launch(AppConfig.leftCameraPackageAlt);
                                    }
                                } else {
                                    if (AppUtils.isRunning(AppConfig.leftCameraPackage)) {
                                        // Closing also sends state 6 as 0 to AirControl, which the
                                        // right-camera branch in case 0 does not do itself.
                                        AppUtils.closeCurrent();
                                        AirControl.sendState(6, 0);
                                    }
                                }
                            }
                            break;

                        case 2:
                            if (SourceState.sourceMode == 0) {
                                // Front video
                                if (intArgs[1] != 0) {
                                    if (!AppUtils.isRunning(AppConfig.frontVideoPackage)) {
                                        AppUtils.launch(AppConfig.frontVideoPackageAlt);
                                    }
                                } else {
                                    if (AppUtils.isRunning(AppConfig.frontVideoPackage)) {
                                        AppUtils.closeCurrent();
                                        AirControl.sendState(6, 0);
                                    }
                                }
                            }
                            break;

                        case 3:
                            // Any nonzero value is normalized to 1.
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
                    // At least two ints are required. The monitor is read into a local once, so
                    // the null check and the call use the same reference.
                    DataMonitor monitor = MonitorRegistry.monitor;
                    if (monitor != null) {
                        monitor.onData(intArgs);
                    }
                }
                break;

            case 1035:
                if (hasArgs(intArgs, 1)) {
                    // Bits 0 to 5 of intArgs[0] are stored unchanged in bit positions 0 to 5 of
                    // AirControl slot 151, then repacked in another order for command 1049.
                    int g2 = intArgs[0] >> 0 & 1;
                    int g3 = intArgs[0] >> 1 & 1;
                    int g4 = intArgs[0] >> 2 & 1;
                    int g5 = intArgs[0] >> 3 & 1;
                    int g6 = intArgs[0] >> 4 & 1;
                    int g7 = intArgs[0] >> 5 & 1;
                    AirControl.setBit(151, 0, g2);
                    AirControl.setBit(151, 1, g3);
                    AirControl.setBit(151, 2, g4);
                    AirControl.setBit(151, 3, g5);
                    AirControl.setBit(151, 4, g6);
                    AirControl.setBit(151, 5, g7);
                    // Repacking moves bits 0, 1, 2, 3, 4, 5 to bits 2, 3, 6, 7, 4, 5, sent after a
                    // leading 6. Example: input 0x01 becomes 0x04, and 0x3F becomes 0xFC.
                    CanbusFactory.sendCanbusCommand(1049, new int[]{6, (g7 << 5 & 0x20) | (g2 << 2 & 0x04) | (g4 << 6 & 0x40) | (g5 << 7 & 0x80) | (g6 << 4 & 0x10) | (g3 << 3 & 0x08)}, null, null);
                }
                break;

            case 1036:
                if (hasArgs(intArgs, 1)) {
                    // Commands 1036 and 1037 only store the first int in SourceState; nothing is
                    // sent.
                    SourceState.primaryValue = intArgs[0];
                }
                break;

            case 1037:
                if (hasArgs(intArgs, 1)) {
                    SourceState.secondaryValue = intArgs[0];
                }
                break;

            case 1041:
                AirControl.handleCommand(intArgs, floatArgs, stringArgs);
                break;

            case 1042:
                // Sends raw bytes as the first branch of 1008 does, but without checking
                // lastSource. Null sends nothing, and an empty array sends an empty byte array.
                if (intArgs != null) {
                    byte[] data2 = new byte[intArgs.length];
                    for (int i = 0; i < intArgs.length; i++) {
                        data2[i] = (byte) intArgs[i];
                    }
                    CommandSender.sendBytes(data2);
                }
                return;

            default:
                break;
        }
    }

    /**
     * With no handler the forward is skipped without notice. A RemoteException is printed and
     * swallowed, so callers never learn that a forward failed.
     */
    public void sendToRemote(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        if (remoteHandler != null) {
            try {
                remoteHandler.sendValues(what, intArgs, floatArgs, stringArgs);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

	public BaseModule getRemoteHandler() {
        return remoteHandler;
    }

    @Override
    public void onNotify(int what, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        // No events
    }

    @Override
    public void registerCallback(Request request, int id) {
        // A null request is ignored.
        if (request == null) return;

        CanUpManager.register(request, id);

        // For ids 0 to 1199 whose widget slot is already filled, the request is detached from the
        // shared slot after being registered with CanUpManager.
        if (id >= 0 && id < 1200 && CanBusState.widgetSlots[id] != null) {
            CanProtocol.detach(CanBusState.sharedSlot, request, id);
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int id, int mask) {
        if (request == null) return;

        // The superclass registration and the CanUpManager attach both happen before any value is
        // pushed below.
        super.registerCallbackWithMask(request, id, mask);
        CanUpManager.attach(request, id);

        // Register widget observation
        if (id >= 0 && id < 1200) {
            // The slot is checked twice under the instance lock, so each id's slot is filled once;
            // every filled slot points at the same sharedSlot object.
            if (CanBusState.widgetSlots[id] == null) {
                synchronized (this) {
                    if (CanBusState.widgetSlots[id] == null) {
                        CanBusState.widgetSlots[id] = CanBusState.sharedSlot;
                    }
                }
            }
            CanProtocol.attach(CanBusState.sharedSlot, request, id);
        }

        // A zero mask stops here, after attaching, so no current values are pushed.
        if (mask == 0) return;

        // Ids below 1000, and 1021, are answered by the remote handler and get nothing when it is
        // null.
        if (id < 1000 || id == 1021) {
            if (remoteHandler != null) {
                remoteHandler.registerCallbackWithMask(request, id, mask);
            }
        } else {
            // Ids without a case here, such as 1006, 1008, 1011 and 1014, receive no initial
            // update.
            switch (id) {
                case 1000:
                    // Id 1000 pushes two updates: first id 1037 with the key code mapped from
                    // lastSource, then 1000 with the raw lastSource.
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
                    // Ids 1015, 1017 and 1020 always report 0.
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
                    // Registering 1019 marks pendingFlag and reports 0. Registering 1024 marks
                    // alertFlag but pushes nothing.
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
                    // The third argument is 1 for a non-empty brand and 0 for an empty or null
                    // one, and the brand itself is passed either way.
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
        // Dispatches on the sub-command in intArgs[0]. Each case checks its own minimum length and
        // ignores shorter input.
        if (!hasArgs(intArgs, 1)) return;

        switch (intArgs[0]) {
            case 0:
                if (hasArgs(intArgs, 2)) {
                    AirControl.setValue(41, intArgs[1]);
                }
                break;

            case 1:
                if (hasArgs(intArgs, 3)) {
                    // The item is in intArgs[1] and its value in intArgs[2]. Items 1 to 16 pass
                    // the raw value to the per-seat heat, vent and auto setters, and unknown items
                    // are ignored.
                    switch (intArgs[1]) {
                        case 0:
                            // Item 0 is normalized to 0 or 1, stored as value 13, and also posted
                            // on the event bus as {13, flag}.
                            int flag = (intArgs[2] != 0) ? 1 : 0;
                            AirControl.setValue(13, flag);
                            EventBus.channel.post(new int[]{13, flag});
                            break;

                        case 1:
                            AirControl.setFrontLeftHeat(intArgs[2]);
                            break;

                        case 2:
                            AirControl.setFrontRightHeat(intArgs[2]);
                            break;

                        case 3:
                            AirControl.setRearLeftHeat(intArgs[2]);
                            break;

                        case 4:
                            AirControl.setRearRightHeat(intArgs[2]);
                            break;

                        case 5:
                            AirControl.setFrontLeftVent(intArgs[2]);
                            break;

                        case 6:
                            AirControl.setFrontRightVent(intArgs[2]);
                            break;

                        case 7:
                            AirControl.setRearLeftVent(intArgs[2]);
                            break;

                        case 8:
                            AirControl.setRearRightVent(intArgs[2]);
                            break;

                        case 9:
                            AirControl.setFrontLeftAutoHeat(intArgs[2]);
                            break;

                        case 10:
                            AirControl.setFrontRightAutoHeat(intArgs[2]);
                            break;

                        case 11:
                            AirControl.setRearLeftAutoHeat(intArgs[2]);
                            break;

                        case 12:
                            AirControl.setRearRightAutoHeat(intArgs[2]);
                            break;

                        case 13:
                            AirControl.setFrontLeftAutoVent(intArgs[2]);
                            break;

                        case 14:
                            AirControl.setFrontRightAutoVent(intArgs[2]);
                            break;

                        case 15:
                            AirControl.setRearLeftAutoVent(intArgs[2]);
                            break;

                        case 16:
                            AirControl.setRearRightAutoVent(intArgs[2]);
                            break;
                    }
                }
                break;

            case 2:
                if (hasArgs(intArgs, 3)) {
                    switch (intArgs[1]) {
                        case 0:
                            // Option E is normalized to 0 or 1, while the display mode is passed
                            // raw.
                            CanbusFactory.setOptionE((intArgs[2] != 0) ? 1 : 0);
                            break;

                        case 1:
                            AirControl.setDisplayMode(intArgs[2]);
                            break;
                    }
                }
                break;

            case 3:
                // Only the first string is used, and intArgs needs just the sub-command.
                if (stringArgs != null && stringArgs.length > 0) {
                    CanbusFactory.setDisplayName(stringArgs[0]);
                }
                break;

            case 4:
                if (hasArgs(intArgs, 3)) {
                    switch (intArgs[1]) {
                        case 0:
                            // All three options are normalized to 0 or 1.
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
                    // Bits 2, 3, 7, 6, 5 and 4 of the low byte fill positions 0 to 5 of slot 151,
                    // in that order. Example: 0x84 sets positions 0 and 2 and clears the rest.
                    int h0 = (intArgs[1] & 0xFF) >> 2 & 1;
                    int h1 = ((intArgs[1] & 0xFF) >> 3) & 1;
                    int h2 = ((intArgs[1] & 0xFF) >> 7) & 1;
                    int h3 = ((intArgs[1] & 0xFF) >> 6) & 1;
                    int h4 = ((intArgs[1] & 0xFF) >> 5) & 1;
                    int h5 = ((intArgs[1] & 0xFF) >> 4) & 1;
                    AirControl.setBit(151, 0, h0);
                    AirControl.setBit(151, 1, h1);
                    AirControl.setBit(151, 2, h2);
                    AirControl.setBit(151, 3, h3);
                    AirControl.setBit(151, 4, h4);
                    AirControl.setBit(151, 5, h5);
                }
                break;

            case 7:
                if (hasArgs(intArgs, 2)) {
                    // Only mode 2 sets flag 4096 and only mode 1 sets flag 8192; every other mode
                    // clears both. Value 139 comes from bit 2 of the argument. Example: 6 clears
                    // both flags and sets 139 to 1.
                    int mode = intArgs[1] & 0xFF;
                    boolean s1 = mode == 2;
                    boolean s2 = mode == 1;
                    StatusManager.getInstance().setFlag(4096, s1);
                    StatusManager.getInstance().setFlag(8192, s2);
                    AirControl.setValue(139, (intArgs[1] & 0x04) == 0x04 ? 1 : 0);
                }
                break;

            case 8:
                if (hasArgs(intArgs, 2) && !SourceState.overrideFlag) {
                    // Integer division truncates toward zero, so 57 gives 5 and -57 gives -5. The
                    // call is skipped while SourceState.overrideFlag is set.
                    AirControl.setLevel(intArgs[1] / 10);
                }
                break;
        }
    }

    public boolean hasArgs(int[] args, int requiredLength) {
        // A null array counts as too short.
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
        // Only a real change does anything. Turning on resets tickCount to 1, while turning off
        // leaves it as it is.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                CanBusState.tickCount = 1;
            }
        }
    }
}
