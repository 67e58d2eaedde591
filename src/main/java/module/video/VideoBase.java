/*
 * No-op defaults for every video chip hook, so a subclass overrides only the calls its hardware
 * needs and the rest silently do nothing.
 */
package module.video;

public class VideoBase {
    public void in() {}

    public void out() {}

    public void openVideo(int what) {}

    public void videoParameters(int type) {}

    public void closeVideo() {}

    public void videoImageSet(int value, int eColor, int Saturation,
            int Contrast) {
    }

    public void refreshVideoParameters() {}

    /**
     * 刷新特定的参数
     */
    public void refreshSpecialParameters() {}

    public void upgrade(int type, String PATH_FILE) {}
}
