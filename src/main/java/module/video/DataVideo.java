/*
 * Shared video state: module ID plus the active video implementation that HandlerVideo swaps.
 */
package module.video;

public class DataVideo {

    public static final boolean debug = false;
    public static int sModuleId = 0;
    public static boolean sIsVideoOn = false;

    public static VideoBase sVideo = new VideoBase();
}
