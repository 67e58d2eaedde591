/*
 * Declares what an I2C backend provides: opening and closing by path or descriptor, plus single
 * and multi-register reads and writes.
 */
package util.i2c;

public interface I2cDelegate {

	int open(String path);

	int open();

	int reOpen();

	void close();

	void setPath(String path);

	String getPath();

	int getFd();
	
	void setFd(int fd);

	int write(int slave, int reg, int param);

	int read(int slave, int reg);
	
	int write(int slave, int[] reg, int... params);

	int[] read(int length, int slave, boolean cacleFlag, int... reg);

}
