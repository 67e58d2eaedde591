/*
 * Integer codes for the audio module. Values 0 to 40 are command identifiers that AudioPlugin
 * passes to the remote device service under module code 1, either as commands or as state queries.
 * The nested classes hold further value sets that callers use as plain ints: field positions, EQ
 * presets, function groups, speaker faces, store slots and index offsets.
 */
package module.sound;

public class AudioConstants {

	public static final String AUDIO_NAME = "audio";

	private static final int BASE = 0;

	/**
	 * Command codes run without gaps from 0. AudioPlugin sends DO_INIT both from setup and on
	 * connection, and DE_INIT from cmdOut, so init can be sent more than once.
	 */
	public static final int DO_INIT = 0;
	public static final int DE_INIT = 1;
	public static final int RESET_FUNC = 2;
	
	public static final int VOLUME = 3;
	public static final int DEF_VOLUME = 4;
	public static final int EQ_GAIN = 5;
	public static final int EQ_FREQ = 6;
	public static final int EQ_BAND_WIDTH = 7;
	public static final int EQ_MODE = 8;
	public static final int BAL_FADER = 9;
	public static final int FIELD_MODE = 10;
	public static final int LOUD_ENABLE = 11;
	public static final int CHANNEL_BALANCED = 12;
	public static final int AMP_ENABLE = 13;

	public static final int BEEP_ENABLE = 14;
	public static final int TOUCH_BEEP = 15;
	public static final int SPECTRUM_ENABLE = 16;

	public static final int SUBWOOFER_ENABLE = 17;
	public static final int SUBWOOFER_GAIN = 18;
	public static final int SUBWOOFER_FREQ = 19;
	
	public static final int SURROUND_ENABLE = 20;
	public static final int SURROUND_MODE = 21;
	public static final int SURROUND_GAIN = 22;
	public static final int SURROUND_FREQ = 23;

	public static final int SURROUND_QVAL = 24;
	public static final int SURROUND_DELAY = 25;
	
	public static final int BASS_PITCH_ENABLE = 26;
	public static final int BASS_PITCH_FREQ = 27;
	public static final int BASS_PITCH_GAIN = 28;
	
	public static final int HIGH_PITCH_ENABLE = 29;
	public static final int HIGH_PITCH_FREQ = 30;
	public static final int HIGH_PITCH_GAIN = 31;
	
	public static final int DYNAMIC_ENABLE = 32;
	
	public static final int SOUND_DOMAIN_ENABLE = 33;
	public static final int SOUND_DOMAIN_LEVEL = 34;
	
	/**
	 * AudioPlugin.muteAmp sends this with a single value of 1 or 0.
	 */
	public static final int MUTE = 35;

	public static final int MIX_VOLUME = 36;
	public static final int VOLUME_RANGE = 37;
	public static final int VOLUME_OFFSET = 38;
	/**
	 * This code goes to stateOf, not commandValue. AudioPlugin reads the service's reply for a
	 * channel id and treats only 1 as true.
	 */
	public static final int IS_ARM_CHANNEL = 39;
	public static final int SET_CHANNEL = 40;
	
	public class Field {
		public static final int DRIVER = 0;
		public static final int FRONT = 1;
		public static final int BALANCE = 2;
		public static final int REAR = 3;
	}
	
	public class EqMode {
		public static final int CUSTOM = 0;
		public static final int STANDARD = 1;
		public static final int ROCK = 2;
		public static final int SOFT = 3;
		public static final int CLASSIC = 4;
		public static final int POP = 5;
		public static final int HALL = 6;
		public static final int JAZZ = 7;
		public static final int CINEMA = 8;
	}
	
	/**
	 * Function groups are numbered 0 to 6, and ALL is 0. Unlike Face, these are ordinals, not
	 * bits, so they cannot be OR-ed together.
	 */
	public class Func {
		public static final int ALL = 0x0;
		public static final int EQ = 0x1;
		public static final int FIELD = 0x2;
		public static final int SURROUND = 0x3;
		public static final int BASS = 0x4;
		public static final int HIGH_PITCH = 0x5;
		public static final int STEREO = 0x6;
	}
	
	/**
	 * Each face is a distinct single bit, so several faces can be OR-ed into one mask and tested
	 * with AND. For example, FRONT | LEFT is 0x11000.
	 */
	public class Face {
		public static final int FRONT = 0x10000;
		public static final int LEFT = 0x1000;
		public static final int RIGHT = 0x2000;
		public static final int REAR = 0x20000;
		public static final int ALL = 0x40000000;
	}
	
	/**
	 * VOLUME_OFFSET is 14, the highest slot, even though it is listed second. Slots 0 to 14 are
	 * each used exactly once.
	 */
	public class Store {
		public static final int VOLUME = 0;
		public static final int VOLUME_OFFSET = 14;
		public static final int EQ_CUSTOM = 1;
		public static final int EQ_MODE = 2;
		public static final int FIELD_MODE = 3;
		public static final int FIELD_BAL = 4;
		public static final int FIELD_FADER = 5;
		public static final int LOUD_ENABLE = 6;
		public static final int BEEP_ENABLE = 7;
		public static final int SUBWOOFER_PARAM = 8;
		public static final int SURROUND_PARAM = 9;
		public static final int BASS_PITCH_PARAM = 10;
		public static final int HIGH_PITCH_PARAM = 11;
		public static final int DYNAMIC_ENABLE = 12;
		public static final int DOMAIN_PARAM = 13;
	}
	
	/**
	 * Offsets are laid out by hex digit. ZERO to SIX fill the lowest digit, A to F the second and
	 * H the third, so one value from each group adds without overlap: H + B + THREE is 0x123. L
	 * and ZERO are both 0.
	 */
	public class Index {
		public static final int L = 0x0;
		public static final int ZERO = 0;
		public static final int ONE = 1;
		public static final int TWO = 2;
		public static final int THREE = 3;
		public static final int FOUR = 4;
		public static final int FIVE = 5;
		public static final int SIX = 6;
		
		public static final int A = 0x10;
		public static final int B = 0x20;
		public static final int C = 0x30;
		public static final int D = 0x40;
		public static final int E = 0x50;
		public static final int F = 0x60;
		
		public static final int H = 0x100;
	}
	
}
