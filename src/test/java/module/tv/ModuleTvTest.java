/*
 * Sets UI id 3, starts customer 6 on platform 5006, and clears what /dev/ttyS0 has recorded. It
 * sends a key command, a volume command and a key command without ints, then drains the module
 * looper. Two bytes must have been written, one for each command that carries a value.
 */
package module.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemProperties;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;
import com.valdetra.jni.JniSerial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The .tv module drives the DTM box, which the ZYC board of UI 3 (customer 6, platform 5006) opens on /dev/ttyS0,
 * one byte per command.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ModuleTvTest {

    @Test
    public void aKeyAndAVolumeLeaveTheTvBoxPortAsTheirBytes() throws Exception {
        // Set before `HeadUnit.start` so the board picks the box for UI 3.
        SystemProperties.set("ro.fyt.uiid", "3");
        HeadUnit.start(6, "5006");
        IRemoteModule tv = HeadUnit.bind("tv");
        JniSerial.Device box = JniSerial.device("/dev/ttyS0");
        // Drops whatever start-up wrote, so `written()` holds only the commands below.
        box.clearWritten();
        tv.cmd(8, new int[]{0}, null, null);
        tv.cmd(10, new int[]{5}, null, null);
        // Null ints: this command writes nothing, which is why only two bytes are expected.
        tv.cmd(8, null, null, null);
        shadowOf(ModuleTv.getInstnace().looper).idle();
        // One byte per command, in the order they were sent.
        assertArrayEquals(new byte[]{(byte) 131, (byte) 149}, box.written());
    }
}
