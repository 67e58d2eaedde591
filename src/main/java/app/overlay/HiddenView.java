/*
 * A view with no drawing of its own, holding overlay parameters made with -2, -2 (WRAP_CONTENT).
 */
package app.overlay;

import app.ToolkitApp;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public class HiddenView extends View {

    public WindowManager.LayoutParams layoutParams = ToolkitApp.createOverlayParams(-2, -2) ;

    public HiddenView(Context context) {
        super(context) ;
    }

}
