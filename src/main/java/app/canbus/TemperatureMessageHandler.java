/*
 * Decodes incoming CAN frames by their first byte and publishes the decoded fields as numbered
 * parameters through CanbusFactory, or as ints to CanBusState.widgetSlots for the type-4 frame.
 * Frames of type 17 are turned into key press and release events, with tickCount, selectedIndex
 * and resetTask carrying the key state from one frame to the next. onInit sets the module settings
 * and registers a command listener that onRelease removes, so the two calls are meant to run as a
 * pair. sendValues writes outgoing packets, and registerCallbackWithMask replays a stored slot
 * value to a new listener.
 */
package app.canbus;

import android.os.SystemClock;
import android.os.SystemProperties;

import app.bus.BusBuffer;
import app.bus.CanResult;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.context.AirControl;
import app.context.EventBus;
import app.context.SourceState;
import app.link.CanbusSender;
import app.util.ModuleCallbackList;

public class TemperatureMessageHandler extends BaseModule {
    /**
     * Zero means no key press is being handled; a press frame only sends a key while this is zero,
     * so repeated press frames for a held key do not resend it.
     */
    public byte tickCount = 0;
    public int currentValue = 0;
    /**
     * Row of valueMap for the last matched key code, reset to 255 after a release frame so a later
     * release sends nothing.
     */
    public int selectedIndex;
    /**
     * Each run increments tickCount; once it passes 5, the task removes itself from CanbusKeys and
     * clears the count.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            TemperatureMessageHandler.this.tickCount++;
            if (TemperatureMessageHandler.this.tickCount > 5) {
                CanbusKeys.removeCallbacks(TemperatureMessageHandler.resetTaskOf(TemperatureMessageHandler.this));
                TemperatureMessageHandler.this.tickCount = 0;
            }
        }
    };
    // Received key code -> mapped key
    public int[][] valueMap = new int[][]{{1, 3}, {2, 4}};

    /**
     * Lets the anonymous runnable reach its own field through the enclosing instance.
     */
    public static Runnable resetTaskOf(TemperatureMessageHandler handler) {
        return handler.resetTask;
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        ModuleConfig config = this.settings;
        config.enabled = 1;
        config.keyEnabled = 1;
        config.modeEnabled = 0;
        config.extraEnabled = 0;
        config.packageCheck = 1;
        // With lockState 2 the package check is disabled and the package list cleared, overriding
        // the values set just above.
        if (CanBusState.lockState == 2) {
            config.packageCheck = 0;
            config.packageNames = null;
        }

        // Registered under key 1; onRelease removes it again, so each onInit needs a matching
        // onRelease.
        EventBus.commandListeners.add(CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void sendValues(int command, int[] values, float[] floats, String[] strings) {
        // Only command 1 is handled, and only when hasLength(values, 2) passes.
        if (command == 1 && hasLength(values, 2)) {
            // The same packet is sent with a last element of 1, then after a 100 ms sleep that
            // blocks the calling thread, with 0; values[0] is narrowed to a signed byte, so 200 is
            // sent as -56.
            CanbusSender.sendCanBusPacket(new int[]{227, 133, 2, (byte) values[0], 1});
            SystemClock.sleep(100L);
            CanbusSender.sendCanBusPacket(new int[]{227, 133, 2, (byte) values[0], 0});
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The type byte is signed, so types above 127 arrive negative and fall to the default
        // case; every frame type reads its fields from offset + 2 onward.
        switch (data[offset + 0]) {
            case 2: {
                int firstTemp = data[offset + 2] & 255;
                int secondTemp = data[offset + 3] & 255;
                int modeByte = data[offset + 4] & 255;
                int flags = data[offset + 5] & 255;
                // When the property is true, the first temperature byte goes to parameter 27 and
                // the second to 28; otherwise the two are swapped.
                boolean reversed = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (reversed) {
                    // A raw byte is offset by 35, so 40 becomes 75; a raw 0 is published as -1.
                    if (firstTemp != 0) {
                        CanbusFactory.sendParam(27, firstTemp + 35);
                    } else {
                        CanbusFactory.sendParam(27, -1);
                    }

                    if (secondTemp != 0) {
                        CanbusFactory.sendParam(28, secondTemp + 35);
                    } else {
                        CanbusFactory.sendParam(28, -1);
                    }
                } else {
                    if (firstTemp != 0) {
                        CanbusFactory.sendParam(28, firstTemp + 35);
                    } else {
                        CanbusFactory.sendParam(28, -1);
                    }

                    if (secondTemp != 0) {
                        CanbusFactory.sendParam(27, secondTemp + 35);
                    } else {
                        CanbusFactory.sendParam(27, -1);
                    }
                }

                int level = modeByte >> 3 & 7;
                if (level > 7) {
                    level = 7;
                }

                CanbusFactory.sendParam(21, level);
                // Low three bits choose the flags for parameters 18, 19 and 20: mode 1 gives
                // 0,1,0; 2 gives 0,1,1; 3 gives 0,0,1; 4 gives 1,0,1; 5 gives 1,0,0; any other
                // mode gives all zeros.
                int mode = modeByte & 7;
                int value18;
                int value19;
                int value20;
                if (mode != 1) {
                    if (mode != 2) {
                        if (mode != 3) {
                            if (mode != 4) {
                                if (mode != 5) {
                                    value18 = 0;
                                    value19 = 0;
                                    value20 = 0;
                                } else {
                                    value18 = 1;
                                    value19 = 0;
                                    value20 = 0;
                                }
                            } else {
                                value18 = 1;
                                value19 = 0;
                                value20 = 1;
                            }
                        } else {
                            value18 = 0;
                            value19 = 0;
                            value20 = 1;
                        }
                    } else {
                        value18 = 0;
                        value19 = 1;
                        value20 = 1;
                    }
                } else {
                    value18 = 0;
                    value19 = 1;
                    value20 = 0;
                }

                CanbusFactory.sendParam(18, value18);
                CanbusFactory.sendParam(19, value19);
                CanbusFactory.sendParam(20, value20);
                CanbusFactory.sendParam(77, mode);
                // Bits 6, 5, 4, 3, 1 and 0 each go to their own parameter; bits 7 and 2 are not
                // forwarded.
                CanbusFactory.sendParam(16, flags >> 6 & 1);
                CanbusFactory.sendParam(65, flags >> 5 & 1);
                CanbusFactory.sendParam(14, flags >> 4 & 1);
                CanbusFactory.sendParam(12, (flags >> 3 & 1) == 0 ? 0 : 1);
                CanbusFactory.sendParam(13, flags >> 1 & 1);
                CanbusFactory.sendParam(11, flags >> 0 & 1);
                break;
            }
            case 3: {
                int value = data[offset + 2] & 255;
                CanbusFactory.sendParam(99, value);
                break;
            }
            case 4: {
                int band = data[offset + 2] & 255;
                int channel = data[offset + 3] & 255;
                int high = data[offset + 4] & 255;
                int low = data[offset + 5] & 255;
                CanbusFactory.sendParam(100, band);
                // Big-endian 16-bit value from the high and low bytes.
                int frequency = high << 8 & '\uff00' | low & 255;
                if (band == 3 || band == 4 || band == 5) {
                    // Bands 3, 4 and 5 use a step of 5 from 8750, so raw 10 becomes 9 * 5 + 8750 =
                    // 8795.
                    frequency = (frequency - 1) * 5 + 8750;
                }

                if (band != 3 && band != 4 && band != 5) {
                    // For other bands bit 15 of the raw word picks a step of 10 from 530, else a
                    // step of 9 from 531; raw 100 with bit 15 clear gives 99 * 9 + 531 = 1422.
                    if ((frequency >> 15 & 1) == 1) {
                        frequency = (frequency - 1) * 10 + 530;
                    } else {
                        frequency = (frequency - 1) * 9 + 531;
                    }
                }

                ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 101, new int[]{band, channel, frequency}, null, null);
                break;
            }
            case 5: {
                StringBuilder builder = new StringBuilder();
                // Reads 16 bytes at offset + 2 through offset + 17 without checking length, so the
                // array must hold them; each byte is cast to char with sign extension, so negative
                // bytes become chars above 0xFF7F.
                for (int index = 2; index <= 17; index++) {
                    builder.append((char) data[offset + index]);
                }

                CanbusFactory.sendStringParam(102, builder.toString());
                break;
            }
            case 6: {
                int first = data[offset + 2] & 255;
                int high = data[offset + 3] & 255;
                int low = data[offset + 4] & 255;
                CanbusFactory.sendParam(105, first);
                // High 1 and low 44 give 1 * 256 + 44 = 300.
                CanbusFactory.sendParam(106, high << 8 & '\uff00' | low & 255);
                return;
            }
            case 7: {
                int first = data[offset + 2] & 255;
                int second = data[offset + 3] & 255;
                int third = data[offset + 4] & 255;
                int fourth = data[offset + 5] & 255;
                int fifth = data[offset + 6] & 255;
                // Two bytes each pass through toBcd and are packed into the high and low byte of
                // one parameter; the fifth byte is sent unchanged.
                CanbusFactory.sendParam(107, CanbusFactory.toBcd(first) << 8 | CanbusFactory.toBcd(second));
                CanbusFactory.sendParam(108, CanbusFactory.toBcd(third) << 8 | CanbusFactory.toBcd(fourth));
                CanbusFactory.sendParam(109, fifth);
                break;
            }
            case 8: {
                StringBuilder builder = new StringBuilder();
                for (int index = 2; index <= 17; index++) {
                    builder.append((char) data[offset + index]);
                }

                CanbusFactory.sendStringParam(110, builder.toString());
                break;
            }
            case 9: {
                int value = data[offset + 2] & 255;
                CanbusFactory.sendParam(113, value);
                return;
            }
            case 10: {
                int value = data[offset + 2] & 127;
                // Bit 7 of the byte moves to bit 8 of the result, and the low seven bits pass
                // through toBcd into the low byte.
                int combined = (data[offset + 2] >> 7 & 1) << 8 | CanbusFactory.toBcd(value);
                CanbusFactory.sendParam(115, combined);
                break;
            }
            case 16: {
                int value = data[offset + 2] & 255;
                if (SourceState.syncFlag == 1) {
                    // Only when syncFlag is 1; bit 7 clear sets the switch state to 1, set gives
                    // 0.
                    AirControl.setSwitchState((value >> 7 & 1) == 0 ? 1 : 0);
                }

                CanbusFactory.sendParam(116, value & 3);
                break;
            }
            case 17:
                if (CanBusState.isEnabled()) {
                    byte keyCode = data[offset + 2];
                    byte keyState = data[offset + 3];
                    this.currentValue = keyCode & 255;

                    int index;
                    // Linear search for the key code; if nothing matches, index ends equal to
                    // valueMap.length.
                    for (index = 0;
                         index < this.valueMap.length && this.currentValue != this.valueMap[index][0]; index++) {
                    }

                    // A key code of 0 or an unmatched code leaves selectedIndex unchanged.
                    if (index < this.valueMap.length && this.currentValue != 0) {
                        this.selectedIndex = index;
                    }

                    if ((keyState & 255) != 0) {
                        if (index < this.valueMap.length) {
                            // Key code 2 matches row 1, so a press sends mapped key 4 with state 0
                            // and posts resetTask, but only when no press is already being
                            // handled.
                            byte count = this.tickCount;
                            if (count == 0) {
                                this.tickCount = (byte) (count + 1);
                                CanbusKeys.sendKey(this.valueMap[index][1], 0);
                                CanbusKeys.post(this.resetTask);
                            }
                        }
                    } else {
                        // A release sends the mapped key of the last matched row with state 1,
                        // cancels resetTask and clears tickCount, so the next press is sent again.
                        int previous = this.selectedIndex;
                        if (previous < this.valueMap.length && previous != 255) {
                            CanbusKeys.sendKey(this.valueMap[previous][1], 1);
                            CanbusKeys.removeCallbacks(this.resetTask);
                            this.tickCount = 0;
                        }

                        // Set even when nothing was sent, so two release frames in a row produce
                        // only one key release.
                        this.selectedIndex = 255;
                    }
                }
                return;
            case 36: {
                int flags = data[offset + 2] & 255;
                // With reverseFlag 0, bit 6 goes to parameter 1 and bit 7 to parameter 2; any
                // other value swaps them.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, flags >> 6 & 1);
                    CanbusFactory.sendParam(2, flags >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, flags >> 7 & 1);
                    CanbusFactory.sendParam(2, flags >> 6 & 1);
                }

                CanbusFactory.sendParam(3, flags >> 4 & 1);
                CanbusFactory.sendParam(4, flags >> 5 & 1);
                CanbusFactory.sendParam(5, flags >> 3 & 1);
                break;
            }
            case 41:
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 5680);
                break;
            default:
                break;
        }

    }

    @Override
    public void onRelease() {
        // Undoes the registration made in onInit and cancels any pending repeat task.
        EventBus.commandListeners.remove(CommandPackets.repeatStartTask);
        CanbusKeys.cancel(CommandPackets.repeatTask);
    }

    @Override
    public CanResult queryState(int command, int[] values, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int index, int mask) {
        // Only slots 0 to 116 are replayed; any other index sends nothing.
        if (index >= 0 && index < 117) {
            ModuleCallbackList.sendInts(buffer, index, CanBusState.slotValues[index]);
        }
    }
}
