/*
 * Decodes CAN bus frames for another car profile into key events and door/handbrake states, and
 * pushes text for the foreground app to the MCU once per tick. in() sets the feature flags and
 * starts an ACC listener and a display tick; an ACC change starts a second tick that resends the
 * ACC state a few times and then removes itself. out() removes all three. cmd forwards two-byte
 * commands, and register sends a stored DataCanbus value back to a callback.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.DataRadio;

import util.ModuleCallbackList;

public class CAR_0453_XP_Opel_New extends CanbusBase {
	public static final int U_CNT_MAX = 7;
	int CanKey = 0;
	int TemCanKey = 0xFF;
	/**
	 * Countdown for the ACC resends; set to 5 on each ACC change and put back to 5 when the
	 * countdown ends.
	 */
	int Recvflag = 0;
	/**
	 * Several raw keys share a code, e.g. 0x31 and 0x33 both give 5; rows 0x41 to 0x44 are also
	 * handled directly in onHandle.
	 */
	int[][] KeyCanKeyTable = {
			{ 1, 7 },
			{ 2, 8 },
			{ 3, 3 },
			{ 4, 4 },
			{ 5, 18 },
			{ 6, 12 },
			{ 7, 2 },
			{ 0x20, 49 },
			{ 0x21, 40 },
			{ 0x22, 41 },
			{ 0x23, 42 },
			{ 0x24, 43 },
			{ 0x25, 44 },
			{ 0x26, 45 },
			{ 0x27, 46 },
			{ 0x28, 47 },
			{ 0x29, 48 },
			{ 0x31, 5 },
			{ 0x32, 1 },
			{ 0x33, 5 },
			{ 0x34, 1 },
			{ 0x35, 58 },
			{ 0x36, 18 },
			{ 0x37, 62 },
			{ 0x38, 6 },
			{ 0x39, 24 },
			{ 0x3a, 54 },
			{ 0x3b, 0 },
			{ 0x3c, 67 },
			{ 0x3d, 68 },
			{ 0x3e, 21 },
			{ 0x3f, 25 },
			{ 0x40, 38 },
			{ 0x41, 8 },
			{ 0x42, 7 },
			{ 0x43, 30 },
			{ 0x44, 31 },
			{ 0x45, 6 },
			{ 0x46, 5 },
			{ 0x47, 2 },
			{ 0x48, 16 },
	};
	

	@Override
	public void onHandle(byte[] bs, int off, int len) {
		switch (bs[off]) {
		case 0x20:
			int b2 = bs[off + 2]; // b2
			int b3 = bs[off + 3]; // b3
			CanKey = b2 & 0xff;
			int i;
			for (i = 0; i < KeyCanKeyTable.length; i++) {
				if (CanKey == KeyCanKeyTable[i][0]) {
					if(CanKey!=0)
					TemCanKey = i;
					break;
				}
			}
			// Raw keys 0x41 to 0x44 treat b3 as a repeat count: b3 = 3 sends three presses then
			// one release, and b3 = 0 sends only the release. They set TemCanKey to their row
			// above but never clear it.
			switch (CanKey) {
			case 0x41:
				// The loop reuses i, so the table row found above is lost in these cases.
				for (i = 0; i < (b3 & 0xff); i++) {
					HandlerAnalysis.keyEvent(8, 0);
				}
				HandlerAnalysis.keyEvent(8, 1);
				break;
			case 0x42:
				for (i = 0; i < (b3 & 0xff); i++) {
					HandlerAnalysis.keyEvent(7, 0);
				}
				HandlerAnalysis.keyEvent(7, 1);
				break;
			case 0x43:
				for (i = 0; i < (b3 & 0xff); i++) {
					HandlerAnalysis.keyEvent(30, 0);
				}
				HandlerAnalysis.keyEvent(30, 1);
				break;
			case 0x44:
				for (i = 0; i < (b3 & 0xff); i++) {
					HandlerAnalysis.keyEvent(31, 0);
				}
				HandlerAnalysis.keyEvent(31, 1);
				break;
			default:
				// Other keys use press and release as in the Audi profile: the release sends the
				// code of the last listed key pressed.
				if ((b3 & 0xff) == 0x01) {
					// short click
					if(i < KeyCanKeyTable.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
				} else if ((b3 & 0xff) == 0x00) {
					// key release
					if((TemCanKey < KeyCanKeyTable.length)&&(TemCanKey!=0xFF))
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					// Runs on every release frame, matched or not, since only the keyEvent call is
					// under the if.
					TemCanKey = 0xFF;
				}
				break;
			}
			break;

		case 0x24:

			int b31 = bs[off + 3];
			
			if (DataCanbus.sDriverOnRight == 0) {

				HandlerCanbus.update(1, new int[] { (b31 >> 0) & 0x01 }); // 左前门
				HandlerCanbus.update(2, new int[] { (b31 >> 1) & 0x01 }); // 右前门
			} else {

				HandlerCanbus.update(1, new int[] { (b31 >> 1) & 0x01 }); // 左前门
				HandlerCanbus.update(2, new int[] { (b31 >> 0) & 0x01 }); // 右前门
			}

			HandlerCanbus.update(3, new int[] { (b31 >> 2) & 0x01 }); // 左后门
			HandlerCanbus.update(4, new int[] { (b31 >> 3) & 0x01 }); // 右后门
			HandlerCanbus.update(5, new int[] { (b31 >> 4) & 0x01 }); // 后备箱
			// Bit 5 fills id 0, so one frame sets ids 0 to 5; other frame types fall through the
			// switch untouched.
			HandlerCanbus.update(0, new int[] { (b31 >> 5) & 0x01 }); // 手刹
			
			break;
		}			
	}
	
	@Override
	public void cmd(int what, int[] ints, float[] flts, String[] strs) {
		
		// Only what 0 does anything: it forwards ints[0] and ints[1] as a two-value MCU frame when
		// intsOk accepts ints for two values.
		switch (what) {
		case 0:
			if (intsOk(ints, 2)) {
				ToolkitDev.writeMcu(227, 132, 2, ints[0], ints[1]);
			}
			break;
		}
	}
	
	@Override
	public void register(IModuleCallback callback, int what, int state) throws RemoteException {
		if(what >= 0 && what < U_CNT_MAX)
		{
			ModuleCallbackList.update(callback, what, new int[]{
					DataCanbus.DATA[what]
			});
		}
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] flts, String[] strs) throws RemoteException {
		return null;
	}

	@Override
	public void in() {
		CANBUS_INFO.mAppShow = new String[]{
			"com.valdetra.canbus"
		};
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistTempOut = 1;
		CANBUS_INFO.mExistAirControl = 0;
		
		// out() removes this listener and tick, and also the resend tick in case a countdown is
		// still running.
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
		HandlerAnalysis.add1STick(mCarDisNormal);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
		
		HandlerAnalysis.remove1STick(mCarDisNormal);
	}

    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            // Each ACC change restarts the countdown at 5, even if one is already running.
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
        }
    };

    Runnable CONTROL_CAR_ACCON = new Runnable() {

        @Override
        public void run() {
			// Decrementing first means 5 gives four sends, at 4, 3, 2 and 1; the fifth tick
			// reaches 0, removes itself and restores 5.
			Recvflag--;
			// resend the ACC state a few times, then stop the tick
			if(Recvflag>0)
			{
				ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);			
				ToolkitDev.writeMcu(227, 133, 1, DataMain.sAccOn); 
			}
			else
			{
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);        	
				Recvflag = 5;
			}
        }
    };
    
    private void CarDisNormal() {
    	// Chooses text by foreground app id: radio text for 1, phone number for 2, BT title for 3,
    	// media title for 8 to 10, one fixed frame for 5 and another for any other id.
    	switch (DataMain.sAppId) {
    	case 1:
    		// Bands other than the five listed leave the label empty and take the AM formatting.
    		String aNumber = "";
    		if (DataRadio.sBand == 0x10000) {
    			aNumber = "FM1";
    		} else if (DataRadio.sBand == 0x10001) {
    			aNumber = "FM2";
    		} else if (DataRadio.sBand == 0x10002) {
    			aNumber = "FM3";
    		} else if (DataRadio.sBand == 0x00) {
    			aNumber = "AM1";
    		} else if (DataRadio.sBand == 0x01) {
    			aNumber = "AM2";
    		}

    		// FM reads sFreq as hundredths: 8750 gives "FM1 87.50" and 10110 gives "FM1101.10",
    		// the leading digit becoming a space when zero.
    		if (DataRadio.sBand >= 0x10000 && DataRadio.sBand <= 0x10002) {
    			aNumber += (DataRadio.sFreq / 10000 != 0 ? String.valueOf(DataRadio.sFreq / 10000) : " ");
    			aNumber += DataRadio.sFreq % 10000 / 1000;
    			aNumber += DataRadio.sFreq % 1000 / 100;
    			aNumber += '.';
    			aNumber += DataRadio.sFreq % 100 / 10;
    			aNumber += DataRadio.sFreq % 10;
    		} else // AM
    		{
    			// AM shows five digits with no point, the first two blanked when zero: 1008 gives
    			// "AM1 1008" and 531 gives "AM1  531".
    			aNumber += (DataRadio.sFreq / 10000 == 0 ? " " : String.valueOf(DataRadio.sFreq / 10000));
    			aNumber += (DataRadio.sFreq % 10000 / 1000 != 0 ? String.valueOf(DataRadio.sFreq % 10000 / 1000) : " ");
    			aNumber += DataRadio.sFreq % 1000 / 100;
    			aNumber += DataRadio.sFreq % 100 / 10;
    			aNumber += DataRadio.sFreq % 10;
    		}
    		id3Cmd(aNumber);
    		break;
    	case 2:
    		id3Cmd(DataBt.sPhoneNumber);
    		break;
    	case 3:
    		id3Cmd(DataBt.sBtAvId3Title);
    		break;
    	case 5:
    		int[] away = { 0xE3, 0xC0, 1, 7 };
    		ToolkitDev.writeMcu(away);
    		break;
    	case 8:
    	case 9:
    	case 10:    		
    		id3Cmd(DataMain.sId3Title);
    		break;
    	default:
    		int[] bs2 = { 0xE3, 0xC0, 1, 4 };
			ToolkitDev.writeMcu(bs2);
			break;
    	}
    }    

	private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			CarDisNormal();
		}
	};

	/**
	 * Builds a frame of 0xe3, 0xcb, a length byte equal to payload size plus one, 0x11, then two
	 * bytes per char, high byte first, keeping the low 16 bits of each code point. Null sends
	 * nothing and text is cut to 19 chars, so the payload is at most 38 bytes; e.g. "AB" gives
	 * payload 00 41 00 42 with length byte 5.
	 */
	private void id3Cmd(String str) {
		if (str != null) {
			int size = str.length();
			if (size > 19) {
				size = 19;
			}
			byte[] sends = new byte[size << 1];
			int i;
			for (i = 0; i < size; i++) {
				int code = str.codePointAt(i);
				sends[i << 1] = (byte) ((code >> 8) & 0xFF);
				sends[(i << 1) + 1] = (byte) ((code) & 0xFF);
			}
			int[] bs = new int[4 + (sends.length & 0xff)];
			bs[0] = (byte) 0xe3;
			bs[1] = (byte) 0xcb;
			bs[2] = (byte) (sends.length + 1);
			bs[3] = 0x11;
			for (i = 0; i < sends.length; i++) {
				bs[i + 4] = sends[i];
			}
			ToolkitDev.writeMcu(bs);
		}
	}
}
