package module.customer;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import chip.DataChip;

import com.valdetra.jni.JniSerial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Board setup: the customer id picks the board profile, and its configuration opens the devices. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class HandlerCustomerTest {

    @Test
    public void aCustomerIdSelectsItsBoardAndTheBoardOpensItsDiscLoader() {
        // chip 3 with a board other than 6: the profile's config3188 puts the SPHE8202 on ttyS0
        DataChip.setChipCode(3);
        DataChip.setModelCode(0);
        HandlerCustomer.customer(3, true);
        assertTrue(DataCustomer.sCustomer instanceof C_003_QLTC);
        assertSame(DataCustomer.sCustomer, ModuleCustomerProxy.getInstance().getCustomer());
        assertEquals("HS", DataCustomer.sCustomerName);

        HandlerCustomer.onCfg();
        JniSerial.Device dvd = JniSerial.device("/dev/ttyS0");
        assertTrue(dvd.openCount > 0);
        assertEquals(115200, dvd.baud);
    }

    @Test
    public void anIdWithoutAProfileGetsTheDefaultBoard() {
        HandlerCustomer.customer(8, true);
        assertTrue(DataCustomer.sCustomer instanceof C_008_KYD);
        HandlerCustomer.customer(106, true);
        assertEquals(C_001_FYT.class, DataCustomer.sCustomer.getClass());
        assertTrue(HandlerCustomer.isCustomer(106));
    }
}
