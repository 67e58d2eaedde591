/*
 * Exposes one static TimeLock shared by every user of this class.
 */
package app.overlay;

import util.TimeLock;

/**
 * 共享持有者
 */
public class SharedHolder {
    public final static TimeLock instance = new TimeLock() ;

}
