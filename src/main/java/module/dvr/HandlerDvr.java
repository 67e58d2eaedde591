/*
 * Turns DVR requests into MCU writes and keeps DVR state in DataDvr. When power or mode actually
 * changes, it notifies the callbacks in DataDvr.MCLS: code 0 carries power and code 1 carries
 * mode. Key commands are first offered to the customer hook. Otherwise they are mapped to MCU key
 * bytes according to DataDvr.sExtDvrType.
 */
package module.dvr;

import app.DataApp;
import app.ToolkitApp;

import base.event.KeyEventNotify;

import chip.HandlerChip;

import com.valdetra.ipc.IModuleCallback;

import dev.ToolkitDev;

import module.customer.DataCustomer;

import store.HandlerStore;

import util.ModuleCallbackList;

public class HandlerDvr {

	/**
	 * Does nothing when the id is unchanged. Otherwise it calls cmdOut on the old command object
	 * before building the new one and calling cmdIn on it. Id 1 selects CmdDvr; any other id
	 * selects the stub.
	 */
	public static synchronized void moduleId(int moduleId) {
		if(DataDvr.sModuleId != moduleId) {
			DataDvr.sModuleId = moduleId;
			DataDvr.sCmd.cmdOut();
			switch (moduleId) {
			case 1:
				DataDvr.sCmd = new CmdDvr();
				break;
			default:
				DataDvr.sCmd = new ICmdDvr.Stub();
				break;
			}
			DataDvr.sCmd.cmdIn();
		}
	}
	
	public static void keyCmd(int cmd, int action) {
		// When the customer hook exists and returns true, the key is treated as consumed and
		// nothing is written.
		if(DataCustomer.sCustomer == null
				|| !DataCustomer.sCustomer.onHandleDvrKey(cmd, action)) {
			// Type 3 sends only the jytKeyCmd mapping, and any type not listed returns without
			// writing anything.
			switch (DataDvr.sExtDvrType) {
			case 0:
				normalKeyCmd(cmd);
			case 2:
				hyKeyCmd(cmd);
				break;
			case 3:
				break;
			default:
				return;
			}
			// every handled type also sends the JYT key mapping
			jytKeyCmd(cmd);
		}
	}
	
	public static void dvrModeCmd(int mode) {
		// With MCU type, modes 0 to 3 are written as 0xa0 to 0xa3 and other modes send nothing.
		// With UI type the mode is applied and stored directly through dvrMode.
		if (DataDvr.sDvrRemType == DataDvr.DVR_TYPE_BY_MCU) {
			switch (mode) {
			case 0:
				ToolkitDev.writeMcu(0x01, 4, 0xa0);
				break;
			case 1:
				ToolkitDev.writeMcu(0x01, 4, 0xa1);
				break;
			case 2:
				ToolkitDev.writeMcu(0x01, 4, 0xa2);
				break;
			case 3:
				ToolkitDev.writeMcu(0x01, 4, 0xa3);
				break;
			}
		} else if (DataDvr.sDvrRemType == DataDvr.DVR_TYPE_BY_UI) {
			dvrMode(mode);
		}
	}
	
	public static void dvrPowerOnCmd(int power) {
		// Power 0 writes 0x76 and any other value writes 0x77, and the power value is then passed
		// to the key event handler 14.
		ToolkitDev.writeMcu(0x01, 0, power == 0 ? 0x76 : 0x77);
		KeyEventNotify.getInstance().dispatchHandler(14, power);
	}
	
	public static void touchCmd(int state, int x, int y) {
		switch (state) {
		case 0:
		case 2:
			// Coordinates are split into high and low bytes; for example, x = 300 gives 1 and 44.
			// State 1 sends four 0xaa bytes instead of a position.
			ToolkitDev.writeMcu(0xe6, (x>>8) & 255, x & 255, (y>>8) & 255, y & 255);
			break;
		case 1:
			ToolkitDev.writeMcu(0xe6, 0xaa, 0xaa, 0xaa, 0xaa);
			break;
		}
	}
	
	public static void dvrPowerOn(int power) {
		if(DataDvr.sDvrPowerOn != power) {
			DataDvr.sDvrPowerOn = power;
			ModuleCallbackList.update(DataDvr.MCLS, 0, power);
		}
	}
	
	public static void updateVisibility(IModuleCallback cb) {
		// The event handler can take over visibility by returning true; otherwise the default
		// rules apply.
		if(DataDvr.sEventHandlerVisibility == null
				|| !DataDvr.sEventHandlerVisibility.onHandle(
						0, null, null, null, cb)) {
			updateVisibilityDefault(cb);
		}
	}
	
