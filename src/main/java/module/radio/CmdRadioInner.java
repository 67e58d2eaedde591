/*
 * Maps radio commands to HandlerRadio.update calls with message 28 and a leading action code,
 * using the same codes for stepping, seeking, channels, band and presets as CmdRadioArm. Fewer
 * setters send anything here: rdsEnable, stero, loc and the RDS AF, TA and PTY setters send no
 * message, and nothing requests storage. On entry, platform type 1 remaps one slot of the shared
 * CmdSound3702 channel table. A value of 2 toggles the matching DataRadio field, and airLine
 * writes to the MCU directly.
 */
package module.radio;

import chip.DataChip;

import com.valdetra.ipc.IModuleCallback;

import dev.ToolkitDev;

import module.main.DataMain;
import module.sound.CmdSound3702;

public class CmdRadioInner implements ICmdRadio {

	@Override
    public void cmdIn() {
		cfg();
	}

	@Override
    public void cmdOut() {
		
	}
	
	private void cfg() {
		// Only platform type 1 writes anything: it sets entry 1 of the static
		// CmdSound3702.APP_ID_MAP_CHANNEL array to 11, and cmdOut does not undo it.
		if (DataChip.getPlatformType() == 1) {
			CmdSound3702.APP_ID_MAP_CHANNEL[1] = 11;
		} else {
			DataChip.getPlatformType();
		}
	}

	@Override
    public void freqUp() {
		// Each action here sends a one-element array holding only its code.
		HandlerRadio.update(28, new int[]{3});
    }

	@Override
    public void freqDown() {
		HandlerRadio.update(28, new int[]{4});
    }

    @Override
    public void seekUp()
    {
		HandlerRadio.update(28, new int[]{5});
    }

    @Override
    public void seekDown()
    {
		HandlerRadio.update(28, new int[]{6});
    }

    @Override
    public void selectChannel(int channel)
    {
		// The channel or preset index goes out as the second element, without a range check.
		HandlerRadio.update(28, new int[]{7, channel});
    }

    @Override
    public void saveChannel(int nChannel)
    {
		HandlerRadio.update(28, new int[]{8, nChannel});
    }

    @Override
    public void nextChannel()
    {
		HandlerRadio.update(28, new int[]{0});
    }

	@Override
    public void prevChannel() {
		HandlerRadio.update(28, new int[]{1});
    }

	@Override
    public void save() {
		HandlerRadio.update(28, new int[]{10});
    }

	@Override
    public void scan() {
		HandlerRadio.update(28, new int[]{9});
    }

	@Override
    public void band(int band) {
		// The band value is passed through as the second element.
		HandlerRadio.update(28, new int[]{11, band});
    }

    @Override
    public void fm1() {
		HandlerRadio.update(28, new int[]{27});
    }

    @Override
    public void fm2() {
		HandlerRadio.update(28, new int[]{28});
    }

    @Override
    public void fm3() {
		HandlerRadio.update(28, new int[]{29});
    }

    @Override
    public void am1() {
		HandlerRadio.update(28, new int[]{30});
    }

    @Override
    public void am2() {
		HandlerRadio.update(28, new int[]{31});
    }

	@Override
    public void area(int area) {
    }
	
	@Override
	public void freq(int freqType, int value) {
		// Only freqType 1 while DataMain.sAppId is 1 sends the value. Every other combination is
		// ignored.
		switch (freqType) {
		case 1:
			if (DataMain.sAppId == 1) {
				HandlerRadio.update(28, new int[]{13, value});
			}
			break;
		}
	}

	@Override
    public void sensity(int sensType, int value) {
		switch (sensType) {
		case 0:
			switch (value) {
			case 0x0:
				
				break;
			case 0x1:

				break;
			}
			break;
		case 1:
			switch (value) {
			case 0x0:

				break;
			case 0x1:

				break;
			}
			break;
		}
    }

    @Override
    public void autoSensity(int onOff) {
		switch (onOff) {
		case 2:
			// With 2, sAutoSensity 0 gives 1 and anything else gives 0, and that call matches no
			// case.
			if (DataRadio.sAutoSensity == 0) {
				autoSensity(0x1);
			} else {
				autoSensity(0x0);
			}
			break;
		}
	}

	@Override
    public void rdsEnable(int onOff) {
		// Only the toggle does anything, resolving 2 from sRdsEnable to 0 or 1, and no value sends
		// a message or asks for a store.
		switch (onOff) {
		case 2:
			if (DataRadio.sRdsEnable == 0) {
				rdsEnable(0x1);
			} else {
				rdsEnable(0x0);
			}
			break;
		}
	}

	@Override
    public void stero(int onOff) {
		// stero, loc, rdsAfEnable, rdsTaEnable and rdsPtyEnable send nothing for any argument.
		switch (onOff) {
		case 0x0:
			
			break;
		case 0x1:

			break;
		}
    }

    @Override
    public void loc(int onOff) {
		switch (onOff) {
		case 0x0:
			
			break;
		case 0x1:

			break;
		}
    }

    @Override
    public void rdsAfEnable(int onOff) {
		switch (onOff) {
		case 0x0:
			
			break;
		case 0x1:

			break;
		}
    }

    @Override
    public void rdsTaEnable(int onOff) {
		switch (onOff) {
		case 0x0:
			
			break;
		case 0x1:

			break;
		}
    }

    @Override
    public void rdsPtyEnable(int value) {
		switch (value) {
		case 0x0:
			
			break;
		case 0x1:

			break;
		}
    }

    @Override
    public void search(int onOff) {
		// search is the one on/off setter here that sends a message, code 22, whatever onOff is.
		HandlerRadio.update(28, new int[]{22});
		switch (onOff) {
		case 0x0:
			
			break;
		case 0x1:

			break;
		}
    }

    @Override
    public void sortType(int type) {
		switch (type) {
		case 0x0:
			
			break;
		case 0x1:

			break;
		}
    }

    @Override
    public void airLine(int onOff) {
		// Because sAirLine starts at -1, a toggle before any other value is set resolves to
		// airLine(0).
		switch (onOff) {
		case 0x0:
			ToolkitDev.writeMcu(0x1, 0x0, 0x62);
			break;
		case 0x1:
			ToolkitDev.writeMcu(0x1, 0x0, 0x63);
			break;
		case 2:
			if (DataRadio.sAirLine == 0) {
				airLine(0x1);
			} else {
				airLine(0x0);
			}
			break;
		}
	}

	@Override
    public void powerOn(int onOff) {
		switch (onOff) {
		case 2:
			if (DataRadio.sPowerOn == 0) {
				powerOn(0x1);
			} else {
				powerOn(0x0);
			}
			break;
		}
	}

	@Override
    public void freq(int freq) {
		// Delegates to HandlerRadio.freq rather than update.
		HandlerRadio.freq(freq);
	}

	@Override
    public void transit(int update, int[] ints, float[] floats, String[] strings) {
		// Passes the caller's message id and arrays through unchanged.
		HandlerRadio.update(update, ints, floats, strings);
    }

	@Override
    public boolean onRegister(IModuleCallback callback, int code) {
		// Declines every registration.
		return false;
    }

	@Override
    public void reset() {
    	
    }

}
