/*
 * Declares, as abstract methods over VideoBase, what a video controller must provide: showing,
 * hiding and refreshing a channel, the reversing state and its back-car channel, wake, sleep,
 * restart and reset, and register commands. Subclasses supply every body.
 */
package video;

import module.video.VideoBase;

/**
 * The video type chip.Chip drives when DataVideo.sVideo is one (its only caller). No class of the
 * tree extends it, so Chip's instanceof checks are false and the DeviceManager path runs.
 */
public abstract class VideoController extends VideoBase {
    public int current;

    public abstract int getBackCarChannel();

    public abstract void show(int channel);

    public abstract void hide();

    public abstract void refresh();

    public abstract boolean isReversing();

    public abstract void setReversing(boolean reversing);

    public abstract void stopReverse();

    public abstract void wakeUp();

    public abstract void sleep();

    public abstract void restart();

    public abstract void reset(boolean force);

    public abstract void sendCommand(Integer video, int reg, int value);
}
