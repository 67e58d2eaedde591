package module.customer;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import chip.DataChip;
import chip.HandlerChip;

import com.valdetra.jni.JniSerial;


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
    public void aCustomerIdSelectsItsBoardAndTheBoardOpensItsDiscLoader() {
        DataMain.sMcuOn = 0;
        ModuleMain.getInstance();
        // chip 3 (VehicleController, no chip.Chip) on board 0: config3188 puts the SPHE8202 on ttyS0
        DataChip.setChipCode(3);
        DataChip.setModelCode(0);
        HandlerChip.initModeHandler();
        DataCustomer.sCustomerId = -1;
        HandlerCustomer.customer(3, true);
        assertTrue(DataCustomer.sCustomer instanceof C_003_QLTC);
        HandlerCustomer.onCfg();
        JniSerial.Device dvd = JniSerial.device("/dev/ttyS0");
        assertTrue(dvd.openCount > 0);
        assertEquals(115200, dvd.baud);
    }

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
