/*
 * Decodes incoming vehicle-bus frames in parseFrame into numbered params, radar distances, outside
 * temperature, key events and display strings, and sends head-unit state back out as MCU frames
 * that start with 0xE3. onInit attaches the runnables to event notifiers and to the CanbusFactory
 * queue, and onRelease must remove each one from the same source, or they keep firing after
 * release. The runnables keep the last value they sent in instance fields (lastMode,
 * lastSentDirection, cachedTitle and others) and send only on a change. parseFrame and the
 * periodic runnable share countdown, and the key frames share cmdl and code. cmd turns UI requests
 * into two-byte MCU frames, and register replays cached slot values to a callback.
 */
package module.canbus;

import module.bt.DataBt;
import app.canbus.*;

import dev.ToolkitDev;
import android.app.ActivityManager;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.radio.DataRadio;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.EventSound;
import app.sound.EqChannels;
import util.ModuleCallbackList;
import util.INotify;
import util.EventUtil;

import java.nio.charset.Charset;
import java.util.List;
import module.bt.EventBt;
import module.sound.DataSound;
import module.radio.EventRadio;

/**
 * Bridges CAN frames and head-unit state: parseFrame turns incoming frames into params, and the
 * runnables send outgoing 0xE3 MCU frames when tracked state changes.
 */
public class CAR_0452_PA_Ford_F150 extends BaseModule {
    /**
     * Last key code from a 0x20 frame, stored masked to 0..255. Only parseFrame writes it.
     */
    public int code = 0;
    // 1. 创建键映射表
    public int[][] keyMap = {
            {0x01, 0x07},
            {0x02, 0x08},
            {0x03, 0x04},
            {0x04, 0x03},
            {0x06, 0x0C},
            {0x07, 0x02},
            {0x08, 0x0D},
            {0x09, 0x12},
            {0x0A, 0x1A},
            {0x12, 0x1D},
            {0x13, 0x0C},
            {0x14, 0x19},
            {0x15, 0x06},
            {0x16, 0x1D},
            {0x17, -1},
            {0x18, -1},
            {0x19, -1},
            {0x1A, -1},
            {0x1B, 0x00},
    };

    // 键映射表结束

    // 循环count
    public int countdown = 5;
    /**
     * Starts at 0, so while sNaviSoundOn stays 0 the first runs send nothing.
     */
    public int lastSwitchState = 0;
    /**
     * Attached in onInit only for the two lastSource values, and driven only by NE_NAVI_SOUND_ON.
     */
    public Runnable switchStateSync = new Runnable() {
        @Override
        public void run() {
            // Sends only when sNaviSoundOn changed. The spanQueue listener in onInit covers
            // sVoiceOn changes with the same byte layout.
            if (lastSwitchState != DataSound.sNaviSoundOn) {
                lastSwitchState = DataSound.sNaviSoundOn;
                // lastSwitchState is updated before this mode check, so a change seen outside mode
                // 0x0B is used up and is not sent when the mode later becomes 0x0B.
                if (DataMain.sAppId == 0x0B) {
                    int flags = 0;
                    // Bit 0 reflects sNaviSoundOn == 1 and bit 1 reflects sVoiceOn == 1. The AND
                    // in the else branch leaves bit 1 clear.
                    if (DataSound.sNaviSoundOn == 0x01) {
                        flags = (byte) (flags | 0x01);
                    }
                    if (DataSound.sVoiceOn == 0x01) {
                        flags = (byte) (flags | 0x02);
                    }
                    else {
                        flags = (byte) (flags & 0xFD);
                    }
                    // One data byte: navigation sound on with voice off gives 0x01, and both on
                    // gives 0x03.
                    ToolkitDev.writeMcu(0xE3, 0xD0, 0x01, flags);
                }
            }
        }
    };

    /**
     * Last sVoiceOn seen by voiceAudioNotify. It is kept apart from lastSwitchState so each
     * listener detects changes in its own field only.
     */
    public int lastTempTrack = 0;
    /**
     * Held in a field so onRelease can remove the same instance from spanQueue. It stays null when
     * lastSource matched neither value in onInit.
     */
    public INotify voiceAudioNotify;
    /**
     * Working copy of the heading, normalised into 0..360 before the sector is chosen.
     */
    public float angle = 0;
    /**
     * Starts at 0xFF, which matches no sector code, so the first run always sends.
     */
    public int lastSentDirection = 0xFF;
    public int direction = 0xFF;
    public Runnable headingSync = new Runnable() {
        @Override
        public void run() {
            // Only this copy is normalised. Param 129 below re-reads DataMain.sGpsAngle and sends
            // the raw value.
            angle = DataMain.sGpsAngle;

            // 处理边界
            if (angle > 360) {
                angle %= 360;
            }

            // After the negative branch a heading of -30 becomes 330. A heading of 725 becomes 5.
            // Exactly 360 is kept and falls into the north sector.
            if (angle < 0) {
                // In Java, % keeps the sign of the dividend, which is why the absolute value is
                // subtracted from 360. Exactly -360 gives -0.0 and then 360, which is north.
                angle %= 360;
                angle = 360 - Math.abs(angle);
            }
            // Eight 45-degree sectors centred on north, coded in steps of 0x08: 90 degrees gives
            // 0x10, 200 gives 0x20. After normalising, only NaN reaches the final else (0x40),
            // because every comparison with NaN is false.
            if ((angle <= 22.5 && angle >= 0) || (angle >= 337.5 && angle <= 360)) {
                direction = 0x00;
            } else if (angle > 22.5 && angle < 67.5) {
                direction = 0x08;
            } else if (angle >= 67.5 && angle <= 112.5) {
                direction = 0x10;
            } else if (angle > 112.5 && angle < 157.5) {
                direction = 0x18;
            } else if (angle >= 157.5 && angle <= 202.5) {
                direction = 0x20;
            } else if (angle > 202.5 && angle < 247.5) {
                direction = 0x28;
            } else if (angle >= 247.5 && angle <= 292.5) {
                direction = 0x30;
            } else if (angle > 292.5 && angle < 337.5) {
                direction = 0x38;
            } else {
                direction = 0x40;
            }
            // The frame and the raw heading (param 129) go out only when the sector changes, so
            // turns within one sector are not reported.
            if (direction != lastSentDirection) {
                // Command 0xC9 with a length of 2: the sector code, then a zero byte.
                ToolkitDev.writeMcu(0xE3, (byte) 0xC9, 0x02, direction, 0);
                //角度也带上
                CanbusFactory.sendParam(129, DataMain.sGpsAngle);
                lastSentDirection = direction;
            }
        }
    };

