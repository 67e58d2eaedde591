/*
 * Routes canbus commands, queries and callback registrations between module clients and the active
 * canbus backend held in mCanbus. handleCmd either forwards a command to that backend, writes raw
 * frames to the MCU or canbus device, or turns the payload into main-module updates such as door,
 * radar, camera and key state. get answers queries below 1000 from the backend and code 1000 from
 * a local table. register records each callback in several lists and, when asked, pushes the
 * current value for its update code right away, or lets the backend do so. The shared DataCanbus
 * and DataMain statics are the state all these paths read and write.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.TextUtils;

import app.DataApp;
import app.ObjApp;

import base.BaseModule;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.DataAnalysis;
import module.canbus.analysis.HandlerAnalysis;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import util.JumpPage;
import util.ModuleCallbackList;
import util.Print;
import util.SharedPreferencesUtils;
import util.log.LogType;

public class ModuleCanbusProxy extends BaseModule {
	
	/**
	 * Lazily created singleton, so every caller shares one proxy, one backend reference and one
	 * set of callback lists.
	 */
	private static ModuleCanbusProxy INSTANCE = null;
	
	/**
	 * Tracks whether the backend is a serial canbus; changed only through setSerialCanbus.
	 */
	boolean isSerialCanbus = false;
	
	private ModuleCanbusProxy() {
		super();
		mCallbackList.setDebugTag("Canbus-TRAN");
		// Reads the key-direct flag from a system property, and falls back to 0 when the property
		// is unset.
		DataCanbus.sExistKeyDirect = SystemProperties.getInt("sys.persist.keydirect", 0);
	}
	
	/**
	 * Synchronized so that concurrent first calls still build only one instance.
	 */
	public static synchronized ModuleCanbusProxy getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ModuleCanbusProxy();
		}
		
		return INSTANCE;
	}
	
	/**
	 * The current backend, null until setCanbus is called; each method that uses it copies it to a
	 * local first, so a concurrent setCanbus cannot turn it null between the null check and the
	 * call.
	 */
	private CanbusBase mCanbus;
	public CanbusBase getCanbus() {
		return mCanbus;
	}
	public void setCanbus(CanbusBase canbus) {
		mCanbus = canbus;
	}
	public CanbusInfo getCanbusInfo() {
		CanbusBase canbus = mCanbus;
		return canbus != null ? canbus.CANBUS_INFO : null;
	}
	
	public boolean isSerialCanbus() {
		return isSerialCanbus;
	}
	
	public void setSerialCanbus(boolean serialCanbus) {
		// Acts only on a real change, and only turning the flag on sets the analysis type to 1;
		// turning it off leaves the analysis type as it was.
		if (isSerialCanbus != serialCanbus) {
			isSerialCanbus = serialCanbus;
			
			if (serialCanbus) {
				DataCanbus.mAnalysisCanbusType = 1;
			}
		}
	}
	
	@Override
	protected void loadConfigure(SharedPreferencesUtils sp) {
	}

	@Override
	protected void handleUpdate(int updateCode, int[] ints, float[] floats,
			String[] strings) {
	}

	@Override
	public void handleCmd(int cmdCode, int[] ints, float[] floats, String[] strings) {
		switch (cmdCode) {
		case 1003:
		case 1005:
		case 1029:
		case 1031:
		case 1032:
		case 1033:
		case 1034:
		case 1038:
		case 1039:
		case 1040:
			// These codes carry nothing for the proxy itself and go unchanged to the backend.
			cmd2Canbus(cmdCode, ints, floats, strings);
			break;
		case 1000:
			if (intsOk(ints, 1)) {
				HandlerCanbus.canbusIdCmd(ints[0]);
			}
			break;
		case 1001:
			if (intsOk(ints, 1)) {
				HandlerCanbus.driverOnRightCmd(ints[0]);
			}
			break;
		case 1002:
			// Codes 1002 and 1004 take no payload and only raise updates 1008 and 1011.
			HandlerCanbus.update(1008, null, null, null);
			break;
		case 1004:
			HandlerCanbus.update(1011, null, null, null);
			break;
		case 1009:
			if (intsOk(ints, 1)) {
				HandlerCanbus.airShowOnCmd(ints[0]);
			}
			break;
		case 1010:
			if (intsOk(ints, 1)) {
				HandlerCanbus.doorShowOnCmd(ints[0]);
			}
			break;
		case 1011:
			if (intsOk(ints, 1)) {
				HandlerCanbus.syncEnableCmd(ints[0]);
			}
			break;
		case 1012:
			// Prepends header value 145 and sends the frame to the MCU, so ints {a, b} is written
			// as {145, a, b}; a null or empty payload sends nothing.
			if (ints != null && ints.length > 0) {
				int[] buffer = new int[ints.length + 1];
				buffer[0] = 145;
				for (int i = 1; i < buffer.length; i++) {
					buffer[i] = ints[i - 1];
				}
				
				ToolkitDev.writeMcu(buffer);
			}
			break;
		case 1013:
			if (ints != null && ints.length > 0) {
				int[] buffer = new int[ints.length + 1];
				// Same framing as 1012 but with header value 16.
				buffer[0] = 16;
				for (int i = 1; i < buffer.length; i++) {
					buffer[i] = ints[i - 1];
				}
				
				ToolkitDev.writeMcu(buffer);
			}
			break;
		case 1014:
			// Needs a key code in ints[0] and a state in ints[1]; shorter payloads are ignored.
			if (ints != null && ints.length > 1) {
				HandlerAnalysis.keyEvent(ints[0], ints[1]);
			}
			break;
		case 1015:
			handlerCanbusInfos(ints, strings);
			break;
		case 1017:
			if (ints != null && ints.length > 1) {
				// When the count in ints[1] is above 1, the key gets that many state-1 events
				// followed by one state-0 event, so {k, 3} yields (k,1) three times and then
				// (k,0); values 0 or 1 pass through as a single event.
				if (ints[1] > 1) {
					for (int i = 0; i < ints[1]; i++) {
						HandlerAnalysis.keyEvent(ints[0], 1);
					}
					HandlerAnalysis.keyEvent(ints[0], 0);
				} else {
					HandlerAnalysis.keyEvent(ints[0], ints[1]);
				}
			}
			break;
		case 1018:
			if (ints != null && ints.length > 1) {
			    // ints[0] picks the camera: 0 uses the right-camera prefix, 1 the left, 2 the
			    // front, and 3 the arm backcar call; ints[1] nonzero means show, zero means hide.
			    switch (ints[0]) {
					case 0:
					// Camera pages are switched only while DataMain.sHostBackcar is 0, and each
					// page is opened only if it is not already on top and closed only if it is.
					if (DataMain.sHostBackcar == 0) {
						if (ints[1] != 0) {
						    if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
						    	HandlerCanbus.OpenRightCamera();
						    }
						} else {
						    if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
						    	HandlerCanbus.CloseRightCamera();
						    }
						}
					}
					break;
					case 1:
					if (DataMain.sHostBackcar == 0) {
						if (ints[1] != 0) {
						    if (!JumpPage.isAppTopByPrefix(DataApp.sAppLeftCameraPrefix)) {
						    	JumpPage.activityByIntentName(DataApp.sActionLeftCamera);
						    }
						} else {
						    if (JumpPage.isAppTopByPrefix(DataApp.sAppLeftCameraPrefix)) {
						    	// Hiding the left or front camera moves that page to the back and
						    	// then issues videoIdCmd(6, 0).
						    	JumpPage.bringFrontToBack();
						    	HandlerMain.videoIdCmd(6, 0);
						    }
						}
					}
					break;
					case 2:
					if (DataMain.sHostBackcar == 0) {
						if (ints[1] != 0) {
						    if (!JumpPage.isAppTopByPrefix(DataApp.sAppFrontCameraPrefix)) {
						    	JumpPage.activityByIntentName(DataApp.sActionFrontCamera);
						    }
						} else {
						    if (JumpPage.isAppTopByPrefix(DataApp.sAppFrontCameraPrefix)) {
						    	JumpPage.bringFrontToBack();
						    	HandlerMain.videoIdCmd(6, 0);
						    }
						}
					}
					break;
					case 3:
				        // Any nonzero value becomes 1, so ArmBackCar only ever receives 0 or 1.
				        if (ints[1] != 0) {
						    HandlerCanbus.ArmBackCar(1);
						} else {
						    HandlerCanbus.ArmBackCar(0);
						}
					break;
			    }
		    }
		    break;
		case 1030:
			// Raw frames need at least two ints and an analysis canbus instance; otherwise the
			// command is dropped.
			if (ints != null && ints.length > 1 && DataAnalysis.sCanbus != null) {
				DataAnalysis.sCanbus.write(ints);
			}
			break;
		case 1035: {
			if (!intsOk(ints, 1)) {
				break;
			}
			// Input bits are engine (bit 0), back (bit 1), then front-left, front-right, rear-left
			// and rear-right (bits 2 to 5); each one is published to the main module as update 151
			// with {door index, bit}.
			int DOOR_ENGINE = 0;
			int DOOR_BACK = 1;
			int DOOR_FL = 2;
			int DOOR_FR = 3;
			int DOOR_RL = 4;
			int DOOR_RR = 5;
			HandlerMain.update(151, new int[]{DOOR_ENGINE, ((ints[0] >> 0) & 0x1)});
			HandlerMain.update(151, new int[]{DOOR_BACK, ((ints[0] >> 1) & 0x1)});
			HandlerMain.update(151, new int[]{DOOR_FL, ((ints[0] >> 2) & 0x1)});
			HandlerMain.update(151, new int[]{DOOR_FR, ((ints[0] >> 3) & 0x1)});
			HandlerMain.update(151, new int[]{DOOR_RL, ((ints[0] >> 4) & 0x1)});
			HandlerMain.update(151, new int[]{DOOR_RR, ((ints[0] >> 5) & 0x1)});

			// Repack the door bits into the canbus door state layout
			int engine = (ints[0] >> 0) & 0x1;
			int back   = (ints[0] >> 1) & 0x1;
			int fl     = (ints[0] >> 2) & 0x1;
			int fr     = (ints[0] >> 3) & 0x1;
			int rl     = (ints[0] >> 4) & 0x1;
			int rr     = (ints[0] >> 5) & 0x1;
			// Output places front-right at bit 7, front-left at 6, rear-right at 5, rear-left at
			// 4, back at 3 and engine at 2, the same layout that case 6 of handlerCanbusInfos
			// decodes; e.g. ints[0] = 0b000101 (engine and front-left) gives 0x40 | 0x04 = 0x44.
			int data   = ((fr << 7) & 0x80) | ((fl << 6) & 0x40) | ((rr << 5) & 0x20) | ((rl << 4) & 0x10) | ((back << 3) & 0x08) | ((engine << 2) & 0x04);
			HandlerCanbus.update(1049, new int[]{6, data}, null, null);
			break;
		}
		case 1036:
			if (intsOk(ints, 1)) {
				DataMain.s360TurnLightOnoff = ints[0];
			}
			break;
		case 1037:
			if (intsOk(ints, 1)) {
				DataMain.s360RadarActivation = ints[0];
			}
			break;
		case 1041:
			HandlerMain.playInfoCmd(ints, floats, strings);
			break;
		case 1042: {
			if (ints == null) {
				break;
			}
			// Each int is cut to its low 8 bits by the byte cast, so 0x1FF becomes 0xFF; the frame
			// is written straight to the canbus device and logged in hex.
			byte[] data = new byte[ints.length];
			for (int i = 0; i < ints.length; i++) {
				data[i] = (byte) (ints[i]);
			}
			ToolkitDev.writeCanbusDirect(data);
			ObjApp.getMsgView().msg(LogType.CANBUS, "WR duduOK OBD---->: " + Print.hex(data, 0, data.length));
			break;
		}
		case 1008: {
			if (ints == null) {
				break;
			}
			boolean canbusFrame2Ui = DataMain.sCanbusFrame2Ui;
			// How the frame is sent depends on the active canbus id: the listed ids get bytes
			// written directly, and all others get MCU framing.
			switch (DataCanbus.sCanbusId) {
			// these canbus ids take the frame directly, without the MCU header
			case 0x2E012A:
			case 0x2F012A:
			case 0x3C012A:
			case 0x3D012A:
			case 0x40012A:
			case 0x49012A:
			case 0x4A012A:
				byte[] data = new byte[ints.length];
				for (int i = 0; i < ints.length; i++) {
					data[i] = (byte) (ints[i]);
				}
				ToolkitDev.writeCanbusDirect(data);
				break;
			default:
				if (ints != null && ints.length > 0) {
					// MCU framing prepends header value 227, so {a, b} is written as {227, a, b}
					// and then logged in hex.
					int[] local = new int[ints.length + 1];
					local[0] = 227;
					for (int i = 1; i < local.length; i++) {
						local[i] = ints[i - 1];
					}
					
					ToolkitDev.writeMcu(local);
					
					if (local != null) {
						ObjApp.getMsgView().msg(LogType.CANBUS, "WR duduOK ---->: " + Print.hex(local, 0, local.length));
					}
				}
				break;
			}
			break;
		}
		case 1043:
			if (intsOk(ints, 1)) {
				ObjApp.getMsgView().msg(LogType.CANBUS, "FinalCanbus.C_KEYCODE_STUDY---->:  " + ints[0]);
				DataMain.sKeyCodeStudyState = ints[0];
			}
			break;
		default:
			// Unlisted codes below 1000 still reach the backend, while unlisted codes of 1000 or
			// more are ignored.
			if (cmdCode < 1000) {
				cmd2Canbus(cmdCode, ints, floats, strings);
			}
			break;
		}
	}
	
	/**
	 * ints[0] selects the info category; a null or empty array maps to -1, which matches no case,
	 * so nothing happens.
	 */
	private void handlerCanbusInfos(int[] ints, String[] strings) {
		int w, h;
		switch (intsOk(ints, 1) ? ints[0] : -1) {
		case 0:
			if (intsOk(ints, 2)) {
				HandlerMain.update(41, new int[]{ints[1]});
			}
			break;
		case 1:
			if (intsOk(ints, 3)) {
				switch (ints[1]) {
				case 0:
					// Radar presence is reduced to 0 or 1 and sent both as main update 13 and as a
					// radar notification carrying {13, h}.
					h = (ints[2] != 0) ? (1) : (0);
					HandlerMain.update(13, new int[]{h});
					EventMain.NE_RADAR.onNotify(new int[]{13, h});
					break;
				case 1:
					// Sensor indices 1 to 16 in ints[1] each map to one radar position handler,
					// with the distance value taken from ints[2]; other indices are ignored.
					HandlerMain.radarFl(ints[2]);
					break;
				case 2:
					HandlerMain.radarFml(ints[2]);
					break;
				case 3:
					HandlerMain.radarFmr(ints[2]);
					break;
				case 4:
					HandlerMain.radarFr(ints[2]);
					break;
				case 5:
					HandlerMain.radarRl(ints[2]);
					break;
				case 6:
					HandlerMain.radarRml(ints[2]);
					break;
				case 7:
					HandlerMain.radarRmr(ints[2]);
					break;
				case 8:
					HandlerMain.radarRr(ints[2]);
					break;
				case 9:
					HandlerMain.radarRSF(ints[2]);
					break;
				case 10:
					HandlerMain.radarRSMF(ints[2]);
					break;
				case 11:
					HandlerMain.radarRSMB(ints[2]);
					break;
				case 12:
					HandlerMain.radarRSB(ints[2]);
					break;
				case 13:
					HandlerMain.radarLSF(ints[2]);
					break;
				case 14:
					HandlerMain.radarLSMF(ints[2]);
					break;
				case 15:
					HandlerMain.radarLSMB(ints[2]);
					break;
				case 16:
					HandlerMain.radarLSB(ints[2]);
					break;
				}
			}
			break;
		case 2:
			if (intsOk(ints, 3)) {
				switch (ints[1]) {
				case 0:
					// Outside-temperature presence is reduced to 0 or 1; index 1 passes the
					// temperature value through unchanged.
					h = (ints[2] != 0) ? (1) : (0);
					HandlerCanbus.existTempOut(h);
					break;
				case 1:
					HandlerMain.tempOut(ints[2]);
					break;
				}
			}
			break;
		case 3:
			if (strings != null && strings.length > 0) {
				HandlerCanbus.canbusVer(strings[0]);
			}
			break;
		case 4:
			if (intsOk(ints, 3)) {
				switch (ints[1]) {
				case 0:
					// Car volume, sound field and EQ presence flags are each reduced to 0 or 1
					// before they are stored.
					HandlerCanbus.existCarVol((ints[2] != 0) ? (1) : (0));
					break;
				case 1:
					HandlerCanbus.existCarField((ints[2] != 0) ? (1) : (0));
					break;
				case 2:
					HandlerCanbus.existCarEq((ints[2] != 0) ? 1 : 0);
					break;
				}
			}
			break;
		case 5:
			if (intsOk(ints, 2)) {
				HandlerCanbus.update(1013, new int[]{ints[1]});
			}
			break;
		case 6:
			if (!intsOk(ints, 2)) {
				break;
			}
			int DOOR_ENGINE = 0;
			int DOOR_BACK = 1;
			int DOOR_FL = 2;
			int DOOR_FR = 3;
			int DOOR_RL = 4;
			int DOOR_RR = 5;
			
			// Only the low byte of ints[1] is used, and its bits are read in the layout that
			// command 1035 packs.
			w = ints[1] & 0xff;
			HandlerMain.update(151, new int[]{DOOR_ENGINE, ((w >> 2) & 0x1)});
			HandlerMain.update(151, new int[]{DOOR_BACK, ((w >> 3) & 0x1)});
			HandlerMain.update(151, new int[]{DOOR_FL, ((w >> 7) & 0x1)});
			HandlerMain.update(151, new int[]{DOOR_FR, ((w >> 6) & 0x1)});
			HandlerMain.update(151, new int[]{DOOR_RL, ((w >> 5) & 0x1)});
			HandlerMain.update(151, new int[]{DOOR_RR, ((w >> 4) & 0x1)});
			break;
		case 7:
			if (!intsOk(ints, 2)) {
				break;
			}
			boolean l, r;
			w = ints[1] & 0xff;
			// Only the exact values 2 (left) and 1 (right) turn an option on, so any other low
			// byte, such as 3 or 6, clears both.
			l = (w == 2) ? (true) : (false);
			r = (w == 1) ? (true) : (false);
			ModuleMain.getInstance().turnOptions(4096, l);
			ModuleMain.getInstance().turnOptions(8192, r);
			
			// Bit 2 of ints[1] is read on its own and sent as update 139, so ints[1] = 6 clears
			// both turn options but sends 1 here.
			w = (((ints[1] & 0x4) == 0x4) ? (1) : (0));
			HandlerMain.update(139, new int[]{w});
			break;
		case 8:
			// Speed is taken in tenths and reduced by integer division, so 123 becomes 12; it is
			// skipped while DataMain.usingGspSpeed is set.
			if (intsOk(ints, 2) && !DataMain.usingGspSpeed) {
				HandlerMain.gpsSpeed(ints[1] / 10);
			}
			break;
		}
	}
	
	/**
	 * Does nothing when no backend is set; a RemoteException from the backend is printed and not
	 * rethrown.
	 */
	public void cmd2Canbus(int cmdCode, int[] ints, float[] floats,
			String[] strings) {
		CanbusBase canbus = mCanbus;
		if (canbus != null) {
			try {
				canbus.cmd(cmdCode, ints, floats, strings);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Short forms that wrap one or two ints into the payload and drop any RemoteException without
	 * output.
	 */
	public void cmd2Canbus(int cmdCode, int info1) {
		CanbusBase canbus = mCanbus;
		if (canbus != null) {
			try {
				canbus.cmd(cmdCode, new int[]{ info1 }, null, null);
			} catch (RemoteException e) {
			}
		}
	}
	
	public void cmd2Canbus(int cmdCode, int info1, int info2) {
		CanbusBase canbus = mCanbus;
		if (canbus != null) {
			try {
				canbus.cmd(cmdCode, new int[]{ info1, info2 }, null, null);
			} catch (RemoteException e) {
			}
		}
	}
	
	@Override
	public ModuleObject get(int getId, int[] ints, float[] floats, String[] strings)
			throws RemoteException {
		// Ids below 1000 belong to the backend and give null when none is set; of the rest only
		// 1000 is answered here, and any other id returns null.
		if (getId < 1000) {
			CanbusBase canbus = mCanbus;
			if (canbus != null) {
				return canbus.get(getId, ints, floats, strings);
			} else {
				return null;
			}
		} else {
			ModuleObject object = null;
			switch (getId) {
			case 1000:
				// The index must lie in 0 to 999 for MCU_CANBUS_SUPPORT to be read; anything
				// outside that range returns null.
				if (intsOk(ints, 1) && ints[0] >= 0 && ints[0] < 1000) {
					object = new ModuleObject(DataCanbus.MCU_CANBUS_SUPPORT[ints[0]]);
				}
				break;
			default:
				break;
			}
			return object;
		}
	}
	
	@Override
	public void register(IModuleCallback cb, int updateCode, int isRegister)
			throws RemoteException {
		// Null callbacks are ignored. Others are recorded by the base class and in mCallbackList,
		// and for codes 0 to 1199 in the shared CB_LIST as well.
		if (cb != null) {
			super.register(cb, updateCode, isRegister);
			mCallbackList.register(cb, updateCode);
			
			if (updateCode >= 0 && updateCode < 1200) {
				// Double-checked under this lock so that the MCLS slot for a code is assigned only
				// once, even when callbacks register at the same time.
				if (DataCanbus.MCLS[updateCode] == null) {
					synchronized (this) {
						if (DataCanbus.MCLS[updateCode] == null) {
							DataCanbus.MCLS[updateCode] = DataCanbus.CB_LIST;
						}
					}
				}
				
				ModuleCallbackList.register(DataCanbus.CB_LIST, cb, updateCode);
			}
			
			// A nonzero isRegister asks for the current value at once; codes below 1000 and code
			// 1021 are answered by the backend, and the method returns there.
			if (isRegister != 0) {
				if (updateCode < 1000 || updateCode == 1021) {
					CanbusBase canbus = mCanbus;
					if (canbus != null) {
						canbus.register(cb, updateCode, isRegister);
					}
					return;
				}

				switch (updateCode) {
				case 1000:
					// Code 1000 sends two values: first update 1037 with the id mapped by
					// GetcanbusIdToUiserver, then 1000 with the raw canbus id.
					mCallbackList.updateForCallBack(cb, 1037, new int[]{ HandlerCanbus.GetcanbusIdToUiserver(DataCanbus.sCanbusId) });
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sCanbusId });
					break;
				case 1001:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sAirWindowEnable });
					break;
				case 1002:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sDoorWindowEnable });
					break;
				case 1003:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sDriverOnRight });
					break;
				case 1004:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sExistDoor });
					break;
				case 1005:
					mCallbackList.updateForCallBack(cb, updateCode, DataCanbus.sCanbusVer);
					break;
				case 1007:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sExistAir });
					break;
				case 1009:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sExistPanorama });
					break;
				case 1010:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sMcuCanbusSupportCnt });
					break;
				case 1012:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sExistTempOut });
					break;
				case 1013:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sCameraMode });
					break;
				case 1015:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ 0 });
					break;
				case 1016:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sExistCarRadio });
					break;
				case 1017:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ 0 });
					break;
				case 1018:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sExistAirControl });
					break;
				case 1019:
					// Registering for 1019 turns on needFrameToUi; no code in this class turns it
					// off again.
					if (!isNeedFrameToUi()) {
						needFrameToUi = true;
					}
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ 0 });
					break;
				case 1020:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ 0 });
					break;
				case 1022:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sExistSync });
					break;
				case 1023:
					// The first value is 0 when the air version string is empty and 1 otherwise,
					// and the string is sent in both cases.
					if (TextUtils.isEmpty(DataCanbus.sCanbusAirVer)) {
                        mCallbackList.updateForCallBack(cb, updateCode, 0, DataCanbus.sCanbusAirVer);
                    } else {
                        mCallbackList.updateForCallBack(cb, updateCode, 1, DataCanbus.sCanbusAirVer);
                    }
                    break;
				case 1024:
					// Code 1024 only turns on needFrameToMtu and sends no update to the callback.
					if (!isNeedFrameToMtu()) {
						needFrameToMtu = true;
					}
					break;
				case 1025:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sCarBackLight });
					break;
				case 1026:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sCarTouchCali });
					break;
				case 1035:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sExistRotating });
					break;
				case 1041:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sExistNewAirControlSP });
					break;
				case 1046:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sExistSideRadar });
					break;
				case 1051:
					mCallbackList.updateForCallBack(cb, updateCode, new int[]{ DataCanbus.sCanbusTypeInfo });
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public void unregister(IModuleCallback cb,
			int updateCode) throws RemoteException {
		// Removes the callback from mCallbackList, and from the shared CB_LIST only when an MCLS
		// slot was assigned for that code.
		if (cb != null) {
			mCallbackList.unregister(cb, updateCode);
			
			if (updateCode >= 0 && updateCode < 1200) {
				if (DataCanbus.MCLS[updateCode] != null) {
					ModuleCallbackList.unregister(DataCanbus.CB_LIST, cb, updateCode);
				}
			}
		}
	}
	
	/**
	 * True only for a non-null array with at least count elements, so a length of 2 with count 3
	 * fails.
	 */
	public boolean intsOk(int[] ints, int count) {
		return (ints != null && ints.length >= count);
	}
	
	/**
	 * Both frame flags start false and are turned on only by registrations for codes 1024 and
	 * 1019.
	 */
	private boolean needFrameToMtu = false;
	public boolean isNeedFrameToMtu() {
	    return needFrameToMtu;
	}
	
	private boolean needFrameToUi = false;
	public boolean isNeedFrameToUi() {
	    return needFrameToUi;
	}
}
