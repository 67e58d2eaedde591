/*
 * Turns incoming 0x50 frames, which carry a button code and a count, into key events through
 * HandlerAnalysis.keyEvent. The code is looked up in KeyCanKeyTable, and codes 0x10 to 0x13 get
 * their own repeat handling. sendCommand is empty, so nothing is sent back. Pack frames input the
 * same way as in PluginCommon360_817.
 */
package plugins.devs;

import module.canbus.analysis.HandlerAnalysis;

public class PluginCommonJJKK_Bbutton extends BaseDevice<PluginCommonJJKK_Bbutton.Pack> {
    int CanKey=0x00;

    /**
     * Index of the last table entry matched with a non-zero code; later release frames use it.
     */
    int TemCanKey;

    @Override
    public void sendCommand(int... params) {

    }

    public PluginCommonJJKK_Bbutton(int receicerId, int cmdid) {
        super(receicerId, cmdid);
        pack = new Pack();
        pack.ready();
    }

    @Override
    public void onHandle(int[] datas) {
        switch (datas[0]) {
            case 0x50:
                int B0 = datas[2];
                int B1 = datas[3];

                CanKey = (B0&0xff);
                int i;
                // Linear search; when no entry matches, i ends equal to the table length.
                for(i=0;i<KeyCanKeyTable.length;i++) {
                    if(CanKey==KeyCanKeyTable[i][0])
                    {
                        if(CanKey!=0) {
                            TemCanKey=i;
                        }
                        break;
                    }
                }
                switch (CanKey) {
                    // B1 holds the repeat count; the key is pressed that many times, then released
                    case 0x10:
                        // Example: B1 3 gives three press events for key 7 and then one release.
                        // B1 0 gives only the release.
                        for(int n=0; n<(B1&0xff); n++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        break;
                    case 0x11:
                        for(int n=0; n<(B1&0xff); n++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        break;
                    case 0x12:
                        for(int n=0; n<(B1&0xff); n++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        break;
                    case 0x13:
                        for(int n=0; n<(B1&0xff); n++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        break;
                    // A non-zero count presses the matched key once; an unmatched code does
                    // nothing. A zero count releases the entry at TemCanKey, whatever code this
                    // frame carries. Before any match that index is 0, the key for code 0x01.
                    default:
                        if((B1&0xff) !=0)
                        {
                            if(i < KeyCanKeyTable.length)
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                        }	else {
                            if(i <= KeyCanKeyTable.length)
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                        }

                        break;
                }
                break;
            default:
                break;
        }
    }
    /**
     * Pairs of button code and key code for keyEvent. Codes 0x0E and 0x2A both give 13, and 0x01
     * and 0x2B both give 25.
     */
    int KeyCanKeyTable[][]={
            {0x01,25},
            {0x02,11},
            {0x03,5},
            {0x04,2},
            {0x05,21},
            {0x06,3},
            {0x07,4},
            {0x08,55},
            {0x09,12},
            {0x0A,1},
            {0x0B,38},
            {0x0C,6},
            {0x0D,76},
            {0x0E,13},
            {0x21,40},
            {0x22,41},
            {0x23,42},
            {0x24,43},
            {0x25,44},
            {0x26,45},
            {0x27,39},
            {0x28,64},
            {0x29,18},
            {0x2A,13},
            {0x2B,25},
            {0x2C,16},
            {0x2D,66},
            {0x2E,65},
            {0x2F,63},

    };

    /**
     * Same framing as the other plugin: header 46, type before length, then a sum checksum XORed
     * with 0xFF over type, length and data.
     */
    public class Pack extends DataPack {
        final int[] headerData = {46};

        @Override
        public boolean checksum(int b) {
            int size = (type & 0xFF) + (len & 0xFF);
            for (int i = 0; i < len; i++) {
                size += (data[i] & 0xFF);
            }
            return (b & 0xFF) == ((size ^ 0xFF) & 0xFF);
        }

        @Override
        public int[] header() {
            return headerData;
        }

        @Override
        public boolean dataCount(int b) {
            if (len == null) {
                len = b & 0xFF;
            }

            return len != null;
        }

        @Override
        public boolean typeBefore() {
            return true;
        }
    }
}
