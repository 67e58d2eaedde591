/*
 * Decodes MCU frames into key events, numbered state slots, audio balance and a text value, and
 * turns switch commands into button presses sent back to the MCU. parseFrame keeps levelIndex
 * between calls, so a later frame can release a key pressed by an earlier one. onSwitchCommand
 * reads CarConfig.stateValues and sends a button only when the requested state differs;
 * sendCommand pairs each press with a release. onInit schedules a start task and fills settings,
 * and onRelease cancels it.
 */
package app.canbus;

import android.os.SystemProperties;

import app.bluetooth.BtState;
import app.settings.ChannelTable;
import app.settings.MainControl;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.SystemController;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.CanSender;
import app.util.ModuleCallbackList;

public class VehicleStateModule extends BaseModule {

	// 状态值 → 按键码
	public int[][] levelTable = new int[][] {
			{1, 7}, 
			{2, 8},
			{3, 3},
			{4, 4},
			{7, 2},
			{9, 18}
			};
	public int statusValue = 0;
	/**
	 * Row of levelTable whose key awaits its state-1 report; 0xFF marks that none is pending.
	 */
	public int levelIndex;
	@Override
	public void onInit() {
		ChannelTable.eventBus.schedule(CommandPackets.repeatStartTask, 1);
		
		settings.packages = new String[] { "com.valdetra.canbus" };
		settings.enabledFlag = 1;
		settings.visibleFlag = 1;
		settings.activeFlag = 1;
		settings.userFlag = 1;
		settings.initialState = 0;
		settings.initialLevel = 0;
		settings.initialMode = 0;
		settings.optionFlag = 0;
		settings.mutedFlag = 0;
		settings.extraFlag = 0;
		
		// keyCodes lists the switch ids onSwitchCommand acts on (33..42 without 40), plus 68,
		// which it ignores.
		settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68};
	}

	/**
	 * Undoes onInit: cancels the scheduled start task and restores repeatTask.
	 */
	@Override
	public void onRelease() {
		ChannelTable.eventBus.cancel(CommandPackets.repeatStartTask);
	
		CanbusKeys.restoreTask(CommandPackets.repeatTask);
	}

	/**
	 * Command 0 sends arg1[0..4] as a five-byte payload under 227/138, the header sendCommand also
	 * uses. Command 1 sends arg1[0..1] under 227/144. Other commands do nothing.
	 */
	@Override
	public void sendValues(int arg0, int[] arg1, float[] arg2, String[] arg3) {
			switch (arg0) {
			case 0:
				if (arg1 != null && arg1.length > 0) {
					CanSender.sendMcuData(227, 138, 5, arg1[0], arg1[1], arg1[2],
							arg1[3], arg1[4]);
	
				}
				break;
			case 1:
				if (arg1 != null && arg1.length > 0) {
					CanSender.sendMcuData(227, 144, 2, arg1[0], arg1[1]);
				}
				break;
			}
	}

	public boolean pendingFlag = false;
	@Override
	public void parseFrame(byte[] arg0, int arg1, int arg2) {
		int i = 0;
		switch (arg0[arg1]) {
		case 32:
			// The status byte picks a levelTable row; n is the press flag for it.
			int status = arg0[arg1 + 2] & 255;
			int n = arg0[arg1 + 3] & 255;
			statusValue = status;
			int i1 = 0;
			// After the loop, i1 is the matching row, or levelTable.length when the status has no
			// row (e.g. 0 or 5).
			for (; i1 < levelTable.length; i1++){
				 int[] level = levelTable[i1];
				 if(status == level[0]){
					 if(status != 0)  levelIndex = i1;
					 break;
				 }
			}
			 // Status 9 with n == 1 taps a key chosen by BtState.phoneState: 3 or 5 use 26, 4 uses
			 // 18, anything else 29, each sent as state 0 then 1. levelIndex was already set to
			 // row 5 above, so a following n == 0 frame also sends key 18 state 1.
			 if( status==9){ //状态为9时，其他全部忽略
				 boolean pairing = (n & 0xFF) == 0x01;
				 if(pairing){
					 int ph = BtState.phoneState;
					 switch (ph) {
	                    case 3:
	                    case 5:
	                        CanbusKeys.setKeyState(26, 0);
	                        CanbusKeys.setKeyState(26, 1);
	                        break;
	                    case 4:
	                        CanbusKeys.setKeyState(18, 0);
	                        CanbusKeys.setKeyState(18, 1);
	                        break;
	                    default:
	                        CanbusKeys.setKeyState(29, 0);
	                        CanbusKeys.setKeyState(29, 1);
	                        break;
					 }
				 }
				 return;
			 }

			 // A nonzero n sends state 0 for the row's key and leaves levelIndex set for the later
			 // release; an unknown status sends nothing.
			 if ((n & 0xFF) != 0x00) {
				 if(levelTable.length > i1){
					 CanbusKeys.setKeyState(levelTable[i1][1], 0);
				}
				return;
			 }
			 // A zero n sends state 1 for the remembered row, then clears it, so a repeated zero
			 // frame sends nothing. Example: status 3 with n 1 sends key 3 state 0; a following n
			 // 0 frame sends key 3 state 1.
			 if(levelIndex < levelTable.length && levelIndex != 0xFF)
				 CanbusKeys.setKeyState(levelTable[levelIndex][1], 1);
			 levelIndex = 0xFF;
			break;
		case 36:
			int n73 = arg0[arg1 + 2];

			// Bits 6 and 7 swap between slots 2 and 1 when CarConfig.swapFlag is nonzero.
			if (CarConfig.swapFlag == 0) {
				CanbusUtil.setStateValue(2, (n73 >> 6) & 1);
				CanbusUtil.setStateValue(1, (n73 >> 7) & 1);
			} else {
				CanbusUtil.setStateValue(2, (n73 >> 7) & 1);
				CanbusUtil.setStateValue(1, (n73 >> 6) & 1);
			}
		
			break;
		case 37:
			n = arg0[arg1 + 2] & 255;
			int n2 = arg0[arg1 + 3] & 255;
			int n3 = arg0[arg1 + 4] & 255;
			int n4 = arg0[arg1 + 5] & 255;
			CanbusUtil.setStateValue(10, (n >> 7) & 1);
			CanbusUtil.setStateValue(11, (n >> 6) & 1);
			CanbusUtil.setStateValue(12, (n >> 5) & 1);
			CanbusUtil.setStateValue(13, (n >> 3) & 1);
			CanbusUtil.setStateValue(53, (n >> 2) & 1);
			int n5;
			// The low nibble sets slots 19/20/18: 1 gives 1,0,0; 2 gives 1,1,0; 3 gives 0,1,0; 4
			// gives 0,1,1; 5 gives 0,0,1; anything else gives zeros.
			switch (n2 & 0xF) {
			case 1:
				i = 1;
				n2 = 0;
				n5 = 0;
				break;
			case 2:
				i = 1;
				n2 = 1;
				n5 = 0;
				break;
			case 3:
				i = 0;
				n2 = 1;
				n5 = 0;
				break;
			case 4:
				i = 0;
				n2 = 1;
				n5 = 1;
				break;
			case 5:
				i = 0;
				n2 = 0;
				n5 = 1;
				break;
			default:
				i = 0;
				n2 = 0;
				n5 = 0;
				break;
			}
			CanbusUtil.setStateValue(19, i);
			CanbusUtil.setStateValue(20, n2);
			CanbusUtil.setStateValue(18, n5);
			CanbusUtil.setStateValue(21, n3 & 255);
			// Passed through except 0 and 255, which become -2 and -3.
			switch (n4) {
			case 0:
				CanbusUtil.setStateValue(27, -2);
				break;
			case 255:
				CanbusUtil.setStateValue(27, -3);
				break;
			default:
				CanbusUtil.setStateValue(27, n4);
				break;
			
			}
			break;
		case 40:
			int state = arg0[arg1 + 2] & 255;
			int step = (state & 127);
            if ((state & 0x80) != 0) {
                n = 1000 - step * 10;
            }else {
                n = step * 10 + 1000;
            }
            // Balance is centred at 1000, 10 per step, with bit 7 as the sign: 0x05 gives 1050 and
            // 0x85 gives 950. Slot 98 keeps the raw byte.
            MainControl.setBalance(n);
            CanbusUtil.setStateValue(98, arg0[arg1 + 2] & 255);
			break;
		case 96: 
			// Two big-endian 16-bit values, bytes 2-3 and 4-5, go to slots 99 and 100.
			CanbusUtil.setStateValue(99, arg0[arg1 + 2] << 8 & 0xff00 | arg0[arg1 + 3] & 255);
			CanbusUtil.setStateValue(100, arg0[arg1 + 4] << 8 & 0xff00 | arg0[arg1 + 5] & 255);
			
			// Big-endian 32-bit value from bytes 6-9: 0x00 0x01 0x86 0xA0 gives 100000. Each mask
			// stops sign extension from the lower bytes.
			CanbusUtil.setStateValues(101, new int[]{arg0[arg1 + 6] << 24 & -16777216 | arg0[arg1 + 7] << 16 & 16711680 | arg0[arg1 + 8] << 8 & 0xff00 | arg0[arg1 + 9] & 255});
			break;
            case 125:
                // Byte 2 selects the sub-type; unlisted sub-types do nothing.
                switch (arg0[arg1 + 2] & 255) {
                    default:
                        break;
                    case 1:
               
                        // System property persist.fyt.leftrightlighttype (default 0) picks which
                        // CommandPackets helper gets bits 3 and 4 of byte 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        	 CommandPackets.updateLightTimers((arg0[arg1 + 3] >> 3) & 1,(arg0[arg1 + 3] >> 4) & 1,0);
                        }else{
                        	CommandPackets.applyLightStates((arg0[arg1 + 3] >> 3) & 1,(arg0[arg1 + 3] >> 4) & 1,0);
                        }
                        // Listeners get id 11 with the whole byte, whichever branch ran.
                        ModuleCallbackList.dispatchAll(CarConfig.listeners, 1049, new int[]{11, arg0[arg1 + 3] & 255}, null, null);
                        break;
                    case 3:
                        // Little-endian from bytes 3-4, divided by 100: 0x10, 0x27 gives 10000,
                        // then 100.
                        n = (arg0[arg1 + 3] & 255 | (arg0[arg1 + 4] << 8 & 65280)) / 100;
                        CanbusUtil.setStateValue(1031, n);
                        ModuleCallbackList.dispatchAll(CarConfig.listeners, 1049, new int[]{1, n}, null, null);
                        break;
                    case 4:
                        // Reads bytes 6-7 little-endian, skipping 3..5, and divides by 10.
                        n = (arg0[arg1 + 6] & 255 | (arg0[arg1 + 7] << 8 & 65280)) / 10;
                        ModuleCallbackList.dispatchAll(CarConfig.listeners, 1049, new int[]{5, n}, null, null);
                        break;
                    case 6:
                        ModuleCallbackList.dispatchAll(CarConfig.listeners, 1049, new int[]{12, (arg0[arg1 + 3] >> 6) & 1}, null, null);
                        ModuleCallbackList.dispatchAll(CarConfig.listeners, 1049, new int[]{3, (arg0[arg1 + 3] >> 0) & 1}, null, null);
                        ModuleCallbackList.dispatchAll(CarConfig.listeners, 1049, new int[]{4, (arg0[arg1 + 4] >> 0) & 15}, null, null);
                        break;
                    case 8:
                    	// Bytes 3 and 4 go to sendSteerAngle with the constant 540.
                    	CanbusUtil.sendSteerAngle(arg0[arg1 + 3], arg0[arg1 + 4], true, 360 + 180);
                    	pendingFlag = true;
                        break;
                        
				}
				break;
            case 127:
                // Everything after the two header bytes (arg2 - 2 bytes) becomes a String in the
                // platform default charset.
                CanbusUtil.setStringValue(new String(arg0, arg1 + 2, arg2 - 2));
                break;
		
		default:
			break;
		}
		
	}

	/**
	 * arg0[0] is the switch id and arg0[1] the requested state; arrays shorter than two are
	 * ignored. For on/off switches, a button goes out only when the slot disagrees: id 33 with a
	 * nonzero request and slot 10 at 0 sends button 128 at position 0, while a matching slot sends
	 * nothing.
	 */
	@Override
	public void onSwitchCommand(int[] arg0) {
		if (arg0 == null || arg0.length < 2) {
			return;
		}
        switch (arg0[0]) {
            case 33: {
           
                if (arg0[1] != 0) {
                    if (CarConfig.stateValues[10] == 0) {
                        sendCommand(128,0);
                    }
                } else if (CarConfig.stateValues[10] == 1) {
                	sendCommand(128,0);
                
                }
                break;
            }
            case 34: {
                
                if (arg0[1] != 0) {
                    if (CarConfig.stateValues[11] == 0) {
                    	sendCommand(64,0);
                    }
                } else if (CarConfig.stateValues[11] == 1) {
                	sendCommand(64,0);
                }
                break;
            }
            case 35: {
                if (arg0[1] != 0) {
                    if (CarConfig.stateValues[13] == 0) {
                    	sendCommand(32,0);
                    }
                } else if (CarConfig.stateValues[13] == 1) {
                	sendCommand(32,0);
                }
                break;
            }
            case 36: {
                
                if (arg0[1] != 0) {
                    if (CarConfig.stateValues[65] == 0) {
                       sendCommand(16,0);
                    }
                } else if (CarConfig.stateValues[65] == 1) {
                	sendCommand(16,0);
                }
               break;
            }
            case 37: {
        		break;
        	}
            case 38: {
                
                if (arg0[1] != 0) {
                    if (CarConfig.stateValues[12] == 0) {
                        sendCommand(8,0);
                    }
                } else if (CarConfig.stateValues[12] == 1) {
                	sendCommand(8,0);
                }
                break;
            }
            // -1 and -2 send buttons 2 and 1 at position 4; other values are ignored.
            case 39: {
                switch (arg0[1]) {
                    case -1: {
                    	sendCommand(2,4);
                        break;
                    }
                    case -2: {
                    	sendCommand(1,4);
                        break;
                    }
                }
                break;
            }
            // Ids 41 and 42 always send: 2 for nonzero and 1 for zero, at positions 2 and 3.
            case 41: {
                if (arg0[1] != 0) {
                    sendCommand(2,2);
                
                } else {
                	sendCommand(1,2);
                }
                break;
            }
            case 42: {
                
                if (arg0[1] != 0) {
                    sendCommand(2,3);
                } else {
                	sendCommand(1,3);
                }
                break;
            }

        }
		
	}

	// 在指定位置发送按键值，50ms 后再发送全零释放
	public final void sendCommand(int btn, int pos){
		// pos picks which of the five payload bytes carries btn. A pos outside 0..4 skips the
		// press but still sends the release. -118 has the same low eight bits as 138.
		switch (pos) {
		case 0:
			CanSender.sendMcuData(227, -118, 5, btn, 0, 0, 0, 0);
			break;
		case 1:
			CanSender.sendMcuData(227, -118, 5, 0, btn, 0, 0, 0);
			break;
		case 2:
			CanSender.sendMcuData(227, -118, 5, 0, 0, btn, 0, 0);
			break;
		case 3:
			CanSender.sendMcuData(227, -118, 5, 0, 0, 0, btn, 0);
			break;
		case 4:
			CanSender.sendMcuData(227, -118, 5, 0, 0, 0, 0, btn);
			break;
		}
		// Blocks the calling thread for 50 ms between the press and the all-zero release.
		SystemController.sleepQuietly(50L);
		CanSender.sendMcuData(227, -118, 5, 0, 0, 0, 0, 0);
	}
	@Override
	public ModuleData queryState(int arg0, int[] arg1, float[] arg2, String[] arg3) {
		// Every query gets null.
		return null;
	}

	@Override
	public void registerCallbackWithMask(Request arg0, int arg1, int arg2) {
		// Only slots 0..101 get an immediate value; slot 1031, written by parseFrame, is outside
		// this range.
		if (arg1 >= 0 && arg1 < 102) {
			ModuleCallbackList.sendInt(arg0, arg1, CarConfig.stateValues[arg1]);
		}
	}

}
