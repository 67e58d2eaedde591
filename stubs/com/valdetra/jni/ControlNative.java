package com.valdetra.jni;

import java.util.Calendar;

/**
 * Stand-in for the vendor's native board-control binding (GPIO, LCDC, LED colour, vehicle
 * channel, resets). One instance; the LED colour and the car-image flag read back as set, every
 * other call or idle query gives 0 or nothing, and the UI clock reads the current time.
 */
public class ControlNative {
	private static ControlNative sInstance;
	private int carImageOn;
	private int ledColor;

	public static synchronized ControlNative getInstance() {
		if (sInstance == null) {
			sInstance = new ControlNative();
		}
		return sInstance;
	}

	public int[] Getpid() {
		return new int[0];
	}

	public int Setflashflag(int flag) {
		return 0;
	}

	public int fytMuteAMP(int mute) {
		return 0;
	}

	public int fytReset8288() {
		return 0;
	}

	public int fytResetBluetooth() {
		return 0;
	}

	public int fytResetGps(int mode) {
		return 0;
	}

	public synchronized int fytSetLedColor(int color) {
		ledColor = color;
		return 0;
	}

	public synchronized int fyt_multicolour_light_read() {
		return ledColor;
	}

	public int fytSetVideoPosition(byte[] pos, int len) {
		return 0;
	}

	public int fytTurnOffLcdc(int off) {
		return 0;
	}

	public synchronized int fyt_car_image_get_on() {
		return carImageOn;
	}

	public synchronized int fyt_car_image_set_on(int on) {
		carImageOn = on;
		return 0;
	}

	public int fyt_get8288_signal() {
		return 0;
	}

	/**
	 * Second, minute, hour, day, month, year - 1900, read from the clock.
	 */
	public byte[] fyt_get_ui_time() {
		Calendar c = Calendar.getInstance();
		return new byte[]{(byte) c.get(Calendar.SECOND), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.DAY_OF_MONTH),
				(byte) (c.get(Calendar.MONTH) + 1), (byte) (c.get(Calendar.YEAR) - 1900)};
	}

	public int fyt_gpio_setup(int pin, int dir, int value) {
		return 0;
	}

	public int fyt_gpio_write(int pin, int value) {
		return 0;
	}

	public int fyt_lightoff_timeout_listen() {
		return 0;
	}

	public int fyt_update_clear() {
		return 0;
	}

	public int fyt_update_get() {
		return 0;
	}

	/**
	 * No vehicle data is waiting.
	 */
	public byte[] fyt_vehicle_read() {
		return new byte[0];
	}

	public int fyt_vehicle_write(byte[] data, int len) {
		return 0;
	}
}