	public static void updateVisibilityDefault(IModuleCallback cb) {
		if(DataDvr.sDvrMode == -1) {
			return;
		}
		// Mode 1 enables only the DVR app, mode 2 only the outer DVR app, mode 3 both, and 0
		// neither.
		boolean DvrEnable = DataDvr.sDvrMode == 1
				|| DataDvr.sDvrMode == 3;

		boolean OutDvrEnable = DataDvr.sDvrMode == 2
				|| DataDvr.sDvrMode == 3;
		// A six-camera chip turns both apps off whatever the mode.
		if(HandlerChip.isSixCamera()) {
			DvrEnable = false;
			OutDvrEnable = false;
		}
		ToolkitApp.appEnable(DataApp.sAppDvrPrefix,
				DvrEnable ? 1 : 0);
		ToolkitApp.appEnable(DataApp.sAppOutDvrPrefix,
				OutDvrEnable ? 1 : 0);
	}
	
	public static void dvrMode(int mode) {
		if(DataDvr.sDvrMode != mode) {
			DataDvr.sDvrMode = mode;
			// Listeners are notified and visibility is updated before the mode is stored. Storing
			// happens only in UI type, under store id 173.
			ModuleCallbackList.update(DataDvr.MCLS, 1, mode);
			
			updateVisibility(null);
			
			if(DataDvr.sDvrRemType == DataDvr.DVR_TYPE_BY_UI) {
				HandlerStore.armStoreDelay(173, mode);
			}
		}
	}
	
	public static void normalKeyCmd(int cmd) {
		switch (cmd) {
		case 0:
			ToolkitDev.writeMcu(0x01, 9, 0);
			break;
		case 1:
			ToolkitDev.writeMcu(0x01, 9, 1);
			break;
		case 2:
			ToolkitDev.writeMcu(0x01, 9, 2);
			break;
		case 3:
			ToolkitDev.writeMcu(0x01, 9, 3);
			break;
		case 4:
			ToolkitDev.writeMcu(0x01, 9, 4);
			break;
		case 5:
			ToolkitDev.writeMcu(0x01, 9, 5);
			break;
		case 6:
			ToolkitDev.writeMcu(0x01, 9, 6);
			break;
		}
	}
	
	/**
	 * Maps cmd 0 to 16 to MCU key values. Any other cmd sends nothing.
	 */
	public static void hyKeyCmd(int cmd) {
		switch(cmd) {
		case 0:
			ToolkitDev.writeMcu(0x01, 5, 80);
			break;
		case 1:
			ToolkitDev.writeMcu(0x01, 5, 112);
			break;
		case 2:
			ToolkitDev.writeMcu(0x01, 5, 114);
			break;
		case 3:
			ToolkitDev.writeMcu(0x01, 5, 144);
			break;
		case 4:
			ToolkitDev.writeMcu(0x01, 5, 176);
			break;
		case 5:
			ToolkitDev.writeMcu(0x01, 5, 224);
			break;
		case 6:
			ToolkitDev.writeMcu(0x01, 5, 56);
			break;
		case 7:
			ToolkitDev.writeMcu(0x01, 5, 57);
			break;
		case 8:
			ToolkitDev.writeMcu(0x01, 5, 64);
			break;
		case 9:
			ToolkitDev.writeMcu(0x01, 5, 65);
			break;
		case 10:
			ToolkitDev.writeMcu(0x01, 5, 66);
			break;
		case 11:
			ToolkitDev.writeMcu(0x01, 5, 67);
			break;
		case 12:
			ToolkitDev.writeMcu(0x01, 5, 68);
			break;
		case 13:
			ToolkitDev.writeMcu(0x01, 5, 69);
			break;
		case 14:
			ToolkitDev.writeMcu(0x01, 5, 70);
			break;
		case 15:
			ToolkitDev.writeMcu(0x01, 5, 71);
			break;
		case 16:
			ToolkitDev.writeMcu(0x01, 5, 72);
			break;
		}
	}
	
	/**
	 * Uses the same values as hyKeyCmd for cmd 0 to 6 but in a different order; for example, cmd 0
	 * sends 176 here and 80 there.
	 */
	public static void jytKeyCmd(int cmd) {
		switch (cmd) {
		case 0:
			ToolkitDev.writeMcu(0x01, 5, 176);
			break;
		case 1:
			ToolkitDev.writeMcu(0x01, 5, 114);
			break;
		case 2:
			ToolkitDev.writeMcu(0x01, 5, 80);
			break;
		case 3:
			ToolkitDev.writeMcu(0x01, 5, 224);
			break;
		case 4:
			ToolkitDev.writeMcu(0x01, 5, 144);
			break;
		case 5:
			ToolkitDev.writeMcu(0x01, 5, 112);
			break;
		case 6:
			ToolkitDev.writeMcu(0x01, 5, 56);
			break;
		}
	}
}
