package app.canbus;

import dev.ToolkitDev;
import android.os.SystemProperties;
import app.audio.VolumeState;
import module.main.DataMain;
import app.task.TaskRunner;
import util.IReceiver;
import app.util.PackageUtil;
import app.util.SettingsStore;

/**
 * Holds the runnables this module posts through TaskRunner, plus the lookup tables and state it
 * keeps between calls. Every MCU message here goes out through CanSender.sendMcuData with 0xe3 as
 * the first argument.
 */
public class AirController4 extends BaseModule implements IReceiver {
    public static int sharedMode;
    public static int sharedLevel;
    public static int sharedFlags;
    public static int sharedCount;
    public static int defaultStep = 3;
    /**
     * 29 entries.
     */
    public static int[] frameLengths = {1, 1, 4, 5, 2, 3, 8, 9, 8, 1, 65, 35, 33, 1, 1, 64, 1, 34, 33, 9, 1, 36, 37, 33, 40, 34,
            35, 33, 41};
    public static int maxByte = 255;
    /**
     * 37 entries rising from 0 to 63. Steps are 3 up to 12, then 2 up to 50, then 1 up to 63. For
     * example, index 4 gives 12 and index 24 gives 51.
     */
    public static final int[] levelSteps = {0, 3, 6, 9, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46,
            48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};
    public AutonaviReceiver autonaviReceiver;
    public int mainTableCount;
    public int extraTableCount;
    public int statusTableCount;
    public int settingTableCount;
    public int[] currentValues = new int[7];
    public int[] previousValues = new int[7];
    public int[] pendingValues = new int[7];
    public int[] targetValues = new int[7];
    public int[][] shortRows = new int[5][];
    public int[][] longRows = new int[15][];
    public int dataIndex = 0;
    /**
     * Each row is a {key, value} pair. Keys are in ascending order.
     */
    public int[][] mainTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {11, 63}, {19, 3}, {20, 4},
            {21, 6}, {22, 29}, {32, 5}, {33, 1}, {34, 12}, {35, 9}, {36, 54}, {37, 58}, {38, 55}, {48, 62}, {129, 7},
            {130, 8}, {131, 4}, {132, 3}, {133, 34}, {134, 35}, {135, 25}, {136, 2}};
    public int extraTableIndex = 0;
    public int[][] extraTable = {{22, 29}, {129, 7}, {130, 8}, {133, 31}, {134, 30}, {135, 25}};
    public int statusTableIndex = 0;
    /**
     * Rows are {key, value} pairs with ascending keys. Key 34 is the only row with a negative
     * value (-1).
     */
    public int[][] statusTable = {{1, 7}, {2, 8}, {3, 0}, {4, 34}, {5, 35}, {6, 32}, {7, 33}, {8, 29}, {9, 6}, {10, 21}, {11, 5},
            {12, 22}, {13, 56}, {14, 54}, {15, 1}, {16, 38}, {17, 63}, {18, 72}, {19, 71}, {20, 55}, {21, 13}, {22, 2},
            {23, 18}, {24, 26}, {25, 12}, {26, 5}, {27, 5}, {33, 16}, {34, -1}, {35, 62}, {36, 18}};
    public boolean requestCombination = false;
    public int currentValue = 0;
    public int settingTableIndex = 0;
    public int[][] settingTable = {{1, 18}, {2, 26}, {17, 75}, {18, 74}, {19, 18}, {20, 54}, {21, 53}, {32, 6}};
    public final byte[] buffer = new byte[1024];
    public int pendingPosition = 0;
    public int bufferOffset = 0;
    public int readPosition = 0;
    public int writePosition = 0;
    public boolean blockRunning = false;
    public int touchCounter = 0;
    public Runnable fourCameraResetTask = new Runnable() {
        @Override
        public void run() {
            // Any one of these enables the reset: camera type 1, the four-camera package being
            // installed, or the system property being true.
            if (DataMain.cameraType == 1 || PackageUtil.isPackageAvailable("com.valdetra.fourcamera2")
                    || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                // The third argument is the count of bytes after it. Here 0x02 is followed by two
                // bytes; the same rule holds for every call in this class.
                ToolkitDev.sendMcuData(0xe3, 0x90, 0x02, 0x1d, 0x00);
                ToolkitDev.sendMcuData(0xe3, 0x90, 0x02, 0x1e, 0x00);
            }
        }
    };
    // countdown of poll rounds left before the poll tasks are removed
    public byte doorLockPending = 8;
    public Runnable startPollingTask = new Runnable() {
        @Override
        public void run() {
            TaskRunner.post(AirController4.primaryPollTask(AirController4.this));
            int carType = CarConfig.carType;
            // Only these car types get the secondary poll task; every other type runs the primary
            // one alone.
            if (carType == 2 || carType == 7 || carType == 17 || carType == 23 || carType == 29 || carType == 14
                    || carType == 15 || carType == 80 || carType == 81) {
                TaskRunner.post(AirController4.secondaryPollTask(AirController4.this));
            }
            AirController4 outer = AirController4.this;
            outer.pollState = -1;
            // Restarts the countdown so a new start always gets seven poll rounds, even if an
            // earlier round was cut short.
            outer.doorLockPending = 8;
        }
    };
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            AirController4 outer = AirController4.this;
            // Pre-decrement: from 8 this branch sends on seven runs (7 down to 1); the eighth run
            // reaches 0 and stops polling instead.
            if (--outer.doorLockPending > 0) {
                ToolkitDev.sendMcuData(0xe3, 0x81, 0x01, DataMain.accOn);
                // The ACC byte goes out on every round, but the stored settings are only
                // re-applied while ACC is on.
                if (DataMain.accOn == 1) {
                    AirController4 self = AirController4.this;
                    // Key 2 defaults to 0 when nothing is stored.
                    AirController4.applyStoredMode(self, AirController4.settingsOf(self).getInt(2, 0));
                    int carType = CarConfig.carType;
                    if (carType == 8 || carType == 14 || carType == 29) {
                        AirController4 target = AirController4.this;
                        // Key 3 defaults to 3 when nothing is stored. Only car types 8, 14 and 29
                        // have it re-applied.
                        AirController4.applyStoredOption(target, AirController4.settingsOf(target).getInt(3, 3), false);
                    }
                    ToolkitDev.sendMcuData(0xe3, 0x90, 0x02, 0x30, 0x00);
                    ToolkitDev.sendMcuData(0xe3, 0x90, 0x02, 0x32, 0x00);
                    ToolkitDev.sendMcuData(0xe3, 0x90, 0x02, 0x25, 0x00);
                    ToolkitDev.sendMcuData(0xe3, 0x83, 0x02, 0x32, 0x01);
                }
            } else {
                // Both poll tasks are removed here whether or not the secondary one was posted.
                TaskRunner.remove(AirController4.primaryPollTask(outer));
                TaskRunner.remove(AirController4.secondaryPollTask(AirController4.this));
                // Restores the full count so the next polling round again gets seven sends.
                AirController4.this.doorLockPending = 8;
            }
        }
    };
    public Runnable requestTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.sendMcuData(0xe3, 0x84, 0x02, 0x08, 0x01);
        }
    };
    public int pollState = 0;
    public boolean isSet360 = false;
    public Runnable fourCameraQueryTask = new Runnable() {
        @Override
        public void run() {
            // Here camera type 1 alone does not enable the query. Only the package or the property
            // does.
            if (PackageUtil.isPackageAvailable("com.valdetra.fourcamera2")
                    || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                // The listed car types never get the query; all other types do once the package or
                // property check passes.
                switch (CarConfig.carType) {
                    case 49:
                    case 50:
                    case 51:
                    case 56:
                    case 57:
                    case 58:
                    case 75:
                    case 111:
                    case 122:
                    case 133:
                        break;
                    default:
                        ToolkitDev.sendMcuData(0xe3, 0x90, 0x03, 0x7d, 0x08, 0x00);
                        break;
                }
            }
        }
    };
    // reports the current source app to the MCU
    public Runnable dispatchTask = new Runnable() {
        @Override
        public void run() {
            // With ACC off, 0x00 is always sent whatever the current app is.
            if (DataMain.accOn == 0) {
                ToolkitDev.sendMcuData(0xe3, 0xef, 0x03, 0x7d, 0xf1, 0x00);
            } else {
                int source = DataMain.currentAppId;
                // App id 5 maps to 0x01, app id 13 to 0x02, and any other id to 0x0f.
                if (source != 5) {
                    if (source != 13) {
                        ToolkitDev.sendMcuData(0xe3, 0xef, 0x03, 0x7d, 0xf1, 0x0f);
                    } else {
                        ToolkitDev.sendMcuData(0xe3, 0xef, 0x03, 0x7d, 0xf1, 0x02);
                    }
                } else {
                    ToolkitDev.sendMcuData(0xe3, 0xef, 0x03, 0x7d, 0xf1, 0x01);
                }
            }
        }
    };
    public Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            int volume = VolumeState.volume;
            // A muted state or a zero volume both send 0. Otherwise the volume is sent as read,
            // with no clamp to a byte range.
            ToolkitDev.sendMcuData(0xe3, 0x84, 0x02, 0x07, VolumeState.muted == 1 || VolumeState.volume == 0 ? 0 : volume);
        }
    };
    // sends the model code that belongs to the configured car type
    public Runnable carModelTask = new Runnable() {
        @Override
        public void run() {
            // Several car types share one model code, e.g. 32, 37, 53 and 123 all send 130.
            switch (CarConfig.carType) {
                case 25:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 80);
                    return;
                case 27:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 81);
                    return;
                case 29:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 128);
                    return;
                case 31:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 129);
                    return;
                case 32:
                case 37:
                case 53:
                case 123:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 130);
                    return;
                case 40:
                case 47:
                case 48:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 131);
                    return;
                case 41:
                case 42:
                case 95:
                case 97:
                case 99:
                case 120:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 133);
                    return;
                case 52:
                case 134:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 96);
                    return;
                case 60:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 144);
                    return;
                case 62:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 145);
                    return;
                case 66:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 13);
                    return;
                case 67:
                case 129:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 27);
                    return;
                case 68:
                case 130:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 28);
                    return;
                case 69:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 9);
                    return;
                case 70:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 8);
                    return;
                case 71:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 64);
                    return;
                case 72:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 65);
                    return;
                case 73:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 97);
                    return;
                case 77:
                case 78:
                case 94:
                case 96:
                case 98:
                case 121:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 132);
                    return;
                case 82:
                case 83:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 146);
                    return;
                case 84:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 32);
                    return;
                case 85:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 33);
                    return;
                case 86:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 48);
                    return;
                case 87:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 49);
                    return;
                case 90:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 100);
                    return;
                case 91:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 101);
                    return;
                case 92:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 98);
                    return;
                case 93:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 99);
                    return;
                case 108:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 31);
                    return;
                case 115:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 34);
                    return;
                case 116:
                case 117:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 147);
                    return;
                case 118:
                case 119:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 148);
                    return;
                case 124:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 35);
                    return;
                case 125:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 17);
                    return;
                case 126:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 16);
                    return;
                case 127:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 26);
                    return;
                case 128:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 25);
                    return;
                case 131:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 29);
                    return;
                case 132:
                    ToolkitDev.sendMcuData(0xe3, 0xe2, 0x01, 30);
                    return;
                // Unlisted car types send nothing, so the MCU gets no model code for them.
                default:
                    return;
            }
        }
    };
    public final int limitLow;
    public final int limitMid;
    public final int limitHigh;
    public SettingsStore settings;
    public Runnable pendingTask;
    public long lastTime;
    public int signalValue;
    public String currentText;
    public String lastText;
    public int lastMode;
    public int dimLevel;
    public int lastSource;
    public int lastFlags;
    public int lastSpeed;
    public int lastAngle;
    public int lastTemp;
    public int lastFan;
    public int lastGear;
    public int lastDoor;
    public int lastLight;
    public int lastRadar;
    public final Runnable initTask;
    public int initState;
    public Runnable refreshTask;
    public float scale;
    public int displayWidth;
    public int displayHeight;
    public Runnable titleTask;
    public Runnable naviTask;
    public Runnable timeTask;
    public Runnable lightTask;
    public Runnable doorTask;
    public Runnable radarTask;
    public Runnable cameraTask;
    public Runnable powerTask;
    public Runnable resetTask;
    public Runnable syncTask;
    public int syncState;
    public String syncText;
    public Runnable textTask;
    public int keyCode;
    public Runnable keyTask;
    public int retryState;
    public Runnable retryTask;
}
