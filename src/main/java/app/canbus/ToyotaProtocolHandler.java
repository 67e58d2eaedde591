/*
 * Turns CAN frames into tire readings with an alarm, door bits, a wheel angle, climate parameters
 * and a display name built from vehicle bytes. It also sends a repeated command whose second data
 * value alternates. parseFrame switches on data[offset] and reads payload from offset + 2. Tire
 * frames compare against the CommandPackets.defaultLevel fields stored from the previous tire
 * frame. toggle is the only field this class changes; onInit registers nothing and onRelease is
 * empty.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import appcontext.AirControl;
import appcontext.SourceState;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import protocol.CanSender;
import servicehub.CanProtocol;

public class ToyotaProtocolHandler extends BaseModule {
    /**
     * Chosen by toggle: the first send uses 34, the second 204, the third 34 again.
     */
    public int[] valueTable = new int[]{34, 204};
    public int toggle = 0;

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.mainMode = 1;
        this.settings.subMode = 1;
        this.settings.keyMode = 1;
        this.settings.extraMode = 0;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public CanResult queryState(int type, int[] outData, float[] outVal, String[] outData2) {
        return null;
    }

    @Override
    public void sendValues(int type, int[] data, float[] val, String[] str) {
        // Null or empty data, or a type other than 0, sends nothing and leaves toggle unchanged.
        if (type == 0 && data != null && data.length > 0) {
            // Alternates between the two table values on each send
            int mappedValue = this.valueTable[this.toggle % 2];
            // lockState 213 or 214 selects a trailing argument of 1 or 2, and each sends the same
            // packet three times. Any other lockState sends nothing, yet toggle still advances.
            if (CanBusState.lockState == 213) {
                CanSender.sendMcuData(227, 51, 5, data[0], mappedValue, 37, 1, 170);
                CanSender.sendMcuData(227, 51, 5, data[0], mappedValue, 37, 1, 170);
                CanSender.sendMcuData(227, 51, 5, data[0], mappedValue, 37, 1, 170);
            } else if (CanBusState.lockState == 214) {
                CanSender.sendMcuData(227, 51, 5, data[0], mappedValue, 37, 2, 170);
                CanSender.sendMcuData(227, 51, 5, data[0], mappedValue, 37, 2, 170);
                CanSender.sendMcuData(227, 51, 5, data[0], mappedValue, 37, 2, 170);
            }
            this.toggle = (this.toggle + 1) % 2;
        }
    }


    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int mask, int extra) {
        // Masks outside 0..97 return before slotValues is indexed.
        if (mask < 0 || mask >= 98) return;
        CanProtocol.update(buffer, mask, CanBusState.slotValues[mask]);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int t;

        // data[offset] is the frame type; payload begins at offset + 2, and other types are
        // ignored.
        switch (data[offset + 0]){
            case 0x3:
                int low = data[offset+2] & 0xFF;
                int high = data[offset+3] & 0xFF;
                int lowCap = data[offset+4] & 0xFF;
                int highCap = data[offset+5] & 0xFF;
                // All four pressure bytes zero clears the alarm. The negated test raises it only
                // when some byte differs from the stored ones and SourceState.state is 0; it then
                // sets countdownK to 4 and posts countdownTask.
                if (low == 0 && high == 0 && lowCap == 0 && highCap == 0) {
                    AirControl.setTireAlarm(0);
                } else if (!((CommandPackets.defaultLevelG == low && CommandPackets.defaultLevelH == high && CommandPackets.defaultLevelI == lowCap && CommandPackets.defaultLevelJ == highCap) || SourceState.state != 0)) {
                    AirControl.setTireAlarm(1);
                    CommandPackets.countdownK = 4;
                    CanbusKeys.post(CommandPackets.countdownTask);
                }
                // Only bytes 2 to 5 are stored, after the comparison, whatever its outcome.
                CommandPackets.defaultLevelG = low;
                CommandPackets.defaultLevelH = high;
                CommandPackets.defaultLevelI = lowCap;
                CommandPackets.defaultLevelJ = highCap;
                // Bytes 2-5 are pressures and bytes 6-9 temperatures, each in front-left,
                // front-right, rear-left, rear-right order and converted by convertTireValue.
                AirControl.setFrontLeftPressure(CommandPackets.convertTireValue(data[offset+2] & 0xFF));
                AirControl.setFrontRightPressure(CommandPackets.convertTireValue(data[offset+3] & 0xFF));
                AirControl.setRearLeftPressure(CommandPackets.convertTireValue(data[offset+4] & 0xFF));
                AirControl.setRearRightPressure(CommandPackets.convertTireValue(data[offset+5] & 0xFF));
                AirControl.setFrontLeftTemp(CommandPackets.convertTireValue(data[offset+6] & 0xFF));
                AirControl.setFrontRightTemp(CommandPackets.convertTireValue(data[offset+7] & 0xFF));
                AirControl.setRearLeftTemp(CommandPackets.convertTireValue(data[offset+8] & 0xFF));
                AirControl.setRearRightTemp(CommandPackets.convertTireValue(data[offset+9] & 0xFF));
                break;
            case 0x24:
                int rightFrontDoor = data[offset+2];
                // reverseFlag swaps bits 0 and 1 between params 1 and 2; bits 2, 3, 4 and 5 go to
                // params 3, 4, 5 and 0 either way.
                if(CanBusState.reverseFlag == 0){
                    CanbusFactory.sendParam(1, 0x01 & (rightFrontDoor >> 0));
                    CanbusFactory.sendParam(2, 0x01 & (rightFrontDoor >> 1));
                } else {
                    CanbusFactory.sendParam(1, 0x01 & (rightFrontDoor >> 1));
                    CanbusFactory.sendParam(2, 0x01 & (rightFrontDoor >> 0));
                }


                CanbusFactory.sendParam(4, 0x01 & (rightFrontDoor >> 3));
                CanbusFactory.sendParam(3, 0x01 & (rightFrontDoor >> 2));
                CanbusFactory.sendParam(5, 0x01 & (rightFrontDoor >> 4));
                CanbusFactory.sendParam(0, 0x01 & (rightFrontDoor >> 5));
                break;
            case 0x29:
                byte leftRearWindow = data[offset+2];
                byte rightRaerWindow = data[offset+3];
                // Byte 2 is passed first and byte 3 second, with false and 380 fixed.
                CanbusFactory.sendWheelAngle(leftRearWindow, rightRaerWindow, false, 380);
                break;
            case 0x55:{
                // The reversetemp property swaps which of bytes 2 and 3 reaches param 27 and which
                // reaches param 28. Raw 36 becomes -2, 64 becomes -3, anything below 10 becomes
                // -1, and other values pass through: 5 gives -1 and 44 gives 44.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    t = data[offset + 2] & 0xff;
                    if (t == 36) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (t == 64) {
                        CanbusFactory.sendParam(28, -3);
                    } else if (t < 10) {
                        CanbusFactory.sendParam(28, -1);
                    } else {
                        CanbusFactory.sendParam(28, data[offset + 2] & 0xff);
                    }

                    t = data[offset + 3] & 0xff;
                    if (t == 36) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (t == 64) {
                        CanbusFactory.sendParam(27, -3);
                    } else if (t < 10) {
                        CanbusFactory.sendParam(27, -1);
                    } else {
                        CanbusFactory.sendParam(27, data[offset + 3] & 0xff);
                    }
                }else{
                    t = data[offset+2] & 0xff;
                    if(t == 0x24){
                        CanbusFactory.sendParam(27, -2);
                    }else if(t == 0x40){
                        CanbusFactory.sendParam(27, -3);
                    }else if(t < 0x0A){
                        CanbusFactory.sendParam(27,-1);
                    }else{
                        CanbusFactory.sendParam(27, data[offset+2] & 0xff);
                    }

                    t = data[offset+3] & 0xff;
                    if(t == 0x24){
                        CanbusFactory.sendParam(28, -2);
                    }else if(t == 0x40){
                        CanbusFactory.sendParam(28, -3);
                    }else if(t < 0x0A){
                        CanbusFactory.sendParam(28,-1);
                    }else{
                        CanbusFactory.sendParam(28, data[offset+3] & 0xff);
                    }
                }

                // Byte 4 packs two nibbles: the low one is param 21, the high one the mode read
                // below.
                CanbusFactory.sendParam(21, (data[offset+4] >> 0) & 0x0F);

                // High nibble selects which of params 18, 19 and 20 are set
                int blowWindow = 0;
                int blowBody = 0;
                int blowFoot = 0;
                // Mode 1 sets param 19; 2 sets params 19 and 20; 3 sets param 20; 4 sets params 18
                // and 20; 6 sets param 18. Modes 0, 5 and 7 to 15 leave all three at 0. The 0x0F
                // mask removes the byte's sign extension.
                t = (data[offset+4] >> 4) & 0x0F;
                if(t == 1){
                    blowBody = 1;
                } else if(t == 2){
                    blowBody = 1;
                    blowFoot = 1;
                } else if(t == 3){
                    blowFoot = 1;
                } else if(t == 4){
                    blowWindow = 1;
                    blowFoot = 1;
                } else if(t == 6){
                    blowWindow = 1;
                }
                CanbusFactory.sendParam(18, blowWindow);
                CanbusFactory.sendParam(19, blowBody);
                CanbusFactory.sendParam(20, blowFoot);

                // Byte 5 holds four 2-bit fields sent out of bit order: bits 0-1, 4-5, 2-3 and 6-7
                // go to params 29, 30, 31 and 32.
                CanbusFactory.sendParam(29,(data[offset+5] >> 0) & 0x03);
                CanbusFactory.sendParam(30,(data[offset+5] >> 4) & 0x03);
                CanbusFactory.sendParam(31,(data[offset+5] >> 2) & 0x03);
                CanbusFactory.sendParam(32,(data[offset+5] >> 6) & 0x03);

                // Bits 0, 1, 2, 5 and 6 of byte 6 feed single-bit params; bits 3, 4 and 7 are not
                // read.
                CanbusFactory.sendParam(13, (data[offset+6] >> 0) & 0x01);
                CanbusFactory.sendParam(11, (data[offset+6] >> 1) & 0x01);
                CanbusFactory.sendParam(14, (data[offset+6] >> 2) & 0x01);
                CanbusFactory.sendParam(65, (data[offset+6] >> 5) & 0x01);
                CanbusFactory.sendParam(16, (data[offset+6] >> 6) & 0x01);

                // Param 12 takes two bits here, so it can reach 3.
                CanbusFactory.sendParam(12,(data[offset+7] >> 0) & 0x03);

                // 255 sends 0; any other raw t sends 600 + t * 10, so 25 gives 850. Byte 8 is not
                // read.
                t = data[offset+9] & 0xff;
                if(t == 255){
                    AirControl.setOutdoorTemp(0);
                }else{
                    AirControl.setOutdoorTemp(600 + (t * 10));
                }
                break;
            }
            case 0x57:{
                String carInfo;
                // Bytes 2 and 3 equal to 2 and 6 add fixed labels; other values add Null followed
                // by the number, such as Null5_.
                if (data[offset + 2] == 2) {
                    carInfo = "Toyota_";
                } else {
                    carInfo = "Null" + (int) data[offset + 2] + "_";
                }
                if (data[offset + 3] == 6) {
                    carInfo += "Tundra_";
                } else {
                    carInfo += "Null" + (int) data[offset + 3] + "_";
                }
                // Bytes stay signed, so byte 4 of 23 gives 2023, while raw values of 128 or more
                // give less than 2000. Example: bytes 2, 6, 23, 1, 3, 7 end the name in
                // _2023_1_3_V7.
                carInfo += (data[offset + 4] + 2000) + "_";
                carInfo += (int) data[offset + 5] + "_";
                carInfo += (int) data[offset + 6] + "_";
                CanbusFactory.setDisplayName(carInfo + "V" + (int) data[offset + 7]);
                break;
            }
            default:
                break;
        }
    }
}
