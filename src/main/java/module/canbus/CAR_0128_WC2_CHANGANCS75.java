/*
 * Handles one car's MCU link. parseFrame switches on the type byte at offset+1 and turns each
 * frame into key presses through CanbusKeys, radar levels through HandlerMain, or numbered params
 * through CanbusFactory. cmd and the setters write MCU packets that start with 0xe3, then a count
 * equal to the number of values after the command byte, then the command byte. onInit restores the
 * rotate mode and the mode from mSph and fills settings from lastSource and lockState. In two lock
 * states it also registers GuideReceiver, whose broadcasts update the guidance fields and call
 * sendGuideInfo. resetTask runs on ACC on and rearms pollTask's counter and the tire alert, and
 * onRelease undoes every registration that onInit made.
 */
package module.canbus;

import app.canbus.*;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import app.App;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.bt.DataBt;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.DataApp;
import app.ObjApp;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

import java.util.List;

/**
 * Decodes frames from the MCU into key events and parameter updates, sends commands back, and
 * relays guidance broadcasts to the MCU as segment distance and turn icon.
 */
public class CAR_0128_WC2_CHANGANCS75 extends BaseModule {
	/**
	 * These are the last seen tire flag bits, bits 7 to 4 of byte 3 in frame 0x48. Each frame is
	 * compared with them to detect a change, and resetTask sets all four back to 0.
	 */
	public int bitStateA, bitStateB, bitStateC, bitStateD;
	/**
	 * Set after the tire screen is launched. While true, frame 0x48 skips the whole flag check, so
	 * no further launch happens until resetTask clears it.
	 */
	public boolean pending;
	/**
	 * Non-null only while registered, so onRelease unregisters only when onInit actually
	 * registered a receiver.
	 */
	public GuideReceiver receiver;
	/**
	 * This is static, so every instance shares it. Frame 0xe8 reads it to decide whether to handle
	 * the camera.
	 */
	public static int mode = 0;
	/**
	 * This is the unsigned key code of the last 0x21 frame. It is rewritten on every such frame,
	 * and the release path uses gIndex rather than this value.
	 */
	public int value;
	/**
	 * This is the unsigned key code from byte 4 of the last 0x11 frame.
	 */
	public int code;
	/**
	 * 0xff means no key is held, so a release frame sends nothing.
	 */
	public int gIndex = 0xff;
	/**
	 * Works like gIndex, but holds a row index into codeMapA for 0x11 frames. 0xff means no key is
	 * held.
	 */
	public int fIndex = 0xff;
	/**
	 * This static copy of the last value passed to setRotateMode is shared by all instances. Slot
	 * 1 of mSph keeps the persisted copy.
	 */
	public static int rotateMode;
	/**
	 * Each row is {frame code, key id}. The row index found for a press is kept in fIndex, so the
	 * later release frame can send the same key.
	 */
	public int[][] codeMapA = {{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, -1}, {8, 27}, {9, 28}, {12, 2}, {13, 4}, 
			{14, 3}, {15, 29}, {16, 6}, {24, 1}};
	/**
	 * Holds rows of {frame code, key id} for frame 0x21, searched from the first row. The row
	 * index of a press is kept in gIndex so the release can send the same key.
	 */
	public int[][] codeMapB = {{1, 0}, {2, 3}, {3, 4}, {9, 12}, {43, 5}, {45, 54}, {51, 24}, {69, 7}, {70, 8}, {95, 1}, {96, -1}};
	/**
	 * Indexed by iconId. It has 21 entries, so sendGuideInfo only sends for icon ids 0 to 20.
	 */
	public static int[] iconCodes = {0, 0, 0x13, 0x0f, 0x14, 0x0e, 12+6, 0x10, 
			12+11, 0x01, 48+1, 0x15, 12+12, 48+1, 48+0, 12+1, 8, 
			22, 12+14, 17, 0x01};
	
