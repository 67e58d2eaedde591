package mode;

import app.amp.AmpController;
import app.bluetooth.BtState;
import store.DataStore;
import chip.DataChip;
import module.main.DataMain;
import app.sound.EqTables;
import app.sound.MixerControl;
import util.ToolkitPlatform;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board variant "DAOH" - generic board controller with serial port support.
 */
public class SerialCarHostC extends BoardController {

	//hardware extension port 0 enable
	public int serialEnabled = 0;

	@Override
	public void onChipStart() {
		if (DataChip.getPlatformId() != 6) {
			DataDev.SPECTRUM.send("/dev/snd/sound_spectrogram");
			ToolkitDev.selectI2cPort();
			if (serialEnabled != 0) {
				ToolkitDev.setupDevAmp("/dev/ttyS0", 0x1C200, 1);
				AmpController.switchAmp(1);
			}
			if (DataChip.getPlatformId() == 7) {
				MixerControl.adjustLevels();
			}
		} else {
			DataMain.VIDEO_ID_MAP_PORT[3] = 6;
			EqTables.resetBankA();
			EqTables.loadLookupC();
			ToolkitDev.setupDevDvd8288("/dev/ttyS0");
		}
		if (ToolkitPlatform.isScreenPort()) {
			BtState.lockWheelTicks = true;
		}
	}

	@Override
	public void register2() {
		ModeState.modeName = "DAOH";
		DataStore.defaultFlag = 113;
		super.register2();
		if (ToolkitPlatform.isScreenPort()) {
			DataMain.sBrightDayMin = 50;
			DataMain.sBrightNightMin = 50;
		}
	}

}
