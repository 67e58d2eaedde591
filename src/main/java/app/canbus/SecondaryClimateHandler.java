package app.canbus;

import appcontext.AirControl;
import busdata.BusBuffer;
import busdata.CanResult;
import app.canbus2.CanbusKeys;
import servicehub.CanProtocol;

/**
 * Handles secondary climate control CAN messages.
 * Parses climate flags, temperature, level nibbles, button states and the display name.
 */
public class SecondaryClimateHandler extends BaseModule {
    public int statusCode;
    public int[][] codeMap;
    /**
     * Row of the last pressed code; 0xFF after a release, so a second release in a row applies no
     * key.
     */
    public int activeIndex;

    public SecondaryClimateHandler() {
        statusCode = 0x00;
        codeMap = new int[][] {
                {0x01, 0x07},
                {0x02, 0x08},
                {0x03, 0x04},
                {0x04, 0x03},
                {0x05, 0x02},
                {0x06, 0x12},
                {0x07, 0x0D},
                {0x08, 0x0C},
                {0x09, 0x1A},
                {0x0A, 0x26}
        };
    }

    @Override
    public void onInit() {
        ModuleConfig config = settings;
        config.pending = null;
        config.priority = 0x01;
        config.enabledFlag = 0x00;
        config.repeatFlag = 0x01;
        config.timeout = 0x00;
    }

