package module.canbus;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import module.main.DataMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Car 443 | 177 << 16: the factory builds CAR_0443_WC2_Suzuki_All; its rear radar frame 0x41 (65)
 * carries one raw level byte per sensor, turned into distances by Type1Xp1Data.CarGetRadarDistance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class JoinedCar443SuzukiTest {

    @Test
    public void rearRadarFrameSetsTheFourRearDistances() {
        CanbusBase handler = HandlerCanbus.getCanbusById(443 | (177 << 16));
        assertTrue(handler instanceof CAR_0443_WC2_Suzuki_All);
        // length, type 0x41, rear levels 1..4, front bytes all 255 (no obstacle).
        byte[] frame = {10, 0x41, 1, 2, 3, 4, (byte) 255, (byte) 255, (byte) 255, (byte) 255};
        handler.onHandle(frame, 0, frame.length);
        assertEquals(0, DataMain.sRadarRl);
        assertEquals(3, DataMain.sRadarRml);
        assertEquals(6, DataMain.sRadarRmr);
        assertEquals(9, DataMain.sRadarRr);
    }
}
