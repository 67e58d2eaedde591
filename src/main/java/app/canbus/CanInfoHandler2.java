/*
 * Connects four audio-settings callbacks and incoming frames to MCU key commands, sending each key
 * as a press followed by a release. onInit sends setup data to the MCU, subscribes actionTask to
 * secondaryChannel, and replaces four ListenerRegistry callbacks after saving the previous ones,
 * which onRelease restores. Three of the replacements store a code in
 * AppContext2.DataState.pendingKey and dispatch the channel, and actionTask then maps that code to
 * a key or to starting an activity; the fade callback sends key 6 directly. parseFrame turns
 * command 3 into parameter updates and command 0x30 into a display name.
 */
package app.canbus;

import android.content.ComponentName;
import android.content.Intent;

import app.App;
import app.audio.AudioChannels;
import app.audio.ListenerRegistry;
import app.ipc.CanbusMessages;
import app.settings.AppContext2;
import app.util.AudioControl;
import protocol.CanSender;

public class CanInfoHandler2 extends BaseModule {

    /**
     * Callbacks in place before onInit, kept so onRelease can put them back.
     */
    public AudioControl.TaskCallback prevListenerW;
    public AudioControl.TaskCallback prevListenerX;
    public AudioControl.TaskCallback prevListenerY;
    public AudioControl.TaskCallback prevListenerZ;

