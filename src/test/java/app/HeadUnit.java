package app;

import android.content.Intent;
import android.os.SystemProperties;

import com.valdetra.ipc.IRemoteModule;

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
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass(method.getDeclaringClass().getName() + "#" + method.getName())
                    .build();
        }
    }

    private HeadUnit() {
    }

    /** The default board: no board properties, so the start configures platform 601. */
    public static App start() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** The board a device's build names: ro.build.fytmanufacturer (the customer) and ro.fyt.platform. */
    public static App start(int manufacturer, String platform) {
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
        ModuleService service = Robolectric.setupService(ModuleService.class);
        return IRemoteModule.Stub.asInterface(service.onBind(new Intent("com.valdetra.ms." + name)));
    }
}
