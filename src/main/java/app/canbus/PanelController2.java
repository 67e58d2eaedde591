package app.canbus;

import module.main.EventMain;
import module.radio.EventRadio;
import module.canbus.HandlerCanbus;
import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.dvd.DataDvd;
import module.radio.DataRadio;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import dev.ToolkitDev;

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
		switch(DataMain.sAppId) {
		case 0:
			result = 9;
			break;
		case 1:
			if (0 == DataRadio.sBand - 65536) {
				result = 1;
			} else if (1 == DataRadio.sBand - 65536) {
				result = 2;
			} else if (2 == DataRadio.sBand - 65536) {
				result = 3;
			} else if (0 == DataRadio.sBand - '\u0000') {
				result = 4;
			} else if (1 == DataRadio.sBand - '\u0000') {
				result = 5;
			}
			break;
		case 2:
		case 3:
			result = 10;
			break;
		case 4:
			if (DataDvd.sDeviceType == 1) {
				result = 7;
			} else if (DataDvd.sDeviceType == 2 || DataDvd.sDeviceType == 3) {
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

		if(DataMain.sHostBackcar == 1) {
			result = 16;
		} else if(DataMain.sMcuOn == 0) {
			result = 0;
		}

		return result;
	}

	@Override
	public void onInit() {
		EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
		this.settings.callback = null;
		this.settings.showPanel = 1;
		this.settings.useKeys = 1;
		this.settings.active = 1;
		this.settings.extraMode = 0;
		this.settings.specialMode = 0;
		switch (CanBusState.lockState) {
			case 20:
				this.settings.specialMode = 1;
				EventRadio.NE_RADIO_FREQ.addNotify(this.refreshTask, 1);
				EventRadio.NE_RADIO_BAND.addNotify(this.refreshTask, 1);
				EventMain.NE_APP_ID.addNotify(this.refreshTask, 1);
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
	public void cmd(int what, int[] ints, float[] floats, String[] strs) {
		if(what == 0) {
			if(HandlerCanbus.isIntOk(ints, 2)) {
				ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
			}

		}
	}

	@Override
	public void onRelease() {
		EventMain.NE_ACC_ON.removeNotify(this.startTask);
		EventRadio.NE_RADIO_FREQ.removeNotify(this.refreshTask);
		EventRadio.NE_RADIO_BAND.removeNotify(this.refreshTask);
		EventMain.NE_APP_ID.removeNotify(this.refreshTask);
	}

	@Override
	public ModuleObject get(int what, int[] ints, float[] floats, String[] strs) {
		return null;
	}

	@Override
	public void register(IModuleCallback reg, int slotId, int mask) {
		if(slotId >= 0 && slotId < 98) {
			ModuleCallbackList.update(reg, slotId, CanBusState.slotValues[slotId]);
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

			HandlerCanbus.HandguijNew(data[offset + 9] & 255, data[offset + 8] & 255, true, 540);
			break;
		case 18:
			tmp = data[offset + 4];
			if(CanBusState.reverseFlag == 0) {
				HandlerCanbus.update(1, tmp >> 7 & 1);
				HandlerCanbus.update(2, tmp >> 6 & 1);
			} else {
				HandlerCanbus.update(1, tmp >> 6 & 1);
				HandlerCanbus.update(2, tmp >> 7 & 1);
			}

			HandlerCanbus.update(3, tmp >> 5 & 1);
			HandlerCanbus.update(4, tmp >> 4 & 1);
			HandlerCanbus.update(5, tmp >> 3 & 1);
			HandlerCanbus.update(0, tmp >> 2 & 1);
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
					if(tmp == 1 && !JumpPage.isAppTop("com.valdetra.carlink")) {
						JumpPage.activityByPackageName("com.valdetra.carlink");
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
			HandlerCanbus.update(10, tmp >> 6 & 1);
			HandlerCanbus.update(11, status3 >> 6 & 1);
			HandlerCanbus.update(12, status3 >> 4 & 1);
			HandlerCanbus.update(16, status4 >> 5 & 1);
			HandlerCanbus.update(15, status4 >> 4 & 1);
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

			HandlerCanbus.update(49, param49);
			HandlerCanbus.update(18, param18);
			HandlerCanbus.update(19, param19);
			HandlerCanbus.update(20, param20);
			HandlerCanbus.update(21, param21 & 255);
			if((data[offset + 8] & 255) == 254) {
				HandlerCanbus.update(27, -2);
			} else if((data[offset + 8] & 255) == 255) {
				HandlerCanbus.update(27, -3);
			} else {
				HandlerCanbus.update(27, data[offset + 8] & 255);
			}
			break;
		case 65:
			HandlerMain.setFirstEcoMode(CommandPackets.encodeEcoMode(data[offset + 2] & 255));
			HandlerMain.setSecondEcoMode(CommandPackets.encodeEcoMode(data[offset + 3] & 255));
			HandlerMain.setThirdEcoMode(CommandPackets.encodeEcoMode(data[offset + 4] & 255));
			HandlerMain.setFourthEcoMode(CommandPackets.encodeEcoMode(data[offset + 5] & 255));
			break;
		case -16:
			HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));
		}

	}

	public int tickCount = 0;
	public Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			if(--PanelController2.this.tickCount > 0) {
				if(DataMain.sAccOn == 1) {
					switch(CanBusState.lockState) {
					case 19:
						ToolkitDev.writeMcu(227, 2, 36, 5, 12);
						break;
					case 20:
						ToolkitDev.writeMcu(227, 2, 36, 6, 12);
						break;
					case 31:
						ToolkitDev.writeMcu(227, 2, 36, 8, 12);
						break;
					case 33:
						ToolkitDev.writeMcu(227, 2, 36, 7, 12);
						break;
					case 34:
						ToolkitDev.writeMcu(227, 2, 36, 9, 12);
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
		if(DataMain.sMcuOn == 1) {
			switch(DataMain.sAppId) {
			case 1:
				buffer[3] = 48;
				buffer[4] = 48 + (1 + ((DataRadio.sChannel & 255) % 6));
				// bands offset by 65536 are shown with a decimal point
				if(0 == DataRadio.sBand - 65536 || 1 == DataRadio.sBand - 65536 || 2 == DataRadio.sBand - 65536) {
					buffer[6] = DataRadio.sFreq / 10000 == 0 ? 32 + DataRadio.sFreq / 10000 : 48 + DataRadio.sFreq / 10000;
					buffer[7] = 48 + DataRadio.sFreq % 10000 / 1000;
					buffer[8] = 48 + DataRadio.sFreq % 1000 / 100;
					buffer[9] = 46;
					buffer[10] = 48 + DataRadio.sFreq % 100 / 10;
				} else if(DataRadio.sFreq % 10000 / 1000 == 1) {
					buffer[6] = 48 + DataRadio.sFreq % 10000 / 1000;
					buffer[7] = 48 + DataRadio.sFreq % 1000 / 100;
					buffer[8] = 48 + DataRadio.sFreq % 100 / 10;
					buffer[9] = 48 + DataRadio.sFreq % 10;
				} else {
					buffer[6] = 48;
					buffer[7] = 48 + DataRadio.sFreq % 1000 / 100;
					buffer[8] = 48 + DataRadio.sFreq % 100 / 10;
					buffer[9] = 48 + DataRadio.sFreq % 10;
				}
				break;
			case 4:
				if(DataDvd.sPlayTrack <= 999) {
					buffer[4] = 48 + DataDvd.sPlayTrack / 100;
					buffer[5] = 48 + DataDvd.sPlayTrack % 100 / 10;
					buffer[6] = 48 + DataDvd.sPlayTrack % 10;
				} else {
					buffer[4] = 57;
					buffer[5] = 57;
					buffer[6] = 57;
				}

				buffer[7] = 32;
				buffer[8] = 48 + DataDvd.sPlayTime / 60 / 10;
				buffer[9] = 48 + DataDvd.sPlayTime / 60 % 10;
				buffer[10] = 58;
				buffer[11] = 48 + DataDvd.sPlayTime % 60 / 10;
				buffer[12] = 48 + DataDvd.sPlayTime % 60 % 10;
				break;
			case 8:
				if(DataMain.sTrack <= 999) {
					buffer[4] = 48 + DataMain.sTrack / 100;
					buffer[5] = 48 + DataMain.sTrack % 100 / 10;
					buffer[6] = 48 + DataMain.sTrack % 10;
				} else {
					buffer[4] = 57;
					buffer[5] = 57;
					buffer[6] = 57;
				}

				buffer[7] = 32;
				buffer[8] = 48 + DataMain.sPlayTime / 60 / 10;
				buffer[9] = 48 + DataMain.sPlayTime / 60 % 10;
				buffer[10] = 58;
				buffer[11] = 48 + DataMain.sPlayTime % 60 / 10;
				buffer[12] = 48 + DataMain.sPlayTime % 60 % 10;
			}
		}

		send[0] = 227;

		for(i = 0; i < 15; ++i) {
			send[i + 1] = (byte) buffer[i];
		}

		ToolkitDev.writeMcu(send);
	}
}
