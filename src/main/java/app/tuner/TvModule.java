package app.tuner;

/**
 * Per-hardware TV tuner backend chosen by TvManager.setModule. An implementation may leave any
 * call as a no-op.
 */
public interface TvModule {
    void setState(int state);

    void selectMode(int mode);

    void setAspectMode(int type);

    void setRegion(int mode, int x, int y);

    void setVolume(int value);

    void start();

    void stop();

    void sendCode16();

    void sendCode17();

    void sendCode128();

    void sendCode129();

    void sendCode2();

    void sendCode11();

    /**
     * Backend used when no module id matches. Every call does nothing, so the current module can
     * always be called without checking for one.
     */
    public static class NullTvModule implements TvModule {
        @Override
        public void setState(int state) {
        }

        @Override
        public void selectMode(int mode) {
        }

        @Override
        public void setAspectMode(int type) {
        }

        @Override
        public void setRegion(int mode, int x, int y) {
        }

        @Override
        public void setVolume(int value) {
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void sendCode16() {
        }

        @Override
        public void sendCode17() {
        }

        @Override
        public void sendCode128() {
        }

        @Override
        public void sendCode129() {
        }

        @Override
        public void sendCode2() {
        }

        @Override
        public void sendCode11() {
        }
    }
}
