/*
 * Drives a four-input video switch chip over I2C for the ImageDevice2 framework. openVideo routes
 * an input, checkSignal polls it, and onUEvent reads the detected line count from a second device
 * at address 0x2B. Every chip register goes through HDMI_ReadI2C_Byte and HDMI_WriteI2C_Byte,
 * mostly as read-modify-write of single bits. Lock state lives in the LT8641UX_Status_* fields: a
 * clock that stays within CLK_CHANGE_MARGIN starts a fixed acquisition sequence, and losing the
 * clock or the PLL lock undoes it. Flag_IsClkError is shared across that sequence; the steps that
 * check it do nothing once it is set.
 */
package module.video2;

import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;

import com.valdetra.jni.ToolsJni;

import util.I2c;
import util.Print;
import util.TimeLock;
import util.Utils;

/**
 * Video ids 11 to 14 are the inputs this class serves: defChannel pairs them with
 * CHANNEL_IN0..IN3, and signalOn and onUEvent only act for ids in that range.
 */
public class Chip8641 extends ImageDevice2 {

	static final String TAG = "Chip8641";

	/**
	 * Input numbers used by LT8641UX_ChannelSelect, InputDDCHPD_Select and Channel_Num_Current;
	 * CHANNEL_NULL (0) means no input is routed.
	 */
	public static final int CHANNEL_IN0		= 1;
	public static final int CHANNEL_IN1		= 2;
	public static final int CHANNEL_IN2		= 3;
	public static final int CHANNEL_IN3		= 4;
	public static final int CHANNEL_NULL    = 0;
	/**
	 * Input chosen by Rx_5V_Change_Detect and routed by LT8641UX_Check; openVideo does not update
	 * it.
	 */
	int Channel_Num_Current;

	final boolean DEBUG = true;

	/**
	 * Last 5V bit read by signalOn(); checkSignal starts lock acquisition only while it is true.
	 */
	private boolean signalOn = false;
	private boolean mLastSignalOn = false;
	/**
	 * Each TimeLock rate-limits one of the two log lines in LT8641UX_GetClkFreq to one per 500.
	 */
	TimeLock logLock = new TimeLock();
	TimeLock logLock1 = new TimeLock();
	@Override
	public int getImageChannel(int videoId) {
		return mVideoChannels.get(videoId, 0);
	}

	public Chip8641(int type, I2c i2c, int slave, Handler handler) {
		super(13, type, i2c, slave, handler);
	}

	/**
	 * Format code for the current input as set by onUEvent, or -1 while unknown.
	 */
	int sNtscPal = -1;		//制式
	/**
	 * Per-video-id cache of sNtscPal, so openVideo can restore a known format when switching back
	 * to an input.
	 */
	SparseIntArray mChannel2FormatMaps = new SparseIntArray();

	final int TX_SWING_250MHZ		= 32;
	final int TX_SWING_300MHZ		= 32;
	final int TX_SWING_600MHZ		= 47;

	final int TX_TAP1_SWING_250MHZ	= 0;
	final int TX_TAP1_SWING_300MHZ	= 3;
	final int TX_TAP1_SWING_600MHZ	= 3;

	/**
	 * Tolerance used by LT8641UX_RXPLLManualCali when comparing the shifted test-clock reading
	 * with the reference reading.
	 */
	final int TEST_CLK_MARGIN		= 2500;
	/**
	 * Largest per-lane error count still accepted by the EQ scan and by LT8641UX_IsErrorChkOK.
	 */
	final int ERRORCHK_FAIL_CNT		= 255;

	final int _5V_CTL_LOOP_NUM		= 20;
	final int FREQ_DIV_480P8BIT		= 27026;
	final int FREQ_DIV_480P10BIT	= 33782;
	final int FREQ_DIV_480P12BIT	= 40539;
	final int FREQ_DIV_720P8BIT		= 74249;
	final int FREQ_DIV_720P10BIT	= 92811;
	final int FREQ_DIV_720P12BIT	= 111374;
	final int FREQ_DIV_1080P8BIT	= 148498;
	final int FREQ_DIV_1080P10BIT	= 185623;
	final int FREQ_DIV_1080P12BIT	= 222748;
	final int FREQ_DIV_2160P30HZ	= 296701;
	final int FREQ_DIV_250MHZ		= 250000;
	final int FREQ_DIV_300MHZ		= 340000;
	/**
	 * Indexed by EQ scan position 0..14; both tables hold the same 15 values, and the entry at the
	 * chosen index is written to D6, D4 and D8.
	 */
	final int EQ_level_HDMI_1X[]	= {0x4C,0x0C,0x74,0x34,0x54,0x14,0x64,0x24,0x44,0x04,0x78,0x38,0x58,0x18,0x68};
	final int EQ_level_HDMI_20[]	= {0x4C,0x0C,0x74,0x34,0x54,0x14,0x64,0x24,0x44,0x04,0x78,0x38,0x58,0x18,0x68};

	/**
	 * Error count per EQ index from the latest scan; entries persist between calls, so HDMI 2.0
	 * scans rewrite the unscanned slots with 0xFFFF first.
	 */
	final int Save_EQ_ERR_D1[]		= new int [15];
	/**
	 * Holds the EQ indices that share the minimum error count, in ascending order.
	 */
	final byte EQ_index_D1[]		= new byte [15];

	/**
	 * RXn_5V_HIGH is bit n of the 5V bitmap built by Rx_5V_Change_Detect; every LOW value is 0.
	 */
	final byte RX0_5V_HIGH			= 0x01;
	final byte RX0_5V_LOW			= 0x00;
	final byte RX1_5V_HIGH			= 0x02;
	final byte RX1_5V_LOW			= 0x00;
	final byte RX2_5V_HIGH			= 0x04;
	final byte RX2_5V_LOW			= 0x00;
	final byte RX3_5V_HIGH			= 0x08;
	final byte RX3_5V_LOW			= 0x00;

	final byte BIT_0				= 0x01;
	final byte BIT_1				= 0x02;
	final byte BIT_2				= 0x04;
	final byte BIT_3				= 0x08;
	final byte BIT_4				= 0x10;
	final byte BIT_5				= 0x20;
	final byte BIT_6				= 0x40;
	final byte BIT_7				= (byte)0x80;
	final boolean FM_SRC_TMDSCLK	= false;
	final boolean FM_SRC_TESTCLK	= true;
	final boolean CLK_AC_IN			= false;
	final boolean CLK_DC_IN			= true;
	/**
	 * 0x2800 is 10240: the largest change between two clock readings still treated as the same
	 * clock.
	 */
	final int CLK_CHANGE_MARGIN		= 0x2800;
	/**
	 * 0x4000 is 16384: clock readings below this count as no clock during acquisition.
	 */
	final int CLK_ACTIVE_MIN_LIMIT	= 0x4000;

	boolean Flag_IsClkError;
	boolean LT8641UX_Status_FLag_TXRSenseDetected;
	boolean LT8641UX_Status_Flag_TXHPDDetected;
	/**
	 * RXClkStable is set at the start of acquisition and cleared on clock loss, PLL unlock, an EQ
	 * scan failure or a failed error check.
	 */
	boolean LT8641UX_Status_Flag_RXClkDetected = false;
	boolean LT8641UX_Status_Flag_RXClkStable = false;
	boolean LT8641UX_Status_Flag_RXPLLLocked;
	boolean LT8641UX_Status_Flag_HDMI20Detected;
	boolean LT8641UX_Status_Flag_TX5VSupplied;
	boolean LT8641UX_Status_Flag_SCDCCmdTrig;
	/**
	 * ClkFreqValCurrent is the latest clock reading and the reference for LT8641UX_ChkIsClkError;
	 * both values are zeroed whenever a stability check fails.
	 */
	int LT8641UX_Status_ClkFreqValCurrent;
	int LT8641UX_Status_ClkFreqValPrevious;

	/**
	 * Edge flags consumed by LT8641UX_Check; they are cleared only after a successful re-route.
	 */
	boolean Flag_Rx_5V_Change;
	boolean Flag_Switch_Key_Down;
	boolean Flag_Tx_HPD_Change;
	boolean Flag_TX_HPD_High;
	/**
	 * Number_Rx_Plug is kept by counting plug and remove edges; Old_Rx_5V is the bitmap from the
	 * previous Rx_5V_Change_Detect.
	 */
	int Number_Rx_Plug;
	byte Old_Rx_5V;
	int Old_Tx_HPD = 0x00;


	@Override
	boolean flushNtscPal(int ntcsPal) {
		return true;
	}

	@Override
	boolean setup() {
		Log.e(TAG, "==============================>> 8641 setup() loaded: "+loaded);

		if (!loaded) {
			reset();
		}
		return loaded;
	}

