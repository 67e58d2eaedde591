/*
 * Gives do-nothing versions of the video chip operations, which Chip2850Controller and Pr2000Chip
 * override for their own chips.
 */
package app.lorbetec;

public class VideoChipBase {
    public void closeVideo2() {
    }

    public void logEvent(int code, String input) {
    }

    public void openVideo2(int channel) {
    }

    public void refreshVideoParameters2() {
    }

    public void release() {
    }

    public void setImageAdjust(int brightness, int contrast, int hue2, int saturation2) {
    }

    public void setVideoParameters(int value) {
    }

    public void start() {
    }

    public void stop() {
    }
}
