package plugins.devs;

/**
 * 简易行车记录仪控制
 * 
 *
 */
public interface ISimpleDvr {
	/** 上键*/
	void up();
	/** 下键*/
	void down();
	/** 左键*/
	void left();
	/** 右键*/
	void right();
	/** 向左 拨动滚轮*/
	void leftRoll();
	/** 向右拨动滚轮*/
	void rightRoll();
	/** 向下 按下滚轮*/
	void leftDown();
	/** 向下 松开左转向*/
	void leftUp();
	/** 向下 按下滚轮*/
	void rightDown();
	/** 向下 松开右转向*/
	void rightUp();
	/**确定*/
	void enter();
	/**取消*/
	void esc();
	/**回放*/
	void preview(int channel);
	/**菜单*/
	void menu();
}
