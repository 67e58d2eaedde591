/*
 * Decodes CAN frames for one vehicle protocol and sends a few fixed-format commands back. onInit
 * registers a status listener and fills the module settings, and onRelease unregisters it and
 * restores a default mode. parseFrame dispatches on each frame's first byte and pushes decoded key
 * presses, switch bits, temperatures, fuel, a name string and little-endian counters through
 * CanbusFactory into numbered slots. registerCallbackWithMask later pushes a stored slot value.
 * Key handling keeps state across frames in currentMode and activeIndex, so that a release can be
 * matched to its earlier press.
 */
package app.canbus;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemProperties;

import app.App;
import bus.BusBuffer;
import bus.CanResult;
import command.CommandSender;
import control.CarControl;
import control.CarState;
import events.EventBus;
import protocol.CanProtocol;

public class CanMessageHandler3 extends BaseModule {

	/**
	 * Holds the raw key code from the most recent 0x20 frame.
	 */
	public int currentMode = 0;
	/**
	 * Holds the featureTable row of the key last pressed. It starts at 0 and is set to 255 after
	 * each release, which marks that no key is held.
	 */
	public int activeIndex;

	// 按键码映射表：{ CAN 按键码, 系统按键码 }
	public int[][] featureTable = new int[][] {
					{ 0x0001, 0x0007 }, { 0x0002, 0x0008 }, { 0x0003, 0x0003 },
					{ 0x0004, 0x0004 }, { 0x0007, 0x0002 }, { 0x0008, 0x000D },
					{ 0x0009, 0x0012 }, { 0x000A, 0x0000 }, { 0x000B, 0x0015 },
					{ 0x000C, 0x0035 }, { 0x000D, 0x000D }, { 0x000E, 0x0036 },
					{ 0x000F, 0x0001 }, { 0x0010, 0x0028 }, { 0x0011, 0x0029 },
					{ 0x0012, 0x002A }, { 0x0013, 0x002B }, { 0x0014, 0x002C },
					{ 0x0015, 0x002D }, { 0x0016, 0x0026 }, { 0x0017, 0x0044 },
					{ 0x0018, 0x0043 }, { 0x0019, 0x0012 }, { 0x001A, 0x001A },
					{ 0x001B, 0x0006 }, { 0x001C, 0x0005 }
	};

