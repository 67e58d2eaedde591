package module.test;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;

import app.ObjApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import ui.DebugView;
import util.log.LogType;

/** The .test module (factory auto-test): a message command lands on the on-screen message view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class ModuleTestTest {

    @Test
    public void aMessageCommandReachesTheMessageView() throws Exception {
        DebugView view = new DebugView(RuntimeEnvironment.getApplication());
        view.switchLog(LogType.MAIN.ordinal(), true);
        ObjApp.sharedStore = view;
        ModuleTest.getInstance().cmd(FinalTest.C_MSG, null, null, new String[]{"AUTO TEST 3 OK"});
        ModuleTest.getInstance().cmd(FinalTest.C_MSG, null, null, new String[0]);
        assertEquals(1, view.lines.size());
        assertEquals("MAIN: AUTO TEST 3 OK", view.lines.getLast());
    }
}
