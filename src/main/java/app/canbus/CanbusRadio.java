/*
 * Translates frames received from the vehicle bus into key events, parameter updates, widget
 * callbacks and spoken prompts, and sends the head unit's own state back as frames through
 * SerialDeviceSetup.sendMcuData. parseFrame chooses its action by the first byte of a frame and
 * reads its values from offset+2 onward. Runnables registered in onInit carry outgoing traffic:
 * the phone status, the name of the current source, the USB, light and display state, and a short
 * burst of acc-state frames after each reset event. onRelease must undo each registration made in
 * onInit. The mode is kept in a static field and saved in slot 1 of the logger cache.
 */
package app.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;

import app.App;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.SystemController;
import app.core.SystemServices;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.TimeState;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.sound.EqChannels;
import app.sound.EqState;
import app.util.AppLauncher;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import protocol.SerialDeviceSetup;
import util.log.LogType;

/**
 * Fields sit between the methods and are declared after some of them, but Java still initialises
 * every field initializer before any method below can run on an instance.
 */
public class CanbusRadio  extends BaseModule {
    public final int version = 1;
    /**
     * Last key code read from a frame of type 32; it is kept between frames only as a record of
     * the last code seen.
     */
    public int code = 0;
    /**
     * Row in codeTable of the key whose press was last reported, or 255 when no press is pending
     * release.
     */
    public int levelIndex;

    /**
     * Type 0 and type 1 each forward ints[0] and ints[1] in a five-value frame that differs only
     * in its second value, 224 or 144, so ints must then hold at least two items. Type 2 sets the
     * mode from ints[0]. Any other type is ignored.
     */
    @Override
    public void sendValues(int type, int[] ints, float[] fs, String[] strs) {
        if (type != 0) {
            if (type != 1) {
                if (type == 2) {
                    setMode(ints[0]);
                    return;
                }
                return;
            }
            SerialDeviceSetup.sendMcuData(new int[]{227, 144, 2, ints[0], ints[1]});
            return;
        }
        SerialDeviceSetup.sendMcuData(new int[]{227, 224, 2, ints[0], ints[1]});
    }

    /**
     * Updates the static mode, reports it as parameter 98, and writes it to cache slot 1 only when
     * it differs from the stored value, which reads as 1 when nothing is stored yet. tickTask
     * later reads that slot back to restore the mode.
     */
    public final void setMode(int val) {
        mode = val;
        CanbusFactory.sendParam(98, mode);
        if (this.logger.loadInt(1, 1) != mode) {
            this.logger.setCachedInt(1, mode);
        }
    }

    /**
     * Gives no state for any query type; callers get null.
     */
    @Override
    public ModuleData queryState(int type, int[] ints, float[] fs, String[] strs) {
        return null;
    }

