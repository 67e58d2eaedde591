/*
 * Decodes four frame types from the bus into numbered parameters through CanbusFactory, and sends
 * two MCU command frames on request. parseFrame reads the type byte after offset: 0x76 carries
 * climate bits and two temperature bytes, 0x7A a set of flags, 0x7B settings fields, and 0xF0 a
 * display name. onInit picks a layout from the screen orientation. registerCallbackWithMask sends
 * the stored slot value for ids 0..118. The module keeps no state of its own between frames.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;

public class PanelModule2 extends BaseModule {
    @Override
    public void onInit() {
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.option1 = 1;
        settings.option2 = 1;
        settings.option3 = 0;
        settings.option4 = 0;
        // Configuration orientation 1 is portrait, which selects layout 0. Landscape or undefined
        // selects layout 1.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            settings.layout = 0;
        } else {
            settings.layout = 1;
        }
    }

    @Override
    public CanbusLib.CanResult queryState(int id, int[] intParams, float[] floatParams, String[] stringParams) {
        // Returns null for every id.
        return null;
    }

    @Override
    public void sendValues(int id, int[] values, float[] floatValues, String[] stringParams) {
        // Id 1 needs at least three values and id 2 at least two. Null or shorter input, and any
        // other id, sends nothing.
        switch(id) {
            case 1:
                if (values != null && values.length > 2) {
                    MessageSender.CommandSender.sendMcuData(227, 3, 128, values[0], values[1], values[2]);
                }
                break;
            case 2:
                if (values != null && values.length > 1) {
                    MessageSender.CommandSender.sendMcuData(227, 2, 112, values[0], values[1]);
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        // Bytes are read as offset + n, which equals pos1 + n - 1, so offset + 2 is the first byte
        // after the type.
        int pos1 = offset + 1;
        byte frameType = buffer[pos1];
        switch(frameType) {
            case 0x76:
                int pos2 = offset + 2;
                int _state1 = buffer[pos2];
                int pos3 = offset + 3;
                int _state2 = buffer[pos3];
                int pos6 = offset + 6;
                int _state3 = buffer[pos6];
                int pos9 = offset + 9;
                int _state4 = buffer[pos9];
                // These bytes are read signed, but each field is shifted and then masked, so sign
                // extension never reaches a result. Parameter 12 collapses its two-bit field to 0
                // or 1.
                CanbusFactory.sendParam(10, (_state1 >> 6) & 1);
                CanbusFactory.sendParam(12, ((_state1 >> 4) & 3) == 0 ? 0 : 1);
                CanbusFactory.sendParam(16, (_state2 >> 7) & 1);
                CanbusFactory.sendParam(11, (_state2 >> 6) & 1);
                CanbusFactory.sendParam(13, (_state2 >> 5) & 1);
                CanbusFactory.sendParam(14, (_state2 >> 4) & 1);
                int pos4 = offset + 4;
                int _front = buffer[pos4];
                int pos5 = offset + 5;
                int _rear = buffer[pos5];

                // With the property set, the two temperature bytes trade places before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    _front = buffer[pos5];
                    _rear = buffer[pos4];
                }
                // bits 1..7 hold the whole degrees, bit 0 adds a half degree
                int _fotemp = (_front >> 1) & 0xFF;
                // After the shift, 0x12 and 0x20 are the endpoints, reported as -2 and -3. Values
                // strictly between them become tenths: raw 0x2D gives 0x16 = 22 with bit 0 set, so
                // 225 is sent. Anything outside 0x12..0x20 sends no parameter 27.
                if (_fotemp == 0x12) {
                    CanbusFactory.sendParam(27, -2);
                } else if (_fotemp == 0x20) {
                    CanbusFactory.sendParam(27, -3);
                } else if (_fotemp > 0x12 && _fotemp < 0x20) {
                    int param = _front & 1;
                    if (param == 0) {
                        CanbusFactory.sendParam(27, _fotemp * 10);
                    } else if (param == 1) {
                        CanbusFactory.sendParam(27, _fotemp * 10 + 5);
                    }
                }
                // Same decoding as the front byte, sent as parameter 28.
                int _rotemp = (_rear >> 1) & 0xFF;
                if (_rotemp == 0x12) {
                    CanbusFactory.sendParam(28, -2);
                } else if (_rotemp == 0x20) {
                    CanbusFactory.sendParam(28, -3);
                } else if (_rotemp > 0x12 && _rotemp < 0x20) {
                    int param = _rear & 1;
                    if (param == 0) {
                        CanbusFactory.sendParam(28, _rotemp * 10);
                    } else if (param == 1) {
                        CanbusFactory.sendParam(28, _rotemp * 10 + 5);
                    }
                }
                
                
                
                CanbusFactory.sendParam(65, (_state3 >> 7) & 1);
                CanbusFactory.sendParam(20, (_state3 >> 6 ) & 1);
                CanbusFactory.sendParam(19, (_state3 >> 5 ) & 1);
                CanbusFactory.sendParam(18, (_state3 >> 4 ) & 1);
                CanbusFactory.sendParam(21, _state3 & 0xF);
                // Byte 9 splits into two nibbles, for parameters 29 and 30.
                CanbusFactory.sendParam(29, (_state4 >> 4) & 0xF);
                CanbusFactory.sendParam(30, _state4 & 0xF);
                return;
            case 0x7A:
                // Bits 2 to 7 of byte 4 become flags, and reverseFlag swaps bits 7 and 6 between
                // parameters 1 and 2.
                int _state5 = buffer[offset + 4];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (_state5 >> 7) & 1);
                    CanbusFactory.sendParam(2, (_state5 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (_state5 >> 6) & 1);
                    CanbusFactory.sendParam(2, (_state5 >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (_state5 >> 5) & 1);
                CanbusFactory.sendParam(4, (_state5 >> 4) & 1);
                CanbusFactory.sendParam(5, (_state5 >> 3) & 1);
                CanbusFactory.sendParam(0, (_state5 >> 2) & 1);
                return;
            case 0x7B:
                int _state6 = buffer[offset + 2];
                int _state7 = buffer[offset + 3];
                int _state8 = buffer[offset + 4];
                int _state9 = buffer[offset + 5];
                int _state10 = buffer[offset + 6];
                int _state11 = buffer[offset + 7];
                int _state12 = buffer[offset + 8];
                int _state13 = buffer[offset + 9];
                // Parameter ids do not follow bit order, so check each shift against its id when
                // editing. Parameters 100, 104 and 114 are two-bit fields.
                CanbusFactory.sendParam(98, (_state6 >> 0 ) & 1);
                CanbusFactory.sendParam(99, (_state6 >> 1 ) & 1);
                CanbusFactory.sendParam(100, (_state6 >> 3 ) & 3);
                CanbusFactory.sendParam(101, (_state6 >> 2 ) & 1);
                CanbusFactory.sendParam(105, (_state7 >> 2 ) & 1);
                CanbusFactory.sendParam(102, (_state7 >> 3 ) & 1);
                CanbusFactory.sendParam(111, (_state7 >> 0 ) & 1);
                CanbusFactory.sendParam(112, (_state7 >> 1 ) & 1);
                // The low nibble is multiplied by 10, so 0x07 gives 70.
                CanbusFactory.sendParam(103, (_state8 & 0xF) * 10);
                CanbusFactory.sendParam(104, (_state8 >> 5 ) & 3);
                CanbusFactory.sendParam(106, (_state9 >> 0 ) & 1);
                CanbusFactory.sendParam(107, (_state9 >> 1 ) & 1);
                CanbusFactory.sendParam(108, (_state9 >> 2 ) & 1);
                CanbusFactory.sendParam(109, (_state9 >> 3 ) & 1);
                CanbusFactory.sendParam(110, (_state9 >> 5 ) & 1);
                CanbusFactory.sendParam(113, (_state9 >> 4 ) & 1);
                CanbusFactory.sendParam(114, (_state10 >> 0 ) & 3);
                CanbusFactory.sendParam(115, (_state10 >> 2 ) & 1);
                // Bytes 7 to 9 are passed whole, as 0..255.
                CanbusFactory.sendParam(116, (_state11 >> 0 ) & 0xFF);
                CanbusFactory.sendParam(117, (_state12 >> 0 ) & 0xFF);
                CanbusFactory.sendParam(118, (_state13 >> 0 ) & 0xFF);
                return;
            case (byte) 0xF0:
                // The name is decoded with the platform default charset from the length - 2 bytes
                // that follow the type byte.
                CanbusFactory.setDisplayName(new String(buffer, pos1 + 1, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer buf, int id, int mask) {
        // Ids outside 0..118 are ignored. For an id in range, the stored slot value is sent
        // straight to the buffer.
        if (id >= 0 && id < 119) {
            ServiceHub.CanProtocol.sendInts(buf, id, CanBusState.slotValues[id]);
        }
    }
}
