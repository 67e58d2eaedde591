/*
 * Starts the head unit with a customer id and a platform, then checks which customer profile
 * DataCustomer holds. For id 3 it also checks that the profile opened its serial device at 115200
 * baud. An id with no profile of its own falls back to C_001_FYT yet still counts for
 * HandlerCustomer.isCustomer.
 */
package module.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.HeadUnit;

import com.valdetra.jni.JniSerial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Board setup: the customer id picks the board profile, and its configuration opens the devices. */
@RunWith(HeadUnit.Runner.class)
@LazyApplication(LazyLoad.ON)
public class HandlerCustomerTest {

    @Test
    public void aCustomerIdSelectsItsBoardAndTheBoardOpensItsDiscLoader() {
        // platform 5006: chip 3 (VehicleController, no chip.Chip), model 4; C_003_QLTC puts the SPHE8202 on ttyS0
        HeadUnit.start(3, "5006");
        assertTrue(DataCustomer.sCustomer instanceof C_003_QLTC);
        JniSerial.Device dvd = JniSerial.device("/dev/ttyS0");
        // An openCount above zero shows the start opened the device at least once; baud is the
        // rate it was opened with.
        assertTrue(dvd.openCount > 0);
        assertEquals(115200, dvd.baud);
    }

    @Test
    public void anIdWithoutAProfileGetsTheDefaultBoard() {
        HeadUnit.start(106, "601");
        assertEquals(C_001_FYT.class, DataCustomer.sCustomer.getClass());
        assertTrue(HandlerCustomer.isCustomer(106));
    }
}
