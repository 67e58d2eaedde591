package module.customer;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import chip.DataChip;
import chip.HandlerChip;


import module.main.DataMain;
import module.main.ModuleMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Board setup: the customer id picks the board profile, and its configuration opens the devices. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class HandlerCustomerTest {

    @Test
    public void anIdWithoutAProfileGetsTheDefaultBoard() {
        DataMain.sMcuOn = 0;
        ModuleMain.getInstance(); // as in the program: the modules exist before the MCU is on
        DataChip.setChipCode(5);
        HandlerChip.initModeHandler();
        DataCustomer.sCustomerId = -1;
        HandlerCustomer.customer(8, true);
        assertTrue(DataCustomer.sCustomer instanceof C_008_KYD);
        HandlerCustomer.customer(106, true);
        assertEquals(C_001_FYT.class, DataCustomer.sCustomer.getClass());
        assertTrue(HandlerCustomer.isCustomer(106));
    }
}
