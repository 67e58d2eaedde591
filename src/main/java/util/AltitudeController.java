/*
 * A synchronized accumulator of the first ten altitude samples, shared through the singleton me.
 * Once the buffer is full, further samples are ignored and the average stays fixed.
 */
package util;

/**
 * Averages the first GPS altitude samples of the run. GpsListener adds samples until the buffer
 * is full; ModuleMain reports the average as update 183. The sample count is this file's choice:
 * no caller names one.
 */
public class AltitudeController {
	public static final AltitudeController me = new AltitudeController();

	final float[] samples = new float[10];
	int count;

	public synchronized boolean isFull() {
		return count == samples.length;
	}

	/**
	 * Samples past a full buffer are dropped.
	 */
	public synchronized void add(float altitude) {
		if (count < samples.length) {
			samples[count++] = altitude;
		}
	}

	/**
	 * Float.MIN_VALUE while no sample has been added.
	 */
	public synchronized float getAltitude() {
		if (count == 0) {
			return Float.MIN_VALUE;
		}
		float sum = 0;
		for (int i = 0; i < count; i++) {
			sum += samples[i];
		}
		// e.g. samples of 100 and 110 average to 105.
		return sum / count;
	}
}
