/*
 * Declares the steering-key operations that ModuleSteer calls through DataSteer.sCmd, one method
 * per command, plus a nested Stub that implements every one of them as a no-op.
 */
package module.steer;

public interface ICmdSteer {
    public void cmdIn();
    public void cmdOut();
    public void keyAdc(int keycode, int adc);
    public void keyfunc(int keycode, int func, int adc);
    public void dectect(int detect);
    public void clear();
    public void save();
    public void mcuKeyControl(int enable);
    public void mcuKey(int keycode, int funcs);
    public void setPanelKeyFunc(int custom, int func);
    public int findPanelKeyFunc(int adc, int keycode);
    public void onClickfunc(int keycode, int func);
    public void onLongClickfunc(int keycode, int func, int delay);

    /**
     * Every method is empty, so commands routed here have no effect; findPanelKeyFunc is the only
     * one that returns anything.
     */
    public static class Stub implements ICmdSteer {
        @Override
        public void cmdIn() {
        }
        @Override
        public void cmdOut() {
        }
        @Override
        public void keyAdc(int keycode, int adc) {
        }
        @Override
        public void keyfunc(int keycode, int func, int adc) {
        }
        @Override
        public void dectect(int detect) {
        }
        @Override
        public void clear() {
        }
        @Override
        public void save() {
        }
        @Override
        public void mcuKeyControl(int enable) {
        }
        @Override
        public void mcuKey(int keycode, int funcs) {
        }
        @Override
        public void setPanelKeyFunc(int custom, int func) {
        }
        @Override
        public int findPanelKeyFunc(int adc, int keycode) {
            // Fixed result whatever adc and keycode are; no lookup is done.
            return 1;
        }
        @Override
        public void onClickfunc(int keycode, int func) {
        }
        @Override
        public void onLongClickfunc(int keycode, int func, int delay) {
        }
    }
}
