/*
 * Gives tests one way to start the program, pick a board, bind modules, bring the MCU on and
 * search what was written to a serial device. The properties a board needs are set before the
 * application is first fetched. mcuOn feeds a frame on the MCU's port and then waits on
 * DataMain.sMcuOn and the NE_MCU_ON lock. sent searches the bytes a JniSerial.Device has recorded.
 */
package app;

import android.content.Intent;
import android.os.SystemProperties;

import com.valdetra.ipc.IRemoteModule;
import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import java.util.Arrays;

import module.main.DataMain;
import module.main.EventMain;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Starts the program as a head unit starts it: the board's build properties first, then app.App from the manifest.
 * A test class that picks a board carries {@code @LazyApplication(LazyLoad.ON)}, so that Robolectric creates the
 * application (and App.onCreate runs the start) at the first getApplication(), after the properties are set.
 */
public final class HeadUnit {
    /**
     * Runs each test in a sandbox of its own, so that each test starts a fresh process: the program keeps its state in
     * statics and a device starts it once per process (a second start in one process unregisters receivers of the first).
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The extra entry names the test method, so no two methods of a class share the same
            // class-loader configuration.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass(method.getDeclaringClass().getName() + "#" + method.getName())
                    .build();
        }
    }

    private HeadUnit() {
    }

    /** The default board: no board properties, so the start configures platform 601. */
    public static App start() {
        // With LazyLoad.ON the first call creates the application; later calls return the same
        // instance.
        return (App) RuntimeEnvironment.getApplication();
    }

    /** The board a device's build names: ro.build.fytmanufacturer (the customer) and ro.fyt.platform. */
    public static App start(int manufacturer, String platform) {
        // Both properties must be set before the first start() in the sandbox, because the start
        // reads them when it runs.
        SystemProperties.set("ro.build.fytmanufacturer", String.valueOf(manufacturer));
        SystemProperties.set("ro.fyt.platform", platform);
        return start();
    }

    /** The boot properties App.waitForBootComplete's checker waits for, as the system sets them once booted. */
    public static void bootCompleted() {
        SystemProperties.set("service.bootanim.exit", "1");
        SystemProperties.set("sys.boot_completed", "1");
    }

    /** A module as a caller binds it: ModuleService by the intent action com.valdetra.ms.NAME. */
    public static IRemoteModule bind(String name) {
        // Each call sets up a fresh ModuleService; asInterface gives null when the name binds to
        // nothing.
        ModuleService service = Robolectric.setupService(ModuleService.class);
        return IRemoteModule.Stub.asInterface(service.onBind(new Intent("com.valdetra.ms." + name)));
    }

    /** The MCU sends its first frame (any whole frame means it is on); then waits out EventMain.NE_MCU_ON (the modules load). */
    public static void mcuOn() throws InterruptedException {
        JniSerial.device(ToolkitDev.MCU_PATH).feed(ToolkitDev.packFrameMcu(0x01, 0x00, 0x00));
        // Polls every 50 ms, for up to 200 rounds (about 10 s), until the frame has turned the MCU
        // on.
        for (int i = 0; i < 200 && DataMain.sMcuOn == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(50);
        // The empty block waits until any thread running the NE_MCU_ON runnables under this lock
        // has released it, so the modules those runnables load are ready on return.
        synchronized (EventMain.NE_MCU_ON.runnables) {
        }
    }

    /** Whether the program wrote these bytes to the MCU, among what other parts write to it. */
    public static boolean sent(byte[] bytes) {
        return sent(JniSerial.device(ToolkitDev.MCU_PATH), bytes);
    }

    /** Whether the program wrote these bytes to a device, among what else it wrote there. */
    public static boolean sent(JniSerial.Device device, byte[] bytes) {
        byte[] all = device.written();
        // Slides a window over everything written and compares it byte for byte; an empty pattern
        // always matches at index 0.
        for (int i = 0; i + bytes.length <= all.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(all, i, i + bytes.length), bytes)) {
                return true;
            }
        }
        return false;
    }
}
