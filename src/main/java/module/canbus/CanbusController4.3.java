package module.canbus;
import android.content.IntentFilter;

import app.App;
import app.bluetooth.BtNotifiers;
import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import module.canbus.CanbusInfo;
import app.canbus2.CanbusKeys;
import app.ObjApp;
import dev.ToolkitDev;
import module.main.EventMain;
import app.sound.EqChannels;
import util.IReceiver;
import util.SharedPreferencesHelper;
import util.EventUtil;

/**
 * Module for the "com.valdetra.canbus" package. It sends frames to the MCU through ToolkitDev
 * and sets its layout flags and task registrations from CanBusState.lockState when it starts.
 */
public class CanbusController4 extends CanbusBase implements IReceiver {
    public SharedPreferencesHelper log = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public CanbusHandler autoNaviReceiver;
    public Runnable sendFrontTask;
    public Runnable powerTask;
    public Runnable brightnessTask;
    public Runnable fuelTask;
    public Runnable canStateTask;
    public Runnable busStatusTask;
    public Runnable fuelTask2;
    public Runnable gpsTask;
    public Runnable mainTask;
    public Runnable mediaTask;
    public Runnable dataTask;
    public Runnable refreshTask;
    public Runnable radioTask;
    public Runnable climateTask;
    public Runnable displayTask;
    public Runnable idleTask;
    public Runnable offTask;
    public Runnable sendAngleTask;

