/*
 * Decodes framed serial data from a vehicle bus adapter into app parameters, key events, camera
 * actions, radar levels and a display name, and encodes outgoing command frames with a checksum.
 * onBytes buffers raw chunks, finds frames that start with 46, checks their checksum and swaps the
 * command and length bytes before handing each one to parseFrame. parseFrame then switches on the
 * command byte. onInit picks settings by car model and starts the clock-sync and knob-reset tasks;
 * onRelease stops them. keyIndex, buttonIndex and knobValue carry press and position state from
 * one frame to the next, so frames must reach parseFrame in arrival order.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;

import java.util.Arrays;

import app.App;
import app.core.AppContext;
import app.ipc.CanbusMessages;
import app.util.AudioControl;
import protocol.CanSender;
import util.log.LogType;

public class CanbusDecoder2 extends BaseModule implements AudioControl.ByteArrayListener {
    /**
     * Static, so every instance shares it; setLevel writes it before sending, then compares it
     * with preference slot 1 to decide whether to store it.
     */
    public static int value;
    /**
     * Index into keyMap of the steering key whose press was last seen; the release branch of
     * command 17 uses it and resets it to 255, which means no key is held.
     */
    public int keyIndex;
    public int keyCode;
    /**
     * Last button code from command 33, with bit 7 forced on so it matches the 128-and-up entries
     * of keyMap.
     */
    public int buttonCode;
    /**
     * Starts at 255, the "no button held" value, so a release that arrives before any press sends
     * no key.
     */
    public int buttonIndex = 255;
    // Pairs of {received key code, key sent to the system}
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 12}, new int[]{5, 18}, new int[]{6, 26}, new int[]{7, -1}, new int[]{8, 3}, new int[]{9, 4}, new int[]{12, 2}, new int[]{13, 3}, new int[]{14, 4}, new int[]{15, 29}, new int[]{16, 6}, new int[]{129, 0}, new int[]{130, 3}, new int[]{131, 4}, new int[]{134, 6}, new int[]{135, 21}, new int[]{137, 12}, new int[]{151, 34}, new int[]{152, 35}, new int[]{153, 32}, new int[]{154, 33}, new int[]{160, 1}, new int[]{164, 54}, new int[]{168, 18}, new int[]{170, 29}, new int[]{172, 2}, new int[]{175, 5}, new int[]{179, 24}, new int[]{180, 18}, new int[]{181, 26}, new int[]{183, 55}, new int[]{191, 5}, new int[]{194, 38}, new int[]{195, 12}, new int[]{197, 7}, new int[]{198, 8}, new int[]{199, 18}, new int[]{200, 26}, new int[]{201, 21}, new int[]{202, 55}, new int[]{203, 1}};
    /**
     * Preference store opened in onInit and closed in onRelease; setLevel uses its slot 1.
     */
    public AudioControl.PrefIntStringCache prefCache = new AudioControl.PrefIntStringCache(getClass().getSimpleName(), 32);
    public final int protocolVersion = 1;
    public int knobValue = 0;
    public int knobStep = 0;
    /**
     * Holds received bytes until a whole frame is present. onBytes splits larger inputs into
     * pieces of this size, and drops everything buffered when the next piece would not fit.
     */
    public final byte[] buffer = new byte[1024];
    /**
     * Count of valid bytes at the front of buffer.
     */
    public int bufferLength = 0;
    /**
     * Position where the next header search starts inside buffer; it is moved back to 0 each time
     * consumed bytes are shifted out.
     */
    public int startIndex = 0;
    /**
     * Zero when no frame is pending; otherwise the index of the checksum of a partly received
     * frame that now begins at index 0. A real frame end is at least 3, so 0 never clashes with
     * it.
     */
    public int endIndex = 0;
    public byte swapByte = 0;

    /**
     * Zeroes the knob baseline, so the next command-34 position is measured from 0 again; the
     * scheduler started in onInit runs it.
     */
    public Runnable resetKnobTask = new Runnable() {
        @Override
        public void run() {
            CanbusDecoder2.this.knobValue = 0;
            CanbusDecoder2.this.knobStep = 0;
        }
    };
    /**
     * Reads the local wall clock in the current timezone and sends hour, minute and second as
     * single bytes after the fixed prefix 227, 3, -75.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            SerialDeviceSetup.sendMcuData(227, 3, -75, (byte) time.hour, (byte) time.minute, (byte) time.second);
        }
    };
    /**
     * Byte 4 of each outgoing command frame alternates between these two values; toggleIndex picks
     * one and flips after every group of frames.
     */
    public int[] toggleBytes = {34, 204};
    public int toggleIndex = 0;

    /**
     * Fills the settings according to CarConfig.carModel, then starts the shared tasks; onRelease
     * undoes the last three steps in the same order.
     */
    @Override
    public void onInit() {
        if (CarConfig.carModel == 3) {
            this.settings.packages = new String[]{"com.valdetra.canbus"};
            this.settings.enabled = 1;
            this.settings.defaultMode = 1;
            this.settings.visible = 1;
            this.settings.exclusive = 1;
        } else if (CarConfig.carModel == 4 || CarConfig.carModel == 5) {
            // Orientation value 1 is portrait in the Android Configuration class, so the package
            // list is set only in portrait and cleared otherwise.
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                this.settings.packages = new String[]{"com.valdetra.canbus"};
            } else {
                this.settings.packages = null;
            }
            this.settings.enabled = 1;
            this.settings.defaultMode = 0;
            this.settings.visible = 1;
            this.settings.exclusive = 0;
            // The same frame is sent three times with command byte 0. All three use the same
            // toggle byte because toggleIndex flips only afterward.
            sendFrame(new byte[]{46, 51, 5, 0, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
            sendFrame(new byte[]{46, 51, 5, 0, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
            sendFrame(new byte[]{46, 51, 5, 0, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
            this.toggleIndex = (this.toggleIndex + 1) % 2;
        } else {
            this.settings.packages = null;
            this.settings.enabled = 0;
            this.settings.defaultMode = 1;
            this.settings.visible = 1;
        }
        this.prefCache.register();
        CanbusUtil.addTask(this.timeSyncTask);
        App2.Services.scheduler.startTask(this.resetKnobTask, 1);
    }

    // Decodes a half-step reading into tenths offset by 1000 and forwards it when above 600
    public static void sendScaledLevel(int code) {
        // Masking to 0..255 makes negative byte values count as unsigned; 255 gives 0, which fails
        // the final check, so nothing is forwarded.
        int masked = code & 255;
        int scaled;
        if (masked != 255) {
            int half = masked / 2;
            int odd = masked % 2;
            // Each step of the input is half a unit, and 80 (half 40) maps to 1000. For example,
            // 45 gives (22 - 40) * 10 + 1000 + 5 = 825, 31 gives 1000 - 24 * 10 - 5 = 755, and 30
            // gives 1000 - 25 * 10 = 750.
            if (masked < 40) {
                scaled = 1000 - (odd > 0 ? 40 - half - 1 : 40 - half) * 10 - odd * 5;
            } else {
                scaled = (half - 40) * 10 + 1000 + odd * 5;
            }
        } else {
            scaled = 0;
        }
        // Results of 600 or less are dropped; input 0 gives exactly 600, so it is not forwarded
        // either.
        if (scaled > 600) {
            App2.MainControl.setOutsideTemperature(scaled);
        }
    }

    // The last byte receives the inverted sum of every byte after the header
    public static void sendFrame(byte[] frame) {
        // Frames of two bytes or fewer, and null, are ignored and nothing is sent.
        if (frame != null && frame.length > 2) {
            int length = frame.length - 1;
            byte checksum = 0;
            // The sum runs from index 1 up to and including the last byte, so that byte must be 0
            // when passed in, as it is in every call here. For {46, 51, 5, 0, 34, 37, 0, -86, 0}
            // the sum is 41 and 41 ^ 255 = 214, sent as byte -42.
            for (int i = 1; i <= length; i++) {
                checksum = (byte) (checksum + frame[i]);
            }
            frame[length] = (byte) ((byte) (checksum & 255) ^ 255);
            SerialDeviceSetup.sendRaw(frame);
        }
    }

    @Override
    public void onRelease() {
        // Releases the preference cache and stops both tasks that onInit registered.
        this.prefCache.release();
        CanbusUtil.removeTask(this.timeSyncTask);
        App2.Services.scheduler.stopTask(this.resetKnobTask);
    }

    /**
     * Stores the level, sends it to the MCU after the prefix 227, 2, -14, 10, and writes
     * preference slot 1 only when the stored value differs, which avoids needless writes.
     */
    public final void setLevel(int level) {
        value = level;
        SerialDeviceSetup.sendMcuData(227, 2, -14, 10, (byte) level);
        if (this.prefCache.loadInt(1, 0) != value) {
            this.prefCache.setCachedInt(1, value);
        }
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int which, int mask) {
        // Indices 0..102 answer straight away with the current CarConfig.stateValues entry; any
        // other index gets no reply.
        if (which >= 0 && which < 103) {
            AudioControl.Callbacks.sendInts(request, which, CarConfig.stateValues[which]);
        }
    }

    @Override
    public CanbusMessages.ModuleData queryState(int type, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int i, int[] ints, float[] floats, String[] strings) {
        // Case 0 forwards two ints to the MCU; case 1 builds a command frame; case 1005 sets a
        // level. Other codes do nothing.
        switch (i) {
            case 0:
                if (ints != null && ints.length >= 2) {
                    SerialDeviceSetup.sendMcuData(227, 2, 61, ints[0], ints[1]);
                    return;
                }
                return;
            case 1:
                if (ints != null) {
                    // The first int goes into byte 3 of the frame, and the frame is sent three
                    // times. When CarConfig.steeringSide is not 0, codes 9 and 11 trade places and
                    // so do 10 and 12, so a request for 9 sends 11.
                    switch (ints[0]) {
                        case 9:
                            if (CarConfig.steeringSide == 0) {
                                sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                break;
                            } else {
                                sendFrame(new byte[]{46, 51, 5, 11, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, 11, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, 11, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                break;
                            }
                        case 10:
                            if (CarConfig.steeringSide == 0) {
                                sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                break;
                            } else {
                                sendFrame(new byte[]{46, 51, 5, 12, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, 12, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, 12, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                break;
                            }
                        case 11:
                            if (CarConfig.steeringSide == 0) {
                                sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                break;
                            } else {
                                sendFrame(new byte[]{46, 51, 5, 10, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, 10, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, 10, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                break;
                            }
                        case 12:
                            if (CarConfig.steeringSide == 0) {
                                sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                break;
                            } else {
                                sendFrame(new byte[]{46, 51, 5, 9, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, 9, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                sendFrame(new byte[]{46, 51, 5, 9, (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                                break;
                            }
                        default:
                            sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                            sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                            sendFrame(new byte[]{46, 51, 5, (byte) ints[0], (byte) this.toggleBytes[this.toggleIndex % 2], 37, 0, -86, 0});
                            break;
                    }
                }
                // Runs even when ints is null, so the next frame group uses the other toggle byte.
                this.toggleIndex = (this.toggleIndex + 1) % 2;
                return;
            case 1005:
                // Clamps the request to 0..2 and adds 1, so setLevel gets 1..3; for example, 5
                // clamps to 2 and is sent as 3.
                if (ints != null && ints.length > 0) {
                    if (ints[0] < 0) {
                        ints[0] = 0;
                    } else if (ints[0] > 2) {
                        ints[0] = 2;
                    }
                    ints[0]++;
                    setLevel(ints[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    // The command byte sits at offset + 1, its data starts at offset + 2
    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // After onBytes swaps bytes, frame[offset] is the data length, frame[offset + 1] the
        // command and frame[offset + 2] the first data byte, and length equals the data length
        // plus 2. Each case's length check therefore makes sure the highest data index it reads is
        // present.
        if (frame == null || offset < 0 || length < 2 || offset + length > frame.length) {
            return;
        }
        switch (frame[offset + 1]) {
            case -24:
                if (length < 5) {
                    return;
                }
                // The second data byte minus 1, clamped to 0..2, so 0 and 1 both give 0 and 5
                // gives 2.
                int mode = (frame[offset + 3] & 255) - 1;
                if (mode < 0) {
                    mode = 0;
                } else if (mode > 2) {
                    mode = 2;
                }
                CanbusUtil.sendParam(1013, mode);
                // A nonzero third data byte brings up the right camera unless its package is
                // already on top; a zero byte refreshes the camera only while its package is on
                // top.
                if ((frame[offset + 4] & 255) != 0) {
                    if (!AudioControl.AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                        CanbusUtil.enableRightCamera();
                        return;
                    }
                    return;
                } else if (AudioControl.AppLauncher.isPackageOnTop(AppContext.AppConfig.rightCameraPackage)) {
                    CanbusUtil.refreshRightCamera();
                    return;
                } else {
                    return;
                }
            case -16:
                // All the data bytes become the display name, decoded with the platform default
                // charset.
                CanbusUtil.setDisplayName(new String(frame, offset + 2, length - 2));
                return;
            case 17:
                if (length < 10) {
                    return;
                }
                if (CarConfig.isCanbusActive()) {
                    byte pressed = frame[offset + 5];
                    // The third data byte is the key code and the fourth is the pressed flag. The
                    // linear search leaves i equal to keyMap.length when the code is not listed,
                    // so an unknown press sends nothing.
                    this.keyCode = frame[offset + 4] & 255;
                    int i = 0;
                    while (true) {
                        if (i >= this.keyMap.length) {
                            break;
                        } else if (this.keyCode != this.keyMap[i][0]) {
                            i++;
                        } else {
                            if (this.keyCode != 0) {
                                this.keyIndex = i;
                            }
                            break;
                        }
                    }
                    if ((pressed & 255) != 0) {
                        if (i < this.keyMap.length) {
                            App2.CanbusKeys.sendKey(this.keyMap[i][1], 0);
                        }
                    } else {
                        // A release sends the mapped key, with second argument 1, for the
                        // remembered index, not for the code in this frame; then the index is
                        // cleared to 255.
                        if (this.keyIndex < this.keyMap.length && this.keyIndex != 255) {
                            App2.CanbusKeys.sendKey(this.keyMap[this.keyIndex][1], 1);
                        }
                        this.keyIndex = 255;
                    }
                    // Data bytes 7 and 6 go, in that order, to the signed 16-bit steering angle
                    // helper along with true and 540.
                    CanbusUtil.sendSteerAngleSigned16(frame[offset + 9], frame[offset + 8], true, 540);
                    return;
                }
                return;
            case 18:
                if (length < 5) {
                    return;
                }
                // Bits 7 and 6 of the third data byte go to params 1 and 2, trading places when
                // CarConfig.steeringSide is not 0; bits 5, 4 and 3 go to params 3, 4 and 5.
                byte bits = frame[offset + 4];
                if (CarConfig.steeringSide == 0) {
                    CanbusUtil.sendParam(1, (bits >> 7) & 1);
                    CanbusUtil.sendParam(2, (bits >> 6) & 1);
                } else {
                    CanbusUtil.sendParam(1, (bits >> 6) & 1);
                    CanbusUtil.sendParam(2, (bits >> 7) & 1);
                }
                CanbusUtil.sendParam(3, (bits >> 5) & 1);
                CanbusUtil.sendParam(4, (bits >> 4) & 1);
                CanbusUtil.sendParam(5, (bits >> 3) & 1);
                return;
            case 33:
                if (length < 4) {
                    return;
                }
                if (CarConfig.isCanbusActive()) {
                    byte pressed = frame[offset + 3];
                    // Setting bit 7 moves the code into the upper part of keyMap; for example,
                    // data byte 2 becomes 130, which maps to key 3.
                    this.buttonCode = frame[offset + 2] & 255 | 128;
                    int i = 0;
                    while (true) {
                        if (i >= this.keyMap.length) {
                            break;
                        } else if (this.buttonCode != this.keyMap[i][0]) {
                            i++;
                        } else {
                            if (this.buttonCode != 0) {
                                this.buttonIndex = i;
                            }
                            break;
                        }
                    }
                    // A press sends the key with 0 and leaves buttonIndex set; a release sends the
                    // held key with 1 and always resets buttonIndex to 255.
                    if ((pressed & 255) != 0) {
                        if (i < this.keyMap.length) {
                            App2.CanbusKeys.sendKey(this.keyMap[i][1], 0);
                            return;
                        }
                        return;
                    } else if (this.buttonIndex < this.keyMap.length && this.buttonIndex != 255) {
                        App2.CanbusKeys.sendKey(this.keyMap[this.buttonIndex][1], 1);
                        this.buttonIndex = 255;
                        return;
                    } else {
                        this.buttonIndex = 255;
                        return;
                    }
                }
                return;
            case 34:
                if (length < 4) {
                    return;
                }
                if (CarConfig.isCanbusActive()) {
                    byte knobType = frame[offset + 2];
                    byte position = frame[offset + 3];
                    // Only knob type 1 is handled, and the position is a signed byte. Moving from
                    // 2 to 5 sends key 7 three times with 0 and then once with 1; moving down uses
                    // key 8 the same way.
                    if (knobType == 1 && position != this.knobValue) {
                        // Replay one key press per step the knob moved
                        if (position > this.knobValue) {
                            for (int step = 0; step < position - this.knobValue; step++) {
                                App2.CanbusKeys.sendKey(7, 0);
                            }
                            App2.CanbusKeys.sendKey(7, 1);
                        } else if (position < this.knobValue) {
                            for (int step = 0; step < this.knobValue - position; step++) {
                                App2.CanbusKeys.sendKey(8, 0);
                            }
                            App2.CanbusKeys.sendKey(8, 1);
                        }
                        this.knobValue = position;
                        return;
                    }
                    return;
                }
                return;
            case 49:
                if (length < 14) {
                    return;
                }
                // Models 4 and 5 are skipped here; command 85 carries this kind of state for them.
                if (CarConfig.carModel != 4 && CarConfig.carModel != 5) {
                    byte byte2 = frame[offset + 2];
                    // Single flags come from the first three data bytes: bit 6 of data 0 gives
                    // param 10, bit 2 gives 14, and either of the low two bits gives 11. An
                    // inverted bit 4 of data 1 gives param 12, and bit 3 gives 13.
                    CanbusUtil.sendParam(10, (byte2 & 64) == 0 ? 0 : 1);
                    CanbusUtil.sendParam(14, (byte2 >> 2) & 1);
                    CanbusUtil.sendParam(11, (byte2 & 3) == 0 ? 0 : 1);
                    byte byte3 = frame[offset + 3];
                    CanbusUtil.sendParam(12, (byte3 & 16) == 0 ? 1 : 0);
                    CanbusUtil.sendParam(13, (byte3 >> 3) & 1);
                    byte byte4 = frame[offset + 4];
                    CanbusUtil.sendParam(16, (byte4 >> 5) & 1);
                    CanbusUtil.sendParam(65, (byte4 >> 4) & 1);
                    int param18 = 0;
                    int param19 = 0;
                    int param20 = 0;
                    // The fifth data byte is a code mapped to three on/off params 18, 19 and 20;
                    // for example, 4 sets 18 and 20, and any unlisted code clears all three.
                    switch (frame[offset + 6]) {
                        case 2:
                            param18 = 1;
                            break;
                        case 3:
                            param20 = 1;
                            break;
                        case 4:
                            param18 = 1;
                            param20 = 1;
                            break;
                        case 5:
                            param19 = 1;
                            param20 = 1;
                            break;
                        case 6:
                            param19 = 1;
                            break;
                        case 7:
                            param18 = 1;
                            param19 = 1;
                            break;
                        case 10:
                            param18 = 1;
                            param19 = 1;
                            param20 = 1;
                            break;
                        default:
                            param18 = 0;
                            param19 = 0;
                            param20 = 0;
                            break;
                    }
                    CanbusUtil.sendParam(18, param18);
                    CanbusUtil.sendParam(19, param19);
                    CanbusUtil.sendParam(20, param20);
                    byte level = frame[offset + 7];
                    // Compared as unsigned, so any value from 9 to 255 is capped to 8 before it is
                    // sent.
                    if ((level & 255) > 8) {
                        level = 8;
                    }
                    CanbusUtil.sendParam(21, level & 255);
                    byte tempLeft = frame[offset + 8];
                    // For params 27 and 28, 0xFF is sent as -3 and 0 as -2; other values are sent
                    // unsigned.
                    if (tempLeft == -1) {
                        CanbusUtil.sendParam(27, -3);
                    } else if (tempLeft == 0) {
                        CanbusUtil.sendParam(27, -2);
                    } else {
                        CanbusUtil.sendParam(27, tempLeft & 255);
                    }
                    byte tempRight = frame[offset + 9];
                    if (tempRight == -1) {
                        CanbusUtil.sendParam(28, -3);
                    } else if (tempRight == 0) {
                        CanbusUtil.sendParam(28, -2);
                    } else {
                        CanbusUtil.sendParam(28, tempRight & 255);
                    }
                    // Data byte 11 goes to sendScaledLevel only while the bus is reported active;
                    // the params above are sent either way.
                    if (CarConfig.isCanbusActive()) {
                        sendScaledLevel(frame[offset + 13] & 255);
                        return;
                    }
                    return;
                }
                return;
            case 50:
                if (length < 15) {
                    return;
                }
                // Data bytes 6, 9 and 12, read unsigned, become params 99, 100 and 101.
                CanbusUtil.sendParam(99, frame[offset + 8] & 255);
                CanbusUtil.sendParam(100, frame[offset + 11] & 255);
                CanbusUtil.sendParam(101, frame[offset + 14] & 255);
                return;
            case 65:
                if (length < 10) {
                    return;
                }
                // Eight data bytes go through three lookup tables: the outer positions use
                // mapLevelLow, the front middle positions use mapLevelCode and the rear middle
                // positions use mapLevelHigh.
                App2.MainControl.setFrontLeft(mapLevelLow(frame[offset + 2] & 255));
                App2.MainControl.setFrontMidLeft(mapLevelCode(frame[offset + 3] & 255));
                App2.MainControl.setFrontMidRight(mapLevelCode(frame[offset + 4] & 255));
                App2.MainControl.setFrontRight(mapLevelLow(frame[offset + 5] & 255));
                App2.MainControl.setRearLeft(mapLevelLow(frame[offset + 6] & 255));
                App2.MainControl.setRearMidLeft(mapLevelHigh(frame[offset + 7] & 255));
                App2.MainControl.setRearMidRight(mapLevelHigh(frame[offset + 8] & 255));
                App2.MainControl.setRearRight(mapLevelLow(frame[offset + 9] & 255));
                // Any nonzero rear byte shows the radar page, but only while radarMode is 0; all
                // four rear bytes at 0 hide it whatever the mode.
                if (frame[offset + 6] != 0 || frame[offset + 7] != 0 || frame[offset + 8] != 0 || frame[offset + 9] != 0) {
                    if (App2.DataState.radarMode == 0) {
                        App2.MainControl.setRadarShown(1);
                        App2.CommandPackets.pageType = 4;
                        App2.CanbusKeys.showPage(App2.CommandPackets.radarPage);
                        return;
                    }
                } else {
                    App2.MainControl.setRadarShown(0);
                    return;
                }
                return;
            case 85:
                if (length < 8) {
                    return;
                }
                if (CarConfig.carModel == 4 || CarConfig.carModel == 5) {
                    // With the system property unset or false, data 0 goes to param 27 and data 1
                    // to param 28, where 16 means -2 and 80 means -3.
                    if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        if ((frame[offset + 2] & 255) == 16) {
                            CanbusUtil.sendParam(27, -2);
                        } else if ((frame[offset + 2] & 255) == 80) {
                            CanbusUtil.sendParam(27, -3);
                        } else {
                            CanbusUtil.sendParam(27, frame[offset + 2] & 255);
                        }
                        if ((frame[offset + 3] & 255) == 16) {
                            CanbusUtil.sendParam(28, -2);
                        } else if ((frame[offset + 3] & 255) == 80) {
                            CanbusUtil.sendParam(28, -3);
                        } else {
                            CanbusUtil.sendParam(28, frame[offset + 3] & 255);
                        }
                    } else {
                        // With the property true, the sides trade places. Data 0 goes to param 28
                        // with its special codes reversed, and other values become ((66 - b) &
                        // 255) + 34; for example, 40 gives 26 + 34 = 60 and 66 gives 34.
                        if ((frame[offset + 2] & 255) == 16) {
                            CanbusUtil.sendParam(28, -3);
                        } else if ((frame[offset + 2] & 255) == 80) {
                            CanbusUtil.sendParam(28, -2);
                        } else {
                            CanbusUtil.sendParam(28, ((66 - frame[offset + 2]) & 255) + 34);
                        }
                        if ((frame[offset + 3] & 255) == 16) {
                            CanbusUtil.sendParam(27, -2);
                        } else if ((frame[offset + 3] & 255) == 80) {
                            CanbusUtil.sendParam(27, -3);
                        } else {
                            CanbusUtil.sendParam(27, frame[offset + 3] & 255);
                        }
                    }
                    // The low nibble of data 2 is sent as a one-element array for param 21. The
                    // high nibble picks the flags for params 18 to 20 and is also sent raw as
                    // param 77.
                    CanbusUtil.sendParamArray(21, new int[]{frame[offset + 4] & 15});
                    int param18;
                    int param19;
                    int param20;
                    switch ((frame[offset + 4] >> 4) & 15) {
                        case 1:
                            param18 = 0;
                            param19 = 1;
                            param20 = 0;
                            break;
                        case 2:
                            param18 = 0;
                            param19 = 1;
                            param20 = 1;
                            break;
                        case 3:
                            param18 = 0;
                            param19 = 0;
                            param20 = 1;
                            break;
                        case 4:
                            param18 = 1;
                            param19 = 0;
                            param20 = 1;
                            break;
                        case 6:
                            param18 = 1;
                            param19 = 0;
                            param20 = 0;
                            break;
                        default:
                            param18 = 0;
                            param19 = 0;
                            param20 = 0;
                            break;
                    }
                    CanbusUtil.sendParam(18, param18);
                    CanbusUtil.sendParam(19, param19);
                    CanbusUtil.sendParam(20, param20);
                    CanbusUtil.sendParam(77, (frame[offset + 4] >> 4) & 15);
                    // Data 3 holds four 2-bit fields, from the low bits up, for params 29, 30, 31
                    // and 32. Data 4 bits 0, 1, 5 and 6 give params 13, 11, 65 and 16, and bit 2
                    // is inverted for param 14.
                    CanbusUtil.sendParamArray(29, new int[]{(frame[offset + 5] >> 0) & 3});
                    CanbusUtil.sendParam(30, (frame[offset + 5] >> 2) & 3);
                    CanbusUtil.sendParam(31, (frame[offset + 5] >> 4) & 3);
                    CanbusUtil.sendParam(32, (frame[offset + 5] >> 6) & 3);
                    CanbusUtil.sendParamArray(13, new int[]{(frame[offset + 6] >> 0) & 1});
                    CanbusUtil.sendParam(11, (frame[offset + 6] >> 1) & 1);
                    if (((frame[offset + 6] >> 2) & 1) == 1) {
                        CanbusUtil.sendParam(14, 0);
                    } else {
                        CanbusUtil.sendParam(14, 1);
                    }
                    CanbusUtil.sendParam(65, (frame[offset + 6] >> 5) & 1);
                    CanbusUtil.sendParam(16, (frame[offset + 6] >> 6) & 1);
                    // The low two bits of data 5 become param 12.
                    CanbusUtil.sendParam(12, (frame[offset + 7] >> 0) & 3);
                }
                return;
            default:
                return;
        }
    }

    // Collects incoming bytes and extracts frames: 46, command, length, data..., checksum
    @Override
    public void onBytes(byte[] bytes) {
        // Every non-null input is logged as hex before anything else happens.
        if (bytes != null) {
            AppContext.SystemServices.get().log(LogType.CANBUS, "OBD Rcv--> " + AudioControl.HexFormatter.toHexString(bytes, 0, bytes.length));
        }
        // Empty input sleeps 100 ms before returning, which slows a reader that keeps polling with
        // nothing to read.
        if (bytes == null || bytes.length <= 0) {
            AppContext.SystemController.sleepQuietly(100L);
            return;
        }
        // Oversized input is fed back through this method in buffer-sized pieces, so every later
        // step sees at most 1024 bytes at a time.
        if (bytes.length > this.buffer.length) {
            for (int pos = 0; pos < bytes.length; pos += this.buffer.length) {
                onBytes(Arrays.copyOfRange(bytes, pos, Math.min(bytes.length, pos + this.buffer.length)));
            }
            return;
        }
        // When the new bytes would not fit, all buffered bytes and any pending frame are dropped
        // rather than split.
        if (this.bufferLength + bytes.length > 1024) {
            this.bufferLength = 0;
            this.startIndex = 0;
            this.endIndex = 0;
        }
        System.arraycopy(bytes, 0, this.buffer, this.bufferLength, bytes.length);
        this.bufferLength += bytes.length;
        // A pending frame always begins at index 0 after the compaction below, so its checksum
        // runs from buffer[1] up to endIndex - 1, compared against buffer[endIndex].
        if (this.endIndex != 0) {
            // A frame left incomplete by the previous call
            if (this.endIndex >= this.bufferLength) {
                return;
            }
            byte checksum = this.buffer[1];
            for (int i = 2; i < this.endIndex; i++) {
                checksum = (byte) (checksum + this.buffer[i]);
            }
            // The command and length bytes are swapped before parsing, so parseFrame reads the
            // length at offset and the command at offset + 1. A byte -1 goes on the route queue
            // after every parsed frame.
            if ((byte) (checksum ^ 255) == this.buffer[this.endIndex]) {
                this.swapByte = this.buffer[1];
                this.buffer[1] = this.buffer[2];
                this.buffer[2] = this.swapByte;
                parseFrame(this.buffer, 1, this.endIndex - 1);
                CanSender.AppState.routeQueue.send(new byte[]{-1});
                this.startIndex = this.endIndex + 1;
            } else {
                // On a bad checksum the scan starts again at index 1, skipping only the header
                // byte.
                this.startIndex = 1;
            }
            this.endIndex = 0;
        }
        // Stopping two bytes short makes sure the length byte at startIndex + 2 has been received
        // before it is read.
        int limit = this.bufferLength - 2;
        while (this.startIndex < limit) {
            if (this.buffer[this.startIndex] == 46) {
                // End index is the length plus 3 past the header. For 46, 34, 2, 1, 3, c at index
                // 0, endIndex is 5, and c must equal (34 + 2 + 1 + 3) ^ 255, byte -41.
                this.endIndex = (this.buffer[this.startIndex + 2] & 255) + 3 + this.startIndex;
                // When the checksum has not arrived yet, endIndex is made relative to the header
                // and the frame is shifted to index 0, so the pending path above can finish it on
                // the next call.
                if (this.endIndex >= this.bufferLength) {
                    this.endIndex -= this.startIndex;
                    if (this.startIndex != 0) {
                        this.bufferLength -= this.startIndex;
                        if (this.bufferLength != 0) {
                            System.arraycopy(this.buffer, this.startIndex, this.buffer, 0, this.bufferLength);
                        }
                        this.startIndex = 0;
                        return;
                    }
                    return;
                }
                byte checksum = this.buffer[this.startIndex + 1];
                for (int pos = this.startIndex + 2; pos < this.endIndex; pos++) {
                    checksum = (byte) (checksum + this.buffer[pos]);
                }
                if ((byte) (checksum ^ 255) == this.buffer[this.endIndex]) {
                    this.swapByte = this.buffer[this.startIndex + 1];
                    this.buffer[this.startIndex + 1] = this.buffer[this.startIndex + 2];
                    this.buffer[this.startIndex + 2] = this.swapByte;
                    parseFrame(this.buffer, this.startIndex + 1, (this.endIndex - this.startIndex) - 1);
                    CanSender.AppState.routeQueue.send(new byte[]{-1});
                    // Setting startIndex to the checksum position lets the loop increment move
                    // past it to the next possible header.
                    this.startIndex = this.endIndex;
                } else {
                    // Together with the loop increment, a bad checksum moves the search two bytes
                    // on.
                    this.startIndex++;
                }
                this.endIndex = 0;
            }
            this.startIndex++;
        }
        // Bytes before startIndex are consumed and get shifted out, leaving any unscanned tail at
        // the front for the next call.
        if (this.startIndex != 0) {
            this.bufferLength -= this.startIndex;
            if (this.bufferLength != 0) {
                System.arraycopy(this.buffer, this.startIndex, this.buffer, 0, this.bufferLength);
            }
            this.startIndex = 0;
        }
    }

    /**
     * Turns codes 1..7 into 0, 2, 3, 4, 6, 7 and 9; 0 and any other value give 15.
     */
    public static int mapLevelCode(int level) {
        switch (level) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 9;
            default:
                return 15;
        }
    }

    /**
     * Turns codes 1..5 into steps of 2 from 0 to 8; 0 and any other value give 15.
     */
    public static int mapLevelHigh(int level) {
        switch (level) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 6;
            case 5:
                return 8;
            default:
                return 15;
        }
    }

    /**
     * Turns codes 1..3 into 0, 4 and 8; 0 and any other value give 15.
     */
    public static int mapLevelLow(int level) {
        switch (level) {
            case 1:
                return 0;
            case 2:
                return 4;
            case 3:
                return 8;
            default:
                return 15;
        }
    }
}
