package com.valdetra.jni;

/**
 * Stand-in for the vendor's native sound-spectrum reader (/dev/snd/sound_spectrogram,
 * /dev/sound_spectrogram). The node opens; with nothing playing every read gives level 0.
 */
public class JniSpectrum {
	private static int sNextFd = 500;

	public static synchronized int open(String dev) {
		return dev == null || dev.isEmpty() ? -1 : sNextFd++;
	}

	public static int read(int fd) {
		return 0;
	}
}
