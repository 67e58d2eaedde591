/*
 * Turns on the main log of the message view through main command 201, then sends two message
 * commands to the test module. The asserts expect the first message as the view's last line, with
 * the log type as its prefix.
 */
package module.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.HeadUnit;
import app.ObjApp;

import com.valdetra.ipc.IRemoteModule;

import module.main.ModuleMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import util.log.LogType;

/** The .test module (factory auto-test): a message command lands on the on-screen message view. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ModuleTestTest {

    @Test
    public void aMessageCommandReachesTheMessageView() throws Exception {
        HeadUnit.start();
        // the main log of the message view, switched on as a caller does (.main 201)
        HeadUnit.bind("main").cmd(201, new int[]{LogType.MAIN.ordinal(), 1}, null, null);
        // Drained so the log switch is in place before any message is sent.
        shadowOf(ModuleMain.getInstance().looper).idle();
        IRemoteModule test = HeadUnit.bind("test");
        test.cmd(FinalTest.C_MSG, null, null, new String[]{"AUTO TEST 3 OK"});
        // An empty string array carries no message, so the view's last line is still the previous
        // one.
        test.cmd(FinalTest.C_MSG, null, null, new String[0]);
        // The line is the text with "MAIN: " put before it.
        assertEquals("MAIN: AUTO TEST 3 OK", ObjApp.getMsgView().lines.getLast());
    }
}
