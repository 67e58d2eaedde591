package module.tv;

import app.ModuleTestApp;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;


import com.valdetra.jni.JniSerial;

import dev.ToolkitDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The .tv module drives the DTM box on its own port, one byte per command. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class ModuleTvTest {

    @Test
    public void aKeyAndAVolumeLeaveTheTvBoxPortAsTheirBytes() throws Exception {
        ToolkitDev.setupTvDevice("/dev/ttyS3");
        JniSerial.Device box = JniSerial.device("/dev/ttyS3");
        box.clearWritten();
        ModuleTv tv = ModuleTv.getInstnace();
        tv.cmd(8, new int[]{0}, null, null);
        tv.cmd(10, new int[]{5}, null, null);
        tv.cmd(8, null, null, null);
        shadowOf(tv.looper).idle();
        assertArrayEquals(new byte[]{(byte) 131, (byte) 149}, box.written());
    }
}
