/*
 * Hands out remote module stubs by integer id. A single toolkit object is created on first
 * request, and each lookup returns the stub supplied by the matching module's static accessor, or
 * null when the id is not recognized.
 */
package app.core;

import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.IRemoteToolkit;

import module.adas.ADASModule;
import module.amp.ModuleAmpProxy;
import module.bt.ModuleBt;
import module.canbus.ModuleCanbusProxy;
import module.canbus.up.ModuleCanUpProxy;
import module.customer.ModuleCustomerProxy;
import module.dvd.ModuleDvd;
import module.dvr.ModuleDvr;
import module.emitter.ModuleEmitter;
import module.gesture.GestureModule;
import module.gsensor.ModuleGSensor;
import module.ipod.ModuleIpod;
import module.main.ModuleMain;
import module.obd.ModuleObdProxy;
import module.radio.ModuleRadio;
import module.sensor.ModuleSensor;
import module.sound.ModuleSound;
import module.steer.ModuleSteer;
import module.test.ModuleTest;
import module.tpms.ModuleTpmsProxy;
import module.tv.ModuleTv;

public class PageFactory extends IRemoteToolkit.Stub {
    /**
     * Stays null until getInstance first runs, then holds the object it created.
     */
    public static PageFactory instance;

    /**
     * Builds the object only on the first call and returns that same object on every later call.
     */
    public static PageFactory getInstance() {
        if (instance == null) {
            instance = new PageFactory();
        }
        return instance;
    }

    @Override
    public IRemoteModule.Stub getRemoteModule(int i) {
        // Ids 0 through 20 each map to exactly one module's static accessor. For example, id 7
        // returns the result of ModuleCanbusProxy.getInstance().
        switch (i) {
            case 0: return ModuleMain.getInstance();
            case 1: return ModuleRadio.getInstnace();
            case 2: return ModuleBt.getInstance();
            case 3: return ModuleDvd.getInstance();
            case 4: return ModuleSound.getInstance();
            case 5: return ModuleIpod.getInstance();
            case 6: return ModuleTv.getInstnace();
            case 7: return ModuleCanbusProxy.getInstance();
            case 8: return ModuleTpmsProxy.getInstance();
            case 9: return ModuleDvr.getInstance();
            case 10: return ModuleSteer.getInstance();
            case 11: return ModuleCustomerProxy.getInstance();
            case 12: return ModuleObdProxy.getInstance();
            case 13: return ModuleTest.getInstance();
            case 14: return ModuleCanUpProxy.getInstance();
            case 15: return ModuleAmpProxy.getInstance();
            case 16: return ModuleEmitter.getInstance();
            case 17: return ModuleGSensor.me();
            case 18: return GestureModule.getInstance();
            case 19: return ModuleSensor.getInstance();
            case 20: return ADASModule.getInstance();
            // Any other id, including a negative one, returns null, so callers must check the
            // result before using it.
            default: return null;
        }
    }
}
