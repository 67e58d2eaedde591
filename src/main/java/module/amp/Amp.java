/*
 * Base for an external amplifier that keeps the I2C device it is given. handleCmd does nothing,
 * and onRegistered returns false so that ModuleAmp's default reply is used.
 */
package module.amp;

import com.valdetra.ipc.IModuleCallback;

import util.I2c;

/**
 * The external amp ModuleAmp loads by the ext_dsp property; it gets the I2C device of the sound IC.
 */
// No file of the tree holds this; written from its callers.
public class Amp {
	// Published by ModuleAmp under update code 0.
	public int id;
	public I2c mI2c;

	/**
	 * The I2C device is only stored here; subclasses use mI2c to reach the sound IC.
	 */
	public Amp(I2c i2c) {
		mI2c = i2c;
	}

	// No file of the tree holds this; written from its callers.
	public void handleCmd(int cmd, int[] ints, float[] flts, String[] strs) {
	}

	// False lets ModuleAmp send its default reply.
	public boolean onRegistered(IModuleCallback callback, int key) {
		return false;
	}
}
