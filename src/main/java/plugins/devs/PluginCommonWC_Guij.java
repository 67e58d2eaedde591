/*
 * Decodes frames that begin with 0x5a 0xa5 and acts on two payload commands. The inner Pack gives
 * the header, the length rule and the checksum that decide whether a frame is accepted. Because
 * typeBefore is false, onHandle receives only the payload, with the command in data[0]. Command
 * 0x11 opens or closes the right camera app, and command 0x1A hands bytes 7 and 6 to
 * HandlerCanbus. sendCommand sends nothing.
 */
package plugins.devs;

import android.util.Log;

import app.DataApp;
import app.ObjApp;

import module.canbus.HandlerCanbus;
import module.main.DataMain;

import util.JumpPage;
import util.Print;
import util.log.LogType;

public class PluginCommonWC_Guij extends BaseDevice<PluginCommonWC_Guij.Pack> {

	public PluginCommonWC_Guij(int receicerId, int cmdid) {
		super(receicerId, cmdid);
		this.pack  = new Pack();
		this.pack.ready();
	}

	
	@Override
	public void onHandle(int[] data) {
		ObjApp.getMsgView().msg(LogType.CANBUS, "OBD recv222--> "+Print.hex(data, 0, data.length));
		
		if (data.length < 1) {
			return;
		}
		switch (data[0]) {
			case 0x11:{
				if (data.length < 2) {
					break;
				}
				// the top bit of data[1] switches the right camera
				int value = (data[1] >> 7) & 1;
				// Camera switching happens only while DataMain.sHostBackcar is 0; at any other
				// value the bit is ignored.
				if (DataMain.sHostBackcar == 0) {
					if (value != 0) {
						if(!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
							HandlerCanbus.OpenRightCamera();
						}
					}else {
						if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
							HandlerCanbus.CloseRightCamera();
						}
					}
					
				}
				break;
			
			}
			
			case 0x1A:{
				if (data.length < 8) {
					break;
				}
				int arraylist=540;
				// Needs eight bytes because index 7 is read; index 7 is passed before index 6,
				// together with the fixed 540 and true.
				int fbcar = data[7];
				int prdcar = data[6];
				HandlerCanbus.HandguijWCOBDNew(fbcar,prdcar,true,arraylist);
				
			
				break;
			}
		default:
				break;
		}
	}

	@Override
	public void sendCommand(int... data) {
		
		
	}

	public class Pack extends DataPack {
		final int [] headerData={0x5a,0xa5};
		@Override
		public boolean checksum(int bite) {
			
			// Sums data[0], len minus one and data[1] to data[len-1], and the trailer must equal
			// that sum minus one, low byte. For len 3 and data 0x10, 0x01, 0x02 the sum is
			// 16+2+1+2 = 21, so the trailer must be 20.
			int checksum = ((pack.data[0] & 0xFF) + ((len - 1) & 0xFF)) ;
			for (int i=0; i<len-1; i++) {
				checksum += (data[i+1] & 0xFF);
			}
			Log.e("Device","bite & 0xFF = "+(bite & 0xFF)+"===>(checksum -1) = "+((checksum -1) & 0xFF));
			
			return (bite & 0xFF) == ((checksum -1) & 0xFF);
		}

		@Override
		public int[] header() {
			
			return headerData;
		}

		@Override
		public boolean dataCount(int bite) {
			// len is one more than the length byte, so a length byte of 2 gives len 3. After this
			// assignment len is never null, so every length byte is accepted.
			len = bite+1 ;
			
			Log.e("Device","len  = "+len);
			
			return len != null;
			
		}

		@Override
		public boolean typeBefore() {
			
			return false;
		}
	}

	
}
