/*
 * Decodes framed CAN packets from the OBD link and sends vehicle commands back. onReceive collects
 * raw bytes in DATA_MISC, finds 0x2E-headed frames whose checksums match, and passes each frame to
 * onHandle. onHandle decodes keys, doors, air conditioning, trip data and camera state into
 * HandlerCanbus slots, key events and reverse-camera calls. Outgoing requests go through cmd and
 * cmdAirToCanbus to ToolkitDev.writeMcu or to writeObd frames. camera_mode, set by 0x60 frames,
 * chooses the code table in cmd 1005, and in() must run first so CANBUS_INFO and the stored
 * right-camera flag match sCanbusId_H.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.DataApp;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.HandlerMain;

import util.IReceiver;
import util.JumpPage;
import util.ModuleCallbackList;
import util.Print;
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0290_RZC_XP1_QiChenT70 extends CanbusBase implements IReceiver {
	public static final int U_CARINO_BEGIN = 101;
	public static final int U_CARINO_END = 104;
	public static final int U_CUR_OIL_EXPEND = 98;
	public static final int U_DRIVING_MILEAGE = 99;
	public static final int U_OPTIMAL_OIL_EXPEND = 100;
	public static final int U_CUR_SPEED = 101;
	public static final int U_ENGINE_SPEED = 102;
	public static final int U_CARINFO_MILEAGE = 103;
	public static final int U_BELT_LEFT = 105;
	public static final int U_BELT_RIGHT = 106;
	public static final int U_AVM_61_D03 = 107;
	public static final int U_AVM_61_D02 = 108;
	public static final int U_AVM_61_D01 = 109;
	public static final int U_AVM_61_D00 = 110;
	public static final int U_LIGHT_TRAVEL_MODE = 111;
	public static final int U_CNT_MAX = 112;
	
	int CanKey = 0;
	int TemCanKey;
	/**
	 * Each row pairs a CAN steering-key code with the key code passed to HandlerAnalysis.keyEvent;
	 * for example CAN code 8 is row 5 and sends 13.
	 */
	int KeyCanKeyTable[][]={{1,7},{2,8},{3,4},{4,3},{7,2},{8,13},{10,-1},{18,25},{32,7},{33,8},{34,6},{35,9},{37,54},{38,5}};
	/**
	 * Set once a 0x7D sub-8 frame arrives; after that the 0x26 and 0x29 frames no longer reach the
	 * Handguij calls, and nothing in this class clears it.
	 */
	boolean handguijReceived = false;
	int camera_mode = 0;
	/**
	 * cmd fills byte 4 of each OBD frame from this pair, alternating per call through cmdindex.
	 */
	int[] cmdid = { 0x22, 0xCC };
	int cmdindex = 0;
	private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
	/**
	 * Static, so the last value given to TurnOnRightCamera is shared by every instance.
	 */
	private static int mRightCameraOn = 0x00;
	private final int RIGHT_CAMERA_ON=1;
	
	/**
	 * Reassembly buffer for onReceive; mSize counts valid bytes, mFrameStartIndex is where
	 * scanning resumes, and a nonzero mChecksumIndex marks a frame still waiting for its checksum
	 * byte.
	 */
	private final byte[] DATA_MISC = new byte[1024];
	private int mSize = 0;
	private int mFrameStartIndex = 0;
	private int mChecksumIndex = 0;

	/**
	 * data[offset] is the frame command, data[offset+1] the payload length and the payload starts
	 * at offset+2; onReceive passes size as length plus two.
	 */
	@Override
	public void onHandle(byte[] data, int offset, int size) {
		switch (data[offset]) {
		case 0x20:// 方向盘按键
			if (DataCanbus.isAnalysisByServer()) {
				byte keyCode = data[offset + 2];
				byte keyState = data[offset + 3];
				CanKey = keyCode & 0xff;
				int i;
				// If the code is not in the table, i ends equal to the table length, so the
				// default branch sends no press.
				for (i = 0; i < KeyCanKeyTable.length; i++) {
					if (CanKey == KeyCanKeyTable[i][0]) {
						if (CanKey != 0) {
							TemCanKey = i;
						}
						break;
					}
				}
				switch (CanKey) {
				// A press of key 10 toggles reverse: it arms the back-car view when sHostBackcar
				// is 0 and disarms it when it is 1.
				case 10:
					if ((keyState & 0xff) == 1) {
						if (DataMain.sHostBackcar == 0) {
							HandlerCanbus.ArmBackCar(1);
						} else if (DataMain.sHostBackcar == 1) {
							HandlerCanbus.ArmBackCar(0);
						}
					}
					break;
				case 32:
					// the state byte holds the repeat count
					for (int n = 0; n < (keyState & 0xff); n++) {
						HandlerAnalysis.keyEvent(7, 0);
					}
					HandlerAnalysis.keyEvent(7, 1);
					break;
				case 33:
					for (int n = 0; n < (keyState & 0xff); n++) {
						HandlerAnalysis.keyEvent(8, 0);
					}
					HandlerAnalysis.keyEvent(8, 1);
					break;
				default:
					// A press sends the mapped key down and leaves its row in TemCanKey; state 0
					// sends key up for the row last pressed, whatever code came with the release.
					if ((keyState & 0xff) == 1) {
						if (i < KeyCanKeyTable.length) {
							HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
						}
					} else if ((keyState & 0xff) == 0 && i <= KeyCanKeyTable.length) {
						// release the last pressed key
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
					}
					break;
				}
			}
			break;
		case 0x24:
			{
				byte c = data[offset + 2];
				byte d = data[offset + 3];
				// Belt flags come from bits 4 and 3 of the first byte; bits 4, 3 and 2 of the
				// second byte go to slots 5, 4 and 3.
				HandlerCanbus.update(U_BELT_LEFT, new int[]{(c >> 4) & 0x1});
				HandlerCanbus.update(U_BELT_RIGHT, new int[]{(c >> 3) & 0x1});
				HandlerCanbus.update(5, new int[]{(d >> 4) & 0x1});
				HandlerCanbus.update(4, new int[]{(d >> 3) & 0x1});
				HandlerCanbus.update(3, new int[]{(d >> 2) & 0x1});
				
				// With the driver on the right, bits 0 and 1 swap, so slot 1 always holds the
				// driver-side front door.
				if(DataCanbus.sDriverOnRight == 0){
					HandlerCanbus.update(1, new int[]{(d >> 0) & 0x1});// 左前门
					HandlerCanbus.update(2, new int[]{(d >> 1) & 0x1});// 右前门
				}else{
					HandlerCanbus.update(1, new int[]{(d >> 1) & 0x1});// 左前门
					HandlerCanbus.update(2, new int[]{(d >> 0) & 0x1});// 右前门
				}
				boolean rightCamera = ((c >> 1) & 0x1) != 0;
				// Bit 1 of the first byte opens the right-camera app or closes it only if its
				// state differs, and never while reversing or for sCanbusId_H 1 or 8.
				if (DataCanbus.sCanbusId_H != 1 && DataCanbus.sCanbusId_H != 8 && DataMain.sHostBackcar == 0) {
					if (rightCamera) {
						if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
							HandlerCanbus.OpenRightCamera();
						}
					} else {
						if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
							HandlerCanbus.CloseRightCamera();
						}
					}
				}
				if (DataCanbus.sCanbusId_H == 8) {
					// For sCanbusId_H 8, bit 1 or bit 2 set arms reverse, for example c = 0x04
					// gives state 1.
					int state = (c >> 1) & 0x1 | (c >> 2) & 0x1;
					if (state != 0) {
						HandlerCanbus.ArmBackCar(1);
					} else {
						HandlerCanbus.ArmBackCar(0);
					}
				}
			}
			break;
		case 0x26:
			// 0x26 serves every sCanbusId_H except 12 and 0x29 serves only 12, each with its own
			// constant.
			if(DataCanbus.sCanbusId_H != 12 ){
				byte a = data[offset + 2];
				byte b = data[offset + 3];
				if (!handguijReceived) HandlerCanbus.HandguijNew4(a, b, true, 0x21C);
			}
			break;
		case 0x29:
			if(DataCanbus.sCanbusId_H == 12){
				byte a = data[offset + 2];
				byte b = data[offset + 3];
				if (!handguijReceived) HandlerCanbus.HandguijNew(a, b, true, 0x4DCE);
			}
			break;
		case 0x30:
			// size - 2 equals the payload length, so the version string spans just the payload
			// bytes.
			HandlerCanbus.canbusVer(new String(data, offset + 2, size - 2));
			break;
		case 0x41:
			if (0x02 == data[offset + 2]) {
				// Values are big-endian: bytes 0x12 0x34 give 4660, and the same engine value is
				// written to slots U_ENGINE_SPEED and 1032.
				HandlerCanbus.update(U_ENGINE_SPEED, new int[]{(data[offset + 3] << 8 & 0xff00) | (data[offset + 4] & 0xff)});
				HandlerCanbus.update(1032, new int[]{(data[offset + 3] << 8 & 0xff00) | (data[offset + 4] & 0xff)});
				HandlerCanbus.update(101, new int[]{(data[offset + 5] << 8 & 0xff00) | (data[offset + 6] & 0xff)});
				HandlerCanbus
						.update(
								U_CARINFO_MILEAGE,
								new int[]{(data[offset + 11] << 16 & 0xff0000)
										| (data[offset + 12] << 8 & 0xff00) | (data[offset + 13] & 0xff)});
			}
			break;
		case 0x42:
			if (0x01 == data[offset + 2]) {
				HandlerCanbus.update(U_CUR_OIL_EXPEND, new int[]{(data[offset + 3] << 8 & 0xff00) | (data[offset + 4] & 0xff)});
				HandlerCanbus.update(U_OPTIMAL_OIL_EXPEND, new int[]{(data[offset + 5] << 8 & 0xff00) | (data[offset + 6] & 0xff)});
				HandlerCanbus.update(U_DRIVING_MILEAGE, new int[]{(data[offset + 7] << 8 & 0xff00) | (data[offset + 8] & 0xff)});
			}
			break;
		case 0x55:
			{
				byte a = data[offset + 2];
				byte b = data[offset + 3];
				byte c = data[offset + 4];
				byte d = data[offset + 6];
				byte i_value = data[offset + 7];
				byte j_value = data[offset + 9];
				// The system property swaps the left and right set temperatures before range
				// checking.
				if (SystemProperties.getBoolean("persist.fyt.reversetemp",
						false)) {// 交换左右温度
					a = data[offset + 3];
					b = data[offset + 2];
				}
				// Java bytes are signed, so raw values 0x80 and up read negative and also report
				// -2; only 0x24 through 0x40 pass through unchanged.
				if (a < 0x24)
					HandlerCanbus.update(27, new int[]{-2});
				else if (a > 0x40)
					HandlerCanbus.update(27, new int[]{-3});
				else
					HandlerCanbus.update(27, new int[]{a & 0xff});

				if (b < 0x24)
					HandlerCanbus.update(28, new int[]{-2});
				else if (b > 0x40)
					HandlerCanbus.update(28, new int[]{-3});
				else
					HandlerCanbus.update(28, new int[]{b & 0xff});

				HandlerCanbus.update(21, new int[]{c & 0xf});
				int auto = 0;
				int windCast = 0;
				int body = 0;
				int pModel = 0;
				// The high nibble selects the airflow mode; codes 5 and 7 through 15 leave all
				// four flags at 0, and slot 77 keeps the raw code.
				switch ((c>>4) & 0xf) {
				case 0:// 自动
					auto = 1;
					break;
				case 1:// 身体
					body = 1;
					break;
				case 2:// 身体+脚部
					body = 1;
					pModel = 1;
					break;
				case 3:// 脚部
					pModel = 1;
					break;
				case 4:// 风窗+脚部
					pModel = 1;
					windCast = 1;
					break;
				case 6:// 风窗
					windCast = 1;
					break;
				default:
					break;
				}
				HandlerCanbus.update(49, new int[]{auto});
				HandlerCanbus.update(18, new int[]{windCast});
				HandlerCanbus.update(19, new int[]{body});
				HandlerCanbus.update(20, new int[]{pModel});
				HandlerCanbus.update(77, new int[]{(c>>4) & 0xf});
				HandlerCanbus.update(13, new int[]{d & 0x1});
				HandlerCanbus.update(11, new int[]{(d >> 1) & 0x1});
				// Slot 14 holds the inverse of bit 2.
				HandlerCanbus.update(14, new int[]{((d >> 2) & 0x1) == 0 ? 1 : 0});
				HandlerCanbus.update(16, new int[]{(d >> 6) & 0x1});
				
				// Slot 12 is 1 only when the low two bits equal 1; 2 and 3 report 0 as well.
				if ((i_value & 0x03) == 1)
					HandlerCanbus.update(12, new int[]{1});
				else
					HandlerCanbus.update(12, new int[]{0});
			   
				// 车外温度
				int Carout_temp = 0;
				// Both branches give cartemp + 600, for example j_value 25 gives 850; above 1250
				// the value stays 0.
				int cartemp = j_value * 10;
				if(cartemp < 400){
					Carout_temp = 1000 - (400 - cartemp);
				}else if (cartemp >= 400 && cartemp <= 1250){
					Carout_temp = cartemp + 1000 - 400;
				}
					
				// Together with the range above, only j_value 1 through 125 reaches tempOut; zero
				// and negative readings are dropped.
				if (Carout_temp > 600) {
					HandlerMain.tempOut(Carout_temp);
				}
			}
			break;
		case 87:
			HandlerCanbus.canbusAirVer(new String(data, offset + 2, size - 2));
			break;
		case 0x60:
			// Only a low nibble of 1 arms reverse; the camera byte is both published to slot 1013
			// and kept for cmd 1005.
			if ((data[offset + 2] & 0xf) == 1) {
				HandlerCanbus.ArmBackCar(1);
			} else {
				HandlerCanbus.ArmBackCar(0);
			}
			HandlerCanbus.update(1013, new int[]{data[offset + 3] & 0xff});
			camera_mode = data[offset + 3] & 0xff;
			break;
		case 0x61:// AVM
			{
				byte d = data[offset + 2];
				HandlerCanbus.update(98, new int[]{(d >> 7) & 0x1});
				HandlerCanbus.update(99, new int[]{(d >> 6) & 0x1});
				HandlerCanbus.update(100, new int[]{(d >> 5) & 0x1});
				HandlerCanbus.update(U_AVM_61_D03, new int[]{(d >> 3) & 0x1});// D03
				HandlerCanbus.update(U_AVM_61_D02, new int[]{(d >> 2) & 0x1});// D02
				HandlerCanbus.update(U_AVM_61_D01, new int[]{(d >> 1) & 0x1});// D01
				HandlerCanbus.update(U_AVM_61_D00, new int[]{(d >> 0) & 0x1});// D00
			}
			break;
		case 0x7D:
			switch (data[offset + 2]&0xff) {
			case 0x01:
				if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
					Type1Xp1Data.CanbusRightAndLeft360View((data[offset + 3] >> 3) & 0x1, (data[offset + 3] >> 4) & 0x1, 0);
				}else{
					Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[offset + 3] >> 3) & 0x1, (data[offset + 3] >> 4) & 0x1, 0);
				}
				break;
			case 0x03:
				{
					// Speed is little-endian in hundredths: bytes 0x10 0x27 give 10000, reported
					// as 100.
					int speed = ((data[offset + 4] << 8 & 0xff00) | (data[offset + 3] & 0xff)) / 100;
					HandlerCanbus.update(1031, new int[]{speed});//车速
					ModuleCallbackList.update(DataCanbus.MCLS, 0x419, new int[]{1,speed}, null, null);
				}
				break;
			case 8:
				{
					byte a = data[offset + 3];
					byte b = data[offset + 4];
					// Once this path delivers a value, the 0x26 and 0x29 paths stay closed for
					// this instance.
					HandlerCanbus.HandguijNew(a,b,true, 0x21C);
					handguijReceived = true;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Resets CANBUS_INFO defaults, then overrides them by sCanbusId_H; values other than 0, 1, 2
	 * and 12 keep the defaults.
	 */
	@Override
	public void in() {
		CANBUS_INFO.mAppShow = (new String[] {"com.valdetra.canbus",});
		CANBUS_INFO.mExistDoor=0;
		CANBUS_INFO.mExistAir=0;
		CANBUS_INFO.mExistTempOut=0;
		CANBUS_INFO.mExistParonama=1;
		CANBUS_INFO.mExistRotating=1;
		switch (DataCanbus.sCanbusId_H) {
		case 0:
		case 12:
			CANBUS_INFO.mAppShow=(new String[]{"com.valdetra.canbus",});
			CANBUS_INFO.mExistDoor=0;
			CANBUS_INFO.mExistAir=0;
			CANBUS_INFO.mExistTempOut=0;
			CANBUS_INFO.mExistParonama=2;
			// Ids 0 and 12 send one MCU command with byte 0x61 when the module starts.
			ToolkitDev.writeMcu(0xe3, -112, 1, 0x61);
			break;
		case 1:
			// Ids 1 and 2 call addTick, paired with removeTick in out(), and restore the stored
			// right-camera flag through TurnOnRightCamera.
			mSph.addTick();
			TurnOnRightCamera(mSph.get(RIGHT_CAMERA_ON,0));
		
			CANBUS_INFO.mAppShow = (new String[] {"com.valdetra.canbus",});
			CANBUS_INFO.mExistDoor=1;
			CANBUS_INFO.mExistAir=0;
			CANBUS_INFO.mExistTempOut=1;
			CANBUS_INFO.mExistParonama=0;
			CANBUS_INFO.mAirControlSupport = (new int[] { 0x21, 0x22, 0x23,
					0x24, 0x25, 0x26, 0x27, 0x29, });
			break;
		case 2:
			mSph.addTick();
			TurnOnRightCamera(mSph.get(RIGHT_CAMERA_ON,0));
		
			CANBUS_INFO.mAppShow = null;
			CANBUS_INFO.mExistDoor=1;
			CANBUS_INFO.mExistAir=0;
			CANBUS_INFO.mExistTempOut=1;
			CANBUS_INFO.mExistParonama=0;
			CANBUS_INFO.mAirControlSupport = (new int[] { 0x21, 0x22, 0x23,
					0x24, 0x25, 0x26, 0x27, 0x29, });
			break;
		default:
			break;
		}
	}

	/**
	 * Undoes the addTick made in in() for ids 1 and 2.
	 */
	@Override
	public void out() {
		mSph.removeTick();
	}

	/**
	 * Types 0, 1, 18 and 1003 send their request and return; types 16 and 1005 break out of the
	 * switch to the OBD send below; any other type returns with nothing sent.
	 */
	@Override
	public void cmd(int type, int[] ints, float[] floats, String[] strings) {
		switch (type)
		{
		case 0:// air control
			if (ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(0xe3, -125, 2, (byte) ints[0],
						(byte) ints[1]);
			}
			return;
		case 1:
			if (ints != null) {
				ToolkitDev.writeMcu(0xe3, -112, 1, ints[0]);
			}
			return;
		case 16:
			break;
		case 18:
			if (intsOk(ints, 1)) {
				TurnOnRightCamera(ints[0]);
			}
			return;
		// Sends the opposite of the current reverse state, like CAN key 10 does.
		case 1003:
			if (DataMain.sHostBackcar==0) {
				ToolkitDev.writeMcu(0xe3, -126, 1,1);
			}else if (DataMain.sHostBackcar==1) {
				ToolkitDev.writeMcu(0xe3, -126, 1,0);
			}
			return;
		case 1005:
			if (ints != null && ints.length > 0) 
			{
				ObjApp.getMsgView().msg(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE = " + ints[0]);
				// When the last 0x60 frame set camera_mode 3 to 6, modes 0 and 1 swap codes:
				// camera_mode 4 and ints[0] 0 send 0x05, otherwise 0x02.
				if (camera_mode == 0x03 || camera_mode == 0x04
						|| camera_mode == 0x05 || camera_mode == 0x06) {
					switch (ints[0]) {
					case 0:
						ToolkitDev.writeMcu(0xe3, -126, 1, 0x05);
						break;
					case 1:
						ToolkitDev.writeMcu(0xe3, -126, 1, 0x02);
						break;
					case 2:
						ToolkitDev.writeMcu(0xe3, -126, 1, 0x04);
						break;
					case 3:
						ToolkitDev.writeMcu(0xe3, -126, 1, 0x03);
						break;
					}
				} else {
					switch (ints[0]) {
					case 0:
						ToolkitDev.writeMcu(0xe3, -126, 1, 0x02);
						break;
					case 1:
						ToolkitDev.writeMcu(0xe3, -126, 1, 0x05);
						break;
					case 2:
						ToolkitDev.writeMcu(0xe3, -126, 1, 0x04);
						break;
					case 3:
						ToolkitDev.writeMcu(0xe3, -126, 1, 0x03);
						break;
					}
				}
			}
			break;
		default:
			return;
		}
		// air control and camera mode are also sent three times over OBD
		if (ints != null && ints.length > 0) {
			// Each nine-byte frame leaves byte 8 zero so writeObd can put the checksum there; it
			// carries ints[0] and the current cmdid entry.
			byte[] updateCmd = new byte[9];
			updateCmd[0] = (byte) (0x2e);
			updateCmd[1] = (byte) (0x33);
			updateCmd[2] = (byte) (0x05);
			updateCmd[3] = (byte) (ints[0]);
			updateCmd[4] = (byte) (cmdid[cmdindex % 2]);
			updateCmd[5] = (byte) (0x25);
			updateCmd[6] = (byte) (0x0D);
			updateCmd[7] = (byte) (0xAA);
			writeObd(updateCmd);

			byte[] updateCmd1 = new byte[9];
			updateCmd1[0] = (byte) (0x2e);
			updateCmd1[1] = (byte) (0x33);
			updateCmd1[2] = (byte) (0x05);
			updateCmd1[3] = (byte) (ints[0]);
			updateCmd1[4] = (byte) (cmdid[cmdindex % 2]);
			updateCmd1[5] = (byte) (0x25);
			updateCmd1[6] = (byte) (0x0D);
			updateCmd1[7] = (byte) (0xAA);
			writeObd(updateCmd1);

			byte[] updateCmd2 = new byte[9];
			updateCmd2[0] = (byte) (0x2e);
			updateCmd2[1] = (byte) (0x33);
			updateCmd2[2] = (byte) (0x05);
			updateCmd2[3] = (byte) (ints[0]);
			updateCmd2[4] = (byte) (cmdid[cmdindex % 2]);
			updateCmd2[5] = (byte) (0x25);
			updateCmd2[6] = (byte) (0x0D);
			updateCmd2[7] = (byte) (0xAA);
			writeObd(updateCmd2);
			// Advanced once per call, so all three frames share one cmdid and the next call uses
			// the other one.
			cmdindex++;
			cmdindex %= 2;
		}
	}
	
	/**
	 * Sums bytes 1 through the last, inverts the sum and stores it in the last byte, so that byte
	 * must be zero on entry; for 2E 33 05 01 22 25 0D AA 00 the sum is 0x37 and the checksum is
	 * 0xC8. Arrays of two bytes or fewer are not sent.
	 */
	public static void writeObd(byte[] data) {

		if (null == data || data.length <= 2) {
			return;
		}
		byte checksum = 0;
		int end = data.length - 1;

		for (int i = 1; i <= end; i++) {
			checksum += data[i];
		}
		checksum &= 0xFF;
		checksum ^= 0xFF;
		data[end] = checksum;

		ToolkitDev.writeCanbusDirect(data);
	}

	/**
	 * Routes through cmd type 16, which sends only the OBD frames.
	 */
	private void ControlAir(int control) {
		cmd(16, new int[] { control }, null, null);
	}
	
	/**
	 * Each switch sends its toggle code only when the state in DataCanbus.DATA differs from the
	 * request; for example 0x22 with data[1] 1 and DATA[11] 0 sends 16, while DATA[11] 1 sends
	 * nothing.
	 */
	@Override
	public void cmdAirToCanbus(int[] data) {
		if (data == null || data.length < 2)
			return;
		switch (data[0]) {
		case 0x21:
			ControlAir(1);// ＡＣ
			break;
		case 0x22:
			if(data[1]!=0){
				if(DataCanbus.DATA[11]==0)
					ControlAir(16);
			}else{
				if(DataCanbus.DATA[11]==1)
					ControlAir(16);
			}
			
			break;
		case 0x23:
			if(data[1]!=0){
				if(DataCanbus.DATA[13]==0)
					ControlAir(2);
			}else{
				if(DataCanbus.DATA[13]==1)
					ControlAir(2);
			}
			break;
		// Slot 77 holds the raw airflow code from 0x55 frames; 6 is the code that sets only the
		// windCast flag.
		case 0x24:
			if(data[1]!=0){
				if(DataCanbus.DATA[77]!=6)
					ControlAir(3);
			}else{
				if(DataCanbus.DATA[77]==6)
					ControlAir(3);
			}
			break;
		case 0x25:
			if(data[1]!=0){
				if(DataCanbus.DATA[16]==0)
					ControlAir(4);
			}else{
				if(DataCanbus.DATA[16]==1)
					ControlAir(4);
			}
			break;
		case 0x26:
			if (data[1] == 1) {
				if(DataCanbus.DATA[12]==0)
					ControlAir(0x23);
			} else if (data[1] == 0){
				if(DataCanbus.DATA[12]==1)
					ControlAir(0x23);
			}
			
			break;
		// data[1] of -1 sends 0x14 and any other value sends 0x15.
		case 0x27:
			if (data[1] == -1)
				ControlAir(0x0014);
			else
				ControlAir(0x0015);
			break;
		case 0x29:
			if (data[1] != 0)
				ControlAir(0x0009);
			else
				ControlAir(0x000A);
			break;
		}
	}
	
	/**
	 * Publishes the flag to slot 111 and schedules a write to mSph only when it differs from the
	 * stored value.
	 */
	private void TurnOnRightCamera(int UseRight)
	{
		mRightCameraOn = UseRight;
		HandlerCanbus.update(111, new int[]{mRightCameraOn});
		if (mSph.get(RIGHT_CAMERA_ON, 0) != mRightCameraOn) {
			mSph.putDelay(RIGHT_CAMERA_ON, mRightCameraOn);
		}
	}

	@Override
	public ModuleObject get(int id, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		return null;
	}

	/**
	 * Codes outside 0 to U_CNT_MAX - 1 are ignored; otherwise the callback gets the current value
	 * of that slot right away.
	 */
	@Override
	public void register(IModuleCallback callback, int code, int arg) throws RemoteException {
		if(code < 0 || code >= U_CNT_MAX){
			return;
		}
		ModuleCallbackList.update(callback, code, new int[]{DataCanbus.DATA[code]});
	}


	/**
	 * Frames are 0x2E, command, length, payload, then a checksum equal to the sum of command
	 * through payload XOR 0xFF. A frame cut across packets is finished on the next call.
	 */
	@Override
	public void onReceive(byte[] data) {

		if(data != null){
			ObjApp.getMsgView().msg(LogType.CANBUS, "OBD Rcv--> "+Print.hex(data, 0, data.length));
		}

		if (data != null && data.length > 0)
		{
			// If the new bytes do not fit, buffered bytes are dropped and reassembly starts over.
			if ((mSize + data.length) > DATA_MISC.length) {
				// clear
				mSize = 0;
				mFrameStartIndex = 0;
				mChecksumIndex = 0;
			}
			System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
			mSize += data.length;
			
			// finish a frame left incomplete by the previous packet
			if (mChecksumIndex != 0)
			{
				// Checksum byte still missing: keep the bytes and wait for more.
				if ((mChecksumIndex >= mSize)) {
					return;
				}
				
				// The pending frame was moved to index 0 earlier, so its command byte is at index
				// 1.
				byte checksum = DATA_MISC[1];
				for (int i = 2; i < mChecksumIndex; i++) 
				{
					checksum += DATA_MISC[i];
				}
				
				checksum ^= 0xFF;
				if (checksum == DATA_MISC[mChecksumIndex]) {
					onHandle(DATA_MISC, 1, (DATA_MISC[2] & 0xff) + 2);
					mFrameStartIndex = mChecksumIndex + 1;
				} else {
					// On a mismatch, scanning continues from index 2.
					mFrameStartIndex = 2;
				}
				
				mChecksumIndex = 0;
			}
			
			// The bound leaves room to read the length byte two places after a candidate 0x2E.
			for (int end = mSize - 2; mFrameStartIndex < end; ++mFrameStartIndex) 
			{
				if (DATA_MISC[mFrameStartIndex] == 0x2E) 
				{
					if (mChecksumIndex > 512)
					{
						mChecksumIndex = 0;
						continue;
					}
					
					// For 2E 24 02 c d X the checksum is at start + 2 + 3 = 5 and onHandle gets
					// offset 1, size 4.
					mChecksumIndex = mFrameStartIndex + (DATA_MISC[mFrameStartIndex + 2] & 0xff) + 3;
					if (mChecksumIndex >= mSize) {
						// Stored relative to the frame start because the compaction below moves
						// this frame to index 0.
						mChecksumIndex -= mFrameStartIndex;
						break;
					}
					
					byte checksum = DATA_MISC[mFrameStartIndex + 1];
					for (int i = mFrameStartIndex + 2; i < mChecksumIndex; ++i) {
						checksum += DATA_MISC[i];
					}
					
					checksum ^= 0xFF;
					if (checksum == DATA_MISC[mChecksumIndex]) {
						// Scanning resumes at the checksum byte; on a mismatch it moves on by one,
						// so a stray 0x2E inside data costs one byte.
						onHandle(DATA_MISC, mFrameStartIndex + 1, (DATA_MISC[mFrameStartIndex + 2] & 0xff) + 2);
						mFrameStartIndex = mChecksumIndex;
					} else {
						mFrameStartIndex += 1;
					}
					
					mChecksumIndex = 0;
				}
			}
			
			// move the unprocessed bytes to the front of the buffer
			if (mFrameStartIndex != 0) 
			{
				// Everything before mFrameStartIndex has been handled and is discarded; a partial
				// frame left over starts at index 0 for the next call.
				mSize -= mFrameStartIndex;
				if (mSize != 0) {
					System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
				}
				mFrameStartIndex = 0;
			}
		}
	}
}
