package com.valdetra.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the vendor's native I2C binding (/dev/i2c-N). Every chip answers: a write stores
 * the data bytes at the register the register bytes name, on that bus and slave address, and a
 * read gives back what was stored there (0 where nothing was written). writes() lists every write in order.
 */
public class JniI2c {
	private static final HashMap<Integer, String> OPEN = new HashMap<Integer, String>();
	private static final HashMap<String, byte[]> REGS = new HashMap<String, byte[]>();
	private static final ArrayList<String> WRITES = new ArrayList<String>();
	private static int sNextFd = 300;

	public static synchronized int open(String path) {
		if (path == null || path.isEmpty()) {
			return -1;
		}
		int fd = sNextFd++;
		OPEN.put(fd, path);
		return fd;
	}

	private static String key(int fd, int addr, byte[] reg, int regLen) {
		StringBuilder sb = new StringBuilder().append(OPEN.get(fd)).append('@').append(addr);
		for (int i = 0; i < regLen; i++) {
			sb.append(':').append(reg[i] & 0xFF);
		}
		return sb.toString();
	}

	public static synchronized int writeNormal(int fd, int addr, byte[] reg, int regLen, byte[] data, int dataLen) {
		if (!OPEN.containsKey(fd)) {
			return -1;
		}
		byte[] copy = new byte[dataLen];
		System.arraycopy(data, 0, copy, 0, dataLen);
		REGS.put(key(fd, addr, reg, regLen), copy);
		WRITES.add(key(fd, addr, reg, regLen) + "=" + Arrays.toString(copy));
		return dataLen;
	}

	/** Each write so far: path@addr:register bytes, '=', then the data bytes as Arrays.toString gives them. */
	public static synchronized List<String> writes() {
		return new ArrayList<String>(WRITES);
	}

	private static int read(int fd, int addr, byte[] reg, int regLen, byte[] out, int outLen) {
		if (!OPEN.containsKey(fd)) {
			return -1;
		}
		byte[] stored = REGS.get(key(fd, addr, reg, regLen));
		for (int i = 0; i < outLen; i++) {
			out[i] = stored != null && i < stored.length ? stored[i] : 0;
		}
		return outLen;
	}

	public static synchronized int readNormalStopHave(int fd, int addr, byte[] reg, int regLen, byte[] out, int outLen) {
		return read(fd, addr, reg, regLen, out, outLen);
	}

	public static synchronized int readNormalStopNo(int fd, int addr, byte[] reg, int regLen, byte[] out, int outLen) {
		return read(fd, addr, reg, regLen, out, outLen);
	}
}
