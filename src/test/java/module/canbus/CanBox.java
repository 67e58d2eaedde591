/*
 * Shared setup for the canbus tests. start sets the car's build properties, starts the head unit,
 * feeds the MCU's first frame and waits until the canbus data carries the requested car id. until
 * is the polling loop every test uses. Recorder gathers updates in a synchronized list so callback
 * threads and the test thread can share it. start clears PORT's written bytes last, so a test sees
 * only its own writes.
 */
package module.canbus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemProperties;

import app.HeadUnit;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The canbus tests' start: a board with the car its build names, the CAN box's port and a callback that records. */
public final class CanBox {
    /** Board 823's CAN box: the start opens it on /dev/ttyS0 (its chip's canbus path). */
    public static final JniSerial.Device PORT = JniSerial.device("/dev/ttyS0");

    /**
     * Records only the int array; an update that carries strings shows as code:null, since
     * Arrays.toString(null) gives null.
     */
    public static final class Recorder extends IModuleCallback.Stub {
        public final List<String> got = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(ints));
        }
    }

    private CanBox() {
    }

    /**
     * Starts the board whose build names the car (ro.fyt.canbus_id, ro.fyt.canbus_type): the MCU's first frame
     * (MCU on) makes the board read the car it keeps, which the build's id overrides. Board 823's debug console
     * shares the box's port, so it is off (sys.fyt.serialdebug) or the box is refused. Returns once the car's
     * handler is in (HandlerCanbus sets the id first, then installs the car's parser and handler).
     */
    public static void start(String platform, int car, int type) throws InterruptedException {
        // Set before HeadUnit.start so the board reads them as it comes up.
        SystemProperties.set("sys.fyt.serialdebug", "off");
        SystemProperties.set("ro.fyt.canbus_id", String.valueOf(car));
        SystemProperties.set("ro.fyt.canbus_type", String.valueOf(type));
        HeadUnit.start(0, platform);
        JniSerial.device(ToolkitDev.MCU_PATH).feed(ToolkitDev.packFrameMcu(0x01, 0x00));
        // The awaited id is car | type << 16: car 1 with type 2 waits for 0x00020001.
        until(() -> DataCanbus.sCanbusId == (car | type << 16) && DataCanbus.sCanbusIdReceived == 1);
        // Drops whatever the start wrote to the box, so later checks see only the test's frames.
        PORT.clearWritten();
    }

    /** Idles the main looper and the canbus module's loopers until done holds, ten seconds at most. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Checks first, then idles the main looper, the proxy's looper and its callback looper,
        // and sleeps 50 ms. After 200 rounds it returns without failing, so callers assert
        // afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ModuleCanbusProxy proxy = ModuleCanbusProxy.getInstance();
            shadowOf(proxy.looper).idle();
            shadowOf(proxy.getCallbackList().handler.getLooper()).idle();
            Thread.sleep(50);
        }
    }
}
