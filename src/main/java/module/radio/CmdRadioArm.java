/*
 * Turns radio commands into HandlerRadio.update calls with message 28 and an int array whose first
 * element is an action code, followed by an argument where the method takes one. Setters that take
 * 0 or 1 treat 2 as a toggle: they read the matching DataRadio field and call themselves once with
 * the opposite value. airLine is the one setter that bypasses HandlerRadio and writes to the MCU
 * through ToolkitDev.writeMcu. State is read from DataRadio and DataMain but never written here,
 * and rdsEnable may also queue a delayed store through HandlerStore.
 */
package module.radio;

import chip.DataChip;

import com.valdetra.ipc.IModuleCallback;

import dev.ToolkitDev;

import module.main.DataMain;

import store.HandlerStore;

public class CmdRadioArm implements ICmdRadio {

	/**
	 * Entry runs the chip-dependent configuration step; cmdOut and reset do nothing.
	 */
	@Override
    public void cmdIn() {
		cfg();
	}

	@Override
    public void cmdOut() {
		
	}
	
	private void cfg() {
		// Chip ids 5 and 7 share one branch, and any other id leaves the switch at once.
		switch (DataChip.getChipId()) {
		case 5:
		case 7:
			if (DataChip.getPlatformType() != 1) {
				DataChip.getPlatformType();
			}
			break;

		}

	}

	@Override
    public void freqUp() {
		// Stepping, seeking and channel stepping send a one-element array holding only the action
		// code, each method with its own code.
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
		// The channel number is appended after the action code as given, with no check here
		// against CHANNEL_FM_CNT or CHANNEL_AM_CNT.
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
    public void fm1() {
		// The five band presets from fm1 to am2 use consecutive action codes 27 to 31 and send no
		// argument.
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
    public void band(int band) {
		// Unlike the preset methods, band sends the requested band as the second element.
		HandlerRadio.update(28, new int[]{11, band});
    }

	@Override
    public void area(int area) {
    }
	
	@Override
	public void freq(int freqType, int value) {
		// Only freqType 1 sends the value, and only while DataMain.sAppId is 1. Any other input does
		// nothing.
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
		// With 2, sAutoSensity 0 resolves to 1 and any other value resolves to 0, and the
		// recursive call with that value matches no case and returns without sending anything.
		switch (onOff) {
		case 2:
			if (DataRadio.sAutoSensity == 0) {
				autoSensity(0x1);
			} else {
				autoSensity(0x0);
			}
			break;
		}
	}

	/**
	 * Code 16 is sent on every call, before the switch. With onOff 2, the recursive call for the
	 * resolved 0 or 1 runs first. So code 16 goes out once for that value and again for 2, while
	 * the store goes out only for that value.
	 */
	@Override
    public void rdsEnable(int onOff) {
		HandlerRadio.update(28, new int[]{16});
		switch (onOff) {
		case 2:
			if (DataRadio.sRdsEnable == 0) {
				rdsEnable(0x1);
			} else {
				rdsEnable(0x0);
			}
			break;
		}
		// Storage is requested only when sSaveMemType is 1, and the stored value is the resolved onOff,
		// never the toggle 2.
		if(DataMain.sSaveMemType == 1 && onOff != 2){
			HandlerStore.armStoreDelay(178, onOff);
		}
    }

	@Override
    public void stero(int onOff) {
		// The same code goes out for any onOff, and onOff itself is not part of the message.
		HandlerRadio.update(28, new int[]{17});
		switch (onOff) {
		case 0x0:

			break;
		case 0x1:

			break;
		}
    }

    @Override
    public void loc(int onOff) {
		// Like stero, loc and the RDS AF, TA and PTY setters each send one fixed code whatever the
		// argument is, so the switch that follows has no effect on the message.
		HandlerRadio.update(28, new int[]{18});
		switch (onOff) {
		case 0x0:

			break;
		case 0x1:

			break;
		}
    }

    @Override
    public void rdsAfEnable(int onOff) {
		HandlerRadio.update(28, new int[]{20});
		switch (onOff) {
		case 0x0:

			break;
		case 0x1:

			break;
		}
    }

    @Override
    public void rdsTaEnable(int onOff) {
		HandlerRadio.update(28, new int[]{19});
		switch (onOff) {
		case 0x0:

			break;
		case 0x1:

			break;
		}
    }

    @Override
    public void rdsPtyEnable(int value) {
		HandlerRadio.update(28, new int[]{21});
		switch (value) {
		case 0x0:

			break;
		case 0x1:

			break;
		}
    }

    @Override
    public void search(int onOff) {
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
		// With 0 and 1 the third byte differs. With 2, sAirLine starts at -1, so a toggle before
		// any other value is set takes the else branch (-1 is not 0) and runs airLine(0).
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
		// Toggling reads sPowerOn, and the resolved 0 or 1 call matches no case, so no message is
		// sent.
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
		// The one-argument freq overload goes to HandlerRadio.freq instead of update.
		HandlerRadio.freq(freq);
	}

	@Override
    public void transit(int update, int[] ints, float[] floats, String[] strings) {
		// Forwards a caller-built message unchanged, so the caller picks the message id and fills
		// all of the payload arrays.
		HandlerRadio.update(update, ints, floats, strings);
    }

	@Override
    public boolean onRegister(IModuleCallback callback, int code) {

		// Declines every registration by returning false for any callback and code.
		return false;
    }

	@Override
    public void reset() {
    	
    }

}
