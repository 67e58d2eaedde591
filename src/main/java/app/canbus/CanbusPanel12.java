/*
 * Turns incoming CAN frames into system key events and parameter updates, and sends the current
 * source label back to the MCU. parseFrame handles two frame types. Key frames are looked up in
 * keyMap, and matchIndex pairs each press with its release. Bit-packed status frames go out
 * through CanbusFactory.sendParam. onInit registers startTask with the event bus and adds
 * updateTask to ControlHub.CanbusKeys; each updateTask run builds a label through sendSourceLabel
 * and sendText. onRelease removes both, plus repeatTask, which startTask schedules to send a pair
 * of accOn frames a limited number of times.
 */
package app.canbus;

import app.bluetooth.AppState;
import app.canbus2.ControlHub;
import app.module.ModuleTypes.ModuleData;
import app.module.ModuleTypes.Request;
import app.radio2.AudioSettings;
import app.settings.AppContext2;
import app.util.AudioControl;
import protocol.CanSender;

public class CanbusPanel12 extends BaseModule {
    /**
     * Unsigned key code from the latest type-32 frame, set before the lookup so the lookup, the
     * non-zero check and the key switch all read it.
     */
    public int keyCode = 0;

    /**
     * keyMap row of the last recognized non-zero key. The release branch reads it, then sets it to
     * 255 so a repeated release sends nothing. It starts at 0 before any key frame.
     */
    public int matchIndex;

    // CAN key code -> system key code
    public int[][] keyMap = {
        {1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 18}, {6, 12}, {7, 2},
        {32, 49}, {33, 40}, {34, 41}, {35, 42}, {36, 43}, {37, 44}, {38, 45}, {39, 46}, {40, 47}, {41, 48}, 
        {49, 5}, {50, 1}, 
        {51, 5}, {52, 1}, 
        {53, 58}, {54, 18}, {55, 62}, {56, 6}, {57, 24}, {58, 54}, {59, 0}, 
        {60, 67}, {61, 68}, 
        {62, 21}, {63, 25}, {64, 38}, {65, 8}, {66, 7}, 
        {67, 30}, {68, 31}, {69, 6}, {70, 5}, {71, 2}, 
        {72, 16}
    };

