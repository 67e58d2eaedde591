package app.core;

import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.IRemoteToolkit;

import app.canbus.CanbusManager;

import app.settings.MainController;

import app.radio2.RadioService;

import app.bluetooth.BluetoothController;

import app.dvd.DvdService;

import app.sound.SoundController;

import app.core2.DefaultHandler;

import app.tuner.TvService;

import app.tire.SceneRouter;

import app.device.DeviceCallback;

import app.steer.SteerHandler;

import mode.ModeDispatcher;

import app.obd.HandlerProxy;

import steer.listener.SteerListener;

import app.upgrade.CanUpService;

import app.amp.AmpManager;

import emitter.ModuleCallback;

import sensor.SettingsReceiver;

import gesture.GestureManager;

import app.gyro.SensorController;

import adas.AdasController;

/**
 * Maps an integer module index to its module stub for remote callers.
 */
public class PageFactory extends IRemoteToolkit.Stub {
    public static PageFactory instance;

    /**
     * Created lazily on first use and kept for the life of the process.
     */
    public static PageFactory getInstance() {
        if (instance == null) {
            instance = new PageFactory();
        }
        return instance;
    }

    @Override
    public IRemoteModule.Stub getRemoteModule(int i) {
        // These indices form the contract with remote callers, so renumbering a case sends
        // existing callers to a different module. Any index outside 0 to 20 returns null, so
        // callers must handle a missing service.
        switch (i) {
            case 0: return MainController.getInstance();
            case 1: return RadioService.getInstance();
            case 2: return BluetoothController.getInstance();
            case 3: return DvdService.getInstance();
            case 4: return SoundController.getInstance();
            case 5: return DefaultHandler.getInstance();
            case 6: return TvService.getInstance();
            case 7: return CanbusManager.getInstance();
            case 8: return SceneRouter.getInstance();
            case 9: return DeviceCallback.getInstance();
            case 10: return SteerHandler.getInstance();
            case 11: return ModeDispatcher.getInstance();
            case 12: return HandlerProxy.getInstance();
            case 13: return SteerListener.getInstance();
            case 14: return CanUpService.getInstance();
            case 15: return AmpManager.getInstance();
            case 16: return ModuleCallback.getInstance();
            case 17: return SettingsReceiver.getInstance();
            case 18: return GestureManager.getInstance();
            case 19: return SensorController.getInstance();
            case 20: return AdasController.getInstance();
            default: return null;
        }
    }
}
