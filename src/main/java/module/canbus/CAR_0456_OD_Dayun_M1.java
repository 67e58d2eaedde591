/*
 * Decodes incoming bus frames into key events, climate, door, radar and vehicle-info updates, and
 * turns cmd requests and ACC changes into MCU writes. onHandle switches on the first byte of each
 * frame, reads the payload from offset + 2, and passes decoded values to HandlerCanbus ids,
 * HandlerMain radar calls or HandlerAnalysis key events. Key handling keeps state across frames,
 * so a release frame can finish a key that an earlier press frame began. in registers an ACC
 * listener that starts a one-second tick, which repeats the ACC report a few times and then
 * removes itself; out undoes both.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import util.ModuleCallbackList;

public class CAR_0456_OD_Dayun_M1 extends CanbusBase {

	/**
	 * Ids 98 to 114 are HandlerCanbus and DataCanbus.DATA slots filled from frames 0x31 and 0x40,
	 * with data byte n read at offset + 2 + n.
	 */
	public static final int U_CARINF_D31_D0_B7 = 98;
	public static final int U_CARINF_D31_D0_B20 = 99;
	public static final int U_CARINF_D31_D1_B70 = 100;
	public static final int U_CARINF_D31_D2_B7 = 101;
	public static final int U_CARINF_D31_D2_B6 = 102;
	public static final int U_CARINF_D31_D3_B7 = 103;
	public static final int U_CARINF_D31_D3_B6 = 104;
	public static final int U_CARINF_D31_D3_B5 = 105;
	public static final int U_CARINF_D31_D3_B4 = 106;
	public static final int U_CARINF_D31_D3_B10 = 107;
	public static final int U_CARINF_D31_D4_B7 = 108;
	public static final int U_CARINF_D31_D4_B60 = 109;

	public static final int U_CARINF_D40_D0_D1 = 110;
	public static final int U_CARINF_D40_D2_D3 = 111;
	public static final int U_CARINF_D40_D4_B70 = 112;
	public static final int U_CARINF_D40_D5_D6 = 113;
	public static final int U_CARINF_D40_D7_B70 = 114;

	/**
	 * One past the highest id here, so register accepts ids 0 to 114.
	 */
	public static final int U_CNT_MAX = 115;


	/**
	 * Raw key code from the most recent 0x20 frame; the code 0 matches no table row and falls to
	 * the default branch.
	 */
	int CanKey = 0;
	//                      0036按键
	int[][] KeyCanKeyTable = {
			{0x01, 7},//模式MODE
			{0x02, 8},//语音 VOICE ---语音：start长按   end短按
			{0x03, 4},//上一首PREV
			{0x04, 3},//下一首NEXT
			{0x05, 18},//接听CALL
			{0x06, 12},//拨号--长按设置 短按弹出蓝牙--
			{0x07, 2},//挂断HANG
			{0x08, 13},//_SRC,
			{0x09, 0},////_VOLUME_INC
			{0x0a, 5},//音量加_VOLUME_DEC
			{0x0b, 6},//开关机键POWER
			{0x0c, 63},// _ENTER,   确定
	};
	//     0036状态
	int Recvflag = 0;
	/**
	 * Table row of the last key code found in the table, or 0xff when none is pending, so that a
	 * release sends the release for that same key.
	 */
	int TemCanKey = 0xff;

	@Override
	public void onHandle(byte[] data, int offset, int len) {
		switch (data[offset]) {

			// Payload byte 0 is the key code and byte 1 is the state: 1 pressed, 0 released.
			case 0x20://0x01D1 0020    0036按键
			{
				byte keyCode = data[offset + 2];
				byte keyState = data[offset + 3];
				CanKey = (keyCode & 0xFF);          //按键名称 0x04 下一首按键
				// k is declared outside the loop so that after it ends it holds the matching row,
				// or the table length if nothing matched.
				int k = 0;
				for (k = 0; k < KeyCanKeyTable.length; k++) {
					if (CanKey == (KeyCanKeyTable[k][0])) {
						if (CanKey != 0) {
							TemCanKey = k; //按键
						}
						break;
					}
				}
			switch (CanKey) {
				// The call key acts on press only, and the key event it sends depends on the phone
				// state; releasing it sends nothing.
				case 0x05:
					if ((keyState & 0xFF) == 0X01) {//接听模式
						switch (DataBt.sPhoneState) {
							case 0x03:
							case 0x05:
								HandlerAnalysis.keyEvent(26, 0);
								HandlerAnalysis.keyEvent(26, 1);
								break;
							case 0x04:
								HandlerAnalysis.keyEvent(18, 0);
								HandlerAnalysis.keyEvent(18, 1);
								break;
							default:
								if (ModuleMain.getInstance().isExtraCalling()) {
									HandlerAnalysis.keyEvent(26, 0);
									HandlerAnalysis.keyEvent(26, 1);
								}
								break;
						}
					}
					break;
				default:
					// Example: a press of 0x04 sets TemCanKey to 3 and sends keyEvent(3, 0); a
					// following release frame with key code 0 matches no row, so the release still
					// sends keyEvent(3, 1) from TemCanKey and then clears it to 0xff.
					if ((keyState & 0xFF) == 0X01) {//按下
						if (k < KeyCanKeyTable.length) {
								HandlerAnalysis.keyEvent(KeyCanKeyTable[k][1], 0);
							}
						} else if ((keyState & 0xFF) == 0X00) {//松开
							if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff)
								HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
							TemCanKey = 0xff;
						}
						break;
				}
			}
				break;
			case 0x21://0x01D1 0021    0036状态
			{

				int arg1 = data[offset + 2] & 0xFF;
				int arg2 = data[offset + 3] & 0xFF;
				int arg3 = data[offset + 4] & 0xFF;
				HandlerCanbus.update(10, new int[]{(arg1 >> 7) & 0x01});//空调off状态
				HandlerCanbus.update(11, new int[]{(arg1 >> 6) & 0x01});//空调auto状态
				HandlerCanbus.update(12, new int[]{(arg1 >> 5) & 0x01});//空调wind auto状态
				HandlerCanbus.update(63, new int[]{(arg1 >> 4) & 0x01});//空调sync状态
				HandlerCanbus.update(13, new int[]{(arg1 >> 3) & 0x01});//空调巡航状态
				HandlerCanbus.update(16, new int[]{(arg1 >> 1) & 0x01});//空调A/C状态
				HandlerCanbus.update(65, new int[]{(arg1 >> 0) & 0x01});//空调ECON状态
				//风向
				int flag = 0;
				int body = 0;
				int flag_top = 0;
				switch (arg2) {
					case 1:        //吹上
						body = 1;
						break;
					case 2:        //吹上和下
						flag = 1;
						body = 1;
						break;
					case 3:        //吹下
						flag = 1;
						break;
					case 4:        //吹下和上
						flag = 1;
						flag_top = 1;
						break;
					default:
						break;
				}

				HandlerCanbus.update(18, new int[]{flag_top});//空调吹上
				HandlerCanbus.update(19, new int[]{body});   //空调吹身体
				HandlerCanbus.update(20, new int[]{flag});  //空调吹脚
				HandlerCanbus.update(21, new int[]{(arg3) & 0xFF});//空调风速
				int Status_airTemlLeft = data[offset + 5] & 0xFF;
				// 0x01 and 0x11 are sent as -2 and -3; any other raw value v becomes 160 + v * 10,
				// so v = 6 gives 220 and v = 0 gives 160.
				if(Status_airTemlLeft==0x1) {
					HandlerCanbus.update(27, new int[]{-2});//空调左温度LO
				} else if(Status_airTemlLeft==0x11) {
					HandlerCanbus.update(27, new int[]{-3});//空调左温度HI
				}else{
					HandlerCanbus.update(27, new int[]{160+(Status_airTemlLeft*10)});
				}
				}
			break;
			case 0x22://0x01D1 0022    给普通倒车增加

				// Each raw byte is converted by Type1Xp1Data.CarGetRadarDistance before it is
				// sent; rear sensors are only forwarded, with no trigger logic.
				HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2]&0xFF));//Rear Left
				HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3]&0xFF));//Rear Middle Left
				HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4]&0xFF));//Rear Middle Rig
				HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5]&0xFF));  //Rear Righ
				break;
			case 0x023://0x01D1 0023               ---给普通倒车增加
				int flag_RadarFl = data[offset + 2]&0xFF;
				int flag_RadarFml = data[offset + 3]&0xFF;
				int flag_RadarFmr = data[offset + 4]&0xFF;
				int flag_RadarFr = data[offset + 5]&0xFF;

				// The radar trigger only runs when sHostBackcar is 0, and only when some front
				// reading differs from the last stored set. All four readings at 0 schedule
				// CONTROL_CAR_RADAR if sRadar is 1, and any non-zero reading calls radar(1).
				if (DataMain.sHostBackcar == 0) {

					if (  Type1Xp1Data.RadarFl != flag_RadarFl||Type1Xp1Data.RadarFml != flag_RadarFml ||
							Type1Xp1Data.RadarFmr != flag_RadarFmr||Type1Xp1Data.RadarFr != flag_RadarFr){
						if (flag_RadarFl == 0 && flag_RadarFml == 0 && flag_RadarFmr == 0 && flag_RadarFr == 0) {
							if (DataMain.sRadar == 1) {
								Type1Xp1Data.radarnum = 2;
								HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
							}
						} else {
							HandlerMain.radar(1);
						}
					}
					// The stored readings change only in this branch, so frames that arrive while
					// sHostBackcar is non-zero do not become the baseline for the next comparison.
					Type1Xp1Data.RadarFl = flag_RadarFl;
					Type1Xp1Data.RadarFml = flag_RadarFml;
					Type1Xp1Data.RadarFmr = flag_RadarFmr;
					Type1Xp1Data.RadarFr = flag_RadarFr;
				}
				// The distances are forwarded whatever the trigger outcome.
				HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2]&0xFF));
				HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3]&0xFF));
				HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4]&0xFF));
				HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5]&0xFF));
				break;
			case 0x24://0x01D1 0024
				// The property swaps bits 6 and 7 between ids 1 and 2; the masks with 0x01 also
				// drop the sign extension that a negative byte would bring in.
				if (!SystemProperties.getBoolean("persist.syu.reversefrontdoor", false)) {
					HandlerCanbus.update(1, new int[]{(data[offset + 2] >> 6) & 0x01});//副驾驶开关门状态
					HandlerCanbus.update(2, new int[]{(data[offset + 2] >> 7) & 0x01});//主司机开关门状态
				}else {
					HandlerCanbus.update(1, new int[]{(data[offset + 2] >> 7) & 0x01});//副驾驶开关门状态
					HandlerCanbus.update(2, new int[]{(data[offset + 2] >> 6) & 0x01});//主司机开关门状态
				}

				HandlerCanbus.update(3, new int[]{(data[offset + 2] >> 4) & 0x01});//后左开关门状态
				HandlerCanbus.update(4, new int[]{(data[offset + 2] >> 5) & 0x01});//后右开关门状态
				HandlerCanbus.update(5, new int[]{(data[offset + 2] >> 3) & 0x01});//后备箱开关门状态
				HandlerCanbus.update(0, new int[]{(data[offset + 2] >> 2) & 0x01});//左前车门锁止

				break;
			case 0x25://0x01D1 0025

				HandlerCanbus.update(44, new int[]{(data[offset + 2]) & 0xFF});//空调压缩机状态

				int flag1 = 0;
				int body1 = 0;
				int flag_top1 = 0;
				int arg3 =  data[offset + 3]&0xFF;
				// Same direction mapping as frame 0x21, but written to ids 48, 46 and 47.
				switch (arg3) {
					case 1:        //吹上
						body1 = 1;
						break;
					case 2:        //吹上和下
						flag1 = 1;
						body1 = 1;
						break;
					case 3:        //吹下
						flag1 = 1;
						break;
					case 4:        //吹下和上
						flag1 = 1;
						flag_top1 = 1;
						break;
					default:
						break;
				}
				HandlerCanbus.update(48, new int[]{(flag_top1) & 0xFF});//空调风向AC_AIR_UP
				HandlerCanbus.update(46, new int[]{(body1) & 0xFF});//空调风向AC_AIR_BODY
				HandlerCanbus.update(47, new int[]{(flag1) & 0xFF});//空调风向空调风向 AC_AIR_DOWN
			break;
			case 0x29://0x01D1 0029    //方向盘方控
				// Payload byte 1 is passed before byte 0.
				HandlerCanbus.HandguijNew(data[offset + 3], data[offset + 2], false, 540);
				break;
			case 0x30://0x01D1 0030    获取主机版本号
				// The version text is payload bytes offset + 2 onward, len - 2 bytes long, so len
				// counts the type byte and one byte after it; it is decoded with the platform
				// default charset.
				HandlerCanbus.canbusVer(new String(data, offset + 2, len - 2));
				break;
			case 0x31://0x01D1 0031    空调报警信息
				HandlerCanbus.update(U_CARINF_D31_D0_B7, new int[]{(data[offset + 2] >> 7) & 0x01});
				// This field spans bits 0 to 2, so it ranges from 0 to 7.
				HandlerCanbus.update(U_CARINF_D31_D0_B20, new int[]{(data[offset + 2] >> 0) & 0x07});
				HandlerCanbus.update(U_CARINF_D31_D1_B70, new int[]{(data[offset + 3] >> 0) & 0xff});
				HandlerCanbus.update(U_CARINF_D31_D2_B7, new int[]{(data[offset + 4] >> 7) & 0x01});
				HandlerCanbus.update(U_CARINF_D31_D2_B6, new int[]{(data[offset + 4] >> 6) & 0x01});
				HandlerCanbus.update(U_CARINF_D31_D3_B7, new int[]{(data[offset + 5] >> 7) & 0x01});
				HandlerCanbus.update(U_CARINF_D31_D3_B6, new int[]{(data[offset + 5] >> 6) & 0x01});
				HandlerCanbus.update(U_CARINF_D31_D3_B5, new int[]{(data[offset + 5] >> 5) & 0x01});
				HandlerCanbus.update(U_CARINF_D31_D3_B4, new int[]{(data[offset + 5] >> 4) & 0x01});
				HandlerCanbus.update(U_CARINF_D31_D3_B10, new int[]{(data[offset + 5] >> 0) & 0x03});
				HandlerCanbus.update(U_CARINF_D31_D4_B7, new int[]{(data[offset + 6] >> 7) & 0x01});
				HandlerCanbus.update(U_CARINF_D31_D4_B60, new int[]{(data[offset + 6] >> 0) & 0x7f});


				break;
			case 0x40://0x01D1 0040   部分汽车信息
				// Payload bytes 0 and 1 join low byte first, so 0x34, 0x12 gives 0x1234 = 4660;
				// the mask with 0xFF00 drops the sign extension from the shifted high byte.
				HandlerCanbus.update(U_CARINF_D40_D0_D1, new int[]{((data[offset + 3] << 8) & 0xFF00) | (data[offset + 2]&0xFF)});
				HandlerCanbus.update(U_CARINF_D40_D2_D3, new int[]{((data[offset + 5] << 8) & 0xFF00) | (data[offset + 4]&0xFF)});
				HandlerCanbus.update(U_CARINF_D40_D4_B70, new int[]{data[offset + 6]&0xFF});
				// This pair is the other way round, high byte first: payload bytes 5 and 6 give
				// (byte5 << 8) | byte6.
				HandlerCanbus.update(U_CARINF_D40_D5_D6, new int[]{((data[offset + 7] << 8) & 0xFF00) | (data[offset + 8]&0xFF)});
				HandlerCanbus.update(U_CARINF_D40_D7_B70, new int[]{data[offset + 9]&0xFF});



				break;
			default:
				break;
		}
	}

	@Override
	public void in() {
		// Sets the feature flags: door, air and air-control views on, and outside temperature, car
		// radio and rotation off.
		CANBUS_INFO.mAppShow=new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor=1;
		CANBUS_INFO.mExistAir=1;
		CANBUS_INFO.mExistTempOut=0;
		CANBUS_INFO.mExistCarRadio=0;
		CANBUS_INFO.mExistRotating=0;
		CANBUS_INFO.mExistAirControl=1;
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
	}

	@Override
	public void out() {
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Removes the ACC tick in case a countdown is still running when the module is left.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] string)
			throws RemoteException {
		// Cases 1 and 2 read ints[0] and ints[1], and case 0 reads ints[0], so callers must supply
		// that many values or an ArrayIndexOutOfBoundsException is thrown; any other code is
		// ignored.
		switch (what) {
			case 0:
				//空调Cmd
				ToolkitDev.writeMcu(0xE3, (byte) 0x90, 1, ints[0]);
				break;
			case 1:
				ToolkitDev.writeMcu(0xE3, (byte) 0xA0, 2, ints[0], ints[1]);
				break;
			case 2:
				ToolkitDev.writeMcu(0xE3, (byte) 0xA8, 2, ints[0], ints[1]);
				break;
			default:
				break;
		}

	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] string)
			throws RemoteException {
		// No query is answered; every request returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int what, int arg2)
			throws RemoteException {
		// Replies at once with the id's current DataCanbus.DATA value; ids outside 0 to 114 are
		// ignored.
		if (what >= 0 && what < U_CNT_MAX) {
			ModuleCallbackList.update(callback, what, new int[]{DataCanbus.DATA[what]});
		}
	}

	//定义一个TICK，1秒循环
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// With Recvflag starting at 5, the calls decrement it to 4, 3, 2 and 1 and send the
			// ACC report each time. The next call reaches 0, unschedules the tick and resets the
			// count to 5.
			Recvflag--;
			if (Recvflag > 0) {
				// Reports the current ACC state; when ACC is on, an extra 0x90 command with value
				// 0x30 follows it.
				ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
				if (DataMain.sAccOn == 0x01)
					ToolkitDev.writeMcu(0xE3, 0x90, 1, 0x30);
			} else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};


	//监听acc on 1秒循环一次 打开开关
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			// Each ACC notification starts the countdown again from 5.
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}

	};
}
