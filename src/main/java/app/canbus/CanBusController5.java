package app.canbus;

import module.canbus.analysis.Type1Xp1Data;

import dev.ToolkitDev;

import module.canbus.DataCanbus;

import android.os.SystemProperties;

import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import chip.DataChip;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.EventSound;
import module.sound.DataSound;
import module.sound.HandlerSound;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import util.INotify;
import util.SharedPreferencesHelper;
import util.Utils;

import chip.Chip;

import com.valdetra.jni.ToolsJni;

import java.util.Locale;

import dev.DataDev;

import util.log.LogType;

public class CanBusController5 extends BaseModule implements IReceiver {
    public static int prevAppId = 255;
    public static int volumeLevel = 20;
    public static int defaultVolume = 36;
    public static int sourceMode;
    public static int allScreenOn;
    public static int parkMode;
    public static int backDelayTime;
    public static int reverseFlag;
    public int keyIndex = 255;
    public int signalA = 0;
    public int signalB = 0;
    public int altFlag = 0;
    public boolean backOn = false;
    public boolean pendingOn = false;
    public int savedVolume = 0;
    public int lastCode = 0;
    public final int stageBegin = 10;
    public final int stageReady = 11;
    public final int stageSpan = 15;

    public final int stageLow = 23;
    public final int stageMid = 24;
    public final int stageHigh = 25;
    public SharedPreferencesHelper cache = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public int stage = 10;

