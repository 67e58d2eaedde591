/*
 * Decodes CAN frames into a steering angle, eight radar levels, a back-car arm state and, for
 * frame type 1, a packed set of status values sent as numbered parameters. Types 2, 3 and 4 return
 * inside the switch. Only type 1 breaks out to the decoding that follows the switch, and unknown
 * types return. No state is kept between frames, and cmd and get answer nothing.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;
import util.ModuleCallbackList;

/**
 * CAN bus handler for climate status, radar levels, steering angle and back-car state.
 */
public class CanbusRadioControl extends BaseModule {

    @Override
    public void onInit() {
        settings.packages = null;
        settings.initMode = 0;
        settings.activeFlag = 1;
        settings.variant = 0;
        settings.option = 0;
    }

    @Override
    public void onRelease() {
    }

    /**
     * Parses an incoming CAN bus frame.
     *
     * @param data   Raw frame bytes
     * @param offset Start index of this frame
     * @param length Total length of this frame
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Signed first byte selects the frame type.
        int id = data[offset];

        switch (id) {

            // Climate status
            case 1:
                // break rather than return: this is the only case that reaches the decoding after
                // the switch.
                break;

            // Steering angle
            case 2:
                // A single signed byte carries the angle, passed with false and 100 as given.
                CanbusFactory.sendSteerAngleSigned8(data[offset + 2], false, 100);
                return;

            // Radar levels
            case 3:
                if (CanBusState.isEnabled()) {
                    // Bytes 2 to 5 feed the front sensors and bytes 6 to 9 the rear, each read
                    // unsigned and converted by encodeDelay.
                    HandlerMain.radarFl(CommandPackets.encodeDelay(data[offset + 2] & 0xFF));
                    HandlerMain.radarFml(CommandPackets.encodeDelay(data[offset + 3] & 0xFF));
                    HandlerMain.radarFmr(CommandPackets.encodeDelay(data[offset + 4] & 0xFF));
                    HandlerMain.radarFr(CommandPackets.encodeDelay(data[offset + 5] & 0xFF));
                    HandlerMain.radarRl(CommandPackets.encodeDelay(data[offset + 6] & 0xFF));
                    HandlerMain.radarRml(CommandPackets.encodeDelay(data[offset + 7] & 0xFF));
                    HandlerMain.radarRmr(CommandPackets.encodeDelay(data[offset + 8] & 0xFF));
                    HandlerMain.radarRr(CommandPackets.encodeDelay(data[offset + 9] & 0xFF));
                }
                return;

            // Back-car state
            case 4:
                if (CanBusState.isEnabled()) {
                    // Bit 0 of byte 3 sets the back-car arm state to 1 or 0.
                    if ((data[offset + 3] & 1) != 0) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                return;

            default:
                return;
        }

        // In byte 2, the low nibble goes to parameter 21 and the high nibble selects the arrow
        // mode and two flags.
        int b3 = data[offset + 2] & 0xFF;
        int keyId = b3 & 0x0F;
        CanbusFactory.sendParam(21, keyId);
            int navEvent = b3 >> 4;

            int arrowMode = 0;
            boolean showNav = false;
            boolean showRemaining = false;

            // High nibble 3 gives arrow 0 with parameter 20 on, 4 gives arrow 1 with 20 on, and 5
            // gives arrow 1 with both flags off. Nibble 1 turns 19 on, and 2 turns 19 and 20 on.
            // Nibble 0 and nibbles 6 to 15 leave all three at 0. For example, byte 0x47 sends 7 to
            // 21, then 1, 1, 0 to 18, 20, 19.
            if (navEvent == 3) {
                arrowMode = 0;
                showNav = true;
                showRemaining = false;
            } else if (navEvent == 4) {
                arrowMode = 1;
                showNav = true;
                showRemaining = false;
            } else if (navEvent == 5) {
                arrowMode = 1;
                showNav = false;
                showRemaining = false;
            } else if (navEvent == 1) {
                showRemaining = true;
                showNav  = false;
            } else if (navEvent == 2) {
                showRemaining = true;
                showNav = true;
            }

            CanbusFactory.sendParam(18, arrowMode);
            CanbusFactory.sendParam(20, showNav ? 1 : 0);
            CanbusFactory.sendParam(19, showRemaining ? 1 : 0);

            int high_second_byte = data[offset + 3] & 0xFF;
            int low_second_byte  = data[offset + 4] & 0xFF;
            // When the property is set, bytes 3 and 4 are exchanged before decoding, so each
            // side's parameters take the other byte.
            boolean reversed = SystemProperties.getBoolean("persist.fyt.reversetemp", false);

                if (reversed) {
                    // Swap them if the system property is set
                    int temp = high_second_byte;
                    high_second_byte = low_second_byte;
                    low_second_byte = temp;
                }

                // Upper 7 bits carry the value, bit 0 a flag
                int temp2 = (high_second_byte >> 1) & 127;
                boolean differentialLeft = (high_second_byte & 0b00000001) != 0;
                boolean changeHappenLeft = true;
                if (!differentialLeft)
                    changeHappenLeft = false;
                if (!changeHappenLeft) {
                    CanbusFactory.sendParam(29, 0);
                } else {
                    CanbusFactory.sendParam(29, 1);
                }

                // Left value goes to parameter 27, and its flag went to parameter 29 just above.
                CanbusFactory.sendParam(27, temp2);


                // Second byte is decoded the same way, and both its flag and its value are sent to
                // parameter 28.
                int temp3 = (low_second_byte >> 1) & 127;
                boolean differentialRight = (low_second_byte & 0b00000001) != 0;
                boolean changeHappenRight = true;
                if (!differentialRight)
                    changeHappenRight = false;
                if (!changeHappenRight) {
                    CanbusFactory.sendParam(28, 0);
                } else {
                    CanbusFactory.sendParam(28, 1);
                }
                CanbusFactory.sendParam(28, temp3);

                int steerData = data[offset + 5] & 0xFF;

                // Bits 7, 6, 5 and 4 of byte 5 are single flags sent to parameters 16, 13, 14 and
                // 65.
                boolean shouldScrollAutomatically = (steerData >> 7 & 1) != 0;
                boolean hasGpsSymbol                          = (steerData >> 6 & 1) != 0;
                boolean shouldNotFlickerOnSpeedBump = (steerData >> 5 & 1) != 0;
                boolean ignorePhoneData           = (steerData >> 4 & 1) != 0;

                // Parameter 12 is set when bits 2-3 equal 2, and parameter 11 when bits 0-1 equal
                // 2. For example, 0x0A sets both, while 0x09 sets only 12.
                int totalDigits = steerData & 0b00001111;
                int actualDigits = totalDigits >> 2;
                boolean GpsSpeed_text = actualDigits == 2;
                boolean GpsSpeed_number   = (steerData & 0b00000011) == 2;


                CanbusFactory.sendParam(16, shouldScrollAutomatically ? 1 : 0);
                CanbusFactory.sendParam(13, hasGpsSymbol                  ? 1 : 0);
                CanbusFactory.sendParam(14, shouldNotFlickerOnSpeedBump              ? 1 : 0);
                CanbusFactory.sendParam(65, ignorePhoneData               ? 1 : 0);
                CanbusFactory.sendParam(12, GpsSpeed_text                   ? 1 : 0);
                CanbusFactory.sendParam(11, GpsSpeed_number                  ? 1 : 0);
                return;
        }

    /**
     * Handles output values to be sent to the vehicle via CANBus.
     */
    @Override
    public void cmd(int protocol, int[] intData, float[] floatData, String[] strData) {
        // No protocol is handled; every call returns at once.
        switch (protocol) {
            default:
                return;
        }
    }

    @Override
    public void register(IModuleCallback callback, int index, int eventMask) {
        // Indices outside 0..97 are dropped. A valid registration immediately receives the current
        // slot value.
        if (index < 0 || index >= 98) {
            return;
        }
        ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }
}
