/*
 * Sends single commands to the MCU for command code 18 and ignores incoming data. handleCmd remaps
 * two values and wraps the value in a fixed four-byte payload. sendCommand frames that payload
 * with cmdid, the marker 0x2E and an inverted sum, then writes it three times. CommandPack
 * describes the matching receive format.
 */
package plugins.devs;

import android.util.Log;

import util.Print;

import dev.ToolkitDev;

public class CommandPlugin extends PluginDevice<CommandPlugin.CommandPack> {
    public final int commandCode = 18;

    public class CommandPack extends DataPack {
        public final int[] header4 = {46};

        @Override 
        public boolean dataCount(int length) {
            // The length is latched on the first call, masked to one byte, and kept for later
            // frames.
            if (this.len == null) {
                this.len = Integer.valueOf(length & 255);
            }
            return this.len != null;
        }

        @Override 
        public int[] header() {
            return this.header4;
        }

        /**
         * The checksum below adds both the type and the length bytes to the payload sum.
         */
        @Override 
        public boolean typeBefore() {
            return true;
        }

        @Override 
        public boolean checksum(int checksum) {
            boolean result = true;
            int sum = (this.type.intValue() & 255) + (this.len.intValue() & 255);
            for (int i = 0; i < this.len.intValue(); i++) {
                sum += this.data[i] & 255;
            }
            // The expected value is the low byte of the sum XOR 0xFF. For example, type 0x10,
            // length 1 and data 0x20 sum to 0x31, so the checksum is 0xCE.
            if ((checksum & 255) != ((sum & 255) ^ 255)) {
                result = false;
            }
            return result;
        }
    }

    public CommandPlugin(int receicerId, int cmdid) {
        super(receicerId, cmdid);
        this.pack = new CommandPack();
        this.pack.ready();
    }

    @Override 
    public boolean handleCmd(int cmdCode, int[] ints, float[] floats, String[] strings) {
        boolean result = false;
        Log.e("Device", String.format("Device receicerId: %2X, cmdid: %d", this.receicerId, this.cmdid) + " SEND DATA:" + Print.hex(ints, 0, ints.length));
        // Needs at least two ints, with ints[1] as the value. Values 11 and 12 become 15 and 16 in
        // the caller's own array before sending.
        if (cmdCode == 18 && ints.length > 1) {
            switch (ints[1]) {
                case 11:
                    ints[1] = 15;
                    break;
                case 12:
                    ints[1] = 16;
                    break;
            }
            // Example: ints[1] = 11 sends the payload 99 02 0F FF.
            this.sendCommand(new int[] { 153, 2, ints[1], 255 });
            result = true;
        }
        return result;
    }

    @Override 
    public void onHandle(int[] data) {
    }

    @Override 
    public PluginDevice<CommandPack>.Status findOrCreateStatus(int id) {
        return null;
    }

    // Frame: txId, 0x2E, payload, inverted sum of payload bytes; sent three times.
    public void sendCommand(int... values) {
        // Trace for payload 99 02 0F FF: the sum is 153+2+15+255 = 425, its low byte is 0xA9, and
        // XOR 0xFF gives 0x56. The frame is cmdid, 2E, 99, 02, 0F, FF, 56; the two header bytes
        // are not summed.
        int[] buf = new int[values.length + 2 + 1];
        buf[0] = this.cmdid;
        buf[1] = 46;
        for (int i = 0; i < values.length; i++) {
            buf[i + 2] = values[i] & 255;
        }
        buf[buf.length - 1] = 0;
        for (int i = 0; i < values.length; i++) {
            int[] out = buf;
            int sumIndex = buf.length - 1;
            out[sumIndex] = out[sumIndex] + (buf[i + 2] & 255);
        }
        // The mask drops the carry of the running sum before the inversion.
        buf[buf.length - 1] = (buf[buf.length - 1] & 255) ^ 255;
        Log.e("Device", String.format("Device receicerId: %2X, cmdid: %2X", this.receicerId, this.cmdid) + " SEND DATA:" + Print.hex(buf, 0, buf.length));
        for (int i = 0; i < 3; i++) {
            ToolkitDev.writeMcu(buf);
        }
    }
}
