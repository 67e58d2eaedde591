/*
 * Static helpers that push value changes to the tire-pressure callback table and swap the active
 * device implementation. tpmsId tears down the old implementation held by ModuleTpmsProxy,
 * installs and starts a new one, then wires the TPMS serial thread to it. That wiring is deferred
 * until customer configuration is ready.
 */
package module.tpms;

import dev.DataDev;

import store.DataStore;

import util.IReceiver;
import util.ModuleCallbackList;
import util.Tick;

public class HandlerTpms {
	public static void update(int updateCode, int value) {
        ModuleCallbackList.update(DataTpms.MCLS, DataTpms.DATA, updateCode, value);
    }

	public static void updates(int updateCode, int... values) {
		ModuleCallbackList.update(DataTpms.MCLS, updateCode, values);
	}
	
	public static void updates(int updateCode, String text, int... value) {
		ModuleCallbackList.update(DataTpms.MCLS, updateCode, value, null, new String[]{text});
	}
	
	/**
	 * Listeners on code 500 are told only when the flag actually changes; repeating the same value
	 * sends nothing.
	 */
	public static void tpmsEnable(int enable) {
		if (DataTpms.sTpmsEnable != enable) {
			DataTpms.sTpmsEnable = enable;
			ModuleCallbackList.update(DataTpms.MCLS, 500, enable);
        }
	}
	
	/**
	 * Repeating the current id does nothing. Otherwise the old implementation's out runs before
	 * the new one's in, and the serial thread is reset before any receiver is attached.
	 */
	public static void tpmsId(int id) {
		if (DataTpms.sTpmsId != id) {
			TpmsBase oldTpms = ModuleTpmsProxy.getInstance().getTpms();
			if (oldTpms != null) {
				oldTpms.out();
			}
			TpmsBase newTpms = getTpmsById(id);
			ModuleTpmsProxy.getInstance().setTpms(newTpms);
			if (newTpms != null) {
				newTpms.in();
			}
			
			DataDev.SERIAL_THREAD_TPMS.reset();
			DataTpms.sTpms = newTpms;
			
			if (DataStore.sCustomerCfgOk) {
				setSerialReceiver(DataTpms.sTpms);
			} else {
				// The queued task reads DataTpms.sTpms when it runs, so if the id changes again
				// before configuration is ready, the newest implementation is the one attached.
				DataDev.WAIT_FOR_SET_LIST.add(new Runnable() {
					@Override
					public void run() {
						setSerialReceiver(DataTpms.sTpms);
					}
				});
			}
			DataTpms.sTpmsIdPre = DataTpms.sTpmsId;
			DataTpms.sTpmsId = id;
		}
	}

    private static void setSerialReceiver(TpmsBase tpms) {
        // Only an implementation with handle type 0 that also implements IReceiver gets the serial
        // port; anything else leaves the thread reset and idle, renamed to say so.
        if (tpms.getHandleType() == 0 && tpms instanceof IReceiver) {
            IReceiver receiver = (IReceiver) tpms;
            DataDev.SERIAL_THREAD_TPMS.set(DataDev.SERIAL_TPMS, receiver);
        } else {
        	DataDev.SERIAL_THREAD_TPMS.reset();
        	DataDev.SERIAL_THREAD_TPMS.setName("NOT IN USE, TPMS SERIAL THREAD KEEP WAIT");
        }
    }
	
	/**
	 * Never returns null: ids 0, 12 and any unlisted value produce a plain TpmsBase, so the null
	 * checks in tpmsId always pass for the new object.
	 */
	public static TpmsBase getTpmsById(int id) {
		TpmsBase tpms;
		switch (id) {
            case 1:
                tpms = new TPMS_0001_YongAoTu();
                break;
            case 2:
                tpms = new TPMS_0002_YuKe();
                break;
            case 3:
                tpms = new TPMS_0003_YunTu();
                break;
            case 4:
                tpms = new TPMS_0004_ORO_BY8288();
                break;
            case 5:
                tpms = new TPMS_0005_HeWei();
                break;
            case 6:
            	tpms = new TPMS_0006_DZSJ_BY8288();
            	break;
            case 7:
                tpms = new TPMS_0007_DZSJ();
                break;
            case 8:
                tpms = new TPMS_0008_MingTuRadar();
                break;
            case 9:
                tpms = new TPMS_0009_ORO();
                break;
            case 10:
                tpms = new TPMS_0010_TianCheng();
                break;
            case 11:
                tpms = new TPMS_0011_DZSJ_DriverMode();
                break;
            case 13:
                tpms = new TPMS_0013_HY_KEY();
                break;
            default:
                tpms = new TpmsBase();
                break;
		}
		return tpms;
	}
	
	/**
	 * Registers r with the shared one-second tick; pair with remove1STick to stop it.
	 */
	public static void add1STick(Runnable r) {
		Tick.$1S.addTick(r);
	}
	
	public static void remove1STick(Runnable r) {
		Tick.$1S.removeTick(r);
	}
}
