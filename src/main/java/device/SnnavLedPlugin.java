/*
 * Drives an LED strip over the plugin serial link. Power, effect mode, brightness, colour and
 * speed are loaded from BootConfig keys 217 to 222, changed through handleUpdate and reported
 * through handleRead. Each change is sent with sendPacket and written back to BootConfig.
 * stateWatchTask is registered on the event bus; when the ACC state turns on, it schedules
 * refreshTask on the plugin handler, which resends every setting one second later. Incoming frames
 * are parsed by LedPack and only logged.
 */
package device;

import android.graphics.Color;
import android.util.Log;

import app.cache.store.BootConfig;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.tire.SceneManager;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.util.SystemUtil;

import java.util.Arrays;

public class SnnavLedPlugin extends SerialPlugin<SnnavLedPlugin.LedPack> {
    /**
     * Replays the full state to the strip; when powered off it only sends brightness 0. The colour
     * is split into bytes 2, 1 and 0, and that triple is sent twice, matching the six-value layout
     * used in handleUpdate sub-command 3.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (SnnavLedPlugin.this.powerOn == 1) {
                // Command 2 with 66 is also what power-on sends in handleUpdate; the stored
                // brightness follows on the same command.
                SnnavLedPlugin.this.sendPacket(2, 66, 66);
                SnnavLedPlugin.this.sendPacket(3, SnnavLedPlugin.this.mode, SnnavLedPlugin.this.mode);
                SnnavLedPlugin.this.sendPacket(2, SnnavLedPlugin.this.brightness, SnnavLedPlugin.this.brightness);
                int byteAt2 = SystemUtil.getByteAt(SnnavLedPlugin.this.color, 2);
                int byteAt1 = SystemUtil.getByteAt(SnnavLedPlugin.this.color, 1);
                int byteAt0 = SystemUtil.getByteAt(SnnavLedPlugin.this.color, 0);
                SnnavLedPlugin.this.sendPacket(4, byteAt2, byteAt1, byteAt0, byteAt2, byteAt1, byteAt0);
                SnnavLedPlugin.this.sendPacket(5, SnnavLedPlugin.this.speedEnable, SnnavLedPlugin.this.speed);
            } else {
                SnnavLedPlugin.this.sendPacket(2, 0, 0);
            }
        }
    };
    public final Runnable stateWatchTask = new Runnable() {
        // Starts at -1, so the first run that sees accOn == 1 counts as a change.
        public int lastAccState = -1;

        @Override
        public void run() {
            // Any pending refresh is cancelled on every event, so only an off-to-on ACC transition
            // leaves a refresh queued. The handler is created in the constructor before this task
            // is registered.
            SnnavLedPlugin.this.handler.removeCallbacks(SnnavLedPlugin.this.refreshTask);
            if (DataState.accOn == 1 && this.lastAccState != DataState.accOn && SnnavLedPlugin.this.handler != null) {
                SnnavLedPlugin.this.handler.postDelayed(SnnavLedPlugin.this.refreshTask, 1000);
            }
            this.lastAccState = DataState.accOn;
        }
    };
    public final boolean enabled = true;
    public int powerOn = 1;
    public int mode = 0;
    public int brightness = 50;
    public int color = -1;
    public int speed = 50;
    public int speedEnable = 0;

    public SnnavLedPlugin(int i1, int i2) {
        super(i1, i2);
        // The handler must exist before the event-bus registration below, because stateWatchTask
        // posts to it.
        this.startHandler();
        this.protocol = new LedPack();
        ((LedPack) this.protocol).loadHeader();
        ChannelTable.EventBus.register(this.stateWatchTask, 1);
        // Stored values replace the field defaults; speed (221) and its enable flag (222) are
        // written together in sub-command 4.
        this.powerOn = BootConfig.readInt(217, 1);
        this.mode = BootConfig.readInt(218, 0);
        this.brightness = BootConfig.readInt(219, 50);
        this.color = BootConfig.readInt(220, -16711936);
        this.speedEnable = BootConfig.readInt(222, 0);
        this.speed = BootConfig.readInt(221, 50);
    }

    @Override
    public boolean handleUpdate(int cmdCode, int[] ints, float[] floats, String[] strings) {
        Log.e("Device", "==============  SnnavLed handleCmd cmdCode: " + cmdCode + " ints :  " + Arrays.toString(ints));
        Log.e("Device", "==============  SnnavLed  powerOn : " + this.powerOn + " mode:" + this.mode + " color:" + String.format("%08X", this.color) + " speed :" + this.speed + " speedEnable: " + this.speedEnable);
        // Command 0 carries a sub-command in ints[0] and its value in ints[1], so at least two
        // entries are required. Unknown sub-commands are still reported as handled; any other
        // command goes to the base class.
        if (cmdCode == 0 && SystemUtil.hasIndex(ints, 1)) {
            switch (ints[0]) {
                case 0:
                    // Any value other than 1 means off.
                    int power = ints[1] == 1 ? ints[1] : 0;
                    if (power != this.powerOn) {
                        this.powerOn = power;
                        if (power == 1) {
                            // Power is 1 in this branch, so both values are 66.
                            this.sendPacket(2, this.powerOn == 1 ? 66 : 0, this.powerOn == 1 ? 66 : 0);
                        } else {
                            this.sendPacket(2, 0, 0);
                        }
                        BootConfig.writeInt(217, this.powerOn);
                        SceneManager.setSpriteInts(cmdCode, 0, this.powerOn);
                    }
                    break;
                case 1:
                    // While the strip is off, mode, brightness, colour and speed updates are
                    // ignored and not stored.
                    if(this.powerOn != 1){
                        break;
                    }
                    // Out-of-range modes fall back to 0; for example, 9 becomes mode 0, which
                    // changes nothing if the mode is already 0.
                    int newMode = ints[1] >= 0 && ints[1] <= 5 ? ints[1] : 0;
                    if (newMode != this.mode) {
                        this.mode = newMode;
                        this.sendPacket(3, this.mode, this.mode);
                        BootConfig.writeInt(218, this.mode);
                        SceneManager.setSpriteInts(cmdCode, 1, this.mode);
                    }
                    break;
                case 2:
                    if(this.powerOn != 1){
                        break;
                    }
                    // Brightness outside 0..100 resets to 50; for example, 150 becomes 50.
                    int newBrightness = ints[1] >= 0 && ints[1] <= 100 ? ints[1] : 50;
                    if (newBrightness != this.brightness) {
                        this.brightness = newBrightness;
                        this.sendPacket(2, this.brightness, this.brightness);
                        BootConfig.writeInt(219, this.brightness);
                        SceneManager.setSpriteInts(cmdCode, 2, this.brightness);
                    }
                    break;
                case 3:
                    if(this.powerOn != 1){
                        break;
                    }
                    if (ints[1] != this.color) {
                        this.color = ints[1];
                        // Example: 0xFF112233 gives red 0x11, green 0x22 and blue 0x33, sent as 04
                        // 11 22 33 11 22 33 in hex.
                        int red = Color.red(this.color);
                        int green = Color.green(this.color);
                        int blue = Color.blue(this.color);
                        this.sendPacket(4, red, green, blue, red, green, blue);
                        BootConfig.writeInt(220, this.color);
                        SceneManager.setSpriteInts(cmdCode, 3, this.color);
                    }
                    break;
                case 4:
                    if(this.powerOn != 1){
                        break;
                    }
                    if (SystemUtil.hasIndex(ints, 2)) {
                        // Needs a third entry. ints[1] is the enable flag (1, otherwise 0) and
                        // ints[2] is the speed, set to 50 when outside 0..100. Only the enable
                        // flag is published to the scene.
                        int enable = ints[1] == 1 ? ints[1] : 0;
                        int newSpeed = ints[2] >= 0 && ints[2] <= 100 ? ints[2] : 50;
                        if (newSpeed != this.speed || enable != this.speedEnable) {
                            this.speed = newSpeed;
                            this.speedEnable = enable;
                            this.sendPacket(5, enable, this.speed);
                            BootConfig.writeInt(221, newSpeed);
                            BootConfig.writeInt(222, enable);
                            SceneManager.setSpriteInts(cmdCode, 4, this.speedEnable);
                        }
                    }
                    break;
            }
            return true;
        }
        return super.handleUpdate(cmdCode, ints, floats, strings);
    }

    @Override 
    public void handleFrame(int[] data) {
        Log.e("Device", "==============  SnnavLed onHandle data: " + HexFormatter.toHex(data, 0, data.length));
    }

    @Override 
    public boolean handleRead(Request request, int id, int extra) {
        // Sub-id 0 returns the whole state as five replies, one for each sub-command index that
        // handleUpdate uses.
        boolean handled = true;
        switch (id) {
            case 0:
                ModuleCallbackList.sendInts(request, id, 0, this.powerOn);
                ModuleCallbackList.sendInts(request, id, 1, this.mode);
                ModuleCallbackList.sendInts(request, id, 2, this.brightness);
                ModuleCallbackList.sendInts(request, id, 3, this.color);
                ModuleCallbackList.sendInts(request, id, 4, this.speedEnable, this.speed);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.handleRead(request, id, extra);
        }
        return handled;
    }

    // Frame: 0x55, payload length, payload, checksum, 0xAA; sent twice.
    public void sendPacket(int... values) {
        // Worked example: sendPacket(2, 66, 66) gives length 3 and sum 3+2+66+66 = 137, so the
        // checksum is 255-137 = 118 and the frame is 55 03 02 42 42 76 AA. A null or empty
        // argument sends nothing.
        int i;
        if (values == null) {
            i = 0;
        } else {
            i = values.length;
        }
        if (i != 0) {
            int[] packet = new int[(i + 4)];
            packet[0] = 85;
            packet[1] = i;
            // The length byte is part of the sum, as LedPack.verifyChecksum expects on receive.
            int i2 = packet[1] & 255;
            for (int i3 = 0; i3 < i; i3++) {
                i2 += values[i3] & 255;
                packet[i3 + 2] = values[i3];
            }
            packet[i + 2] = (255 - (i2 & 255)) & 255;
            packet[i + 3] = 170;
            Log.e("Device", "==============  PluginWLLeds write serial:" + HexFormatter.toHex(packet, 0, packet.length));
            if (this.host != null) {
                this.host.write(packet);
                // Pauses 20 ms between the two identical writes.
                SystemUtil.sleep(20);
                this.host.write(packet);
            }
        }
    }

    /**
     * Receive-side parser. Frames start with 0x55, and readLength stores the byte it is given as
     * the payload length. The checksum is 255 minus the low byte of that length plus the first
     * frameLength buffer bytes.
     */
    public class LedPack extends FrameParser {
        public int[] header2 = {85};

        @Override 
        public boolean verifyChecksum(int checksum) {
            int sum = frameLength.intValue() & 255;
            for (int index = 0; index < frameLength.intValue(); ++index) {
                sum += buffer[index] & 255;
            }
            // By operator precedence this is (255 - sum) & 255, the same formula sendPacket uses.
            boolean valid = (checksum & 255) == (255 - sum & 255) ? true : false;
            return valid;
        }

        @Override 
        public boolean readLength(int length) {
            // Every length is accepted and stored as given, without masking.
            this.frameLength = Integer.valueOf(length);
            return this.frameLength != null;
        }

        @Override 
        public int[] getHeader() {
            return this.header2;
        }
    }
}
