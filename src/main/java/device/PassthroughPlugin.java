/*
 * Forwards each raw received frame unchanged to the scene manager under sprite 502, keyed by this
 * device's receive id as text.
 */
package device;

import app.tire.SceneManager;

public class PassthroughPlugin extends SerialPlugin<FrameParser> {
    public PassthroughPlugin(int i1, int i2) {
        super(i1, i2);
    }

    @Override 
    public boolean usesRawFrames() {
        return true;
    }

    @Override 
    public void handleFrame(int[] data) {
        SceneManager.setSpriteStrings(502, new StringBuilder().append(this.rxId).toString(), data);
    }
}
