/*
 * Declares the commands a host-side Bluetooth controller accepts: powering the radio, setting the
 * name and pairing code, connecting devices, clearing pair records, discovery, message sync,
 * microphone control and swapping the active device or call.
 */
package module.bt.multi;

public interface IHost {

	void powerOn(int index);//为1时，蓝牙上电；为0时，蓝牙下电。
	void localName(String name);//修改蓝牙名称。
	void pinCode(String code);//修改配对码。
	
	void connectDevice(String btAddress);//链接设备。
	void connectObd(String btAddress);
	void switchA2dpDevice(String path);//指定a2dp链接的设备。
	
	void delPairRecords();//删除所有配对记录。
	void delPairRecord(String btAddress);//删除指定地址的配对记录。
	void discover(int seconds);//进行蓝牙搜索。
	void enableMessage();//开启短信同步，
	
	void queryPair();
	void updateDevice(String path);
	void test(String filePath);
	void reset();// 电话复位
	void muteMic();
	void micVol(String vol);
	void micLevel(String lev);
	void terminal(String macAddress);
	void swapIndex();
	void swapTalkingDevice();
}
