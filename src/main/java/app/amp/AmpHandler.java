package app.amp;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.IModuleCallback;
import app.sound.EqState;
import module.sound.DataSound;

public class AmpHandler extends IRemoteModule.Stub {

	public final SoundSettings settings = new SoundSettings();

	public void onReady() {
	}

	public void onBlock(int[] iArr) {
	}

	public void onChannel(int param) {
	}

	public void onSelect(int i) {
	}

	public void onStop() {
	}

	public void syncTables(int[] iArr) {
		if (AmpState.outputI != 0) {
			for (int i = 1; i <= iArr[0]; i++) {
				int j = iArr[i];
				AmpState.tableA[j] = EqState.targetValues[j];
				AmpState.tableB[j] = EqState.bankGains[j];
				AmpState.tableC[j] = EqState.bankLevels[j];
			}
			DataSound.sCmd.eqStandard();
			return;
		}
		AmpState.currentAmp.onStop();
		for (int i2 = 1; i2 <= iArr[0]; i2++) {
			int j2 = iArr[i2];
			EqState.outputValues[j2] = EqState.targetValues[j2];
		}
	}

	public void initDefaults(int[] param) {
		AmpState.paramY = EqState.jitterLimit;
		AmpState.paramZ = EqState.lineWidth;
		EqState.scaledLevel = 8;
		EqState.scaledLevelAlt = 8;
	}

	public void syncAltTables(int[] iArr) {
		for (int i = 1; i <= iArr[0]; i++) {
			int j = iArr[i];
			AmpState.tableD[j] = EqState.gainTable[j];
			AmpState.tableE[j] = EqState.heightTable[j];
		}
		DataSound.sCmd.srsStandard();
	}

	public boolean hasEntries(int[] param,
			int count) {
		return param != null && param.length >= count;
	}

	public void resetDefaults() {
		AmpState.dataX = EqState.channelCount;
		EqState.filteredValue = 18;
	}

	@Override
	public void cmd(int i, int[] iArr, float[] fArr, String[] strArr) {
	}

	public void onPayload(int[] iArr) {
	}

	public void onAttach() {
	}

	public void onRelease() {
	}

	public void onUpdate(int[] iArr) {
	}

	@Override
	public ModuleObject get(int i, int[] iArr, float[] fArr,
			String[] strArr) {
		return null;
	}

	@Override
	public void unregister(IModuleCallback registerRequest, int i) {
	}

	@Override
	public void register(IModuleCallback registerRequest, int i, int i2) {
	}

}
