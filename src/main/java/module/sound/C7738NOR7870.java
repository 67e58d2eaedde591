/*
 * Adds no behaviour to C7738; the constructor only hands the I2c bus up, so the type alone sets it
 * apart.
 */
package module.sound;

import util.I2c;

/**
 * The AK7738 on the 7870 platform, built by HandlerSound for module id 15.
 * CustomerBase and Chip test for it and pick its inputs by the CHANNEL codes of C7738.
 */
public class C7738NOR7870 extends C7738 {

	public C7738NOR7870(I2c bus) {
		super(bus);
	}
}
