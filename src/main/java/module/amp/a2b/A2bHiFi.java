/*
 * Adds nothing to Amp; its constructor just hands the I2c to super.
 */
package module.amp.a2b;

import module.amp.Amp;

import util.I2c;

// No file of the tree holds this; written from its callers.
public class A2bHiFi extends Amp {
	public A2bHiFi(I2c i2c) {
		super(i2c);
	}
}
