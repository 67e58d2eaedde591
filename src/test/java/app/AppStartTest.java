package app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Robolectric creates app.App from the manifest; it opens the MCU port and the services hand out every module. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final String[] MODULES = {"main", "radio", "bt", "dvd", "sound", "ipod", "tv", "canbus", "tpms", "dvr",
            "steer", "customer", "obd", "test", "can.up", "amp", "emitter", "gsensor", "gestrue"};

    @Test
    public void theStartOpensTheMcuAndTheServicesHandOutEveryModule() {
        assertSame(App.getInstance(), RuntimeEnvironment.getApplication());
        assertTrue(JniSerial.device(ToolkitDev.MCU_PATH).openCount > 0);
        ModuleService modules = Robolectric.setupService(ModuleService.class);
        for (String name : MODULES) {
            assertNotNull(name, modules.onBind(new Intent("com.valdetra.ms." + name)));
        }
        assertNull(modules.onBind(new Intent("com.valdetra.ms.unknown")));
        assertNotNull(Robolectric.setupService(ToolkitService.class).onBind(new Intent()));
    }
}
