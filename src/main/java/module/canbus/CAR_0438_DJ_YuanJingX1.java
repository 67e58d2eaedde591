/*
 * Decodes incoming frames by their first byte: a 0x03 frame carries climate state, split into bit
 * flags, a fan level, a mode value and a level byte, each published through HandlerCanbus.update
 * under a fixed slot id, and a 0x30 frame carries a version string. in() sends three MCU requests,
 * sets the CANBUS_INFO feature flags, registers mKeyToch on NE_AIR_HJ_EVENT and swaps in four
 * DataBspKey handlers after saving the previous ones; out() undoes both, so it relies on in()
 * having run first. Most replacement handlers set DataMain.sBspAirKey and fire the event, and
 * mKeyToch then turns that key into an air command or opens the air control screen. register
 * replays a slot's stored value to a new callback.
 */
package module.canbus;

import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import app.App;

import bsp.DataBspKey;
import bsp.EventBsp;

import com.valdetra.ipc.IModuleCallback;

import dev.ToolkitDev;

import module.main.DataMain;

import util.HandlerRemove;
import util.IEventHandler;
import util.ModuleCallbackList;

public class CAR_0438_DJ_YuanJingX1 extends CanbusBase {

	public static final int U_CNT_MAX						= 98;
	
	@Override
    public void onHandle(byte[] buf, int off, int len) {
        // buf[off] is a signed byte, but 0x03 and 0x30 are both below 0x80, so they match without
        // masking; payload bytes start at off+2.
        switch(buf[off]) {
	        case 0x03: {
	            int air = (int)buf[off+2] & 0xFF;
	            int window = (int)buf[off+3] & 0xFF;
	            int air_level = (int)buf[off+4] & 0xFF;
	            HandlerCanbus.update(10, new int[] {air  >> 7  & 0x01/*压缩机*/});
	            HandlerCanbus.update(11, new int[] {air  >> 6 & 0x01 /*外循环内循环*/});
	            HandlerCanbus.update(12, new int[] {air  >> 5 & 0x01/*自动*/});
	            HandlerCanbus.update(16, new int[] {air  >> 4 & 0x01/*前除霜*/});
	            // The fan level is the low three bits (0..7) of the same byte as the flags, e.g.
	            // air 0xA5 gives compressor 1, circulation 0, auto 1, defrost 0, fan 5.
	            HandlerCanbus.update(21, new int[] {air &0x07/*风量*/});
	            
	            int wind = 0;
	            int up = 0;
	            int down = 0;
	            // Only the low nibble selects the mode, e.g. 6 sets wind and down and leaves up at
	            // 0; codes 0, 1 and 9..15 leave all three at 0, and the raw nibble is still
	            // published under 77.
	            switch (window & 0x0F) {
				case 2:
				case 7:
					wind = 1;
					break;
				case 3:
					down = 1;
					break;
				case 4:
					up = 1;
					down = 1;
					break;
				case 5:
					up = 1;
					break;
				case 6:
				case 8:
					wind = 1;
					down = 1;
					break;
				default:
					break;
				}
				HandlerCanbus.update(18,new int[]{wind});
				HandlerCanbus.update(19,new int[]{up});
				HandlerCanbus.update(20,new int[]{down});
				HandlerCanbus.update(77, new int[] { window & 0x0F });
				HandlerCanbus.update(27, new int[] { air_level & 0xFF });
	        }
	        	break;
	        case 0x30:
	        	// The text is read from off+2 with length len-2 in the platform default charset,
	        	// so a frame must be at least two bytes long.
	        	HandlerCanbus.canbusVer(new String(buf, off + 2, len - 2));
	        	break;
	     }
		
	}
	