	// 初始化
	@Override
	public void onInit() {
		// 注册监听
		EventBus.instance.register(CarState.statusListener, 1);

		// 设置模块参数
		ModuleConfig cfg = this.settings;
		cfg.packageNames = new String[] { "com.valdetra.canbus" };
		cfg.primaryEnabled = 1;
		cfg.secondaryEnabled = 1;
		cfg.tertiaryEnabled = 0;
		cfg.quaternaryEnabled = 0;
		// Landscape is enabled here and cleared just below when the orientation is portrait, so
		// these two steps must stay in this order.
		cfg.landscapeEnabled = 1;

		// 竖屏时关闭横屏选项
		Resources res = App.getInstance().getResources();
		// The orientation is read once at init, so a later rotation does not change this setting.
		if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.settings.landscapeEnabled = 0;
		}
	}

	// 销毁
	@Override
	public void onRelease() {
		// Reverses the registration made in onInit.
		EventBus.instance.unregister(CarState.statusListener);
		CarControl.restore(CarState.defaultMode);
	}

	// 状态查询
	@Override
	public CanResult queryState(int cmd, int[] intArgs, float[] floatArgs, String[] strArgs) {
		// Returns null for every command.
		return null;
	}

	// 发送命令
	@Override
	public void sendValues(int cmd, int[] intArgs, float[] floatArgs, String[] strArgs) {
		// Stays null for any cmd other than 0, 1 or 2, so nothing is sent in those cases.
		int[] cmdData = null;

		switch (cmd) {
										case 0:
											// Each command is 0xE3, a command byte, a count of the
											// argument bytes that follow, and then the arguments.
											// Case 0 reads intArgs[0] and intArgs[1], so the
											// caller must supply at least two values.
											cmdData = new int[] { 0xE3, 0x8B, 0x02, intArgs[0], intArgs[1] };
											break;
										case 1:
											cmdData = new int[] { 0xE3, 0x90, 0x01, intArgs[0] };
											break;
										case 2:
											cmdData = new int[] { 0xE3, 0x89, 0x01, intArgs[0] };
											break;
		}

		if (cmdData != null) {
			CommandSender.send(cmdData);
		}
	}

	// 数据解析
	@Override
	public void parseFrame(byte[] data, int offset, int length) {
		// Masking gives the unsigned frame type. No case reads the byte at offset+1.
		int messageId = data[offset] & 0xFF;

		switch (messageId) {

										case 0x20:
											// 按键事件：查表转换按键码，按下发 0，松开发 1
											this.currentMode = data[offset + 2] & 0xFF;
											// Linear search. If no row matches, keyIndex ends
											// equal to featureTable.length, which the checks below
											// treat as not found.
											int keyIndex = 0;
											while (keyIndex < this.featureTable.length) {
												if (this.currentMode == this.featureTable[keyIndex][0]) {
													if (this.currentMode != 0) {
														this.activeIndex = keyIndex;
													}
													break;
												}
												keyIndex++;
											}
											// A press sends the mapped code with 0. A release
											// sends with 1, using the row stored at press time
											// rather than the code in the current frame. Example:
											// a press of 0x0003 matches row 2, sets activeIndex to
											// 2 and sends 0x0003 with 0; the release then sends
											// row 2's code with 1 and sets activeIndex to 255.
											int keyState = data[offset + 3] & 0xFF;
											if (keyState == 1) {
												if (keyIndex < this.featureTable.length) {
													CarControl.sendKey(this.featureTable[keyIndex][1], 0);
												}
											} else if (keyState == 0) {
												int lastIndex = this.activeIndex;
												// A second release finds 255 here and sends nothing.
												if (lastIndex < this.featureTable.length && lastIndex != 255) {
													CarControl.sendKey(this.featureTable[lastIndex][1], 1);
												}
												this.activeIndex = 255;
											}
											break;

										case 0x21:
											// 开关状态位
											byte statusByte = data[offset + 2];
											// Bits 7 to 1 go to slots 10, 11, 12, 16, 13, 14 and
											// 15 in that order, and bit 0 is not read. Example:
											// 0x90 sets slots 10 and 16 to 1 and the rest to 0.
											CanbusFactory.updateValue(10, new int[] { statusByte >> 7 & 1 });
											CanbusFactory.updateValue(11, statusByte >> 6 & 1);
											CanbusFactory.updateValue(12, statusByte >> 5 & 1);
											CanbusFactory.updateValue(16, statusByte >> 4 & 1);
											CanbusFactory.updateValue(13, statusByte >> 3 & 1);
											CanbusFactory.updateValue(14, statusByte >> 2 & 1);
											CanbusFactory.updateValue(15, statusByte >> 1 & 1);
											byte statusByte2 = data[offset + 3];
											CanbusFactory.updateValue(18, new int[] { statusByte2 >> 7 & 1 });
											CanbusFactory.updateValue(19, statusByte2 >> 6 & 1);
											CanbusFactory.updateValue(20, statusByte2 >> 5 & 1);
											// The low four bits become a value from 0 to 15, and
											// bit 4 is not read.
											CanbusFactory.updateValue(21, 0xF & statusByte2);

											// 温度：0 和 127 为特殊值，可按属性交换左右
											if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
												int leftTemp = data[offset + 4] & 0xFF;
												if (leftTemp == 0) {
													CanbusFactory.updateValue(28, -2);
												} else if (leftTemp == 127) {
													CanbusFactory.updateValue(28, -3);
												} else {
													CanbusFactory.updateValue(28, leftTemp);
												}
												int rightTemp = data[offset + 5] & 0xFF;
												if (rightTemp == 0) {
													CanbusFactory.updateValue(27, -2);
												} else if (rightTemp == 127) {
													CanbusFactory.updateValue(27, -3);
												} else {
													CanbusFactory.updateValue(27, rightTemp);
												}
											} else {
												int leftTemp = data[offset + 4] & 0xFF;
												if (leftTemp == 0) {
													CanbusFactory.updateValue(27, -2);
												} else if (leftTemp == 127) {
													CanbusFactory.updateValue(27, -3);
												} else {
													CanbusFactory.updateValue(27, leftTemp);
												}
												int rightTemp = data[offset + 5] & 0xFF;
												if (rightTemp == 0) {
													CanbusFactory.updateValue(28, -2);
												} else if (rightTemp == 127) {
													CanbusFactory.updateValue(28, -3);
												} else {
													CanbusFactory.updateValue(28, rightTemp);
												}
											}
											break;

										case 0x24:
											// 状态位，1 和 2 的位置按反转标志交换
											byte statusByte1 = data[offset + 2];
											// The flag only swaps which of bits 6 and 7 lands in
											// slots 1 and 2.
											if (CanBusState.reverseFlag == 0) {
												CanbusFactory.updateValue(1, (statusByte1 >> 6) & 1);
												CanbusFactory.updateValue(2, (statusByte1 >> 7) & 1);
											} else {
												CanbusFactory.updateValue(1, (statusByte1 >> 7) & 1);
												CanbusFactory.updateValue(2, (statusByte1 >> 6) & 1);
											}
											CanbusFactory.updateValue(3, (statusByte1 >> 4) & 1);
											CanbusFactory.updateValue(4, (statusByte1 >> 5) & 1);
											CanbusFactory.updateValue(5, (statusByte1 >> 3) & 1);
											break;

										case 0x29:
											CanbusFactory.updateFuel(data[offset + 2], data[offset + 3], true, 6300);
											break;

										case 0x30:
											// 设备名称字符串
											String deviceName = new String(data, offset + 2, length - 2);
											CanbusFactory.setDisplayName(deviceName);
											break;

										case 0x68:
											// Little-endian with offset+2 as the low byte.
											// Example: bytes 0x10 and 0x27 give 0x2710, which is
											// 10000, in slot 110.
											int remainingMileageHigh = data[offset + 3] << 8 & 0xFF00;
											int remainingMileageLow = data[offset + 2] & 0xFF;
											CanbusFactory.updateValue(110, new int[] { remainingMileageHigh | remainingMileageLow });
											break;

										case 0x7D:
											if ((data[offset + 2] & 0xFF) == 1) {
												// Holds a signed byte value. Bits 3 and 4 are passed
												// as indicators, and masking with 255 restores the
												// unsigned value for dispatch.
												int batteryState1 = data[offset + 3];
												CarState.updateIndicators((batteryState1 >> 3) & 1,
																(batteryState1 >> 4) & 1, 0);
												CanProtocol.dispatch(CanBusState.widgetSlots, 0x419,
																new int[] { 11, batteryState1 & 255 }, null, null);
											}
											break;

										case 0x70:
											// 16 位小端数值
											CanbusFactory.updateValue(99, data[offset + 4] << 8 & 0xFF00 | data[offset + 3] & 0xFF);
											CanbusFactory.updateValue(98, data[offset + 6] << 8 & 0xFF00 | data[offset + 5] & 0xFF);
											CanbusFactory.updateValue(101, data[offset + 8] << 8 & 0xFF00 | data[offset + 7] & 0xFF);
											CanbusFactory.updateValue(100, data[offset + 10] << 8 & 0xFF00 | data[offset + 9] & 0xFF);
											CanbusFactory.updateValue(103, new int[] { data[offset + 2] >> 3 & 1 });
											CanbusFactory.updateValue(102, data[offset + 2] >> 2 & 1);
											CanbusFactory.updateValue(105, data[offset + 2] >> 1 & 1);
											CanbusFactory.updateValue(104, data[offset + 2] >> 0 & 1);
											break;

										case 0x71:
											// 两个 16 位和一个 24 位小端数值
											CanbusFactory.updateValue(107, data[offset + 3] << 8 & 0xFF00 | data[offset + 2] & 0xFF);
											CanbusFactory.updateValue(108, data[offset + 5] << 8 & 0xFF00 | data[offset + 4] & 0xFF);
											// The 24-bit value takes offset+6 as the low byte and
											// offset+8 as the high byte. Example: bytes 0x01, 0x00
											// and 0x02 give 0x020001, which is 131073.
											CanbusFactory.updateValue(109, new int[] {
															data[offset + 8] << 16 & 0xFF0000
																			| data[offset + 7] << 8 & 0xFF00
																			| data[offset + 6] & 0xFF });
											break;
		}
	}

	// 推送槽位当前值
	@Override
	public void registerCallbackWithMask(BusBuffer buffer, int slotId, int command) {
		// Slots 0 to 110 are pushed, 110 being the highest slot parseFrame writes. Any other
		// slotId is ignored without a reply.
		if (slotId >= 0 && slotId < 111) {
			CanProtocol.notifySlot(buffer, slotId, CanBusState.slotValues[slotId]);
		}
	}
}