    public static void updateDisplay(CanbusPanel12 panel) {
        panel.sendSourceLabel();
    }

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        this.settings.audioType = 1;
        this.settings.radioType = 1;
        this.settings.flags = 0;
        AppContext2.ChannelTable.EventBus.register(this.startTask, 1);
        ControlHub.CanbusKeys.addTask(this.updateTask);
    }

    @Override
    public void onRelease() {
        AppContext2.ChannelTable.EventBus.unregister(this.startTask);
        // repeatTask is removed too, since startTask may have added it and it removes itself only
        // once its count runs out.
        ControlHub.CanbusKeys.removeTask(this.repeatTask);
        ControlHub.CanbusKeys.removeTask(this.updateTask);
    }

    @Override
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Only selector 0 with iArr passing hasLength(iArr, 2) is forwarded, as a two-value MCU
        // frame; other selectors do nothing.
        if (i == 0 && hasLength(iArr, 2)) {
            CanSender.SerialDeviceSetup.sendMcuData(227, 132, 2, iArr[0], iArr[1]);
        }
    }

    @Override
    public ModuleData queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int i, int i2) {
        // data[i] is the frame type; types other than 32 and 36 are ignored.
        switch (data[i]) {
            case 32:
                byte keyCodeByte = data[i + 2];
                byte pressType = data[i + 3];
                this.keyCode = keyCodeByte & 255;
                int matchedIndex = 0;
                // Linear search on the first column, whose values are distinct, so at most one row
                // matches; with no match matchedIndex ends at keyMap.length. Example: code 5 stops
                // at row 4, system key 18.
                while (matchedIndex < this.keyMap.length && this.keyCode != this.keyMap[matchedIndex][0]) {
                    matchedIndex++;
                }
                if (matchedIndex < this.keyMap.length && this.keyCode != 0) {
                    this.matchIndex = matchedIndex;
                }
                // For codes 65 to 68, pressType is a repeat count. Example: code 67 with pressType
                // 3 sends sendKey(30, 0) three times, then sendKey(30, 1) once; pressType 0 sends
                // only the state-1 call.
                switch (this.keyCode) {
                    case 65:
                        int v_key1 = pressType & 255;
                        for (int n = 0; n < v_key1; n++) {
                            ControlHub.CanbusKeys.sendKey(8, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(8, 1);
                        break;
                    case 66:
                        int v_key2 = pressType & 255;
                        for (int n = 0; n < v_key2; n++) {
                            ControlHub.CanbusKeys.sendKey(7, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(7, 1);
                        break;
                    case 67:
                        int v_key3 = pressType & 255;
                        for (int n = 0; n < v_key3; n++) {
                            ControlHub.CanbusKeys.sendKey(30, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(30, 1);
                        break;
                    case 68:
                        int v_key4 = pressType & 255;
                        for (int n = 0; n < v_key4; n++) {
                            ControlHub.CanbusKeys.sendKey(31, 0);
                        }
                        ControlHub.CanbusKeys.sendKey(31, 1);
                        break;
                    default:
                        // For other codes, pressType 1 sends state 0 for the row just matched.
                        // pressType 0 sends state 1 for the row saved in matchIndex, so a release
                        // frame carrying a different code still closes the earlier key. Any other
                        // pressType does nothing, and so does an unmapped code with pressType 1.
                        int action_type1 = pressType & 255;
                        if (action_type1 == 1) {
                            if (matchedIndex < this.keyMap.length) {
                                ControlHub.CanbusKeys.sendKey(this.keyMap[matchedIndex][1], 0);
                                break;
                            }
                        } else if (action_type1 == 0) {
                            int idx = this.matchIndex;
                            if (idx < this.keyMap.length && idx != 255) {
                                ControlHub.CanbusKeys.sendKey(this.keyMap[idx][1], 1);
                            }
                            this.matchIndex = 255;
                        }
                        break;
                }
                break;
            case 36:
                // Bits 0 to 5 of the byte at i+3 become six 0/1 params. reverseFlag swaps bits 0
                // and 1 between params 1 and 2. Example: 0x05 sets params 1 and 3 when reverseFlag
                // is 0, and params 2 and 3 when it is set. Bits 6 and 7 are ignored.
                byte v_ill = data[i + 3];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (v_ill >> 0) & 1);
                    CanbusFactory.sendParam(2, (v_ill >> 1) & 1);
                } else {
                    CanbusFactory.sendParam(1, (v_ill >> 1) & 1);
                    CanbusFactory.sendParam(2, (v_ill >> 0) & 1);
                }
                CanbusFactory.sendParam(3, (v_ill >> 2) & 1);
                CanbusFactory.sendParam(4, (v_ill >> 3) & 1);
                CanbusFactory.sendParam(5, (v_ill >> 4) & 1);
                CanbusFactory.sendParam(0, (v_ill >> 5) & 1);
                break;
        }
    }

    /**
     * Sets the countdown back to 5 and schedules repeatTask, restarting the cycle.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.addTask(CanbusPanel12.this.repeatTask);
            CanbusPanel12.this.pressCount = 5;
        }
    };

    /**
     * Countdown for repeatTask; both startTask and the final repeatTask run reset it to 5.
     */
    public int pressCount = 0;

    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // The count is decremented before the test. Starting from 5, the runs that reach 4, 3,
            // 2 and 1 each send both accOn frames, and the fifth run removes the task.
            int i = CanbusPanel12.this.pressCount - 1;
            CanbusPanel12.this.pressCount = i;
            if (i > 0) {
                CanSender.SerialDeviceSetup.sendMcuData(227, 129, 1, AppContext2.DataState.accOn);
                CanSender.SerialDeviceSetup.sendMcuData(227, 133, 1, AppContext2.DataState.accOn);
            } else {
                ControlHub.CanbusKeys.removeTask(CanbusPanel12.this.repeatTask);
                CanbusPanel12.this.pressCount = 5;
            }
        }
    };

    public Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            CanbusPanel12.updateDisplay(CanbusPanel12.this);
        }
    };

    public final void sendSourceLabel() {
        // currentAppId chooses the label: 1 builds frequency text, 2 and 3 send the Bluetooth
        // phone number and song title, 8 to 10 send sourceText. 5 and every other id send a
        // one-value 192 frame (7 or 4) and no text.
        switch (AppContext2.DataState.currentAppId) {
            case 1:
                int band = AudioSettings.TimeState.band;
                
                String bandPrefix = "";
                // Bands 65536 to 65538 are FM1 to FM3 and bands 0 and 1 are AM1 and AM2. Any other
                // band gets an empty prefix and falls into the AM formatting below.
                if (band == 65536) {
                    bandPrefix = "FM1";
                } else if (band == 65537) {
                    bandPrefix = "FM2";
                } else if (band == 65538) {
                    bandPrefix = "FM3";
                } else if (band == 0) {
                    bandPrefix = "AM1";
                } else if (band == 1) {
                    bandPrefix = "AM2";
                }

                StringBuilder sb = new StringBuilder();
                if (band < 65536 || band > 65538) { // AM Logic
                    sb.append(bandPrefix);
                    // Five digits; the first two are each shown as a space when they are zero.
                    // Example: 1530 gives "AM1 1530" and 531 gives "AM1  531". The thousands digit
                    // is blanked even when the ten-thousands digit is non-zero.
                    sb.append(AudioSettings.TimeState.frequency / 10000 != 0 ? String.valueOf(AudioSettings.TimeState.frequency / 10000) : " ");
                    sb.append(AudioSettings.TimeState.frequency % 10000 / 1000 != 0 ? String.valueOf(AudioSettings.TimeState.frequency % 10000 / 1000) : " ");
                    sb.append(AudioSettings.TimeState.frequency % 1000 / 100);
                    sb.append(AudioSettings.TimeState.frequency % 100 / 10);
                    sb.append(AudioSettings.TimeState.frequency % 10);
                } else { // FM Logic
                    sb.append(bandPrefix);
                    // A point goes before the last two digits, and only the ten-thousands digit is
                    // blanked. Example: 9850 gives "FM1 98.50" and 10790 gives "FM1107.90".
                    sb.append(AudioSettings.TimeState.frequency / 10000 == 0 ? " " : String.valueOf(AudioSettings.TimeState.frequency / 10000));
                    sb.append(AudioSettings.TimeState.frequency % 10000 / 1000);
                    sb.append(AudioSettings.TimeState.frequency % 1000 / 100);
                    sb.append('.');
                    sb.append(AudioSettings.TimeState.frequency % 100 / 10);
                    sb.append(AudioSettings.TimeState.frequency % 10);
                }
                sendText(sb.toString());
                break;
            case 2:
                sendText(AppState.BtState.phoneNumber);
                break;
            case 3:
                sendText(AppState.BtState.songTitle);
                break;
            case 8:
            case 9:
            case 10:
                sendText(AppContext2.DataState.sourceText);
                break;
            case 5:
                CanSender.SerialDeviceSetup.sendMcuData(227, 192, 1, 7);
                break;
            default:
                CanSender.SerialDeviceSetup.sendMcuData(227, 192, 1, 4);
                break;
        }
    }

    // Sends up to 19 characters as two bytes each, high byte first
    public final void sendText(String text) {
        // A null text sends nothing. An empty text still sends a four-value frame whose length
        // value is 1.
        if (text == null) {
            return;
        }
        int len = text.length();
        if (len > 19) {
            len = 19;
        }
        byte[] bytes = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            int codePoint = text.codePointAt(i);
            bytes[i * 2] = (byte) ((codePoint >> 8) & 255);
            bytes[(i * 2) + 1] = (byte) (codePoint & 255);
        }
        // The frame is four header values followed by the payload, and header[2] holds the payload
        // length plus one. Example: "FM1 98.50" has 9 chars, giving 18 payload bytes, a 22-value
        // frame and header[2] = 19. With the 19-char cap the frame is at most 42 values, so the &
        // 255 never trims.
        int packLength = (bytes.length & 255) + 4;
        int[] header = new int[packLength];
        header[0] = (byte) 227;
        header[1] = (byte) 203;
        header[2] = (byte) (bytes.length + 1);
        header[3] = 17;
        for (int i2 = 0; i2 < bytes.length; i2++) {
            header[i2 + 4] = bytes[i2];
        }
        CanSender.SerialDeviceSetup.sendMcuData(header);
    }

    @Override
    public void registerCallbackWithMask(Request request, int i, int i1) {
        // Only slots 0 to 6 are answered; any other index sends nothing.
        if (i >= 0 && i < 7) {
            AudioControl.ModuleCallbackList.sendInts(request, i, CanBusState.slotValues[i]);
        }
    }
}
