package module.canbus;
import module.bt.DataBt;
import module.radio.EventRadio;
import module.radio.DataRadio;
import module.sound.DataSound;
import app.canbus.BaseModule;
import app.canbus.CanbusFactory;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.os.SystemProperties;

import app.App;
import app.bluetooth.BtState;
import app.DataApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus2.CanbusKeys;
import dev.ToolkitDev;
import module.sound.HandlerSound;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;

/**
 * This class handles key frames and vehicle-state frames from the CAN box and sends commands back
 * to the MCU. DataCanbus.sCanbusId chooses which key map and which per-model extras apply.
 */
public class CAR_0025_XP1_GM_H extends BaseModule {

    public String phoneNumber;//モバイル情報キャッシュ

    // Each map row: {key code from the CAN box, system key code}
    public int[][] defaultCodeMap = new int[][]
            {{129, 7}, {130, 8}, {131, 3}, {132, 4}, {133, 2}, {134, 13}, {135, 12}, {136, 13}, {137, 12},
                    {1, 25},
                    {2, 3},
                    {3, 4},
                    {4, 29},
                    {5, 38},
                    {6, 6},
                    {7, 21},
                    {8, 22},
                    {9, 12},
                    {10, 40},
                    {11, 41},
                    {12, 42},
                    {13, 43},
                    {14, 44},
                    {15, 45},
                    {16, 11},
                    {17, 11},
                    {18, 79},
                    {19, 56},
                    {20, 2},
                    {21, 39},
                    {22, 29},
                    {27, 16},
                    {28, 34}, {29, 35}, {30, 44}, {31, 45},
                    {64, 53},
                    {80, 5},
                    {81, 2}, {82, 16}, {83, 5}, {84, 54},
                    {85, 1}, {86, 1}, {87, 1}, {88, 32}, {89, 33}, {90, 34}, {91, 35} };



    public int[][] codeMapB = new int[][]{
            {129,7},{130,8},{131,3},{132,4},{133,2},{134,13},{135,12},{136,13},{137,12},
            {1,41},
            {2,12},
            {3,6},
            {4,2},
            {5,21},
            {6,3},
            {7,25},
            {8,29},
            {9,1},
            {10,42},
            {11,43},
            {12,44},
            {13,45},
            {14,-1},
            {15,-1},
            {16,39},
            {17,11},
            {18,29},
            {19,56},
            {20,38},
            {21,40},
            {22,4},
            {27,16},
            {28,-1},
            {29,-1},
            {52,-1},
            {53,-1},
            {54,22},
            {64,53}};

    public int[][] codeMapH = new int[][]{
            {129,7},
            {130,8},
            {131,4},
            {132,3},
            {133,2},
            {134,18},
            {135,12},
            {1,8},
            {2,7},
            {3,4},
            {4,3},
            {5,2},
            {6,1},
            {7,12},
            {8,40},
            {9,41},
            {10,3},
            {12,6},
            {13,38},
            {14,11},
            {15,11},
            {18,13},
            {19,36},
            {20,24},
            {21,12},
            {22,45},
            {23,33},
            {24,32},
            {25,27},
            {52,27},
            {26,28},
            {53,28}
    };


    public int[][] codeMapI = new int[][]{
            {129,7},
            {130,8},
            {131,27},
            {132,28},
            {133,2},
            {134,13},
            {135,12},
            {11,0},
            {9,3},
            {6,4},
            {80,38},
            {2,6},
            {18,18},
            {12,40},
            {13,41},
            {14,42},
            {15,43},
            {30,44},
            {31,45},
            {17,11},
            {5,2},
            {10,39},
            {3,5},
            {23,7},
            {24,8},
            {25,33},
            {26,32},
            {19,78},
            {27,16},
            {1,5},
            {22,2},
            {20,1},
    };

    public int[][] codeMapJ = new int[][]{
            {129,7},
            {130,8},
            {131,27},
            {132,28},
            {133,2},
            {134,13},
            {135,12},
            {1,5},
            {22,2},
            {27,1},
            {18,18},
            {9,3},
            {6,4},
            {12,40},
            {13,41},
            {14,42},
            {15,43},
            {30,44},
            {31,45},
            {82,10},
            {19,65},
            {2,6},
            {23,7},
            {24,8},
            {25,33},
            {26,32},
            {20,63},
            {80,16},
            {4,58},
            {5,21},
            {10,39},
            {82,78},
            {17,11}};

    public int[][] codeMapK = new int[][]{
            {129,26},
            {130,8},
            {131,7},
            {132,28},
            {133,2},
            {134,2},
            {135,3},
            {136,4},
            {137,18},
            {1,5},
            {22,2},
            {27,1},
            {18,18},
            {9,3},
            {6,4},
            {12,40},
            {13,41},
            {14,42},
            {15,43},
            {30,44},
            {31,45},
            {82,10},
            {19,65},
            {2,6},
            {23,7},
            {24,8},
            {25,33},
            {26,32},
            {20,63},
            {80,16},
            {4,58},
            {5,21},
            {10,39},
            {82,78},
            {17,11}};



    public int[][] codeMapL = new int[][]{
            {1,7},
            {2,8},
            {3,67},
            {4,68},
            {5,2},
            {6,3},
            {7,4},
            {8,9},
            {9,16},
    };


    public int[][] codeMapM = new int[][]{
            {1,0},
            {2,3},
            {3,4},
            {4,29},
            {5,13},
            {6,6},
            {7,24},
            {8,6},
            {9,12},
            {10,40},
            {11,41},
            {12,42},
            {13,43},
            {14,44},
            {15,45},
            {17,11},
            {18,63},
            {19,56},
            {22,29},
            {23,7},
            {24,8},
            {25,67},
            {26,68},
            {27,16},
            {28,34}, {29,35}, {30,44}, {31,45},
            {52,19}, {53,20},{80,5},
            {81,2}, {82,16}, {83,9}, {84,54},
    };

    public int onStarState = 0;
    public int lastKey=0;
    public int savedMode;
    /**
     * activeIndex is the row of the key currently held down, or 0xFF when no key is held. A
     * release sends the release for this row rather than looking up the release frame's own code.
     */
    public int activeIndex;
    public long pressStartTime;
    public long pressEndTime;

