package base;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.main.DataMain;
import module.main.EventMain;
import module.main.ModuleMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import util.SharedPreferencesUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class BaseModuleTest {
    static class Probe extends BaseModule {
        final StringBuilder seen = new StringBuilder();
        Probe() { init("probe"); }
        protected void handleUpdate(int c, int[] i, float[] f, String[] s) { seen.append("update ").append(c).append(';'); }
        protected void handleCmd(int c, int[] i, float[] f, String[] s) { seen.append("cmd ").append(c).append(';'); }
        protected void loadConfigure(SharedPreferencesUtils spu) { seen.append("ready;"); }
        public ModuleObject get(int c, int[] i, float[] f, String[] s) { return null; }
        public void unregister(IModuleCallback cb, int c) { }
    }

    @Test
    public void remoteCommandReachesHandleCmdAndSessionIsReadyOnceMcuIsOn() {
        DataMain.sMcuOn = 0;
        Probe p = new Probe();
        p.cmd(4, new int[]{1}, null, null);
        shadowOf(p.looper).idle();
        assertEquals("cmd 4;", p.seen.toString());
        ModuleMain.getInstance(); // the modules exist before the MCU reports on
        DataMain.sMcuOn = 1;
        EventMain.NE_MCU_ON.onNotify();
        EventMain.NE_MCU_ON.onNotify();
        assertEquals("cmd 4;ready;", p.seen.toString());
    }
}
