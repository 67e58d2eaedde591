/*
 * Declares the radio commands a caller can issue: frequency steps, seeks, preset channel selection
 * and storage, band, area and frequency setting, int on/off switches for reception and RDS
 * options, power, a bulk transit of int, float and String arrays, callback registration and reset.
 * The nested Stub implements every method with an empty body, so a holder can keep a non-null
 * instance that ignores all commands; its only value-returning method, onRegister, always answers
 * false.
 */
package module.radio;

import com.valdetra.ipc.IModuleCallback;

public interface ICmdRadio {
	public void cmdIn();

	public void cmdOut();

	public void freqUp();

	public void freqDown();

	public void seekUp();

	public void seekDown();

	public void selectChannel(int index);

	public void saveChannel(int index);

	public void nextChannel();

	public void prevChannel();

	public void save();

	public void scan();

	public void band(int band);

	public void area(int area);

	public void freq(int freq);

	/**
	 * Overload of freq(int) that also takes a type selector; implementations decide how freqType
	 * changes the meaning of value.
	 */
	public void freq(int freqType, int value);

	public void sensity(int sensType, int value);

	public void autoSensity(int onOff);

	public void rdsEnable(int onOff);

	public void stero(int onOff);

	public void loc(int onOff);

	public void rdsAfEnable(int onOff);

	public void rdsTaEnable(int onOff);

	public void rdsPtyEnable(int value);

	public void search(int onOff);

	public void sortType(int type);

	public void airLine(int onOff);

	public void powerOn(int onOff);

	/**
	 * As a class nested in an interface it is implicitly public and static, so it can be created
	 * without an outer instance.
	 */
	class Stub implements ICmdRadio {

		@Override
		public void cmdIn() {
		}

		@Override
		public void cmdOut() {
		}

		@Override
		public void freqUp() {
		}

		@Override
		public void freqDown() {
		}

		@Override
		public void seekUp() {
		}

		@Override
		public void seekDown() {
		}

		@Override
		public void selectChannel(int index) {
		}

		@Override
		public void saveChannel(int index) {
		}

		@Override
		public void nextChannel() {
		}

		@Override
		public void prevChannel() {
		}

		@Override
		public void save() {
		}

		@Override
		public void scan() {
		}

		@Override
		public void band(int band) {
		}

		@Override
		public void area(int area) {
		}

		@Override
		public void freq(int freqType, int value) {
		}

		@Override
		public void sensity(int sensType, int value) {
		}

		@Override
		public void autoSensity(int onOff) {
		}

		@Override
		public void rdsEnable(int onOff) {
		}

		@Override
		public void stero(int onOff) {
		}

		@Override
		public void loc(int onOff) {
		}

		@Override
		public void rdsAfEnable(int onOff) {
		}

		@Override
		public void rdsTaEnable(int onOff) {
		}

		@Override
		public void rdsPtyEnable(int value) {
		}

		@Override
		public void search(int onOff) {
		}

		@Override
		public void sortType(int type) {
		}

		@Override
		public void airLine(int onOff) {
		}

		@Override
		public void powerOn(int onOff) {
		}

		@Override
		public void freq(int freq) {
		}

		@Override
		public void fm1() {
		}

		@Override
		public void fm2() {
		}

		@Override
		public void fm3() {
		}

		@Override
		public void am1() {
		}

		@Override
		public void am2() {
		}

		/**
		 * Accepts the arrays and discards them without reading; null arrays are harmless here.
		 */
		@Override
		public void transit(int update, int[] ints, float[] floats,
				String[] strings) {
		}

		@Override
		public boolean onRegister(IModuleCallback callback, int code) {
			// Always false, so a caller checking this result treats registration on the Stub as
			// not accepted.
			return false;
		}

		@Override
		public void reset() {
		}
	}

	public void fm1();

	public void fm2();

	public void fm3();

	public void am1();

	public void am2();

	/**
	 * Carries a batch of values split by type; update is passed alongside and its meaning is left
	 * to the implementation.
	 */
	public void transit(int update, int[] ints, float[] floats,
			String[] strings);

	public boolean onRegister(IModuleCallback callback, int code);

	public void reset();

}
