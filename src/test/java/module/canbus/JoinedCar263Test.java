/*
 * Starts board 823 with car 263, enables sync through command 1011 and registers for value 116. It
 * then feeds one OnStar frame into the CAN box's port and expects the frame's state byte back on
 * that value.
 */
package module.canbus;

import static org.junit.Assert.assertTrue;

import app.HeadUnit;

import com.valdetra.ipc.IRemoteModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Car 263 (0x107) on board 823: the factory builds CAR_0263_RZC_XP1_15YingLang, a new-generation handler
 * joined under the factory's name; its OnStar frame 0x09, passed on once a caller enables sync (cmd 1011),
 * reaches a callback registered for value 116.
 */
@RunWith(HeadUnit.Runner.class)
@LazyApplication(LazyLoad.ON)
public class JoinedCar263Test {
    @Test
    public void onStarFrameFromTheCanBoxReachesTheCallbackOfValue116() throws Exception {
        CanBox.start("823", 263, 0);
        IRemoteModule canbus = HeadUnit.bind("canbus");
        // Done before registering and before the frame is fed, so the frame finds sync already on.
        canbus.cmd(1011, new int[]{1}, null, null);
        CanBox.Recorder cb = new CanBox.Recorder();
        canbus.register(cb, 116, 0);
        // 2E, frame 0x09, length 1, state 5 (stored only), ~(0x09 + 0x01 + 0x05) = 0xF0.
        CanBox.PORT.feed(new byte[]{0x2E, 0x09, 0x01, 0x05, (byte) 0xF0});
        CanBox.until(() -> cb.got.contains("116:[5]"));
        // The recorded list is the assertion's message, so a miss shows every update that did
        // arrive.
        assertTrue(cb.got.toString(), cb.got.contains("116:[5]"));
    }
}
