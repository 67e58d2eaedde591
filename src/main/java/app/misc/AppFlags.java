/*
 * Holds one global flag that AppListeners reads to pick the app id path.
 */
package app.misc;

public class AppFlags {

    public static boolean easyconnA2dpRequired;
}
