/*
 * Decodes CAN frames by their command byte: steering keys, doors, reverse and speed (0x11), turn
 * signals (0x18), radar (0x41), the version string (0xF0) and rear-camera state (0xE8). The
 * decoded values go to HandlerCanbus, HandlerMain and ModuleCallbackList. The driver-side setting
 * is stored through mSph and written to the MCU by setCarDirverLeft. After ACC-on, a countdown
 * tick re-sends that setting. in() registers the ACC notify and preference tick, and out() removes
 * them.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import base.event.KeyEventManager;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0443_WC2_Perodua_All extends CanbusBase {
	/**
	 * CanKey holds the last raw key code. TemCanKey holds the table row of the key currently held,
	 * with 0xff meaning none.
	 */
	int CanKey = 0xff;
	int TemCanKey = 0xff;
	public static final int U_CARSET_DRIVER_LEFT  = 7;
	/**
	 * Upper bound, exclusive, of the codes that register() answers with an initial value.
	 */
	public static final int U_CNT_MAX = 8;

	// 数据
	private static int isReverse = 0;
	/**
	 * Last camera byte seen, so a 0xE8 frame acts only when the state changes.
	 */
	private static int isFlagCamera = 0;
	/**
	 * Set when event 591 is dispatched, so that 614 is sent only to undo a jump this class made.
	 */
	private static boolean isJumpflag = false;
	private static int mCarDriverLeft = 0;
	
	// 按键映射表
	int [][] KeyCanKeyTable = new int[][]{
			// 列0: CAN 按键码, 列1: 按键事件
			{0x01, 7},
			{0x02, 8},
			{0x03, 12},
			{0x04, 13},
			{0x05, 18},
			{0x06, 26},
			{0x07, -1},
			{0x08, 3},
			{0x09, 4},
			{0x0c, 2},
	};

	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
	/** 司机盘位设置 */
	private final int CAR_DRIVER_LEF_SET = 0;

	/**
	 * Countdown for CONTROL_CAR_ACCON; mAccOnOff resets it to 5 on each ACC-on.
	 */
	int Recvflag = 0;
	Runnable mAccOnOff = new Runnable() {
		@Override
		public void run() {
			HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
			Recvflag = 5;
		}
	};
	Runnable CONTROL_CAR_ACCON = new Runnable() {
		@Override
		public void run() {
			// With Recvflag starting at 5, the writes run at 4, 3, 2 and 1. At 0 the tick removes
			// itself and rearms the count to 5.
			Recvflag --;
			if(Recvflag > 0) {
				if(DataMain.sAccOn == 1) {
					setCarDirverLeft(mSph.get(CAR_DRIVER_LEF_SET, 0));
					// Each listed canbus id gets its own MCU parameter; unlisted ids get only the
					// driver-side write.
					switch (DataCanbus.sCanbusId) {
						case 0x2C01BC:
						case 0x9C01BB:
							ToolkitDev.writeMcu(0xE3, 2, 0x24, 0x01, 50);
							break;

						case 0x3001BE:
							ToolkitDev.writeMcu(0xE3, 2, 0x6A, 7, 50);
							break;

						case 0x101BC:
							ToolkitDev.writeMcu(0xE3, 2, 0x6A, 4, 50);
							break;

						case 0x1BC:
							ToolkitDev.writeMcu(0xE3, 2, 0x6A, 2, 50);
							break;

						case 0x201BC:
							ToolkitDev.writeMcu(0xE3, 2, 0x6A, 6, 50);
							break;

						case 0x9E01BB:
							ToolkitDev.writeMcu(0xE3, 2, 0x6A, 5, 50);
							break;

						case 0x9D01BB:
							ToolkitDev.writeMcu(0xE3, 2, 0x6A, 3, 50);
							break;

						default:
							break;
					}
				}
			}else {
				HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
				Recvflag = 5;
			}
		}
	};

	@Override
	public void onHandle(byte[] by, int offset, int length) {
		// Byte offset+1 is the command byte; the payload starts at offset+2.
		switch (by[offset + 1]) {
		case 0x11:
			isReverse = (by[offset + 2] >> 2) & 0x01;			
			CanKey = by[offset + 4] & 0xFF ;  
			int j;
			// If nothing matches, j ends equal to the table length. For example, key 0x0A leaves j
			// = 10, so no down event is sent.
			for  (j = 0; j < KeyCanKeyTable.length; j++)
			{
				// skip non-matching entries
				if (CanKey != KeyCanKeyTable[j][0])
					continue;
				if (CanKey != 0)
				{
					// remember the pressed key
					TemCanKey = j;
				}		
				break;
			}
			// Down needs a nonzero key code and a nonzero byte 5. Anything else counts as release:
			// the remembered row's up event is sent once, then TemCanKey is cleared.
			if (((CanKey != 0) && ((by[offset + 5] & 0xff)  != 0)))
			{	
				// down event
				if (j  < KeyCanKeyTable.length)
					HandlerAnalysis.keyEvent(KeyCanKeyTable[j][1], 0);
			}
			else
			{
				// up event
				if (TemCanKey  != 0xff)	
					HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
				TemCanKey = 0xff;
			}
			byte ORC1_byte5 = by[offset + 6];

			// The two front-door bits swap meaning with the driver side, so slots 1 and 2 always
			// follow the same seat.
			if(DataCanbus.sDriverOnRight == 0) { // 司机盘位 0: 左驾驶 , 1 右驾驶
				HandlerCanbus.update(1, new int[]{(ORC1_byte5 >> 6) & 0x01});
				HandlerCanbus.update(2, new int[]{(ORC1_byte5 >> 7) & 0x01});
			} else {
				HandlerCanbus.update(1, new int[]{(ORC1_byte5 >> 7) & 0x01});
				HandlerCanbus.update(2, new int[]{(ORC1_byte5 >> 6) & 0x01});
			}

			HandlerCanbus.update(3, new int[]{(ORC1_byte5 >> 4) & 0x01});
			HandlerCanbus.update(4, new int[]{(ORC1_byte5 >> 5) & 0x01});
			HandlerCanbus.update(5, new int[]{(ORC1_byte5 >> 3) & 0x01});
			HandlerCanbus.HandguijNew((by[offset+9]&0xFF),(by[offset+8]&0xFF),true,540);

			// Bit 7 of byte 2 is inverted: a set bit reports 0, a clear bit reports 1.
			if (((by[offset + 2] >> 7) & 0x01)  == 1)
			{
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 10, 0 }, null, null);
			}
			else
			{
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[] { 10, 1 }, null, null);
			}

			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{3,(by[offset + 2] >> 3) & 0x01}, null, null);

			// Raw speed byte, 0 to 255, with no scaling.
			int speeed = (by[offset + 3] & 0xFF);
			ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1,speeed  }, null, null);

			break;
			case 0x18:
				int Left = (by[offset + 3] >> 7) & 0x01;
				int right = (by[offset + 3] >> 6) & 0x01;
				// Packs the flags into one value: lamplet bit 0 goes to 0x40, left to 0x08 and
				// right to 0x10. For example, lamplet 1, left 1 and right 0 give 0x48.
				int Lanp = (DataMain.sLamplet << 6) & 0x40;
				Left = (Left << 3) & 0x08;
				right = (right << 4) & 0x10;
				Lanp = Lanp | Left | right;
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, Lanp}, null, null);
				ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{12, (by[offset + 2] >> 2) & 0x01}, null, null);
				// The persisted light-type property picks which 360-view turn-signal handler
				// receives the bits.
				if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
					// 左右转向灯独立
					Type1Xp1Data.CanbusRightAndLeft360View((by[offset + 3] >> 7) & 0x01,
							(by[offset + 3] >> 6) & 0x01,
							(by[offset + 3] >> 3) & 0x01);
				} else {
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((by[offset + 3] >> 7) & 0x01,
							(by[offset + 3] >> 6) & 0x01,
							(by[offset + 3] >> 3) & 0x01);
				}
				break;
		case 0x41:
			// 雷达
            HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(by[offset + 2] & 0xFF));
            HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(by[offset + 2] & 0xFF));
            HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(by[offset + 5] & 0xFF));
            HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(by[offset + 5] & 0xFF));
            int    fl = by[offset + 6] & 0xFF, fml = by[offset + 6] & 0xFF, fmr = by[offset + 9] & 0xFF, fr = by[offset + 9] & 0xFF;
            // All four bytes at 0xff turns the radar display off. Otherwise any change from the
            // stored values shows it, unless the host is reversing.
            if(fl == 0xff && fml == 0xff && fmr == 0xff && fr == 0xff){
                    // 不开
                    HandlerMain.radar(0);
                } else if(Type1Xp1Data.RadarFl != fl || Type1Xp1Data.RadarFml != fml ||
                        Type1Xp1Data.RadarFmr != fmr || Type1Xp1Data.RadarFr != fr){

                    // 倒车时不显示前雷达
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
            // Stored after the comparison, so the next frame is compared with this one.
            Type1Xp1Data.RadarFl = fl;
            Type1Xp1Data.RadarFml = fml;
            Type1Xp1Data.RadarFmr = fmr;
            Type1Xp1Data.RadarFr = fr;
            HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(by[offset + 6] & 0xFF));
            HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(by[offset + 6] & 0xFF));
            HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(by[offset + 9] & 0xFF));
            HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(by[offset + 9] & 0xFF));
			break;
		case (byte) 0xF0:
			// 版本号
			HandlerCanbus.canbusVer(new String(by, offset + 2, length - 2));
			break;
		case (byte) 0xE8://后摄像头状态
			// Compares the signed byte with the last value; repeated frames with the same state do
			// nothing.
			if(isFlagCamera != by[offset + 5]) {
				isFlagCamera = by[offset + 5];

				// This id always uses ArmBackCar, whether or not a 360 camera is present.
				if (DataCanbus.sCanbusId == 0x2C01BC){
					if (isFlagCamera == 0x01){
						HandlerCanbus.ArmBackCar(1);
					}else {
						HandlerCanbus.ArmBackCar(0);
					}
				}else {
					if (HandlerCanbus.has360()) {
						if (isFlagCamera == 0x01) {
							// Jumps to the 360 view only if that app is not already on top, the
							// show property is false and the car is not reversing.
							if (!JumpPage.isAppTop("com.valdetra.fourcamera2")
									&& !SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
								if (isReverse == 0) {
									isJumpflag = true;
									KeyEventManager.getInstance().disphandleEvent(591);
								}
							}
						} else {
							if (isJumpflag) {
								KeyEventManager.getInstance().disphandleEvent(614);
							}
							isJumpflag = false;
						}
					} else {
						if (isFlagCamera == 0x01){
							HandlerCanbus.ArmBackCar(1);
						}else {
							HandlerCanbus.ArmBackCar(0);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void in() {
		// in() and out() must pair, since each adds or removes the same tick and ACC notify.
		mSph.addTick();
		CANBUS_INFO.mAppShow = new String[] { "com.valdetra.canbus" };
		CANBUS_INFO.mExistDoor = 1;
		CANBUS_INFO.mExistAir = 0;
		CANBUS_INFO.mExistTempOut = 0;
		CANBUS_INFO.mExistRotating = 1;
		CANBUS_INFO.mNewExistAir_SP = 0;
		CANBUS_INFO.mExistAirControl = 0;

		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
	}

	@Override
	public void out() {
		mSph.removeTick();
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		// Stops any countdown still running, so no MCU writes follow after the module leaves.
		HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
	}

	/**
	 * Publishes the index as code 7, sends it to the MCU, and saves it through putDelay only when
	 * it differs from the stored value.
	 */
	private void setCarDirverLeft(int index) {
		HandlerCanbus.update(U_CARSET_DRIVER_LEFT, new int[]{index});
		ToolkitDev.writeMcu(0xE3, 3, 0x6A, 0x01, 0x01, index);

		mCarDriverLeft = index;
		if(mSph.get(CAR_DRIVER_LEF_SET, 0) != mCarDriverLeft) {
			mSph.putDelay(CAR_DRIVER_LEF_SET, mCarDriverLeft);
		}
	}

	@Override
	public void cmd(int event, int[] ints, float[] flts, String[] strings)
			throws RemoteException {
		switch (event) {
		// Event 0 takes the driver-side index from ints[0]; other events are ignored.
		case 0:  // 左驾驶设置
			setCarDirverLeft(ints[0]);
			break;
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int event, int[] ints, float[] flts, String[] strings)
			throws RemoteException {
		// No query is supported; every event returns null.
		return null;
	}

	@Override
	public void register(IModuleCallback cb, int code, int updateCode)
			throws RemoteException {
		// 初始值
		if(code >= 0 && code < U_CNT_MAX) {
			int ret = DataCanbus.DATA[code];
			ModuleCallbackList.update(cb, code, new int[]{ret});
		}
	}
}
