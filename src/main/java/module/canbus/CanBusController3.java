package module.canbus;

import android.os.SystemProperties;
import android.text.format.Time;
import android.util.Log;

import app.App;

import canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

import app.core.SystemController;
import app.core.SystemServices;

import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;

import app.ipc.ModuleData;
import app.ipc.Request;

import radio.EventBus;
import app.radio2.TimeState;

import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.settings.MainController;

import app.sound.EqChannels;
import app.sound.EqState;
import app.sound.SoundManager;

import app.util.AppLauncher;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import app.util.IntClamp;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import app.util.SparseObjectArray;
import app.util.SyncLocks;

import protocol.AppState;
import protocol.SerialDeviceSetup;

import util.log.LogType;

public class CanBusController3 extends BaseModule implements ByteArrayListener
{
    public static int settingOne;
    public static int settingTwo;
    public static int settingThree;
    public static int currentIndex;
    public static int currentValue;
    public static int[] slotValues;
    public static final int[] levelTable;
    public static final SparseObjectArray<DelayedSend> pendingSends = new SparseObjectArray<>();
    public int matchIndexA;
    public int matchIndexB;
    public int matchIndexC;
    public int codeA = 0;
    public int[][] tableA = {};
    public int codeB = 0;
    public int[][] tableB = {};
    public int codeC = 0;
    public int[][] tableC = {};
    public int lastFlag = 0;
    public int lastLevel = -1;
    public boolean wasActive = false;
    public int duckState = 0;
    public final byte[] buffer = new byte[1024];
    public int bufferLength = 0;
    public int scanPos = 0;
    public int frameEnd = 0;
    public boolean ready = false;
    public int countdown = 0;
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            final CanBusController3 controller = CanBusController3.this;
            final int remaining = controller.countdown;
            if (remaining > 0) {
                controller.countdown = remaining - 1;
            }
            if (CanBusState.lockState != 68) {
                SerialDeviceSetup.sendMcuData(227, 144, 2, 65, 2);
            }
            if (controller.countdown == 0) {
                if (CanBusState.lockState == 68) {
                    controller.sendStatusReport();
                }
                else {
                    CommandPackets.sendStatus();
                }
            }
        }
    };
    public Runnable resendTask = new Runnable() {
        @Override
        public void run() {
            if (CanBusState.lockState == 68) {
                CanBusController3.this.sendSpeedLimit();
            }
            else {
                CommandPackets.sendVolumeStatus();
            }
            CanBusController3.this.countdown = 4;
        }
    };
    public byte tickCounter = 0;
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            final CanBusController3 controller = CanBusController3.this;
            if (++controller.tickCounter > 11) {
                CanbusKeys.removeTimer(controller.timeoutTask);
                controller.tickCounter = 0;
            }
        }
    };
    public Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            CanBusController3.this.sendCurrentValue();
        }
    };
    public PrefIntStringCache logger = new PrefIntStringCache(getClass().getSimpleName(), 32);
    public final int typeOne;
    public final int typeTwo;
    public final int typeThree;
    public int savedVolume;
    public Runnable cameraCheck;
    public Runnable modeCheck;
    public int lastCount;
    public byte repeatCount;
    public Runnable prepareTask;
    public Runnable repeatTask;
    public Runnable clockTask;
    public int lightState;
    public Runnable sourceTask;
    public int lastSourceState;
    public Runnable lightTask;
    public String titleText;
    public String artistText;
    public int posY;
    public int posX;
    public int direction;
    public int routeDistance;
    public int routeTime;
    public int slotIndex;
    public int navActive;
    public int brightFlag;
    public int lastSlot;
    public final Runnable resetNavTask;
    public float headingDegrees;
    public int lastSector;
    public int sector;
    public Runnable headingTask;
    public Runnable trackTask;
    public boolean isEnabled;
    public Runnable enableTask;
    public int activeFlag;
    public int lastMode;
    public boolean autoStarted;
    public int pendingCount;
    public Runnable queryTask;
    public Runnable emptyPacketTask;
    public Runnable refreshTask;
    public int lastAppId;
    public Runnable stateTask;
    public int threshold;
    public Runnable pollingTask;
    public int counter;
    
    public CanBusController3() {
        this.typeOne = 1;
        this.typeTwo = 2;
        this.typeThree = 3;
        this.savedVolume = 0;
        this.cameraCheck = new Runnable() {
            @Override
            public void run() {
                if (AppLauncher.isInstalled("com.valdetra.fourcamera2")
                        || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                    SerialDeviceSetup.sendMcuData(227, 144, 2, 38, 0);
                }
            }
        };
        this.modeCheck = new Runnable() {
            @Override
            public void run() {
                switch (CanBusState.lockState) {
                    case 44:
                    case 45:
                    case 57:
                    case 58:
                    case 59:
                    case 67:
                    case 70:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79: {
                        break;
                    }
                    default: {
                        return;
                    }
                }
                if (!CanbusFactory.isBackCarActive() && DataState.phoneActive == 0) {
                    final CanBusController3 controller = CanBusController3.this;
                    if (controller.settings.portrait == 1) {
                        if (controller.activeFlag == 1 && !AppLauncher.isCurrentPageTop()) {
                            controller.autoStarted = true;
                            AppLauncher.launchPrimary();
                        }
                    }
                    else if (controller.activeFlag == 1 && !AppLauncher.isSpecialTop()) {
                        controller.autoStarted = true;
                        AppLauncher.launchVApp();
                    }
                }
            }
        };
        this.lastCount = 0;
        this.repeatCount = 5;
        this.prepareTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                CanbusKeys.addTicker(controller.repeatTask);
                controller.repeatCount = 5;
                controller.lastCount = 0;
            }
        };
        this.repeatTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                if (--controller.repeatCount > 0) {
                    SerialDeviceSetup.sendMcuData(227, 129, 1, DataState.accState);
                    SerialDeviceSetup.sendMcuData(227, 144, 1, 48);
                }
                else {
                    CanbusKeys.removeTicker(controller.repeatTask);
                    controller.repeatCount = 5;
                }
            }
        };
        this.clockTask = new Runnable() {
            @Override
            public void run() {
                final Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                SerialDeviceSetup.sendMcuData(227, -90, 7, 16, (byte)(time.year - 2000), (byte)(time.month + 1), (byte)time.monthDay, (byte)time.hour, (byte)time.minute, (byte)time.second);
            }
        };
        this.lightState = 0;
        this.sourceTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                final int mode = EqState.soundFieldMode;
                if (controller.lightState != mode) {
                    controller.lightState = mode;
                    if (mode == 1) {
                        SerialDeviceSetup.sendMcuData(227, 161, 1, controller.lastSourceState << 6 & 0x40 | 0x80);
                    }
                    else {
                        SerialDeviceSetup.sendMcuData(227, 161, 1, controller.lastSourceState << 6 & 0x40 & 0x7F);
                    }
                }
            }
        };
        this.lastSourceState = 0;
        this.lightTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                final int phoneState = BtState.phoneState;
                if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                    controller.lastSourceState = 0;
                    SerialDeviceSetup.sendMcuData(227, 161, 1, controller.lightState << 7 & 0x80 & 0xBF);
                }
                else {
                    controller.lastSourceState = 1;
                    SerialDeviceSetup.sendMcuData(227, 161, 1, controller.lightState << 7 & 0x80 | 0x40);
                }
            }
        };
        this.titleText = "";
        this.artistText = "";
        this.posY = 0;
        this.posX = 0;
        this.direction = 0;
        this.routeDistance = 0;
        this.routeTime = 0;
        this.slotIndex = 0;
        this.navActive = 0;
        this.brightFlag = 1;
        this.lastSlot = 255;
        this.resetNavTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                controller.brightFlag = 0;
                controller.navActive = 0;
                controller.sendSlotPacket();
            }
        };
        this.headingDegrees = 0.0F;
        this.lastSector = 255;
        this.sector = 255;
        this.headingTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                if (controller.navActive == 0) {
                    controller.headingDegrees = DataState.heading;
                    if (controller.headingDegrees > 360.0F) {
                        controller.headingDegrees %= 360.0F;
                    }
                    if (controller.headingDegrees < 0.0F) {
                        controller.headingDegrees %= 360.0F;
                        controller.headingDegrees = 360.0F - Math.abs(controller.headingDegrees);
                    }
                    final float degrees = controller.headingDegrees;
                    if (degrees <= 22.5 && degrees >= 0.0F || degrees >= 337.5 && degrees <= 360.0F) {
                        controller.sector = 0;
                    }
                    else if (degrees > 22.5 && degrees < 67.5) {
                        controller.sector = 2;
                    }
                    else if (degrees >= 67.5 && degrees <= 112.5) {
                        controller.sector = 4;
                    }
                    else if (degrees > 112.5 && degrees < 157.5) {
                        controller.sector = 6;
                    }
                    else if (degrees >= 157.5 && degrees <= 202.5) {
                        controller.sector = 8;
                    }
                    else if (degrees > 202.5 && degrees < 247.5) {
                        controller.sector = 10;
                    }
                    else if (degrees >= 247.5 && degrees <= 292.5) {
                        controller.sector = 12;
                    }
                    else if (degrees > 292.5 && degrees < 337.5) {
                        controller.sector = 14;
                    }
                    else {
                        controller.sector = 0;
                    }
                    if (controller.sector != controller.lastSector) {
                        SerialDeviceSetup.sendMcuData(227, 162, 8, 128, controller.sector, 0, 0, 0, 0, 0, 0);
                        controller.lastSector = controller.sector;
                    }
                }
            }
        };
        this.trackTask = new Runnable() {
            @Override
            public void run() {
                switch (CanBusState.lockState) {
                    case 37:
                    case 46:
                    case 47: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 1);
                        break;
                    }
                    case 38:
                    case 48:
                    case 49: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 2);
                        break;
                    }
                    case 39:
                    case 54: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 3);
                        break;
                    }
                    case 44:
                    case 50:
                    case 51:
                    case 52:
                    case 55: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 4);
                        break;
                    }
                    case 45:
                    case 56: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 5);
                        break;
                    }
                    case 57:
                    case 64: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 6);
                        break;
                    }
                    case 63: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 7);
                        break;
                    }
                    case 67: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 8);
                        break;
                    }
                    case 69: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 9);
                        break;
                    }
                    case 70: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 7);
                        break;
                    }
                    case 71: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 10);
                        break;
                    }
                    case 72: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 11);
                        break;
                    }
                    case 73: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 12);
                        break;
                    }
                    case 74:
                    case 77: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 8);
                        break;
                    }
                    case 75: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 9);
                        break;
                    }
                    case 76: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 10);
                        break;
                    }
                    case 78: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 11);
                        break;
                    }
                    case 79: {
                        SerialDeviceSetup.sendMcuData(227, 133, 1, 12);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };
        this.isEnabled = false;
        this.enableTask = new Runnable() {
            @Override
            public void run() {
                if (CanBusController3.this.isEnabled) {
                    SerialDeviceSetup.sendMcuData(227, 144, 2, 65, 1);
                    SerialDeviceSetup.sendMcuData(227, 144, 2, 65, 3);
                }
            }
        };
        this.activeFlag = 0;
        this.lastMode = 0;
        this.autoStarted = false;
        this.pendingCount = 0;
        this.queryTask = new Runnable() {
            @Override
            public void run() {
                CanbusKeys.addTicker(CanBusController3.this.emptyPacketTask);
            }
        };
        this.emptyPacketTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                if (controller.pendingCount == 0) {
                    sendPacket(new byte[0]);
                }
                if (controller.pendingCount > 0) {
                    controller.pendingCount--;
                }
            }
        };
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                SerialDeviceSetup.sendMcuData(227, 144, 2, 65, 1);
                SerialDeviceSetup.sendMcuData(227, 144, 2, 65, 2);
                SerialDeviceSetup.sendMcuData(227, 144, 2, 65, 3);
            }
        };
        this.lastAppId = -1;
        this.stateTask = new Runnable() {
            @Override
            public void run() {
                final CanBusController3 controller = CanBusController3.this;
                final int appId = DataState.currentAppId;
                if (controller.lastAppId != appId) {
                    controller.lastAppId = appId;
                    if (appId != 5 && appId != 13) {
                        SerialDeviceSetup.sendMcuData(227, 198, 2, 1, 0);
                    }
                    else {
                        SerialDeviceSetup.sendMcuData(227, 198, 2, 1, 1);
                    }
                }
            }
        };
        this.threshold = 100;
        this.pollingTask = new Runnable() {
            @Override
            public void run() {
                if (!CanBusState.isEnabled()) {
                    return;
                }
                final CanBusController3 controller = CanBusController3.this;
                if (controller.threshold > 100) {
                    controller.counter++;
                    if (controller.counter == controller.threshold / 100) {
                        controller.counter = 0;
                        return;
                    }
                }
                if (DataState.accState != 0 && DataState.displayOn != 0 && EqState.loopIndex != 1) {
                    currentValue = levelTable[IntClamp.clamp(EqState.channelCount, 0, 36)];
                }
                else {
                    currentValue = levelTable[0];
                }
                if (controller.settings.syncVolume == 1 && currentIndex != currentValue) {
                    controller.sendCurrentValue();
                }
            }
        };
        this.counter = 0;
    }
    
    @Override
    public void initVolume() {
        final int val = CanBusState.lastSource >> 16 & 0xFFFF;
        if (val == 2) {
            EqState.filteredValue = 30;
        }
    }
    
    @Override
    public void setTempValue(final int temp) {
        if (CanBusState.isEnabled() && this.settings.syncVolume == 1) {
            CanBusController3.currentValue = CanBusController3.levelTable[IntClamp.clamp(temp, 0, 36)];
        }
    }
    
    public final synchronized void sendCurrentValue() {
        if (this.settings.syncVolume == 0) {
            return;
        }
        sendDelayed(0, CanBusController3.currentValue);
    }
    
    public static void sendDelayed(final int id, final int p2) {
        final DelayedSend unit = CanBusController3.pendingSends.get(id);
        if (unit != null) {
            unit.scheduleValue(p2);
        }
    }
    
    public static void sendPacket(final byte[] data) {
        if (data == null || data.length <= 2) {
            return;
        }
        // last byte carries the inverted sum of everything after the header byte
        final int checksumIndex = data.length - 1;
        byte checksum = 0;
        for (int i = 1; i <= checksumIndex; ++i) {
            checksum += data[i];
        }
        data[checksumIndex] = (byte)(checksum ^ 0xFF);
        SerialDeviceSetup.sendRawBytes(data);
        SystemServices.getLogger().log(LogType.CANBUS, "" + HexFormatter.toHexString(data, 0, data.length));
    }
    
    @Override
    public void onInit() {
        if (CanBusState.lockState != 81) {
            CanbusFactory.addToQueueJ(this.countdownTask);
            EqChannels.timerD.addRunnable(this.resendTask, 1);
            EqChannels.timerE.addRunnable(this.resendTask, 1);
            EventBus.radioNotifier.addRunnable(this.countdownTask, 1);
            CanbusKeys.addTicker(this.enableTask);
            ChannelTable.reverseNotifier.addRunnable(this.modeCheck, 1);
            CanbusKeys.addTicker(this.trackTask);
            SyncLocks.readLock.addRunnable(this.headingTask, 1);
            CanbusFactory.addToQueueH(this.cameraCheck);
        }
        ChannelTable.accNotifier.addRunnable(this.prepareTask, 1);
        switch (CanBusState.lockState) {
            case 3:
            case 4:
            case 7: {
                this.settings.legacyKeys = 1;
                break;
            }
            case 35:
            case 36: {
                this.settings.altKeys = 1;
                break;
            }
            default: {
                this.settings.legacyKeys = 0;
                break;
            }
        }
        switch (CanBusState.lockState) {
            case 2:
            case 6:
            case 47: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 1;
                this.settings.showVolume = 1;
                this.settings.showExtra = 0;
                if (CanBusState.isEnabled()) {
                    this.init();
                    CanbusKeys.addTimer(this.pollingTask);
                    this.syncSource();
                    EqChannels.timerD.addRunnable(this.syncTask, 1);
                }
                break;
            }
            case 3:
            case 7: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                sendPacket(new byte[0]);
                ChannelTable.accNotifier.addRunnable(this.queryTask, 1);
                break;
            }
            case 4: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 1;
                this.settings.showVolume = 1;
                this.settings.showExtra = 0;
                sendPacket(new byte[0]);
                ChannelTable.accNotifier.addRunnable(this.queryTask, 1);
                if (CanBusState.isEnabled()) {
                    this.init();
                    CanbusKeys.addTimer(this.pollingTask);
                    this.syncSource();
                    EqChannels.timerD.addRunnable(this.syncTask, 1);
                }
                break;
            }
            case 41:
            case 48: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                EqChannels.timerT.addRunnable(this.sourceTask, 1);
                BtNotifiers.phoneStateNotifier.addRunnable(this.lightTask, 1);
                break;
            }
            case 42:
            case 49: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 1;
                this.settings.showVolume = 1;
                this.settings.showExtra = 0;
                EqChannels.timerT.addRunnable(this.sourceTask, 1);
                BtNotifiers.phoneStateNotifier.addRunnable(this.lightTask, 1);
                if (CanBusState.isEnabled()) {
                    this.init();
                    CanbusKeys.addTimer(this.pollingTask);
                    this.syncSource();
                    EqChannels.timerD.addRunnable(this.syncTask, 1);
                }
                break;
            }
            case 37:
            case 38:
            case 39:
            case 44:
            case 45:
            case 64:
            case 70:
            case 74:
            case 76:
            case 77:
            case 78:
            case 79: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                ChannelTable.appNotifier.addRunnable(this.stateTask, 1);
                this.logger.reload();
                setSettingOne(this.logger.loadInt(1, 0));
                setSettingThree(this.logger.loadInt(3, 0));
                break;
            }
            case 56:
            case 57:
            case 58:
            case 59:
            case 63:
            case 67: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.portrait = 1;
                }
                else {
                    this.settings.portrait = 0;
                }
                ChannelTable.appNotifier.addRunnable(this.stateTask, 1);
                this.logger.reload();
                setSettingOne(this.logger.loadInt(1, 0));
                setSettingTwo(this.logger.loadInt(2, 0));
                setSettingThree(this.logger.loadInt(3, 0));
                break;
            }
            case 53: {
                this.settings.labels = null;
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                break;
            }
            case 54:
            case 55:
            case 69:
            case 71:
            case 72:
            case 73: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                CanbusFactory.addToQueueJ(this.clockTask);
                break;
            }
            case 75: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.portrait = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                ChannelTable.appNotifier.addRunnable(this.stateTask, 1);
                this.logger.reload();
                setSettingOne(this.logger.loadInt(1, 0));
                setSettingThree(this.logger.loadInt(3, 0));
                break;
            }
            default: {
                this.settings.labels = new String[] { "" };
                this.settings.hasAir = 1;
                this.settings.hasRadar = 1;
                this.settings.hasDoor = 1;
                this.settings.syncVolume = 0;
                this.settings.showVolume = 0;
                this.settings.showExtra = 0;
                break;
            }
        }
    }
    
    public final void syncSource() {
        this.setTempValue(EqState.channelCount);
        this.setRearLevel(null);
    }
    
    @Override
    public void sendValues(final int id, final int[] ints, final float[] floats, final String[] strings) {
        switch (id) {
            case 0: {
                SerialDeviceSetup.sendMcuData(227, 198, 2, 2, 0);
                break;
            }
            case 1: {
                SerialDeviceSetup.sendMcuData(227, 198, 2, 2, 1);
                break;
            }
            case 2: {
                if (this.hasLength(ints, 1)) {
                    SerialDeviceSetup.sendMcuData(227, 198, 2, 0, ints[0]);
                    break;
                }
                break;
            }
            case 3: {
                if (ints != null) {
                    this.isEnabled = ints[0] == 1;
                }
                break;
            }
            case 4: {
                sendPacket(new byte[] { 46, -57, 6, (byte)ints[0], (byte)ints[1], (byte)ints[2], (byte)ints[3], (byte)ints[4], (byte)ints[5], 0 });
                if (ints[0] == 0 && ints[1] == 0 && ints[2] == 0 && ints[3] == 0 && ints[4] == 0 && ints[5] == 0) {
                    SystemController.sleepQuietly(100L);
                    sendPacket(new byte[0]);
                }
                this.pendingCount = 1;
                break;
            }
            case 5: {
                SerialDeviceSetup.sendMcuData(227, 239, 3, 125, 75, ints[0]);
                break;
            }
            case 6: {
                SerialDeviceSetup.sendMcuData(227, 166, 3, ints[0], ints[1], ints[2]);
                break;
            }
            case 7: {
                switch (ints[0]) {
                    case 0: {
                        this.setSettingOne(ints[1]);
                        break;
                    }
                    case 2: {
                        this.setSettingTwo(ints[1]);
                        break;
                    }
                    case 3: {
                        this.setSettingThree(ints[1]);
                        break;
                    }
                    default: {
                        SerialDeviceSetup.sendMcuData(227, 198, 2, ints[0], ints[1]);
                        break;
                    }
                }
                break;
            }
            case 8: {
                SerialDeviceSetup.sendMcuData(227, 160, 2, ints[0], ints[1]);
                break;
            }
            case 9: {
                SerialDeviceSetup.sendMcuData(227, 198, 2, ints[0], ints[1]);
                break;
            }
            case 10: {
                sendPacket(new byte[] { 46, -88, 2, (byte)ints[0], (byte)ints[1], 0 });
                break;
            }
            case 11: {
                SerialDeviceSetup.sendMcuData(227, 168, 2, ints[0], ints[1]);
                break;
            }
            case 12: {
                SerialDeviceSetup.sendMcuData(227, 144, 2, ints[0], ints[1]);
                break;
            }
            case 13: {
                SerialDeviceSetup.sendMcuData(227, 152, 9, ints[0], ints[1], ints[2], ints[3], ints[4], 0, 0, 0, 0);
                break;
            }
            case 1029: {
                if (this.hasLength(ints, 2)) {
                    // scale touch coordinates to a 1280x720 grid
                    final int x = ints[1] * 1280 / SystemServices.getWidth();
                    final int y = ints[2] * 720 / SystemServices.getHeight();
                    if (ints[0] == 0) {
                        SerialDeviceSetup.sendMcuData(227, 152, 9, 1, x >> 8, x & 0xFF, y >> 8, y & 0xFF, 0, 0, 0, 0);
                        break;
                    }
                    if (ints[0] == 1) {
                        SerialDeviceSetup.sendMcuData(227, 152, 9, 0, x >> 8, x & 0xFF, y >> 8, y & 0xFF, 0, 0, 0, 0);
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }
    
    @Override
    public ModuleData queryState(final int id, final int[] ints, final float[] floats, final String[] strings) {
        return null;
    }
    
    @Override
    public void registerCallbackWithMask(final Request request, final int mask, final int flags) {
        if (mask >= 0 && mask < 162) {
            ModuleCallbackList.sendInts(request, mask, CanBusState.paramValues[mask]);
        }
    }
    
    @Override
    public void parseFrame(final byte[] data, final int start, final int count) {
        switch (data[start]) {
            case 32: {
                if (!CanBusState.isEnabled()) {
                    break;
                }
                final byte keyCode = data[start + 2];
                final byte keyState = data[start + 3];
                this.codeA = (keyCode & 0xFF);
                int index;
                for (index = 0; index < this.tableA.length && this.codeA != this.tableA[index][0]; ++index) {}
                if (index < this.tableA.length && this.codeA != 0) {
                    this.matchIndexA = index;
                }
                switch (this.codeA) {
                    case 3: {
                        if ((keyState & 0xFF) == 0x1) {
                            if (CanBusState.lockState == 81) {
                                switch (BtState.phoneState) {
                                    case 3:
                                    case 4:
                                    case 5: {
                                        CanbusKeys.sendKey(18, 0);
                                        CanbusKeys.sendKey(18, 1);
                                        break;
                                    }
                                    default: {
                                        if (MainController.getInstance().isExtraCalling()) {
                                            CanbusKeys.sendKey(18, 0);
                                            CanbusKeys.sendKey(18, 1);
                                            break;
                                        }
                                        CanbusKeys.sendKey(3, 0);
                                        CanbusKeys.sendKey(3, 1);
                                        break;
                                    }
                                }
                                break;
                            }
                            CanbusKeys.sendKey(3, 0);
                            CanbusKeys.sendKey(3, 1);
                        }
                        break;
                    }
                    case 4: {
                        if ((keyState & 0xFF) == 0x1) {
                            if (CanBusState.lockState == 81) {
                                switch (BtState.phoneState) {
                                    case 3:
                                    case 4:
                                    case 5: {
                                        CanbusKeys.sendKey(26, 0);
                                        CanbusKeys.sendKey(26, 1);
                                        break;
                                    }
                                    default: {
                                        if (MainController.getInstance().isExtraCalling()) {
                                            CanbusKeys.sendKey(26, 0);
                                            CanbusKeys.sendKey(26, 1);
                                            break;
                                        }
                                        CanbusKeys.sendKey(4, 0);
                                        CanbusKeys.sendKey(4, 1);
                                        break;
                                    }
                                }
                                break;
                            }
                            CanbusKeys.sendKey(4, 0);
                            CanbusKeys.sendKey(4, 1);
                        }
                        break;
                    }
                    case 5: {
                        if ((keyState & 0xFF) == 0x1 && this.tickCounter == 0) {
                            ++this.tickCounter;
                            switch (BtState.phoneState) {
                                case 3: {
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                    break;
                                }
                                case 4: {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                    break;
                                }
                                case 5: {
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                    break;
                                }
                                default: {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                    break;
                                }
                            }
                            CanbusKeys.addTimer(this.timeoutTask);
                        }
                        break;
                    }
                    case 6: {
                        if ((keyState & 0xFF) == 0x1) {
                            switch (CanBusState.lockState) {
                                case 33:
                                case 35: {
                                    CanbusKeys.sendKey(13, 0);
                                    CanbusKeys.sendKey(13, 1);
                                    break;
                                }
                                default: {
                                    CanbusKeys.sendKey(12, 0);
                                    CanbusKeys.sendKey(12, 1);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        final int carType = CanBusState.lockState;
                        if ((carType >= 46 && carType <= 59) || carType == 8 || carType == 9) {
                            if ((keyState & 0xFF) != 0 && this.matchIndexA < this.tableA.length) {
                                CanbusKeys.sendKey(this.tableA[this.matchIndexA][1], 0);
                                CanbusKeys.sendKey(this.tableA[this.matchIndexA][1], 1);
                            }
                            break;
                        }
                        switch (keyState & 0xFF) {
                            case 1: {
                                if (index < this.tableA.length && this.tickCounter == 0) {
                                    ++this.tickCounter;
                                    CanbusKeys.sendKey(this.tableA[index][1], 0);
                                    CanbusKeys.addTimer(this.timeoutTask);
                                }
                                break;
                            }
                            case 0: {
                                if (this.matchIndexA < this.tableA.length && this.matchIndexA != 255) {
                                    CanbusKeys.sendKey(this.tableA[this.matchIndexA][1], 1);
                                    CanbusKeys.removeTimer(this.timeoutTask);
                                    this.tickCounter = 0;
                                }
                                this.matchIndexA = 255;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 33: {
                switch (CanBusState.lastSource) {
                    case 196659:
                    case 458803:
                    case 262195: {
                        SystemServices.getLogger().log(LogType.CANBUS, "" + HexFormatter.toHexString(data, start - 1, count + 2));
                        final int airBits = data[start + 2] & 0xFF;
                        final int airMode = airBits >> 5 & 0x7;
                        int toWindow = 0;
                        int toBody = 0;
                        int toFoot = 0;
                        switch (airMode) {
                            case 1: {
                                toBody = 1;
                                break;
                            }
                            case 2: {
                                toBody = 1;
                                toFoot = 1;
                                break;
                            }
                            case 3: {
                                toFoot = 1;
                                break;
                            }
                            case 4: {
                                toWindow = 1;
                                toFoot = 1;
                                break;
                            }
                            case 5: {
                                toWindow = 1;
                                break;
                            }
                        }
                        CanbusFactory.sendParam(18, toWindow);
                        CanbusFactory.sendParam(19, toBody);
                        CanbusFactory.sendParam(20, toFoot);
                        CanbusFactory.sendParam(77, airMode);
                        CanbusFactory.sendParam(13, airBits >> 4 & 0x1);
                        if ((airBits >> 3 & 0x1) == 0x1) {
                            CanbusFactory.sendParam(12, 0);
                        }
                        else if ((airBits >> 2 & 0x1) == 0x1) {
                            CanbusFactory.sendParam(12, 1);
                        }
                        CanbusFactory.sendParam(11, airBits >> 1 & 0x1);
                        if ((airBits >> 0 & 0x1) == 0x1) {
                            CanbusFactory.sendParam(10, 0);
                        }
                        else {
                            CanbusFactory.sendParam(10, 1);
                        }
                        final int fanBits = data[start + 3] & 0xFF;
                        CanbusFactory.sendParam(21, fanBits >> 4 & 0xF);
                        CanbusFactory.sendParam(53, fanBits >> 3 & 0x1);
                        CanbusFactory.sendParam(15, fanBits >> 2 & 0x1);
                        CanbusFactory.sendParam(38, fanBits >> 1 & 0x1);
                        CanbusFactory.sendParam(14, fanBits >> 0 & 0x1);
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            CanbusFactory.sendParam(27, data[start + 5] >> 2 & 0x3F);
                            CanbusFactory.sendParam(28, data[start + 4] >> 2 & 0x3F);
                        }
                        else {
                            CanbusFactory.sendParam(27, data[start + 4] >> 2 & 0x3F);
                            CanbusFactory.sendParam(28, data[start + 5] >> 2 & 0x3F);
                        }
                        CanbusFactory.sendParam(29, data[start + 4] >> 0 & 0x3);
                        CanbusFactory.sendParam(30, data[start + 5] >> 0 & 0x3);
                        break;
                    }
                    default: {
                        final byte switchBits = data[start + 2];
                        CanbusFactory.sendParam(10, switchBits >> 7 & 0x1);
                        CanbusFactory.sendParam(11, switchBits >> 6 & 0x1);
                        CanbusFactory.sendParam(12, switchBits >> 5 & 0x1);
                        CanbusFactory.sendParam(13, switchBits >> 4 & 0x1);
                        CanbusFactory.sendParam(49, switchBits >> 3 & 0x1);
                        CanbusFactory.sendParam(14, switchBits >> 2 & 0x1);
                        CanbusFactory.sendParam(15, switchBits >> 1 & 0x1);
                        CanbusFactory.sendParam(38, switchBits >> 0 & 0x1);
                        final byte windBits = data[start + 3];
                        CanbusFactory.sendParam(18, windBits >> 7 & 0x1);
                        CanbusFactory.sendParam(19, windBits >> 6 & 0x1);
                        CanbusFactory.sendParam(20, windBits >> 5 & 0x1);
                        CanbusFactory.sendParam(21, windBits & 0xF);
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            CanbusFactory.sendParam(27, data[start + 5] & 0xFF);
                            CanbusFactory.sendParam(28, data[start + 4] & 0xFF);
                        }
                        else {
                            CanbusFactory.sendParam(27, data[start + 4] & 0xFF);
                            CanbusFactory.sendParam(28, data[start + 5] & 0xFF);
                        }
                        final byte seatBits = data[start + 6];
                        CanbusFactory.sendParam(54, seatBits >> 7 & 0x1);
                        if (CanBusState.lastSource != 589875) {
                            CanbusFactory.sendParam(29, seatBits >> 4 & 0x3);
                            CanbusFactory.sendParam(30, seatBits >> 0 & 0x3);
                        }
                        CanbusFactory.sendParam(67, seatBits >> 3 & 0x1);
                        switch (CanBusState.lockState) {
                            case 46:
                            case 47:
                            case 48:
                            case 49:
                            case 50:
                            case 51:
                            case 52:
                            case 53:
                            case 54:
                            case 55:
                            case 56:
                            case 57:
                            case 58:
                            case 59:
                            case 63:
                            case 67:
                            case 69:
                            case 71:
                            case 72:
                            case 73: {
                                CanbusFactory.sendParam(53, seatBits >> 6 & 0x1);
                                break;
                            }
                            default: {
                                CanbusFactory.sendParam(53, seatBits >> 2 & 0x1);
                                break;
                            }
                        }
                        if (CanBusState.lastSource == 2949171) {
                            CanbusFactory.sendParamArray(22, new int[] { data[start + 8] >> 7 & 0x1 });
                            CanbusFactory.sendParam(23, data[start + 8] >> 6 & 0x1);
                            CanbusFactory.sendParam(24, data[start + 8] >> 5 & 0x1);
                            CanbusFactory.sendParam(25, data[start + 8] >> 0 & 0xF);
                            CanbusFactory.sendParamArray(26, new int[] { data[start + 7] >> 0 & 0x1 });
                            CanbusFactory.sendParam(50, data[start + 7] >> 1 & 0x1);
                        }
                        break;
                    }
                }
                break;
            }
            case 34: {
                if (!CanBusState.isEnabled()) {
                    break;
                }
                MainControl.setFrontLeft(CommandPackets.radarLevel(data[start + 2] & 0xFF));
                MainControl.setFrontMidLeft(CommandPackets.radarLevel(data[start + 3] & 0xFF));
                MainControl.setFrontMidRight(CommandPackets.radarLevel(data[start + 4] & 0xFF));
                MainControl.setFrontRight(CommandPackets.radarLevel(data[start + 5] & 0xFF));
                break;
            }
            case 35: {
                if (SystemProperties.getBoolean("persist.fyt.radar_click", true)) {
                    final int left = data[start + 2] & 0xFF;
                    final int midLeft = data[start + 3] & 0xFF;
                    final int midRight = data[start + 4] & 0xFF;
                    final int right = data[start + 5] & 0xFF;
                    if (left != 0 || midLeft != 0 || midRight != 0 || right != 0) {
                        if ((CommandPackets.radarLeft != left || CommandPackets.radarMidLeft != midLeft || CommandPackets.radarMidRight != midRight || CommandPackets.radarRight != right) && DataState.phoneActive == 0) {
                            MainControl.setRadarShown(1);
                            CommandPackets.radarTimeout = 6;
                            CanbusKeys.addTicker(CommandPackets.radarHideTask);
                        }
                    }
                    else if (this.lastMode == 0) {
                        MainControl.setRadarShown(0);
                    }
                    CommandPackets.radarLeft = left;
                    CommandPackets.radarMidLeft = midLeft;
                    CommandPackets.radarMidRight = midRight;
                    CommandPackets.radarRight = right;
                }
                MainControl.setRearLeft(CommandPackets.radarLevel(data[start + 2] & 0xFF));
                MainControl.setRearMidLeft(CommandPackets.radarLevel(data[start + 3] & 0xFF));
                MainControl.setRearMidRight(CommandPackets.radarLevel(data[start + 4] & 0xFF));
                MainControl.setRearRight(CommandPackets.radarLevel(data[start + 5] & 0xFF));
                break;
            }
            case 36: {
                final int flag = data[start + 2] & 0x1;
                if (CanBusState.paramValues[119] != 1 || DataState.reverseState != 0) {
                    break;
                }
                if (this.lastFlag == flag) {
                    break;
                }
                this.lastFlag = flag;
                if (flag == 1) {
                    if (!AppLauncher.isSpecialTop()) {
                        this.wasActive = true;
                        AppLauncher.launchVApp();
                    }
                    break;
                }
                if (flag == 0 && this.wasActive && AppLauncher.isSpecialTop()) {
                    CanbusKeys.sendKey(6, 0);
                    CanbusKeys.sendKey(6, 1);
                }
                break;
            }
            case 37: {
                final byte status = data[start + 2];
                final int cameraBit = this.lastMode = (status >> 1 & 0x1);
                switch (CanBusState.lockState) {
                    case 44:
                    case 45:
                    case 70:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79: {
                        if (this.activeFlag == (status >> 1 & 0x1)) {
                            break;
                        }
                        this.activeFlag = (status >> 1 & 0x1);
                        if (CanbusFactory.isBackCarActive()) {
                            break;
                        }
                        if (this.settings.portrait == 1) {
                            if (this.activeFlag == 1) {
                                if (!AppLauncher.isCurrentPageTop()) {
                                    this.autoStarted = true;
                                    AppLauncher.launchPrimary();
                                }
                            }
                            else if (AppLauncher.isCurrentPageTop() && this.autoStarted) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                                this.autoStarted = false;
                            }
                        }
                        else if (this.activeFlag == 1) {
                            if (!AppLauncher.isSpecialTop()) {
                                this.autoStarted = true;
                                AppLauncher.launchVApp();
                            }
                        }
                        else if (AppLauncher.isSpecialTop() && this.autoStarted) {
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                            this.autoStarted = false;
                        }
                        break;
                    }
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 63:
                    case 67:
                    case 69:
                    case 71:
                    case 72:
                    case 73: {
                        if (this.activeFlag == (status >> 1 & 0x1)) {
                            break;
                        }
                        this.activeFlag = (status >> 1 & 0x1);
                        if (this.activeFlag == 0) {
                            MainControl.setFrontLeft(10);
                            MainControl.setFrontMidLeft(10);
                            MainControl.setFrontMidRight(10);
                            MainControl.setFrontRight(10);
                            MainControl.setRearLeft(10);
                            MainControl.setRearMidLeft(10);
                            MainControl.setRearMidRight(10);
                            MainControl.setRearRight(10);
                        }
                        switch (CanBusState.lockState) {
                            case 57:
                            case 58:
                            case 59:
                            case 67: {
                                if (CanbusFactory.isBackCarActive()) {
                                    break;
                                }
                                if (this.settings.portrait == 1) {
                                    if (this.activeFlag == 1) {
                                        if (!AppLauncher.isCurrentPageTop()) {
                                            this.autoStarted = true;
                                            AppLauncher.launchPrimary();
                                        }
                                    }
                                    else if (AppLauncher.isCurrentPageTop() && this.autoStarted) {
                                        CanbusKeys.sendKey(6, 0);
                                        CanbusKeys.sendKey(6, 1);
                                        this.autoStarted = false;
                                    }
                                }
                                else if (this.activeFlag == 1) {
                                    if (!AppLauncher.isSpecialTop()) {
                                        this.autoStarted = true;
                                        AppLauncher.launchVApp();
                                    }
                                }
                                else if (AppLauncher.isSpecialTop() && this.autoStarted) {
                                    CanbusKeys.sendKey(6, 0);
                                    CanbusKeys.sendKey(6, 1);
                                    this.autoStarted = false;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                CanbusFactory.sendParam(122, status >> 2 & 0x3);
                CanbusFactory.sendParam(107, cameraBit);
                CanbusFactory.sendParam(108, status >> 0 & 0x1);
                break;
            }
            case 38: {
                if (!CanBusState.isEnabled()) {
                    break;
                }
                if (this.ready) {
                    break;
                }
                CanbusFactory.sendSteerAngleSigned16(data[start + 2] & 0xFF, data[start + 3] & 0xFF, false, 540);
                break;
            }
            case 39: {
                if (!CanBusState.isEnabled()) {
                    break;
                }
                if (data[start + 1] == 8) {
                    CanBusController3.currentIndex = IntClamp.clamp(data[start + 3] & 0xFF, 0, 30);
                    CanbusFactory.sendParam(123, data[start + 2]);
                    CanbusFactory.sendParam(124, data[start + 3]);
                    CanbusFactory.sendParam(125, data[start + 4]);
                    CanbusFactory.sendParam(126, data[start + 5]);
                    CanbusFactory.sendParam(127, data[start + 6]);
                    CanbusFactory.sendParam(128, data[start + 7]);
                    CanbusFactory.sendParam(129, data[start + 8]);
                    CanbusFactory.sendParam(130, data[start + 9]);
                    break;
                }
                final byte keyCode = data[start + 2];
                final byte keyState = data[start + 3];
                this.codeB = (keyCode & 0xFF);
                int index;
                for (index = 0; index < this.tableB.length && this.codeB != this.tableB[index][0]; ++index) {}
                if (index < this.tableB.length && this.codeB != 0) {
                    this.matchIndexB = index;
                }
                switch (this.codeB) {
                    case 17: {
                        for (int i = 0; i < (keyState & 0xFF); ++i) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;
                    }
                    case 18: {
                        for (int i = 0; i < (keyState & 0xFF); ++i) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;
                    }
                    default: {
                        switch (keyState & 0xFF) {
                            case 1: {
                                if (index < this.tableB.length) {
                                    CanbusKeys.sendKey(this.tableB[index][1], 0);
                                }
                                break;
                            }
                            case 0: {
                                if (this.matchIndexB < this.tableB.length && this.matchIndexB != 255) {
                                    CanbusKeys.sendKey(this.tableB[this.matchIndexB][1], 1);
                                }
                                this.matchIndexB = 255;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 40: {
                if (CanBusState.lastSource == 589875) {
                    CanbusFactory.sendParamArray(29, new int[] { data[start + 2] >> 3 & 0x7 });
                    CanbusFactory.sendParam(30, data[start + 2] >> 0 & 0x7);
                    break;
                }
                final byte keyCode = data[start + 2];
                final byte keyState = data[start + 3];
                this.codeC = (keyCode & 0xFF);
                int index;
                for (index = 0; index < this.tableC.length && this.codeC != this.tableC[index][0]; ++index) {}
                if (index < this.tableC.length && this.codeC != 0) {
                    this.matchIndexC = index;
                }
                switch (this.codeC) {
                    case 64: {
                        for (int i = 0; i < (keyState & 0xFF); ++i) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;
                    }
                    case 65: {
                        for (int i = 0; i < (keyState & 0xFF); ++i) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    }
                    case 80: {
                        for (int i = 0; i < (keyState & 0xFF); ++i) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;
                    }
                    case 81: {
                        for (int i = 0; i < (keyState & 0xFF); ++i) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;
                    }
                    default: {
                        switch (keyState & 0xFF) {
                            case 1: {
                                if (index < this.tableC.length) {
                                    CanbusKeys.sendKey(this.tableC[index][1], 0);
                                }
                                break;
                            }
                            case 0: {
                                if (this.matchIndexC < this.tableC.length && this.matchIndexC != 255) {
                                    CanbusKeys.sendKey(this.tableC[this.matchIndexC][1], 1);
                                }
                                this.matchIndexC = 255;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 41: {
                final byte knob = data[start + 2];
                final byte position = data[start + 3];
                if (knob != 2) {
                    break;
                }
                if (position != this.lastCount) {
                    if (position > this.lastCount) {
                        for (int i = 0; i < position - this.lastCount; ++i) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                    }
                    else if (position < this.lastCount) {
                        for (int i = 0; i < this.lastCount - position; ++i) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                    }
                    this.lastCount = position;
                }
                break;
            }
            case 48: {
                CanbusFactory.updateVersion(new String(data, start + 2, count - 2));
                break;
            }
            case -48: {
                switch (data[start + 3]) {
                    case -91: {
                        if (data[start + 4] == 1) {
                            CanbusKeys.sendKey(4, 0);
                            CanbusKeys.sendKey(4, 1);
                        }
                        break;
                    }
                    case -86: {
                        Log.v("", "rev D0 0xaa2222 .DataMain.sBlackScreen = " + DataState.blackScreen);
                        SerialDeviceSetup.sendMcuData(1, 0, 14);
                        final int blackScreen = DataState.blackScreen;
                        break;
                    }
                    case -16: {
                        Log.v("", "rev D0 0xf0333 .DataMain.sBlackScreen = " + DataState.blackScreen);
                        SerialDeviceSetup.sendMcuData(1, 0, 15);
                        if (DataState.blackScreen == 1) {
                            SerialDeviceSetup.sendMcuData(1, 0, 6);
                        }
                        break;
                    }
                    case 85: {
                        if (data[start + 4] == 1) {
                            CanbusKeys.sendKey(16, 0);
                            CanbusKeys.sendKey(16, 1);
                        }
                        break;
                    }
                    case 90: {
                        if (data[start + 4] == 1) {
                            CanbusKeys.sendKey(3, 0);
                            CanbusKeys.sendKey(3, 1);
                        }
                        break;
                    }
                }
                break;
            }
            case 125: {
                switch (data[start + 2] & 0xFF) {
                    case 1: {
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.setTurnLights(data[start + 3] >> 3 & 0x1, data[start + 3] >> 4 & 0x1, 0);
                        }
                        else {
                            CommandPackets.setTurnLightsSwapped(data[start + 3] >> 3 & 0x1, data[start + 3] >> 4 & 0x1, 0);
                        }
                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[] { 11, data[start + 3] & 0xFF }, null, null);
                        break;
                    }
                    case 3: {
                        final int speed = (data[start + 3] & 0xFF | data[start + 4] << 8 & 0xFF00) / 100;
                        CanbusFactory.sendParam(1031, speed);
                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[] { 1, speed }, null, null);
                        break;
                    }
                    case 8: {
                        CanbusFactory.sendSteerAngleSigned16(data[start + 3], data[start + 4], true, 540);
                        this.ready = true;
                        break;
                    }
                }
                break;
            }
            case 50: {
                final byte front = data[start + 2];
                final byte frontMid = data[start + 3];
                final byte rearMid = data[start + 4];
                final byte rear = data[start + 5];
                MainControl.setLeftRadarFront(CommandPackets.radarLevel(front));
                MainControl.setLeftRadarFrontMid(CommandPackets.radarLevel(frontMid));
                MainControl.setLeftRadarRearMid(CommandPackets.radarLevel(rearMid));
                MainControl.setLeftRadarRear(CommandPackets.radarLevel(rear));
                break;
            }
            case 51: {
                final byte front = data[start + 2];
                final byte frontMid = data[start + 3];
                final byte rearMid = data[start + 4];
                final byte rear = data[start + 5];
                MainControl.setRightRadarFront(CommandPackets.radarLevel(front));
                MainControl.setRightRadarFrontMid(CommandPackets.radarLevel(frontMid));
                MainControl.setRightRadarRearMid(CommandPackets.radarLevel(rearMid));
                MainControl.setRightRadarRear(CommandPackets.radarLevel(rear));
                break;
            }
            case 64: {
                switch (CanBusState.lockState) {
                    case 44:
                    case 45:
                    case 74:
                    case 76:
                    case 77:
                    case 78:
                    case 79: {
                        if (this.lastLevel != data[start + 2]) {
                            final byte level = data[start + 2];
                            this.lastLevel = level;
                            if (level == 0) {
                                if (!AppLauncher.isSpecialTop()) {
                                    this.wasActive = true;
                                    AppLauncher.launchVApp();
                                }
                            }
                            else if (level == 1 && this.wasActive && AppLauncher.isSpecialTop()) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                        }
                        break;
                    }
                    case 75: {
                        if (this.lastLevel != data[start + 2]) {
                            final byte level = data[start + 2];
                            this.lastLevel = level;
                            if (level == 0) {
                                if (!AppLauncher.isCurrentPageTop()) {
                                    this.wasActive = true;
                                    AppLauncher.launchPrimary();
                                }
                            }
                            else if (level == 1 && this.wasActive && AppLauncher.isCurrentPageTop()) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 65: {
                switch (data[start + 2]) {
                    case -128: {
                        CanbusFactory.sendParam(136, data[start + 3] & 0xFF);
                        CanbusFactory.sendParam(137, data[start + 4] & 0xFF);
                        CanbusFactory.sendParam(138, data[start + 5] & 0xFF);
                        CanbusFactory.sendParam(139, data[start + 6] & 0xFF);
                        CanbusFactory.sendParam(151, data[start + 7] & 0xFF);
                        CanbusFactory.sendParam(152, data[start + 8] & 0xFF);
                        break;
                    }
                    case -127: {
                        CanbusFactory.sendParamArray(161, new int[] { data[start + 3] >> 4 & 0x3 });
                        if ((data[start + 3] & 0x3) == 1) {
                            if (DataState.blackScreen == 1) {
                                CanbusKeys.sendKey(25, 0);
                                CanbusKeys.sendKey(25, 1);
                            }
                        }
                        else if ((data[start + 3] & 0x3) == 2 && DataState.blackScreen == 0) {
                            CanbusKeys.sendKey(25, 0);
                            CanbusKeys.sendKey(25, 1);
                        }
                        if ((data[start + 3] >> 2 & 0x3) == 2) {
                            if (EqState.loopIndex == 1) {
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            }
                        }
                        else if ((data[start + 3] >> 2 & 0x3) == 1 && EqState.loopIndex == 0) {
                            CanbusKeys.sendKey(12, 0);
                            CanbusKeys.sendKey(12, 1);
                        }
                        break;
                    }
                    case -88: {
                        CanbusFactory.sendParamArray(153, new int[] { data[start + 3] >> 5 & 0x1 });
                        CanbusFactory.sendParam(154, data[start + 3] >> 4 & 0x1);
                        CanbusFactory.sendParam(155, data[start + 3] >> 2 & 0x3);
                        CanbusFactory.sendParam(156, data[start + 3] >> 0 & 0x3);
                        break;
                    }
                    case 64: {
                        CanbusFactory.sendParamArray(131, new int[] { data[start + 3] >> 0 & 0xF });
                        CanbusFactory.sendParam(132, data[start + 3] >> 4 & 0xF);
                        CanbusFactory.sendParamArray(133, new int[] { data[start + 4] >> 0 & 0xF });
                        CanbusFactory.sendParam(134, data[start + 4] >> 4 & 0xF);
                        CanbusFactory.sendParam(135, data[start + 4] >> 0 & 0xF);
                        break;
                    }
                    case 1: {
                        final byte doorBits = data[start + 3];
                        CanbusFactory.sendParam(101, doorBits >> 7 & 0x1);
                        CanbusFactory.sendParam(102, doorBits >> 6 & 0x1);
                        CanbusFactory.sendParam(103, doorBits >> 5 & 0x1);
                        CanbusFactory.sendParam(5, doorBits >> 4 & 0x1);
                        CanbusFactory.sendParam(4, doorBits >> 3 & 0x1);
                        CanbusFactory.sendParam(3, doorBits >> 2 & 0x1);
                        if (CanBusState.doorSwap == 0) {
                            CanbusFactory.sendParam(1, doorBits >> 0 & 0x1);
                            CanbusFactory.sendParam(2, doorBits >> 1 & 0x1);
                        }
                        else {
                            CanbusFactory.sendParam(1, doorBits >> 1 & 0x1);
                            CanbusFactory.sendParam(2, doorBits >> 0 & 0x1);
                        }
                        break;
                    }
                    case 2: {
                        CanbusFactory.sendParamArray(110, new int[] { data[start + 3] << 8 & 0xFF00 | data[start + 4] << 0 & 0xFF });
                        CanbusFactory.sendParam(1032, data[start + 3] << 8 & 0xFF00 | data[start + 4] << 0 & 0xFF);
                        CanbusFactory.sendParamArray(109, new int[] { data[start + 5] << 8 & 0xFF00 | data[start + 6] << 0 & 0xFF });
                        final int speed = (data[start + 5] << 8 & 0xFF00 | data[start + 6] & 0xFF) / 100;
                        CanbusFactory.sendParam(1031, speed);
                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[] { 1, speed }, null, null);
                        CanbusFactory.sendParam(105, data[start + 7] << 8 & 0xFF00 | data[start + 8] << 0 & 0xFF);
                        CanbusFactory.sendParamArray(121, new int[] { data[start + 9] << 8 & 0xFF00 | data[start + 10] << 0 & 0xFF });
                        CanbusFactory.sendParam(106, data[start + 11] << 16 & 0xFF0000 | data[start + 12] << 8 & 0xFF00 | data[start + 13] << 0 & 0xFF);
                        CanbusFactory.sendParam(104, data[start + 14] & 0xFF);
                        if (CanBusState.isEnabled()) {
                            int temperature = data[start + 10] & 0xFF | data[start + 9] << 8 & 0xFF00;
                            if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                                // Fahrenheit, flagged with 0x10000000
                                temperature = ((temperature & 0x8000) != 0 ? 1320 - (65536 - temperature) * 9 / 5 : temperature * 9 / 5 + 1320) / 10 * 10 | 0x10000000;
                            }
                            else if ((temperature & 0x8000) != 0) {
                                temperature = 1000 - (65536 - temperature);
                            }
                            else {
                                temperature += 1000;
                            }
                            MainControl.setOutsideTemp(temperature);
                        }
                        break;
                    }
                    case 3: {
                        final byte lightBits = data[start + 3];
                        CanbusFactory.sendParam(99, lightBits >> 7 & 0x1);
                        CanbusFactory.sendParam(100, lightBits >> 6 & 0x1);
                        break;
                    }
                    case 4: {
                        if (CanBusState.lockState == 81) {
                            final int duck = data[start + 3] >> 4 & 0xF;
                            if (this.duckState != duck) {
                                if (duck != 0) {
                                    if (EqState.loopIndex != 1) {
                                        final int reduced = (this.savedVolume = EqState.channelCount) / 5;
                                        SoundManager.applyVolumeToAudio((reduced < 1) ? 1 : reduced);
                                    }
                                }
                                else {
                                    SoundManager.applyVolumeToAudio(this.savedVolume);
                                }
                                this.duckState = duck;
                            }
                            CanbusFactory.sendParam(157, data[start + 3] >> 7 & 0x1);
                            CanbusFactory.sendParam(158, data[start + 3] >> 6 & 0x1);
                            CanbusFactory.sendParam(159, data[start + 3] >> 5 & 0x1);
                            CanbusFactory.sendParam(160, data[start + 3] >> 4 & 0x1);
                        }
                        else {
                            CanbusFactory.sendParam(146, data[start + 3] << 8 & 0xFF00 | data[start + 4] & 0xFF);
                            CanbusFactory.sendParam(147, data[start + 5] << 8 & 0xFF00 | data[start + 6] & 0xFF);
                            CanbusFactory.sendParam(148, data[start + 7] << 8 & 0xFF00 | data[start + 8] & 0xFF);
                            CanbusFactory.sendParam(149, data[start + 9] << 8 & 0xFF00 | data[start + 10] & 0xFF);
                            CanbusFactory.sendParamArray(150, new int[] { data[start + 11] << 8 & 0xFF00 | data[start + 12] & 0xFF });
                        }
                        break;
                    }
                    case 17: {
                        CanbusFactory.sendParamArray(113, new int[] { data[start + 3] >> 6 & 0x3 });
                        CanbusFactory.sendParam(114, data[start + 3] >> 5 & 0x1);
                        CanbusFactory.sendParam(115, data[start + 3] >> 4 & 0x1);
                        CanbusFactory.sendParam(116, data[start + 3] >> 3 & 0x1);
                        CanbusFactory.sendParam(117, data[start + 3] >> 0 & 0x7);
                        CanbusFactory.sendParamArray(140, new int[] { data[start + 4] >> 7 & 0x1 });
                        CanbusFactory.sendParam(141, data[start + 4] >> 6 & 0x1);
                        CanbusFactory.sendParam(142, data[start + 4] >> 5 & 0x1);
                        break;
                    }
                    case 18: {
                        CanbusFactory.sendParamArray(143, new int[] { data[start + 3] >> 7 & 0x1 });
                        CanbusFactory.sendParamArray(144, new int[] { data[start + 4] & 0xFF | (data[start + 3] & 0xF) << 8 & 0xFF00 });
                        break;
                    }
                    case 19: {
                        CanbusFactory.sendParamArray(145, new int[] { data[start + 4] & 0xFF | (data[start + 3] & 0x3F) << 8 & 0xFF00 });
                        break;
                    }
                }
                break;
            }
        }
    }
    
    @Override
    public void onBytes(final byte[] bytes) {
        if (bytes != null) {
            SystemServices.getLogger().log(LogType.CANBUS, "" + HexFormatter.toHexString(bytes, 0, bytes.length));
        }
        if (bytes == null || bytes.length <= 0) {
            SystemController.sleepQuietly(100L);
            return;
        }
        if (this.bufferLength + bytes.length > 1024) {
            this.bufferLength = 0;
            this.scanPos = 0;
            this.frameEnd = 0;
        }
        System.arraycopy(bytes, 0, this.buffer, this.bufferLength, bytes.length);
        this.bufferLength += bytes.length;
        // finish a frame left incomplete by the previous chunk
        if (this.frameEnd != 0) {
            if (this.frameEnd >= this.bufferLength) {
                return;
            }
            byte checksum = this.buffer[1];
            for (int pos = 2; pos < this.frameEnd; ++pos) {
                checksum += this.buffer[pos];
            }
            if ((byte)(checksum ^ 0xFF) == this.buffer[this.frameEnd]) {
                this.parseFrame(this.buffer, 1, this.frameEnd - 1);
                AppState.routeQueue.send(new byte[] { -1 });
                this.scanPos = this.frameEnd + 1;
            }
            else {
                this.scanPos = 1;
            }
            this.frameEnd = 0;
        }
        // frames start with 0x2E, byte 2 holds the payload length, the last byte the inverted sum
        for (int limit = this.bufferLength - 2; this.scanPos < limit; ++this.scanPos) {
            if (this.buffer[this.scanPos] == 46) {
                this.frameEnd = (this.buffer[this.scanPos + 2] & 0xFF);
                if ((this.frameEnd += this.scanPos + 3) >= this.bufferLength) {
                    this.frameEnd -= this.scanPos;
                    break;
                }
                byte checksum = this.buffer[this.scanPos + 1];
                for (int pos = this.scanPos + 2; pos < this.frameEnd; ++pos) {
                    checksum += this.buffer[pos];
                }
                if ((byte)(checksum ^ 0xFF) == this.buffer[this.frameEnd]) {
                    this.parseFrame(this.buffer, this.scanPos + 1, this.frameEnd - this.scanPos - 1);
                    AppState.routeQueue.send(new byte[] { -1 });
                    this.scanPos = this.frameEnd;
                }
                else {
                    ++this.scanPos;
                }
                this.frameEnd = 0;
            }
        }
        if (this.scanPos != 0) {
            if ((this.bufferLength -= this.scanPos) != 0) {
                System.arraycopy(this.buffer, this.scanPos, this.buffer, 0, this.bufferLength);
            }
            this.scanPos = 0;
        }
    }
    
    public final int angleToSector(int degrees) {
        if (degrees > 360) {
            degrees %= 360;
        }
        if (degrees < 0) {
            degrees = 360 - Math.abs(degrees % 360);
        }
        return (degrees <= 22.5 && degrees >= 0) || (degrees >= 337.5 && degrees <= 360) ? 0 : ((degrees > 22.5 && degrees < 67.5) ? 2 : ((degrees >= 67.5 && degrees <= 112.5) ? 4 : ((degrees > 112.5 && degrees < 157.5) ? 6 : ((degrees >= 157.5 && degrees <= 202.5) ? 8 : ((degrees > 202.5 && degrees < 247.5) ? 10 : ((degrees >= 247.5 && degrees <= 292.5) ? 12 : ((degrees > 292.5 && degrees < 337.5) ? 14 : 15)))))));
    }
    
    public final void sendSlotPacket() {
        if (this.slotIndex >= 0 && this.slotIndex < CanBusController3.slotValues.length && (this.navActive != 0 || this.direction != 0)) {
            final int x = this.posX * 10;
            final int y = this.posY * 10;
            SerialDeviceSetup.sendMcuData(227, 162, 16, this.navActive << 6 & 0x40 | this.brightFlag << 7 & 0x80, this.angleToSector(this.direction), x >> 8 & 0xFF, x & 0xFF, y >> 8 & 0xFF, y & 0xFF, CanBusController3.slotValues[this.slotIndex], 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }
    
    public final void init() {
        CanBusController3.pendingSends.put(0, new DelayedSend(0, 100));
    }
    
    @Override
    public void onRelease() {
        CanbusKeys.removeTimer(this.pollingTask);
        CanbusFactory.removeFromQueueJ(this.countdownTask);
        EqChannels.timerD.removeRunnable(this.resendTask);
        EqChannels.timerE.removeRunnable(this.resendTask);
        EventBus.radioNotifier.removeRunnable(this.countdownTask);
        SyncLocks.readLock.removeRunnable(this.headingTask);
        CanbusFactory.removeFromQueueJ(this.refreshTask);
        ChannelTable.accNotifier.removeRunnable(this.queryTask);
        ChannelTable.reverseNotifier.removeRunnable(this.modeCheck);
        ChannelTable.accNotifier.removeRunnable(this.prepareTask);
        CanbusKeys.removeTicker(this.emptyPacketTask);
        CanbusKeys.removeTicker(this.repeatTask);
        EqChannels.timerD.removeRunnable(this.syncTask);
        CanbusKeys.removeTicker(this.enableTask);
        CanbusKeys.removeTicker(this.trackTask);
        EqChannels.timerT.removeRunnable(this.sourceTask);
        BtNotifiers.phoneStateNotifier.removeRunnable(this.lightTask);
        CanbusFactory.removeFromQueueJ(this.clockTask);
        ChannelTable.appNotifier.removeRunnable(this.stateTask);
        this.logger.release();
        CanbusFactory.removeFromQueueH(this.cameraCheck);
    }
    
    public final void setSettingOne(final int value) {
        int clamped = value;
        if (clamped < 0) {
            clamped = 0;
        }
        else if (clamped > 1) {
            clamped = 1;
        }
        CanBusController3.settingOne = clamped;
        CanbusFactory.sendParam(118, clamped);
        SerialDeviceSetup.sendMcuData(227, -58, 2, 0, CanBusController3.settingOne);
        if (this.logger.loadInt(1, 0) != CanBusController3.settingOne) {
            this.logger.setCachedInt(1, CanBusController3.settingOne);
        }
    }
    
    public final void setSettingTwo(final int value) {
        int clamped = value;
        if (clamped < 0) {
            clamped = 0;
        }
        else if (clamped > 1) {
            clamped = 1;
        }
        CanBusController3.settingTwo = clamped;
        CanbusFactory.sendParam(119, clamped);
        SerialDeviceSetup.sendMcuData(227, -58, 2, 2, CanBusController3.settingTwo);
        if (this.logger.loadInt(2, 0) != CanBusController3.settingTwo) {
            this.logger.setCachedInt(2, CanBusController3.settingTwo);
        }
    }
    
    public final void setSettingThree(final int value) {
        int clamped = value;
        if (clamped < 0) {
            clamped = 0;
        }
        else if (clamped > 3) {
            clamped = 3;
        }
        CanBusController3.settingThree = clamped;
        CanbusFactory.sendParam(120, clamped);
        SerialDeviceSetup.sendMcuData(227, -58, 2, 3, CanBusController3.settingThree);
        if (this.logger.loadInt(3, 0) != CanBusController3.settingThree) {
            this.logger.setCachedInt(3, CanBusController3.settingThree);
        }
    }
    
    public final void sendStatusReport() {
        if (DataState.phoneActive == 1) {
            SerialDeviceSetup.sendMcuData(227, 208, 2, 17, 8);
            return;
        }
        switch (DataState.currentAppId) {
            case 1: {
                final int frequency = TimeState.frequency;
                switch (TimeState.band) {
                    case 0:
                    case 1: {
                        SerialDeviceSetup.sendMcuData(227, 208, 5, 17, 5, frequency % 100, frequency % 10000 / 100, frequency / 10000);
                        break;
                    }
                    case 65536:
                    case 65537:
                    case 65538: {
                        final int scaled = TimeState.frequency * 10;
                        SerialDeviceSetup.sendMcuData(227, 208, 5, 17, 4, scaled % 100, scaled % 10000 / 100, scaled / 10000);
                        break;
                    }
                }
                break;
            }
            case 2:
            case 3: {
                SerialDeviceSetup.sendMcuData(227, 208, 2, 17, 1);
                break;
            }
            case 8:
            case 10: {
                final int track = DataState.trackNumber;
                final int seconds = DataState.playSeconds;
                SerialDeviceSetup.sendMcuData(227, 208, 7, 17, 3, track % 100, track / 100, seconds / 3600, seconds % 3600 / 60, seconds % 60);
                break;
            }
            case 9: {
                final int track = DataState.trackNumber;
                final int seconds = DataState.playSeconds;
                SerialDeviceSetup.sendMcuData(227, 208, 7, 17, 6, track % 100, track / 100, seconds / 3600, seconds % 3600 / 60, seconds % 60);
                break;
            }
            default: {
                SerialDeviceSetup.sendMcuData(227, 208, 2, 17, 7);
                break;
            }
        }
    }
    
    public final void sendSpeedLimit() {
        int speed = 0;
        if (EqState.loopIndex == 1 || EqState.filteredValue == 0) {
            speed = 0;
        }
        else {
            speed = EqState.filteredValue;
        }
        SerialDeviceSetup.sendMcuData(227, 208, 3, 17, 2, speed);
    }
    
    static {
        slotValues = new int[0];
        levelTable = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 30, 30, 30, 30, 30, 30 };
        CanBusController3.settingOne = 0;
        CanBusController3.settingTwo = 0;
        CanBusController3.settingThree = 0;
        CanBusController3.currentIndex = 0;
    }
    
    public static class DelayedSend implements Runnable
    {
        public int value;
        public boolean pending = false;
        public final int code;
        public final int delayMs;
        
        public DelayedSend(final int code, final int delayMs) {
            this.code = code;
            this.delayMs = delayMs;
        }
        
        public synchronized void scheduleValue(final int nextValue) {
            this.value = nextValue;
            if (!this.pending) {
                this.pending = true;
                KeepAliveHandler.getInstance().postDelayed(this, this.delayMs);
            }
        }
        
        @Override
        public synchronized void run() {
            SerialDeviceSetup.sendMcuData(227, 160, 2, this.code, this.value);
            this.pending = false;
        }
    }
}
