/*
 * Decodes CAN frames for another vehicle profile, using the same frame layout: the type byte is at
 * off and the payload starts at off+2. Key frame 0x20 maps codes to keyEvent press and release
 * calls, with two codes handled directly for the front camera and reverse. Radar frames 0x22 and
 * 0x23 are sent to HandlerMain, and frames 0x24, 0x27 and 0x41 fill slots 0 to 6, which register()
 * can return. Command 0 writes one MCU frame.
 */
package module.canbus;

import android.os.RemoteException;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.HandlerMain;

import util.JumpPage;
import util.ModuleCallbackList;
import util.Utils;

public class CAR_0452_TZY_UAZ_Patriot extends CanbusBase {
	/**
	 * Slot ids passed to HandlerCanbus.update. register() answers only ids below U_CNT_MAX.
	 */
	public static final int U_CARINFO_D24_D0_B70 = 0;
	public static final int U_CARINFO_D24_D1_B70 = 1;
	public static final int U_ERROR_CODE = 2;
	public static final int U_ERROR_CODES = 3;
	public static final int U_CARINFO_D41_D1_D2 = 4;
	public static final int U_CARINFO_D41_D7_B70 = 5;
	public static final int U_CARINFO_D41_D12_B70 = 6;

	public static final int U_CNT_MAX = 7;
	/**
	 * Holds up to 101 16-bit codes from frame 0x27, and the whole array is sent each time.
	 */
	public int[] CHANNEL_ERROR_CODES = new int[101];

	
	int TemCanKey = 255;
	int CanKey=0;
	/**
	 * Each row is {frame code, key value}. Codes 0x30 and 0x31 map to -1, but their own cases run
	 * before the default branch reads the table.
	 */
	int [][]KeyCanKeyTable={{0x01,7},{0x02,8},{0x03,0x21},{0x04,0x20},{0x05,0x12},{0x06,0x0c}
	,{0x07,0x02},{0x08,0x0d},{0x13,0x04},{0x14,0x03},{0x15,0x06},{0x16,0x1d},{0x17,0x05},{0x20,0x4a},
	{0x21,0x36},{0x22,0x01},{0x23,0x38},{0x24,0x35},{0x30,-1},{0x31,-1}};
	
	@Override
	public void onHandle(byte[] data, int off, int size) {
		switch (data[off]) {
		/*--------------------------按键功能--------------------------*/	
		case 0x20:
			int mainCanKey= data[off+2]&0xFF;
			int mainCanvalue=data[off+3]&0xFF;
			CanKey=mainCanKey;
			int i=0;
			// Leaves i at the matching row, or at the table length for an unlisted code, which the
			// default branch then skips.
			for(i = 0; i < KeyCanKeyTable.length; i++){
				if(CanKey != KeyCanKeyTable[i][0]){
					continue;
				}
				if(CanKey!=0){
					TemCanKey=i;
					}//TemCanKey 抬起时候参使用
				
				break;
			}
		
			switch (CanKey) {
			case 0x30:
				// toggles between the front camera and the last app
				if ((mainCanvalue & 0xFF) == 0x1) {
					// Acts on press only. If the front camera is not on top it is opened.
					// Otherwise the last app is restored, through the home key if it is a home app
					// or by starting its package if not, and nothing happens when no last app is
					// recorded.
					if(!JumpPage.isFrontCameraTop()){
						JumpPage.frontCamera();
					}else{
						if (!Utils.isEmptyStr(JumpPage.lastApp()))
			            {
			                if (JumpPage.isHome(JumpPage.lastApp()))
			                {
			                    ToolkitApp.keyHome();
			                }
			                else
			                {
			                    JumpPage.startApplicationByPkg(JumpPage.lastApp());
			                }
			            }
						
					}
				
				}
				
				break;
			case 0x31:
				if ((mainCanvalue & 0xFF) == 0x1) {
					// Acts on press only and flips the reverse state based on
					// DataMain.sHostBackcar.
					if (DataMain.sHostBackcar == 0) {
						HandlerCanbus.ArmBackCar(1);
						
					} else {
						HandlerCanbus.ArmBackCar(0);
						
					}
					
				}
						 
				break;			
			default:
				if ((mainCanvalue & 0xFF) == 0x1) { // 按下
					if(i < KeyCanKeyTable.length){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
					}						
				}
				else if ((mainCanvalue & 0xFF) == 0x0) 
				{ // 抬起
					// The release uses the saved row and then resets it to 255.
					if(TemCanKey<KeyCanKeyTable.length&&TemCanKey!=255){
						HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
						}
					TemCanKey=255;
				}

				break;
			}
			break;
		/*-----------------------------倒车雷达-----------------------*/
		case 0x22:
			int radar_rl22 = data[off + 2] & 0xFF;
			int radar_rml22 = data[off + 3] & 0xFF;
			int radar_rmr22 = data[off + 4] & 0xFF;
			int radar_rr22 = data[off + 5] & 0xFF;

			// The rear bytes are converted by CarGetRadarDistance30 and pushed without a change
			// check.
			HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance30(radar_rl22));

			HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance30(radar_rml22));

			HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance30(radar_rmr22));

			HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance30(radar_rr22));
			break;
		case 0x23:
			int radar_rl = data[off + 2] & 0xFF;
			int radar_rml = data[off + 3] & 0xFF;
			int radar_rmr = data[off + 4] & 0xFF;
			int radar_rr = data[off + 5] & 0xFF;
			
			// In this profile, all four bytes at 0xFF close the radar. Otherwise it opens only on
			// a change while reverse is not active.
			if ((radar_rl == 0xFF) && (radar_rml == 0xFF) && (radar_rmr == 0xFF) && (radar_rr == 0xFF)) {
				HandlerMain.radar(0);
			} else if ((Type1Xp1Data.RadarFl != radar_rl) || (Type1Xp1Data.RadarFml != radar_rml)
					|| (Type1Xp1Data.RadarFmr != radar_rmr) || (Type1Xp1Data.RadarFr != radar_rr)) {
				
				if (DataMain.sHostBackcar == 0) {
					HandlerMain.radar(1);
					Type1Xp1Data.radarnum = 4;
					HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
				}
			}
			// This must follow the comparison, which reads the previous values from the shared
			// Type1Xp1Data fields.
			Type1Xp1Data.RadarFl = radar_rl;
			Type1Xp1Data.RadarFml = radar_rml;
			Type1Xp1Data.RadarFmr = radar_rmr;
			Type1Xp1Data.RadarFr = radar_rr;

			HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance30(radar_rl));

			HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance30(radar_rml));

			HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance30(radar_rmr));

			HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance30(radar_rr));
			break;
		case 0x24:
			HandlerCanbus.update(U_CARINFO_D24_D0_B70, new int[] { data[2 + off] & 0xFF});
			HandlerCanbus.update(U_CARINFO_D24_D1_B70, new int[] { data[3 + off] & 0xFF});
			break;
		case 0x26:
			// Byte 4 is passed before byte 3, with flag false and 0x1784.
			HandlerCanbus.HandguijNew(data[4 + off],data[3 + off],false,0x1784);
			break;
		
		case 0x27:
			// Byte 3 is the number of codes and is published unchanged.
			HandlerCanbus.update(U_ERROR_CODE, new int[] { data[3 + off] & 0xFF });
			// Each code is big-endian, from bytes 4+2k and 5+2k. A count of 2 with bytes 01 23 04
			// 56 gives 0x0123 = 291 and 0x0456 = 1110. The loop stops at the end of the array or
			// when the low-byte index 5+2k would reach size.
			for (int k = 0; k < data[3 + off] && k < CHANNEL_ERROR_CODES.length && 5 + k * 2 < size; k++) {
				int value = ((data[4 + off + k * 2] << 8) & 0xFF00) | (data[5 + off + k * 2] & 0xFF);
				CHANNEL_ERROR_CODES[k] = value;
			}
			ModuleCallbackList.update(DataCanbus.MCLS, U_ERROR_CODES, CHANNEL_ERROR_CODES);
			
			break;
		case 0x41:
			switch (data[2 + off]) {
			case 0x02:
				// Bytes 3 and 4 form one big-endian value, and bytes 9 and 14 are sent raw.
				HandlerCanbus.update(U_CARINFO_D41_D1_D2, new int[] { ((data[3 + off] << 8) & 0xFF00) | (data[4 + off] & 0xFF) });
				HandlerCanbus.update(U_CARINFO_D41_D7_B70, new int[] { data[9 + off] & 0xFF});
				HandlerCanbus.update(U_CARINFO_D41_D12_B70, new int[] { data[14 + off] & 0xFF});
				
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
		// Only the listed package is shown, and door, air, outside temperature, radio and rotation
		// are all flagged absent.
		CANBUS_INFO.mAppShow = new String[] {
				"com.valdetra.canbus",
		};
		CANBUS_INFO.mExistDoor = 0;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 0;
	}

	/**
	 * in() starts no ticks or notifications, so there is nothing to undo here.
	 */
	@Override
	public void out() {
		
	}

	@Override
	public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		// Command 0 sends one fixed MCU frame. Any other code does nothing.
		switch (cmdCode) {
		case 0:
			ToolkitDev.writeMcu(0xE3, 0xA7, 0x02, 0x00, 4);
			break;
		
		default:
			break;
		}
	}

	@Override
	public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs)
			throws RemoteException {
		return null;
	}

	@Override
	public void register(IModuleCallback callback, int code, int value)
			throws RemoteException {
		// Ids outside 0 to 6 get no reply. A valid id gets its cached value at once.
		if (code >= 0 && code < U_CNT_MAX) {
			ModuleCallbackList.update(callback, code,
					new int[] { DataCanbus.DATA[code] });

		}
	}

}
