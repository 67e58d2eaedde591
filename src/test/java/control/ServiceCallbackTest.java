/*
 * Registers a fake "syu" binder service before the start. The start then registers callbacks with
 * its module 0 by code, and the test drives those callbacks directly. It checks that a key report
 * writes a volume frame to the MCU, an app audio report changes the source, and a volume report
 * sets the volume.
 */
package control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.HeadUnit;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.IRemoteModule;
import com.valdetra.ipc.IRemoteToolkit;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import module.main.DataMain;
import module.sound.DataSound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowServiceManager;

/** The platform's "syu" service: the start registers with its module 0, and its reports reach the modules. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ServiceCallbackTest {
    /** The platform's stand-in: its module 0 keeps the callback registered for each code. */
    static class Platform extends IRemoteModule.Stub implements IRemoteToolkit {
        /**
         * One callback per code; a second register with the same code replaces the first.
         */
        final Map<Integer, IModuleCallback> callbacks = new HashMap<>();

        public IRemoteModule getRemoteModule(int option) {
            return this;
        }

        public ModuleObject get(int id, int[] ints, float[] floats, String[] strings) {
            return null;
        }

        public void cmd(int id, int[] ints, float[] floats, String[] strings) {
        }

        public void unregister(IModuleCallback callback, int type) {
        }

        public void register(IModuleCallback callback, int code, int type) {
            callbacks.put(code, callback);
        }
    }

    @Test
    public void theServicesKeyAndAppAudioReportsTurnTheVolumeAndSwitchTheSource() throws Exception {
        Platform platform = new Platform();
        // Must be added before HeadUnit.start, since the start looks the service up when it runs.
        ShadowServiceManager.addBinderService("syu", IRemoteToolkit.class, platform);
        HeadUnit.start();
        JniSerial.Device mcu = JniSerial.device(ToolkitDev.MCU_PATH);
        HeadUnit.mcuOn();
        // A second after the start (the key manager drops a key within 500 ms of the last).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Clears what the start already wrote, so the search below only sees frames caused by the
        // key.
        mcu.clearWritten();
        // Key 7 is volume up: one step, sent to the MCU as E7 volume 00.
        platform.callbacks.get(2).update(2, new int[]{7, 0}, null, null);
        // The frame is built after the key, from the volume the key just set.
        String volume = new String(ToolkitDev.packFrameMcu(0xE7, DataSound.sVolSrc, 0x00), StandardCharsets.ISO_8859_1);
        assertTrue(new String(mcu.written(), StandardCharsets.ISO_8859_1).contains(volume));
        // A player that starts playing takes the source: app id 10.
        platform.callbacks.get(0).update(0, null, null, new String[]{"com.example.player", "play"});
        assertEquals(10, DataMain.sAppId);
        // The volume report is a percentage of 0..36.
        platform.callbacks.get(9).update(9, new int[]{50}, null, null);
        // 50 % of 36 is 18.
        assertEquals(18, DataSound.sVolSrc);
    }
}
