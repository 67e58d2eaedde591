/*
 * Animates the next layout change of a view group, but only while the static enabled flag is set.
 */
package app.transition;

import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.ViewGroup;

public class TransitionHelper {

    public static boolean enabled;

    public static final Transition animTransition = null;

    /**
     * 开始动画到{Transition}
     */
    public static void animateLayoutChange(ViewGroup container) {
        // When disabled, layout changes apply with no animation; the transition passed is null, so
        // the platform default is used.
        if (enabled) {
            TransitionManager.beginDelayedTransition(container, animTransition);
        }
    }

}
