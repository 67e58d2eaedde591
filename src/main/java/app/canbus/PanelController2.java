package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.media.MediaState;
import app.radio2.EventBus;
import app.radio2.TimeState;
import app.settings.DataState;
import app.settings.MainControl;
import app.settings.SettingsEvents;
import app.util.AppLauncher;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;

public class PanelController2 extends BaseModule {
	public int[][] keyMap = new int[][]{new int[]{1,7}, new int[]{2,8}, new int[]{3,12}, new int[]{5,18}, new int[]{6,26}, new int[]{8,3}, new int[]{9,4}, new int[]{11,2}};
	public int[][] statusMap = new int[][]{new int[]{1,0}, new int[]{2,3}, new int[]{3,4}, new int[]{6,6}, new int[]{9,12}, new int[]{18,58}, new int[]{22,29}, new int[]{23,34}, new int[]{24,35}, new int[]{25,32}, new int[]{26,33}, new int[]{27,34}, new int[]{28,33}, new int[]{29,32}, new int[]{30,35}, new int[]{32,1}, new int[]{36,54}, new int[]{43,5}, new int[]{47,5}, new int[]{51,21}, new int[]{62,-1}, new int[]{69,7}, new int[]{70,8}, new int[]{76,18}};
	public int statusCode;
	public int statusIndex = 255;
	public int lastKeyCode;
	public int lastKeyIndex;
	public int leftLevel = 0;
	public int rightLevel = 0;

