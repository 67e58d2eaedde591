/*
 * Parses two kinds of CAN frame, each recognised by its first three bytes and carrying one payload
 * byte at offset+3. A key frame (F0 66 77) hands its byte to dispatchKey, which sends a 0-then-1
 * call pair to KeyEventRouter or BusSender. A value frame (F2 55 66) converts its byte into an
 * integer and passes it to AirControl only when it exceeds 600. Nothing is parsed while
 * CanBusState.isEnabled() is false. The other overrides are empty, and queryState returns null.
 */
package app.canbus;

import app.audio.KeyEventRouter;
import app.input.BusSender;
import app.ipc.BusBuffer;
import app.ipc.CanResult;
import app.state.AirControl;

/**
 * Handles the key frame (F0 66 77 key) and the value frame (F2 55 66 value).
 */
public class KeyPanel extends BaseModule 
{
    
    /**
     * Clears the package list and, of the flags it touches, sets only keyFlag to 1.
     */
    public KeyPanel() {
        super();
        this.settings.packageNames = null;
        this.settings.startFlag = 0;
        this.settings.settingsFlag = 0;
        this.settings.keyFlag = 1;
        this.settings.optionFlag = 0;
    }

    @Override
    public void registerCallbackWithMask(final BusBuffer callback, final int id, final int mask) {
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void sendValues(final int id, final int[] ints, final float[] floats, final String[] strings) {
    }

    @Override
    public CanResult queryState(final int id, final int[] ints, final float[] floats, final String[] strings) {
        return null;
    }

    @Override
    public void parseFrame(final byte[] data, final int offset, final int length) {
        // Frames are dropped entirely while the bus state is disabled. Length is never consulted,
        // so the caller must supply at least four bytes from offset.
        if (CanBusState.isEnabled()) {
            if ((data[offset] & 0xFF) == 0xF0 && (data[offset + 1] & 0xFF) == 0x66 && (data[offset + 2] & 0xFF) == 0x77) {
                dispatchKey(data[offset + 3] & 0xFF);
            }
            else if ((data[offset] & 0xFF) == 0xF2 && (data[offset + 1] & 0xFF) == 0x55 && (data[offset + 2] & 0xFF) == 0x66) {
                // Bit 7 set: 1000 minus the low bits times ten, else 1000 plus the byte times ten.
                int value;
                if (((data[offset + 3] & 0xFF) & 0x80) != 0x0) {
                    // For example, byte 0x85 has low bits 5 and gives 1000 - 50 = 950, while byte
                    // 0x05 gives 1000 + 50 = 1050.
                    value = 1000 - ((data[offset + 3] & 0xFF) & 0x7F) * 10;
                }
                else {
                    value = 1000 + (data[offset + 3] & 0xFF) * 10;
                }
                // Values without bit 7 are always at least 1000 and always pass. With bit 7 set,
                // only low bits 0..39 pass, because low bits 40 give exactly 600.
                if (value > 600) {
                    AirControl.updateValue(value);
                }
            }
        }
    }

    /**
     * Each known code sends 0 and then 1 to its handler. Codes 1 to 5 go to KeyEventRouter, with 3
     * and 4 both reaching handleKey232, and codes 6 to 8 go to BusSender. Any other code,
     * including 0, does nothing.
     */
    public void dispatchKey(final int key) {
        switch (key) {
            case 1: {
                KeyEventRouter.handleKey227(0);
                KeyEventRouter.handleKey227(1);
                break;
            }
            case 2: {
                KeyEventRouter.handleKey228(0);
                KeyEventRouter.handleKey228(1);
                break;
            }
            case 3: {
                KeyEventRouter.handleKey232(0);
                KeyEventRouter.handleKey232(1);
                break;
            }
            case 4: {
                KeyEventRouter.handleKey232(0);
                KeyEventRouter.handleKey232(1);
                break;
            }
            case 5: {
                KeyEventRouter.handleKey226(0);
                KeyEventRouter.handleKey226(1);
                break;
            }
            case 6: {
                BusSender.handleKey6(0);
                BusSender.handleKey6(1);
                break;
            }
            case 7: {
                BusSender.handleKey7(0);
                BusSender.handleKey7(1);
                break;
            }
            case 8: {
                BusSender.handleKey8(0);
                BusSender.handleKey8(1);
                break;
            }
        }
    }
}
