/*
 * Defines the four calls the mode switch drives (start, stop, frequency, power); NoOpEmitter
 * accepts each call and does nothing.
 */
package emitter;

public interface Emitter {

    void start();

    void stop();

    void setFrequency(int freq);

    void setPower(int power);


    public static class NoOpEmitter implements Emitter {


        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }

        @Override
        public void setFrequency(int freq) {

        }

        @Override
        public void setPower(int power) {

        }
    }
}
