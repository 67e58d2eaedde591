/*
 * Integer codes for a gesture feature: storage slot indexes, an enable bit, option selectors and
 * recognized gesture types. Type splits into sensed motions numbered 0 to 9 and multi-finger touch
 * codes offset from FINGER_BASE.
 */
package module.gesture;

public class Gesture {
	public static final int ENABLE_FLAG_STORE = 0x0;
	public static final int FUNC_FLAG_STORE = 0x1;
	/**
	 * Only bit 1 is set in this value.
	 */
	public static final int TOUCH_GESTURE_ENABLE = 0x00000002;
	public static final int DEF_ACTION_READ = 0x3;

	public static final class Option {
		/**
		 * Option selectors run from 0 to 5 with no gaps.
		 */
		public static final int ENABLE_GESTURE = 0x0;
		public static final int LEARN_GESTURE = 0x1;
		public static final int CLEAR = 0x2;
		public static final int SAVE = 0x3;
		public static final int ENABLE_TOUCH_GESTURE = 0x4;
		public static final int GESTURE_EVENT = 0x5;
	}

	public static final class Type {
		public static final int UNKWON = 0x0;
		public static final int SENSE_UP = 0x1;
		public static final int SENSE_DOWN = 0x2;
		public static final int SENSE_LEFT = 0x3;
		public static final int SENSE_RIGHT = 0x4;
		public static final int SENSE_FORWARD = 0x5;
		public static final int SENSE_BACKWARD = 0x6;
		public static final int SENSE_CLOCK_WISE = 0x7;
		public static final int SENSE_REVERSE_CLOCK_WISE = 0x8;
		public static final int SENSE_SWING = 0x9;

		/**
		 * Package-private base 0x14 (20). Each finger code adds an offset from 0x1 to 0x28, and
		 * each offset is used once, so finger codes fill 21 to 60 with no gaps and never collide
		 * with the sense codes 0 to 9.
		 */
		static final int FINGER_BASE = 0x14;

		/**
		 * For example, TWO_FINGER_UP = 0x14 + 0x1 = 21.
		 */
		public static final int TWO_FINGER_UP = FINGER_BASE + 0x1;
		public static final int TWO_FINGER_DOWN = FINGER_BASE + 0x2;
		public static final int TWO_FINGER_LEFT = FINGER_BASE + 0x3;
		public static final int TWO_FINGER_RIGHT = FINGER_BASE + 0x4;
		public static final int THREE_FINGER_UP = FINGER_BASE + 0x5;
		public static final int THREE_FINGER_DOWN = FINGER_BASE + 0x6;
		public static final int THREE_FINGER_LEFT = FINGER_BASE + 0x7;
		public static final int THREE_FINGER_RIGHT = FINGER_BASE + 0x8;
		/**
		 * The four- and five-finger directions do not follow the three-finger ones: FOUR_FINGER_UP
		 * is 0x14 + 0x1D = 49 and FIVE_FINGER_RIGHT is 0x14 + 0x26 = 58.
		 */
		public static final int FOUR_FINGER_UP = FINGER_BASE + 0x1D;
		public static final int FOUR_FINGER_DOWN = FINGER_BASE + 0x1E;
		public static final int FOUR_FINGER_LEFT = FINGER_BASE + 0x1F;
		public static final int FOUR_FINGER_RIGHT = FINGER_BASE + 0x20;
		public static final int FIVE_FINGER_UP = FINGER_BASE + 0x23;
		public static final int FIVE_FINGER_DOWN = FINGER_BASE + 0x24;
		public static final int FIVE_FINGER_LEFT = FINGER_BASE + 0x25;
		public static final int FIVE_FINGER_RIGHT = FINGER_BASE + 0x26;

		/**
		 * Zoom codes are grouped here by meaning, not by value; TWO_FINGER_ZOOM_IN, at offset 0x16
		 * (42), is the lowest of them.
		 */
		public static final int FOUR_FINGER_ZOOM_IN = FINGER_BASE + 0x1B;
		public static final int FOUR_FINGER_ZOOM_OUT = FINGER_BASE + 0x1C;
		public static final int FIVE_FINGER_ZOOM_IN = FINGER_BASE + 0x21;
		public static final int FIVE_FINGER_ZOOM_OUT = FINGER_BASE + 0x22;
		public static final int THREE_FINGER_ZOOM_IN = FINGER_BASE + 0x18;
		public static final int THREE_FINGER_ZOOM_OUT = FINGER_BASE + 0x19;
		public static final int TWO_FINGER_ZOOM_IN = FINGER_BASE + 0x16;
		public static final int TWO_FINGER_ZOOM_OUT = FINGER_BASE + 0x17;

		// single tap
		public static final int TWO_FINGER_TAP = FINGER_BASE + 0x9;
		/**
		 * Taps use offsets 0x9 to 0xC, so TWO_FINGER_TAP is 29 and FIVE_FINGER_TAP is 32.
		 */
		public static final int THREE_FINGER_TAP = FINGER_BASE + 0xA;
		public static final int FOUR_FINGER_TAP = FINGER_BASE + 0xB;
		public static final int FIVE_FINGER_TAP = FINGER_BASE + 0xC;

		// double tap
		public static final int TWO_FINGER_TAP_DOUBLE = FINGER_BASE + 0xD;
		/**
		 * Double taps use offsets 0xD to 0x10, giving values 33 to 36.
		 */
		public static final int THREE_FINGER_TAP_DOUBLE = FINGER_BASE + 0xE;
		public static final int FOUR_FINGER_TAP_DOUBLE = FINGER_BASE + 0xF;
		public static final int FIVE_FINGER_TAP_DOUBLE = FINGER_BASE + 0x10;

		// triple tap
		public static final int TWO_FINGER_TAP_THREE = FINGER_BASE + 0x11;
		/**
		 * Triple taps use offsets 0x11 to 0x14, so FIVE_FINGER_TAP_THREE is 40.
		 */
		public static final int THREE_FINGER_TAP_THREE = FINGER_BASE + 0x12;
		public static final int FOUR_FINGER_TAP_THREE = FINGER_BASE + 0x13;
		public static final int FIVE_FINGER_TAP_THREE = FINGER_BASE + 0x14;

		// long press
		public static final int TWO_FINGER_LONG = FINGER_BASE + 0x27;
		/**
		 * Counting TWO_FINGER_LONG above, the long-press offsets 0x27, 0x1A, 0x28 and 0x15 are
		 * scattered and give 59, 46, 60 and 41.
		 */
		public static final int THREE_FINGER_LONG = FINGER_BASE + 0x1A;
		public static final int FOUR_FINGER_LONG = FINGER_BASE + 0x28;
		public static final int FIVE_FINGER_LONG = FINGER_BASE + 0x15;
	}
}
