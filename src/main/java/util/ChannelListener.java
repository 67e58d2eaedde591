/*
 * A single callback that receives a boolean when a channel's state changes.
 */
package util;

/**
 * Implemented by chip.Chip, which registers itself in core.Channels.focus.
 */
public interface ChannelListener {
    void onChannelChanged(boolean flag);
}
