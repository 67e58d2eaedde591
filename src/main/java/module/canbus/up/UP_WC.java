/*
 * Drives a CAN box update in 136-byte blocks, with each step triggered by the last byte of a
 * reply. cmd(0) reads the whole file, marks the MCU occupied and queues retryTask, which sends the
 * upgrade-mode request every third working run while upgradeState is 0. onReceive buffers replies
 * and switches on the final byte: a plain 'U' moves to state 1 and sends the enter frame, each 'S'
 * advances upgradeState and sends the block at upgradeState - 2, "RS" repeats the current block,
 * and 'E' reports an error or completion or drops back to requesting. Every send writes raw serial
 * bytes for car model 8454438 and goes through the canbus codec otherwise.
 */
package module.canbus.up;

import android.util.Log;

import module.canbus.DataCanbus;
import util.IReceiver;
import util.Print;
import app.ToolkitApp;
import app.ObjApp;
import module.canbus.analysis.DataAnalysis;
import dev.ToolkitDev;

import java.io.FileInputStream;

import util.log.LogType;

// CAN box updater sending the firmware in 136-byte blocks.
// The send path depends on the car model: raw serial bytes or a ProtocolState frame.
public class UP_WC extends CanUpBase implements IReceiver {

    public final boolean enabled = true;
    public byte[] firmwareData;               // raw firmware bytes (136-byte blocks)
    public int blockCounter = 0;              // run counter of retryTask, re-inits at 4
    /**
     * Size as reported by available(); the number of whole blocks is firmwareLength / 136.
     */
    public int firmwareLength;
    public final byte[] rxBuffer = new byte[1024];
    public int rxLength = 0;
    public int upgradeState = -1;             // -1=idle, 0=requesting upgrade mode, 1=started, 2+=sending blocks
    public byte[] blockBuffer = new byte[136]; // 136-byte block payload buffer
    /**
     * Gate for buffering in onReceive. cmd sets it, and out() does not clear it.
     */
    public boolean upgradeStarted = false;
    /**
     * Set when the last whole block goes out; only then does a plain 'E' report completion. cmd
     * clears it.
     */
    public boolean allBlocksSent = false;
    public boolean waitingAck = false;        // set after a received 0xAA byte
    public int stepCounter = 0;               // send cycle counter of retryTask (0..5)

    // Sends the upgrade-mode request while upgradeState is 0.
    public Runnable retryTask = new Runnable() {
        // Only runs with upgradeState 0 do work, and those do not re-post; the fourth such run
        // resets the box. In any other state the task re-posts itself at the front of the UI
        // queue.
        @Override
        public void run() {
            if (upgradeState == 0) {
                blockCounter++;
                // Counts only runs in state 0, so the reset comes on the fourth such run and the
                // count starts again.
                if (blockCounter == 4) {
                    blockCounter = 0;
                    resetState();
                    return;
                }
                Log.d("CAN", "REQUEST CANBUS UPDATE");
                // stepCounter cycles 0 to 5, and the request goes out only at 0 and 3, so once
                // every three working runs. For model 8454438 it is written as raw serial bytes.
                // Otherwise it goes through the codec, where -32 is the signed form of 0xE0.
                if (stepCounter < 3) {
                    if (stepCounter == 0) {
                        if (DataCanbus.sCanbusId == 8454438) {
                            ToolkitDev.writeCanbusDirect((byte)0x5A, (byte)0xA5, (byte)0x02, (byte)0xE0, (byte)0x00, (byte)0x00, (byte)0xE1);
                        } else {
                            DataAnalysis.sCanbus.write(0x2E, 0x02, -32, 0x00, 0x00);
                        }
                    }
                    // Advanced only on working runs, so the 0-to-5 cycle pauses while upgradeState
                    // is not 0.
                    stepCounter++;
                } else if (stepCounter >= 3) {
                    if (stepCounter == 3) {
                        if (DataCanbus.sCanbusId == 8454438) {
                            ToolkitDev.writeCanbusDirect((byte)0x5A, (byte)0xA5, (byte)0x02, (byte)0xE0, (byte)0x00, (byte)0x00, (byte)0xE1);
                        } else {
                            DataAnalysis.sCanbus.write(0x2E, 0x02, -32, 0x00, 0x00);
                        }
                    }
                    stepCounter++;
                    if (stepCounter == 6) {
                        stepCounter = 0;
                    }
                }
            } else {
                HandlerCanUp.remove1STick(this);
            }
        }
    };

    @Override
    public void out() {
        if (upgradeState == 0) {
            HandlerCanUp.remove1STick(retryTask);
        }
        // At -1, retryTask no longer sends, and the 'U', 'S', "RS" and state-1 'E' branches of
        // onReceive find no state to act on.
        upgradeState = -1;
        firmwareData = null;
        DataCanUp.sOccupiedMcu = 0;
    }

