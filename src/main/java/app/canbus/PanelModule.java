/*
 * Maps a CAN frame format selected by byte 1 onto key events, vehicle parameters, air levels and
 * seat levels. It also sends fixed MCU packets for switch commands and caller values. Key frames
 * press a key from levelTable once and hold it until a release frame arrives; sentFlag and
 * levelIndex carry that state between frames. sendValues and onSwitchCommand are the outgoing
 * side, and each turns a caller's code into at most one CanSender packet.
 */
package app.canbus;

import app.canbus2.CanbusKeys;
import app.canbus2.DisplayController;
import protocol.CanSender;
import app.settings.MainControl;

public class PanelModule extends BaseModule
{
    public int levelValue = 0;
    /**
     * Row of levelTable for the most recent known key; set to 255 after its release has been sent.
     */
    public int levelIndex;
    // pairs of {CAN key code, key event code}
    public int[][] levelTable = {{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {8, 3}, {9, 4}};
    /**
     * Non-zero while a press has been sent and not yet released; it blocks further press events.
     */
    public byte sentFlag = 0;

    @Override
    public void onInit() {
        super.onInit();
        ModuleConfig cfg = this.settings;
        cfg.packages = null;
        cfg.modelTag = 1;
        cfg.hasAirCtrl = 1;
        cfg.hasTpms = 1;
        cfg.enableLed = 1;
        cfg.enableSpoofer = 1;
    }

    @Override
    public void sendValues(int ctrlCode, int[] i, float[] f, String[] s) {
        switch (ctrlCode) {
            case 0:
                return;
            case 1:
                // Needs at least two ints in i; they are passed through as the packet's last two
                // bytes.
                CanSender.sendMcuData(227, 2, 61, i[0], i[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        int i;
        // Unlike CameraModule, this module reads the frame type from byte 1.
        switch (frame[offset + 1] & 255) {
            case 17: {
                this.levelValue = frame[offset + 4] & 255;
                for (i = 0; i < this.levelTable.length && this.levelValue != this.levelTable[i][0]; i++) {
                }
                if (i < this.levelTable.length && this.levelValue != 0) {
                    // Updated even when the press below is suppressed, so the next release goes to
                    // the most recently reported key.
                    this.levelIndex = i;
                }
                // only the first press is sent until the key is released
                if ((frame[offset + 5] & 255) != 0) {
                    if (i < this.levelTable.length && this.sentFlag == (byte) 0) {
                        this.sentFlag = (byte) (this.sentFlag + 1);
                        CanbusKeys.sendKeyEvent(this.levelTable[i][1], 0);
                        return;
                    }
                    return;
                } else if (this.levelIndex < this.levelTable.length && this.levelIndex != 255) {
                    CanbusKeys.sendKeyEvent(this.levelTable[this.levelIndex][1], 1);
                    this.sentFlag = (byte) 0;
                    this.levelIndex = 255;
                    return;
                } else {
                    this.levelIndex = 255;
                    return;
                }
            }
            case 26: {
                i = frame[offset + 3] & 255;

                // Bits 7 and 6 of byte 3 feed parameters 1 and 2, swapped when reverseFlag is
                // non-zero. Bits 5 to 2 go to parameters 3, 4, 5 and 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, i >> 7 & 1);
                    CanbusFactory.sendParam(2, i >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, i >> 6 & 1);
                    CanbusFactory.sendParam(2, i >> 7 & 1);
                }
                CanbusFactory.sendParam(3, i >> 5 & 1);
                CanbusFactory.sendParam(4, i >> 4 & 1);
                CanbusFactory.sendParam(5, i >> 3 & 1);
                CanbusFactory.sendParam(0, i >> 2 & 1);
                // The steering angle is taken from bytes 6 and 5.
                CanbusFactory.sendSteerAngle(frame[offset + 6], frame[offset + 5], true, 540);

                return;
            }
            case 49: {
                // Bytes are read signed. Single-bit extracts are unaffected, but byte 7 is passed
                // to parameter 21 without masking, so values 128 to 255 arrive negative.
                int value = frame[offset + 2];
                int value2 = frame[offset + 3];
                int value4 = frame[offset + 4];
                int value5 = frame[offset + 5];
                int value7 = frame[offset + 6];
                int value8 = frame[offset + 7];
                int value9 = frame[offset + 8];

                CanbusFactory.sendParam(53, value >> 0 & 1);
                CanbusFactory.sendParam(10, value >> 6 & 1);
                CanbusFactory.sendParam(12, value2 >> 4 & 1);
                CanbusFactory.sendParam(16, value4 >> 5 & 1);
                CanbusFactory.sendParam(65, value4 >> 4 & 1);
                CanbusFactory.sendParam(77, value7 & 255);
                CanbusFactory.sendParam(21, value8);
                CanbusFactory.sendParam(27, value9 & 255);
                return;
            }
            case 65: {
                // Bytes 2 to 5 set the four air levels and bytes 6 and 9 set the first and fourth
                // seats, each through levelToStep.
                MainControl.setAirLevel1(DisplayController.levelToStep(frame[offset + 2] & 255));
                MainControl.setAirLevel2(DisplayController.levelToStep(frame[offset + 3] & 255));
                MainControl.setAirLevel3(DisplayController.levelToStep(frame[offset + 4] & 255));
                MainControl.setAirLevel4(DisplayController.levelToStep(frame[offset + 5] & 255));
                MainControl.setSeat1(DisplayController.levelToStep(frame[offset + 6] & 255));
                MainControl.setSeat4(DisplayController.levelToStep(frame[offset + 9] & 255));
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    @Override
    public void onSwitchCommand(int[] cmd) {
        // Only arrays of at least two elements starting with 68 are handled. cmd[1] picks one of
        // twelve fixed payloads, and any other value sends nothing.
        if (cmd != null && cmd.length >= 2 && cmd[0] == 68) {
            if (cmd[1] == 10) {
                CanSender.sendMcuData(227, 4, 111, 20, 0, 0, 16);
            } else if (cmd[1] == 9) {
                CanSender.sendMcuData(227, 4, 111, 20, 0, 0, 32);
            } else if (cmd[1] == 1) {
                // Values 1 to 8 set one bit in the first or second byte after 20, and 9 and 10 set
                // one bit in the third; 11 and 12 set all three bytes to the same value.
                CanSender.sendMcuData(227, 4, 111, 20, 32, 0, 0);
            } else if (cmd[1] == 2) {
                CanSender.sendMcuData(227, 4, 111, 20, 16, 0, 0);
            } else if (cmd[1] == 3) {
                CanSender.sendMcuData(227, 4, 111, 20, 2, 0, 0);
            } else if (cmd[1] == 4) {
                CanSender.sendMcuData(227, 4, 111, 20, 1, 0, 0);
            } else if (cmd[1] == 5) {
                CanSender.sendMcuData(227, 4, 111, 20, 0, 32, 0);
            } else if (cmd[1] == 6) {
                CanSender.sendMcuData(227, 4, 111, 20, 0, 16, 0);
            } else if (cmd[1] == 7) {
                CanSender.sendMcuData(227, 4, 111, 20, 0, 2, 0);
            } else if (cmd[1] == 8) {
                CanSender.sendMcuData(227, 4, 111, 20, 0, 1, 0);
            } else if (cmd[1] == 11) {
                CanSender.sendMcuData(227, 4, 111, 20, 34, 34, 34);
            } else if (cmd[1] == 12) {
                CanSender.sendMcuData(227, 4, 111, 20, 17, 17, 17);
            }
        }
    }
}
