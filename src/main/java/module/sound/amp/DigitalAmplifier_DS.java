/*
 * Drives an amplifier chip at I2C address 0x6c. The constructor probes the chip, and a successful
 * probe sets the shared hasAmp flag. Without it, preInit and init do nothing. preInit picks
 * dspType from the module ID. init reads register 0x17 to pick type 0 or 0x4A, then programs
 * registers to match. mute and flush act on that type. write retries each transfer before
 * reporting failure.
 */
package module.sound.amp;

import android.util.Log;

import com.valdetra.ipc.IModuleCallback;

import java.util.Arrays;

import module.sound.DataSound;
import module.sound.HandlerSound;

import util.I2c;
import util.Print;
import util.Utils;

public class DigitalAmplifier_DS extends Amplifier{
	private static final int SLAVE = 0x6c;
	/**
	 * Static, so one probe success covers every instance; it starts at -1 and becomes 2 only after
	 * the constructor's write succeeds.
	 */
	public static int hasAmp = -1;

	final int AMP_LVL5_DATA = 0x40;

	int dspType = 0;
	// register/value pairs; a 0xFF/0xFF pair is skipped
	int[] INIT_AMP = {
		0x00, 0x0F,
		0x01, 0xD0,
		0x02, 0x00,
		0x03, 0xC8,
		0x04, 0x00,
		0x05, 0x00,
		0x06, 0x00,
		0x07, 0x01,
		0xFF, 0xFF, 
		};

	final int AMP_WRITE_NUM_MAX = 8;

	public DigitalAmplifier_DS(I2c i2c, int flag) {
		super(i2c, flag);
		// Probe write with retries; a positive result counts as the chip being present.
		int result = write(0x00, 0x0F);
		if (result > 0) {
			hasAmp = 0x2;
		}
	}

	@Override
	public void setVolume(int now, int max, int speed) {
	}

	@Override
	public void mute(boolean mute) {
		if (type >= 0) {
			byte Reg02 = (byte)AMP_LVL5_DATA;
			// With dspType 2, bits 0x88 are added to the base 0x40 (0x40|0x88 = 0xC8); unmuting
			// then ORs 0x06 on top.
			if(dspType == 2){
				Reg02 = (byte)(AMP_LVL5_DATA | 0x88);
			}
			// Type 0 from init takes this branch; type 0x4A uses the fixed values 0x00 and 0x18
			// instead.
			if(type <= AMP_LVL5_DATA){
				if (mute) {
					write(0x02, Reg02);
				} else {
					write(0x02, Reg02 | 0x06);
				}
			} else{
				if (mute) {
					write(0x02, 0x00);
				} else {
					write(0x02, 0x18);
				}
			}
			Log.e("amp", "digitalAmp ampType : " + type + " dspType: " +dspType + " hasAmp: " + hasAmp + " mute: " + mute);
		}
	}

	@Override
	public void preInit() {
		if (hasAmp >= 0) {
			// dspType must be set here before init and mute, which both read it.
			if(DataSound.sModuleId == 0x10 || DataSound.sModuleId == 0x15) {
				dspType = 2;
			}else {
				dspType = 0;
			}
			write(0x03, 0xC8);
			write(0x04, 0x00);
			write(0x07, 0x00);
		}
	}

	@Override
	public void init() {
		if (hasAmp >= 0) {
			int chkCnt = 0;
			int[] reg17 = new int[15];
			// Type becomes 0x4A only if all 15 reads exceed 0x40; a single read at or below 0x40
			// gives type 0.
			for (int i = 0; i < reg17.length; ++i) {
				int temp = read(0x17);
				if (temp > AMP_LVL5_DATA) {
					chkCnt++;
				}
				reg17[i] = temp;
				Utils.sleep(1);
			}
	
			Log.e("amp", "digitalAmp " +  "Reg17: " + Arrays.toString(reg17));
			int len = INIT_AMP.length/2;
			int result = 0;
			byte Reg02 = (byte)AMP_LVL5_DATA;
			byte Reg03 = (byte)AMP_LVL5_DATA;
			if(dspType == 2){
				Reg02 = (byte)(AMP_LVL5_DATA | 0x88);
				Reg03 = (byte)(AMP_LVL5_DATA | 0x88);
			}
			int newType;
			if (chkCnt >= reg17.length) {
				newType = 0x4A;
			} else {
				newType = 0;
			}
	
			if (type != newType) {
				type = newType;
				// Sent only when the type changes: 1 for 0x4A, 2 for 0, the same mapping flush
				// reports.
				HandlerSound.update(87, (type > AMP_LVL5_DATA) ? 1 : 0x02);
			}

			Log.e("amp", " ampType : " + type);
			if(type <= AMP_LVL5_DATA){
				write(0x00, 0x0F);
				write(0x01, 0x10);
				write(0x02, Reg02);
				// In this branch only the last write's result is checked.
				result = write(0x03, 0x01);
			} else {
				len = INIT_AMP.length/2;
				for (int i = 0; i < len; i++) {
					int reg = INIT_AMP[2 * i];
					int param = INIT_AMP[2 * i +1];
					if(reg == 0xff && param == 0xff){
						continue;
					}
					// The table's register 3 value is replaced by Reg03, which is 0x40 unless
					// dspType is 2.
					if(reg == 0x03){
						result = write(reg, Reg03);
					} else {
						result = write(reg, param);
					}
					// Stops at the first failed write, leaving later registers unwritten.
					if(result < 0){
						break;
					}
				}
			}

			if(result < 0){
				// A failed setup makes type negative, which turns mute and flush into no-ops.
				type = -1;
			}
			Log.e("amp", "ampType : " + type);
		}
	}

	@Override
	public synchronized int write(int reg, int... params) {
		int result = -1;
		int reWr = 0;
		// Up to 8 attempts, stopping at the first positive result; if every attempt fails, the
		// last result is returned and reWr logs 8.
		for(reWr = 0; reWr < AMP_WRITE_NUM_MAX; reWr++){
			result = i2c.write(SLAVE, new int[]{reg}, params);
			if(result > 0){
				break;
			}
		}
		Log.e("amp", ">>>>>>>>>>  write " + String.format("%02X  ", reg) + Print.hex(params, 0, params.length) + " result : " + result + " reWr:" + reWr);
		return result;
	}

	public synchronized int read(int reg) {
		return i2c.read(SLAVE, reg);
	}

	@Override
	public boolean flush(int what, IModuleCallback callback) {
		boolean flag = true;
		switch (what) {
			case 87:
				if (type >= 0) {
					// Reports 2 for type at or below 0x40 and 1 above; what 87 returns true even
					// when type is negative and nothing is sent.
					update(callback, what, type <= AMP_LVL5_DATA ? 2 : 1);
				}
				break;
			default:
				flag = false;
				break;
		}
		return flag;
	}

}
