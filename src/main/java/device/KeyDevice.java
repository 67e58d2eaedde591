/*
 * Turns key frames from a serial unit into ControlHub.sendKey calls. handleFrame looks up the bank
 * byte in keyTable and remembers the matched row in matchIndex, so a later frame with a zero count
 * can send the release for that row. Banks 0x10 to 0x13 skip the table and send a fixed key
 * several times.
 */
package device;

import app.canbus2.ControlHub;

public class KeyDevice extends SerialPlugin<KeyDevice.KeyEntry> {
    /**
     * Holds the bank byte data[2]; the local keyCode in handleFrame is the count byte data[3].
     */
    public int keyCode = 0;

    /**
     * Each row maps a bank byte to the key code passed to ControlHub.sendKey.
     */
    public int[][] keyTable = {{0x01, 25,},
            {0x02, 11,},
            {0x03, 5,},
            {0x04, 2,},
            {0x05, 21,},
            {0x06, 3,},
            {0x07, 4,},
            {0x08, 55,},
            {0x09, 12,},
            {0x0a, 1,},
            {0x0b, 38,},
            {0x0c, 6,},
            {0x0d, 76,},
            {0x0e, 13,},
            {0x21, 40,},
            {0x22, 41,},
            {0x23, 42,},
            {0x24, 43,},
            {0x25, 44,},
            {0x26, 45,},
            {0x27, 39,},
            {0x28, 64,},
            {0x29, 18,},
            {0x2a, 13,},
            {0x2b, 25,},
            {0x2c, 16,},
            {0x2D, 66,},
            {0x2E, 65,},
            {0x2F, 63,},
    };
    public int matchIndex;

    public KeyDevice(int rxId, int txId) {
        super(rxId, txId);
        protocol = new KeyEntry();
        protocol.loadHeader();
    }

    @Override
    public void handleFrame(int[] data) {
        if (data.length > 3 && data[0]== 0x50 ) {
            int keyBank = data[2];
            int keyCode = data[3];
            this.keyCode = keyBank&0xff;
            int i = 0;
            // After the loop, i is the matched row, or keyTable.length when the bank is absent.
            for ( i=0;i< keyTable.length;i++){
                if(this.keyCode==keyTable[i][0] ){
                    if (this.keyCode!=0){
                        matchIndex = i;
                    }
                    break;
                }
            }
            switch (this.keyCode){
                case 0x10:
                    // A count of 3 gives three sendKey(7, 0) calls followed by one sendKey(7, 1).
                    for (int k=0;k<(keyCode & 0xff);k++) {
                        ControlHub.sendKey(7, 0);
                    }
                    ControlHub.sendKey(7, 1);
                    break;
                case 0x11:
                    for (int k=0;k<(keyCode & 0xff);k++) {
                        ControlHub.sendKey(8, 0);
                    }
                    ControlHub.sendKey(8, 1);
                    break;
                case 0x12:
                    for (int k=0;k<(keyCode & 0xff);k++) {
                        ControlHub.sendKey(31, 0);
                    }
                    ControlHub.sendKey(31, 1);
                    break;
                case 0x13:
                    for (int k=0;k<(keyCode & 0xff);k++) {
                        ControlHub.sendKey(30, 0);
                    }
                    ControlHub.sendKey(30, 1);
                    break;
                default:
                    // A count of 0 sends argument 1 for the row in matchIndex, which may come from
                    // an earlier frame: {0x50, x, 0x02, 0} matches row 1 and sends key 11 with 1.
                    // A non-zero count sends argument 0 only when the bank is in the table.
                    if((keyCode & 0xff) ==0){
                        // release: use the last matched key
                        if (i <= keyTable.length) {
                            ControlHub.sendKey(keyTable[matchIndex][1], 1);
                        }
                    }else{
                        if (i < keyTable.length) {
                            ControlHub.sendKey(keyTable[i][1],0);
                        }
                    }
                    break;
            }
        }

    }

    public class KeyEntry extends FrameParser {

        // 0x2e
        public final int[] header11 = new int[]{0x2E};

        public KeyEntry( ) {
            super();
        }

        @Override
        public boolean verifyChecksum(int checksum) {
            // The inverted low byte of trailer, frameLength and the buffered bytes, as in the
            // climate parser.
            int calc = trailer & 0xFF;
            calc += frameLength & 0xFF;
            for (int i = 0; i < frameLength; i++) {
                calc += buffer[i] & 0xFF;
            }
            return (checksum & 0xFF) == ((calc & 0xFF) ^ 0xFF);
        }

        @Override
        public boolean readLength(int b) {
            if (frameLength == null) {
                frameLength = b & 0xFF;
            }
            return frameLength != null;
        }

        @Override
        public int[] getHeader() {
            return header11;
        }

        @Override
        public boolean needsHeaderCheck() {
            return true;
        }

    }
}
