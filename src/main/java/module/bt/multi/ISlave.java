/*
 * Declares the per-device Bluetooth operations: dialing and call handling such as pickup, hang-up,
 * hold and merge, state queries, Bluetooth audio playback control, phone book download, message
 * requests and pair-record removal.
 */
package module.bt.multi;

public interface ISlave {

	// ------- 电话相关 -----
	void dial(String phone);
	void redial();

	void hfp(int index);
	void voiceSwitch(int switchIndex);

	void queryDial(); // 查询拨号状态
	void queryRing(); //查询响铃状态
	void queryHang(); //查询电话状态

	void key(int keycode);

	void consolidatedCall(); //合并电话
 
	void pickup(); //接听
	void hang(); //挂断 
	void rejectRing(); //拒绝接电

	void linkOrCut(int i);//断开或重链a2dp 全局对应的
	void btCurTalkHang();
	void btHoldHang();
	void btHold();

	// ------- 蓝牙音乐 -----
	void stopDownloadBook();
	void btavPrev();
	void btavNext();
	void btavPause();
	void btavPlay();
	void btavStop();
	void btavPlayPause();
	void btAvLinkCut(int index);//0-1
	void downloadBook();

	// ------- 其他 -----
	void requestMessage(String aimAddress);
	void clear(int index); 
	void delPairRecords();
	void delPairRecord(String macAddress);

}
