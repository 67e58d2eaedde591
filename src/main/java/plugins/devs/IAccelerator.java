package plugins.devs;

/**
 * 电门的控制解析
 * 
 */
public interface IAccelerator {

	/** 电门模式*/
	void setMode(int mode);
}
