/*
 * Decodes bus frames into key events, climate status bits, two temperatures and a display name,
 * and while the bus is enabled it sends periodic requests through three Runnables. onInit sets the
 * shared settings and, when enabled, schedules resetTask once and starts pollTask. resetTask then
 * starts countdownTask, which sends four requests and cancels itself on its fifth run. onRelease
 * cancels all three tasks. Key frames share lastValue and matchedIndex, and matchedIndex is set to
 * the 0xFF sentinel after a release so that a repeated zero-state frame sends nothing.
 */
package app.canbus;

import android.os.SystemProperties;

import app.EventBus;
import app.SourceState;
import commands.BusSender;
import messaging.CommandSender;
import model.BusBuffer;
import model.CanResult;
import service.CanProtocol;

/**
 * CAN frame handler for key events, status bits and the two temperature values.
 * While enabled it also sends periodic requests on the bus.
 */
public class TempStatusHandler extends BaseModule {

    public int lastValue = 0;
    /**
     * Index of the last matched nonzero key, or 0xFF after a zero-state frame has been handled.
     */
    public int matchedIndex;

    /**
     * Pairs of (received key value, key code to send).
     */
    public int[][] pairTable = {
        {0x01, 7},
        {0x02, 8},
        {0x03, 18},
        {0x04, 12},
        {0x05, 3},
        {0x06, 4},
        {0x07, 2}
    };

    @Override
    public void onInit() {
        // These settings are assigned before the enabled check, so they are set even when no tasks
        // are scheduled.
        settings.callback = null;
        settings.mode = 0;
        settings.enabled = 1;
        settings.active = 1;
        settings.options = 0;
        if (CanbusFactory.isEnabled()) {
            EventBus.scheduler.schedule(resetTask, 1);
            BusSender.schedulePoll(pollTask);
        }
    }

    public int pollCounter = 0;

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // The counter grows on every run, so from a start of 0 the first command goes out on
            // the fourth run while status is 1, and after that on every third run. The reset to 0
            // is followed by the increment, so the counter continues from 1.
            if (SourceState.status == 1 & pollCounter >= 3) {
                CommandSender.sendCommand(227, 6, 7, 7, 7);
                pollCounter = 0;
            }
            pollCounter++;
        }
    };

    public byte retryCount = 5;

    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            BusSender.scheduleRetry(countdownTask);
            // The count is reset after the retry is scheduled, so each countdown begins from 5.
            retryCount = 5;
        }
    };

    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Runs with the count at 4, 3, 2 and 1 send a command whose last argument is 0 when
            // status is 1 and 1 otherwise. The run that reaches 0 cancels the retry and restores
            // 5.
            retryCount--;
            if (retryCount <= 0) {
                BusSender.cancelRetry(countdownTask);
                retryCount = 5;
                return;
            }
            if (SourceState.status == 1) {
                CommandSender.sendCommand(227, 5, 4, 0);
            } else {
                CommandSender.sendCommand(227, 5, 4, 1);
            }
        }
    };

    @Override
    public void onRelease() {
        EventBus.scheduler.cancel(resetTask);
        BusSender.cancelRetry(countdownTask);
        BusSender.cancelPoll(pollTask);
    }

    @Override
    public CanResult queryState(int groupId, int[] commandArgs, float[] floatArgs, String[] strArgs) {
        return null;
    }

    @Override
    public void sendValues(int groupId, int[] intArgs, float[] floatArgs, String[] strArgs) {
    }

    @Override
    public void registerCallbackWithMask(BusBuffer ipcBuffer, int settingKey, int callbackData) {
        // The bounds check keeps slotValues indexing within 0 to 0x61; keys outside that range
        // write nothing.
        if (settingKey >= 0 && settingKey < 0x62) {
            CanProtocol.writeValue(ipcBuffer, settingKey, CanbusFactory.slotValues[settingKey]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 0x00:
                if (!CanbusFactory.isEnabled()) {
                    break;
                }
                // Here the key value comes from byte four and the state from byte three, the
                // reverse of the names' order.
                byte secondByte  = data[offset + 4];
                byte thirdByte   = data[offset + 3];
                lastValue = secondByte & 0xFF;
                int pairIndex = 0;
                while (pairIndex < pairTable.length) {
                    if (lastValue == pairTable[pairIndex][0]) {
                        if (lastValue != 0) {
                            matchedIndex = pairIndex;
                        }
                        break;
                    }
                    pairIndex++;
                }
                int indicatorOn = thirdByte & 0xFF;
                // Only states 1 and 0 act. Other state values leave matchedIndex and the keys
                // unchanged.
                if (indicatorOn == 1) {
                    if (pairIndex < pairTable.length) {
                        BusSender.sendKey(pairTable[pairIndex][1], 0);
                    }
                } else if (indicatorOn == 0) {
                    int idx = matchedIndex;
                    // The 0xFF check stops a second zero-state frame from sending the same code
                    // again.
                    if (idx < pairTable.length && idx != 0xFF) {
                        BusSender.sendKey(pairTable[idx][1], 1);
                    }
                    matchedIndex = 0xFF;
                }
                break;

            case 0x21:
                byte modeByte      = data[offset + 2];

                CanbusReporter.sendParam(10, (modeByte >> 7) & 1);
                CanbusReporter.sendParam(53, (modeByte >> 6) & 1);
                CanbusReporter.sendParam(12, (modeByte >> 5) & 1);
                CanbusReporter.sendParam(13, (modeByte >> 3) & 1);
                CanbusReporter.sendParam(14, (modeByte >> 2) & 1);
                // Bits 4 and 1 of the mode byte are not reported.
                CanbusReporter.sendParam(65, (modeByte >> 0) & 1);

                byte airflowByte   = data[offset + 3];
                CanbusReporter.sendParam(18, (airflowByte >> 7) & 1);
                CanbusReporter.sendParam(19, (airflowByte >> 6) & 1);
                CanbusReporter.sendParam(20, (airflowByte >> 5) & 1);
                // The low nibble gives a level from 0 to 15.
                CanbusReporter.sendParam(21, (airflowByte >> 0) & 0x0F);

                // The system property swaps which byte holds which temperature
                int tempVal1 = (SystemProperties.getBoolean("persist.fyt.reversetemp", false)
                        ? data[offset + 5] : data[offset + 4]) & 0xFF;
                // A raw 0 reports -2 and 0x1E reports -3. Any other value v reports v × 5 + 170,
                // so 0x10 (16) gives 250.
                if (tempVal1 == 0) {
                    CanbusReporter.sendParam(27, -2);
                } else if (tempVal1 == 0x1E) {
                    CanbusReporter.sendParam(27, -3);
                } else {
                    CanbusReporter.sendParam(27, tempVal1 * 5 + 170);
                }

                int tempVal2 = (SystemProperties.getBoolean("persist.fyt.reversetemp", false)
                        ? data[offset + 4] : data[offset + 5]) & 0xFF;
                if (tempVal2 == 0) {
                    CanbusReporter.sendParam(28, -2);
                } else if (tempVal2 == 0x1E) {
                    CanbusReporter.sendParam(28, -3);
                } else {
                    CanbusReporter.sendParam(28, tempVal2 * 5 + 170);
                }
                break;

            case 0x30:
                // Decodes the bytes after the two header bytes with the platform default charset,
                // so the length must be at least 2 for the String constructor to accept the range.
                CanbusReporter.setDisplayName(new String(data, offset + 2, length - 2));
                break;
        }
    }
}
