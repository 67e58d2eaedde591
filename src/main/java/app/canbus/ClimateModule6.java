/*
 * Decodes CAN frames into steering-key presses, steering angle, a display name, bit parameters and
 * light states, and runs timer-driven tasks that send command packets. onInit registers
 * countdownTask and resetCountdownTask with CanbusFactory, the EqChannels timers and the audio
 * event bus, and onRelease removes them, so the two calls must stay paired. resetCountdownTask
 * arms the countdown that countdownTask runs down, and retryTask and dispatchTask share
 * retryCount. parseFrame dispatches on buffer[offset] itself rather than the byte after it.
 */
package app.canbus;

import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.CanbusMessages;
import app.ipc.Request;
import app.radio2.AudioSettings;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.sound.EqChannels;
import app.util.ModuleCallbackList;
import protocol.CanSender;

public class ClimateModule6 extends BaseModule {
    public int level = 0;
    /**
     * Index into levelTable of the key being held; every release frame sets it to 255.
     */
    public int selectedIndex;
    // Pairs of (steering wheel key code, key to send)
    public int[][] levelTable = {
        {1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 13}
    };
    public int countdown = 0;
    /**
     * Each run lowers countdown by one until it reaches 0, and every run that ends at 0 sends the
     * mode detail packet. After resetCountdownTask sets 4, the runs leave 3, 2, 1 and 0, so the
     * packet goes out on the fourth run and again on each later run until the next reset.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            int c = ClimateModule6.this.countdown;
            if (c > 0) {
                ClimateModule6.this.countdown = c - 1;
            }
            if (ClimateModule6.this.countdown == 0) {
                CommandPackets.sendModeDetail();
            }
        }
    };
    /**
     * Sends the limit frame, then restarts the countdown at 4.
     */
    public Runnable resetCountdownTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendLimitFrame();
            ClimateModule6.this.countdown = 4;
        }
    };
    public byte retryCount = 5;
    /**
     * Each run lowers retryCount; while it stays above 0, the MCU frame carrying DataState.accOn
     * is sent, and the run that reaches 0 calls armTask on itself and restores 5. Starting from 5,
     * the runs leave 4, 3, 2 and 1 with a send each, then 0 without one.
     */
    public Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            ClimateModule6 climateModule6 = ClimateModule6.this;
            byte b = (byte) (climateModule6.retryCount - 1);
            climateModule6.retryCount = b;
            if (b > 0) {
                CanSender.sendMcuData(227, 129, 1, DataState.accOn);
            } else {
                CanbusKeys.armTask(ClimateModule6.this.retryTask);
                ClimateModule6.this.retryCount = (byte) 5;
            }
        }
    };
    /**
     * Cancels retryTask and restores retryCount to 5, so the next cycle starts with all its sends.
     */
    public Runnable dispatchTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.cancelTask(ClimateModule6.this.retryTask);
            ClimateModule6.this.retryCount = (byte) 5;
        }
    };

    @Override
    public void onInit() {
        CanbusFactory.addToQueueJ(this.countdownTask);
        EqChannels.timerD.addListener(this.resetCountdownTask, 1);
        EqChannels.timerE.addListener(this.resetCountdownTask, 1);
        AudioSettings.EventBus.listeners.addListener(this.countdownTask, 1);
        ModuleConfig config = this.settings;
        config.packages = null;
        config.priority = 1;
        config.enabled = 0;
        config.singleInstance = 0;
        config.sortOrder = 0;
        config.displayMode = 0;
        config.loadMode = 0;
    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        switch (buffer[offset]) {
            // Steering-key frame, handled only while enabled: byte 2 is the key code and byte 3
            // the state (1 for press, 0 for release). Every press frame sends a key-down, with no
            // repeat guard, and a release sends the key-up for the remembered index.
            case 32:
                if (CanBusState.isEnabled()) {
                    this.level = buffer[offset + 2] & 255;
                    int i = 0;
                    while (true) {
                        int[][] iArr = this.levelTable;
                        if (i >= iArr.length) {
                            break;
                        } else if (this.level != iArr[i][0]) {
                            i++;
                        } else {
                            if (this.level != 0) {
                                this.selectedIndex = i;
                            }
                            break;
                        }
                    }
                    // Key code 5 bypasses the table keys: a press sends a full down-up pair chosen
                    // from the phone state, and its release frame sends nothing.
                    if (this.level != 5) {
                        int state = buffer[offset + 3] & 255;
                        if (state == 1) {
                            if (i < this.levelTable.length) {
                                CanbusKeys.sendKey(this.levelTable[i][1], 0);
                            }
                        } else if (state == 0) {
                            int i2 = this.selectedIndex;
                            int[][] iArr2 = this.levelTable;
                            if (i2 < iArr2.length && i2 != 255) {
                                CanbusKeys.sendKey(iArr2[i2][1], 1);
                            }
                            this.selectedIndex = 255;
                        }
                    } else if ((buffer[offset + 3] & 255) == 1) {
                        // Phone states 3 and 5 send key 26; every other state, 4 included, sends
                        // key 18.
                        int state2 = BtState.phoneState;
                        if (state2 != 3) {
                            if (state2 == 4) {
                                CanbusKeys.sendKey(18, 0);
                                CanbusKeys.sendKey(18, 1);
                                return;
                            }
                            if (state2 != 5) {
                                CanbusKeys.sendKey(18, 0);
                                CanbusKeys.sendKey(18, 1);
                                return;
                            }
                        }
                        CanbusKeys.sendKey(26, 0);
                        CanbusKeys.sendKey(26, 1);
                    }
                    return;
                }
                return;
            case 38:
                // Bytes 2 and 3 go out as a signed 16-bit angle, along with false and the constant
                // 11016.
                CanbusFactory.sendSteerAngleSigned16(buffer[offset + 2] & 255, buffer[offset + 3] & 255, false, 11016);
                return;
            case 48:
                CanbusFactory.setDisplayName(new String(buffer, offset + 2, length - 2));
                return;
            case 65:
                // Only sub-type 1 in byte 2 is decoded: bits 0 to 4 of byte 3 become 0/1
                // parameters, and reverseFlag swaps the sources for parameters 1 and 2.
                if (buffer[offset + 2] == 1) {
                    int data2 = buffer[offset + 3] & 255;
                    CanbusFactory.sendParam(5, (data2 >> 4) & 1);
                    CanbusFactory.sendParam(4, (data2 >> 3) & 1);
                    CanbusFactory.sendParam(3, (data2 >> 2) & 1);
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, (data2 >> 0) & 1);
                        CanbusFactory.sendParam(2, (data2 >> 1) & 1);
                        return;
                    }
                    CanbusFactory.sendParam(1, (data2 >> 1) & 1);
                    CanbusFactory.sendParam(2, (data2 >> 0) & 1);
                    return;
                }
                return;
            case 125:
                // Bits 3 and 4 of byte 3 set the light states, and the whole byte also goes to the
                // widget callbacks under code 1049, tagged 11.
                if ((buffer[offset + 2] & 255) == 1) {
                    int data3 = buffer[offset + 3] & 255;
                    int byte63 = (data3 >> 3) & 1;
                    int byte64 = (data3 >> 4) & 1;
                    CommandPackets.applyLightStates(byte63, byte64, 0);
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, data3}, null, null);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int moduleId, int callbackType) {
        // Replays state only for module ids 0 to 6.
        if (moduleId >= 0 && moduleId < 7) {
            ModuleCallbackList.sendInts(request, moduleId, CanBusState.slotValues[moduleId]);
        }
    }

    @Override
    public CanbusMessages.ModuleData queryState(int moduleId, int[] intParams, float[] floatParams, String[] stringParams) {
        return null;
    }

    @Override
    public void sendValues(int moduleId, int[] intParams, float[] floatParams, String[] stringParams) {
    }

    /**
     * Undoes onInit's registrations, and also removes dispatchTask from ChannelTable's bus and
     * cancels any pending retryTask.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.countdownTask);
        EqChannels.timerD.removeListener(this.resetCountdownTask);
        EqChannels.timerE.removeListener(this.resetCountdownTask);
        AudioSettings.EventBus.listeners.removeListener(this.countdownTask);
        ChannelTable.EventBus.removeListener(this.dispatchTask);
        CanbusKeys.cancelTask(this.retryTask);
    }
}
