/*
 * Declares factory methods that build a fallback event handler, a window and a layout inflater
 * from a Context.
 */
package policy;

import android.content.Context;
import android.view.FallbackEventHandler;
import android.view.LayoutInflater;
import android.view.Window;

/**
 * 基礎適配層接口
 */
public interface PolicyFactory {

    FallbackEventHandler createFallbackHandler(Context context);

    Window createWindow(Context context);

    LayoutInflater createInflater(Context context);

}
