/*
 * Declares the command set that each TV backend implements: channel stepping, key modes, aspect
 * type, area, touch, frequency, search and format. It also declares cmdIn and cmdOut, which the
 * backends here use to attach and detach their notifier tasks. The nested Stub answers every call
 * by doing nothing.
 */
package module.tv;

/**
 * Per-hardware TV tuner backend chosen by TvManager.setModule. An implementation may leave any
 * call as a no-op.
 */
public interface ICmdTv {
    void area(int state);

    void key(int mode);

    void tvType(int type);

    void touch(int mode, int x, int y);

    void channel(int value);

    /**
     * Implementations in this package register notifier tasks here and expect a matching cmdOut
     * that removes them.
     */
    void cmdIn();

    void cmdOut();

    void freqDown();

    void freqUp();

    void nextChannel();

    void prevChannel();

    void search();

    void format();

    /**
     * Backend used when no module id matches. Every call does nothing, so the current module can
     * always be called without checking for one.
     */
    public static class Stub implements ICmdTv {
        @Override
        public void area(int state) {
        }

        @Override
        public void key(int mode) {
        }

        @Override
        public void tvType(int type) {
        }

        @Override
        public void touch(int mode, int x, int y) {
        }

        @Override
        public void channel(int value) {
        }

        @Override
        public void cmdIn() {
        }

        @Override
        public void cmdOut() {
        }

        @Override
        public void freqDown() {
        }

        @Override
        public void freqUp() {
        }

        @Override
        public void nextChannel() {
        }

        @Override
        public void prevChannel() {
        }

        @Override
        public void search() {
        }

        @Override
        public void format() {
        }
    }
}