    /**
     * Runs on the altitude notifier and sends sGpsSpeed as param 126 every time, without a change
     * check.
     */
    public Runnable sendLocationSpeed = new Runnable() {
        @Override
        public void run() {
            CanbusFactory.sendParam(126, DataMain.sGpsSpeed);
        }
    };


    /**
     * Degrees times 10000, truncated toward zero by the int cast: 31.23456 gives 312345 and
     * -12.34567 gives -123456.
     */
    public Runnable sendScaledLatitude = new Runnable() {
        @Override
        public void run() {
            CanbusFactory.sendParam(127, (int) (DataMain.sGpsLatitude * 10000.0));
        }
    };

    /**
     * Same scaling as sendScaledLatitude: 121.5 gives 1215000.
     */
    public Runnable sendScaledLongitude = new Runnable() {
        @Override
        public void run() {
            CanbusFactory.sendParam(128, (int) (DataMain.sGpsLongitude * 10000.0));
        }
    };

    /**
     * Last phone number seen. It starts empty, so the first non-empty number counts as a change.
     */
    public String cachedTitle = "";
    public Runnable titleSync = new Runnable() {
        @Override
        public void run() {
            // changed is true only on the run where the number changed to a non-empty value, so the text
            // is resent only on a change. An empty number sends a single space.
            boolean changed = false;
            // The cache is never null, so equals works here. A null number differs from "" and
            // resets the cache to "" on every run.
            if (!cachedTitle.equals(DataBt.sPhoneNumber)) {
                cachedTitle = DataBt.sPhoneNumber;
                if (cachedTitle == null) {
                    cachedTitle = "";
                    changed = false;
                } else
                    changed = !cachedTitle.isEmpty();
            }
            // The cache is updated even outside mode 0x02. A number that changes in another mode
            // is then equal to the cache on later runs, is non-empty, and so is never sent.
            if (DataMain.sAppId == 0x02) {
                if (changed) {
                    sendText((byte) 0x70, cachedTitle);
                } else if (cachedTitle == null || cachedTitle.isEmpty()) {
                    // A single space goes out as the 6-int packet E3 70 03 10 20 00.
                    sendText((byte) 0x70, " ");
                }
            }
        }
    };

    /**
     * Last caller name seen, with the same rules as cachedTitle.
     */
    public String cachedArtist = "";
    public Runnable artistSync = new Runnable() {
        @Override
        public void run() {
            // Same change detection as titleSync, but an empty name sends an empty string and the
            // name is re-read from DataBt.
            boolean changed = false;
            if (!cachedArtist.equals(DataBt.sPhoneNumberName)) {
                cachedArtist = DataBt.sPhoneNumberName;
                if (cachedArtist == null) {
                    cachedArtist = "";
                    changed = false;
                }else {
                    if (!cachedArtist.isEmpty()) {
                        changed = true;
                    }
                }
            }
            if (DataMain.sAppId == 0x02) {
                if (changed) {
                    sendText((byte) 0x71, DataBt.sPhoneNumberName);
                } else if (DataBt.sPhoneNumberName == null || DataBt.sPhoneNumberName.isEmpty()) {
                    // An empty string sends a 4-int packet with no characters: E3 71 01 10.
                    sendText((byte) 0x71, "");
                }
            }
        }
    };

    /**
     * Runs on both phone-state and talk-time events and sends on every run, with no change check.
     */
    public Runnable durationSync = new Runnable() {
        @Override
        public void run() {
            int stateCode = 0;
            // Phone states 3, 4 and 5 are sent as 3, 1 and 2; any other state is sent as 0.
            switch (DataBt.sPhoneState) {
                case 0x03:
                    stateCode = 0x03;
                    break;
                case 0x04:
                    stateCode = 0x01;
                    break;
                case 0x05:
                    stateCode = 0x02;
                    break;
                default:
                    stateCode = 0;
                    break;
            }
            // talkTime is in milliseconds. 3,725,000 ms is 3725 s, sent as 2 minutes and 5
            // seconds; whole hours are dropped.
            int timeTtotal = DataBt.sTalkTime / 1000;
            int data = timeTtotal % 3600 / 60;
            int time = timeTtotal % 60;
            // Data bytes are state, minutes and seconds. Example: state 4 with 65000 ms sends 1,
            // 1, 5.
            ToolkitDev.writeMcu(0xe3, 0xc5, 0x03, stateCode, data, time);
        }
    };

