/*
 * Defines the base amplifier handler: remote-module stubs and lifecycle hooks that do nothing,
 * plus shared helpers that copy EQ values into AmpState tables. Subclasses override the hooks, and
 * AmpController calls onAttach, onRelease and onReady on whichever instance is current.
 */
package app.amp;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.IModuleCallback;
import app.sound.EqState;
import module.sound.DataSound;

public class AmpHandler extends IRemoteModule.Stub {

	/**
	 * Read by switchAmp for the channel gains and by startThread for the serial reading mode.
	 */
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

	/**
	 * indices[0] holds the entry count and indices[1..count] the slots, so {2, 5, 9} copies slots
	 * 5 and 9. When outputI is set, the values go to the amp tables and the standard EQ command is
	 * sent. Otherwise the current handler is stopped and the targets are copied into the local
	 * outputs.
	 */
	public void syncTables(int[] indices) {
		if (AmpState.outputI != 0) {
			for (int i = 1; i <= indices[0]; i++) {
				int index = indices[i];
				AmpState.tableA[index] = EqState.targetValues[index];
				AmpState.tableB[index] = EqState.bankGains[index];
				AmpState.tableC[index] = EqState.bankLevels[index];
			}
			DataSound.sCmd.eqStandard();
			return;
		}
		AmpState.currentAmp.onStop();
		for (int i = 1; i <= indices[0]; i++) {
			int index = indices[i];
			EqState.outputValues[index] = EqState.targetValues[index];
		}
	}

	public void initDefaults(int[] param) {
		AmpState.paramY = EqState.jitterLimit;
		AmpState.paramZ = EqState.lineWidth;
		EqState.scaledLevel = 8;
		EqState.scaledLevelAlt = 8;
	}

	/**
	 * Uses the same count-first layout as syncTables.
	 */
	public void syncAltTables(int[] indices) {
		for (int i = 1; i <= indices[0]; i++) {
			int index = indices[i];
			AmpState.tableD[index] = EqState.gainTable[index];
			AmpState.tableE[index] = EqState.heightTable[index];
		}
		DataSound.sCmd.srsStandard();
	}

	/**
	 * Returns false for null, so the caller need not check null itself.
	 */
	public boolean hasEntries(int[] param,
			int count) {
		return param != null && param.length >= count;
	}

	public void resetDefaults() {
		AmpState.dataX = EqState.channelCount;
		EqState.filteredValue = 18;
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) {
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
	public ModuleObject get(int what, int[] ints, float[] floats,
			String[] strings) {
		return null;
	}

	@Override
	public void unregister(IModuleCallback callback, int updateCode) {
	}

	@Override
	public void register(IModuleCallback callback, int updateCode, int update) {
	}

}
