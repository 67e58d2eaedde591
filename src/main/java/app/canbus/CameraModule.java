/*
 * Translates incoming CAN frames into Android key events and vehicle settings, and repeatedly asks
 * the adapter for its version frame. parseFrame dispatches on byte 0 of each frame. Key frames are
 * looked up in commandTable and become press or release events. Status frames fan out to
 * MainControl setters and CanbusFactory parameters, and version frames set the display name.
 * onInit registers openTask on the event bus and a broadcast receiver whose showFlag decides how
 * key 64 maps to air mode; onRelease undoes both registrations and cancels closeTask.
 */
package app.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.CallbackDispatcher;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.CanSender;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;

public class CameraModule extends BaseModule
{
    /**
     * Last key code read from byte 2 of a key frame; it selects the branch of the inner switch.
     */
    public int command = 0;
    // pairs of {CAN key code, key event code}
    public int[][] commandTable = {{4, 5}, {5, 6}, {16, 0}, {17, 34}, {18, 35}, {19, 32}, {20, 33}, {21, 34}, {22, 35}, {23, 32}, {24, 33}, {25, 30}, {26, 31}, {64, 31}};
    public ShowReceiver receiver;
    /**
     * Written by ShowReceiver from broadcasts and read only when key code 64 is pressed.
     */
    public boolean showFlag = false;
    /**
     * Runs left for closeTask; openTask sets it to 5, and closeTask sets it back to 5 when it
     * finishes.
     */
    public int countdown = 0;
    /**
     * Row of commandTable for the most recent known, non-zero key code, used when its release
     * arrives; set to 255 once that release has been sent.
     */
    public int index;

    @Override
    public void onInit() {
        // Fixed feature switches for this module; of the numeric ones only modelTag is set.
        ModuleConfig cfg = this.settings;
        cfg.packages = null;
        cfg.modelTag = 1;
        cfg.hasAirCtrl = 0;
        cfg.hasTpms = 0;
        cfg.enableLed = 0;
        cfg.enableSpoofer = 0;
        cfg.enableMirror = 0;
        // openTask runs when event 1 is raised on the bus; onRelease removes this registration.
        ChannelTable.EventBus.register(this.openTask, 1);
        this.receiver = new ShowReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("FOURCAMERA2_BROADCAST_RECV");
        App.getInstance().registerReceiver(this.receiver, filter);
    }

