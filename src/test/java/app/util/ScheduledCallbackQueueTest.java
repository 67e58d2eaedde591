/*
 * Drives a ScheduledCallbackQueue with key state changes, state 0 then state 1, and advances
 * HandlerRemove's looper to see which handler runs. A negative delay makes a handler that runs
 * only when the key is released within that window; a positive delay makes one that runs once the
 * key has been held that long. HeadUnit.Runner gives each test a fresh sandbox and so a fresh
 * looper.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.HeadUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import util.HandlerRemove;
import util.IEventHandler;

/** Power and home keys: a short press runs the window handler, a held key the delayed one. */
@RunWith(HeadUnit.Runner.class)
public class ScheduledCallbackQueueTest {

    /**
     * Every handler from handler() appends to this list, so it records the order in which handlers
     * ran.
     */
    final List<String> ran = new ArrayList<>();

    IEventHandler handler(String name) {
        return (what, ints, flts, strs, obj) -> {
            ran.add(name);
            return false;
        };
    }

    @Test
    public void shortPressRunsTheWindowHandlerAndHoldRunsTheDelayedOne() {
        ShadowLooper looper = shadowOf(HandlerRemove.getInstance().getLooper());
        ScheduledCallbackQueue queue = new ScheduledCallbackQueue();
        queue.addEventHandler(handler("short"), -500);
        queue.addEventHandler(handler("long"), 2000);

        queue.onStateChanged(0, 0);
        // Released 300 ms after the press, inside the 500 ms window, so only the short handler
        // runs, even after 3 s more.
        looper.idleFor(Duration.ofMillis(300));
        queue.onStateChanged(0, 1);
        looper.idleFor(Duration.ofMillis(3000));
        assertEquals(List.of("short"), ran);

        ran.clear();
        queue.onStateChanged(0, 0);
        // At 1999 ms the hold has not yet reached the long handler's 2000 ms.
        looper.idleFor(Duration.ofMillis(1999));
        assertEquals(List.of(), ran);
        looper.idleFor(Duration.ofMillis(1));
        queue.onStateChanged(0, 1);
        assertEquals(List.of("long"), ran);
    }

    @Test
    public void clearEventHandlerDropsTheChainOfAHeldKey() {
        ShadowLooper looper = shadowOf(HandlerRemove.getInstance().getLooper());
        ScheduledCallbackQueue queue = new ScheduledCallbackQueue();
        queue.addEventHandler(handler("first"), 100);
        queue.addEventHandler(handler("second"), 300);
        queue.onStateChanged(0, 0);
        // At 100 ms the first handler has run; clearing the queue then drops the second, which was
        // due at 300 ms.
        looper.idleFor(Duration.ofMillis(100));
        queue.clearEventHandler();
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("first"), ran);
    }
}
