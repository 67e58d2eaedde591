package module.gesture;

import app.ModuleTestApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import base.event.KeyEvent;
import base.event.KeyEventManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import module.main.DataMain;
import module.main.EventMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The .gestrue module maps a gesture to a key function; a committed map runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleTestApp.class)
public class GestureModuleTest {
    private final List<Integer> heard = new ArrayList<>();
    private final KeyEvent listener = new KeyEvent() {
        @Override
        public boolean onClick(int code) {
            heard.add(code);
            return true;
        }

        @Override
        public boolean onLongClick(int code, int type) {
            return false;
        }
    };
    private GestureModule gestures;

    private void send(int cmd, int... ints) throws Exception {
        gestures.cmd(cmd, ints, null, null);
        shadowOf(gestures.looper).idle();
    }

    @Before
    public void sessionReady() {
        gestures = GestureModule.getInstance();
        DataMain.sMcuOn = 1;
        EventMain.NE_MCU_ON.onNotify();
        KeyEventManager.getInstance().addKeyEvent(87, listener);
        KeyEventManager.getInstance().clearlastEventTime();
        // the key debounce needs 500 ms of uptime since its last press (Robolectric's clock starts at 100 ms)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    @After
    public void dropListener() {
        KeyEventManager.getInstance().removeKeyEvent(87, listener);
    }

    @Test
    public void committedGestureRunsItsFunction() throws Exception {
        send(0, 5, 1);
        send(1, 5, 87);
        send(3);
        gestures.onHandle(5);
        assertEquals(List.of(87), heard);
    }

    @Test
    public void uncommittedGestureDoesNothing() throws Exception {
        send(0, 6, 1);
        send(1, 6, 87);
        gestures.onHandle(6);
        assertEquals(0, heard.size());
    }
}
