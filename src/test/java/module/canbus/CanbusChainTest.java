package module.canbus;

import app.ModuleTestApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.JniSerial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import module.canbus.analysis.CanbusTypeWC1;
import module.canbus.analysis.DataAnalysis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;


/**
 * The .canbus module: a car chosen by id gets its handler and frame parser, the CAN box's frames
 * reach the callbacks as values, and commands and navigation info leave the CAN box's port as its
 * frames. The car handlers register through app.App, so this runs with the app the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class CanbusChainTest {
    static class Recorder extends IModuleCallback.Stub {
        final List<String> got = new ArrayList<>();

        @Override
        public synchronized void update(int updateCode, int[] ints, float[] flts, String[] strs) {
            got.add(updateCode + ":" + Arrays.toString(ints));
        }
    }

    private static JniSerial.Device canBox() {
        return CanBox.device();
    }

    private static void idle(ModuleCanbusProxy proxy) {
        shadowOf(proxy.looper).idle();
        shadowOf(proxy.getCallbackList().handler.getLooper()).idle();
    }

    @Before
    public void chooseTheVwCarOnASerialCanBox() {
        CanBox.chooseCar(1);
    }

    @Test
    public void choosingACarByIdBuildsItsHandlerAndItsFrameParser() {
        CanbusBase handler = ModuleCanbusProxy.getInstance().getCanbus();
        assertTrue(handler instanceof CAR_0001_WC1_DaZhong);
        assertSame(handler, DataCanbus.sCanbus);
        assertTrue(DataAnalysis.sCanbus instanceof CanbusTypeWC1);
        // The handler's flags reach the module's data.
        assertEquals(1, DataCanbus.sExistDoor);
        assertEquals(1, DataCanbus.sExistAir);
    }

    @Test
    public void aSpeedFrameFromTheCanBoxReachesTheCallbackAsTheSpeed() throws Exception {
        ModuleCanbusProxy proxy = ModuleCanbusProxy.getInstance();
        Recorder cb = new Recorder();
        proxy.register(cb, CAR_0001_WC1_DaZhong.U_CUR_SPEED, 1);
        // AA 55, length 6, frame 0x72, lights, speed 88 km/h, 4 more bytes, checksum
        // (6 + 0x72 + 0x58 - 1) & 0xFF.
        canBox().feed(new byte[]{(byte) 0xAA, 0x55, 6, 0x72, 0, 0x58, 0, 0, 0, 0, (byte) 0xCF});
        for (int i = 0; i < 40; i++) {
            idle(proxy);
            synchronized (cb) {
                if (cb.got.contains(CAR_0001_WC1_DaZhong.U_CUR_SPEED + ":[88]")) {
                    break;
                }
            }
            Thread.sleep(50);
        }
        assertTrue(cb.got.toString(), cb.got.contains(CAR_0001_WC1_DaZhong.U_CUR_SPEED + ":[88]"));
        assertEquals(88, DataCanbus.DATA[CAR_0001_WC1_DaZhong.U_CUR_SPEED]);
    }

    @Test
    public void aCommandToTheModuleLeavesTheCanBoxPortAsItsFrame() throws Exception {
        ModuleCanbusProxy proxy = ModuleCanbusProxy.getInstance();
        proxy.cmd(0, new int[]{1}, null, null);
        idle(proxy);
        // The handler's 0xE3 02 4C 09 01 framed by the WC1 parser: AA 55, payload, sum - 1.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x02, 0x4C, 0x09, 0x01, 0x57}, canBox().written());
    }

    @Test
    public void aNavigationBroadcastSendsTheNextRoadToTheCarClusterThroughTheCanBox() {
        Intent nav = new Intent("AUTONAVI_STANDARD_BROADCAST_SEND");
        nav.putExtra("KEY_TYPE", 10001);
        nav.putExtra("NEXT_ROAD_NAME", "Main St");
        nav.putExtra("ROUTE_ALL_DIS", 1000);
        nav.putExtra("ROUTE_REMAIN_DIS", 400);
        RuntimeEnvironment.getApplication().sendBroadcast(nav);
        shadowOf(Looper.getMainLooper()).idle();
        // The road-name frame comes first: AA 55, length 0x14, 0xE5, the name.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x14, (byte) 0xE5, 'M', 'a', 'i', 'n', ' ', 'S', 't'},
                Arrays.copyOf(canBox().written(), 11));
    }

    @Test
    public void anUnchangedValueIsNotSentAgain() throws Exception {
        ModuleCanbusProxy proxy = ModuleCanbusProxy.getInstance();
        Recorder cb = new Recorder();
        proxy.register(cb, 5, 1);
        idle(proxy);
        cb.got.clear();
        HandlerCanbus.update(5, 7);
        HandlerCanbus.update(5, 7);
        HandlerCanbus.update(5, 8);
        idle(proxy);
        assertEquals(List.of("5:[7]", "5:[8]"), cb.got);
    }
}
