package app.obd;

import dev.DataDev;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import util.IReceiver;
import util.HandlerRemove;

public class HeartbeatChannel extends BaseChannel implements IReceiver {
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar != 0)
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
            int dial = DataMain.sSteerAngle;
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
        EventMain.NE_STEER_ANGLE.addNotify(tickTask, 0);
        EventMain.NE_ACC_ON.addNotify(heartbeatTask, 0);
        EventMain.NE_BACKCAR.addNotify(pollTask, 1);

        cmdBuffer[0] = 0x21;
        cmdBuffer[1] = (byte) 8;
        cmdBuffer[2] = (byte) 6;
    }

    @Override
    public void onStop() {
        EventMain.NE_STEER_ANGLE.removeNotify(tickTask);
        EventMain.NE_ACC_ON.removeNotify(heartbeatTask);
        EventMain.NE_BACKCAR.removeNotify(pollTask);
    }

    /**
     * Build and send the heartbeat / level command, then send it again after two seconds.
     */
    public void sendHeartbeat() {
        checksumValue = 0;
        cmdBuffer[3] = (byte) (DataMain.sAccOn & 0xFF);
        cmdBuffer[4] = (byte) 2;
        cmdBuffer[5] = (byte) 1;
        cmdBuffer[6] = (byte) level;
        cmdBuffer[7] = (byte) 0;
        cmdBuffer[8] = (byte) 0;

        for (int i = 0; i < cmdBuffer.length - 1; i++) {
            checksumValue ^= cmdBuffer[i];
        }

        cmdBuffer[9] = (byte) checksumValue;

        send(cmdBuffer);
        HandlerRemove.getInstance().postDelayed(new Runnable() {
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
            DataDev.SERIAL_OBD.write(payload);
        }
    }

    /**
     * Incoming data is ignored.
     */
    @Override
    public void onReceive(byte[] payload) {
    }

    /**
     * For type 1, send the given values as raw bytes.
     */
    @Override
    public void cmd(int index, int[] data, float[] unused1, String[] unused2) {
        if (index != 1) return;
        if (data != null && data.length > 0) {
            byte[] buf = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                buf[i] = (byte) data[i];
            }
            send(buf);
        }
    }

    @Override
    public void register(IModuleCallback request, int timestamp, int observation) {
        super.registerCallbackWithMask(request, timestamp, observation);
    }

}