    @Override
    public void sendValues(int ctrlCode, int[] i, float[] f, String[] s) {
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        int i;
        switch (frame[offset] & 255) {
            case 2: {
                this.command = frame[offset + 2] & 255;
                // Linear search; i ends equal to commandTable.length when the code is not in the
                // table.
                for (i = 0; i < this.commandTable.length && this.command != this.commandTable[i][0]; i++) {
                }
                // Only a known, non-zero code updates index, so a later release frame still refers
                // to the key pressed earlier.
                if (i < this.commandTable.length && this.command != 0) {
                    this.index = i;
                }
                switch (this.command) {
                    case 25:
                        // Byte 3 is a repeat count: a value of 3 sends three press events for key
                        // 8, followed by a single release.
                        for (i = 0; i < (frame[offset + 3] & 255); i++) {
                            CanbusKeys.sendKeyEvent(8, 0);
                        }
                        CanbusKeys.sendKeyEvent(8, 1);
                        return;
                    case 26:
                        for (i = 0; i < (frame[offset + 3] & 255); i++) {
                            CanbusKeys.sendKeyEvent(7, 0);
                        }
                        CanbusKeys.sendKeyEvent(7, 1);
                        return;
                    case 64:
                        // Only byte 3 equal to 1 acts; the air mode then follows the last Show
                        // value that was broadcast.
                        if ((frame[offset + 3] & 255) != 1) {
                            return;
                        }
                        if (this.showFlag) {
                            MainControl.setAirMode(1);
                            return;
                        } else {
                            MainControl.setAirMode(0);
                            return;
                        }
                    default:
                        // 1 presses the key, 0 releases the last pressed one
                        if ((frame[offset + 3] & 255) == 1) {
                            if (i < this.commandTable.length) {
                                CanbusKeys.sendKeyEvent(this.commandTable[i][1], 0);
                                return;
                            }
                            return;
                        } else if ((frame[offset + 3] & 255) == 0) {
                            // A release needs a recorded key; index then becomes 255, so a second
                            // release frame sends nothing.
                            if (this.index < this.commandTable.length && this.index != 255) {
                                CanbusKeys.sendKeyEvent(this.commandTable[this.index][1], 1);
                            }
                            this.index = 255;
                            return;
                        } else {
                            return;
                        }
                }
            }
            case 3: {

                CanbusFactory.sendSteerAngleByte(frame[offset + 5], 0, 128, true, 127);

                // Byte 7 packs four 2-bit air levels, lowest bits first, and each one goes through
                // encodeSwing.
                MainControl.setAirLevel1(CommandPackets.encodeSwing((frame[offset + 7] >> 0) & 3));
                MainControl.setAirLevel2(CommandPackets.encodeSwing((frame[offset + 7] >> 2) & 3));
                MainControl.setAirLevel3(CommandPackets.encodeSwing((frame[offset + 7] >> 4) & 3));
                MainControl.setAirLevel4(CommandPackets.encodeSwing((frame[offset + 7] >> 6) & 3));

                // Byte 6 packs four 2-bit seat levels the same way: 0x1B (binary 00011011) gives
                // 3, 2, 1 and 0.
                int temp = (frame[offset + 6] >> 0) & 3;
                int i2 = (frame[offset + 6] >> 2) & 3;
                int i3 = (frame[offset + 6] >> 4) & 3;
                int i4 = (frame[offset + 6] >> 6) & 3;

                // any change of the levels starts the countdown task
                if (temp == 0 && i2 == 0 && i3 == 0 && i4 == 0) {
                    MainControl.setHeatMode(0);
                } else if (!(CommandPackets.lastLevel1 == temp && CommandPackets.lastLevel2 == i2 && CommandPackets.lastLevel3 == i3 && CommandPackets.lastLevel4 == i4) && DataState.state == 0) {
                    MainControl.setHeatMode(1);
                    CommandPackets.countdown = 4;
                    CanbusKeys.postTask(CommandPackets.countdownTask);
                }
                // Saved on every frame, so the comparison above always sees the previous frame's
                // levels.
                CommandPackets.lastLevel1 = temp;
                CommandPackets.lastLevel2 = i2;
                CommandPackets.lastLevel3 = i3;
                CommandPackets.lastLevel4 = i4;

                MainControl.setSeat1(CommandPackets.encodeSwing(temp));
                MainControl.setSeat2(CommandPackets.encodeSwing(i2));
                MainControl.setSeat3(CommandPackets.encodeSwing(i3));
                MainControl.setSeat4(CommandPackets.encodeSwing(i4));

                i = frame[offset + 8] & 255;
                // reverseFlag swaps which of bits 0 and 1 feeds parameters 1 and 2; bits 2 to 5
                // always go to the same parameters.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (i >> 0) & 1);
                    CanbusFactory.sendParam(2, (i >> 1) & 1);
                } else {
                    CanbusFactory.sendParam(1, (i >> 1) & 1);
                    CanbusFactory.sendParam(2, (i >> 0) & 1);
                }
                CanbusFactory.sendParam(4, (i >> 3) & 1);
                CanbusFactory.sendParam(3, (i >> 2) & 1);
                CanbusFactory.sendParam(5, (i >> 4) & 1);
                CanbusFactory.sendParam(0, (i >> 5) & 1);
                return;
            }
            case 113: {
                // Bytes 4 to 6 are added as unsigned numbers. Bytes 8 to 10 are added as signed
                // decimals with no separator between them.
                CanbusFactory.setDisplayName("Bagoo_" + ((frame[offset + 4] + 2000) & 255) + "_" + (frame[offset + 5] & 255) + "_" + (frame[offset + 6] & 255) + ".V" + frame[offset + 8] + frame[offset + 9] + frame[offset + 10]);
                return;
            }
            default:
                return;
        }
    }

    @Override
    public ModuleData queryState(int stateCode, int[] intParams, float[] floatParams, String[] strParams) {
        return null;
    }

    /**
     * Posted when event 1 arrives; it starts closeTask with a count of 5.
     */
    public Runnable openTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.postTask(CameraModule.this.closeTask);
            CameraModule.this.countdown = 5;
        }
    };
    // requests the version frame until the countdown runs out
    public Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            CameraModule module = CameraModule.this;
            // Starting from 5, the runs that leave 4, 3, 2 and 1 send the request. The run that
            // reaches 0 cancels the task and sets the count back to 5.
            int remaining = module.countdown - 1;
            module.countdown = remaining;
            if (remaining > 0) {
                CanSender.sendMcuData(227, 241, 1, 113);
                return;
            }
            CanbusKeys.cancelTask(module.closeTask);
            CameraModule.this.countdown = 5;
        }
    };

    @Override
    public void onRelease() {
        // Undoes each registration made in onInit; the receiver is unregistered only if onInit
        // created it.
        ChannelTable.EventBus.unregister(this.openTask);
        CanbusKeys.cancelTask(this.closeTask);
        if (this.receiver != null) {
            App.getInstance().unregisterReceiver(this.receiver);
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int what, int mask) {
        // Only slots 0 to 6 are answered; other values of what are ignored, and mask is not read.
        if (what >= 0 && what < 7) {
            CallbackDispatcher.notifyValue(request, what, CanBusState.slotValues[what]);
        }
    }

    public class ShowReceiver extends BroadcastReceiver {
        public ShowReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            // Other actions or missing extras leave showFlag unchanged; a bundle without the Show
            // key reads as false.
            if ("FOURCAMERA2_BROADCAST_RECV".equals(action) && bundle != null) {
                try {
                    if (bundle.getBoolean("Show")) {
                        CameraModule.this.showFlag = true;
                    } else {
                        CameraModule.this.showFlag = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
