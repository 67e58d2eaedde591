package app.overlay;

import app.util.ElapsedTimeout;

/**
 * 共享持有者
 */
public class SharedHolder {
    /**
     * One timeout object for all users. It is final, so it is never replaced.
     */
    public final static ElapsedTimeout instance = new ElapsedTimeout() ;

}