	@Override
	int checkSignal() {
		int check = 0;
		Log.e(TAG, "   checkSignal  ============================>>>  00 imagType : " + imagType);
		if (loaded) {
			signalOn();

			boolean signal = false;
			if (LT8641UX_ClkStableDetect()) {
				// The condition reduces to RXClkStable && RXPLLLocked, since the middle test
				// cannot be true while the first holds. A locked channel only re-checks PLL lock
				// here; any other state takes the acquisition branch.
				if (LT8641UX_Status_Flag_RXClkStable && (!LT8641UX_Status_Flag_RXClkStable || LT8641UX_Status_Flag_RXPLLLocked)) {
					LT8641UX_Status_Flag_RXPLLLocked = LT8641UX_PLLLockDetect();
					signal = true;
					if (!LT8641UX_Status_Flag_RXPLLLocked) {
						Log.e(TAG, " =========================>>>  006 ntcsPal()  PLL NO LOCK");
						LT8641UX_Status_Flag_RXClkStable = false;
						LT8641UX_TXSwingControl(false);
						signal = false;
					}
				} else {
					// Setting RXClkStable first makes TXSwingControl and ClkInputModeSel run their
					// clock-error check. Each later step relies on the ClkFreqValCurrent measured
					// by LT8641UX_ClkStableDetect.
					if (signalOn){
						Flag_IsClkError = false;
						LT8641UX_Status_Flag_RXClkStable = true;
						LT8641UX_Status_Flag_RXPLLLocked = true;
						LT8641UX_ClkInputModeSel(false);
						LT8641UX_RXTXPLLStepSet();
						LT8641UX_RXPLLManualCali();
						LT8641UX_RXPIReset();
						LT8641UX_TXPLLReset();
						LT8641UX_TXSwingControl(true);

						boolean adaptive_status = LT8641UX_AdaptiveEQScan(LT8641UX_Status_Flag_HDMI20Detected);

						if (adaptive_status) {
							LT8641UX_RXSyncReset();
							LT8641UX_ChkIsClkError();
							// A clock drift recorded in Flag_IsClkError by the steps above, or any
							// lane error count over ERRORCHK_FAIL_CNT, rolls the state back, so
							// the next poll retries acquisition from the start.
							if (Flag_IsClkError || !LT8641UX_IsErrorChkOK()) {
								Flag_IsClkError = false;

								LT8641UX_Status_Flag_RXClkStable = false;
								LT8641UX_TXSwingControl(false);
							}
						}
					}
				}

			} else {
				// On clock loss after a lock, TX output stops and the clock input returns to the
				// CLK_DC_IN mode used by ChannelSelect.
				if (LT8641UX_Status_Flag_RXClkStable) {
					LT8641UX_Status_Flag_RXClkStable = false;
					LT8641UX_TXSwingControl(false);
					LT8641UX_ClkInputModeSel(true);
				}
			}


			// signal is true only on a poll that finds the channel already stable and PLL-locked,
			// so the poll that performs acquisition always counts as no signal.
			signal = hasSignal(signal);
			if (signal) {
				int ntcsPal = ntcsPal();
				// ntcsPal() yields -1 when the format is unknown; imagFormat and flushNtscPal are
				// touched only on a real change.
				if (ntcsPal != -1 && imagFormat != ntcsPal) {
					imagFormat = ntcsPal;
					flushNtscPal(ntcsPal);
				}
			}
			check = signal ? 1 : 0;
		}
		return check;
	}

	@Override
	void flushParams() {
		setLoaded(Init_Lt8641UX_State());
	}


	/**
	 * Reads the 5V detect bit of the current input from register 0xF7.
	 */
	boolean signalOn(){
		int data = 0x01;
		// Case 11 shifts once and then falls through to case 12's break, giving 0x02; 12 gives
		// 0x01, 13 gives 0x04 and 14 gives 0x08. Any other id gives 0, which makes the result
		// false. Rx_5V_Change_Detect uses the same layout, with RX0 on bit 1 and RX1 on bit 0.
		switch (imagType){
			case 11:
				data <<= 1;
			case 12:
				break;
			case 13:
				data <<= 2;
				break;
			case 14:
				data <<= 3;
				break;
			default:
				data = 0;
				break;
		}
		Log.e(TAG, String.format("  0xF7 : %02X   0xF5 : %02X", HDMI_ReadI2C_Byte(0xF7), HDMI_ReadI2C_Byte(0xF5)));

		signalOn = ((byte)(HDMI_ReadI2C_Byte( 0xF7)  & data) != 0 );
		return  signalOn;
	}

