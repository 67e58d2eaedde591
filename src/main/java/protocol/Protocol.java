/*
 * Holds one shared Serial port that is fixed at construction. It also holds a protocol type and an
 * MCU-on wait flag, which callers may change at any time after creating the object through the two
 * setters.
 */
package protocol;

import base.Serial;

/**
 * The protocol held per serial path by chip.Chip.getProtocol: the shared port, the protocol type
 * and whether frames wait for the MCU to be on. Only the members Chip calls; nothing in the tree
 * reads type or mcuOnDelay yet.
 */
public class Protocol {
    public final Serial port;
    public int type;
    public boolean mcuOnDelay;

    public Protocol(Serial port) {
        this.port = port;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMcuOnDelay(boolean mcuOnDelay) {
        this.mcuOnDelay = mcuOnDelay;
    }
}
