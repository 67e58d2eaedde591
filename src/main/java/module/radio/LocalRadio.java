/*
 * Implements the radio command interface by forwarding each call to the single NativeRadio
 * obtained from NativeRadio.me() when the object is built. Most tuning, channel, band and switch
 * commands are forwarded only while the native radio reports isInitialized(), and are dropped
 * otherwise with no error or return value. cmdIn, cmdOut, airLine, powerOn, onRegister, reset and
 * radioInfo skip that check and always reach the native side. transit has no effect, and radioInfo
 * is an extra public method outside the interface.
 */
package module.radio;

import android.os.RemoteException;

import com.android.fmradio.NativeRadio;
import com.valdetra.ipc.IModuleCallback;

public class LocalRadio implements ICmdRadio {
	/**
	 * Assigned once in the constructor and never replaced; no method checks it for null, so a null
	 * from NativeRadio.me() would make every later command throw NullPointerException.
	 */
	private NativeRadio mRadio = null;
	public LocalRadio(){
		mRadio = NativeRadio.me();
	}
	@Override
	public void cmdIn() {
		// Forwarded without the isInitialized() check, so it reaches the native radio even before
		// initialization.
		mRadio.cmdIn();		
	}

	@Override
	public void cmdOut() {
		mRadio.cmdOut();		
	}

	@Override
	public void freqUp() {
		// Calls made before initialization are silently ignored, so a caller cannot tell a skipped
		// step from a performed one; the same guard repeats in the following forwarding methods.
		if (mRadio.isInitialized())
			mRadio.freqUp();
	}

	@Override
	public void freqDown() {
		if (mRadio.isInitialized())
			mRadio.freqDown();
	}

	@Override
	public void seekUp() {
		if (mRadio.isInitialized())
			mRadio.seekUp();		
	}

	@Override
	public void seekDown() {
		if (mRadio.isInitialized())
			mRadio.seekDown();		
	}

	@Override
	public void selectChannel(int index) {
		if (mRadio.isInitialized())
			mRadio.selectChannel(index);		
	}

	@Override
	public void saveChannel(int index) {
		if (mRadio.isInitialized())
			mRadio.saveChannel(index);		
	}

	@Override
	public void nextChannel() {
		if (mRadio.isInitialized())
			mRadio.nextChannel();		
	}

	@Override
	public void prevChannel() {
		if (mRadio.isInitialized())
			mRadio.prevChannel();		
	}

	@Override
	public void save() {
		if (mRadio.isInitialized())
			mRadio.save();		
	}

	@Override
	public void scan() {
		if (mRadio.isInitialized())
			mRadio.scan();		
	}

	@Override
	public void band(int band) {
		if (mRadio.isInitialized())
			mRadio.band(band);		
	}

	@Override
	public void area(int area) {
		if (mRadio.isInitialized())
			mRadio.area(area);		
	}

	@Override
	public void freq(int freqType, int value) {
		if (mRadio.isInitialized())
			mRadio.freq(freqType, value);		
	}

	@Override
	public void sensity(int sensType, int value) {
		if (mRadio.isInitialized())
			mRadio.sensity(sensType, value);		
	}

	@Override
	public void autoSensity(int onOff) {
		if (mRadio.isInitialized())
			mRadio.autoSensity(onOff);		
	}

	@Override
	public void rdsEnable(int onOff) {
		if (mRadio.isInitialized())
			mRadio.rdsEnable(onOff);		
	}

	@Override
	public void stero(int onOff) {
		if (mRadio.isInitialized())
			mRadio.stero(onOff);		
	}

	@Override
	public void loc(int onOff) {
		if (mRadio.isInitialized())
			mRadio.loc(onOff);		
	}

	@Override
	public void rdsAfEnable(int onOff) {
		if (mRadio.isInitialized())
			mRadio.rdsAfEnable(onOff);		
	}

	@Override
	public void rdsTaEnable(int onOff) {
		if (mRadio.isInitialized())
			mRadio.rdsTaEnable(onOff);		
	}

	@Override
	public void rdsPtyEnable(int value) {
		if (mRadio.isInitialized())
			mRadio.rdsPtyEnable(value);		
	}

	@Override
	public void search(int onOff) {
		if (mRadio.isInitialized())
			mRadio.search(onOff);		
	}

	@Override
	public void sortType(int type) {
		if (mRadio.isInitialized())
			mRadio.sortType(type);		
	}

	@Override
	public void airLine(int onOff) {
		// Unlike the tuning commands, this and powerOn are forwarded regardless of
		// isInitialized().
		mRadio.airLine(onOff);		
	}

	@Override
	public void powerOn(int onOff) {
		mRadio.powerOn(onOff);		
	}

	@Override
	public void freq(int freq) {
		if (mRadio.isInitialized())
			mRadio.freq(freq);		
	}

	@Override
	public void fm1() {
		if (mRadio.isInitialized())
			mRadio.fm1();		
	}

	@Override
	public void fm2() {
		if (mRadio.isInitialized())
			mRadio.fm2();		
	}

	@Override
	public void fm3() {
		if (mRadio.isInitialized())
			mRadio.fm3();		
	}

	@Override
	public void am1() {
		if (mRadio.isInitialized())
			mRadio.am1();		
	}

	@Override
	public void am2() {
		if (mRadio.isInitialized())
			mRadio.am2();		
	}

	@Override
	public void transit(int update, int[] ints, float[] floats,
			String[] strings) {		
	}

	@Override
	public boolean onRegister(IModuleCallback callback, int code) {
		// Returns the native result unchanged and is not guarded, so registration can happen
		// before initialization.
		return mRadio.onRegister(callback, code);
	}

	@Override
	public void reset() {
		// Forwarded unconditionally, like onRegister.
		mRadio.reset();
	}
	
	
	/**
	 * Not declared in the interface, so callers need a LocalRadio reference to use it; a
	 * RemoteException from the native call propagates to the caller.
	 */
	public void radioInfo(IModuleCallback cb) throws RemoteException {
		mRadio.radioInfo(cb);
	}
}
