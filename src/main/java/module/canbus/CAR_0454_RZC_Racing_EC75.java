/*
 * Decodes frames from a CAN adapter and sends display, phone, media and volume state back to the
 * MCU. onHandle switches on the first byte of each frame and turns radar, key, door,
 * air-conditioning, version and vehicle-data bytes into HandlerMain, HandlerAnalysis,
 * HandlerCanbus and ModuleCallbackList updates. in() registers per-second tasks and event
 * listeners that write frames to the MCU through ToolkitDev.writeMcu, and out() removes them, so
 * the two must stay paired. The voice-prompt switch is kept in shared preferences and reloaded
 * after an ACC-on event. The USB receiver and the volume listener share the usbAttached, playstate
 * and unmute fields and send the same three-byte frame.
 */
package module.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0454_RZC_Racing_EC75 extends CanbusBase {

    /**
     * Data slot that carries the voice-prompt switch to clients; it lies below U_CNT_MAX, so
     * register() also serves it.
     */
    public static final int U_CASET_VA_ON = 98;
    /**
     * Exclusive upper bound on the cmd values that register() answers from DataCanbus.DATA.
     */
    public static final int U_CNT_MAX = 99;
    int CanKey = 0x00;
    /**
     * Pairs of {key code from a 0x20 frame, key code passed to HandlerAnalysis.keyEvent}. Codes 7
     * and 8 are handled in their own switch cases, so their rows are only used to set TemCanKey.
     */
    int[][] KeyCanKeyTable = { { 1, 7 }, { 2, 8 },
            { 3, 3 }, { 4, 4 },

            { 7, 2 }, { 8, 12 },

            { 9, 2 }, { 10, 12 },
            { 11, 18 }, { 12, 26 } };

    boolean handguijReceived = false;

    /**
     * Table index of the last non-zero key found in the table, or 0xFF when no key is held; the
     * release frame uses it because that frame may carry a different key byte.
     */
    int TemCanKey = 0xFF;

    /**
     * Preferences store named after this class; VOICE_SET_DATA is the key for the voice-prompt
     * switch.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(),
            32);
    private final int VOICE_SET_DATA = 1;
    /**
     * Static, so the setting is shared by every instance. It defaults to 1, and spoken prompts in
     * 0x1F frames play only while it is 1.
     */
    private static int mVoiceSetData = 1;
    /**
     * Countdown for the ACC-on resend tick; mAccOnOff sets it to 5.
     */
    int Recvflag = 0;

    @Override
    public void onHandle(byte[] canbusInfo, final int start, int length) {
        // canbusInfo[start] is the frame id and the payload begins at start + 2; callers must pass
        // a buffer long enough for the bytes each case reads.
        switch (canbusInfo[start + 0]) {
            case 0x1D: {
                final int radarFl = canbusInfo[start + 2] & 0xFF;
                final int radarFml = canbusInfo[start + 3] & 0xFF;
                final int radarFmr = canbusInfo[start + 4] & 0xFF;
                final int radarFr = canbusInfo[start + 5] & 0xFF;

                // All four front values at 0 hide the radar. Otherwise the radar is shown only
                // when a value differs from the last frame and the host is not reversing.
                if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarFl != radarFl || Type1Xp1Data.RadarFml != radarFml
                        || Type1Xp1Data.RadarFmr != radarFmr || Type1Xp1Data.RadarFr != radarFr)
                        && DataMain.sHostBackcar == 0) {// 雷达
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                // The values are stored even when the view was not shown, so the next frame is
                // compared with this one.
                Type1Xp1Data.RadarFl = radarFl;
                Type1Xp1Data.RadarFml = radarFml;
                Type1Xp1Data.RadarFmr = radarFmr;
                Type1Xp1Data.RadarFr = radarFr;

                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance29(canbusInfo[start + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance29(canbusInfo[start + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance29(canbusInfo[start + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance29(canbusInfo[start + 5] & 0xFF));
            }
                break;
            case 0x1E:
                // Rear sensors only refresh distances; they never toggle the radar view.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance29(canbusInfo[start + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance29(canbusInfo[start + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance29(canbusInfo[start + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance29(canbusInfo[start + 5] & 0xFF));
                break;
            case 0x1F: {
                // Voice prompts play only when the stored switch is 1. Codes other than 1 and 2
                // are ignored.
                if (mVoiceSetData == 1) {
                    switch (canbusInfo[start + 2] & 0xFF) {
                        case 1: {
                            exectue_tts("请系好安全带");
                        }
                            break;
                        case 2: {
                            exectue_tts("请挂前进挡");
                        }
                            break;

                        default:
                            break;
                    }
                }
            }
                break;
            case 0x20: {
                byte e1 = canbusInfo[start + 2];
                byte e2 = canbusInfo[start + 3];
                CanKey = e1 & 0xFF;

                // Stays at the table length when the key is not in the table
                int UpKey = KeyCanKeyTable.length;
                // The search stops at the first match. A zero key never overwrites TemCanKey, so a
                // release frame with key byte 0 still knows which key to release.
                for (int i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        UpKey = i;
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }
                switch (CanKey) {
                    case 7: {
                        // e2 == 1 is a press. Here the press alone sends both action 0 and action
                        // 1, and the action sent depends on the phone state.
                        if ((e2 & 0xFF) == 1) {
                            switch (DataBt.sPhoneState) {
                                case 4:
                                    HandlerAnalysis.keyEvent(18, 0);
                                    HandlerAnalysis.keyEvent(18, 1);
                                    break;

                                default:
                                    HandlerAnalysis.keyEvent(2, 0);
                                    HandlerAnalysis.keyEvent(2, 1);
                                    break;
                            }
                        }
                    }
                        break;
                    case 8: {
                        if ((e2 & 0xFF) == 1) {
                            // During phone states 3, 4 and 5 the key sends 26 instead of 12.
                            switch (DataBt.sPhoneState) {
                                case 3:
                                case 4:
                                case 5:
                                    HandlerAnalysis.keyEvent(26, 0);
                                    HandlerAnalysis.keyEvent(26, 1);
                                    break;

                                default:
                                    HandlerAnalysis.keyEvent(12, 0);
                                    HandlerAnalysis.keyEvent(12, 1);
                                    break;
                            }
                        }
                    }
                        break;

                    default:
                        // In the default branch a press sends action 0 and a release sends action
                        // 1. For example, key 11 maps to index 8, so the press gives keyEvent(18,
                        // 0) and a later release frame gives keyEvent(18, 1) and clears TemCanKey.
                        if ((e2 & 0xFF) == 1) {
                            if (UpKey < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[UpKey][1], 0);
                            }
                        } else if ((e2 & 0xFF) == 0) {
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey = 0xFF;
                        }
                        break;
                }
            }
                break;
            case 0x24: {
                byte e1 = canbusInfo[start + 2];
                // Bits 7 and 6 feed slots 1 and 2; which bit goes to which slot depends on whether
                // the driver sits on the right.
                if (DataCanbus.sDriverOnRight == 0) {
                    // The byte is signed, but shifting and then masking with 1 still isolates the
                    // bit: 0xC0 is -64, -64 >> 7 is -1, and -1 & 1 is 1.
                    HandlerCanbus.update(1, new int[] { e1 >> 6 & 1 });
                    HandlerCanbus.update(2, new int[] { e1 >> 7 & 1 });
                } else {
                    HandlerCanbus.update(1, new int[] { e1 >> 7 & 1 });
                    HandlerCanbus.update(2, new int[] { e1 >> 6 & 1 });
                }
                HandlerCanbus.update(4, new int[] { e1 >> 5 & 1 });
                HandlerCanbus.update(3, new int[] { e1 >> 4 & 1 });
                HandlerCanbus.update(5, new int[] { e1 >> 3 & 1 });
                HandlerCanbus.update(0, new int[] { e1 >> 2 & 1 });

            }
                break;
            case 0x28: {
                byte b = canbusInfo[start + 2];
                HandlerCanbus.update(10, new int[] { b >> 7 & 1 });
                HandlerCanbus.update(11, new int[] { b >> 6 & 1 });
                HandlerCanbus.update(12, new int[] { b >> 5 & 1 });
                HandlerCanbus.update(13, new int[] { b >> 4 & 1 });
                HandlerCanbus.update(63, new int[] { b >> 3 & 1 });
                HandlerCanbus.update(62, new int[] { b >> 2 & 1 });
                HandlerCanbus.update(15, new int[] { b >> 1 & 1 });
                HandlerCanbus.update(16, new int[] { b >> 0 & 1 });

                b = canbusInfo[start + 3];
                HandlerCanbus.update(18, new int[] { b >> 7 & 1 });
                HandlerCanbus.update(19, new int[] { b >> 6 & 1 });
                HandlerCanbus.update(20, new int[] { b >> 5 & 1 });
                // Slot 77 takes bits 5 to 7 as a value from 0 to 7, while slot 20 takes bit 5
                // alone from the same byte.
                HandlerCanbus.update(77, new int[] { b >> 5 & 7 });
                HandlerCanbus.update(21, new int[] { b & 0x0f });
                // ///////////////// 空调////////////////
                int e3 = canbusInfo[start + 4] & 0xFF;// 左
                int e4 = canbusInfo[start + 5] & 0xFF;// 右
                // When this persisted property is true, the left and right temperature bytes are
                // swapped before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    e3 = canbusInfo[start + 5] & 0xFF;
                    e4 = canbusInfo[start + 4] & 0xFF;
                }
                // A raw 0x00 is sent as -2 and 0xFF as -3. Any other byte is sent unchanged.
                switch (e3) {
                    case 0x00:
                        HandlerCanbus.update(27, new int[] { -2 });
                        break;
                    case 0xFF:
                        HandlerCanbus.update(27, new int[] { -3 });
                        break;
                    default:
                        HandlerCanbus.update(27, new int[] { e3 });
                        break;
                }
                switch (e4) {
                    case 0x00:
                        HandlerCanbus.update(28, new int[] { -2 });
                        break;
                    case 0xFF:
                        HandlerCanbus.update(28, new int[] { -3 });
                        break;
                    default:
                        HandlerCanbus.update(28, new int[] { e4 });
                        break;
                }
            }
                break;
            case 0x29: {
                byte e1 = canbusInfo[start + 2];
                byte e2 = canbusInfo[start + 3];
                // The older door-handle frame is ignored once a 0x7D/0x08 frame has arrived,
                // because nothing here resets handguijReceived.
                if (handguijReceived == false) {
                    HandlerCanbus.HandguijNew(e1, e2, false, 500);
                }
            }
                break;
            case 0x30: {
                // Uses the bytes after the two header bytes, length - 2 of them, decoded with the
                // platform default charset.
                String version = new String(canbusInfo, start + 2, length - 2);
                HandlerCanbus.canbusVer(version);

            }
                break;
            case 0x7D: {
                int mid = canbusInfo[start + 2] & 0xFF;
                switch (mid) {
                    case 0x01: {
                        // A persisted property selects which Type1Xp1Data routine receives bits 3
                        // and 4. The whole byte is also sent on as item 11.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            Type1Xp1Data.CanbusRightAndLeft360View(canbusInfo[start + 3] >> 3 & 0x1, canbusInfo[start + 3] >> 4 & 0x1, 0);
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(canbusInfo[start + 3] >> 3 & 0x1, canbusInfo[start + 3] >> 4 & 0x1, 0);
                        }
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 11, canbusInfo[start + 3] & 0xFF }, null, null);
                        }
                        break;
                    case 0x03: {
                        // Little-endian 16-bit value divided by 100. For example, bytes 0x10 and
                        // 0x27 give 0x2710 = 10000, which becomes 100.
                        int speedvalue = (((canbusInfo[start + 4] << 8) & 0xFF00) | (canbusInfo[start + 3] & 0x00FF)) / 100;
                        HandlerCanbus.update(1031, new int[] { speedvalue });
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 1, speedvalue }, null, null);
                    }
                        break;
                    case 0x04: {
                        // Bytes 6 and 7 form a little-endian value divided by 10. For example,
                        // 0xE8 and 0x03 give 1000, which becomes 100.
                        int drivevalue = (((canbusInfo[start + 7] << 8) & 0xFF00) | (canbusInfo[start + 6] & 0x00FF)) / 10;
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 5, drivevalue }, null, null);
                    }
                        break;
                    case 0x06: {
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 12, canbusInfo[start + 3] >> 6 & 0x1 }, null, null);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 3, canbusInfo[start + 3] >> 0 & 0x1 }, null, null);
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 4, canbusInfo[start + 4] >> 0 & 0xF }, null, null);
                    }
                        break;
                    case 0x08: {
                        // Same handler as the 0x29 frame, but with true and 540. After this the
                        // 0x29 frame no longer reaches it.
                        HandlerCanbus.HandguijNew(canbusInfo[start + 3], canbusInfo[start + 4], true, 540);
                        handguijReceived = true;
                    }
                        break;

                    default:
                        break;
                }
            }
                break;

            default:
                break;
        }

    }

    /**
     * Sends the text to the voice service's TTS action as the raw_text extra, using startService.
     */
    private void exectue_tts(String set_ring) {
        Intent intent = new Intent("com.valdetra.execute_tts");
        intent.putExtra("raw_text", set_ring);
        intent.setPackage("com.valdetra.voice");
        App.getInstance().startService(intent);
    }

    public void stopVoice() {
        Intent stoptts = new Intent("com.valdetra.cancle_tts");
        stoptts.setPackage("com.valdetra.voice");
        App.getInstance().startService(stoptts);
    }

    /**
     * Runs on each ACC notification. It arms the one-second tick and resets the countdown.
     */
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            // The countdown starts at 5, so ticks at 4, 3, 2 and 1 write the ACC state four times
            // and the fifth tick removes the task. While ACC is on, each of those ticks also
            // reloads the voice switch from preferences.
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);// Write ACC on/off to the MCU
                if (DataMain.sAccOn == 1) {
                    setVoiceSetData(mSph.get(VOICE_SET_DATA, 1));
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    @Override
    public void in() {
        mSph.addTick();
        // The ACC listener and the resend tick are needed to restore the voice switch and tell the
        // MCU the ACC state after power-up.
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistAirControl = 1;
        HandlerCanbus.addSecondTick(mSendCartype);

        EventBt.NE_PHONE_NUMBER.addNotify(mBtPhoneStateAndNumber, 1);
        EventBt.NE_PHONE_STATE.addNotify(mBtPhoneStateAndNumber, 1);
        EventBt.NE_PHONE_SIGNAL.addNotify(mBtPhoneStateAndNumber, 1);
        EventBt.NE_PHONE_BATTERY.addNotify(mBtPhoneStateAndNumber, 1);

        HandlerCanbus.addSecondTick(mCarDisNormal);

        // Only this CAN id gets the USB receiver and the volume and play-state listeners; out()
        // removes them for every id.
        if (DataCanbus.sCanbusId == 5767623) {
            mReceiverBroadCast = new ReceiverBroadCast();
            IntentFilter mFilter_usb_manager = new IntentFilter();
            mFilter_usb_manager.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            mFilter_usb_manager.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            App.getInstance().registerReceiver(mReceiverBroadCast, mFilter_usb_manager);

            EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
            EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
            EventMain.NE_PLAY_STATUS.addNotify(mCarDisVolume, 1);
            EventMain.NE_APP_ID.addNotify(mCarDisVolume, 1);
        }
    }

    @Override
    public void out() {
        mSph.removeTick();

        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mSendCartype);

        EventBt.NE_PHONE_NUMBER.removeNotify(mBtPhoneStateAndNumber);
        EventBt.NE_PHONE_STATE.removeNotify(mBtPhoneStateAndNumber);
        EventBt.NE_PHONE_SIGNAL.removeNotify(mBtPhoneStateAndNumber);
        EventBt.NE_PHONE_BATTERY.removeNotify(mBtPhoneStateAndNumber);

        HandlerCanbus.removeSecondTick(mCarDisNormal);

        EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
        EventMain.NE_PLAY_STATUS.removeNotify(mCarDisVolume);
        EventMain.NE_APP_ID.removeNotify(mCarDisVolume);
        // Unregisters only when in() created a receiver, and then clears it so a second out() does
        // nothing.
        if (mReceiverBroadCast != null) {
            App.getInstance().unregisterReceiver(mReceiverBroadCast);
            mReceiverBroadCast = null;
        }
    }

    /**
     * Always publishes the value to clients, but writes it to preferences only when it differs
     * from the stored value.
     */
    private void setVoiceSetData(int value) {
        mVoiceSetData = value;
        HandlerCanbus.update(U_CASET_VA_ON, new int[] { mVoiceSetData });
        if (mSph.get(VOICE_SET_DATA, 1) != mVoiceSetData) {
            mSph.putDelay(VOICE_SET_DATA, mVoiceSetData);
        }
    }

    @Override
    public void register(IModuleCallback cb, int cmd, int ver) throws RemoteException {
        // Out-of-range commands are ignored; in-range ones get the current DATA value right away.
        if (cmd >= 0 && cmd < U_CNT_MAX) {
            ModuleCallbackList.update(cb, cmd, new int[] { DataCanbus.DATA[cmd] });
        }
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] flts, String[] strs) {
        // Cases 0 and 1 forward ints[0] and ints[1] to the MCU with different second bytes, so
        // ints must hold at least two values. Case 2 sets the voice switch.
        switch (cmd) {
            case 2:
                setVoiceSetData(ints[0]);
                break;

            case 0:
                ToolkitDev.writeMcu(227, 224, 2, ints[0], ints[1]);
            break;
            case 1:
                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
            break;
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] ints, float[] flts, String[] strs) throws RemoteException {
        // Returns null for every request.
        ModuleObject object = null;
        return object;
    }

    /**
     * Frame layout: 227, 197, then length = number length + 2, then battery and signal packed in
     * one byte, the state, and one byte per number character. Characters are copied only in a
     * call (state 17, 18 or 20); otherwise those slots stay 0 but are still counted in the length.
     * A null number sends nothing.
     */
    private void writeBtState(int state, int Batrystate, int SignalLevel, String num) {
        if (num != null) {
            char pNumChars[] = num.toCharArray();
            int[] b2 = new int[5+pNumChars.length];
            b2[0] = (byte) 227;
            b2[1] = (byte) 197;
            b2[2] = (byte) (pNumChars.length+2);
            // Battery goes in the low nibble and signal in the high nibble. For example, battery 5
            // and signal 3 give 0x35.
            b2[3] = (Batrystate & 0x0f) | (SignalLevel << 4 & 0xf0);
            b2[4] = (byte) state;
            int start=5;
            if (state > 16) {
                for (int i = 0; i < num.length(); i++) {
                    b2[start + i] = (byte) pNumChars[i];
                }
            }
            ToolkitDev.writeMcu(b2);
        }
    }

    /**
     * Builds 227, 192, length, type, 0, then the string bytes, with length equal to the byte count
     * + 2. For example, "AUX" gives 227, 192, 5, 6, 0, 'A', 'U', 'X'. A null string sends an empty
     * text.
     */
    private void InfoCmd(byte by, String str) {
        if (str == null) {
            str = "";
        }
        byte[] bs = str.getBytes();
        int[] b2 = new int[bs.length + 5];
        b2[0] = 227;
        b2[1] = 192;
        b2[2] = bs.length + 2;
        b2[3] = by;
        b2[4] = 0;
        for (int i = 0; i < bs.length; i++) {
            b2[i + 5] = bs[i];
        }
        ToolkitDev.writeMcu(b2);
    }

    private void InfoRadioCmd() {
        // Band values from 0x10000 to 0x10002 send the frequency divided by 10 with marker 0x00;
        // any other band sends the raw frequency with marker 0x10. For example, 9850 becomes 985,
        // which is sent as 0x03 0xD9.
        switch (DataRadio.sBand - 0x10000) {
            case 0:
            case 1:
            case 2:
                ObjApp.getMsgView().msg(LogType.CANBUS, "DataRadio.sFreq --- " +DataRadio.sFreq);
                int radio = DataRadio.sFreq  / 10 ;
                ToolkitDev.writeMcu(227, 192, 4, 1, 0x00,
                        radio >> 8 & 0xff, radio & 0xff);
                break;

            default:
                ToolkitDev.writeMcu(227, 192, 4, 1, 0x10,
                        DataRadio.sFreq >> 8 & 0xff, DataRadio.sFreq & 0xff);
                break;
        }
    }

    private class ReceiverBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int musbAttached = 0;
            // An action other than attach or detach counts as detached.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                musbAttached = 1;
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                musbAttached = 0;
            }
            // Writes only on a change, so repeated attach broadcasts send one frame.
            if (usbAttached != musbAttached) {
                usbAttached = musbAttached;
                // The last byte packs the unmute flag into bit 6 and the volume into bits 0 to 5.
                // For example, unmute 1 and volume 20 give 0x40 | 0x14 = 0x54.
                ToolkitDev.writeMcu(227, 193, 3, usbAttached, playstate, unmute << 6 & 0x40 | DataSound.sVolDst & 0x3f);
            }
        }
    }

    private ReceiverBroadCast mReceiverBroadCast;
    /**
     * These three fields are shared by the USB receiver and mCarDisVolume, and both send the same
     * frame from them.
     */
    int usbAttached = 0;
    int unmute = 1;
    int playstate = 2;
    private Runnable mCarDisVolume = new Runnable() {
        public void run() {
            // Muting the source or setting the volume to 0 both count as muted.
            if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
                unmute = 0;
            } else {
                unmute = 1;
            }

            // Play state is taken only for app ids 8, 9 and 10: status 0 sends 0, status 2 sends
            // 1, and anything else sends 2. Every other app sends 2.
            if (DataMain.sAppId == 8 || DataMain.sAppId == 9
                    || DataMain.sAppId == 10) {
                if (DataMain.sPlayStatus == 0) {
                    playstate = 0;
                } else if (DataMain.sPlayStatus == 2) {
                    playstate = 1;
                } else {
                    playstate = 2;
                }
            } else {
                playstate = 2;
            }
            ToolkitDev.writeMcu(227, 193, 3, usbAttached, playstate, unmute << 6 & 0x40 | DataSound.sVolDst & 0x3f);
        }
    };

    /**
     * The -1 and empty starting values differ from anything the mapping below produces, so the
     * first run always sends a frame.
     */
    private int mBtPhoneState = -1;
    private int mBtPhoneSignalLevel = -1;
    private int mBtPhoneBatry = -1;
    private String mBtPhoneNumber = "";
    private Runnable mBtPhoneStateAndNumber = new Runnable() {
        public void run() {
            int state = 0;
            boolean Send = false;
            // Maps the phone state to the MCU state code. Codes above 16 (17, 18, 20) make
            // writeBtState copy the number.
            switch (DataBt.sPhoneState) {
                case 3:
                    state = 18;
                    break;
                case 4:
                    state = 17;
                    break;
                case 5:
                    state = 20;
                    break;
                case 1:
                case 2:
                    state = 16;
                    break;
                case 0:
                case 6:
                default:
                    state = 0;
                    break;
            }
            if (mBtPhoneState != state) {
                Send = true;
                mBtPhoneState = state;
            }

            int PhoneBatry = 0;
            // A missing or unparsable battery string counts as 0.
            if (DataBt.sPhoneBatry != null) {
                try {
                    PhoneBatry = Integer.valueOf(DataBt.sPhoneBatry);
                } catch (Exception e) {
                }
            }
            if (mBtPhoneBatry != PhoneBatry) {
                Send = true;
                mBtPhoneBatry = PhoneBatry;
            }

            if (mBtPhoneSignalLevel != DataBt.sSignalLevel) {
                Send = true;
                mBtPhoneSignalLevel = DataBt.sSignalLevel;
            }

            // A null number is stored as "" without sending. A changed non-null number sends.
            if (!mBtPhoneNumber.equals(DataBt.sPhoneNumber)) {
                mBtPhoneNumber = DataBt.sPhoneNumber;
                if (mBtPhoneNumber == null) {
                    mBtPhoneNumber = "";
                } else {
                    Send = true;
                }
            }

            // Sends only when the state, battery, signal or number changed since the last frame.
            if (Send) {
                writeBtState(mBtPhoneState, mBtPhoneBatry, mBtPhoneSignalLevel, mBtPhoneNumber);
            }
        }
    };

    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            String packageName = JumpPage.topApp();
            // Checked in priority order: a navigation app on top wins over the current app id.
            if (ToolkitApp.isNaviApp(packageName)) {
                InfoCmd((byte) 0x07, "NAVI");
            } else if (DataMain.sAppId == 5) {
                InfoCmd((byte) 0x06, "AUX");
            } else if (DataMain.sAppId == 2) {
                // Phone states outside 0 to 6 send nothing this second.
                switch (DataBt.sPhoneState) {
                    case 0:
                        InfoCmd((byte) 0x04, "蓝牙未连接");
                        break;
                    case 1:/* 配对中 */
                    case 6:
                        InfoCmd((byte) 0x04, "蓝牙配对中");
                        break;
                    case 2:/* 连接成功 */
                        InfoCmd((byte) 0x04, "蓝牙已经链接");
                        break;
                    case 3:/* 去电 */
                        InfoCmd((byte) 0x04, "拨号中");
                        break;
                    case 4:/* 振铃 */
                        InfoCmd((byte) 0x04, "来电...");
                        break;
                    case 5:/* 通话 */
                        InfoCmd((byte) 0x04, "通话中");
                        break;
                }
            } else if (DataMain.sAppId == 3) {
                InfoCmd((byte) 0x04, "蓝牙音乐");
            } else if (DataMain.sAppId == 8) {// 音乐
                // A null title is sent as empty text by InfoCmd.
                InfoCmd((byte) 0x02, DataMain.sId3Title);
            } else if (DataMain.sAppId == 9) {// 视频
                InfoCmd((byte) 0x00, "Video");
            } else if (DataMain.sAppId == 10) {
                InfoCmd((byte) 0x00, "Media");
            } else if (DataMain.sAppId == 1) { // 收音
                InfoRadioCmd();
            } else {
                // With ACC off and no matching app, nothing is sent.
                if (DataMain.sAccOn == 1) {
                    InfoCmd((byte) 0x00, "None");
                }
            }
        }
    };

    private Runnable mSendCartype = new Runnable() {
        @Override
        public void run() {
            // Runs every second. Only the two listed CAN ids send a car-type byte (1 or 2); other
            // ids send nothing.
            switch (DataCanbus.sCanbusId) {
                case 7340486:
                    ToolkitDev.writeMcu(227, 226, 1, 0x01);
                break;
                case 5767623:
                    ToolkitDev.writeMcu(227, 226, 1, 0x02);
                break;
            }
        }
    };
}
