package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

import app.ObjApp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds drawables from asset images.
 */
public class DrawableLoader {
    public static int[] EMPTY_STATES = new int[0];
    public static int[] PRESSED_STATE = new int[]{android.R.attr.state_pressed};

    public static StateListDrawable createStateDrawable(String normalPath, String pressedPath) {
        StateListDrawable drawable = new StateListDrawable();
        BitmapDrawable pressedDrawable = loadBitmapDrawable(pressedPath);
        BitmapDrawable normalDrawable = loadBitmapDrawable(normalPath);
        if (pressedDrawable == null) {
            // A missing pressed image falls back to the normal one.
            pressedDrawable = normalDrawable;
        }
        // Pressed is added before the empty state set because the first matching entry wins and
        // the empty set matches every state.
        drawable.addState(PRESSED_STATE, pressedDrawable);
        drawable.addState(EMPTY_STATES, normalDrawable);
        // Without a normal image the caller gets null instead of a drawable.
        if (normalDrawable == null) {
            return null;
        }
        return drawable;
    }

    public static BitmapDrawable loadBitmapDrawable(String assetPath) {
        InputStream is = null;
        try {
            is = ObjApp.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // 160 is the baseline density, so the bitmap is scaled to the screen density.
            bitmap.setDensity(160);
            return new BitmapDrawable(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }
}
