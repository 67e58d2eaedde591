/*
 * Runs car 392 on board 823 in both directions. A frame fed to the CAN box's port must land in
 * DataCanbus.DATA, and a module command must appear among the port's written bytes as an XP1
 * frame. Setup starts the board before each test, and each check polls with CanBox.until.
 */
package module.canbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.HeadUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Car 392 on board 823, whose handler is a new-generation one (CanbusController, an app.canbus.BaseModule)
 * joined under the factory's name: the CAN box's frames reach it through CanbusBase.onHandle, its values
 * reach DataCanbus.DATA, and a command to the module leaves the box's port as an XP1 frame.
 */
@RunWith(HeadUnit.Runner.class)
@LazyApplication(LazyLoad.ON)
public class JoinedCarHandlerTest {
    @Before
    public void startBoard823WithCar392() throws Exception {
        CanBox.start("823", 392, 0);
    }

    @Test
    public void aFrameFromTheCanBoxReachesTheJoinedHandlerAndTheModuleData() throws Exception {
        // 2E, frame 0x1F, length 2, 0x85 0x2A, checksum ~(0x1F + 0x02 + 0x85 + 0x2A) = 0x2F.
        CanBox.PORT.feed(new byte[]{0x2E, 0x1F, 0x02, (byte) 0x85, 0x2A, 0x2F});
        // The wait is on slot 99, where the frame's 0x2A arrives as 42; the two slots beside it
        // are checked after.
        CanBox.until(() -> DataCanbus.DATA[99] == 42);
        assertEquals(5, DataCanbus.DATA[97]);
        assertEquals(1, DataCanbus.DATA[98]);
        assertEquals(42, DataCanbus.DATA[99]);
    }

    @Test
    public void aCommandToTheModuleLeavesTheCanBoxPortAsAnXp1Frame() throws Exception {
        HeadUnit.bind("canbus").cmd(1, new int[]{1}, null, null);
        // The handler's E3 83 02 00 01, framed by XP1: 2E, payload, ~sum = 0x79.
        byte[] frame = {0x2E, (byte) 0x83, 0x02, 0x00, 0x01, 0x79};
        CanBox.until(() -> HeadUnit.sent(CanBox.PORT, frame));
        assertTrue(HeadUnit.sent(CanBox.PORT, frame));
    }
}