	/**
	 * Debounces the raw result through signalCnt, and always returns true in debug mode.
	 */
	boolean hasSignal(boolean signal) {
		boolean result = true;
		if (!debug()) {
			// A good poll counts up to a cap of 4. A bad poll drops a full count of 4 straight to
			// 0 and lowers a partial count by one (2 becomes 1). A signal therefore needs four
			// good polls to confirm and is lost on one bad poll.
			if (signal) {
				if (signalCnt < 4)
					signalCnt++;
			} else {
				if (signalCnt > 0) {
					if (signalCnt == 4)
						signalCnt = 0;
					else if (signalCnt > 0)
						signalCnt--;
				}
			}
			Log.e(TAG, "  hasSignal()  SURE : imagType :  " + imagType + " last  imagFormat :  " + imagFormat + " tmp signalOn : " + signalOn + " checkCnt : " + signalCnt + " signal : " + signal);
			if (signalCnt < 4) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Passes the cached sNtscPal through ntscPalCheck.
	 */
	int ntcsPal() {
		int ntcsPal = sNtscPal;
		return ntscPalCheck(ntcsPal);
	}

	@Override
	public synchronized void openVideo(int videoId) {
		if (!i2cInvalid) {
			if (debug() && !currentIsReverseId()) {
				videoChannel(videoId, 1);
			} else {
				super.openVideo(videoId);
				// The chip is re-routed only when the id differs from imagType; closeVideo leaves
				// imagType unchanged. sNtscPal falls back to -1 until onUEvent has cached a format
				// for the id. The port comes from mVideoChannels with a default of 0
				// (CHANNEL_NULL).
				if (imagType != videoId && !currentIsReverseId()) {
					int videoPort = getImageChannel(videoId);
					imagType = videoId;
					sNtscPal = mChannel2FormatMaps.get(videoId, -1);
					LT8641UX_ChannelSelect(videoPort);
					InputDDCHPD_Select(videoPort);
				}
			}
		}
	}

	@Override
	void defChannel() {
		setImageChannel(0,	CHANNEL_NULL);
		setImageChannel(11,	CHANNEL_IN0);
		setImageChannel(12,	CHANNEL_IN1);
		setImageChannel(13,	CHANNEL_IN2);
		setImageChannel(14,	CHANNEL_IN3);
	}

	@Override
	public void reset() {
		if (!debug()) {
			super.reset();
			Log.e(TAG, "==============================>> RESET  Waiting onUEvent START 1");
			ToolsJni.cmd_33_reset_videoIc(chipId);
			Log.e(TAG, "==============================>> RESET Waiting onUEvent END 1");
		}
	}

	@Override
	public void closeVideo() {
		if (debug()) {
			DeviceManager.getManager().signalOn(chipId, 0);
		} else {
			imageSignal = false;

			if (currentIsReverseId()) {
				Utils.writeSystemProperties("sys.fyt.cvbs.mirror", "0");
			}

			Log.e("Signal", "========================>>002 closeVideo videoId: "+imagType+" chipId : "+chipId);
			DeviceManager.getManager().signalNtscPal(chipId, -1);
			DeviceManager.getManager().signalOn(chipId, 0);
			DeviceManager.getManager().videoChannel(chipId, imagType, 0);
		}
	}

	/**
	 * Sends the 16-bit index as two address bytes from Utils.byteIndex (argument 1 first, then 0),
	 * followed by the values. There is no debug or null check here.
	 */
	int write(int index, int... values) {
		int result = i2c.write(slave, new int[] {
				Utils.byteIndex(index, 1),
				Utils.byteIndex(index, 0),
		}, values);
		return  result;
	}

	/**
	 * Returns 1 in debug mode without touching the bus and -1 when i2c is null or invalid. The
	 * init chains treat any result <= 0 as failure, so these codes must stay in that range.
	 */
	int writeAddr8bit (int reg, int... value) {
		int result = -1;
		if (debug()) {
			result = 1;
		} else if(i2c == null || i2cInvalid){
			result = -1;
		} else {
			result = i2c.write(slave, new int[]{reg}, value);
		}

		return result;
	}

	int[] read(int index, int blockLen) {
		int[] result = i2c.read(blockLen, slave, true,
				Utils.byteIndex(index, 1),
				Utils.byteIndex(index, 0));
		return result;
	}

	/**
	 * Returns only the first element of a one-byte block read at a 16-bit index.
	 */
	int readInt(int addr) {
		return read(addr, 1)[0];
	}
	int HDMI_WriteI2C_Byte(int RegAddr, int d) {
		return writeAddr8bit(RegAddr, d);
	}

	/**
	 * Every chip register read uses the inherited one-argument read, not the two-argument read
	 * above.
	 */
	int HDMI_ReadI2C_Byte(int RegAddr) {
		return read(RegAddr);
	}

	int HDMI_ReadI2C_Byte1(int RegAddr) {
		return read4lt6911C(RegAddr, 1)[0];
	}

	int HDMI_WriteI2C_Byte1(int RegAddr, int d) {
		return writeAddr8bit2lt6911C(RegAddr, d);
	}

	/**
	 * Uses the fixed slave address 0x2B rather than slave. It logs every write, including the -1
	 * returned when i2c is null or invalid.
	 */
	int writeAddr8bit2lt6911C (int reg, int... value) {
		String msg;
		int result = -1;
		if (debug()) {
			result = 1;
		} else {
			if (i2c != null && !i2cInvalid) {
				result = i2c.write(0x2B, new int[]{reg}, value);
			}
			msg = String.format("WRITE 2 6911C  [%02X  - %02X "+ Print.hex(value, 0, value.length)+"]", 0x2B, reg);
			msg += "  result : "+result+" i2c: "+i2c;
			Log.e(TAG, msg);
		}

		return result;
	}
	/**
	 * Reads from address 0x2B with a single 8-bit register byte; unlike the write path, it has no
	 * null or debug check.
	 */
	int[] read4lt6911C(int reg, int blockLen) {
		int[] result = i2c.read(blockLen, 0x2B, true,
				reg
		);
		return result;
	}

	@Override
	public boolean onUEvent(String addValueString) {
		int np = 0;
		boolean interal2_data0 = true;
		if(loaded && imagType >= 11 && imagType <= 14){
			// The four writes before the two reads and the two after them bracket the reads; the
			// closing pair leaves EE at 0x00.
			writeAddr8bit2lt6911C(0xFF, 0x80);
			writeAddr8bit2lt6911C(0xEE, 0x01);
			writeAddr8bit2lt6911C(0xFF, 0xD2);
			writeAddr8bit2lt6911C(0x83, 0x11);
			int interal2_data0_9_4 = HDMI_ReadI2C_Byte1(0x96);
			int interal2_data1_3_0 = HDMI_ReadI2C_Byte1(0x97);
			np = Utils.make16Int(interal2_data0_9_4, interal2_data1_3_0);

			int ntscPal = -1;
			// Only 720, 480 and 1080 map to codes (2, 0 and 6); any other value, including 0,
			// leaves -1.
			switch (np){
				case 720:
					ntscPal = 2;
					break;
				case 480:
					ntscPal = 0;
					break;
				case 1080:
					ntscPal = 6;
					break;

			}
			writeAddr8bit2lt6911C(0xFF, 0x80);
			writeAddr8bit2lt6911C(0xEE, 0x00);
			if(sNtscPal != ntscPal){
				// A non-positive reading clears signalCnt and imagFormat. checkSignal then needs
				// four good polls again, and it reports the format afresh once a valid code
				// returns.
				if(np <= 0){
					signalCnt = 0;
					imagFormat = -1;
				}
				sNtscPal = ntscPal;
				if(imagType >= 11 && imagType <= 14){
					mChannel2FormatMaps.put(imagType, sNtscPal);
				}
			}

			Log.e(TAG, "Chip8641 ======================>>> "+addValueString+" sNtscPal: "+sNtscPal+"  np: "+np+String.format(" %02X %02X", interal2_data0_9_4, interal2_data1_3_0));
		} else {
			interal2_data0 = false;
		}
		return interal2_data0;
	}

	void muxA(int en) {
		ToolsJni.cmd_251_Normal_Io_Set(15, en);
	}
	void muxB(int en) {
		ToolsJni.cmd_251_Normal_Io_Set(14, en);
	}

	void LT8641UX_Reset() {
	}

	/**
	 * Uses short-circuit &&, so the first write returning <= 0 or sub-init returning false skips
	 * every later step. Only a full success routes the chip to CHANNEL_NULL.
	 */
	boolean Init_Lt8641UX_State() {
		boolean InitStatus = (HDMI_WriteI2C_Byte(0xEA, 0x00) > 0) &&
				(HDMI_WriteI2C_Byte(0xE7, 0x0F) > 0) &&
				LT8641UX_RXPLLInit() &&
				LT8641UX_RXTermCalibration() &&
				LT8641UX_TXPLLInit() &&
				LT8641UX_TXTermCalibration() &&
				LT8641UX_TXPhyInit() &&
				(HDMI_WriteI2C_Byte(0xD1, 0x0C) > 0) &&
				(HDMI_WriteI2C_Byte(0xD2, 0x07) > 0) ;

		if (InitStatus) {
			LT8641UX_ChannelSelect(0);
		}

		return InitStatus;
	}

	/**
	 * Each of these fixed writes must return > 0; the chain stops at the first failure.
	 */
	boolean LT8641UX_RXPLLInit() {
		boolean pll_stus = (HDMI_WriteI2C_Byte(0xCD, 0x00) > 0) &&

				(HDMI_WriteI2C_Byte(0x84, 0xC0) > 0) &&

				(HDMI_WriteI2C_Byte(0x8B, 0x48) > 0) &&

				(HDMI_WriteI2C_Byte(0x83, 0x00) > 0) &&

				(HDMI_WriteI2C_Byte(0x86, 0x11) > 0) &&

				(HDMI_WriteI2C_Byte(0x87, 0x50) > 0) &&

				(HDMI_WriteI2C_Byte(0xCE, 0x71) > 0) ;

		return pll_stus;
	}

	boolean LT8641UX_RXTermCalibration(){
		boolean Term_Cal_Stus;

		int read_termvalue;

		Term_Cal_Stus = ((HDMI_WriteI2C_Byte(0xCA, 0x80) > 0) &&
				(HDMI_WriteI2C_Byte(0xC9, 0x04) > 0) &&
				(HDMI_WriteI2C_Byte(0xC9, 0x14) > 0));

		read_termvalue = HDMI_ReadI2C_Byte(0xF9);

		// Bit 3 of C9 is set by read-modify-write between the F9 read and the C7 write.
		Term_Cal_Stus = Term_Cal_Stus && (HDMI_WriteI2C_Byte(0xC9, (HDMI_ReadI2C_Byte(0xC9) | (1 << 3))) > 0);
		// C7 gets F9 + 0x30 when F9 < 0xCF and 0xFF otherwise, which caps it at 0xFF. Examples:
		// F9=0x80 gives 0xB0, F9=0xCE gives 0xFE, F9=0xE0 gives 0xFF.
		if((0xCF) > read_termvalue) {
			Term_Cal_Stus = Term_Cal_Stus && (HDMI_WriteI2C_Byte(0xC7, read_termvalue + 0x30) > 0);
		} else {
			Term_Cal_Stus = Term_Cal_Stus && (HDMI_WriteI2C_Byte(0xC7, 0xFF) > 0);
		}

		return Term_Cal_Stus;
	}

	boolean LT8641UX_TXPLLInit(){
		boolean pll_stus = (HDMI_WriteI2C_Byte(0x8D, 0xC0) > 0) &&

				(HDMI_WriteI2C_Byte(0x94, 0x08) > 0) &&

				(HDMI_WriteI2C_Byte(0x8C, 0x00) > 0) &&

				(HDMI_WriteI2C_Byte(0x8F, 0x18) > 0) &&

				(HDMI_WriteI2C_Byte(0x90, 0x30) > 0);

		return pll_stus;
	}

	boolean LT8641UX_TXTermCalibration(){
		boolean term_cal_stus;

		term_cal_stus = (HDMI_WriteI2C_Byte(0xA0, 0x50) > 0) &&
				(HDMI_WriteI2C_Byte(0x9F, 0x0A) > 0) &&
				(HDMI_WriteI2C_Byte(0x9F, 0x0B) > 0);

		return term_cal_stus;
	}

	/**
	 * TXSwingControl later rewrites E4, A2, A4 and A5, keeping only their top two bits (mask
	 * 0xC0), and toggles bits 4-5 of A6.
	 */
	boolean LT8641UX_TXPhyInit(){
		boolean tx_phy_stus;

		tx_phy_stus = (HDMI_WriteI2C_Byte(0xA6, 0x80) > 0) &&
				(HDMI_WriteI2C_Byte(0xA1, 0x40) > 0) &&
				(HDMI_WriteI2C_Byte(0xA2, 0xC0) > 0) &&
				(HDMI_WriteI2C_Byte(0xA4, 0xC0) > 0) &&
				(HDMI_WriteI2C_Byte(0xA5, 0xC0) > 0) &&
				(HDMI_WriteI2C_Byte(0xE4, 0x60) > 0);

		return tx_phy_stus;
	}

	/**
	 * Tears down the link before routing. Clearing RXClkStable first makes TXSwingControl and
	 * ClkInputModeSel skip their clock-error check. It also resets the EDID shadow and parks
	 * DDC/HPD at EA=0x00. openVideo and LT8641UX_Check then call InputDDCHPD_Select for the real
	 * input.
	 */
	void LT8641UX_ChannelSelect(int rx_num){
		LT8641UX_Status_Flag_RXClkStable = false;
		LT8641UX_TXSwingControl(true);
		LT8641UX_ClkInputModeSel(true);
		LT8641UX_EDIDShadowReset();
		InputDDCHPD_Select(CHANNEL_NULL);

		// CA selects the input: IN0 0x40, IN1 0x00, IN2 0x80, IN3 0xC0, each followed by clearing
		// C4 bit 3. CHANNEL_NULL leaves CA alone and sets C4 bit 3; unknown values change neither
		// register.
		switch (rx_num) {
			case CHANNEL_NULL:
				LT8641UX_RXTermCtl(false);
				break;
			case CHANNEL_IN0:
				HDMI_WriteI2C_Byte(0xCA,0x40);
				LT8641UX_RXTermCtl(true);
				break;
			case CHANNEL_IN1:
				HDMI_WriteI2C_Byte(0xCA,0x00);
				LT8641UX_RXTermCtl(true);
				break;
			case CHANNEL_IN2:
				HDMI_WriteI2C_Byte(0xCA,0x80);
				LT8641UX_RXTermCtl(true);
				break;
			case CHANNEL_IN3:
				HDMI_WriteI2C_Byte(0xCA, 0xC0);
				LT8641UX_RXTermCtl(true);
				break;
			default: break;
		}

		// When a TX HPD has been recorded, D1 bit 3 is cleared for 20 ms. The TX and HDMI 2.0
		// flags are also cleared, so the next lock re-derives them.
		if (LT8641UX_Status_Flag_TXHPDDetected) {
			LT8641UX_TX5VControl(false);
			Utils.sleep(20);
			LT8641UX_Status_Flag_TX5VSupplied = false;
			LT8641UX_Status_Flag_HDMI20Detected = false;
			LT8641UX_Status_Flag_TXHPDDetected = false;
		}
	}

	/**
	 * With a stable clock, a cached or newly measured clock error returns before any register is
	 * touched. While RXClkStable is false, the profile is applied unconditionally.
	 */
	void LT8641UX_TXSwingControl(boolean status) {
		int read_data;

		if (LT8641UX_Status_Flag_RXClkStable) {
			if (Flag_IsClkError)	{
				return ;
			}	else {
				Flag_IsClkError = LT8641UX_ChkIsClkError();
				if (Flag_IsClkError) 	return ;
			}
		}

		// There are three profiles. HDMI 2.0 sets the low six bits of E4 to 0x2F and of A2, A4 and
		// A5 to 0x03. Otherwise E4 gets 0x20, and A2, A4 and A5 get 0x00 when ClkFreqValCurrent <=
		// 250000 or 0x03 above it. For example, 148496 selects the 0x00 profile.
		if (status) {
			if (LT8641UX_Status_Flag_HDMI20Detected) {
				read_data = HDMI_ReadI2C_Byte(0xE4);
				HDMI_WriteI2C_Byte(0xE4, (read_data & 0xC0) | 0x2F);		//CK+/CK-饱和输出/原始
				HDMI_WriteI2C_Byte(0xA2,(HDMI_ReadI2C_Byte(0xA2) & 0xC0) | 0x03);				//CH0+/CH0-饱和输出(A)
				HDMI_WriteI2C_Byte(0xA4,(HDMI_ReadI2C_Byte(0xA4) & 0xC0) | 0x03);				//CH1+/CH1-饱和输出(A)
				HDMI_WriteI2C_Byte(0xA5,(HDMI_ReadI2C_Byte(0xA5) & 0xC0) | 0x03);				//CH2+/CH2-饱和输出(A)
				HDMI_WriteI2C_Byte(0xA6,(HDMI_ReadI2C_Byte(0xA6)  |  0x30));					//(A)
			} else {
				if ((LT8641UX_Status_ClkFreqValCurrent) <= FREQ_DIV_250MHZ) {
					read_data = HDMI_ReadI2C_Byte(0xE4);
					HDMI_WriteI2C_Byte(0xE4, (read_data & 0xC0) | 0x20);		//CK+/CK-饱和输出/原始
					HDMI_WriteI2C_Byte(0xA2,(HDMI_ReadI2C_Byte(0xA2) & 0xC0));					//CH0+/CH0-原始(B)
					HDMI_WriteI2C_Byte(0xA4,(HDMI_ReadI2C_Byte(0xA4) & 0xC0));
					HDMI_WriteI2C_Byte(0xA5,(HDMI_ReadI2C_Byte(0xA5) & 0xC0));
					HDMI_WriteI2C_Byte(0xA6,(HDMI_ReadI2C_Byte(0xA6)  | 0x30));						//(B)
				} else {
					read_data = HDMI_ReadI2C_Byte(0xE4);
					HDMI_WriteI2C_Byte(0xE4, (read_data & 0xC0) | 0x20);		//CK+/CK-饱和输出/原始
					HDMI_WriteI2C_Byte(0xA2,(HDMI_ReadI2C_Byte(0xA2) & 0xC0) | 0x03);			//CH0+/CH0-饱和输出(B)
					HDMI_WriteI2C_Byte(0xA4,(HDMI_ReadI2C_Byte(0xA4) & 0xC0) | 0x03);
					HDMI_WriteI2C_Byte(0xA5,(HDMI_ReadI2C_Byte(0xA5) & 0xC0) | 0x03);
					HDMI_WriteI2C_Byte(0xA6,(HDMI_ReadI2C_Byte(0xA6)  | 0x30));				//(B)
				}
			}
			// Every profile also sets A6 bits 4-5 and E5=60; status=false only clears A6 bits 4-5.
			HDMI_WriteI2C_Byte(0xE5, 60);
		} else {
			HDMI_WriteI2C_Byte(0xA6,(HDMI_ReadI2C_Byte(0xA6) & 0xCF));
		}
	}

	/**
	 * Ignores the cached Flag_IsClkError. When the clock is marked stable, it re-measures,
	 * overwrites the flag and returns on error. CLK_AC_IN (false) sets C4 bit 5 and clears CB bit
	 * 6; CLK_DC_IN (true) does the reverse. Both registers are read before either is written.
	 */
	void LT8641UX_ClkInputModeSel(boolean clk_mode)	{
		int read_data_1;
		int read_data_2;

		if (LT8641UX_Status_Flag_RXClkStable) {
			Flag_IsClkError = LT8641UX_ChkIsClkError();
			if (Flag_IsClkError) {
				return ;
			}
		}

		read_data_1 = HDMI_ReadI2C_Byte(0xC4);
		read_data_2 = HDMI_ReadI2C_Byte(0xCB);

		if (clk_mode == CLK_AC_IN) {
			HDMI_WriteI2C_Byte(0xC4, read_data_1 | 0x20);
			HDMI_WriteI2C_Byte(0xCB, read_data_2 & 0xBF);
		} else {
			HDMI_WriteI2C_Byte(0xC4, read_data_1 & 0xDF);
			HDMI_WriteI2C_Byte(0xCB, read_data_2 | 0x40);
		}
	}

	/**
	 * Both writes use one read, so bit 5 of 0x02 is pulsed low and left set, with the other bits
	 * as read.
	 */
	void LT8641UX_EDIDShadowReset(){
		int read_data;

		read_data = HDMI_ReadI2C_Byte(0x02);
		HDMI_WriteI2C_Byte(0x02, read_data & 0xDF);
		HDMI_WriteI2C_Byte(0x02, read_data | 0x20);
	}

	void InputDDCHPD_Select(int rx_num){
		Log.e(TAG, "InputDDCHPD_Select  rx_num ----- "+rx_num);
	    // Inputs 1..4 map to mux levels and a one-hot EA value: 1 gives A=1, B=0, EA=0x02; 2 gives
	    // A=0, B=0, EA=0x01; 3 gives A=0, B=1, EA=0x04; 4 gives A=1, B=1, EA=0x08. Input 0 writes
	    // EA=0x00 and leaves the mux lines as they were; other values do nothing.
	    switch (rx_num) {
            case 0x00:
                HDMI_WriteI2C_Byte(0xEA, 0x00);
				Log.e(TAG, "InputDDCHPD_Select  rx_num ----- 0xEA,0x00");
				break;
            case 0x01:
                muxA(1);
                muxB(0);

                HDMI_WriteI2C_Byte(0xEA, 0x02);
				Log.e(TAG, "InputDDCHPD_Select  rx_num ----- 0xEA,0x02");
				break;
            case 0x02:
                muxA(0);
                muxB(0);

                HDMI_WriteI2C_Byte(0xEA, 0x01);
				Log.e(TAG, "InputDDCHPD_Select  rx_num ----- 0xEA,0x01");
				break;
            case 0x03:
                muxA(0);
                muxB(1);

                HDMI_WriteI2C_Byte(0xEA, 0x04);
				Log.e(TAG, "InputDDCHPD_Select  rx_num ----- 0xEA,0x04");
				break;
            case 0x04:
                muxA(1);
                muxB(1);

                HDMI_WriteI2C_Byte(0xEA, 0x08);
				Log.e(TAG, "InputDDCHPD_Select  rx_num ----- 0xEA,0x08");
				break;
            default: break;
		}
	}

	/**
	 * true clears bit 3 of C4 and false sets it. ChannelSelect passes true for a real input and
	 * false for CHANNEL_NULL.
	 */
	void LT8641UX_RXTermCtl(boolean status) {
		int read_data;

		if (status) {
			read_data = HDMI_ReadI2C_Byte(0xC4);
			HDMI_WriteI2C_Byte(0xC4, read_data & 0xF7);
		} else {
			read_data = HDMI_ReadI2C_Byte(0xC4);
			HDMI_WriteI2C_Byte(0xC4, read_data | 0x08);
		}
	}

	/**
	 * Toggles bit 3 of D1, which the init chain leaves set by writing 0x0C.
	 */
	void LT8641UX_TX5VControl(boolean status) {
		if (status) {
			HDMI_WriteI2C_Byte(0xD1, HDMI_ReadI2C_Byte(0xD1) | 0x08);
		} else {
			HDMI_WriteI2C_Byte(0xD1, HDMI_ReadI2C_Byte(0xD1) & 0xF7);
		}
	}

	/**
	 * Takes one new reading (the loop runs once) and returns true when it differs from
	 * ClkFreqValCurrent by more than 10240 in either direction. Stored 148496 with a reading of
	 * 160000 differs by 11504 and returns true; a reading of 150000 returns false. The stored
	 * value is not updated.
	 */
	boolean LT8641UX_ChkIsClkError(){
		int freqval;
		int i;
		boolean Error_Chk_Stus;

		Error_Chk_Stus = true;

		for (i = 0; i < 1; i++) {
			freqval = LT8641UX_GetClkFreq();
			if (freqval >= (LT8641UX_Status_ClkFreqValCurrent)) {
				if ((freqval - (LT8641UX_Status_ClkFreqValCurrent)) <= CLK_CHANGE_MARGIN) {
					Error_Chk_Stus = false;
					break;
				}
			} else {
				if (((LT8641UX_Status_ClkFreqValCurrent) - freqval) <= CLK_CHANGE_MARGIN) {
					Error_Chk_Stus = false;
					break;
				}
			}
		}
		return Error_Chk_Stus;		//Error -- true
	}

	int LT8641UX_GetClkFreq(){
		int FreqValue;
		int read_val;

		// Clears bit 2 of 0x05 for the read and sets it afterwards from the same saved value, so
		// the register ends with bit 2 set whatever it held.
		read_val = HDMI_ReadI2C_Byte(0x05);
		HDMI_WriteI2C_Byte(0x05, (read_val & 0xFB));		//选择test clock

		if (logLock.unlock(500)) {
			logLock.reset();
			Log.e(TAG, String.format("  0xF2 : %02X     0xF3 : %02X    0xF4 : %02X", HDMI_ReadI2C_Byte(0xF2), HDMI_ReadI2C_Byte(0xF3), HDMI_ReadI2C_Byte(0xF4)));
		}
		// The value is assembled as (F2 & 0x07) << 16 plus F3 << 8 plus F4. Example: F2=0x02,
		// F3=0x44, F4=0x10 gives 131072 + 17408 + 16 = 148496.
		FreqValue = ((HDMI_ReadI2C_Byte(0xF2) & 0x07) << 16);
		FreqValue = FreqValue + (HDMI_ReadI2C_Byte(0xF3) << 8);
		FreqValue = FreqValue + HDMI_ReadI2C_Byte(0xF4);
		HDMI_WriteI2C_Byte(0x05, read_val | 0x04);
		if (logLock1.unlock(500)) {
			logLock1.reset();
			Log.e(TAG, "==============>>> LT8641UX_GetClkFreq clk_freq == " + FreqValue);
		}
		return FreqValue;
	}
	/**
	 * Alternative poll driven by the RX 5V and TX HPD edge detectors instead of imagType. Its lock
	 * state machine matches checkSignal's, but acquisition is gated on Number_Rx_Plug > 0 and
	 * Flag_TX_HPD_High instead of the 5V bit. It reports no result.
	 */
	void LT8641UX_Check(){
		Rx_5V_Change_Detect();
		Tx_Hpd_Change_Detect();

		// Any edge, or Flag_Switch_Key_Down, re-routes to Channel_Num_Current, but only with an
		// input plugged and TX HPD high. The flags are cleared only then, so a pending edge
		// survives until those conditions hold.
		if ((Flag_Switch_Key_Down || Flag_Rx_5V_Change || Flag_Tx_HPD_Change) && Number_Rx_Plug > 0 && Flag_TX_HPD_High) {
			LT8641UX_ChannelSelect(Channel_Num_Current);
			InputDDCHPD_Select(Channel_Num_Current);

			Flag_Rx_5V_Change = false;
			Flag_Tx_HPD_Change = false;
			Flag_Switch_Key_Down = false;
		}

		if (LT8641UX_ClkStableDetect()) {
			if (LT8641UX_Status_Flag_RXClkStable && (!LT8641UX_Status_Flag_RXClkStable || LT8641UX_Status_Flag_RXPLLLocked)){
				LT8641UX_Status_Flag_RXPLLLocked = LT8641UX_PLLLockDetect();
				if (!LT8641UX_Status_Flag_RXPLLLocked) {
					LT8641UX_Status_Flag_RXClkStable = false;
					LT8641UX_TXSwingControl(false);
				}
			} else {
				if (Number_Rx_Plug > 0 && Flag_TX_HPD_High){
					Flag_IsClkError = false;
					LT8641UX_Status_Flag_RXClkStable = true;
					LT8641UX_Status_Flag_RXPLLLocked = true;
					LT8641UX_ClkInputModeSel(false);
					LT8641UX_RXTXPLLStepSet();
					LT8641UX_RXPLLManualCali();
					LT8641UX_RXPIReset();
					LT8641UX_TXPLLReset();
					LT8641UX_TXSwingControl(true);

					boolean adaptive_status = LT8641UX_AdaptiveEQScan(LT8641UX_Status_Flag_HDMI20Detected);

					if (adaptive_status) {
						LT8641UX_RXSyncReset();
						LT8641UX_ChkIsClkError();
						if (Flag_IsClkError || !LT8641UX_IsErrorChkOK())	{
							Flag_IsClkError = false;

							LT8641UX_Status_Flag_RXClkStable = false;
							LT8641UX_TXSwingControl(false);
						}
					}
				}
			}
		} else {
			if (LT8641UX_Status_Flag_RXClkStable) {
				LT8641UX_Status_Flag_RXClkStable = false;
				LT8641UX_TXSwingControl(false);
				LT8641UX_ClkInputModeSel(true);
			}
		}
	}

	/**
	 * Builds a bitmap with bit i set when RX i has 5V and compares it with Old_Rx_5V. It updates
	 * Channel_Num_Current and Number_Rx_Plug on each changed bit and returns whether the selection
	 * needs re-routing.
	 */
	boolean Rx_5V_Change_Detect(){
		byte New_Rx_5V;
		byte New_Rx0_5V = 0x00;
		byte New_Rx1_5V = 0x00;
		byte New_Rx2_5V = 0x00;
		byte New_Rx3_5V = 0x00;
		int i;
		boolean New_Bit;
		boolean Old_Bit;
		// Register F7 is read once per input. RX0 comes from bit 1 and RX1 from bit 0, matching
		// signalOn.
		New_Rx0_5V = ((byte)(HDMI_ReadI2C_Byte(0xF7) & BIT_1) != 0x00) ? RX0_5V_HIGH : RX0_5V_LOW;
		New_Rx1_5V = ((byte)(HDMI_ReadI2C_Byte(0xF7) & BIT_0) != 0x00) ? RX1_5V_HIGH : RX1_5V_LOW;
		New_Rx2_5V = ((byte)(HDMI_ReadI2C_Byte(0xF7) & BIT_2) != 0x00) ? RX2_5V_HIGH : RX2_5V_LOW;
		New_Rx3_5V = ((byte)(HDMI_ReadI2C_Byte(0xF7) & BIT_3) != 0x00) ? RX3_5V_HIGH : RX3_5V_LOW;

		New_Rx_5V = (byte) (New_Rx0_5V | New_Rx1_5V | New_Rx2_5V | New_Rx3_5V);
		if (Old_Rx_5V != New_Rx_5V) {
			for(i = 0; i < 4; i++){
				New_Bit = (byte)(0x01 << i & New_Rx_5V) != 0x00;
				Old_Bit = (byte)(Old_Rx_5V & 0x01 << i) != 0x00;
				if (New_Bit != Old_Bit) {
					// A plug selects that input and raises the count. A removal lowers the count;
					// if the removed input was the current one, the next plugged input is picked
					// round-robin (IN0 to IN1, IN2, IN3; IN3 wraps to IN0). If none is plugged,
					// the current value stays and the zero-count check below clears it.
					if (!Old_Bit && New_Bit) {
						/*PLUG: switch to the new input*/
						Channel_Num_Current = i + 1;
						Number_Rx_Plug++;
						Flag_Rx_5V_Change = true;
					} else {
						/*REMOVE*/
						if (CHANNEL_IN0 == Channel_Num_Current && New_Rx0_5V == RX0_5V_LOW) {
							if (New_Rx1_5V != RX1_5V_LOW) {
								Channel_Num_Current = CHANNEL_IN1;
				    		} else if (New_Rx2_5V != RX2_5V_LOW) {
				     			Channel_Num_Current = CHANNEL_IN2;
				    		} else if (New_Rx3_5V != RX3_5V_LOW) {
				     			Channel_Num_Current = CHANNEL_IN3;
				    		}
							Flag_Rx_5V_Change = true;
						} else if (CHANNEL_IN1 == Channel_Num_Current && New_Rx1_5V == RX1_5V_LOW) {
							if (New_Rx2_5V != RX2_5V_LOW) {
								Channel_Num_Current = CHANNEL_IN2;
				    		} else if (New_Rx3_5V != RX3_5V_LOW) {
				     			Channel_Num_Current = CHANNEL_IN3;
				    		}  else if (New_Rx0_5V != RX0_5V_LOW) {
				     			Channel_Num_Current = CHANNEL_IN0;
				     		}
							Flag_Rx_5V_Change = true;
						} else if (CHANNEL_IN2 == Channel_Num_Current && New_Rx2_5V == RX2_5V_LOW) {
							if (New_Rx3_5V != RX3_5V_LOW) {
								Channel_Num_Current = CHANNEL_IN3;
				    		} else if (New_Rx0_5V != RX0_5V_LOW) {
				     			Channel_Num_Current = CHANNEL_IN0;
				    		}  else if (New_Rx1_5V != RX1_5V_LOW) {
				     			Channel_Num_Current = CHANNEL_IN1;
				    		}
							Flag_Rx_5V_Change = true;
						} else if (CHANNEL_IN3 == Channel_Num_Current && New_Rx3_5V == RX3_5V_LOW) {
							if (New_Rx0_5V != RX0_5V_LOW) {
								Channel_Num_Current = CHANNEL_IN0;
				    		} else if (New_Rx1_5V != RX1_5V_LOW) {
				     			Channel_Num_Current = CHANNEL_IN1;
				    		}  else if (New_Rx2_5V != RX2_5V_LOW) {
				     			Channel_Num_Current = CHANNEL_IN2;
				         	}
							Flag_Rx_5V_Change = true;
						}
						Number_Rx_Plug--;
					}
				}
			}
			// When nothing was plugged before, the lowest plugged input wins over the plug order
			// above. Example: old 0x00, new 0x05 gives current 1 then 3 in the loop and count 2,
			// and this block resets current to IN0.
			if (Old_Rx_5V == RX0_5V_LOW) {
				if (New_Rx0_5V != RX0_5V_LOW) {
					Channel_Num_Current = CHANNEL_IN0;
				} else if (New_Rx0_5V == RX0_5V_LOW && New_Rx1_5V != RX1_5V_LOW) {
					Channel_Num_Current = CHANNEL_IN1;
				} else if (New_Rx0_5V == RX0_5V_LOW && New_Rx1_5V == RX1_5V_LOW && New_Rx2_5V != RX2_5V_LOW) {
					Channel_Num_Current = CHANNEL_IN2;
				} else if (New_Rx0_5V == RX0_5V_LOW && New_Rx1_5V == RX1_5V_LOW && New_Rx2_5V == RX2_5V_LOW && New_Rx3_5V != RX3_5V_LOW) {
					Channel_Num_Current = CHANNEL_IN3;
				}
			}
			// Once the count falls to zero, the chip is routed to no input.
			if (Number_Rx_Plug == 0) {
				LT8641UX_ChannelSelect(CHANNEL_NULL);
				Channel_Num_Current = CHANNEL_NULL;
			}
			Old_Rx_5V = New_Rx_5V;
			return Flag_Rx_5V_Change;
		} else {
			Flag_Rx_5V_Change = false;
			return Flag_Rx_5V_Change;
		}
	}

	/**
	 * Only acts on edges of bit 0 of F5 and writes Old_Tx_HPD only on an edge; steady states
	 * return false.
	 */
	boolean Tx_Hpd_Change_Detect() {
		int New_Tx_HPD;
		New_Tx_HPD = (byte) (HDMI_ReadI2C_Byte(0xF5) & BIT_0);

		//	NO HPD CHANGE
		if (Old_Tx_HPD == 0x00 && New_Tx_HPD == 0x00) {
			Flag_Tx_HPD_Change = false;
			return Flag_Tx_HPD_Change;
		} else if (Old_Tx_HPD == New_Tx_HPD || (Old_Tx_HPD != 0x00 && New_Tx_HPD != 0x00)) {
			Flag_Tx_HPD_Change = false;
			return Flag_Tx_HPD_Change;
		}

		// A falling edge routes the chip to CHANNEL_NULL before the flags are set.
		if (New_Tx_HPD != 0x00) {
			//	PLUG
			Flag_Tx_HPD_Change = true;
			Flag_TX_HPD_High = true;
		} else {
			LT8641UX_ChannelSelect(CHANNEL_NULL);

			Flag_Tx_HPD_Change = true;
			Flag_TX_HPD_High = false;
		}
		Old_Tx_HPD = New_Tx_HPD;

		return Flag_Tx_HPD_Change;
	}


	/**
	 * Returns whether the input clock is steady. Failing paths zero both stored readings, which
	 * also zeroes the reference for LT8641UX_ChkIsClkError.
	 */
	boolean LT8641UX_ClkStableDetect() {
		byte loop_num;
		boolean stable_status;

		stable_status = false;
		// Once stable, up to three readings overwrite ClkFreqValCurrent and are compared with
		// ClkFreqValPrevious, which is not refreshed here. Drift is therefore measured from the
		// acquisition reading, and the first reading within margin ends the loop.
		if (LT8641UX_Status_Flag_RXClkStable) {
			for (loop_num = 0; loop_num < 3; loop_num++) {
				LT8641UX_Status_ClkFreqValCurrent = LT8641UX_GetClkFreq();

				if (LT8641UX_Status_ClkFreqValPrevious >= LT8641UX_Status_ClkFreqValCurrent){
					if((LT8641UX_Status_ClkFreqValPrevious - LT8641UX_Status_ClkFreqValCurrent)  <= CLK_CHANGE_MARGIN){
						stable_status = true;
						Log.e(TAG, "LT8641UX_ClkStableDetect  ----- 004!!!!");
						break;
					}
				} else {
					if((LT8641UX_Status_ClkFreqValCurrent - LT8641UX_Status_ClkFreqValPrevious) <= CLK_CHANGE_MARGIN){
						stable_status = true;
						Log.e(TAG, "LT8641UX_ClkStableDetect  ----- 005!!!!");
						break;
					}
				}
			}

			if(!stable_status){
				LT8641UX_Status_ClkFreqValCurrent = 0;
				LT8641UX_Status_ClkFreqValPrevious = 0;
				Log.e(TAG, "LT8641UX_ClkStableDetect  ----- 006!!!!");
			}

		}  else {
			// Before a lock, the first reading is only a gate and is discarded. Two fresh readings
			// 5 ms apart must differ by at most 10240, and the lower of the two must reach 16384.
			// Example: 148496 then 148600 passes; 148496 then 12000 fails.
			if(LT8641UX_GetClkFreq() < CLK_ACTIVE_MIN_LIMIT){
				Log.e(TAG, "LT8641UX_ClkStableDetect  ----- no valid CLK!!!!");
			} else {
				LT8641UX_Status_ClkFreqValPrevious = LT8641UX_GetClkFreq();
				Utils.sleep(5);
				LT8641UX_Status_ClkFreqValCurrent = LT8641UX_GetClkFreq();
				if (LT8641UX_Status_ClkFreqValPrevious >= LT8641UX_Status_ClkFreqValCurrent){
					if((LT8641UX_Status_ClkFreqValPrevious - LT8641UX_Status_ClkFreqValCurrent)  <= CLK_CHANGE_MARGIN && LT8641UX_Status_ClkFreqValCurrent >= CLK_ACTIVE_MIN_LIMIT){
						stable_status = true;
						Log.e(TAG, "LT8641UX_ClkStableDetect  ----- 000!!!!");
					} else {
						LT8641UX_Status_ClkFreqValCurrent = 0;
						LT8641UX_Status_ClkFreqValPrevious = 0;
						Log.e(TAG, "LT8641UX_ClkStableDetect  ----- 001!!!!");
					}
				} else {
					if( (LT8641UX_Status_ClkFreqValCurrent - LT8641UX_Status_ClkFreqValPrevious)  <= CLK_CHANGE_MARGIN && LT8641UX_Status_ClkFreqValPrevious >= CLK_ACTIVE_MIN_LIMIT){
						stable_status = true;
						Log.e(TAG, "LT8641UX_ClkStableDetect  ----- 002!!!!");
					} else{
						LT8641UX_Status_ClkFreqValCurrent = 0;
						LT8641UX_Status_ClkFreqValPrevious = 0;
						Log.e(TAG, "LT8641UX_ClkStableDetect  ----- 003!!!!");
					}
				}
			}
		}
		return stable_status;
	}

	/**
	 * Skipped when a clock error is cached or newly measured. Bit 1 of 0x6F selects the branch and
	 * sets HDMI20Detected, which later steers TXSwingControl and the EQ scan.
	 */
	void LT8641UX_RXTXPLLStepSet() {
		int read_data;
		int clk_freq;

		if (Flag_IsClkError) {

		} else {
			Flag_IsClkError = LT8641UX_ChkIsClkError();
			if (Flag_IsClkError) {
			} else {
				// The HDMI 2.0 branch writes fixed values and recalibrates C7 by the same F9 +
				// 0x30 rule as LT8641UX_RXTermCalibration. It also clears CE bit 1, which the
				// other branch sets.
				if ((HDMI_ReadI2C_Byte(0x6F) & 0x02) != 0x00 ) {
					HDMI_WriteI2C_Byte(0x8B, 0x4F);
					HDMI_WriteI2C_Byte(0x86, 0x06);
					HDMI_WriteI2C_Byte(0x87, 0x10);
					HDMI_WriteI2C_Byte(0x8F, 0x16);
					HDMI_WriteI2C_Byte(0x90, 0x10);

					read_data = HDMI_ReadI2C_Byte(0xC4);
					HDMI_WriteI2C_Byte(0xC4, read_data & 0xF8);

					HDMI_WriteI2C_Byte(0xC5, (HDMI_ReadI2C_Byte(0xC5)  & 0x80) | 0x67);

					HDMI_WriteI2C_Byte(0xC6, HDMI_ReadI2C_Byte(0xC6)  & 0xFC);
					HDMI_WriteI2C_Byte(0xC9, 0x14);
					read_data = HDMI_ReadI2C_Byte(0xF9);

					HDMI_WriteI2C_Byte(0xC9, HDMI_ReadI2C_Byte(0xC9) | (1 << 3));

					if((0xCF) > read_data) {
						HDMI_WriteI2C_Byte(0xC7, read_data + 0x30);
					} else {
						HDMI_WriteI2C_Byte(0xC7, 0xFF);
					}
					HDMI_WriteI2C_Byte(0xDD, 0x01);
					HDMI_WriteI2C_Byte(0x85, HDMI_ReadI2C_Byte(0x85) | (1 << 5));
					HDMI_WriteI2C_Byte(0x88, HDMI_ReadI2C_Byte(0x88)  & 0xF3);
					HDMI_WriteI2C_Byte(0x8E, HDMI_ReadI2C_Byte(0x8E) | (1 << 5));
					HDMI_WriteI2C_Byte(0x91, HDMI_ReadI2C_Byte(0x91)  & 0xF3);
					HDMI_WriteI2C_Byte(0xCE, HDMI_ReadI2C_Byte(0xCE)  & 0xFD);
					LT8641UX_Status_Flag_HDMI20Detected = true;
				} else {
					HDMI_WriteI2C_Byte(0x8B, 0x48);
					HDMI_WriteI2C_Byte(0x86, 0x18);
					HDMI_WriteI2C_Byte(0x87, 0x34);
					HDMI_WriteI2C_Byte(0x8F, 0x18);
					HDMI_WriteI2C_Byte(0x90, 0x34);

					HDMI_WriteI2C_Byte(0xC5, 0x7F);
					HDMI_WriteI2C_Byte(0xDD, 0x0A);
					HDMI_WriteI2C_Byte(0x85, HDMI_ReadI2C_Byte(0x85) | (1 << 5));
					read_data = HDMI_ReadI2C_Byte(0x88);

					// This branch takes a fresh reading. Below 60000, the 86/87/8F/90 values just
					// written are replaced.
					clk_freq = LT8641UX_GetClkFreq();
					if (clk_freq < 60000) {
						HDMI_WriteI2C_Byte(0x86, 0x14);
						HDMI_WriteI2C_Byte(0x87, 0x54);
						HDMI_WriteI2C_Byte(0x8F, 0x14);
						HDMI_WriteI2C_Byte(0x90, 0x54);
					}

					// Bits 2-3 of 0x88 (and of 0x91 below) are set by band: above 192000 cleared,
					// 96001-192000 set to 0x08, 16601-96000 set to 0x0C, and at or below 16600
					// left as read. Example: 148496 gives 0x08.
					if ((clk_freq) > 192000) {
						HDMI_WriteI2C_Byte(0x88, read_data & 0xF3);
					} else if (((clk_freq) > 96000) && ((clk_freq) <= 192000)) {
						HDMI_WriteI2C_Byte(0x88, (read_data & 0xF3) | 1 << 3);
					} else if (((clk_freq) > 16600) && ((clk_freq) <= 96000)) {
						HDMI_WriteI2C_Byte(0x88, read_data | 0x0C);
					}

					HDMI_WriteI2C_Byte(0x8E, HDMI_ReadI2C_Byte(0x8E) | (1 << 5));
					read_data = HDMI_ReadI2C_Byte(0x91);

					if ((clk_freq) > 192000) {
						HDMI_WriteI2C_Byte(0x91, read_data & 0xF3);
					} else if (((clk_freq) > 96000) && ((clk_freq) <= 192000)) {
						HDMI_WriteI2C_Byte(0x91, (read_data & 0xF3) | 1 << 3);
					} else if (((clk_freq) > 16600) && ((clk_freq) <= 96000)) {
						HDMI_WriteI2C_Byte(0x91, read_data | 0x0C);
					}

					// The low bits of C4, C5 and C6 get 1, 0x2B and 1 above 210000; 2, 0x09 and 2
					// for 106001-210000; and 3, 0x08 and 3 otherwise. C7 takes the fresh F9
					// reading when it exceeds 0x20 in the top band or 0x40 in the others, and 0xAE
					// otherwise.
					if ((clk_freq) > 210000) {	//210MHZ
						HDMI_WriteI2C_Byte(0xC4, (HDMI_ReadI2C_Byte(0xC4)  & 0xF8) | 0x01);
						HDMI_WriteI2C_Byte(0xC5, (HDMI_ReadI2C_Byte(0xC5)  & 0x80) | 0x2B);
						HDMI_WriteI2C_Byte(0xC6, (HDMI_ReadI2C_Byte(0xC6)  & 0xFC) | 0x01);
						HDMI_WriteI2C_Byte(0xC9, 0x14);
						read_data = HDMI_ReadI2C_Byte(0xF9);

						HDMI_WriteI2C_Byte(0xC9, HDMI_ReadI2C_Byte(0xC9) | (1 << 3));

						if(read_data > 0x20) {
							HDMI_WriteI2C_Byte(0xC7, read_data);
						} else {
							HDMI_WriteI2C_Byte(0xC7, 0xAE);
						}
					} else if (((clk_freq) > 106000) && ((clk_freq) <= 210000)) {
						HDMI_WriteI2C_Byte(0xC4, (HDMI_ReadI2C_Byte(0xC4)  & 0xF8) | 0x02);
						HDMI_WriteI2C_Byte(0xC5, (HDMI_ReadI2C_Byte(0xC5)  & 0x80) | 0x09);
						HDMI_WriteI2C_Byte(0xC6, (HDMI_ReadI2C_Byte(0xC6)  & 0xFC) | 0x02);
						HDMI_WriteI2C_Byte(0xC9, 0x14);
						read_data = HDMI_ReadI2C_Byte(0xF9);

						HDMI_WriteI2C_Byte(0xC9, HDMI_ReadI2C_Byte(0xC9) | (1 << 3));

						if((read_data) > (0x40)) {
							HDMI_WriteI2C_Byte(0xC7, read_data);
						} else {
							HDMI_WriteI2C_Byte(0xC7, 0xAE);
						}
					} else {
						HDMI_WriteI2C_Byte(0xC4, (HDMI_ReadI2C_Byte(0xC4)  & 0xF8) | 0x03);
						HDMI_WriteI2C_Byte(0xC5, (HDMI_ReadI2C_Byte(0xC5)  & 0x80) | 0x08);
						HDMI_WriteI2C_Byte(0xC6, (HDMI_ReadI2C_Byte(0xC6)  & 0xFC) | 0x03);
						HDMI_WriteI2C_Byte(0xC9, 0x14);
						read_data = HDMI_ReadI2C_Byte(0xF9);

						HDMI_WriteI2C_Byte(0xC9, HDMI_ReadI2C_Byte(0xC9) | (1 << 3));

						if((read_data) > (0x40)) {
							HDMI_WriteI2C_Byte(0xC7, read_data);
						} else {
							HDMI_WriteI2C_Byte(0xC7, 0xAE);
						}
					}
					HDMI_WriteI2C_Byte(0xCE, (HDMI_ReadI2C_Byte(0xCE)  | 0x02));
					LT8641UX_Status_Flag_HDMI20Detected = false;
				}
			}
		}
	}

	/**
	 * Tunes the upper nibble of 0x89 so the shifted test-clock reading matches a reference taken
	 * from the TMDS clock source. It steps the level by 0x10 until the reading crosses the target
	 * or comes within 2500, then bisects between the last two levels if still outside the margin.
	 */
	void LT8641UX_RXPLLManualCali()	{
		int FreqValue;
		byte PllCalibLevel_0 = 0x00, LevelMax = 0x00, LevelMin = 0x00;
		int freq_shiftval;
		int PreFreqValue;

		int flag_test = 0;

		if (Flag_IsClkError) {

		} else {
			Flag_IsClkError = LT8641UX_ChkIsClkError();
			if (Flag_IsClkError)	{

			} else {
				// The shift is 4 when 0x6F bit 1 is set and 6 otherwise. Example: a test reading
				// of 2320 << 6 = 148480 lies 16 below a reference of 148496, inside the margin.
				if ((HDMI_ReadI2C_Byte(0x6F) & 0x02) != 0x00 ) {
					freq_shiftval = 4;
				} else {
					freq_shiftval = 6;
				}

				LT8641UX_RXPLLBandCurInit();
				LT8641UX_FreqMeterSrcSel(FM_SRC_TMDSCLK);

				// The reference is read before RXPLLCaliInit and the switch to the test clock.
				// Each test reading follows a meter reset and a 2 ms wait.
				FreqValue = LT8641UX_GetClkFreq();
				PreFreqValue = FreqValue;

				LT8641UX_RXPLLCaliInit();
				LT8641UX_FreqMeterSrcSel(FM_SRC_TESTCLK);
				LT8641UX_FreqMeterReset();

				Utils.sleep(2);

				FreqValue = (LT8641UX_GetClkFreq() << freq_shiftval);

				if (FreqValue == PreFreqValue) {
					PllCalibLevel_0 = (byte) (HDMI_ReadI2C_Byte(0x89) & 0xF0);
				} else {
					if (FreqValue < PreFreqValue) {
						// Below target, the level rises by 0x10 per step from the current upper
						// nibble of 0x89 (0x40 after RXPLLBandCurInit). A wrap to 0x00 turns the
						// level into 0xFF and stops without writing it.
						while (FreqValue < PreFreqValue) {
							if ((PreFreqValue - FreqValue) <= TEST_CLK_MARGIN) {
								flag_test = 1;
								break;
							} else {
								PllCalibLevel_0 = (byte) (HDMI_ReadI2C_Byte(0x89) & 0xF0);
								PllCalibLevel_0 += 0x10;
								if (PllCalibLevel_0 == 0x00) {
									PllCalibLevel_0--;
									break;
								}

								HDMI_WriteI2C_Byte(0x89, PllCalibLevel_0);

								LT8641UX_FreqMeterReset();
								Utils.sleep(2);
								FreqValue = (LT8641UX_GetClkFreq() << freq_shiftval);
							}
						}

						LevelMax = PllCalibLevel_0;
						LevelMin = (byte) (PllCalibLevel_0 - 0x10);

						if (FreqValue > PreFreqValue && (FreqValue - PreFreqValue) <= TEST_CLK_MARGIN) {
							flag_test = 1;
						}
					} else {
						// Above target, the level falls by 0x10. Stepping below 0x00 gives 0xF0,
						// which becomes 0x00 and stops without writing.
						while (FreqValue > PreFreqValue) {
							if ((FreqValue - PreFreqValue) <= TEST_CLK_MARGIN) {
								flag_test = 1;
								break;
							} else {
								PllCalibLevel_0 = (byte) (HDMI_ReadI2C_Byte(0x89) & 0xF0);
								PllCalibLevel_0 -= 0x10;
								if ((PllCalibLevel_0 & 0xFF) == 0xF0) {
									PllCalibLevel_0 = 0x00;
									break;
								}

								HDMI_WriteI2C_Byte(0x89, PllCalibLevel_0);

								LT8641UX_FreqMeterReset();
								Utils.sleep(2);
								FreqValue = (LT8641UX_GetClkFreq() << freq_shiftval);
							}
						}

						LevelMin = PllCalibLevel_0;
						LevelMax = (byte) (PllCalibLevel_0 + 0x10);

						if (PreFreqValue > FreqValue && (PreFreqValue - FreqValue) <= TEST_CLK_MARGIN) {
							flag_test = 1;
						}
					}

					// Bisection writes the midpoint each round and stops within the margin, on an
					// exact match, or when the bracket is narrower than 2.
					if (flag_test == 0) {
						do {
							PllCalibLevel_0 = (byte) ((LevelMax + LevelMin) / 2);
							HDMI_WriteI2C_Byte(0x89, PllCalibLevel_0);

							LT8641UX_FreqMeterReset();
							Utils.sleep(2);
							FreqValue = (LT8641UX_GetClkFreq() << freq_shiftval);

							if ((FreqValue) < PreFreqValue) {
								LevelMin = PllCalibLevel_0;

								if ((PreFreqValue - (FreqValue)) <= TEST_CLK_MARGIN)	{
									break;
								}
							} else {
								if ((FreqValue - (PreFreqValue)) <= TEST_CLK_MARGIN)	{
									break;
								}
								LevelMax = PllCalibLevel_0;
							}
						} while (((LevelMax - LevelMin) > 1) && ((FreqValue) != (PreFreqValue)));
					}
				}

				// Reads back whatever level 0x89 holds, raises it to at least 0x0A and copies it
				// to 0x92. The meter is left on the TMDS clock source.
				PllCalibLevel_0 = (byte) (HDMI_ReadI2C_Byte(0x89) & 0xFF);
				if ((PllCalibLevel_0 & 0xFF) < 0x0A) {
					PllCalibLevel_0 = 0x0A;
					HDMI_WriteI2C_Byte(0x89, PllCalibLevel_0);
				}

				HDMI_WriteI2C_Byte(0x8E, HDMI_ReadI2C_Byte(0x8E) | 0x04);						//SSCG_Temp
				HDMI_WriteI2C_Byte(0x92, PllCalibLevel_0);
				HDMI_WriteI2C_Byte(0x31, 0xCA);
				LT8641UX_FreqMeterSrcSel(FM_SRC_TMDSCLK);
			}
		}
	}

	void LT8641UX_RXPIReset() {
		//RX 3 Phase Interpolator Reset
		if(Flag_IsClkError){
			return;
		}

		int read_data;
		read_data = HDMI_ReadI2C_Byte(0x88);
		// Both writes use one read, so bit 0 of 0x88 is pulsed high and left clear.
		HDMI_WriteI2C_Byte(0x88, read_data | 0x01);
		HDMI_WriteI2C_Byte(0x88, read_data & ~0x01);
		HDMI_WriteI2C_Byte(0x02, 0xFE); //HDCP Reset
		HDMI_WriteI2C_Byte(0x03, 0xC7);
		HDMI_WriteI2C_Byte(0x02, 0xFF);
		HDMI_WriteI2C_Byte(0x03, 0xFF);
	}

	void LT8641UX_TXPLLReset()	{
		if (Flag_IsClkError)	{

		}  else {
			HDMI_WriteI2C_Byte(0x03, 0xFD);		//TX SSC Reset
			HDMI_WriteI2C_Byte(0x03, 0xFF);
			Utils.sleep(2);
			int read_data;
			read_data = HDMI_ReadI2C_Byte(0x91);
			// Bit 0 of 0x91 is pulsed from one read and left clear.
			HDMI_WriteI2C_Byte(0x91, read_data | 0x01);
			HDMI_WriteI2C_Byte(0x91, read_data & ~0x01);
		}
	}

	boolean LT8641UX_AdaptiveEQScan(boolean is_hdmi20_input) {
		byte optimal_eqcnt_d1 = 0, loop_num = 0, index_min_error_d1;
		int eq_errcnt_d1;

		byte read_var;
		/*	EQ level error count scan:
			HDMI 1.x scans levels 0..14, HDMI 2.0 scans levels 3..12
	   */
		if (Flag_IsClkError)	{
			return false;
		}	else {
			Flag_IsClkError = LT8641UX_ChkIsClkError();
			if (Flag_IsClkError) 	{
				return false;
			}
		}

		// Bit 7 of 0x23 is set before the scan and stays set afterwards.
		read_var = (byte) (HDMI_ReadI2C_Byte(0x23) | 0x80);
		HDMI_WriteI2C_Byte(0x23, read_var);

		// HDMI 2.0 marks the unscanned slots 0-2 and 13-14 with 0xFFFF so they cannot win the
		// minimum search.
		if (is_hdmi20_input) {
			loop_num = 3;
			Save_EQ_ERR_D1[0]  = 0xFFFF;
			Save_EQ_ERR_D1[1]  = 0xFFFF;
			Save_EQ_ERR_D1[2]  = 0xFFFF;
			Save_EQ_ERR_D1[13] = 0xFFFF;
			Save_EQ_ERR_D1[14] = 0xFFFF;
		}

		do	{
			if (is_hdmi20_input) {
				HDMI_WriteI2C_Byte(0xD6, EQ_level_HDMI_20[loop_num]);
			} else {
				// HDMI 1.x aborts with false if 0x6F bit 1 becomes set mid-scan; RXClkStable is
				// left unchanged.
				if ((((byte)HDMI_ReadI2C_Byte(0x6F)) & 0x02) != 0x00) {
					return false;
				}
				HDMI_WriteI2C_Byte(0xD6, EQ_level_HDMI_1X[loop_num]);
			}

			// For each level, bit 0 of 0x03 is cleared then set, followed by a 10 ms wait before
			// the count is read (high byte 0x69, low byte 0x68). HDMI 1.x records 0xFFFF when 0x5C
			// bit 2 is clear.
			read_var = (byte)((HDMI_ReadI2C_Byte(0x03) & 0xFE));
			HDMI_WriteI2C_Byte(0x03, read_var);
			read_var = (byte)(read_var | 0x01);
			HDMI_WriteI2C_Byte(0x03, read_var);
			Utils.sleep(10);
			if (is_hdmi20_input) {
				eq_errcnt_d1 = HDMI_ReadI2C_Byte(0x69) << 8;
				eq_errcnt_d1 = (eq_errcnt_d1 + HDMI_ReadI2C_Byte(0x68));
			} else {
				if ((( (byte)HDMI_ReadI2C_Byte(0x5C) & 0x04)) != (byte)0x00) {
					eq_errcnt_d1 = HDMI_ReadI2C_Byte(0x69) << 8;
					eq_errcnt_d1 = (eq_errcnt_d1 + HDMI_ReadI2C_Byte(0x68));
				}	else {
					eq_errcnt_d1 = 0xFFFF;
				}
			}
			Save_EQ_ERR_D1[loop_num] = eq_errcnt_d1;
			loop_num++;
		}	while((!is_hdmi20_input && loop_num <= 14) || (is_hdmi20_input && loop_num <= 12));

		// The <= comparison lets later indices win ties, so this ends at the highest index holding
		// the minimum.
		index_min_error_d1 = 0;
		for (loop_num = 1; loop_num < 15; loop_num++) {
			if (Save_EQ_ERR_D1[loop_num] <= Save_EQ_ERR_D1[index_min_error_d1]) {
				index_min_error_d1 = loop_num;
			}
		}
		// If even the best level exceeds 255 errors, the lock attempt is dropped and TX output
		// stops.
		if (Save_EQ_ERR_D1[index_min_error_d1] > ERRORCHK_FAIL_CNT)	{
			LT8641UX_Status_Flag_RXClkStable = false;
			LT8641UX_TXSwingControl(false);
			return false;
		}	else {
			// Collects every index holding the minimum in ascending order; optimal_eqcnt_d1 ends
			// between 1 and 15.
			for (loop_num = 0; loop_num < 15; loop_num++) {
				if ( Save_EQ_ERR_D1[index_min_error_d1] == Save_EQ_ERR_D1[loop_num]) {
					EQ_index_D1[optimal_eqcnt_d1] = loop_num;
					optimal_eqcnt_d1++;
				}
			}
		}

		// Picks among tied indices: an even count n takes entry n/2, a count of one takes entry 0,
		// and an odd n above one takes entry (n+1)/2. Ties at 4, 5, 6, 7 give entry 2, which is 6;
		// ties at 4, 5, 6 also give entry 2, which is 6.
		if ((optimal_eqcnt_d1 % 2) == 0) {  //EVEN NUMBER
			index_min_error_d1 = EQ_index_D1[optimal_eqcnt_d1 / 2];
		} else if (optimal_eqcnt_d1 == 1) {
			index_min_error_d1 = EQ_index_D1[((optimal_eqcnt_d1 + 1) / 2 - 1)];
		} else {  //depend on the result when error count is same compute the best EQ D1
			index_min_error_d1 = EQ_index_D1[(optimal_eqcnt_d1 + 1) / 2];
		}

		if (is_hdmi20_input) {
			HDMI_WriteI2C_Byte(0xD6, EQ_level_HDMI_20[index_min_error_d1]);
		} else {
			HDMI_WriteI2C_Byte(0xD6, EQ_level_HDMI_1X[index_min_error_d1]);
		}

		// The chosen level is also written to D4 and D8, not only to D6, the register that was
		// scanned.
		if (is_hdmi20_input) {
			HDMI_WriteI2C_Byte(0xD4, EQ_level_HDMI_20[index_min_error_d1]);
			HDMI_WriteI2C_Byte(0xD8, EQ_level_HDMI_20[index_min_error_d1]);
		} else {
			HDMI_WriteI2C_Byte(0xD4, EQ_level_HDMI_1X[index_min_error_d1]);
			HDMI_WriteI2C_Byte(0xD8, EQ_level_HDMI_1X[index_min_error_d1]);
		}
		return true;
	}


	/**
	 * Bit 6 of 0x02 is held set for 50 ms, then the other bits are restored as read, with bit 6
	 * clear.
	 */
	void LT8641UX_RXSyncReset() {
		int read_data;
		read_data = HDMI_ReadI2C_Byte(0x02);
		HDMI_WriteI2C_Byte(0x02, read_data | (1 << 6));
		Utils.sleep(50);
		HDMI_WriteI2C_Byte(0x02, read_data & 0xBF);
	}

	/**
	 * Restarts the counters with the same bit-0 pulse on 0x03 as the EQ scan and waits 2 ms. It
	 * then checks three 16-bit counts (0x67:0x66, 0x69:0x68, 0x6B:0x6A) and returns true only when
	 * all are <= 255, reading no further after the first count over the limit.
	 */
	boolean LT8641UX_IsErrorChkOK() {
		byte read_var;
		int eq_errcnt_d0;
		int eq_errcnt_d1;
		int eq_errcnt_d2;

		read_var = (byte)((HDMI_ReadI2C_Byte(0x03) & 0xFE));
		HDMI_WriteI2C_Byte(0x03, read_var);
		read_var = (byte)(read_var | 0x01);
		HDMI_WriteI2C_Byte(0x03, read_var);

		Utils.sleep(2);

		eq_errcnt_d0 = HDMI_ReadI2C_Byte(0x67) << 8;
		eq_errcnt_d0 = (eq_errcnt_d0 + HDMI_ReadI2C_Byte(0x66));

		if (eq_errcnt_d0 <= ERRORCHK_FAIL_CNT)	{
			eq_errcnt_d1 = HDMI_ReadI2C_Byte(0x69) << 8;
			eq_errcnt_d1 = (eq_errcnt_d1 + HDMI_ReadI2C_Byte(0x68));

			if (eq_errcnt_d1 <= ERRORCHK_FAIL_CNT) {
				eq_errcnt_d2 = HDMI_ReadI2C_Byte(0x6B) << 8;
				eq_errcnt_d2 = (eq_errcnt_d2 + HDMI_ReadI2C_Byte(0x6A));
				if (eq_errcnt_d2 <= ERRORCHK_FAIL_CNT) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else	{
			return false;
		}
	}

	/**
	 * Lock state is bit 0 of 0x5C.
	 */
	boolean LT8641UX_PLLLockDetect()	{
		return (byte) (HDMI_ReadI2C_Byte(0x5C)  & 0x01) != 0x00;
	}

	/**
	 * True when the Old_Rx_5V bit for Channel_Num_Current is set (IN0 bit 0 through IN3 bit 3);
	 * always false for CHANNEL_NULL.
	 */
	boolean DETECT_RX5V_CHANNEL()	{
		return (((Old_Rx_5V & 0x01) != RX0_5V_LOW )&& ( CHANNEL_IN0 == Channel_Num_Current )) ||
				(((Old_Rx_5V & 0x02) != RX1_5V_LOW )&&( CHANNEL_IN1 == Channel_Num_Current )) ||
				(((Old_Rx_5V & 0x04) != RX2_5V_LOW )&&( CHANNEL_IN2 == Channel_Num_Current )) ||
				(((Old_Rx_5V & 0x08) != RX3_5V_LOW )&&( CHANNEL_IN3 == Channel_Num_Current ));
	}

	/**
	 * Sets the starting level that LT8641UX_RXPLLManualCali reads back and steps from.
	 */
	void LT8641UX_RXPLLBandCurInit() {
		HDMI_WriteI2C_Byte(0x89, 0x40); //Init Band Curr (0x40)
	}

	/**
	 * Bit 0 of CB: FM_SRC_TMDSCLK (false) clears it and FM_SRC_TESTCLK (true) sets it.
	 */
	void LT8641UX_FreqMeterSrcSel(boolean fm_type) {
		int read_data;
		read_data = HDMI_ReadI2C_Byte(0xCB);
		if (!fm_type) {
			HDMI_WriteI2C_Byte(0xCB, read_data & 0xFE);
		} else {
			HDMI_WriteI2C_Byte(0xCB, read_data | 0x01);
		}
	}

	void LT8641UX_RXPLLCaliInit() {
		HDMI_WriteI2C_Byte(0x37, 0x1B);
		HDMI_WriteI2C_Byte(0x31, 0xDA); //for Cali
		HDMI_WriteI2C_Byte(0x02, 0x7F);
		HDMI_WriteI2C_Byte(0x02, 0xFF);
		int read_data;
		read_data = HDMI_ReadI2C_Byte(0x85);
		HDMI_WriteI2C_Byte(0x85, read_data | 0x04);
		// Mask 0xD0 keeps bits 7, 6 and 4 of CA, so the input selection written by ChannelSelect
		// in bits 6-7 survives while the low bits become 0x23.
		HDMI_WriteI2C_Byte(0xCA, (HDMI_ReadI2C_Byte(0xCA) & 0xD0) | 0x23);
	}

	/**
	 * Both writes use one read, so bit 4 of 0x02 is pulsed low and left set.
	 */
	void LT8641UX_FreqMeterReset(){
		int read_data;

		read_data = HDMI_ReadI2C_Byte(0x02);
		HDMI_WriteI2C_Byte(0x02, read_data & 0xEF);
		HDMI_WriteI2C_Byte(0x02, read_data | 0x10);
	}
}