    /**
     * The first byte at offset picks the frame kind and the values start at offset+2. Each byte is
     * masked with 255 so it reads as 0 to 255 rather than as a signed Java byte.
     */
    @Override
    public void parseFrame(byte[] datas, int offset, int length) {
        switch (datas[offset] & 255) {
            // The four level bytes first decide the popup, and only then replace the stored last
            // values.
            case 29:
                int first = datas[offset + 2] & 255;
                int second = datas[offset + 3] & 255;
                int third = datas[offset + 4] & 255;
                int fourth = datas[offset + 5] & 255;
                // Four zero bytes always clear the popup. Any change from the last frame opens it
                // and restarts a countdown of 4, unless DataState.lockFlag is set.
                if (first == 0 && second == 0 && third == 0 && fourth == 0) {
                    MainControl.setLevelPopup(0);
                } else if ((CommandPackets.lastFirstLevel != first || CommandPackets.lastSecondLevel != second || CommandPackets.lastThirdLevel != third || CommandPackets.lastFourthLevel != fourth) && DataState.lockFlag == 0) {
                    MainControl.setLevelPopup(1);
                    CommandPackets.countdown = 4;
                    CanbusKeys.post(CommandPackets.countdownTask);
                }
                // The stored values are replaced even when no popup was shown, so the next frame
                // is compared with this one and a value repeated over several frames opens the
                // popup only once.
                CommandPackets.lastFirstLevel = first;
                CommandPackets.lastSecondLevel = second;
                CommandPackets.lastThirdLevel = third;
                CommandPackets.lastFourthLevel = fourth;
                // Each raw byte is passed through CommandPackets.encodeTempRange before it is set;
                // the stored last values above keep the raw bytes.
                MainControl.setFirstLevel(CommandPackets.encodeTempRange(datas[offset + 2] & 255));
                MainControl.setSecondLevel(CommandPackets.encodeTempRange(datas[offset + 3] & 255));
                MainControl.setThirdLevel(CommandPackets.encodeTempRange(datas[offset + 4] & 255));
                MainControl.setFourthLevel(CommandPackets.encodeTempRange(datas[offset + 5] & 255));
                return;
            case 30:
                MainControl.setFirstExtraLevel(CommandPackets.encodeTempRange(datas[offset + 2] & 255));
                MainControl.setSecondExtraLevel(CommandPackets.encodeTempRange(datas[offset + 3] & 255));
                MainControl.setThirdExtraLevel(CommandPackets.encodeTempRange(datas[offset + 4] & 255));
                MainControl.setFourthExtraLevel(CommandPackets.encodeTempRange(datas[offset + 5] & 255));
                return;
            case 31:
                // Prompts are spoken only while mode is 1, and only for codes 1 and 2; any other
                // code is ignored.
                if (mode == 1) {
                    int xCode = datas[offset + 2] & 255;
                    if (xCode == 1) {
                        speak("请系好安全带");
                        return;
                    } else if (xCode == 2) {
                        speak("请挂前进挡");
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            // codeTable maps a received code in column 0 to the key code sent in column 1. Code 0
            // is not in the table, so a release frame can carry code 0 and still release the key
            // remembered in levelIndex.
            case 32:
                this.code = datas[offset + 2] & 255;
                int index = 0;
                int[][] table = this.codeTable;
                // look up the row of the received key code
                while (index < table.length) {
                    if (this.code == table[index][0]) {
                        if (this.code != 0) {
                            this.levelIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // Value 1 reports a press and value 0 a release; codes 7 and 8 act only on value 1
                // and send a key pair at once, while every other code sends the press and the
                // release in separate frames.
                int keyState = datas[offset + 3] & 255;
                if (this.code != 7) {
                    if (this.code != 8) {
                        if (keyState == 1) {
                            if (index < table.length) {
                                CanbusKeys.sendKey(table[index][1], 0);
                            }
                            return;
                        }
                        // Example: code 3 with state 1 finds row 2 and sends key 3 with argument
                        // 0; a later frame with code 0 and state 0 leaves levelIndex at 2, sends
                        // key 3 with argument 1, and then sets levelIndex to 255 so a second
                        // release sends nothing.
                        if (keyState == 0) {
                            int pressed = this.levelIndex;
                            if (pressed < table.length && pressed != 255) {
                                CanbusKeys.sendKey(table[pressed][1], 1);
                            }
                            this.levelIndex = 255;
                        }
                        return;
                    } else if (keyState == 1) {
                        int phoneState = BtState.phoneState;
                        if (phoneState == 3 || phoneState == 4 || phoneState == 5) {
                            CanbusKeys.sendKey(26, 0);
                            CanbusKeys.sendKey(26, 1);
                            return;
                        }
                        CanbusKeys.sendKey(12, 0);
                        CanbusKeys.sendKey(12, 1);
                        return;
                    } else {
                        return;
                    }
                } else if (keyState == 1) {
                    if (BtState.phoneState == 4) {
                        CanbusKeys.sendKey(18, 0);
                        CanbusKeys.sendKey(18, 1);
                        return;
                    }
                    CanbusKeys.sendKey(2, 0);
                    CanbusKeys.sendKey(2, 1);
                    return;
                } else {
                    return;
                }
            case 36:
                // When CanBusState.reverseFlag is set, bits 6 and 7 trade places between
                // parameters 1 and 2; bits 2 to 5 always go to the same parameters.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (datas[offset + 2] >> 6) & 1);
                    CanbusFactory.sendParam(2, (datas[offset + 2] >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (datas[offset + 2] >> 7) & 1);
                    CanbusFactory.sendParam(2, (datas[offset + 2] >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (datas[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(3, (datas[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(5, (datas[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(0, (datas[offset + 2] >> 2) & 1);
                return;
            // Each flag in bytes 2 and 3 is sent as its own 0 or 1 parameter, read from bit 7 down
            // to bit 0.
            case 40:
                CanbusFactory.sendParam(10, (datas[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(11, (datas[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (datas[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(13, (datas[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(63, (datas[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(62, (datas[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(15, (datas[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(16, (datas[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(18, (datas[offset + 3] >> 7) & 1);
                CanbusFactory.sendParam(19, (datas[offset + 3] >> 6) & 1);
                CanbusFactory.sendParam(20, new int[]{(datas[offset + 3] >> 5) & 1});
                // Parameter 77 takes the three bits 5 to 7 as a number from 0 to 7, while
                // parameter 20 gets bit 5 alone, in an array; parameter 21 takes the low four
                // bits.
                CanbusFactory.sendParam(77, (datas[offset + 3] >> 5) & 7);
                CanbusFactory.sendParam(21, datas[offset + 3] & 15);
                int leftTemp = datas[offset + 4] & 255;
                int rightTemp = datas[offset + 5] & 255;
                // The system property swaps the left and right temperature bytes before they are
                // checked.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = datas[offset + 5] & 255;
                    rightTemp = datas[offset + 4] & 255;
                }
                // A raw 0 is sent as -2 and a raw 255 as -3; any other value is passed on
                // unchanged. Example: 0 becomes -2, 255 becomes -3 and 40 stays 40.
                if (leftTemp != 0) {
                    if (leftTemp != 255) {
                        CanbusFactory.sendParam(27, leftTemp);
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                if (rightTemp != 0) {
                    if (rightTemp != 255) {
                        CanbusFactory.sendParam(28, rightTemp);
                        return;
                    } else {
                        CanbusFactory.sendParam(28, -3);
                        return;
                    }
                }
                CanbusFactory.sendParam(28, -2);
                return;
            case 41:
                // Once a frame of type 125 with subtype 8 has set suppressed, these angle frames
                // are dropped; nothing in this class clears the flag again.
                if (!this.suppressed) {
                    CanbusFactory.sendSteerAngleSigned16(datas[offset + 2], datas[offset + 3], false, 500);
                    return;
                }
                return;
            case 48:
                // Bytes from offset+2 for length-2 bytes become the name, decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(datas, offset + 2, length - 2));
                return;
            // Every subtype sends its values to the widget callbacks as code 1049 with a leading
            // item from 1 to 12, except subtype 8, which sends the steering angle instead.
            case 125:
                int subType = datas[offset + 2] & 255;
                if (subType != 1) {
                    if (subType != 6) {
                        if (subType != 8) {
                            if (subType != 3) {
                                if (subType == 4) {
                                    // Bytes 6 and 7 form a little-endian 16-bit number divided by
                                    // 10; for example 0xE8 and 0x03 give 1000, sent as 100.
                                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{5, (((datas[offset + 7] << 8) & 65280) | (datas[offset + 6] & 255)) / 10}, null, null);
                                    return;
                                }
                                return;
                            }
                            // Bytes 3 and 4 form a little-endian 16-bit number divided by 100; for
                            // example 0x10 and 0x27 give 10000, so 100 is sent as parameter 1031
                            // and to the widgets.
                            int val = (((datas[offset + 4] << 8) & 65280) | (datas[offset + 3] & 255)) / 100;
                            CanbusFactory.sendParam(1031, val);
                            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, val}, null, null);
                            return;
                        }
                        // Takes the angle from bytes 3 and 4 with a limit of 540, and from then on
                        // the angle frames of type 41 are ignored.
                        CanbusFactory.sendSteerAngleSigned16(datas[offset + 3], datas[offset + 4], true, 540);
                        this.suppressed = true;
                        return;
                    }
                    // Bit 6 and bit 0 of byte 3 and the low four bits of byte 4 go out as three
                    // separate callbacks.
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{12, (datas[offset + 3] >> 6) & 1}, null, null);
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{3, (datas[offset + 3] >> 0) & 1}, null, null);
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{4, (datas[offset + 4] >> 0) & 15}, null, null);
                    return;
                } else if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CommandPackets.updateLightTimers((datas[offset + 3] >> 3) & 1, (datas[offset + 3] >> 4) & 1, 0);
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, datas[offset + 3] & 255}, null, null);
                    return;
                } else {
                    CommandPackets.applyLightStates((datas[offset + 3] >> 3) & 1, (datas[offset + 3] >> 4) & 1, 0);
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, datas[offset + 3] & 255}, null, null);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Only slots 0 to 98 get their cached values, sent at once to the new request; the mask is
     * ignored.
     */
    @Override
    public void registerCallbackWithMask(Request request, int slot, int mask) {
        if (slot >= 0 && slot < 99) {
            ModuleCallbackList.sendInts(request, slot, CanBusState.slotValues[slot]);
        }
    }

    /**
     * Registers the cache, the reset event, the bus queue tasks and the Bluetooth listeners; they
     * share statusTask, so any of the four Bluetooth notifications resends the phone status.
     */
    @Override
    public void onInit() {
        this.logger.register();
        ChannelTable.EventBus.addNotify(this.resetTask, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.type = 1;
        this.settings.priority = 1;
        this.settings.delay = 0;
        this.settings.level = 1;
        CanbusFactory.addToQueue(this.modelTask);
        BtNotifiers.numberNotifier.addNotify(this.statusTask, 1);
        BtNotifiers.phoneStateNotifier.addNotify(this.statusTask, 1);
        BtNotifiers.callStatusNotifier.addNotify(this.statusTask, 1);
        BtNotifiers.phonebookNotifier.addNotify(this.statusTask, 1);
        CanbusFactory.addToQueue(this.sourceTask);
        // The USB receiver and the four listeners that rerun usbTask are set up only when
        // CanBusState.lastSource has this value.
        if (CanBusState.lastSource == 5767623) {
            this.usbReceiver = new UsbReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            App.getInstance().registerReceiver(this.usbReceiver, intentFilter);
            EqChannels.loopNotifier.addNotify(this.usbTask, 1);
            EqChannels.valueNotifier.addNotify(this.usbTask, 1);
            ChannelTable.powerEvents.addNotify(this.usbTask, 1);
            ChannelTable.appIdNotifier.addNotify(this.usbTask, 1);
        }
    }

    /**
     * Removes everything onInit added. The receiver is unregistered only when one was created, and
     * the field is cleared so a second release skips it.
     */
    @Override
    public void onRelease() {
        this.logger.release();
        ChannelTable.EventBus.removeNotify(this.resetTask);
        CanbusKeys.remove(this.tickTask);
        CanbusFactory.removeFromQueue(this.modelTask);
        BtNotifiers.numberNotifier.removeNotify(this.statusTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.statusTask);
        BtNotifiers.callStatusNotifier.removeNotify(this.statusTask);
        BtNotifiers.phonebookNotifier.removeNotify(this.statusTask);
        CanbusFactory.removeFromQueue(this.sourceTask);
        EqChannels.loopNotifier.removeNotify(this.usbTask);
        EqChannels.valueNotifier.removeNotify(this.usbTask);
        ChannelTable.powerEvents.removeNotify(this.usbTask);
        ChannelTable.appIdNotifier.removeNotify(this.usbTask);
        if (this.usbReceiver != null) {
            App.getInstance().unregisterReceiver(this.usbReceiver);
            this.usbReceiver = null;
        }
    }

    /**
     * Sends the text to a speech service by its explicit package; the call returns before anything
     * is spoken.
     */
    public final void speak(String soundName) {
        Intent intent = new Intent("com.valdetra.execute_tts");
        intent.putExtra("raw_text", soundName);
        intent.setPackage("com.valdetra.voice");
        App.getInstance().startService(intent);
    }

    /**
     * Each reset event restarts the burst: retryCount becomes 5 and tickTask is queued again.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.post(CanbusRadio.this.tickTask);
            CanbusRadio.this.retryCount = 5;
        }
    };
    public int retryCount = 0;
    /**
     * retryCount is decremented before the test, so from 5 a run sends four frames at most; at
     * zero the task is removed and the count is set back to 5.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            CanbusRadio canbusRadio = CanbusRadio.this;
            int i = canbusRadio.retryCount - 1;
            canbusRadio.retryCount = i;
            if (i > 0) {
                // The frame carries the acc state; when acc is on, the saved mode from cache slot
                // 1 is applied again.
                SerialDeviceSetup.sendMcuData(new int[]{227, 129, 1, DataState.accOn});
                if (DataState.accOn == 1) {
                    CanbusRadio canbusRadio2 = CanbusRadio.this;
                    canbusRadio2.setMode(canbusRadio2.logger.loadInt(1, 1));
                    return;
                }
                return;
            }
            CanbusKeys.remove(CanbusRadio.this.tickTask);
            CanbusRadio.this.retryCount = 5;
        }
    };
    /**
     * Static, so every instance shares one mode; it starts at 1, the same default the cache gives.
     */
    public static int mode = 1;
    /**
     * Each row pairs a received key code with the key code sent to CanbusKeys.
     */
    public int[][] codeTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{7, 2}, new int[]{8, 12}, new int[]{9, 2}, new int[]{10, 12}, new int[]{11, 18}, new int[]{12, 26}};
    /**
     * Set by the steering angle frame of subtype 8, after which angle frames of type 41 are
     * ignored.
     */
    public boolean suppressed = false;
    /**
     * Cache named after the class with 32 slots; only slot 1, the mode, is used here.
     */
    public PrefIntStringCache logger = new PrefIntStringCache(getClass().getSimpleName(), 32);
    public UsbReceiver usbReceiver;
    /**
     * Last USB state, 1 when attached and 0 otherwise; UsbReceiver sends a frame only when it
     * changes.
     */
    public int usbState = 0;
    /**
     * Starts at 1; usbTask recomputes it from the equalizer state.
     */
    public int lightState = 1;
    /**
     * Starts at 2, the value sent when the current app is not 8, 9 or 10.
     */
    public int modeState = 2;
    public Runnable usbTask = new Runnable() {
        @Override
        public void run() {
            // lightState is 1 only when the loop index is not 1 and the filtered value is nonzero.
            if (EqState.loopIndex != 1 && EqState.filteredValue != 0) {
                CanbusRadio.this.lightState = 1;
            } else {
                CanbusRadio.this.lightState = 0;
            }
            // For apps 8, 9 and 10, display mode 0 gives 0, mode 2 gives 1 and any other mode
            // gives 2.
            if (DataState.currentAppId == 8 || DataState.currentAppId == 9 || DataState.currentAppId == 10) {
                int i = DataState.displayMode;
                if (i == 0) {
                    CanbusRadio.this.modeState = 0;
                } else if (i == 2) {
                    CanbusRadio.this.modeState = 1;
                } else {
                    CanbusRadio.this.modeState = 2;
                }
            } else {
                CanbusRadio.this.modeState = 2;
            }
            // The last byte holds lightState in bit 6 and the low six bits of filteredValue; for
            // example light 1 with value 20 gives 64 plus 20, which is 84, and a value of 70 keeps
            // only 6.
            SerialDeviceSetup.sendMcuData(new int[]{227, 193, 3, CanbusRadio.this.usbState, CanbusRadio.this.modeState, ((CanbusRadio.this.lightState & 1) << 6) & 64 | (EqState.filteredValue & 63)});
        }
    };
    /**
     * sourceType, tag, channel and title hold what was last sent by sendInfo; starting at -1 makes
     * the first run of statusTask always send.
     */
    public int sourceType = -1;
    public int tag = -1;
    public int channel = -1;
    public String title = "";
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            int val;
            int type = 0;
            boolean is_reset = false;
            // Phone states 1 and 2 share 16, 3 gives 18, 4 gives 17 and 5 gives 20; any other
            // state gives 0.
            int i = BtState.phoneState;
            switch (i) {
                case 1:
                case 2:
                    val = 16;
                    break;
                case 3:
                    val = 18;
                    break;
                case 4:
                    val = 17;
                    break;
                case 5:
                    val = 20;
                    break;
                default:
                    val = 0;
                    break;
            }
            if (CanbusRadio.this.sourceType != val) {
                CanbusRadio.this.sourceType = val;
                is_reset = true;
            }
            // A phonebook name that is not an integer leaves the tag at 0, as does a null name.
            if (BtState.phonebookName != null) {
                try {
                    type = Integer.valueOf(BtState.phonebookName).intValue();
                } catch (Exception e) {
                }
            }
            if (CanbusRadio.this.tag != type) {
                CanbusRadio.this.tag = type;
                is_reset = true;
            }
            if (CanbusRadio.this.channel != BtState.callStatus) {
                CanbusRadio.this.channel = BtState.callStatus;
                is_reset = true;
            }
            // A null number is stored as an empty title without forcing a resend, so a number that
            // becomes null is not reported by itself.
            if (!CanbusRadio.this.title.equals(BtState.phoneNumber)) {
                CanbusRadio.this.title = BtState.phoneNumber;
                if (CanbusRadio.this.title == null) {
                    CanbusRadio.this.title = "";
                } else {
                    is_reset = true;
                }
            }
            // A frame goes out only when at least one of the four values changed since the last
            // send.
            if (is_reset) {
                CanbusRadio canbusRadio = CanbusRadio.this;
                canbusRadio.sendInfo(canbusRadio.sourceType, CanbusRadio.this.tag, CanbusRadio.this.channel, CanbusRadio.this.title);
            }
        }
    };
    /**
     * The first match wins: a protected top package is reported before any app id, and nothing is
     * sent when no app matches and acc is off.
     */
    public Runnable sourceTask = new Runnable() {
        @Override
        public void run() {
            if (SystemController.isProtectedPackageByName(AppLauncher.getTopPackage())) {
                CanbusRadio.this.sendText((byte) 7, "NAVI");
            } else if (1 == DataState.currentAppId) {
                CanbusRadio.this.sendFrequency();
            } else if (5 == DataState.currentAppId) {
                CanbusRadio.this.sendText((byte) 6, "AUX");
            } else if (3 == DataState.currentAppId) {
                CanbusRadio.this.sendText((byte) 4, "蓝牙音乐");
            } else if (2 == DataState.currentAppId) {
                // A phone state outside 0 to 6 sends nothing.
                switch (BtState.phoneState) {
                    case 0:
                        CanbusRadio.this.sendText((byte) 4, "蓝牙未连接");
                        break;
                    case 1:
                    case 6:
                        CanbusRadio.this.sendText((byte) 4, "蓝牙配对中");
                        break;
                    case 2:
                        CanbusRadio.this.sendText((byte) 4, "蓝牙已经链接");
                        break;
                    case 3:
                        CanbusRadio.this.sendText((byte) 4, "拨号中");
                        break;
                    case 4:
                        CanbusRadio.this.sendText((byte) 4, "来电...");
                        break;
                    case 5:
                        CanbusRadio.this.sendText((byte) 4, "通话中");
                        break;
                }
            } else if (8 == DataState.currentAppId) {
                CanbusRadio.this.sendText((byte) 2, DataState.statusText);
            } else if (9 == DataState.currentAppId) {
                CanbusRadio.this.sendText((byte) 0, "Video");
            } else if (10 == DataState.currentAppId) {
                CanbusRadio.this.sendText((byte) 0, "Media");
            } else if (DataState.accOn == 1) {
                CanbusRadio.this.sendText((byte) 0, "None");
            }
        }
    };
    /**
     * Sends 1 or 2 to match one of the two known source values, and nothing for any other source.
     */
    public Runnable modelTask = new Runnable() {
        @Override
        public void run() {
            if (CanBusState.lastSource == 7340486) {
                SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 1});
            } else if (CanBusState.lastSource == 5767623) {
                SerialDeviceSetup.sendMcuData(new int[]{227, 226, 1, 2});
            }
        }
    };

    /**
     * Turns USB attach and detach broadcasts into the same state frame that usbTask sends.
     */
    public class UsbReceiver extends BroadcastReceiver {
        public UsbReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only an attach gives 1; a detach or any other action gives 0.
            int newState = "android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action) ? 1 : 0;
            if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                newState = 0;
            }
            // Repeated broadcasts for the same state send no frame.
            if (CanbusRadio.this.usbState != newState) {
                CanbusRadio.this.usbState = newState;
                SerialDeviceSetup.sendMcuData(new int[]{227, 193, 3, CanbusRadio.this.usbState, CanbusRadio.this.modeState, ((CanbusRadio.this.lightState & 1) << 6) & 64 | (EqState.filteredValue & 63)});
            }
        }
    }

    /**
     * Returns without sending when the text is null.
     */
    public final void sendInfo(int sourceType, int tag, int channel, String text) {
        if (text == null) {
            return;
        }
        // The length byte counts the characters plus 2. Text is copied only in a call (sourceType
        // 17, 18 or 20), with each char cut to its low 8 bits. Otherwise the tail stays zero.
        char[] m = text.toCharArray();
        int[] buffer = new int[m.length + 5];
        // -29 and -59 have the same low eight bits as 227 and 197.
        buffer[0] = -29;
        buffer[1] = -59;
        buffer[2] = (byte) (m.length + 2);
        // tag in the low nibble, channel in the high nibble
        buffer[3] = (tag & 15) | ((channel << 4) & 240);
        // Example: text "123" gives a buffer of 8 values with a length byte of 5, and tag 3 with
        // channel 2 puts 0x23, which is 35, in the fourth value. The length byte is cast to byte,
        // so text longer than 125 chars turns it negative.
        buffer[4] = (byte) sourceType;
        // Only the call values 17, 18 and 20 from statusTask are above 16, so the states mapped to
        // 16 and 0 send zeros after the header.
        if (sourceType > 16) {
            for (int i = 0; i < text.length(); i++) {
                buffer[5 + i] = (byte) m[i];
            }
        }
        SerialDeviceSetup.sendMcuData(buffer);
    }

    /**
     * A null text sends an empty frame with length byte 2.
     */
    public final void sendText(byte status, String m) {
        if (m == null) {
            m = "";
        }
        // getBytes uses the platform default charset, so a char outside ASCII can take several
        // bytes; bytes of 128 and above are copied as negative ints.
        byte[] txt = m.getBytes();
        int[] buffer = new int[txt.length + 5];
        buffer[0] = 227;
        buffer[1] = 192;
        // Not cast to byte; for example "AUX" gives the values 227, 192, 5, status, 0 and then the
        // three letters.
        buffer[2] = txt.length + 2;
        buffer[3] = status;
        buffer[4] = 0;
        for (int i = 0; i < txt.length; i++) {
            buffer[i + 5] = txt[i];
        }
        SerialDeviceSetup.sendMcuData(buffer);
    }

    /**
     * Both frames put the value high byte first; the fifth value is 0 for the first group of bands
     * and 16 for any other band.
     */
    public final void sendFrequency() {
        int freq;
        // For bands 65536 to 65538 the frequency is divided by 10 before sending; for example
        // 10170 becomes 1017, sent as 3 and 249.
        if (TimeState.band - 65536 == 0 || 1 == TimeState.band - 65536 || 2 == TimeState.band - 65536) {
            SystemServices.getSettingsStore().log(LogType.CANBUS, "DataRadio.sFreq --- " + TimeState.frequency);
            freq = TimeState.frequency / 10;
            SerialDeviceSetup.sendMcuData(new int[]{227, 192, 4, 1, 0, (freq >> 8) & 255, freq & 255});
            return;
        }
        // Any other band sends the frequency unchanged, in the same two-byte form.
        int[] buffer = new int[7];
        buffer[0] = 227;
        buffer[1] = 192;
        buffer[2] = 4;
        buffer[3] = 1;
        buffer[4] = 16;
        buffer[5] = (TimeState.frequency >> 8) & 255;
        buffer[6] = TimeState.frequency & 255;
        SerialDeviceSetup.sendMcuData(buffer);
    }
}
