/*
 * Reuses every C7738 behaviour unchanged and only passes the bus up to it.
 */
package module.sound;

import util.I2c;

/**
 * The AK7729, built by HandlerSound for module id 9.
 * CustomerBase and Chip test for it and pick its inputs by the CHANNEL codes of C7738.
 */
public class C7729 extends C7738 {

	public C7729(I2c bus) {
		super(bus);
	}
}