    public Runnable frameTickRunnable = new Runnable() {

        @Override
        public void run() {
            // toggleCount counts every tick but only wraps while stage is 11. There it runs 1, 2,
            // 3 and then resets to 0, so the lamp byte is set on one tick out of three.
            CanBusController5.this.toggleCount++;
            if (CanBusController5.this.stage == 11) {
                CanBusController5.this.sendLampState();
                if (CanBusController5.this.toggleCount > 2) {
                    CanBusController5.this.toggleCount = 0;
                }
            }
        }
    };
    /**
     * Each row is {CAN key code, key passed to sendKeyEvent}. Codes with their own case in
     * parseFrame never use the second column.
     */
    public int[][] keyMap = {
            {1, 34}, {2, 35}, {3, 32}, {4, 33}, {5, 82},
            {6, 81}, {7, 80}, {8, 5}, {9, 54}, {10, -1},
            {11, 18}, {12, 6}, {13, 55}, {14, 1}, {15, 38},
            {16, 2}, {17, 18}, {18, 26}, {19, 50}, {20, 13},
            {23, 3}, {24, 4}, {25, 16}, {26, 0}};
    public Runnable fanRunnable = new Runnable() {

        @Override
        public void run() {
            // This drives the output that setSoundOutput switches, turning it off, and clears
            // soundOn to match. 6521 uses the fan line, 6316 and 6312 use IO 13, 6315 and 6318
            // use IO 14, and any other platform uses IO 5. Stage 10 then restarts the startup
            // countdown.
            String platform = SystemProperties.get("ro.fyt.platform", "");
            if ("6521".equals(platform)) {
                ToolsJni.cmd_31_fan_en(0);
            } else if (!"6316".equals(platform) && !"6312".equals(platform)) {
                if ("6315".equals(platform) || "6318".equals(platform)) {
                    ToolsJni.cmd_251_Normal_Io_Set(14, 0);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(5, 0);
                }
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(13, 0);
            }
            CanBusController5.this.soundOn = false;
            CanbusKeys.addTask(CanBusController5.this.countdownRunnable);
            CanBusController5.this.stage = 10;
        }
    };
    public final byte[] rxBuffer = new byte[1024];
    public int rxLength = 0;
    public int scanPos = 0;
    public int frameEnd = 0;
    public int lastState = 0;
    public String nameA = "";
    public String nameB = "";
    public int frameA = 0;
    public int frameB = 0;
    public int frameC = 0;
    public int frameD = 0;
    public int frameE = 0;
    public int frameF = 0;
    public int frameG = 0;
    public int lampA = 0;
    public int lampB = 0;
    public Runnable countdownRunnable = new Runnable() {

        @Override
        public void run() {
            CanBusController5 controller = CanBusController5.this;
            // fanRunnable starts this at stage 10, so it does its work for stages 9 down to 1,
            // nine ticks, then removes itself and sets stage 11. A stage of 11 set by a type 127
            // frame drops to 10 on the next run, which also ends the countdown.
            int remaining = controller.stage - 1;
            controller.stage = remaining;
            if (remaining <= 0 || remaining >= 10) {
                CanbusKeys.removeTask(controller.countdownRunnable);
                CanBusController5.this.stage = 11;
                return;
            }
            // The whole block repeats on each of those ticks. While ACC is on, the init frame and
            // every saved setting are resent up to nine times.
            ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            if (DataMain.sAccOn == 1) {
                CanBusController5.sendFrame(new byte[]{(byte) 46, (byte) -127, (byte) 1, (byte) 1, 0});
                ToolkitDev.writeMcu(227, 144, 2, 48, 0);
                ToolkitDev.writeMcu(227, 144, 2, 56, 0);
                CanBusController5 controller2 = CanBusController5.this;
                // These cache keys and defaults match the ones in the apply methods, so a value
                // read here is never written back unchanged.
                controller2.applyVolumeLevel(controller2.cache.get(10, 20));
                CanBusController5 controller3 = CanBusController5.this;
                controller3.applyBackVolume(controller3.cache.get(11, 36));
                CanBusController5 controller4 = CanBusController5.this;
                controller4.applySourceMode(controller4.cache.get(15, 0));
                CanBusController5 controller5 = CanBusController5.this;
                controller5.applyAllScreenOn(controller5.cache.get(23, 0));
                CanBusController5 controller6 = CanBusController5.this;
                controller6.applyParkMode(controller6.cache.get(24, 0));
                CanBusController5 controller7 = CanBusController5.this;
                controller7.applyReverseFlag(controller7.cache.get(25, 0));
                // With the car UI on top, key 5 is pressed and released. App 13 without the car UI
                // gets nothing. Otherwise the default volume is restored and MCU 192 is sent with
                // 1.
                if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) || DataMain.sAppId == 13) {
                    if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        CanbusKeys.sendKeyEvent(5, 0);
                        CanbusKeys.sendKeyEvent(5, 1);
                        return;
                    }
                    return;
                }
                HandlerSound.volSrcCmd(CanBusController5.defaultVolume);
                ToolkitDev.writeMcu(227, 192, 2, 1, 0);
            }
        }
    };

    /**
     * The code is pressed and released on the MCU 200 ms apart, and the caller is blocked for that
     * time.
     */
    public final void sendKeyPulse(int code) {
        ToolkitDev.writeMcu(227, -53, 2, code, 1);
        ToolkitApp.threadSleep(200L);
        ToolkitDev.writeMcu(227, -53, 2, code, 0);
    }

    // The fourth byte blinks the active lamps, alternating with each tick.
    public final void sendLampState() {
        // Nothing is sent when lastSource holds the value that also keeps onInit from registering
        // anything.
        if (CanBusState.lastSource != 7406023) {
            // The lamp byte is 1 for lampA only, 2 for lampB only, 3 for both and 0 for neither,
            // and it is sent only on an even toggleCount. The length byte 8 counts this byte plus
            // frameA to frameG.
            if (this.lampA == 1 && this.lampB == 0) {
                sendFrame(new byte[]{(byte) 46, (byte) -124, 8, (byte) (toggleCount % 2 != 0 ? 0 : 1), (byte) frameA, (byte) frameB, (byte) frameC, (byte) frameD, (byte) frameE, (byte) frameF, (byte) frameG, 0});
            } else if (this.lampA == 0 && this.lampB == 1) {
                sendFrame(new byte[]{(byte) 46, (byte) -124, 8, (byte) (toggleCount % 2 != 0 ? 0 : 2), (byte) frameA, (byte) frameB, (byte) frameC, (byte) frameD, (byte) frameE, (byte) frameF, (byte) frameG, 0});
            } else if (this.lampA == 1 && this.lampB == 1) {
                sendFrame(new byte[]{(byte) 46, (byte) -124, 8, (byte) (toggleCount % 2 == 0 ? 3 : 0), (byte) frameA, (byte) frameB, (byte) frameC, (byte) frameD, (byte) frameE, (byte) frameF, (byte) frameG, 0});
            } else {
                sendFrame(new byte[]{(byte) 46, (byte) -124, 8, 0, (byte) frameA, (byte) frameB, (byte) frameC, (byte) frameD, (byte) frameE, (byte) frameF, (byte) frameG, 0});
            }
        }
    }

    // Smallest frame length (type, length byte and payload) that holds every byte read for the type.
    private static int minFrameLength(int type) {
        switch (type) {
            case 53:
                return 15;
            case 39:
                return 12;
            case 34:
            case 35:
                return 6;
            case 6:
                return 5;
            case 32:
            case 36:
            case 41:
            case 56:
                return 4;
            default:
                return 2;
        }
    }

    @Override
    public void parseFrame(byte[] values, int offset, int len) {
        // values[offset] is the type and values[offset + 1] the length byte. len covers both plus
        // the payload, but not the checksum.
        if (values == null || offset < 0 || len < 1 || offset + len > values.length) {
            return;
        }
        // Shorter frames are dropped, so no case below reads past the payload.
        if (len < minFrameLength(values[offset])) {
            return;
        }
        if (values[offset] == 48) {
            // Types 48 and 127 carry text as their whole payload, decoded with the platform
            // default charset. An empty payload gives an empty name.
            this.nameA = new String(values, offset + 2, len - 2);
            CanbusFactory.setDisplayName(this.nameA + "--" + this.nameB);
        } else if (values[offset] == 127) {
            this.nameB = new String(values, offset + 2, len - 2);
            CanbusFactory.setDisplayName(this.nameA + "--" + this.nameB);
            // A 127 frame marks the link ready: stage 11 ends the startup countdown and enables
            // the periodic lamp frame.
            this.stage = 11;
            sendLampState();
        } else if (values[offset] == 41) {
            // Byte 3 is passed as a signed byte. Bit 0 of byte 2 set gives direction 0; clear
            // gives 1.
            CanbusFactory.sendSteerAngleRaw(values[offset + 3], 0, (values[offset + 2] & 1) == 1 ? 0 : 1, 50);
        } else if (values[offset] == 56) {
            CanbusFactory.sendParam(112, values[offset + 3] & 255);
        } else if (values[offset] == 39) {
            CanbusFactory.sendParam(10, new int[]{(values[offset + 2] >> 7) & 1});
            CanbusFactory.sendParam(11, (values[offset + 2] >> 6) & 1);
            CanbusFactory.sendParam(12, (values[offset + 2] >> 5) & 1);
            CanbusFactory.sendParam(13, (values[offset + 2] >> 4) & 1);
            CanbusFactory.sendParam(65, (values[offset + 2] >> 3) & 1);
            CanbusFactory.sendParam(15, (values[offset + 2] >> 2) & 1);
            CanbusFactory.sendParam(16, (values[offset + 2] >> 1) & 1);
            CanbusFactory.sendParam(62, (values[offset + 2] >> 0) & 1);
            CanbusFactory.sendParam(18, new int[]{(values[offset + 3] >> 7) & 1});
            CanbusFactory.sendParam(19, (values[offset + 3] >> 6) & 1);
            CanbusFactory.sendParam(20, (values[offset + 3] >> 5) & 1);
            CanbusFactory.sendParam(49, (values[offset + 3] >> 4) & 1);
            CanbusFactory.sendParam(22, (values[offset + 3] >> 3) & 1);
            CanbusFactory.sendParam(23, (values[offset + 3] >> 2) & 1);
            CanbusFactory.sendParam(24, (values[offset + 3] >> 1) & 1);
            CanbusFactory.sendParam(50, (values[offset + 3] >> 0) & 1);
            // A temperature of 0 gives -2 and 255 gives -3. Anything outside 30 to 64 gives -1.
            // Otherwise the raw value is sent times 5, so 44 becomes 220.
            int frontLeftTemp = values[offset + 4] & 255;
            int frontRightTemp = values[offset + 5] & 255;
            // With persist.fyt.reversetemp set, left and right are swapped both for reporting and
            // for frameE and frameF.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                frontLeftTemp = values[offset + 5] & 255;
                frontRightTemp = values[offset + 4] & 255;
            }
            if (frontLeftTemp == 0) {
                CanbusFactory.sendParam(27, -2);
            } else if (frontLeftTemp == 255) {
                CanbusFactory.sendParam(27, -3);
            } else if (frontLeftTemp < 30 || frontLeftTemp > 64) {
                CanbusFactory.sendParam(27, -1);
            } else {
                CanbusFactory.sendParam(27, frontLeftTemp * 5);
            }
            if (frontRightTemp == 0) {
                CanbusFactory.sendParam(28, -2);
            } else if (frontRightTemp == 255) {
                CanbusFactory.sendParam(28, -3);
            } else if (frontRightTemp < 30 || frontRightTemp > 64) {
                CanbusFactory.sendParam(28, -1);
            } else {
                CanbusFactory.sendParam(28, frontRightTemp * 5);
            }
            // frameB to frameF keep raw bytes for the next lamp frame.
            this.frameE = frontLeftTemp;
            this.frameF = frontRightTemp;
            this.frameD = values[offset + 6] & 255;
            CanbusFactory.sendParam(21, values[offset + 6] & 15);
            CanbusFactory.sendParam(33, (values[offset + 6] >> 4) & 1);
            CanbusFactory.sendParam(56, (values[offset + 6] >> 5) & 1);
            CanbusFactory.sendParam(29, new int[]{(values[offset + 7] >> 5) & 7});
            CanbusFactory.sendParam(30, (values[offset + 7] >> 2) & 7);
            CanbusFactory.sendParam(37, (values[offset + 7] >> 0) & 1);
            int rearLeftTemp = values[offset + 8] & 255;
            int rearRightTemp = values[offset + 9] & 255;
            if (rearLeftTemp == 0) {
                CanbusFactory.sendParam(40, -2);
            } else if (rearLeftTemp == 255) {
                CanbusFactory.sendParam(40, -3);
            } else if (rearLeftTemp < 30 || rearLeftTemp > 64) {
                CanbusFactory.sendParam(40, -1);
            } else {
                CanbusFactory.sendParam(40, rearLeftTemp * 5);
            }
            if (rearRightTemp == 0) {
                CanbusFactory.sendParam(41, -2);
            } else if (rearRightTemp == 255) {
                CanbusFactory.sendParam(41, -3);
            } else if (rearRightTemp < 30 || rearRightTemp > 64) {
                CanbusFactory.sendParam(41, -1);
            } else {
                CanbusFactory.sendParam(41, rearRightTemp * 5);
            }
            this.frameC = rearLeftTemp;
            CanbusFactory.sendParam(43, new int[]{(values[offset + 10] >> 4) & 1});
            CanbusFactory.sendParam(44, values[offset + 10] & 15);
            this.frameB = values[offset + 10] & 15;
            CanbusFactory.sendParam(46, new int[]{(values[offset + 11] >> 4) & 1});
            CanbusFactory.sendParam(47, (values[offset + 11] >> 5) & 1);
            CanbusFactory.sendParam(82, (values[offset + 11] >> 2) & 1);
            CanbusFactory.sendParam(83, (values[offset + 11] >> 1) & 1);
            sendLampState();
        } else if (values[offset] == 53) {
            CanbusFactory.sendParam(98, new int[]{(values[offset + 2] >> 2) & 1});
            CanbusFactory.sendParam(99, (values[offset + 2] >> 3) & 1);
            CanbusFactory.sendParam(100, (values[offset + 2] >> 4) & 1);
            // lampA and lampB decide what the lamp byte in sendLampState blinks.
            this.lampA = (values[offset + 2] >> 4) & 1;
            CanbusFactory.sendParam(101, (values[offset + 2] >> 5) & 1);
            this.lampB = (values[offset + 2] >> 5) & 1;
            Type1Xp1Data.WCCanbusRightAndLeft360View((values[offset + 2] >> 5) & 1, (values[offset + 2] >> 4) & 1, 0);
            CanbusFactory.sendParam(105, values[offset + 3] & 255);
            // Bytes 6 and 7 form a big-endian 16-bit value. The mask drops the sign extension of
            // byte 6, so 0x01 0x2C gives 300 and 0xFF 0xFF gives 65535.
            CanbusFactory.sendParam(107, 65535 & ((values[offset + 6] << 8) | (values[offset + 7] & 255)));
            // Bytes 13 and 14 are big-endian in the same way, with byte 14 low.
            CanbusFactory.sendParam(106, new int[]{(values[offset + 14] & 255) | ((values[offset + 13] << 8) & 0xff00)});
        } else if (values[offset] == 34) {
            HandlerMain.radarFl(CommandPackets.encodeAngle(values[offset + 2] & 255));
            HandlerMain.radarFml(CommandPackets.encodeDirection(values[offset + 3] & 255));
            HandlerMain.radarFmr(CommandPackets.encodeDirection(values[offset + 4] & 255));
            HandlerMain.radarFr(CommandPackets.encodeAngle(values[offset + 5] & 255));
        } else if (values[offset] == 35) {
            int blockA = values[offset + 2] & 255;
            int blockB = values[offset + 3] & 255;
            int blockC = values[offset + 4] & 255;
            int blockD = values[offset + 5] & 255;
            // All four zero hides the radar. Otherwise the radar is shown with a countdown of 8,
            // but only if a reading changed, altFlag is 1 and signalA is 0.
            if (blockA == 0 && blockB == 0 && blockC == 0 && blockD == 0) {
                HandlerMain.radar(0);
            } else if ((CommandPackets.RadarFl != blockA || CommandPackets.RadarFml != blockB || CommandPackets.RadarFmr != blockC || CommandPackets.RadarFr != blockD)
                    && this.altFlag == 1 && this.signalA == 0) {
                HandlerMain.radar(1);
                CommandPackets.radarnum = 8;
                CanbusKeys.addTask(CommandPackets.countdownTask);
            }
            // These are stored after the comparison, so the next frame is compared against this
            // one.
            CommandPackets.RadarFl = blockA;
            CommandPackets.RadarFml = blockB;
            CommandPackets.RadarFmr = blockC;
            CommandPackets.RadarFr = blockD;
            HandlerMain.radarRl(CommandPackets.encodeAngle(values[offset + 2] & 255));
            HandlerMain.radarRml(CommandPackets.encodeDirection(values[offset + 3] & 255));
            HandlerMain.radarRmr(CommandPackets.encodeDirection(values[offset + 4] & 255));
            HandlerMain.radarRr(CommandPackets.encodeAngle(values[offset + 5] & 255));
        } else if (values[offset] == 36) {
            // CanBusState.reverseFlag swaps which of bits 7 and 6 goes to params 1 and 2.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(2, (values[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(1, (values[offset + 2] >> 6) & 1);
            } else {
                CanbusFactory.sendParam(2, (values[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(1, (values[offset + 2] >> 7) & 1);
            }
            CanbusFactory.sendParam(4, (values[offset + 2] >> 5) & 1);
            CanbusFactory.sendParam(3, (values[offset + 2] >> 4) & 1);
            CanbusFactory.sendParam(5, (values[offset + 2] >> 3) & 1);
            CanbusFactory.sendParam(0, (values[offset + 2] >> 2) & 1);
            CanbusFactory.sendParam(102, new int[]{(values[offset + 3] >> 5) & 1});
            CanbusFactory.sendParam(104, (values[offset + 3] >> 3) & 1);
            // signalA is bit 2 and signalB is bit 6 of byte 3. The block runs only when one of
            // them changed, and does nothing while reverseLock is set.
            if (this.signalA != ((values[offset + 3] >> 2) & 1) || this.signalB != ((values[offset + 3] >> 6) & 1)) {
                this.signalA = (values[offset + 3] >> 2) & 1;
                this.signalB = (values[offset + 3] >> 6) & 1;
                if (DataMain.sHostbackcarEnable == 0) {
                    if (this.signalA == 1 || this.signalB == 1) {
                        if (this.signalA == 1) {
                            // signalA sets persist.lesc.video.ignore, which stops sendValues case
                            // 2 from restoring volumeLevel. The exit path clears it again.
                            SystemProperties.set("persist.lesc.video.ignore", "true");
                            ToolkitApp.threadSleep(50L);
                        }
                        if (!JumpPage.isCarUiTop()) {
                            // backOn records that this code opened the page. Only then does the
                            // exit path close it with key 6.
                            this.backOn = true;
                            JumpPage.carUI();
                            if ("6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                                // On 6318 the current channelCount is kept in savedVolume and
                                // restored on exit. The level applied here is the scaled value
                                // when xPosition is 0, and 0 otherwise.
                                this.savedVolume = DataSound.sVolSrc;
                                int size = 0;
                                if (DataSound.sBackcarMute == 0) {
                                    size = (int) ((DataSound.sVolSrc * DataSound.sBackcarPercent) / DataSound.sBackcarPercentMax + 0.5f);
                                }
                                HandlerSound.volSrc(size);
                            }
                        }
                        HandlerMain.radar(0);
                        if (!"6318".equals(Utils.getPropForString("ro.fyt.realplatform", "")) && this.signalA == 1) {
                            ((Chip) DataChip.sChip).applayReversingFlag(2, true);
                        }
                    } else if (this.signalA == 0 && this.signalB == 0) {
                        // parkMode 0 exits at once. Any other value sets a delay of 10
                        // backDelayRunnable ticks, and that runnable acts only while parkMode is
                        // 1.
                        if (parkMode == 0) {
                            if (!"6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                                ((Chip) DataChip.sChip).applayReversingFlag(2, false);
                            }
                            ToolkitApp.threadSleep(100L);
                            if (this.backOn && JumpPage.isCarUiTop()) {
                                CanbusKeys.sendKeyEvent(6, 0);
                                CanbusKeys.sendKeyEvent(6, 1);
                            }
                            if (this.backOn && "6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                                HandlerSound.volSrc(this.savedVolume);
                            }
                            ToolkitApp.threadSleep(50L);
                            SystemProperties.set("persist.lesc.video.ignore", "false");
                            this.backOn = false;
                        } else {
                            backDelayTime = 10;
                        }
                    }
                }
            }
            // altFlag is bit 7 of byte 3 and is handled on change only. Turning on with signalA 0
            // in stage 11 opens the page when this class's reverseFlag is 1 (marked by pendingOn),
            // or else shows the radar. Any other change closes a page opened that way, or hides
            // the radar.
            if (this.altFlag != ((values[offset + 3] >> 7) & 1)) {
                this.altFlag = (values[offset + 3] >> 7) & 1;
                if (this.altFlag != 1 || this.signalA != 0 || this.stage != 11) {
                    if (reverseFlag == 1) {
                        if (this.pendingOn && JumpPage.isCarUiTop()) {
                            CanbusKeys.sendKeyEvent(6, 0);
                            CanbusKeys.sendKeyEvent(6, 1);
                        }
                        this.pendingOn = false;
                        return;
                    }
                    HandlerMain.radar(0);
                } else if (reverseFlag == 1) {
                    if (!JumpPage.isCarUiTop()) {
                        this.pendingOn = true;
                        JumpPage.carUI();
                    }
                } else {
                    HandlerMain.radar(1);
                }
            }
        } else if (values[offset] == 6) {
            // Byte 2 picks a group (3, 2 or 17), byte 3 a repeat count and byte 4 the action;
            // unknown actions do nothing. Each pulse blocks for 200 ms, so a count of 3 takes 600
            // ms and 255 takes about 51 s.
            if ((values[offset + 2] & 255) == 3) {
                for (int i = 0; i < (values[offset + 3] & 255); i++) {
                    switch (values[offset + 4] & 255) {
                        case 2:
                            sendKeyPulse(49);
                            continue;
                        case 3:
                            sendKeyPulse(52);
                            continue;
                        case 4:
                            sendKeyPulse(29);
                            continue;
                        case 5:
                            sendKeyPulse(19);
                            continue;
                        case 6:
                            sendKeyPulse(21);
                            continue;
                        case 7:
                            CanbusKeys.sendKeyEvent(7, 0);
                            CanbusKeys.sendKeyEvent(7, 1);
                            continue;
                    }
                }
            } else if ((values[offset + 2] & 255) == 2) {
                for (int i2 = 0; i2 < (values[offset + 3] & 255); i2++) {
                    switch (values[offset + 4] & 255) {
                        case 2:
                            sendKeyPulse(48);
                            continue;
                        case 3:
                            sendKeyPulse(51);
                            continue;
                        case 4:
                            sendKeyPulse(28);
                            continue;
                        case 5:
                            sendKeyPulse(18);
                            continue;
                        case 6:
                            sendKeyPulse(20);
                            continue;
                        case 7:
                            CanbusKeys.sendKeyEvent(8, 0);
                            CanbusKeys.sendKeyEvent(8, 1);
                            continue;
                    }
                }
            } else if ((values[offset + 2] & 255) == 17) {
                if ((values[offset + 3] & 255) == 1 && (values[offset + 4] & 255) == 7) {
                    CanbusKeys.sendKeyEvent(12, 0);
                    CanbusKeys.sendKeyEvent(12, 1);
                }
            }
        } else if (values[offset] == 32) {
            int code = values[offset + 2] & 255;
            byte state = values[offset + 3];
            this.lastCode = code;
            // i3 ends as the keyMap row for code, or keyMap.length when there is none. keyIndex is
            // only updated on a match.
            int i3 = 0;
            while (true) {
                if (i3 >= this.keyMap.length) {
                    break;
                } else if (code != this.keyMap[i3][0]) {
                    i3++;
                } else {
                    if (code != 0) {
                        this.keyIndex = i3;
                    }
                    break;
                }
            }
            // Codes 8, 12 and 16 share lastState: 1 then 0 is a short press, 1 then 2 a long one.
            // A long press opens the page unless the car UI is on top; in that case it sends a key
            // only when neither reverse signal is set.
            switch (code) {
                case 8:
                    if (this.lastState != state) {
                        if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            if (state == 2 && this.lastState == 1) {
                                JumpPage.carUI();
                            } else if (state == 0 && this.lastState == 1) {
                                CanbusKeys.sendKeyEvent(5, 0);
                                CanbusKeys.sendKeyEvent(5, 1);
                            }
                        } else if (state == 2 && this.lastState == 1 && this.signalA == 0 && this.signalB == 0) {
                            CanbusKeys.sendKeyEvent(5, 0);
                            CanbusKeys.sendKeyEvent(5, 1);
                        }
                        this.lastState = state;
                        return;
                    }
                    return;
                case 9:
                case 11:
                case 17:
                case 18:
                case 19:
                case 20:
                case 23:
                case 24:
                case 25:
                case 27:
                default:
                    // A press (state 1) sends the mapped key with 0. A release (state 0) sends the
                    // key at keyIndex with 1, which for an unmapped code is the last mapped one.
                    // keyIndex is then parked at 255, so a second release sends nothing.
                    if ((state & 255) == 1) {
                        if (i3 < this.keyMap.length) {
                            CanbusKeys.sendKeyEvent(this.keyMap[i3][1], 0);
                        }
                    } else if ((state & 255) == 0) {
                        if (this.keyIndex < this.keyMap.length && this.keyIndex != 255) {
                            CanbusKeys.sendKeyEvent(this.keyMap[this.keyIndex][1], 1);
                        }
                        this.keyIndex = 255;
                    }
                    return;
                case 10:
                    if ((state & 255) == 1 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        JumpPage.carUI();
                        return;
                    }
                    return;
                case 12:
                    if (this.lastState != state) {
                        if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            if (state == 2 && this.lastState == 1) {
                                JumpPage.carUI();
                            } else if (state == 0 && this.lastState == 1) {
                                CanbusKeys.sendKeyEvent(6, 0);
                                CanbusKeys.sendKeyEvent(6, 1);
                            }
                        } else if (state == 2 && this.lastState == 1 && this.signalA == 0 && this.signalB == 0) {
                            CanbusKeys.sendKeyEvent(6, 0);
                            CanbusKeys.sendKeyEvent(6, 1);
                        }
                        this.lastState = state;
                        return;
                    }
                    return;
                case 13:
                    if ((state & 255) == 1 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        CanbusKeys.sendKeyEvent(55, 0);
                        CanbusKeys.sendKeyEvent(55, 1);
                        return;
                    }
                    return;
                case 14:
                    if ((state & 255) == 1 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        CanbusKeys.sendKeyEvent(1, 0);
                        CanbusKeys.sendKeyEvent(1, 1);
                        return;
                    }
                    return;
                case 15:
                    if ((state & 255) == 1 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        CanbusKeys.sendKeyEvent(38, 0);
                        CanbusKeys.sendKeyEvent(38, 1);
                        return;
                    }
                    return;
                case 16:
                    if (this.lastState != state) {
                        if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            if (state == 2 && this.lastState == 1) {
                                JumpPage.carUI();
                            }
                        } else if (state == 2 && this.lastState == 1 && this.signalA == 0 && this.signalB == 0) {
                            CanbusKeys.sendKeyEvent(5, 0);
                            CanbusKeys.sendKeyEvent(5, 1);
                        }
                        this.lastState = state;
                        return;
                    }
                    return;
                case 21:
                    // Codes 21, 22 and 26 only act when sourceMode is 1.
                    if (sourceMode == 1 && (state & 255) == 1) {
                        CanbusKeys.sendKeyEvent(7, 0);
                        CanbusKeys.sendKeyEvent(7, 1);
                        return;
                    }
                    return;
                case 22:
                    if (sourceMode == 1 && (state & 255) == 1) {
                        CanbusKeys.sendKeyEvent(8, 0);
                        CanbusKeys.sendKeyEvent(8, 1);
                        return;
                    }
                    return;
                case 26:
                    if (sourceMode == 1 && (state & 255) == 1) {
                        CanbusKeys.sendKeyEvent(12, 0);
                        CanbusKeys.sendKeyEvent(12, 1);
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Each apply method sends its param and sets the static. It writes the cache only when the
     * value differs from the cached one, using the key and default that countdownRunnable reads.
     */
    public final void applyBackVolume(int value) {
        CanbusFactory.sendParam(110, value);
        defaultVolume = value;
        if (this.cache.get(11, 36) != defaultVolume) {
            this.cache.putDelay(11, defaultVolume);
        }
    }

    public final void applyAllScreenOn(int value) {
        CanbusFactory.sendParam(113, value);
        allScreenOn = value;
        if (this.cache.get(23, 0) != allScreenOn) {
            // Locale.US keeps the property as ASCII digits.
            SystemProperties.set("persist.sys.allscreenon", String.format(Locale.US, "%d", Integer.valueOf(allScreenOn)));
            this.cache.putDelay(23, allScreenOn);
        }
    }

    public final void applyParkMode(int value) {
        CanbusFactory.sendParam(115, value);
        parkMode = value;
        if (this.cache.get(24, 0) != parkMode) {
            this.cache.putDelay(24, parkMode);
        }
    }

    public final void applyReverseFlag(int value) {
        CanbusFactory.sendParam(114, value);
        reverseFlag = value;
        if (this.cache.get(25, 0) != reverseFlag) {
            this.cache.putDelay(25, reverseFlag);
        }
    }

    public final void applySourceMode(int value) {
        CanbusFactory.sendParam(111, value);
        sourceMode = value;
        if (this.cache.get(15, 0) != sourceMode) {
            this.cache.putDelay(15, sourceMode);
        }
    }

    public final void applyVolumeLevel(int value) {
        CanbusFactory.sendParam(109, value);
        volumeLevel = value;
        if (this.cache.get(10, 20) != volumeLevel) {
            this.cache.putDelay(10, volumeLevel);
        }
    }

    @Override
    public void onInit() {
        this.cache.addTick();
        ModuleConfig config = this.settings;
        config.packages = new String[]{"com.valdetra.canbus"};
        config.flagE = 1;
        config.flagF = 1;
        config.flagI = 1;
        config.flagL = 1;
        config.flagB = 0;
        config.flagC = 0;
        config.flagD = 0;
        config.flagO = 0;
        config.flagH = 0;
        config.flagP = 0;
        // When lastSource holds this value nothing is registered, though onRelease still
        // unregisters everything.
        if (CanBusState.lastSource != 7406023) {
            EventMain.NE_ACC_ON.addNotify(this.fanRunnable, 1);
            EventSound.NE_NAVI_SOUND_ON.addNotify(this.naviSoundRunnable, 1);
            EventSound.NE_VOICE_AUDIO.addNotify(this.voiceAudioNotify = new INotify() {

                @Override
                public void onNotify(Object data) {
                    // This acts once per change of tempTrack. During phone states 3 to 5 the
                    // change is recorded but otherwise ignored.
                    if (CanBusController5.this.lastTrigger != DataSound.sVoiceOn) {
                        CanBusController5.this.lastTrigger = DataSound.sVoiceOn;
                        if (BtState.phoneState != 3 && BtState.phoneState != 4 && BtState.phoneState != 5) {
                            if (DataMain.sAppId != 13) {
                                if (CanBusController5.this.soundOn) {
                                    CanBusController5.this.setSoundOutput(false);
                                    return;
                                }
                                return;
                            } else if (DataSound.sVoiceOn == 0) {
                                if (DataSound.sNaviSoundOn == 0) {
                                    CanBusController5.this.setSoundOutput(false);
                                    return;
                                }
                                return;
                            } else if (DataSound.sVoiceOn == 1) {
                                CanBusController5.this.setSoundOutput(true);
                            }
                        }
                    }
                }
            });
            BtNotifiers.phoneStateNotifier.addNotify(this.stateRunnable, 1);
            EventMain.NE_APP_ID.addNotify(this.appChangeRunnable, 1);
            CanbusKeys.addTickTask(this.cameraRunnable);
            EventMain.NE_LAMPLET_ON.addNotify(this.soundRunnable, 1);
            CanbusKeys.addTask(this.backDelayRunnable);
            CanbusKeys.addTask(this.frameTickRunnable);
            EventSound.NE_VOL_SRC.addNotify(this.dataRunnable, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.dataRunnable, 1);
        }
    }

    @Override
    public void onRelease() {
        this.cache.removeTick();
        CanbusKeys.removeTask(backDelayRunnable);
        CanbusKeys.removeTask(frameTickRunnable);
        EventMain.NE_ACC_ON.removeNotify(this.fanRunnable);
        CanbusKeys.removeTask(countdownRunnable);
        EventSound.NE_NAVI_SOUND_ON.removeNotify(this.naviSoundRunnable);
        BtNotifiers.phoneStateNotifier.removeNotify(this.stateRunnable);
        EventMain.NE_APP_ID.removeNotify(this.appChangeRunnable);
        CanbusKeys.removeTickTask(this.cameraRunnable);
        EventMain.NE_LAMPLET_ON.removeNotify(this.soundRunnable);
        EventSound.NE_VOL_SRC.removeNotify(this.dataRunnable);
        EventSound.NE_MUTE_SRC.removeNotify(this.dataRunnable);
        if (this.voiceAudioNotify != null) {
            EventSound.NE_VOICE_AUDIO.removeNotify(this.voiceAudioNotify);
            this.voiceAudioNotify = null;
        }
    }

    // Writes the inverted sum of the bytes after the header into the last byte, then sends the frame.
    public static void sendFrame(byte[] frame) {
        // Frames of fewer than three bytes are neither sent nor logged.
        if (frame != null && frame.length > 2) {
            byte checksum = 0;
            // The loop also adds the last byte, so callers must pass it as 0; every caller here
            // does. For {46, -127, 1, 1, 0} the sum is -125 (0x83) and the written checksum is
            // 0x7C.
            for (int i = 1; i <= frame.length - 1; i++) {
                checksum = (byte) (frame[i] + checksum);
            }
            frame[frame.length - 1] = (byte) (checksum ^ -1);
            ToolkitDev.writeCanbusDirect(frame);
            ObjApp.getMsgView().log(LogType.CANBUS, "WR OBD---->: " + Print.hex(frame, 0, frame.length));
        }
    }

    @Override
    public void sendValues(int what, int[] ints, float[] floats, String[] strings) {
        switch (what) {
            case 0:
                // A low byte of 253, 252, 247, 244, 243 or 242 in ints[0] selects a local setting,
                // with ints[1] as the value. Any other value goes to MCU 198. ints needs at least
                // two entries.
                if ((ints[0] & 255) == 253) {
                    applyVolumeLevel(ints[1]);
                    return;
                } else if ((ints[0] & 255) == 252) {
                    applyBackVolume(ints[1]);
                    return;
                } else if ((ints[0] & 255) == 247) {
                    applySourceMode(ints[1]);
                    return;
                } else if ((ints[0] & 255) == 244) {
                    applyAllScreenOn(ints[1]);
                    return;
                } else if ((ints[0] & 255) == 243) {
                    applyParkMode(ints[1]);
                    return;
                } else if ((ints[0] & 255) == 242) {
                    applyReverseFlag(ints[1]);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                    return;
                }
            case 1:
                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                return;
            case 2:
                // A value of 0 restores volumeLevel unless reverse has set
                // persist.lesc.video.ignore, and turns sound on during phone states 3 to 5. Any
                // other value arms a 15-tick countdown in cameraRunnable.
                if (ints[0] == 0) {
                    if (!SystemProperties.getBoolean("persist.lesc.video.ignore", false)) {
                        HandlerSound.volSrcCmd(volumeLevel);
                    }
                    if (BtState.phoneState == 3 || BtState.phoneState == 4 || BtState.phoneState == 5) {
                        if (!this.soundOn) {
                            setSoundOutput(true);
                        }
                    }
                } else {
                    this.countdown = 15;
                }
                boolean isCan = true;
                // 0 is always forwarded. 1 is forwarded only when Lefttime, Righttime and
                // LeftRighttime are zero and rec_rightAndLeft_MCU_flag is false.
                if (ints[0] == 1 && (CommandPackets.Lefttime != 0 || CommandPackets.Righttime != 0 || CommandPackets.LeftRighttime != 0 || CommandPackets.rec_rightAndLeft_MCU_flag)) {
                    isCan = false;
                }
                if (isCan) {
                    ToolkitDev.writeMcu(227, 192, 2, ints[0], ints[1]);
                    return;
                }
                return;
            case 3:
                // This case needs five ints.
                ToolkitDev.writeMcu(227, 200, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
                return;
            case 4:
                ToolkitDev.writeMcu(227, 203, 2, ints[0], ints[1]);
                return;
            case 6:
                if (DataCanbus.sAirWindowEnable == 1) {
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1001, ints[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void register(IModuleCallback call, int key, int mask) {
        // Keys outside 0 to 115 are ignored, so slotValues needs at least 116 entries.
        if (key >= 0 && key < 116) {
            ModuleCallbackList.update(call, key, CanBusState.slotValues[key]);
        }
    }

    // Collects incoming bytes and parses complete frames: 0x2E, type, length, payload, checksum.
    @Override
    public void onReceive(byte[] data) {
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        // Null or empty input blocks the calling thread for 100 ms and changes nothing.
        if (data == null || data.length <= 0) {
            ToolkitApp.threadSleep(100L);
            return;
        }
        // If the new bytes would not fit, everything buffered is dropped first, including a
        // pending partial frame.
        if (this.rxLength + data.length > 1024) {
            this.rxLength = 0;
            this.scanPos = 0;
            this.frameEnd = 0;
        }
        System.arraycopy(data, 0, this.rxBuffer, this.rxLength, data.length);
        this.rxLength += data.length;
        // A non-zero frameEnd marks a frame left incomplete by the last call, with its header at
        // index 0. A real value is at least 3, so 0 can mean none pending. Until its checksum byte
        // has arrived, new bytes are only appended.
        if (this.frameEnd != 0) {
            if (this.frameEnd >= this.rxLength) {
                return;
            }
            // This uses the same checksum as sendFrame: type, length and payload are summed as
            // bytes, then inverted.
            byte checksum = this.rxBuffer[1];
            for (int i = 2; i < this.frameEnd; i++) {
                checksum = (byte) (this.rxBuffer[i] + checksum);
            }
            if ((byte) (checksum ^ 255) == this.rxBuffer[this.frameEnd]) {
                parseFrame(this.rxBuffer, 1, this.frameEnd - 1);
                DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                this.scanPos = this.frameEnd + 1;
            } else {
                // On a mismatch only the header byte is skipped, and the scan restarts at the type
                // byte.
                this.scanPos = 1;
            }
            this.frameEnd = 0;
        }
        // A header is only examined once its type and length bytes are in the buffer. The last two
        // bytes stay for the next call.
        int limit = this.rxLength - 2;
        while (true) {
            if (this.scanPos < limit) {
                if (this.rxBuffer[this.scanPos] != 46) {
                    this.scanPos++;
                } else {
                    // A header at scanPos is followed by type and length, so the checksum byte
                    // sits at scanPos + 3 + length. For 2E 27 0A plus ten payload bytes at scanPos
                    // 0, frameEnd is 13 and the frame is 14 bytes long.
                    this.frameEnd = this.rxBuffer[this.scanPos + 2] & 255;
                    this.frameEnd = (this.scanPos + 3) + this.frameEnd;
                    // The frame has not fully arrived. frameEnd is made relative to the header,
                    // and the compaction below moves the header to index 0. The next call then
                    // finds the checksum at frameEnd from the buffer start.
                    if (this.frameEnd >= this.rxLength) {
                        this.frameEnd -= this.scanPos;
                        break;
                    }
                    byte checksum2 = this.rxBuffer[this.scanPos + 1];
                    for (int i2 = this.scanPos + 2; i2 < this.frameEnd; i2++) {
                        checksum2 = (byte) (this.rxBuffer[i2] + checksum2);
                    }
                    if ((byte) (checksum2 ^ 255) == this.rxBuffer[this.frameEnd]) {
                        // len is frameEnd - scanPos - 1, so 12 for the 14-byte frame above: type,
                        // length and ten payload bytes. The header and checksum are not passed.
                        parseFrame(this.rxBuffer, this.scanPos + 1, (this.frameEnd - this.scanPos) - 1);
                        DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                        // After a good frame scanPos lands on the checksum, and the increment
                        // below moves past it.
                        this.scanPos = this.frameEnd;
                    }
                    this.frameEnd = 0;
                    this.scanPos++;
                }
            } else {
                break;
            }
        }
        // Consumed bytes are shifted out, so the buffer always starts at the first unparsed byte.
        if (this.scanPos != 0) {
            this.rxLength -= this.scanPos;
            if (this.rxLength != 0) {
                System.arraycopy(this.rxBuffer, this.scanPos, this.rxBuffer, 0, this.rxLength);
            }
            this.scanPos = 0;
        }
    }

    public final void setSoundOutput(boolean on) {
        // With ACC off the call is dropped and soundOn left as is. Hardware is only touched on a
        // change: 6521 uses the fan line, 6316 and 6312 use IO 13, 6315 and 6318 use IO 14, and
        // others use IO 5.
        if (DataMain.sAccOn == 0) {
            return;
        }
        ObjApp.getMsgView().log(LogType.CANBUS, "SoundChangeTo 1111111=== " + this.soundOn);
        if (this.soundOn != on) {
            this.soundOn = on;
            ObjApp.getMsgView().log(LogType.CANBUS, "SoundChangeTo 222222=== " + this.soundOn);
            String platform = SystemProperties.get("ro.fyt.platform", "");
            if ("6521".equals(platform)) {
                if (this.soundOn) {
                    ToolsJni.cmd_31_fan_en(1);
                } else {
                    ToolsJni.cmd_31_fan_en(0);
                }
            } else if ("6316".equals(platform) || "6312".equals(platform)) {
                if (this.soundOn) {
                    ToolsJni.cmd_251_Normal_Io_Set(13, 1);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(13, 0);
                }
            } else if ("6315".equals(platform) || "6318".equals(platform)) {
                if (this.soundOn) {
                    ToolsJni.cmd_251_Normal_Io_Set(14, 1);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(14, 0);
                }
            } else if (this.soundOn) {
                ToolsJni.cmd_251_Normal_Io_Set(5, 1);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(5, 0);
            }
        }
    }

    // Closes the reverse view once the delay after leaving reverse has run out.
    public Runnable backDelayRunnable = new Runnable() {

        @Override
        public void run() {
            if (DataMain.sHostbackcarEnable == 0) {
                ObjApp.getMsgView().log(LogType.CANBUS, "mCarBackDelayTime  = " + CanBusController5.backDelayTime + "----DataMain.sAppId = " + DataMain.sAppId);
                // Once the delay is used up, the exit path runs on every tick while parkMode is 1
                // and neither signal is set, each time with a 100 ms sleep.
                if (CanBusController5.parkMode == 1) {
                    if (CanBusController5.backDelayTime > 0) {
                        CanBusController5.backDelayTime--;
                    }
                    if (CanBusController5.backDelayTime <= 0 && CanBusController5.this.signalA == 0 && CanBusController5.this.signalB == 0) {
                        if (!"6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                            ((Chip) DataChip.sChip).applayReversingFlag(2, false);
                        }
                        ToolkitApp.threadSleep(100L);
                        if (CanBusController5.this.backOn && JumpPage.isCarUiTop()) {
                            CanbusKeys.sendKeyEvent(6, 0);
                            CanbusKeys.sendKeyEvent(6, 1);
                        }
                        if (CanBusController5.this.backOn && "6318".equals(Utils.getPropForString("ro.fyt.realplatform", ""))) {
                            HandlerSound.volSrc(CanBusController5.this.savedVolume);
                        }
                        SystemProperties.set("persist.lesc.video.ignore", "false");
                        CanBusController5.this.backOn = false;
                    }
                }
            }
        }
    };
    public int toggleCount = 0;
    public Runnable dataRunnable = new Runnable() {

        @Override
        public void run() {
            // A loopIndex of 1 or a zero filteredValue sends 255 in frameG.
            if (DataSound.sMuteSrc != 1 && DataSound.sVolDst != 0) {
                CanBusController5.this.frameG = DataSound.sVolDst;
            } else {
                CanBusController5.this.frameG = 255;
            }
            CanBusController5.this.sendLampState();
        }
    };
    public Runnable soundRunnable = new Runnable() {

        @Override
        public void run() {
            if (DataMain.sLamplet == 0) {
                CanbusFactory.sendParam(99, 0);
            } else if (DataMain.sLamplet == 1) {
                CanbusFactory.sendParam(99, 1);
            }
        }
    };
    public int cameraCounter = 0;
    public Runnable cameraRunnable = new Runnable() {

        @Override
        public void run() {
            // sendValues case 2 arms countdown with 15. When it reaches 0 outside app 13, the
            // default volume is restored and sound is turned off.
            if (CanBusController5.this.countdown > 0) {
                CanBusController5.this.countdown--;
                if (CanBusController5.this.countdown == 0 && DataMain.sAppId != 13) {
                    HandlerSound.volSrcCmd(CanBusController5.defaultVolume);
                    if (CanBusController5.this.soundOn) {
                        CanBusController5.this.setSoundOutput(false);
                    }
                }
            }
            // While the four-camera app is on top or its property is set, MCU 144 with 41 is sent
            // every second tick.
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                CanBusController5.this.cameraCounter++;
                if (CanBusController5.this.cameraCounter >= 2) {
                    ToolkitDev.writeMcu(227, 144, 2, 41, 0);
                    CanBusController5.this.cameraCounter = 0;
                }
            }
        }
    };
    public Runnable stateRunnable = new Runnable() {

        @Override
        public void run() {
            // This acts only with app 13 or the car UI on top: phone states 3, 4 and 5 turn sound
            // on, and any other state turns it off.
            if (DataMain.sAppId == 13 || JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                if (BtState.phoneState == 3 || BtState.phoneState == 4 || BtState.phoneState == 5) {
                    CanBusController5.this.setSoundOutput(true);
                    return;
                }
                CanBusController5.this.setSoundOutput(false);
            }
        }
    };
    public int countdown = 0;
    public Runnable appChangeRunnable = new Runnable() {

        @Override
        public void run() {
            // prevAppId starts at 255, so the first run always counts as a change. Leaving app 13
            // restores the default volume, and any app other than 13 turns sound off.
            if (CanBusController5.prevAppId != DataMain.sAppId) {
                if (DataMain.sAppId != 13) {
                    ObjApp.getMsgView().log(LogType.CANBUS, "DataMain.sAppId 22222222222222 = " + DataMain.sAppId);
                    ObjApp.getMsgView().log(LogType.CANBUS, "appId_prev 3333333333333 = " + CanBusController5.prevAppId);
                    if (CanBusController5.prevAppId == 13) {
                        HandlerSound.volSrcCmd(CanBusController5.defaultVolume);
                    }
                    if (CanBusController5.this.soundOn) {
                        CanBusController5.this.setSoundOutput(false);
                    }
                }
                CanBusController5.prevAppId = DataMain.sAppId;
            }
        }
    };
    public int naviSoundOn = 0;
    public Runnable naviSoundRunnable = new Runnable() {

        @Override
        public void run() {
            CanBusController5.this.naviSoundOn = DataSound.sNaviSoundOn;
            ObjApp.getMsgView().log(LogType.CANBUS, "mCarSendNaviSound DataSound.sNaviSoundOn= " + DataSound.sNaviSoundOn);
            if (DataMain.sAppId != 13) {
                if (CanBusController5.this.soundOn) {
                    CanBusController5.this.setSoundOutput(false);
                    return;
                }
                return;
            }
            // A queue length of 0 turns sound off only when no other sound is on. A length of 1
            // turns it on, and larger values leave it alone.
            if (DataSound.sNaviSoundOn == 0) {
                if (DataMain.sVaAudioOccupeid == 0) {
                    CanBusController5.this.setSoundOutput(false);
                }
            } else if (DataSound.sNaviSoundOn == 1) {
                CanBusController5.this.setSoundOutput(true);
            }
        }
    };
    public int lastTrigger = 0;
    private INotify voiceAudioNotify;
    public boolean soundPending = false;
    public boolean soundOn = false;
    public boolean idleFlag = false;
}
