/*
 * Builds a ten-byte command frame and queues it on AppState.pitchQueue whenever a ChannelTable
 * event fires. onStart subscribes the three tasks and writes header bytes 0–2, and onStop removes
 * the subscriptions. sendHeartbeat fills the rest of the frame, adds an XOR checksum and sends it
 * twice, two seconds apart. sendValues queues bytes that the caller supplies.
 */
package app.obd;

import protocol.AppState;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.util.ByteArrayListener;
import app.util.RemovableHandler;

public class HeartbeatChannel extends BaseChannel implements ByteArrayListener {
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // A poll event sends the frame only while DataState.pollEnabled is nonzero.
            if (DataState.pollEnabled != 0)
                sendHeartbeat();
        }
    };
    public Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            sendHeartbeat();
        }
    };
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            int dial = DataState.dialValue;
            // For example, dial 5 gives level 15 and dial 30 gives 10 | 0x80 = 138; a dial below 0
            // or above 40 leaves level unchanged, and that old value is still sent.
            if (dial <= 20 && dial >= 0) {
                // values up to 20 map to 20 - value
                level = (20 - dial);
            } else if (dial <= 40 && dial > 20) {
                // values above 20 map to value - 20 with the high bit set
                level = ((dial - 20) | 0x80);
            }
            sendHeartbeat();
        }
    };
    public byte[] cmdBuffer = new byte[10];
    public int checksumValue = 0;
    public int level = 0;

    @Override
    public void onStart() {
        ChannelTable.dialEvents.subscribe(tickTask, 0);
        ChannelTable.eventBus.subscribe(heartbeatTask, 0);
        ChannelTable.pollEvents.subscribe(pollTask, 1);

        // Only this method writes the header bytes, so a frame sent before onStart has zero in
        // bytes 0–2.
        cmdBuffer[0] = 0x21;
        cmdBuffer[1] = (byte) 8;
        cmdBuffer[2] = (byte) 6;
    }

    @Override
    public void onStop() {
        ChannelTable.dialEvents.unsubscribe(tickTask);
        ChannelTable.eventBus.unsubscribe(heartbeatTask);
        ChannelTable.pollEvents.unsubscribe(pollTask);
    }

    /**
     * Build and send the heartbeat / level command, then send it again after two seconds.
     */
    public void sendHeartbeat() {
        checksumValue = 0;
        cmdBuffer[3] = (byte) (DataState.accOn & 0xFF);
        cmdBuffer[4] = (byte) 2;
        cmdBuffer[5] = (byte) 1;
        cmdBuffer[6] = (byte) level;
        cmdBuffer[7] = (byte) 0;
        cmdBuffer[8] = (byte) 0;

        // XOR of bytes 0 through 8. Each byte is sign-extended to an int, but only the low eight
        // bits are stored in cmdBuffer[9].
        for (int i = 0; i < cmdBuffer.length - 1; i++) {
            checksumValue ^= cmdBuffer[i];
        }

        cmdBuffer[9] = (byte) checksumValue;

        send(cmdBuffer);
        // The delayed resend reads the shared cmdBuffer when it runs, so another sendHeartbeat
        // within those two seconds changes what gets resent.
        RemovableHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                send(cmdBuffer);
            }
        }, (long) 2000);
    }

    /**
     * Queue raw bytes for sending.
     */
    public synchronized void send(byte[] payload) {
        if (payload != null) {
            AppState.pitchQueue.enqueue(payload);
        }
    }

    /**
     * Incoming data is ignored.
     */
    @Override
    public void onBytes(byte[] payload) {
    }

    /**
     * For type 1, send the given values as raw bytes.
     */
    @Override
    public void sendValues(int index, int[] data, float[] unused1, String[] unused2) {
        if (index != 1) return;
        if (data != null && data.length > 0) {
            // Each int keeps only its low eight bits, so 300 becomes 44; any other index, or a
            // null or empty array, queues nothing.
            byte[] buf = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                buf[i] = (byte) data[i];
            }
            send(buf);
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int timestamp, int observation) {
        super.registerCallbackWithMask(request, timestamp, observation);
    }

}