	@Override
	public void in() {
		ToolkitDev.writeMcu(227, -127, 0x01, 0x01);
		ToolkitDev.writeMcu(227, -112, 0x01, 0x03);
		ToolkitDev.writeMcu(227, -112, 0x01, 0x30);
		
		CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
		CANBUS_INFO.mExistDoor = 0;
		CANBUS_INFO.mExistAir = 1;
		CANBUS_INFO.mExistAirControl = 1;
		CANBUS_INFO.mExistRotating = 0;
		EventBsp.NE_AIR_HJ_EVENT.addNotify(mKeyToch, 1);

		// The current handlers are saved before they are replaced, so that out() can put them
		// back.
		sKeyPanoramaEventHandlerBAK = DataBspKey.sKeyPanoramaEventHandler;
		sKeyDvdEventHandlerBAK = DataBspKey.sKeyDvdEventHandler;
		sKeyBlackScreenHandlerBAK = DataBspKey.sKeyBlackScreenHandler;
		sKeyRadioHandlerBAK =  DataBspKey.sKeyRadioHandler;

		// Only event 1 acts, setting key 0xf3, which mKeyToch maps to air command 0x21; every
		// event returns true.
		DataBspKey.sKeyPanoramaEventHandler = new IEventHandler() {
			@Override
			public boolean onHandle(int event, int[] iArr, float[] fArr,
					String[] sArr, Object objArr) {
				switch(event) {
				case 1:
					DataMain.sBspAirKey = 0xf3;
					EventBsp.NE_AIR_HJ_EVENT.onNotify();
					break;
				}
				return true;
			}
		};

		// The DVD key sends air command 6 directly and does not go through NE_AIR_HJ_EVENT.
		DataBspKey.sKeyDvdEventHandler = new IEventHandler() {
			@Override
			public boolean onHandle(int event, int[] iArr, float[] fArr,
					String[] sArr, Object objArr) {
				switch(event) {
				case 1://Press
					setAirControl(6);
					break;
				}
				return true;
			}
			
		};

		DataBspKey.sKeyRadioHandler = new IEventHandler() {
			@Override
			public boolean onHandle(int event, int[] iArr, float[] fArr,
					String[] sArr, Object objArr) {
				switch(event) {
				case 1:
					DataMain.sBspAirKey = 0xfb;
					EventBsp.NE_AIR_HJ_EVENT.onNotify();
					break;
				}
				return true;
			}
		};
		
		DataBspKey.sKeyBlackScreenHandler = new IEventHandler() {
			@Override
			public boolean onHandle(int event, int[] iArr, float[] fArr,
					String[] sArr, Object objArr) {
				switch(event) {
				case 1:
					DataMain.sBspAirKey = 0xfc;
					EventBsp.NE_AIR_HJ_EVENT.onNotify();
					// Unlike the other three handlers, this one returns false for event 1 after
					// notifying; other events still return true.
					return false;
				}
				return true;
			}
		};
	}
	@Override
	public void out() {
		EventBsp.NE_AIR_HJ_EVENT.removeNotify(mKeyToch);
		DataBspKey.sKeyPanoramaEventHandler = sKeyPanoramaEventHandlerBAK;
		DataBspKey.sKeyDvdEventHandler = sKeyDvdEventHandlerBAK;
		DataBspKey.sKeyBlackScreenHandler = sKeyBlackScreenHandlerBAK;
		DataBspKey.sKeyRadioHandler = sKeyRadioHandlerBAK;
	}
	/**
	 * Each call sends its own delayed release, so two calls within 100 ms give two press and
	 * release pairs.
	 */
	private void setAirControl(final int cmd) {
		// press, then release after a short delay
		ToolkitDev.writeMcu(227, 113, 0x02, cmd, 1);
		HandlerRemove
		.getInstance()
		.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						ToolkitDev.writeMcu(
								227, 113, 0x02,
								cmd, 0);
					}
				},
				100L);	
	}
	@Override
	public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
		switch(what) {
		case 0:
			// The command is sent only when at least two ints are given, with ints[0] and ints[1]
			// as the payload; otherwise it is ignored.
			if(ints != null && ints.length > 1) {
				ToolkitDev.writeMcu(227, 113,
						0x02,ints[0], ints[1] );
			}
			break;
		}
	}
	
	/**
	 * Reads DataMain.sBspAirKey when it runs, so the value set just before onNotify decides the
	 * action; 0xf8 and 0xfa are not set by any handler in this class.
	 */
	private Runnable mKeyToch = new Runnable() {
		@Override
		public void run() {
			switch(DataMain.sBspAirKey){
			case 0xf3:
				setAirControl(0x21);
				break;
			case 0xf8:
				setAirControl(3);
				break;
			case 0xfa:
				setAirControl(8);
				break;
			case 0xfb:
			{
				try {
					Intent intent = new Intent();
					ComponentName cn = new ComponentName("com.valdetra.canbus",
							"com.valdetra.carinfo.jili.YuanJingX1_AirControlAct_DJ");
					intent.setComponent(cn);
					intent.putExtra("onstar", "on");
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) != 0) {
						intent.setFlags(intent.getFlags()
								& ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					}
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
					// application context rather than from an activity.
					intent.setFlags(intent.getFlags()
							| Intent.FLAG_ACTIVITY_NEW_TASK);

					App.getInstance().startActivity(intent);
				} catch (Exception e) {
				}
			}
				break;
			case 0xfc:
				setAirControl(5);
				break;
			}
		}
	};
	/**
	 * These hold the handlers that were in place before in(), and stay null until in() runs.
	 */
	IEventHandler sKeyPanoramaEventHandlerBAK;
    IEventHandler sKeyDvdEventHandlerBAK;
    IEventHandler sKeyBlackScreenHandlerBAK;
    IEventHandler sKeyRadioHandlerBAK;
	@Override
	public void register(IModuleCallback callback, int what, int flag) throws RemoteException {
		// Only slots 0..97 are replayed; any other what is ignored.
		if (what >= 0 && what < U_CNT_MAX) {
            ModuleCallbackList.update(callback, what, new int[] { DataCanbus.DATA[what]});
        }
	}
	
}