    /**
     * Parses secondary climate CAN frames.
     * Routes: CMD 0x06 (climate flags), CMD 0x10 (steering angle),
     *         CMD 0x07 (temperature from byte2),
     *         CMD 0x0F (8 level nibbles), CMD 0x01 (button code in byte2, state 1/0 in byte3),
     *         CMD 0x7F (display name).
     */
    @Override
    public void parseFrame(byte[] frame, int idLength, int offset) {
        int fanA;
        int fanB;
        int fanC;
        int fanD;
        int temperature;
        switch (frame[idLength]) {

            // Climate flags; the order of the first two bits depends on the reverse flag
            case 0x06:
                byte control0 = frame[idLength + 0x02];
                if (CanBusState.reverseFlag == 0x01) {
                    CanbusFactory.sendParam(0x01, (control0 >> 0x07) & 0x01);
                    CanbusFactory.sendParam(0x02, (control0 >> 0x06) & 0x01);
                } else {
                    CanbusFactory.sendParam(0x01, (control0 >> 0x06) & 0x01);
                    CanbusFactory.sendParam(0x02, (control0 >> 0x07) & 0x01);
                }
                CanbusFactory.sendParam(0x03, (control0 >> 0x04) & 0x01);
                CanbusFactory.sendParam(0x04, (control0 >> 0x05) & 0x01);
                CanbusFactory.sendParam(0x05, (control0 >> 0x03) & 0x01);
                break;

            // Steering angle: values from 128 up are sent in the delta form
            case 0x10:
                if ((frame[idLength + 0x02] & 0xFF) >= 0x80) {
                    CanbusFactory.sendSteerAngleDelta(frame[idLength + 0x02], 0x00, 0x80, true, 0x20);
                } else {
                    CanbusFactory.sendSteerAngleRaw(frame[idLength + 0x02], 0x00, 0x00, 0x20);
                }
                break;

            // Temperature control: byte2 raw. >40 -> (raw-40)*10+1000, <=40 -> 1000-(40-raw)*10.
            case 0x07:
                int temperatureRaw = frame[idLength + 0x02] & 0xFF;
                if (temperatureRaw > 0xFF) {
                    break;
                }
                // Ten units per raw step around 40: raw 45 gives 1050, raw 40 gives 1000, raw 30
                // gives 900.
                if (temperatureRaw > 0x28) {
                    temperature = (temperatureRaw - 0x28) * 0x0A + 0x3E8;
                } else {
                    temperature = 0x3E8 - (0x28 - temperatureRaw) * 0x0A;
                }
                AirControl.setTemperature(temperature);
                break;

            // 8 nibble levels, each mapped (1 -> 0x09, 2 -> 0x06, 3 -> 0x03, 4 -> 0x00, else 0x0F)
            case 0x0F:
                // A byte of 0x80 or more sign-extends, so its upper nibble reads as 0xF8 to 0xFF
                // instead of 8 to 15; encodeLevel returns 0x0F for both.
                fanA = frame[idLength + 0x02] >> 0x04 & 0xFF;
                AirControl.setValue1(encodeLevel(fanA));
                fanB = frame[idLength + 0x02] & 0x0F;
                AirControl.setValue2(encodeLevel(fanB));
                fanC = frame[idLength + 0x03] >> 0x04 & 0xFF;
                AirControl.setValue3(encodeLevel(fanC));
                fanD = frame[idLength + 0x03] & 0x0F;
                AirControl.setValue4(encodeLevel(fanD));
                int fanE = frame[idLength + 0x04] >> 0x04 & 0xFF;
                AirControl.setValue5(encodeLevel(fanE));
                int fanF = frame[idLength + 0x04] & 0x0F;
                AirControl.setValue6(encodeLevel(fanF));
                int fanG = frame[idLength + 0x05] >> 0x04 & 0xFF;
                AirControl.setValue7(encodeLevel(fanG));
                int fanH = frame[idLength + 0x05] & 0x0F;
                AirControl.setValue8(encodeLevel(fanH));
                break;

            // Button state: match byte2 against codeMap, byte3 gives press (1) or release (0)
            case 0x01:
                byte status = frame[idLength + 0x02];
                byte button = frame[idLength + 0x03];
                statusCode = status & 0xFF;
                int mapIndex;
                for (mapIndex = 0x00; mapIndex < codeMap.length && statusCode != codeMap[mapIndex][0x00]; mapIndex++) {
                    // search code map for matching button code
                }
                // Code 0 or a code missing from codeMap leaves activeIndex as it was.
                if (mapIndex < codeMap.length && statusCode != 0x00) {
                    activeIndex = mapIndex;
                }
                int buttonState = button & 0xFF;
                // State 1 applies this frame's row with 0x00; state 0 applies the remembered row
                // with 0x01 and then clears it; any other state is ignored.
                if (buttonState == 0x01) {
                    if (mapIndex < codeMap.length) {
                        CanbusKeys.applyKeyValue(codeMap[mapIndex][0x01], 0x00);
                    }
                    break;
                } else if (buttonState == 0x00) {
                    if (activeIndex < codeMap.length && activeIndex != 0xFF) {
                        CanbusKeys.applyKeyValue(codeMap[activeIndex][0x01], 0x01);
                    }
                    activeIndex = 0xFF;
                    break;
                } else {
                    break;
                }

            // Display name
            case 0x7F:
                // offset minus 2 bytes from idLength + 2 become the name.
                CanbusFactory.setDisplayName(new String(frame, idLength + 0x02, offset - 0x02));
                break;
        }
    }

    /**
     * Maps a level nibble value.
     * 0x01 -> 0x09, 0x02 -> 0x06, 0x03 -> 0x03, 0x04 -> 0x00, other -> 0x0F.
     */
    public static int encodeLevel(int nibble) {
        // Levels 1 to 4 step down by 3 from 0x09 to 0x00; any other nibble, 0 included, gives
        // 0x0F.
        switch (nibble) {
            case 0x01:
                return 0x09;
            case 0x02:
                return 0x06;
            case 0x03:
                return 0x03;
            case 0x04:
                return 0x00;
            default:
                return 0x0F;
        }
    }

    /**
     * When slotIndex >= 0 and < 0x07, passes the slot value via CanProtocol.sendIntArray.
     */
    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int slotIndex, int flag) {
        if (slotIndex >= 0x00 && slotIndex < 0x07) {
            CanProtocol.sendIntArray(buffer, slotIndex, CanBusState.slotValues[slotIndex]);
        }
    }

    @Override
    public CanResult queryState(int an, int[] bn, float[] cn, String[] dn) {
        return null;
    }

    @Override
    public void sendValues(int an, int[] bn, float[] cn, String[] dn) {
    }

    @Override
    public void onRelease() {
    }
}
