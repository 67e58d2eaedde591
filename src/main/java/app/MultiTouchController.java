/*
 * Coordinates persist between calls, so a pointer that is not updated is sent again at its last
 * position. The down flag and downTime turn successive calls into one gesture: DOWN, then MOVE for
 * each further non-zero state, then UP. All events of the gesture share the first call's time as
 * their down time.
 */
package app;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;

import util.Reflection;

/**
 * Replays on this screen the touch points that a car's own screen reports through the CAN box: the
 * handler stores each point with updatePointer, then sendCurrentState injects them as one touch
 * event (a non-zero state is a finger down or moving, zero lifts it).
 */
public class MultiTouchController {
    private static final int MAX_POINTERS = 10;

    private final int[] pointerX = new int[MAX_POINTERS];
    private final int[] pointerY = new int[MAX_POINTERS];
    private boolean down;
    private long downTime;

    public void updatePointer(int index, int x, int y) {
        // Indexes outside 0..9 are dropped without notice.
        if (index >= 0 && index < MAX_POINTERS) {
            pointerX[index] = x;
            pointerY[index] = y;
        }
    }

    public void sendCurrentState(int state, int count) {
        // For example, a count of 0 becomes 1 and a count of 12 becomes 10.
        if (count < 1) {
            count = 1;
        } else if (count > MAX_POINTERS) {
            count = MAX_POINTERS;
        }
        int action;
        long now = SystemClock.uptimeMillis();
        if (state != 0) {
            if (!down) {
                downTime = now;
                down = true;
                action = MotionEvent.ACTION_DOWN;
            } else {
                action = MotionEvent.ACTION_MOVE;
            }
        } else {
            if (!down) {
                // A release with no press before it sends nothing.
                return;
            }
            down = false;
            action = MotionEvent.ACTION_UP;
        }
        // Pointers 0..count-1 are sent with ids equal to their index, and only the plain DOWN,
        // MOVE and UP actions are used. A second finger appearing mid-gesture therefore arrives as
        // a MOVE with more pointers.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointerX[i];
            coords[i].y = pointerY[i];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        Object manager = Reflection.invokeObj(InputManager.class.getName(), null, "getInstance",
                new Class[0], new Object[0]);
        Reflection.invokeObj(InputManager.class.getName(), manager, "injectInputEvent",
                new Class[]{InputEvent.class, int.class}, new Object[]{event, 0});
        // The event goes back to the pool after injection and must not be used again.
        event.recycle();
    }
}