	/**
	 * Slot 1 holds the rotate mode and slot 2 holds the mode. Both are written only when the value
	 * changes.
	 */
	public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32) ;
	
	/**
	 * 1 maps to 0, 2 maps to 5, and anything else maps to 15. mapModeB also maps 3 to 9.
	 */
	public static int mapModeA(int id) {
		switch(id) {
		case 1: return 0;
		case 2: return 5;
		default: return 15;
		}
	}
	
	/**
	 * Radar bytes reach this method after & 0xff, so ids range from 0 to 255. Any unlisted id,
	 * including 0, gives 15.
	 */
	public static int mapModeB(int id) {
		switch(id) {
		case 1: return 0;
		case 2: return 5;
		case 3: return 9;
		default: return 15;
		}
	}
	
	/**
	 * The stored rotate mode is replayed to the MCU only in lock state 0. The guidance receiver
	 * exists only in lock states 4 and 11. There, current values are pushed at once instead of
	 * waiting for the first broadcast.
	 */
	@Override
	public void onInit() {
		// Paired with removeTick in onRelease.
		mSph.addTick();
		if(CanBusState.lockState == 0){
			// Reads slot 1 with default 0 and replays it through setRotateMode. That call writes
			// the slot back only if the value differs, so a restore causes no write.
			setRotateMode(mSph.get(1, 0));	
		}
		// Mode is restored in every lock state. setMode also publishes param 139 again, so
		// listeners see the stored mode right after init.
		setMode(mSph.get(2, 0));
		
		settings.packageNames = null;
		settings.typeA = 1;
		settings.typeB = 1;
		settings.defaultValue = 0;
		settings.enabled = 1;
		// The eleven sources 0x10080 to 0xb0080, in steps of 0x10000, get a package list. Any
		// other source leaves packageNames null.
		switch(CanBusState.lastSource){
			case 0x20080:
			case 0x60080:
			case 0x40080:
			case 0x10080:
			case 0x50080:
			case 0x80080:
			case 0x70080:
			case 0x30080:
			case 0x90080:
			case 0xa0080:
			case 0xb0080:
				settings.packageNames = new String[] {
						"com.valdetra.canbus",
				};
			break;
		default :
			settings.packageNames = null;
			break;
		}
		// Reset to 0 first, so a re-init in a lock state outside the list below does not keep an
		// earlier 1.
		settings.landscape = 0;
		switch(CanBusState.lockState) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 10:
		case 11:
			// In the listed lock states, landscape is 1 unless the device is in portrait. All
			// other states keep 0.
			if(App.getInstance().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
				settings.landscape = 1;		
			break;
		}
		// onRelease must run before onInit runs again, because receiver is overwritten here and
		// only the receiver it holds is unregistered.
		if(CanBusState.lockState == 4 || CanBusState.lockState == 11) {
			receiver = new GuideReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
			App.getInstance().registerReceiver(receiver, filter);
			// Sends from whatever the guidance fields already hold. With the initial values,
			// guideShown 0 and carDirection 0, it returns without sending.
			sendGuideInfo();
		}
		// onRelease removes this notify, so resetTask stops firing after release.
		EventMain.NE_ACC_ON.addNotify(resetTask, 1);
	}

	/**
	 * Commands 0, 1, 2 and 1005 need the int count passed to intsOk, and other commands are
	 * ignored. Example: cmd 1 with {3, 1} writes 0xe3, 0x02, 0x8c, 3, 1, and cmd 2 with the same
	 * ints uses command byte 0x4d.
	 */
	@Override
	public void cmd(int cmd, int[] ints, float[] flts, String[] strs) {
		switch(cmd) {
		case 1:
			if(intsOk(ints, 2)) {
				// 0xf0 in the first value is handled locally as a mode change and is never sent to
				// the MCU.
				if(ints[0] == 0xf0) {
					setMode(ints[1]);
					return;
				}
				ToolkitDev.writeMcu(0xe3, 0x02, 0x8c, ints[0], ints[1]);
			}
			break;
		case 2:
			if(intsOk(ints, 2)) ToolkitDev.writeMcu(0xe3, 0x02, 0x4d, ints[0], ints[1]);
			break;
		case 1005:
			// With exactly one int, the rotate mode is set, but the fall-through send below is
			// skipped by its own two-int check.
			if(intsOk(ints, 1)) setRotateMode(ints[0]);
			// falls through: the values are also sent as command 0
		case 0:
			if(intsOk(ints, 2)) ToolkitDev.writeMcu(0xe3, 0x02, 0x3d, ints[0], ints[1]);
			break;
		default:
			break;
		}
	}

	/**
	 * Every case first checks that len covers the highest byte index it reads, and breaks without
	 * action when it does not. Types that no case lists are ignored.
	 */
	@Override
	public void parseFrame(byte[] frame, int offset, int len) {
		int v, tmp;
		// Frames shorter than two bytes have no type byte and are dropped.
		if(!hasBytes(frame, offset, len, 2)) return;
		switch(frame[offset + 1]){
		case 0x21:
			if(!hasBytes(frame, offset, len, 4)) break;
			byte b2 = frame[offset + 2];
			byte b3 = frame[offset + 3];
			value = b2 & 0xff;
			// When no row matches, the loop leaves tmp equal to the table length, which is why the
			// press branch checks tmp. gIndex changes only on a match.
			for(tmp = 0; tmp < codeMapB.length; tmp ++) {
				if(value == codeMapB[tmp][0]) {
					if(value != 0) gIndex = tmp;
					break;
				}
			}
			// Example: b2=2 with b3=1 sends key 3 with 0. A following frame with b3=0 sends key 3
			// with 1 through gIndex, then clears it. Code 96 matches a row but sends nothing here.
			if(value != 96) {
				if((b3 & 0xff) != 0) {
					if(tmp < codeMapB.length)CanbusKeys.sendKey(codeMapB[tmp][1], 0);
				} else {
					if(gIndex < codeMapB.length && gIndex != 0xff)CanbusKeys.sendKey(codeMapB[gIndex][1], 1);
					gIndex = 0xff;
				}
			}	
			break;	
		case 0x41:
			// Needs bytes through offset+9, the highest index read below.
			if(!hasBytes(frame, offset, len, 10)) break;
			// Sources 0x20080 and 0x30080 decode slots 1 and 4 to 8 with mapModeA. All other
			// sources use mapModeB for every slot.
			if(CanBusState.lastSource != 0x20080 && CanBusState.lastSource != 0x30080) {
				// Byte 2 feeds rear left, bytes 3 and 4 feed the rear middles and byte 5 feeds
				// rear right. Front left and front middle-left both read byte 6, and front
				// middle-right and front right both read byte 9.
				HandlerMain.radarRl(mapModeB(frame[offset + 2] & 0xff));
				HandlerMain.radarRml(mapModeB(frame[offset + 3] & 0xff));
				HandlerMain.radarRmr(mapModeB(frame[offset + 4] & 0xff));
				HandlerMain.radarRr(mapModeB(frame[offset + 5] & 0xff));
				HandlerMain.radarFl(mapModeB(frame[offset + 6] & 0xff));
				HandlerMain.radarFml(mapModeB(frame[offset + 6] & 0xff));
				HandlerMain.radarFmr(mapModeB(frame[offset + 9] & 0xff));
				HandlerMain.radarFr(mapModeB(frame[offset + 9] & 0xff));	
			}
			else {
				HandlerMain.radarRl(mapModeA(frame[offset + 2] & 0xff));
				HandlerMain.radarRml(mapModeB(frame[offset + 3] & 0xff));
				HandlerMain.radarRmr(mapModeB(frame[offset + 4] & 0xff));
				HandlerMain.radarRr(mapModeA(frame[offset + 5] & 0xff));
				HandlerMain.radarFl(mapModeA(frame[offset + 6] & 0xff));
				HandlerMain.radarFml(mapModeA(frame[offset + 6] & 0xff));
				HandlerMain.radarFmr(mapModeA(frame[offset + 9] & 0xff));
				HandlerMain.radarFr(mapModeA(frame[offset + 9] & 0xff));
			}
			break;	
		case (byte) 0xf0:
			// Everything after the type byte becomes the name, decoded with the platform default
			// charset.
			CanbusFactory.setDisplayName(new String(frame, offset+2, len-2));
			break;
		case 0x45:
			if(!hasBytes(frame, offset, len, 4)) break;
			// Only the two low bits of byte 3 are sent, so param 1013 ranges from 0 to 3.
			CanbusFactory.sendParam(1013, frame[offset+3] & 3);
			break;	
		case 0x32:
			if(!hasBytes(frame, offset, len, 8)) break;
			tmp = 0;	
			// Bytes 4 and 5 form a big-endian 16-bit value, e.g. 0x01,0x2C gives 300. The 0xff00
			// mask drops the sign extension of a negative byte, e.g. 0x81 gives 0x8100.
			tmp = tmp | ((frame[offset+4] << 8) & 0xff00);
			tmp = tmp | (frame[offset+5] & 0xff);
			int[] params = new int[1];
			params[0] = tmp;
			// Param 100 gets the value wrapped in a one-element array, while param 1032 below uses
			// the plain int form of sendParam.
			CanbusFactory.sendParam(100, params);
			// The same value goes out again as param 1032 as a plain int.
			CanbusFactory.sendParam(1032, ((frame[offset+4] << 8) & 0xff00) | (frame[offset+5] & 0xff));
			tmp = 0;	
			// Bytes 6 and 7 form param 99 the same way, e.g. 0x00,0x64 gives 100.
			tmp = tmp | ((frame[offset+6] << 8) & 0xff00);
			tmp = tmp | (frame[offset+7] & 0xff);
			params = new int[1];
			params[0] = tmp;
			CanbusFactory.sendParam(99, params);
			break;	
		case 0x31:
			if(!hasBytes(frame, offset, len, 9)) break;
			byte b2f = frame[offset + 2];
			// Bits 6 to 2 of byte 2 each become a 0 or 1 param. Bit 7 of byte 2 is not read.
			CanbusFactory.sendParam(10, (b2f >> 6) & 1);
			CanbusFactory.sendParam(53, (b2f >> 5) & 1);
			CanbusFactory.sendParam(38, (b2f >> 4) & 1);
			CanbusFactory.sendParam(13, (b2f >> 3) & 1);
			CanbusFactory.sendParam(62, (b2f >> 2) & 1);
			// Param 11 is 1 when either of the two low bits is set.
			CanbusFactory.sendParam(11, (b2f & 3) == 0 ? 0 : 1);
			// Only bit 4 of byte 3 is used.
			CanbusFactory.sendParam(12, (frame[offset + 3] & 0x10) == 0 ? 0 : 1);
			b2f = frame[offset + 4];
			// Bits 5 and 4 of byte 4 are used. Byte 5 is not read by this frame type.
			CanbusFactory.sendParam(16, (b2f >> 5) & 1);
			CanbusFactory.sendParam(65, (b2f >> 4) & 1);
			b2f = frame[offset + 6];		
			// Byte 6 selects a combination of params 18, 19 and 20. Unlisted values clear all
			// three. The raw byte is also sent as param 77.
			switch(b2f){
			case 2:
				CanbusFactory.sendParam(18, 1);
				CanbusFactory.sendParam(19, 0);
				CanbusFactory.sendParam(20, 0);
			break;
			case 3:
				CanbusFactory.sendParam(18, 0);
				CanbusFactory.sendParam(19, 0);
				CanbusFactory.sendParam(20, 1);
			break;
			case 5:
				CanbusFactory.sendParam(18, 0);
				CanbusFactory.sendParam(19, 1);
				CanbusFactory.sendParam(20, 1);
			break;
			case 6:
				CanbusFactory.sendParam(18, 0);
				CanbusFactory.sendParam(19, 1);
				CanbusFactory.sendParam(20, 0);
			break;
			case 12:
				CanbusFactory.sendParam(18, 1);
				CanbusFactory.sendParam(19, 0);
				CanbusFactory.sendParam(20, 1);
			break;
			default:
				CanbusFactory.sendParam(18, 0);
				CanbusFactory.sendParam(19, 0);
				CanbusFactory.sendParam(20, 0);
			break;
			}
			// b2f is a signed byte, so raw values of 0x80 and above reach param 77 as negative
			// numbers, e.g. 0xf0 is sent as -16.
			CanbusFactory.sendParam(77, b2f);
			// Param 21 is capped at 8, e.g. a raw 12 is sent as 8.
			v = frame[offset + 7] & 0xff;
			if(v < 0){
				v = 0;
			}else if(v > 8){
				v = 8;
			}
			CanbusFactory.sendParam(21, v);
			v = frame[offset + 8] & 0xff;
			if(CanBusState.lastSource == 0x20080 || CanBusState.lastSource == 0x40080 || CanBusState.lastSource == 0xa0080 || CanBusState.lastSource == 0xb0080){
				// For these sources, 0xfe and 0xff become -2 and -3, and other values pass
				// through. For the rest: 0 becomes -1, 1 becomes -2, 16 becomes -3, and 2 to 15
				// become (v+14)*2, e.g. 2 gives 32 and 15 gives 58. Values above 16 send nothing.
				switch (v) {
				case 0xfe:
					CanbusFactory.sendParam(27, -2);
				break;
				case 0xff:
					CanbusFactory.sendParam(27, -3);
				break;
				default:
					CanbusFactory.sendParam(27, v);
				break;
				}
			}else{
				if(v != 0){
					if(v == 1){
						CanbusFactory.sendParam(27, -2);
					}else if((v == 16)){
						CanbusFactory.sendParam(27, -3);
					}else if((v > 1) && (v < 16)){
						params = new int[1];
						params[0] = (v + 14) * 2;
						CanbusFactory.sendParam(27, params);
					}
				}else{
					CanbusFactory.sendParam(27, -1);
				}
			}
			break;
		case 0x11:
			// Needs bytes through offset+9, because the steer angle at the end reads bytes 8 and
			// 9.
			if(!hasBytes(frame, offset, len, 10)) break;
			b2 = frame[offset + 4];
			b3 = frame[offset + 5];
			// The key code is byte 4 and the press state is byte 5. Bytes 2 and 3 are not used for
			// keys.
			code = b2 & 0xff;
			// Same lookup as for frame 0x21: tmp ends at codeMapA.length when no row matches, and
			// fIndex changes only on a match.
			for(tmp = 0; tmp < codeMapA.length; tmp++) {
				if(code == codeMapA[tmp][0]) {
					if(code != 0) fIndex = tmp;
					break;
				}
			}
			// For the per-source special codes, one frame sends both the press and the release.
			// The key depends on ModeState.modeIndex. These codes bypass the fIndex release path,
			// although the lookup above may still have set fIndex.
			switch(CanBusState.lastSource) {
			case 0x40080:
			case 0x50080:
			case 0x80080:
				switch(code) {
				case 8:
					// The press fires only when byte 5 is exactly 1, and any other value sends
					// nothing. So this code never uses the fIndex release path. Phone state 4
					// sends key 18, and any other state sends key 3.
					if((b3 & 0xff) == 1) {
						if(DataBt.sPhoneState == 4) {
							CanbusKeys.sendKey(18, 0);
							CanbusKeys.sendKey(18, 1);
						} else {
							CanbusKeys.sendKey(3, 0);
							CanbusKeys.sendKey(3, 1);
						}
					}
					break;
				case 9:
					if((b3 & 0xff) != 0) {
						switch(DataBt.sPhoneState) {
						case 3:
						case 4:
						case 5:
							CanbusKeys.sendKey(26, 0);
							CanbusKeys.sendKey(26, 1);
							break;
						default:
							CanbusKeys.sendKey(4, 0);
							CanbusKeys.sendKey(4, 1);
							break;
						}	
					}
					break;
				default:
					// An ordinary key sends a press from row tmp when byte 5 is nonzero. A zero
					// byte 5 sends the release from the stored fIndex and clears it. Example: code
					// 1 pressed sends key 7 with 0, and the next frame with byte 5 at 0 sends key
					// 7 with 1.
					if((b3 & 0xff) != 0) {
						if(tmp < codeMapA.length) CanbusKeys.sendKey(codeMapA[tmp][1], 0);
					} else {
						if(fIndex < codeMapA.length && fIndex != 0xff) CanbusKeys.sendKey(codeMapA[fIndex][1], 1);
						fIndex = 0xff;
					}
					break;
				}
				break;
			// Compared with the case above, codes 8 and 9 swap their phone-state tests. Code 8
			// checks states 3 to 5 for key 26, code 9 checks state 4 for key 18, and the fallbacks
			// stay keys 3 and 4.
			case 0x90080:
			case 0xa0080:
			case 0xb0080:
				switch(code) {
				case 8:
					if((b3 & 0xff) == 1) {
						switch(DataBt.sPhoneState) {
						case 3:
						case 4:
						case 5:
							CanbusKeys.sendKey(26, 0);
							CanbusKeys.sendKey(26, 1);
							break;
						default:
							CanbusKeys.sendKey(3, 0);
							CanbusKeys.sendKey(3, 1);
							break;
						}
					}
					break;
				case 9:
					if((b3 & 0xff) != 0) {
						if(DataBt.sPhoneState == 4) {
							CanbusKeys.sendKey(18, 0);
							CanbusKeys.sendKey(18, 1);
						} else {
							CanbusKeys.sendKey(4, 0);
							CanbusKeys.sendKey(4, 1);
						}
					}
					break;
				default:
					if((b3 & 0xff) != 0) {
						if(tmp < codeMapA.length) CanbusKeys.sendKey(codeMapA[tmp][1], 0);
					} else {
						if(fIndex < codeMapA.length && fIndex != 0xff) CanbusKeys.sendKey(codeMapA[fIndex][1], 1);
						fIndex = 0xff;
					}
					break;
				}
				break;
			// Code 5 maps to key 18 in codeMapA. Here it sends key 18 only in phone state 4 and
			// key 13 otherwise, and only when byte 5 is 1.
			case 0x70080:
				switch(code) {
				case 5:
					if((b3 & 0xff) == 1) {
						if(DataBt.sPhoneState == 4) {
							CanbusKeys.sendKey(18, 0);
							CanbusKeys.sendKey(18, 1);
						} else {
							CanbusKeys.sendKey(13, 0);
							CanbusKeys.sendKey(13, 1);
						}
					}
					break;
				default:
					if((b3 & 0xff) != 0) {
						if(tmp < codeMapA.length) CanbusKeys.sendKey(codeMapA[tmp][1], 0);
					} else {
						if(fIndex < codeMapA.length && fIndex != 0xff) CanbusKeys.sendKey(codeMapA[fIndex][1], 1);
						fIndex = 0xff;
					}
					break;
				}
				break;
			// Codes 3 and 12 map to keys 12 and 2 in codeMapA, and those stay the fallbacks here.
			// They are replaced by key 26 in phone states 3 to 5 for code 3, and by key 18 in
			// phone state 4 for code 12.
			case 0x60080:
				switch(code) {
				case 3:
					if((b3 & 0xff) == 1) {
						switch(DataBt.sPhoneState) {
						case 3:
						case 4:
						case 5:
							CanbusKeys.sendKey(26, 0);
							CanbusKeys.sendKey(26, 1);
							break;
						default:
							CanbusKeys.sendKey(12, 0);
							CanbusKeys.sendKey(12, 1);
							break;
						}
					}
					break;
				case 12:
					if((b3 & 0xff) == 1) {
						if(DataBt.sPhoneState == 4) {
							CanbusKeys.sendKey(18, 0);
							CanbusKeys.sendKey(18, 1);
						} else {
							CanbusKeys.sendKey(2, 0);
							CanbusKeys.sendKey(2, 1);
						}
					}
					break;
				default:
					if((b3 & 0xff) != 0) {
						if(tmp < codeMapA.length) CanbusKeys.sendKey(codeMapA[tmp][1], 0);
					} else {
						if(fIndex < codeMapA.length && fIndex != 0xff) CanbusKeys.sendKey(codeMapA[fIndex][1], 1);
						fIndex = 0xff;
					}
					break;
				}
				break;	
			// Sources not listed above use only the table path, with no special codes.
			default:
				switch(code) {
				default:
					if((b3 & 0xff) != 0) {
						if(tmp < codeMapA.length) CanbusKeys.sendKey(codeMapA[tmp][1], 0);
					} else {
						if(fIndex < codeMapA.length && fIndex != 0xff) CanbusKeys.sendKey(codeMapA[fIndex][1], 1);
						fIndex = 0xff;
					}
					break;
				}
				break;
			}
			// Runs for every 0x11 frame, whatever the source or key code.
			CanbusFactory.sendSteerAngleSigned16(frame[offset + 9], frame[offset + 8], true, 9*60);
			break;
		case 0x12:
			// Only byte 4 is read, so a five-byte frame is enough.
			if(!hasBytes(frame, offset, len, 5)) break;
			b2 = frame[offset + 4];
			// doorOrder swaps which of bits 7 and 6 feed params 1 and 2.
			if(DataCanbus.sDriverOnRight == 0) {
				// With DataCanbus.sDriverOnRight at 0, bit 7 feeds param 1. Any other value moves
				// bit 7 to param 2.
				CanbusFactory.sendParam(1, (b2 >> 7) & 1);
				CanbusFactory.sendParam(2, (b2 >> 6) & 1);
			} else {
				CanbusFactory.sendParam(1, (b2 >> 6) & 1);
				CanbusFactory.sendParam(2, (b2 >> 7) & 1);
			}
			// Bits 5, 4, 3 and 2 go to params 3, 4, 5 and 0. Bits 1 and 0 are not used.
			CanbusFactory.sendParam(3, (b2 >> 5) & 1);
			CanbusFactory.sendParam(4, (b2 >> 4) & 1);
			CanbusFactory.sendParam(5, (b2 >> 3) & 1);
			CanbusFactory.sendParam(0, (b2 >> 2) & 1);
			break;
		case 0x78:
			// Needs bytes through offset+6. Bytes 3 and 4 are not read.
			if(!hasBytes(frame, offset, len, 7)) break;
		{
			b2 = frame[offset + 2];
			b3 = frame[offset + 5];
			byte b4 = frame[offset + 6];
			// Each param carries a bit of byte 2 at bit 8 and a field of byte 5 or 6 in the low
			// bits. Example: byte 2 bit 7 set with byte 5 bit 7 set gives 0x101. The masks drop
			// the sign extension from shifting a negative byte.
			CanbusFactory.sendParam(132, ((b2 >> 7) & 0x01) << 8 | (b3 >> 7) & 0x01);
			// Param 133 takes bits 6 and 5 of byte 5 as a value from 0 to 3. Example: byte 5 of
			// 0x60 with bit 6 of byte 2 clear gives 3.
			CanbusFactory.sendParam(133, ((b2 >> 6) & 0x01) << 8 | (b3 >> 5) & 0x03);
			CanbusFactory.sendParam(134, ((b2 >> 5) & 0x01) << 8 | (b3 >> 3) & 0x03);
			CanbusFactory.sendParam(135, ((b2 >> 4) & 0x01) << 8 | (b4 >> 7) & 0x01);
			CanbusFactory.sendParam(136, ((b2 >> 3) & 0x01) << 8 | (b4 >> 6) & 0x01);
			CanbusFactory.sendParam(137, ((b2 >> 2) & 0x01) << 8 | (b4 >> 4) & 0x03);
			CanbusFactory.sendParam(138, ((b2 >> 1) & 0x01) << 8 | (b4 >> 2) & 0x03);
		}
			break;
		case (byte) 0x87:
			// Needs bytes through offset+9. Each param packs one flag bit from byte 2, 3 or 4 at
			// bit 8, with a field from bytes 5 to 9 below it.
			if(!hasBytes(frame, offset, len, 10)) break;
		{
			byte b2f1 = frame[offset + 2];
			byte b3f1 = frame[offset + 3];
			byte b4f1 = frame[offset + 4];
			byte b5f1 = frame[offset + 5];
			byte b6f1 = frame[offset + 6];
			byte b7f1 = frame[offset + 7];
			byte b8f1 = frame[offset + 8];
			byte b9f1 = frame[offset + 9];
			// Source 0x60080 sends a smaller set of params and adds 140 and 141. It omits 102,
			// 108, 110 and 115 to 121.
			if(CanBusState.lastSource == 0x60080){
				CanbusFactory.sendParam(101, ((b2f1>>7)&0x01)<<8 | (b6f1>>2)&0x01);
				CanbusFactory.sendParam(103, ((b2f1>>5)&0x01)<<8 | (b6f1>>0)&0x01);
				CanbusFactory.sendParam(104, ((b2f1>>4)&0x01)<<8 | (b5f1>>6)&0x03);
				CanbusFactory.sendParam(105, ((b2f1>>3)&0x01)<<8 | (b5f1>>3)&0x07);
				CanbusFactory.sendParam(106, ((b2f1>>2)&0x01)<<8 | (b5f1>>2)&0x01);
				CanbusFactory.sendParam(107, ((b2f1>>1)&0x01)<<8 | (b5f1>>1)&0x01);
				CanbusFactory.sendParam(111, ((b3f1>>6)&0x01)<<8 | (b7f1>>6)&0x03);
				CanbusFactory.sendParam(140, ((b3f1>>5)&0x01)<<8 | (b7f1>>5)&0x01);
				CanbusFactory.sendParam(112, ((b3f1>>4)&0x01)<<8 | (b7f1>>2)&0x07);
				CanbusFactory.sendParam(141, ((b3f1>>3)&0x01)<<8 | (b7f1>>0)&0x03);
				CanbusFactory.sendParam(113, ((b3f1>>2)&0x01)<<8 | (b8f1>>1)&0x01);
				CanbusFactory.sendParam(114, ((b3f1>>1)&0x01)<<8 | (b8f1>>0)&0x01);
				CanbusFactory.sendParam(109, ((b3f1>>0)&0x01)<<8 | (b6f1>>3)&0x01);
			}else{
				CanbusFactory.sendParam(101, ((b2f1>>7)&0x01)<<8 | (b6f1>>2)&0x01);
				CanbusFactory.sendParam(102, ((b2f1>>6)&0x01)<<8 | (b6f1>>1)&0x01);
				CanbusFactory.sendParam(103, ((b2f1>>5)&0x01)<<8 | (b6f1>>0)&0x01);
				CanbusFactory.sendParam(104, ((b2f1>>4)&0x01)<<8 | (b5f1>>6)&0x03);
				CanbusFactory.sendParam(105, ((b2f1>>3)&0x01)<<8 | (b5f1>>3)&0x07);
				CanbusFactory.sendParam(106, ((b2f1>>2)&0x01)<<8 | (b5f1>>2)&0x01);
				CanbusFactory.sendParam(107, ((b2f1>>1)&0x01)<<8 | (b5f1>>1)&0x01);
				CanbusFactory.sendParam(108, ((b2f1>>0)&0x01)<<8 | (b5f1>>0)&0x01);
				CanbusFactory.sendParam(110, ((b3f1>>7)&0x01)<<8 | (b6f1>>4)&0x01);
				CanbusFactory.sendParam(111, ((b3f1>>6)&0x01)<<8 | (b7f1>>6)&0x03);
				CanbusFactory.sendParam(112, ((b3f1>>4)&0x01)<<8 | (b7f1>>2)&0x07);
				CanbusFactory.sendParam(113, ((b3f1>>2)&0x01)<<8 | (b8f1>>1)&0x01);
				CanbusFactory.sendParam(114, ((b3f1>>1)&0x01)<<8 | (b8f1>>0)&0x01);
				CanbusFactory.sendParam(109, ((b3f1>>0)&0x01)<<8 | (b6f1>>3)&0x01);
				CanbusFactory.sendParam(115, ((b4f1>>6)&0x01)<<8 | (b8f1>>6)&0x01);
				CanbusFactory.sendParam(116, ((b4f1>>5)&0x01)<<8 | (b8f1>>5)&0x01);
				CanbusFactory.sendParam(117, ((b4f1>>4)&0x01)<<8 | (b8f1>>4)&0x01);
				// Byte 9 splits into nibbles, the high one for param 118 and the low one for param
				// 119. Example: 0x5A gives 5 and 10 in the low bits.
				CanbusFactory.sendParam(118, ((b4f1>>3)&0x01)<<8 | (b9f1>>4)&0x0F);
				CanbusFactory.sendParam(119, ((b4f1>>2)&0x01)<<8 | b9f1&0x0F);
				CanbusFactory.sendParam(120, ((b4f1>>1)&0x01)<<8 | (b8f1>>3)&0x01);
				CanbusFactory.sendParam(121, ((b4f1>>0)&0x01)<<8 | (b8f1>>2)&0x01);
			}
			
		}
			break;
		case (byte) 0xe8:
			// Needs bytes through offset+3.
			if(!hasBytes(frame, offset, len, 4)) break;
			// Camera handling runs only in mode 1 with source mode 0. Byte 2 of zero refreshes the
			// camera only if it is on top. Any other value opens it only if it is not on top.
			if(mode == 1) {
				switch(DataMain.sourceMode) {
				case 0:
					switch(frame[offset + 2]&0xff) {
					case 0:
						if(JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) CanbusFactory.refreshRightCamera();
						break;
					default:
						if(!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) CanbusFactory.enableRightCamera();
						break;
					}
				break;
					
				default:
					break;
				}
			}
			
			// The param 1020 update runs in every mode, after the camera step.
			tmp = frame[offset + 3]&0xff;
			// Values of byte 3 other than 2 and 3 leave param 1020 as it was.
			switch(tmp)
			{
			case 2:
				CanbusFactory.sendParam(1020, 0);
			break;
			case 3:
				CanbusFactory.sendParam(1020, 1);
			break;
			}
			break;
		case 0x48:
			// Needs bytes through offset+17. Bytes 2, 8 and 13 are not read.
			if(!hasBytes(frame, offset, len, 18)) break;
			// Bytes 9 to 12 go to params 128 to 131, and bytes 4 to 7 go to params 124 to 127,
			// each unsigned from 0 to 255.
			CanbusFactory.sendParam(128, frame[offset + 9]&0xff);
			CanbusFactory.sendParam(129, frame[offset + 10]&0xff);
			CanbusFactory.sendParam(130, frame[offset + 11]&0xff);
			CanbusFactory.sendParam(131, frame[offset + 12]&0xff);
			CanbusFactory.sendParam(124, frame[offset + 4]&0xff);
			CanbusFactory.sendParam(125, frame[offset + 5]&0xff);
			CanbusFactory.sendParam(126, frame[offset + 6]&0xff);
			CanbusFactory.sendParam(127, frame[offset + 7]&0xff);
			// Params 142 to 145 carry bits 7 to 4 of byte 3, the same bits the tire check below
			// compares.
			params = new int[1];
			params[0] = (frame[offset + 3] >> 7) & 1;
			CanbusFactory.sendParam(142, params);
			CanbusFactory.sendParam(143, (frame[offset + 3] >> 6) & 1);
			CanbusFactory.sendParam(144, (frame[offset + 3] >> 5) & 1);
			CanbusFactory.sendParam(145, (frame[offset + 3] >> 4) & 1);
			// For source 0x60080, the tire screen opens at most once until resetTask clears
			// pending. It opens only when one of the four flags changes and at least one is set.
			// The flags are stored even when all are clear, so a later set flag counts as a
			// change.
			if(CanBusState.lastSource == 0x60080){
				if(!pending){
					if((bitStateA != ((frame[offset + 3] >> 7) & 1)) || (bitStateB != ((frame[offset + 3] >> 6) & 1)) || 
							(bitStateC != ((frame[offset + 3] >> 5) & 1)) || (bitStateD != ((frame[offset + 3] >> 4) & 1))){
						bitStateA = (frame[offset + 3] >> 7) & 1;
						bitStateB = (frame[offset + 3] >> 6) & 1;
						bitStateC = (frame[offset + 3] >> 5) & 1;
						bitStateD = (frame[offset + 3] >> 4) & 1;
						// Example: flags go from 0000 to 0100, so they are stored and the screen
						// opens. Later frames are skipped while pending stays true.
						if((bitStateA == 1) || (bitStateB == 1) || (bitStateC == 1) || (bitStateD == 1)){
							launchTireActivity();
							pending = true;
						}
					}
				}
			}
			// Bytes 14 to 17 go to params 146 to 149 for every source.
			CanbusFactory.sendParam(146, frame[offset + 14]&0xff);
			CanbusFactory.sendParam(147, frame[offset + 15]&0xff);
			CanbusFactory.sendParam(148, frame[offset + 16]&0xff);
			CanbusFactory.sendParam(149, frame[offset + 17]&0xff);
			break;
		default:
			break;
		}
	}

	/**
	 * count is how many bytes the caller reads from offset. Example: offset 3 and len 10 on a
	 * 12-byte array fail, because only 9 bytes remain after the offset.
	 */
	private static boolean hasBytes(byte[] frame, int offset, int len, int count) {
		// The whole window from offset through len must lie inside the array.
		return frame != null && offset >= 0 && len >= count && len <= frame.length - offset;
	}

	/**
	 * Undoes onInit: it stops the tick, removes sendTask from the queue, detaches resetTask from
	 * ACC on, stops pollTask, and unregisters the receiver if one is held.
	 */
	@Override
	public void onRelease() {
		mSph.removeTick();
		CanbusFactory.removeFromQueueI(sendTask);
		EventMain.NE_ACC_ON.removeNotify(resetTask);
		CanbusKeys.stopTask(pollTask);
		if (receiver != null) {
			App.getInstance().unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	/**
	 * Writes a fixed packet with command 0x6a and three values. onRelease removes it from
	 * CanbusFactory's queue.
	 */
	public Runnable sendTask = new Runnable() {
		
		@Override
		public void run() {
			ToolkitDev.writeMcu(0xe3, 0x03, 0x6a, 0x05, 0x01, 0x32);			
		}
	};
	
    /**
     * Writes the guidance fields of the enclosing instance. It handles only one action and the
     * KEY_TYPE values 10019 and 10001, and ignores everything else.
     */
    public class GuideReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Collects whether any tracked value moved, so one broadcast leads to at most one
        	// sendGuideInfo call.
        	boolean changed = false;
        	String action = intent.getAction();
        	Bundle bundle = intent.getExtras();
        	// Any exception while reading the extras is printed, and the rest of that broadcast is
        	// dropped.
        	if("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action)) {
        		try {
        			if(bundle != null) {
        				// States 8 and 10 show guidance, states 2, 39, 9, 11 and 12 hide it, and
        				// all of them mark it ready. Other states change nothing and send nothing.
        				if(bundle.getInt("KEY_TYPE") == 10019) {
        					switch(bundle.getInt("EXTRA_STATE")) {
        					case 2:
        					case 39:
        						guideReady = 1;
        						guideShown = 0;
        						changed = true;
        						break;
        					case 8:
        						guideReady = 1;
        						guideShown = 1;
        						changed = true;
        						break;
        					case 9:
        					case 11:
        					case 12:
        						guideReady = 1;
        						guideShown = 0;
        						changed = true;
        						break;
        					case 10:
        						guideReady = 1;
        						guideShown = 1;
        						changed = true;
        						break;
        					}	
        				}
        				if(bundle.getInt("KEY_TYPE") == 10001) {
        					// Only a changed value triggers a send, and a new road name alone
        					// never does. Guidance becomes shown once more than 100 remains with
        					// acc on, or once the icon id reaches 2. routeProgress is the percent
        					// covered, e.g. total 2000 with 500 left gives 75.
        					if(!nextRoadName.equals(bundle.getString("NEXT_ROAD_NAME")) && bundle.getString("NEXT_ROAD_NAME") != null) {nextRoadName = bundle.getString("NEXT_ROAD_NAME");}if(segRemainDis != bundle.getInt("SEG_REMAIN_DIS")) {segRemainDis = bundle.getInt("SEG_REMAIN_DIS"); changed = true;}if(routeRemainDis != bundle.getInt("ROUTE_REMAIN_DIS")) {routeRemainDis = bundle.getInt("ROUTE_REMAIN_DIS"); if(guideReady == 0 && routeRemainDis > 100 && DataMain.sAccOn == 1) {guideReady = 1;guideShown = 1;}if(bundle.getInt("ROUTE_ALL_DIS") != 0) {routeProgress =  ((bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100) / bundle.getInt("ROUTE_ALL_DIS");} changed = true;}if(carDirection != bundle.getInt("CAR_DIRECTION")) {carDirection = bundle.getInt("CAR_DIRECTION"); changed = true;}if(routeRemainTime != bundle.getInt("ROUTE_REMAIN_TIME")) {routeRemainTime = bundle.getInt("ROUTE_REMAIN_TIME"); changed = true;}if(iconId != bundle.getInt("ICON")) {iconId = bundle.getInt("ICON"); if(iconId >= 2) {guideReady = 1;guideShown = 1;}changed = true;}
        				}
        				if(changed == true)sendGuideInfo();
        			}
        		} catch(Exception e) {
        			e.printStackTrace();
        		}
        	}
        } 
    }
    public String label = "";
    public String nextRoadName = "";
    /**
     * These values are kept from the last broadcast. Each one is compared with the next broadcast
     * to decide whether anything changed.
     */
    public int routeRemainDis = 0;
    public int segRemainDis = 0;
    public int carDirection = 0;
    public int routeRemainTime = 0;
    public int routeProgress = 0;
    public int iconId = 0;
    /**
     * When this is 1, sendGuideInfo sends even while carDirection is 0.
     */
    public int guideShown = 0;
    public int guideReady = 1;
	public int lastState = 0xff;
    
    // Sends the remaining segment distance and the turn icon code to the MCU
    public final void sendGuideInfo() {
    	// Nothing is sent while guidance is hidden and carDirection is 0.
    	if(iconId < 0 || iconId >= iconCodes.length)return;
    	if(guideShown == 0 && carDirection == 0)return;
    	// The distance goes out as 24-bit big-endian, e.g. 70000 gives 0x01, 0x11, 0x70. Bits
    	// above 23 are dropped.
    	ToolkitDev.writeMcu(0xe3, 0x04, 0x7a, 0x01, (segRemainDis >> 16) & 0xff,((segRemainDis >> 8) & 0xff), (segRemainDis) & 0xff);
    	// The icon packet carries the table value and then two zero bytes, e.g. iconId 2 sends
    	// 0x13, 0, 0.
    	ToolkitDev.writeMcu(0xe3, 0x04, 0x7a, 0x02, iconCodes[iconId], 0, 0);
    }
	
	 /**
	  * Asks for up to two running tasks. getRunningTasks is deprecated, which is why the warning
	  * is suppressed.
	  */
	 @SuppressWarnings("deprecation")
	public String getTopActivity() {
	        // Returns null when the list is empty or reading it fails. Only the first task is
	        // used.
	        List<ActivityManager.RunningTaskInfo> runningTaskList = ObjApp.getActivityManager().getRunningTasks(2);
	        if (runningTaskList != null && runningTaskList.size() > 0) {
	            try {
					return runningTaskList.get(0).topActivity.getClassName();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
	        }
	        return null;
	    }

	/**
	 * Starts the tire screen by explicit class name in another package. FLAG_ACTIVITY_NEW_TASK is
	 * needed because the start comes from the application context, not from an activity.
	 */
	public final void launchTireActivity(){
		// Skips the launch when the tire screen is already on top, so repeated alerts do not stack
		// it.
		if(!"com.valdetra.carinfo.wc.changan.WCChanganOushangX70ATireAct".equals(getTopActivity())){
			Intent tireActivity = new Intent();
			tireActivity.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.changan.WCChanganOushangX70ATireAct");
			tireActivity.addCategory(Intent.CATEGORY_DEFAULT);
			tireActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getInstance().startActivity(tireActivity);
		}
	}
	
	/**
	 * Values other than 0 to 2 are stored and persisted, but nothing is sent.
	 */
	public final void setRotateMode(int value) {
		rotateMode = value;
		if(rotateMode == 0) {
			ToolkitDev.writeMcu(0xe3, 0x02, 0x4a, 0x01, 0x00);
		} else if(rotateMode == 1) {
			ToolkitDev.writeMcu(0xe3, 0x02, 0x4a, 0x01, 0x01);
		} else if(rotateMode == 2) {
			ToolkitDev.writeMcu(0xe3, 0x02, 0x4a, 0x01, 0x02);
		}
		// Only a changed value is written through putDelay, so replaying the same value from
		// pollTask causes no write.
		if(mSph.get(1, 0) != rotateMode)mSph.putDelay(1, rotateMode);
	}
	
	public final void setMode(int value) {
		// Mode is clamped to 0 or 1. Param 139 carries 0x100 plus the mode, e.g. mode 1 gives
		// 0x101.
		if(value < 0)value = 0; else if(value > 1)value = 1;
		mode = value;
		CanbusFactory.sendParam(139, 0x100 | mode);
		// mode is static, so every instance's 0xe8 camera check sees this value at once.
		if(mSph.get(2, 0) != mode)mSph.putDelay(2, mode);
	}

	public final int typeId = 0x01;
	public final int subType = 0x02;
	/**
	 * Runs on the reset event. It cancels polling, arms five more polls, and re-enables the tire
	 * screen launch.
	 */
	public Runnable resetTask = new Runnable() {
		// pollTask is removed first and repeatCount is set to 5, so the next series of pollTask
		// runs sends four times before stopping.
		public void run() {
			CanbusKeys.removeTask(pollTask);
			repeatCount = 5;
			pending = false;
			bitStateA = 0;
			bitStateB = 0;
			bitStateC = 0;
			bitStateD = 0;
		}
	};
	
	/**
	 * Starts at 0, so a pollTask run before any resetTask drops it to -1, stops the task and arms
	 * 5.
	 */
	public int repeatCount = 0;
	
	public Runnable pollTask = new Runnable() {		
		@Override
		public void run() {
			// Uses a pre-decrement. Starting from 5, four runs send, then the fifth stops the task
			// and arms 5 again. Lock states above 11 send nothing, but the modes are still
			// reapplied.
			if(--repeatCount > 0) {
				// Each lock state from 0 to 11 maps to one value in the fourth byte. States 0 and
				// 2 share 0x01.
				switch(CanBusState.lockState) {
				case 0:
				case 2:
					ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x01, 0x13);
				break;
				case 1:
					ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x03, 0x13);
					break;
				case 3:
					ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x07, 0x13);
					break;
				case 4:
					ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x09, 0x13);
					break;
				case 5:
					ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x0a, 0x13);
					break;
				case 6:
					ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x04, 0x13);
					break;
				case 7:
					ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x0b, 0x13);
					break;
				case 8:
					ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x0c, 0x13);
					break;
				case 9:
					ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x0d, 0x13);
					break;
				case 10:
					ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x0e, 0x13);
					break;
				case 11:
					ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x0f, 0x13);
					break;
				}
				if(CanBusState.lockState == 0) {
					setRotateMode(mSph.get(1, 0));
				}
				
				setMode(mSph.get(2, 0));
			} else {
				CanbusKeys.stopTask(pollTask);
				repeatCount = 5;
			}
		}
	};
	
	/**
	 * Answers a registration at once with the current value for that key. Params 1013, 1020 and
	 * 1032 fall outside the accepted range and cannot be registered this way.
	 */
	@Override
	public void register(IModuleCallback request, int key, int mask) {
		// Keys outside 0 to 149 are ignored.
		if(key < 0 || key >= 150)return;
		ModuleCallbackList.update(request, key, CanBusState.slotValues[key]);
	}

	/**
	 * Always returns null, whatever the arguments.
	 */
	@Override
	public ModuleObject get(int type, int[] intParams, float[] floatParams, String[] strParams) {
		return null;
	}	
}
