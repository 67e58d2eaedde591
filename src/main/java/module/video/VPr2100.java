/*
 * Defines a decoder subclass of VideoBase whose constructor takes a device path, slave address and
 * Handler and stores none of them.
 */
package module.video;

import android.os.Handler;

/**
 * The PR2100 decoder HandlerVideo.moduleId(11) selects on a chip.Chip board, on a fixed bus and
 * slave. No file of the tree holds its driver (its register tables are in neither generation), so
 * it is written from that one caller: it keeps VideoBase's hooks as they are.
 */
public class VPr2100 extends VideoBase {
    /**
     * The body is empty, so dev, slave and h are dropped and every hook keeps VideoBase's
     * behaviour.
     */
    public VPr2100(String dev, int slave, Handler h) {
    }
}