    /**
     * Every settings field is reset to a default before the switch, so each case only sets what
     * differs. Unlisted lockState values keep these defaults.
     */
    @Override
    public void in() {
        this.CANBUS_INFO.packageNames = new String[]{"com.valdetra.canbus"};
        this.CANBUS_INFO.showClimate = 1;
        this.CANBUS_INFO.showDoors = 1;
        this.CANBUS_INFO.showRadar = 1;
        this.CANBUS_INFO.wideLayout = 0;
        this.CANBUS_INFO.autoStart = 1;
        this.CANBUS_INFO.panelMode = 0;
        this.CANBUS_INFO.panelStyle = 0;
        this.CANBUS_INFO.panelPosition = 0;
        this.CANBUS_INFO.extraLayout = 0;
        // The order here matters. This switch runs before the orientation check, which can undo
        // any wideLayout the cases set.
        switch (CanBusState.lockState) {
            case 3:
            case 4:
                this.CANBUS_INFO.wideLayout = 1;
                CanbusFactory.addToQueueH(this.sendFrontTask);
                break;
            case 5:
                EventMain.NE_APP_ID.addNotify(this.dataTask, 1);
                break;
            case 6:
            case 7:
            case 10:
            case 11:
            case 40:
                sendHandshake();
                CanbusFactory.addToQueueH(this.sendFrontTask);
                break;
            case 8:
                this.CANBUS_INFO.wideLayout = 1;
                this.CANBUS_INFO.extraLayout = 1;
                sendHandshake();
                CanbusFactory.addToQueueH(this.sendFrontTask);
                break;
            // Same as case 8, plus the panel settings and the enabled-only setup that case 32 also
            // uses.
            case 9:
                this.CANBUS_INFO.wideLayout = 1;
                this.CANBUS_INFO.extraLayout = 1;
                sendHandshake();
                CanbusFactory.addToQueueH(this.sendFrontTask);
                this.CANBUS_INFO.panelMode = 1;
                this.CANBUS_INFO.panelStyle = 0;
                this.CANBUS_INFO.panelPosition = 0;
                // init(), the key, fan and timer registration run only when the bus is enabled.
                // The panel flags above are set either way.
                if (CanBusState.isEnabled()) {
                    init();
                    CanbusKeys.register(this.offTask);
                    applyDefaultFanLevel();
                    EqChannels.timerD.register(this.sendAngleTask, 1);
                }
                break;
            case 12:
            case 13:
            case 14:
            case 20:
            case 28:
            case 29:
            case 37:
            case 38:
            case 43:
            case 44:
            case 65:
            case 73:
            case 74:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 86:
            case 87:
            case 88:
            case 89:
            case 99:
            case 100:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
                this.CANBUS_INFO.wideLayout = 1;
                break;
            case 16:
            case 17:
                this.CANBUS_INFO.altLayout = 1;
                break;
            case 23:
                CanbusFactory.addToQueueH(this.sendFrontTask);
                break;
            case 24:
            case 33:
                CanbusFactory.addToQueueH(this.sendFrontTask);
                this.CANBUS_INFO.extraLayout = 1;
                break;
            case 32:
                this.CANBUS_INFO.panelMode = 1;
                this.CANBUS_INFO.panelStyle = 0;
                this.CANBUS_INFO.panelPosition = 0;
                if (CanBusState.isEnabled()) {
                    init();
                    CanbusKeys.register(this.offTask);
                    applyDefaultFanLevel();
                    EqChannels.timerD.register(this.sendAngleTask, 1);
                }
                break;
            default:
                break;
        }
        // 1 is Configuration.ORIENTATION_PORTRAIT. Portrait always forces wideLayout back to 0,
        // whatever lockState chose.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.CANBUS_INFO.wideLayout = 0;
        }
        // mediaTask is registered for every lockState, including 5.
        EventMain.NE_ACC_ON.addNotify(this.mediaTask, 1);
        // lockState 5 stops after the data and media channels. It gets no log reset, key tasks,
        // timers, notifiers or navigation broadcast receiver.
        if (CanBusState.lockState != 5) {
            this.log.reset();
            CanbusKeys.start(this.gpsTask);
            CanbusKeys.start(this.mainTask);
            EqChannels.timerD.register(this.refreshTask, 1);
            EqChannels.timerE.register(this.refreshTask, 1);
            CanbusFactory.addToQueueJ(this.idleTask);
            EventMain.NE_ID3_TITLE.addNotify(this.busStatusTask, 1);
            EventMain.NE_ID3_ARTIST.addNotify(this.powerTask, 1);
            EventMain.NE_ID3_ALBUM.addNotify(this.brightnessTask, 1);
            EventMain.NE_FOLDER_NAME.addNotify(this.fuelTask2, 1);
            EventMain.NE_BACKCAR.addNotify(this.displayTask, 1);
            BtNotifiers.numberNotifier.register(this.climateTask, 1);
            EventUtil.readLock.register(this.canStateTask, 1);
            BtNotifiers.deviceNotifier.register(this.fuelTask, 1);
            BtNotifiers.durationNotifier.register(this.radioTask, 1);
            this.autoNaviReceiver = new CanbusHandler(null);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
            App.getInstance().registerReceiver(this.autoNaviReceiver, intentFilter);
        }
        // keyCodes are set for every lockState, after all the branches above.
        CanbusInfo info = this.CANBUS_INFO;
        info.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};
    }

    // Frame: 4 header bytes, up to 31 characters of text, then the terminator 15.
    public final void sendTextFrame(String str) {
        if (str == null) {
            return;
        }
        // Text is cut to 31 characters. Slots after the terminator stay 0, so all 36 ints are
        // always sent. For example, "AB" gives the header, then 65, 66, 15, then zeros.
        int length = str.length() <= 31 ? str.length() : 31;
        int[] iArr = new int[36];
        iArr[0] = -29;
        iArr[1] = -53;
        iArr[2] = 33;
        iArr[3] = 1;
        for (int i = 4; i < length + 4; i++) {
            // The (byte) cast keeps only the low 8 bits as a signed value. A character 200 is
            // stored as -56, and characters above 255 lose their high bits.
            iArr[i] = (byte) (str.charAt(i - 4) & 255);
        }
        iArr[length + 4] = 15;
        ToolkitDev.writeMcu(iArr);
    }

    /**
     * Turns a numbered UI command into MCU frames. Codes not handled here return without sending
     * anything.
     */
    @Override
    public void cmd(int i, int[] iArr, float[] fArr, String[] strArr) {
        if (i == 1005) {
            if (iArr != null && iArr.length > 0) {
                // With source 917802 the first two values go out together as mode and level. Any
                // other source sends the mode only.
                if (CanBusState.lastSource == 917802) {
                    setAirModeAndLevel(iArr[0], iArr[1]);
                } else {
                    setAirMode(iArr[0]);
                }
            }
        } else if (i != 1029) {
            switch (i) {
                case 151:
                    if (intsOk(iArr, 2)) {
                        ToolkitDev.writeMcu(227, -13, 2, iArr[0], iArr[1]);
                        return;
                    }
                    return;
                case 152:
                    if (intsOk(iArr, 2)) {
                        ToolkitDev.writeMcu(227, -13, 6, 7, iArr[0], iArr[1], iArr[2], iArr[3], iArr[4]);
                        return;
                    }
                    return;
                case 153:
                    if (intsOk(iArr, 2)) {
                        ToolkitDev.writeMcu(227, -13, 6, iArr[0], iArr[1], iArr[2], iArr[3], iArr[4], iArr[5]);
                        return;
                    }
                    return;
                default:
                    switch (i) {
                        case 97:
                            if (iArr != null && iArr.length > 0) {
                                ToolkitDev.writeMcu(227, -112, 2, (byte) iArr[0], (byte) iArr[1]);
                                return;
                            }
                            return;
                        case 98:
                            if (iArr != null && iArr.length > 0) {
                                ToolkitDev.writeMcu(227, -26, 2, (byte) iArr[0], (byte) iArr[1]);
                                return;
                            }
                            return;
                        case 99:
                            if (iArr != null && iArr.length > 0) {
                                CanbusFactory.sendParam(318, iArr[0]);
                                return;
                            }
                            return;
                        case 100:
                            if (iArr != null && iArr.length > 0) {
                                ToolkitDev.writeMcu(227, -112, 2, 51, (byte) iArr[0]);
                                // Two frames in fixed order: the value under 51 first, then 50
                                // with 0.
                                ToolkitDev.writeMcu(227, -112, 2, 50, 0);
                                return;
                            }
                            return;
                        default:
                            switch (i) {
                                case 102:
                                    if (iArr != null && iArr.length > 0) {
                                        // The level is clamped to 1..15 in the caller's own array
                                        // before sending. For example, 0 becomes 1 and 20 becomes
                                        // 15.
                                        if (iArr[0] < 1) {
                                            iArr[0] = 1;
                                        } else if (iArr[0] > 15) {
                                            iArr[0] = 15;
                                        }
                                        ToolkitDev.writeMcu(227, -58, 2, -63, (byte) iArr[0]);
                                        return;
                                    }
                                    return;
                                case 103:
                                    // Fixed frame that reads nothing from iArr, so it is sent even
                                    // when iArr is null.
                                    ToolkitDev.writeMcu(227, -58, 2, -64, 1);
                                    return;
                                case 104:
                                    if (iArr != null && iArr.length > 0) {
                                        setClimateOn(iArr[0]);
                                        return;
                                    }
                                    return;
                                case 105:
                                    if (iArr != null && iArr.length >= 2) {
                                        ToolkitDev.writeMcu(227, -58, 2, (byte) iArr[0], (byte) iArr[1]);
                                        return;
                                    }
                                    return;
                                case 106:
                                    if (iArr != null && iArr.length > 0) {
                                        ToolkitDev.writeMcu(227, -17, iArr[0], iArr[1]);
                                        return;
                                    }
                                    return;
                                case 107:
                                    if (intsOk(iArr, 2)) {
                                        ToolkitDev.writeMcu(227, -32, 2, iArr[0], iArr[1]);
                                        return;
                                    }
                                    return;
                                case 108:
                                    if (intsOk(iArr, 2)) {
                                        ToolkitDev.writeMcu(227, -124, 2, iArr[0], iArr[1]);
                                        return;
                                    }
                                    return;
                                case 109:
                                    if (intsOk(iArr, 2)) {
                                        ToolkitDev.writeMcu(227, -56, 2, iArr[0], iArr[1]);
                                        return;
                                    }
                                    return;
                                case 110:
                                    if (iArr != null && iArr.length > 0) {
                                        setSeatHeat(iArr[0]);
                                        return;
                                    }
                                    return;
                                case 111:
                                    if (intsOk(iArr, 2)) {
                                        ToolkitDev.writeMcu(227, 239, 8, 125, 240, iArr[0], iArr[1], iArr[2], iArr[3], iArr[4], iArr[5]);
                                        return;
                                    }
                                    return;
                                default:
                                    switch (i) {
                                        case 120:
                                            if (iArr != null && iArr.length > 0) {
                                                ToolkitDev.writeMcu(227, -112, 2, iArr[0], 0);
                                                return;
                                            }
                                            return;
                                        case 121:
                                            if (iArr != null && iArr.length > 0) {
                                                ToolkitDev.writeMcu(227, -125, 2, iArr[0], iArr[1]);
                                                return;
                                            }
                                            return;
                                        case 122:
                                            if (iArr != null && iArr.length > 0) {
                                                ToolkitDev.writeMcu(227, -126, 1, iArr[0]);
                                                return;
                                            }
                                            return;
                                        case 123:
                                            if (iArr != null && iArr.length >= 1) {
                                                setAirMode(iArr[0]);
                                                return;
                                            }
                                            return;
                                        case 124:
                                            if (iArr != null && iArr.length > 0) {
                                                ToolkitDev.writeMcu(227, -55, 8, iArr[0], iArr[1], iArr[2], iArr[3], iArr[4], iArr[5], iArr[6], iArr[7]);
                                                return;
                                            }
                                            return;
                                        default:
                                            switch (i) {
                                                // Code 150 sends the wake frames and needs no input
                                                // values.
                                                case 150:
                                                    sendWakeFrames();
                                                    return;
                                            }
                                            break;
                                    }
                            }
                    }
            }
        } else {
            // Scale the point to a 1024 x 1000 range
            int width = (iArr[1] * 1024) / ObjApp.getWidth();
            int height = (iArr[2] * 1000) / ObjApp.getHeight();
            // For example, on a 1280 x 720 screen, a point at (640, 360) becomes 512 and 500. It
            // is then sent as high and low bytes: 2, 0 and 1, 244.
            if (intsOk(iArr, 2)) {
                // The flag is inverted. iArr[0] 0 sends 1, 1 sends 0, and any other value sends
                // nothing.
                if (iArr[0] == 0) {
                    ToolkitDev.writeMcu(227, -104, 6, 1, width >> 8, width & 255, height >> 8, height & 255, 0);
                } else if (iArr[0] == 1) {
                    ToolkitDev.writeMcu(227, -104, 6, 0, width >> 8, width & 255, height >> 8, height & 255, 0);
                }
            }
        }
    }

}
