/*
 * Reuses C7738 unchanged; the constructor just hands the I2c bus to it.
 */
package module.sound;

import util.I2c;

/**
 * The AK7739, built by HandlerSound for module id 16.
 * CustomerBase and Chip test for it and pick its inputs by the CHANNEL codes of C7738.
 */
public class C7739 extends C7738 {

	public C7739(I2c bus) {
		super(bus);
	}
}
