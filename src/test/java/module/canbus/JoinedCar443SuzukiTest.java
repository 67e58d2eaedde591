/*
 * Feeds one rear radar frame for car 443 with type 177 on board 823 and checks the four rear
 * distances it leaves in DataMain.
 */
package module.canbus;

import static org.junit.Assert.assertEquals;

import app.HeadUnit;

import module.main.DataMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Car 443 | 177 << 16 on board 823: the factory builds CAR_0443_WC2_Suzuki_All; its rear radar frame 0x41 (65)
 * carries one raw level byte per sensor, turned into distances by Type1Xp1Data.CarGetRadarDistance.
 */
@RunWith(HeadUnit.Runner.class)
@LazyApplication(LazyLoad.ON)
public class JoinedCar443SuzukiTest {
    @Test
    public void rearRadarFrameSetsTheFourRearDistances() throws Exception {
        CanBox.start("823", 443, 177);
        // AA 55, length 8, type 0x41, rear levels 1..4, front bytes all 255 (no obstacle), sum from the length - 1.
        CanBox.PORT.feed(new byte[]{(byte) 0xAA, 0x55, 8, 0x41, 1, 2, 3, 4, -1, -1, -1, -1, 0x4E});
        // Waits on the last rear value, then checks all four: the raw levels 1, 2, 3 and 4 are
        // expected as 0, 3, 6 and 9.
        CanBox.until(() -> DataMain.sRadarRr == 9);
        assertEquals(0, DataMain.sRadarRl);
        assertEquals(3, DataMain.sRadarRml);
        assertEquals(6, DataMain.sRadarRmr);
        assertEquals(9, DataMain.sRadarRr);
    }
}