    /**
     * Maps pendingKey 243 to key 33, 248 to key 3, 250 to key 8, 252 to key 5, and 251 to starting
     * an activity; other codes do nothing. The code is read when the task runs, so a newer write
     * made before the run replaces the earlier code.
     */
    public Runnable actionTask = new Runnable() {
        @Override
        public void run() {
            int type = AppContext2.DataState.pendingKey;
            if (type != 243) {
                if (type != 248) {
                    switch (type) {
                        case 250:
                            dispatchKey(CanInfoHandler2.this, 8);
                            return;
                        case 251:
                            try {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("", "com.valdetra.carinfo.jili.YuanJingX1_AirControlAct_DJ"));
                                intent.putExtra("onstar", "");
                                // Clears 0x200000 (FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) and sets
                                // 0x10000000 (FLAG_ACTIVITY_NEW_TASK), which Android needs when
                                // starting an activity from an application context.
                                intent.setFlags((intent.getFlags() & -2097153) | 268435456);
                                App.getInstance().startActivity(intent);
                                return;
                            } catch (Exception e) {
                                return;
                            }
                        case 252:
                            dispatchKey(CanInfoHandler2.this, 5);
                            return;
                        default:
                            return;
                    }
                }
                dispatchKey(CanInfoHandler2.this, 3);
                return;
            }
            dispatchKey(CanInfoHandler2.this, 33);
        }
    };

    @Override
    public void onInit() {
        CanSender.SerialDeviceSetup.sendMcuData(227, -127, 1, 1);
        CanSender.SerialDeviceSetup.sendMcuData(227, -112, 1, 3);
        CanSender.SerialDeviceSetup.sendMcuData(227, -112, 1, 48);
        settings.labels = new String[] { "" };
        settings.type = 0;
        settings.position = 1;
        settings.index = 1;
        settings.flags = 0;
        AudioChannels.secondaryChannel.addListener(actionTask, 1);
        // The current callbacks must be saved before they are overwritten below; otherwise
        // onRelease would restore this module's own callbacks.
        prevListenerW = ListenerRegistry.balanceListener;
        prevListenerX = ListenerRegistry.fadeListener;
        prevListenerY = ListenerRegistry.loudnessListener;
        prevListenerZ = ListenerRegistry.subListener;
        // Each replacement acts only when arg0 is 1, and otherwise just returns true.
        ListenerRegistry.balanceListener = new AudioControl.TaskCallback() {
            @Override
            public boolean onResult(int arg0, int[] values, float[] floats, String[] strings, Object options) {
                if (arg0 != 1) {
                    return true;
                }
                AppContext2.DataState.pendingKey = 243;
                AudioChannels.secondaryChannel.dispatch();
                return true;
            }
        };
        ListenerRegistry.fadeListener = new AudioControl.TaskCallback() {
            @Override
            public boolean onResult(int arg0, int[] values, float[] floats, String[] strings, Object options) {
                if (arg0 != 1) {
                    return true;
                }
                dispatchKey(CanInfoHandler2.this, 6);
                return true;
            }
        };
        ListenerRegistry.subListener = new AudioControl.TaskCallback() {
            @Override
            public boolean onResult(int arg0, int[] values, float[] floats, String[] strings, Object options) {
                if (arg0 != 1) {
                    return true;
                }
                AppContext2.DataState.pendingKey = 251;
                AudioChannels.secondaryChannel.dispatch();
                return true;
            }
        };
        ListenerRegistry.loudnessListener = new AudioControl.TaskCallback() {
            @Override
            public boolean onResult(int arg0, int[] values, float[] floats, String[] strings, Object options) {
                if (arg0 != 1) {
                    return true;
                }
                AppContext2.DataState.pendingKey = 252;
                AudioChannels.secondaryChannel.dispatch();
                // Unlike the other three callbacks, this one returns false after dispatching.
                return false;
            }
        };
    }

    @Override
    public void onRelease() {
        AudioChannels.secondaryChannel.removeListener(actionTask);
        ListenerRegistry.balanceListener = prevListenerW;
        ListenerRegistry.fadeListener = prevListenerX;
        ListenerRegistry.loudnessListener = prevListenerY;
        ListenerRegistry.subListener = prevListenerZ;
    }

    /**
     * Only command 0 with at least two values is sent, using the same MCU command as pulseCommand,
     * so the caller supplies both the key and its press state. Anything else is ignored.
     */
    @Override
    public void sendValues(int command, int[] values, float[] floats, String[] strings) {
        switch (command) {
            case 0:
                if (values != null && values.length > 1) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, 113, 2, values[0], values[1]);
                    break;
                }
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int len) {
        switch (data[start]) {
            case 3:
                // Bits 7 to 4 of the first byte become four flags and its low 3 bits a value; the
                // third byte is sent unsigned as 0x1b.
                byte b1 = data[start + 2];
                byte b2 = data[start + 3];
                byte b3 = data[start + 4];
                CanbusFactory.sendParam(0x0a, (b1 >> 7) & 1);
                CanbusFactory.sendParam(0x0b, (b1 >> 6) & 1);
                CanbusFactory.sendParam(0x0c, (b1 >> 5) & 1);
                CanbusFactory.sendParam(0x10, (b1 >> 4) & 1);
                CanbusFactory.sendParam(0x15, b1 & 0x07);
                
                // Low nibble of the second byte: 2 and 7 set m1, 3 sets m3, 4 sets m2 and m3, 5
                // sets m2, and 6 and 8 set m1 and m3; any other value leaves all three at 0. The
                // raw nibble is also sent as 0x4d.
                int mode = b2 & 0x0F;
                int m1=0,m2=0,m3=0;
                switch(mode){
                    case 0x2:
                    case 0x7: m1=1; break;
                    case 0x3: m3=1; break;
                    case 0x4: m2=1; m3=1; break;
                    case 0x5: m2=1; break;
                    case 0x6:
                    case 0x8: m1=1; m3=1; break;
                }
                CanbusFactory.sendParam(0x12, m1);
                CanbusFactory.sendParam(0x13, m2);
                CanbusFactory.sendParam(0x14, m3);
                CanbusFactory.sendParam(0x4d, mode);
                CanbusFactory.sendParam(0x1b, b3 & 0xFF);
                break;
            case 0x30:
                // Payload bytes after the command and length bytes are decoded as a string with
                // the platform default charset.
                CanbusFactory.setDisplayName(new String(data, start + 2, len - 2));
                break;
        }
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int slot, int mask) {
        // Only slots 0 to 97 get a reply, and other slots are ignored.
        if (slot >= 0 && slot < 98) {
            AudioControl.ModuleCallbackList.sendInts(request, slot, CanBusState.slotValues[slot]);
        }
    }

    /**
     * Shared entry point for actionTask and the fade callback, which send keys through the handler
     * instance.
     */
    public static void dispatchKey(CanInfoHandler2 handler, int key) {
        handler.pulseCommand(key);
    }

    // Press the key, then release it 100 ms later
    public final void pulseCommand(final int key) {
        CanSender.SerialDeviceSetup.sendMcuData(227, 113, 2, key, 1);
        // The release is posted to run later, so pulseCommand returns at once, and each call in a
        // quick series still sends its own release.
        AudioControl.RemovableHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                CanSender.SerialDeviceSetup.sendMcuData(227, 113, 2, key, 0);
            }
        }, 100);
    }
}
