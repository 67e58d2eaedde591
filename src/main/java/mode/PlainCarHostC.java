package mode;

import store.DataStore;
import chip.DataChip;
import module.main.DataMain;
import app.sound.EqTables;
import dev.DataDev;
import dev.ToolkitDev;

/**
 * Board variant "DFQC" - generic board controller.
 */
public class PlainCarHostC extends BoardController {

	@Override
	public void onChipStart() {
		if (DataChip.getPlatformId() != 6) {
			DataDev.SPECTRUM.send("/dev/snd/sound_spectrogram");
			ToolkitDev.selectI2cPort();
		} else {
			DataMain.VIDEO_ID_MAP_PORT[3] = 6;
			EqTables.resetBankA();
			EqTables.loadLookupC();
			ToolkitDev.setupDevDvd8288("/dev/ttyS0");
		}
	}

	@Override
	public void register2() {
		ModeState.modeName = "DFQC";
		DataStore.defaultFlag = 70;
		super.register2();
	}
}
