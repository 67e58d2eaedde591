/*
 * An Amp subclass that only passes its I2c to the Amp constructor.
 */
package module.amp;

import util.I2c;

// No file of the tree holds this; written from its callers.
public class HiFiAmp extends Amp {
	public HiFiAmp(I2c i2c) {
		super(i2c);
	}
}
