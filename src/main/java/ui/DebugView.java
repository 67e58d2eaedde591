/*
 * An overlay View that logs every message to logcat under MsgView. When the message's LogType is
 * switched on, it also appends the message to a bounded line buffer. The per-type switches live in
 * flags, keyed by ordinal and changed through switchLog. lines is capped at MAX_LINES by dropping
 * the oldest entries. onDraw paints the buffer only while dbg is true, and setDbg or a new message
 * calls postInvalidate to redraw. Each collection is guarded by its own lock, so msg can run on
 * any thread while the UI thread draws.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;

import java.util.LinkedList;

import app.ObjApp;
import app.ToolkitApp;

import util.log.LogType;

/**
 * On-screen message view. Every message goes to logcat; a message whose log type is switched on
 * is also kept in the last lines drawn while the view is attached.
 */
public class DebugView extends View {
    /**
     * Once the buffer holds more lines than this, msg drops the oldest ones.
     */
    public static final int MAX_LINES = 30;
    public static final String TAG = "MsgView";
    /**
     * CanDriver.setOtgMode writes nothing while it is set; no file of the tree sets it.
     */
    public static boolean otgWriteDisabled;

    /**
     * Full-screen overlay parameters, handed out by getWindowLayoutParams so the view can be added
     * to a window.
     */
    public final WindowManager.LayoutParams layoutParams = ToolkitApp.createOverlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    public final Paint paint = new Paint();
    /**
     * Switch per LogType ordinal, as set through switchLog.
     */
    public final SparseArray<Boolean> flags = new SparseArray<Boolean>();
    public final LinkedList<String> lines = new LinkedList<String>();
    /**
     * When false, onDraw paints nothing and msg skips the redraw request, but lines still
     * accumulate.
     */
    public boolean dbg = false;

    public DebugView(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setTextSize(18);
    }

    /**
     * The view ObjApp.init made; null before that.
     */
    public static DebugView get() {
        return ObjApp.getMsgView();
    }

    public static DebugView getInstance() {
        return get();
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return layoutParams;
    }

    public boolean isDbg() {
        return dbg;
    }

    public void setDbg(boolean dbg) {
        this.dbg = dbg;
        // postInvalidate may be called from any thread, so setDbg need not run on the UI thread.
        postInvalidate();
    }

    /**
     * True while any log type is switched on.
     */
    public boolean isEnabled() {
        synchronized (flags) {
            for (int i = 0; i < flags.size(); i++) {
                if (flags.valueAt(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    public SparseArray<Boolean> getFlags() {
        synchronized (flags) {
            // Returns a copy taken under the lock, so callers can iterate it without holding the
            // lock.
            return flags.clone();
        }
    }

    /**
     * flag is looked up by LogType ordinal in isOpened, so it has to be an ordinal to take effect.
     */
    public void switchLog(int flag, boolean opened) {
        synchronized (flags) {
            flags.put(flag, opened);
        }
    }

    public boolean isOpened(LogType type) {
        synchronized (flags) {
            // Types that were never switched default to off.
            return flags.get(type.ordinal(), false);
        }
    }

    public void msg(LogType type, String text) {
        Log.d(TAG, type + ": " + text);
        if (isOpened(type)) {
            synchronized (lines) {
                lines.addLast(type + ": " + text);
                while (lines.size() > MAX_LINES) {
                    lines.removeFirst();
                }
            }
            if (dbg) {
                postInvalidate();
            }
        }
    }

    public void log(LogType type, String text) {
        msg(type, text);
    }

    public void msg(String text) {
        msg(LogType.MAIN, text);
    }

    public void log(String text) {
        msg(text);
    }

    public void msg2(String text) {
        msg(LogType.LOG2, text);
    }

    public void msg3(String text) {
        msg(LogType.LOG3, text);
    }

    public void msg4(String text) {
        msg(LogType.LOG4, text);
    }

    public void msgHex(String text, byte[] data, int start, int length) {
        StringBuilder sb = new StringBuilder(text);
        // The loop stops at start plus length or at the array end, whichever comes first, and a
        // null array adds nothing. Each element is masked to its low byte and printed as two hex
        // digits; e.g. 300 in the int overload shows as 2C.
        for (int i = start; data != null && i < start + length && i < data.length; i++) {
            sb.append(String.format(" %02X", data[i] & 0xFF));
        }
        // Hex dumps are always logged as LogType.MAIN.
        msg(sb.toString());
    }

    public void msgHex(String text, int[] data, int start, int length) {
        StringBuilder sb = new StringBuilder(text);
        for (int i = start; data != null && i < start + length && i < data.length; i++) {
            sb.append(String.format(" %02X", data[i] & 0xFF));
        }
        msg(sb.toString());
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!dbg) {
            return;
        }
        // The first baseline sits one text height down so the top line is not clipped. Each
        // following line is 20 px lower: 18 px of text plus 2.
        float y = paint.getTextSize();
        synchronized (lines) {
            for (String line : lines) {
                canvas.drawText(line, 10, y, paint);
                y += paint.getTextSize() + 2;
            }
        }
    }
}
