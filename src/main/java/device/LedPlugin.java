/*
 * Drives an LED controller over a serial link using frames that start with 0x55. Settings for
 * mode, speed, brightness and on/off arrive through handleUpdate; when one of them changes while
 * DataState.accOn is 1, a 0x83 set frame is written. While accOn stays 1, refreshTask then polls
 * the controller with a 0xC3 frame every 500 ms. Replies come in through handleFrame as four data
 * bytes plus a checksum; a valid reply overwrites the settings and pushes the changed ones to
 * SceneManager. handleRead reports the current values, and gearListener starts polling when accOn
 * becomes 1.
 */
package device;

import android.util.Log;

import app.ipc.CanbusMessages;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.tire.SceneManager;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.util.SystemUtil;

import java.util.Arrays;

public class LedPlugin extends SerialPlugin<LedPlugin.LedFrameParser> {

    public final boolean sendOnConnect = true;

    public int ledMode = 0;
    public int ledSpeed = 5;
    public int ledBrightness = 1;
    public int ledEnabled = 1;
    /**
     * Reply bytes collected so far; null marks a slot that is not yet filled.
     */
    public Integer rxByte0 = null;
    public Integer rxByte1 = null;
    public Integer rxByte2 = null;
    public Integer rxByte3 = null;

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Query frame; the loop reschedules itself only while accOn is 1 and a handler exists.
            sendFrame(0xc3, 0x00, 0x00, 0x00, 0x00);
            if (DataState.accOn == 1 && LedPlugin.this.handler != null) {
                LedPlugin.this.handler.removeCallbacks(LedPlugin.this.refreshTask);
                LedPlugin.this.handler.postDelayed(LedPlugin.this.refreshTask, 500);
            }
        }
    };

    public LedPlugin(int id, int read) {
        super(id, read);
        startHandler();
        this.protocol = new LedFrameParser();
        // The header must be loaded after the parser is assigned to protocol.
        this.protocol.loadHeader();
        ChannelTable.flagChannel.register(gearListener,1);
	}

	@Override
	public boolean handleUpdate(int cmd, int[] ints, float[] floats, String[] strings) {
        Log.e("Device", "==============  PluginWLLeds handleCmd cmdCode: "+cmd+"ints :  "+ Arrays.toString(ints));
        // Handles only cmd 0 where ints has an index 1; everything else goes to the superclass.
        if (cmd != 0 || !SystemUtil.hasIndex(ints,1)) {
            return super.handleUpdate(cmd, ints, floats, strings);
        }
        boolean dataChanged = false;
        switch (ints[0]) {
            case 0: //Mode
                // Out-of-range values become 0: mode must be 0..3, speed 0..5 and brightness
                // 0..0x3F. Enabled is 1 only for exactly 1.
                int mode = ints[1] >= 0 && ints[1] <= 3 ? ints[1] : 0;
                if (mode != ledMode) {
                    ledMode = mode;
                    dataChanged = true;
                    SceneManager.setSpriteInts(cmd, 0, mode);
                }
                break;
            case 1: //Speed
                int speed = ints[1] >= 0 && ints[1] <= 5 ? ints[1] : 0;
                if (speed != ledSpeed) {
                    ledSpeed = speed;
                    dataChanged = true;
                    SceneManager.setSpriteInts(cmd, 1, speed);
                }
                break;
            case 2: //Brightness
                int brightness = ints[1] >= 0 && ints[1] <= 0x3F ? ints[1] : 0;
                if (brightness != ledBrightness) {
                    ledBrightness = brightness;
                    dataChanged = true;
                    SceneManager.setSpriteInts(cmd, 2, brightness);
                }
                break;
            case 3: //Enabled
                int enabled = (ints[1] == 0x01) ? 1 : 0;
                if (enabled != ledEnabled) {
                    ledEnabled = enabled;
                    dataChanged = true;
                    SceneManager.setSpriteInts(cmd, 3, enabled);
                }
                break;
        }
        // Cancels any pending poll, sends the full 0x83 set frame and polls again after 100 ms so
        // the reply confirms the new values. Nothing is sent while accOn is not 1.
        if (dataChanged && DataState.accOn == 1 && this.handler != null) {
            this.handler.removeCallbacks(this.refreshTask);
            sendFrame(0x83,ledMode,ledSpeed,ledBrightness,ledEnabled);
            this.handler.postDelayed(this.refreshTask, 100);
        }
        return true;
    }

    @Override
    public void handleFrame(int[] data) {
        Log.e("Device", "==============  PluginWLLeds onHandle data: "+HexFormatter.format(data, 0, data.length));
        if (data.length <= 0) {
            return;
        }
        // Fills the four reply slots in order and treats the fifth byte as their checksum. If the
        // checksum fails, the window slides by one byte so that a reply which starts mid-stream
        // can still line up.
        for (int v : data) {
            if (rxByte0 == null) {
                rxByte0 = v & 0xff;
            } else if (rxByte1 == null) {
                rxByte1 = v & 0xff;
            } else if (rxByte2 == null) {
                rxByte2 = v & 0xff;
            } else if (rxByte3 == null) {
                rxByte3 = v & 0xff;
            } else {
                if (isChecksumValid(v)) {
                    Log.e("Device",String.format("DATA: %02X, %02X, %02X, %02X",rxByte0,rxByte1,rxByte2,rxByte3));
                    sendChangedSettings();
                    rxByte0 = rxByte1 = rxByte2 = rxByte3 = null;
                } else {
                    // Shift 1 Back
                    rxByte0 = rxByte1;
                    rxByte1 = rxByte2;
                    rxByte2 = rxByte3;
                    rxByte3 = v & 0xff;
                }
            }
        }
    }

    @Override
	public boolean handleRead(CanbusMessages.Request msg, int channelId, int param) {
		boolean handled = true;
		switch (channelId) {
			case 0:
                ModuleCallbackList.sendInts(msg, channelId, 0, ledMode);
                ModuleCallbackList.sendInts(msg, channelId, 1, ledSpeed);
                ModuleCallbackList.sendInts(msg, channelId, 2, ledBrightness);
                ModuleCallbackList.sendInts(msg, channelId, 3, ledEnabled);
                break;
			default:
				handled = false;
		}
		// Channel 0 returns all four settings at once; other channels are left to the superclass.
		return handled ? handled : super.handleRead(msg, channelId, param);
	}

    @Override
    public boolean usesRawFrames() {
        return true;
    }

    /**
     * Adds the four reply bytes and the query command 0xC3; whenever the running total exceeds
     * 0xFF, the overflow wraps back into the low byte plus one. The complement of that low byte
     * must match sentSum. For 1, 5, 0x3F, 1 the sum reaches 265, wraps to 10, and the expected
     * checksum is 0xF5.
     */
    public final boolean isChecksumValid(int sentSum) {
        int localSum = 0;
        int[] data = { rxByte0,rxByte1,rxByte2,rxByte3,0xc3};
        for (int i=0; i < data.length; i++) {
            localSum += data[i];
            if ((localSum & 0xfff) > 0xff) {
                localSum += 1;
                localSum = localSum & 0xFF;
            }
        }
        localSum = ~localSum & 0xff;
        return (localSum & 0xff)  ==  (sentSum & 0xff);
    }

    public final void sendChangedSettings() {
        // Reply values are used as they are, without the range limits applied in handleUpdate;
        // only bit 0 of the fourth byte counts as enabled.
        if (ledMode != rxByte0) {
            ledMode = rxByte0;
            SceneManager.setSpriteInts(0, 0, ledMode);
        }
        if (ledSpeed != rxByte1) {
            ledSpeed = rxByte1;
            SceneManager.setSpriteInts(0, 1, ledSpeed);
        }
        if (ledBrightness != rxByte2) {
            ledBrightness = rxByte2;
            SceneManager.setSpriteInts(0, 2, ledBrightness);
        }
        if (ledEnabled != (rxByte3 & 0x01)) {
            ledEnabled = rxByte3 & 0x01;
            SceneManager.setSpriteInts(0, 3, ledEnabled);
        }
    }

    public final Runnable gearListener = new Runnable() {
        // Last seen DataState.accOn value, despite its name; -1 makes the first run with accOn at
        // 1 count as a change.
        public int gear = -1;
        @Override
        public void run() {
            // Any pending poll is cancelled on every run, so turning accOn off stops polling.
            LedPlugin.this.handler.removeCallbacks(LedPlugin.this.refreshTask);
            if (DataState.accOn == 1) {
                if (gear != DataState.accOn) {
                    if (LedPlugin.this.handler != null) {
                        // Clears partial reply bytes before a fresh poll starts.
                        rxByte0 = rxByte1 = rxByte2 = rxByte3 = null;
                        LedPlugin.this.handler.post(LedPlugin.this.refreshTask);
                    }
                }
            }
            gear = DataState.accOn;
        }
    };

    /**
     * Writes 0x55, the bytes and a checksum made from the low and high bytes of their sum added
     * together and cut to 8 bits. For 0x83, 3, 5, 0x3F, 1 the sum is 0xCB, giving 55 83 03 05 3F
     * 01 CB.
     */
    public void sendFrame(int... bytes) {
        int size = bytes == null ? 0 : bytes.length;
        if (size == 0) {
            return;
        }
        int[] buff = new int[size+2];
        buff[0] = 0x55;
        int sum = 0;
        for (int i=0; i < size; i++) {
            sum += bytes[i];
            buff[i+1] = bytes[i];
        }
        sum = (sum & 0xff) + ((sum >> 8)  &  0xff);
        buff[size+1] =  sum & 0xff;
        Log.e("Device", "==============  PluginWLLeds write serial:" + HexFormatter.format(buff, 0, buff.length));
        if (this.host != null) {
            this.host.write(buff);
        }
    }

    public class LedFrameParser extends FrameParser {
        @Override
        public boolean readLength(int val) {
            // Ignores val and succeeds only once frameLength is set, which needsHeaderCheck does.
            return frameLength != null;
        }

        @Override
        public boolean verifyChecksum(int val) {
            int checksum = 0;
            for (int i=0; i < frameLength; i++) {
                checksum += (byte) buffer[i] & 0xFF;
            }
            // The shift amount is (checksum & 0xff) + 8, because + binds tighter than >>.
            checksum = (0xFF00 & checksum) >> (checksum & 0xff) + 8;
            return  (byte) ((byte)checksum & 0xff) ==  (byte) (val & 0xff);
        }


        public int[] header17 = new int[] {
                (byte)0x55
        };

        @Override
        public boolean needsHeaderCheck() {
            // Every frame is fixed at 5 bytes before the base header check runs.
            frameLength = 5;
            return super.needsHeaderCheck();
        }

        @Override
        public int[] getHeader() {
            return header17;
        }

    }

}
