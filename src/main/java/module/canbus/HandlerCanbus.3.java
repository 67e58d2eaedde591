package module.canbus;
import android.util.Log;
import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;
import chip.DataChip;

import dev.ToolkitDev;

import module.canbus.analysis.AnalysisBase;
import module.canbus.analysis.DataAnalysis;
import module.canbus.analysis.HandlerAnalysis;
import module.customer.DataCustomer;
import module.main.DataMain;
import module.main.HandlerMain;
import module.sound.HandlerSound;

import store.DataStore;
import util.HandlerHelper;
import util.HandlerRemove;
import util.log.LogType;

public class HandlerCanbus {
	public static void CanbusPrev() {
		// The low 16 bits of the ID pick the protocol and the higher bits its type, so 65613 is 77
		// + 65536, protocol 77 with type 1.
		switch (DataCanbus.sCanbusId) {
			case 77:
			case 65613:
				ToolkitDev.writeMcu(227, -58, 3, 51, 2, 0);
				break;
			case 420:
				ToolkitDev.writeMcu(227, 2, 242, 7, 1);
				break;
			case 429:
			case 65965:
			case 131501:
			case 197037:
			case 262573:
			case 328109:
				// This group sends the same key twice, ending in 1 and then 0, and the two writes
				// stay in this order.
				ToolkitDev.writeMcu(227, 116, 2, 9, 1);
				ToolkitDev.writeMcu(227, 116, 2, 9, 0);
				break;
			case 655681:
				ToolkitDev.writeMcu(227, 2, 241, 1, 0);
				break;
			case 983483:
				ToolkitDev.writeMcu(227, 2, -14, 7, 1);
				break;
			case 1638721:
			case 1704257:
			case 1769793:
			case 1966401:
			case 3277121:
				ToolkitDev.writeMcu(227, 2, -84, 7, 0);
				break;
			case 3211717:
			case 3277253:
			case 3342789:
			case 14680503:
			case 14746039:
			case 14811575:
			case 14877111:
			case 14942647:
			case 15008183:
			case 15073719:
			case 15139255:
			case 15204791:
				ToolkitDev.writeMcu(227, 130, 3, 131, 0, 0);
				break;
			default:
				break;
		}
	}

	public static void CanbusNext() {

		switch (DataCanbus.sCanbusId) {
			case 77:
			case 65613:
				ToolkitDev.writeMcu(227, -58, 3, 51, 1, 0);
				break;
			case 420:
				ToolkitDev.writeMcu(227, 2, 242, 7, 0);
				break;
			case 429:
			case 65965:
			case 131501:
			case 197037:
			case 262573:
			case 328109:
				ToolkitDev.writeMcu(227, 116, 2, 8, 1);
				ToolkitDev.writeMcu(227, 116, 2, 8, 0);
				break;
			case 655681:
				ToolkitDev.writeMcu(227, 2, 241, 1, 1);
				break;
			case 983483:
				ToolkitDev.writeMcu(227, 2, -14, 7, 0);
				break;
			case 1638721:
			case 1704257:
			case 1769793:
			case 1966401:
			case 3277121:
				ToolkitDev.writeMcu(227, 2, -84, 7, 1);
				break;
			case 3211717:
			case 3277253:
			case 3342789:
			case 14680503:
			case 14746039:
			case 14811575:
			case 14877111:
			case 14942647:
			case 15008183:
			case 15073719:
			case 15139255:
			case 15204791:
				ToolkitDev.writeMcu(227, 130, 3, 132, 0, 0);
				break;
			default:
				break;
		}

	}

	public static boolean CanbusPower() {

		boolean bool = false;

		switch (DataCanbus.sCanbusId) {
			default:
				break;

			case 65984:
			// 65984 and 262592 are both protocol 448, with types 1 and 4.
			case 262592:
				ToolkitDev.writeMcu(227, 0x00, 0x93, 0x01, 0x01);
				bool = true;
				break;
		}
		// True only when a frame was sent for the current protocol.
		return bool;
	}

	public static boolean CanbusVolUp() {
		boolean bool = false;
		switch (DataCanbus.sCanbusId) {
			default:
				break;
			case 65984:
			case 262592:
				ToolkitDev.writeMcu(227, 0x00, 0x93, 0x01, 0x02);
				bool = true;
				break;
		}
		return bool;
	}

	public static boolean CanbusVolDown() {
		boolean bool = false;

		switch (DataCanbus.sCanbusId) {
			default:
				break;

			case 65984:
			case 262592:
				ToolkitDev.writeMcu(227, 0x00, 0x93, 0x01, 0x03);
				bool = true;
				break;
		}
		return bool;
	}

	private static final Runnable mUpdate9853KDLKCanbusId;

	private static int iTestID = -1;

	public static void HandcanbusIdKaidilake(int delaySeconds) {
		// delaySeconds is turned into milliseconds, so 4 gives a 4000 ms delay.
		HandlerHelper.postDelayed(HandlerRemove.getInstance(), mUpdate9853KDLKCanbusId, delaySeconds * 1000);
	}

	static int SendNum;
	private static final Runnable mUpdateCanbusId;

