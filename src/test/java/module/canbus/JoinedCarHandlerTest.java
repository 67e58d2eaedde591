package module.canbus;

import app.ModuleTestApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import module.canbus.analysis.CanbusTypeXP1;
import module.canbus.analysis.DataAnalysis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * Car 392, whose handler is a new-generation one (CanbusController, an app.canbus.BaseModule) joined
 * under the factory's name: the CAN box's frames reach it through CanbusBase.onHandle, its values
 * reach DataCanbus.DATA, and a command to the module leaves the box's port as an XP1 frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class JoinedCarHandlerTest {
    @Before
    public void chooseCar392OnASerialCanBox() {
        CanBox.chooseCar(392);
    }

    @Test
    public void aFrameFromTheCanBoxReachesTheJoinedHandlerAndTheModuleData() throws Exception {
        assertTrue(DataCanbus.sCanbus instanceof CAR_0392_CYT_SHUPING_CAMARY);
        assertTrue(DataAnalysis.sCanbus instanceof CanbusTypeXP1);
        // 2E, frame 0x1F, length 2, 0x85 0x2A, checksum ~(0x1F + 0x02 + 0x85 + 0x2A) = 0x2F.
        CanBox.device().feed(new byte[]{0x2E, 0x1F, 0x02, (byte) 0x85, 0x2A, 0x2F});
        for (int i = 0; i < 40 && DataCanbus.DATA[99] != 42; i++) {
            shadowOf(ModuleCanbusProxy.getInstance().looper).idle();
            Thread.sleep(50);
        }
        assertEquals(5, DataCanbus.DATA[97]);
        assertEquals(1, DataCanbus.DATA[98]);
        assertEquals(42, DataCanbus.DATA[99]);
    }

    @Test
    public void aCommandToTheModuleLeavesTheCanBoxPortAsAnXp1Frame() throws Exception {
        ModuleCanbusProxy proxy = ModuleCanbusProxy.getInstance();
        proxy.cmd(1, new int[]{1}, null, null);
        shadowOf(proxy.looper).idle();
        // The handler's E3 83 02 00 01, framed by XP1: 2E, payload, ~sum = 0x79.
        assertArrayEquals(new byte[]{0x2E, (byte) 0x83, 0x02, 0x00, 0x01, 0x79},
                CanBox.device().written());
    }
}
