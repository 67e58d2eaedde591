/*
 * Checks the whole start in one test. It checks the application object, the MCU port being opened,
 * the handshake frame written to it, ModuleService binding every known module name and refusing
 * others, and ToolkitService binding. It also checks that the sound ignore list is filled only
 * after the boot properties are set.
 */
package app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import module.sound.ModuleSound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import util.HandlerNotRemove;
import util.HandlerRemove;

/**
 * The start: Robolectric creates app.App from the manifest; it opens the MCU port, begins the MCU handshake, the services
 * hand out every module, and once boot completes the board's boot-ready step runs. The start runs once a JVM.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStartTest {
    /**
     * Every action name here must bind to a non-null binder; adding a module to ModuleService
     * means adding its name here.
     */
    private static final String[] MODULES = {"main", "radio", "bt", "dvd", "sound", "ipod", "tv", "canbus", "tpms", "dvr",
            "steer", "customer", "obd", "test", "can.up", "amp", "emitter", "gsensor", "gestrue"};

    @Test
    public void theStartOpensTheMcuHandshakesHandsOutEveryModuleAndRunsTheBoardsBootReadyOnceBooted() {
        // Under LazyLoad.ON this first getApplication is what creates App and runs the start;
        // assertSame proves it is the same object App.getInstance holds.
        assertSame(HeadUnit.start(), App.getInstance());
        JniSerial.Device mcu = JniSerial.device(ToolkitDev.MCU_PATH);
        assertTrue(mcu.openCount > 0);
        // The handshake is written from work posted on HandlerNotRemove's looper, which
        // Robolectric runs only when the looper is idled.
        shadowOf(HandlerNotRemove.getInstance().getLooper()).idle();
        // ISO-8859-1 maps each byte to one char, so a frame can be found inside the written bytes
        // with String.contains.
        String handshake = new String(ToolkitDev.packFrameMcu(0x01, 0xAA, 0x55), StandardCharsets.ISO_8859_1);
        assertTrue(new String(mcu.written(), StandardCharsets.ISO_8859_1).contains(handshake));
        ModuleService modules = Robolectric.setupService(ModuleService.class);
        for (String name : MODULES) {
            assertNotNull(name, modules.onBind(new Intent("com.valdetra.ms." + name)));
        }
        // An unknown action gets a null binder.
        assertNull(modules.onBind(new Intent("com.valdetra.ms.unknown")));
        assertNotNull(Robolectric.setupService(ToolkitService.class).onBind(new Intent()));
        // The start's checker polls the boot properties every 200 ms; then the board's bootReady fills the ignore list.
        assertFalse(ModuleSound.getInstance().isIgnored("com.maitianiot.rl.carservice"));
        HeadUnit.bootCompleted();
        // One 200 ms step lets the checker see the properties set just above.
        shadowOf(HandlerRemove.getInstance().getLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ModuleSound.getInstance().isIgnored("com.maitianiot.rl.carservice"));
    }
}
