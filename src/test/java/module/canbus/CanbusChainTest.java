/*
 * Exercises the canbus module on board 823 with car 1 in both directions. Bytes fed into the CAN
 * box's port must become callback values, and a module command or a navigation broadcast must
 * appear among the bytes written to that port. Setup starts the board through CanBox.start and
 * binds the module before each test. Every check polls with CanBox.until and then asserts, because
 * until returns quietly when time runs out.
 */
package module.canbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The .canbus module on board 823 with car 1 (CAR_0001_WC1_DaZhong): the CAN box's frames reach the
 * callbacks as values, and commands and navigation info leave the CAN box's port as its frames.
 */
@RunWith(HeadUnit.Runner.class)
@LazyApplication(LazyLoad.ON)
public class CanbusChainTest {
    private IRemoteModule canbus;

    @Before
    public void startBoard823WithTheVwCar() throws Exception {
        CanBox.start("823", 1, 0);
        canbus = HeadUnit.bind("canbus");
    }

    /** AA 55, length 6, frame 0x72, lights, the speed, 4 more bytes, checksum (6 + 0x72 + speed - 1). */
    private static void feedSpeed(int kmh) {
        // For 88 km/h the check byte is 6 + 0x72 + 88 - 1 = 207, which is 0xCF.
        CanBox.PORT.feed(new byte[]{(byte) 0xAA, 0x55, 6, 0x72, 0, (byte) kmh, 0, 0, 0, 0, (byte) (6 + 0x72 + kmh - 1)});
    }

    @Test
    public void speedFramesFromTheCanBoxReachTheCallbackOnlyWhenTheSpeedChanges() throws Exception {
        CanBox.Recorder cb = new CanBox.Recorder();
        canbus.register(cb, CAR_0001_WC1_DaZhong.U_CUR_SPEED, 0);
        feedSpeed(88);
        CanBox.until(() -> cb.got.size() == 1);
        // A repeat of 88, then 90: the exact two-item list below proves that the repeated speed
        // sent nothing.
        feedSpeed(88);
        feedSpeed(90);
        CanBox.until(() -> cb.got.size() == 2);
        String code = CAR_0001_WC1_DaZhong.U_CUR_SPEED + ":";
        assertEquals(List.of(code + "[88]", code + "[90]"), cb.got);
    }

    @Test
    public void aCommandToTheModuleLeavesTheCanBoxPortAsItsFrame() throws Exception {
        canbus.cmd(0, new int[]{1}, null, null);
        // The handler's 0xE3 02 4C 09 01 framed by the WC1 parser: AA 55, payload, sum - 1.
        byte[] frame = {(byte) 0xAA, 0x55, 0x02, 0x4C, 0x09, 0x01, 0x57};
        CanBox.until(() -> HeadUnit.sent(CanBox.PORT, frame));
        assertTrue(HeadUnit.sent(CanBox.PORT, frame));
    }

    @Test
    public void aNavigationBroadcastSendsTheNextRoadToTheCarClusterThroughTheCanBox() throws Exception {
        Intent nav = new Intent("AUTONAVI_STANDARD_BROADCAST_SEND");
        nav.putExtra("KEY_TYPE", 10001);
        nav.putExtra("NEXT_ROAD_NAME", "Main St");
        nav.putExtra("ROUTE_ALL_DIS", 1000);
        nav.putExtra("ROUTE_REMAIN_DIS", 400);
        RuntimeEnvironment.getApplication().sendBroadcast(nav);
        // The road-name frame: AA 55, length 0x14, 0xE5, the name.
        byte[] frame = {(byte) 0xAA, 0x55, 0x14, (byte) 0xE5, 'M', 'a', 'i', 'n', ' ', 'S', 't'};
        CanBox.until(() -> HeadUnit.sent(CanBox.PORT, frame));
        assertTrue(HeadUnit.sent(CanBox.PORT, frame));
    }
}
