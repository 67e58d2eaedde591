/*
 * Stacks keyed text rows in a full-screen overlay, drawing each row top to bottom as a band with
 * its own height, background and text. pushInfo() and removeInfo() record the key in counts and
 * post a TextItem or RemoveItemTask to HandlerUI, and only those tasks edit items. A TextItem
 * replaces any row with its key, clamps its position and size, inserts itself and calls attach().
 * On first use attach() adds the view to the window; after that it only redraws.
 */
package app.overlay;

import app.ToolkitApp;
import app.ObjApp;
import util.ComparableSparseIntArray;
import util.HandlerUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * 悬浮窗文本显示
 */
public class TextOverlay extends View {
    public Paint paint ;
    public String text ;
    public boolean visible = true ;
    /**
     * Holds every key given to pushInfo() and not yet removed. Locked while posting, so table
     * updates and queued tasks keep the same order.
     */
    public ComparableSparseIntArray<String> counts = new ComparableSparseIntArray<String>(0) ;
    public boolean attached = false ;
    /**
     * Changed only inside tasks posted to HandlerUI.getInstance(), never directly by callers.
     */
    public ArrayList<TextItem> items = new ArrayList<TextItem>(10) ;
    /**
     * When set, new items are dropped, but removeInfo() still works.
     */
    public static boolean disabled = false ;

    public TextOverlay(Context context) {
        super(context) ;
        paint = new Paint() ;
        text = "" ;
        paint.setAntiAlias(true) ;
    }

