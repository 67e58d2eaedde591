/*
 * Default sound-chip command set. Most hooks do nothing, and the calc methods fill destination
 * values in DataSound from their source values so that subclasses can send them.
 */
package module.sound;

import util.ToolkitMath;

public class CmdSoundBase {
	
	public void initIc() {}
	
	public void cmdIn() {}
	
	public void cmdOut() {}
	
	public void appId(int id) {}
	
	public void calcVolDst() {
		DataSound.sVolDst = ToolkitMath.clamp(DataSound.sVolSrc, 0, DataSound.sVolSrcMax);
	}
	
	/**
	 * keys[0] holds the count, and keys[1..count] hold EQ band indexes. For example, {2, 0, 3}
	 * copies the gains for bands 0 and 3. Every module id takes the default branch.
	 */
	public void calcEqDst(int[] keys) {
		switch (DataSound.sModuleId) {
		default:
			for (int i=1; i<=keys[0]; ++i) {
				DataSound.EQ_GAIN_DST[keys[i]] = DataSound.EQ_GAIN_SRC[keys[i]];
			}
			break;
		}
	}
	
	public void calcFieldDst(int[] keys) {
		switch (DataSound.sModuleId) {
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
		case 0x09:
		case 0x0a:
		case 0x0b:
		case 0x0d:
		case 0x0e:
		case 0x0f:
		case 0x10:
		case 0x11:
			for (int i=1; i<=keys[0]; ++i) {
				switch (keys[i]) {
				// balance
				case 0:
					// Rounds the source onto a 0–16 scale, assuming sBalSrcMax is positive. With a
					// max of 14, a source of 7 gives (112 + 7) / 14 = 8, the midpoint. Module ids
					// not listed above leave both values unchanged.
					DataSound.sBalDst = (DataSound.sBalSrc*16 + (DataSound.sBalSrcMax>>1))/DataSound.sBalSrcMax;
					break;
					
				// fade
				case 1:
					DataSound.sFadeDst = (DataSound.sFadeSrc*16 + (DataSound.sFadeSrcMax>>1))/DataSound.sFadeSrcMax;
					break;
				}
			}
			break;
		}
	}
	
	public void vol2Ic() {}
	
	public void eq2Ic(int[] keys) {}
	
	public void field2Ic(int[] keys) {}
	
	public void srs2IC(int[] keys) {}
	
	public void eqMode(int id) {}
	
	public void eqStandard() {}
	
	public void srsMode(int id) {}
	
	public void srsStandard() {}

	public void sb(int freq, int gain) {}
	
	public void loud(int value) {}
	
	public void subwoof(int value) {}
	
	public void envVolOffsetLevel(int offsetLevel) {}

}