    /**
     * The order of registrations doesn't matter to the shown code. What matters is that each
     * addNotify or addToQueue here has a matching removal in onRelease.
     */
    @Override
    public void onInit() {
        // runnable3 posts runnable2, which is never added here, so onRelease removes runnable2
        // through CanbusKeys as well.
        EventMain.NE_ACC_ON.addNotify(runnable3, 1);
        // The same runnable is driven by the queue, ticks, refreshes and mode changes, so the
        // countdown advances on every one of them.
        CanbusFactory.addToQueue(runnable);
        EventRadio.NE_RADIO_FREQ.addNotify(runnable, 1);
        EventRadio.NE_RADIO_BAND.addNotify(runnable, 1);
        EventMain.NE_APP_ID.addNotify(runnable, 1);
        // modeSync runs only on app changes, not at init. Its first run always sends because
        // lastMode starts at -1.
        EventMain.NE_APP_ID.addNotify(modeSync, 1);
        // clockSync resends the full date and time on every queue tick, not only when the minute
        // changes.
        CanbusFactory.addToQueue(clockSync);
        EventMain.NE_ID3_TITLE.addNotify(textSync, 1);
        EventMain.NE_ID3_ARTIST.addNotify(altTextSync, 1);
        EventMain.NE_APP_ID.addNotify(altTextSync, 1);
        EventRadio.NE_RADIO_BAND.addNotify(nameSync, 1);
        // durationSync is attached to two notifiers, and onRelease removes it from both.
        EventBt.NE_PHONE_STATE.addNotify(durationSync, 1);
        EventBt.NE_PHONE_NAME.addNotify(artistSync, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(titleSync, 1);
        EventBt.NE_PHONE_TALK_TIME.addNotify(durationSync, 1);
        EventUtil.NE_GPS_ANGLE.addNotify(headingSync, 1);
        EventUtil.NE_GPS_ALTITUDE.addNotify(sendLocationSpeed, 1);
        EventUtil.NE_GPS_LONGITUDE.addNotify(sendScaledLatitude, 1);
        EventUtil.NE_GPS_LATITUDE.addNotify(sendScaledLongitude, 1);
        // These settings are overwritten on every init. The two lastSource checks below decide
        // only showGlobal, volume suppression and the sound listeners.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.showKeys = 1;
        this.settings.showInfo = 1;
        this.settings.showSettings = 1;
        this.settings.showRadar = 0;
        this.settings.showReverse = 0;
        // onRelease and initVolume test the same two values. lastSource must still hold the same
        // value at release, or suppression isn't lifted and the sound listeners stay attached.
        if (CanBusState.lastSource == 721349 || CanBusState.lastSource == 5702085) {
            this.settings.showGlobal = 1;
            if (ObjApp.getUiVol() != null) {
                // Checked for null because getUiVol may return none. onRelease calls
                // setSuppressed(false) under the same check.
                ObjApp.getUiVol().setSuppressed(true);
            }
            EventSound.NE_NAVI_SOUND_ON.addNotify(switchStateSync, 1);
            // Assigned inline so the field holds the exact instance that onRelease removes.
            EqChannels.spanQueue.addNotify(voiceAudioNotify = new INotify() {
                @Override
                public void onNotify(Object obj) {
                    // Mirrors switchStateSync but triggers on sVoiceOn, so either field changing
                    // resends the combined byte in mode 0x0B.
                    if (lastTempTrack != DataSound.sVoiceOn) {
                        lastTempTrack = DataSound.sVoiceOn;
                        if (DataMain.sAppId == 0x0B) {
                            int flags = 0;
                            if (DataSound.sNaviSoundOn == 0x01) {
                                flags = (byte) (flags | 0x01);
                            }
                            if (DataSound.sVoiceOn == 0x01) {

                                flags = (byte) (flags | 0x02);
                            }
                            else {
                                flags = (byte) (flags & 0xFD);
                            }
                            ToolkitDev.writeMcu(0xE3, 0xD0, 0x01, flags);
                        }
                    }
                }
            });
        } else {
            this.settings.showGlobal = 0;
        }
    }

    @Override
    public void onRelease() {
        // Mirrors onInit. runnable2 is never registered, so removing its pending callbacks stops
        // any posted sends after release.
        EventMain.NE_ACC_ON.removeNotify(runnable3);
        CanbusKeys.removeCallbacks(runnable2);
        CanbusFactory.removeFromQueue(runnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(runnable);
        EventRadio.NE_RADIO_BAND.removeNotify(runnable);
        EventMain.NE_APP_ID.removeNotify(runnable);
        CanbusFactory.removeFromQueue(clockSync);
        EventMain.NE_APP_ID.removeNotify(altTextSync);
        EventMain.NE_APP_ID.removeNotify(modeSync);
        EventMain.NE_ID3_TITLE.removeNotify(textSync);
        EventMain.NE_ID3_ARTIST.removeNotify(altTextSync);
        EventRadio.NE_RADIO_BAND.removeNotify(nameSync);
        EventUtil.NE_GPS_ANGLE.removeNotify(headingSync);
        EventUtil.NE_GPS_ALTITUDE.removeNotify(sendLocationSpeed);
        EventUtil.NE_GPS_LONGITUDE.removeNotify(sendScaledLatitude);
        EventUtil.NE_GPS_LATITUDE.removeNotify(sendScaledLongitude);
        EventBt.NE_PHONE_STATE.removeNotify(durationSync);
        EventBt.NE_PHONE_NAME.removeNotify(artistSync);
        EventBt.NE_PHONE_NUMBER.removeNotify(titleSync);
        EventBt.NE_PHONE_TALK_TIME.removeNotify(durationSync);
        // This re-reads lastSource instead of remembering the branch taken in onInit.
        if (CanBusState.lastSource == 721349 || CanBusState.lastSource == 5702085) {
            if (ObjApp.getUiVol() != null) {
                ObjApp.getUiVol().setSuppressed(false);
            }
            EventSound.NE_NAVI_SOUND_ON.removeNotify(switchStateSync);
            EqChannels.spanQueue.removeNotify(voiceAudioNotify);
        }
    }

    @Override
    public ModuleObject get(int type, int[] intArray, float[] floatArray, String[] stringArray) {
        // Returns null for every type, so callers never receive an object from this module.
        return null;
    }

    @Override
    public void cmd(int type, int[] intParams, float[] floatParams,String[] stringParams) {
        // Every type except 9 reads intParams[0] and [1] without a length check, so callers must
        // pass at least two ints.
        switch (type) {
            // Each handled type sends intParams[0] and [1] as the two data bytes of an 0xE3 frame,
            // with a command byte that depends on the type. Types not listed are ignored.
            case 0:

                int data0 = intParams[0]; // 第一个参数
                int data1 = intParams[1]; // 第二个参数
                ToolkitDev.writeMcu(0xe3, 0x82, 0x02, data0, data1);
                break;
            case 1:

                int data2 = intParams[0]; // 第一个参数
                int data3 = intParams[1]; // 第二个参数
                ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, data2, data3);
                break;

            case 2:
                int data4 = intParams[0]; // 第一个参数
                int data5 = intParams[1]; // 第二个参数
                ToolkitDev.writeMcu(0xe3, 0x86, 0x02, data4, data5);
                break;
            case 9:
                // Type 9 is the only case gated by hasLength(intParams, 2). If that check fails,
                // nothing is sent.
                if(hasLength(intParams,2)) {
                    int data6 = intParams[0]; // 第一个参数
                    int data7 = intParams[1]; // 第二个参数
                    ToolkitDev.writeMcu(0xe3, (byte) 0xdf, 0x02, data6, data7);
                }

                break;
            case 10:
                int data8 = intParams[0]; // 第一个参数
                int data9 = intParams[1]; // 第二个参数
                ToolkitDev.writeMcu(0xe3, (byte) 0xdd, 0x02, data8, data9);
                if(data8==2) {
                    // Pre-increment then wrap: successive mode-2 requests send 1, 2, 3, 1, 2, 3.
                    CanbusFactory.sendParam(115, ++cycleIndex);
                    if (cycleIndex > 2) {
                        cycleIndex = 0;
                    }
                }
                break;
            case 13:
                // 处理 intParams 中的两个整数
                int data10 = intParams[0]; // 第一个参数
                int data11 = intParams[1]; // 第二个参数
                ToolkitDev.writeMcu(0xe3, (byte) 0x84, 0x02, data10, data11);
                break;
            default:
                break;
        }

    }

    /**
     * length is read only by the 0x30 case. Every other case reads fixed offsets past offset, so a
     * frame shorter than its case expects throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {



        // data[offset] selects the frame type and the payload starts at offset + 2. Bytes are
        // signed, so values used whole are masked with 0xFF.
        switch (data[offset]) {
            case 0x40: {
                // Left signed, which is harmless because only 0 and 1 are compared.
                int param = data[offset + 2];
                if (param == 0x00) {
                    // Byte 3 goes to 113 when byte 2 is 0, or to 114 when it is 1. Any other byte
                    // 2 publishes nothing.
                    CanbusFactory.sendParam(113, (int) data[offset + 3] & 0xFF);
                } else if (param == 0x01) {
                    CanbusFactory.sendParam(114, (int) data[offset + 3] & 0xFF);
                }
                break;
            }
            case 0x5f:
                // Bits 7 down to 0 of byte 2 go to params 98 through 105 in that order.
                CanbusFactory.sendParam(98, (data[offset + 2] >> 7) & 0x0001);
                CanbusFactory.sendParam(99, (data[offset + 2] >> 6) & 0x0001);
                CanbusFactory.sendParam(100, (data[offset + 2] >> 5) & 0x0001);
                CanbusFactory.sendParam(101, (data[offset + 2] >> 4) & 0x0001);
                CanbusFactory.sendParam(102, (data[offset + 2] >> 3) & 0x0001);
                CanbusFactory.sendParam(103, (data[offset + 2] >> 2) & 0x0001);
                CanbusFactory.sendParam(104, (data[offset + 2] >> 1) & 0x0001);
                CanbusFactory.sendParam(105, (data[offset + 2] >> 0) & 0x0001);
                // Bytes 3 to 6 go unsigned to params 106 to 109.
                CanbusFactory.sendParam(106, (int) data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(107, (int) data[offset + 4] & 0xFF);
                CanbusFactory.sendParam(108, (int) data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(109, (int) data[offset + 6] & 0xFF);
                break;
            case 0x17: {
                // Only bit 0 is used, so the sign of the byte doesn't matter.
                int param = data[offset + 2] >> 0;
                CanbusFactory.sendParam(116, param & 0x01);
                CanbusFactory.sendParam(117, (int) data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(118, (int) data[offset + 4] & 0xFF);
                CanbusFactory.sendParam(119, (int) data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(120, (int) data[offset + 6] & 0xFF);
                CanbusFactory.sendParam(121, (int) data[offset + 7] & 0xFF);
                CanbusFactory.sendParam(122, (int) data[offset + 8] & 0xFF);
                int param9 = data[offset + 9];
                // Byte 0xC5 gives 197 for 123, 1 for 124 (bit 6) and 5 for 125 (low nibble). Bits
                // 5 and 4 go to no param of their own.
                CanbusFactory.sendParam(123, param9 & 0xFF);
                CanbusFactory.sendParam(124, (param9 >> 6) & 0x0001);
                CanbusFactory.sendParam(125, (param9 >> 0) & 0x000f);
                // Bit 7 of byte 9 set while bit 0 of byte 2 is clear makes the module answer with
                // the same 0x84 command that sendValues type 13 sends.
                if ((data[offset + 9] & 0x80) != 0 &&
                        (data[offset + 2] & 1) == 0) {
                    // Sent on every frame that meets the condition, so repeated frames send
                    // repeated 0x84 commands.
                    ToolkitDev.writeMcu(0xE3, 0x84, 0x02, 0x01, 0x01);
                }
                break;
            }
            case 0x18:
                // Byte 2 goes unsigned to param 131.
                CanbusFactory.sendParam(131, (int) data[offset + 2] & 0xFF);
                break;
            case 0x19: {

                // Any other value is published without further action.
                CanbusFactory.sendParam(132, (int) data[offset + 2] & 0xFF);
                // Value 1 also brings up the settings activity, in addition to publishing param
                // 132.
                if (data[offset + 2] == 0x01) {
                    launchFordSync();
                }
                break;
            }
            case 0x1a: {
                // A fixed 16 bytes are read no matter what length is, so the frame must hold at
                // least offset + 18 bytes, or the String constructor throws.
                Charset charset = Charset.forName("ascii");
                // Bytes are decoded one to one, and any byte of 0x80 or above becomes the
                // replacement character. The String constructor doesn't stop at zero bytes, so
                // padding stays in the string as NUL characters.
                String str = new String(data, offset + 2, 16, charset);
                CanbusFactory.sendStringParam(133, str);

                break;
            }
            case 0x1b: {
                // Bits 7 to 2 of byte 2 go to 134 to 139, and bits 7 to 2 of byte 3 to 140 to 145.
                // Bits 1 and 0 of both bytes are not published. Masking before the shift leaves
                // each result 0 or 1, even for negative bytes.
                CanbusFactory.sendParam(134, (data[offset + 2] & 128) >> 7);
                CanbusFactory.sendParam(135, (data[offset + 2] & 64) >> 6);
                CanbusFactory.sendParam(136, (data[offset + 2] & 32) >> 5);
                CanbusFactory.sendParam(137, (data[offset + 2] & 16) >> 4);
                CanbusFactory.sendParam(138, (data[offset + 2] & 8) >> 3);
                CanbusFactory.sendParam(139, (data[offset + 2] & 4) >> 2);
                CanbusFactory.sendParam(140, (data[offset + 3] & 128) >> 7);
                CanbusFactory.sendParam(141, (data[offset + 3] & 64) >> 6);
                CanbusFactory.sendParam(142, (data[offset + 3] & 32) >> 5);
                CanbusFactory.sendParam(143, (data[offset + 3] & 16) >> 4);
                CanbusFactory.sendParam(144, (data[offset + 3] & 8) >> 3);
                CanbusFactory.sendParam(145, (data[offset + 3] & 4) >> 2);
                break;
            }
            case 0x1c: {
                Charset charset = Charset.forName("ascii");
                // Fixed 24-byte text field; needs offset + 26 bytes in the frame.
                String str = new String(data, offset + 2, 24, charset);
                CanbusFactory.sendStringParam(146, str);
                break;
            }
            case 0x1d: {
                Charset charset = Charset.forName("ascii");
                // Same 24-byte layout as 0x1C, published as 147. It needs offset + 26 bytes.
                String str = new String(data, offset + 2, 24, charset);
                CanbusFactory.sendStringParam(147, str);

                break;
            }
            case 0x1e: {
                // Each 0x1E frame gives param 148 six more ticks of the periodic runnable. If no
                // new frame arrives before countdown reaches 0, that runnable forces 148 to 0 on
                // every tick.
                countdown = 6;
                // Published unsigned. countdown is reset before the value goes out.
                CanbusFactory.sendParam(148, (int) data[offset + 2] & 0xFF);


                break;
            }
            case 0x20: {
                // The local code shadows the field, which is why the field is written as
                // this.code. Storing it masked keeps table lookups unsigned.
                int code = data[offset + 2];
                int data3 = data[offset + 3];
                this.code = code & 0xFF;

                // keyMap.length doubles as the "no match" marker. Codes 0x17 to 0x1A map to -1 and
                // are handled by the explicit cases below, so their -1 is never sent. A code
                // missing from the table sends nothing on press and leaves cmdl unchanged.
                int matchedIndex = keyMap.length;
                for (int i = 0; i < keyMap.length; i++) {
                    if (this.code == keyMap[i][0]) {
                        matchedIndex = i;
                        if (this.code != 0) {
                            // cmdl is set for press and release frames alike, and also for codes
                            // 0x17 to 0x1A. A matched release therefore uses its own row. Only a
                            // release whose code is missing from keyMap falls back to the row left
                            // by an earlier frame.
                            cmdl = i;
                        }
                        break;
                    }
                }


                // Switching on the masked code lets codes above 0x7F match unsigned case labels.
                switch (this.code) {
                    case 0x17:
                        // Byte 3 is a repeat count here: a count of 3 sends three key events with
                        // 0, then a single event with 1; a count of 0 sends only the event with 1.
                        for (int i = 0; i < (data3 & 0xff) ; i++) {
                            // The loop bound is masked, so byte 0xFF repeats 255 times, not -1
                            // times.
                            CanbusKeys.sendKey(0x07, 0);
                        }
                        CanbusKeys.sendKey(0x07, 1);

                        break;
                    case 0x18:
                        for (int i = 0; i < (data3 & 0xff); i++) {
                            CanbusKeys.sendKey(0x08, 0);
                        }
                        CanbusKeys.sendKey(0x08, 1);

                        break;
                    case 0x19:
                        for (int i = 0; i < (data3 & 0xff); i++) {
                            CanbusKeys.sendKey(0x1f, 0);
                        }
                        CanbusKeys.sendKey(0x1f, 1);

                        break;
                    case 0x1A:
                        for (int i = 0; i < (data3 & 0xff); i++) {
                            CanbusKeys.sendKey(0x1e, 0);
                        }
                        CanbusKeys.sendKey(0x1e, 1);

                        break;
                    default:
                        // States other than 0 and 1 send nothing and leave cmdl as set above.
                        if ((data3 & 0xff) == 0x01) {
                            if (matchedIndex < keyMap.length) { // 确保索引有效
                                // The 0x1B row sends key 0x00 here.
                                CanbusKeys.sendKey(keyMap[matchedIndex][1], 0);
                            }
                            break;
                        } else if ((data3 & 0xff) == 0x00) {
                            // cmdl starts at 0xFF, so a release before any press
                            // sends nothing.
                            if (cmdl < keyMap.length && cmdl!= 255) { // 确保索引有效
                                // The bounds check keeps the 0xFF marker and any out-of-range
                                // value from indexing keyMap.
                                CanbusKeys.sendKey(keyMap[cmdl][1], 1);
                            }
                            //重置
                            cmdl = 0xFF;
                        }
                        break;
                }


                break;
            }
            // length counts the two header bytes, so a frame with length 2 sets an empty name, and
            // one with length below 2 throws.
            case 0x30:
                // Takes the rest of the frame after the two header bytes and decodes it with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            case 0x5d: {
                // Despite its name, this is byte 2. Bit 0 goes to 110 and bit 1 to 130, and the
                // other bits are ignored.
                int data3 = data[offset + 2];
                CanbusFactory.sendParam(110, (data3 >> 0) & 0x01);
                CanbusFactory.sendParam(130, (data3 >> 1) & 0x01);
                break;
            }
            case 0x4d: {
                // Big-endian 16-bit values: bytes 0x01, 0x2C give 300. The masks undo byte sign
                // extension.
                CanbusFactory.sendParam(111, ((data[offset + 2] << 8) & 0xff00)
                        | ((data[offset + 3]) & 0xff));
                // Bytes 4 and 5 are read the same way for 112, so a frame needs offset + 6 bytes.
                CanbusFactory.sendParam(112, ((data[offset + 4] << 8) & 0xff00)
                        | ((data[offset + 5]) & 0xff));
                break;
            }
            case 0x21: {
                // Shifting the sign-extended byte and then masking with 0x01 still yields the
                // right bit. Bits 4, 1 and 0 of byte 2 are not published.
                int param1 = data[offset + 2];
                CanbusFactory.sendParam(10, (param1 >> 7) & 0x01);
                CanbusFactory.sendParam(11, (param1 >> 6) & 0x01);
                CanbusFactory.sendParam(12, (param1 >> 5) & 0x01);
                CanbusFactory.sendParam(13, (param1 >> 3) & 0x01);
                CanbusFactory.sendParam(62, (param1 >> 2) & 0x01);
                int param2 = data[offset + 3];
                CanbusFactory.sendParam(18, (param2 >> 7) & 0x01);
                CanbusFactory.sendParam(19, (param2 >> 6) & 0x01);
                CanbusFactory.sendParam(20, (param2 >> 5) & 0x01);
                // The low nibble of byte 3 goes to 21 (range 0 to 15). Bit 4 is not published.
                CanbusFactory.sendParam(21, (param2 >> 0) & 0x0f);
                // Byte 6 is read here for param 37, and bits 3, 7 and 6 of the same byte go out
                // further down.
                int param5 = data[offset + 6];
                CanbusFactory.sendParam(37, (param5 >> 0) & 0x01);
                // 0 与 255 使用特殊值
                int param3 = data[offset + 4] & 0xFF;
                // Bytes 4 and 5 map 0 to -2 and 255 to -3 and pass 1 to 254 through as is, so 0x20
                // gives 32.
                if (param3 == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (param3 == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, param3);
                }
                int param4 = data[offset + 5] & 0xFF;
                if (param4 == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (param4 == 255) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, param4);
                }
                CanbusFactory.sendParam(53, (param5 >> 3) & 0x01);
                CanbusFactory.sendParam(65, (param5 >> 7) & 0x01);
                CanbusFactory.sendParam(16, (param5 >> 6) & 0x01);
                int param6 = data[offset + 7];
                // Two 3-bit fields: byte 0x53 gives 5 for 29 and 3 for 30. Bits 7 and 3 are
                // ignored.
                CanbusFactory.sendParam(29, (param6 >> 4) & 0x07);
                CanbusFactory.sendParam(30, (param6 >> 0) & 0x07);
                // Byte 8 is skipped, and byte 9 feeds 66, 31 and 32 with the same 3-bit layout.
                int param7 = data[offset + 9];
                CanbusFactory.sendParam(66, (param7 >> 7) & 0x01);
                CanbusFactory.sendParam(31, (param7 >> 4) & 0x07);
                CanbusFactory.sendParam(32, (param7 >> 0) & 0x07);
                break;
            }
            case 0x22:
                // The rear distances are published on every frame, with no comparison against
                // earlier values and no show or hide logic, unlike the front sensors.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xFF));
                break;
            case 0x23: {
                int data11 = data[offset + 2] & 0xff;
                int data12 = data[offset + 3] & 0xff;
                int data13 = data[offset + 4] & 0xff;
                int data14 = data[offset + 5] & 0xff;

                // All four front sensors at 0 hides the radar at once, whatever the previous
                // values were.
                if (data11 == 0 && data12 == 0 && data13 == 0 && data14 == 0) {
                    // The stored values are still updated below, so the next non-zero frame
                    // differs from them and can show the radar again.
                    HandlerMain.radar(0);
                } else {
                    // The radar is shown only when a front value differs from the previous frame
                    // and radar isn't disabled. Each change re-arms the hide counter to 4. The
                    // last* fields must be updated after this comparison, or no change would ever
                    // be seen.
                    if (!(Type1Xp1Data.RadarFl == data11 &&
                            Type1Xp1Data.RadarFml == data12 &&
                            Type1Xp1Data.RadarFmr == data13 &&
                            Type1Xp1Data.RadarFr == data14)) {
                        // If sHostBackcar is non-zero, a change shows nothing and posts nothing.
                        // The stored values are still updated.
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);

                            Type1Xp1Data.radarnum = 4;
                            CanbusKeys.post(Type1Xp1Data.CONTROL_CAR_RADAR);
                        }
                    }
                }

                Type1Xp1Data.RadarFl = data[offset + 2] & 0xff;
                Type1Xp1Data.RadarFml = data[offset + 3] & 0xff;
                Type1Xp1Data.RadarFmr = data[offset + 4] & 0xff;
                Type1Xp1Data.RadarFr = data[offset + 5] & 0xff;

                // Front distances are published on every frame, whether or not the radar was
                // shown.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xFF));
                break;
            }
            case 0x24: {
                // Read signed. Each bit is shifted and then masked to 0 or 1.
                int param2 = data[offset + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (param2 >> 6) & 0x01);
                    CanbusFactory.sendParam(2, (param2 >> 7) & 0x01);
                } else {
                    CanbusFactory.sendParam(1, (param2 >> 7) & 0x01);
                    CanbusFactory.sendParam(2, (param2 >> 6) & 0x01);
                }
                CanbusFactory.sendParam(4, (param2 >> 5) & 0x01);
                CanbusFactory.sendParam(3, (param2 >> 4) & 0x01);
                CanbusFactory.sendParam(5, (param2 >> 3) & 0x01);
                // Bits 5, 4, 3 and 2 go to params 4, 3, 5 and 0 in that order. Bits 1 and 0 are
                // ignored.
                CanbusFactory.sendParam(0, (param2 >> 2) & 0x01);
                break;
            }
            case 0x27: {
                // Byte 3 is compared signed with 1 below. Any other value, including 0, selects
                // the val * 5 + 605 branch.
                int val = data[offset + 2] & 0xFF;

                if (val == 0) {
                    HandlerMain.tempOut(0);
                    break;
                }
                // With byte 3 equal to 1, val 20 gives 800 with bit 28 set. Otherwise val 20 gives
                // 20*5+605 = 705. A val of 0 clears the reading instead.
                HandlerMain.tempOut(data[offset + 3] == 1
                        ? (0x10000000 | val * 10 + 600) & ~0
                        : val * 5 + 605);
                break;
            }
            case 0x28: {
                // Bytes 2 to 5, unsigned, form two 16-bit values.
                int val = data[offset + 2] & 0xFF;
                int val2 = data[offset + 3] & 0xFF;
                int val3 = data[offset + 4] & 0xFF;
                int val4 = data[offset + 5] & 0xFF;
                // Both are little-endian pairs: low byte first, so 0x34, 0x12 gives 0x1234.
                CanbusFactory.sendParam(1031, val | val2 << 8);
                CanbusFactory.sendParam(1032, val4 << 8 | val3);
                break;
            }
            // Bytes 2 and 3 go, signed and unmasked, to CanbusFactory.sendSteerAngleSigned16
            // together with true and 4600. No key event is sent and cmdl is not touched.
            case 0x29:
                // Key frame: byte 2 is the key code and byte 3 the state. State 1 sends the mapped
                // key with 0; state 0 sends the key remembered in cmdl with 1 and then clears cmdl
                // to 0xFF, so the release doesn't need to repeat the code.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 4600);
                break;
        }

    }

    /**
     * Keys outside 0 to 148 are ignored without any reply to the callback.
     */
    @Override
    public void register(IModuleCallback request, int key, int data) {
        // Only keys 0 to 148 are replayed, so slotValues needs at least 149 entries. Params 1031
        // and 1032 fall outside this range and are never replayed here.
        if (key >= 0 && key < 149) {
            ModuleCallbackList.update(request, key, CanBusState.slotValues[key]);
        }
    }

    /**
     * Only the first task's top activity is read. A null list, an empty list or an exception
     * during the read all return null.
     */
    public String getForegroundActivity() {
        List<ActivityManager.RunningTaskInfo> list = ObjApp.getActivityManager().getRunningTasks(2);
        // Returns null when the task list is empty or the top activity can't be read.
        if (list != null && list.size() > 0) {
            try {
                return list.get(0).topActivity.getClassName();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    // 文本按每字符两字节（低字节在前）发送，最多 30 个字符
    public final void sendText(byte cmd, String text) {
        // A null text becomes two spaces. An empty string sends no characters.
        if (text == null) text = "  ";
        int length = text.length();
        // The cap is 30 characters, so a packet holds at most 64 ints.
        if (length > 30) length = 30;

        // Four header ints plus two per character: "Hi" gives 8 ints, E3 cmd 05 10 48 00 69 00.
        int packetLength = 4 + length * 2;
        int[] data = new int[packetLength];
        data[0] = 0xe3;
        // cmd is a signed byte widened to int. The callers here pass only 0x70 and 0x71, which
        // stay positive.
        data[1] = cmd;
        data[2] = packetLength - 3;
        data[3] = 0x10;

        for (int i = 0; i < length; i++) {
            // codePointAt indexes UTF-16 chars. For a character above 0xFFFF, bits 16 and higher
            // are dropped, and the next index sends the low surrogate as its own entry.
            int cp = text.codePointAt(i);
            int index = 4 + i * 2;
            data[index] = cp & 0xFF;
            data[index + 1] = (cp >> 8) & 0xFF;
        }

        // The whole array goes to the MCU, header included.
        ToolkitDev.writeMcu(data);
    }

    /**
     * Driven by the queue, so it sends the current local time on every tick.
     */
    public Runnable clockSync = new Runnable() {
        @Override
        public void run() {

            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();

            boolean is24HourFormat = DateFormat.is24HourFormat(App.getInstance());//判断是否24小时制

            // Time.month is 0-based, hence +1. The year is sent as an offset from 2000, so 2000
            // through 2127 fit in the signed byte.
            byte baseData0 = (byte) (t.year - 2000);
            byte baseData1 = (byte) (t.month + 1);
            byte baseData2 = (byte) t.monthDay;
            byte baseData3 = (byte) t.hour;
            byte baseData4 = (byte) t.minute;
            byte baseData5 = (byte) t.second;
            byte baseData6 = (byte) t.weekDay;

            // Bit 7 flags 24-hour display: 14 o'clock in 24-hour mode is sent as 0x8E.
            int hourData = (is24HourFormat ? 1 : 0) << 7 | baseData3;
            // Sunday is weekDay 0 in Time but is sent as 7, so the week runs 1 to 7.
            if (baseData6 == 0) {
                ToolkitDev.writeMcu(0xE3, (byte) 0xC7, 0x07, baseData0, baseData1, baseData2, hourData, baseData4, baseData5, 0x07);
            } else {
                ToolkitDev.writeMcu(0xE3, (byte) 0xC7, 0x07, baseData0, baseData1, baseData2, hourData, baseData4, baseData5, baseData6);
            }



        }
    };


    /**
     * Last app id this runnable acted on.
     */
    public int lastMode = -1;
    public Runnable modeSync = new Runnable() {
        @Override
        public void run() {
            // lastMode starts at -1 so the first run always sends. Mode 0x0D sends 0 and every
            // other mode sends 1.
            if (lastMode != DataMain.sAppId) {
                lastMode = DataMain.sAppId;
                // Example: changing to mode 0x0D sends 0x85 with data 0. Moving from 0x0D to 0x02
                // sends data 1.
                if (lastMode == 0x0D) {


                    ToolkitDev.writeMcu(0xE3, (byte) 0x85, 0x01, 0x00);
                }else
                {
                    ToolkitDev.writeMcu(0xE3, (byte) 0x85, 0x01, 0x01);
                }

            }
        }
    };

    /**
     * Attached only to NE_RADIO_BAND, so the text is sent on band changes, not when the PS text
     * itself changes.
     */
    public Runnable nameSync = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 1) {
                // A null name shows as "----" in mode 1 only.
                if (DataRadio.sPsText == null) {
                    sendText((byte) 0x70, "----");
                } else {
                    sendText((byte) 0x70, DataRadio.sPsText);
                }
            }
        }
    };

    /**
     * Runs on artist and app-id events. Modes other than 3, 4, 8, 9 and 10 send nothing, so the
     * line keeps its last text.
     */
    public Runnable altTextSync = new Runnable() {
        @Override
        public void run() {

            // Mode 9 clears the secondary line; modes 3, 4, 8 and 10 show secondaryText.
            if (DataMain.sAppId == 9) {
                sendText((byte) 0x71, "");
            } else if (DataMain.sAppId == 3 ||DataMain.sAppId == 4 ||DataMain.sAppId == 8 ||DataMain.sAppId == 10) {
                // A null artist goes through sendText as two spaces.
                sendText((byte) 0x71, DataMain.sId3Artist);
            }
        }
    };

    /**
     * Attached only to NE_ID3_TITLE, so entering one of these modes doesn't send a title until the
     * next title event.
     */
    public Runnable textSync = new Runnable() {
        @Override
        public void run() {

            // Leaving these modes clears primaryText, so returning to one of them doesn't resend
            // stale text.
            if (DataMain.sAppId == 9 ||DataMain.sAppId == 3 ||DataMain.sAppId == 4 ||DataMain.sAppId == 8 ||DataMain.sAppId == 10) {
                // A null title goes through sendText as two spaces.
                sendText((byte) 0x70, DataMain.sId3Title);
            } else {
                // This clears the shared DataMain field, so every other reader of sId3Title sees
                // "" as well.
                DataMain.sId3Title = "";
            }
        }
    };

    /**
     * The same instance runs on queue ticks and on radio and app events, so countdown counts runs
     * of any kind, not a fixed time.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Together with the 0x1E frame handler, this is a timeout: countdown stops at 0 and
            // 148 stays forced to 0 until another frame restarts it.
            if (countdown > 0) {
                countdown -= 1;
            }
            if (countdown == 0) {
                CanbusFactory.sendParam(148, 0x00);
            }

            // Sent on every run, whatever happened to countdown.
            CommandPackets.sendInfoFrame();
        }
    };
    /**
     * Changed only by cmd type 10 with a first value of 2, where it cycles through 1, 2, 3 and
     * back.
     */
    public int cycleIndex = 0;
    @Override
    public void initVolume() {
        if (CanBusState.lastSource == 721349 || CanBusState.lastSource == 5702085) {
            DataSound.sVolDst = 30;
        }
    }

    /**
     * Row index into keyMap from the last matched key frame, or 0xFF for none.
     */
    public int cmdl = 0xFF;
    /**
     * Starts at 0, so a run of runnable2 before any runnable3 goes to the else branch and sets 5.
     */
    public int count2 = 0;
    public Runnable runnable2 = new Runnable() {
        @Override
        public void run() {
            // Counting down from 5, the first four runs send syncValue and the fifth removes
            // pending callbacks and restores 5.
            if (--count2 > 0) {
                ToolkitDev.writeMcu(0xe3, 0x81, 0x01, DataMain.sAccOn);
            } else {
                CanbusKeys.removeCallbacks(runnable2);
                count2 = 5;
            }
        }
    };

    /**
     * Attached to NE_ACC_ON in onInit and removed from it in onRelease.
     */
    public Runnable runnable3 = new Runnable() {
        @Override
        public void run() {
            // Each syncValue change restarts the countdown at 5.
            CanbusKeys.post(runnable2);
            count2 = 5;
        }
    };


    /**
     * A null result from getForegroundActivity also counts as not on top, so the activity is
     * started.
     */
    public final void launchFordSync() {
        String str = getForegroundActivity();
        // Starts the activity only when it isn't already on top, so repeated frames don't restart
        // it. FLAG_ACTIVITY_NEW_TASK is needed because the start doesn't come from an activity.
        if (!"com.valdetra.carinfo.xp.ziyouguang.PAFordCarSyncActi".equals(str)) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.ziyouguang.PAFordCarSyncActi");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The intent targets an explicit package and class, so it starts only if that activity
            // is installed.
            App.getInstance().startActivity(intent);
        }
    }
}
