/*
 * Decodes incoming CAN bus frames into numbered data slots through HandlerCanbus.update, and
 * encodes outgoing button, touch and air-conditioning commands as MCU writes. onHandle branches on
 * the frame type byte and handles three kinds of frame: a version string, door bits, and
 * air-conditioning state with mode flags and two temperatures. cmd checks the argument array
 * length, then routes each command code to a writer. register answers a new callback with the
 * cached DataCanbus.DATA value for its slot.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import util.ModuleCallbackList;

public class CAR_0316_AY1_BenzC200 extends CanbusBase {

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = null;
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 0;
	}

	@Override
	public void out() {

	}

	/**
	 * Exclusive upper bound for slot indices in register; slots 97 and above get no initial value.
	 */
	public static final int U_CNT_MAX = 97;

	@Override
	public void onHandle(byte[] data, int start, int length) {
		// The frame type sits at start+1 and the payload begins at start+2.
		switch (data[start+1]) {
		case (byte) 0xF0:
			// The version text is the payload after the two header bytes, decoded with the default
			// charset.
			HandlerCanbus.canbusVer(new String(data, start+2, length-2));
			break;
			case 0x12:{
				// b is sign-extended, but every extraction masks with &1. For example, 0x84 sets
				// bit 7 (slot 1 with the driver on the left) and bit 2 (slot 0).
				int b = data[start+2];
				// door bits 7/6 swap when the driver sits on the right
				if (0 == DataCanbus.sDriverOnRight) {
					HandlerCanbus.update(1, new int[] {(b>>7)&1});
					HandlerCanbus.update(2, new int[] {(b>>6)&1});
				}else {
					HandlerCanbus.update(1, new int[] {(b>>6)&1});
					HandlerCanbus.update(2, new int[] {(b>>7)&1});
				}
				HandlerCanbus.update(3, new int[] {(b>>5)&1});
				HandlerCanbus.update(4, new int[] {(b>>4)&1});
				HandlerCanbus.update(5, new int[] {(b>>3)&1});
				HandlerCanbus.update(0, new int[] {(b>>2)&1});
			}break;
		case 0x31:
			// The payload bytes are read from start+2 to start+9, so this frame needs ten bytes
			// from start.
			int b0 = data[start+2];
			int b1 = data[start+3];
			int b2 = data[start+4];
			int b3 = data[start+5];
			int b4 = data[start+6];
			int b5 = data[start+7];
			int b6 = data[start+8];
			int b7 = data[start+9];
			
			HandlerCanbus.update(10, new int[] { ((b0>>6)&1) });
			HandlerCanbus.update(13, new int[] { ((b0>>3)&1) });
			HandlerCanbus.update(62, new int[] { ((b0>>2)&1) });
			// Masking with 3 keeps two bits, giving values 0 to 3.
			HandlerCanbus.update(11, new int[] { ((b0>>0)&3) });
			HandlerCanbus.update(12, new int[] { ((b1>>3)&3) });
			HandlerCanbus.update(65, new int[] { ((b2>>6)&1) });
			HandlerCanbus.update(16, new int[] { ((b2>>5)&1) });
			HandlerCanbus.update(29, new int[] { ((b2>>2)&3) });
			HandlerCanbus.update(30, new int[] { ((b2>>0)&3) });
			HandlerCanbus.update(31, new int[] { ((b3>>2)&3) });
			HandlerCanbus.update(32, new int[] { ((b3>>0)&3) });

			// b4 is sign-extended. Each frame reports all four flags, so values not listed leave
			// them at 0.
			int mode49 = 0, mode18 = 0, mode19 = 0, mode20 = 0;
			switch (b4) {
			case 0x01:
				mode49 = 1;
				break;
			case 0x02:
				mode18 = 1;
				break;
			case 0x03:
				mode20 = 1;
				break;
			case 0x05:
				mode19 = 1;
				mode20 = 1;
				break;
			case 0x06:
				mode19 = 1;
				break;
			case 0x0B:
				mode18 = 1;
				break;
			case 0x0C:
				mode18 = 1;
				mode20 = 1;
				break;
			case 0x0D:
				mode18 = 1;
				mode19 = 1;
				break;
			case 0x0E:
				mode18 = 1;
				mode19 = 1;
				mode20 = 1;
				break;
			}
			HandlerCanbus.update(49, new int[] { mode49 });
			HandlerCanbus.update(18, new int[] { mode18 });
			HandlerCanbus.update(19, new int[] { mode19 });
			HandlerCanbus.update(20, new int[] { mode20 });

			// b5 is passed unmasked, so bytes 0x80 to 0xFF arrive as negative values.
			HandlerCanbus.update(21, new int[] { (b5) });

			// optionally swap the left and right temperature bytes
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
				// The swap re-reads both bytes from the buffer rather than exchanging the locals.
				b6 = data[start+9];
				b7 = data[start+8];
			}

			{
				// 0xFE (-2 signed) is reported as -2 and 0xFF (-1) as -3. Any other byte is sent
				// unsigned, for example 0x30 becomes 48.
				int tempLeft = (b6 &0xFF);
				if (b6==-2) {
					HandlerCanbus.update(27, new int[] { -2 });
				}else if (b6==-1) {
					HandlerCanbus.update(27, new int[] { -3 });
				}else {
					HandlerCanbus.update(27, new int[] { tempLeft });
				}
			}
			{
				int tempLeft = (b7 &0xFF);
				if (b7==-2) {
					HandlerCanbus.update(28, new int[] { -2 });
				}else if (b7==-1) {
					HandlerCanbus.update(28, new int[] { -3 });
				}else {
					HandlerCanbus.update(28, new int[] { tempLeft });
				}
			}
				break;
		}

	}
	
    @Override
    public void cmd(int what, int[] ints, float[] fa, String[] sa) throws RemoteException {
        {
            switch (what) {
                case 65536: {
                    // A null or short array drops the command without sending anything.
                    if (int2Ok(ints, 2)) {
                        cmdButton(ints[0], ints[1]);
                    }
                    break;
                }

                case 65537: {
                    if (int2Ok(ints, 3)) {
                        cmdTouch(ints[0], ints[1], ints[2]);
                    }
                    break;
                }

                case 65538: {
                    if (int2Ok(ints, 2)) {
                        // Air codes 12 and 13 have their value doubled unless it is 0xFE or 0xFF,
                        // for example 24 becomes 48. The later byte cast keeps only the low 8
                        // bits.
                        if ((ints[0] == 12 || ints[0] == 13)) {
                            if (ints[1] != 0xFE && ints[1] != 0xFF) {
                                ints[1] *= 2;
                            }

                        }
                        cmdAir(ints[0], ints[1]);
                    }

                    break;
                }
            }

        }
    }
	
    @Override
    public ModuleObject get(int what, int[] ints, float[] fa, String[] sa) throws RemoteException {
            // Every query returns null.
            return null;
    }

    @Override
    public void register(IModuleCallback cb, int what, int arg) throws RemoteException {
            if (what >= 0 && what < U_CNT_MAX) {
                    // The callback gets the slot's current cached value at registration.
                    ModuleCallbackList.update(cb, what, new int[] { DataCanbus.DATA[what] });
            }
    }

	private boolean int2Ok(int[] ints, int len) {
		return ints != null && ints.length >= len;
	}

	private void cmdTouch(int state, int x, int y) {
		// x and y are each split into a high byte and then a low byte, and state is truncated to
		// one byte.
		ToolkitDev.writeMcu(0xe3, 0x05, 0x2c, (byte) state,
				(byte) ((x >> 8) & 0xff), (byte) ((x) & 0xff),
				(byte) ((y >> 8) & 0xff), (byte) ((y) & 0xff));
	}

	private void cmdButton(int state, int code) {
		// The code is written before the state, the reverse of the parameter order.
		ToolkitDev.writeMcu(0xe3, 0x02, 0x2a, (byte) code, (byte) state);
	}

	private void cmdAir(int code, int state) {
		ToolkitDev.writeMcu(0xe3, 0x02, 0x3B, (byte) code, (byte) state);
	}

}
