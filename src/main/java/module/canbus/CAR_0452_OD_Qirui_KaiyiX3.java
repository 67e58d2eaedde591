/*
 * Decodes CAN frames for another vehicle into data slots, key events, radar distances and view
 * state, and maps command codes to MCU writes. While active, it pushes the clock to the MCU from a
 * second-tick runnable. onHandle dispatches on the frame type byte and reads the payload from
 * canid_index+2. Key press and release frames share TemCanKey. Front-radar frames are compared
 * with the last values kept in Type1Xp1Data to decide when to show the radar. in() adds the ACC
 * notifier and two tick runnables, and out() removes them plus the ACC tick, so the two calls must
 * come as a pair.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0452_OD_Qirui_KaiyiX3 extends CanbusBase {

	/**
	 * Row of the last matched press, 255 when none; it carries the key from the press frame to the
	 * release frame.
	 */
	int TemCanKey = 255;
	int CanKey = 0x00;
	// CAN 按键码 -> 系统按键码
	int[][] KeyCanKeyTable = {
			{0x01, 7},
			{0x02, 8},
			{0x03, 4},
			{0x04, 3},
			{0x06, 12},
			{0x07, 2},
			{0x08, 13},
			{0x09, 18},
			{0x0a, 26},
	};
	
	@Override
	public void onHandle(byte[] can_datas, int canid_index, int can_data_len) {
		switch (can_datas[canid_index]) {
		case (byte) 0x20: // 按键指令
			byte CanKey = can_datas[canid_index + 2];
			byte CanStat = can_datas[canid_index + 3];

			// Masked to 0..255 so the code can equal table entries; the table's codes are unique,
			// so the search stops at the only match.
			this.CanKey = CanKey & 0xff;
			// 未匹配时保持为表长度，不触发按键
			int key = KeyCanKeyTable.length;
			for (int i = 0, length = KeyCanKeyTable.length; i < length; i++) {
				if (this.CanKey == KeyCanKeyTable[i][0]) {
					key = i;
					if (this.CanKey != 0x00) {
						TemCanKey = key;
					}
					break;
				}
			}
			// Example: a press with code 0x06 selects row 4 and sends keyEvent(12, 0). The
			// following release sends keyEvent(12, 1) from TemCanKey, even if its code is 0x00,
			// then resets TemCanKey to 255.
			if ((CanStat & 0xff) == 0x01) {
				if (key < KeyCanKeyTable.length) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[key][1], 0);
				}
			} else if ((CanStat & 0xff) == 0x00) {
				if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				}
				TemCanKey = 255;
			}
			break;

		case (byte) 0x21: // 行车电脑
			byte CarSet4 = can_datas[canid_index + 2];
			// Bits 7 to 0 of payload byte 0 fill slots 10, 11, 12, 53, 13, 14, 15 and 16 in that
			// order.
			HandlerCanbus.update(10, new int[] { CarSet4 >> 7 & 1 });
			HandlerCanbus.update(11, new int[] { CarSet4 >> 6 & 1 });
			HandlerCanbus.update(12, new int[] { CarSet4 >> 5 & 1 });
			HandlerCanbus.update(53, new int[] { CarSet4 >> 4 & 1 });
			HandlerCanbus.update(13, new int[] { CarSet4 >> 3 & 1 });
			HandlerCanbus.update(14, new int[] { CarSet4 >> 2 & 1 });
			HandlerCanbus.update(15, new int[] { CarSet4 >> 1 & 1 });
			HandlerCanbus.update(16, new int[] { CarSet4 >> 0 & 1 });
			CarSet4 = can_datas[canid_index + 3];
			HandlerCanbus.update(18, new int[] { CarSet4 >> 7 & 1 });
			HandlerCanbus.update(19, new int[] { CarSet4 >> 6 & 1 });
			HandlerCanbus.update(20, new int[] { CarSet4 >> 5 & 1 });
			HandlerCanbus.update(21, new int[] { CarSet4 >> 0 & 0x0f });
			// The temperatures come from payload bytes 3 and 4; payload byte 2 is skipped. The
			// property swaps the two before mapping.
			int out_temp1 = can_datas[canid_index + 5] & 0xff;
			int out_temp2 = can_datas[canid_index + 6] & 0xff;
			if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {// 反向
				out_temp1 = can_datas[canid_index + 6] & 0xff;
				out_temp2 = can_datas[canid_index + 5] & 0xff;
			}
			// 0x00 becomes -2, 0x1f becomes -3, 0x01–0x1e is stored as is, and anything from 0x20
			// up becomes -1 (0x25 gives -1).
			switch (out_temp1) {
			case 0x00:
				HandlerCanbus.update(27, new int[] { -2 });
				break;
			case 0x1f:
				HandlerCanbus.update(27, new int[] { -3 });
				break;
			default:
				if (out_temp1 >= 0x01 && out_temp1 <= 0x1e) {
					HandlerCanbus.update(27, new int[] { out_temp1 });
				} else {
					HandlerCanbus.update(27, new int[] { -1 });
				}
				break;
			}
			switch (out_temp2) {
			case 0x00:
				HandlerCanbus.update(28, new int[] { -2 });
				break;
			case 0x1f:
				HandlerCanbus.update(28, new int[] { -3 });
				break;
			default:
				if (out_temp2 >= 0x01 && out_temp2 <= 0x1e) {
					HandlerCanbus.update(28, new int[] { out_temp2 });
				} else {
					HandlerCanbus.update(28, new int[] { -1 });
				}
				break;
			}
			//Oil
			HandlerCanbus.update(29, new int[] { (can_datas[canid_index + 7] >> 4 & 0x07) });
			//ECO
			HandlerCanbus.update(30, new int[] { (can_datas[canid_index + 7] >> 0 & 0x07) });

			break;
		case (byte) 0x22: // 后雷达
			// Rear distances are converted and sent on every frame, with no change check.
			int Rl = can_datas[canid_index + 2] & 0xff;
			int Rml = can_datas[canid_index + 3] & 0xff;
			int Rmr = can_datas[canid_index + 4] & 0xff;
			int Rr = can_datas[canid_index + 5] & 0xff;
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance38(Rl));
			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance38(Rml));
			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance38(Rmr));
			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance38(Rr));
			break;
		case (byte) 0x23: // 前雷达
			int l = can_datas[canid_index + 2] & 0xff;
			int lm = can_datas[canid_index + 3] & 0xff;
			int rm = can_datas[canid_index + 4] & 0xff;
			int r = can_datas[canid_index + 5] & 0xff;
			// All four front sensors at 0 hide the radar display. Otherwise, a change in any
			// sensor while sHostBackcar is 0 shows it, sets radarnum to 4 and starts the
			// one-second radar tick. An unchanged frame leaves the display state alone.
			if(l==0x0&&lm==0&&rm==0&&r==0){
				HandlerMain.radar(0);
			}else if((Type1Xp1Data.RadarFl != l || Type1Xp1Data.RadarFml != lm || Type1Xp1Data.RadarFmr != rm || Type1Xp1Data.RadarFr != r) && DataMain.sHostBackcar == 0){
				HandlerMain.radar(1);
				Type1Xp1Data.radarnum = 4;
				HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
			}
			// Stored after the comparison so the next frame is compared with this one; storing
			// first would make every frame look unchanged.
			Type1Xp1Data.RadarFl = l;
			Type1Xp1Data.RadarFml = lm;
			Type1Xp1Data.RadarFmr = rm;
			Type1Xp1Data.RadarFr = r;
			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance38(can_datas[canid_index + 2] & 0xff));
			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance38(can_datas[canid_index + 3] & 0xff));
			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance38(can_datas[canid_index + 4] & 0xff));
			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance38(can_datas[canid_index + 5] & 0xff));
			break;
		case (byte) 0x24:
			// 车门
			CarSet4 = can_datas[canid_index + 2];
			// Door bits apply only when bit 0 is set; otherwise all door slots keep their old
			// values. Bit 2 feeds slot 0.
			if((CarSet4&1) == 1){
				if (DataCanbus.sDriverOnRight == 0) {
					HandlerCanbus.update(1, new int[] { CarSet4 >> 6 & 1 });
					HandlerCanbus.update(2, new int[] { CarSet4 >> 7 & 1 });
				} else {
					HandlerCanbus.update(1, new int[] { CarSet4 >> 7 & 1 });
					HandlerCanbus.update(2, new int[] { CarSet4 >> 6 & 1 });
				}
				HandlerCanbus.update(4, new int[] { CarSet4 >> 5 & 1 });
				HandlerCanbus.update(3, new int[] { CarSet4 >> 4 & 1 });
				HandlerCanbus.update(5, new int[] { CarSet4 >> 3 & 1 });
				HandlerCanbus.update(0, new int[] { CarSet4 >> 2 & 1 });
			}
			break;
		case (byte) 0x29:// 方向盘
			// Both bytes are masked to 0..255 before going to HandguijNew with 5400.
			HandlerCanbus.HandguijNew(can_datas[canid_index + 2] & 0xff, can_datas[canid_index + 3] & 0xff, true, 5400);
			break;
		case (byte) 0x30:// Canbus信息
			String ver = new String(can_datas, canid_index + 2, can_data_len - 2);
			HandlerCanbus.canbusVer(ver);
			break;
		case (byte) 0x40:
			// Byte 0 gives single bits 7–5, a 2-bit field from bits 4–3 (0x18 gives 3) and a 3-bit
			// field from bits 2–0. Byte 1 is stored whole. Byte 2 gives bits 7–5 and a 2-bit drive
			// mode from bits 1–0.
			HandlerCanbus.update(U_CARSET_D40_D0_B7, new int[] { 
					can_datas[canid_index + 2] >> 7 & 0x01});//前雷达
			HandlerCanbus.update(U_CARSET_D40_D0_B6, new int[] {
					can_datas[canid_index + 2] >> 6 & 0x01});//后雷达
			HandlerCanbus.update(U_CARSET_D40_D0_B5, new int[]{
					can_datas[canid_index + 2] >> 5 & 0x01});//侧边盲点
			HandlerCanbus.update(U_CARSET_D40_D0_B43, new int[]{
					can_datas[canid_index + 2] >> 3 & 0x03});//AVM
			HandlerCanbus.update(U_CARSET_D40_D0_B20, new int[]{
					can_datas[canid_index + 2] >> 0 & 0x07});//360
			HandlerCanbus.update(U_CARSET_D40_D1_B70, new int[]{
					can_datas[canid_index + 3] & 0xFF});//多态
			HandlerCanbus.update(U_CARSET_D40_D2_B7, new int[]{
					can_datas[canid_index + 4] >> 7 & 0x01});//ADS自动巡航
			HandlerCanbus.update(U_CARSET_D40_D2_B6, new int[]{
					can_datas[canid_index + 4] >> 6 & 0x01});//ADS LDW
			HandlerCanbus.update(U_CARSET_D40_D2_B5, new int[]{
					can_datas[canid_index + 4] >> 5 & 0x01});//ADS AEB
			HandlerCanbus.update(U_CARSET_D40_D2_B10, new int[]{
					can_datas[canid_index + 4] >> 0 & 0x03});//驾驶模式
			break;
		case (byte) 0x41:
			// Big-endian here: payload byte 2 is high and byte 3 is low, so 0x01, 0x2C gives
			// 0x012C = 300. Payload bytes 0 and 1 are not read.
			HandlerCanbus.update(U_CARINFO_D41_D2_D3, new int[]{
					(can_datas[canid_index + 4]) << 8& 0xFF00
					| can_datas[canid_index + 5] & 0xFF});//四驱
			break;
		case (byte) 0x7D:// 全景
			switch (can_datas[canid_index + 2] & 0xff) {
			case 0x01:
				// Bits 3 and 4 go to the 360-view call, and the whole byte is forwarded to
				// callbacks as code 1049 with a leading 11.
				Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((can_datas[canid_index + 3] >> 3 & 1),(can_datas[canid_index + 3] >> 4 & 1), 0);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11,can_datas[canid_index + 3] & 0xff}, null, null);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void in() {
		EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
		// Both runnables stay on the second tick until out() removes them.
		HandlerCanbus.addSecondTick(mSendTime);
		HandlerCanbus.addSecondTick(mCarDisNormal);
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistTempOut = 0;
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
		HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
		HandlerCanbus.removeSecondTick(mSendTime);
		HandlerCanbus.removeSecondTick(mCarDisNormal);
	}

	@Override
	public void cmd(int what, int[] ints, float[] values, String[] strings) {
		// Every case reads two entries, so ints must hold at least two; unknown codes send
		// nothing.
		switch (what) {
		case 0:
			ToolkitDev.writeMcu(0xE3, 0xC0, 2, ints[0], ints[1]);
			break;
		case 1:
			ToolkitDev.writeMcu(0xE3, 0x90, 2, ints[0], ints[1]);
			break;
		case 2:
			ToolkitDev.writeMcu(0xE3, 0x8A, 2, ints[0], ints[1]);
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) throws RemoteException {
		// Always returns null; no query codes are handled.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int updateCode, int update) throws RemoteException {
		// Codes outside 0..108 are ignored. A valid code gets its current slot value pushed to the
		// callback immediately.
		if (updateCode >= 0 && updateCode < U_CNT_MAX) {
			ModuleCallbackList.update(cb, updateCode, new int[] { DataCanbus.DATA[updateCode] });
		}
	}
	// 每秒向 MCU 发送当前时间
	private Runnable mSendTime = new Runnable() {
		@Override
		public void run() {
			// Time months are zero-based, so 1 is added. The first value is the low 8 bits of the
			// year. The second value holds year bits 8–11 in its low nibble and the month in its
			// high nibble, so yearH 7 with month 3 gives 0x37. Seconds are never sent: the last
			// value is always 0.
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			int year = t.year & 0xff;
			int yearH = (t.year >> 8) & 0xf;
			byte month = (byte) (t.month + 1);
			byte day = (byte) t.monthDay;
			byte hour = (byte) t.hour;
			byte minute = (byte) t.minute;

			int y = yearH;
			int m = (month << 4) & 0xf0;
			ToolkitDev.writeMcu(0xE3, 0xC8, 6, year, y | m, day, hour, minute, 0x00);
		}
	};
	public static final int U_CARSET_BEGIN = 97 ;
	public static final int U_CARSET_D40_D0_B7 = 98 ;//前雷达
	public static final int U_CARSET_D40_D0_B6 = 99 ;//后雷达
	public static final int U_CARSET_D40_D0_B5 = 100 ;//侧边雷达
	public static final int U_CARSET_D40_D0_B43 = 101 ;//全景
	public static final int U_CARSET_D40_D0_B20 = 102 ;//球形全景
	public static final int U_CARSET_D40_D1_B70 = 103 ;//多态
    public static final int U_CARSET_D40_D2_B7 = 104 ;//自动巡航
    public static final int U_CARSET_D40_D2_B6 = 105 ;//车道偏离
    public static final int U_CARSET_D40_D2_B5 = 106 ;//智能制动
    public static final int U_CARSET_D40_D2_B10 = 107 ;//驾驶模式
    public static final int U_CARINFO_D41_D2_D3 = 108 ;//四驱
    /**
     * The slots here run from 98 to 108, so 109 lets register accept exactly codes 0–108.
     */
    public static final int U_CNT_MAX = 109 ;
    /**
     * Each tick delegates to Type1Xp1Data.CarDisNormal5; in() registers it and out() removes it.
     */
    private Runnable mCarDisNormal = new Runnable() {
		@Override
		public void run() {
			Type1Xp1Data.CarDisNormal5();
		}
	};
}
