/*
 * Bridges a CAN bus module and the MCU. `cmd` turns numbered commands into `ToolkitDev.writeMcu`
 * writes under code 227. `parseFrame` (reached through `onData`) splits incoming frames into
 * masked fields and publishes them as numbered parameters through `CanbusFactory.sendParam`.
 * `register` answers a listener with the cached value for its key. `onInit` queues a time task
 * that writes the clock to the MCU when the minute or the 12/24-hour setting changes, and
 * `onRelease` removes it.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.util.ByteRangeListener;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;

//时间同步 To 硬件
public class TimeSync extends BaseModule implements ByteRangeListener {
	/**
	 * Derived from the low three bits of dataE in frame type 19. All three are reset to 0 on each
	 * such frame before being set.
	 */
	public int leftFlag;
	public int centerFlag;
	public int rightFlag;

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) {
		// Each case writes only when ints holds enough entries and otherwise does nothing. Extra
		// entries are ignored. Commands 0, 1, 2, 3 and 7 map to sub-codes 36, 37, 38, 39 and 35,
		// and all other values are dropped.
		switch (what) {
		case 0:
			if (hasLength5(ints, 2)) {
				ToolkitDev.writeMcu(227, 36, ints[0], ints[1]);
				return;
			}
			return;
		case 1:
			if (hasLength5(ints, 1)) {
				ToolkitDev.writeMcu(227, 37, ints[0]);
				return;
			}
			return;
		case 2:
			if (hasLength5(ints, 1)) {
				ToolkitDev.writeMcu(227, 38, ints[0]);
				return;
			}
			return;
		case 3:
			if (hasLength5(ints, 2)) {
				ToolkitDev.writeMcu(227, 39, ints[0], ints[1]);
				return;
			}
			return;
		case 4:
		case 5:
		case 6:
		default:
			return;
		case 7:
			if (hasLength5(ints, 4)) {
				ToolkitDev.writeMcu(227, 35, ints[0], ints[1], ints[2], ints[3]);
				return;
			}
			return;
		}
	}

	@Override 
	public void parseFrame(byte[] frame, int offset, int length) {
		// The first byte selects the frame type and the payload starts one byte later. The length
		// is not checked, so a type 19 frame needs 12 payload bytes.
		byte type = frame[offset + 0];
		switch (type) {
		case 16:
			modeByte = frame[1 + offset + 0];
			flagByte = frame[1 + offset + 1];
			dataD = frame[1 + offset + 2];
			dataE = frame[1 + offset + 3];
			CanbusFactory.sendParam(34, modeByte & 3);
			CanbusFactory.sendParam(35, flagByte & 1);
			CanbusFactory.sendParam(30, dataD & 3);
			CanbusFactory.sendParam(31, dataE & 1);
			break;
		case 17:
			modeByte = frame[1 + offset + 0];
			flagByte = frame[1 + offset + 1];
			// Builds a 16-bit value with flagByte high and modeByte low. For example, flagByte 1
			// and modeByte -1 give 256 | 255 = 511; masking with 255 stops the sign extension of
			// -1 from filling the high bits.
			CanbusFactory.sendParam(32, (flagByte << 8 & 65280) | (modeByte & 255));
			break;
		case 18:
			modeByte = frame[1 + offset + 0];
			CanbusFactory.sendParam(33, modeByte & 7);
			break;
		case 19:
			modeByte = frame[1 + offset + 0];
			flagByte = frame[1 + offset + 1];
			dataD = frame[1 + offset + 2];
			dataE = frame[1 + offset + 3];
			dataF = frame[1 + offset + 4];
			dataG = frame[1 + offset + 5];
			dataH = frame[1 + offset + 6];
			dataI = frame[1 + offset + 7];
			dataJ = frame[1 + offset + 8];
			dataK = frame[1 + offset + 9];
			dataL = frame[1 + offset + 10];
			dataM = frame[1 + offset + 11];
			CanbusFactory.sendParam(17, modeByte & 7);
			CanbusFactory.sendParam(11, flagByte & 1);
			CanbusFactory.sendParam(19, dataD & 1);
			CanbusFactory.sendParam(20, dataF & 1);
			CanbusFactory.sendParam(21, dataG & 1);
			CanbusFactory.sendParam(22, dataH & 1);
			CanbusFactory.sendParam(18, dataI & 31);
			CanbusFactory.sendParam(12, dataJ & 1);
			CanbusFactory.sendParam(23, dataK & 31);
			CanbusFactory.sendParam(13, dataL & 1);
			CanbusFactory.sendParam(25, dataM & 1);
			CanbusFactory.sendParam(24, dataE & 7);
			leftFlag = 0;
			centerFlag = 0;
			rightFlag = 0;
			// Case 0 sets centre, 1 sets centre and right, 2 sets right, 3 sets left and right,
			// and 4 sets left. Values 5 to 7 leave all three flags at 0.
			switch (dataE & 7) {
			case 0:
				centerFlag = 1;
				break;
			case 1:
				centerFlag = 1;
				rightFlag = 1;
				break;
			case 2:
				rightFlag = 1;
				break;
			case 3:
				leftFlag = 1;
				rightFlag = 1;
				break;
			case 4:
				leftFlag = 1;
				break;
			}
			CanbusFactory.sendParam(14, leftFlag);
			CanbusFactory.sendParam(15, centerFlag);
			CanbusFactory.sendParam(16, rightFlag);
			break;
		default:
			break;
		}
	}
 
	public final boolean hasLength5(int[] values, int count) {
		// True when the array is non-null and has at least count entries.
		return values != null && values.length >= count;
	}

	public int[] sortOrder = new int[] { 2, 3, 4, 5, 1, 6, 7, 0 };

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
		return null;
	}

	public int maxLevel = 7;

	@Override
	public void register(IModuleCallback request, int intKey, int mask) {
		// Only keys 0 to 99 get a reply. Other keys get nothing.
		if (intKey >= 0 && intKey < 100) {
			ModuleCallbackList.update(request, intKey, CanBusState.slotValues[intKey]);
		}
	}

	public Runnable minuteTicker = new Runnable() {
		public Time time = new Time();

		@Override
		public void run() {
			time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			long millis = time.toMillis(false);
			// Whole minutes since the epoch, for example 90,061,000 ms gives 1501. It is used only
			// to detect a change.
			long minutes = millis / 60000;

			boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
			int use24Hour = is24Hour ? 1 : 0;

			// 分钟或时间制变化时才发送
			if (lastMinute != minutes || last24HourFormat != use24Hour) {
				lastMinute = minutes;
				last24HourFormat = use24Hour;
				// Sends hour, minute and second under the same sub-code that command 7 uses.
				ToolkitDev.writeMcu(227, 35, (byte) time.hour, (byte) time.minute, (byte) time.second);
			}

		}
	};

	// 选择 24 12小时的判断标识
	public long lastMinute = -1;
	/**
	 * Holds 1 for 24-hour format and 0 for 12-hour format.
	 */
	public int last24HourFormat = -1;

	@Override
	public void onInit() {
		// The same Runnable instance is later passed to `removeFromQueueJ` in `onRelease`.
		CanbusFactory.addToQueueJ(minuteTicker);
	}

	@Override
	public void onData(byte[] data, int offset, int length) {
		parseFrame(data, offset, length);
	}

	@Override
	public void onRelease() {
		CanbusFactory.removeFromQueueJ(minuteTicker);
	}

	/**
	 * Raw payload bytes from the latest frame. Each frame type overwrites only the fields it
	 * reads, so the others keep their older values.
	 */
	public byte modeByte;
	public byte flagByte;
	public byte dataD;
	public byte dataE;
	public byte dataF;
	public byte dataG;
	public byte dataH;
	public byte dataI;
	public byte dataJ;
	public byte dataK;
	public byte dataL;
	public byte dataM;
}
