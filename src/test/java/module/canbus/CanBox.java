package module.canbus;

import base.Serial;

import com.valdetra.jni.JniSerial;

import module.canbus.analysis.DataAnalysis;

import plugins.devs.SerialPlugin;
import store.DataStore;

/** The serial CAN box the canbus tests feed: its port and the choice of a car on it. */
final class CanBox {
    /**
     * A port of its own: every Serial on one path shares one fd (Serial.openPorts), so a reader
     * another test left on its port (ttyS0..4) would take the box's frames.
     */
    static final String PATH = "/dev/ttyS5";
    /** One reader on the port, as Chip.findOrCreateSerialPlugin keeps one per path. */
    private static SerialPlugin sPort;

    static JniSerial.Device device() {
        return JniSerial.device(PATH);
    }

    /**
     * Chooses the car as the MCU's id report does and gives its frame parser to the box's port
     * (what CustomerBase.setSerialCanbusPlugin does). Robolectric makes a new App per test, so the
     * car of an earlier test, whose receivers went to the App before, is let go here first.
     */
    static void chooseCar(int id) {
        DataStore.sCustomerCfgOk = true;
        DataCanbus.mAnalysisCanbusType = 1;
        CanbusBase old = ModuleCanbusProxy.getInstance().getCanbus();
        if (old != null) {
            try {
                old.out();
            } catch (IllegalArgumentException receiverOfAnEarlierApp) {
                // out() stops where it unregisters from this App.
            }
            ModuleCanbusProxy.getInstance().setCanbus(null);
            DataCanbus.sCanbusId = -1;
        }
        HandlerCanbus.canbusId(id);
        if (sPort == null) {
            sPort = new SerialPlugin(new Serial(PATH, 38400));
        }
        sPort.setPlugin(DataAnalysis.sCanbus);
        device().clearWritten();
    }
}
