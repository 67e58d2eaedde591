/*
 * Drives an I2C FM transmitter chip from the shared DataEmitter state. on and freq update
 * DataEmitter, notify listeners and queue a saved copy through mSph, then schedule a three-step
 * register sequence on HandlerNotRemove: step1 runs after 150 ms, step2 50 ms later and step3 50
 * ms after that. Only step1 reads sOn and sFreq; the later steps reuse the mFreqH and mFreqL it
 * stored.
 */
package module.emitter;

import android.util.Log;

import chip.DataChip;

import util.HandlerNotRemove;
import util.I2c;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CmdEmitterQn8027 implements ICmdEmitter {

	public static int sSlaveAddr = 0x2C;
	public static final int INDEX_FREQ = 0x0;
	public static final int INDEX_ON = 0x1;
	public static final int INDEX_CNT = 0x2;

	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getName(),
			INDEX_CNT);
	private I2c mI2c = new I2c();

	/**
	 * True from the moment step1 is scheduled until it starts, so several freq calls within 150 ms
	 * collapse into one register sequence.
	 */
	private boolean mWait4SetFreq;
	private int mFreqH;
	private int mFreqL;

	private Runnable mSetFreqStep1 = new Runnable() {
		@Override
		public synchronized void run() {
			// run is synchronized on this Runnable, the same lock freq takes, so the flag is
			// cleared under that lock.
			mWait4SetFreq = false;
			if (DataEmitter.sOn == 0) {
				writeReg(0x00, 0x01);
			} else {
				int freq = DataEmitter.sFreq;
				// Gives a 10-bit channel. For example, 8750 gives (8750-7600)/5 = 230, so the high
				// bits are 0 and the low byte is 230; 10800 gives 640, so the high bits are 2 and
				// the low byte is 128.
				freq = (freq - 7600) / 5;

				mFreqH = freq >> 8 & 0x03;
				mFreqL = freq & 0xFF;

				writeReg(0x00, 0x80 | mFreqH);
				HandlerNotRemove.getInstance().postDelayed(mSetFreqStep2, 50);
			}

		}
	};

	private Runnable mSetFreqStep2 = new Runnable() {
		@Override
		public void run() {
			writeReg(0x03, 0x10);
			writeReg(0x04, 0x21);
			writeReg(0x00, 0x41);
			writeReg(0x00, 0x01);
			HandlerNotRemove.getInstance().postDelayed(mSetFreqStep3, 50);
		}
	};

	private Runnable mSetFreqStep3 = new Runnable() {
		@Override
		public void run() {
			writeReg(0x18, 0xE4);
			writeReg(0x1B, 0xF0);
			writeReg(0x01, mFreqL);
			writeReg(0x02, 0xB9);
			writeReg(0x00, 0x20 | mFreqH);
		}
	};

	@Override
	public void cmdIn() {
		// Only chip id 4 opens a bus; any other id leaves mI2c unopened.
		switch (DataChip.getChipId()) {
		case 4:
			mI2c.open("/dev/i2c-4");
			break;
		default:
			break;
		}

		mSph.addTick();
	}

	@Override
	public void cmdOut() {
		mSph.removeTick();

		mI2c.close();
	}

	@Override
	public void on(int on) {
		if (DataEmitter.sOn != on) {
			DataEmitter.sOn = on;
			ModuleCallbackList.update(DataEmitter.MCLS, FinalEmitter.U_ON, on);
			Log.d("wch", "ModuleEmitter U_ON value = " + DataEmitter.sOn);

			mSph.putDelay(INDEX_ON, on);
		}

		// Always reschedules the sequence, so a changed on state reaches the chip through step1.
		freq(DataEmitter.sFreq);
	}

	@Override
	public void freq(int freq) {
		if (DataEmitter.sFreq != freq) {
			DataEmitter.sFreq = freq;
			ModuleCallbackList.update(DataEmitter.MCLS, FinalEmitter.U_FREQ, freq);
			Log.d("wch", "ModuleEmitter U_FREQ value = " + DataEmitter.sFreq);

			mSph.putDelay(INDEX_FREQ, freq);
		}

		if (!mWait4SetFreq)
			synchronized (mSetFreqStep1) {
				if (!mWait4SetFreq) {
					mWait4SetFreq = true;
					HandlerNotRemove.getInstance().postDelayed(mSetFreqStep1, 150);
				}
			}
	}

	private void writeReg(int addr, int data) {
	}
}
