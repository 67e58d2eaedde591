/*
 * Calls CommandPackets.sendConfigFrame through one shared Runnable that onInit adds to five
 * notification sources: radio band, radio frequency, app id, play track and play time. onInit
 * registers it only when DataCanbus.isAnalysisByServer() is true at that moment. onRelease removes
 * the same instance from all five sources. parseFrame, get and cmd do nothing, and register
 * answers only callback id 0.
 */
package app.canbus;

import module.canbus.DataCanbus;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.radio.EventRadio;
import module.main.EventMain;
import util.ModuleCallbackList;

public class SourceRefreshHandler extends BaseModule {
    /**
     * onInit adds this field and onRelease removes it, so both calls use this one instance.
     */
    public Runnable sleepWakeRunnable = new Runnable() {
        @Override 
        public void run() {
            CommandPackets.sendConfigFrame();
        }
    };

    @Override
    public void onInit() {
        // Nothing is registered unless server analysis is on when onInit runs.
        if (DataCanbus.isAnalysisByServer()) {
            EventRadio.NE_RADIO_BAND.addNotify(sleepWakeRunnable, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(sleepWakeRunnable, 1);
            EventMain.NE_APP_ID.addNotify(sleepWakeRunnable, 1);
            EventMain.NE_PLAY_TRACK.addNotify(sleepWakeRunnable, 1);
            EventMain.NE_PLAY_TIME.addNotify(sleepWakeRunnable, 1);
        }
    }

    @Override
    public void parseFrame(byte[] packet, int offset, int len) {
    }

    @Override
    public ModuleObject get(int controlCode, int[] intValues, float[] floatValues, String[] stringValues) {
        return null;
    }

    @Override
    public void cmd(int controlCode, int[] intValues, float[] floatValues, String[] stringValues) {
    }

    @Override
    public void register(IModuleCallback request, int callbackId, int mask) {
        // Only callback id 0 passes this range check and receives DataCanbus.DATA[0].
        if (callbackId >= 0 && callbackId < 1) {
            ModuleCallbackList.update(request, callbackId, DataCanbus.DATA[callbackId]);
        }
    }

    @Override
    public void onRelease() {
        // Removal covers the same five sources that onInit registers with.
        EventRadio.NE_RADIO_BAND.removeNotify(sleepWakeRunnable);
        EventRadio.NE_RADIO_FREQ.removeNotify(sleepWakeRunnable);
        EventMain.NE_APP_ID.removeNotify(sleepWakeRunnable);
        EventMain.NE_PLAY_TRACK.removeNotify(sleepWakeRunnable);
        EventMain.NE_PLAY_TIME.removeNotify(sleepWakeRunnable);
    }
}
