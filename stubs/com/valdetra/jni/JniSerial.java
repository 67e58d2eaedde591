package com.valdetra.jni;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Stand-in for the vendor's native serial binding (open/setup/read/write/close on /dev/ttyS*,
 * /dev/BT_serial and the other serial nodes). Each path is one Device: the program opens it as it
 * opens the real port, what the program writes is recorded, and a caller feeds the bytes the device
 * sends, which the next read returns.
 */
public class JniSerial {
	/**
	 * One serial device node. written() is what the program sent, feed() is what the device sends.
	 */
	public static class Device {
		public final String path;
		public int baud;
		public int openCount;
		private final ByteArrayOutputStream written = new ByteArrayOutputStream();
		private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

		Device(String path) {
			this.path = path;
		}

		public synchronized byte[] written() {
			return written.toByteArray();
		}

		public synchronized void clearWritten() {
			written.reset();
		}

		public synchronized void feed(byte... bytes) {
			incoming.write(bytes, 0, bytes.length);
			notifyAll();
		}

		synchronized void write(byte[] buf, int off, int len) {
			written.write(buf, off, len);
		}

		/**
		 * Waits up to timeoutMs for bytes the device sent; gives at most max of them, or an empty
		 * array when none came. The wait is one wait(timeoutMs): under Robolectric the clock the
		 * program reads stands still, so a wait measured by it would never end.
		 */
		synchronized byte[] read(int max, long timeoutMs) {
			if (incoming.size() == 0) {
				try {
					wait(timeoutMs);
				} catch (InterruptedException e) {
					return new byte[0];
				}
			}
			if (incoming.size() == 0) {
				return new byte[0];
			}
			byte[] all = incoming.toByteArray();
			int n = Math.min(max, all.length);
			byte[] out = new byte[n];
			System.arraycopy(all, 0, out, 0, n);
			incoming.reset();
			incoming.write(all, n, all.length - n);
			return out;
		}
	}

	private static final HashMap<String, Device> DEVICES = new HashMap<String, Device>();
	private static final HashMap<Integer, Device> OPEN = new HashMap<Integer, Device>();
	private static int sNextFd = 100;

	/**
	 * The device at path, as the program sees it; made on first use.
	 */
	public static synchronized Device device(String path) {
		Device dev = DEVICES.get(path);
		if (dev == null) {
			dev = new Device(path);
			DEVICES.put(path, dev);
		}
		return dev;
	}

	private static synchronized Device byFd(int fd) {
		return OPEN.get(fd);
	}

	public static synchronized int open(String path) {
		if (path == null || path.isEmpty()) {
			return -1;
		}
		Device dev = device(path);
		dev.openCount++;
		int fd = sNextFd++;
		OPEN.put(fd, dev);
		return fd;
	}

	public static int setup(int fd, int baud, int dataBits, int parity, int stopBits) {
		Device dev = byFd(fd);
		if (dev == null) {
			return -1;
		}
		dev.baud = baud;
		return 0;
	}

	/**
	 * The third argument is taken as the wait in tenths of a second.
	 */
	public static byte[] read(int fd, int max, int timeout) {
		Device dev = byFd(fd);
		if (dev == null) {
			return null;
		}
		return dev.read(max, Math.max(timeout, 1) * 100L);
	}

	public static int write(int fd, byte[] buf, int off, int len) {
		Device dev = byFd(fd);
		if (dev == null || buf == null) {
			return -1;
		}
		dev.write(buf, off, len);
		return len;
	}

	public static synchronized int close(int fd) {
		return OPEN.remove(fd) != null ? 0 : -1;
	}
}
