/*
 * Subclasses C7738NOR7870 without new members and passes the I2c bus up, so any instanceof check
 * for C7738NOR7870 also matches this type.
 */
package module.sound;

import util.I2c;

/**
 * The 7870 platform's AK7738 with TDM recording, built by HandlerSound for module id 15
 * when sys.lsec.tdm and sys.lsec.tdm_record are both set.
 * CustomerBase and Chip test for it and pick its inputs by the CHANNEL codes of C7738NOR7870.
 */
public class C7738NOR7870TDM extends C7738NOR7870 {

	public C7738NOR7870TDM(I2c bus) {
		super(bus);
	}
}
