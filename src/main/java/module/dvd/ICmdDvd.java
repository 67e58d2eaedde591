/*
 * Declares the disc-player command set and BaseDvd, its empty implementation. A player class
 * extends BaseDvd and overrides only the commands it sends, so anything it leaves out stays a
 * silent no-op rather than a missing method.
 */
package module.dvd;

/**
 * The disc player behind the .dvd module (DataDvd.sCmd), chosen by HandlerDvd.moduleId. ModuleDvd's
 * commands 0..25 call the members of the same names; cmdIn/cmdOut bracket the player's time as the
 * current one, and cmdFromMcu takes the MCU's frames for the disc player.
 */
public interface ICmdDvd {
    void cmdIn();

    void cmdOut();

    /**
     * start and length bound the part of data to read; BaseDvd and CmdDvdToMcu both ignore all
     * three arguments.
     */
    void cmdFromMcu(byte[] data, int start, int length);

    /**
     * Takes no argument and returns nothing; CmdDvdToMcu does not override it, so for that player
     * it stays BaseDvd's empty body.
     */
    void tick();

    void eject();

    /**
     * CmdDvdToMcu sends only 0 to 10 and drops any other value.
     */
    void track(int track);

    /**
     * CmdDvdToMcu acts only on 1 to 3.
     */
    void switch2Media(int media);

    /**
     * CmdDvdToMcu keeps only the low 16 bits of each coordinate.
     */
    void touch(int x, int y);

    void playTime(int time);

    void playPause();

    void prev();

    void next();

    void fb();

    void ff();

    void play();

    void pause();

    void zoom();

    void sound();

    void menu();

    void title();

    void subt();

    void stop();

    void areaAb();

    void repeat();

    /**
     * CmdDvdToMcu ignores the argument and always sends the same key.
     */
    void random(int random);

    void angle();

    void switch2Device(int device);

    void setup();

    /**
     * The player when no module id matches: every call does nothing, so DataDvd.sCmd can always be
     * called. The players extend it and override what they send.
     */
    public static class BaseDvd implements ICmdDvd {
        /**
         * Every body in BaseDvd is empty and returns at once, so any call on a plain BaseDvd has
         * no effect and no result.
         */
        @Override
        public void cmdIn() {
        }

        @Override
        public void cmdOut() {
        }

        @Override
        public void cmdFromMcu(byte[] data, int start, int length) {
        }

        @Override
        public void tick() {
        }

        @Override
        public void eject() {
        }

        @Override
        public void track(int track) {
        }

        @Override
        public void switch2Media(int media) {
        }

        @Override
        public void touch(int x, int y) {
        }

        @Override
        public void playTime(int time) {
        }

        @Override
        public void playPause() {
        }

        @Override
        public void prev() {
        }

        @Override
        public void next() {
        }

        @Override
        public void fb() {
        }

        @Override
        public void ff() {
        }

        @Override
        public void play() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void zoom() {
        }

        @Override
        public void sound() {
        }

        @Override
        public void menu() {
        }

        @Override
        public void title() {
        }

        @Override
        public void subt() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void areaAb() {
        }

        @Override
        public void repeat() {
        }

        @Override
        public void random(int random) {
        }

        @Override
        public void angle() {
        }

        @Override
        public void switch2Device(int device) {
        }

        @Override
        public void setup() {
        }
    }
}