    /**
     * The first call adds the view at full-screen size with centre gravity; later calls only
     * invalidate.
     */
    public final void attach() {
        if (attached) {
            invalidate() ;
        } else {
            WindowManager.LayoutParams params = ToolkitApp.createAppOverlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT) ;
            params.gravity = Gravity.CENTER ;
            ObjApp.getWindowManagerInstance().addView(this, params) ;
            attached = true ;
        }
    }

    /**
     * index is the wanted row position and is clamped when the task runs. height is the row height
     * in px, and tsize is capped at it.
     */
    public void pushInfo(int index, String key, String text, Align align, int tsize, int textColor, int height, int bkColor) {
        if (disabled) return ;
        synchronized (counts) {
            counts.put(key, 1) ;
            HandlerUI.getInstance().post(new TextItem(index, key, text, align, tsize, textColor, height, bkColor)) ;
        }
    }

    public void removeInfo(String key) {
        synchronized (counts) {
            // A key that was never pushed or is already removed posts nothing, so a repeated
            // removeInfo() does nothing.
            if (counts.get(key, 0) != 0) {
                counts.remove(key) ;
                HandlerUI.getInstance().post(new RemoveItemTask(key)) ;

            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // top walks down the view: rows of height 40 and 30 take 0 to 40 and 40 to 70.
        int top = 0, bottom = 0 ;
        int width = getWidth() ;

        for (TextItem item : items) {
            canvas.save() ;

            bottom = top + TextItem.getHeight(item) ;
            // The clip keeps drawColor below inside this row's band; restore() drops the clip
            // before the next row.
            canvas.clipRect(0, top, width, bottom) ;

            paint.setColor(TextItem.getBackgroundColor(item)) ;
            canvas.drawColor(TextItem.getBackgroundColor(item)) ;

            // Bits 24 to 31 are alpha, so a text colour with alpha 0, or a size of 0 or less,
            // leaves only the background.
            if (TextItem.getTextSize(item) > 0 && (TextItem.getTextColor(item) >> 24 & 0xff) != 0) {
                Align align = TextItem.getAlign(item);
                paint.setTextAlign(align);
                paint.setTextSize(TextItem.getTextSize(item));
                paint.setColor(TextItem.getTextColor(item));
                // The baseline is the row centre plus a quarter of the text size: top 0, height 40
                // and size 20 give 0 + 20 + 5 = 25.
                int offsetY = top + (TextItem.getHeight(item) >> 1) + (TextItem.getTextSize(item) >> 2);
                int offsetX = 0;
                // With Paint alignment, x is the text's left edge, centre or right edge; any align
                // other than LEFT or CENTER takes the right-edge case with a 10 px margin.
                if (align == Align.LEFT) {
                    offsetX = 10;
                    canvas.drawText(TextItem.getText(item), offsetX, offsetY, paint);
                } else if (align == Align.CENTER) {
                    offsetX = width >> 1;
                    canvas.drawText(TextItem.getText(item), offsetX, offsetY, paint);
                } else {
                    offsetX = width - 10;
                    canvas.drawText(TextItem.getText(item), offsetX, offsetY, paint);
                }
            }


            canvas.restore() ;

            top = bottom ;

        }

    }

    public void setText(String text) {
        this.text = text ;
        HandlerUI.getInstance().post(new Runnable() {
            @Override
            public void run() {
                invalidate() ;
            }
        }) ;
    }

    public class TextItem implements Runnable {
        public int index ;
        public String key, text ;
        public Align align ;
        public int textSize ; // 文字大小
        public int textColor ; // 文字颜色
        public int height ;    // 高度，px
        public int backgroundColor ;   // 背景色

        public static int getHeight(TextItem item) {
            return item.height;
        }

        public static int getBackgroundColor(TextItem item) {
            return item.backgroundColor;
        }

        public static int getTextSize(TextItem item) {
            return item.textSize;
        }

        public static int getTextColor(TextItem item) {
            return item.textColor;
        }

        public static Align getAlign(TextItem item) {
            return item.align;
        }

        public static String getText(TextItem item) {
            return item.text;
        }

        public TextItem(int index, String key, String text, Align align, int tsize, int textColor, int height, int bkColor) {
            super() ;
            this.index = index ;
            this.key = key ;
            this.text = text ;
            this.align = align ;
            this.textSize = tsize ;
            this.textColor = textColor ;
            this.height = height ;
            this.backgroundColor = bkColor ;

        }

        public static boolean hasKey(TextItem item, String str) {
            return item.matchesKey(str);
        }

        public final boolean matchesKey(String other) {
            return other.equals(key);
        }

        @Override
        public void run() {
            // Empty or null text adds nothing, but the key stays in counts until removeInfo().
            if (text == null || text.isEmpty()) return ;
            // 同一个key的旧条目先移除
            for (TextItem item : (ArrayList<TextItem>) getItems(TextOverlay.this)) {
                // Break right after remove, since going on with a for-each over a changed
                // ArrayList would throw ConcurrentModificationException. Each insert first removes
                // the old row, so at most one row has this key.
                if (item.matchesKey(key)) {
                    getItems(TextOverlay.this).remove(item) ;
                    break ;
                }
            }
            // Clamping comes after the old row is removed: with 3 rows left, index 7 becomes 3
            // (append) and -2 becomes 0.
            if (index < 0) {
                index = 0 ;
            } else if (index > getItems(TextOverlay.this).size()) {
                index = getItems(TextOverlay.this).size() ;
            }
            // Text taller than its row is shrunk: height 30 with size 40 gives size 30.
            if (textSize > height) {
                textSize = height ;
            }
            getItems(TextOverlay.this).add(index, this) ;
            // Each insert calls attach(), so the overlay enters the window with its first
            // non-empty item.
            refresh(TextOverlay.this);
        }
    }

    public class RemoveItemTask implements Runnable {
        public String key ;

        public RemoveItemTask(String key) {
            super() ;
            this.key = key ;
        }

        @Override
        public void run() {
            for (TextItem item : (ArrayList<TextItem>) getItems(TextOverlay.this)) {
                if (TextItem.hasKey(item, key)) {
                    getItems(TextOverlay.this).remove(item) ;
                    // A row removed before the first attach needs no redraw. Removing the last row
                    // leaves the view attached but empty.
                    if (isAttached(TextOverlay.this)) {
                        invalidate() ;
                    }
                    break ;
                }
            }
        }
    }

    public static boolean isAttached(TextOverlay overlay) {
        return overlay.attached;
    }

    public static void refresh(TextOverlay overlay) {
        overlay.attach();
    }

    public static ArrayList getItems(TextOverlay overlay) {
        return overlay.items;
    }

}
