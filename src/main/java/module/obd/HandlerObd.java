/*
 * Pushes OBD updates to registered callbacks and switches the active OBD device. obdId calls out()
 * on the device held by the proxy, builds the new device from its id, calls in() on it, and
 * rebinds the OBD serial thread. The rebinding happens at once when customer config is ready, or
 * otherwise through a task queued on DataDev.WAIT_FOR_SET_LIST. Enable and id changes notify
 * callbacks only when the value actually differs.
 */
package module.obd;

import dev.DataDev;

import store.DataStore;

import util.IReceiver;
import util.ModuleCallbackList;

public class HandlerObd {
	//*******************************
	//数据刷新
	public static void update(int updateCode, int data) {
		// Unlike the updateDab overloads, this also passes DataObd.DATA, the per-code data array.
		ModuleCallbackList.update(DataObd.MCLS, DataObd.DATA, updateCode, data);
	}
	
	public static void updateDab(int updateCode, int data){
		ModuleCallbackList.update(DataObd.MCLS, updateCode, data);
	}
	
	public static void updateDab(int updateCode, int data1, int data2){
		ModuleCallbackList.update(DataObd.MCLS, updateCode,data1,data2);
	}
	
	public static void updateDab(int updateCode, int[] data){
		ModuleCallbackList.update(DataObd.MCLS, updateCode, data);
	}
	
	public static void updateDab(int updateCode, int[] data, String[] data2){
		ModuleCallbackList.update(DataObd.MCLS, updateCode, data, null, data2);
	}
	
	public static void updateDab(int updateCode, int data1, String data2){
		ModuleCallbackList.update(DataObd.MCLS, updateCode, data1, data2);
	}
	
	public static void obdEnable(int data) {
		if (DataObd.sObdEnable != data) {
			DataObd.sObdEnable = data;
			ModuleCallbackList.update(DataObd.MCLS, FinalObd.U_OBD_ENABLE, data);
		}
	}

	public static void obdId(int data) {
		if (DataObd.sObdId != data) {
			ObdBase obdBef = ModuleObdProxy.getInstance().getObd();
			if (null != obdBef) {
				obdBef.out();
			}

			ObdBase obdAft = getObdById(data);
			ModuleObdProxy.getInstance().setObd(obdAft);
			if (null != obdAft) {
				obdAft.in();
			}

			DataDev.SERIAL_THREAD_OBD.reset();
			DataObd.sObd = obdAft;

			// The queued task reads DataObd.sObd when it runs, so it binds whichever device is
			// current at that moment, not necessarily the one chosen in this call.
			if (DataStore.sCustomerCfgOk) {
				// Only a device that implements IReceiver gets the serial port; any other device
				// leaves the thread reset and named as idle.
				if (DataObd.sObd instanceof IReceiver) {
					IReceiver tmp = (IReceiver) DataObd.sObd;
					DataDev.SERIAL_THREAD_OBD.set(DataDev.SERIAL_OBD, tmp);
				} else {
					DataDev.SERIAL_THREAD_OBD.reset();
					DataDev.SERIAL_THREAD_OBD.setName("NOT IN USE, OBD SERIAL THREAD KEEP WAIT");
				}
			} else {
				DataDev.WAIT_FOR_SET_LIST.add(new Runnable() {
					@Override
					public void run() {
						if (DataObd.sObd instanceof IReceiver) {
							IReceiver tmp = (IReceiver) DataObd.sObd;
							DataDev.SERIAL_THREAD_OBD.set(DataDev.SERIAL_OBD, tmp);
						} else {
							DataDev.SERIAL_THREAD_OBD.reset();
							DataDev.SERIAL_THREAD_OBD.setName("NOT IN USE, OBD SERIAL THREAD KEEP WAIT");
						}
					}
				});
			}

			// The old id is saved before it is overwritten, then listeners receive U_OBD_ID.
			DataObd.sObdIdPre = DataObd.sObdId;
			DataObd.sObdId = data;
			ModuleCallbackList.update(DataObd.MCLS, FinalObd.U_OBD_ID, data);
		}
	}
	
	/**
	 * Ids with no case, such as OBD_Null 0 or OBD_BaoQianLi 5, get a plain ObdBase, so the result
	 * is never null.
	 */
	public static ObdBase getObdById(int dataId) {
        ObdBase base = null;
        switch (dataId) {
	        case FinalObd.OBD_YFLBOX:
	        	base = new OBD_0001_YFLBox();
	            break;
	        case FinalObd.OBD_GPSHEAT:
	        	base = new OBD_0002_GPSHeat();
	        	break;
	        case FinalObd.OBD_DAB:
	        	base = new OBD_0003_DAB();
	        	break;
	        case FinalObd.OBD_360Camera:
	        	base = new OBD_0004_360Camera();
	        	break;
            default:
            	base = new ObdBase();
                break;
        }
        return base;
    }
	//*********************************
}