    @Override
    public void cmd(int mode, int[] cmdParams, float[] floatParams, String[] strParams) {
        if (mode == 0) {
            // The box is reset before the file is opened and again after it has been read.
            resetState();
            if (strParams != null && strParams.length > 0) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(strParams[0]);
                    // 0 or more than 2097152 stops here with a report; any other size is accepted,
                    // including one that is not a multiple of 136.
                    int size = fis.available();
                    // An empty file reports event (2, 5), and a file over 2 MB reports (2, 6). In
                    // neither case is a request started.
                    if (size == 0) {
                        Log.d("CAN", "size == 0 or not 136*n");
                        ObjApp.getMsgView().msg("size == 0 or not 136*n");
                        HandlerCanUp.update(2, 5);
                        return;
                    }
                    if (size > 2097152) {          // largest allowed firmware: 2 MB
                        Log.d("CAN", "to large");
                        HandlerCanUp.update(2, 6);
                        return;
                    }
                    Log.d("CAN", "size = " + size);
                    firmwareLength = size;
                    firmwareData = new byte[size];
                    fis.read(firmwareData);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("CAN", e.getMessage());
                    // A read failure reports (2, 4) and returns before sOccupiedMcu is set or
                    // retryTask is queued.
                    HandlerCanUp.update(2, 4);
                    return;
                } finally {
                    if (fis != null) {
                        try { fis.close(); } catch (Exception e) { e.printStackTrace(); }
                    }
                }
                Log.d("CAN", "requestUpdate");
                // Receiving and the request task start only after the file is fully read. The box
                // is reset again and given 100 ms first.
                DataCanUp.sOccupiedMcu = 1;
                resetState();
                ToolkitApp.threadSleep(100);
                upgradeStarted = true;
                allBlocksSent = false;
                // Zeroed so the first working run sends the request at once and the fourth resets
                // the box.
                blockCounter = 0;
                upgradeState = 0;
                stepCounter = 0;
                HandlerCanUp.add1STick(retryTask);
            }
        }
    }

    // Sends the start-upgrade frame
    public void sendUpgradeEnter() {
        // Both paths carry the same four bytes 19 78 02 17. The codec path adds the 0xE9 start
        // value, passed as 233.
        if (DataCanbus.sCanbusId == 8454438) {
            byte[] raw = {0x19, 0x78, 0x02, 0x17};
            // The raw path sends only the four bytes, without the 0xE9 start value.
            ToolkitDev.writeCanbusDirect(raw);
            ObjApp.getMsgView().log(LogType.CANBUS,
                    "WR OBD Update---->: " + Print.hex(raw, 0, 4));
        } else {
            DataAnalysis.sCanbus.realWrite(233, 25, 120, 2, 23);
        }
    }

    public final void resetState() {
        Log.d("CAN", "REQUEST MCU TO CANBUS UPDATE");
        // Called at the start of cmd(0), after the file read, and on retryTask's fourth working
        // run.
        HandlerCanUp.mcu2CanUpCmd();
    }

    // Sends one firmware block via serial or as a protocol frame prefixed with -23
    public void sendBlock(byte... bytes) {
        // On the codec path each byte is masked to 0..255 and prefixed with -23, the signed form
        // of 0xE9.
        if (DataCanbus.sCanbusId == 8454438) {
            // Raw bytes go out unchanged, with no 0xE9 prefix.
            ToolkitDev.writeCanbusDirect(bytes);
            ObjApp.getMsgView().log(LogType.CANBUS,
                    "WR OBD Update ---->: " + Print.hex(bytes, 0, bytes.length));
        } else {
            int[] frame = new int[bytes.length + 1];
            frame[0] = -23;
            for (int i = 1; i < frame.length; i++) {
                frame[i] = bytes[i - 1] & 0xFF;
            }
            DataAnalysis.sCanbus.realWrite(frame);
        }
    }

    /**
     * Every non-null chunk is logged, but bytes are buffered only once startUpgrade has loaded a
     * file. Replies are dispatched on the last buffered byte, with the byte before it as
     * qualifier.
     */
    @Override
    public void onReceive(byte[] bytes) {
        // Logged before the upgradeStarted check, so replies are visible even when idle.
        if (bytes != null) {
            ObjApp.getMsgView().log(LogType.CANBUS,
                    "OBD Update Rcv--> " + Print.hex(bytes, 0, bytes.length));
        }
        if (bytes == null || bytes.length <= 0 || !upgradeStarted) {
            return;
        }
        // A chunk that would overflow discards all earlier bytes, so a two-byte reply split across
        // that point loses its qualifier.
        if (rxLength + bytes.length > 1024) {
            rxLength = 0;
        }
        System.arraycopy(bytes, 0, rxBuffer, rxLength, bytes.length);
        rxLength += bytes.length;
        Log.d("CAN", Print.hex(bytes, 0, bytes.length));

        // Only the last byte of the buffer decides the action; earlier bytes in the same chunk are
        // ignored.
        switch (rxBuffer[rxLength - 1]) {
            // The buffer is kept, so a following 'U' sees 0xAA just before it.
            case (byte) 0xAA:    // 0xAA — set waitingAck
                waitingAck = true;
                return;
            case 0x53:           // 'S'
                if (waitingAck) waitingAck = false;
                // "BS" only reports the start; it still falls through to the advance below.
                if (rxLength >= 2 && rxBuffer[rxLength - 2] == 0x42) {
                    Log.d("CAN", "开始升级 2");
                    HandlerCanUp.update(2, 1);
                }
                // "RS" re-sends the block for the current upgradeState without advancing it.
                if (rxLength >= 2 && rxBuffer[rxLength - 2] == 0x52) {
                    int state = upgradeState;
                    if (state >= 2) {
                        int blk = state - 2;   // block index is upgradeState - 2
                        // Only whole 136-byte blocks are sent. A 300-byte file sends blocks 0 and
                        // 1, and never its last 28 bytes.
                        if ((blk + 1) * 136 <= firmwareLength) {
                            System.arraycopy(firmwareData, blk * 136, blockBuffer, 0, 136);
                            // Marks the last whole block, so a later 'E' reports completion.
                            if (blk + 1 == firmwareLength / 136) {
                                allBlocksSent = true;
                            }
                            sendBlock(blockBuffer);
                            Log.d("CAN", "升级中  " + (blk + 1) + "/" + (firmwareLength / 136));
                            HandlerCanUp.update(2, 2);
                            HandlerCanUp.update(1, 100);
                            // Reaches 100 on the last whole block; for example, block 2 of 2 gives
                            // 2*100/2.
                            HandlerCanUp.update(0, ((blk + 1) * 100) / (firmwareLength / 136));
                        }
                    }
                    // The buffer is cleared so the next reply's qualifier byte comes from new
                    // data.
                    rxLength = 0;
                    return;
                }
                // Any other 'S', including "BS", advances upgradeState and sends the next block.
                // State 2 sends block 0, and state 4 sends bytes 272 to 407.
                if (upgradeState >= 1) {
                    upgradeState++;
                    int blk = upgradeState - 2;
                    // A file under 136 bytes never passes this check, so the progress division by
                    // firmwareLength / 136 below never sees zero.
                    if ((blk + 1) * 136 <= firmwareLength) {
                        System.arraycopy(firmwareData, blk * 136, blockBuffer, 0, 136);
                        if (blk + 1 == firmwareLength / 136) {
                            allBlocksSent = true;
                        }
                        sendBlock(blockBuffer);
                        Log.d("CAN", "升级中  " + (blk + 1) + "/" + (firmwareLength / 136));
                        HandlerCanUp.update(2, 2);
                        HandlerCanUp.update(1, 100);
                        HandlerCanUp.update(0, ((blk + 1) * 100) / (firmwareLength / 136));
                    }
                }
                // Cleared even when no block was sent, such as an 'S' received while still
                // requesting.
                rxLength = 0;
                return;
            case 0x55:           // 'U'
                // A 'U' right after 0xAA, or a lone 'U' while waitingAck is set, only clears the
                // flag and leaves the buffer as is.
                if (rxLength >= 2 && rxBuffer[rxLength - 2] == (byte) 0xAA
                        || (rxLength == 1 && waitingAck)) {
                    waitingAck = false;
                    Log.d("CAN", "CAN盒未进升级模式");
                    if (upgradeState == 0) {
                        HandlerCanUp.update(2, 1);
                    }
                    // Returns without clearing the buffer, so the 0xAA stays in it.
                    return;
                }
                // A plain 'U' while requesting moves to state 1 and sends the enter frame.
                if (upgradeState == 0) {
                    upgradeState = 1;
                    sendUpgradeEnter();
                    Log.d("CAN", "开始升级 1");
                    HandlerCanUp.update(2, 1);
                }
                rxLength = 0;
                // The buffer is cleared in every case that reaches here, even when upgradeState is
                // not 0.
                return;
            case 0x45:           // 'E' — error or completion
                if (waitingAck) waitingAck = false;
                // In state 1, 'E' drops back to 0, the state in which retryTask sends requests.
                // The buffer is kept.
                if (upgradeState == 1) {
                    upgradeState = 0;
                    // Removing before adding keeps retryTask from being queued twice when it is
                    // already pending.
                    HandlerCanUp.remove1STick(retryTask);
                    HandlerCanUp.add1STick(retryTask);
                    return;
                }
                // "RE" reports event (2, 4). Otherwise, once the last block has gone out, 'E'
                // reports (2, 3).
                if (rxLength >= 2 && rxBuffer[rxLength - 2] == 0x52) {
                    Log.d("CAN", "升级出错");
                    HandlerCanUp.update(2, 4);
                } else if (allBlocksSent) {
                    Log.d("CAN", "升级完成");
                    HandlerCanUp.update(2, 3);
                }
                // Any other 'E', before all blocks are sent, is dropped silently along with the
                // buffer.
                rxLength = 0;
                return;
            // Any other last byte cancels waitingAck and keeps buffering.
            default:
                // The buffer is kept, so the next chunk's last byte is read with this byte as its
                // qualifier.
                if (waitingAck) waitingAck = false;
                return;
        }
    }

    @Override
    public void in() {}
}
