package com.valdetra.jni;

import java.util.HashMap;

/**
 * Stand-in for the vendor's native board-tools binding (GPIO, fan, video IC reset, stored data,
 * LED, USB index, system control). GPIO levels, stored data, LED colours and the USB index read
 * back as set; every other command is taken and gives 0, as on an idle board (no reverse gear, no
 * video signal).
 */
public class ToolsJni {
	private static final HashMap<Integer, Integer> IO = new HashMap<Integer, Integer>();
	private static final byte[] DATA = new byte[4096];
	private static int sLedColors;
	private static int sUsbIndex;

	public static synchronized int cmd_251_Normal_Io_Set(int io, int value) {
		IO.put(io, value);
		return 0;
	}

	public static synchronized int cmd_252_Normal_Io_Get(int io) {
		Integer v = IO.get(io);
		return v == null ? 0 : v;
	}

	public static int setInputForGpio(int io, int input) {
		return 0;
	}

	/**
	 * Reads len stored bytes from address addr.
	 */
	public static synchronized byte[] cmd_148_read_data(int len, int addr) {
		byte[] out = new byte[len];
		System.arraycopy(DATA, addr, out, 0, len);
		return out;
	}

	/**
	 * Stores data at address addr.
	 */
	public static synchronized int cmd_149_write_data(byte[] data, int addr) {
		System.arraycopy(data, 0, DATA, addr, data.length);
		return 0;
	}

	public static synchronized int cmd_16_set_led_colors(int colors, int on) {
		sLedColors = colors;
		return 0;
	}

	public static synchronized int cmd_17_get_led_colors() {
		return sLedColors;
	}

	public static synchronized int setUsbIndex(int port, int index) {
		sUsbIndex = index;
		return 0;
	}

	public static synchronized int getUsbIndex() {
		return sUsbIndex;
	}

	public static int callSystemCtrl(int cmd, int value) {
		return 0;
	}

	public static int callSystemCtrl(int cmd, String key, int value) {
		return 0;
	}

	public static int callSystemCtrl(int cmd, String key, int value, String outKey) {
		return 0;
	}

	public static int getSystemCtrlState(int cmd, String key, int def) {
		return def;
	}

	public static int cmd_1_backcarMirror(int value) {
		return 0;
	}

	public static int cmd_2_soundMix(int value) {
		return 0;
	}

	public static int cmd_5_turnoff_lcdc(int value) {
		return 0;
	}

	public static int cmd_6_mute_amp(int value) {
		return 0;
	}

	public static int cmd_14_set_backcar_type(int value) {
		return 0;
	}

	public static int cmd_19_airplane_mode(int value) {
		return 0;
	}

	public static int cmd_22_set_video_mode(int value) {
		return 0;
	}

	public static int cmd_24_reset_8288a() {
		return 0;
	}

	public static int cmd_25_get_video_mode() {
		return 0;
	}

	public static int cmd_26_get_video_signal_on() {
		return 0;
	}

	public static int cmd_29_acc_state_to_bsp(int value) {
		return 0;
	}

	public static int cmd_31_fan_en(int value) {
		return 0;
	}

	public static int cmd_32_get_boot_reverse_status() {
		return 0;
	}

	public static int cmd_33_reset_videoIc(int chip) {
		return 0;
	}

	public static int cmd_50_fm_ant_en(int value) {
		return 0;
	}

	/**
	 * No parameter block is stored.
	 */
	public static byte[] cmd_101_getT132Parama() {
		return null;
	}

	public static int cmd_147_7026_control_write(int reg, int value) {
		return 0;
	}

	/**
	 * No reading is waiting.
	 */
	public static int[] cmd_147_7026_control_read() {
		return null;
	}

	public static int cmd_153_gsensor_power_onoff(int value) {
		return 0;
	}
}
