/*
 * Configures the KH profile: in() writes the name, store flag and sound-init flag before the base
 * in() runs, then raises the day and night brightness minimums to 50 on screen-port devices.
 * config3188 opens the spectrogram and I2C port on every platform but 6, with an amplifier on
 * /dev/ttyS0 only when serialEnabled is non-zero, and on platform 6 sets up CmdSound8288 and the
 * DVD serial device instead.
 */
package module.customer;

import module.amp.HandlerAmp;
import module.bt.DataBt;
import store.DataStore;
import chip.DataChip;
import module.main.DataMain;
import module.sound.CmdSound8288;
import module.sound.CmdSound3702;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;
import module.bt.DataBt;

/**
 * Board variant "KH" - generic board controller with serial port support.
 */
public class C_096_KH extends CustomerBase {

	//hardware extension port 0 enable
	public int serialEnabled = 0;

	@Override
	protected void config3188() {
		if (DataChip.getPlatformId() != 6) {
			DataDev.SPECTRUM.open("/dev/snd/sound_spectrogram");
			ToolkitDev.selectI2cPort();
			if (serialEnabled != 0) {
				ToolkitDev.setupDevAmp("/dev/ttyS0", 0x1C200, 1);
				HandlerAmp.moduleId(1);
			}
			if (DataChip.getPlatformId() == 7) {
				CmdSound3702.defChannelMapPx3FL();
			}
		} else {
			DataMain.VIDEO_ID_MAP_PORT[3] = 6;
			CmdSound8288.cfgFor5008();
			CmdSound8288.defVolTable5008();
			ToolkitDev.setupDevDvd8288("/dev/ttyS0");
		}
		if (ToolkitPlatform.isScreenPort()) {
			DataBt.jumpBtPageEnable = true;
		}
	}

	@Override
	public void in() {
		DataCustomer.sCustomerName = "KH";
		DataStore.sCustomerStoreFlag = 180150002;
		DataMain.needInitSound = true;
		super.in();
		if (ToolkitPlatform.isScreenPort()) {
			DataMain.sBrightDayMin = 50;
			DataMain.sBrightNightMin = 50;
		}
	}

}