    public Runnable cameraCheckTask = new Runnable() {
        @Override
        public void run() {
            // The 144/38 command goes out when any of the three conditions holds: the camera flag,
            // the camera app on top, or the property set.
            if ((DataMain.sHostBackcar == 1) || JumpPage.isAppTop("com.valdetra.fourcamera2")
                    || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)){
                ToolkitDev.writeMcu(227, 144, 1, 38);
            }
        }
    };


    /**
     * The packet is size+3 ints: 0xE3 (-29 as a byte), the object id cut to a byte, the size, then
     * the params, zero-padded up to size. For example, case 6 with three params and size 10 sends
     * 13 ints, the last seven of them 0.
     */
    public final void sendPacket(int obj, byte size, int... params) {
        int length = size & 0xFF;
        // The size is read unsigned, so sizes up to 255 are allowed. Passing more params than size
        // throws instead of truncating.
        if(length < params.length){throw new IllegalArgumentException("params data length > size!");}
        int len = length + 3;
        int[] packet = new int[len];
        packet[0] = -29;
        packet[1] = (byte)obj;
        packet[2] = size;
        for(int pIndex = 0, pLen = params.length, pointer = 3;
            pIndex < pLen; pIndex++) {
            // Each param is cut to its low 8 bits and stored as a signed byte, so 200 is sent as
            // -56.
            packet[pointer++] = (byte) (params[pIndex] & 0xFF);
        }
        for(int i = 3 + params.length; i < len; i++) {
            packet[i] = 0;
        }
        StringBuffer sb = new StringBuffer("");
        for(int i = 0; i < len; i++) {
            sb.append(packet[i]+"\n");
        }
        ToolkitDev.writeMcu(packet);
    }

    @Override
    public void onInit() {
        if (DataCanbus.sCanbusId_H==6) {
            // All 30 settings slots from 154 to 183 are switched on for this car type.
            for (int i = 154; i <= 183; i++) {
                CanbusFactory.sendParam(i, 1);
            }
            settings.packageNames = new String[]{"com.valdetra.canbus"};
            settings.visible = 1;
            settings.autoStart = 1;
            settings.keepAlive = 1;
            settings.orientationFlag = 0;
        }else if (DataCanbus.sCanbusId == 2359321) {
            CanbusFactory.sendParam(158, 1);
            CanbusFactory.sendParam(171, 1);
            CanbusFactory.sendParam(175, 1);
            CanbusFactory.sendParam(174, 1);
            CanbusFactory.sendParam(177, 1);
            CanbusFactory.sendParam(178, 1);
            settings.packageNames = new String[]{"com.valdetra.canbus"};
            settings.visible = 1;
            settings.autoStart = 1;
            settings.keepAlive = 1;
            settings.orientationFlag = 0;
        }else {
            settings.packageNames = new String[]{"com.valdetra.canbus"};
            settings.visible = 1;
            settings.autoStart = 1;
            settings.keepAlive = 1;
            settings.orientationFlag = 1;
        }

        // Portrait orientation forces orientationFlag to 0 whatever the branch above chose.
        if(App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            settings.orientationFlag = 0;
        }
        settings.initFlag = 1;
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        CanbusFactory.addToQueueH(cameraCheckTask);
        // Only this source gets the status task on both buses, and it also turns keepAlive back
        // off after the branches above set it.
        if (DataCanbus.sCanbusId == 2162713){
            EventMain.NE_APP_ID.addNotify(statusTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(statusTask, 1);
            settings.enableFlag = 1;
            settings.keepAlive = 0;
        }
    }

    public int countdown = 0;

    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.postTask(pollTask);
            countdown = 5;
        }
    };

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Each run decrements countdown. Runs that leave it at 4 down to 1 send the ACC state,
            // and the run that reaches 0 removes the task and restores 5 for the next start.
            int con = --countdown;
            if (con <= 0) {
                CanbusKeys.removeTask(pollTask);
                countdown = 5;
            } else {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // The extra 144 commands, and the 202 command for source 262169, go out only while
                // accOn is 1.
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 144, 1, 48);
                    ToolkitDev.writeMcu(227, 144, 1, 51);
                    if (DataCanbus.sCanbusId == 262169) {
                        ToolkitDev.writeMcu(227, 202, 1, 2);
                    }
                }
            }
        }
    };

    public Runnable statusTask = new Runnable() {

        @Override
        public void run() {
            int appIndex = DataMain.sAppId;

            if (appIndex != 13) {
                if (appIndex != 5) {
                    if (appIndex != 1) {
                        ToolkitDev.writeMcu(227, 143, 1, 0);
                    } else {
                        int code = DataRadio.sBand;
                        // A stateCode of 65536 gives 2, 65537 or 65538 give 3, and 0 or 1 give 1.
                        // Any other code sends nothing, so the MCU keeps the last status.
                        int status = code - 65536;
                        if (status == 0) {
                            ToolkitDev.writeMcu(227, 143, 1, 2);
                        } else if (1 == status || 2 == status) {
                            ToolkitDev.writeMcu(227, 143, 1, 3);
                        } else if (code == 0 || 1 == code) {
                            ToolkitDev.writeMcu(227, 143, 1, 1);
                        }
                    }
                } else {
                    ToolkitDev.writeMcu(227, 143, 1, 6);
                }
            } else {
                ToolkitDev.writeMcu(227, 143, 1, 7);
            }
        }
    };

    @Override
    public void onRelease() {
        // Every callback is removed here, including statusTask, which was registered only for
        // source 2162713.
        EventMain.NE_ACC_ON.removeNotify(startTask);
        CanbusKeys.removeTask(pollTask);
        CanbusFactory.removeFromQueueH(cameraCheckTask);
        EventMain.NE_APP_ID.removeNotify(statusTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(statusTask);
    }

    @Override
    public void cmd(int dataId, int[] intValues, float[] floatValues, String[] stringValues) {
        switch(dataId) {
            case 1:
                if (hasLength(intValues,2)) {
                    ToolkitDev.writeMcu(227, 130, 2, intValues[0], intValues[1]);
                }
                break;
            case 3:
                if (hasLength(intValues,2)) {
                    if (DataCanbus.sCanbusId == 2162713) {
                        ToolkitDev.writeMcu(227, 116, 2, intValues[0], intValues[1]);
                    } else {
                        ToolkitDev.writeMcu(227, 131, 2, intValues[0], intValues[1]);
                    }
                }
                break;
            case 4:
                if (hasLength(intValues,1)) {
                    ToolkitDev.writeMcu(227, 132, 1, intValues[0]);
                }
                break;
            case 5:
                if (hasLength(intValues,1))
                    ToolkitDev.writeMcu(227, 133, 1, intValues[0]);
                break;
            case 6:
                sendPacket(134, (byte)0xA, intValues);

                break;
            case 7:
                if (hasLength(intValues,1))
                    ToolkitDev.writeMcu(227, 136, 1, intValues[0]);
                break;
            case 8:
                if (hasLength(intValues,1))
                    ToolkitDev.writeMcu(227, 144, 1, intValues[0]);
                break;
            case 9:
                if (hasLength(intValues,1))
                    ToolkitDev.writeMcu(227, 139, 1, intValues[0]);
                break;
            case 17:
                if (hasLength(intValues,2))
                    ToolkitDev.writeMcu(227, 113, 2, intValues[0], intValues[1]);
                break;
            case 96:
                if (hasLength(intValues,1)){
                    if (intValues[0] == 16) {
                        // -118 and -121 are 138 and 135 as unsigned bytes. A value of 16 becomes a
                        // fixed 17 on command 138, while any other value goes to 135 unchanged.
                        ToolkitDev.writeMcu(227, -118, 1, 17);
                    }else {
                        ToolkitDev.writeMcu(227, -121, 1, intValues[0]);
                    }
                }
                break;
        }
    }

    @Override
    public ModuleObject get(int dataId, int[] intValues, float[] floatValues, String[] stringValues) {
        return null;
    }

    @Override
    public void register(IModuleCallback request, int dataId, int mask) {
        // slotValues is indexed directly by dataId, so only ids 0 to 191 get an initial value;
        // other ids are registered with nothing sent.
        if (dataId >=0  && dataId<192) {
            ModuleCallbackList.update(request, dataId, DataCanbus.DATA[dataId]);
        }
    }

    @Override
    public void parseFrame(byte[] rawFrame, int offsetStart, int totalFrameLength) {
        // Byte offsetStart holds the frame id and the payload starts at offsetStart+2. Each case
        // assumes the frame holds every byte it reads. super.parseFrame runs afterwards for every
        // frame, including unknown ids.
        switch(rawFrame[offsetStart]) {
            case 1: {
                // Extended keys: the code is stored with the high bit set
                byte key = rawFrame[offsetStart + 2];
                byte keyState = rawFrame[offsetStart + 3];
                // For example, key = 0x05 gives 0x85 = 133. Because of this, only the 129-137 rows
                // of a map can match in this frame, while the lower rows serve frame 2.
                lastKey = (key | 0x80) & 0xFF;
                int t;
                if (DataCanbus.sCanbusId == 2162713) {
                    // In this source, 0x21 is ignored, 0x22 opens the Z app and 0x23 refreshes the
                    // last app, all without sending a mapped key.
                    if (key != 0x21) {
                        if (key == 0x22) {
                            JumpPage.audioPlayer();
                        } else if (key != 0x23) {
                            // If no row matches, t ends equal to the map length. The press branch
                            // checks for that and sends nothing.
                            for (t = 0; t < defaultCodeMap.length; t++) {
                                if (lastKey == defaultCodeMap[t][0]) {
                                    if (lastKey != 0) {
                                        activeIndex = t;
                                    }
                                    break;
                                }
                            }
                            // Press and release go to sendKey with 0 and 1 respectively. Byte
                            // values other than 0 and 1 neither press nor release.
                            if ((keyState&0xFF) == 1) {
                                if (t < defaultCodeMap.length) {
                                    CanbusKeys.sendKey(defaultCodeMap[t][1], 0);
                                }
                            } else if ((keyState&0xFF) == 0) {
                                // activeIndex is reset to 0xFF after every release, so a second
                                // release frame without a new press sends nothing.
                                if (activeIndex < defaultCodeMap.length && activeIndex != 0xFF) {
                                    CanbusKeys.sendKey(defaultCodeMap[activeIndex][1], 1);
                                }
                                activeIndex = 0xFF;
                            }
                        } else {
                            JumpPage.refreshLastApp();
                        }
                    }
                } else if (DataCanbus.sCanbusId == 2228249 || DataCanbus.sCanbusId == 2490393) {
                    for (t = 0; t < codeMapI.length; t++) {
                        if (lastKey == codeMapI[t][0]) {
                            if (lastKey != 0) {
                                activeIndex = t;
                            }
                            break;
                        }
                    }
                    if ((keyState&0xFF) == 1) {
                        if (t < codeMapI.length) {
                            CanbusKeys.sendKey(codeMapI[t][1], 0);
                        }
                    } else if ((keyState&0xFF) == 0) {
                        if (activeIndex < codeMapI.length && activeIndex != 0xFF) {
                            CanbusKeys.sendKey(codeMapI[activeIndex][1], 1);
                        }
                        activeIndex = 0xFF;
                    }
                } else if (DataCanbus.sCanbusId == 2359321) {
                    for (t = 0; t < codeMapH.length; t++) {
                        if (lastKey == codeMapH[t][0]) {
                            if (lastKey != 0) {
                                activeIndex = t;
                            }
                            break;
                        }
                    }
                    if ((keyState&0xFF) == 1) {
                        if (t < codeMapH.length) {
                            // With phoneState 5, key 0x87 sends system key 26 in place of its
                            // mapped code. Its release still uses the mapped row.
                            if (lastKey == 0x87 && DataBt.sPhoneState == 5) {
                                CanbusKeys.sendKey(26, 0);
                            } else {
                                CanbusKeys.sendKey(codeMapH[t][1], 0);
                            }
                        }
                    } else if ((keyState&0xFF) == 0 && t <= codeMapH.length) {
                        if (activeIndex < codeMapH.length && activeIndex != 0xFF) {
                            CanbusKeys.sendKey(codeMapH[activeIndex][1], 1);
                        }
                        activeIndex = 0xFF;
                    }
                } else if (DataCanbus.isAnalysisByServer()) {
                    if (DataCanbus.sCanbusId == 65561) {
                        for (t = 0; t < codeMapB.length; t++) {
                            if (lastKey == codeMapB[t][0]) {
                                if (lastKey != 0) {
                                    activeIndex = t;
                                }
                                break;
                            }
                        }
                        if ((keyState&0xFF) == 1) {
                            if (t < codeMapB.length) {
                                CanbusKeys.sendKey(codeMapB[t][1], 0);
                            }
                        } else if ((keyState&0xFF) == 0) {
                            if (activeIndex < codeMapB.length && activeIndex != 0xFF) {
                                CanbusKeys.sendKey(codeMapB[activeIndex][1], 1);
                            }
                            activeIndex = 0xFF;
                        }
                    } else if (DataCanbus.sCanbusId == 2621465) {
                        for (t = 0; t < codeMapK.length; t++) {
                            if (lastKey == codeMapK[t][0]) {
                                if (lastKey != 0) {
                                    activeIndex = t;
                                }
                                break;
                            }
                        }
                        // Keys 129 and 137 act only on the press frame, sending a full press and
                        // release there. Their release frame sends nothing and leaves activeIndex
                        // as it was.
                        if (lastKey == 129) {
                            if ((keyState&0xFF) == 1) {
                                int phoneState = DataBt.sPhoneState;
                                // Phone states 3, 4 and 5 turn this key into system key 26; any
                                // other state sends 12.
                                if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                    CanbusKeys.sendKey(12, 0);
                                    CanbusKeys.sendKey(12, 1);
                                } else {
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                }
                            }
                        } else if (lastKey == 137) {
                            if ((keyState&0xFF) == 1) {
                                if (DataBt.sPhoneState != 4) {
                                    CanbusKeys.sendKey(13, 0);
                                    CanbusKeys.sendKey(13, 1);
                                } else {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                }
                            }
                        } else if ((keyState&0xFF) == 1) {
                            if (t < codeMapK.length) {
                                CanbusKeys.sendKey(codeMapK[t][1], 0);
                            }
                        } else if ((keyState&0xFF) == 0) {
                            if (activeIndex < codeMapK.length && activeIndex != 0xFF) {
                                CanbusKeys.sendKey(codeMapK[activeIndex][1], 1);
                            }
                            activeIndex = 0xFF;
                        }
                    } else if (DataCanbus.sCanbusId != 196633 && DataCanbus.sCanbusId != 393241) {
                        for (t = 0; t < defaultCodeMap.length; t++) {
                            if (lastKey == defaultCodeMap[t][0]) {
                                if (lastKey != 0) {
                                    activeIndex = t;
                                }
                                break;
                            }
                        }
                        if (lastKey == 134) {
                            if ((keyState&0xFF) == 1) {
                                if (DataBt.sPhoneState != 4) {
                                    CanbusKeys.sendKey(13, 0);
                                    CanbusKeys.sendKey(13, 1);
                                } else {
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                }
                            }
                        } else if (lastKey == 135) {
                            if ((keyState&0xFF) == 1) {
                                int phoneState = DataBt.sPhoneState;
                                if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                    CanbusKeys.sendKey(12, 0);
                                    CanbusKeys.sendKey(12, 1);
                                } else {
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                }
                            }
                        } else if ((keyState&0xFF) == 1) {
                            if (t < defaultCodeMap.length) {
                                CanbusKeys.sendKey(defaultCodeMap[t][1], 0);
                            }
                        } else if ((keyState&0xFF) == 0) {
                            if (activeIndex < defaultCodeMap.length && activeIndex != 0xFF) {
                                CanbusKeys.sendKey(defaultCodeMap[activeIndex][1], 1);
                            }
                            activeIndex = 0xFF;
                        }
                    } else {
                        for (t = 0; t < codeMapH.length; t++) {
                            if (lastKey == codeMapH[t][0]) {
                                if (lastKey != 0) {
                                    activeIndex = t;
                                }
                                break;
                            }
                        }
                        if ((keyState&0xFF) == 1) {
                            if (t < codeMapH.length) {
                                CanbusKeys.sendKey(codeMapH[t][1], 0);
                            }
                        } else if ((keyState&0xFF) == 0 && t <= codeMapH.length) {
                            if (activeIndex < codeMapH.length && activeIndex != 0xFF) {
                                CanbusKeys.sendKey(codeMapH[activeIndex][1], 1);
                            }
                            activeIndex = 0xFF;
                        }
                    }
                }
                break;
            }
            case 2: {
                int code=rawFrame[offsetStart+2]&0xFF;
                int state=rawFrame[offsetStart+3]&0xFF;
                // This check runs before the mapping and for every source, so code 4 both opens
                // the D app and still goes through the normal key path below.
                if(state==1 && code==4)
                {
                    JumpPage.canbus();
                }
                byte key = rawFrame[offsetStart+2];
                byte keyState = rawFrame[offsetStart+3];
                int t;
                lastKey =key&0xFF;
                if(DataCanbus.sCanbusId == 2359321){
                    for(t = 0; t< codeMapM.length; t++) {
                        if (lastKey == codeMapM[t][0]) {
                            // A key code of 0 never becomes the held key, so a release after it
                            // uses whatever row was held before, or nothing when none is.
                            if(lastKey!=0){activeIndex=t;}
                            break;
                        }
                    }
                    if(keyState==1)
                    {
                        if(t< codeMapM.length) {
                            CanbusKeys.sendKey(codeMapM[t][1], 0);
                        }
                    }
                    else if(keyState==0)
                    {
                        if(activeIndex < codeMapM.length){
                            if(activeIndex!=0xFF){
                                int keyCode = codeMapM[activeIndex][1];
                                CanbusKeys.sendKey(keyCode, 1);
                            }
                        }
                        activeIndex = 0xFF;
                    }
                }
                else if (DataCanbus.sCanbusId == 2228249){
                    for(t = 0; t< codeMapI.length; t++) {
                        if (lastKey == codeMapI[t][0]) {
                            if(lastKey!=0){activeIndex=t;}
                            break;
                        }
                    }
                    if(keyState==1)
                    {
                        if(t< codeMapI.length) {
                            CanbusKeys.sendKey(codeMapI[t][1], 0);
                        }
                    }
                    else if(keyState==0)
                    {
                        if(activeIndex < codeMapI.length){
                            if(activeIndex!=0xFF){
                                int keyCode = codeMapI[activeIndex][1];
                                CanbusKeys.sendKey(keyCode, 1);
                            }
                        }
                        activeIndex = 0xFF;
                    }
                }
                else if (DataCanbus.sCanbusId == 2490393){
                    for(t = 0; t< codeMapJ.length; t++) {
                        if (lastKey == codeMapJ[t][0]) {
                            if(lastKey!=0){activeIndex=t;}
                            break;
                        }
                    }
                    if(keyState==1)
                    {
                        if(t< codeMapJ.length) {
                            CanbusKeys.sendKey(codeMapJ[t][1], 0);
                        }
                    }
                    else if(keyState==0)
                    {
                        if(activeIndex < codeMapJ.length){
                            if(activeIndex!=0xFF){
                                int keyCode = codeMapJ[activeIndex][1];
                                CanbusKeys.sendKey(keyCode, 1);
                            }
                        }
                        activeIndex = 0xFF;
                    }
                }
                else if(DataCanbus.isAnalysisByServer())
                {
                    if (DataCanbus.sCanbusId == 65561){
                        for(t = 0; t< codeMapB.length; t++) {
                            if (lastKey == codeMapB[t][0]) {
                                if(lastKey!=0){activeIndex=t;}
                                break;
                            }
                        }
                        switch(lastKey)
                        {
                            case 23:
                                // The state byte is a repeat count here, not a press flag. A count
                                // of 3 sends three presses of key 7 and then one release, while 0
                                // sends only the release.
                                for (int i = 0; i < (keyState & 0xFF); ++i) {
                                    CanbusKeys.sendKey(7, 0);
                                }
                                CanbusKeys.sendKey(7, 1);
                                break;
                            case 24:
                                for (int i = 0; i < (keyState & 0xFF); ++i) {
                                    CanbusKeys.sendKey(8, 0);
                                }
                                CanbusKeys.sendKey(8, 1);
                                break;
                            case 25:
                                for (int i = 0; i < (keyState & 0xFF); ++i) {
                                    CanbusKeys.sendKey(31, 0);
                                }
                                CanbusKeys.sendKey(31, 1);
                                break;
                            case 26:
                                for (int i = 0; i < (keyState & 0xFF); ++i) {
                                    CanbusKeys.sendKey(30, 0);
                                }
                                CanbusKeys.sendKey(30, 1);
                                break;
                            default:
                                // For this map any nonzero state counts as a press, whereas the
                                // other maps act only on exactly 1 or 0.
                                if ((keyState & 0xFF) != 0) {
                                    if (t < codeMapB.length)
                                        CanbusKeys.sendKey(codeMapB[t][1], 0);
                                } else if (t <= codeMapB.length) {
                                    if (activeIndex < codeMapB.length && activeIndex != 0xFF) {
                                        CanbusKeys.sendKey(codeMapB[activeIndex][1], 1);
                                    }
                                    activeIndex = 0xFF;
                                }
                                break;
                        }
                    }
                    else if(DataCanbus.sCanbusId != 196633 && DataCanbus.sCanbusId != 393241) {
                        for (t = 0; t < defaultCodeMap.length; t++) {
                            if (lastKey == defaultCodeMap[t][0]) {
                                if (lastKey != 0) {
                                    activeIndex = t;
                                }
                                break;
                            }
                        }
                        switch (lastKey) {
                            case 23:
                                for (int i = 0; i < (keyState & 0xFF); ++i) {
                                    CanbusKeys.sendKey(7, 0);
                                }
                                CanbusKeys.sendKey(7, 1);
                                break;
                            case 24:
                                for (int i = 0; i < (keyState & 0xFF); ++i) {
                                    CanbusKeys.sendKey(8, 0);
                                }
                                CanbusKeys.sendKey(8, 1);
                                break;
                            // Key 9 acts only on the press frame. It sends 18 when phoneState is 4
                            // and 12 otherwise, each as a full press and release.
                            case 9:
                                if ((keyState & 0xFF) == 1) {
                                    if (DataBt.sPhoneState != 4) {
                                        CanbusKeys.sendKey(12, 0);
                                        CanbusKeys.sendKey(12, 1);
                                    } else {
                                        CanbusKeys.sendKey(18, 0);
                                        CanbusKeys.sendKey(18, 1);
                                    }
                                }
                                break;
                            case 25:
                            case 52:
                                for (int i = 0; i < (keyState & 0xFF); ++i) {
                                    CanbusKeys.sendKey(31, 0);
                                }
                                CanbusKeys.sendKey(31, 1);
                                break;
                            case 26:
                            case 53:
                                for (int i = 0; i < (keyState & 0xFF); ++i) {
                                    CanbusKeys.sendKey(30, 0);
                                }
                                CanbusKeys.sendKey(30, 1);
                                break;
                            default:
                                if ((keyState & 0xFF) == 1) {
                                    if (t < defaultCodeMap.length) {
                                        CanbusKeys.sendKey(defaultCodeMap[t][1], 0);
                                    }
                                } else if ((keyState & 0xFF) == 0) {
                                    if (activeIndex < defaultCodeMap.length && activeIndex != 0xFF) {
                                        CanbusKeys.sendKey(defaultCodeMap[activeIndex][1], 1);
                                    }
                                    activeIndex = 0xFF;
                                }
                                break;
                        }
                    }
                    else {
                        for(t = 0; t< codeMapH.length; t++) {
                            if (lastKey == codeMapH[t][0]) {
                                if(lastKey!=0){activeIndex=t;}
                                break;
                            }
                        }
                        if(keyState==1)
                        {
                            if(t< codeMapH.length) {
                                CanbusKeys.sendKey(codeMapH[t][1], 0);
                            }
                        }
                        else if(keyState==0)
                        {
                            if(activeIndex < codeMapH.length){
                                if(activeIndex!=0xFF){
                                    int keyCode = codeMapH[activeIndex][1];
                                    CanbusKeys.sendKey(keyCode, 1);
                                }
                            }
                            activeIndex = 0xFF;
                        }
                    }
                }
                break;
            }
            case 3: {
                byte data2 = rawFrame[offsetStart+2];
                byte data3 = rawFrame[offsetStart+3];
                byte data6 = rawFrame[offsetStart+6];
                byte data8 = rawFrame[offsetStart+8];
                // The top five bits of byte 2 go one per slot, in the order 10, 11, 12, 16, 54.
                int sta0 = (data2 >> 7) & 1;
                int sta1 = (data2 >> 6) & 1;
                int sta2 = (data2 >> 5) & 1;
                int sta3 = (data2 >> 4) & 1;
                int sta4 = (data2 >> 3) & 1;
                CanbusFactory.sendParam(10,sta0);
                CanbusFactory.sendParam(11,sta1);
                CanbusFactory.sendParam(12,sta2);
                CanbusFactory.sendParam(16,sta3);
                CanbusFactory.sendParam(54,sta4);
                int sta = (data3 >> 4) & 1;
                // With bit 4 of byte 3 clear, slot 21 takes the low three bits of byte 2 (0 to 7).
                // With it set, slot 21 is fixed at 8, a value the bits can never give.
                if(sta == 0){
                    CanbusFactory.sendParam(21, data2&0x7);
                }else if(sta == 1){
                    CanbusFactory.sendParam(21,8);
                }
                int manualGear = (data3 >> 7) & 1;
                int[] manualGearValue = new int[1];
                manualGearValue[0] = manualGear;
                CanbusFactory.sendParams(37,manualGearValue);
                CanbusFactory.sendParam(52,(data3>>6)&1);
                int gear = data3 & 0xF;
                gear=gear&0xFF;
                int mcdr = 0;
                int mcdl = 0;
                int mcur = 0;
                int mcul = 0;
                int mcub = 0;
                // Gear values 0 and above 9 clear all five flags. Slot 77 always receives the raw
                // value.
                switch(gear){
                    case 0x01:mcdr=1;break;
                    case 0x02:mcdl=1;break;
                    case 0x03:mcub=1;break;
                    case 0x04:mcul=1;mcub=1;break;
                    case 0x05:mcul=1;break;
                    case 0x06:mcur=1;mcul=1;break;
                    case 0x07:mcur=1;break;
                    case 0x08:mcur=1;mcub=1;break;
                    case 0x09:mcur=1;mcul=1;mcub=1;break;
                }
                CanbusFactory.sendParam(49,mcdr);
                CanbusFactory.sendParam(15,mcdl);
                CanbusFactory.sendParam(18,mcur);
                CanbusFactory.sendParam(19,mcul);
                CanbusFactory.sendParam(20,mcub);
                CanbusFactory.sendParam(77,gear);
                int temp1 = rawFrame[offsetStart + 4] & 0xFF;
                int temp2 = rawFrame[offsetStart + 5] & 0xFF;
                // The property swaps which of bytes 4 and 5 feeds slot 27 and which feeds slot 28.
                // Every mapping below uses the swapped values.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
                    temp1 = rawFrame[offsetStart + 5] & 0xFF;
                    temp2 = rawFrame[offsetStart + 4] & 0xFF;
                }
                if(manualGear==1){
                    if(temp1==0x00){
                        CanbusFactory.sendParam(27, -2);
                    }else if(temp1==0xFE){
                        CanbusFactory.sendParam(27, -3);
                    }else if(temp1==0xFF){
                        CanbusFactory.sendParam(27, -1);
                    }else{
                        // When manualGear is set, the byte is a plain step of 10, so 0x12 gives
                        // 180. Only 0x00, 0xFE and 0xFF are reserved and mapped to -2, -3 and -1.
                        CanbusFactory.sendParam(27,(temp1&0xFF)*10);
                    }
                }else{
                    switch(temp1){
                        case 0x1D:
                            CanbusFactory.sendParam(27,160);
                            break;
                        case 0x1E:
                            CanbusFactory.sendParam(27,-3);
                            break;
                        case 0x1F:
                            CanbusFactory.sendParam(27,165);
                            break;
                        case 0x20:
                            CanbusFactory.sendParam(27,150);
                            break;
                        case 0x21:
                            CanbusFactory.sendParam(27,155);
                            break;
                        case 0x22:
                            CanbusFactory.sendParam(27,310);
                            break;
                        case 0xFF:
                            CanbusFactory.sendParam(27,-1);
                            break;
                        case 0x00:
                            CanbusFactory.sendParam(27,-2);
                            break;
                        default:
                            // Only 1 to 28 map linearly, so 1 gives 170 and 28 gives 305. Values
                            // 0x1D to 0x22 and 0x00/0xFF have fixed results above, and all other
                            // values send nothing, leaving the slot at its previous value.
                            if(temp1>=1&&temp1<=28){
                                CanbusFactory.sendParam(27,temp1*5+165);
                            }
                            break;
                    }
                }

                if(manualGear==1){
                    if(temp2==0x00){
                        CanbusFactory.sendParam(28, -2);
                    }else if(temp2==0xFE){
                        CanbusFactory.sendParam(28, -3);
                    }else if(temp2==0xFF){
                        CanbusFactory.sendParam(28, -1);
                    }else{
                        CanbusFactory.sendParam(28,(temp2&0xFF)*10);
                    }
                }else{
                    switch(temp2){
                        case 0x1D:
                            CanbusFactory.sendParam(28,160);
                            break;
                        case 0x1E:
                            CanbusFactory.sendParam(28,-3);
                            break;
                        case 0x1F:
                            CanbusFactory.sendParam(28,165);
                            break;
                        case 0x20:
                            CanbusFactory.sendParam(28,150);
                            break;
                        case 0x21:
                            CanbusFactory.sendParam(28,155);
                            break;
                        case 0x22:
                            CanbusFactory.sendParam(28,310);
                            break;
                        case 0xFF:
                            CanbusFactory.sendParam(28,-1);
                            break;
                        case 0x00:
                            CanbusFactory.sendParam(28,-2);
                            break;
                        default:
                            if(temp2>=1&&temp2<=28){
                                CanbusFactory.sendParam(28,temp2*5+165);
                            }
                            break;
                    }
                }

                // Byte 6 splits into two nibbles, and byte 9 gives two 2-bit fields from bits 5..4
                // and 1..0.
                CanbusFactory.sendParam(29,(data6>>4)&0xF);
                CanbusFactory.sendParam(30,data6&0xF);
                int[] tireFrontLeft = new int[1];
                tireFrontLeft[0] = rawFrame[offsetStart + 9] >> 4 & 3;
                CanbusFactory.sendParams(31, tireFrontLeft);
                CanbusFactory.sendParam(32,rawFrame[offsetStart+9]&3);
                if(DataCanbus.isAnalysisByServer())
                {
                    int t=rawFrame[offsetStart+7]&0xFF;
                    // Which of the three temperature forms is used depends on the stored value in
                    // slot 37 and, when that is 0, on the persist.fyt.temperature property.
                    if(DataCanbus.DATA[37] == 0)
                    {
                        if(SystemProperties.getInt("persist.fyt.temperature",0)!=1)
                        {
                            t=t&0x80;
                            if(t!=0){
                                // Byte 7 is read as a signed step here. With bit 7 set it counts
                                // down from 1000 in steps of 10, so 0xFB (251) gives 1000 - 5*10 =
                                // 950, while 25 gives 25*10 + 1000 = 1250.
                                t=1000-(256-(rawFrame[offsetStart+7]&0xFF))*10;
                            }
                            else{
                                t=(rawFrame[offsetStart+7]&0xFF)*10+1000;
                            }
                        }
                        else
                        {
                            t=t&0x80;
                            if(t!=0){
                                // This is the same signed reading on the second scale, with 1320
                                // as base and 18 per step. 25 gives 1320 + 450 = 1770, and 0xFB
                                // gives 1320 - 5*18 = 1230.
                                t=1320-(256-(rawFrame[offsetStart+7]&0xFF))*18;
                            }
                            else{
                                t=(rawFrame[offsetStart+7]&0xFF)*18+1320;
                            }
                            // Dividing and then multiplying by 10 drops the last digit, so 1777
                            // becomes 1770. Bit 28 is set on this scale and in the else branch
                            // below, but never on the first scale, so readers of setAcTemp can
                            // tell the forms apart.
                            t=t/10;
                            t=t*10;
                            t=t|0x10000000;
                            t=t&~0x00000000;
                        }
                    }
                    else
                    {
                        // On this branch byte 7 is read unsigned, so 0xFB gives 251*10 + 1000 =
                        // 3510 rather than 950.
                        t=(rawFrame[offsetStart+7]&0xFF)*10+1000;
                        t=t|0x10000000;
                        t=t&~0x00000000;
                    }
                    HandlerMain.tempOut(t);
                    CanbusFactory.sendParam(133,rawFrame[offsetStart+7]&0xFF);
                }

                // Slot 13 is written again two lines below for every source, so it always ends up
                // holding bit 0 of byte 8.
                if(DataCanbus.sCanbusId == 2162713 || DataCanbus.sCanbusId == 2359321){
                    CanbusFactory.sendParam(13,(data8>>2)&1);
                    CanbusFactory.sendParam(33,(data8>>0)&1);
                }



                CanbusFactory.sendParam(14,(data3>>5)&1);
                CanbusFactory.sendParam(13,(data8>>0)&1);
                break;
            }
            case 5: {
                byte p0 = rawFrame[offsetStart+2];
                byte p1 = rawFrame[offsetStart+3];
                CanbusFactory.sendParam(97,(p0>>6)&3);
                CanbusFactory.sendParam(98,(p0>>4)&3);
                CanbusFactory.sendParam(99,(p0>>2)&3);
                CanbusFactory.sendParam(100,(p0>>1)&1);
                CanbusFactory.sendParam(101,p0&1);
                // Bit 6 chooses the width of slot 102: one bit from bit 3 when it is clear, or two
                // bits from bits 5..4 when it is set.
                if(((p1>>6)&1)==0){
                    CanbusFactory.sendParam(102,(p1>>3)&1);
                }else{
                    CanbusFactory.sendParam(102,(p1>>4)&3);
                }
                CanbusFactory.sendParam(103,p1&3);
                break;
            }
            case 6: {
                byte p0 = rawFrame[offsetStart+2];
                byte p1 = rawFrame[offsetStart+3];
                CanbusFactory.sendParam(104,(p0>>7)&1);
                CanbusFactory.sendParam(105,(p0>>5)&3);
                CanbusFactory.sendParam(106,(p0>>4)&1);
                CanbusFactory.sendParam(107,(p0>>3)&1);
                CanbusFactory.sendParam(108,(p0>>1)&3);
                CanbusFactory.sendParam(109,p0&1);
                CanbusFactory.sendParam(110,(p1>>7)&1);
                CanbusFactory.sendParam(111,(p1>>5)&3);
                CanbusFactory.sendParam(112,(p1>>4)&1);
                CanbusFactory.sendParam(113,(p1>>3)&1);
                CanbusFactory.sendParam(114,p1&1);
                break;
            }
            case 7:
                CanbusFactory.sendParam(184,rawFrame[offsetStart+2]&1);
                break;
            case 8:
                // Phone number and call-state frames are dropped entirely while modeId is 3.
                if (!isDisplayLocked()) {
                    parsePhoneNumber(rawFrame, offsetStart + 2, totalFrameLength - 2);
                }
                break;
            case 9:
                if (!isDisplayLocked() && DataCanbus.sExistSync != 0) {
                    handleCallState(rawFrame[offsetStart + 2]);
                }
                break;
            case 10: {
                byte p0 = rawFrame[offsetStart+2];
                byte p1 = rawFrame[offsetStart+3];
                CanbusFactory.sendParam(117,(p0>>7)&1);
                CanbusFactory.sendParam(118,(p0>>6)&1);
                CanbusFactory.sendParam(119,(p0>>5)&1);
                CanbusFactory.sendParam(120,(p0>>4)&1);
                CanbusFactory.sendParam(121,(p0>>3)&1);
                CanbusFactory.sendParam(122,(p0>>2)&1);
                CanbusFactory.sendParam(123,p0&3);
                CanbusFactory.sendParam(124,(p1>>7)&1);
                CanbusFactory.sendParam(125,(p1>>6)&1);
                CanbusFactory.sendParam(126,(p1>>5)&1);
                CanbusFactory.sendParam(127,(p1>>4)&1);
                CanbusFactory.sendParam(128,(p1>>3)&1);
                CanbusFactory.sendParam(129,(p1>>2)&1);
                CanbusFactory.sendParam(185,p1&3);
                break;
            }
            case 11:
                // This is a big-endian 16-bit value divided by 16, so 0x01 0x40 = 320 gives 20.
                // Frame 101 writes raw speed into the same slot 130.
                CanbusFactory.sendParam(130,((rawFrame[offsetStart+2]&0xFF)<<8|rawFrame[offsetStart+3]&0xFF)/16);
                break;
            case 13:
                // The byte is sent without masking, so values above 127 arrive negative.
                CanbusFactory.sendParam(131,rawFrame[offsetStart+2]);
                break;
            case 26: {
                byte p1 = rawFrame[offsetStart+3];
                // Byte 2 selects the group and byte 3 holds its bits. Group 4 writes slot 172
                // again, which group 3 also sets, so the later frame wins.
                switch (rawFrame[offsetStart+2] & 0xFF) {
                    case 0:
                        CanbusFactory.sendParam(154, p1 & 1);
                        CanbusFactory.sendParam(155, (p1 >> 1) & 1);
                        CanbusFactory.sendParam(156, (p1 >> 2) & 1);
                        CanbusFactory.sendParam(157, (p1 >> 3) & 1);
                        CanbusFactory.sendParam(158, (p1 >> 4) & 1);
                        CanbusFactory.sendParam(159, (p1 >> 5) & 1);
                        CanbusFactory.sendParam(160, (p1 >> 6) & 1);
                        CanbusFactory.sendParam(161, (p1 >> 7) & 1);
                        break;
                    case 1:
                        CanbusFactory.sendParam(162, ((p1 & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(163, (((p1 >> 1) & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(186, (((p1 >> 2) & 1) == 0 ? 0 : 1));
                        break;
                    case 2:
                        CanbusFactory.sendParam(164, ((p1 & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(165, (((p1 >> 1) & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(166, (((p1 >> 2) & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(167, (((p1 >> 3) & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(168, (((p1 >> 4) & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(169, (((p1 >> 5) & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(170, (((p1 >> 6) & 1) == 0 ? 0 : 1));
                        break;
                    case 3:
                        CanbusFactory.sendParam(171, ((p1 & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(172, (((p1 >> 1) & 1) == 0 ? 0 : 1));
                        break;
                    case 4:
                        CanbusFactory.sendParam(173, ((p1 & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(174, (((p1 >> 1) & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(175, (((p1 >> 2) & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(172, (((p1 >> 3) & 1) == 0 ? 0 : 1));
                        break;
                    case 5:
                        CanbusFactory.sendParam(177, ((p1 & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(178, (((p1 >> 1) & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(179, (((p1 >> 2) & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(180, (((p1 >> 3) & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(181, (((p1 >> 4) & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(182, (((p1 >> 5) & 1) == 0 ? 0 : 1));
                        CanbusFactory.sendParam(183, (((p1 >> 6) & 1) == 0 ? 0 : 1));
                        break;
                }
                break;
            }
            case 27: {
                byte p0 = rawFrame[offsetStart+2];
                byte p1 = rawFrame[offsetStart+3];
                if(DataCanbus.sCanbusId == 2162713)
                {
                    CanbusFactory.sendParam(42, (p0>>0)&1);
                    CanbusFactory.sendParam(43, (p0>>4)&1);
                    CanbusFactory.sendParam(47, (p0>>2)&1);
                    CanbusFactory.sendParam(46, (p0>>3)&1);
                    int level = p1&0xFF;
                    switch(level)
                    {
                        case 0:
                        case 31:
                            // This writes slot 27, the same slot that frame 3 fills, so the later
                            // frame's value wins.
                            CanbusFactory.sendParam(27,level & 0xFF);
                            break;
                        case 32:
                            CanbusFactory.sendParam(27,175);
                            break;
                        case 33:
                            CanbusFactory.sendParam(27,170);
                            break;
                        case 34:
                            CanbusFactory.sendParam(27,165);
                            break;
                        default:
                            // Levels 1 to 29 map linearly, so 1 gives 180 and 29 gives 320. Levels
                            // 0 and 31 pass through unchanged, 32 to 34 count down from 175 to
                            // 165, and 30 or anything above 34 sends nothing.
                            if(level>=1&&level<=29)
                            {
                                CanbusFactory.sendParam(27,level*5+175);
                            }
                            break;
                    }
                }
                break;
            }
            case 28:
                if(DataCanbus.sCanbusId == 2162713)
                {
                    byte p0 = rawFrame[offsetStart+2];
                    byte keyState = rawFrame[offsetStart+3];
                    this.lastKey = p0;
                    int t;
                    for(t = 0; t< codeMapL.length; t++) {
                        if (this.lastKey == codeMapL[t][0]) {
                            if(this.lastKey!=0){activeIndex=t;}
                            break;
                        }
                    }
                    if(t<codeMapL.length)
                    {
                        if((keyState&0xFF)!=0)
                        {
                            pressStartTime=SystemClock.uptimeMillis();
                        }
                        else
                        {
                            // a short press sends the key, a long press on key 2 opens the car UI
                            pressEndTime=SystemClock.uptimeMillis();
                            // Press length is measured with uptimeMillis, with 1000 ms as the
                            // limit. Since both times are reset to 0 after each release, a release
                            // with no recorded press counts as long once uptime passes 1000 ms.
                            if((pressEndTime-pressStartTime)<1000)
                            {
                                CanbusKeys.sendKey(codeMapL[t][1], 0);
                                // The lookup has just set activeIndex to t for this nonzero code,
                                // so the press and release carry the same system code.
                                int keyCode = codeMapL[activeIndex][1];
                                CanbusKeys.sendKey(keyCode, 1);
                            }
                            else
                            {
                                // The test is on the mapped system code 2 (row {5,2}), not on the
                                // CAN code. A long press on any other key still sends its key.
                                if(codeMapL[t][1] == 2)
                                {
                                    if(!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                        JumpPage.carUI();
                                    }
                                }
                                else
                                {
                                    CanbusKeys.sendKey(codeMapL[t][1], 0);
                                    int keyCode = codeMapL[activeIndex][1];
                                    CanbusKeys.sendKey(keyCode, 1);
                                }
                            }
                            pressStartTime=0;
                            pressEndTime=0;
                        }
                    }
                }
                break;
            case 34:
                if (DataCanbus.isAnalysisByServer()) {
                    HandlerMain.radarRl(toLevel(rawFrame[offsetStart+2]&0xFF));
                    HandlerMain.radarRml(toLevel(rawFrame[offsetStart+3]&0xFF));
                    HandlerMain.radarRmr(toLevel(rawFrame[offsetStart+4]&0xFF));
                    HandlerMain.radarRr(toLevel(rawFrame[offsetStart+5]&0xFF));
                }
                break;
            case 35:
                if (DataCanbus.isAnalysisByServer()) {
                    HandlerMain.radarFl(toLevel(rawFrame[offsetStart+2]&0xFF));
                    HandlerMain.radarFml(toLevel(rawFrame[offsetStart+3]&0xFF));
                    HandlerMain.radarFmr(toLevel(rawFrame[offsetStart+4]&0xFF));
                    HandlerMain.radarFr(toLevel(rawFrame[offsetStart+5]&0xFF));
                }
                break;
            case 36: {
                byte p0 = rawFrame[offsetStart+2];
                byte p1 = rawFrame[offsetStart+3];
                // reverseFlag swaps which of bits 7 and 6 feeds slots 1 and 2.
                if(DataCanbus.sDriverOnRight==0)
                {
                    CanbusFactory.sendParam(2,((p0>>7)&1));
                    CanbusFactory.sendParam(1,((p0>>6)&1));
                }
                else
                {
                    CanbusFactory.sendParam(2,((p0>>6)&1));
                    CanbusFactory.sendParam(1,((p0>>7)&1));
                }
                CanbusFactory.sendParam(4,((p0>>5)&1));
                CanbusFactory.sendParam(3,((p0>>4)&1));
                CanbusFactory.sendParam(5,((p0>>3)&1));
                CanbusFactory.sendParam(0,((p1>>7)&1));
                if((p1&1) == 1)
                {
                    CanbusFactory.setArmBackCar(1);
                }
                else
                {
                    CanbusFactory.setArmBackCar(0);
                }
                break;
            }
            case 38:
                HandlerCanbus.HandguijNew(rawFrame[offsetStart+2]&0xFF, rawFrame[offsetStart+3]&0xFF, false, 7800);
                break;
            case 49: {
                byte data3 = rawFrame[offsetStart+3];
                byte data6 = rawFrame[offsetStart+6];
                byte data7 = rawFrame[offsetStart+7];
                byte data8 = rawFrame[offsetStart+8];
                byte data9 = rawFrame[offsetStart+9];
                CanbusFactory.sendParam(132,data3&0xFF);
                // Bytes 6 to 9 form a big-endian 32-bit value. A first byte of 0x80 or more makes
                // it negative.
                CanbusFactory.sendParam(134,(data6&0xFF)<<24|(data7&0xFF)<<16|(data8&0xFF)<<8|data9&0xFF);
                break;
            }
            case 50: {
                int v1=(rawFrame[offsetStart+2]&0xFF);
                int v2=(rawFrame[offsetStart+3]&0xFF);
                int v3=(rawFrame[offsetStart+4]&0xFF);
                int v4=(rawFrame[offsetStart+5]&0xFF);
                int[] k=new int[1];
                // The same 16-bit value goes to slot 135 as an array and to slot 1032 as a single
                // value. Frame 101 writes both slots as well.
                int kc=v1<<8|v2;k[0]=kc;
                CanbusFactory.sendParams(135,k);
                CanbusFactory.sendParam(1032,kc);
                CanbusFactory.sendParam(136,v3<<8|v4);
                CanbusFactory.sendParam(137,(rawFrame[offsetStart+6]&0xFF));
                break;
            }
            case 51: {
                int base = offsetStart+2;
                int v1=rawFrame[base]&0xFF;
                int v2=rawFrame[base+1]&0xFF;
                int v3=rawFrame[base+2]&0xFF;
                int v4=rawFrame[base+3]&0xFF;
                int v5=rawFrame[base+4]&0xFF;
                int v6=rawFrame[base+5]&0xFF;
                int v7=rawFrame[base+6]&0xFF;
                int v8=rawFrame[base+7]&0xFF;
                int[] k1=new int[1];
                int w1=k1[0]=v1<<8|v2;
                CanbusFactory.sendParams(138,k1);
                int[] k2=new int[1];
                int w2=k2[0]=v3<<8|v4;
                CanbusFactory.sendParams(139,k2);
                int[] k3=new int[1];
                int w3=k3[0]=v5<<8|v6;
                CanbusFactory.sendParams(140,k3);
                int[] k4=new int[1];
                int w4=k4[0]=v7<<8|v8;
                CanbusFactory.sendParams(141,k4);
                // Each widget value packs a tag byte (0x21 to 0x24, one per value) over w*4/10.
                // For example, w = 250 gives 100, sent as 0x2164. The scaled value must stay below
                // 256 to keep the tag intact, which holds for w up to 639.
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{8,(w1*4)/10|0x2100},null,null);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{8,(w2*4)/10|0x2200},null,null);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{8,(w3*4)/10|0x2300},null,null);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{8,(w4*4)/10|0x2400},null,null);

                // The flag bytes sit at payload offsets 10 to 13, so this frame must hold at least
                // offsetStart + 16 bytes. Bytes base+8 and base+9 are not read.
                byte b=rawFrame[base+10];
                CanbusFactory.sendParam(142, b&1);
                CanbusFactory.sendParam(143, (b>>1)&1);
                CanbusFactory.sendParam(144, (b>>2)&1);
                b=rawFrame[base+11];
                CanbusFactory.sendParam(145, b&1);
                CanbusFactory.sendParam(146, (b>>1)&1);
                CanbusFactory.sendParam(147, (b>>2)&1);
                b=rawFrame[base+12];
                CanbusFactory.sendParam(148, b&1);
                CanbusFactory.sendParam(149, (b>>1)&1);
                CanbusFactory.sendParam(150, (b>>2)&1);
                b=rawFrame[base+13];
                CanbusFactory.sendParam(151, b&1);
                CanbusFactory.sendParam(152, (b>>1)&1);
                CanbusFactory.sendParam(153, (b>>2)&1);
                break;
            }
            case 101: {
                int val1=rawFrame[offsetStart+2]&0xFF;
                int val2=rawFrame[offsetStart+3]&0xFF;
                int val3=rawFrame[offsetStart+4]&0xFF;
                int val4=rawFrame[offsetStart+5]&0xFF;
                int[] engineRpm=new int[1];
                int rpm=engineRpm[0]=val1<<8|val2;
                CanbusFactory.sendParams(135,engineRpm);
                CanbusFactory.sendParam(1032,rpm);
                int[] vehicleSpeed=new int[1];
                int speed=vehicleSpeed[0]=val3<<8|val4;
                CanbusFactory.sendParams(130,vehicleSpeed);
                CanbusFactory.sendParam(1031,speed);
                break;
            }
            case 104:
                CanbusFactory.sendParam(187,rawFrame[offsetStart+2]&0xFF);
                // The shift binds tighter than the mask, so the sign-extended byte is shifted
                // first and 0xFF00 then keeps only its 8 bits. 0xFF 0x10 gives 0xFF10 = 65296.
                CanbusFactory.sendParam(188,rawFrame[offsetStart+3]<<8&0xFF00|rawFrame[offsetStart+4]&0xFF);
                CanbusFactory.sendParam(189,rawFrame[offsetStart+5]&0xFF);
                CanbusFactory.sendParam(190,rawFrame[offsetStart+6]<<8&0xFF00|rawFrame[offsetStart+7]&0xFF);
                CanbusFactory.sendParam(191,rawFrame[offsetStart+8]<<8&0xFF00|rawFrame[offsetStart+9]&0xFF);
                break;
            default:
                break;
        }
        super.parseFrame(rawFrame, offsetStart, totalFrameLength);
    }

    public final int toLevel(int value) {
        // Integer division makes the scale uneven. Inputs 1, 2, 3 and 7 give 0, 1, 3 and 9, while
        // 0 gives 10 rather than a low level.
        if( value != 0){return value*10/7 -1;}
        return 10;
    }

    public final boolean isDisplayLocked(){
        return DataBt.sPhoneState == 3;
    }

    // Decodes a BCD phone number: 0-9 digits, 10 '*', 11 '#', 15 ends it
    public final void parsePhoneNumber(byte[] data, int offset, int length){
        StringBuffer sb = new StringBuffer("");
        for(int k=0;k<length;k++)
        {
            int n=(data[offset+k]&0xF0)>>4&0xFF;
            if(n==0x0F){break;}
            if(n>-1 && n<10){n+=48;sb.append((char)n);}
            else if(n==10){sb.append('*');}
            else if(n==11){sb.append('#');}
            int m=data[offset+k]&0xF&0xFF;
            if(m==0x0F){break;}
            if(m>-1 && m<10){m+=48;sb.append((char)m);}
            else if(m==10){sb.append('*');}
            else if(m==11){sb.append('#');}
        }
        String number = sb.toString();
        // The cached phoneNumber is replaced only when sendStringParamTrue returns true for the
        // new number against the cached one. This keeps the cache in step with what was last
        // accepted for slot 115.
        if(CanbusFactory.sendStringParamTrue(115, number, phoneNumber)){
            phoneNumber = number;
        }
    }

    public final void handleCallState(int state){
        CanbusFactory.sendParam(116, state);
        // Slot 116 receives every state, but only states 1 to 4 can start the OnStar session and
        // only state 0 ends it. Any other value is forwarded and changes nothing else.
        if (state != 0) {
            if (state == 1 || state == 2 || state == 3 || state == 4) {
                int callActive = DataBt.sPhoneWork;
                // The session starts once. onStarState is set before any app switch, so further
                // frames with states 1 to 4 are ignored until a state 0 frame arrives. If a
                // Bluetooth call is already active, no session starts and only the MCU command
                // below is sent.
                if (callActive == 0 && onStarState == 0) {
                    onStarState = 1;
                    // savedMode must be captured before sendAppId(12) changes currentAppId, or the
                    // restore at state 0 would return to 12.
                    savedMode = DataMain.sAppId;
                    if (DataMain.sBlackScreen != 0) {
                        HandlerMain.blackScreen(0);
                    }
                    if (DataMain.sAppId == 12 && onStarState != 0 && DataSound.sMuteSrc != 0) {
                        HandlerSound.volSrcCmd(-4);
                    }
                    if (DataMain.sAppId != 12) {
                        DataMain.sCmd.appId(12);
                    }
                    if (JumpPage.isAppTop(DataMain.sNaviPackage)) {
                        App.getInstance().sendOrderedBroadcast(new Intent("com.valdetra.onstar.xp.yinglang.showpip"), "com.valdetra.canbus");
                    } else {
                        Intent intent=new Intent();
                        intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.xp.yinglang.YLOnStarAct"));
                        intent.putExtra("onstar", "on");
                        // Starting an activity from the application context requires
                        // FLAG_ACTIVITY_NEW_TASK. RESET_TASK_IF_NEEDED is cleared while every
                        // other existing flag is kept.
                        intent.setFlags(intent.getFlags()&~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Any exception from startActivity is swallowed, so a missing activity
                        // cannot interrupt frame parsing. The session state stays set in that
                        // case.
                        try {
                            App.getInstance().startActivity(intent);
                        }
                        catch (Exception e) {
                        }
                    }
                } else if (callActive != 0 && onStarState == 0) {
                    ToolkitDev.writeMcu(227, 186, 2, 3, 0);
                }
            }
        } else {
            // The saved app is restored only when this controller started the session, and not
            // when the saved app was already 12. onStarState is cleared in every case.
            if (onStarState == 1) {
                int mode = savedMode;
                if (mode != 12) {
                    DataMain.sCmd.appId(mode);
                }
            }
            onStarState = 0;
        }
    }
}
