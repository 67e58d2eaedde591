/*
 * Binds the dvr module on the default start, clears what the MCU port has recorded, sends a mode
 * request and a touch command, and then checks that `HeadUnit.sent` reports each one's MCU frame.
 */
package module.dvr;

import static org.junit.Assert.assertTrue;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;
import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The .dvr module under MCU control (every board's default): a mode request and a touch leave the MCU port as their frames. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ModuleDvrTest {

    @Test
    public void aModeAndATouchGoToTheMcu() throws Exception {
        HeadUnit.start();
        IRemoteModule dvr = HeadUnit.bind("dvr");
        JniSerial.Device mcu = JniSerial.device(ToolkitDev.MCU_PATH);
        // Empties the port's record of written bytes, so the frames that start-up wrote are gone
        // before the two commands run.
        mcu.clearWritten();
        dvr.cmd(1, new int[]{2}, null, null);
        // The touch carries three ints, 0, 800 and 480.
        dvr.cmd(2, new int[]{0, 800, 480}, null, null);
        assertTrue(HeadUnit.sent(ToolkitDev.packFrameMcu(0x01, 4, 0xA2)));
        // The last four bytes are 800 and 480 split into high and low bytes: 800 is 0x0320 and 480
        // is 0x01E0.
        assertTrue(HeadUnit.sent(ToolkitDev.packFrameMcu(0xE6, 0x03, 0x20, 0x01, 0xE0)));
    }
}