	/**
	 * Canbus协议ID回传
	 *
	 * @param canbusId
	 */
	public static void canbusId(int canbusId) {

		// Until the customer config is ready the ID is only parked in sCanbusIdTemp and nothing
		// else runs, so no protocol switch happens yet.
		if (!DataStore.sCustomerCfgOk) {
			DataCanbus.sCanbusIdTemp = canbusId;
			return;
		}

		/* 系统属性中配置了协议ID时，以属性值替代回传值 */
		int IdProp = ToolkitApp.getSystemProperty("ro.fyt.canbus_id", -1);
		// -1 means the property is unset. When it is set, the low 16 bits take the property and
		// the bits from 16 up take ro.fyt.canbus_type; for example 420 with type 2 gives 420 | (2
		// << 16) = 131492.
		if (IdProp != -1)
			canbusId = IdProp | (ToolkitApp.getSystemProperty("ro.fyt.canbus_type", 0x00) << 16);

		ObjApp.getMsgView().msg(LogType.CANBUS, "MCU回传的协议ID = " + (canbusId & 0xFFFF) + " 高低配 = "
				+ ((canbusId >> 16) & 0xFF) + "  iTestID = " + iTestID);
		Log.e("CAN", "MCU Canbus ID = " + (canbusId & 0xFFFF) + " type = " + ((canbusId >> 16) & 0xFF)
				+ "  iTestID = " + iTestID);

		if (DataCanbus.sCanbusId != canbusId) // 协议变化
		{
			DataMain.sLanguage = HandlerMain.getSystemLang();

			// 此处判断是否要重置雷达协议
			if (DataCanbus.isAnalysisByServer())
				HandlerMain.radar(0);

			// 通知上一个协议出
			CanbusBase preCanbus = ModuleCanbusProxy.getInstance().getCanbus();
			if (preCanbus != null)
				preCanbus.out();

			// 清空CANBUS数据
			for (int i = 0; i < 1000; i++) {
				DataCanbus.DATA[i] = 0;
			}
			// The previous ID is saved before it is overwritten.
			DataCanbus.sCanbusIdPre = DataCanbus.sCanbusId;
			DataCanbus.sCanbusId = canbusId;
			DataCanbus.sCanbusId_H = (canbusId >> 16) & 0xFFFF;

			if (DataCanbus.isAnalysisByServer()) {
				HandlerMain.radar(0);
				HandlerMain.radarRl(255);
				HandlerMain.radarRml(255);
				HandlerMain.radarRmr(255);
				HandlerMain.radarRr(255);
				HandlerMain.radarFl(255);
				HandlerMain.radarFml(255);
				HandlerMain.radarFmr(255);
				HandlerMain.radarFr(255);

				HandlerMain.update(41, new int[]{20});
			}

			// 分析协议
			if (1 == DataCanbus.mAnalysisCanbusType || DataChip.isPlatform(63)
					|| DataChip.isPlatform(59) ||
					DataChip.isPlatform(66)) {
				AnalysisBase canbusType = HandlerAnalysis.getCanbusType(canbusId);
				DataAnalysis.sCanbus = canbusType;
				if (ModuleCanbusProxy.getInstance().isSerialCanbus()) {
					if (null != DataCustomer.sCustomer) {
						DataCustomer.sCustomer.setSerialCanbusPlugin(canbusType, HandlerAnalysis.getCanbusBand());
					}
				} else {
					HandlerAnalysis.matchCanbusBand();
				}
			}

			// 通知新协议入
			CanbusBase newCanbus = getCanbusById(canbusId);
			ModuleCanbusProxy.getInstance().setCanbus(newCanbus);
			Log.e("CAN", " Canbus ID = " + newCanbus);
			if (newCanbus != null)
				newCanbus.in();

			DataCanbus.sCanbus = newCanbus;
			HandlerMain.tempOut(0x40000000);

			CanbusInfo canbusInfo = newCanbus.CANBUS_INFO;

			existCarVol(canbusInfo.mExistCarVol);
			existCarField(canbusInfo.mExistCarField);
			existCarEq(canbusInfo.mExistCarEq);
			/* 车门 */
			existDoor(canbusInfo.mExistDoor);
			/* 空调 */
			existAir(canbusInfo.mExistAir);
			/* 车外温度 */
			existTempOut(canbusInfo.mExistTempOut);
			/* 全景 */
			existPanorama(canbusInfo.mExistParonama);
			existCarRadio(canbusInfo.mExistCarRadio);
			HideRadio(canbusInfo.mHideRadio);
			existAirControl(canbusInfo.mExistAirControl);
			existRightCamera(canbusInfo.mExistRightCamera);
			existCarui(canbusInfo.mExistCarUI);
			existCarDVR(canbusInfo.mExistCarDvr);
			existRatating(canbusInfo.mExistRotating);
			existNewAirSP(canbusInfo.mNewExistAir_SP);
			existSideRadar(canbusInfo.mExistSideRadar);
			existCarTire(canbusInfo.mExistCarTire);

			HandlerSound.calcByModule();

			DataCanbus.sCanbusIdReceived = 1;

			appVisibility();
			airControl();

			EventCanbus.NE_CANBUS_ID.onNotify();

		} else {
			// When the same ID comes again, only the first report marks it received and refreshes
			// app visibility.
			if (DataCanbus.sCanbusIdReceived == 0) {
				DataCanbus.sCanbusIdReceived = 1;
				appVisibility();

			}
		}
		if (DataApp.sBootAnimOver == 1)// 开机动画结束后下发协议
		{
			HandcanbusIdKaidilake(0x4);
		}

		// The counter and the tick are reset on every report, whether or not the ID changed.
		SendNum = 5;
		addSecondTick(mUpdateCanbusId);
	}

}
