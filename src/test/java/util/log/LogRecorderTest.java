package util.log;

import app.ModuleTestApp;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** Log recording: today's folder is made; at the next start folders older than five days are removed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class LogRecorderTest {

    @Test
    public void todaysFolderIsMadeAndOldDaysAreRemoved() {
        LogRecorder first = new LogRecorder(RuntimeEnvironment.getApplication());
        assertTrue(new File(first.currentLogDir).isDirectory());
        File old = new File(first.baseLogDir, "2000-01-01");
        File other = new File(first.baseLogDir, "notes");
        assertTrue(old.mkdirs() && other.mkdirs());
        new LogRecorder(RuntimeEnvironment.getApplication());
        assertFalse(old.exists());
        assertTrue(other.exists());
        assertTrue(new File(first.currentLogDir).isDirectory());
    }
}