	public Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			PanelController2.this.sendDisplayText();
		}
	};

	public static int getModeCode() {
		int result = 0;
		switch(DataState.currentAppId) {
		case 0:
			result = 9;
			break;
		case 1:
			if (0 == TimeState.band - 65536) {
				result = 1;
			} else if (1 == TimeState.band - 65536) {
				result = 2;
			} else if (2 == TimeState.band - 65536) {
				result = 3;
			} else if (0 == TimeState.band - '\u0000') {
				result = 4;
			} else if (1 == TimeState.band - '\u0000') {
				result = 5;
			}
			break;
		case 2:
		case 3:
			result = 10;
			break;
		case 4:
			if (MediaState.playState == 1) {
				result = 7;
			} else if (MediaState.playState == 2 || MediaState.playState == 3) {
				result = 13;
			}
			break;
		case 5:
			result = 12;
			break;
		case 6:
			result = 8;
			break;
		case 7:
			result = 11;
			break;
		case 8:
		case 10:
			result = 13;
		}

		if(DataState.callActive == 1) {
			result = 16;
		} else if(DataState.mcuOn == 0) {
			result = 0;
		}

		return result;
	}

	@Override
	public void onInit() {
		SettingsEvents.accNotifier.addCallback(this.startTask, 1);
		this.settings.callback = null;
		this.settings.showPanel = 1;
		this.settings.useKeys = 1;
		this.settings.active = 1;
		this.settings.extraMode = 0;
		this.settings.specialMode = 0;
		switch (CanBusState.lockState) {
			case 20:
				this.settings.specialMode = 1;
				EventBus.frequencyNotifier.addCallback(this.refreshTask, 1);
				EventBus.bandNotifier.addCallback(this.refreshTask, 1);
				SettingsEvents.appNotifier.addCallback(this.refreshTask, 1);
				break;
			case 34:
				this.settings.specialMode = 1;
				break;
		}

	}

	public Runnable startTask = new Runnable() {
		@Override
		public void run() {
			PanelController2.this.leftLevel = 0;
			PanelController2.this.rightLevel = 0;
			CanbusKeys.schedule(PanelController2.this.tickTask);
			PanelController2.this.tickCount = 5;
		}
	};

	@Override
	public void sendValues(int what, int[] ints, float[] floats, String[] strs) {
		if(what == 0) {
			if(CanBusUtil.hasMinLength(ints, 2)) {
				SerialDeviceSetup.sendMcuData(227, 2, 61, ints[0], ints[1]);
			}

		}
	}

	@Override
	public void onRelease() {
		SettingsEvents.accNotifier.removeCallback(this.startTask);
		EventBus.frequencyNotifier.removeCallback(this.refreshTask);
		EventBus.bandNotifier.removeCallback(this.refreshTask);
		SettingsEvents.appNotifier.removeCallback(this.refreshTask);
	}

	@Override
	public ModuleData queryState(int what, int[] ints, float[] floats, String[] strs) {
		return null;
	}

	@Override
	public void registerCallbackWithMask(Request reg, int slotId, int mask) {
		if(slotId >= 0 && slotId < 98) {
			ModuleCallbackList.sendInts(reg, slotId, CanBusState.slotValues[slotId]);
		}

	}

	@Override
	public void parseFrame(byte[] data, int offset, int length) {
		int tmp;
		switch(data[offset + 1]) {
		case 17:
			if(CanBusState.isEnabled()) {
				tmp = data[offset + 4];
				int state = data[offset + 5];
				lastKeyCode = tmp & 255;

				int i;
				for(i = 0; i < this.keyMap.length; ++i) {
					if(lastKeyCode == this.keyMap[i][0]) {
						if(lastKeyCode != 0) {
							lastKeyIndex = i;
						}
						break;
					}
				}

				state &= 255;
				if(state != 0) {
					if(i < this.keyMap.length) {
						CanbusKeys.sendKey(this.keyMap[i][1], 0);
					}
				} else {
					// release the key that was pressed last
					if(lastKeyIndex < this.keyMap.length && lastKeyIndex != 255) {
						CanbusKeys.sendKey(this.keyMap[lastKeyIndex][1], 1);
					}

					this.lastKeyIndex = 255;
				}
			}

			CanBusUtil.sendSteerAngleSigned16(data[offset + 9] & 255, data[offset + 8] & 255, true, 540);
			break;
		case 18:
			tmp = data[offset + 4];
			if(CanBusState.reverseFlag == 0) {
				CanBusUtil.sendParam(1, tmp >> 7 & 1);
				CanBusUtil.sendParam(2, tmp >> 6 & 1);
			} else {
				CanBusUtil.sendParam(1, tmp >> 6 & 1);
				CanBusUtil.sendParam(2, tmp >> 7 & 1);
			}

			CanBusUtil.sendParam(3, tmp >> 5 & 1);
			CanBusUtil.sendParam(4, tmp >> 4 & 1);
			CanBusUtil.sendParam(5, tmp >> 3 & 1);
			CanBusUtil.sendParam(0, tmp >> 2 & 1);
			break;
		case 26:
			tmp = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
			if(tmp == 0) {
				CommandPackets.updateLightTimers(data[offset + 4] >> 1 & 1, data[offset + 4] >> 0 & 1, data[offset + 4] >> 2 & 1);
			} else {
				CommandPackets.applyLightStates(data[offset + 4] >> 1 & 1, data[offset + 4] >> 0 & 1, data[offset + 4] >> 2 & 1);
			}
			break;
		case 33:
			if(CanBusState.isEnabled()) {
				this.statusCode = data[offset + 2] & 255;
				tmp = data[offset + 3];

				int n;
				for(n = 0; n < this.statusMap.length && this.statusCode != this.statusMap[n][0]; ++n) {
				}

				if(n < this.statusMap.length && this.statusCode != 0) {
					this.statusIndex = n;
				}

				if(this.statusCode != 62) {
					if((tmp & 255) != 0) {
						if(n < this.statusMap.length) {
							CanbusKeys.sendKey(this.statusMap[n][1], 0);
						}
					} else {
						if(this.statusIndex < this.statusMap.length && this.statusIndex != 255) {
							CanbusKeys.sendKey(this.statusMap[this.statusIndex][1], 1);
						}

						statusIndex = 255;
					}
				} else {
					tmp &= 255;
					if(tmp == 1 && !AppLauncher.isTopPackage("com.valdetra.carlink")) {
						AppLauncher.launchPackage("com.valdetra.carlink");
					}
				}

			}
			break;
		case 34:
			if(CanBusState.isEnabled()) {
				int knob = data[offset + 2];
				int i = data[offset + 3];
				int key;
				if(knob == 1) {
					if(i != this.leftLevel) {
						if(i > this.leftLevel) {
							for(key = 0; key < i - this.leftLevel; ++key) {
								CanbusKeys.sendKey(7, 0);
							}

							CanbusKeys.sendKey(7, 1);
						} else if(i < this.leftLevel) {
							for(key = 0; key < this.leftLevel - i; ++key) {
								CanbusKeys.sendKey(8, 0);
							}

							CanbusKeys.sendKey(8, 1);
						}

						this.leftLevel = i;
					}
				} else if((knob == 2 || knob == 3 || knob == 4 || knob == 5) && i != this.rightLevel) {
					if(i > this.rightLevel) {
						for(key = 0; key < i - this.rightLevel; ++key) {
							CanbusKeys.sendKey(31, 0);
						}

						CanbusKeys.sendKey(31, 1);
					} else if(i < this.rightLevel) {
						for(key = 0; key < this.rightLevel - i; ++key) {
							CanbusKeys.sendKey(30, 0);
						}

						CanbusKeys.sendKey(30, 1);
					}

					this.rightLevel = i;
				}
			}
			break;
		case 49:
			tmp = data[offset + 2];
			int status3 = data[offset + 3];
			int status4 = data[offset + 4];
			int mode = data[offset + 6] & 255;
			int param21 = data[offset + 7];
			CanBusUtil.sendParam(10, tmp >> 6 & 1);
			CanBusUtil.sendParam(11, status3 >> 6 & 1);
			CanBusUtil.sendParam(12, status3 >> 4 & 1);
			CanBusUtil.sendParam(16, status4 >> 5 & 1);
			CanBusUtil.sendParam(15, status4 >> 4 & 1);
			int param49 = 0;
			int param18 = 0;
			int param19 = 0;
			int param20 = 0;
			switch(mode) {
			case 1:
				param49 = 1;
				break;
			case 3:
				param20 = 1;
				break;
			case 5:
				param19 = 1;
				param20 = 1;
				break;
			case 6:
				param19 = 1;
				break;
			case 11:
				param18 = 1;
				break;
			case 12:
				param18 = 1;
				param20 = 1;
				break;
			}

			CanBusUtil.sendParam(49, param49);
			CanBusUtil.sendParam(18, param18);
			CanBusUtil.sendParam(19, param19);
			CanBusUtil.sendParam(20, param20);
			CanBusUtil.sendParam(21, param21 & 255);
			if((data[offset + 8] & 255) == 254) {
				CanBusUtil.sendParam(27, -2);
			} else if((data[offset + 8] & 255) == 255) {
				CanBusUtil.sendParam(27, -3);
			} else {
				CanBusUtil.sendParam(27, data[offset + 8] & 255);
			}
			break;
		case 65:
			MainControl.setFirstEcoMode(CommandPackets.encodeEcoMode(data[offset + 2] & 255));
			MainControl.setSecondEcoMode(CommandPackets.encodeEcoMode(data[offset + 3] & 255));
			MainControl.setThirdEcoMode(CommandPackets.encodeEcoMode(data[offset + 4] & 255));
			MainControl.setFourthEcoMode(CommandPackets.encodeEcoMode(data[offset + 5] & 255));
			break;
		case -16:
			CanBusUtil.setDisplayName(new String(data, offset + 2, length - 2));
		}

	}

	public int tickCount = 0;
	public Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			if(--PanelController2.this.tickCount > 0) {
				if(DataState.accOn == 1) {
					switch(CanBusState.lockState) {
					case 19:
						SerialDeviceSetup.sendMcuData(227, 2, 36, 5, 12);
						break;
					case 20:
						SerialDeviceSetup.sendMcuData(227, 2, 36, 6, 12);
						break;
					case 31:
						SerialDeviceSetup.sendMcuData(227, 2, 36, 8, 12);
						break;
					case 33:
						SerialDeviceSetup.sendMcuData(227, 2, 36, 7, 12);
						break;
					case 34:
						SerialDeviceSetup.sendMcuData(227, 2, 36, 9, 12);
					}
				}
			} else {
				CanbusKeys.unschedule(this);
				PanelController2.this.tickCount = 5;
			}

		}
	};

	public void sendDisplayText() {
		int[] buffer = new int[15];
		int[] send = new int[16];

		int i;
		for(i = 0; i < 15; ++i) {
			buffer[i] = 32;
		}

		buffer[0] = 13;
		buffer[1] = 145;
		buffer[2] = getModeCode();
		if(DataState.mcuOn == 1) {
			switch(DataState.currentAppId) {
			case 1:
				buffer[3] = 48;
				buffer[4] = 48 + (1 + ((TimeState.preset & 255) % 6));
				// bands offset by 65536 are shown with a decimal point
				if(0 == TimeState.band - 65536 || 1 == TimeState.band - 65536 || 2 == TimeState.band - 65536) {
					buffer[6] = TimeState.frequency / 10000 == 0 ? 32 + TimeState.frequency / 10000 : 48 + TimeState.frequency / 10000;
					buffer[7] = 48 + TimeState.frequency % 10000 / 1000;
					buffer[8] = 48 + TimeState.frequency % 1000 / 100;
					buffer[9] = 46;
					buffer[10] = 48 + TimeState.frequency % 100 / 10;
				} else if(TimeState.frequency % 10000 / 1000 == 1) {
					buffer[6] = 48 + TimeState.frequency % 10000 / 1000;
					buffer[7] = 48 + TimeState.frequency % 1000 / 100;
					buffer[8] = 48 + TimeState.frequency % 100 / 10;
					buffer[9] = 48 + TimeState.frequency % 10;
				} else {
					buffer[6] = 48;
					buffer[7] = 48 + TimeState.frequency % 1000 / 100;
					buffer[8] = 48 + TimeState.frequency % 100 / 10;
					buffer[9] = 48 + TimeState.frequency % 10;
				}
				break;
			case 4:
				if(MediaState.trackNumber <= 999) {
					buffer[4] = 48 + MediaState.trackNumber / 100;
					buffer[5] = 48 + MediaState.trackNumber % 100 / 10;
					buffer[6] = 48 + MediaState.trackNumber % 10;
				} else {
					buffer[4] = 57;
					buffer[5] = 57;
					buffer[6] = 57;
				}

				buffer[7] = 32;
				buffer[8] = 48 + MediaState.playTime / 60 / 10;
				buffer[9] = 48 + MediaState.playTime / 60 % 10;
				buffer[10] = 58;
				buffer[11] = 48 + MediaState.playTime % 60 / 10;
				buffer[12] = 48 + MediaState.playTime % 60 % 10;
				break;
			case 8:
				if(DataState.trackIndex <= 999) {
					buffer[4] = 48 + DataState.trackIndex / 100;
					buffer[5] = 48 + DataState.trackIndex % 100 / 10;
					buffer[6] = 48 + DataState.trackIndex % 10;
				} else {
					buffer[4] = 57;
					buffer[5] = 57;
					buffer[6] = 57;
				}

				buffer[7] = 32;
				buffer[8] = 48 + DataState.trackSeconds / 60 / 10;
				buffer[9] = 48 + DataState.trackSeconds / 60 % 10;
				buffer[10] = 58;
				buffer[11] = 48 + DataState.trackSeconds % 60 / 10;
				buffer[12] = 48 + DataState.trackSeconds % 60 % 10;
			}
		}

		send[0] = 227;

		for(i = 0; i < 15; ++i) {
			send[i + 1] = (byte) buffer[i];
		}

		SerialDeviceSetup.sendMcuData(send);
	}
}
